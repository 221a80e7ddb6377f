/*
 * Shows a pull-to-refresh list of Dynamic items whose source, request parameters, cache partition
 * and screen features all depend on mDynamicType, and plays call-record audio attached to those
 * items. loadLocalData fills the list from the local cache, and loadData fetches from the server
 * using getLoadDataParams. The server result is merged by doRefreshResult or doMoreResult, written
 * back by saveData and drawn by showData. The shared mDatas and mUsers collections are changed on
 * AsyncTask worker threads and read on the UI thread, and the views cached by findView must exist
 * before refreshFragment runs. EventBus notification-count events drive an unread header and a
 * short-lived toast, and RecordPlayer callbacks from the bound RecordPlayService update each
 * item's play status and progress.
 */
package com.elvania.crm.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.githang.viewpagerindicator.IconTabPageIndicator;
import com.githang.viewpagerindicator.IndicatorUpdateListener;
import com.google.gson.reflect.TypeToken;
import com.netease.event.CustomNotificationChangeEvent;
import com.netease.helper.CustomNotificationDaoImpl;
import com.netease.helper.IMManager;
import com.netease.notification.CustomNotification;
import com.netease.notification.NotificationCountInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.dynamic.DynamicCreateActivity;
import com.elvania.crm.activity.dynamic.UserDynamicActivity;
import com.elvania.crm.activity.im.DynamicNotificationActivity;
import com.elvania.crm.adapter.dynamic.DynamicAdapter;
import com.elvania.crm.commview.scrollable.CanScrollVerticallyDelegate;
import com.elvania.crm.commview.scrollable.OnFlingOverListener;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.call.CallRecordActionValue;
import com.elvania.crm.data.model.call.CallRecordDetail;
import com.elvania.crm.data.model.dynamic.DeleteSetting;
import com.elvania.crm.data.model.dynamic.Dynamic;
import com.elvania.crm.listener.customer.IHomePageMenuListener;
import com.elvania.crm.listener.pagescroll.IScrollList;
import com.elvania.crm.listener.pagescroll.ScrollTabHolder;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.retrofit2.apiwrapper.DynamicApiWrapper;
import com.elvania.crm.service.RecordPlayService;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.task.DownloadTask;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.NotificationUtils;
import com.elvania.crm.util.RecordPlayer;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.dynamic.DynamicUtil;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.media.MediaPlayerDialog;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import de.greenrobot.event.EventBus;

import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func2;
import rx.subscriptions.CompositeSubscription;

