/*
 * Lists mail folders as move targets, giving a gray background to the row whose position equals
 * selectItem and a white one to the others. As rows render, each position's folder id is parsed
 * and recorded in boxIds, which callers read to map a chosen position to a folder id.
 */
package com.elvania.crm.adapter.mail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elvania.crm.adapter.DataAdapter;
import com.elvania.crm.adapter.DataViewHolder;
import com.elvania.crm.data.model.mail.MailBox;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 移动邮箱适配器
 */
public class MoveMailAdapter extends DataAdapter<MailBox> {
    /**
     * -1 matches no position, so no row is highlighted until setSelectItem is called; a change
     * shows only when the rows render again.
     */
    private int selectItem = -1;
    /**
     * Filled only as rows are rendered, so it holds entries just for the positions drawn so far.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, Long> boxIds = new HashMap<Integer, Long>();

    public MoveMailAdapter(Context context, List<MailBox> items) {
        super(context, items);
    }

    public void setSelectItem(int selectItem) {
        this.selectItem = selectItem;
    }

    public Map<Integer, Long> getBoxIds() {
        return boxIds;
    }

    @Override
    public int[] getFindViewByIDs() {
        return new int[] { R.id.mail_move_to_folder_name };
    }

    @Override
    public View getLayout(int position, DataViewHolder vh) {
        return getResourceView(R.layout.mail_move_to_folder_item);
    }

    @Override
    public void renderData(int position, DataViewHolder vh, View convertView) {
        MailBox mailBox = getItemT(position);
        if (mailBox != null) {
            // The folder id string is parsed with Long.valueOf, which throws on non-numeric text;
            // rendering a position again overwrites its entry.
            boxIds.put(position, Long.valueOf(mailBox.getId()));
            vh.getView(TextView.class, R.id.mail_move_to_folder_name).setText(mailBox.getFolderName());
            // Both branches set a background because the row view may be reused from another
            // position.
            if (selectItem == position) {
                convertView.setBackgroundResource(R.color.common_gray);
            } else {
                convertView.setBackgroundResource(R.color.white);
            }
        }

    }
}
