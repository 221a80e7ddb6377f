/*
 * Shows mail contacts as rows with a name and a check box whose state comes from each contact's
 * isChecked flag. A separate selectedItems list is kept for callers to read or replace; renderData
 * does not consult it, so the list and the check boxes agree only if the caller updates both.
 */
package com.elvania.crm.adapter.mail;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvania.crm.adapter.DataAdapter;
import com.elvania.crm.adapter.DataViewHolder;
import com.elvania.crm.data.model.mail.MailContact;
import com.elvania.saas.crm.R;

import java.util.ArrayList;

public class MailSearchAdapter extends DataAdapter<MailContact> {

    /**
     * Starts empty; getSelectedItems returns this list itself, so a caller that adds to it changes
     * the adapter's list.
     */
    ArrayList<MailContact> selectedItems = new ArrayList<>();

    public MailSearchAdapter(Context context, ArrayList<MailContact> items) {
        super(context, items);
    }

    public ArrayList<MailContact> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Replaces the reference without copying; a null argument makes getSelectedItems return null.
     */
    public void setSelectedItems(ArrayList<MailContact> selectedItems) {
        this.selectedItems = selectedItems;
    }

    @Override
    public int[] getFindViewByIDs() {
        return new int[] { R.id.contact_group_name, R.id.contact_checkbox };
    }

    @Override
    public View getLayout(int position, DataViewHolder vh) {
        return getResourceView(R.layout.mail_contact_group_item);
    }

    @Override
    public void renderData(int position, DataViewHolder vh, View convertView) {
        MailContact mailContact = getItemT(position);
        if (mailContact != null) {
            vh.getView(TextView.class, R.id.contact_group_name).setText(mailContact.getName());
            vh.getView(CheckBox.class, R.id.contact_checkbox).setChecked(mailContact.isChecked());
        }
    }
}
