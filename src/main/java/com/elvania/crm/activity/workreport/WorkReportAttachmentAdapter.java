/*
 * Shows a list of work report attachments, one row per item, built from the task_attachment_item
 * layout. Picture files get a loaded image and other files get an icon chosen from the file name.
 * addFile and addPictrues append items, skip any already in the list (as judged by contains) and
 * refresh the list. When the adapter is editable, each row's delete control removes its attachment
 * from both this adapter and ContractUtil's attachment collection. It also records the
 * attachment's mongodbFileId in deleteIds, which the caller reads through getDeleteIds.
 */
package com.elvania.crm.activity.workreport;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.workreport.WorkReportAttachment;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.NumberUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.contract.ContractUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class WorkReportAttachmentAdapter extends BaseAdapter {

    /**
     * May be null until an item is added; getCount reports 0 in that case. The list passed in is
     * stored by reference, so later changes made here are seen by whoever holds it.
     */
    private ArrayList<WorkReportAttachment> items;
    private Context context;
    // 是否可编辑
    private boolean editable;
    /**
     * Base for picture URIs built as base + "/" + mongodbFileId when a row has no usable fileUrl.
     */
    private String requestImageUrl;
    /**
     * Grows with each deleted attachment that has a mongodbFileId and is never cleared in this
     * class.
     */
    private ArrayList<String> deleteIds = new ArrayList<String>();

    public ArrayList<WorkReportAttachment> getItems() {
        return items;
    }

    /**
     * Does not call notifyDataSetChanged, so the caller must refresh the list afterwards.
     */
    public void setItems(ArrayList<WorkReportAttachment> items) {
        this.items = items;
    }

    public ArrayList<String> getDeleteIds() {
        return deleteIds;
    }

    public WorkReportAttachmentAdapter(Context context, ArrayList<WorkReportAttachment> items,
            boolean editable) {
        this.items = items;
        this.context = context;
        this.editable = editable;
        requestImageUrl = Config.localize("http://files.example");
    }

    /**
     * A null item is ignored. An item already present is not added again, but the list is still
     * refreshed.
     */
    public void addFile(WorkReportAttachment item) {
        if (item != null) {
            if (items == null) {
                items = new ArrayList<WorkReportAttachment>();
            }

            if (!items.contains(item)) {
                items.add(item);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Duplicates are checked only against the current list, so an item repeated inside the
     * argument is added every time it appears.
     */
    public void addPictrues(List<WorkReportAttachment> items) {
        if (items != null) {
            if (this.items == null) {
                this.items = new ArrayList<WorkReportAttachment>();
            }

            List<WorkReportAttachment> newItems = new ArrayList<WorkReportAttachment>();
            for (WorkReportAttachment item : items) {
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
    public WorkReportAttachment getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across removals.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled row reuses the ViewHolder stored in its tag instead of calling findViewById
        // again.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.task_attachment_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        WorkReportAttachment item = getItem(position);
        if (item != null) {
            boolean isPictrue =
                    FileUtils.isPictrue(FileUtils.getExtensionByFileName(item.getName()));

            if (isPictrue) {
                String uri = item.getFileUrl();

                // The URI is rebuilt when fileUrl is empty or lacks the expected host substring. A
                // mongodbFileId is preferred over a local filePath; if both are null, the original
                // fileUrl is passed through unchanged.
                if (!StringUtils.hasLength(uri) || !uri.contains("files.example")) {
                    String mongodbFileId = item.getMongodbFileId();
                    String filePath = item.getFilePath();

                    if (mongodbFileId != null) {
                        uri = requestImageUrl + "/" + mongodbFileId;
                    } else if (filePath != null) {
                        uri = filePath;
                    }

                }

                ImageUtil.loadImage(uri, holder.ivPictrue, 0, R.drawable.s_icon_loading_mini,
                        R.mipmap.photo_album_child_null, R.mipmap.photo_album_child_null, null);
            } else {
                String fileName = item.getName();
                int iconResId = FileUtils.getIconResId(fileName);
                holder.ivPictrue.setImageResource(iconResId);
            }

            String createdDate = item.getCreatedDate();

            // Keeps only the first 10 characters, so a 19-character timestamp shows just its first
            // 10. Null or shorter values are shown as they are.
            if (createdDate != null && createdDate.length() > 10) {
                createdDate = createdDate.substring(0, 10);
            }

            Long fileSize = item.getFilesize();
            holder.tvName.setText(item.getName());
            holder.tvSize.setText(NumberUtils.displayFileSize(fileSize, 2));
            holder.tvDate.setText(createdDate);
            // A fresh listener is set on every bind so that a recycled row deletes the item it
            // currently shows, not an earlier one.
            holder.tvDelete.setOnClickListener(new OnDeleteClickListener(item));
        }

        return convertView;
    }

    /**
     * The removal order is: the ContractUtil collection, then this list, then the id is recorded,
     * then the list refreshes.
     */
    class OnDeleteClickListener implements View.OnClickListener {

        private WorkReportAttachment item;

        public OnDeleteClickListener(WorkReportAttachment item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            ContractUtil.getContractAttachment().remove(item);
            items.remove(item);
            String mongodbFileId = item.getMongodbFileId();
            if (mongodbFileId != null) {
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

            // The editable flag is read only when the holder is created; because the flag never
            // changes after construction, every row matches it.
            if (!editable) {
                tvDelete.setVisibility(View.GONE);
            }
        }
    }
}
