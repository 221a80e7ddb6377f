/*
 * Shows phone contacts in a list sorted by name, with index letters that the base sort adapter
 * shows or hides per row and a pinned header that takes its text from the sort model at the top
 * position. getName supplies the sort key, and getView binds each row's name and formatted phone.
 * The item layout is chosen by the caller and must contain the ids looked up in getView.
 */
package com.elvania.crm.adapter.call;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.model.call.CallContact;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.sortlist.SortAdapter;
import com.elvania.crm.widget.sortlist.SortModel;
import com.elvania.crm.widget.sortlist.SuspendingHeaderListView;
import com.elvania.saas.crm.R;

import java.util.List;

public class PhoneContactAdapter extends SortAdapter<CallContact>
        implements SuspendingHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener {

    private int headCount = 1;

    private int mLocationPosition = -1;

    private int layoutId;

    /**
     * 构造器
     * 
     * @param list 联系人集合
     * @param layoutId 列表项布局
     */
    public PhoneContactAdapter(List<CallContact> list, int layoutId) {
        // The layout id is stored before the list is handed to the base class.
        this.layoutId = layoutId;
        super.setItems(list);
    }

    public List<CallContact> getItems() {
        return items;
    }

    public void setItems(List<CallContact> modelItems) {
        super.setItems(modelItems);
    }

    @Override
    protected String getName(CallContact item) {
        return item.getName();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            LayoutInflater inflater = MainApplication.getInstance().getInflater();
            convertView = inflater.inflate(layoutId, null);
            viewHolder = new ViewHolder();
            viewHolder.data = convertView.findViewById(R.id.item_data);
            viewHolder.tvName_index = (TextView) convertView.findViewById(R.id.tv_index);
            viewHolder.tvMobile = (TextView) convertView.findViewById(R.id.tv_call_contact_number);
            viewHolder.tvCustomerName = (TextView) convertView.findViewById(R.id.tv_contacts_name);
            viewHolder.imagLine = (ImageView) convertView.findViewById(R.id.img_index_line);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Index visibility is decided by the base class from the position, before the row's own
        // data is bound.
        shouldIndexShow(viewHolder.tvName_index, position, viewHolder.imagLine);
        CallContact callContact = getItem(position);

        // 显示名字
        viewHolder.tvCustomerName.setText(callContact.getName());

        // 显示手机号
        if (StringUtils.hasLength(callContact.getPhone())) {
            viewHolder.tvMobile.setText(StringUtils.formatPhoneNumber(callContact.getPhone()));
        } else {
            viewHolder.tvMobile.setText("");
        }

        return convertView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    static class ViewHolder {
        View data;

        TextView tvName_index;

        TextView tvMobile;

        TextView tvCustomerName;

        ImageView imagLine;
    }

    @Override
    public String getSuspendingText(int position) {
        SortModel<CallContact> model = modelItems.get(position);
        return model != null ? model.getSortLetters() : null;
    }
}