public class DynamicFragment extends CommonFragment implements PullToRefreshBase.OnRefreshListener2<ListView>,
        View.OnClickListener, IScrollList, RecordPlayer.PlayerListener, MediaPlayerDialog.OnDismissListener,
        CanScrollVerticallyDelegate, OnFlingOverListener {

    public static final String TAG = "DynamicFragment.tag";

    private Logger logger = LoggerFactory.getLogger(DynamicFragment.class);
    private View commonTopBar;
    private PullToRefreshListView mList;
    private View headerView;
    private View dynamicHeader;
    private TextView dynamicUnRead;

    private View addLayout;
    private View addEt;
    private TextView toast;
    /**
     * Volatile because getLoadDataParams reads it inside doInBackground while setters and
     * refreshFragment write it on the UI thread. It defaults to 9 until a bundle supplies another
     * value.
     */
    volatile int mDynamicType = 9;
    /**
     * Synchronized because both load tasks clear and refill it on worker threads while the UI
     * thread sorts it and passes it to the adapter in showData.
     */
    List<Dynamic> mDatas = Collections.synchronizedList(new ArrayList<Dynamic>());

    /**
     * Employees referenced by the loaded items: the page's users plus every approver. It is handed
     * to the adapter on each showData and scanned by checkEmps.
     */
    Set<Employee> mUsers = Collections.synchronizedSet(new HashSet<Employee>());

    private DynamicAdapter adapter;

    /**
     * Context id whose meaning depends on the type, as getLoadDataParams shows. It is sent as
     * topicId for type 8, userId for 17, userGroupId for 12, depId for 14 and id for 18 to 20 and
     * 25 to 27.
     */
    private Long id = null;
    /**
     * Sent as the "ids" parameter for types 13 and 16 and passed to the local cache queries.
     */
    private String relDynamic;
    private String name;
    /**
     * Read from the bundle in refreshFragment, where true forces a server load. The isRefresh
     * parameter of loadData and getLoadDataParams shadows this field.
     */
    private boolean isRefresh = false;
    private boolean isFocus;
    private CustomNotificationDaoImpl systemAlertDao;

    /**
     * The fields from here to endDate, together with staticsStyle, depIds, deptId and departCode,
     * are filled only for type 24. They are sent unchanged, null included, as that type's request
     * parameters.
     */
    private String itemTypeId;
    private String createByIds;
    private String countModules;
    private List<Object> modules = new ArrayList<Object>();
    private String dateStatus;
    private String startDate;
    private String endDate;
    private PrefercesService preferces;
    /**
     * Alert count taken when the unread header is clicked. When the alert screen returns
     * RESULT_OK, a positive count makes onActivityResult reload from the server instead of from
     * the cache.
     */
    private int atNewMsgCount = 0;
    private ScrollTabHolder mHolder;
    /**
     * Page position passed to the ScrollTabHolder with every scroll callback, so the holder can
     * tell which page scrolled.
     */
    private int fragmentId;
    private DeleteSetting deleteSetting;// 删除设置

    private ImageView ivMenu;
    private int headHight = 0;
    private View tipViewLayout;
    private boolean autoRefresh = true;

    private int groupTypeId;
    /**
     * When true, both load tasks show a blocking dialog. The pull gestures clear it, so manual
     * refreshes rely on the list's own indicators.
     */
    private boolean isShowDialog;
    private String staticsStyle;
    private String depIds;
    private String deptId;
    private String departCode;
    /**
     * At most one download, local load, remote load and audio-URL request is kept at a time.
     * Starting a new one cancels the one held here, and onDestroy cancels whatever is still held.
     */
    private DownloadTask downloadTask;
    private AsyncTask<Void, Void, Integer> localDataTask;
    private AsyncTask<Void, Void, PageList<Dynamic>> remoteDataTask;
    private RequestResult<CallRecordActionValue> voiceUrlRequestResult;
    private IndicatorUpdateListener indicatorUpdateListener;
    /**
     * Holds the delete-setting request subscriptions so onDestroy can cancel them. It is created
     * in onActivityCreated, so loadDeleteSetting must not run before that.
     */
    protected CompositeSubscription mCompositeSubscription;

    private UserDynamicActivity.ScrollHeaderView scrollHeaderView;

    private MediaPlayerDialog mediaPlayerDialog;
    private RecordPlayService mPlayService;
    private RecordPlayer recordPlayer;

    /**
     * Attached to the inner ListView only for type 17 in refreshFragment.
     */
    private AbsListView.OnScrollListener listener;

    public void setScrollListener(AbsListView.OnScrollListener listener) {
        this.listener = listener;
    }

    public static DynamicFragment newInstance() {
        DynamicFragment fragment = new DynamicFragment();
        return fragment;
    }

    /**
     * Added as a list header by refreshFragment for type 17, so it must be set before that call.
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    /**
     * Shown or hidden by setNotDateTip for type 17 depending on whether the adapter has items.
     */
    public void setTipView(View tipView) {
        this.tipViewLayout = tipView;
    }

    /**
     * Forwarded to the list inside findView, so it must be set before the view is built.
     */
    public void setScrollHeaderListener(UserDynamicActivity.ScrollHeaderView scrollHeaderView) {
        this.scrollHeaderView = scrollHeaderView;
    }

    /**
     * refreshFragment overwrites this whenever it gets a bundle; a bundle without "mDynamicType"
     * sets the type to 0.
     */
    public void setmDynamicType(int mDynamicType) {
        this.mDynamicType = mDynamicType;
    }

    public void setIsFocus(boolean isFocus) {
        this.isFocus = isFocus;
    }

    public DeleteSetting getDeleteSetting() {
        return deleteSetting;
    }


    public void setDeleteSetting(DeleteSetting deleteSetting) {
        this.deleteSetting = deleteSetting;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // EventBus rejects registering the same subscriber twice, so the check keeps a repeated
        // call from failing.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

        // Must exist before loadDeleteSetting, which adds its subscription to it.
        mCompositeSubscription = new CompositeSubscription();

        loadDeleteSetting(new DeleteSettingSubscriber());

        try {
            preferces = MainApplication.getInstance().getPreferces();
            systemAlertDao = (CustomNotificationDaoImpl) DBHelper.getInstance().getDao(CustomNotification.class);
            if (getActivity() instanceof IndicatorUpdateListener) {
                indicatorUpdateListener = (IndicatorUpdateListener) getActivity();
            }
            Bundle bundle = getArguments();
            if (null != bundle){
                // Marks the first display so refreshFragment shows the cache first, unless the
                // type or isRefresh forces a server load.
                bundle.putBoolean("isInit", true);
            }
            refreshFragment(bundle);
            // Record types get a placeholder header sized to the ScrollTabHolder's header;
            // setListHeader does nothing while mHolder is null.
            if (DynamicUtil.isRecordType(mDynamicType)) {
                setListHeader();
            }

        } catch (SQLException e) {
        }
        // Asks for the unread counts of dynamic notifications; the answer comes back as a COUNT
        // event handled by onEventMainThread.
        IMManager.getBusinessNotificationCount(IMManager.getDynamicNotificationType());
    }

    /**
     * Fetches the delete setting and delivers it to the given subscriber. A failure is retried
     * only when it is a SocketTimeoutException and the retry predicate's count is below 5; any
     * other error goes straight to the subscriber's onError.
     */
    public void loadDeleteSetting(Subscriber<DeleteSetting> deleteSettingSubscriber) {
        if (mCompositeSubscription != null && mCompositeSubscription.isUnsubscribed()) {
            mCompositeSubscription.unsubscribe();
        }
        Subscription subscription = DynamicApiWrapper.getInstance().loadOrSetDelete(null, null)
                .retry(new Func2<Integer, Throwable, Boolean>() {
                    @Override public Boolean call(Integer count, Throwable throwable) {
                        return (throwable instanceof SocketTimeoutException) && (count < 5)
                                ? Boolean.TRUE
                                : Boolean.FALSE;
                    }
                })
                .subscribe(deleteSettingSubscriber);
        // Adding the subscription lets onDestroy or a later unsubscribe cancel an in-flight
        // request.
        mCompositeSubscription.add(subscription);
    }

    /**
     * EventBus calls this on the main thread because of the method name. DELETE and RECIEVE events
     * re-query the unread count, and COUNT events redraw the header and indicator.
     */
    public void onEventMainThread(CustomNotificationChangeEvent event) {
        switch (event.getEvent()) {
            case DELETE:

                // List.equals compares element by element in order, so this matches only an event
                // whose types are exactly the single alter_dynamic entry.
                ArrayList<String> types = new ArrayList<>();
                types.add(CustomNotification.Type.alter_dynamic.name());
                if (event.getTypes().equals(IMManager.getDynamicNotificationType()) || event.getTypes().equals(types))
                    IMManager.getBusinessNotificationCount(IMManager.getDynamicNotificationType());

                break;

            case COUNT:
                if (event.getTypes().equals(IMManager.getDynamicNotificationType()))
                    updateAlertUnread(event.getCountList());
                break;


            case RECIEVE:
                if (IMManager.isDynamicNotification(event.getnotificaton().getType()))
                    IMManager.getBusinessNotificationCount(IMManager.getDynamicNotificationType());
                break;
            default:
                break;
        }
    }

    /**
     * A drag on the indicator tab at index 1 marks all dynamic notifications as read; other
     * indices are ignored.
     */
    public void onEventMainThread(IconTabPageIndicator.DragEvent dragEvent) {
        switch (dragEvent.getIndex()) {
            case 1:
                IMManager.readNotification(IMManager.getDynamicNotificationType());
                break;
            default:
                break;
        }
    }


    @Override protected List<String> getActionsLocal() {
        // Broadcast actions this fragment listens to. onBroadcastReceive compares against the same
        // literals, so a change here must be made there too and must match the strings the senders
        // use.
        List<String> actions = new ArrayList<>();
        actions.add("com.elvania.crm.BASE_DATA_UPDATE");
        actions.add("ccom.elvania.crm.DYNAMIC_DATA_REFRESH");
        actions.add("ccom.elvania.crm.DYNAMIC_ADD");
        actions.add("ccom.elvania.crm.COMMENT_DATA_REFRESH");
        actions.add("com.elvania.crm.UPLOAD_CONTACTS_ICON");
        return actions;
    }

    @Override protected void onBroadcastReceive(final String action, final Bundle data) {

        if ("com.elvania.crm.BASE_DATA_UPDATE".equals(action)) {
            loadLocalData();
        } else if ("ccom.elvania.crm.DYNAMIC_DATA_REFRESH".equals(action)) {
            if (data != null) {
                // A missing type gives -1, which matches any list. Item type "66" and types 25 and
                // 26 always reload from the server, and type 7 never reloads from the cache here.
                int dynamicType = data.getInt("mDynamicType", -1);
                String mItemTypeId = data.getString("mItemTypeId");
                if ("66".equals(mItemTypeId) || mDynamicType == 25 || mDynamicType == 26) {
                    loadData(true);
                } else {
                    if (dynamicType == -1 || mDynamicType == dynamicType) {
                        if (mDynamicType != 7)
                            loadLocalData();
                    }
                }
            }
        } else if ("ccom.elvania.crm.DYNAMIC_ADD".equals(action)) {
            //发布成功就更新界面
            if (data != null) {
                Dynamic dynamic = (Dynamic) data.getSerializable("dynamic");
                // The -100 default keeps a broadcast without a type from matching this list.
                int dynamicType = data.getInt("Send_Dynamic_Type", -100);
                if (dynamicType == mDynamicType) {
                    // The top bar title stands in for the department filter. A dynamic whose
                    // getDepName equals the title is accepted even when its type is not in the
                    // listed set.
                    String topBarName = getTopbarTitle().getText().toString();
                    //判断是否是同部门或是全部界面
                    if ((dynamic != null) && (mDynamicType == 9 || mDynamicType == 8 || mDynamicType == 18 || mDynamicType == 19 || mDynamicType == 25 || mDynamicType == 27 || topBarName.equals(dynamic.getDepName())) && adapter != null) {
                        adapter.addFirstData(dynamic);
                    }
                }
            }
        } else if ("ccom.elvania.crm.COMMENT_DATA_REFRESH".equals(action)) {
            loadLocalData();
        } else if ("com.elvania.crm.UPLOAD_CONTACTS_ICON".equals(action)) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    public void refreshFragment(Bundle bundle) {

        if (null != bundle) {
            relDynamic = bundle.getString("relDynamic");
            mDynamicType = bundle.getInt("mDynamicType");
            id = bundle.getLong("id");
            name = bundle.getString("name");
            groupTypeId = bundle.getInt("mGroupTypeId", Common.ItemTypeEnum.Dynamic.getValue());
            isRefresh = bundle.getBoolean("isRefresh");
            isShowDialog = bundle.getBoolean("isShowDialog", false);
            isFocus = bundle.getBoolean("isFocus");
            // Defaults to the signed-in user; record types send it as CONSTANT_OWNERID.
            employeeId = bundle.getLong("employeeId", DataUtils.getUserId());
            //用于统计跳转的界面所需要的参数
            if (mDynamicType == 24) {
                staticsStyle = bundle.getString("staticsStyle");
                depIds = bundle.getString("depIds");
                deptId = bundle.getString("deptId");
                departCode = bundle.getString("departCode");
                itemTypeId = bundle.getString("itemTypeIds");
                createByIds = bundle.getString("createByIds");
                countModules = bundle.getString("modules");
                dateStatus = bundle.getString("dateStatus");
                startDate = bundle.getString("startDate");
                endDate = bundle.getString("endDate");
            }
            // Passing false keeps the empty view from flashing while the new data is still
            // loading.
            mDatas.clear();
            showData(mDatas, false);

            if (mDynamicType == 17) {
                mList.getRefreshableView().addHeaderView(headerView);
                mList.getRefreshableView().setOnScrollListener(listener);
            } else if (DynamicUtil.isRecordType(mDynamicType)) {
                addLayout.setVisibility(View.VISIBLE);
                if (mDynamicType == 18) {
                    ivMenu.setVisibility(View.VISIBLE);
                }
            }
            // Each refresh marks the alter_dynamic notifications as read.
            readNewDynamic();

            // 没有EmptyView时再加上
            if (mDynamicType == 17 || mDynamicType == 18 || mDynamicType == 19 || mDynamicType == 20 || mDynamicType == 25 || mDynamicType == 27) {
                //这些类型无空界面
            } else {
                // The empty view is created only once; its error view retries with a server
                // refresh.
                if (mList != null && mList.getEmptyView() == null) {
                    mList.setDefaultEmptyView();
                    mList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
                        @Override
                        public void onErrorViewClick(BaseEmptyView emptyView) {
                            loadData(true);
                        }
                    });
                }
            }

            // These types, or an explicit isRefresh, always go to the server. Otherwise only the
            // first display uses the cache, and later refreshFragment calls without isInit go to
            // the server.
            if (mDynamicType == 13 || isRefresh ||
                    mDynamicType == 24 || mDynamicType == 25 || mDynamicType == 26 || mDynamicType == 27) {
                loadData(true);
            } else {
                if (bundle.getBoolean("isInit")) {
                    loadLocalData();
                } else {
                    loadData(true);
                }
            }
        }
    }

    private void readNewDynamic() {
        ArrayList<String> types = new ArrayList<>();
        types.add(CustomNotification.Type.alter_dynamic.name());
        IMManager.readNotification(types);
    }

    public void setCommonTopBarVisible(int visibility) {
        commonTopBar.setVisibility(visibility);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results act. Returning from a detail screen re-reads the cached list, and
        // returning from the alert screen uses atNewMsgCount to choose between the server and the
        // cache.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RequestCode.DYNAMIC_DETAIL:
                    loadLocalData();
                    break;

                case RequestCode.DYNAMIC_ALERT:
                    if (null != modules) {
                    }

                    if (atNewMsgCount > 0) {
                        loadData(true);
                    } else {
                        loadLocalData();
                    }
                    break;
            }
        }
    }

    /**
     * Caches the views used throughout the fragment. The transparent cache colour hint keeps the
     * list from drawing a solid background while scrolling.
     */
    @Override protected void findView(View contentView) {
        super.findView(contentView);
        commonTopBar = contentView.findViewById(R.id.top_bar);
        mList = (PullToRefreshListView) contentView.findViewById(R.id.dynamic_list);
        mList.getRefreshableView().setCacheColorHint(0);
        // Image loading keeps running during a normal scroll and pauses only during a fling.
        mList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        mList.setScrollHeaderListener(scrollHeaderView);
        mList.setSelected(true);
        // Inflated once and reused; updateAlertUnread adds it as a list header or removes it as
        // the unread count changes.
        dynamicHeader = View.inflate(getActivity(), R.layout.dynamic_header, null);
        dynamicUnRead = (TextView) dynamicHeader.findViewById(R.id.dynamic_unread);
        addLayout = contentView.findViewById(R.id.dynamic_add);
        ivMenu = (ImageView) contentView.findViewById(R.id.dynamic_menu);
        addEt = contentView.findViewById(R.id.et_search);
        toast = (TextView) contentView.findViewById(R.id.dynamic_toast);
    }

    /**
     * The add entry logs an analytics event chosen by groupTypeId before opening the create
     * screen. The scroll and header-scroll callbacks are passed on to mHolder with this page's
     * position.
     */
    @Override protected void setListener() {
        super.setListener();
        mList.setOnRefreshListener(this);
        dynamicUnRead.setOnClickListener(this);
        addEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (Common.ItemTypeEnum.Customer.getValue() == groupTypeId) {
                    MobclickAgent.onEvent(getActivity(), "s_I_also_say_something");
                } else if (Common.ItemTypeEnum.Contact.getValue() == groupTypeId) {
                    MobclickAgent.onEvent(getActivity(), "w_I_want_to_say_something");
                } else if (Common.ItemTypeEnum.Opportunity.getValue() == groupTypeId) {
                    MobclickAgent.onEvent(getActivity(), "ab_I_also_say_something");
                } else if (Common.ItemTypeEnum.Contract.getValue() == groupTypeId) {
                    MobclickAgent.onEvent(getActivity(), "af_I_also_say_something...");
                } else {
                    MobclickAgent.onEvent(getActivity(), "n_I_also_say_something");
                }
                toDynamicCreateActivity();
            }
        });

        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (getActivity() instanceof IHomePageMenuListener) {
                    ((IHomePageMenuListener) getActivity()).onMenuShouldShow();
                }
            }
        });

        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mHolder != null) {
                    mHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, getFragmentPosition());
                }
            }
        });
        mList.setOnHeaderScrollListener(new PullToRefreshListView.OnHeaderScrollListener() {
            @Override
            public void onHeaderScroll(boolean isRefreashing, boolean isTop, int value) {
                // The header scroll is forwarded only when the list is at the top.
                if (mHolder != null && isTop) {
                    mHolder.onHeaderScroll(isRefreashing, value, getFragmentPosition());
                }

            }
        });
    }

    /**
     * Pairs with unBindPlayerService in onStop, so the player callbacks exist only while the
     * fragment is started.
     */
    @Override public void onStart() {
        super.onStart();
        bindPlayerService();
    }

    @Override
    public void onDestroy() {
        // Cancels every task and subscription this fragment started and releases the player, so no
        // callback touches views after destruction.
        EventBus.getDefault().unregister(this);
        if (localDataTask != null) {
            localDataTask.cancel(true);
            localDataTask = null;
        }
        if (remoteDataTask != null) {
            remoteDataTask.cancel(true);
            remoteDataTask = null;
        }
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
        if (recordPlayer != null) {
            recordPlayer.release();
            recordPlayer = null;
        }

        if (mCompositeSubscription != null && !mCompositeSubscription.isUnsubscribed()) {
            mCompositeSubscription.unsubscribe();
        }
        indicatorUpdateListener = null;
        super.onDestroy();
    }

    /**
     * Replaces the list with the cached items for the current type. The background step clears
     * mDatas and refills it from DynamicUtil, and returns 1 when anything was found or 3 when
     * nothing was found or an exception was thrown. The values match MSG_LOAD_LOACAL_DATA_SUCCESS
     * and MSG_LOAD_LOACAL_DATA_FAILED.
     */
    public void loadLocalData() {
        if (localDataTask != null) {
            localDataTask.cancel(true);
            localDataTask = null;
        }

        localDataTask = new AsyncTask<Void, Void, Integer>() {
            @Override protected void onPreExecute() {
                super.onPreExecute();
                mList.showLoading(null);
                if (isShowDialog) {
                    Utils.showDialog(getActivity());
                }
            }

            @Override protected Integer doInBackground(Void... params) {
                try {
                    mDatas.clear();
                    List<Dynamic> dynamics = DynamicUtil.getLocalDynamics(mDynamicType, relDynamic, id);
                    if (dynamics != null && dynamics.size() > 0) {
                        mDatas.addAll(dynamics);
                    }
                } catch (Exception e) {
                    logger.error("Exception:" + Utils.getStackTrace(e));
                }
                return mDatas.size() > 0 ? 1 : 3;
            }

            @Override protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                switch (result) {
                    case 1:
                        //结束刷新状态
                        mList.onRefreshComplete();
                        if (DynamicUtil.isRecordType(mDynamicType)
                                && mHolder != null) {
                            mHolder.onRefreshComplete();
                        }
                        if (mDynamicType != 16) {
                            mList.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                        // Mode BOTH enables load-more after a cache load for all types except 16;
                        // showData then sorts and draws the list.
                        showData(mDatas);
                        Utils.dismissDialog();
                        //类型18即使缓存有数据也要再从服务器刷新
                        if (18 == mDynamicType) {
                            loadData(true);
                        }
                        break;
                    case 3:
                        Utils.dismissDialog();
                        //本地数据加载失败，直接请求远程的数据
                        loadData(true);
                        break;
                    default:
                        break;
                }

            }

            // Clears the field only if it still points at this task, so a newer task started after
            // the cancel keeps its reference.
            @Override protected void onCancelled() {
                super.onCancelled();
                if (localDataTask == this) {
                    localDataTask = null;
                }
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Builds the request map for the current type. It locks the fragment, the same monitor used by
     * doRefreshResult, doMoreResult and checkEmps. When loading more, lastIndex comes from the
     * last item in mDatas, which showData has sorted newest first, so it marks the oldest item.
     * For example, if that item has index 42 the map gets lastIndex=42 plus the type's own keys,
     * such as type=0 for types 3, 5 and 9.
     */
    private synchronized Map<String, String> getLoadDataParams(boolean isRefresh) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        if (!isRefresh) {
            if (mDatas.size() > 0) {
                Dynamic dynamic = mDatas.get(mDatas.size() - 1);
                if (dynamic != null && dynamic.getIndex() != null) {
                    paramsMap.put("lastIndex", dynamic.getIndex().toString());
                }
            }

        }
        switch (mDynamicType) {
            case 0:
                paramsMap.put("type", "2");
                break;
            case 1:
                paramsMap.put("depId", "10000");
                break;
            case 3:
            case 5:
            case 9:
                paramsMap.put("type", "0");
                break;
            case 4:
            case 6:
            case 11:
                paramsMap.put("type", "1");
                break;
            case 8:
                //主题动态
                if (null != id) {
                    paramsMap.put("topicId", String.valueOf(id));
                }
                break;
            case 10:
                paramsMap.put("userId", String.valueOf(DataUtils.getUserId()));
                break;
            case 12:
                if (null != id) {
                    paramsMap.put("userGroupId", String.valueOf(id));
                }
                break;
            case 13:
            case 16:
                paramsMap.put("ids", relDynamic);
                break;
            case 14:
                if (null != id) {
                    paramsMap.put("depId", String.valueOf(id));
                }
                break;
            case 17:
                //名片的动态
                if (null != id) {
                    paramsMap.put("userId", String.valueOf(id));
                }
                break;
            case 18:
            case 19:
            case 20:
            case 25:
            case 26:
            case 27:
                if (null != id) {
                    paramsMap.put("id", String.valueOf(id));
                }
                paramsMap.put("CONSTANT_OWNERID", "" + employeeId);
                break;
            case 24:
                paramsMap.put("itemTypeIds", itemTypeId);
                paramsMap.put("createByIds", createByIds);
                paramsMap.put("modules", countModules);
                paramsMap.put("dateStatus", dateStatus);
                paramsMap.put("startDate", startDate);
                paramsMap.put("endDate", endDate);
                paramsMap.put("staticsStyle", staticsStyle);
                paramsMap.put("depIds", depIds);
                paramsMap.put("deptId", deptId);
                paramsMap.put("departCode", departCode);
                break;
            default:
                break;
        }
        return paramsMap;
    }

    /**
     * Fetches a page from the server, merging either as a full refresh or as a load-more. The
     * request runs synchronously inside doInBackground, and the merge changes mDatas and mUsers on
     * the worker thread. onPostExecute then draws the list, or shows the error view when no page
     * came back.
     */
    public void loadData(final boolean isRefresh) {
        autoRefresh = false;
        if (remoteDataTask != null) {
            remoteDataTask.cancel(true);
            remoteDataTask = null;
        }

        remoteDataTask = new AsyncTask<Void, Void, PageList<Dynamic>>() {
            RequestResult<PageList<Dynamic>> remoteDataRequestResult;
            private int mResultCode;
            private String mErrorMsg;

            @Override protected void onPreExecute() {
                super.onPreExecute();
                if (isShowDialog) {
                    Utils.showDialog(getActivity());
                }

                if (isRefresh && mHolder != null && DynamicUtil.isRecordType(mDynamicType)) {
                    mHolder.onRefreshing();
                }
            }

            @Override protected PageList<Dynamic> doInBackground(Void... params) {
                PageList<Dynamic> resultList = null;
                if (remoteDataRequestResult != null) {
                    remoteDataRequestResult = null;
                }
                // The action is chosen by type and the parameters come from getLoadDataParams, so
                // both change together with mDynamicType.
                remoteDataRequestResult = HttpRequestProxy.getInstance().request(
                        new TypeToken<Result<PageList<Dynamic>>>() {
                        }.getType(), DynamicUtil.getLoadDataAction(mDynamicType), getLoadDataParams(isRefresh), null, true);

                try {
                    if (null != remoteDataRequestResult) {
                        resultList = remoteDataRequestResult.getResultData();
                        if (resultList != null) {
                            if (isRefresh) {
                                doRefreshResult(resultList);
                            } else {
                                doMoreResult(resultList);
                            }

                            // Runs after the merge so the approvers just added to mUsers are
                            // included.
                            checkEmps(mUsers);
                        }
                    }
                } catch (Exception e) {
                    logger.error(e.getStackTrace().toString());
                }
                return resultList;
            }

            @Override protected void onPostExecute(PageList<Dynamic> dynamicPageList) {
                super.onPostExecute(dynamicPageList);
                if (null == dynamicPageList) {
                    mList.onRefreshComplete();
                    if (isRefresh && mHolder != null && DynamicUtil.isRecordType(mDynamicType)) {
                        mHolder.onRefreshComplete();
                    }
                    mList.showError(null);
                } else {
                    // Depends on the server's hasMore flag: 1 keeps both pull directions, and
                    // anything else allows only pull-down, which stops further load-more requests.
                    // Type 16 keeps whatever mode it already had.
                    mList.onRefreshComplete(true);
                    if (isRefresh && mHolder != null && DynamicUtil.isRecordType(mDynamicType)) {
                        mHolder.onRefreshComplete();
                    }

                    if (mDynamicType != 16) {
                        if (dynamicPageList.getHasMore() == 1) {
                            mList.setMode(PullToRefreshBase.Mode.BOTH);
                        } else {
                            mList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    }


                    showData(mDatas);
                }
                Utils.dismissDialog();

                // 列表为空时显示提示界面
                setNotDateTip();
            }

            @Override protected void onCancelled() {
                super.onCancelled();
                if (remoteDataRequestResult != null) {
                    remoteDataRequestResult = null;
                }
                if (remoteDataTask == this) {
                    remoteDataTask = null;
                }
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Replaces the list with the server's first page. Locally failed dynamics go in first so they
     * stay visible. Then the cached partition for this type is deleted, the server items are
     * added, and their approvers join mUsers. The refresh time stored here is what updateData
     * compares against. saveData receives the whole mDatas, failed items included.
     */
    private synchronized void doRefreshResult(PageList<Dynamic> result) {
        mUsers.clear();
        mUsers.addAll(result.getUsers());
        mDatas.clear();
        List<Dynamic> failedDynamics = DynamicUtil.getFailedDynamics(mDynamicType, relDynamic, id);
        if (failedDynamics != null && failedDynamics.size() > 0) {
            mDatas.addAll(failedDynamics);
        }

        // The partition chosen here must match the branches in saveData, or stale rows will
        // survive a refresh.
        if (mDynamicType == 8) {
            //删除全部的主题数据
            DynamicUtil.deleteAllDynamicByType(id);
        } else if (mDynamicType == 17) {
            //删除名片的详情动态
            DynamicUtil.deleteAllDynamicByUserId(id);
        } else if (DynamicUtil.isRecordType(mDynamicType)) {
            //删除微记录数据
            DynamicUtil.deleteAllDynamicByGroupId(String.valueOf(id));
        } else {
            DynamicUtil.deleteAllDynamicByType(mDynamicType);
        }



        NotificationUtils.getInstance().cancleNotification(CustomNotification.Type.alter.value);
        preferces.setRefreshLastestTime(System.currentTimeMillis());
        List<Dynamic> items = result.getItems();
        if (items != null && items.size() > 0) {
            mDatas.addAll(items);
            //保存reviewer用户信息
            for (Dynamic dynamic : items) {
                List<Employee> approvers = dynamic.getApprovers();
                if (approvers != null && approvers.size() > 0) {
                    mUsers.addAll(approvers);
                }
            }
        }

        readNewDynamic();
        saveData(mDatas);
    }

    /**
     * Appends a load-more page without duplicates, comparing ids as strings. For example, if
     * mDatas holds ids 5 and 6 and the page returns 6 and 7, only 7 is appended and saved.
     * Approvers are collected from every returned item, duplicates included. If nothing new
     * arrives, a "no more data" toast is shown.
     */
    private synchronized void doMoreResult(PageList<Dynamic> result) {
        mUsers.addAll(result.getUsers());
        List<String> tempKey = new ArrayList<String>();
        for (Dynamic dynamic : mDatas) {
            tempKey.add(dynamic.getId().toString());
        }
        List<Dynamic> newDynamics = new ArrayList<Dynamic>();
        List<Dynamic> items = result.getItems();
        if (items != null && items.size() > 0) {
            for (Dynamic dynamic : items) {
                //保存reviewer相关的信息
                List<Employee> approvers = dynamic.getApprovers();
                if (approvers != null && approvers.size() > 0) {
                    mUsers.addAll(approvers);
                }
                if (!tempKey.contains(dynamic.getId().toString())) {
                    newDynamics.add(dynamic);
                }
            }
        }

        //新的动态
        if (newDynamics != null && newDynamics.size() > 0) {
            mDatas.addAll(newDynamics);
            saveData(newDynamics);
        } else {
            Utils.showToast(R.string.common_no_more_data);
        }
    }

    /**
     * Writes each dynamic into the cache partition for the current type. It iterates over a copy,
     * so later changes to the passed list do not affect the loop.
     */
    private void saveData(List<Dynamic> oldDynamics) {
        List<Dynamic> newDynamics = new ArrayList<Dynamic>(oldDynamics);
        // 保存从网络获取的动态
        synchronized (newDynamics) {

            for (int i = 0; i < newDynamics.size(); i++) {
                Dynamic dynamic = newDynamics.get(i);
                if (mDynamicType == 8) {
                    //保存主题动态
                    DynamicUtil.saveDynamicByType(dynamic, id, false, null);
                } else if (mDynamicType == 17) {
                    DynamicUtil.saveDynamicByUserId(dynamic, id, false, null);
                } else if (DynamicUtil.isRecordType(mDynamicType)) {
                    //保存微记录
                    DynamicUtil.saveDynamicByGroupId(dynamic, String.valueOf(id), false, null, mDynamicType);
                } else {
                    //其它的保存带上它们type
                    DynamicUtil.saveDynamicByType(dynamic, mDynamicType, false, null);
                }
            }
        }
    }

    /**
     * Reused by checkEmps; it is cleared at the start of each call.
     */
    List<Long> empIds = new ArrayList<>();

    // 检查用户是否在本地通讯录中，不在就下载放入本地
    private synchronized void checkEmps(Set<Employee> users) {
        empIds.clear();
        if (null != users && users.size() > 0) {
            for (Employee employee : users) {
                if (employee.getUserId() != null) {
                    empIds.add(employee.getUserId());
                }
            }
            DataUtils.checkOrganizationHasUpdate(empIds.toArray(new Long[0]));
        }
    }

    public void showData(List<Dynamic> items) {
        showData(items, true);
    }

    /**
     * Sorts the list in place, newest createDate first, then creates the adapter on the first call
     * or swaps in the items and users on later calls. If the comparator throws, for example on a
     * null date, the exception is swallowed and the list keeps whatever order it has. Record types
     * never show the empty view, and the toShowEmpty=false path used by refreshFragment skips it
     * as well.
     */
    public void showData(List<Dynamic> items, boolean toShowEmpty) {
        //排序
        if (items != null) {
            try {
                Collections.sort(items, new Comparator<Dynamic>() {
                    @Override public int compare(Dynamic lhs, Dynamic rhs) {
                        return rhs.getCreateDate().compareTo(lhs.getCreateDate());
                    }
                });
            } catch (Exception e) {
            }

        }

        if (adapter == null) {
            // Only type 17 passes id to the adapter's constructor; every other type passes null.
            // setId is called afterwards for all types.
            if (mDynamicType == 17) {
                adapter = new DynamicAdapter(this, items, id, mDynamicType, groupTypeId);
            } else {
                adapter = new DynamicAdapter(this, items, null, mDynamicType, groupTypeId);
            }
            adapter.setId(id);
            adapter.setPullToRefreshListView(mList);
            adapter.setmUsers(mUsers);
            mList.setAdapter(adapter);
        } else {
            adapter.setItems(items);
            adapter.setmUsers(mUsers);
            adapter.notifyDataSetChanged();
        }

        if (toShowEmpty) {
            if (DynamicUtil.isRecordType(mDynamicType)) {
                return;
            }

            mList.showEmpty(null);
        }
    }


    @Override
    public void onClick(final View view) {
        // The unread header opens the notification screen for a result after recording how many
        // alter alerts the local DAO holds. The voice button builds a new player dialog per click
        // from the record stored under the R.id.dynamic_call_voice tag and passes the view on,
        // since its untagged tag holds the list position.
        switch (view.getId()) {
            case R.id.dynamic_unread:
                atNewMsgCount = 0;
                List<CustomNotification> alterDynamic = systemAlertDao.getAlertsByModule(DataUtils.getUserId(),
                        CustomNotification.Type.alter);
                if (null != alterDynamic) {
                    atNewMsgCount = alterDynamic.size();
                }
                Intent intent = new Intent(getActivity(), DynamicNotificationActivity.class);
                intent.putExtra("module", IMManager.getDynamicNotificationType());
                intent.putExtra("topBarName", R.string.dynamic_new_msg);
                startActivityForResult(intent, RequestCode.DYNAMIC_ALERT);
                break;
            case R.id.dynamic_call_voice:
                mediaPlayerDialog = MediaPlayerDialog.newInstance();
                mediaPlayerDialog.setPlayerListener(this);
                mediaPlayerDialog.setDismissListener(this);
                mediaPlayerDialog.setCallRecordActionValue((CallRecordActionValue) view.getTag(R.id.dynamic_call_voice));
                operaVoiceFile(view);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the create screen with this list's group context. Because id is a Long, String.valueOf
     * gives the text "null" for groupId when no id was set.
     */
    public void toDynamicCreateActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), DynamicCreateActivity.class);
        intent.putExtra("groupTypeId", groupTypeId);
        intent.putExtra("groupId", String.valueOf(id));
        intent.putExtra("groupName", name);
        intent.putExtra("mDynamicType", mDynamicType);
        intent.putExtra("id", id);
        intent.putExtra("topBarTitle", "写动态");
        intent.putExtra("isTypeLayoutVisible", true);
        intent.putExtra("isBtnFaceVisible", true);
        intent.putExtra("isBtnAtVisible", true);
        intent.putExtra("isEmpty1Visible", true);
        intent.putExtra("isFromDynamic", true);
        intent.putExtra("isBtnAddVisible", true);
        intent.putExtra("isBtnFirstvisitVisible", true);
        intent.putExtra("isFocus", isFocus);
        startActivity(intent);
    }


    /**
     * Sums the counts for alter, alter_comment, alter_like and alter_reply into totalNewCount and
     * keeps the alter_dynamic count separately, with the last entry winning. Type.valueOf throws
     * for a message type the enum lacks. For example, alter 2, alter_like 3 and alter_dynamic 4
     * give a total of 5, so the header shows 5 and no toast appears.
     */
    public void updateAlertUnread(List<NotificationCountInfo> countInfoList) {
        int alterDynamicCount = 0;
        int totalNewCount = 0;

        for (NotificationCountInfo countInfo : countInfoList) {
            switch (CustomNotification.Type.valueOf(countInfo.getMessageType())) {
                case alter:
                case alter_comment:
                case alter_like:
                case alter_reply:

                    totalNewCount += countInfo.getCount();
                    break;

                case alter_dynamic:
                    alterDynamicCount = countInfo.getCount();
                    break;
                default:
                    break;
            }

        }



        if (totalNewCount > 0) {
            // Checking the list for the header's view before adding it keeps the header from being
            // added twice. The listed types never get the header.
            if (mList.findViewById(R.id.dynamic_unread) == null && mDynamicType != 25 && mDynamicType != 18 && mDynamicType != 19 && mDynamicType != 20 && mDynamicType != 25 && mDynamicType != 26 && mDynamicType != 27) {
                mList.getRefreshableView().addHeaderView(dynamicHeader);
            }

            String contentText = String.format(getActivity().getResources().getString(R.string.im_system_alert_dynamic), totalNewCount);
            dynamicUnRead.setText(contentText);
        } else {
            if (mList.findViewById(R.id.dynamic_unread) != null) {
                mList.getRefreshableView().removeHeaderView(dynamicHeader);
            }

            if (alterDynamicCount > 0) {
                // With no alerts but new dynamics, Integer.MIN_VALUE instead of 0 is passed to
                // setUnReadCount, so the indicator can tell that state apart from having nothing
                // new.
                totalNewCount = Integer.MIN_VALUE;

                // The toast appears only for type 9 while the main pager's tab index 1 is
                // selected.
                if (mDynamicType == 9
                        && MainPagerIndicatorActivity.getmSelectedTabIndex() == 1) {
                    toast.setVisibility(View.VISIBLE);
                    toast.setText(String.format(getActivity().getResources().getString(R.string.im_new_dynamic),
                            alterDynamicCount));
                    // The Handler is created on the main thread, where this event runs, so hiding
                    // the toast after 5000 ms also happens there.
                    new Handler().postDelayed(new Runnable() {
                        @Override public void run() {
                            toast.setVisibility(View.GONE);
                        }
                    }, 5000);
                }
            } else {
                totalNewCount = 0;
            }

        }

        if (indicatorUpdateListener != null) {
            setUnReadCount(totalNewCount);
            indicatorUpdateListener.notifyUpdate();
        }
    }

    /**
     * 有比上次刷新时间更新的提醒时，重新从服务器获取数据
     */
    public void updateData() {
        // 只对全部动态列表做此操作
        if (mDynamicType == 9) {
            // Takes the newest timestamp across these five notification types and compares it with
            // the time doRefreshResult stored.
            CustomNotification.Type[] snModules = {CustomNotification.Type.alter, CustomNotification.Type.alter_like,
                    CustomNotification.Type.alter_reply, CustomNotification.Type.alter_dynamic,
                    CustomNotification.Type.alter_comment};
            Long lastestTime = systemAlertDao.getLastestTime(DataUtils.getUserId(), snModules);
            if (lastestTime > preferces.getRefreshLastestTime()) {
                loadData(true);
            }
        }
    }


    @Override
    protected int getLayoutResID() {
        return R.layout.dynamic_main;
    }

    /**
     * A pull-down also re-reads the delete setting, and it turns off the blocking dialog before
     * the server refresh.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadDeleteSetting(new DeleteSettingSubscriber());
        isShowDialog = false;
        loadData(true);
        if (DynamicUtil.isRecordType(mDynamicType)) {

        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        isShowDialog = false;
        // false makes getLoadDataParams send lastIndex and routes the page through doMoreResult.
        loadData(false);
    }

    @Override
    public void onStop() {
        if (mDatas != null) {
            boolean hasVoice = false;
            for (int i = 0; i < mDatas.size(); i++) {
                try {
                    CallRecordActionValue callRecord = mDatas.get(i).getStream()
                            .getCallRecordActionValue();
                    if (callRecord.getStatusPlay() != 0) {
                        callRecord.setStatusPlay(2);
                        callRecord.setProgress(0);
                        hasVoice = true;
                    }
                } catch (Exception e) {
                }
            }
            if (adapter != null && hasVoice) {
                adapter.notifyDataSetChanged();
            }
        }
        unBindPlayerService();
        super.onStop();
    }

    @Override
    public void adjustScroll(int scrollHeight) {
        // A height of 0 from the holder jumps back to the first row. The 10 ms delay lets the list
        // finish its current layout pass first; other heights are ignored.
        if (0 == scrollHeight) {
            mList.postDelayed(new Runnable() {
                @Override public void run() {
                    mList.getRefreshableView().setSelection(0);
                }
            }, 10);
        }
    }

    @Override
    public void setFragmentPosition(int position) {
        this.fragmentId = position;
    }

    @Override
    public int getFragmentPosition() {
        return fragmentId;
    }

    @Override
    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
        this.mHolder = scrollTabHolder;
    }

    @Override
    public void setListHeader() {
        if (mHolder != null) {
            View placeHolderView = new LinearLayout(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    (int) (mHolder.getHeaderHeight() + getResources().getDimension(R.dimen.space_right_left_size)));
            placeHolderView.setLayoutParams(params);
            mList.getRefreshableView().addHeaderView(placeHolderView);
        }
    }

    @Override
    public int getFirstVisiblePosition() {
        return mList.getRefreshableView().getFirstVisiblePosition();
    }

    /**
     * The position is the index into mDatas that was stored with recordPlayer.setPosition when
     * playback started. Finishing returns the item to status 2, which lets it be played again.
     */
    @Override
    public void onPlayCompelete(int position, String filePath) {
        if (position >= 0 && position <= mDatas.size()) {
            try {
                CallRecordActionValue callRecord = mDatas.get(position).getStream()
                        .getCallRecordActionValue();
                if (callRecord != null) {
                    callRecord.setStatusPlay(2);
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onPlaying(int position, int totalSecond, int currentSecond, String filePath) {
        if (position >= 0 && position <= mDatas.size()) {
            try {
                CallRecordActionValue callRecord = mDatas.get(position).getStream()
                        .getCallRecordActionValue();
                if (callRecord != null) {
                    callRecord.setStatusPlay(3);
                    // Progress is a whole percentage: 30 of 120 seconds gives 25. A totalSecond of
                    // 0 throws ArithmeticException, which the catch swallows, so that update is
                    // skipped.
                    callRecord.setProgress(currentSecond * 100 / totalSecond);
                    adapter.notifyDataSetChanged();

                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onPlayError(int position, String filePath) {
        if (position >= 0 && position <= mDatas.size()) {
            try {
                // The toast is shown before the lookup, so it appears even when the item has no
                // call record.
                Utils.showToast(R.string.call_detail_voice_paly);
                CallRecordActionValue callRecord = mDatas.get(position).getStream()
                        .getCallRecordActionValue();
                if (callRecord != null) {
                    callRecord.setStatusPlay(2);
                    adapter.notifyDataSetChanged();

                }
            } catch (Exception e) {
            }
        }
    }

    private void bindPlayerService() {
        Intent service = new Intent(getActivity(), RecordPlayService.class);
        // Binds through the application context, and unBindPlayerService unbinds through the same
        // context. BIND_AUTO_CREATE starts the service if it is not running.
        MainApplication.getInstance().getContext().bindService(service, connection, Context.BIND_AUTO_CREATE);
    }

    private void unBindPlayerService() {
        if (connection != null) {
            MainApplication.getInstance().getContext().unbindService(connection);
        }
    }

    /**
     * On connection, takes the service's RecordPlayer and routes its callbacks to this fragment. A
     * disconnect clears only mPlayService, so recordPlayer keeps its reference.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mPlayService = ((RecordPlayService.LocalBinder) service).getService();
            recordPlayer = mPlayService.getRecordPlayer();
            recordPlayer.setPlayerListener(DynamicFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mPlayService = null;
        }
    };

    /**
     * These equal the result codes returned by loadLocalData's background step.
     */
    private final int MSG_LOAD_LOACAL_DATA_SUCCESS = 1;
    private final int MSG_LOAD_LOACAL_DATA_FAILED = 3;

    @Override
    public void onDismiss(DialogInterface dialog, CallRecordActionValue callRecordActionValue,
            CallRecordDetail callRecordDetail, int position) {
        // Closing the dialog runs the record's current status through operaVoiceFile again; for
        // example, status 3 pauses playback.
        if (callRecordActionValue != null) {
            // 对话框关闭后按当前播放状态继续处理
            operaVoiceFile(callRecordActionValue, position);
        }

    }

    private void operaVoiceFile(View view) {
        // The view's untagged tag carries the list position as an Integer.
        int position = (Integer) view.getTag();
        if (position >= 0 && position <= mDatas.size()) {
            CallRecordActionValue callRecordActionValue = (CallRecordActionValue) view.getTag(R.id.dynamic_call_voice);
            operaVoiceFile(callRecordActionValue, position);
        }
    }

    /**
     * Steps a record through its play states: 0 fetches the audio URL and downloads the file, 1 is
     * set while downloading, 2 means ready or stopped, 3 is playing and 4 is paused. Status 0
     * starts a download only when none is running, and otherwise shows a toast. Status 2 resets
     * whichever item the player last played to 2 with progress 0, then plays this file for endTime
     * minus startTime and shows the dialog. Status 3 pauses, status 4 resumes, and status 1 is
     * ignored.
     */
    private void operaVoiceFile(CallRecordActionValue callRecordActionValue, int position) {
        if (callRecordActionValue == null) {
            logger.error("operaVoiceFile() -> input param callRecordActionValue is null");
        } else if (position >= 0 && position <= mDatas.size()) {
            if (callRecordActionValue != null) {
                switch (callRecordActionValue.getStatusPlay()) {
                    // 1.准备播放音频文件,此处只针对视图工具的操作，与通话的状态无关
                    // start------------------------
                    case 0:
                        if (downloadTask == null || downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
                            getVoiceFile(callRecordActionValue, true, position);
                        } else {
                            Utils.showToast(R.string.call_detail_voice_download);
                        }
                        break;
                    case 2:
                        if (mediaPlayerDialog != null && recordPlayer != null) {

                            int lastPosition = recordPlayer.getPosition();
                            if (lastPosition != -1 && lastPosition < mDatas.size()) {
                                try {
                                    CallRecordActionValue lastCallRecord = mDatas
                                            .get(lastPosition).getStream().getCallRecordActionValue();
                                    if (lastCallRecord != null) {
                                        lastCallRecord.setStatusPlay(2);
                                        lastCallRecord.setProgress(0);
                                        adapter.notifyDataSetChanged();
                                    }
                                } catch (Exception e) {
                                }
                            }

                            recordPlayer.setPosition(position);
                            recordPlayer.startPlay(callRecordActionValue.getFilePath(),
                                    (int) (callRecordActionValue.getEndTime() - callRecordActionValue.getStartTime()));
                            mediaPlayerDialog.setRecordPlayer(recordPlayer);
                            mediaPlayerDialog.setCurrentSecond(recordPlayer.getCurrentPosition());
                            mediaPlayerDialog.show(getActivity().getFragmentManager(), "Dialog_voice_play_progress");
                        }
                        break;
                    // end------------------------

                    // 2.正在播放音频文件,此处只针对视图工具的操作，与通话的状态无关
                    // start------------------------
                    case 3:
                        callRecordActionValue.setStatusPlay(4);
                        if (recordPlayer != null) {
                            recordPlayer.pause();
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case 4:
                        callRecordActionValue.setStatusPlay(3);
                        if (mediaPlayerDialog != null && recordPlayer != null) {
                            recordPlayer.play();
                            mediaPlayerDialog.setRecordPlayer(recordPlayer);
                            mediaPlayerDialog.setCurrentSecond(recordPlayer.getCurrentPosition());
                            mediaPlayerDialog.show(getActivity().getFragmentManager(), "Dialog_voice_play_progress");
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    // end------------------------

                    default:
                        break;
                }
            }
        } else {
            logger.error("operaVoiceFile() -> input param positon can not be " + position);
        }
    }

    /**
     * 获取音频文件的url
     */
    private void getVoiceFile(final CallRecordActionValue callRecordActionValue, boolean isAtt, final int position) {
        if (callRecordActionValue == null) {
            logger.error("getVoiceFile() -> input param callRecordActionValue is null");
        } else if (position >= 0 && position <= mDatas.size()) {
            if (voiceUrlRequestResult != null) {
                voiceUrlRequestResult.cancle();
                voiceUrlRequestResult = null;
            }
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("detailId", String.valueOf(callRecordActionValue.getDetailId()));
            paramsMap.put("isAtt", String.valueOf(isAtt ? 1 : 0));

            voiceUrlRequestResult = HttpRequestProxy.getInstance().request(CallRecordActionValue.class,
                    R.string.action_call_get_audio_url, paramsMap, new SubRequestCallback<CallRecordActionValue>() {
                        @Override
                        public void responseError(int resultCode, String errorMsg) {
                            if (204 == resultCode) {
                                Utils.showToast(R.string.call_detail_get_autio_url_no);
                            } else {
                                Utils.showToast(R.string.call_detail_get_autio_url_error);
                            }
                        }

                        @Override public void serverFailure(RetrofitError error) {
                            Utils.showToast(R.string.call_detail_get_autio_url_error);
                        }

                        @Override public void success(CallRecordActionValue resultValue) {
                            if (resultValue != null && StringUtils.hasLength(resultValue.getAudioUrl())) {
                                callRecordActionValue.setAudioUrl(resultValue.getAudioUrl());
                                downloadVoiceFile(callRecordActionValue, position);
                            } else {
                                Utils.showToast(R.string.call_detail_get_autio_url_error);
                            }
                        }
                    }, true);
        } else {
            logger.error("getVoiceFile() -> input param positon can not be " + position);
        }
    }

    /**
     * 下载音频文件
     */
    private void downloadVoiceFile(final CallRecordActionValue callRecordActionValue, final int position) {
        if (callRecordActionValue == null) {
            logger.error("downloadVoiceFile() -> input param callRecordActionValue is null");
        } else if (position >= 0 && position <= mDatas.size()) {
            Intent intent = new Intent();
            intent.putExtra("attachment",
                    FileUtils.toMailAttachmentFromCallRecord(callRecordActionValue));
            intent.putExtra("action", R.string.action_call_get_audio_url);
            if (downloadTask != null) {
                downloadTask.cancel(true);
                downloadTask = null;
            }
            downloadTask = new DownloadTask(intent, getActivity()) {
                @Override
                protected void onPreExecute() {
                    callRecordActionValue.setStatusPlay(1);
                    adapter.notifyDataSetChanged();
                }

                @Override
                protected void onProgressUpdate(Integer... progress) {
                    super.onProgressUpdate(progress);
                    if (progress[1] > 0) {
                        int value = progress[0] * 100 / progress[1];
                        if (value > callRecordActionValue.getProgress()) {
                            callRecordActionValue.setProgress(value);
                            adapter.notifyDataSetChanged();
                        }
                    }

                }

                @Override
                protected void onPostExecute(Integer result) {
                    if (result == 0) {
                        callRecordActionValue.setStatusPlay(2);
                        String fullPath = getFullPath();
                        if (StringUtils.hasLength(fullPath)) {
                            callRecordActionValue.setFilePath(fullPath);
                        }
                        adapter.notifyDataSetChanged();
                    } else if (3 == result) {
                        if (mediaPlayerDialog != null && recordPlayer != null) {
                            int lastPosition = recordPlayer.getPosition();
                            if (lastPosition != -1 && lastPosition < mDatas.size()) {
                                try {
                                    CallRecordActionValue lastCallRecord = mDatas
                                            .get(lastPosition).getStream().getCallRecordActionValue();
                                    if (lastCallRecord != null) {
                                        lastCallRecord.setStatusPlay(2);
                                        lastCallRecord.setProgress(0);
                                        adapter.notifyDataSetChanged();
                                    }
                                } catch (Exception e) {
                                }
                            }

                            recordPlayer.setPosition(position);
                            callRecordActionValue.setFilePath(getFullPath());
                            recordPlayer.startPlay(callRecordActionValue.getFilePath(),
                                    (int) (callRecordActionValue.getEndTime() - callRecordActionValue.getStartTime()));
                            mediaPlayerDialog.setRecordPlayer(recordPlayer);
                            mediaPlayerDialog.setCurrentSecond(recordPlayer.getCurrentPosition());
                            mediaPlayerDialog.show(getActivity().getFragmentManager(), "Dialog_voice_play_progress");
                        }
                    } else {
                        super.onPostExecute(result);
                        callRecordActionValue.setStatusPlay(0);
                        adapter.notifyDataSetChanged();
                    }
                }
            };
            downloadTask.execute();
        } else {
            logger.error("downloadVoiceFile() -> input param positon can not be " + position);
        }
    }

    /**
     * Only type 17 shows the tip view, and only when the adapter has no items. Its height is set
     * to two fifths of the window height, for example 768 pixels on a 1920-pixel window.
     */
    private void setNotDateTip() {
        if (mDynamicType == 17 && adapter != null) {
            if (headHight == 0) {
                int viewHight = DisplayUtil.getWindowHight() * 2 / 5;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, viewHight);
                tipViewLayout.setLayoutParams(lp);
            }

            List<Dynamic> dynamicsItem = adapter.getItems();
            if ((dynamicsItem == null || (dynamicsItem != null && dynamicsItem.size() == 0)) && tipViewLayout != null) {
                tipViewLayout.setVisibility(View.VISIBLE);
            } else {
                if (tipViewLayout != null) {
                    tipViewLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean canScrollVertically(int y) {
        return false;
    }

    @Override
    public void onFlingOver(int y, long duration) {

    }

    /**
     * Stores each delete setting it receives. onError does nothing, so a failed request leaves the
     * previous setting in place.
     */
    class DeleteSettingSubscriber extends Subscriber<DeleteSetting> {

        @Override public void onCompleted() {
        }

        @Override public void onError(Throwable e) {

        }

        @Override public void onNext(DeleteSetting deleteSetting) {
            setDeleteSetting(deleteSetting);
        }
    }
}
