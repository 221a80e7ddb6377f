/*
 * Lets the user pick an existing topic or type a new one, and hands the choice back to the caller
 * through setResult before finishing. On start, a worker thread reads the topics linked with type
 * 0 from the local database. It passes the outcome to the UI-thread handler, which either shows
 * those topics or falls back to a full server refresh. Server pages are merged into mDatas by id,
 * saved locally, and appended to mAllLocalDatas, which a second background read fills for
 * searching. Typing filters mAllLocalDatas by name and turns paging off, and clearing the text
 * restores mDatas.
 */
package com.elvania.crm.activity.dynamic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import com.elvania.crm.widget.empty.BaseEmptyView.EmptyViewListener;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase.Mode;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * The activity acts as its own click, refresh and item-click listener, and setListener registers
 * it with the list and the add button.
 */
public class DynamicTopicAddActivity extends CommonActivity implements OnClickListener, OnRefreshListener2<ListView>, OnItemClickListener {
    private PullToRefreshListView mList;
    private MyAdapter adapter;

    /**
     * Holds the topics linked with type 0 and is shown whenever the search box is empty. The
     * adapter holds this same list object, so changes appear after notifyDataSetChanged.
     */
    private List<Topic> mDatas = new ArrayList<Topic>();
    /**
     * Holds every stored topic and is used only for name search. It stays null until the
     * background read in onCreate finishes, and until then typing filters nothing.
     */
    private List<Topic> mAllLocalDatas;

    private TopicDaoImpl topicDao;
    private TopicTypeDaoImpl topicTypeDao;
    private RequestResult<PageList<Topic>> topicsRequestResult;

    /**
     * Holds the search hits. While it is non-empty, onItemClick reads positions from this list
     * instead of from mDatas.
     */
    private List<Topic> mSearchCustomers = new ArrayList<Topic>();

