/*
 * Binds report attachments to rows showing a thumbnail or file icon, the name, the size and a
 * remove button. Image files with a server source id are loaded by Universal Image Loader from a
 * URL built from a configured template. Local images are decoded downsampled and rotated by their
 * EXIF angle. A local image that cannot be decoded is removed through the IRemoveAttach callback
 * shortly afterwards, and the remove button reports its row position to the same callback, which
 * owns changing the list.
 */
package com.elvania.crm.adapter.workreport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.elvania.crm.IRemoveAttach;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.workreport.WorkReportAttachment;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.NumberUtils;
import com.elvania.saas.crm.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 工作报告附件适配器
 */
public class WorkReportAttachAdapter extends BaseAdapter {
    private Context activity;
    private List<WorkReportAttachment> items;
    /**
     * Receives removal requests by index; the adapter does not change items itself.
     */
    IRemoveAttach removeAtthach;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    /**
     * Format template from config; String.format fills in an attachment's source id.
     */
    private String imageUrl;
    private AttachOnClickListener mAttachOnClickListener;
    public WorkReportAttachAdapter(Context activity, IRemoveAttach removeAtthach,
                                   List<WorkReportAttachment> items) {
        this.activity = activity;
        this.removeAtthach = removeAtthach;
        this.items = items;
        this.imageUrl = Config.getAction(R.string.request_image_url);
        this.imageLoader = ImageLoader.getInstance();
        // Loader options: a loading spinner, a file-image icon for empty URIs and failures, memory
        // and disk caching, EXIF orientation, and RGB_565 bitmaps, which use 2 bytes per pixel
        // instead of 4.
        this.options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.s_icon_loading_mini).showImageForEmptyUri(R.mipmap.icon_file_image).showImageOnFail(R.mipmap.icon_file_image)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        // One listener is shared by all rows, which it tells apart by the position tag.
        mAttachOnClickListener = new AttachOnClickListener();
    }

    @Override
    public int getCount() {
        // A null or empty list gives 0 rows.
        return items == null || items.size() == 0 ? 0 : items.size();
    }

    @Override
    public WorkReportAttachment getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 设置数据
     *
     * @param items
     */
    public void setItems(List<WorkReportAttachment> items) {
        // Swaps the list without notifying; call notifyDataSetChanged afterwards.
        this.items = items;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled rows reuse the holder stored as the view tag, so findViewById runs only once
        // per inflated row.
        if (convertView == null) {
            convertView = MainApplication.getInstance().getInflater()
                    .inflate(R.layout.dynamic_attachment_item, null);
            holder = new ViewHolder();
            holder.imageLayout = (FrameLayout) convertView.findViewById(R.id.attach_image_container);
            holder.attachImage = (ImageView) convertView.findViewById(R.id.attach_image);
            holder.attachImageAdd = (ImageView) convertView.findViewById(R.id.attach_image_add);
            holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
            holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
            holder.remove = convertView.findViewById(R.id.btn_remove);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (position > items.size()) {
            convertView = null;
        } else {
            // Every row resets its visibilities, since a recycled view may carry another row's
            // state.
            holder.remove.setVisibility(View.VISIBLE);
            holder.fileName.setVisibility(View.VISIBLE);
            holder.fileSize.setVisibility(View.VISIBLE);
            holder.attachImageAdd.setVisibility(View.GONE);
            holder.attachImage.setVisibility(View.VISIBLE);
            WorkReportAttachment item = items.get(position);
            String fileType;
            // Without an extension field, the type is the text after the last dot of the path:
            // "/sdcard/a.JPG" gives "JPG", and a path with no dot yields the whole path.
            if (item.getFileExt() != null) {
                fileType = item.getFileExt();
            } else {
                fileType = item.getFilePath().substring(item.getFilePath().lastIndexOf(".") + 1, item.getFilePath().length());
            }
            String[] endings = activity.getResources().getStringArray(R.array.fileEndingImage);
            // Matches when the lowercased type appears anywhere in the bracketed, comma-joined
            // text of the ending array.
            boolean isImage = Arrays.toString(endings).contains(fileType.toLowerCase(Locale.getDefault()));
            if (isImage) {
                // Attachments already on the server load by source id; local ones are decoded from
                // their file.
                if(item.getSourceId() != null) {
                    String url = String.format(imageUrl, item.getSourceId());
                    imageLoader.displayImage(url, holder.attachImage, options);
                } else {
                    Bitmap bitmap = null;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    long fileSize = item.getFilesize();
                    // Larger files get a larger sample size, and BitmapFactory divides each side
                    // by it. A 200 KB file (over 100 KB) uses 8, so it decodes at one eighth of
                    // the width and height, one sixty-fourth of the pixels.
                    if (fileSize > 1024 * 1024) {
                        options.inSampleSize = 16;
                    } else if (fileSize > 100 * 1024) {
                        options.inSampleSize = 8;
                    } else if (fileSize > 10 * 1024) {
                        options.inSampleSize = 4;
                    } else if (fileSize > 1024) {
                        options.inSampleSize = 2;
                    } else {
                        options.inSampleSize = 1;
                    }
                    try {
                        bitmap = BitmapFactory.decodeFile(item.getFilePath(), options);
                    } catch (Exception | Error e) {
                        bitmap = null;
                    }
                    if (bitmap == null) {
                        // The removal runs after getView returns, outside the current layout pass.
                        // The index is looked up again at that point because positions may have
                        // shifted, and nothing happens if the item is already gone.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int index = items.indexOf(item);
                                if (index >= 0) {
                                    removeAtthach.removeAttach(index);
                                }
                            }
                        }, 100);
                        // The failed row is returned without its name, size or remove listener
                        // set.
                        return convertView;
                    }
                    int degree = ImageUtil.readPictureDegree(item.getFilePath());
                    // A failed rotation keeps the unrotated bitmap.
                    try {
                        bitmap = ImageUtil.rotaingImageView(degree, bitmap);
                    } catch (Exception e) {
                    }
                    holder.attachImage.setImageBitmap(bitmap);
                }
            } else {
                int resId = FileUtils.getIconResId(item.getName());
                holder.attachImage.setImageResource(resId);
            }
            holder.fileName.setText(item.getName());
            holder.fileSize.setText(NumberUtils.displayFileSize(item.getFilesize(), null));
            // AttachOnClickListener reads this position tag back to know which attachment to
            // remove.
            holder.remove.setTag(position);
            holder.remove.setOnClickListener(mAttachOnClickListener);
            // Clears any row click listener left on a recycled view.
            convertView.setOnClickListener(null);
        }
        return convertView;
    }
    /**
     * 附件ViewHolder
     */
    class ViewHolder {
        FrameLayout imageLayout;
        ImageView attachImage;
        View attachImageAdd;
        TextView fileName;
        TextView fileSize;
        View remove;
    }

    class AttachOnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_remove:
                    // The tag is the Integer set in getView; it is unboxed and passed as the index
                    // to remove.
                    int position = (int)v.getTag();
                    removeAtthach.removeAttach(position);
                    break;
                default:
                    break;
            }
        }
    }
}
