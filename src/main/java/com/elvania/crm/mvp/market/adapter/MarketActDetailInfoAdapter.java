/*
 * Fills each list row's CustomDataView with the fields of one CustomerBase, and uses the per-field
 * callback to link controlling fields to the fields that depend on them. The callback records the
 * fields mapped as needApply and needCharge, collects the views whose item's parent id matches one
 * of them, and then re-applies visibility. When the controlling value is "是", its dependents are
 * shown and made required. When it is "否", they are hidden and made optional. All of this state
 * lives on the adapter, so it is shared across every row it binds.
 */
package com.elvania.crm.mvp.market.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.elvania.crm.adapter.base.BaseListAdapter;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.listener.DataItemInfoListener;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.crm.widget.customer.CustomDataView;
import com.elvania.saas.crm.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MarketActDetailInfoAdapter extends BaseListAdapter<CustomerBase> {

	private FragmentActivity mActivity;
	/**
	 * HashSets, so a view reported again by a later callback is stored only once.
	 */
	private HashSet<View> mApplyViews = new HashSet<>();
	private HashSet<View> mIsChargeViews = new HashSet<>();
	private String currentApplyState;
	private String currentIsChargeState;
	/**
	 * -1 means the controlling field has not been reported yet, and the parent-id checks below
	 * skip it until it has.
	 */
	private long mApplyId = -1;
	private long mIsChargeId = -1;

	public MarketActDetailInfoAdapter(FragmentActivity mContext, List<CustomerBase> listData) {
		super(mContext, listData);
		mActivity = mContext;
	}

	@Override
	public int getItemResource() {
		return R.layout.market_act_detail_info_list_item;
	}

	@Override
	public View getItemView(int position, View convertView, ViewHolder holder) {
		CustomDataView customDataView = (CustomDataView) holder.getView(R.id.market_act_detail_info_list_item);
		CustomerBase customerBase = getItem(position);
		customDataView.setDataItemInfoListener(dataItemInfoListener);
		customDataView.setUnit(UserInfoUtil.unit);
		customDataView.addFromItem(customerBase.getItems(), customerBase.getEntity(), mActivity, 3);
		return convertView;
	}

	DataItemInfoListener dataItemInfoListener = new DataItemInfoListener() {

		@Override
		public void itemInfo(View view, CustomItem item, String itemName, String itemValue) {
			// The item is stored on the view so that displayCirculate and hiddenCirculate can read
			// it back. Every view put into the sets passes through here first, so their tag casts
			// always find a CustomItem.
			view.setTag(item);
			if (item != null && "needApply".equals(item.getMappingName())) {
				mApplyId = item.getId();
				currentApplyState = itemValue;
			}

			if (item != null && "needCharge".equals(item.getMappingName())) {
				mIsChargeId = item.getId();
				currentIsChargeState = itemValue;
			}

			// A dependent is captured only if its controlling field was reported earlier. A child
			// reported before its parent is not added to either set.
			if (item != null && mApplyId == item.getParentId() && mApplyId != -1) {
				mApplyViews.add(view);
			}

			if (item != null && mIsChargeId != -1 && mIsChargeId == item.getParentId()) {
				mIsChargeViews.add(view);
			}

			// Runs after every field callback, so visibility is recomputed each time a new field
			// arrives.
			handleFirstShowAndHiddenForApply();
		}
	};

	private void handleFirstShowAndHiddenForApply() {
		// Example: apply "是" with charge "否" shows the apply dependents and hides the charge
		// dependents. Apply "否" hides both sets whatever the charge value is. Any other value,
		// including null, leaves the views untouched.
		if ("是".equals(currentApplyState)) {
			displayCirculate(mApplyViews);
			if ("是".equals(currentIsChargeState)) {
				displayCirculate(mIsChargeViews);
			} else if ("否".equals(currentIsChargeState)) {
				hiddenCirculate(mIsChargeViews);
			}
		} else if ("否".equals(currentApplyState)) {
			hiddenCirculate(mApplyViews);
			hiddenCirculate(mIsChargeViews);
		}
	}

	private void displayCirculate(Set<View> views) {
		Iterator<View> iterator = views.iterator();
		while (iterator.hasNext()) {
			View view = iterator.next();
			CustomItem item = (CustomItem) view.getTag();
			view.setVisibility(View.VISIBLE);
			item.setMust(true);
		}
	}

	private void hiddenCirculate(Set<View> views) {
		Iterator<View> iterator = views.iterator();
		while (iterator.hasNext()) {
			View view = iterator.next();
			view.setVisibility(View.GONE);
			CustomItem item = (CustomItem) view.getTag();
			item.setMust(false);
		}
	}
}
