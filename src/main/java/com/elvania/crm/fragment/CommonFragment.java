/*
 * Base fragment that sets up a shared top bar, its click routing, broadcast receivers, toasts and
 * analytics page tracking for screens that subclass it. Subclasses supply the layout through
 * getLayoutResID and opt into behaviour by overriding the empty hook methods and the action-list
 * getters. Creating the view runs findView and then setListener. onActivityCreated then builds the
 * toast helper, registers receivers and reads the employee id from the arguments. onDestroyView
 * and onDestroy undo that work, so the top-bar setters and showToast work only between those
 * points.
 */
package com.elvania.crm.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.ToastUtil;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.subscriptions.CompositeSubscription;

public abstract class CommonFragment extends Fragment {

    /**
     * Shared by every subclass, so log lines from all of them carry this class as their logger
     * name.
     */
    protected static Logger logger = LoggerFactory.getLogger(CommonFragment.class);

    // 标题
    private String title;

    // 图标ID
    private int iconId = -1;

    // 未读消息数
    private int unReadCount;

    // top 右侧的两个框的控件，右边第一个text或者drawable，右边第二个text或者drawable
    private TextView tvRightLast, tvRightNext;

    /**
     * Defaults to the signed-in user in onCreate and may be replaced by the "employeeId" argument
     * in onActivityCreated. Outgoing intents carry it unless they already name an employee.
     */
    protected Long employeeId;

    private ToastUtil mToastUtil;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    // 顶部topbar 标题
    private TextView topbarTitle;
    // top中间的按钮
    private View btnCenter;
    // 点击中间View
    private View centerLayout;

    // 中间切换开关
    private RelativeLayout rlCenterOnOff;
    private ImageView ivCenterBackground;
    private TextView tvCenterLeft, tvCenterRight;

    // 通用返回
    private TextView tvLeft;

    // 整体通用的顶部通知栏
    private RelativeLayout commonBar;
    public TextView commonStatus;

    // 监听事件
    protected CompositeSubscription mCompositeSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists, so subscriptions added during onCreate have a container.
        mCompositeSubscription = new CompositeSubscription();

