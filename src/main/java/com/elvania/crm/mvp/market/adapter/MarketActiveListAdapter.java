/*
 * Swipe-list adapter for market activities. Each row shows a name, a date chosen by the sort type,
 * and a status. Its swipe panel offers edit, delete, transfer and submit. Button visibility is set
 * in two passes: the activity state first resets the buttons and hides some, then privileges hide
 * any that are still visible. Delete and submit are confirmed in a dialog and then sent to the
 * presenter. Tapping the status of a planned or ongoing row opens a popup whose termination
 * choice, once confirmed, requests a state change and updates the row in place. The items list is
 * changed by delete, addData and clearData.
 */
package com.elvania.crm.mvp.market.adapter;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.model.Result;
import com.elvania.crm.mvp.common.CommPopWindow;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.mvp.market.bean.MarketActStateEnum;
import com.elvania.crm.mvp.market.bean.ModifyStateInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.presenter.MarketActiveListPresenter;
import com.elvania.crm.mvp.market.view.MarketActiveListView;
import com.elvania.crm.mvp.market.view.activity.MarketActiveListActivity;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.List;

public class MarketActiveListAdapter extends SwipeLayoutAdapter<MarketActListInfo.DataBean.MarketActInfo> {

	public static final int MARKET_LIST_DELETE = 0;
	public static final int MARKET_LIST_SUBMIT = 1;
	public static final String CONTINUE = "CONTINUE";
	/**
	 * Written when the termination dialog is confirmed and read in the modify-state callback, so
	 * it must be set before requestModifyState runs.
	 */
	private String currentTextViewState;
	private PullToRefreshListView mListView;
	/**
	 * "createdDate" shows the creation date and "updatedDate" shows the update date. Any other
	 * value leaves the time text untouched.
	 */
	private String currentSortType = "createdDate";
	private MarketActiveListPresenter marketActiveListPresenter;
	private Activity mActitiy;
	private CommPopWindow mPopupWindow;
	private Window mWindow;
	/**
	 * Set when a submission is confirmed, before the presenter load starts, so the getter reports
	 * that activity's id.
	 */
	private long currentSummitApprovalMarketId;

	public MarketActiveListAdapter(Activity context, List<MarketActListInfo.DataBean.MarketActInfo> datas, PullToRefreshListView listView, String currentSortType, Window window) {
		super(context, R.layout.market_active_list_item, R.layout.market_list_item_action, DisplayUtil.getWindowWidth());
		if (mContext instanceof Activity) {
			mActitiy = (Activity) mContext;
		}
		// A null list keeps whatever items the superclass already holds.
		if (datas != null) {
			items = datas;
		}
		mListView = listView;
		this.currentSortType = currentSortType;
		this.mWindow = window;
		// The presenter gets the activity as its view only when the host is a
		// MarketActiveListActivity. Otherwise it is built with null.
		if (context instanceof MarketActiveListActivity) {
			marketActiveListPresenter = new MarketActiveListPresenter((MarketActiveListView) context);
		} else {
			marketActiveListPresenter = new MarketActiveListPresenter(null);
		}
	}

