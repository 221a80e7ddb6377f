/*
 * Runs the pre-login flow. Six login-related fragments sit in a custom view pager with swiping
 * turned off, so every page change comes from code. Navigation keeps two stacks: one holds the
 * pager positions visited, the other the slot indexes passed to swpFragmentIndex, and the back
 * arrow pops both while undoing fragment swaps. A type extra of 100 or 101 selects an experience
 * variant that starts on the login page and closes on back. On creation the activity also fetches
 * init config into preferences, and eight quick logo taps open a server environment picker.
 */
package com.elvania.crm.activity.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonNoTopBarActivity;
import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.adapter.DialogItemWithColorAdapter;
import com.elvania.crm.adapter.login.LoginViewPagerAdapter;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.InitConfigInfo;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.fragment.login.BaseLoginFragment;
import com.elvania.crm.fragment.login.ExperienceFragment;
import com.elvania.crm.fragment.login.LoginFragment;
import com.elvania.crm.fragment.login.PasswordRegetFragment;
import com.elvania.crm.fragment.login.PasswordResetFragment;
import com.elvania.crm.fragment.login.RegisterFragment;
import com.elvania.crm.fragment.login.WelcomeFragment;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.LoginViewPager;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.crm.widget.customer.ListDialogFragment;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import retrofit.RetrofitError;

public class PreLoginActivity extends CommonNoTopBarActivity implements View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener {
    private LoginViewPager viewPager;
    private LoginViewPagerAdapter adapter;
    private ImageView ivBack, ivTitle;
    private Handler handler = new Handler();
    /**
     * Fragments in pager order. The list starts in FRAGMENT_INDEX_* order, but swpFragmentIndex
     * and the back handler swap entries, so a position can hold another fragment; lookups by kind
     * go through getTheFragment.
     */
    private List<BaseLoginFragment> fragments = new ArrayList<BaseLoginFragment>();

    private LoginOnPageChangeListener loginOnPageChangeListener = new LoginOnPageChangeListener();
    /**
     * Pager positions visited, with the showing page on top. The back handler pops it and moves to
     * the new top, and acts only while the stack holds more than one entry.
     */
    private Stack<Integer> pagerIndexStack = new Stack<Integer>();
    /**
     * Each swpFragmentIndex call pushes its currentIndex here, and the back handler reads the top
     * as the slot to swap back with. Both stacks start with FRAGMENT_INDEX_WELCOME.
     */
    private Stack<Integer> dateIndexStack = new Stack<Integer>();

    public static final String LOGIN_OPERATION_KEY = "operation";
    public static final int FRAGMENT_INDEX_WELCOME = 0;
    public static final int FRAGMENT_INDEX_LOGIN = 1;
    public static final int FRAGMENT_INDEX_REGISTER = 2;// 体验注册
    public static final int FRAGMENT_INDEX_EXPERIENCE = 3;
    public static final int FRAGMENT_INDEX_PWD_REGET = 4;// 请求重置密码界面
    public static final int FRAGMENT_INDEX_PWD_RESET = 5;//  重置密码界面
    /**
     * Screen height in pixels, read once in onCreate; setViewPagerDIFHeight scales it into pager
     * heights.
     */
    private int wHeight;
    /**
     * When true, going back from the login page at stack depth two resizes the pager instead of
     * swapping fragments; the delayed login jump in onCreate sets it false.
     */
    private boolean mLoginPagerAction = false;
    private View rootView;
    private PrefercesService preferces;
    private RequestResult<InitConfigInfo> iniConfigRequestResult;
    /**
     * True during the 4-second tap window opened by the first logo tap.
     */
    private boolean isBackground = false;
    /**
     * Logo taps counted inside that window; reset to zero when the window ends or the picker
     * opens.
     */
    private int count = 0;
    private ViewTreeObserver viewTreeObserver;

    public ViewTreeObserver getViewTreeObserver() {
        return viewTreeObserver;
    }

    public Stack<Integer> getPagerIndexStack() {
        return pagerIndexStack;
    }

    public LoginViewPagerAdapter getAdapter() {
        return adapter;
    }

    private View logoView;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager wm = this.getWindowManager();
        wHeight = wm.getDefaultDisplay().getHeight();
        viewTreeObserver = rootView.getRootView().getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(this);
        preferces = MainApplication.getInstance().getPreferces();

        // 获取初始化配置信息
        goToExperience();

