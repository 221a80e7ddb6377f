/*
 * Adapts non-image task attachments into rows with a type icon, name, size and an optional remove
 * button. The adapter keeps the caller's list by reference, so adding and removing here changes
 * that same list. Removing a row records its MongoDB id in deleteIds for the caller to read. Every
 * notifyDataSetChanged, and the constructor, refreshes the optional tvFileCount label with the
 * current count.
 */
package com.elvania.crm.adapter.task;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.model.task.TaskAttachment;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.NumberUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class TaskAttachmentFileAdapter extends BaseAdapter {
	protected LayoutInflater mInflater;
	/**
	 * Shared with the caller, not copied; may be null until addFile or addFiles creates it.
	 */
	private List<TaskAttachment> items;
	private List<String> deleteIds = new ArrayList<String>();

	/**
	 * Defaults to true, so remove buttons show unless a caller turns them off.
	 */
	private boolean isCanDeleteFile = true;
	private TextView tvFileCount;

	public List<String> getDeleteIds() {
		return deleteIds;
	}

	/**
	 * Shows the count label at once, so it matches the list passed in.
	 */
	public TaskAttachmentFileAdapter(Context context, List<TaskAttachment> items, TextView tvFileCount) {
		super();
		this.items = items;
		mInflater = LayoutInflater.from(context);
		this.tvFileCount = tvFileCount;
		showFileCount();
	}

	public List<TaskAttachment> getItems() {
		return items;
	}

	/**
	 * Replaces the reference without notifying or updating the count label; callers must call
	 * notifyDataSetChanged afterwards.
	 */
	public void setItems(List<TaskAttachment> items) {
		this.items = items;
	}

	public void setIsCanDeleteFile(boolean isCanDeleteFile) {
		this.isCanDeleteFile = isCanDeleteFile;
	}

	/**
	 * A null file is ignored, and the list is refreshed only when the file was not already present
	 * by equals.
	 */
	public void addFile(TaskAttachment file) {
		if (file != null) {
			if (items == null) {
				items = new ArrayList<TaskAttachment>();
			}

			if (!items.contains(file)) {
				items.add(file);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Items equal to one already present are dropped; duplicates inside files itself are all
	 * added.
	 */
	public void addFiles(List<TaskAttachment> files) {
		if (files != null) {
			if (items == null) {
				items = new ArrayList<TaskAttachment>();
			}
			List<TaskAttachment> newItems = new ArrayList<TaskAttachment>();
			for (TaskAttachment item : files) {
				if (!items.contains(item)) {
					newItems.add(item);
				}
			}

			items.addAll(newItems);
			notifyDataSetChanged();
		}
	}

	/**
	 * Hides the label for zero items; otherwise writes the count into it, e.g. three items give
	 * the count text with 3.
	 */
	private void showFileCount() {
		if (tvFileCount != null) {
			if (getCount() == 0) {
				tvFileCount.setVisibility(View.GONE);
			} else {
				tvFileCount.setVisibility(View.VISIBLE);
				tvFileCount.setText("共" + getCount() + "个文件");
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// The base notify runs first, then the label is updated from getCount.
		super.notifyDataSetChanged();
		showFileCount();
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public TaskAttachment getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.task_attachment_file, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Any exception while binding is logged, and the row is returned without the remaining
		// fields set, so a recycled row keeps what it showed before.
		try {
			TaskAttachment file = getItem(position);

			String fileName = file.getFileName();
			String fileExt = file.getFileExt();
			Long fileSize = file.getFileSize();

			// An empty name stands in for null so getIconResId and setText always get a string.
			if (fileName == null) {
				fileName = "";
			}

			if (StringUtils.hasLength(fileExt)) {
				fileName.concat(".").concat(fileExt);
			}

			// The icon is picked from the file name.
			int iconResId = FileUtils.getIconResId(fileName);

			viewHolder.fileIcon.setImageResource(iconResId);
			viewHolder.fileName.setText(fileName);
			viewHolder.fileLength.setText(NumberUtils.displayFileSize(fileSize, 2));

			// GONE removes the button from the layout instead of leaving blank space.
			if (!isCanDeleteFile) {
				viewHolder.ivRemove.setVisibility(View.GONE);
			} else {
				viewHolder.ivRemove.setVisibility(View.VISIBLE);
			}

			// A new listener bound to this row's item on every bind, so recycled rows never remove
			// a stale item.
			OnRemoveClickListener listener = new OnRemoveClickListener(file);

			viewHolder.ivRemove.setOnClickListener(listener);
		} catch (Exception e) {
			Log.e("TaskAttachFileAdapter", Utils.getStackTrace(e));
		}

		return convertView;
	}

	class ViewHolder {

		private ImageView fileIcon;
		private TextView fileName;
		private TextView fileLength;
		private ImageView ivRemove;

		public ViewHolder(View view) {
			fileIcon = (ImageView) view.findViewById(R.id.iv_file_icon);
			fileName = (TextView) view.findViewById(R.id.tv_file_name);
			fileLength = (TextView) view.findViewById(R.id.tv_file_length);
			ivRemove = (ImageView) view.findViewById(R.id.iv_remove);
		}
	}

	class OnRemoveClickListener implements View.OnClickListener {
		private TaskAttachment item;

		public OnRemoveClickListener(TaskAttachment file) {
			item = file;
		}

		@Override
		public void onClick(View v) {
			// Removal goes by equals; notifyDataSetChanged then also refreshes the count label.
			items.remove(item);

			String mongodbFileId = item.getMongodbFileId();
			if (mongodbFileId != null) {
				deleteIds.add(mongodbFileId);
			}
			notifyDataSetChanged();
		}

	}

}
