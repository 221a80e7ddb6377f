package com.elvania.crm.adapter.approval;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.constant.ApprovalConstant.ApproveDocumentStateEnum;
import com.elvania.crm.data.constant.ApprovalConstant.MyDocumentClassifyEnum;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.approval.AprovalDocumentBean;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.approval.ApprovalUtils;
import com.elvania.saas.crm.R;

import java.util.List;

public class ApprovalListAdapter extends BaseAdapter {
    private Context context;
    private List<AprovalDocumentBean> items;
    private MyDocumentClassifyEnum type;
    private String action;

    public List<AprovalDocumentBean> getItems() {
        return items;
    }

    /**
     * Does not call notifyDataSetChanged; callers must trigger the refresh themselves.
     */
    public void setItems(List<AprovalDocumentBean> items, MyDocumentClassifyEnum type, String action) {
        this.items = items;
        this.type = type;
        this.action = action;
    }

    public ApprovalListAdapter(Context context, List<AprovalDocumentBean> items, MyDocumentClassifyEnum type,
            String action) {
        this.context = context;
        setItems(items, type, action);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public AprovalDocumentBean getItem(int position) {
        // Callers must stay within getCount; with a null list this throws rather than returning
        // null.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a new view is inflated and its holder stored as the tag only when no
        // convertView is given; otherwise the stored holder is reused.
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.approval_list_item, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Every field that may be set for one item is reset for the next here, except the icon and
        // number, which keep their old values when skipped.
        AprovalDocumentBean info = getItem(position);
        if (info != null) {
            String icon = info.getIcon();
            // icons not hosted on the resource server are relative to the access URL
            if (icon != null && (!StringUtils.hasLength(icon) || !icon.contains("files.example"))) {
                icon = Config.getAccessUrl().concat("/").concat(icon);
            }
            if (icon != null) {
                ImageUtil.loadImage(icon, viewHolder.icon, 50, null, null, null, null);
            }
            String name = getTitle(type, info);
            viewHolder.tvTitle.setText(Html.fromHtml(name));
            Drawable drawable = null;
            if (!info.isIsRead()) {
                drawable = context.getResources().getDrawable(R.mipmap.ic_unread);
                // Compound drawables need explicit bounds to show at all; the icon is scaled to
                // 3/5 of its intrinsic size, so a 40x40 image draws at 24x24.
                drawable.setBounds(0, 0, drawable.getMinimumWidth() * 3 / 5, drawable.getMinimumHeight() * 3 / 5);
            }
            // This runs for read items too, passing null, so a recycled row that showed the unread
            // marker has it cleared.
            viewHolder.tvTitle.setCompoundDrawables(drawable, null, null, null);
            String num = String.valueOf(info.getCode());
            if (num != null) {
                viewHolder.tvNumber.setText("【".concat(num).concat("】"));
            }
            
            final String time = info.getModifyOn();
            // Rows without a modification time are blanked so a recycled view does not keep
            // another item's time.
            if (StringUtils.hasLength(time)) {
                viewHolder.tvTime.setText(DateUtils.timeFormat(DateUtils.stringDateTimeToDate(time)));
            } else {
                viewHolder.tvTime.setText("");
            }
        }
        return convertView;
    }

    /**
     * Builds HTML markup for the title, which getView renders through Html.fromHtml. A null type,
     * and any type not listed below, give "creator started name". A null creator shows as empty
     * text, while a null name is concatenated as is.
     */
    private String getTitle(MyDocumentClassifyEnum mType, AprovalDocumentBean info) {
        String title = "";
        if (info == null) {
            title = "";
        } else {
            String creator = info.getDisplayName();
            if (creator == null) {
                creator = "";
            }
            String name = info.getName();
            if (mType == null) {
                // Same layout as the default branch; switching on a null enum would throw, so null
                // is handled before the switch.
                title = "<font color='#576b95'>" + creator + "</font>  <font color='#aaaaaa'>发起的</font>  <font color='#576b95'>"
                        + name + "</font>";
            } else {
                switch (mType) {
                case APPLY_WAIT:
                    // Applications sent back for modification show their state description in
                    // place of the waiting-approvers text.
                    if (ApproveDocumentStateEnum.MODIFY.getValue() == info.getState()) {
                        title = "<font color='#576b95'>" + name + "</font>" + "【" + info.getStateDes() + "】 ";
                    } else {
                        title = "<font color='#576b95'>" + name + "</font>" + " <font color='#aaaaaa'>等待</font> "
                                + ApprovalUtils.contactNames(info.getApprovers(), ',') + " <font color='#aaaaaa'>审批</font>";
                    }
                    break;
                case APPLY_FINISH:
                case APPLY_VETO:
                    title = "<font color='#576b95'>" + name + "</font>";
                    break;
                case APPLY_AGENT:
                    title = "<font color='#576b95'>" + name + "</font>" + "【" + info.getStateDes() + "】 ";
                    break;
                default:
                    title = "<font color='#576b95'>" + creator + "</font>  <font color='#aaaaaa'>发起的</font>  <font color='#576b95'>"
                            + name + "</font>";
                    break;
                }
            }
        }
        return title;
    }

    private Drawable getStutsDrawable(int state) {
        int icon = R.mipmap.approval_check_pending;
        ApproveDocumentStateEnum stateEnum = ApproveDocumentStateEnum.valueOf(state);
        switch (stateEnum) {
        case FINISH:
            icon = R.mipmap.approval_check_pending;
            break;
        case WAIT:
        case MODIFY:
        case PASS:
        case PASS_NOT_HANDLED:
        case HANDLING:
        case HANDLED:
            icon = R.mipmap.approval_check_pending;
            break;
        case VETO:
            icon = R.mipmap.approval_rejected;
            break;
        default:
            break;
        }
        return context.getResources().getDrawable(icon);
    }

    class ViewHolder {
        private ImageView icon;
        private TextView tvTitle;
        private TextView tvState;
        private TextView tvNumber;
        private TextView tvTime;

        public ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.iv_icon);
            tvTitle = (TextView) view.findViewById(R.id.tv_title);
            tvState = (TextView) view.findViewById(R.id.tv_state);
            tvNumber = (TextView) view.findViewById(R.id.tv_number);
            tvTime = (TextView) view.findViewById(R.id.tv_time);
        }
    }
}