	@Override
	public void setActionView(View actionView, final int position, HorizontalScrollView parent) {
		View editBtn = actionView.findViewById(R.id.action_0);
		View transferBtn = actionView.findViewById(R.id.action_2);
		View deleteBtn = actionView.findViewById(R.id.action_1);
		View summitBtn = actionView.findViewById(R.id.action_3);
		// The state pass must come first: it resets all four buttons to visible, and the privilege
		// pass only hides buttons that are still visible.
		handleButtonShowOrHidden(editBtn, transferBtn, deleteBtn, summitBtn, items.get(position));
		handleButtonShowOrHiddenByPrivileged(editBtn, transferBtn, deleteBtn, summitBtn, items.get(position));
		editBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				marketActiveListPresenter.jumpEditPage(mActitiy, items.get(position).getId(), items.get(position).getStateCode(), items.get(position).isSubmit());
			}
		});
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleShowDialogAndDelete(MARKET_LIST_DELETE, position);
			}
		});

		// The click casts the stored activity to MarketActiveListActivity, so transfer works only
		// when the adapter is hosted by that activity.
		transferBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MarketActiveListActivity) mActitiy).transfer(items.get(position).getOwnerId(), items.get(position).getId());
			}
		});

		summitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleShowDialogAndDelete(MARKET_LIST_SUBMIT, position);
			}
		});
	}

	public long getCurrentSummitApprovalMarketId() {
		return currentSummitApprovalMarketId;
	}

	/**
	 * 通过权限管理编辑，转让，删除按钮
	 *
	 * @param editBtn
	 * @param transferBtn
	 * @param deleteBtn
	 * @param marketActInfo
	 */
	private void handleButtonShowOrHiddenByPrivileged(View editBtn, View transferBtn, View deleteBtn, View summitBtn, MarketActListInfo.DataBean.MarketActInfo marketActInfo) {
		if (getCurrentViewVisibleState(editBtn)) {
			// Edit is hidden if the user lacks the update privilege, or if the row's
			// getDeletePermissions list contains "update". The transfer and delete checks follow
			// the same pattern; for example, a list of ["delete"] hides only the delete button.
			if (!DataUtils.isPrivileged("MarketActivity", "update", DataUtils.getUserId()) || (marketActInfo.getDeletePermissions() != null && marketActInfo.getDeletePermissions().contains("update"))) {
				editBtn.setVisibility(View.GONE);
			}
		}
		if (getCurrentViewVisibleState(transferBtn)) {
			if (!DataUtils.isPrivileged("MarketActivity", "transfer", DataUtils.getUserId()) || (marketActInfo.getDeletePermissions() != null && marketActInfo.getDeletePermissions().contains("transfer"))) {
				transferBtn.setVisibility(View.GONE);
			}
		}

		if (getCurrentViewVisibleState(deleteBtn)) {
			if (!DataUtils.isPrivileged("MarketActivity", "delete", DataUtils.getUserId()) || (marketActInfo.getDeletePermissions() != null && marketActInfo.getDeletePermissions().contains("delete"))) {
				deleteBtn.setVisibility(View.GONE);
			}
		}

		// 发布按钮不受权限控制
		if (!marketActInfo.isSubmit()) {
			// This pass only ever hides, so a submit button hidden by the state pass stays hidden.
			summitBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * 判断当前控件是否显示
	 *
	 * @param view
	 * @return
	 */
	private boolean getCurrentViewVisibleState(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	/**
	 * 通过市场活动状态来显示或隐藏 编辑，转让，删除，发布按钮
	 *
	 * @param editBtn
	 * @param transferBtn
	 * @param deleteBtn
	 * @param marketActInfo
	 */
	private void handleButtonShowOrHidden(View editBtn, View transferBtn, View deleteBtn, View summitBtn, MarketActListInfo.DataBean.MarketActInfo marketActInfo) {
		// Resetting first makes the result depend only on this row's state, not on what an earlier
		// call hid on the same views.
		editBtn.setVisibility(View.VISIBLE);
		transferBtn.setVisibility(View.VISIBLE);
		deleteBtn.setVisibility(View.VISIBLE);
		summitBtn.setVisibility(View.VISIBLE);
		String currentState = marketActInfo.getStateCode();
		// For example, APPROVAL_SUMMITING hides all four buttons. A state that matches no branch
		// leaves all four visible.
		if (MarketActStateEnum.NOT_SUMMIT_APPROVAL.getValue().equals(currentState)) {
			// 未提交审批
			transferBtn.setVisibility(View.GONE);
		} else if (MarketActStateEnum.APPROVAL_SUMMITING.getValue().equals(currentState)) {
			// 提交审批中
			editBtn.setVisibility(View.GONE);
			transferBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.GONE);
			summitBtn.setVisibility(View.GONE);
		} else if (MarketActStateEnum.APPROVAL_NOT_PASS.getValue().equals(currentState)) {
			// 审批不通过
			transferBtn.setVisibility(View.GONE);
		} else if (MarketActStateEnum.PLANNED.getValue().equals(currentState) || MarketActStateEnum.ONGOING.getValue().equals(currentState)) {
			// 进行中 或者等待中
			summitBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.GONE);
		} else if (MarketActStateEnum.TERMINATION.getValue().equals(currentState) || MarketActStateEnum.END.getValue().equals(currentState)) {
			// 已终止 或者 已结束
			editBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.GONE);
			summitBtn.setVisibility(View.GONE);
		}  else if(MarketActStateEnum.MODIFY_APPROVAL.getValue().equals(currentState)) {
			//待审批
			editBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * 展示 删除dialog
	 *
	 * @param type     删除和提交审批的类型
	 * @param position
	 */
	private void handleShowDialogAndDelete(int type, final int position) {
		// Requires the stored activity to be a FragmentActivity.
		final ConfirmDialog confirmDialog = new ConfirmDialog((FragmentActivity) mActitiy);
		if (type == MARKET_LIST_DELETE) {
			confirmDialog.setMessageText("确认要删除该活动吗？");
			confirmDialog.setShowConfirm(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDialog.dismiss();
					// The progress dialog is shown here and dismissed in the delete callback.
					marketActiveListPresenter.showDialog();
					deleteItemData(position);
				}
			});
		} else if (type == MARKET_LIST_SUBMIT) {
			confirmDialog.setMessageText("确认把该市场活动提交审批？");
			confirmDialog.setShowConfirm(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDialog.dismiss();
					// The position is fixed when the button is bound, but the id is read from
					// items at click time.
					long marketId = items.get(position).getId();
					currentSummitApprovalMarketId = marketId;
					marketActiveListPresenter.loadEditDocumentInfos(marketId);
				}
			});
		}
		confirmDialog.show();
	}

	private void deleteItemData(final int position) {
		marketActiveListPresenter.deleteDataReq(new onLoadCompleteListener<Result>() {
			@Override
			public void loadComplete(Result data) {
				marketActiveListPresenter.dismissDialog();
				marketActiveListPresenter.loadNotData();
				Utils.showToast("删除成功");
				// Removes the entry at the position captured when the button was bound, then
				// redraws the list.
				items.remove(position);
				notifyDataSetChanged();
			}
		}, "" + items.get(position).getId());
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public MarketActListInfo.DataBean.MarketActInfo getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public void setContentView(View contentView, final int position, HorizontalScrollView parent) {
		super.setContentView(contentView, position, parent);
		TextView mActNameTv = (TextView) contentView.findViewById(R.id.market_act_list_item_name);
		TextView mActTimeTv = (TextView) contentView.findViewById(R.id.market_act_list_item_time);
		ImageView mArrowIv = (ImageView) contentView.findViewById(R.id.market_act_list_item_arrow);
		final TextView mActSelectStatus = (TextView) contentView.findViewById(R.id.market_act_list_item_status);
		final MarketActListInfo.DataBean.MarketActInfo marketActInfo = items.get(position);
		handleDataInfo(mActNameTv, mActTimeTv, mArrowIv, mActSelectStatus, marketActInfo);

		mActSelectStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Terminated and ended rows ignore taps. States other than planned or ongoing also
				// fall through without action.
				if (MarketActStateEnum.TERMINATION.getValue().equals(marketActInfo.getStateCode()) || MarketActStateEnum.END.getValue().equals(marketActInfo.getStateCode())) {
					return;
				} else if (MarketActStateEnum.PLANNED.getValue().equals(marketActInfo.getStateCode()) || MarketActStateEnum.ONGOING.getValue().equals(marketActInfo.getStateCode())) {
					showPopwindow(mActSelectStatus, marketActInfo, titlesForPause);
				}
			}
		});
	}

	private void showPopwindow(final TextView statusTv, final MarketActListInfo.DataBean.MarketActInfo marketActInfo, String[] titles) {
		mPopupWindow = new CommPopWindow(mContext, titles, new CommPopWindow.onCommPopItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id, String mTitle) {
				// The same privilege rule as the edit button applies. Without it, the user sees a
				// toast and nothing else happens.
				if (!DataUtils.isPrivileged("MarketActivity", "update", DataUtils.getUserId()) || (marketActInfo.getDeletePermissions() != null && marketActInfo.getDeletePermissions().contains("update"))) {
					Utils.showToast("没有编辑权限");
				} else {
					// titlesForPause holds only "终止", so this is the only choice that acts.
					if ("终止".equals(mTitle)) {
						handleDialogTips(statusTv, marketActInfo, "TERMINATION", mTitle);
					}
				}
			}

		}, mWindow);
		mPopupWindow.showDialog(mListView);
	}

	private void handleDialogTips(final TextView statusTv, final MarketActListInfo.DataBean.MarketActInfo marketActInfo, final String suspension, final String mTitle) {
		final ConfirmDialog mConfirmDialog = new ConfirmDialog((FragmentActivity) mActitiy);
		mConfirmDialog.setMessageText("您确认" + mTitle + "此条活动吗?");
		mConfirmDialog.setShowConfirm(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mConfirmDialog.dismiss();
				if ("终止".equals(mTitle)) {
					// Only "终止" sets the state text. Any other title leaves the previous value in
					// place.
					currentTextViewState = "终止";
				}
				requestModifyState(statusTv, marketActInfo, suspension);
			}
		});
		mConfirmDialog.show();
	}

	private void requestModifyState(final TextView statusTv, final MarketActListInfo.DataBean.MarketActInfo marketActInfo, String state) {
		marketActiveListPresenter.modifyState(new onLoadCompleteListener<ModifyStateInfo>() {
			@Override
			public void loadComplete(ModifyStateInfo data) {
				// "终止" becomes "已终止" in both the label and stateCode, and the numeric state is
				// updated to match.
				if (currentTextViewState.equals("终止")) {
					statusTv.setText("已" + currentTextViewState);
					marketActInfo.setStateCode("已" + currentTextViewState);
					marketActInfo.setState(4004);// 已终止
				} else {
					statusTv.setText(currentTextViewState);
					marketActInfo.setStateCode(currentTextViewState);
				}
				// Rebinding rows lets handleDataInfo restyle the status from the new stateCode.
				notifyDataSetChanged();
			}
		}, marketActInfo.getId(), state);
	}

	String[] titlesForPause = new String[] { "终止" };

	public void addData(List<MarketActListInfo.DataBean.MarketActInfo> data) {
		// Appends to the existing list, so items must already be non-null.
		items.addAll(data);
		notifyDataSetChanged();
	}

	public void clearData() {
		if (items != null) {
			items.clear();
			notifyDataSetChanged();
		}
	}

	private void handleDataInfo(TextView mNameTv, TextView mTimeTv, ImageView mArrowIv, TextView mSelectStatus, MarketActListInfo.DataBean.MarketActInfo marketActInfo) {
		// Planned or ongoing rows get a blue, clickable status and a visible arrow. All other rows
		// get a grey, unclickable status with no arrow.
		if (MarketActStateEnum.PLANNED.getValue().equals(marketActInfo.getStateCode()) || MarketActStateEnum.ONGOING.getValue().equals(marketActInfo.getStateCode())) {
			mSelectStatus.setTextColor(mContext.getResources().getColor(R.color.dark_blue));
			mSelectStatus.setClickable(true);
			mArrowIv.setVisibility(View.VISIBLE);
		} else {
			mSelectStatus.setTextColor(mContext.getResources().getColor(R.color.call_dialing_system_pressed));
			mSelectStatus.setClickable(false);
			mArrowIv.setVisibility(View.GONE);
		}
		if (marketActInfo != null) {
			if (marketActInfo.getName() != null) {
				mNameTv.setText(marketActInfo.getName());
			} else {
				mNameTv.setText("");
			}
			if ("createdDate".equals(currentSortType)) {
				// A null date leaves the previous text in the view.
				if (marketActInfo.getCreatedDate() != null) {
					mTimeTv.setText(marketActInfo.getCreatedDate());
				}
			} else if ("updatedDate".equals(currentSortType)) {
				if (marketActInfo.getUpdatedDate() != null) {
					mTimeTv.setText(marketActInfo.getUpdatedDate());
				}
			}
			if (!TextUtils.isEmpty(marketActInfo.getStateCode())) {
				mSelectStatus.setText(marketActInfo.getStateCode());
			} else {
				mSelectStatus.setText("");
			}
		}
	}

	public CommPopWindow getPopupWindow() {
		return mPopupWindow;
	}

}
