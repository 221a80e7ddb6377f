/*
 * Hosts a four-tab call screen: a ViewPager with swiping disabled, a page indicator and a header
 * that shows the user's call-time balance. onCreate sets up the top bar and then initView, which
 * draws the header from a default CallTimeInfo, requests the real one (success redraws the
 * header), and builds the fragments and adapter. Each fragment is stored in lists under its
 * position. Page events arrive through the indicator and are passed on to the registered
 * listeners. Search calls are forwarded to the tab at the static searchIndex, and the fragments
 * move the header through the ScrollTabHolder callbacks.
 */
package com.elvania.crm.activity.call;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.githang.viewpagerindicator.CallHistoryListPageIndicator;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.nineoldandroids.view.ViewHelper;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.tenant.BuyCallTimeActivity;
import com.elvania.crm.adapter.call.CallFragmentPagerAdapter;
import com.elvania.crm.data.model.call.CallTimeInfo;
import com.elvania.crm.fragment.CompanyContactsFragment;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.listener.pagescroll.IScrollList;
import com.elvania.crm.listener.pagescroll.ScrollTabHolder;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.task.FunctionUpgradeTask;
import com.elvania.crm.util.AmountUtil;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.NoScrollViewPager;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.guide.XCommonGuideView;
import com.elvania.crm.widget.guide.XCommonGuideView.GuideListener;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class CallHistoryMainActivity extends CommonActivity implements OnClickListener,
        OnPageChangeListener, SearchDataSetAccessible<Fragment>, ScrollTabHolder {
    /**
     * True when Build.VERSION.SDK parses to less than 11; every header move then posts a layout()
     * call instead of setting a translation through ViewHelper.
     */
    public static final boolean NEED_RELAYOUT = Integer.valueOf(Build.VERSION.SDK).intValue() < 11;
    private Context mContext;
    private NoScrollViewPager mViewPager;
    private CallFragmentPagerAdapter pagerAdapter;
    private CallHistoryListPageIndicator pageIndicator;
    /**
     * Receives every page event that this activity gets from the indicator; dispatch loops hold
     * the list's monitor while iterating.
     */
    private ArrayList<OnPageChangeListener> pageChangeListenerList = new ArrayList<OnPageChangeListener>();
    private List<BaseCallFragment> fragments;
    private TextView callDurationLastTipTv;
    private TextView callDurationLastTimeTv;
    private ProgressBar callDurationProgress;
    private TextView callProgressScale;
    private TextView callBuyTimeBtn;
    private CallTimeInfo callTimeInfo;
    /**
     * Boxed so the click handler can tell "never computed" (null) apart from false; it is set each
     * time initHeaderView runs.
     */
    private Boolean isSuperUser;
    /**
     * Static, so all instances share it and it outlives the activity; it selects which tab the
     * SearchDataSetAccessible methods forward to, and it defaults to 0, the history tab.
     */
    private static int searchIndex = 0;
    /**
     * Keyed by page position 0 to 3 in initView, matching the positions given to the fragments in
     * initFragments, so the pagePosition values in the scroll callbacks line up with these keys.
     */
    private SparseArrayCompat<IScrollList> lists = new SparseArrayCompat<IScrollList>();
    /**
     * Last pull value reported by onHeaderScroll; getScrollY adds it at the first row, and while
     * it is non-zero onScroll moves the header even right after a page switch.
     */
    private int headerScrollSize = 0;
    /**
     * Current vertical offset of the header; the posted layout runnables read it when they run,
     * not when they are posted.
     */
    private int headerTop = 0;
    private View header;
    /**
     * Both are assigned in getHeaderHeight and stay 0 until that is called.
     */
    private int headerHeight;
    private int headerTranslationDis;

    /**
     * Adds a listener once; null and duplicates are ignored.
     */
    public void registerPageTabChangeListener(OnPageChangeListener pageChangeListener) {
        if (pageChangeListener != null && !pageChangeListenerList.contains(pageChangeListener)) {
            pageChangeListenerList.add(pageChangeListener);
        }
    }

    /**
     * Does nothing for null or for a listener that is not registered.
     */
    public void unRegisterPageChangeListener(OnPageChangeListener pageChangeListener) {
        if (pageChangeListener != null && pageChangeListenerList.contains(pageChangeListener)) {
            pageChangeListenerList.remove(pageChangeListener);
        }
    }

    public static int getSearchIndex() {
        return searchIndex;
    }

    public static void setSearchIndex(int searchIndex) {
        CallHistoryMainActivity.searchIndex = searchIndex;
    }

    /**
     * The top bar gets a back icon on the left and keypad and settings icons on the right; their
     * clicks land in onTvLeftClick, onTvRightNextClick and onTvRightLastClick.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(getResources().getString(R.string.call_history_title));
        setTvRightNext(0, R.mipmap.call_keyboard);
        setTvRightLastDraw(R.mipmap.common_setting);
        initView();
        mContext = this;
    }

    /**
     * The header is drawn with placeholder values first, so its views are bound and show a state
     * before the call-time request answers.
     */
    protected void initView() {
        initHeaderView(null);

        getCallTimeInfo();

        mViewPager = (NoScrollViewPager) findViewById(R.id.call_view_pager);
        mViewPager.setNoScroll(true);
        // With four pages, a limit of 4 keeps every page's fragment attached once it is created,
        // so the scroll state the header depends on is not torn down when the user switches tabs.
        mViewPager.setOffscreenPageLimit(4);

        pageIndicator = (CallHistoryListPageIndicator) findViewById(R.id.call_indicator);
        // Page events reach this activity through the indicator, which is then bound to the pager
        // below.
        pageIndicator.setOnPageChangeListener(this);

        fragments = initFragments();

        pagerAdapter = new CallFragmentPagerAdapter(fragments, getSupportFragmentManager());
        mViewPager.setAdapter(pagerAdapter);

        pageIndicator.setViewPager(mViewPager);

        // Position i here equals the value each fragment received through setFragmentPosition.
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                lists.put(i, fragments.get(i));
            }
        }

        guideView();
    }

    /**
     * header view layout
     */
    private void initHeaderView(CallTimeInfo callTimeInfo) {
        // A null argument is replaced by an empty CallTimeInfo so the header can render before the
        // request returns; the method runs again from the request's success callback and rebinds
        // every view each time.
        if (callTimeInfo == null) {
            logger.debug("Calltime initHeaderView: callTimeInfo is null, construct one");
            callTimeInfo = new CallTimeInfo();
        }

        logger.debug("Calltime initHeaderView: callTimeInfo -> " + (callTimeInfo != null ? callTimeInfo.toString()
                : "null"));
        header = findViewById(R.id.header);
        callDurationLastTipTv = (TextView) findViewById(R.id.call_tv_duration_last);
        callDurationLastTimeTv = (TextView) findViewById(R.id.call_tv_duration_time);
        // When some time is left, the tip text is switched and the remaining time is shown;
        // otherwise only the time line is hidden, and the tip keeps whatever text it already had.
        if (callTimeInfo.getLeftTime() > 0) {
            callDurationLastTipTv.setText(R.string.call_header_duration_tips_duration);
            callDurationLastTimeTv.setVisibility(View.VISIBLE);
            callDurationLastTimeTv.setText(String.format(
                    getString(R.string.call_header_duration_tips_duration_last), callTimeInfo.getLeftTime()));
        } else {
            callDurationLastTimeTv.setVisibility(View.GONE);
        }
        callBuyTimeBtn = (TextView) findViewById(R.id.call_btn_buy_time);
        callBuyTimeBtn.setOnClickListener(this);
        // The user counts as super user only when both ids are non-null and equal as long values;
        // comparing longValue avoids comparing Long objects by identity.
        isSuperUser = DataUtils.getUserId() != null && DataUtils.getDbUserId() != null
                && DataUtils.getUserId().longValue() == DataUtils.getDbUserId().longValue();
        logger.debug("Calltime initHeaderView: isSuperUser -> " + isSuperUser);
        // Super users see the buy label, everyone else sees the request label; onBtnCallBuyTimeBtn
        // routes the click the same way.
        callBuyTimeBtn.setText(isSuperUser ? R.string.call_header_duration_btn_buy
                : R.string.call_header_duration_btn_request);
        callDurationProgress = (ProgressBar) findViewById(R.id.call_progress_duration);
        // The bar runs from 0 to the total time with used time as progress, and the scale text
        // shows the used and total values formatted into one string.
        callDurationProgress.setMax(callTimeInfo.getTotalTime());
        callDurationProgress.setProgress(callTimeInfo.getUsedTime());
        callProgressScale = (TextView) findViewById(R.id.call_progress_scale_text);
        callProgressScale.setText(String.format(getString(R.string.call_header_duration_progress_scale), callTimeInfo.getUsedTime(), callTimeInfo.getTotalTime()));

    }

    /**
     * 初始化子Fragment
     */
    private List<BaseCallFragment> initFragments() {
        // The order here fixes the tab positions: 0 history, 1 customer contacts, 2 company
        // contacts, 3 phone contacts, the same positions setTitleName switches on; id is
        // incremented before each later fragment gets its position.
        List<BaseCallFragment> callFragments = new ArrayList<BaseCallFragment>();
        int id = 0;
        BaseCallFragment callHistoryListFragment = new CallHistoryListFragment();
        callHistoryListFragment.setIconId(R.drawable.tab_call_history_selector);
        callHistoryListFragment.setScrollTabHolder(this);
        callHistoryListFragment.setFragmentPosition(id);
        callFragments.add(callHistoryListFragment);
        BaseCallFragment callContactFragment = new CallContactFragment();
        callContactFragment.setIconId(R.drawable.tab_call_client_selector);
        callContactFragment.setScrollTabHolder(this);
        callContactFragment.setFragmentPosition(++id);
        callFragments.add(callContactFragment);
        BaseCallFragment companyContactFragment = new CompanyContactsFragment();
        companyContactFragment.setIconId(R.drawable.tab_call_conpany_selector);
        companyContactFragment.setScrollTabHolder(this);
        companyContactFragment.setFragmentPosition(++id);
        callFragments.add(companyContactFragment);
        BaseCallFragment locatContactFragment = new PhoneContactsFragment();
        locatContactFragment.setIconId(R.drawable.tab_call_local_selector);
        locatContactFragment.setScrollTabHolder(this);
        locatContactFragment.setFragmentPosition(++id);
        callFragments.add(locatContactFragment);
        return callFragments;
    }

    @Override
    protected void setListener() {
        super.setListener();
    }

    @Override
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        finish();
    }

    /**
     * The keypad icon opens CallPhoneActivity.
     */
    @Override
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();
        Intent intent = new Intent(this, CallPhoneActivity.class);
        startActivity(intent);
    }

    /**
     * The settings icon opens HbyCallSettingActivity with a title resource id and the module name
     * "call" as extras.
     */
    @Override
    protected void onTvRightLastClick() {
        super.onTvRightLastClick();
        Intent callIntent = new Intent(this, HbyCallSettingActivity.class);
        callIntent.putExtra("topBar", R.string.setting_item_call_setting);
        callIntent.putExtra("moduleName", "call");
        startActivity(callIntent);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.call_history_main;
    }

    /**
     * Handle of the pending call-time request, kept so that a new request or onDestroy can cancel
     * it.
     */
    private RequestResult<CallTimeInfo> callTimeInfoRequestResult;

    @SuppressWarnings("unchecked")
    private void getCallTimeInfo() {
        // Cancels any request still in flight, so only the newest one can update the header.
        if (callTimeInfoRequestResult != null) {
            callTimeInfoRequestResult.cancle();
            callTimeInfoRequestResult = null;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        // String.valueOf on a null id gives the text "null", which is then sent as the parameter.
        paramsMap.put("userId", String.valueOf(DataUtils.getUserId()));
        callTimeInfoRequestResult = HttpRequestProxy.getInstance().request(
                CallTimeInfo.class, R.string.action_call_get_call_time_info, paramsMap,
                new SubRequestCallback<CallTimeInfo>() {
                    @Override
                    public void success(CallTimeInfo callTimeInfo) {
                        // Stored for the buy/request button, which reads this field and not the
                        // header views.
                        CallHistoryMainActivity.this.callTimeInfo = callTimeInfo;
                        initHeaderView(callTimeInfo);
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // Only result code 999666 is handled, by running FunctionUpgradeTask with
                        // the server's message; other error codes and server failures leave the
                        // header on its placeholder values.
                        if (resultCode == 999666) {
                            FunctionUpgradeTask functionUpgradeTask = new FunctionUpgradeTask(mContext,
                                    errorMessage);
                            functionUpgradeTask.execute();
                        }
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                    }
                }, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.call_btn_buy_time:
                onBtnCallBuyTimeBtn(callTimeInfo);
                break;
        }
    }

    /**
     * when click, decide if go to BuyCallTimeActivity or show
     * alert in Chat Client
     */
    private void onBtnCallBuyTimeBtn(CallTimeInfo callTimeInfo) {
        // Clicks before the call-time request has succeeded are only logged.
        if (callTimeInfo == null) {
            logger.error("Calltime onBtnCallBuyTimeBtn: callTimeInfo is null");
            return;
        }
        if (isSuperUser == null) {
            logger.error("Calltime onBtnCallBuyTimeBtn: isSuperUser is null");
            return;
        }
        // Super users go straight to the purchase screen; other users are asked to confirm before
        // a request message is sent.
        if (isSuperUser) {// go to Activity
            // BuyCallTimeActivity
            Intent intent = new Intent(this, BuyCallTimeActivity.class);
            this.startActivity(intent);
        } else {
            showRequestCallTimeConfirmDialog(callTimeInfo);
        }
    }

    /**
     * show alert in Chat Client
     */
    private void showRequestCallTimeConfirmDialog(final CallTimeInfo callTimeInfo) {
        String imTmpAcount = null;
        if (callTimeInfo == null) {
            logger.error("Calltime showRequestCallTimeConfirmDialog: param callTimeInfo is null, return");
            return;
        }
        try {
            // Looks up the IM account of the employee with the database user id, the same id the
            // super-user check compares against; any exception is logged, and the finally block
            // returns when no account was found.
            imTmpAcount = DataUtils.getEmployee(DataUtils.getDbUserId()).getImAccountId();
        } catch (Exception ex) {
            logger.error(Utils.getStackTrace(ex));
        } finally {
            if (!StringUtils.hasLength(imTmpAcount)) {
                logger.error("Calltime showRequestCallTimeConfirmDialog: No ImAccount");
                return;
            }
        }
        final String imAccount = imTmpAcount;
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessageText(getString(R.string.call_header_duration_request_dialog_tip));
        confirmDialog.setCenter(true);
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
                // The left time is read when confirm is pressed, from the CallTimeInfo captured
                // when the dialog was built.
                int leftTime = callTimeInfo.getLeftTime();
                String sendMsg;
                // A negative balance picks the over-time text and formats its positive amount (for
                // example -30 gives 30); otherwise getCallTime() equal to 1 picks the settinged
                // text and any other value picks the no_setting text, each formatted with
                // leftTime.
                if (leftTime < 0) {
                    sendMsg = String.format(getString(R.string.call_header_duration_request_im_out_time),
                            -leftTime);
                } else {
                    sendMsg = String.format(
                            getString(callTimeInfo.getCallTime() == 1 ? R.string.call_header_duration_request_im_message_settinged
                                    : R.string.call_header_duration_request_im_message_no_setting), leftTime);
                }
                // Sent as a P2P text through the NIM message service; the toast is shown right
                // after the send call and does not wait for a send result.
                IMMessage textMessage = MessageBuilder.createTextMessage(imAccount, SessionTypeEnum.P2P, sendMsg);
                NIMClient.getService(MsgService.class).sendMessage(textMessage, true);
                Utils.showToast(R.string.call_header_duration_request_dialog_Toast);
            }
        });
        confirmDialog.show();
    }

    @Override
    public List<Fragment> getFilterDataSet() {
        List<Fragment> fragments = null;
        if (pagerAdapter != null) {
            if (searchIndex >= 0 && searchIndex < pagerAdapter.getCount()) {
                Fragment tmpFragment = pagerAdapter.getItem(searchIndex);
                if (tmpFragment instanceof SearchDataSetAccessible && tmpFragment != null) {
                    fragments = ((SearchDataSetAccessible<Fragment>) tmpFragment).getFilterDataSet();
                }
            }
        }
        return fragments;
    }

    @Override
    public void setFilterDataSet(List<Fragment> filterDataSet) {
        if (pagerAdapter != null) {
            if (searchIndex >= 0 && searchIndex < pagerAdapter.getCount()) {
                Fragment tmpFragment = pagerAdapter.getItem(searchIndex);
                if (tmpFragment instanceof SearchDataSetAccessible) {
                    ((SearchDataSetAccessible<Fragment>) tmpFragment).setFilterDataSet(filterDataSet);
                }
            }
        }
    }

    @Override
    public List<Fragment> getSelectedDataSet() {
        List<Fragment> fragments = null;
        if (pagerAdapter != null) {
            if (searchIndex >= 0 && searchIndex < pagerAdapter.getCount()) {
                Fragment tmpFragment = pagerAdapter.getItem(searchIndex);
                if (tmpFragment instanceof SearchDataSetAccessible && tmpFragment != null) {

                    fragments = ((SearchDataSetAccessible<Fragment>) tmpFragment).getSelectedDataSet();
                }
            }
        }
        return fragments;
    }

    @Override
    public void setSelectedDataSet(List<Fragment> selectedDataSet) {
        if (pagerAdapter != null) {
            if (searchIndex >= 0 && searchIndex < pagerAdapter.getCount()) {
                Fragment tmpFragment = pagerAdapter.getItem(searchIndex);
                if (tmpFragment instanceof SearchDataSetAccessible) {

                    ((SearchDataSetAccessible<Fragment>) tmpFragment).setSelectedDataSet(selectedDataSet);
                }
            }
        }
    }

    @Override
    public void clear() {
        if (pagerAdapter != null) {
            if (searchIndex >= 0 && searchIndex < pagerAdapter.getCount()) {
                Fragment tmpFragment = pagerAdapter.getItem(searchIndex);
                if (tmpFragment instanceof SearchDataSetAccessible) {

                    ((SearchDataSetAccessible<Fragment>) tmpFragment).clear();
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListenerList != null) {
            synchronized (pageChangeListenerList) {
                for (OnPageChangeListener pageChangeListener : pageChangeListenerList) {
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
                setTitleName(position);
            }
        }
    }

    /**
     * currentItem is the selected page as seen by onPageSelected; reLocation makes onScroll skip
     * one event after a switch.
     */
    private int currentItem = 0;
    private boolean reLocation;

    @Override
    public void onPageSelected(int position) {
        // valueAt takes an index, not a key; because keys 0 to 3 were inserted in order, the index
        // equals the page number here. The page being left is scrolled back with adjustScroll(0)
        // before the switch.
        IScrollList currentHolder = lists.valueAt(currentItem);
        if (currentHolder != null) {
            currentHolder.adjustScroll(0);
        }
        // Together with resetting the header to offset 0, this keeps the first scroll event from
        // the new page from moving the header, unless a pull offset is active.
        reLocation = true;
        currentItem = position;
        resetHeaderLocation();
        if (pageChangeListenerList != null) {
            synchronized (pageChangeListenerList) {
                for (OnPageChangeListener pageChangeListener : pageChangeListenerList) {
                    pageChangeListener.onPageSelected(position);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListenerList != null) {
            synchronized (pageChangeListenerList) {
                for (OnPageChangeListener pageChangeListener : pageChangeListenerList) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }
        }
    }

    /**
     * Puts the header back at offset 0, by a posted relayout on old platforms or a zero
     * translation otherwise.
     */
    private void resetHeaderLocation() {
        headerTop = 0;
        if (NEED_RELAYOUT) {
            // Posted so the layout uses the header's current width and height after the pending
            // layout pass.
            header.post(new Runnable() {
                public void run() {
                    header.layout(0, headerTop, header.getWidth(), headerTop + header.getHeight());
                }
            });
        } else {
            ViewHelper.setTranslationY(header, headerTop);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {
        if (mViewPager.getCurrentItem() == pagePosition) {
            if (headerScrollSize != 0 || !reLocation) {
                int getValue = getScrollY(view);
                int scrollY = Math.max(-getValue, headerTranslationDis);
                headerTop = scrollY;
                if (NEED_RELAYOUT) {
                    header.post(new Runnable() {
                        public void run() {
                            header.layout(0, headerTop, header.getWidth(), headerTop + header.getHeight());
                        }
                    });
                } else {
                    ViewHelper.setTranslationY(header, scrollY);
                }
            } else {
                // Consumes the one skip armed by onPageSelected.
                reLocation = false;
            }
        }
    }

    /**
     * Estimates how far the list has scrolled from its first visible child and assumes every row
     * is as tall as that child. Example: first position 4, child top -20, row height 100 and
     * headerHeight 333 give 20 + 2*100 + 333 = 553.
     */
    public int getScrollY(AbsListView view) {
        View c = view.getChildAt(0);
        // An empty list counts as not scrolled.
        if (c == null) {
            return 0;
        }
        int firstVisiblePosition = view.getFirstVisiblePosition();
        int top = c.getTop();
        int scrollY = 0;
        if (firstVisiblePosition == 0) {
            scrollY = -top + headerScrollSize;
        } else if (firstVisiblePosition == 1) {
            scrollY = -top;

        } else {
            scrollY = -top + (firstVisiblePosition - 2) * c.getHeight() + headerHeight;

        }

        return scrollY;
    }

    @Override
    public void onHeaderScroll(boolean isRefreashing, int value, int pagePosition) {
        if (mViewPager.getCurrentItem() == pagePosition) {
            headerScrollSize = value;
            if (NEED_RELAYOUT) {
                header.post(new Runnable() {
                    public void run() {
                        header.layout(0, -headerScrollSize, header.getWidth(), -headerScrollSize + header.getHeight());
                    }
                });
            } else {
                ViewHelper.setTranslationY(header, -value);
            }
        }
    }

    @Override
    public int getHeaderHeight() {
        headerHeight = DisplayUtil.dip2px(111);
        headerTranslationDis = -DisplayUtil.dip2px(61);
        return headerHeight;
    }

    @Override
    public void onRefreshComplete() {

    }

    @Override
    public void onRefreshing() {

    }

    /**
     * Positions 0 to 3 follow the tab order of initFragments; any other position sets an empty
     * title.
     */
    private void setTitleName(int position) {
        String titleName = "";
        switch (position) {
            case 0:
                titleName = getResources().getString(R.string.call_history_title);
                break;
            case 1:
                titleName = getResources().getString(R.string.call_customer_title);
                break;
            case 2:
                titleName = getResources().getString(R.string.call_company_title);
                break;
            case 3:
                titleName = getResources().getString(R.string.call_local_title);
                break;
        }
        getTopbarTitle().setText(titleName);
    }

    /**
     * Created only when the guide has not been shown; callGuideView and functionGuideView use it
     * and are reached only through its next-step listener.
     */
    private XCommonGuideView xCommonGuideView;

    @Override
    protected void onDestroy() {
        if (callTimeInfoRequestResult != null) {
            callTimeInfoRequestResult.cancle();
            callTimeInfoRequestResult = null;
        }

        if (pageIndicator != null) {
            pageIndicator.release();
        }

        super.onDestroy();
    }

    /**
     * When the "guide_call_history" flag says the guide has not been shown, a three-step guide
     * starts: first the settings icon, then the keypad icon, then a centred tip at the settings
     * icon.
     */
    private void guideView() {
        boolean isGuideShow = AmountUtil.isGuideShow("guide_call_history");
        if (!isGuideShow) {
            xCommonGuideView = new XCommonGuideView(this);
            xCommonGuideView.setTargetView(getTvRightLast());
            xCommonGuideView.setLeftTipImage(R.mipmap.common_setting, R.mipmap.guide_history_arrowup_img,
                    R.mipmap.guide_history_open_img);
            xCommonGuideView.setDirection(XCommonGuideView.Direction.CURRENT_POSITION);
            xCommonGuideView.setGuideListener(new GuideListener() {
                @Override
                public void onGuideNextListener() {
                    callGuideView();
                }
            });
            xCommonGuideView.show();
        }
    }

    /**
     * Second step: points at the keypad icon and passes 3 and 1 to setCurrentPage.
     */
    private void callGuideView() {
        xCommonGuideView.setTargetView(getTvRightNext());
        xCommonGuideView.setCurrentPage(3, 1);
        xCommonGuideView.setLeftTipImage(R.mipmap.call_keyboard, R.mipmap.guide_history_arrowup_img,
                R.mipmap.guide_history_call_img);
        xCommonGuideView.setDirection(XCommonGuideView.Direction.CURRENT_POSITION);
        xCommonGuideView.setGuideListener(new GuideListener() {
            @Override
            public void onGuideNextListener() {
                functionGuideView();
            }
        });
        xCommonGuideView.showNextView();
    }

    /**
     * Last step: passes 3 and 2 to setCurrentPage, shows a centred image tip and sets no further
     * listener, so the chain ends here.
     */
    private void functionGuideView() {
        xCommonGuideView.setTargetView(getTvRightLast());
        xCommonGuideView.setCurrentPage(3, 2);
        xCommonGuideView.setCenterTipImage(R.mipmap.guide_history_function_tip_img, 0, 13);
        xCommonGuideView.setDirection(XCommonGuideView.Direction.CENTER);
        xCommonGuideView.showNextView();
    }
}
