/*
 * Shows an approval flow as a list, with one row per FlowNode giving the node's person icon, name,
 * finish time, and an operation status image and text. getView reuses recycled rows through a
 * ViewHolder stored as the view tag, so the findViewById lookups run only when a row is first
 * inflated. The status image and text both come from the node's operate type through
 * Common.OperateType, with a gray line and no text for types of zero or below.
 */
package com.elvania.crm.adapter.approval;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.approval.FlowNode;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.saas.crm.R;

import java.util.List;

public class ApprovalStateAdapter extends BaseAdapter
{
	private Context context;
	private List<FlowNode> items;
	
	public List<FlowNode> getItems()
	{
		return items;
	}
	
	public void setItems(List<FlowNode> data)
	{
		this.items = data;
	}
	
	public ApprovalStateAdapter(Context context, List<FlowNode> items)
	{
		super();
		this.context = context;
		setItems(items);
	}
	
	@Override
	public int getCount()
	{
		// A null list yields zero rows, which keeps getView from reaching getItem, since getItem
		// has no null check of its own.
		return items != null ? items.size() : 0;
	}

	@Override
	public FlowNode getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// Without a recycled row, inflate one and attach a new holder as its tag. Otherwise the
		// holder tagged here earlier is reused, and every field is set again below.
		if (null == convertView)
		{
			convertView = View.inflate(context, R.layout.approval_flowpath_list_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		FlowNode item = getItem(position);
		if (null != item)
		{
			int operateType = item.getOperateType();
			int status = item.getStatus();
			holder.ivStatus.setImageDrawable(getStutsDrawable(operateType, status));
			holder.tvStatus.setText(getStutsText(operateType, status));
			String name = item.getName();
			String userPhoto = item.getUserPhoto();
			// Passes the photo and name with both the image and the text icon views, leaving the
			// choice of what to show to UserIconUtil.getUserIcon.
			UserIconUtil.getUserIcon(userPhoto, name, holder.ivIcon, holder.tvIcon);
			holder.tvName.setText(name);
			holder.tvTime.setText(item.getFinishTime());
		}
		return convertView;
	}
	
	/**
	* @param operateType 当前员工对审批表的操作
	* @param status 审批流的状态
	* @return Drawable
	*/
	private Drawable getStutsDrawable(int operateType, int status)
	{
		int res = 0;
		// Positive types map through Common.OperateType, while zero or negative types fall back to
		// the gray line drawable.
		if (operateType > 0)
		{
			res = Common.OperateType.getDrawableResByValue(operateType);
		}
		else
		{
			res = R.drawable.approval_line_gray;
		}
		Drawable drawable = null;
		// A failed resource lookup is swallowed and yields null, which clears the status image
		// rather than breaking the row.
		try
		{
			drawable = context.getResources().getDrawable(res);
		}
		catch (Exception e)
		{
		}
		return drawable;
	}
	
	private String getStutsText(int operateType, int status)
	{
		// Types of zero or below give null, which leaves the status text empty.
		return operateType > 0 ? Common.OperateType.getTextByValue(operateType) : null;
	}
	
	class ViewHolder
	{
		private ImageView ivStatus;
		private ImageView ivIcon;
		private TextView tvIcon;
		private TextView tvName;
		private TextView tvStatus;
		private TextView tvTime;
		
		public ViewHolder(View convertView)
		{
			ivStatus = (ImageView) convertView.findViewById(R.id.flowpath_list_line);
			ivIcon = (ImageView) convertView.findViewById(R.id.flowpath_list_icon_iv);
			tvIcon = (TextView) convertView.findViewById(R.id.flowpath_list_icon_tv);
			tvName = (TextView) convertView.findViewById(R.id.flowpath_list_name);
			tvStatus = (TextView) convertView.findViewById(R.id.flowpath_list_status);
			tvTime = (TextView) convertView.findViewById(R.id.flowpath_list_time);
		}
	}
}
