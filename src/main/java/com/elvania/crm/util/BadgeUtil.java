package com.elvania.crm.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.storage.MainApplication;

import im.quar.autolayout.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 设置通知上的新消息个数
*/
public class BadgeUtil {
	/**
	 * 设置消息条目和内容
	 *
	*/
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	public static void setUnreadMessage(Context context, int mCount) {
		// Title and text come from the last stored unread message; if none was stored they are
		// null and the notification shows no text.
		String content = MainApplication.getInstance().getPreferces().get("lastUnreadMessageContent");
		String name = MainApplication.getInstance().getPreferces().get("lastUnreadMessageName");

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears all of this app's notifications so only one badge notification remains.
		mNotificationManager.cancelAll();

		Notification.Builder builder = new Notification.Builder(context)
					.setContentTitle(name)
					.setContentText(content)
					.setSmallIcon(R.mipmap.ic_launcher);
		Intent intent = new Intent(context, MainPagerIndicatorActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(pendingIntent);
		Notification notification = builder.build();
		notification.flags= Notification.FLAG_AUTO_CANCEL;
		// The message count is set by reflection on a field that exists only on some vendor
		// builds; elsewhere this throws, is logged, and the notification is still posted without a
		// count.
		try{
			//miui 设置消息数
			Field field = notification.getClass().getDeclaredField("extraNotification");
			Object extraNotification = field.get(notification);
			Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
			method.invoke(extraNotification, mCount); 
		} catch (Exception e) {
			e.printStackTrace();
		} 
		// Fixed id 0, so each call replaces the previous notification.
		mNotificationManager.notify(0, notification);
	}
}
