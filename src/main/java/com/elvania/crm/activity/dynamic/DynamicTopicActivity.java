/*
 * Android screen that lists discussion topics under four tabs, chosen by mType (0 to 3), and keeps
 * a copy of each tab's topics in a local database. Opening the screen or switching tabs calls
 * loadLocalData, which reads the tab's topic ids from the TopicType table and their rows from the
 * Topic table on a worker thread and posts the result to mHandler. An empty cache falls through to
 * loadData, the server request. loadData refreshes the list or appends a page, skips topics
 * already listed, writes new ones back to both tables and enables pull-up from the server's
 * hasMore flag. mDatas is the one list that every path fills and MyAdapter shows, and a row's
 * follow icon toggles the follow state through changeFocus.
 */
package com.elvania.crm.activity.dynamic;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.dynamic.Topic;
import com.elvania.crm.data.model.dynamic.TopicType;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.dynamic.TopicDaoImpl;
import com.elvania.crm.storage.dao.dynamic.TopicTypeDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import retrofit.RetrofitError;

/**
 * <ul>
 * <li>动态话题列表</li>
 * </ul>
 */
public class DynamicTopicActivity extends CommonActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {

    private PullToRefreshListView mList;
    /**
     * Shared backing list: showData hands this same reference to MyAdapter, so clearing or
     * appending here changes what the adapter reports once it is notified. It is written by
     * mHandler, the request callbacks and the tab click handlers.
     */
    private List<Topic> mDatas = new ArrayList<Topic>();
    private MyAdapter adapter;
    private int currentPage;
    /**
     * Selected tab: 0 hot, 1 new, 2 followed, 3 mine, as set in onClick from the tab view ids. It
     * picks the server action and type parameter in loadData, and it is the key under which
     * TopicType rows are cached and deleted.
     */
    private int mType = 0;
    /**
     * Handle of the pending list request, or null when none is pending. Every load path cancels
     * and clears it before starting, so a newer load supersedes an older one, and the callbacks
     * reset it to null when they finish.
     */
    private RequestResult<PageList<Topic>> topicsRequestResult;
    /**
     * Set by onStop only when it had to cancel a pending list request; onRestart then clears it
     * and runs a network refresh.
     */
    private boolean reloadOnRestart;
    /**
     * Both DAOs come from DBHelper in onCreate. If getDao throws they stay null, and later DAO
     * calls fail inside the try blocks of the cache read and the success callback.
     */
    private TopicTypeDaoImpl topicTypeDao;
    private TopicDaoImpl topicDao;
    private TextView hotTopic;
    private TextView newTopic;
    private TextView attentionTopic;
    private TextView myTopic;
    private View hotTopicBg;
    private View newTopicBg;
    private View attentionTopicBg;
    private View myTopicBg;
    private View tabLayout;
    /**
     * Tab label colours: onClick gives the selected tab the dark one and the other three the grey
     * one.
     */
    private ColorStateList selectedTabColor = ColorStateList.valueOf(0xFF5C5D79);
    private ColorStateList unselectedTabColor = ColorStateList.valueOf(0xFF999999);
    private RequestResult<String> changeFocusRequestResult;
    /**
     * Codes for the messages the cache loader posts to mHandler; SUCCESS carries the loaded list
     * in msg.obj.
     */
    private final int MSG_LOAD_LOACAL_DATA_SUCCESS = 1;
    private final int MSG_LOAD_LOACAL_DATA_FAILED = 3;
    /**
     * Built without a looper argument while the activity is constructed, so it handles messages on
     * the main looper. That is what lets the worker thread in loadLocalData hand its result back
     * to the views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_LOAD_LOACAL_DATA_SUCCESS:
                    // The cached rows are the tab's whole list, so they replace mDatas instead of
                    // being appended. Mode BOTH allows a load-more that continues from the last
                    // cached item's lastUpdate.
                    mDatas.clear();
                    mDatas.addAll((List<Topic>) msg.obj);
                    mList.onRefreshComplete();
                    mList.setMode(PullToRefreshBase.Mode.BOTH);
                    showData(mDatas);
                    break;
                case MSG_LOAD_LOACAL_DATA_FAILED:
                    // Nothing is cached for this tab, so fetch it from the server as a refresh. No
                    // progress flag is passed because loadLocalData has already shown it when
                    // asked.
                    loadData(true, false);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.dynamic_topics);
        DBHelper helper = DBHelper.getInstance();
        try {
            topicTypeDao = (TopicTypeDaoImpl) helper.getDao(TopicType.class);
            topicDao = (TopicDaoImpl) helper.getDao(Topic.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // First display reads the cache for the default tab 0 and reaches the network only if that
        // cache is empty.
        loadLocalData(true);
    }

    /**
     * 载入本地数据
     */
    public void loadLocalData(final boolean showProgress) {
        // A pending server load is cancelled so its late callback cannot overwrite the rows this
        // read is about to show.
        if (topicsRequestResult != null) {
            topicsRequestResult.cancle();
            topicsRequestResult = null;
        }
        // showLoading puts the list's empty view into its loading state while the worker runs.
        if (showProgress) mList.showLoading(null);
        // Runs off the UI thread, then hands the result to mHandler. The rows are collected in a
        // separate list, and mDatas is refilled on the UI thread when the message arrives.
        new Thread() {

            @Override
            public void run() {
                final List<Topic> topics = new ArrayList<Topic>();
                try {
                    // Rows link the current tab to topic ids. Each id is then looked up in the
                    // Topic table, and ids with no stored topic are skipped, so the list follows
                    // the order the DAO returns.
                    List<TopicType> topicTypes = topicTypeDao.getByType(mType);
                    if (topicTypes != null && topicTypes.size() > 0) {
                        for (TopicType type : topicTypes) {
                            Topic topic = topicDao.getById(type.getTopicId());
                            if (topic != null) {
                                topics.add(topic);
                            }
                        }
                    }
                } catch (Exception e) {
                    // This return inside try still runs the finally block, so a message is always
                    // sent. A failed read leaves topics empty or partial, and an empty list routes
                    // to the network load.
                    return;
                } finally {
                    Message msg;
                    if (topics.size() > 0) {
                        msg = mHandler.obtainMessage(MSG_LOAD_LOACAL_DATA_SUCCESS);
                    } else {
                        msg = mHandler.obtainMessage(MSG_LOAD_LOACAL_DATA_FAILED);
                    }
                    msg.obj = topics;
                    msg.sendToTarget();
                }
            }
        }.start();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.dynamic_topic;
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void findView() {
        super.findView();
        mList = (PullToRefreshListView) findViewById(R.id.dynamic_topic_list);
        mList.setDefaultEmptyView();
        // 1 dp light grey dividers and a zero cache colour hint are set for the list. The
        // add-topic row is hidden and the tab row is shown.
        mList.getRefreshableView().setDivider(new ColorDrawable(0xFFEEEEEE));
        int dividerHeight = DisplayUtil.dip2px(1.0F);
        mList.getRefreshableView().setDividerHeight(dividerHeight);
        mList.getRefreshableView().setCacheColorHint(0);
        findViewById(R.id.dynamic_topic_add_ll).setVisibility(View.GONE);

        tabLayout = findViewById(R.id.dynamic_topic_tab);
        hotTopic = (TextView) findViewById(R.id.dynamic_hot_topic);
        newTopic = (TextView) findViewById(R.id.dynamic_new_topic);
        attentionTopic = (TextView) findViewById(R.id.dynamic_attention_topic);
        myTopic = (TextView) findViewById(R.id.dynamic_my_topic);
        hotTopicBg = findViewById(R.id.dynamic_hot_topic_bg);
        newTopicBg = findViewById(R.id.dynamic_new_topic_bg);
        attentionTopicBg = findViewById(R.id.dynamic_attention_topic_bg);
        myTopicBg = findViewById(R.id.dynamic_my_topic_bg);
        tabLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setListener() {
        super.setListener();

        mList.setOnRefreshListener(this);
        mList.setOnItemClickListener(this);
        // The error view, shown after a failed request, retries with a full network refresh and
        // the loading indicator, bypassing the cache.
        mList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData(true, true);
            }
        });

