/*
 * Shows a paged, filterable list of scheduled tasks loaded from the server. The same code serves a
 * standalone task screen and tabs embedded in other modules, chosen by the "taskType" argument.
 * Filter state (view type, progress values, priority values, sort order, tag id) is restored from
 * SharedPreferences in initData and edited through FilterActivity or the centre popup.
 * getFieldParams turns that state into request parameters, and the filter is saved again when a
 * standalone screen is left. loadData replaces or appends pages in `tasks`, which TaskListAdapter
 * renders. A long press enters an edit mode where selected tasks are batch-deleted on the server
 * and in the local store.
 */
package com.elvania.crm.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.FilterActivity;
import com.elvania.crm.activity.tag.TagManagerActivity;
import com.elvania.crm.activity.task.TaskChildrenFragment;
import com.elvania.crm.activity.task.TaskChildrenFragment.OnEditChangeListener;
import com.elvania.crm.activity.task.TaskCreateActivity;
import com.elvania.crm.activity.task.TaskDetailActivity;
import com.elvania.crm.adapter.task.TaskListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.Common.Module;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.crm.data.model.customer.SortItem;
import com.elvania.crm.data.model.task.ScheduleTask;
import com.elvania.crm.data.model.task.Tag;
import com.elvania.crm.listener.Count.FilterSuerListener;
import com.elvania.crm.listener.pagescroll.IScrollList;
import com.elvania.crm.listener.pagescroll.ScrollTabHolder;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.storage.dao.task.ScheduleTaskDaoImpl;
import com.elvania.crm.task.FunctionUpgradeTask;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.popupwindow.NormalListPopupWindow;
import com.elvania.crm.widget.popupwindow.PopupWindowFactory;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase.Mode;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter.ItemClickListener;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * 任务列表，同时用于客户、商机等模块的相关任务
 */
