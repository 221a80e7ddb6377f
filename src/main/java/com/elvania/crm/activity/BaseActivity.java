/*
 * Base activity for the app. It passes the current employee ID to every activity it starts and
 * manages two broadcast receivers. In onCreate, employeeId is taken from the incoming intent,
 * defaulting to the logged-in user. Each startActivity call then adds that ID, unless one is
 * already set, along with the caller's hash code and class name. Subclasses choose actions through
 * getActions for system broadcasts and getActionsLocal for LocalBroadcastManager. Both receivers
 * pass action and extras to onBroadcastReceive, and onDestroy unregisters whichever one was
 * registered.
 */
package com.elvania.crm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseActivity extends FragmentActivity {

    protected final Logger             logger = LoggerFactory.getLogger(this.getClass());

    /**
     * 员工id
     */
    protected Long       employeeId;
    /**
     * Receiver for system-wide broadcasts. It is null when getActions returns null or registration
     * failed, and onDestroy skips null receivers.
     */
    private MyBroadcastReceiver mReceiver;
    private MyBroadcastReceiver mReceiverLocal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        if (intent != null && DataUtils.getUserId() != null) {
            // An explicit "employeeId" extra wins; otherwise the logged-in user's ID is used, so
            // screens opened for another employee keep that employee.
            employeeId = intent.getLongExtra("employeeId", DataUtils.getUserId());
        }

        registerBroadcast();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // A target intent that already names an employee is not overwritten, so a caller can open
        // another employee's data on purpose.
        if (employeeId != null && !intent.hasExtra("employeeId")) {
            intent.putExtra("employeeId", employeeId);
        }
        // Each launched activity gets this activity's hash code and class name, so it can tell
        // which screen opened it.
        intent.putExtra("hash_code", this.hashCode());
        intent.putExtra("callingActivity", this.getClass().getName());
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(Intent intent) {
        if (employeeId != null && !intent.hasExtra("employeeId")) {
            intent.putExtra("employeeId", employeeId);
        }
        intent.putExtra("hash_code", this.hashCode());
        intent.putExtra("callingActivity", this.getClass().getName());
        super.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // finish is called after the default back handling, so the activity closes even where a
        // subclass or fragment would otherwise keep it.
        super.onBackPressed();
        this.finish();
    }

    public void showDialog() {
        Utils.showDialog(this);
    }

    public void dismissDialog() {
        Utils.dismissDialog();
    }


    /**
     * Forwards each received intent's action and extras to onBroadcastReceive; null intents are
     * dropped.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                Bundle data = intent.getExtras();
                onBroadcastReceive(action, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            this.unregisterReceiver(mReceiver);
        }
        if (mReceiverLocal != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);
        }
    }

    /**
     * Registers each receiver only when its action list is non-null; an empty list still registers
     * with an empty filter. On IllegalArgumentException the field is reset to null, so onDestroy
     * does not try to unregister a receiver that was never registered.
     */
    protected void registerBroadcast() {
        List<String> actions = getActions();
        if (actions != null) {
            if (mReceiver == null) {
                mReceiver = new MyBroadcastReceiver();
            }
            IntentFilter intentFilter = new IntentFilter();
            for (int i = 0; i < actions.size(); i++) {
                intentFilter.addAction(actions.get(i));
            }
            try {
                registerReceiver(mReceiver, intentFilter);
            } catch (IllegalArgumentException e) {
                mReceiver = null;
                logger.error("registerBroadcast：" + Utils.getStackTrace(e));
            }
        }
        List<String> actionsLocal = getActionsLocal();
        if (actionsLocal != null) {
            if (mReceiverLocal == null) {
                mReceiverLocal = new MyBroadcastReceiver();
            }
            IntentFilter intentFilter = new IntentFilter();
            for (int i = 0; i < actionsLocal.size(); i++) {
                intentFilter.addAction(actionsLocal.get(i));
            }
            try {
                LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, intentFilter);
            } catch (IllegalArgumentException e) {
                mReceiverLocal = null;
                logger.error("registerBroadcast：" + Utils.getStackTrace(e));
            }
        }
    }

    /**
     * Overload of Context.sendBroadcast(Intent) that builds the intent from an action. With null
     * data the receiver gets null extras.
     */
    public void sendBroadcast(String action, Bundle data) {
        Intent intent = new Intent();
        intent.setAction(action);
        if (data != null) {
            intent.putExtras(data);
        }
        sendBroadcast(intent);
    }

    public void sendBroadcastLocal(String action, Bundle data) {
        Intent intent = new Intent();
        intent.setAction(action);
        // An empty Bundle is always attached, so local receivers get non-null extras even when the
        // caller passes null.
        if (data == null) {
            data = new Bundle();
        }
        intent.putExtras(data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Hook for subclasses; data may be null for global broadcasts sent without extras.
     */
    protected void onBroadcastReceive(String action, Bundle data) {
    }

    /**
     * Subclasses return actions for local broadcasts; null means no local receiver is registered.
     */
    protected List<String> getActionsLocal() {
        return null;
    }


    /**
     * Subclasses return actions for system broadcasts; null means no system receiver is
     * registered.
     */
    protected List<String> getActions() {
        return null;
    }

}
