/*
 * Supplies rows for a swipeable list of customer documents. Each row pairs a content view, showing
 * an icon, the name and a date, with an action view that is revealed by swiping. Both layouts and
 * the window width go to SwipeLayoutAdapter, which calls setContentView and setActionView for each
 * position. Type 0 marks a folder and type 1 a file; folders get the folder icon, the more
 * indicator and an extra action button. The action buttons share one click listener and carry the
 * bound CustDocument as their tag, so the listener can tell which document was tapped.
 */
package com.elvania.crm.adapter.customer;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.model.customer.CustDocument;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.List;

public class CustomerDocumentAdapter extends SwipeLayoutAdapter<CustDocument> {

    private String module;
    /**
     * Attached to both action buttons each time setActionView binds a row, so it must be set
     * before rows are bound to reach them.
     */
    private View.OnClickListener onClickListener;

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public List<CustDocument> getDocumentList() {
        return items;
    }

    /**
     * Only swaps the list reference; no refresh is triggered here.
     */
    public void setDocumentList(List<CustDocument> documentList) {
        this.items = documentList;
    }

    public CustomerDocumentAdapter(Context context, List<CustDocument> documentList, ItemClickListener itemCliclListener) {
        super(context, R.layout.customer_document_file, R.layout.document_list_action, DisplayUtil.getWindowWidth());
        mContext = context;
        items = documentList;
        this.itemCliclListener = itemCliclListener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public CustDocument getItem(int pos) {
        // Returns null when no list is set; both binding methods skip the row in that case.
        return items != null ? items.get(pos) : null;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public void setContentView(View convertView, int position, HorizontalScrollView mScrollView) {
        super.setContentView(convertView, position, mScrollView);
        // Reuses the ViewHolder kept in the view's tag, building one when the view is new or
        // carries no tag.
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.customer_document_file, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
        }
        CustDocument item = getItem(position);
        if (item != null) {
            // type 0为文件夹 1为文件
            int type = item.getType();
            Resources resource = mContext.getResources();
            if (type == 0) {
                holder.ivFileIcon.setImageDrawable(resource.getDrawable(R.mipmap.icon_folder));
                holder.ivMore.setVisibility(View.VISIBLE);
            } else if (type == 1) {
                // FileUtils picks the file icon resource from the document name.
                int resid = FileUtils.getIconResId(item.getName());
                holder.ivFileIcon.setImageDrawable(resource.getDrawable(resid));
                holder.ivMore.setVisibility(View.GONE);
            }

            holder.tvFileName.setText(item.getName());
            // Shows the updated date when it has any characters, else falls back to the created
            // date; e.g. an empty updated date with a created date set shows the created date.
            holder.tvDate.setText(StringUtils.hasLength(item.getUpdatedDate()) ? item.getUpdatedDate() : item.getCreatedDate());
        }

    }

    static class ViewHolder {
        ImageView ivFileIcon;
        TextView tvFileName;
        TextView tvDate;
        ImageView ivMore;
        View vBottomLine;

        public ViewHolder(View convertView) {
            ivFileIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
            tvFileName = (TextView) convertView.findViewById(R.id.tv_name);
            tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            ivMore = (ImageView) convertView.findViewById(R.id.iv_more);
            vBottomLine = convertView.findViewById(R.id.v_bottom_line);
        }
    }

    @Override
    public void setActionView(View convertView, int position, HorizontalScrollView mScrollView) {
        CustDocument item = getItem(position);
        // Skips binding when the view or the item is missing.
        if (convertView != null && item != null) {
            View acionView_0 = convertView.findViewById(R.id.action_0);
            View acionView_2 = convertView.findViewById(R.id.action_2);
            int type = item.getType();

            if (type == 0) {
                // type 0为文件夹 1为文件
                acionView_0.setVisibility(View.VISIBLE);
            } else if (type == 1) {
                acionView_0.setVisibility(View.GONE);
            }
            // The tag lets the shared listener read back which CustDocument the tapped button
            // belongs to.
            acionView_0.setOnClickListener(onClickListener);
            acionView_2.setOnClickListener(onClickListener);
            acionView_0.setTag(item);
            acionView_2.setTag(item);

        }
    }

    public void setModule(String module) {
        this.module = module;
    }
}
