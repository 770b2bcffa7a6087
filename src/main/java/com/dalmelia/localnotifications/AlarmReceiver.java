/*
 * Rebuilds a notification from a fired alarm's extras and shows it through
 * NotificationService.ShowNotification. The title is passed again as the ticker text, and an
 * intent without "ID" gives -1.
 */
package com.dalmelia.localnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm that NotificationService schedules and shows its notification.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String title = intent.getStringExtra("title");
		NotificationService.ShowNotification(context, title, intent.getStringExtra("body"), title,
				intent.getStringExtra("sound"), intent.getIntExtra("ID", -1));
	}
}
