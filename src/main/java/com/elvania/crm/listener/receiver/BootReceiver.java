/*
 * Broadcast receiver that calls TaskAlarmManager.resetTaskAlarm for any intent it gets, so task
 * alarms are set again; it never reads the intent's contents.
 */
package com.elvania.crm.listener.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvania.crm.util.TaskAlarmManager;

/**
 * BootReceiver @description 重启后设置提醒 
 */
public class BootReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		TaskAlarmManager.resetTaskAlarm();
	}

}
