/*
 * Hosts one map fragment at a time in R.id.layout_map. It starts with AMapLBSFragment and lets the
 * user swap it for the Baidu or Tencent fragment through a picker dialog. The dialog's entries
 * carry type ids 0, 1 and 2, and onItemClick switches on those ids to pick the fragment that
 * replaces the container's content. Taps on the locate icon are not handled here: they are passed
 * to every listener added through registerOnClickListeners, so the shown map fragment can react to
 * them.
 */
package com.elvania.crm.activity.lbs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.elvania.crm.activity.CommonNoTopBarActivity;
import com.elvania.crm.adapter.lbs.LBSAppGridAdapter;
import com.elvania.crm.data.holder.LBSSdkInfoHolder;
import com.elvania.crm.fragment.lbs.AMapLBSFragment;
import com.elvania.crm.fragment.lbs.BaiduLBSFragment;
import com.elvania.crm.fragment.lbs.TencentLBSFragment;
import com.elvania.crm.widget.lbs.LBSSwitchSDKDialog;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class LBSMainActivity extends CommonNoTopBarActivity implements View.OnClickListener,
        LBSSwitchSDKDialog.OnItemClickListener {

    /**
     * Set in onCreate and used for both the first add and every later replace, so onItemClick
     * relies on onCreate having run.
     */
    private FragmentManager fragmentManager;

    /**
     * Listeners told about locate-icon taps. Both register and unregister lock on this list and
     * ignore null.
     */
    private List<View.OnClickListener> onClickListeners = new ArrayList<>();

    private ImageView switchImageView;

    private ImageView getLocImageView;

    private LBSSwitchSDKDialog lbsSwitchSDKDialog;

    /**
     * Removes the listener under the list lock. A null listener, or one that was never registered,
     * is ignored.
     */
    public void unRegisterOnClickListeners(View.OnClickListener onClickListener) {
        if (onClickListener != null) {
            synchronized (onClickListeners) {
                if (onClickListeners != null && onClickListeners.contains(onClickListener)) {
                    onClickListeners.remove(onClickListener);
                }
            }
        }
    }

    /**
     * Adds a listener at most once, so registering it twice does not make one tap call it twice.
     */
    public void registerOnClickListeners(View.OnClickListener onClickListener) {
        if (onClickListener != null) {
            synchronized (onClickListeners) {
                if (onClickListeners != null && !onClickListeners.contains(onClickListener)) {
                    onClickListeners.add(onClickListener);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取Fragment管理者
        fragmentManager = getSupportFragmentManager();
        // 开启事物
        AMapLBSFragment aMapLBSFragment = new AMapLBSFragment();
        // 添加高德地图Fragment
        if (savedInstanceState == null) {
            // Only adds on a fresh start. After recreation the fragment manager restores the
            // earlier fragment, and adding again would put a second map in the same container.
            fragmentManager.beginTransaction().add(R.id.layout_map, aMapLBSFragment).commit();
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_lbs_main_common;
    }

    @Override
    protected void findView() {
        super.findView();
        switchImageView = (ImageView) findViewById(R.id.iv_switch_map);
        getLocImageView = (ImageView) findViewById(R.id.iv_lbs_get_loc);
    }

    @Override
    protected void setListener() {
        super.setListener();
        switchImageView.setOnClickListener(this);
        getLocImageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_switch_map:
                // 显示选择地图 Dialog
                showSwitchMapSDKDialog();
                break;
            // Passes the same tapped view to each registered listener in the order they were
            // added; null entries are skipped.
            case R.id.iv_lbs_get_loc: {
                if (onClickListeners != null) {
                    for (View.OnClickListener onClickListener : onClickListeners) {
                        if (onClickListener != null) {
                            onClickListener.onClick(v);
                        }
                    }
                }
            }
                break;
        }

    }

    private void showSwitchMapSDKDialog() {
        // The type ids 0, 1 and 2 given here are the cases onItemClick switches on, so the ids and
        // the switch must stay matched.
        List<LBSSdkInfoHolder> lbsSdkInfoHolders = new ArrayList<LBSSdkInfoHolder>();
        lbsSdkInfoHolders.add(new LBSSdkInfoHolder(0, R.mipmap.logo_amap_map,
                getString(R.string.lbs_grid_info_amap)));
        lbsSdkInfoHolders.add(new LBSSdkInfoHolder(1, R.mipmap.logo_baidu_map,
                getString(R.string.lbs_grid_info_baidu)));
        lbsSdkInfoHolders.add(new LBSSdkInfoHolder(2, R.mipmap.logo_tencent_map,
                getString(R.string.lbs_grid_info_tencent)));
        lbsSwitchSDKDialog = LBSSwitchSDKDialog.newInstance(lbsSdkInfoHolders);
        lbsSwitchSDKDialog.setOnItemClickListener(this);
        lbsSwitchSDKDialog.show(getFragmentManager(), "Dialog_switch_lbs_sdk");

    }

    /**
     * Dismisses the picker first, then reads the chosen entry from the adapter by position.
     * Tapping the second entry yields type 1 and a new BaiduLBSFragment. A type outside 0 to 2
     * changes nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id,
            LBSAppGridAdapter lbsAppGridAdapter) {
        if (lbsSwitchSDKDialog != null) {
            lbsSwitchSDKDialog.dismiss();
        }
        if (lbsAppGridAdapter != null) {
            LBSSdkInfoHolder holder = lbsAppGridAdapter.getItem(position);
            if (holder != null) {
                switch (holder.getType()) {
                    case 0:// 高德
                        // 开启事物
                        AMapLBSFragment aMapLBSFragment = new AMapLBSFragment();
                        // replace removes whatever fragment is in layout_map, so only one map is
                        // active at once. Choosing the current map again still swaps in a fresh
                        // instance.
                        FragmentTransaction fragmentTransaction = fragmentManager
                                .beginTransaction();
                        // 替换高版本Fragment
                        fragmentTransaction.replace(R.id.layout_map, aMapLBSFragment).commit();
                        break;
                    case 1:// 百度
                        // 开启事物
                        BaiduLBSFragment baiduLBSFragment = new BaiduLBSFragment();
                        FragmentTransaction fragmentTransaction1 = fragmentManager
                                .beginTransaction();
                        // 替换高版本Fragment
                        fragmentTransaction1.replace(R.id.layout_map, baiduLBSFragment).commit();
                        break;
                    case 2:// 腾讯
                        // 开启事物
                        TencentLBSFragment tencentLBSFragment = new TencentLBSFragment();
                        FragmentTransaction fragmentTransaction2 = fragmentManager
                                .beginTransaction();
                        // 替换高版本Fragment
                        fragmentTransaction2.replace(R.id.layout_map, tencentLBSFragment).commit();
                        break;
                }
            }
        }
    }
}
