/*
 * Shows a list of attached files, each row with an icon, name, size and a remove button. The list
 * passed in is used as is, so addFile and the remove button also change the caller's list, then
 * redraw. getView builds each row from its File object and logs any error instead of throwing it.
 */
package com.elvania.crm.adapter.approval;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.NumberUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApprovalAttachAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Shared with the caller; getItems returns this same list.
     */
    private ArrayList<File> fileList;
    private Logger logger = LoggerFactory.getLogger(ApprovalAttachAdapter.class);

    public ApprovalAttachAdapter(Context context, ArrayList<File> fileList) {
        this.mContext = context;
        this.fileList = fileList;
    }

    public ArrayList<File> getItems() {
        return fileList;
    }

    /**
     * Null files and files already in the list are ignored; File.equals compares paths, so two
     * File objects with the same path count as one.
     */
    public void addFile(File file) {
        if (file != null && !fileList.contains(file)) {
            fileList.add(file);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return fileList == null ? 0 : fileList.size();
    }

    @Override
    public Object getItem(int position) {
        return fileList == null ? null : fileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.task_attachment_file, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Any exception while reading the file or filling the row is logged, and the row is still
        // returned, possibly showing values left from a recycled view.
        try {
            File file = (File) getItem(position);

            String fileName = file.getName();
            String fileExt = FileUtils.getExtension(file);
            // File.length returns 0 for a file that does not exist, so a missing file shows as
            // zero size instead of failing.
            Long fileSize = file.length();

            if (fileName == null) {
                fileName = "";
            }
            if (StringUtils.hasLength(fileExt)) {
                fileName.concat(".").concat(fileExt);
            }
            // The icon is chosen from the name string alone.
            int iconResId = FileUtils.getIconResId(fileName);

            viewHolder.fileIcon.setImageResource(iconResId);
            viewHolder.fileName.setText(fileName);
            viewHolder.fileLength.setText(NumberUtils.displayFileSize(fileSize, 2));
            // A new listener is attached on every bind, so a recycled row removes the file it now
            // shows, not the one it was first built for.
            viewHolder.ivRemove.setOnClickListener(new OnRemoveClickListener(file));
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return convertView;
    }

    class ViewHolder {
        private ImageView fileIcon;
        private TextView fileName;
        private TextView fileLength;
        private ImageView ivRemove;

        public ViewHolder(View convertView) {
            fileIcon = (ImageView) convertView.findViewById(R.id.iv_file_icon);
            fileName = (TextView) convertView.findViewById(R.id.tv_file_name);
            fileLength = (TextView) convertView.findViewById(R.id.tv_file_length);
            ivRemove = (ImageView) convertView.findViewById(R.id.iv_remove);
        }
    }

    class OnRemoveClickListener implements View.OnClickListener {
        private File item;

        public OnRemoveClickListener(File file) {
            this.item = file;
        }

        @Override
        public void onClick(View v) {
            // Removal matches by equals, so the first File with the same path leaves the list; the
            // list is then redrawn.
            fileList.remove(item);
            notifyDataSetChanged();
        }

    }
}
