/*
 * Lists the recipients of a mail being previewed, one text row per Recipient, built from its name
 * and mail address. DataAdapter supplies inflation and the view holder; getLayout gives the row
 * layout, and getFindViewByIDs gives the single text view that renderData fills.
 */
package com.elvania.crm.adapter.mail;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elvania.crm.adapter.DataAdapter;
import com.elvania.crm.adapter.DataViewHolder;
import com.elvania.crm.data.model.mail.Recipient;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

import java.util.List;

public class MailPreviewAdapter extends DataAdapter<Recipient> {

    public MailPreviewAdapter(Context context, List<Recipient> toAddresses) {
        super(context, toAddresses);
    }

    @Override
    public int[] getFindViewByIDs() {
        return new int[] { R.id.mp_tv_receiver };
    }

    @Override
    public View getLayout(int position, DataViewHolder vh) {
        return getResourceView(R.layout.mail_preview_item);
    }

    @Override
    public void renderData(int position, DataViewHolder vh, View convertView) {
        Recipient mailPreview = getItemT(position);
        if (mailPreview != null) {
            // Without a mail address the raw name is shown as it is, even when it is null.
            String receiver = mailPreview.getName();
            // Shows "name<mail>" when a mail address exists, otherwise the name alone; a null name
            // with an address shows "<mail>".
            if (StringUtils.hasLength(mailPreview.getMail())) {
                receiver = (receiver != null ? receiver : "").concat("<").concat(mailPreview.getMail()).concat(">");
            }
            vh.getView(TextView.class, R.id.mp_tv_receiver).setText(receiver);
        }
    }

}
