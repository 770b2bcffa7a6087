/*
 * Runs the whole plug-in end to end in Robolectric. It makes the Unity scripts' notification
 * calls, lets Android run services and fire alarms, then sends ADM broadcasts. Every host step is
 * followed by runAndroid, which delivers broadcasts and runs the services they start. Finally it
 * prints what Unity received and which notifications are active.
 */
package com.vellalia.superskater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.dalmelia.localnotifications.NotificationService;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the hosts' part (the Unity scripts' calls, what Android and ADM deliver) and
 * prints what comes back. Run it with: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	private final Application app = RuntimeEnvironment.getApplication();

	// Android: each started service handles its intent, and broadcasts are delivered.
	@SuppressWarnings("unchecked")
	private void runAndroid() throws Exception {
		// Delivers any queued broadcasts first, since a receiver may start a service.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			// The service class is read from each intent's component, so one loop serves both
			// NotificationService and the ADM handler. The unchecked cast assumes every started
			// service is an IntentService.
			Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(i.getComponent().getClassName());
			Robolectric.buildIntentService(service, i).create().handleIntent();
		}
		// Delivers broadcasts sent while the services ran.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		// The Unity scripts, with the game's activity.
		Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		NotificationService.ScheduleNotification(game, 1, 60, "Daily bonus", "Your bonus is waiting", "");
		NotificationService.ScheduleNotification(game, 2, 120, "New track", "Try the canal track", "");
		// Queued after both schedule calls, so id 2 is removed once its alarm exists and only
		// alarm 1 is left.
		NotificationService.CancelNotification(game, 2, 120, "New track", "Try the canal track", "");
		runAndroid();

		// Android: the alarms that remain fire.
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// Iterates over a copy, so changes to the scheduled list during firing do not affect the
		// loop. Firing alarm 1 reaches AlarmReceiver, which shows notification 1.
		for (ScheduledAlarm alarm : new ArrayList<ScheduledAlarm>(alarms.getScheduledAlarms())) alarms.fireAlarm(alarm);
		runAndroid();

		// ADM: a registration, then a message.
		app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.REGISTRATION")
				.putExtra("registration_id", "amzn1.adm-registration.example"));
		// The registration reaches Unity as OnRegistered. The message has a content title, so it
		// goes to Unity as OnMessage and is also posted while notifications are enabled.
		app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE")
				.putExtra("content_title", "Race day").putExtra("content_text", "Meet at the skate park"));
		runAndroid();

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) System.out.println("Unity received " + item.msg);
		// Expected: notification 1 with "Daily bonus / Your bonus is waiting", plus the one posted
		// for the ADM message.
		for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
			Notification n = shown.getNotification();
			System.out.println("Notification " + shown.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}
}
