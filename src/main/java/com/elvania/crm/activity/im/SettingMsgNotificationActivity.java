/*
 * Lets the user switch vibration and sound for IM status-bar notifications. On creation both
 * switches are set from the current notification config. Each later switch change reads that
 * config again, changes only the matching flag and writes the whole config back.
 */
package com.elvania.crm.activity.im;

import android.os.Bundle;

import com.netease.helper.IMManager;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.widget.ShSwitchView;
import com.elvania.saas.crm.R;

public class SettingMsgNotificationActivity extends CommonActivity implements
        ShSwitchView.OnSwitchStateChangeListener {

    private ShSwitchView toggleShock;

    private ShSwitchView toggleSound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化后退键
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.setting_item_notification);

        StatusBarNotificationConfig statusBarNotificationConfig = IMManager
                .getStatusBarNotificationConfig();
        // The switches are used right after super.onCreate, so findView must already have bound
        // them by then.
        toggleShock.setOn(statusBarNotificationConfig.vibrate);
        toggleSound.setOn(statusBarNotificationConfig.ring);
    }

    @Override
    protected void findView() {
        super.findView();
        // 全局声音，震动
        toggleShock = (ShSwitchView) findViewById(R.id.toggle_shock);
        toggleSound = (ShSwitchView) findViewById(R.id.toggle_sound);
    }

    @Override
    protected void setListener() {
        super.setListener();
        toggleShock.setOnSwitchStateChangeListener(this);
        toggleSound.setOnSwitchStateChangeListener(this);

    }

    @Override
    protected void onTvLeftClick() {
        goBackward();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.im_message_notification;
    }

    /**
     * 关闭当前界面
     */
    private void goBackward() {
        finish();
    }

    @Override
    public void onSwitchStateChange(ShSwitchView v, boolean isOn) {
        // The config is fetched again rather than cached, so changing one flag keeps the current
        // value of the other.
        StatusBarNotificationConfig statusBarNotificationConfig = IMManager
                .getStatusBarNotificationConfig();
        switch (v.getId()) {
            case R.id.toggle_shock:
                statusBarNotificationConfig.vibrate = isOn;
                break;
            case R.id.toggle_sound:
                statusBarNotificationConfig.ring = isOn;
                break;
        }
        // Written back even when the id matches neither switch, in which case the config is
        // unchanged.
        IMManager.updateStatusBarNotificationConfig(statusBarNotificationConfig);
    }
}
