/*
 * Adapts a list of task attachments into rows that show a thumbnail or file-type icon, the name,
 * the size and a shortened creation date. Image attachments load from their stored URL, or from a
 * URL built from the request_image_url format and the attachment's MongoDB id, or from a local
 * path. The delete control removes the row's item and records its MongoDB id in deleteIds, which
 * callers read to know what was removed. The overridden notifyDataSetChanged also shows the
 * optional topLine view when there are items and hides it when there are none.
 */
package com.elvania.crm.adapter.task;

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

public class TaskAttachmentAdapter extends BaseAdapter {

	private Context context;

	private ArrayList<TaskAttachment> items = new ArrayList<TaskAttachment>();

	/**
	 * MongoDB ids of attachments removed through the delete control; only ever appended to, and
	 * returned live by getDeleteIds.
	 */
	private ArrayList<String> deleteIds = new ArrayList<String>();

	/**
	 * Format string read once from Config; getView fills it with a MongoDB file id via
	 * String.format.
	 */
	private String requestImageUrl;

	private boolean hideDeleteBtn;

	/**
	 * Optional divider view; it only changes visibility inside notifyDataSetChanged, so setting it
	 * has no effect until the next notify.
	 */
	private View topLine;

	public void setTopLine(View view) {
		topLine = view;
	}

	public TaskAttachmentAdapter(Context context, ArrayList<TaskAttachment> items) {
		setItems(items);
		this.context = context;
		requestImageUrl = Config.getAction(R.string.request_image_url);
	}

	public void setHideDeleteBtn(boolean hideDeleteBtn) {
		this.hideDeleteBtn = hideDeleteBtn;
	}

	public ArrayList<TaskAttachment> getItems() {
		return items;
	}

	/**
	 * Copies the elements into the adapter's own list; null or empty input leaves the current
	 * items untouched, so this cannot clear the list, and it does not notify.
	 */
	public void setItems(ArrayList<TaskAttachment> items) {
		if (items != null && items.size() > 0) {
			this.items.clear();
			this.items.addAll(items);
		}
	}

	public ArrayList<String> getDeleteIds() {
		return deleteIds;
	}

	public void addFile(TaskAttachment item) {
		if (items != null) {
			if (items == null) {
				items = new ArrayList<TaskAttachment>();
			}

			// contains uses TaskAttachment.equals; an equal item already present is skipped, but
			// the list is still refreshed.
			if (!items.contains(item)) {
				items.add(item);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Filters against the current list before adding, so duplicates inside the input itself all
	 * pass, e.g. current [A] plus input [A, B, B] gives [A, B, B].
	 */
	public void addPictrues(List<TaskAttachment> items) {
		if (items != null) {
			if (this.items == null) {
				this.items = new ArrayList<TaskAttachment>();
			}
			List<TaskAttachment> newItems = new ArrayList<TaskAttachment>();
			for (TaskAttachment item : items) {
				if (!this.items.contains(item)) {
					newItems.add(item);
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
		// Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids shift after a removal.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled rows reuse the ViewHolder stored in the tag, so every field below must be set
		// on each bind.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.task_attachment_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		TaskAttachment item = getItem(position);
		if (item != null) {
			boolean isPictrue = FileUtils.isPictrue(item.getFileExt());

			if (isPictrue) {
				String uri = item.getFileUrl();
				// The stored URL is kept only if it is non-empty and contains the resource host;
				// otherwise a MongoDB id wins over a local path, and if both are null uri keeps
				// its original value.
				if (!StringUtils.hasLength(uri) || !uri.contains("crmresources.example")) {
					String mongodbFileId = item.getMongodbFileId();
					String filePath = item.getFilePath();
					if (mongodbFileId != null) {
						uri = String.format(requestImageUrl, mongodbFileId);
					}else if(filePath != null){
						uri = filePath;
					}
				}

				ImageUtil.loadImage(uri, holder.ivPictrue, 0, R.drawable.s_icon_loading_mini,
						R.mipmap.photo_album_child_null, R.mipmap.photo_album_child_null, null);
			} else {
				String fileName = item.getFileName();
				int iconResId = FileUtils.getIconResId(fileName);
				holder.ivPictrue.setImageResource(iconResId);
			}

			String createdDate = item.getCreatedDate();
			// Keeps only the first ten characters, e.g. a 19-character timestamp is cut to its
			// first 10; null or shorter values are shown as they are.
			if (createdDate != null && createdDate.length() > 10) {
				createdDate = createdDate.substring(0, 10);
			}

			Long fileSize = item.getFileSize();

			holder.tvName.setText(item.getFileName());
			holder.tvSize.setText(NumberUtils.displayFileSize(fileSize, 2));
			holder.tvDate.setText(createdDate);

			// Both branches set the listener, because a recycled row would otherwise keep the
			// previous item's delete handler.
			if (hideDeleteBtn) {
				holder.tvDelete.setVisibility(View.INVISIBLE);
				holder.tvDelete.setOnClickListener(null);
			} else {
				holder.tvDelete.setVisibility(View.VISIBLE);
				holder.tvDelete.setOnClickListener(new OnDeleteClickListener(item));
			}

		}
		return convertView;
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

	/**
	 * Bound to the item rather than its position, so the right attachment is removed even after
	 * earlier rows are deleted.
	 */
	class OnDeleteClickListener implements View.OnClickListener {

		private TaskAttachment item;

		public OnDeleteClickListener(TaskAttachment item) {
			this.item = item;
		}

		@Override
		public void onClick(View view) {
			items.remove(item);

			String mongodbFileId = item.getMongodbFileId();
			if (mongodbFileId != null) {
				deleteIds.add(mongodbFileId);
			}

			notifyDataSetChanged();
		}

	}

	/**
	 * Updates topLine before the base notify, so the divider matches the item count every time the
	 * list is refreshed.
	 */
	public void notifyDataSetChanged() {
		if (items != null && items.size() > 0) {
			if (items != null) {
				if (topLine != null) {
					topLine.setVisibility(View.VISIBLE);
				}
			}
		} else {
			if (topLine != null) {
				topLine.setVisibility(View.GONE);
			}
		}
		super.notifyDataSetChanged();
	}
}