        initFragments();
        adapter = new LoginViewPagerAdapter(this, getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.setViewPagerScrollSpeed(600);
        viewPager.setNoScroll(true);
        // ViewPager keeps this many pages alive on each side of the current one, so with six pages
        // every fragment stays attached wherever the pager is.
        viewPager.setOffscreenPageLimit(6);
        dealExperienceLogin();
        // Normal flow: start on the welcome page with both stacks seeded, close any
        // MainPagerIndicatorActivity instance, and jump to login after one second if the intent
        // asks for it.
        if (!isExperienceLogin()) {
            pagerIndexStack.push(FRAGMENT_INDEX_WELCOME);
            dateIndexStack.push(FRAGMENT_INDEX_WELCOME);
            updateViewPagerHeight();
            MainPagerIndicatorActivity mpiActivity = MainPagerIndicatorActivity.getInstance();
            if (mpiActivity != null) {
                mpiActivity.finish();
            }
            try {
                final Intent intent = getIntent();
                if (intent != null) {
                    // When the intent carries no extras, getExtras returns null; the resulting
                    // exception is logged by the catch below and the welcome page stays.
                    if (FRAGMENT_INDEX_LOGIN == intent.getExtras().getInt(LOGIN_OPERATION_KEY)) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Hands the extras to the login fragment and sets the height from
                                // 38% to 63% of the screen. It records slot 1 in dateIndexStack,
                                // with no swap because LoginFragment sits at position 1 in the
                                // initial order, then pushes position 1 onto pagerIndexStack.
                                setOperatItem(FRAGMENT_INDEX_LOGIN, intent.getExtras());
                                setmLoginPagerAction(false);
                                setViewPagerDIFHeight(0.38f, 0.63f, true);
                                swpFragmentIndex(FRAGMENT_INDEX_LOGIN, FRAGMENT_INDEX_LOGIN);
                                viewPager.setCurrentItem(FRAGMENT_INDEX_LOGIN);
                                getPagerIndexStack().push(viewPager.getCurrentItem());
                            }
                        }, 1000);
                    }
                }

            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
            }
        } else {
            // Experience flow: the pager stack starts at login while dateIndexStack starts at
            // welcome. Height is fixed at 63%, and the back arrow finishes the activity instead of
            // popping.
            pagerIndexStack.push(FRAGMENT_INDEX_LOGIN);
            dateIndexStack.push(FRAGMENT_INDEX_WELCOME);
            updateViewPagerHeightExperience();
            viewPager.setCurrentItem(FRAGMENT_INDEX_LOGIN);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // 请求初始化配置并保存
    protected void goToExperience() {
        // Cancels any earlier pending request, so only one config request is in flight and the
        // field refers to the latest.
        if (iniConfigRequestResult != null) {
            iniConfigRequestResult.cancle();
            iniConfigRequestResult = null;
        }
        iniConfigRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<InitConfigInfo>>() {
        }.getType(), R.string.act_init_config, null, new SubRequestCallback<InitConfigInfo>() {
            @Override
            public void success(InitConfigInfo initConfigInfo) {
                // Only a non-null payload is stored. Error responses are ignored and a network
                // failure only shows a toast, so preferences keep their previous config.
                if (null != initConfigInfo) {
                    preferces.setInitConfigInfo(initConfigInfo);
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
            }

            @Override
            public void serverFailure(RetrofitError error) {
                Utils.showToast(R.string.network_disable);
            }
        }, true);
    }

    /**
     * With null extras nothing is refreshed.
     */
    public void setOperatItem(int operatItem, Bundle extraParam) {
        if (extraParam != null) {
            getTheFragment(operatItem).refreshData(extraParam);
        }
    }

    /**
     * Matches by fragment type, not list position, so it still finds the right fragment after
     * swaps. For example, after swpFragmentIndex(1, 2) RegisterFragment sits at position 1, yet
     * index 2 still returns it. Returns null for an index outside the six constants.
     */
    public BaseLoginFragment getTheFragment(int index) {
        BaseLoginFragment fragment = null;
        for (Iterator<BaseLoginFragment> iterator = fragments.iterator(); iterator.hasNext();) {
            fragment = iterator.next();
            if (index == FRAGMENT_INDEX_WELCOME && fragment instanceof WelcomeFragment) {
                return fragment;
            } else if (index == FRAGMENT_INDEX_LOGIN && fragment instanceof LoginFragment) {
                return fragment;
            } else if (index == FRAGMENT_INDEX_REGISTER && fragment instanceof RegisterFragment) {
                return fragment;
            } else if (index == FRAGMENT_INDEX_EXPERIENCE && fragment instanceof ExperienceFragment) {
                return fragment;
            } else if (index == FRAGMENT_INDEX_PWD_REGET && fragment instanceof PasswordRegetFragment) {
                return fragment;
            } else if (index == FRAGMENT_INDEX_PWD_RESET && fragment instanceof PasswordResetFragment) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Order must match the FRAGMENT_INDEX_* values, because swpFragmentIndex and the back handler
     * expect an unswapped list to hold each fragment at its constant.
     */
    private void initFragments() {
        BaseLoginFragment welcomeFragment = new WelcomeFragment();
        fragments.add(welcomeFragment);

        BaseLoginFragment loginFragment = new LoginFragment();
        fragments.add(loginFragment);

        BaseLoginFragment registerFragment = new RegisterFragment();
        fragments.add(registerFragment);

        BaseLoginFragment experienceFragment = new ExperienceFragment();
        fragments.add(experienceFragment);

        BaseLoginFragment passwordRegetFragment = new PasswordRegetFragment();
        fragments.add(passwordRegetFragment);

        BaseLoginFragment passwordResetFragment = new PasswordResetFragment();
        fragments.add(passwordResetFragment);
    }

    @Override
    protected void findView() {
        super.findView();
        rootView = findViewById(R.id.root_view_acivity);
        ivBack = (ImageView) findViewById(R.id.login_back);
        logoView = findViewById(R.id.iv_login_logo);
        ivTitle = (ImageView) findViewById(R.id.iv_title);
        viewPager = (LoginViewPager) findViewById(R.id.view_pager_login);
    }

    @Override
    protected void setListener() {
        super.setListener();
        rootView.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        logoView.setOnClickListener(this);
    }

    private void setBackVisibility(int currrentItem) {
        // The back arrow shows on every position except the first.
        ivBack.setVisibility(currrentItem > 0 ? View.VISIBLE : View.GONE);
    }

    private boolean isQuit;

    @Override
    public void onBackPressed() {
        // Outside experience mode, the first press shows a toast and arms isQuit for two seconds,
        // and a second press within that window finishes. In experience mode the activity finishes
        // at once.
        if (!isQuit && !isExperienceLogin()) {
            isQuit = true;
            Utils.showToast(R.string.message_exit_app);
            new Handler(getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    isQuit = false;
                }
            }.sendEmptyMessageDelayed(0, 2000);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Read before the switch so the back case can swap with the slot recorded by the latest
        // swpFragmentIndex call.
        Integer lastElement = dateIndexStack.lastElement();
        switch (view.getId()) {
            case R.id.root_view_acivity:
                ViewHelper.retractKeyboard(PreLoginActivity.this);
                rootView.requestFocus();
                break;
            case R.id.login_back:
                ViewHelper.retractKeyboard(PreLoginActivity.this);
                if (isExperienceLogin()) {
                    onBackPressed();
                    return;
                }
                // At depth one the first page is showing and the back arrow does nothing.
                if (!(pagerIndexStack.empty()) && pagerIndexStack.size() > 1) {
                    // Each branch matches a page at its expected depth (login at 2, register at 3,
                    // experience at 4) and swaps the fragment at that position with the recorded
                    // slot, undoing swpFragmentIndex. After swpFragmentIndex(1, 1) the swap of 1
                    // with 1 changes nothing. Other pages and depths only pop.
                    if (viewPager.getCurrentItem() == FRAGMENT_INDEX_LOGIN && pagerIndexStack.size() == 2
                            && !mLoginPagerAction) {
                        viewPager.setUp(false);
                        Collections.swap(fragments, FRAGMENT_INDEX_LOGIN, lastElement);
                    } else if (viewPager.getCurrentItem() == FRAGMENT_INDEX_LOGIN && pagerIndexStack.size() == 2
                            && mLoginPagerAction) {
                        // Login reached with mLoginPagerAction set: the pager height is changed
                        // with isUp false in place of a fragment swap.
                        setViewPagerDIFHeight(0.38f, 0.63f, false);
                        viewPager.setUp(false);
                    } else if (viewPager.getCurrentItem() == FRAGMENT_INDEX_REGISTER && pagerIndexStack.size() == 3) {
                        viewPager.setUp(false);
                        Collections.swap(fragments, FRAGMENT_INDEX_REGISTER, lastElement);
                    } else if (viewPager.getCurrentItem() == FRAGMENT_INDEX_EXPERIENCE && pagerIndexStack.size() == 4) {
                        viewPager.setUp(false);
                        Collections.swap(fragments, FRAGMENT_INDEX_EXPERIENCE, lastElement);
                    }
                    logger.debug("devlog pagerIndexStack.size -> " + pagerIndexStack.size());
                    // Pops one entry from each stack, then notifies the adapter of any swap above
                    // before moving to the new top position.
                    pagerIndexStack.pop();
                    dateIndexStack.pop();
                    logger.debug("devlog pagerIndexStack.size -> " + pagerIndexStack.size());
                    adapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(pagerIndexStack.lastElement());
                }
            break;
            case R.id.iv_login_logo:
                changeCondition();
            break;
            default:
            break;
        }
    }

    private void updateViewPagerHeight() {
        viewPager.addOnPageChangeListener(0, loginOnPageChangeListener);
        // Equal scales give a fixed height of 38% of wHeight. The change listener is added before
        // setCurrentItem.
        setViewPagerDIFHeight(0.38f, 0.38f, true);
        viewPager.setCurrentItem(FRAGMENT_INDEX_WELCOME);
    }

    private void updateViewPagerHeightExperience() {
        viewPager.addOnPageChangeListener(0, loginOnPageChangeListener);
        // Experience variant keeps 63% for both scales.
        setViewPagerDIFHeight(0.63f, 0.63f, true);
        viewPager.setCurrentItem(FRAGMENT_INDEX_WELCOME);
    }

    class LoginOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            logger.debug("devlog onPageSelected position -> " + position);
            setBackVisibility(position);
            // The title comes from the fragment type at the selected position, so a swapped-in
            // fragment gets its own image; login shows a separate image in experience mode.
            Fragment fragment = adapter.getItem(position);
            if (fragment instanceof WelcomeFragment) {
                ivTitle.setImageResource(R.mipmap.login_welcome);
            } else if (fragment instanceof LoginFragment) {
                if (isExperienceLogin()) { // 体验者的登录
                    ivTitle.setImageResource(R.mipmap.login_experience_login);
                } else {
                    ivTitle.setImageResource(R.mipmap.login_login);
                }
            } else if (fragment instanceof RegisterFragment) {
                ivTitle.setImageResource(R.mipmap.login_register);
            } else if (fragment instanceof ExperienceFragment) {
                ivTitle.setImageResource(R.mipmap.login_experience);
            } else if (fragment instanceof PasswordResetFragment) {
                ivTitle.setImageResource(R.mipmap.login_reset_pwd);
            } else if (fragment instanceof PasswordRegetFragment) {
                ivTitle.setImageResource(R.mipmap.login_reget_pwd);
            }
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_login_main;
    }

    /**
     * Pushes currentIndex onto dateIndexStack. If the fragment at replaceIndex is not the kind for
     * currentIndex, it swaps the two entries so the entry at currentIndex moves to replaceIndex.
     * On the initial list, swpFragmentIndex(1, 2) finds LoginFragment at 1 and swaps, leaving
     * RegisterFragment at 1 and LoginFragment at 2. FRAGMENT_INDEX_WELCOME falls to default and
     * never swaps.
     */
    public void swpFragmentIndex(int replaceIndex, int currentIndex) {
        dateIndexStack.push(currentIndex);
        Fragment fragment = fragments.get(replaceIndex);
        switch (currentIndex) {
            case FRAGMENT_INDEX_LOGIN:
                if (!(fragment instanceof LoginFragment)) {
                    Collections.swap(fragments, replaceIndex, currentIndex);
                    adapter.notifyDataSetChanged();
                }
                break;
            case FRAGMENT_INDEX_REGISTER:
                if (!(fragment instanceof RegisterFragment)) {
                    Collections.swap(fragments, replaceIndex, currentIndex);
                    adapter.notifyDataSetChanged();
                }
                break;
            case FRAGMENT_INDEX_EXPERIENCE:
                if (!(fragment instanceof ExperienceFragment)) {
                    Collections.swap(fragments, replaceIndex, currentIndex);
                    adapter.notifyDataSetChanged();
                }
                break;
            case FRAGMENT_INDEX_PWD_REGET:
                if (!(fragment instanceof PasswordRegetFragment)) {
                    Collections.swap(fragments, replaceIndex, currentIndex);
                    adapter.notifyDataSetChanged();
                }
                break;
            case FRAGMENT_INDEX_PWD_RESET:
                if (!(fragment instanceof PasswordResetFragment)) {
                    Collections.swap(fragments, replaceIndex, currentIndex);
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 软键盘弹出的时候隐藏logo的布局，消失的时候显示logo的布局
     */
    @Override
    public void onGlobalLayout() {
        // Looks the login fragment up by type, so the cast holds wherever it sits after swaps.
        if (DisplayUtil.isKeyboardShown(rootView.getRootView())) {
            logoView.setVisibility(View.GONE);
            ((LoginFragment) getTheFragment(FRAGMENT_INDEX_LOGIN)).setHistoryArrowImageViewVisible(View.GONE);
        } else {
            logoView.setVisibility(View.VISIBLE);
            ((LoginFragment) getTheFragment(FRAGMENT_INDEX_LOGIN)).setHistoryArrowImageViewVisible(View.VISIBLE);
        }
    }

    public void setViewPagerDIFHeight(float defScale, float tagScale, boolean isUp) {
        if (viewPager != null) {
            // Scales are fractions of screen height truncated to whole pixels: with wHeight 1920,
            // 0.38 gives 729 and 0.63 gives 1209. Nothing happens before viewPager is bound.
            viewPager.setViewPagerDIFHeight((int) (wHeight * defScale), (int) (wHeight * tagScale), isUp);
        }
    }

    public void setmLoginPagerAction(boolean mLoginPagerAction) {
        this.mLoginPagerAction = mLoginPagerAction;
    }

    /**
     * The first logo tap opens a 4-second window and each tap increments count. Trace: tap 1
     * leaves count at 1, tap 7 leaves it at 7, and tap 8 sees count above 6, opens the picker and
     * restarts at 1. When the window ends, count returns to 0.
     */
    private void changeCondition() {
        if (!isBackground) {
            isBackground = true;
            new Handler(getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    isBackground = false;
                    count = 0;
                }
            }.sendEmptyMessageDelayed(0, 4000);
        } else {
            if (count > 6) {
                showLoginList();
                count = 0;
            }
        }
        count++;
    }

    private void showLoginList() {
        final String[] setList = {"开发环境", "测试环境", "正式环境", "模拟环境"};
        // Labels and Config.Web values are paired by array position, so the clicked row index
        // picks the matching environment; both arrays must keep the same length and order.
        final Config.Web[] webConfig = {Config.Web.dev, Config.Web.test, Config.Web.release, Config.Web.simulate};
        List<DialogItemWithColorAdapter.ItemWithColor> itemWithColors = new ArrayList<>();
        for (int i = 0; i < setList.length; i++) {
            itemWithColors.add(new DialogItemWithColorAdapter.ItemWithColor(setList[i], R.color.dialog_bg_normal));
        }
        final ListDialog mDialog = new ListDialog(this);
        mDialog.setAdapter(new DialogItemWithColorAdapter(this, itemWithColors));
        mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (null != mDialog) {
                    mDialog.dismiss();
                }
                // Writes the chosen environment into the static Config.Web.DEFAULT, so every later
                // read in this process sees it.
                Config.Web.DEFAULT = webConfig[position];
            }
        });
        mDialog.setResetDiglogListener(new ListDialogFragment.ResetDialog() {

            @Override
            public void callBackDialog(Dialog dialog) {
                if (null != dialog) {
                    // Touching outside does not close the dialog.
                    dialog.setCanceledOnTouchOutside(false);
                }
            }
        });
        mDialog.show();
    }

    private int experienceType;

    // 处理体验者登录
    private void dealExperienceLogin() {
        // A missing type extra yields -1, which is not an experience value; the login fragment
        // receives the type as well.
        experienceType = getIntent().getIntExtra("type", -1);
        BaseLoginFragment loginFragment = getTheFragment(PreLoginActivity.FRAGMENT_INDEX_LOGIN);
        if (loginFragment != null) {
            ((LoginFragment) loginFragment).setExperienceType(experienceType);
        }
    }

    // 是不是体验者登录注册
    private boolean isExperienceLogin() {
        boolean isExperienceLogin = false;
        // Only 100 and 101 select experience mode; any other value, including the -1 default, is
        // the normal flow.
        if (experienceType == 101 || experienceType == 100) {
            isExperienceLogin = true;
        }
        return isExperienceLogin;
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending config request before the activity goes away.
        if (iniConfigRequestResult != null) {
            iniConfigRequestResult.cancle();
            iniConfigRequestResult = null;
        }
        if (viewTreeObserver != null) {
            try {
                // removeOnGlobalLayoutListener exists only from API 16, and a ViewTreeObserver
                // that is no longer alive throws on use, hence both checks. Any exception is
                // logged, and the field is cleared either way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && viewTreeObserver.isAlive()) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                }
            } catch (Exception ex) {
                logger.error(Utils.getStackTrace(ex));
            } finally {
                viewTreeObserver = null;
            }
        }
        super.onDestroy();
    }
}
