/*
 * Shows a module's tags in a pull-to-refresh list and lets the user pick some of them. The module,
 * the preselected tags and an optional item id come in the launching intent. The full list is
 * fetched from the server, sorted by descending tagid and handed to TagAdapter, which tracks the
 * selection. The create and management screens are started for results that merge new or edited
 * tags back into allTags. Confirming either returns the chosen tags directly or, when the "flag"
 * extra is set, first attaches them to the item on the server; the back button returns the current
 * allTags and tags lists.
 */
package com.elvania.crm.activity.tag;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.tag.TagAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.task.Tag;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 标签
 *
 */
public class TagActivity extends CommonActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView> {
	/**
	 * Request codes for startActivityForResult; TagCreateActivity also reads them from its
	 * "requestCode" extra to choose between create and edit mode.
	 */
	public static final int REQUEST_CODE_ADD = 0;

	public static final int REQUEST_CODE_EDIT = 1;

	public static final int REQUEST_CODE_SETTING = 2;

	protected PullToRefreshListView listView;

	private TextView tvConfirm;

	/**
	 * Every tag of the module as last loaded or merged; loadData and the settings result replace
	 * it outright, so the adapter must be handed each new list.
	 */
	protected ArrayList<Tag> allTags;

	/**
	 * Tags chosen before this screen opened, from the "tags" extra; never null after onCreate.
	 */
	protected ArrayList<Tag> tags;

	protected TagAdapter adapter;

	protected Common.Module module;
	/**
	 * From the "flag" extra; when true, confirming posts the selection to the server for itemIds
	 * before returning.
	 */
	private boolean isAddTag;
	/**
	 * Item the tags are attached to; -1 when the "id" extra is absent.
	 */
	private long itemIds;
	/**
	 * Filled by dealSelectTags and read by addTags and backResultActivity; null until confirm is
	 * pressed.
	 */
	private ArrayList<Tag> confirmedTags;
	@Override
	protected int getLayoutResID() {
		return R.layout.tag;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTvLeft(0, R.mipmap.common_back);
		Intent intent = getIntent();
		module = (Common.Module) intent.getSerializableExtra("module");
		tags = (ArrayList<Tag>) intent.getSerializableExtra("tags");
		isAddTag = intent.getBooleanExtra("flag", false);
		itemIds =intent.getLongExtra("id", -1L);
		if (tags == null) {
			tags = new ArrayList<Tag>();
		}
		// With no list held yet the tags are fetched; otherwise the held list is only redrawn.
		if (allTags == null) {
			allTags = new ArrayList<Tag>();
			loadData(isSelectable());
		} else {
			showData(isSelectable());
		}
	}

