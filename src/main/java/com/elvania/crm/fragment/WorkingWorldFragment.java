/*
 * Shows a feed of dynamics that the user can switch between a personal homepage, the public feed,
 * one department or one group, with the choice held in mDynamicType and the current department or
 * group id. Department and group lists are fetched over HTTP into fields and handed to a menu
 * dialog when the center top-bar button is clicked. A pick in that dialog updates the title, type
 * and ids, then updateFragment passes them to refreshFragment as a Bundle. The right top-bar
 * button opens the create screen with the same type and id. Pager page changes and notifications
 * return the feed to the homepage, and showGuide runs a two-step first-use guide.
 */
package com.elvania.crm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.NotificatioinListener;
import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.dynamic.DynamicCreateActivity;
import com.elvania.crm.adapter.PopWindowExpandableListAdapter;
import com.elvania.crm.adapter.dynamic.DynamicGroupMenuAdapter;
import com.elvania.crm.data.model.PopChild;
import com.elvania.crm.data.model.PopGroup;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.AmountUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.dynamic.DynamicGroupMenuDialog;
import com.elvania.crm.widget.guide.XCommonGuideView;
import com.elvania.crm.widget.popupwindow.ExpandableListPopupWindow;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class WorkingWorldFragment extends DynamicFragment implements ViewPager.OnPageChangeListener,
		NotificatioinListener {

	private ExpandableListPopupWindow popupWindow;
	private XCommonGuideView xCommonGuideView;// 新手引导
	/**
	 * Values set in this class: 9 with the homepage title, 1 for public, 14 after a department
	 * pick and 12 after a group pick; it starts at 9 to match the title set in onActivityCreated.
	 */
	private int mDynamicType = 9;
	/**
	 * Department and group ids are set so that at most one is non-null; homepage and public clear
	 * both.
	 */
	private Long currentDeptId; // 当前部门id
	private Long currentGroupId; // 当前群Id
	private List<PopChild> deptChilds = null; // 部门信息集合
	private List<PopChild> childs = null; // 群集合
	private DynamicGroupMenuDialog dynamicGroupMenuDialog;
	private RequestResult<List<PopChild>> departDataRequestResult;
	private RequestResult<List<PopChild>> popchildsRequestResult;

	/**
	 * The id key is written only when id is non-null, so readers see no id for homepage or public
	 * feeds.
	 */
	public static WorkingWorldFragment newInstance(String relDynamic, int mDynamicType, boolean isRefresh, Long id) {
		WorkingWorldFragment fragment = new WorkingWorldFragment();
		Bundle args = new Bundle();
		args.putString("relDynamic", relDynamic);
		args.putInt("mDynamicType", mDynamicType);
		args.putBoolean("isRefresh", isRefresh);
		if (id != null) {
			args.putLong("id", id);
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setCommonTopBarVisible(View.VISIBLE);
		setTvRightNextDraw(R.mipmap.common_add);
		getTopbarTitle().setText(R.string.dynamic_my_homepage);
		getBtnCenter().setVisibility(View.VISIBLE);
		// The cast requires the host to be MainPagerIndicatorActivity; registering makes
		// onPageSelected fire on its tab changes.
		if (null != getActivity()) {
			((MainPagerIndicatorActivity) getActivity()).registerPageTabChangeListener(this);
		}
		// Both list requests start here so the lists can be stored before the center button is
		// first clicked.
		initDepData();
		initDepGroupData();
	}

	/**
	 * 请求部门数据
	 */
	private void initDepData() {
		// Any earlier department request is told to cancle and its handle dropped, so one
		// department request is tracked at a time.
		if (departDataRequestResult != null) {
			departDataRequestResult.cancle();
			departDataRequestResult = null;
		}

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("showAtten", "1");
		departDataRequestResult = HttpRequestProxy.getInstance().request(
				new TypeToken<Result<List<PopChild>>>() {
				}.getType(), R.string.action_get_realtion_dept, paramsMap,
				new SubRequestCallback<List<PopChild>>() {

					@Override
					public void success(List<PopChild> popDepts) {
						// The fresh list is replaced at once by the server list, which is stored
						// as received, null or empty included; the error callbacks below leave the
						// field unchanged.
						deptChilds = new ArrayList<PopChild>();
						deptChilds = popDepts;
					}

					@Override
					public void responseError(int resultCode, String errorMessage) {
					}

					@Override
					public void serverFailure(RetrofitError error) {
					}
				}, true);
	}

	/**
	 * 请求所有群
	 */
	private void initDepGroupData() {
		// Same handle reset as initDepData, for the group list request.
		if (popchildsRequestResult != null) {
			popchildsRequestResult.cancle();
			popchildsRequestResult = null;
		}

		popchildsRequestResult = HttpRequestProxy.getInstance().request(
				new TypeToken<Result<List<PopChild>>>() {
				}.getType(), R.string.action_getSelfList, null,
				new SubRequestCallback<List<PopChild>>() {
					@Override
					public void success(List<PopChild> departmentGroups) {
						childs = new ArrayList<PopChild>();
						childs = departmentGroups;
					}

					@Override
					public void responseError(int resultCode, String errorMessage) {
					}

					@Override
					public void serverFailure(RetrofitError error) {
					}
				}, true);
	}

	@Override
	protected void onTvRightNextClick() {
		// 跳到动态发表界面
		Intent intent = new Intent(getActivity(), DynamicCreateActivity.class);
		intent.putExtra("mDynamicType", mDynamicType);
		// The department id wins when set, otherwise the group id; on homepage or public both are
		// null, so the extra is null.
		intent.putExtra("id", currentDeptId == null ? currentGroupId : currentDeptId);
		intent.putExtra("topBarTitle", "写动态");
		intent.putExtra("isPrivilegeSettingVisible", true);
		intent.putExtra("isBtnFaceVisible", true);
		intent.putExtra("isBtnAtVisible", true);
		intent.putExtra("isBtnOpenVisible", true);
		intent.putExtra("isBtnAddVisible", true);
		intent.putExtra("isEmpty1Visible", true);
		// Passes the current title, so after a department pick the create screen gets that
		// department's name.
		intent.putExtra("currentTabName", getTopbarTitle().getText().toString());
		startActivity(intent);
	}

	/**
	 * An alpha below 1 dims the whole activity window; passing 1f restores it.
	 */
	private void setBackGround(float alpha) { // 实现popupWindow背景透明度
		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
		lp.alpha = alpha;
		getActivity().getWindow().setAttributes(lp);
	}

	@Override
	protected void onBtnCenterClick() {
		MobclickAgent.onEvent(getActivity(), "j_Dynamic_switching");
		// These requests finish later, so the dialog built below receives deptChilds and childs as
		// stored by earlier responses.
		initDepData();
		initDepGroupData();
		dynamicGroupMenuDialog = DynamicGroupMenuDialog.newInstance(deptChilds, childs);
		dynamicGroupMenuDialog.setDepartmentOnItemClickListener(departmentOnItemClickListener);
		dynamicGroupMenuDialog.setGroupOnItemClickListener(groupOnItemClickListener);
		dynamicGroupMenuDialog.setOnClickListener(menuOnClickListener);
		dynamicGroupMenuDialog.show(getFragmentManager(), "Dialog_dynamic_group_menu");
	}

	/**
	 * Restores full window alpha and the down-arrow icon on the center button when the popup
	 * closes.
	 */
	class popupDismissListener implements PopupWindow.OnDismissListener {
		@Override
		public void onDismiss() {
			setBackGround(1f);
			((ImageView) getBtnCenter()).setImageResource(R.mipmap.customer_filter_down_new);
		}
	}

	/**
	 * Group order matters: loadDepData adds departments at index 2 and loadDepGroupData adds
	 * groups at index 3, matching this list.
	 */
	private List<PopGroup> loadPopData() {
		List<PopGroup> groups = new ArrayList<PopGroup>();
		groups.add(new PopGroup(getResources().getString(R.string.dynamic_my_homepage)));
		groups.add(new PopGroup(getResources().getString(R.string.dynamic_public)));
		groups.add(new PopGroup(getResources().getString(R.string.dynamic_department)));
		groups.add(new PopGroup(getResources().getString(R.string.dynamic_group)));
		return groups;
	}

	private AdapterView.OnItemClickListener departmentOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The dialog is closed before the pick is read, and the position is bounds-checked
			// against the department adapter before getItem.
			if (dynamicGroupMenuDialog != null) {
				dynamicGroupMenuDialog.dismiss();
				DynamicGroupMenuAdapter adapter = dynamicGroupMenuDialog.getDepartmentAdapter();
				if (adapter != null) {
					if (position >= 0 && position < adapter.getCount()) {
						PopChild child = adapter.getItem(position);
						if (child != null && currentDeptId != child.getId()) {
							// Picking a department clears the group id so onTvRightNextClick sends
							// the department id, and reloads the feed as type 14.
							currentDeptId = child.getId();
							currentGroupId = null;
							getTopbarTitle().setText(child.getName());
							mDynamicType = 14;
							updateFragment(child.getId(), false);
						}
					}
				}
			}
		}
	};

	private AdapterView.OnItemClickListener groupOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Mirrors the department listener but reads the group adapter, clears the department
			// id and uses type 12.
			if (dynamicGroupMenuDialog != null) {
				dynamicGroupMenuDialog.dismiss();
				DynamicGroupMenuAdapter adapter = dynamicGroupMenuDialog.getChildAdapter();
				if (adapter != null) {
					if (position >= 0 && position < adapter.getCount()) {
						{
							PopChild child = adapter.getItem(position);
							if (child != null && currentGroupId != child.getId()) {
								currentGroupId = child.getId();
								currentDeptId = null;
								getTopbarTitle().setText(child.getName());
								mDynamicType = 12;
								updateFragment(child.getId(), false);
							}
						}
					}
				}
			}
		}
	};

	/**
	 * isRefresh is forced true whenever an id is given: updateFragment(5L, false) puts type,
	 * refresh true and id 5, while updateFragment(null, false) puts refresh false and no id key.
	 */
	private void updateFragment(Long id, boolean isRefresh) {
		Bundle bundle = new Bundle();
		bundle.putInt("mDynamicType", mDynamicType);
		bundle.putBoolean("isRefresh", id != null ? true : isRefresh);
		if (id != null) {
			bundle.putLong("id", id);
		}
		refreshFragment(bundle);
	}

	private View.OnClickListener menuOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Homepage and public clear both ids on every click, but the title change and reload
			// happen only when the type actually changes.
			switch (v.getId()) {
			case R.id.ll_dynamic_my_home_page: {
				currentDeptId = null;
				currentGroupId = null;
				if (mDynamicType != 9) {
					getTopbarTitle().setText(R.string.dynamic_my_homepage);
					mDynamicType = 9;
					updateFragment(null, false);
				}
				break;
			}
			case R.id.ll_dynamic_public: {
				currentDeptId = null;
				currentGroupId = null;
				if (mDynamicType != 1) {
					getTopbarTitle().setText(R.string.dynamic_public);
					mDynamicType = 1;
					updateFragment(null, false);
				}
				break;
			}
			default:
				break;
			}
		}
	};

	private void loadDepData() {
		if (departDataRequestResult != null) {
			departDataRequestResult.cancle();
			departDataRequestResult = null;
		}

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("showAtten", "1");
		departDataRequestResult = HttpRequestProxy.getInstance().request(
				new TypeToken<Result<List<PopChild>>>() {
				}.getType(), R.string.action_get_realtion_dept, paramsMap,
				new SubRequestCallback<List<PopChild>>() {

					@Override
					public void success(List<PopChild> popDepts) {

						// The field becomes an empty list unless the response has items and the
						// popup exists; only then is the list stored and added as children of
						// group 2.
						deptChilds = new ArrayList<PopChild>();
						if (popDepts != null && popDepts.size() > 0 && popupWindow != null) {
							deptChilds = popDepts;
							((PopWindowExpandableListAdapter) popupWindow.getAdapter()).addChild(2,
									popDepts);
						}
					}

					@Override
					public void responseError(int resultCode, String errorMessage) {
					}

					@Override
					public void serverFailure(RetrofitError error) {
					}
				}, true);
	}

	private void loadDepGroupData() {
		if (popchildsRequestResult != null) {
			popchildsRequestResult.cancle();
			popchildsRequestResult = null;
		}

		popchildsRequestResult = HttpRequestProxy.getInstance().request(
				new TypeToken<Result<List<PopChild>>>() {
				}.getType(), R.string.action_getSelfList, null,
				new SubRequestCallback<List<PopChild>>() {
					@Override
					public void success(List<PopChild> departmentGroups) {
						childs = new ArrayList<PopChild>();
						// Same rule as loadDepData, adding non-empty group lists under group 3 of
						// the popup adapter.
						if (departmentGroups != null && departmentGroups.size() > 0
								&& popupWindow != null) {
							childs = departmentGroups;
							((PopWindowExpandableListAdapter) popupWindow.getAdapter()).addChild(3,
									departmentGroups);
						}
					}

					@Override
					public void responseError(int resultCode, String errorMessage) {
					}

					@Override
					public void serverFailure(RetrofitError error) {
					}
				}, true);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Selecting pager page index 1 calls updateData, inherited from the parent fragment.
		if (position == 1) {
			updateData();
		}
	}

	@Override
	public void onNotify(boolean isFresh) {
		// A pull refresh always reloads the homepage with isRefresh true, even if the type is
		// already 9.
		if (isFresh) { // 如果下拉刷新，就去我的首页
			if (mDynamicType != 9) {
				currentDeptId = null;
				currentGroupId = null;
				getTopbarTitle().setText(R.string.dynamic_my_homepage);
				mDynamicType = 9;
			}
			updateFragment(null, true);
		} else { // 如果不是下拉刷新，切回我的首页但不刷新
			// Without a refresh, only a non-homepage feed is reset, and setmDynamicType updates
			// the parent's type without calling refreshFragment.
			if (mDynamicType != 9) {
				currentDeptId = null;
				currentGroupId = null;
				getTopbarTitle().setText(R.string.dynamic_my_homepage);
				mDynamicType = 9;
				setmDynamicType(mDynamicType);
			}
		}
	}

	@Override
	public String getTitle() {
		String title = super.getTitle();
		// Falls back to the working_world string when the parent supplies no title.
		if (!StringUtils.hasLength(title)) {
			title = MainApplication.getInstance().getString(R.string.working_world);
		}
		return title;
	}

	@Override
	public int getIconId() {
		int iconId = super.getIconId();
		// A non-positive id from the parent means none was set, so the tab selector drawable is
		// used.
		if (iconId <= 0) {
			iconId = R.drawable.tab_working_world_selector;
		}
		return iconId;
	}

	@Override
	public void onStop() {
		// Cancels the tracked group list request and drops its handle before the fragment stops.
		if (popchildsRequestResult != null) {
			popchildsRequestResult.cancle();
			popchildsRequestResult = null;
		}
		super.onStop();
	}

	public void showGuide() {
		// The guide is built only if the guide_circle_page flag reports it not shown and the
		// fragment is attached.
		boolean isGuideShow = AmountUtil.isGuideShow("guide_circle_page");
		if (!isGuideShow && getActivity() != null) {
			xCommonGuideView = new XCommonGuideView(getActivity());
			xCommonGuideView.setLeftTipImage(0, R.mipmap.guide_history_arrowup_img,
					R.mipmap.guide_workcircle_one_tip);
			xCommonGuideView.setTargetView(getCenterLayout());
			xCommonGuideView.setDirection(XCommonGuideView.Direction.CURRENT_POSITION);
			// Step one points at the center layout; its next callback moves to step two on the
			// right button.
			xCommonGuideView.setCurrentPage(2, 0);
			xCommonGuideView.setDrawBackgroud(true);
			xCommonGuideView.setxArrowPadding(5);
			xCommonGuideView.setGuideListener(new XCommonGuideView.GuideListener() {

				@Override
				public void onGuideNextListener() {
					writeWorkCircleGuide();
				}
			});
			xCommonGuideView.show();
		}
	}

	/**
	 * Must run after showGuide created xCommonGuideView; it retargets the same view at the add
	 * button and advances to page index 1.
	 */
	public void writeWorkCircleGuide() {
		xCommonGuideView.setLeftTipImage(R.mipmap.common_add, R.mipmap.guide_history_arrowup_img,
				R.mipmap.guide_workcircle_two_tip);
		xCommonGuideView.setTargetView(getTvRightNext());
		xCommonGuideView.setDirection(XCommonGuideView.Direction.CURRENT_POSITION);
		xCommonGuideView.setCurrentPage(2, 1);
		xCommonGuideView.showNextView();
	}
}
