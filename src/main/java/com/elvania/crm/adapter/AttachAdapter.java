/*
 * Shows mail attachments as rows with an icon, file name, size and remove button. Image
 * attachments get a thumbnail, loaded from the server by sourceId or from the local file with its
 * rotation corrected. Other files get an icon chosen from the file name. A hasLoaded flag on the
 * item and the holder's boundItem together let a rebind of the same item to the same row skip
 * setting the icon again. Tapping remove passes the row position to IRemoveAttach, which owns the
 * removal.
 */
package com.elvania.crm.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.elvania.crm.IRemoveAttach;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.NumberUtils;
import com.elvania.saas.crm.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AttachAdapter extends BaseAdapter {
	/**
	 * Held by reference, not copied; setItems swaps the list without notifying, so the caller must
	 * refresh the view.
	 */
	private List<MailAttachment> items;
	private Context activity;
	private String imageUrl;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private AttachOnClickListener mAttachOnClickListener;
	IRemoveAttach removeAtthach;
	public AttachAdapter(Context activity, IRemoveAttach removeAtthach, List<MailAttachment> items) {
		super();
		this.activity = activity;
		this.removeAtthach = removeAtthach;
		this.items = items;
		// Format pattern that getView fills with an attachment's sourceId to build the remote
		// image address.
		this.imageUrl = Config.getAction(R.string.request_image_url);
		this.imageLoader = ImageLoader.getInstance();
		// Used only for remote thumbnails: a loading spinner, the image-file icon for a missing or
		// failed image, memory and disk caching, EXIF orientation, and RGB_565 bitmaps, which take
		// half the memory of ARGB_8888.
		this.options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.s_icon_loading_mini).showImageForEmptyUri(R.mipmap.icon_file_image)
				.showImageOnFail(R.mipmap.icon_file_image).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		mAttachOnClickListener = new AttachOnClickListener();
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public MailAttachment getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public void setItems(List<MailAttachment> items) {
		this.items = items;
	}


	@SuppressLint("DefaultLocale") @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.dynamic_attachment_item, null);
			holder = new ViewHolder();
			holder.imageLayout = (FrameLayout) convertView.findViewById(R.id.attach_image_container);
			holder.attachImage = (ImageView) convertView.findViewById(R.id.attach_image);
			holder.attachImageAdd = convertView.findViewById(R.id.attach_image_add);
			holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
			holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
			holder.remove=convertView.findViewById(R.id.btn_remove);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final MailAttachment item = items.get(position);
		String fileType = item.getAttExtension();
		// The icon is set the first time an item is bound, and again whenever the row was last
		// bound to a different item.
		if(!item.getHasLoaded() || holder.boundItem != item){
			if(TextUtils.isEmpty(fileType)){
				System.out.println("position"+position+"filetype为空");
				holder.attachImage.setImageResource(R.mipmap.icon_file_others);
			}else{
				// Image check: the lowercased extension is looked for as a substring of the joined
				// fileEndingImage array text, not compared to each entry.
				if (Arrays.toString(activity.getResources().getStringArray(R.array.fileEndingImage)).contains(fileType.toLowerCase(Locale.getDefault()))) {//如果是图片
					System.out.println("position"+position+"是图片filetype"+fileType+"==="+item.getFilePath());
						// Attachments with a sourceId are loaded from the server; the rest are
						// read from the local file path.
						if(item.getSourceId()!=null){
							String url = String.format(imageUrl, item.getSourceId());
							imageLoader.displayImage(url, holder.attachImage, options);
						}else{
							// A final copy is needed so the anonymous listener can reach the
							// holder.
							final ViewHolder itemHolder = holder;
							imageLoader.displayImage("file://" + item.getFilePath(), holder.attachImage, new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri, View view) {

								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

								}

								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
									try {
										// The URI check skips a result whose path is not this
										// item's. On a match, the bitmap is rotated by the angle
										// ImageUtil reads for the file. Any exception is
										// swallowed, leaving the row as it was.
										if (bitmap != null && imageUri.contains(item.getFilePath())) {
											int degree = ImageUtil.readPictureDegree(item.getFilePath());
											Bitmap rotatedBitmap = ImageUtil.rotaingImageView(degree, bitmap);
											itemHolder.attachImage.setImageBitmap(rotatedBitmap);
										}
									} catch (Exception e) {

									}
								}

								@Override
								public void onLoadingCancelled(String imageUri, View view) {

								}

							});
						}
		
				} else {// 如果不是图片
					System.out.println("position"+position+"不是图片filetype"+fileType+"==="+item.getFilePath());
					// Non-image types get an icon chosen by FileUtils from the file name.
					int resId = FileUtils.getIconResId(item.getFileName());
					holder.attachImage.setImageResource(resId);
				}
			}
			// Marking the item and the holder lets a later bind of the same item to the same row
			// skip reloading the icon.
			item.setHasLoaded(true);
			holder.boundItem = item;
		}
		holder.fileName.setText(item.getFileName());
		holder.fileSize.setText(NumberUtils.displayFileSize(item.getFileSize(), null));
		// The row's position is stored on the remove button and read back by the one
		// AttachOnClickListener shared by all rows.
		holder.remove.setTag(position);
		holder.remove.setOnClickListener(mAttachOnClickListener);
		// Clears any click listener on the row view, so only the remove button responds to taps.
		convertView.setOnClickListener(null);
		return convertView;
	}

	/**
	 * Acts only on the remove button id, passing the Integer tag set in getView to IRemoveAttach.
	 */
	class AttachOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_remove:
				int position = (Integer) v.getTag();
				removeAtthach.removeAttach(position);
				break;
			default:
				break;
			}
			
		}
	};
	class ViewHolder {
		FrameLayout imageLayout;
		View  attachImageAdd;
		ImageView attachImage;
		TextView fileName;
		TextView fileSize;
		View remove;
		/**
		 * Last attachment shown in this row, compared by reference in getView to decide whether
		 * the icon must be set again.
		 */
		MailAttachment boundItem;
	}
}