	/**
	 * TagManagerActivity returns false here to reuse this screen for plain management without
	 * selection.
	 */
	protected boolean isSelectable() {
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_SETTING:// 从标签管理页面返回
				// TagManagerActivity sets RESULT_OK, and these three extras, only when a tag was
				// added or edited there.
				allTags = (ArrayList<Tag>) data.getSerializableExtra("allTags");
				tags = (ArrayList<Tag>) data.getSerializableExtra("tags");
				ArrayList<Tag> createdTags = (ArrayList<Tag>) data.getSerializableExtra("createdTags");
				// Tags created on the management screen are marked selected before the redraw.
				adapter.selectTag(createdTags);
				showData(true);
				break;
			case REQUEST_CODE_ADD:// 从标签创建页面返回
				Tag tag = (Tag) data.getSerializableExtra("tag");
				if (tag != null) {
					// The new tag goes in front and is selected; showData then re-sorts the list
					// by tagid.
					allTags.add(0, tag);
					adapter.selectTag(tag);
					showData(true);
					Bundle bundle = new Bundle();
					bundle.putSerializable("module", module);
					bundle.putSerializable("allTags", allTags);
					// Listeners for this action receive the enlarged list for the module.
					sendBroadcastLocal("com.action.customer_tag_refresh", bundle);
				}
				break;
			default:
				break;
			}
			listView.getRefreshableView().setSelection(0);
		}
	}

	@Override
	protected void findView() {
		super.findView();
		listView = (PullToRefreshListView) findViewById(R.id.listview);
		listView.setDefaultEmptyView();
		tvConfirm = (TextView) findViewById(R.id.tv_confirm);
	}

	@Override
	protected void setListener() {
		super.setListener();
		tvConfirm.setOnClickListener(this);
		listView.setOnRefreshListener(this);
		// Tapping the error view shown after a failed load retries the load.
		listView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
			@Override
			public void onErrorViewClick(BaseEmptyView emptyView) {
				loadData(isSelectable());
			}
		});
	}

	/**
	 * 获取标签
	 *
	 * @param selectable
	 */
	protected void loadData(final boolean selectable) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("module", module.getName());
		paramsMap.put("isCount", String.valueOf(true));
		listView.showLoading(null);
		HttpRequestProxy.getInstance().request(new TypeToken<Result<ArrayList<Tag>>>() {
		}.getType(), R.string.action_get_all_tags, paramsMap, new SubRequestCallback<ArrayList<Tag>>() {
			@Override
			public void success(ArrayList<Tag> result) {
				// The server list replaces allTags outright, so selected tags missing from it are
				// dropped later by dealSelectTags.
				allTags = result;
				showData(selectable);
				listView.onRefreshComplete(true);
				listView.showEmpty(null);
			}

			@Override
			public void responseError(int resultCode, String errorMessage) {
				listView.onRefreshComplete();
				listView.showError(null);
			}

			@Override
			public void serverFailure(RetrofitError error) {
				listView.onRefreshComplete();
				listView.showError(null);
			}
		}, false);
	}

	protected void showButton() {
		// TagManagerActivity overrides this to show only the add icon and its own title.
		getTopbarTitle().setText(R.string.tag_select);
		setTvRightNextDraw(R.mipmap.common_add);
		setTvRightLastDraw(R.mipmap.common_setting);
		findViewById(R.id.ll_confirm).setVisibility(View.VISIBLE);
	}

	protected void showData(boolean selectable) {
		showButton();
		// Descending by tagid because rhs is compared to lhs: tagids 3, 9, 5 end up as 9, 5, 3.
		Collections.sort(allTags, new Comparator<Tag>() {
			public int compare(Tag lhs, Tag rhs) {
				return rhs.getTagid().compareTo(lhs.getTagid());
			}
		});
		// The adapter is built once; later calls pass it the current allTags because that field
		// may now point to a different list.
		if (adapter == null) {
			adapter = new TagAdapter(this, selectable ? 2 : 1, module, allTags,
					tags);
			listView.setAdapter(adapter);
		} else {
			adapter.setAllTags(allTags);
			adapter.notifyDataSetChanged();
		}
		// Only pull-down is enabled, which reloads through onPullDownToRefresh.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	}

	@Override
	protected void onTvLeftClick() {
		Intent data = new Intent();
		// Back reports RESULT_OK with allTags and tags; picks made on screen stay in the adapter
		// and are returned only by confirm.
		data.putExtra("allTags", allTags);
		data.putExtra("tags", tags);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onTvRightNextClick() {
		// 添加
		Intent intent = new Intent(this, TagCreateActivity.class);
		intent.putExtra("requestCode", REQUEST_CODE_ADD);
		intent.putExtra("module", module);
		// The same code tells TagCreateActivity to create rather than edit, and the result arrives
		// under it in onActivityResult.
		startActivityForResult(intent, REQUEST_CODE_ADD);
	}

	@Override
	protected void onTvRightLastClick() {
		// 设置
		TagManagerActivity.toMe(this, allTags, tags, module, REQUEST_CODE_SETTING);
	}

	@Override
	public void onBackPressed() {
		onTvLeftClick();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_confirm:
			// No adapter means the list never loaded, so there is no selection to confirm.
			if(adapter==null){
				return;
			}
			dealSelectTags();
			if(isAddTag){
				addTags();
			}else{
				backResultActivity();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadData(isSelectable());
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	}

	/**
	 * 处理选择标签
	 */
	private void dealSelectTags() {
		// Selected tags no longer present in allTags are dropped first, then a copy of allTags is
		// cut down to the selection, so after this confirmedTags holds exactly the confirmed tags.
		ArrayList<Tag> selectedTags = adapter.getSelectedTags();
		ArrayList<Tag> hasRemovedTags = new ArrayList<Tag>();
		for (Tag tag : selectedTags) {
			if (!allTags.contains(tag)) {
				hasRemovedTags.add(tag);
			}
		}
		selectedTags.removeAll(hasRemovedTags);
		// allTags keeps the full list; addTags and backResultActivity both use confirmedTags.
		confirmedTags = new ArrayList<Tag>(allTags);
		// retainAll keeps allTags' order, so the confirmed tags follow the descending-tagid order
		// showData sorted into, not the order they were picked.
		confirmedTags.retainAll(selectedTags);
	}

	/**
	 * Joins tagids with commas, e.g. tagids 7 and 3 give "7,3"; a null or empty list gives an
	 * empty string.
	 */
	private String getTagIds(List<Tag> tags) {
		if(tags == null){
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < tags.size(); i++) {
			sb.append(tags.get(i).getTagid());
			if(i != tags.size()-1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Pending add-tags request, kept so a new confirm or onDestroy can cancel it.
	 */
	private RequestResult<Object> addTagsRequestResult;
	private void addTags(){
		Utils.showDialog(this);
		// Drops any earlier request so only one is pending.
		cancleAddTagsHttp();
		String tagIds = getTagIds(confirmedTags);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tagIds", tagIds);
		params.put("itemIds", String.valueOf(itemIds));
		params.put("module", module.getName());
		addTagsRequestResult = HttpRequestProxy.getInstance().request(Object.class, R.string.action_bizTag_addTags, params, new SubRequestCallback<Object>() {
			
			@Override
			public void success(Object t) {
				Utils.dismissDialog();
				sendBroad();
				// Listeners are told and the selection returned only after the server accepts it.
				backResultActivity();
			}
			
			@Override
			public void responseError(int resultCode, String errorMessage) {
				// Failures only close the dialog; the screen stays open so confirm can be pressed
				// again.
				Utils.dismissDialog();
			}
			
			@Override
			public void serverFailure(RetrofitError error) {
				Utils.dismissDialog();
			}
		},true);
	}
	
	private void backResultActivity(){//返回选中的标签
		Intent data = new Intent();
		data.putExtra("tags", confirmedTags);
		setResult(RESULT_OK, data);
		finish();
	}
	
	private void sendBroad(){
		Bundle extras = new Bundle();
		// Only the CUSTOMER and TRAIL modules announce the change; other modules send nothing.
		switch (module) {
		case CUSTOMER:
			sendBroadcastLocal("com.action.customer.info.update", extras);	
			break;
		case TRAIL:
			sendBroadcastLocal("com.action.oppo.info.update", extras);
			break;
		default:
			break;
		}
	}
	
	private void cancleAddTagsHttp() {
		if (addTagsRequestResult != null) {
			addTagsRequestResult.cancle();
			addTagsRequestResult = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancleAddTagsHttp();
	}

}
