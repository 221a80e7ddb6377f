/*
 * Renders one line per mail open-log entry, reading "<address> 于 <time> 打开邮件" (the address opened
 * the mail at that time), with the address and the time each highlighted through SpanUtil.
 * DataAdapter supplies the rows and holders, and getFindViewByIDs names the only view that
 * renderData fills.
 */
package com.elvania.crm.adapter.mail;

import android.content.Context;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import com.elvania.crm.adapter.DataAdapter;
import com.elvania.crm.adapter.DataViewHolder;
import com.elvania.crm.data.model.mail.MailLog;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.SpanUtil;
import com.elvania.saas.crm.R;

import java.util.Date;
import java.util.List;

public class MailLogsAdapter extends DataAdapter<MailLog> {

    private Context context;

    public MailLogsAdapter(Context context, List<MailLog> items) {
        super(context, items);
        this.context = context;
    }

    @Override
    public int[] getFindViewByIDs() {
        return new int[] { R.id.tv_log_content };
    }

    @Override
    public View getLayout(int position, DataViewHolder vh) {
        return getResourceView(R.layout.mail_logs_item);
    }

    @Override
    public void renderData(int position, DataViewHolder vh, View convertView) {
        MailLog mailLog = getItemT(position);
        if (mailLog != null) {
            String name = mailLog.getMailAddress();
            String mail = mailLog.getMailAddress();
            // getOpenedDate is formatted with DateUtils.timeFormat, and the length of that text
            // sets where the second highlight ends.
            String time = DateUtils.timeFormat(new Date(mailLog.getOpenedDate()));
            SpannableString spannableString = new SpannableString(mail + " 于 " + time + " 打开邮件");
            // name and mail hold the same address, so the first highlight covers the whole
            // address; for an 11-character address it spans 0 to 11, and the time starts at 14.
            int start = name.length();
            // the date begins after the three-character separator " 于 "
            SpanUtil.hilightUserName(context, spannableString, mail, 0, start, -1447447, -2039584);
            SpanUtil.hilightUserName(context, spannableString, mail, start + 3, start + 3 + time.length(), -1447447,
                    -2039584);
            vh.getView(TextView.class, R.id.tv_log_content).setText(spannableString);
        }
    }
}
