/*
 * Posts or cancels a status bar notification whose tap opens the app's launcher activity; from API
 * 26 it first makes sure a notification channel exists so the builder can target it. Calling it
 * again with the same id replaces the earlier notification and updates its pending intent.
 */
package com.priviren.xcloud.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.priviren.xcloud.R;

/**
 * 状态栏通知
 */
public class NotificationUtil {

	/**
	 * 通知渠道（Android 8.0 起需要）
	 */
	private static final String CHANNEL_ID = "xcloud_message";

	/**
	 * 显示通知，点击后打开程序
	 *
	 * @param id           通知id，相同id的通知会被替换
	 * @param isOngoing    是否为常驻通知（不能被清除）
	 * @param isAutoCancel 点击后是否自动消失
	 * @param iconRes      状态栏图标
	 */
	public static void showMessageNotify(Context context, String title, String text, int id, boolean isOngoing,
			boolean isAutoCancel, int iconRes) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager == null) {
			return;
		}
		Notification.Builder builder;
		// Creating a channel whose id already exists leaves the user's settings for that channel
		// unchanged, so doing this on every notification does no harm.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(iconRes).setContentTitle(title).setContentText(text).setTicker(text)
				.setWhen(System.currentTimeMillis()).setOngoing(isOngoing).setAutoCancel(isAutoCancel);

		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// If there is no launcher activity, the notification still shows but does nothing when
		// tapped.
		if (launchIntent != null) {
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= 23) {
				// FLAG_IMMUTABLE exists from API 23, and newer systems require a mutability flag
				// on every PendingIntent.
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			// The notification id also serves as the request code, so different ids get distinct
			// PendingIntents instead of sharing one.
			builder.setContentIntent(PendingIntent.getActivity(context, id, launchIntent, flags));
		}
		notificationManager.notify(id, builder.build());
	}

	/**
	 * 移除通知
	 */
	public static void removeNotifycation(Context context, int id) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancel(id);
		}
	}
}
