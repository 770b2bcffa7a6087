/*
 * Tests UnityADMMessageHandler by sending ADM-shaped broadcasts to the manifest's receiver and
 * running the handler service that the receiver starts. It then reads what Unity got from log
 * lines tagged "Unity" and what was posted from the shadow notification manager.
 * UnityADM.notificationsEnabled is static and outlives a test, so it is saved when the instance is
 * built and restored after each test.
 */
package com.dalmelia.unityadmplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class UnityADMMessageHandlerTest {
	private static final String RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
	private static final String REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

	private final boolean notificationsEnabled = UnityADM.notificationsEnabled;

	@After
	public void restoreFlag() {
		UnityADM.notificationsEnabled = notificationsEnabled;
	}

	// Delivers the intent as ADM does: to the manifest's receiver, which starts the handler service.
	private void deliver(Intent admIntent) {
		app.sendBroadcast(admIntent);
		shadowOf(Looper.getMainLooper()).idle();
		// Expects the broadcast to have started exactly one service, the handler, and runs its
		// intent synchronously.
		Robolectric.buildIntentService(UnityADMMessageHandler.class, shadowOf(app).getNextStartedService())
				.create().handleIntent();
	}

	// What Unity received, read from the UnityPlayer stand-in's log.
	private List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		// The log builds up across every delivery within a test, which is why a test clears it
		// before checking a single message again.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
		return messages;
	}

	/**
	 * Asserts that exactly one message reached Unity, strips the "UnityADM.OnMessage: " prefix and
	 * parses the rest as JSON. For example, message() plus content_text must give 3 keys, so every
	 * extra is copied into the payload. A message to any other method keeps its prefix and fails
	 * to parse.
	 */
	private JSONObject onMessagePayload(int keys) throws Exception {
		List<String> messages = unityMessages();
		assertEquals(1, messages.size());
		JSONObject json = new JSONObject(messages.get(0).replaceFirst("^UnityADM\\.OnMessage: ", ""));
		assertEquals(keys, json.length());
		return json;
	}

	private static Intent message() {
		// "level" is a string extra and must reach Unity unchanged as the JSON string "3".
		return new Intent(RECEIVE).putExtra("content_title", "Race day").putExtra("level", "3");
	}

	@Test
	public void messageReachesUnityAndShowsInTheStatusBar() throws Exception {
		deliver(message().putExtra("content_text", "A new track"));

		JSONObject json = onMessagePayload(3);
		assertEquals("Race day", json.getString("content_title"));
		assertEquals("A new track", json.getString("content_text"));
		assertEquals("3", json.getString("level"));
		Notification shown = notifications.getAllNotifications().get(0);
		assertEquals(1, notifications.size());
		assertEquals("Race day", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("A new track", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The ticker text is the content title.
		assertEquals("Race day", shown.tickerText.toString());
	}

	@Test
	public void noContentTitleOrDisabledNotificationsShowNothingButReachUnity() throws Exception {
		// Without content_title nothing is posted, yet the one-key payload still reaches Unity.
		deliver(new Intent(RECEIVE).putExtra("content_text", "quiet"));
		assertEquals("quiet", onMessagePayload(1).getString("content_text"));
		assertEquals(0, notifications.size());

		// Clearing the log lets onMessagePayload's single-message check see only the next
		// delivery.
		ShadowLog.clear();
		// With the switch off, even a message that has a title posts nothing.
		UnityADM.notificationsEnabled = false;
		deliver(message());
		assertEquals("Race day", onMessagePayload(2).getString("content_title"));
		assertEquals(0, notifications.size());
	}

	@Test
	public void registrationEventsReachUnity() {
		deliver(new Intent(REGISTRATION).putExtra("registration_id", "amzn1.reg.1"));
		deliver(new Intent(REGISTRATION).putExtra("unregistered", "amzn1.reg.1"));
		deliver(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));

		// Each registration intent reaches Unity as exactly one callback, in delivery order. The
		// "error" extra maps to OnError, "unregistered" to OnUnregistered, and "registration_id"
		// to OnRegistered.
		assertEquals(Arrays.asList("UnityADM.OnRegistered: amzn1.reg.1", "UnityADM.OnUnregistered: amzn1.reg.1",
				"UnityADM.OnError: SERVICE_NOT_AVAILABLE"), unityMessages());
	}
}
