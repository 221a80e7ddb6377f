/*
 * Shows one market activity's leads page by page with pull-to-refresh, and switches the same list
 * between two plain lists and two picking modes. currentType decides what is queried and how rows
 * are laid out, while listType remembers the plain list to go back to when picking ends. Every
 * switch drops the adapter and reloads page 1; the first reply then builds an adapter for that
 * type, and later replies replace or append rows depending on isRefresh. The presenter answers
 * through the view methods here with rows, members for an assignment, load states, and refreshPage
 * once an assignment is done.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.Trail.TrailCreateActivity;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.mvp.market.adapter.NewTrailAdapter;
import com.elvania.crm.mvp.market.presenter.NewTrailPresenter;
import com.elvania.crm.mvp.market.view.INewTrailView;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.popupwindow.NormalListPopupWindow;
import com.elvania.crm.widget.popupwindow.PopupWindowFactory;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 市场活动详情-->线索：the leads of one market activity. The title switches between all of them
 * (type 2) and the unassigned ones (type 0); the bottom bar adds a new lead, relates existing leads
 * to the activity (type 4: pick them, then 关联) or hands unassigned ones to a member (type 3: pick
 * them, then 分配 and the member). Closed or ended activities only list.
 */
public class NewTrailActivity extends CommonActivity implements INewTrailView, View.OnClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * Passed to the presenter as list types and compared with PopModel.getType(), so they have to
     * match the types of the presenter's pop items.
     */
    private static final int TYPE_UNASSIGNED = 0;
    private static final int TYPE_ALL = 2;
    private static final int TYPE_ASSIGN = 3;
    private static final int TYPE_RELATE = 4;

    private PullToRefreshListView mListView;
    private LinearLayout mNormalBar;
    private LinearLayout mSelectBar;
    private TextView mAddTv;
    private TextView mRelateTv;
    private TextView mAssignModeTv;
    private CheckBox mAllSelectCb;
    private TextView mActionTv;
    private TextView mCancelTv;

    private NewTrailPresenter mPresenter;
    private NewTrailAdapter mAdapter;
    /**
     * Made again on every title tap and kept so its own item listener can dismiss it.
     */
    private NormalListPopupWindow centerPopupWindow;

    private String marketActId;
    /**
     * Both are read once from the intent, and while either is true the normal bar stays hidden in
     * every mode.
     */
    private boolean isOutTime;
    private boolean isTermination;

    /** the list shown outside the selection modes: TYPE_ALL or TYPE_UNASSIGNED */
    private int listType = TYPE_ALL;
    /**
     * The type on screen; picking modes set it to TYPE_ASSIGN or TYPE_RELATE, while listType keeps
     * the list to return to.
     */
    private int currentType = TYPE_ALL;
    /**
     * 1-based. It is raised before a load-more request and lowered again when that request fails
     * or comes back empty, so it names the last page shown.
     */
    private int currentPage = 1;
    /**
     * true for page-1 loads and false for load-more; it decides whether setData replaces or
     * appends, and whether an empty or failed reply rolls currentPage back.
     */
    private boolean isRefresh = true;
    private List<CustomItem> filterData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mNormalBar and mAddTv are used just below, so the views have to be found by the time
        // super.onCreate returns.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        marketActId = intent.getStringExtra("marketActId");
        isOutTime = intent.getBooleanExtra("outTime", false);
        isTermination = intent.getBooleanExtra("isTermination", false);
        mPresenter = new NewTrailPresenter(this);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText("全部活动线索");
        getBtnCenter().setVisibility(View.VISIBLE);
        // Closed or ended activities take no new, related or assigned leads.
        mNormalBar.setVisibility(isOutTime || isTermination ? View.GONE : View.VISIBLE);
        // Only the add button depends on the create right for Leads; relate and assign stay
        // available.
        if (!DataUtils.isPrivileged("Leads", "create", DataUtils.getUserId())) {
            mAddTv.setVisibility(View.GONE);
        }
        // The first load is page 1 of TYPE_ALL, matching the title set above.
        loadData();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.market_new_trail_layout;
    }

    @Override
    protected void findView() {
        super.findView();
        mListView = (PullToRefreshListView) findViewById(R.id.new_trail_list);
        mListView.setDefaultEmptyView();
        mNormalBar = (LinearLayout) findViewById(R.id.new_trail_normal_bar);
        mSelectBar = (LinearLayout) findViewById(R.id.new_trail_select_bar);
        mAddTv = (TextView) findViewById(R.id.new_trail_add_tv);
        mRelateTv = (TextView) findViewById(R.id.new_trail_relate_tv);
        mAssignModeTv = (TextView) findViewById(R.id.new_trail_assign_mode_tv);
        mAllSelectCb = (CheckBox) findViewById(R.id.new_trail_all_select_cb);
        mActionTv = (TextView) findViewById(R.id.new_trail_action_tv);
        mCancelTv = (TextView) findViewById(R.id.new_trail_cancel_tv);
    }

    @Override
    protected void setListener() {
        super.setListener();
        mListView.setOnRefreshListener(this);
        // Needs the empty view installed in findView; tapping its error view retries page 1 of the
        // current type.
        mListView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData();
            }
        });
        mAddTv.setOnClickListener(this);
        mRelateTv.setOnClickListener(this);
        mAssignModeTv.setOnClickListener(this);
        mAllSelectCb.setOnClickListener(this);
        mActionTv.setOnClickListener(this);
        mCancelTv.setOnClickListener(this);
    }

    @Override
    protected void onTvLeftClick() {
        // In a picking mode, back and the title's left button only leave that mode; otherwise the
        // screen closes, reporting RESULT_OK through finish.
        if (currentType == TYPE_ASSIGN || currentType == TYPE_RELATE) {
            switchType(listType);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        onTvLeftClick();
    }

    @Override
    protected void onBtnCenterClick() {
        super.onBtnCenterClick();
        // While picking, a tap on the title does nothing.
        if (currentType == TYPE_ASSIGN || currentType == TYPE_RELATE) {
            return;
        }
        final List<PopModel> popModelList = mPresenter.loadPopData();
        centerPopupWindow = PopupWindowFactory.createCenterListPopupWindow(this, getCommonBar(), popModelList,
                getTopbarTitle().getText().toString());
        centerPopupWindow.setTopCenterImg(getBtnCenter());
        centerPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PopModel item = popModelList.get(position);
                centerPopupWindow.dismiss();
                getTopbarTitle().setText(item.getTitleRes());
                // The choice becomes listType, so cancelling a later picking mode comes back to
                // this list.
                listType = item.getType();
                switchType(listType);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_trail_add_tv:
                // Request code 11 is matched in onActivityResult, which reloads page 1 whatever
                // the outcome.
                startActivityForResult(new Intent(this, TrailCreateActivity.class)
                        .putExtra("marketActId", marketActId)
                        .putExtra("isFromMarketAct", true), 11);
                break;
            case R.id.new_trail_relate_tv:
                switchType(TYPE_RELATE);
                break;
            case R.id.new_trail_assign_mode_tv:
                switchType(TYPE_ASSIGN);
                break;
            case R.id.new_trail_all_select_cb:
                if (mAdapter != null) {
                    // The click arrives after the box has toggled, so isChecked is already the new
                    // state.
                    if (mAllSelectCb.isChecked()) {
                        mAdapter.allSelect();
                    } else {
                        mAdapter.unAllSelect();
                    }
                }
                break;
            case R.id.new_trail_action_tv:
                doSelectAction();
                break;
            case R.id.new_trail_cancel_tv:
                switchType(listType);
                break;
            default:
                break;
        }
    }

    /**
     * Relates the picked leads to the activity, or asks which member gets the picked leads.
     */
    private void doSelectAction() {
        // With no adapter there is nothing to send, and the toast below is shown.
        String selectedIds = mAdapter == null ? "" : mAdapter.getSelectedIdParamsString();
        if (TextUtils.isEmpty(selectedIds)) {
            Utils.showToast("请选择线索");
            return;
        }
        // Relating sends the request at once; assigning first loads the activity's members and
        // carries on in loadMemberSuccess.
        if (currentType == TYPE_RELATE) {
            showDialog();
            mPresenter.saveRelativeTrailReq(selectedIds, marketActId);
        } else if (currentType == TYPE_ASSIGN) {
            mPresenter.loadMemberData(marketActId);
        }
    }

    private void switchType(int type) {
        currentType = type;
        boolean selecting = type == TYPE_ASSIGN || type == TYPE_RELATE;
        mSelectBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
        // The normal bar shows only outside picking, and only while the activity is neither out of
        // time nor terminated.
        mNormalBar.setVisibility(selecting || isOutTime || isTermination ? View.GONE : View.VISIBLE);
        mAllSelectCb.setChecked(false);
        // The assign label restarts at zero, and mActionTv is handed to each new adapter.
        mActionTv.setText(type == TYPE_RELATE ? "关联" : "分配(0)");
        if (type == TYPE_RELATE) {
            getTopbarTitle().setText("关联线索");
        } else if (type == TYPE_ASSIGN) {
            getTopbarTitle().setText("分配线索");
        } else {
            getTopbarTitle().setText(type == TYPE_UNASSIGNED ? "未分配线索" : "全部活动线索");
        }
        // The adapter fixes its row action layout when it is made, so each type gets a new one.
        mAdapter = null;
        // Clearing the list's adapter as well keeps rows of the old type off screen while the new
        // page loads.
        mListView.setAdapter(null);
        loadData();
    }

    /**
     * Loads the first page of the current list again.
     */
    @Override
    public void loadData() {
        isRefresh = true;
        currentPage = 1;
        request();
    }

    /**
     * In the assign mode only unassigned leads can be picked; isAC asks for those.
     */
    private void request() {
        // queryType only picks isAC; the presenter still receives currentType. So assign mode
        // sends 3 with isAC 1, the unassigned list sends 0 with 1, the full list sends 2 with 0,
        // and relate mode sends 4 with 0.
        int queryType = currentType == TYPE_ASSIGN ? TYPE_UNASSIGNED : currentType;
        int isAC = queryType == TYPE_UNASSIGNED ? 1 : 0;
        mPresenter.loadData(currentType, marketActId, null, "createdDate", 1, currentPage, null, null, isAC);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Marks the load as an append and asks for the next page; loadNotData and loadError undo
        // the increment if nothing comes.
        isRefresh = false;
        currentPage++;
        request();
    }

    @Override
    public void setData(PageList<TrailInfo> data) {
        mListView.onRefreshComplete(true);
        mListView.showContent();
        // The first reply after a switch builds the adapter for currentType. Later replies reuse
        // it, clearing first on a refresh so page 1 replaces the rows instead of adding to them.
        if (mAdapter == null) {
            mAdapter = new NewTrailAdapter(this, data.getItems(), mListView, currentType, mActionTv, marketActId);
            mAdapter.setOutTime(isOutTime);
            mListView.setAdapter(mAdapter);
        } else {
            if (isRefresh) {
                mAdapter.clearData();
            }
            mAdapter.addData(data.getItems(), currentType);
        }
        ListUtil.setListCanLoadMore(mListView, data.getTotalPages(), currentPage);
    }

    @Override
    public void setFilterData(List<CustomItem> customItemList) {
        filterData = customItemList;
    }

    /**
     * Lets the user pick the member the selected leads go to.
     */
    @Override
    public void loadMemberSuccess(final List<Employee> memberList) {
        // A null or empty member list stops here with a toast, and the picked leads stay picked.
        if (memberList == null || memberList.isEmpty()) {
            Utils.showToast("没有可分配的成员");
            return;
        }
        List<String> names = new ArrayList<String>();
        for (Employee employee : memberList) {
            names.add(employee.getDisplayName());
        }
        final ListDialog dialog = new ListDialog(this);
        dialog.setTitleText("分配给");
        dialog.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // position indexes memberList because names was built in the same order; the ids
                // are read from the adapter again at tap time.
                mPresenter.assignTrailReq(memberList.get(position), mAdapter.getSelectedIdParamsString(), marketActId);
            }
        });
        dialog.show();
    }

    /**
     * The leads were assigned: back to the list they came from, reloaded.
     */
    @Override
    public void refreshPage() {
        // switchType resets the bars, title and adapter and reloads page 1 of the remembered list.
        switchType(listType);
    }

    @Override
    public void finish() {
        // Every finish, whether from the back key or the title button, reports RESULT_OK to the
        // caller.
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    public void loading() {
        // The full-screen loading view appears only for a page-1 load with no rows yet; a
        // pull-to-refresh over existing rows keeps them shown.
        if (isRefresh && (mAdapter == null || mAdapter.getCount() == 0)) {
            mListView.showLoading(null);
        }
    }

    @Override
    public void loadNotData() {
        mListView.onRefreshComplete(true);
        // An empty page 1 clears the rows and shows the empty view. An empty later page only
        // undoes the increment, so the next pull asks for that page again.
        if (isRefresh) {
            if (mAdapter != null) {
                mAdapter.clearData();
            }
            mListView.showEmpty(null);
        } else {
            currentPage--;
        }
    }

    @Override
    public void loadError() {
        mListView.onRefreshComplete(true);
        // A failed later page also undoes the increment, and the error view is shown either way,
        // so tapping it retries page 1.
        if (!isRefresh) {
            currentPage--;
        }
        mListView.showError(null);
    }

    @Override
    public void loadContent() {
        mListView.showContent();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads page 1 for any result code, a cancelled create included.
        if (requestCode == 11) {
            loadData();
        }
    }
}
