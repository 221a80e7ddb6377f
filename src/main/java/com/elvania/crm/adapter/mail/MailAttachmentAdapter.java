/*
 * Shows a received mail's attachments on the preview screen on top of DataAdapter.
 * getFindViewByIDs names the row's child views, getLayout supplies the row layout, and renderData
 * fills in the icon, name and display size and wires two buttons. Preview opens a copy already
 * saved in the app directory, or else starts MailAttachDownloadActivity with operation "open".
 * Download starts FileExplorerActivity with operation "save" when external storage is mounted, and
 * otherwise shows a toast. Both launches pass the same action resource id and return results to
 * MailPreviewActivity under request codes 0 and 8001.
 */
package com.elvania.crm.adapter.mail;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.activity.mail.FileExplorerActivity;
import com.elvania.crm.activity.mail.MailAttachDownloadActivity;
import com.elvania.crm.activity.mail.MailPreviewActivity;
import com.elvania.crm.adapter.DataAdapter;
import com.elvania.crm.adapter.DataViewHolder;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.io.File;
import java.util.List;

public class MailAttachmentAdapter extends DataAdapter<MailAttachment> {
    
    private MailPreviewActivity activity;
    
    public MailAttachmentAdapter(List<MailAttachment> items, MailPreviewActivity activity) {
        super(activity, items);
        this.activity = activity;
    }
    
    @Override
    public int[] getFindViewByIDs() {
        // These are the ids renderData reads back through vh.getView, so each view it uses appears
        // here.
        return new int[] { R.id.attach_image, R.id.mp_annex_name, R.id.mp_annex_size, R.id.attach_download,
                R.id.attach_preview };
    }
    
    @Override
    public View getLayout(int position, DataViewHolder vh) {
        return getResourceView(R.layout.mail_attachment_item);
    }
    
    @Override
    public void renderData(int position, DataViewHolder vh, View convertView) {
        MailAttachment item = getItemT(position);
        // A null item leaves the row exactly as it was bound before.
        if (item != null) {
            Integer iconId = FileUtils.getIconResId(item.getFileName());
            vh.getView(ImageView.class, R.id.attach_image).setImageResource(iconId);
            vh.getView(TextView.class, R.id.mp_annex_name).setText(item.getFileName());
            // Uses the attachment's own display-size string rather than formatting a byte count
            // here.
            vh.getView(TextView.class, R.id.mp_annex_size).setText(item.getDisplaySize());
            
            // A new listener is created on every bind, and both buttons share the same attachment.
            vh.getView(TextView.class, R.id.attach_download).setOnClickListener(new MyClickListener(item));
            vh.getView(TextView.class, R.id.attach_preview).setOnClickListener(new MyClickListener(item));
        }
    }
    
    class MyClickListener implements View.OnClickListener {
        private MailAttachment attachment;
        
        public MyClickListener(MailAttachment attachment) {
            this.attachment = attachment;
        }
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.attach_preview:
                    // If a copy saved under this name already exists, it opens at once and no
                    // download is started.
                    String saveFileName = FileUtils.getSaveFileName(attachment.getFileName(), attachment.getSourceId());
                    File localFile = FileUtils.getFileInAppDir(saveFileName);
                    if (localFile != null) {
                        FileUtils.openFile(localFile, activity);
                    } else {
                        Intent intent = new Intent(activity, MailAttachDownloadActivity.class);
                        intent.putExtra("attachment", attachment);
                        intent.putExtra("operation", "open");
                        // The action extra is fixed here to the mail attachment download action
                        // resource id.
                        intent.putExtra("action", R.string.act_mail_download_email_attachment);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivityForResult(intent, 0);
                    }
                    break;
                case R.id.attach_download:
                    // Saving needs external storage, and only the mounted state is accepted;
                    // read-only or removed storage leads to the toast.
                    String state = Environment.getExternalStorageState();
                    if (state.equals(Environment.MEDIA_MOUNTED)) {// 外部存储可用
                        Intent openIntent = new Intent(activity, FileExplorerActivity.class);
                        openIntent.putExtra("attachment", attachment);
                        openIntent.putExtra("operation", "save");
                        openIntent.putExtra("action", R.string.act_mail_download_email_attachment);
                        openIntent.putExtra("isEmailModule", true);
                        // Request code 8001 keeps this result apart from the preview download's
                        // code 0.
                        activity.startActivityForResult(openIntent, 8001);
                    } else {
                        Utils.showToast(R.string.setting_sdcard_unusable);
                    }
                    break;
            }
        }
    }
}
