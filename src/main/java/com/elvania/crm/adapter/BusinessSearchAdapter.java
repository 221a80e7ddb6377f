/*
 * Lists business records with a checkbox for picking one. In the TRAIL module each row shows the
 * company name; otherwise it shows the record's name. The selection is worked out while rows are
 * bound, from state held in the adapter. A caller sets the tapped row with setSelectPosition and
 * then redraws, and a second tap on the same row clears it. A contact name given at construction
 * checks its matching row first. In search mode rows are checked by name rather than position, and
 * getCurrentSelectCustomer returns the checked record or null.
 */
package com.elvania.crm.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvania.crm.adapter.base.AbstractHolderAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.BusinessData;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Business Search Adapter
 */
public class BusinessSearchAdapter extends AbstractHolderAdapter<BusinessData> {

	private List<Boolean> mCurrentItemSelectState = new ArrayList<>();
	private String selectContact;
	/**
	 * clickPosition is the row last tapped or preselected by contact name. lastSelectedPosition is
	 * the row that handled the last new tap. currentSeletedPos is the checked row, or -1 when
	 * none.
	 */
	private int clickPosition = -1;
	private int lastSelectedPosition = -1;
	private boolean isFirstLogin = true;
	private boolean isClickSearch;
	private boolean isClickItem = true;
	private int currentSeletedPos = -1;
	private boolean isSelectPending;
	private boolean mIsShowSelect;
	private String mContactName;
	private String module;
	public BusinessSearchAdapter(Context context) {
		super(context);
	}

	public BusinessSearchAdapter(Context context, String module, boolean isShowChecked, String contactName) {
		super(context);
		this.module = module;
		mIsShowSelect = isShowChecked;
		mContactName = contactName;
	}

	/**
	 * Shows the given items in place of the current ones, each one not selected.
	 */
	public void refreshItems(List<BusinessData> items) {
		this.items = items != null ? items : new ArrayList<BusinessData>();
		initSelectState();
		notifyDataSetChanged();
	}

	private void initSelectState() {
		for (int x = 0; x < items.size(); x++) {
			mCurrentItemSelectState.add(false);
		}
	}

	@Override
	public int getLayoutResId() {
		return R.layout.task_select_parent_litem;
	}

	@Override
	public Object buildHolder(final View convertView) {
		return new ViewHolder(convertView);
	}

	@Override
	public void bindViewDatas(final Object holder, final BusinessData item, final int position) {
		//线索模块显示公司名
		if(Common.Module.TRAIL.getName().equals(module)){
			((ViewHolder) holder).name.setText(item.getCompName());
		}else {
			((ViewHolder) holder).name.setText(item.getName());
		}
		handleIsShowSelect((ViewHolder) holder, position);
	}

	private void handleIsShowSelect(ViewHolder holder, int position) {
		if (mIsShowSelect) {
			holder.mSelect.setVisibility(View.VISIBLE);
		} else {
			holder.mSelect.setVisibility(View.GONE);
		}
		handleFirstSelectedState(holder, position);
		handleSelectState(holder, position);

	}

	private void handleFirstSelectedState(ViewHolder holder, int position) {

		// Checked on each bind until the first bound row whose name equals the given contact name;
		// that row becomes the tapped row once, so the caller's contact starts checked.
		if (!TextUtils.isEmpty(mContactName) && items.get(position).getName().equals(mContactName) && isFirstLogin) {
			clickPosition = position;
			isFirstLogin = false;
		}
	}

	private void handleSelectState(ViewHolder holder, int position) {

		// Tapping the already-selected row again flips its checked state, so a second tap clears
		// the selection. Every other row is unchecked.
		if (position == clickPosition && !isClickSearch) {
			// Example: a tap on row 3 calls setSelectPosition(3), and lastSelectedPosition
			// differs, so row 3 is checked and remembered. A second tap sets the pending flag
			// again, so this branch unchecks it and clears currentSeletedPos and selectContact.
			if (lastSelectedPosition == clickPosition) {
				// A rebind without a new tap, as during scrolling, only restores the current
				// check.
				if (!isSelectPending) {
					holder.mSelect.setChecked(isClickItem);
					return;
				}
				isSelectPending = false;
				holder.mSelect.setChecked(!isClickItem);
				isClickItem = !isClickItem;
				if (isClickItem) {
					currentSeletedPos = position;
				} else {
					currentSeletedPos = -1;
					selectContact = null;
				}
				return;
			} else {
				isClickItem = true;
				isSelectPending = false;
				lastSelectedPosition = position;
				currentSeletedPos = position;
				holder.mSelect.setChecked(true);
			}

		} else {
			holder.mSelect.setChecked(false);
		}
		// The checked row's name is kept so search mode can find that record again by name when
		// positions differ.
		if ((currentSeletedPos != -1) && currentSeletedPos < items.size() && !isClickSearch) {
			selectContact = items.get(currentSeletedPos).getName();
		}
		if (isClickSearch && items.get(position).getName().equals(selectContact)) {
			holder.mSelect.setChecked(true);
		}
	}

	public void setClickSearch(boolean isClickSearch) {
		this.isClickSearch = isClickSearch;
	}

	/**
	 * set selected state to clicked state need by click search.
	 * 
	 * @param selectPosition
	 */
	public void setSelectPosition(int selectPosition) {
		// Takes effect when that row is next bound, so the caller must refresh the list after
		// calling this.
		this.clickPosition = selectPosition;
		this.isSelectPending = true;
	}

	public BusinessData getCurrentSelectCustomer() {
		// Returns null when nothing is checked or the stored position lies past the current items.
		return (currentSeletedPos != -1 && items.size() - 1 >= currentSeletedPos) ? items.get(currentSeletedPos) : null;
	}
	public String getCurrentSelectUser(){
		// Reads clickPosition, set by setSelectPosition or by the contact-name match during
		// binding.
		return items.get(clickPosition).getName();
	}
	class ViewHolder {
		private TextView name;
		private CheckBox mSelect;

		public ViewHolder(View view) {
			name = (TextView) view.findViewById(R.id.tv_task_title);
			mSelect = (CheckBox) view.findViewById(R.id.iv_lock);
		}
	}
}
