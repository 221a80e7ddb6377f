/*
 * Shows the custom calendar types fetched from the server and lets the user pick some for the
 * calling activity. onCreate reads the module, the earlier chosen tags and an id from the intent;
 * loadData then fetches every type and showData sorts them into the adapter. Confirm narrows
 * allTags to the picked types and returns only those. Back or the left button return both the full
 * list and tags.
 */
package com.elvania.crm.activity.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import retrofit.RetrofitError;

public class TypeActivity extends CommonActivity implements View.OnClickListener,
PullToRefreshBase.OnRefreshListener2<ListView> {
	protected PullToRefreshListView listView;	            //当前展示的所有自定义类型列表
	protected CalendarTypeAdapter adapter;	                        //自定义类型列表适配器
	private TextView tvConfirm;
	/**
	 * Replaced as a whole on each successful load; confirm narrows it in place to the selected
	 * types.
	 */
	protected ArrayList<CalendarType> allTags;                 //所有自定义类型
	/**
	 * Comes from the caller's "tags" extra and is handed to the adapter together with allTags.
	 */
	protected ArrayList<CalendarType> tags;                //选中的自定义类型
	protected Common.Module module;	                                    //数据模块
	private long itemIds;	                                        //某一条数据ID

	@Override
	protected int getLayoutResID() {
		return R.layout.tag;
	}

	/**
	 * @return boolean
	 * @Title isSelectable
	 * @Description 自定义类型是否可以点击
	 */
	protected boolean isSelectable() {
		// Subclasses may override this; true builds the adapter in mode 2, false in mode 1.
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTvLeft(0, R.mipmap.common_back);
		getTopbarTitle().setText(R.string.type_tag);
		// 从intent中获取参数
		Intent intent = getIntent();
		module = (Common.Module) intent.getSerializableExtra("module");
		tags = (ArrayList<CalendarType>) intent.getSerializableExtra("tags");
		itemIds = intent.getLongExtra("id", -1);
		// A missing extra gives null, so an empty list stands in.
		if (tags == null) {
			tags = new ArrayList<CalendarType>();
		}

		// allTags has no initializer, so when it is still null here an empty list is created and
		// the types are fetched.
		if (allTags == null) {
			allTags = new ArrayList<CalendarType>();
			loadData(isSelectable());
		} else {
			showData(isSelectable());
		}
	}

	@Override
	protected void findView() {
		super.findView();
		listView = (PullToRefreshListView) findViewById(R.id.listview);
		// 设置默认空view
		listView.setDefaultEmptyView();
		tvConfirm = (TextView) findViewById(R.id.tv_confirm);
		findViewById(R.id.ll_confirm).setVisibility(View.VISIBLE);
	}

	@Override
	protected void setListener() {
		super.setListener();
		// 设置默认监听
		tvConfirm.setOnClickListener(this);
		// Pull-down refresh and a tap on the error view both call loadData again.
		listView.setOnRefreshListener(this);
		listView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
			@Override
			public void onErrorViewClick(BaseEmptyView view) {
				// 出错后点击重新加载数据
				loadData(isSelectable());
			}
		});
	}

	/**
	 * Description:加载网络数据
	 */
	protected void loadData(final boolean selectable) {
		// The loading state stays until one of the three callbacks runs.
		listView.showLoading(null);
		Type type = new TypeToken<Result<ArrayList<CalendarType>>>() {
		}.getType();
		//从网络获取所有自定义类型
		HttpRequestProxy.getInstance().request(type, R.string.action_calendar_type, null,
				new SubRequestCallback<ArrayList<CalendarType>>() {
			@Override
			public void success(ArrayList<CalendarType> result) {
				// The server list replaces allTags before showData sorts and displays it.
				allTags = result;
				//展示数据
				showData(selectable);
				listView.onRefreshComplete(true);
				listView.showEmpty(null);
			};
			@Override
			public void responseError(int resultCode, String errorMessage) {
				// Both failure paths end the refresh and show the error view, whose click listener
				// reloads.
				listView.onRefreshComplete();
				listView.showError(null);
			};
			@Override
			public void serverFailure(RetrofitError error) {
				listView.onRefreshComplete();
				listView.showError(null);
			}
		}, false);

	}

	/**
	 * @param selectable
	 * @Title showData
	 * @Description 显示当前页面数据
	 */
	protected void showData(boolean selectable) {
		//按ID倒序排列
		Collections.sort(allTags, new Comparator<CalendarType>() {
			@Override
			public int compare(CalendarType lhs, CalendarType rhs) {
				// Comparing rhs against lhs gives descending id order: ids 3, 7, 5 become 7, 5, 3.
				return rhs.getId().compareTo(lhs.getId());
			}
		});
		// The adapter is built once; later loads only swap in the new list and notify it.
		if (adapter == null) {
			adapter = new CalendarTypeAdapter(this, selectable ? 2 : 1, module,
					allTags, tags);
			listView.setAdapter(adapter);
		} else {
			adapter.setAllTags(allTags);
			adapter.notifyDataSetChanged();
		}
		// Only pulling from the start is enabled, so the list offers pull-down refresh only.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	}

	@Override
	protected void onTvLeftClick() {
		// Leaving without confirm returns RESULT_OK with allTags and tags under separate keys.
		Intent data = new Intent();
		// 所有的自定义属性
		data.putExtra("allTags", allTags);
		// 当前的自定义属性
		data.putExtra("tags", tags);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back is routed to the left-button handler, so this path also sets a result.
		onTvLeftClick();
	}


	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadData(isSelectable());
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//确定
		case R.id.tv_confirm:
			// Without an adapter there is no selection to read, so confirm does nothing.
			if (adapter != null) {
				dealSelectTags();
				backResultActivity();
			}
			break;
		}
	}
	
	/**
	 * 点击确定按钮之后，处理所选择的自定义类型
	 */
	private void dealSelectTags() {
		//所有选择的自定义类型
		ArrayList<CalendarType> selectedTags = adapter.getSelectedTags();
		// Selections missing from allTags are dropped first; contains uses CalendarType.equals.
		// For example, allTags [A, B, C] with selected [B, D] leaves selected as [B].
		ArrayList<CalendarType> hasRemovedTags = new ArrayList<CalendarType>();
		for (CalendarType tag : selectedTags) {
			if (!allTags.contains(tag)) {
				hasRemovedTags.add(tag);
			}
		}
		// allTags then keeps only the remaining selections, so the example ends with allTags as
		// [B].
		selectedTags.removeAll(hasRemovedTags);
		//取所有自定义类型和选中的自定义类型的交集
		allTags.retainAll(selectedTags);
	}
	
	/**
	 * 返回选中的自定义类型并关闭页面
	 */
	private void backResultActivity() {
		// 设置data
		Intent data = new Intent();
		// Only the "tags" key is set here and it holds the narrowed allTags, unlike the back path,
		// which also sends "allTags".
		data.putExtra("tags", allTags);
		setResult(RESULT_OK, data);
		finish();
	}

}
