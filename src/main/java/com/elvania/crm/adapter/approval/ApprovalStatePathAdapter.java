/*
 * Supplies a RecyclerView with one row per entry of a list of lists of approval flow node beans,
 * so each row stands for a group of nodes. onCreateViewHolder inflates approval_layout_state_item,
 * and the ViewHolder constructor has ButterKnife fill its annotated fields through the matching
 * binding class. The row count and getItem both treat a null outer list as empty. The private
 * helpers map an operate type to a drawable and text in the same way as ApprovalStateAdapter.
 */
package com.elvania.crm.adapter.approval;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.approval.AprvFlowNodeItemsBean;
import com.elvania.saas.crm.R;

import java.util.List;

public class ApprovalStatePathAdapter extends RecyclerView.Adapter<ApprovalStatePathAdapter.ViewHolder> {

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    /**
     * Each outer entry is one row, and each inner list holds the beans shown in that row.
     */
    private List<List<AprvFlowNodeItemsBean>> items;


    public ApprovalStatePathAdapter(Context context, List<List<AprvFlowNodeItemsBean>> items) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with false lets the row take layout parameters from the RecyclerView
        // without being attached, since the RecyclerView attaches rows itself.
        return new ViewHolder(mLayoutInflater.inflate(R.layout.approval_layout_state_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        List<AprvFlowNodeItemsBean> item = getItem(position);
    }


    private int getTvStateInfoBgCorlor(int state) {
        int color = mContext.getResources().getColor(R.color.orange);
        return color;
    }

    /**
     * Positive types map through Common.OperateType, and others use the gray line. A failed lookup
     * is swallowed and returns null.
     */
    private Drawable getStutsDrawable(int operateType, int status) {
        int res = 0;
        if (operateType > 0) {
            res = Common.OperateType.getDrawableResByValue(operateType);
        } else {
            res = R.drawable.approval_line_gray;
        }
        Drawable drawable = null;
        try {
            drawable = mContext.getResources().getDrawable(res);
        } catch (Exception e) {
        }
        return drawable;
    }

    private String getStutsText(int operateType, int status) {
        // Gives null for operate types of zero or below.
        return operateType > 0 ? Common.OperateType.getTextByValue(operateType) : null;
    }

    @Override
    public int getItemCount() {
        // A null outer list means zero rows, so getItem's null branch is not reached through
        // binding.
        return items != null ? items.size() : 0;
    }

    public List<AprvFlowNodeItemsBean> getItem(int position) {
        return items != null ? items.get(position) : null;
    }


    /**
     * Its fields are package-private so the binding class in this package can assign and clear
     * them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.approval_iv_state_top_line)
        ImageView ivTopLine;
        @BindView(R.id.approval_iv_state_view)
        TextView TvStateInfo;
        @BindView(R.id.approval_state_bottom_line)
        ImageView ivBottomLine;
        @BindView(R.id.approval_tv_state_node_name)
        TextView tvNodeName;
        @BindView(R.id.approval_tv_state_node_state)
        TextView tvNodeState;
        @BindView(R.id.approval_tv_state_node_time)
        TextView tvNodeTime;
        @BindView(R.id.approval_tv_state_node_child_arrow)
        ImageView ivNodeChildArrow;
        @BindView(R.id.approval_state_split_line)
        View viewSplitLine;
        @BindView(R.id.approval_state_rv_child_path)
        RecyclerView childRecyclerView;

        public ViewHolder(View itemView) {
            super(itemView);
            // Binding runs right after super so the fields are filled before the adapter uses the
            // holder. A missing view fails here.
            ButterKnife.bind(this, itemView);
        }
    }
}