public class TaskFragment2 extends CommonFragment implements OnClickListener,
        OnRefreshListener2<ListView>, OnKeyListener, IScrollList, OnDismissListener, FilterSuerListener {
    /**
     * Values of the "taskType" argument. Only TYPE_TASK saves the filter on exit and opens the
     * view-type menu, and only TYPE_HOME_PAGE reports refresh start and end to mHolder.
     */
    public final static int TYPE_TASK = 0;
    public final static int TYPE_MODULE = 1;
    public final static int TYPE_HOME_PAGE = 2;

    /**
     * Weak reference to the most recently created instance, set in onActivityCreated and cleared
     * in onDestroy, so the static getAllTags can reach its tags without keeping the fragment
     * alive.
     */
    private static WeakReference<TaskFragment2> instance;

    private final Logger logger = LoggerFactory.getLogger(TaskFragment2.class);

    /**
     * Told when edit mode starts (beforeEdit) and when it ends (afterCancelEdit); may stay null.
     */
    private TaskChildrenFragment.OnEditChangeListener editListener;

    /**
     * True while the list is in multi-select delete mode; most user actions call cancelEdit first
     * when it is set.
     */
    private boolean edit;
    private PullToRefreshListView xlvTask;
    private TextView tvCancel;
    private TextView tvLock;
    private TextView tvDelete;
    private TextView tvSortByUP;
    private TextView tvSortByCR;
    private View deleteBar;
    private View sortLayout;
    /**
     * Module name from the arguments, sent as a request parameter and to the create and detail
     * screens; the CUSTOMER_HIGHSEA value hides the add button and passes false to the adapter.
     */
    private String module;
    private String marketId; // 营销活动Id
    private View titleHeader;

    private ArrayList<Tag> allTags;

    /**
     * 人员信息Dao
     */
    private EmployeeDaoImpl empDao;

    /** 任务数据库操作接口 */
    private ScheduleTaskDaoImpl taskDao;

    /**
     * Both request codes lead to a clear-and-reload of page 1 when the started screen returns
     * RESULT_OK.
     */
    private final int REQUEST_CODE_DETIALS = 0;
    private final int REQUEST_CODE_ADD = 1;

    /**
     * viewType values sent to the server; the popup in showMenu lists them in a different order
     * (position 0 is TYPE_ALL, positions 1 to 3 are these three).
     */
    final int TYPE_MY_RESPONSIBLE = 0;
    final int TYPE_MY_DISTRIBUTIVE = 1;
    final int TYPE_MY_PARTICIPANT = 2;
    final int TYPE_ALL = 3;

    /**
     * Page numbers from the last server page; getFieldParams refuses to load more once currentPage
     * + 1 exceeds totalPages, e.g. currentPage 3 and totalPages 3 gives a toast and no request.
     */
    private int currentPage;
    private int totalPages;
    private TaskListAdapter taskListAdapter;
    /**
     * Rows collected across pages: a refresh replaces the list, loading more appends only ids not
     * already present.
     */
    private List<ScheduleTask> tasks;

    // 筛选
    final String VIEW_TYPE_FILTER = "viewType";
    final String PROGRESS_FILTER = "progress";
    final String PRIORITY_FILTER = "priority";
    final String ORDERBY_FILTER = "orderBy";
    final String TAG_FILTER = "tag";

    /**
     * progress holds label indices 0 to 2, while priority holds filter indices shifted by 3, so
     * values run from 3 to 6.
     */
    protected Integer viewType;
    protected List<Integer> progress;
    protected List<Integer> priority;
    public long parentId = -1;

    private List<PopModel> types;
    private NormalListPopupWindow rightPopupWindow;
    private ArrayList<PopModel> popItems;
    private NormalListPopupWindow popupWindow;

    // 排序字段
    final String UPDATE_TIME = "更新时间";
    final String CREATE_TIME = "创建时间";

    /**
     * Empty means no tag filter; otherwise the decimal id of the chosen tag, sent as "tagId".
     */
    protected String tagId = "";
    /**
     * -1 means the list is not bound to a related item; any other value is sent as "itemid" or,
     * for opportunities, "itemidType".
     */
    private Long itemid = (long) -1;
    private String itemName;
    private List<FilterItem> filterItems = new ArrayList<FilterItem>();
    /**
     * "UP" sorts by update time and "CP" by create time; only "UP" adds a sort parameter to the
     * request.
     */
    public String orderBy = "UP";

    private Bundle data;

    /** 跳转类型:0 任务页面，1 模块tab, 2 相关内容Tab **/
    private int taskType;

    /**
     * Set from outside through setUpadate so that onResume reloads once; loadData also resets it.
     */
    private boolean isUpadate = false;

    private List<SortItem> sortItems;

    /**
     * Host that synchronises a shared header across tabs; may be null, and each use is guarded
     * except setListHeader.
     */
    private ScrollTabHolder mHolder;
    private int fragmentPosition;
    /**
     * Handles of the pending requests, kept so a newer request or onStop can cancel the older one.
     */
    private RequestResult<Long> deleteRequestResult;
    private RequestResult<PageList<ScheduleTask>> scheduleTasksRequestResult;

    /**
     * 获取所有标签列表
     */
    public static ArrayList<Tag> getAllTags() {
        // Returns null when no instance is registered; the tags themselves arrive asynchronously
        // from loadAllTag, so they are also null until that request succeeds.
        return instance != null ? instance.get().allTags : null;
    }

    public void setOnEditListener(OnEditChangeListener listener) {
        this.editListener = listener;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this fragment for getAllTags before any tag request is sent.
        instance = new WeakReference<TaskFragment2>(this);

        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextDraw(R.mipmap.img_filter_title);

        getBtnCenter().setVisibility(View.VISIBLE);
        data = getArguments();
        // A failure here is only logged, leaving taskDao and empDao null for the later local-store
        // calls.
        try {
            DBHelper helper = DBHelper.getInstance();
            taskDao = (ScheduleTaskDaoImpl) helper.getDao(ScheduleTask.class);
            empDao = (EmployeeDaoImpl) helper.getDao(Employee.class);
        } catch (Exception e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }

        initData();
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }
   
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment becomes visible again, the rows are cleared and page 1 is fetched
        // with the current filter.
        if (!hidden) {
            clearData();
            loadData(true);
        }
    }

    private void initData() {
        // Must run first: it creates the progress and priority lists used below, by initFilterData
        // and by getFieldParams.
        readFilter();

        if (orderBy.equals("UP")) {
            tvSortByUP.setSelected(true);
        } else {
            tvSortByCR.setSelected(true);
        }
        String filterTitle;
        // readFilter always sets viewType, so unboxing is safe here; any value other than 0, 1 or
        // 2 shows the "all tasks" title.
        if (viewType == 0) {
            filterTitle = getString(R.string.task_my_responsible);
        } else if (viewType == 1) {
            filterTitle = getString(R.string.task_my_distributive);
        } else if (viewType == 2) {
            filterTitle = getString(R.string.task_my_participant);
        } else {
            filterTitle = getString(R.string.task_all_task);
        }
        // Arguments override the restored state: taskType 1 hides the centre button, sort bar and
        // right icons, and taskType 2 hides the top bar.
        if (data != null) {
            taskType = data.getInt("taskType", TYPE_TASK);
            if (taskType == 1) {
                filterTitle = getString(R.string.menu_task);
                getBtnCenter().setVisibility(View.GONE);
                sortLayout.setVisibility(View.GONE);
                setTvRightNextAndDraw(0, 0);
            } else if (taskType == 2) {
                if (titleHeader != null)
                    titleHeader.setVisibility(View.GONE);
            }
            // employeeId keeps its current value when the argument is absent, while itemid falls
            // back to -1.
            this.employeeId = data.getLong("employeeId", this.employeeId);
            itemid = data.getLong("itemid", -1);
            itemName = data.getString("itemName");
            module = data.getString("module");
            marketId = data.getString("marketId");
        }

        getTopbarTitle().setText(filterTitle);

        // With "initParams" set, the restored view type, progress and priority are reset to "all
        // tasks, no filter"; tagId and orderBy keep their saved values.
        boolean initParams = data != null && data.getBoolean("initParams", false);
        if (initParams) {
            viewType = TYPE_ALL;
            progress.clear();
            priority.clear();
        }
        // The third argument is false only for the CUSTOMER_HIGHSEA module.
        taskListAdapter = new TaskListAdapter(getActivity(), new MyItemClickListener(), !Common.Module.CUSTOMER_HIGHSEA.getName().equals(module) ? true : false, this);
        xlvTask.setAdapter(taskListAdapter);

        initSortData();

        // Asynchronous: filterItems stays empty until this succeeds and initFilterData builds the
        // sections.
        loadAllTag();

        if (StringUtils.hasLength(tagId)) {
            loadData(true); 
        } else {
            loadData(true);
        }

        // The add button is shown for every module except CUSTOMER_HIGHSEA.
        if (!Common.Module.CUSTOMER_HIGHSEA.getName().equals(module)) {
            setTvRightLastDraw(R.mipmap.common_add);
        }
    }

    /**
     * Rebuilds filterItems in a fixed order (index 0 progress, 1 priority, 2 tag when tags are
     * present); sureOnclick and onBroadcastReceive depend on these positions.
     */
    private void initFilterData(ArrayList<Tag> allTags) {
        filterItems.clear();
        List<FilterItemValue> items;
        List<FilterItemValue> selItems;
        Resources resources = getResources();

        // 任务状态筛选
        int[] progressLabels = new int[] {R.string.task_unstart, R.string.task_executing, R.string.task_finish };
        items = new ArrayList<FilterItemValue>();
        for (int i = 0; i < progressLabels.length; i++) {
            // Each option's id equals its label index, so a chosen id maps straight back to a
            // progress value, e.g. "task_executing" has id 1 and is stored as progress 1.
            items.add(new FilterItemValue(1l, resources.getString(progressLabels[i]), (long) i, i + ""));
        }

        selItems = new ArrayList<FilterItemValue>();
        // Restored progress values must lie in 0 to 2 because they index progressLabels directly.
        for (int i = 0; i < progress.size(); i++) {
            selItems.add(new FilterItemValue(1l, resources.getString(progressLabels[progress.get(i)]), (long) progress.get(i), progress.get(i) + ""));
        }

        FilterItem pg = new FilterItem();
        pg.setSelItemValue(selItems);
        pg.setId((long) 1);
        pg.setLabel("状态");
        pg.setEnable(true);

        // Progress allows several choices, while priority and tag are single-choice (radio).
        pg.setRadio(false);
        pg.setFtype(Common.CustomItemType.COMBOBOX.getValue());
        pg.setItems(items);

        filterItems.add(pg);

        // 优先级筛选
        int[] priorityLabels = new int[] {R.string.task_important_urgent, R.string.task_important_unurgent, R.string.task_unimportant_urgent, R.string.task_unimportant_unurgent };
        items = new ArrayList<FilterItemValue>();
        for (int i = 0; i < priorityLabels.length; i++) {
            items.add(new FilterItemValue(2l, resources.getString(priorityLabels[i]), (long) i, i + ""));
        }

        selItems = new ArrayList<FilterItemValue>();
        for (int i = 0; i < priority.size(); i++) {
            // Stored priorities carry a +3 offset, removed here to find the label, e.g. a stored 5
            // gives index 2, task_unimportant_urgent.
            selItems.add(new FilterItemValue(1l, resources.getString(priorityLabels[priority.get(i) - 3]), (long) priority.get(i) - 3, priority.get(i) - 3 + ""));
        }
        FilterItem pr = new FilterItem();
        pr.setSelItemValue(selItems);
        pr.setId((long) 2);
        pr.setLabel("优先级");
        pr.setEnable(true);

        pr.setRadio(true);
        pr.setFtype(Common.CustomItemType.COMBOBOX.getValue());
        pr.setItems(items);

        filterItems.add(pr);

        // 标签筛选
        if (allTags != null) {
            FilterItem fi = getTagItem(allTags);
            if (fi != null) {
                filterItems.add(fi);
            }
        }

        List<FilterItemValue> fiProgressItem = new ArrayList<FilterItemValue>();

        List<FilterItemValue> fiPriorityItem = new ArrayList<FilterItemValue>();
        // Also marks the restored values as checked inside the option lists themselves, not just
        // in the selected-value lists built above.
        for (int i = 0; i < progress.size(); i++) {
            int save = progress.get(i);
            List<FilterItemValue> initItem = filterItems.get(0).getItems();
            initItem.get(save).setChecked(true);
            fiProgressItem.add(initItem.get(save));
        }

        for (int i = 0; i < priority.size(); i++) {
            int save = priority.get(i);
            List<FilterItemValue> initItem = filterItems.get(1).getItems();
            initItem.get(save - 3).setChecked(true);
            fiPriorityItem.add(initItem.get(save - 3));
        }

    }

    /**
     * Returns null only for a null list; an empty list still yields a tag section with no options.
     */
    private FilterItem getTagItem(ArrayList<Tag> allTags) {
        FilterItem fi = null;
        if (allTags == null) {
            return fi;
        }

        List<FilterItemValue> tagItems = new ArrayList<FilterItemValue>();
        List<FilterItemValue> selItems = new ArrayList<FilterItemValue>();
        boolean exist = false;
        for (Tag tag : allTags) {
            FilterItemValue item = new FilterItemValue(3l, tag.getTagname(), tag.getTagid(), tag.getTagname());
            // Tags are matched by comparing the decimal form of their id with tagId; a match is
            // both checked in the options and added to the selected values.
            if (StringUtils.hasLength(tagId) && tagId.equals(String.valueOf(tag.getTagid()))) {
                item.setChecked(true);
                selItems.add(new FilterItemValue(3l, tag.getTagname(), tag.getTagid(), tag.getTagname()));
                exist = true;
            }
            tagItems.add(item);
        }

        // 之前选中的标签已不存在时，清空tagId
        if (!exist) {
            tagId = "";
        }

        fi = new FilterItem();
        fi.setSelItemValue(selItems);
        fi.setId((long) 3);
        fi.setLabel("标签");
        fi.setEnable(true);
        fi.setRadio(true);
        fi.setFtype(Common.CustomItemType.COMBOBOX.getValue());
        fi.setItems(tagItems);
        return fi;
    }

    @Override
    protected List<String> getActionsLocal() {
        List<String> actions = new ArrayList<String>();
        actions.add("com.action.customer_tag_refresh");
        return actions;
    }

    @Override
    protected void onBroadcastReceive(String action, Bundle data) {
        // Handles only broadcasts for the SCHEDULED module and replaces the tag section in place.
        if ("com.action.customer_tag_refresh".equals(action) && data != null) {
            Module module = (Module) data.getSerializable("module");
            if (Module.SCHEDULED == module) {
                allTags = (ArrayList<Tag>) data.getSerializable("allTags");
                if (filterItems != null) {
                    // getTagItem runs first, so tagId is cleared if the selected tag is gone from
                    // the new list.
                    FilterItem fi = getTagItem(allTags);
                    // With at least three sections the old tag section at index 2 is dropped; an
                    // empty new tag list then returns, leaving only the progress and priority
                    // sections.
                    if (filterItems.size() >= 3) {
                        filterItems.remove(2);
                        if (allTags.size() == 0) {
                            return;
                        }
                    }
                    if (fi != null) {
                        filterItems.add(fi);
                    }
                }
            }
        }
    }

    /**
     * Asks the server for all SCHEDULED tags, with "isCount" true, and on success stores them and
     * rebuilds filterItems. Both failure callbacks are empty, so filterItems keeps its previous
     * contents.
     */
    private void loadAllTag() {

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("module", Module.SCHEDULED.getName());
        paramsMap.put("isCount", String.valueOf(true));

        HttpRequestProxy.getInstance().request(new TypeToken<Result<ArrayList<Tag>>>() {
        }.getType(), R.string.action_get_all_tags, paramsMap, new SubRequestCallback<ArrayList<Tag>>() {

            @Override
            public void serverFailure(RetrofitError error) {
            }

            @Override
            public void success(ArrayList<Tag> allTags) {
                if (allTags != null) {
                    Collections.sort(allTags, new Comparator<Tag>() {
                        @Override
                        public int compare(Tag lhs, Tag rhs) {
                            // rhs compared with lhs gives descending id order, e.g. ids 3, 10 and
                            // 7 become 10, 7, 3.
                            return rhs.getTagid().compareTo(lhs.getTagid());
                        }
                    });
                }

                TaskFragment2.this.allTags = allTags;
                initFilterData(allTags);
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
            }
        }, false);

    }

    private void deleteTagFilter(ArrayList<Tag> allTags) {
        boolean isChecked = false;
        for (Tag tag : allTags) {
            if (tagId != null && tagId.equals("") == false && tag.getTagid().equals(Long.parseLong(tagId))) {
                isChecked = true;
            }
        }
        if (!isChecked) {
            tagId = "";
        }
    }

    /**
     * Builds the two sort choices (id 0 create time, id 1 update time) and checks the one matching
     * orderBy.
     */
    private void initSortData() {
        sortItems = new ArrayList<SortItem>();
        SortItem si = new SortItem();
        si.setId(0l);
        si.setLabel("创建时间");
        sortItems.add(si);
        si = new SortItem();
        si.setId(1l);
        si.setLabel("更新时间");
        sortItems.add(si);

        if (orderBy.equals("UP")) {
            sortItems.get(1).setChecked(true);
        } else {
            sortItems.get(0).setChecked(true);
        }
    }

    /**
     * Read in findView, so hideTopBar must be called before the views are bound.
     */
    private boolean isHideTopBar = false;
    private boolean isHideFilterBar = true;

    /**
     * 是否隐藏顶部Bar
     */
    public void hideTopBar(boolean isHide) {
        this.isHideTopBar = isHide;
    }

    /**
     * 是否隐藏过滤bar
     */
    public void hideFilterBar(boolean isHide) {
        this.isHideFilterBar = isHide;
    }

    /**
     * Resets to "all tasks" with no progress or priority filter for TYPE_TASK and TYPE_MODULE;
     * TYPE_HOME_PAGE keeps its state.
     */
    protected void setCurrentType() {
        if (taskType == TYPE_TASK) {
            viewType = TYPE_ALL;
            progress.clear();
            priority.clear();
        } else if (taskType == TYPE_MODULE) {
            viewType = TYPE_ALL;
            progress.clear();
            priority.clear();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_DETIALS:
                    clearData();
                    loadData(true);
                    break;
                case REQUEST_CODE_ADD:
                    clearData();
                    loadData(true);
                    break;
                case 10002:
                    if (data != null) {
                        Serializable serializable = data.getSerializableExtra("data");
                        if (serializable != null) {
                            sureOnclick((ArrayList<FilterItem>) serializable);
                        }
                    } else {
                        return;
                    }
                    break;
            }
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK);
            }
        }
    }

    @Override
    protected void findView(View contentView) {
        super.findView(contentView);
        xlvTask = (PullToRefreshListView) contentView.findViewById(R.id.task_tasklist);
        // Focus is needed for setOnKeyListener to receive the back key handled in onKey.
        xlvTask.setFocusable(true);
        xlvTask.setFocusableInTouchMode(true);
        xlvTask.setOnKeyListener(this);

        deleteBar = contentView.findViewById(R.id.v_delete_bar);
        tvLock = (TextView) deleteBar.findViewById(R.id.tv_lock);
        tvDelete = (TextView) deleteBar.findViewById(R.id.tv_delete);
        tvCancel = (TextView) deleteBar.findViewById(R.id.tv_cancel);

        titleHeader = contentView.findViewById(R.id.common_top_bar);
        // isHideTopBar must already be set through hideTopBar at this point.
        if (isHideTopBar) {
            titleHeader.setVisibility(View.GONE);
        }
        sortLayout = contentView.findViewById(R.id.sort_layout);
        tvSortByUP = (TextView) contentView.findViewById(R.id.sort_header_update);
        tvSortByCR = (TextView) contentView.findViewById(R.id.sort_header_create);
    }

    @Override
    protected void setListener() {
        super.setListener();
        xlvTask.setOnRefreshListener(this);
        xlvTask.setDefaultEmptyView();
        xlvTask.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData(true);
            }
        });
        tvLock.setOnClickListener(this);
        tvDelete.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        tvSortByUP.setOnClickListener(this);
        tvSortByCR.setOnClickListener(this);
        xlvTask.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (null != mHolder) {
                    mHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, getFragmentPosition());
                }
            }
        });
        xlvTask.setOnHeaderScrollListener(new PullToRefreshListView.OnHeaderScrollListener() {
            @Override
            public void onHeaderScroll(boolean isRefreashing, boolean istop, int value) {
                if (null != mHolder) {
                    if (istop) {
                        mHolder.onHeaderScroll(isRefreashing, value, getFragmentPosition());
                    }
                }
            }
        });
    }

    /**
     * Persists the filter to "TaskListFilter", storing lists as comma-joined text (progress [0, 2]
     * becomes "0,2"); commit writes synchronously before the caller finishes the activity.
     */
    private void saveFilter() {
        SharedPreferences sp = getActivity().getSharedPreferences("TaskListFilter", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(VIEW_TYPE_FILTER, String.valueOf(viewType));
        editor.putString(PROGRESS_FILTER, listToString(progress));
        editor.putString(PRIORITY_FILTER, listToString(priority));
        editor.putString(ORDERBY_FILTER, orderBy);

        editor.putString(TAG_FILTER, tagId);
        editor.commit();
    }

    /**
     * Missing or empty entries fall back to TYPE_ALL, empty lists, orderBy "UP" and tagId "", e.g.
     * a stored progress "0,2" becomes [0, 2].
     */
    private void readFilter() {
        SharedPreferences sp = getActivity().getSharedPreferences("TaskListFilter", Activity.MODE_PRIVATE);
        String viewTypeFilter = sp.getString(VIEW_TYPE_FILTER, null);
        String pgFilter = sp.getString(PROGRESS_FILTER, null);
        String pyFilter = sp.getString(PRIORITY_FILTER, null);
        tagId = sp.getString(TAG_FILTER, "");

        if (viewTypeFilter == null || viewTypeFilter.equals("")) {
            viewType = TYPE_ALL;
        } else {
            viewType = Integer.valueOf(viewTypeFilter);
        }
        if (pgFilter == null || pgFilter.equals("")) {
            progress = new ArrayList<Integer>();
        } else {
            progress = stringToList(pgFilter);
        }
        if (pyFilter == null || pyFilter.equals("")) {
            priority = new ArrayList<Integer>();
        } else {
            priority = stringToList(pyFilter);
        }

        orderBy = sp.getString(ORDERBY_FILTER, "UP");
    }

    @Override
    public void onClick(View v) {
        // The filter and sort header ids only leave edit mode; the two sort headers switch
        // orderBy, update their selected state and reload page 1.
        switch (v.getId()) {
            case R.id.filter_head_filter:
                if (edit) {
                    cancelEdit();
                }
                break;
            case R.id.filter_head_sort:
                if (edit) {
                    cancelEdit();
                }
                break;
            case R.id.sort_header_update:
                orderBy = "UP";
                tvSortByUP.setSelected(true);
                tvSortByCR.setSelected(false);
                clearData();
                loadData(true);
                break;
            case R.id.sort_header_create:
                tvSortByCR.setSelected(true);
                tvSortByUP.setSelected(false);
                // "CP" is any value other than "UP", which removes the sort parameter from the
                // next request.
                orderBy = "CP";
                clearData();
                loadData(true);
                break;
            case R.id.tv_delete:
                delete();
                break;
            case R.id.tv_cancel:
                cancelEdit();
                break;
            default:
                break;
        }
    }

    /**
     * Clears the rows and reloads page 1 with the current filter state.
     */
    public void showUnfinish() {
        clearData();
        loadData(true);
    }

    @Override
    protected void onTvLeftClick() {
        if (edit) {
            cancelEdit();
        }
        if (taskType == TYPE_TASK) {
            saveFilter();
        }
        getActivity().finish();
    }

    @Override
    protected void onTvRightLastClick() {
        super.onTvRightLastClick();
        if (edit) {
            cancelEdit();
        }
        showAddMenus();
    }

    @Override
    protected void onTvRightNextClick() {
        Intent intent = new Intent(getActivity(), FilterActivity.class);
        intent.putExtra("flag", false);
        if (filterItems != null)
            intent.putExtra("data", (ArrayList<FilterItem>) filterItems);
        startActivityForResult(intent, 10002);
    }

    @Override
    protected void onBtnCenterClick() {
        if (taskType == TYPE_TASK) {
            showMenu();
        }
    }

    /**
     * Popup position 0 opens task creation and position 1 opens tag management with the current
     * tags (possibly null) and an empty list.
     */
    private void showAddMenus() {
        rightPopupWindow = PopupWindowFactory.createNormalListPopupWindow(getActivity(), getCommonBar(), getAddMenus());
        rightPopupWindow.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                    long id) {
                switch (position) {
                    case 0:
                        toTaskCreateActivity();
                        break;
                    case 1:
                        TagManagerActivity.toMe(getActivity(), allTags, new ArrayList<>(), Common.Module.SCHEDULED);
                        break;
                    default:
                        break;
                }

                rightPopupWindow.dismiss();
            }
        });
    }

    /**
     * Built once and reused; the entry order must match the positions handled in showAddMenus.
     */
    private List<PopModel> getAddMenus() {
        if (popItems == null) {
            popItems = new ArrayList<PopModel>();
            popItems.add(new PopModel(getResources().getString(R.string.add_tasks), R.mipmap.task_create_white));
            popItems.add(new PopModel(getResources().getString(R.string.tag_manager), R.mipmap.tag));
        }
        return popItems;
    }

    /**
     * Passes the bound item only when itemid is set and the module only when known;
     * REQUEST_CODE_ADD makes a successful create reload the list.
     */
    public void toTaskCreateActivity() {
        Intent intent = new Intent(getActivity(), TaskCreateActivity.class);
        if (itemid != -1) {
            intent.putExtra("itemid", itemid);
            intent.putExtra("itemName", itemName);
        }

        if (module != null) {
            intent.putExtra("module", module);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_CODE_ADD);
    }

    /**
     * Resets the adapter selection, so edit mode always starts with nothing selected; a long press
     * then selects the pressed row.
     */
    public void toEdit() {
        edit = true;
        deleteBar.setVisibility(View.VISIBLE);
        if (taskListAdapter != null) {
            taskListAdapter.setIsEdit(edit);
            taskListAdapter.resetAllSelectedIds();
            taskListAdapter.notifyDataSetChanged();
        }
        if (editListener != null) {
            editListener.beforeEdit();
        }

    }

    /**
     * Hides the delete bar, clears the selection and redraws the rows before telling the listener.
     */
    public void cancelEdit() {
        edit = false;
        deleteBar.setVisibility(View.GONE);
        if (taskListAdapter != null) {
            taskListAdapter.setIsEdit(edit);
            taskListAdapter.resetAllSelectedIds();
            taskListAdapter.notifyDataSetChanged();
        }
        if (editListener != null) {
            editListener.afterCancelEdit();
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.task_list2;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        if (edit) {
            cancelEdit();
        }
        loadData(true);
        if (taskType == TYPE_HOME_PAGE) {
            xlvTask.onRefreshComplete();
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        if (edit) {
            cancelEdit();
        }
        loadData(false);
    }

    @Override
    public void onDismiss() {
        setBackGround(1f);
        ((ImageView) getBtnCenter()).setImageResource(R.mipmap.customer_filter_down_new);
    }

    /**
     * The alpha applies to the whole activity window.
     */
    private void setBackGround(float alpha) {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = alpha;
        getActivity().getWindow().setAttributes(lp);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void sureOnclick(List list) {
        if (list != null) {
            filterItems = list;
            for (int i = 0; i < list.size(); i++) {
                FilterItem filterItem = (FilterItem) list.get(i);
                filterItem.setFtype(Common.CustomItemType.COMBOBOX.getValue());
                List<FilterItemValue> itemValues = filterItem.getSelItemValue();
                switch (i) {
                    case 0:
                        progress.clear();
                        if (itemValues != null) {
                            for (int j = 0; j < itemValues.size(); j++) {
                                FilterItemValue value = itemValues.get(j);
                                // Every selected progress id except 20002 is added; ids must be
                                // integer text, e.g. ids 0 and 2 give progress [0, 2].
                                if (value.getId() == 20002) {
                                    // 无
                                    continue;
                                }
                                progress.add(Integer.parseInt(value.getId().toString()));
                            }
                        }
                        break;
                    case 1:
                        priority.clear();
                        if (itemValues != null && itemValues.size() > 0) {
                            // Only the first selected priority is used, with the +3 offset, e.g.
                            // id 1 becomes priority 4.
                            FilterItemValue value = itemValues.get(0);
                            if (value.getId() == 20002) {
                                // 无
                                break;
                            }
                            priority.add(Integer.parseInt(value.getId().toString()) + 3);
                        }

                        break;
                    case 2:
                        tagId = "";
                        if (itemValues != null && itemValues.size() > 0) {
                            FilterItemValue value = itemValues.get(0);
                            if (value.getId() == 20002) {
                                // 无
                                break;
                            }
                            // The selected option's id is the tag id, e.g. id 42 gives tagId "42".
                            tagId = String.valueOf(itemValues.get(0).getId());
                        }
                        break;
                    default:
                        break;
                }
            }
            clearData();
            loadData(true);
        }
    }

    /**
     * Opens a task with the current user's id as "moduleUserId"; a RESULT_OK return reloads the
     * list through REQUEST_CODE_DETIALS.
     */
    private void toTaskDetail(Long id, String relDynamic) {
        Intent intent = new Intent(getActivity(), TaskDetailActivity.class);
        intent.putExtra("moduleUserId", DataUtils.getUserId());
        intent.putExtra("module", module);
        intent.putExtra("id", id);
        intent.putExtra("relDynamic", relDynamic);
        startActivityForResult(intent, REQUEST_CODE_DETIALS);
    }

    /**
     * Builds the list request: page size 20, the active filters, the bound item or module, and the
     * page number. With refresh false, currentPage 2 and totalPages 5 it asks for page "3". It
     * returns null, after a toast, when no later page exists.
     */
    public Map<String, String> getFieldParams(boolean refresh) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("limit", String.valueOf(20));
        if (viewType != null) {
            paramsMap.put("viewType", String.valueOf(viewType));
        }
        if (!progress.isEmpty()) {
            paramsMap.put("progress", listToString(progress));
        }
        if (!priority.isEmpty()) {
            paramsMap.put("priority", listToString(priority));
        }
        // Only update-time order sends a sort key ("updatedDate" = "UP"); create-time order sends
        // none.
        if ("UP".equals(orderBy)) {
            paramsMap.put("updatedDate", orderBy);
        }

        // For the opportunity module the bound item id goes as "itemidType", for every other
        // module as "itemid".
        if (module != null && module.equals(Module.opportunity.getName()) && itemid != -1) {
            paramsMap.put("itemidType", String.valueOf(itemid));
        } else {
            if (itemid != -1) {
                paramsMap.put("itemid", String.valueOf(itemid));
            }
        }

        if (module != null) {
            paramsMap.put("module", module);
        }

        if (StringUtils.hasLength(tagId)) {
            paramsMap.put("tagId", tagId);
        }

        if (refresh) {
            paramsMap.put("currentPage", String.valueOf(1));
        } else {
            if ((currentPage + 1) > totalPages) {
                showToast(R.string.common_no_more_data);
                return null;
            }
            paramsMap.put("currentPage", String.valueOf(currentPage + 1));
        }

        // A non-empty marketId is sent as "activityId".
        if (!TextUtils.isEmpty(marketId)) {
            paramsMap.put("activityId", marketId);
        }

        return paramsMap;
    }

    /**
     * Same paging and filter rules as getFieldParams, but as name-value pairs and without tagId,
     * activityId or the opportunity case.
     */
    public List<NameValuePair> getParams(boolean refresh) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("limit", String.valueOf(20)));
        if (viewType != null) {
            params.add(new BasicNameValuePair("viewType", String.valueOf(viewType)));
        }
        if (!progress.isEmpty()) {
            params.add(new BasicNameValuePair("progress", listToString(progress)));
        }
        if (!priority.isEmpty()) {
            params.add(new BasicNameValuePair("priority", listToString(priority)));
        }
        if ("UP".equals(orderBy)) {
            params.add(new BasicNameValuePair("updatedDate", orderBy));
        }
        if (itemid != -1) {
            params.add(new BasicNameValuePair("itemid", "" + itemid));
        }
        if (module != null) {
            params.add(new BasicNameValuePair("module", module));
        }
        if (refresh) {
            params.add(new BasicNameValuePair("currentPage", String.valueOf(1)));
        } else {
            if ((currentPage + 1) > totalPages) {
                showToast(R.string.common_no_more_data);
                return null;
            }
            params.add(new BasicNameValuePair("currentPage", String.valueOf(currentPage + 1)));
        }
        return params;
    }

    /**
     * Joins the elements with commas, skipping nulls, e.g. [3, 5] gives "3,5"; a null or empty
     * list gives "".
     */
    public static String listToString(List<?> list) {
        StringBuffer sb = new StringBuffer();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null && list.get(i) != "") {
                    sb.append(list.get(i));
                    if (i < list.size() - 1) {
                        sb.append(",");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * loadData sends its request to this action, so a subclass can list from another endpoint.
     */
    protected int getAction() {
        return R.string.action_task_get_list;
    }

    /**
     * Splits on commas and skips empty pieces and "SEP", e.g. "0,,2" gives [0, 2]; null or empty
     * input returns null, which readFilter guards against, and a non-numeric piece throws
     * NumberFormatException.
     */
    public static List<Integer> stringToList(String listText) {
        List<Integer> list = null;
        if (listText != null && !listText.equals("")) {
            list = new ArrayList<Integer>();
            String text[] = listText.split(",");
            for (String str : text) {
                if (str.equals("SEP") == false && str != null && str.equals("") == false) {
                    list.add(Integer.valueOf(str));
                }
            }
        }
        return list;
    }

    /**
     * Cancels any pending list request so only the newest response updates the rows. On success
     * the page numbers are taken from the result, a refresh replaces tasks, and loading more
     * appends only new ids, e.g. [1, 2, 3] plus page [3, 4] gives [1, 2, 3, 4].
     */
    public void loadData(final boolean refresh) {
        isUpadate = false;
        Map<String, String> paramsMap = getFieldParams(refresh);
        if (paramsMap != null) {
            xlvTask.showLoading(null);

            if (scheduleTasksRequestResult != null) {
                scheduleTasksRequestResult.cancle();
                scheduleTasksRequestResult = null;
            }

            scheduleTasksRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<PageList<ScheduleTask>>>() {
            }.getType(), getAction(), paramsMap, new SubRequestCallback<PageList<ScheduleTask>>() {
                @Override
                public void success(PageList<ScheduleTask> result) {
                    if (result != null) {
                        currentPage = result.getCurrentPage();
                        totalPages = result.getTotalPages();
                        if (refresh) {
                            tasks = result.getTaskList();
                            if (tasks != null && tasks.size() > 0 && taskType == TYPE_TASK) {
                            }
                        } else {
                            List<ScheduleTask> tasksMore = result.getTaskList();
                            if (tasksMore != null && tasksMore.size() > 0) {
                                if (tasks == null) {
                                    tasks = new ArrayList<ScheduleTask>();
                                }
                                ArrayList<Long> tempKey = new ArrayList<Long>();
                                for (ScheduleTask task : tasks) {
                                    tempKey.add(task.getId());
                                }
                                for (ScheduleTask task : tasksMore) {
                                    if (!tempKey.contains(task.getId())) {
                                        tasks.add(task);
                                    }
                                }
                            } else {
                                showToast(R.string.common_no_more_data);
                            }
                        }
                        showData(tasks);
                    }
                    // Runs even when the result is null; ListUtil enables or disables pull-up
                    // loading from the page numbers.
                    xlvTask.onRefreshComplete(true);
                    xlvTask.showEmpty(null);
                    ListUtil.setListCanLoadMore(xlvTask, totalPages, currentPage);

                    if (taskType == TYPE_HOME_PAGE && mHolder != null) {
                        mHolder.onRefreshComplete();
                    }
                }

                @Override
                public void serverFailure(RetrofitError error) {
                    // Rows already shown are kept on failure; only when no page has loaded does
                    // the adapter receive an empty list.
                    if (tasks == null) {
                        showData(new ArrayList<ScheduleTask>());
                    }
                    xlvTask.onRefreshComplete();
                    xlvTask.showError(null);

                    if (taskType == TYPE_HOME_PAGE && mHolder != null) {
                        mHolder.onRefreshComplete();
                    }
                }

                @Override
                public void responseError(int resultCode, String errorMessage) {
                    // Result code 999666 also starts FunctionUpgradeTask with the server message,
                    // then the usual error handling follows.
                    if (resultCode == 999666) {
                        new FunctionUpgradeTask(getActivity(), errorMessage).execute();
                    }
                    if (tasks == null) {
                        showData(new ArrayList<ScheduleTask>());
                    }
                    xlvTask.onRefreshComplete();
                    xlvTask.showError(null);

                    if (taskType == TYPE_HOME_PAGE && mHolder != null) {
                        mHolder.onRefreshComplete();
                    }
                }
            }, true);

            // Runs right after sending, so the holder sees onRefreshing before any callback.
            if (taskType == TYPE_HOME_PAGE && mHolder != null) {
                mHolder.onRefreshing();
            }
        }
    }

    /**
     * Empties the shared list in place and pushes it to the adapter; before the first load it does
     * nothing.
     */
    private void clearData() {
        if (tasks != null) {
            tasks.clear();
            taskListAdapter.refreshData(tasks);
        }
    }

    protected void tipsNoData() {
        showToast(R.string.common_no_data_tips);
    }

    /**
     * Leaves edit mode before the rows are replaced, so no selection survives a reload; the
     * adapter is created only if initData has not done so.
     */
    private void showData(List<ScheduleTask> tasks) {
        if (edit) {
            cancelEdit();
        }
        if (taskListAdapter == null) {
            taskListAdapter = new TaskListAdapter(getActivity(), new MyItemClickListener(), this, module);
        }
        taskListAdapter.refreshData(tasks);
    }

    private void saveOrUpdateLocalData(PageList<ScheduleTask> result) {
        List<ScheduleTask> taskList = result.getTaskList();
        if (taskList != null) {
            for (ScheduleTask task : taskList) {
                task.setUserId(DataUtils.getUserId());
            }
            taskDao.saveOrUpdate(taskList);
        }
        List<Employee> userInfo = result.getUsers();
        if (userInfo != null) {
            for (Employee emp : userInfo) {
                emp.setId(emp.getUserId());
                empDao.saveOrUpdate(emp);
            }
        }
    }

    private void deleteLocalData() {
        List<ScheduleTask> tasks = taskDao.getDataByType(DataUtils.getDbId(), DataUtils.getUserId(), viewType, progress, priority, orderBy);
        taskDao.deleteData(tasks);
    }

    /**
     * Removes each id from the local store for the current user; a null or empty list does
     * nothing.
     */
    private void deleteLocalDataById(List<Long> ids) {
        if (ids == null || ids.size() == 0) {
            return;
        }
        for (Long id : ids) {
            taskDao.deleteDataById(DataUtils.getUserId(), id);
        }
    }

    /**
     * Deletion starts only after the user confirms the dialog.
     */
    private void delete() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
        confirmDialog.setMessageText(getString(R.string.task_delete_confirm));
        confirmDialog.setShowConfirm(new OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                deleteScheduleEventBatch();
            }
        });
        confirmDialog.show();
    }

    /**
     * Shows a toast when nothing is selected; otherwise any pending delete is cancelled and the
     * selected ids are sent in one request. On success the ids are removed locally and from the
     * adapter's rows, and edit mode ends. Failure only dismisses the dialog, leaving the selection
     * in place.
     */
    private void deleteScheduleEventBatch() {
        if (taskListAdapter != null) {
            final ArrayList<Long> ids = (ArrayList<Long>) taskListAdapter.getSelectedIds();
            if (ids == null || ids.size() == 0) {
                showToast(R.string.task_select_for_delete);
            } else {
                if (deleteRequestResult != null) {
                    deleteRequestResult.cancle();
                    deleteRequestResult = null;
                }
                Map<String, Object> paramsMap = new HashMap<String, Object>();
                // The ids go as an array, one "ids[]" field each, so every selected id reaches
                // the request.
                paramsMap.put("ids[]", ids.toArray());

                deleteRequestResult = HttpRequestProxy.getInstance().request(Long.class, R.string.action_task_delete_list, paramsMap, new SubRequestCallback<Long>() {
                    @Override
                    public void success(Long result) {
                        deleteLocalDataById(ids);
                        List<ScheduleTask> taskList = taskListAdapter.getTaskList();
                        // For each id the inner loop removes the first row with that id and stops,
                        // since indices shift after a removal.
                        for (int i = 0; i < (ids == null ? 0 : ids.size()); i++) {
                            for (int j = 0; j < taskList.size(); j++) {
                                if (taskList.get(j).getId().equals(ids.get(i))) {
                                    taskList.remove(j);
                                    break;
                                }
                            }
                        }
                        taskListAdapter.refreshData(taskList);
                        cancelEdit();
                        dismissDialog();
                        // When deletion empties the visible rows, page 1 is fetched again so later
                        // rows still matching the filter appear.
                        if (taskList == null || taskList.size() == 0) {
                            clearData();
                            loadData(true);
                        }
                        showToast(R.string.task_delete_success);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        dismissDialog();
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        dismissDialog();
                    }
                }, true);
            }
        }
    }

    @Override
    protected void onUserIconChange() {
        if (taskListAdapter != null) {
            taskListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (edit) {
                    cancelEdit();
                    handled = true;
                } else {
                    if (taskType == TYPE_TASK) {
                        saveFilter();
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Built once; the order (all, responsible, distributive, participant) must match the positions
     * in showMenu.
     */
    private List<PopModel> getTypes() {
        if (types == null) {
            Resources resources = getResources();
            types = new ArrayList<PopModel>();

            types.add(new PopModel(resources.getString(R.string.task_all_task)));
            types.add(new PopModel(resources.getString(R.string.task_my_responsible)));
            types.add(new PopModel(resources.getString(R.string.task_my_distributive)));
            types.add(new PopModel(resources.getString(R.string.task_my_participant)));

        }
        return types;
    }

    /**
     * Flips the centre arrow up (onDismiss flips it back) and shows the view-type list. Picking
     * the current type returns without reloading; another choice updates the title and viewType
     * and reloads, e.g. position 2 sets viewType 1.
     */
    private void showMenu() {
        ((ImageView) getBtnCenter()).setImageResource(R.mipmap.customer_filter_up_new);
        popupWindow = PopupWindowFactory.createCenterListPopupWindow(getActivity(), getCommonBar(), getTypes(), getTopbarTitle().getText().toString());

        popupWindow.setOnDismissListener(this);
        popupWindow.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popupWindow.dismiss();
                TextView topbarTitle = getTopbarTitle();
                switch (position) {
                    case 0:
                        if (viewType != null && viewType == TYPE_ALL) return;
                        topbarTitle.setText(R.string.task_all_task);
                        viewType = TYPE_ALL;
                        break;
                    case 1:
                        if (viewType != null && viewType == TYPE_MY_RESPONSIBLE) return;
                        topbarTitle.setText(R.string.task_my_responsible);
                        viewType = TYPE_MY_RESPONSIBLE;
                        break;
                    case 2:
                        if (viewType != null && viewType == TYPE_MY_DISTRIBUTIVE) return;
                        topbarTitle.setText(R.string.task_my_distributive);
                        viewType = TYPE_MY_DISTRIBUTIVE;
                        break;
                    case 3:
                        if (viewType != null && viewType == TYPE_MY_PARTICIPANT) return;
                        topbarTitle.setText(R.string.task_my_participant);
                        viewType = TYPE_MY_PARTICIPANT;
                        break;
                }
                clearData();
                loadData(true);
            }
        });
    }

    @Override
    public void onStop() {
        if (deleteRequestResult != null) {
            deleteRequestResult.cancle();
            deleteRequestResult = null;
        }      
        if(scheduleTasksRequestResult != null) {
        	scheduleTasksRequestResult.cancle();
        	scheduleTasksRequestResult = null;
        }
        super.onStop();
    }

    /**
     * position indexes the adapter's task list directly. In edit mode a tap toggles selection, and
     * removing the last selected id leaves edit mode; outside edit mode the task's detail screen
     * opens.
     */
    class MyItemClickListener implements ItemClickListener {
        @Override
        public void onItemClick(View contentView, Object data, int position) {
            ScheduleTask task = taskListAdapter.getTaskList().get(position);
            if (edit) {
                if (!taskListAdapter.getSelectedIds().contains(task.getId())) {
                    taskListAdapter.setSelectedId(task.getId());
                    taskListAdapter.notifyDataSetChanged();
                } else {
                    taskListAdapter.getSelectedIds().remove(task.getId());
                    taskListAdapter.notifyDataSetChanged();
                    if (taskListAdapter.getSelectedIds().size() == 0) {
                        cancelEdit();
                    }
                }

            } else {
                toTaskDetail(task.getId(), task.getRelDynamic());
            }
        }

        @Override
        public void onItemLongClick(View contentView, Object data, int position) {
            ScheduleTask task = taskListAdapter.getTaskList().get(position);
            if (taskListAdapter != null && taskListAdapter.getIsRequesting()) {
                showToast(R.string.task_on_change_state);
            } else {
                if (!edit) {
                    toEdit();
                }
                if (!taskListAdapter.getSelectedIds().contains(task.getId())) {
                    taskListAdapter.setSelectedId(task.getId());
                    taskListAdapter.notifyDataSetChanged();
                } else {
                    taskListAdapter.getSelectedIds().remove(task.getId());
                    if (taskListAdapter.getSelectedIds().size() == 0) {
                        cancelEdit();
                    } else {
                        taskListAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    class LoadLocalData extends AsyncTask<String, String, List<ScheduleTask>> {

        @Override
        protected List<ScheduleTask> doInBackground(String... params) {
            List<ScheduleTask> taskList;
            if (itemid != -1) {
                taskList = taskDao.getDataByItemId(DataUtils.getUserId(), itemid);
            } else {
                taskList = taskDao.getDataByType(DataUtils.getDbId(), DataUtils.getUserId(), viewType, progress, priority, orderBy);
            }
            return taskList;
        }

        @Override
        protected void onPostExecute(List<ScheduleTask> result) {
            if (result != null && result.size() > 0) {
                tasks = result;
                currentPage = getLocalPageCount(result);
                totalPages = currentPage + 1;
                showData(result);
                xlvTask.setMode(Mode.PULL_FROM_START);
            } else {
                clearData();
                loadData(true);
            }
        }
    }

    @Override
    public void adjustScroll(int scrollHeight) {
        if (0 == scrollHeight) {
            xlvTask.postDelayed(new Runnable() {
                public void run() {
                    ListView listView = xlvTask.getRefreshableView();
                    listView.setSelection(0);
                }
            }, 10);
        }
    }

    @Override
    public void setFragmentPosition(int position) {
        fragmentPosition = position;
    }

    @Override
    public int getFragmentPosition() {
        return fragmentPosition;
    }

    @Override
    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
        // Must be set before setListHeader, which reads the header height from it without a null
        // check.
        mHolder = scrollTabHolder;
    }

    @Override
    public void setListHeader() {
        View placeHolderView = new LinearLayout(getActivity());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (mHolder.getHeaderHeight() + getResources().getDimension(R.dimen.space_right_left_size)));
        placeHolderView.setLayoutParams(params);
        ListView listView = xlvTask.getRefreshableView();
        listView.addHeaderView(placeHolderView);
    }

    @Override
    public int getFirstVisiblePosition() {
        return xlvTask.getRefreshableView().getFirstVisiblePosition();
    }

    /**
     * Asks for one reload of page 1 at the next onResume.
     */
    public void setUpadate(boolean isUpadate) {
        this.isUpadate = isUpadate;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isUpadate) {
            clearData();
            loadData(true);
            isUpadate = false;
        }
    }

}
