/*
 * Lists task attachments, showing a thumbnail or a file-type icon, the file name, size and date in
 * each row. addFile and addPictrues append attachments that the list does not already contain by
 * equals, then redraw. Each row's delete action removes its attachment and, when it has a mongodb
 * file id, records that id in deleteIds for the caller to read. The image URL template is read
 * once from Config in the constructor.
 */
package com.elvania.crm.adapter.document;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.task.TaskAttachment;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.NumberUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class DocumentUploadAdapter extends BaseAdapter  {

	private ArrayList<TaskAttachment> items;
	
	/**
	 * Gathers the mongodb file ids of attachments removed through the delete action; nothing in
	 * this class clears it.
	 */
	private ArrayList<String > deleteIds = new ArrayList<String>();

	private Context context;
	
	private String requestImageUrl;

	public DocumentUploadAdapter(Context context, ArrayList<TaskAttachment> items) {
		super();
		this.items = items;
		this.context = context;
		requestImageUrl = Config.getAction(R.string.request_image_url);
	}

	public ArrayList<TaskAttachment> getItems() {
		return items;
	}

	public void setItems(ArrayList<TaskAttachment> items) {
		this.items = items;
	}
	
	 public  ArrayList<String> getDeleteIds() {
		return deleteIds;
	}

	/**
	 * A null item is ignored; an item already present is not added again, though the list is still
	 * redrawn.
	 */
	public void addFile(TaskAttachment item) {
		if (item != null) {
			if (items == null)
				items = new ArrayList<TaskAttachment>();

			if (!items.contains(item)) {
				items.add(item);
			}
			
			notifyDataSetChanged();
		}
	}

	/**
	 * Duplicates are checked only against the existing list, not within the incoming one: incoming
	 * [a, a] with a absent adds a twice.
	 */
	public void addPictrues(List<TaskAttachment> items) {
		if (items != null) {
			if (this.items == null)
				this.items = new ArrayList<TaskAttachment>();

			List<TaskAttachment> newItems = new ArrayList<TaskAttachment>();
			for (TaskAttachment path : items) {
				if (!this.items.contains(path)) {
					newItems.add(path);
				}
			}
			this.items.addAll(newItems);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public TaskAttachment getItem(int position) {
		// Has no bounds or null check; the list only asks for positions below getCount.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.task_attachment_item, null);
			holder =  new ViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		TaskAttachment item = getItem(position);
		
		if (item != null) {
			boolean isPictrue = FileUtils.isPictrue(item.getFileExt());
			if (isPictrue) {
				String uri = item.getFileUrl();
				// The stored URL is kept if it is non-empty and contains the marker substring.
				// Otherwise it is replaced by the template formatted with the mongodb file id, or
				// failing that by the local file path, or it is left as it was.
				if (!StringUtils.hasLength(uri) || !uri.contains("resources.vendor.example")) {
					String mongodbFileId = item.getMongodbFileId();
					String filePath = item.getFilePath();
					if (mongodbFileId != null) {
						uri = String.format(requestImageUrl, mongodbFileId);
					} else if (filePath != null) {
						uri = filePath;
					}
				}

				ImageUtil.loadImage(uri,
						holder.ivPictrue, 0,
						R.drawable.s_icon_loading_mini,
						R.mipmap.photo_album_child_null,
						R.mipmap.photo_album_child_null, null);
			} else {
				
				String fileName = item.getFileName();
				// Non-image files show an icon chosen from the file name.
				int iconResId = FileUtils.getIconResId(fileName);
				holder.ivPictrue.setImageResource(iconResId);
			}
			
			String createdDate = item.getCreatedDate();
			// Keeps only the first 10 characters, such as a yyyy-MM-dd prefix of a longer
			// timestamp; shorter strings and null pass through unchanged.
			if (createdDate != null && createdDate.length() > 10) {
				createdDate = createdDate.substring(0, 10);
			}
			Long fileSize = item.getFileSize();
			
			holder.tvName.setText(item.getFileName());
			holder.tvSize.setText(NumberUtils.displayFileSize(fileSize, 2));
			holder.tvDate.setText(createdDate);
			
			// A new listener is bound on each call, so delete acts on the attachment this recycled
			// row shows now.
			holder.tvDelete.setOnClickListener(new OnDeleteClickListener(item));
		}
		
		return convertView;
	}

	class OnDeleteClickListener implements View.OnClickListener{

		private TaskAttachment item;
		
		public OnDeleteClickListener(TaskAttachment item) {
			super();
			this.item = item;
		}

		@Override
		public void onClick(View view) {
			// Removes the first entry equal to the item, then redraws so the row disappears.
			items.remove(item);
			//添加到deletIds数组
			String mongodbFileId = item.getMongodbFileId();
			if(mongodbFileId != null){
				deleteIds.add(mongodbFileId);
			}
			notifyDataSetChanged();
		}
		
	}
	
	class ViewHolder {
		private ImageView ivPictrue;
		private TextView tvName;
		private TextView tvSize;
		private TextView tvDate;
		private TextView tvDelete;

		public ViewHolder(View convertView) {
			ivPictrue = (ImageView) convertView.findViewById(R.id.iv_pictrue);
			tvName = (TextView) convertView.findViewById(R.id.tv_name);
			tvSize = (TextView) convertView.findViewById(R.id.tv_size);
			tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			tvDelete = (TextView) convertView.findViewById(R.id.tv_delete);
		}
	}

}
