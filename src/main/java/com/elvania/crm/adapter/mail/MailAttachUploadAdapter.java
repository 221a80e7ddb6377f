/*
 * Shows the attachments of a mail being composed in a RecyclerView, each row with a thumbnail or
 * type icon, a name, a size and a remove button. Image attachments that already carry a source id
 * are loaded by URL. Local images are decoded from their path at 64dp and turned upright. Tapping
 * the image area opens the attachment from its local path or a cached copy, or else starts
 * MailAttachDownloadActivity. Tapping remove takes the item out of the shared list, refreshes the
 * rows, and drops its path from checkedAttachPaths. It also broadcasts the new count and records
 * its source id in deleteId.
 */
package com.elvania.crm.adapter.mail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvania.crm.activity.mail.MailAttachDownloadActivity;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.NumberUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailAttachUploadAdapter extends RecyclerView.Adapter<MailAttachUploadAdapter.MyViewHolder> {
    
    private final Logger logger = LoggerFactory.getLogger(MailAttachUploadAdapter.class);
    
    /**
     * Held by reference, so additions and removals here change the caller's list too, and
     * getItemCount reads its size directly.
     */
    private ArrayList<MailAttachment> items;
    
    /**
     * Source ids of removed attachments that had one; entries are only ever appended.
     */
    private ArrayList<String>         deleteId  = new ArrayList<String>();

    /**
     * Passed unchanged as the "action" extra when a download activity is started.
     */
    private int                       action;

    private Activity activity;
    /**
     * Starts empty; a removed attachment's file path is taken out of it, and callers read it
     * through getCheckedAttachPaths.
     */
    private List<String>              checkedAttachPaths;
    
    public MailAttachUploadAdapter(Activity activity, ArrayList<MailAttachment> items, int action) {
        this.activity = activity;
        this.items = items;
        this.checkedAttachPaths = new ArrayList<String>();
        this.action = action;
    }
    
    @Override
    public MailAttachUploadAdapter.MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(activity).inflate(R.layout.mail_attachment_upload_item, null);
        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }
    
    public int getItemCount() {
        return items.size();
    }
    
    /**
     * Does not notify the RecyclerView, so the caller must refresh the adapter for the new row to
     * appear; a null list is silently ignored.
     */
    public void addItem(MailAttachment item) {
        if (items != null) {
            items.add(item);
        }
    }
    
    /**
     * Removal relies on MailAttachment equality and removes only the first match; like addItem it
     * does not notify.
     */
    public void removeItem(MailAttachment item) {
        if (items != null) {
            items.remove(item);
        }
    }
    
    public ArrayList<MailAttachment> getItems() {
        return items;
    }
    
    @Override
    public void onBindViewHolder(MailAttachUploadAdapter.MyViewHolder holder, int position) {
        // MyViewHolder caches nothing, so the child views are looked up again on every bind.
        RelativeLayout imageLayout = (RelativeLayout) holder.itemView.findViewById(R.id.attach_image_container);
        ImageView attachImage = (ImageView) holder.itemView.findViewById(R.id.attach_image);
        TextView fileName = (TextView) holder.itemView.findViewById(R.id.file_name);
        TextView fileSize = (TextView) holder.itemView.findViewById(R.id.file_size);
        ImageView remove = (ImageView) holder.itemView.findViewById(R.id.btn_remove);
        
        MailAttachment item = items.get(position);
        
        String fileType = null;
        if (StringUtils.hasLength(item.getAttExtension())) {
            fileType = item.getAttExtension();
        }
        // The image-extension array is joined into one string such as "[jpg, png]" and searched
        // for the lower-cased extension, so "PNG" becomes "png" and matches anywhere in that text.
        if (fileType != null && Arrays.toString(activity.getResources().getStringArray(R.array.fileEndingImage))
                .contains(fileType.toLowerCase(Locale.getDefault()))) {
            // A source id marks an attachment that already exists remotely, so its thumbnail is
            // fetched rather than read from disk.
            if (item.getSourceId() != null) {
                String imageUrl = item.getSourceId();
                // An id without the file-host marker, including an empty one, is treated as a bare
                // id and formatted into the configured image URL template.
                if (!StringUtils.hasLength(imageUrl) || !imageUrl.contains("files.example")) {
                    imageUrl = String.format(Config.getAction(R.string.request_image_url), imageUrl);
                }
                ImageUtil.loadImage(imageUrl, attachImage, 0, R.drawable.s_icon_loading_mini, R.mipmap.icon_file_image,
                        R.mipmap.icon_file_image, null);
            } else {
                // Local images are decoded to fit 64dp bounds to keep the thumbnail small; if
                // decoding returns null the image view is left untouched.
                Bitmap thumBitmap = ImageUtil.readBitmap(item.getFilePath(), DisplayUtil.dip2px(64.0F),
                        DisplayUtil.dip2px(64.0F));
                if (thumBitmap != null) {
                    // The file's stored rotation is applied so photos taken sideways show upright;
                    // a 0 angle skips the extra bitmap.
                    int degree = ImageUtil.readPictureDegree(item.getFilePath());
                    if (degree != 0) {
                        thumBitmap = ImageUtil.rotaingImageView(degree, thumBitmap);
                    }
                    attachImage.setImageBitmap(thumBitmap);
                }
            }
        } else {
            // Anything that is not an image, including an attachment with no extension, gets an
            // icon chosen from its file name.
            Integer iconId = FileUtils.getIconResId(item.getFileName());
            attachImage.setImageResource(iconId);
        }
        
        fileName.setText(item.getFileName());
        fileSize.setText(NumberUtils.displayFileSize(item.getFileSize(), null));
        
        // Both views get their own listener bound to this item, and onClick tells them apart by
        // view id.
        remove.setOnClickListener(new AttachOnClickListener(this, item));
        imageLayout.setOnClickListener(new AttachOnClickListener(this, item));
    }
    
    class MyViewHolder extends RecyclerView.ViewHolder {
        
        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }
    
    /**
     * Carries the adapter and the row's attachment, and also uses the outer activity, action,
     * items, checkedAttachPaths and deleteId fields.
     */
    final class AttachOnClickListener implements View.OnClickListener {
        private MailAttachUploadAdapter mailAttachUploadAdapter;
        private MailAttachment          mailAttachment;
        
        public AttachOnClickListener(MailAttachUploadAdapter mailAttachUploadAdapter, MailAttachment mailAttachment) {
            this.mailAttachUploadAdapter = mailAttachUploadAdapter;
            this.mailAttachment = mailAttachment;
        }
        
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.attach_image_container:
                // Open order: the attachment's own local path, then a previously saved copy in the
                // app directory, then a download.
                String path = mailAttachment.getFilePath();
                if (path != null) {
                    File file = new File(path);
                    FileUtils.openFile(file, activity);
                } else {
                    // The saved name combines the file name and source id, so the same remote
                    // attachment maps to the same cached file.
                    String saveFileName = FileUtils.getSaveFileName(mailAttachment.getFileName(),
                            mailAttachment.getSourceId());
                    File localFile = FileUtils.getFileInAppDir(saveFileName);
                    if (localFile != null) {
                        FileUtils.openFile(localFile, activity);
                    } else {
                        try {
                            Intent intent = new Intent(activity, MailAttachDownloadActivity.class);
                            intent.putExtra("attachment", mailAttachment);
                            intent.putExtra("operation", "open");
                            intent.putExtra("action", action);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Started with request code 0 and CLEAR_TOP, so an existing instance
                            // of the download activity is reused above the stack.
                            activity.startActivityForResult(intent, 0);
                        } catch (Exception e) {//序列化异常
                            logger.error("序列化传输异常");
                        }
                    }
                }
                break;
            case R.id.btn_remove:
                // The list is changed and refreshed before the broadcast, so the count sent is the
                // size after removal.
                mailAttachUploadAdapter.removeItem(mailAttachment);
                mailAttachUploadAdapter.notifyDataSetChanged();
                checkedAttachPaths.remove(mailAttachment.getFilePath());
                sendBroast(items.size());
                // Only attachments that exist remotely have an id to record; purely local ones
                // leave deleteId unchanged.
                if (mailAttachment.getSourceId() != null) {
                    deleteId.add(mailAttachment.getSourceId());
                }
            }
        }
    }
    
    public List<String> getCheckedAttachPaths() {
        return checkedAttachPaths;
    }
    
    /**
     * Replaces the list without notifying, so the caller must refresh the adapter afterwards.
     */
    public void setItems(ArrayList<MailAttachment> items) {
        this.items = items;
    }
    
    /**
     * 发送广播，改变附件数量
     */
    public void sendBroast(int totalNum){
        // Local broadcast, seen only by receivers in this app, carrying the new total under
        // "attachmentNum".
        Intent intent = new Intent("com.elvania.crm.ACTION_REFRESH_ATTACHMENT_NUMBER");
        Bundle bundle = new Bundle();
        bundle.putInt("attachmentNum", totalNum);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
