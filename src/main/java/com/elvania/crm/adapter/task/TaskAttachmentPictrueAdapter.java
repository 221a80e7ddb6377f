/*
 * Adapts image task attachments into thumbnail cells, each with an optional remove button. The
 * caller's list is kept by reference, so additions and removals change that list directly.
 * Thumbnails load from the stored URL when it points at the resource host, otherwise from a URL
 * built from request_image_url and the MongoDB id, or from a local path. Removals record the
 * MongoDB id in deleteIds, and each notify refreshes the optional tvPictrueCount label.
 */
package com.elvania.crm.adapter.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.task.TaskAttachment;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class TaskAttachmentPictrueAdapter extends BaseAdapter {
	private LayoutInflater mInflater;

	private List<TaskAttachment> items;

	private List<String> deleteIds = new ArrayList<String>();

	private String requestImageUrl;

	private boolean isCanDeleteFile = true;

	private TextView tvPictrueCount;

	/**
	 * Updates the count label at once; a null context is allowed but leaves no inflater.
	 */
	public TaskAttachmentPictrueAdapter(Context context, List<TaskAttachment> items, TextView tvPictrueCount) {
		super();
		this.items = items;
		// Without an inflater, getView returns null for rows that have no recycled view.
		if (context != null) {
			mInflater = LayoutInflater.from(context);
		}

		// Format string filled with a MongoDB id in getView.
		requestImageUrl = Config.getAction(R.string.request_image_url);
		this.tvPictrueCount = tvPictrueCount;
		showPictrueCount();
	}

	public List<TaskAttachment> getItems() {
		return items;
	}

	/**
	 * Replaces the reference only; the caller must notify to refresh the rows and the count label.
	 */
	public void setItems(List<TaskAttachment> items) {
		this.items = items;
	}

	public List<String> getDeleteIds() {
		return deleteIds;
	}

	public void setIsCanDeleteFile(boolean isCanDeleteFile) {
		this.isCanDeleteFile = isCanDeleteFile;
	}

	/**
	 * Hidden at zero; otherwise shows the count, e.g. two images give the count text with 2.
	 */
	private void showPictrueCount() {
		if (tvPictrueCount != null) {
			if (getCount() == 0) {
				tvPictrueCount.setVisibility(View.GONE);
			} else {
				tvPictrueCount.setVisibility(View.VISIBLE);
				tvPictrueCount.setText("共" + getCount() + "张图片");
			}
		}
	}

	/**
	 * Adds only if no equal item is present, but refreshes in either case.
	 */
	public void addPictrue(TaskAttachment item) {
		if (item != null) {
			if (items == null) {
				items = new ArrayList<TaskAttachment>();
			}

			if (!items.contains(item)) {
				items.add(item);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Checks against the current list before adding, so duplicates within the input are all added.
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
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		showPictrueCount();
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
			// No inflater means no new row can be built.
			if (mInflater == null) {
				return null;
			}

			convertView = mInflater.inflate(R.layout.task_attachment_pictrue, null);

			viewHolder = new ViewHolder();
			viewHolder.ivPictrue = (ImageView) convertView.findViewById(R.id.iv_pictrue);
			viewHolder.ivRemove = (ImageView) convertView.findViewById(R.id.iv_remove);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		TaskAttachment item = getItem(position);
		String uri = item.getFileUrl();
		// The host string goes through Config.localize before the check; a non-empty URL that
		// contains it is used as is, otherwise the MongoDB id, then the local path, replaces it.
		if (!StringUtils.hasLength(uri) || !uri.contains(Config.localize("http://crmresources.example"))) {
			String mongodbFileId = item.getMongodbFileId();
			String filePath = item.getFilePath();
			if (mongodbFileId != null) {
				uri = String.format(requestImageUrl, mongodbFileId);
			} else if (filePath != null) {
				uri = filePath;
			}
		}

		// Passes a loading drawable and a fallback mipmap along with the target ImageView.
		ImageUtil.loadImage(uri, viewHolder.ivPictrue, 0, R.drawable.s_icon_loading_mini,
				R.mipmap.photo_album_child_null, R.mipmap.photo_album_child_null, null);

		// GONE takes the button out of the layout when deletion is off.
		if (!isCanDeleteFile) {
			viewHolder.ivRemove.setVisibility(View.GONE);
		} else {
			viewHolder.ivRemove.setVisibility(View.VISIBLE);
		}

		// Rebound on every call so a recycled cell removes its current item, not an earlier one.
		OnRemoveClickListener listener = new OnRemoveClickListener(item);

		viewHolder.ivRemove.setOnClickListener(listener);

		return convertView;
	}

	class ViewHolder {

		private ImageView ivPictrue;
		private ImageView ivRemove;
	}

	class OnRemoveClickListener implements View.OnClickListener {
		private TaskAttachment item;

		public OnRemoveClickListener(TaskAttachment item) {
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			// Removes by equals, records the id if there is one, then the notify updates the cells
			// and the count label.
			items.remove(item);

			String mongodbFileId = item.getMongodbFileId();
			if (mongodbFileId != null) {
				deleteIds.add(mongodbFileId);
			}
			notifyDataSetChanged();
		}
	}
}