    private final int MSG_LOAD_LOACAL_DATA_SUCCESS = 1;
    private final int MSG_LOAD_LOACAL_DATA_FAILED = 3;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_LOAD_LOACAL_DATA_SUCCESS:
                mList.onRefreshComplete();
                mList.setMode(Mode.BOTH);
                showData(mDatas);
                break;
            case MSG_LOAD_LOACAL_DATA_FAILED:
                // No stored topics were found, or the read failed, so the list is filled from the
                // server with a full refresh instead.
                loadData(true);
                break;
            }

            super.handleMessage(msg);
        }
    };

    private View addLayout;
    private EditText contentEt;
    private View add;

    /**
     * Holds the current search text, or null when the box is empty.
     */
    private String keyString;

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
        // Both reads run on separate threads with no ordering between them. The first fills mDatas
        // for display and the second fills mAllLocalDatas for search.
        loadLocalData();
        new Thread() {
            public void run() {
                try {
                    // Errors are swallowed and leave mAllLocalDatas null, so changeList does
                    // nothing until loadData creates the list.
                    mAllLocalDatas = topicDao.getAllData();
                } catch (Exception e) {
                }
            };
        }.start();
    }

    /**
     * 获取话题库存数据
     */
    public void loadLocalData() {
        // mList must already be set by findView, so this can only run after the views are bound.
        mList.showLoading(null);
        new Thread() {
            @Override
            public void run() {
                try {
                    mDatas.clear();
                    List<Topic> topics = new ArrayList<Topic>();
                    // Each type-0 TopicType row is resolved to its topic by topicId, and links
                    // whose topic is missing are dropped.
                    List<TopicType> topicTypes = topicTypeDao.getByType(0);
                    if (topicTypes != null && topicTypes.size() > 0) {
                        for (TopicType type : topicTypes) {
                            Topic topic = topicDao.getById(type.getTopicId());
                            if (topic != null) {
                                topics.add(topic);
                            }
                        }
                    }
                    if (topics != null) {
                        mDatas.addAll(topics);
                    }
                } catch (Exception e) {
                    // The finally block still runs after this return, so a message is posted even
                    // when a lookup throws. Because mDatas was cleared first and is filled only
                    // after the loop, a failure leaves it empty and leads to the server fallback.
                    return;
                } finally {
                    Message msg;
                    // The outcome is chosen by list size alone, so an empty table and a failed
                    // read both send MSG_LOAD_LOACAL_DATA_FAILED.
                    if (mDatas.size() > 0) {
                        msg = mHandler.obtainMessage(MSG_LOAD_LOACAL_DATA_SUCCESS);
                    } else {
                        msg = mHandler.obtainMessage(MSG_LOAD_LOACAL_DATA_FAILED);
                    }
                    msg.obj = null;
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
        mList.setMode(Mode.BOTH);

        // Draws light grey 1dp dividers. A zero cache colour hint stops the list from painting a
        // solid background behind rows while scrolling.
        mList.getRefreshableView().setDivider(new ColorDrawable(0xffeeeeee));
        int dividerHeight = DisplayUtil.dip2px(1);
        mList.getRefreshableView().setDividerHeight(dividerHeight);
        mList.getRefreshableView().setCacheColorHint(0);

        addLayout = findViewById(R.id.dynamic_topic_add_ll);
        // Hides the tab strip and shows the input row, so this screen offers only search and add.
        findViewById(R.id.dynamic_topic_tab).setVisibility(View.GONE);

        contentEt = (EditText) findViewById(R.id.dynamic_topic_content);
        add = findViewById(R.id.dynamic_topic_add);
        addLayout.setVisibility(View.VISIBLE);
        contentEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke refilters the list. Empty text becomes null so that changeList
                // restores the full list.
                keyString = StringUtils.hasLength(s) ? s.toString() : null;
                changeList(keyString);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Matches by substring and ignores case by lowercasing both sides with the English locale. For
     * example, typing "Sal" gives "sal", which matches a topic named "Sales Q3" because "sales q3"
     * contains it.
     */
    private void changeList(String keyString) {
        if (mAllLocalDatas != null) {
            mSearchCustomers.clear();
            if (StringUtils.hasLength(keyString)) {
                String s = keyString.toLowerCase(Locale.ENGLISH);
                for (Topic custContacts : mAllLocalDatas) {
                    // The length check runs before getName() is lowercased, so a topic with a null
                    // name is skipped.
                    String custName = custContacts.getName();
                    if (StringUtils.hasLength(custName) && custName.toLowerCase(Locale.ENGLISH).contains(s)) {
                        mSearchCustomers.add(custContacts);
                    }
                }
                showData(mSearchCustomers);
                // Paging is off while filtering, because a page load changes mDatas and not the
                // search hits.
                mList.setMode(Mode.DISABLED);
            } else {
                mList.setMode(Mode.BOTH);
                showData(mDatas);
            }
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        mList.setOnRefreshListener(this);
        mList.setOnItemClickListener(this);
        mList.getEmptyView().setEmptyViewListener(new EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData(true);
            }
        });
        add.setOnClickListener(this);
    }

    /**
     * Always sends type "1". On a load-more call it also sends the lastUpdate of the last topic in
     * mDatas as the paging cursor. For example, with three topics loaded, pulling up sends the
     * third topic's lastUpdate, while a refresh or an empty mDatas sends only type.
     */
    private Map<String, String> getLoadDataParamsField(boolean isRefresh) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("type", "1");
        if (!isRefresh) {
            if (mDatas != null && mDatas.size() > 0) {
                paramsMap.put("lastUpdate", mDatas.get(mDatas.size() - 1).getLastUpdate());
            }
        }
        return paramsMap;
    }

    private void loadData(final boolean isRefresh) {
        // Only one request is kept: a new pull cancels the previous one so its callback cannot
        // merge results over the new ones.
        if (topicsRequestResult != null) {
            topicsRequestResult.cancle();
            topicsRequestResult = null;
        }
        mList.showLoading(null);
        Map<String, String> paramsMap = getLoadDataParamsField(isRefresh);
        topicsRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<PageList<Topic>>>() {

                }.getType(), R.string.action_feed_findAllTopics, paramsMap, new SubRequestCallback<PageList<Topic>>() {

                    @Override
                    public void success(PageList<Topic> result) {
                        try {
                            List<Topic> topics = new ArrayList<Topic>();
                            if (result != null && result.getItems() != null) {
                                topics.addAll(result.getItems());
                            }
                            // A refresh clears the shown list and the stored type-0 links before
                            // merging, so afterwards the links cover only this page's new topics.
                            if (isRefresh) {
                                mDatas.clear();
                                topicTypeDao.deleteByType(0);
                            }
                            // For an empty page, a refresh shows the no-data tip and a load-more
                            // shows the no-more-data tip.
                            if (topics.size() == 0) {
                                if (isRefresh) {
                                    showToast(R.string.common_no_data_tips);
                                } else {
                                    showToast(R.string.common_no_more_data);
                                }
                            } else {
                                // Ids are compared as strings. tempKey holds the ids already shown
                                // and allDateKey the ids already searchable, so a topic repeated
                                // across pages is not saved or appended twice. For example, if
                                // mDatas holds ids 4 and 7 and the page returns 7 and 9, only 9 is
                                // saved with type 0 and appended.
                                ArrayList<String> tempKey = new ArrayList<String>();
                                for (Topic topic : mDatas) {
                                    tempKey.add(topic.getId().toString());
                                }
                                List<Topic> newTopics = new ArrayList<Topic>();
                                if (mAllLocalDatas == null) {
                                    mAllLocalDatas = new ArrayList<Topic>();
                                }
                                ArrayList<String> allDateKey = new ArrayList<String>();
                                for (Topic topic : mAllLocalDatas) {
                                    allDateKey.add(topic.getId().toString());
                                }
                                for (Topic newTopic : topics) {
                                    if (!tempKey.contains(newTopic.getId().toString())) {
                                        newTopics.add(newTopic);
                                        newTopic.setType(0);

                                        TopicType topicType = new TopicType();
                                        topicType.setTopicId(newTopic.getId());
                                        topicType.setType(0);
                                        topicTypeDao.saveOrUpdate(topicType);
                                        topicDao.saveOrUpdate(newTopic);
                                    }
                                    // This check is independent of the first one, so a topic that
                                    // is already shown can still join the search list if the
                                    // background read lacked it.
                                    if (!allDateKey.contains(newTopic.getId().toString())) {
                                        mAllLocalDatas.add(newTopic);
                                    }
                                }
                                if (newTopics.size() > 0) {
                                    mDatas.addAll(newTopics);
                                } else {
                                    // Every topic on the page was already shown, which counts as
                                    // no new data.
                                    showToast(R.string.common_no_more_data);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("MyTag", "Exception: " + Utils.getStackTrace(e));
                        } finally {
                            mList.onRefreshComplete(true);
                            // A hasMore of 1 keeps pull-up enabled. Any other value, or a null
                            // result, leaves only pull-down refresh.
                            if (result != null && result.getHasMore() == 1) {
                                mList.setMode(Mode.BOTH);
                            } else {
                                mList.setMode(Mode.PULL_FROM_START);
                            }
                            showData(mDatas);
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // The list keeps what it showed before and the error view appears. Tapping
                        // that view starts a full refresh through the listener set in setListener.
                        mList.onRefreshComplete();
                        mList.showError(null);
                        showData(mDatas);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        mList.onRefreshComplete();
                        mList.showError(null);
                        showData(mDatas);
                    }
                }, true);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its list reference, so
     * mDatas or mSearchCustomers is shown directly.
     */
    private void showData(List<Topic> items) {
        System.out.println("showData");
        if (adapter == null) {
            adapter = new MyAdapter(items);
            mList.setAdapter(adapter);
        } else {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
        mList.showEmpty(null);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions include header rows, so the header count is subtracted to index the data
        // list. A tap on a header gives a negative index and is ignored.
        final int index = position - mList.getRefreshableView().getHeaderViewsCount();

        // When there are search hits, positions refer to them; otherwise they refer to mDatas.
        if (mSearchCustomers != null && mSearchCustomers.size() > 0) {
            if (index >= 0 && index < mSearchCustomers.size()) {
                Topic topic = mSearchCustomers.get(index);
                Intent intent = new Intent();
                // The caller receives the chosen topic's id and name as topicId and topicName,
                // with RESULT_OK.
                intent.putExtra("topicId", topic.getId());
                intent.putExtra("topicName", topic.getName());
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            if (index >= 0 && index < mDatas.size()) {
                Topic topic = mDatas.get(index);
                Intent intent = new Intent();
                intent.putExtra("topicId", topic.getId());
                intent.putExtra("topicName", topic.getName());
                setResult(RESULT_OK, intent);
                finish();
            }
        }

    }
    
    
    /**
     * Adapts whichever topic list showData passes in, and a null list counts as zero rows.
     */
    class MyAdapter extends BaseAdapter {

        private List<Topic> items;

        public void setItems(List<Topic> items) {
            this.items = items;
        }

        public MyAdapter(List<Topic> items) {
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

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: child views are looked up once when a row is inflated and then
            // reused through the ViewHolder tag.
            if (convertView == null) {
                convertView = View.inflate(DynamicTopicAddActivity.this, R.layout.dynamic_topic_item, null);
                holder = new ViewHolder();
                holder.topicIcon = (ImageView) convertView.findViewById(R.id.topic_icon);
                holder.topicFirstName = (TextView) convertView.findViewById(R.id.topic_fist_name);
                holder.topicName = (TextView) convertView.findViewById(R.id.topic_name);
                holder.topicDate = (TextView) convertView.findViewById(R.id.topic_date);
                // The focus section of the shared row layout is hidden on this screen.
                convertView.findViewById(R.id.topic_focus_ll).setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position >= 0 && position < items.size()) {
                Topic topic = items.get(position);
                // The avatar letter is the first character of the creator's name, uppercased, and
                // an empty or unknown name gives "?". For example, a creator named "anna" gets
                // "A".
                String name = DataUtils.getEmployeeName(topic.getCreateBy());
                if (StringUtils.hasLength(name)) {
                    name = name.substring(0, 1).toUpperCase(Locale.getDefault());
                } else {
                    name = "?";
                }
                UserIconUtil.getUserIcon(topic.getCreateBy(), name, holder.topicIcon, holder.topicFirstName);
                holder.topicName.setText(topic.getName());
                holder.topicDate.setText(topic.getCreateOn());
            }
            return convertView;
        }
    }

    /**
     * Caches a row's child views so getView does not search the layout on every bind.
     */
    class ViewHolder {
        ImageView topicIcon;
        TextView topicFirstName;
        TextView topicName;
        TextView topicDate;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.dynamic_topic_add:

            // A typed topic is returned wrapped in hash marks and without a topicId; for example,
            // "sales" comes back as "#sales#". Empty text does nothing and the screen stays open.
            String content = contentEt.getEditableText().toString();
            if (!TextUtils.isEmpty(content)) {
                Intent intent = new Intent();
                intent.putExtra("topicName", "#" + content + "#");
                setResult(RESULT_OK, intent);
                finish();

            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // The pending request is cancelled when the screen is destroyed so its callback does not
        // update views of an activity that is gone.
        if (topicsRequestResult != null) {
            topicsRequestResult.cancle();
            topicsRequestResult = null;
        }
        super.onDestroy();
    }
}
