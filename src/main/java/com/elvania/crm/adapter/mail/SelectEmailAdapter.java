/*
 * Shows a list of mail accounts, one per row, with each row giving the account's email address. It
 * hands DataAdapter the single view id to look up, the row layout, and how each row is filled.
 */
package com.elvania.crm.adapter.mail;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elvania.crm.adapter.DataAdapter;
import com.elvania.crm.adapter.DataViewHolder;
import com.elvania.crm.data.model.mail.Accounts;
import com.elvania.saas.crm.R;

import java.util.List;

public class SelectEmailAdapter extends DataAdapter<Accounts> {

	public SelectEmailAdapter(Context context, List<Accounts> data) {
		super(context, data);
	}

	@Override
	public int[] getFindViewByIDs() {
		// Only this id is registered, and renderData reads the same view back through the view
		// holder.
		return new int[] { R.id.email_list_text_name };
	}

	@Override
	public View getLayout(int position, DataViewHolder vh) {
		return getResourceView(R.layout.mail_send_select_email_item);
	}

	@Override
	public void renderData(int position, DataViewHolder vh, View convertView) {
		// A null account leaves the row's text unchanged.
		Accounts mailAccount = getItemT(position);
		if (mailAccount != null) {
			vh.getView(TextView.class, R.id.email_list_text_name).setText(mailAccount.getEmailAccount());
		}
	}
}
