/*
 * Lists filter categories, each row showing a title and the comma-joined labels of its selected
 * values, or the "all" text when nothing is selected. An item whose isFlag() is true is drawn as
 * an expand/collapse toggle instead of a category. While collapsed with isAddMoreItem set,
 * getCount reports commonDataCount + 1 rows, and setIsCollapse(false) exposes the whole list.
 * Rendering follows BaseFilterAdapter: getItemResource supplies the layout and getItemView fills
 * the recycled holder.
 */
package com.elvania.crm.adapter.filter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.adapter.base.BaseListAdapter;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

import java.util.List;

/**
 * 分类筛选适配器
 * 
 */
public class FilterSortAdapter extends BaseFilterAdapter {

	private Context context;
	/**
	 * Only changes the row count and the toggle text; setIsCollapse does not redraw by itself.
	 */
	private boolean isCollapse = true;
	private int commonDataCount;
	private boolean isAddMoreItem = true;
	private boolean isShowMore;
	private String unit; // 货币单位

	public FilterSortAdapter(Context mContext, int commonDataCount, List listData) {
		super(mContext, listData);
		this.context = mContext;
		this.commonDataCount = commonDataCount;

	}

	public FilterSortAdapter(Context mContext, int commonDataCount, List listData, boolean isShowMore) {
		super(mContext, listData);
		this.context = mContext;
		this.commonDataCount = commonDataCount;
		this.isShowMore = isShowMore;
	}

	public void setIsCollapse(boolean isCollapse) {
		this.isCollapse = isCollapse;
	}

	@Override
	public int getCount() {
		// For example, with commonDataCount 5 and 12 items, 6 rows show while collapsed and 12
		// once expanded or when isAddMoreItem is false.
		return isCollapse && isAddMoreItem ? commonDataCount + 1 : (listData != null ? listData.size() : 0);
	}

	@Override
	public int getItemResource() {
		return R.layout.filter_sort_item;
	}

	@Override
	public View getItemView(int position, View convertView, BaseListAdapter.ViewHolder holder) {

		TextView titleTv = (TextView) holder.getView(R.id.filter_sort_item_title_tv);
		TextView selectTv = (TextView) holder.getView(R.id.filter_sort_item_seldata_tv);
		LinearLayout llFilterSort = (LinearLayout) holder.getView(R.id.ll_filter_sort);
		LinearLayout llFilterMore = (LinearLayout) holder.getView(R.id.ll_filter_more);
		TextView filterMore = (TextView) holder.getView(R.id.tv_filter_more);
		ImageView ivFilterMore = (ImageView) holder.getView(R.id.iv_filter_more);

		FilterItem sortItem = (FilterItem) getItem(position);
		if (sortItem != null) {
			// The toggle row hides the normal content. Its panel is made visible only when
			// isShowMore is false.
			if (sortItem.isFlag()) {
				llFilterSort.setVisibility(View.GONE);
				if (!isShowMore) {
					llFilterMore.setVisibility(View.VISIBLE);
				}
				//判断展开更多项
				if (!isCollapse) {
					filterMore.setText("\u6536\u8d77");
					ivFilterMore.setBackgroundResource(R.mipmap.more_up_blue_filter);
				}else {
					filterMore.setText("\u66f4\u591a");
					ivFilterMore.setBackgroundResource(R.mipmap.more_down_blue);
				}
			} else {
				llFilterSort.setVisibility(View.VISIBLE);
				llFilterMore.setVisibility(View.GONE);
				List<FilterItemValue> selItemValue = sortItem.getSelItemValue();
				if (selItemValue != null && selItemValue.size() > 0) {
					String label = getLabel(sortItem.isRadio(), selItemValue);
					if (StringUtils.hasLength(sortItem.getMappingName())) {
						// Phone-like fields get the joined label formatted as a telephone number
						// before display.
						switch (sortItem.getMappingName()) {
							case "mobile":
							case "tel":
							case "fax":
							case "compTel":
							case "compFax":
								label = StringUtils.formatTelephoneNumber(label, false);
								break;
							default:
								break;
						}
					}
					setTvLabel(selectTv, label);
				} else {
					setTvLabel(selectTv, sortItem.getInitLabel());
				}

				// Money fields append the unit in parentheses; for example, a label of Total with
				// unit USD gives "Total(USD)".
				if ("salesAmount".equals(sortItem.getMappingName()) || "total".equals(sortItem.getMappingName())
						|| "payment".equals(sortItem.getMappingName())|| "invoicePayment".equals(sortItem.getMappingName())) {
					titleTv.setText(sortItem.getLabel() + "(" + getUnit() + ")");
				} else {
					titleTv.setText(sortItem.getLabel());
				}

			}
		}
		return convertView;

	}
	
	/**
	 * Grey marks the "all" state, whether the label equals that text or is empty; any real
	 * selection is shown in orange.
	 */
	private void setTvLabel(TextView textView, String label){
		String allString = mContext.getString(R.string.all);
		if (StringUtils.hasLength(label)) {
			textView.setText(label);
			if (allString.equals(label)) {
				textView.setTextColor(Color.parseColor("#999999"));
			} else {
				textView.setTextColor(Color.parseColor("#fa9b2b"));
			}
		} else {
			textView.setText(allString);
			textView.setTextColor(Color.parseColor("#999999"));
		}
	}

	/**
	 * Joins the labels with commas and strips the trailing comma, so A and B give "A,B". It must
	 * get a non-empty list, which getItemView checks, because otherwise lastIndexOf returns -1.
	 * isRadio does not affect the result.
	 */
	private String getLabel(boolean isRadio, List<FilterItemValue> selItemValue) {
		String label = "";
		for (FilterItemValue value : selItemValue) {
			label += value.getLabel() + ",";
		}
		return label.substring(0, label.lastIndexOf(","));
	}

	/**
	 * Returns the whole backing list, not the collapsed subset that getCount reports.
	 */
	public List<FilterItem> getItem() {
		return listData;
	}

	public boolean isAddMoreItem() {
		return isAddMoreItem;
	}

	public void setIsAddMoreItem(boolean isAddMoreItem) {
		this.isAddMoreItem = isAddMoreItem;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

}