        // Only filled when still null, so a value a subclass set before onCreate is kept.
        if (this.employeeId == null) {
            this.employeeId = DataUtils.getUserId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view made again after onDestroyView gets a new composite, since the old one is
        // unsubscribed there.
        if (mCompositeSubscription == null || mCompositeSubscription.isUnsubscribed()) {
            mCompositeSubscription = new CompositeSubscription();
        }
        // Inflated with a null parent, so the root's own layout params are not applied from the
        // container.
        View contentView = inflater.inflate(getLayoutResID(), null);
        findView(contentView);
        // Must follow findView, since the listeners are attached to the views it just looked up.
        setListener();
        return contentView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // RGBA_8888 asks the host window for a 32-bit surface format.
        getActivity().getWindow().setFormat(PixelFormat.RGBA_8888);

        DisplayUtil.translucentStatus(this.getActivity(), commonStatus);

        mToastUtil = new ToastUtil(getActivity().getApplicationContext());
        // The receivers registered here are removed in onDestroyView.
        registerBroadcast();

        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                // A missing key falls back to the current user id, so when arguments exist the
                // field is replaced even if no "employeeId" was passed.
                this.employeeId = bundle.getLong("employeeId", DataUtils.getUserId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The page name is the title text at this moment, or this base class's name when the
        // layout has no topbar_title. onPause reports its end using the same rule.
        MobclickAgent.onPageStart(getTopbarTitle() != null ? getTopbarTitle().getText() + "" : CommonFragment.class
                .getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getTopbarTitle() != null ? getTopbarTitle().getText() + "" : CommonFragment.class
                .getName());
    }

    @Override
    public void onDestroy() {
        // Removed here in onDestroy, while the other two receivers are removed in onDestroyView.
        if (getActivity() != null && iconChangeReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(iconChangeReceiver);
        }

        if (mToastUtil != null) {
            // Clears pending toasts before the helper is dropped; after this showToast must not be
            // reached.
            mToastUtil.removeAll();
            mToastUtil = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(mReceiver);
            // Nulled so a second onDestroyView does not unregister the same receiver twice.
            mReceiver = null;
        }

        if (mReceiverLocal != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiverLocal);
            mReceiverLocal = null;
        }

        // The composite is created in onCreate. After this it stays unsubscribed until
        // onCreateView runs again and makes a new one.
        if (mCompositeSubscription != null && !mCompositeSubscription.isUnsubscribed()) {
            // Cancels every subscription the subclass added for this view, for example network
            // calls whose results would touch views that no longer exist.
            mCompositeSubscription.unsubscribe();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // An explicit "employeeId" already in the intent wins over this fragment's value.
        if (employeeId != null && !intent.hasExtra("employeeId")) {
            intent.putExtra("employeeId", employeeId);
        }

        // store activity hashCode and class name in intent
        if (getActivity() != null) {
            // Tells the started screen which activity instance and class launched it.
            intent.putExtra("hash_code", getActivity().hashCode());
            intent.putExtra("callingActivity", getActivity().getClass().getName());
        }

        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Same extras as startActivity, so both launch paths hand over identical context.
        if (employeeId != null && !intent.hasExtra("employeeId")) {
            intent.putExtra("employeeId", employeeId);
        }

        // store activity hashCode and class name in intent
        if (getActivity() != null) {
            intent.putExtra("hash_code", getActivity().hashCode());
            intent.putExtra("callingActivity", getActivity().getClass().getName());
        }

        super.startActivityForResult(intent, requestCode);
    }

    /**
     * The layout must contain every view id that setListener uses, or that call throws
     * NullPointerException.
     */
    protected abstract int getLayoutResID();

    /**
     * Subclasses that override this should call super so the top-bar fields are filled before
     * setListener runs.
     */
    protected void findView(View view) {
        // 顶部右边第一个TextView
        tvRightLast = (TextView) view.findViewById(R.id.tv_right_last);
        // 顶部右边第二个TextView
        tvRightNext = (TextView) view.findViewById(R.id.tv_right_next);
        // 顶部TopBar里的标题
        topbarTitle = (TextView) view.findViewById(R.id.topbar_title);
        // 顶部topbar 中间的button
        btnCenter = view.findViewById(R.id.btn_center);
        rlCenterOnOff = (RelativeLayout) view.findViewById(R.id.rl_center_on_off);
        ivCenterBackground = (ImageView) view.findViewById(R.id.iv_center_background);
        tvCenterLeft = (TextView) view.findViewById(R.id.tv_center_left);
        tvCenterRight = (TextView) view.findViewById(R.id.tv_center_right);

        // 中间的点击View
        centerLayout = view.findViewById(R.id.center_ll);
        // 通用返回
        tvLeft = (TextView) view.findViewById(R.id.tv_left);
        // 通用顶部通知栏
        commonBar = (RelativeLayout) view.findViewById(R.id.common_bar);
        commonStatus = (TextView) view.findViewById(R.id.common_status);
    }

    /**
     * One shared listener routes all six clicks by view id to the overridable hooks below.
     */
    protected void setListener() {
        tvRightLast.setOnClickListener(commOnClickListener);
        tvRightNext.setOnClickListener(commOnClickListener);
        centerLayout.setOnClickListener(commOnClickListener);
        tvLeft.setOnClickListener(commOnClickListener);
        tvCenterLeft.setOnClickListener(commOnClickListener);
        tvCenterRight.setOnClickListener(commOnClickListener);
    }

    /**
     * Ids outside the six handled ones fall to the default branch and do nothing.
     */
    private View.OnClickListener commOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.tv_left: {
                onTvLeftClick();
                break;
            }
            case R.id.tv_right_last: {
                onTvRightLastClick();
                break;
            }
            case R.id.tv_right_next: {
                onTvRightNextClick();
                break;
            }
            case R.id.center_ll: {
                onBtnCenterClick();
                break;
            }
            case R.id.tv_center_left: {
                onCenterSwichLeftClick();
                break;
            }
            case R.id.tv_center_right: {
                onCenterSwichRightClick();
                break;
            }
            default:
                break;
            }
        }
    };

    /**
     * The click hooks below are empty by default, so a subclass overrides only the buttons its bar
     * uses.
     */
    protected void onTvLeftClick() {
    }

    protected void onTvRightLastClick() {
    }

    protected void onTvRightNextClick() {
    }

    protected void onBtnCenterClick() {
    }

    protected void onCenterSwichLeftClick() {
    }

    protected void onCenterSwichRightClick() {
    }

    protected void onBtnCommonTipsClick() {
    }

    public void setTvRightLastText(int stringId) {
        // Zero is treated as "no resource": the view keeps its current text and visibility rather
        // than being hidden.
        if (stringId != 0) {
            tvRightLast.setText(stringId);
            tvRightLast.setVisibility(View.VISIBLE);
        }
    }

    public void setTvRightLastDraw(int drawableResourceId) {
        if (drawableResourceId != 0) {
            Drawable drawable = this.getResources().getDrawable(drawableResourceId);
            // setCompoundDrawables draws nothing unless bounds are set, so the drawable's minimum
            // size is used as its bounds.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvRightLast.setCompoundDrawables(null, null, drawable, null);
            tvRightLast.setVisibility(View.VISIBLE);
        }
    }

    public void setTvRightNextText(int stringId) {
        if (stringId != 0) {
            tvRightNext.setText(stringId);
            tvRightNext.setVisibility(View.VISIBLE);
        }
    }

    public void setTvRightNextDraw(int drawableResourceId) {
        if (drawableResourceId != 0) {
            Drawable drawable = this.getResources().getDrawable(drawableResourceId);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvRightNext.setCompoundDrawables(null, null, drawable, null);
            tvRightNext.setVisibility(View.VISIBLE);
        } else {
            // Unlike setTvRightLastDraw, a zero id hides this view.
            tvRightNext.setVisibility(View.GONE);
        }
    }

    /**
     * 设置topbar上右边的第二个，返回TextView，以方便自由的figure减少接口的定义
     * 
     * @param stringId
     * @param drawableResourceId
     */
    public TextView setTvRightNextAndDraw(int stringId, int drawableResourceId) {

        // Text decides visibility first, and a non-zero drawable then forces the view visible
        // again. For example, (0, icon) clears the text but shows the icon, while (0, 0) leaves
        // the view hidden with no drawable.
        if (stringId != 0) {
            tvRightNext.setText(stringId);
            tvRightNext.setVisibility(View.VISIBLE);
        } else {
            tvRightNext.setText(null);
            tvRightNext.setVisibility(View.GONE);
        }

        if (drawableResourceId != 0) {
            Drawable drawable = null;
            drawable = this.getResources().getDrawable(drawableResourceId);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvRightNext.setCompoundDrawables(null, null, drawable, null);
            tvRightNext.setVisibility(View.VISIBLE);

        } else {
            // Clears any earlier icon so a text-only call does not keep a stale drawable.
            tvRightNext.setCompoundDrawables(null, null, null, null);
        }

        return tvRightNext;
    }

    public TextView getTopbarTitle() {
        return topbarTitle;
    }

    public View getCenterLayout() {
        return centerLayout;
    }

    public View getBtnCenter() {
        return btnCenter;
    }

    public void setTvLeft(int textid, int drawableid) {
        // A zero text id clears the label, but the view is still made visible below, for example
        // as an icon-only back button.
        if (textid != 0) {
            tvLeft.setText(textid);
        } else {
            tvLeft.setText(null);
        }

        if (drawableid != 0) {
            Drawable drawable = this.getResources().getDrawable(drawableid);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            // Without a drawable id the previous left drawable is kept.
            tvLeft.setCompoundDrawables(drawable, null, null, null);
        }

        tvLeft.setVisibility(View.VISIBLE);
    }

    public void setTvLeft(String text, int drawableid) {
        tvLeft.setText(text);
        if (drawableid != 0) {
            Drawable drawable = null;
            drawable = this.getResources().getDrawable(drawableid);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvLeft.setCompoundDrawables(drawable, null, null, null);
        }
        tvLeft.setVisibility(View.VISIBLE);
    }

    public void setCenterSwichButton(int leftStringId, int rightStringId) {
        // 中间原来的button隐藏，显示中间切换按钮
        btnCenter.setVisibility(View.GONE);
        rlCenterOnOff.setVisibility(View.VISIBLE);
        tvCenterLeft.setText(leftStringId);
        tvCenterRight.setText(rightStringId);
        ivCenterBackground.setSelected(true);
        tvCenterLeft.setSelected(true);
    }

    public ImageView getIvCenterBackground() {
        return ivCenterBackground;
    }

    public TextView getTvCenterLeft() {
        return tvCenterLeft;
    }

    public TextView getTvCenterRight() {
        return tvCenterRight;
    }

    public TextView getTvRightNext() {
        return tvRightNext;
    }

    public RelativeLayout getCommonBar() {
        return commonBar;
    }

    public TextView getCommonStatus() {
        return commonStatus;
    }

    /**
     * Adds a hidden centred TextView next to the list and makes it the list's empty view, so
     * ListView shows it only while the adapter is empty. Each call adds one more view to the
     * parent.
     */
    public void displayCommonTips(ListView listview, String msg, boolean needListener) {
        Log.d("CommonActivity", "displayCommonTips");
        // Built from the application context rather than the activity, so the tip view does not
        // hold this screen's activity.
        Context context = MainApplication.getInstance().getContext();
        TextView commonNullTipsTextView;
        commonNullTipsTextView = new TextView(context);
        commonNullTipsTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        commonNullTipsTextView.setText(msg);
        commonNullTipsTextView.setGravity(Gravity.CENTER);
        commonNullTipsTextView.setVisibility(View.GONE);

        ((ViewGroup) listview.getParent()).addView(commonNullTipsTextView);

        listview.setEmptyView(commonNullTipsTextView);

        // When needListener is set, tapping the tip calls onBtnCommonTipsClick, letting the
        // subclass reload data.
        if (needListener) {
            commonNullTipsTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d("onClick", "点击了commonTips,重新加载数据。。。。");
                    onBtnCommonTipsClick();
                }
            });
        }
    }

    public void showDialog() {
        Utils.showDialog(getActivity());
    }

    public void dismissDialog() {
        Utils.dismissDialog();
    }

    // Broadcast
    private MyBroadcastReceiver mReceiver;

    // 本地广播
    private MyBroadcastReceiver mReceiverLocal;

    // 头像变化的本地广播接收器
    private BroadcastReceiver iconChangeReceiver;

    protected void onUserIconChange() {
    }

    protected Long getUserId() {
        return DataUtils.getUserId();
    }

    protected String getDisplayName() {
        return DataUtils.getDisplayName();
    }

    /**
     * Counts whole pages of 20 only: 45 items give 2, 19 give 0, and null gives 0.
     */
    public int getLocalPageCount(List<?> list) {
        if (list == null) {
            return 0;
        }

        int size = list.size();

        // 每页20条
        return size / 20;
    }

    /**
     * @return Long
     */
    public Long getDbId() {
        // Each missing link in the chain (application, preferences, tenant) yields null instead of
        // throwing.
        MainApplication mainApplication = MainApplication.getInstance();
        if (mainApplication == null) {
            return null;
        }
        PrefercesService prefercesService = mainApplication.getPreferces();
        if (prefercesService == null) {
            return null;
        }
        Tenant tenant = prefercesService.getTenant();
        if (tenant != null) {
            return tenant.getDbid();
        }
        return null;
    }

    /**
     * Inner class, so each instance forwards to this fragment. The same type serves both the
     * system and the local receiver.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        public MyBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // A null intent is ignored; otherwise the action and extras go to onBroadcastReceive,
            // where extras may be null.
            if (intent != null) {
                String action = intent.getAction();
                Bundle bundle = intent.getExtras();
                onBroadcastReceive(action, bundle);

            }
        }
    }

    /**
     * 接收系统广播时，状态变换
     * 
     * @param bundle
     */
    protected void onBroadcastReceive(String action, Bundle bundle) {

    }

    /**
     * get system receive action
     */
    protected List<String> getActions() {
        // Returning null means no system receiver is registered. Subclasses return the actions
        // they want delivered to onBroadcastReceive.
        return null;
    }

    /**
     * get local receive action
     */

    protected List<String> getActionsLocal() {
        // Same contract as getActions, but for actions sent through LocalBroadcastManager within
        // this app process.
        return null;
    }

    private void registerBroadcast() {
        List<String> actions = getActions();
        if (actions != null) {
            // Reuses an existing receiver, so a repeated registration keeps one instance.
            if (mReceiver == null) {
                mReceiver = new MyBroadcastReceiver();
            }

            IntentFilter filter = new IntentFilter();
            for (int i = 0; i < actions.size(); i++) {
                filter.addAction(actions.get(i));
            }
            try {
                getActivity().registerReceiver(mReceiver, filter);
            } catch (IllegalArgumentException e) {
                // 注册失败时将receiver置空
                mReceiver = null;
                logger.error("registerBroadcast：" + Utils.getStackTrace(e));
            }
        }

        List<String> actionsLocal = getActionsLocal();
        if (actionsLocal != null) {
            if (mReceiverLocal == null) {
                mReceiverLocal = new MyBroadcastReceiver();
            }

            IntentFilter filter = new IntentFilter();
            for (int i = 0; i < actionsLocal.size(); i++) {
                filter.addAction(actionsLocal.get(i));
            }

            try {
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiverLocal, filter);
            } catch (IllegalArgumentException e) {
                // 注册失败时将receiver置空
                mReceiverLocal = null;
                logger.error("registerBroadcast：" + Utils.getStackTrace(e));
            }
        }

    }

    protected void sendBroadcast(String actionName, Bundle bundle) {
        Intent intent = new Intent();

        intent.setAction(actionName);
        // A non-null bundle is required here, unlike sendBroadcastLocal below, which substitutes
        // an empty one.
        intent.putExtras(bundle);
        getActivity().sendBroadcast(intent);

    }

    protected void sendBroadcastLocal(String actionName, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        Intent intent = new Intent();

        intent.setAction(actionName);
        intent.putExtras(bundle);
        // Delivered only to receivers registered with LocalBroadcastManager in this process, such
        // as mReceiverLocal of other fragments.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    protected void showToast(String message) {
        // Skips toasts while detached or finishing. mToastUtil exists only from onActivityCreated
        // until onDestroy.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Null or empty messages are dropped silently.
        if (!TextUtils.isEmpty(message)) {
            mToastUtil.showToast(message);
        }
    }

    protected void showToast(int resId) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        mToastUtil.showToast(resId);
    }
}
