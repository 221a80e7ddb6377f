/*
 * Lists a directory's files for a file-picker screen, with an extra first row that shows a
 * caller-supplied back label. Position 0 is always that back row, and positions from 1 map to
 * currentFiles[position - 1], so every file lookup subtracts one. getView reuses recycled rows
 * through a ViewHolder kept in the view's tag. It switches between the back text and the name and
 * time views depending on the row kind. Folders get a folder icon and an arrow, while files get an
 * icon chosen from their name and a size prefix before the modified time.
 */
package com.elvania.crm.adapter.mail;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.NumberUtils;
import com.elvania.saas.crm.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class FileExplorerAdapter extends BaseAdapter {
    /**
     * Label text for the first row, fixed at construction.
     */
    private String backToWhere;
    /**
     * May be null, in which case the list holds only the back row.
     */
    private File[] currentFiles;
    
    /**
     * One formatter reused for every row, giving a 24-hour timestamp with seconds.
     */
    private SimpleDateFormat dateFormat;
    
    public FileExplorerAdapter(File[] currentFiles, String backToWhere) {
        this.currentFiles = currentFiles;
        this.backToWhere = backToWhere;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
    
    @Override
    public int getCount() {
        //currentFiles可能为空，但是列表第一项（返回）始终都存在。 
        return currentFiles == null ? 1 : currentFiles.length + 1;
    }
    
    @Override
    public Object getItem(int position) {
        // The back row has no file behind it, so it yields null.
        return position == 0 ? null : currentFiles[position - 1];
    }
    
    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it changes whenever the file array changes.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A fresh row inflates the layout once and caches its child views in a ViewHolder stored
        // as the tag, so recycled rows skip the findViewById calls.
        if (convertView == null) {
            convertView = MainApplication.getInstance().getInflater().inflate(R.layout.mail_file_explorer_item, null);
            viewHolder = new ViewHolder();
            viewHolder.file_icon = (ImageView)convertView.findViewById(R.id.file_icon);
            viewHolder.file_name = (TextView)convertView.findViewById(R.id.file_name);
            viewHolder.file_time = (TextView)convertView.findViewById(R.id.file_time);
            viewHolder.file_arrow = (ImageView)convertView.findViewById(R.id.tv_arrow);
            viewHolder.file_back = (TextView)convertView.findViewById(R.id.file_back);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // Recycled rows may have been either kind before, so each branch sets the visibility of
        // both the back text and the name and time views.
        if (position == 0) {
            viewHolder.file_icon.setImageResource(R.mipmap.icon_menu_back);
            viewHolder.file_back.setVisibility(View.VISIBLE);
            viewHolder.file_name.setVisibility(View.GONE);
            viewHolder.file_time.setVisibility(View.GONE);
            viewHolder.file_back.setText(backToWhere);
        } else {
            viewHolder.file_back.setVisibility(View.GONE);
            viewHolder.file_name.setVisibility(View.VISIBLE);
            viewHolder.file_time.setVisibility(View.VISIBLE);
            StringBuilder timeBuilder = new StringBuilder();

            // Offset by one to skip the back row.
            File file = currentFiles[position - 1];
            if (file.isDirectory()) {
                viewHolder.file_icon.setImageResource(R.mipmap.icon_folder);
                viewHolder.file_arrow.setVisibility(View.VISIBLE);
            } else {
                Integer fileIcon = FileUtils.getIconResId(file.getName());
                viewHolder.file_icon.setImageResource(fileIcon);
                // Size comes first, then a comma only when the file is non-empty, so a 0-byte
                // file's size text runs straight into the timestamp.
                timeBuilder.append(NumberUtils.displayFileSize(Long.valueOf(file.length()), null));
                if (file.length() > 0) {
                    timeBuilder.append(",");
                }
            }
            viewHolder.file_name.setText(file.getName());
            long lastModifiedTime = file.lastModified();
            // For a directory the builder is still empty here, so the line shows only the modified
            // time.
            timeBuilder.append(dateFormat.format(new Date(lastModifiedTime)));
            viewHolder.file_time.setText(timeBuilder.toString());
        }
        return convertView;
    }
    
    class ViewHolder {
        public ImageView file_icon;
        public TextView  file_name;
        public TextView  file_time;
        public ImageView file_arrow;
        public TextView  file_back;
    }
}
