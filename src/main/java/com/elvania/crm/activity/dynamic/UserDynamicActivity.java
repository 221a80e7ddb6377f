/*
 * Shows one user's activity feed beneath a profile header, loads that user's details and
 * follow/fan counts from the server, and lets the viewer follow or unfollow, call, email or
 * message them. onCreate builds the header, hands it with the user id to a DynamicFragment that
 * owns the list, then requests user info and counts. Each request handle is kept in a field so a
 * repeat request or onDestroy can cancel it. Header buttons route through onClick, which ignores
 * clicks until user details have arrived. Scroll callbacks from the fragment's list switch the top
 * bar between transparent and dark blue as the header scrolls away.
 */
package com.elvania.crm.activity.dynamic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.netease.helper.IMManager;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.FocusFansActivity;
import com.elvania.crm.activity.UserDetailActivity;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.UserDetail;
import com.elvania.crm.data.model.dynamic.Attention;
import com.elvania.crm.fragment.DynamicFragment;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.EmailUtil;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class UserDynamicActivity extends CommonActivity implements View.OnClickListener {

    /**
     * Base URL for profile photos, read in addHeadView and prefixed onto relative photo paths in
     * setUserInfo.
     */
    private String imageServer;

    private TextView userDynamicStatus;

    private ImageView userIcon;

    private TextView userName;

    private TextView focus;

    private TextView fans;

    private LinearLayout sendEmail;

    private LinearLayout sendNew;

    private LinearLayout callPhone;

    private LinearLayout sendLayout;

    private LinearLayout attentionLayou;

    private View attentionLine;

    private ImageView attentionImg;

    private TextView attentionStatus;

    /**
     * Id of the user whose feed is shown, read from the "userId" extra and sent as the "userId"
     * parameter of all three requests.
     */
    private Long mDynamicUserId;

    /**
     * Handles of in-flight requests; each is cancelled before a replacement is sent and again in
     * onDestroy.
     */
    private RequestResult<UserDetail> userDetailRequestResult;

    private RequestResult<String> attentionRequestResult;

    private RequestResult<Attention> attentionCountRequestResult;

    /**
     * Null until getUserInfo succeeds; while null, onClick returns at once and changeFocus does
     * nothing.
     */
    private UserDetail mUserDetail;

    DynamicFragment dynamicFragment;

    /**
     * Number of users this user follows, shown on the focus label.
     */
    private long myAtten;

    /**
     * Number of followers, shown on the fans label; a successful follow toggle moves it by one
     * locally instead of refetching.
     */
    private long attenMe;

    /**
     * Inflated once in onCreate; the scroll listeners read its top and height to measure how far
     * the header has scrolled.
     */
    View addHeadView;

    /**
     * Assigned inside addHeadView(), so addHeadView() must run before toDynamicFrament passes it
     * to the fragment.
     */
    View tipViewLayout;

    private View btnLeft;

    /**
     * 头部的高度（即随着滑动隐藏头部的高度）
     */
    int headviewHigth = 0;

    /**
     * 姓名上点的高度
     */
    int usernameTopHight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTopbarTitle().setText(R.string.dynamic_user);
        setTvLeft(0, R.mipmap.common_back);
        userDynamicStatus = (TextView) findViewById(R.id.user_dynamic_status);
        // The status view is black and the common bar starts transparent so the header shows
        // through; the scroll listeners later recolour the bar.
        DisplayUtil.translucentStatus(this, userDynamicStatus);
        getCommonStatus().setVisibility(View.GONE);
        userDynamicStatus.setBackgroundColor(getResources().getColor(android.R.color.black));
        getCommonBar().setBackgroundColor(getResources().getColor(R.color.pull_to_refresh_transparent));
        // Must run before toDynamicFrament, which reads addHeadView and tipViewLayout, both set by
        // this call.
        addHeadView = addHeadView();

        // Without extras there is no user to show, so the screen closes.
        Bundle datas = getIntent().getExtras();
        if (datas != null) {
            mDynamicUserId = datas.getLong("userId");
            if (mDynamicUserId != null) {
                toDynamicFrament();

                new Thread() {
                    @Override
                    public void run() {
                        UserDynamicActivity.this.getUserInfo();
                        UserDynamicActivity.this.getAttentions();
                    }
                }.run();
            } else {
                finish();
            }

        } else {
            finish();
        }
    }

    /**
     * Creates the feed fragment for mDynamicUserId and replaces the content of R.id.dynamic_main
     * with it.
     */
    public void toDynamicFrament() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        dynamicFragment = new DynamicFragment();
        Bundle bundle = new Bundle();
        // The feed type 17, the user id and the two flags are passed to the fragment as they are.
        bundle.putInt("mDynamicType", 17);
        bundle.putBoolean("isRefresh", false);
        bundle.putLong("id", mDynamicUserId);
        bundle.putBoolean("isShowDialog", true);
        dynamicFragment.setArguments(bundle);
        // Header, tip view and both scroll listeners are set before commit so the fragment has
        // them when it builds its list.
        dynamicFragment.setHeaderView(addHeadView);
        dynamicFragment.setTipView(tipViewLayout);
        dynamicFragment.setScrollHeaderListener(scrollHeaderView);
        dynamicFragment.setScrollListener(new ListScrollListener());
        transaction.replace(R.id.dynamic_main, dynamicFragment);
        transaction.commit();
    }

    private View addHeadView() {
        // Inflated with no parent; the fragment attaches it to its list through setHeaderView.
        View headerView = MainApplication.getInstance().getInflater().inflate(R.layout.xlistview_header_info2, null);
        btnLeft = headerView.findViewById(R.id.dynamic_user_btn_left);
        // The back button's height is adjusted by DisplayUtil before the rest of the header is
        // wired.
        DisplayUtil.resetViewHeight(this, btnLeft);
        userIcon = (ImageView) headerView.findViewById(R.id.dynamic_user_image);
        userName = (TextView) headerView.findViewById(R.id.dynamic_user_name);
        focus = (TextView) headerView.findViewById(R.id.dynamic_user_focus_count);
        fans = (TextView) headerView.findViewById(R.id.dynamic_user_fans_count);
        sendEmail = (LinearLayout) headerView.findViewById(R.id.dynamic_send_email);
        sendNew = (LinearLayout) headerView.findViewById(R.id.dynamic_send_news);
        callPhone = (LinearLayout) headerView.findViewById(R.id.dynamic_phone_call);
        sendLayout = (LinearLayout) headerView.findViewById(R.id.dynamic_head_sent_layout);
        attentionLine = headerView.findViewById(R.id.dynamic_attention_line);
        attentionLayou = (LinearLayout) headerView.findViewById(R.id.dynamic_attention_layout);
        attentionImg = (ImageView) headerView.findViewById(R.id.dynamic_attention_img);
        attentionStatus = (TextView) headerView.findViewById(R.id.dynamic_attention_status);

        imageServer = DataUtils.getImageServer();

        sendEmail.setOnClickListener(this);

        sendNew.setOnClickListener(this);

        attentionLayou.setOnClickListener(this);

        callPhone.setOnClickListener(this);

        btnLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        userIcon.setOnClickListener(this);
        focus.setOnClickListener(this);
        fans.setOnClickListener(this);
        tipViewLayout = headerView.findViewById(R.id.user_tips_view);

        // The top bar and status views are also registered with onClick, which acts only on the
        // header ids in its switch.
        getCommonBar().setOnClickListener(this);
        getCommonStatus().setOnClickListener(this);

        return headerView;
    }

    /**
     * Toggles whether the viewer follows this user, using the follow state cached in mUserDetail.
     */
    private void changeFocus() {
        if (mUserDetail != null) {
            // A pending toggle is cancelled so only the latest request's callback changes state.
            if (attentionRequestResult != null) {
                attentionRequestResult.cancle();
                attentionRequestResult = null;
            }

            // Captured before sending so the callback flips the state as it was when the request
            // went out.
            final String isAttention = mUserDetail.getIsAttention();

            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("userId", String.valueOf(mDynamicUserId));
            // The type sent mirrors the current state: "1" when already followed, "0" otherwise.
            paramsMap.put("type", "1".equalsIgnoreCase(isAttention) ? "1" : "0");

            showDialog();
            attentionRequestResult = HttpRequestProxy.getInstance().request(String.class, R.string.action_feed_attentionSomebody,
                    paramsMap, new SubRequestCallback<String>() {

                        // Example: isAttention "0" and attenMe 5 send type "0"; on success
                        // isAttention becomes "1", attenMe 6, and the label reads "粉丝 6".
                        @Override
                        public void success(String s) {
                            if ("1".equalsIgnoreCase(isAttention)) {
                                mUserDetail.setIsAttention("0");
                                setFoucs("0");
                                setFousAndFans();
                            } else {
                                mUserDetail.setIsAttention("1");
                                setFoucs("1");
                                setFousAndFans();
                            }
                            dismissDialog();
                        }

                        // On a server error or failure only the dialog closes; follow state and
                        // counts stay unchanged.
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

    }

    /**
     * Fetches how many users this user follows and how many follow them, then refreshes both
     * labels.
     */
    private void getAttentions() {
        if (attentionCountRequestResult != null) {
            attentionCountRequestResult.cancle();
            attentionCountRequestResult = null;
        }

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("userId", String.valueOf(mDynamicUserId));
        attentionCountRequestResult = HttpRequestProxy.getInstance().request(Attention.class, R.string.action_feed_findAttentionNum,
                paramsMap, new SubRequestCallback<Attention>() {

                    @Override
                    public void success(Attention attention) {
                        // A null body or an error leaves the counts at their previous values,
                        // which start at 0.
                        if (attention != null) {
                            myAtten = attention.getMyAtten();
                            attenMe = attention.getAttenMe();
                            setFousAndFans();
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {

                    }

                    @Override
                    public void serverFailure(RetrofitError error) {

                    }
                }, new Boolean[] { true });
    }

    /**
     * Labels are rebuilt from the two count fields, e.g. myAtten 3 gives "关注 3".
     */
    private void setFousAndFans() {
        focus.setText("关注 " + myAtten);
        fans.setText("粉丝 " + attenMe);
    }

    /**
     * Fills the header from mUserDetail: name, photo, follow button state, and which contact
     * controls are visible.
     */
    private void setUserInfo() {
        if (mUserDetail != null) {
            userName.setText(mUserDetail.getDisplayName());
            String photoUrl = mUserDetail.getPhotoUrl();

            if (StringUtils.hasLength(photoUrl)) {
                String imageUrl;
                // URLs containing "assets.example" are used directly; any other path becomes
                // imageServer, then the large size segment, then the path.
                if (photoUrl.contains("assets.example")) {
                    imageUrl = photoUrl;
                } else {
                    imageUrl = imageServer.concat(UserIconUtil.SizeType.large.getValue()).concat(photoUrl);
                }
                ImageUtil.loadImage(imageUrl, userIcon, 200, R.mipmap.icon_user_default_circle, R.mipmap.icon_user_default_circle,
                        R.mipmap.icon_user_default_circle, null);
            } else {
                // An empty or missing photo path shows the default circular icon.
                userIcon.setImageBitmap(ImageUtil.readBitmap(R.mipmap.icon_user_default_circle));
            }

            String isAttention = mUserDetail.getIsAttention();
            setFoucs2(isAttention);
            logger.debug("mUserDetail==id=" + mUserDetail.getUserId());
            logger.debug("mUserDetail==UserId=" + DataUtils.getUserId());

            // When the viewed user is the signed-in user, the send and follow controls and their
            // divider are hidden.
            if (mUserDetail.getUserId().equals(DataUtils.getUserId())) {
                sendLayout.setVisibility(View.GONE);
                attentionLayou.setVisibility(View.GONE);
                attentionLine.setVisibility(View.GONE);
            } else {
                sendLayout.setVisibility(View.VISIBLE);
                attentionLayou.setVisibility(View.VISIBLE);
                attentionLine.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Moves the follower count by one in the direction of the new state, then updates the button;
     * the caller refreshes the count labels.
     */
    private void setFoucs(String isAttention) {
        if ("1".equalsIgnoreCase(isAttention)) {
            attenMe += 1;
        } else {
            attenMe -= 1;
        }
        setFoucs2(isAttention);
    }

    /**
     * Updates only the follow button's text and icon; "1" means followed, any other value shows
     * the add-follow form.
     */
    private void setFoucs2(String isAttention) {

        if ("1".equalsIgnoreCase(isAttention)) {
            attentionStatus.setText(R.string.dynamic_cell_attention);
            attentionImg.setImageResource(R.mipmap.dynamic_icon_attention);
        } else {
            attentionStatus.setText(R.string.dynamic_add_attention);
            attentionImg.setImageResource(R.mipmap.dynamic_icon_cancel_attention);
        }
    }

    /**
     * Requests the user's details; the response is parsed as a Result<UserDetail> wrapper and the
     * callback receives the inner UserDetail.
     */
    private void getUserInfo() {
        if (userDetailRequestResult != null) {
            userDetailRequestResult.cancle();
        }

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("userId", String.valueOf(mDynamicUserId));
        userDetailRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<UserDetail>>() {
        }.getType(), R.string.act_get_user_info, paramsMap, new SubRequestCallback<UserDetail>() {

            @Override
            public void success(UserDetail userDetail) {
                // Exceptions thrown while filling the header are caught and logged so the callback
                // does not propagate them.
                try {
                    mUserDetail = userDetail;
                    setUserInfo();
                } catch (Exception e) {
                    logger.debug(e.getStackTrace().toString());
                }
            }

            // Errors are ignored, so the header stays empty and onClick stays inert.
            @Override
            public void responseError(int resultCode, String errorMessage) {

            }

            @Override
            public void serverFailure(RetrofitError error) {

            }
        }, true);

    }

    @Override
    protected int getLayoutResID() {
        return R.layout.user_dynamic;
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    /**
     * Opens a one-to-one chat using the IM account of the locally known employee with this id; if
     * no employee is found nothing happens.
     */
    @Override
    protected void onTvRightNextClick() {
        if (mDynamicUserId != null) {
            Employee employee = DataUtils.getEmployee(mDynamicUserId);
            if (employee != null) {
                IMManager.toChat(UserDynamicActivity.this, employee.getImAccountId(), employee.getDisplayName(), SessionTypeEnum.P2P);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three screens opened from onClick use request code 7007; any OK result with that
        // code replaces the shown name with the returned "userName" extra.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 7007:
                    userName.setText(data.getStringExtra("userName"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Pending requests are cancelled so their callbacks cannot update views after the screen is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        if (userDetailRequestResult != null) {
            userDetailRequestResult.cancle();
            userDetailRequestResult = null;
        }
        if (attentionRequestResult != null) {
            attentionRequestResult.cancle();
            attentionRequestResult = null;
        }
        if (attentionCountRequestResult != null) {
            attentionCountRequestResult.cancle();
            attentionCountRequestResult = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Every action needs the loaded details, so clicks before getUserInfo succeeds are
        // dropped.
        if (mUserDetail == null) {
            return;
        }
        Intent intent;
        switch (v.getId()) {
            case R.id.dynamic_user_image:
                intent = new Intent(UserDynamicActivity.this, UserDetailActivity.class);
                intent.putExtra("userId", mDynamicUserId);
                startActivityForResult(intent, 7007);
                break;
            case R.id.dynamic_user_focus_count:
                Intent focusIntent = new Intent(this, FocusFansActivity.class);
                focusIntent.putExtra("userId", mDynamicUserId);
                focusIntent.putExtra("isFocus", true);
                focusIntent.putExtra("userName", mUserDetail.getDisplayName());
                startActivityForResult(focusIntent, 7007);
                break;
            case R.id.dynamic_user_fans_count:
                Intent fansIntent = new Intent(this, FocusFansActivity.class);
                fansIntent.putExtra("userId", mDynamicUserId);
                fansIntent.putExtra("userName", mUserDetail.getDisplayName());
                startActivityForResult(fansIntent, 7007);
                break;
            case R.id.dynamic_attention_layout:
                changeFocus();
                break;
            case R.id.dynamic_phone_call:
                PhoneUtils.call(UserDynamicActivity.this, mUserDetail.getMobile());
                break;
            case R.id.dynamic_send_email:
                EmailUtil.sendMail(UserDynamicActivity.this, mUserDetail.getEmail(), employeeId);
                break;
            case R.id.dynamic_send_news:
                onTvRightNextClick();
                break;

        }
    }

    /**
     * Fades the top bar as the header scrolls; setAlpha is an API level 11 method, hence the
     * version guard.
     */
    class ListScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            logger.debug("addHeadY=====1====" + view.getScrollY());
        }
        
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (Utils.isVersion(11)) {
                int addHeadY = Math.abs(addHeadView.getTop());
                if (firstVisibleItem == 1) {
                    // Header height and name offset are measured once, the first time item 1 is
                    // the first visible item, when layout has sized them.
                    if (headviewHigth == 0) {
                        headviewHigth = addHeadView.getHeight();
                        usernameTopHight = userName.getTop();
                    }

                    getCommonBar().setVisibility(View.VISIBLE);
                    // Example with header 600px, name top 300px and 20dp/60dp at 40px/120px:
                    // notAlphaHight 260, alphaHight 380.
                    int notAlphaHight = headviewHigth - usernameTopHight - DisplayUtil.dip2px(20);
                    int alphaHight = notAlphaHight + DisplayUtil.dip2px(60);
                    // Integer division, so alphaSize < 1 means the header has scrolled less than
                    // alphaHight.
                    int alphaSize = addHeadY / alphaHight;
                    // With the example numbers a scroll of 300 gives alpha 300/600 = 0.5 on dark
                    // blue, 100 gives a transparent bar, and 400 gives opaque dark blue.
                    if (addHeadY > 0 && addHeadY > notAlphaHight && alphaSize < 1) {
                        getCommonBar().setAlpha(Math.abs((float) addHeadView.getTop() / (float) headviewHigth));
                        getCommonBar().setBackgroundColor(getResources().getColor(R.color.dark_blue));
                    } else if (notAlphaHight > addHeadY) {
                        getCommonBar().setBackgroundColor(getResources().getColor(R.color.pull_to_refresh_transparent));
                        getCommonBar().setAlpha(1);
                    } else {
                        getCommonBar().setBackgroundColor(getResources().getColor(R.color.dark_blue));
                        getCommonBar().setAlpha(1);
                    }

                } else if (firstVisibleItem > 1) {
                    getCommonBar().setAlpha(1);
                }
            }

        }

    }

    /**
     * Callback the fragment uses to report the header's vertical scroll offset.
     */
    public interface ScrollHeaderView {
        public void OnScrollHeaderListener(int scrollY);
    }

    private ScrollHeaderView scrollHeaderView = new ScrollHeaderView() {

        @Override
        public void OnScrollHeaderListener(int scrollY) {
            // A negative offset hides the bar; it reappears only once the header's top is back at
            // 0.
            if (scrollY < 0) {
                getCommonBar().setVisibility(View.INVISIBLE);
            } else {
                // 头部所处的位置
                int h = Math.abs(addHeadView.getTop());
                if (h == 0) {
                    getCommonBar().setVisibility(View.VISIBLE);
                }
            }
        }
    };
}
