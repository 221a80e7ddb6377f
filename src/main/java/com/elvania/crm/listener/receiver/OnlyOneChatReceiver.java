/*
 * Broadcast receiver that opens ChatMainActivity with every extra of the incoming intent copied
 * over, from a new task with CLEAR_TOP. When the intent has no extras, it logs an error and opens
 * nothing.
 */
package com.elvania.crm.listener.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvania.crm.activity.im.ChatMainActivity;

import org.slf4j.LoggerFactory;

/**
 * 单人消息接收广播
 */
public class OnlyOneChatReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent data) {

		Intent intent = new Intent(context, ChatMainActivity.class);
		Bundle extras = data.getExtras();
		if (extras != null) {
			intent.putExtras(extras);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		} else {
			LoggerFactory.getLogger(OnlyOneChatReceiver.class).error("extras is empty!");
		}
	}

}
