/*
 * Tests NotificationService the way Unity and Android would drive it. The static Unity calls only
 * queue service intents, so runStartedServices must run before any alarm is checked. The checks
 * then read Robolectric's shadow alarm and notification managers. Every test starts from a fresh
 * application, so alarms and notifications never carry over between tests.
 */
package com.dalmelia.localnotifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	/**
	 * Resource ids and the fallback label are looked up under this package, and the assertions
	 * assume it is the app's own.
	 */
	private static final String PACKAGE = "com.vellalia.superskater";
	private static final long MINUTE = 60 * 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(android.app.NotificationManager.class));
	/**
	 * Read once, when the test instance is built and before anything is scheduled. Trigger times
	 * are therefore checked to within one MINUTE of now plus the delay, which absorbs the time
	 * between this read and the service's own clock read.
	 */
	private final long now = Calendar.getInstance().getTimeInMillis();

	// Runs the intents that the Unity calls started through the service, as Android would.
	private void runStartedServices() {
		// Each getNextStartedService call takes one queued intent, so the loop runs them in the
		// order they were started and stops at null.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			// Runs synchronously on a new service instance, so the alarms exist as soon as this
			// returns.
			Robolectric.buildIntentService(NotificationService.class, i).create().handleIntent();
		}
	}

	/**
	 * Returns the first scheduled alarm whose saved intent has this "ID", with the alarm's trigger
	 * time added as "at" so a caller can check both. Returns null when no alarm matches.
	 */
	private Intent alarmIntent(int id) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent i = shadowOf(alarm.operation).getSavedIntent();
			if (i.getIntExtra("ID", -1) == id) return i.putExtra("at", alarm.triggerAtTime);
		}
		return null;
	}

	private static String title(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	@Test
	public void scheduledNotificationShowsWhenItsAlarmFires() {
		NotificationService.ScheduleNotification(activity, 7, 30, "Daily bonus", "Come back", "jump.wav");
		runStartedServices();

		// The delay argument is in minutes: 30 gives a trigger time 30 × 60,000 = 1,800,000 ms
		// after now.
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(Math.abs(alarm.triggerAtTime - (now + 30 * MINUTE)) < MINUTE);
		// Firing only queues the broadcast to AlarmReceiver. Idling the main looper delivers it,
		// so the notification exists before the asserts run.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();

		Notification shown = notifications.getNotification(7);
		assertEquals("Daily bonus", title(shown));
		assertEquals("Come back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getResources().getIdentifier("notification", "drawable", PACKAGE), shown.icon);
		// getIdentifier returns 0 when no drawable is found, so this guards against the equality
		// above passing as 0 == 0.
		assertNotEquals(0, shown.icon);
		// A named sound is the raw resource without its extension; the default sound stays off.
		int jump = app.getResources().getIdentifier("jump", "raw", PACKAGE);
		// The URI holds the raw resource's numeric id, not its name.
		assertEquals("android.resource://" + PACKAGE + "/" + jump, shown.sound.toString());
		assertEquals(0, shown.defaults & Notification.DEFAULT_SOUND);
	}

	@Test
	public void schedulingAnIdAgainMovesItsAlarm() {
		NotificationService.ScheduleNotification(activity, 7, 30, "First", "a", "");
		// The same ID scheduled again replaces the earlier alarm instead of adding one. Here 7
		// ends with the second title and a 90-minute delay, and 8 stays separate, which leaves 2
		// alarms.
		NotificationService.ScheduleNotification(activity, 7, 90, "Moved", "b", "");
		NotificationService.ScheduleNotification(activity, 8, 30, "Other", "c", "");
		runStartedServices();

		assertEquals(2, alarms.getScheduledAlarms().size());
		assertEquals("Moved", alarmIntent(7).getStringExtra("title"));
		assertTrue(Math.abs(alarmIntent(7).getLongExtra("at", 0) - (now + 90 * MINUTE)) < MINUTE);
		assertEquals("Other", alarmIntent(8).getStringExtra("title"));
	}

	@Test
	public void cancelRemovesOnlyThatIdsAlarmAndNotification() {
		NotificationService.ScheduleNotification(activity, 7, 30, "t", "m", "");
		NotificationService.ScheduleNotification(activity, 8, 30, "t", "m", "");
		// ShowNotification posts at once, without going through the service queue.
		NotificationService.ShowNotification(app, "t", "m", "t", "", 7);
		NotificationService.ShowNotification(app, "t", "m", "t", "", 8);
		// Only the id decides what is cancelled here; the other arguments are 0 and nulls. The
		// cancel is queued after both schedule intents, so it runs after the alarm it removes
		// exists.
		NotificationService.CancelNotification(activity, 7, 0, null, null, null);
		runStartedServices();

		assertEquals(1, alarms.getScheduledAlarms().size());
		assertNull(alarmIntent(7));
		assertNull(notifications.getNotification(7));
		assertEquals(1, notifications.size());
	}

	@Test
	public void serviceIgnoresIntentsWithAnotherActionOrNone() {
		for (String action : new String[] {null, "com.dalmelia.localnotifications.OTHER"}) {
			// CreateNotificationIntent gives the intent the service would normally get. Its action
			// is replaced with null or an unknown action, and the service must then schedule
			// nothing.
			Intent i = NotificationService.CreateNotificationIntent(activity, 7, 30, "t", "m", "").setAction(action);
			Robolectric.buildIntentService(NotificationService.class, i).create().handleIntent();
		}
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void emptyTitleAndSoundFallBackToAppLabelAndDefaultSound() {
		// The fourth argument is the ticker, not the title. A null sound turns the default sound
		// on.
		NotificationService.ShowNotification(app, "", "Track unlocked", "New track", null, 3);

		Notification shown = notifications.getNotification(3);
		// The app has no label of its own, so its label is the package name.
		assertEquals(PACKAGE, title(shown));
		assertEquals("New track", shown.tickerText.toString());
		assertEquals(Notification.DEFAULT_SOUND, shown.defaults & Notification.DEFAULT_SOUND);
		// Tapping the notification opens the game's UnityPlayerActivity.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
	}
}
