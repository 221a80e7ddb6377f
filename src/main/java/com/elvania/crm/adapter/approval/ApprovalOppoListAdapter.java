/*
 * Feeds a swipeable list of opportunities for the approval screens, building each row's content
 * from an OppoInfo and hiding the three action buttons. The superclass gets the row layout, an
 * action layout chosen by whether a module string was given, and the window width. The adapter
 * then fills its inherited context and item list. setSearch stores text that setContentView
 * highlights in blue inside each opportunity name when rows are next built. setItems, romoveItem
 * and updateItem change the backing list and then call notifyDataSetChanged so the rows are
 * rebuilt.
 */
package com.elvania.crm.adapter.approval;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.elvania.crm.data.model.opportunity.OppoInfo;
import com.elvania.crm.data.model.opportunity.OppoStageInfo;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.math.BigDecimal;
import java.util.List;

public class ApprovalOppoListAdapter extends SwipeLayoutAdapter<OppoInfo>
{
	/** Represents the listener of a complete event. */
	public interface OnSelectStageListener
	{
		void onComplete(OppoStageInfo stageInfo);
	}
	
	public interface StageListListener
	{
		void onComplete(List<OppoStageInfo> stageInfos);
	}
	
	private Long employeeId;
	private String search = "";
	private String module;
	
	public ApprovalOppoListAdapter(Context context, List<OppoInfo> items, ItemClickListener itemCliclListener, Long employeeId, String module)
	{
		// The action area uses frame_layout when StringUtils.hasLength accepts module, otherwise
		// oppo_list_action; the content layout and the swipe width are the same either way.
		super(context, R.layout.oppo_list_item, StringUtils.hasLength(module) ? R.layout.frame_layout : R.layout.oppo_list_action, DisplayUtil.getWindowWidth());
		this.mContext = context;
		this.items = items;
		this.employeeId = employeeId;
		this.itemCliclListener = itemCliclListener;
		this.module = module;
	}
	
	public void setSearch(String search)
	{
		this.search = search;
	}
	
	public List<OppoInfo> getItems()
	{
		// Returns the same list the adapter draws from, so changes made through it show only after
		// a refresh such as setItems.
		return items;
	}
	
	public void setItems(List<OppoInfo> items)
	{
		this.items = items;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		// A null list counts as empty, so the list asks for no rows and getItem is not reached
		// with a null list from here.
		return items == null ? 0 : items.size();
	}
	
	@Override
	public OppoInfo getItem(int position)
	{
		return items == null ? null : items.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	@Override
	public void setContentView(View contentView, int position, HorizontalScrollView parent)
	{
		super.setContentView(contentView, position, parent);
		TextView nameTv = (TextView)contentView.findViewById(R.id.oppo_list_item_name_tv);
		TextView tvCustName = (TextView)contentView.findViewById(R.id.oppo_list_item_tv_cust_name);
		TextView tvFinishDate = (TextView)contentView.findViewById(R.id.oppo_list_item_tv_finish_date);
		TextView tvSalesAmount = (TextView)contentView.findViewById(R.id.oppo_list_item_tv_sales_amount);
		TextView statusTv = (TextView)contentView.findViewById(R.id.oppo_list_item_status_tv);
		statusTv.setVisibility(View.GONE);
		OppoInfo oppoInfo = getItem(position);
		String name = oppoInfo.getName();
		SpannableString spanString = new SpannableString(name);
		// Highlight the search text inside the name, or nothing if it is absent
		int index = name.indexOf(search);
		// indexOf gives -1 when the text is absent and 0 for an empty search. start is clamped to
		// 0, and when the text is absent end equals start, so the span covers nothing. Example:
		// name "Beta order" with search "order" gives index 5 and a span from 5 to 10.
		int start = index > 0 ? index : 0;
		int end = index < 0 ? start : (start + search.length());
		spanString.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		nameTv.setText(spanString);
		tvCustName.setText(oppoInfo.getCustName());
		// A missing amount passes null on to OppoUtil.numberFormat. The pattern asks for thousands
		// grouping and at most two decimals.
		BigDecimal money = oppoInfo.getSalesAmount() != null ? new BigDecimal(String.valueOf(oppoInfo.getSalesAmount())) : null;
		String salesAmount = OppoUtil.numberFormat(money, "###,##0.##");
		tvSalesAmount.setText(mContext.getString(R.string.oppo_sales_amount) + salesAmount + "元");
		tvFinishDate.setText(mContext.getString(R.string.oppo_finish_date) + oppoInfo.getFinishDate());
		String stageName = oppoInfo.getStageName();
		// Names over 10 characters become their first 7 plus "...", so a 12-character stage name
		// shows as 10 characters.
		if (StringUtils.hasLength(stageName) && stageName.length() > 10)
		{
			stageName = stageName.substring(0, 7) + "...";
		}
		statusTv.setText(stageName);
	}
	
	@Override
	public void setActionView(View actionView, int position, HorizontalScrollView parent)
	{
		// All three slots are hidden whatever the position, so no row shows any of them.
		actionView.findViewById(R.id.action_0).setVisibility(View.GONE);
		actionView.findViewById(R.id.action_1).setVisibility(View.GONE);
		actionView.findViewById(R.id.action_2).setVisibility(View.GONE);
	}
	
	public void romoveItem(OppoInfo oppoInfo)
	{
		// Removes the first element equal to oppoInfo and refreshes. A null list or no match
		// changes nothing and skips the refresh.
		if (items != null)
		{
			if (items.contains(oppoInfo))
			{
				items.remove(oppoInfo);
				notifyDataSetChanged();
			}
		}
	}
	
	public void updateItem(OppoInfo oppoInfo)
	{
		// Puts this instance in place of the first element equal to it, so that row shows the new
		// object's fields. With no match, neither the list nor the view changes.
		if (items != null)
		{
			if (items.contains(oppoInfo))
			{
				int poistion = items.indexOf(oppoInfo);
				items.set(poistion, oppoInfo);
				notifyDataSetChanged();
			}
		}
	}
	
	List<OppoStageInfo> stageInfosList = null;
	
	public List<OppoStageInfo> getStageInfosList()
	{
		return stageInfosList;
	}
	
	public void setStageInfosList(List<OppoStageInfo> stageInfosList)
	{
		this.stageInfosList = stageInfosList;
	}
	
	public void setEmployeeId(Long employeeId)
	{
		this.employeeId = employeeId;
	}
}