        hotTopic.setOnClickListener(this);
        newTopic.setOnClickListener(this);
        attentionTopic.setOnClickListener(this);
        myTopic.setOnClickListener(this);
    }

    /**
     * Builds the request fields for loadData and updates the paging state. Tabs 0 and 1 share one
     * server action and differ only by type: tab 0 sends type=1 and tab 1 sends type=0, while tabs
     * 2 and 3 send no type. On load-more the last listed topic's lastUpdate is sent as a cursor;
     * for example, with 20 topics shown it comes from item 19. A refresh sends no cursor and sets
     * currentPage to 0, while load-more increments currentPage and adds pageNo.
     */
    private Map<String, String> getLoadDataParamsField(boolean isRefresh) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        switch (mType) {
            case 0:
                paramsMap.put("type", "1");
                break;
            case 1:
                paramsMap.put("type", "0");
                break;

            default:
                break;
        }
        if (!isRefresh && mDatas != null && mDatas.size() > 0)
            paramsMap.put("lastUpdate", mDatas.get(mDatas.size() - 1).getLastUpdate());
        if (!isRefresh) {
            currentPage++;
            paramsMap.put("pageNo", String.valueOf(1));
        } else {
            currentPage = 0;
        }
        return paramsMap;
    }

    /**
     * Builds the same type and lastUpdate fields as getLoadDataParamsField, as a NameValuePair
     * list, without pageNo and without changing currentPage.
     */
    private List<NameValuePair> getLoadDataParams(boolean isRefresh) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        switch (mType) {
            case 0:
                params.add(new BasicNameValuePair("type", "1"));
                break;
            case 1:
                params.add(new BasicNameValuePair("type", "0"));
                break;

            default:
                break;
        }
        if (!isRefresh && mDatas != null && mDatas.size() > 0) params.add(new BasicNameValuePair("lastUpdate", mDatas
                .get(mDatas.size() - 1).getLastUpdate()));
        return params;
    }

    /**
     * 加载数据
     * 
     * @param isRefresh true:刷新 false:加载更多
     */
    private void loadData(final boolean isRefresh, final boolean showProgress) {
        if (topicsRequestResult != null) {
            topicsRequestResult.cancle();
            topicsRequestResult = null;
        }
        if (showProgress) mList.showLoading(null);
        Map<String, String> paramsMap = getLoadDataParamsField(isRefresh);
        // Server action for each tab; the initial value applies only when mType is outside 0 to 3.
        int action = R.string.action_feed_findMyTopics;
        switch (mType) {
            case 0:
                action = R.string.action_feed_findAllTopics;
                break;
            case 1:
                action = R.string.action_feed_findAllTopics;
                break;
            case 2:
                action = R.string.action_feed_findMyAttenTopic;
                break;
            case 3:
                action = R.string.action_feed_findMyTopics;
                break;

            default:
                break;
        }

        // The type token tells the proxy to parse the body as a Result wrapping a PageList of
        // Topic, and the callback receives the PageList.
        topicsRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<PageList<Topic>>>() {}.getType(), action, paramsMap,
                new SubRequestCallback<PageList<Topic>>() {
                    @Override
                    public void success(PageList<Topic> result) {
                        try {
                            List<Topic> topics = new ArrayList<Topic>();
                            if (result != null && result.getItems() != null)
                                topics.addAll(result.getItems());
                            // A refresh replaces the tab: the shown list and this tab's cached
                            // TopicType links are dropped before the new page is merged, so topics
                            // the server no longer returns lose their link to this tab.
                            if (isRefresh) {
                                mDatas.clear();
                                topicTypeDao.deleteByType(mType);
                            }
                            if (topics.size() == 0) {
                                if (isRefresh) {
                                    showToast(R.string.common_no_data_tips);
                                } else {
                                    showToast(R.string.common_no_more_data);
                                }
                            } else {// 去重
                                // Duplicates are found by id string against what is already
                                // listed. Example: with A and B listed and a page of B and C, only
                                // C is appended and stored; a page of just A and B adds nothing
                                // and shows the no-more-data toast. Each new topic is stamped with
                                // the current tab, and a TopicType link for this tab plus the
                                // topic row are saved, so the next loadLocalData finds it.
                                ArrayList<String> tempKey = new ArrayList<String>();
                                for (Topic m : mDatas) {
                                    tempKey.add(m.getId().toString());
                                }
                                List<Topic> newTopics = new ArrayList<Topic>();
                                for (Topic t : topics) {
                                    if (!tempKey.contains(t.getId().toString())) {
                                        newTopics.add(t);
                                        t.setType(mType);

                                        TopicType topicType = new TopicType();
                                        topicType.setTopicId(t.getId());
                                        topicType.setType(mType);
                                        topicTypeDao.saveOrUpdate(topicType);
                                        topicDao.saveOrUpdate(t);
                                    }
                                }
                                if (newTopics.size() > 0) {
                                    mDatas.addAll(newTopics);
                                } else {
                                    showToast(R.string.common_no_more_data);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("MyTag","Exception: " + Utils.getStackTrace(e));
                            return;
                        } finally {
                            // Runs on success and also after the catch returns. It clears the
                            // handle, ends the refresh animation and allows pull-up only when the
                            // server reports hasMore equal to 1; a null result also turns pull-up
                            // off. It then redraws from mDatas in whatever state the merge
                            // reached.
                            topicsRequestResult = null;
                            mList.onRefreshComplete(true);
                            if (result != null && result.getHasMore() == 1) {
                                mList.setMode(PullToRefreshBase.Mode.BOTH);
                            } else {
                                mList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            }
                            mList.showEmpty(null);
                            showData(mDatas);
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // A server error or a transport failure keeps the rows already shown and
                        // switches the empty view to its error state, whose click retries with
                        // loadData(true, true). serverFailure below does the same.
                        topicsRequestResult = null;
                        mList.onRefreshComplete();
                        mList.showError(null);
                        showData(mDatas);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        topicsRequestResult = null;
                        mList.onRefreshComplete();
                        mList.showError(null);
                        showData(mDatas);
                    }
                }, true);
    }

    /**
     * The first call creates the adapter around the given list, and later calls swap the list in
     * and notify. Every caller passes mDatas, so the adapter always shares that list.
     */
    private void showData(List<Topic> items) {
        if (adapter == null) {
            adapter = new MyAdapter(items);
            mList.setAdapter(adapter);
        } else {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * type repeats the topic's current follow state: "0" when attentionFlag is "0", otherwise "1",
     * so a null or any other flag is sent as "1". topicId names the topic.
     */
    private Map<String, String> getFocusParamsField(Topic topic) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        if ("0".equalsIgnoreCase(topic.getAttentionFlag())) {
            paramsMap.put("type", "0");
        } else {
            paramsMap.put("type", "1");
        }
        paramsMap.put("topicId", topic.getId());
        return paramsMap;
    }

    /**
     * NameValuePair form of the same two fields as getFocusParamsField.
     */
    private List<NameValuePair> getFocusParams(Topic topic) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if ("0".equalsIgnoreCase(topic.getAttentionFlag())) {
            params.add(new BasicNameValuePair("type", "0"));
        } else {
            params.add(new BasicNameValuePair("type", "1"));
        }
        params.add(new BasicNameValuePair("topicId", topic.getId()));
        return params;
    }

    /**
     * 话题关注
     */
    private void changeFocus(int position, final View view) {
        // onClick has already checked position against mDatas. view is the row's follow area,
        // whose icon is changed in place on success.
        final Topic topic = mDatas.get(position);
        // A pending toggle request is cancelled before the new one starts.
        if (changeFocusRequestResult != null) {
            changeFocusRequestResult.cancle();
            changeFocusRequestResult = null;
        }
        showDialog();
        changeFocusRequestResult = HttpRequestProxy.getInstance().request(String.class, R.string.action_feed_attentionTopic,
                getFocusParamsField(topic), new SubRequestCallback<String>() {
                    @Override
                    public void success(String result) {
                        try {
                            // The flag is flipped locally only after the server accepts, and it is
                            // written to the Topic table so the cached list shows the new state.
                            // The icon is set directly instead of redrawing the whole list.
                            if ("0".equalsIgnoreCase(topic.getAttentionFlag())) {
                                showToast("关注成功");
                                topic.setAttentionFlag("1");// 设置关注状态
                                topicDao.saveOrUpdate(topic);
                                ((ImageView) view.findViewById(R.id.topic_focus_icon)).setImageResource(R.mipmap.dynamic_focused);
                            } else {
                                showToast("取消关注成功");
                                topic.setAttentionFlag("0");// 设置关注状态
                                topicDao.saveOrUpdate(topic);
                                ((ImageView) view.findViewById(R.id.topic_focus_icon)).setImageResource(R.mipmap.dynamic_focus);
                            }
                        } catch (Exception e) {
                            Log.e("MyTag","Exception: " + Utils.getStackTrace(e));
                            return;
                        } finally {
                            dismissDialog();
                        }
                    }

                    // On failure only the dialog closes; the flag and the icon keep their old
                    // state.
                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        dismissDialog();
                    }
                }, true);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // 下拉刷新
        loadData(true, false);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // 上拉加载更多
        loadData(false, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ListView positions count header views, which the pull-to-refresh list may add. For
        // example, with one header the first topic arrives as 1 and becomes 0. Taps outside the
        // data rows are ignored.
        position -= mList.getRefreshableView().getHeaderViewsCount();
        if (position < 0 || position >= mDatas.size())
            return;
        Topic topic = mDatas.get(position);
        toDynamicBaseActivity(topic.getId(), topic.getName());
    }

    /**
     * Adapter over the list passed in by showData; it keeps that reference rather than a copy.
     */
    class MyAdapter extends BaseAdapter {

        private List<Topic> items;

        public MyAdapter(List<Topic> items) {
            this.items = items;
        }

        public void setItems(List<Topic> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        /**
         * Row ids are positions, not topic ids.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and then reused. The ViewHolder stored as the tag saves the
            // findViewById lookups when a row is reused.
            if (convertView == null) {
                convertView = View.inflate(DynamicTopicActivity.this, R.layout.dynamic_topic_item, null);
                holder = new ViewHolder();
                holder.topicIcon = (ImageView) convertView.findViewById(R.id.topic_icon);
                holder.topicFirstName = (TextView) convertView.findViewById(R.id.topic_fist_name);
                holder.topicName = (TextView) convertView.findViewById(R.id.topic_name);
                holder.topicDate = (TextView) convertView.findViewById(R.id.topic_date);
                holder.focusLayout = convertView.findViewById(R.id.topic_focus_ll);
                holder.focusIcon = (ImageView) convertView.findViewById(R.id.topic_focus_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position >= 0 && position < items.size()) {
                Topic topic = items.get(position);
                // The avatar's fallback letter is the first character of the creator's employee
                // name, upper-cased in the default locale, so "li" gives "L"; it is "?" when no
                // name is found. UserIconUtil receives both the image view and the letter view for
                // the creator's id.
                String name = DataUtils.getEmployeeName(Long.valueOf(topic.getCreateBy()));
                if (StringUtils.hasLength(name)) {
                    name = name.substring(0, 1).toUpperCase(Locale.getDefault());
                } else {
                    name = "?";
                }
                UserIconUtil.getUserIcon(Long.valueOf(topic.getCreateBy()), name, holder.topicIcon, holder.topicFirstName);

                holder.topicName.setText(topic.getName());
                holder.topicDate.setText(topic.getCreateOn());
                // Flag "0" means not followed and shows the follow icon. Any other value shows the
                // followed icon, which matches how changeFocus flips the flag.
                if ("0".equalsIgnoreCase(topic.getAttentionFlag())) {
                    holder.focusIcon.setImageResource(R.mipmap.dynamic_focus);
                } else {
                    holder.focusIcon.setImageResource(R.mipmap.dynamic_focused);
                }

                // The row position is stored in the follow area's tag so the shared onClick knows
                // which topic was tapped. It is set again on every bind because views are
                // recycled.
                holder.focusLayout.setTag(position);
                holder.focusLayout.setOnClickListener(DynamicTopicActivity.this);
            }
            return convertView;
        }

    }

    class ViewHolder {
        ImageView topicIcon;
        TextView topicFirstName;
        TextView topicName;
        TextView topicDate;
        View focusLayout;
        ImageView focusIcon;
    }

    /**
     * Opens the topic's feed, passing the topic id, the name as title, a fixed mDynamicType of 8
     * and isRefresh set to false.
     */
    private void toDynamicBaseActivity(String topicId, String topicName) {
        Intent intent = new Intent(this, DynamicBaseActivity.class);
        intent.putExtra("topicId", topicId);
        intent.putExtra("topBarName", topicName);
        intent.putExtra("mDynamicType", 8);
        intent.putExtra("isRefresh", false);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // A tab case does nothing when the tapped tab is already selected. Otherwise it recolours
        // the labels, shows only the selected underline, clears mDatas and redraws so the previous
        // tab's rows disappear at once, then loads the new tab from the cache with progress.
        switch (v.getId()) {
            case R.id.dynamic_hot_topic:
                if (mType != 0) {
                    mType = 0;
                    hotTopic.setTextColor(selectedTabColor);
                    newTopic.setTextColor(unselectedTabColor);
                    attentionTopic.setTextColor(unselectedTabColor);
                    myTopic.setTextColor(unselectedTabColor);
                    hotTopicBg.setVisibility(View.VISIBLE);
                    newTopicBg.setVisibility(View.GONE);
                    attentionTopicBg.setVisibility(View.GONE);
                    myTopicBg.setVisibility(View.GONE);
                    if (mDatas != null) {
                        mDatas.clear();
                    }
                    showData(mDatas);
                    loadLocalData(true);
                }
                break;
            case R.id.dynamic_new_topic:
                if (mType != 1) {
                    mType = 1;
                    hotTopic.setTextColor(unselectedTabColor);
                    newTopic.setTextColor(selectedTabColor);
                    attentionTopic.setTextColor(unselectedTabColor);
                    myTopic.setTextColor(unselectedTabColor);
                    hotTopicBg.setVisibility(View.GONE);
                    newTopicBg.setVisibility(View.VISIBLE);
                    attentionTopicBg.setVisibility(View.GONE);
                    myTopicBg.setVisibility(View.GONE);
                    if (mDatas != null) {
                        mDatas.clear();
                    }
                    showData(mDatas);
                    loadLocalData(true);
                }
                break;
            case R.id.dynamic_attention_topic:
                if (mType != 2) {
                    mType = 2;
                    hotTopic.setTextColor(unselectedTabColor);
                    newTopic.setTextColor(unselectedTabColor);
                    attentionTopic.setTextColor(selectedTabColor);
                    myTopic.setTextColor(unselectedTabColor);
                    hotTopicBg.setVisibility(View.GONE);
                    newTopicBg.setVisibility(View.GONE);
                    attentionTopicBg.setVisibility(View.VISIBLE);
                    myTopicBg.setVisibility(View.GONE);
                    if (mDatas != null) {
                        mDatas.clear();
                    }
                    showData(mDatas);
                    loadLocalData(true);
                }
                break;
            case R.id.dynamic_my_topic:
                if (mType != 3) {
                    mType = 3;
                    hotTopic.setTextColor(unselectedTabColor);
                    newTopic.setTextColor(unselectedTabColor);
                    attentionTopic.setTextColor(unselectedTabColor);
                    myTopic.setTextColor(selectedTabColor);
                    hotTopicBg.setVisibility(View.GONE);
                    newTopicBg.setVisibility(View.GONE);
                    attentionTopicBg.setVisibility(View.GONE);
                    myTopicBg.setVisibility(View.VISIBLE);
                    if (mDatas != null) {
                        mDatas.clear();
                    }
                    showData(mDatas);
                    loadLocalData(true);
                }
                break;
            case R.id.topic_focus_ll:
                // The tag was set in getView. The range check covers mDatas having shrunk since
                // the row was bound, for example after a tab switch.
                int position = (int) v.getTag();
                if (position < 0 || position >= mDatas.size())
                    return;
                changeFocus(position, v);
                break;
            default:
                break;
        }
    }

    /**
     * A pending list request is cancelled when the screen stops, so no callback touches the views
     * afterwards; a cancelled list load is started again in onRestart. A pending follow request is
     * cancelled only in onDestroy. A background cache load is not stopped and still posts to
     * mHandler.
     */
    @Override
    protected void onStop() {
        if (topicsRequestResult != null) {
            topicsRequestResult.cancle();
            topicsRequestResult = null;
            reloadOnRestart = true;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (changeFocusRequestResult != null) {
            changeFocusRequestResult.cancle();
            changeFocusRequestResult = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a load that onStop cancelled is run again, as a network refresh with progress
        // rather than a cache read.
        if (reloadOnRestart) {
            reloadOnRestart = false;
            loadData(true, true);
        }
    }

}
