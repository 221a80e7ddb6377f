/*
 * Shows the approval progress of one document: the agent and their coloured state, the copied
 * contacts, and a timeline of flow nodes three levels deep. A static newInstance stores the
 * DocumentDetail in a field and in the arguments. onCreateView reads it back from the arguments
 * when the field is empty, binds the views and then fills them. The timeline nests three
 * NestFullListView adapters: each outer item is a group of flow node items drawn as one main node,
 * each group item is a row for one approver or agent, and each row may carry a child list that a
 * tap on its arrow shows or hides.
 */
package com.elvania.crm.fragment.approval;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvania.crm.data.constant.ApprovalConstant;
import com.elvania.crm.data.model.approval.AgenterBean;
import com.elvania.crm.data.model.approval.ApproverBean;
import com.elvania.crm.data.model.approval.AprvFlowNodeItemsBean;
import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.approval.ApprovalUtils;
import com.elvania.crm.widget.nest_full_listview.NestFullListView;
import com.elvania.crm.widget.nest_full_listview.NestFullListViewAdapter;
import com.elvania.crm.widget.nest_full_listview.NestFullViewHolder;
import com.elvania.saas.crm.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 审批状态
 */
public class ApprovalStateFragment extends Fragment{
    /**
     * Used only by getMainNodeName, to log each state it maps.
     */
    private Logger logger=LoggerFactory.getLogger(ApprovalStateFragment.class);
    /**
     * Each instance holds the detail passed to its newInstance call; the arguments keep it too,
     * for a fragment the system recreates.
     */
    private DocumentDetail documentDetail;
    /**
     * Only the two-argument newInstance sets it, so the one-argument overload leaves it false.
     */
    private boolean showStateBottom;
    /**
     * These four views are null until ButterKnife.bind runs in onCreateView, so nothing may touch
     * them before the view is inflated.
     */
    @BindView(R.id.approval_layout_state_nest_scrollview_first_node) NestFullListView nestFullListView;
    @BindView(R.id.approvl_state_value_attn) TextView tvAttns;
    @BindView(R.id.approvl_state_value_cc) TextView tvCcs;
    @BindView(R.id.gl_state_bottom) GridLayout glStateBottom;
    /**
     * Set at the start of onCreateView and used by every getString call, including those inside
     * the adapters and getName.
     */
    private Context mContext;

    /**
     * Leaves showStateBottom false, so the bottom grid is hidden.
     */
    public static ApprovalStateFragment newInstance(DocumentDetail detail) {
        ApprovalStateFragment approvalEditFragment = new ApprovalStateFragment();
        approvalEditFragment.documentDetail = detail;
        Bundle args = new Bundle();
        args.putSerializable("documentDetail", detail);
        approvalEditFragment.setArguments(args);
        return approvalEditFragment;
    }
    /**
     * Stores the flag both in the field and in the arguments, so a recreated fragment restores the
     * same visibility of the bottom grid.
     */
    public static ApprovalStateFragment newInstance(DocumentDetail detail,boolean isShow) {
        ApprovalStateFragment approvalEditFragment = new ApprovalStateFragment();
        approvalEditFragment.documentDetail = detail;
        approvalEditFragment.showStateBottom=isShow;
        Bundle args = new Bundle();
        args.putSerializable("documentDetail", detail);
        args.putBoolean("showStateBottom", isShow);
        approvalEditFragment.setArguments(args);
        return approvalEditFragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Strings are resolved through the application's context, not through the hosting
        // activity.
        mContext= MainApplication.getInstance().getContext();
        // The fields are empty in a fragment the system recreates; it takes them back from its
        // arguments.
        if (documentDetail == null) {
            documentDetail = (DocumentDetail) getArguments().getSerializable("documentDetail");
            // The one-argument newInstance never puts this key, so getBoolean falls back to false
            // and the grid stays hidden.
            showStateBottom = getArguments().getBoolean("showStateBottom");
        }
        View containView = inflater.inflate(R.layout.approval_fragment_state_layout,container,false);
        ButterKnife.bind(this,containView);
        // GONE, not INVISIBLE, so the hidden grid takes no space in the layout.
        glStateBottom.setVisibility(showStateBottom?View.VISIBLE:View.GONE);
        String attn=documentDetail.getAgenterName();
        // The agent line is built only when there is an agent name; otherwise the text is empty.
        // The state part comes from getAttnState and goes through Html.fromHtml before it is
        // formatted into the string resource.
        String attnStr=StringUtils.hasLength(attn)?String.format(mContext.getString(R.string.approval_state_attn_desc),attn,Html.fromHtml(getAttnState(documentDetail.getAgenterStateDesc(), documentDetail.getAgenterColorRgb()))):"";
        tvAttns.setText(attnStr);
        // Copied contacts are joined into one line with ',' as the separator.
        tvCcs.setText(ApprovalUtils.contactNames(documentDetail.getAprvCcs(),','));
        // Each item of the outer list is a whole group of flow node items, and one group is drawn
        // as one main node.
        nestFullListView.setAdapter(new NestFullListViewAdapter<List<AprvFlowNodeItemsBean>>(R.layout.approval_layout_item_first_node,documentDetail.getAprvFlowNodeItems()) {
            @Override
            public void onBind(int pos, final List<AprvFlowNodeItemsBean> aprvFlowNodeItemsBeens, NestFullViewHolder holder) {

                // The first item of each group gives the group's state, colour and approve
                // standard, so each group needs at least one item.
                int state=aprvFlowNodeItemsBeens.get(0).getParentState();
                // INVISIBLE keeps the space of the top connector on the first group, so main nodes
                // stay aligned; groups from index 1 show it.
                holder.getView(R.id.approval_iv_state_top_line).setVisibility(pos>0?View.VISIBLE:View.INVISIBLE);
                ((TextView)(holder.getView(R.id.approval_iv_state_view))).setBackgroundDrawable(getMainNodeBgDrawable(holder.getView(R.id.approval_iv_state_view),aprvFlowNodeItemsBeens.get(0).getParentColorRgb()));
                holder.setText(R.id.approval_iv_state_view,getMainNodeName(state));
                holder.setText(R.id.approval_iv_state_view_pass, ApprovalConstant.ApproveStandardEnum.getDescriptionByValue(aprvFlowNodeItemsBeens.get(0).getApproveStandard()));
                // The approve standard is shown only for groups with more than one approver.
                holder.setVisible(R.id.approval_iv_state_view_pass,aprvFlowNodeItemsBeens.size()>1);
                // Hides the bottom connector on the last group: with 3 groups, pos 2 gives 3 < 3,
                // which is false.
                holder.setVisible(R.id.approval_state_bottom_line,pos+1<getDatas().size());

                ((NestFullListView)holder.getView(R.id.approval_layout_state_nest_scrollview_second_node)).setAdapter(new NestFullListViewAdapter<AprvFlowNodeItemsBean> (R.layout.approval_layout_item_second_node, aprvFlowNodeItemsBeens) {
                    @Override
                    public void onBind(int pos, final AprvFlowNodeItemsBean sencondNodeAprvFlowNodeItemsBeen, final NestFullViewHolder holder) {
                        ApproverBean approverBean=sencondNodeAprvFlowNodeItemsBeen.getApprover();
                        AgenterBean agenterBean= sencondNodeAprvFlowNodeItemsBeen.getAgenter();
                        holder.setText(R.id.approval_tv_state_node_name,getName(agenterBean,approverBean));
                        holder.setText(R.id.approval_tv_state_node_state,String.format(mContext.getString(R.string.approval_state_approver_state),sencondNodeAprvFlowNodeItemsBeen.getStateDesc()));
                        String time=sencondNodeAprvFlowNodeItemsBeen.getModifyOn();
                        holder.setText(R.id.approval_tv_state_node_time,time);
                        holder.setVisible(R.id.approval_tv_state_node_time, StringUtils.hasLength(time));
                        // Draws the connector below every row of the group except the last one.
                        holder.setVisible(R.id.approval_layout_state_bottom_line,pos<aprvFlowNodeItemsBeens.size()-1);

                        // The arrow appears only when the row has a non-null, non-empty child
                        // list.
                        holder.setVisible(R.id.approval_tv_state_node_child_arrow,sencondNodeAprvFlowNodeItemsBeen.getChildAprvFlowItems()!=null&&sencondNodeAprvFlowNodeItemsBeen.getChildAprvFlowItems().size()>0);
                        // Toggles the child node list; the arrow's tag holds the expanded state
                        holder.setOnClickListener(R.id.approval_tv_state_node_child_arrow, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Object flag = holder.getView(R.id.approval_tv_state_node_child_arrow).getTag();
                                // A tag of null or "0" means collapsed, so the first tap expands
                                // the list and sets the tag to "1"; the next tap collapses it
                                // again.
                                if (!("1".equals(flag))) {
                                    holder.setImageResource(R.id.approval_tv_state_node_child_arrow,R.mipmap.approval_state_child_arrow_up);
                                    holder.setVisible(R.id.approval_layout_state_nest_scrollview_third_node, true);
                                    holder.setTag(R.id.approval_tv_state_node_child_arrow, "1");
                                } else {
                                    holder.setImageResource(R.id.approval_tv_state_node_child_arrow,R.mipmap.approval_state_child_arrow_down);
                                    holder.setVisible(R.id.approval_layout_state_nest_scrollview_third_node, false);
                                    holder.setTag(R.id.approval_tv_state_node_child_arrow, "0");
                                }
                                // The outermost list is refreshed after each toggle, because the
                                // child list inside it has been shown or hidden.
                                nestFullListView.updateUI();
                            }
                        });

                        ((NestFullListView)holder.getView(R.id.approval_layout_state_nest_scrollview_third_node)).setAdapter(new NestFullListViewAdapter<AprvFlowNodeItemsBean>(R.layout.approval_layout_item_third_node, sencondNodeAprvFlowNodeItemsBeen.getChildAprvFlowItems()) {
                            @Override
                            public void onBind(int pos2, AprvFlowNodeItemsBean thirdNodeAprvFlowNodeItemsBeen, NestFullViewHolder holder2) {
                                ApproverBean approverBean=thirdNodeAprvFlowNodeItemsBeen.getApprover();
                                AgenterBean agenterBean= thirdNodeAprvFlowNodeItemsBeen.getAgenter();
                                holder2.setText(R.id.approval_tv_state_node_name,getName(agenterBean,approverBean));
                                // The state text of a child is visible only when its state is 1.
                                holder2.setVisible(R.id.approval_tv_state_node_state, thirdNodeAprvFlowNodeItemsBeen.getState() == 1);
                                holder2.setText(R.id.approval_tv_state_node_state,String.format(mContext.getString(R.string.approval_state_approver_state),thirdNodeAprvFlowNodeItemsBeen.getStateDesc()));
                                String time=thirdNodeAprvFlowNodeItemsBeen.getModifyOn();
                                holder2.setText(R.id.approval_tv_state_node_time,time);
                                holder2.setVisible(R.id.approval_tv_state_node_time, StringUtils.hasLength(time));

                                holder2.setText(R.id.approval_iv_state_view, thirdNodeAprvFlowNodeItemsBeen.getStateDesc());
                                holder2.setTextColor(R.id.approval_iv_state_view, Color.parseColor(thirdNodeAprvFlowNodeItemsBeen.getColorRgb()));
                                // Shows the top line on every child but the last: with 3 children,
                                // positions 0 and 1 show it and position 2 hides it.
                                holder2.setVisible(R.id.approval_iv_state_top_line, pos2<sencondNodeAprvFlowNodeItemsBeen.getChildAprvFlowItems().size()-1);
                                // Hidden only for the last child once it has a state
                                boolean isShow=pos2<sencondNodeAprvFlowNodeItemsBeen.getChildAprvFlowItems().size()-1||thirdNodeAprvFlowNodeItemsBeen.getState()<1;
                                // With 3 children, the last one (pos2 2) keeps its state label and
                                // bottom line while its state is 0, and loses both once its state
                                // is 1 or more.
                                holder2.setVisible(R.id.approval_iv_state_view, isShow);
                                holder2.setVisible(R.id.approval_state_bottom_line, isShow);
                            }
                        });

                    }
                });
            }
        });
        return containView;
    }
    /**
     * Returns an empty string when there is no colour. For example, desc "Pending" with colour
     * "#FF0000" gives " (<font color='#FF0000'>Pending</font>) ".
     */
    private String getAttnState(String desc,String colorRGB){
        return StringUtils.hasLength(colorRGB)?" ("+"<font color='"+colorRGB+"'>"+desc+"</font>"+") ":"";
    }
    /**
     * An agent takes precedence over an approver; when both are null the name is an empty string.
     */
    private String getName(AgenterBean agenterBean,ApproverBean approverBean){
        return agenterBean!=null?String.format(mContext.getString(R.string.approval_state_agenter_name),agenterBean.getDepName(),agenterBean.getDisplayName()):
               approverBean!=null?String.format(mContext.getString(R.string.approval_state_approver_name),approverBean.getDepName(),approverBean.getDisplayName()):"";
    }
    /**
     * Turns the group's parent state into the label shown inside the main node's circle.
     */
    private String getMainNodeName(int state){
        logger.debug("getMainNodeName: state -> "+state);
        return ApprovalConstant.FlowNodeStateEnum.getDescriptionByValue(state);
    }
    /**
     * Returns null when the view is null or the colour is empty. Otherwise the background is cast
     * to GradientDrawable, so the layout must give it one. mutate() lets this node take its own
     * colour without changing the drawable that other views share.
     */
    private Drawable getMainNodeBgDrawable(View view,String colorRgb){
        Drawable drawableOut=null;
        if(view !=null&& StringUtils.hasLength(colorRgb)){
            GradientDrawable drawable= (GradientDrawable) view.getBackground().mutate();
            drawable.setColor(Color.parseColor(colorRgb));
             drawableOut=drawable;
        }
        return drawableOut;
    }
}
