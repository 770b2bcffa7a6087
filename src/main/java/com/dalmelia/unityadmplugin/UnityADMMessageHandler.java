/*
 * Receives Amazon Device Messaging callbacks and relays each to Unity through
 * UnityADM.sendMessage, tagged with one of four fixed message names. For an incoming message,
 * every intent extra is copied into a JSON object. That object is sent to Unity as text and, when
 * UnityADM.notificationsEnabled is set, is read back to build a status-bar notification.
 * Registration, unregistration and errors forward their single string unchanged.
 */
package com.dalmelia.unityadmplugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.dalmelia.localnotifications.NotificationService;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityADMMessageHandler extends ADMMessageHandlerBase {
	private static final String TAG = "UnityADMMessageHandler";
	
	// Unity message names
	private static final String ON_MESSAGE = "OnMessage";
	private static final String ON_ERROR = "OnError";
	private static final String ON_REGISTERED = "OnRegistered";
	private static final String ON_UNREGISTERED = "OnUnregistered";

	// One fixed id: each ADM message replaces the previous one in the status bar.
	private static final int ADM_NOTIFICATION_ID = 1000;

	/**
	 * Passes this handler class to the ADM receiver base so that incoming ADM broadcasts are
	 * handed to UnityADMMessageHandler.
	 */
	public static class MessageAlertReceiver extends ADMMessageReceiver {
        public MessageAlertReceiver() {
            super(UnityADMMessageHandler.class);
        }
    }
	
	public UnityADMMessageHandler() {
		super(UnityADMMessageHandler.class.getName());
	}

	public UnityADMMessageHandler(String className) {
		super(className);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onMessage(final Intent intent) {
		Log.v(TAG, "onMessage");
		final Bundle extras = intent.getExtras();
        Set<String> keys = extras.keySet();
        JSONObject json = new JSONObject();

        // Iterate through all keys, log them and collect them into a JSON object for Unity
        try {
            // Each extra is logged and stored under its own key. If a put throws JSONException,
            // Unity gets no OnMessage, but the notification step below still runs on the keys
            // already copied.
            for (String key : keys) {
                Log.v(TAG, key + ": " + extras.get(key));
                json.put(key, extras.get(key));
            }
            UnityADM.sendMessage(ON_MESSAGE, json.toString());
        } catch (JSONException e) {
            Log.v(TAG, "No content_title specified, not showing anything in Android status bar");
            e.printStackTrace();
        }

        // Unity already has the message here; this flag only decides whether a status-bar
        // notification is also shown.
        if (!UnityADM.notificationsEnabled) {
        	Log.v(TAG, "Notifications are disabled.");
        } else { 
            // default to android status bar notification using info from json
	        try {
	        	// content_title is required: if it is absent, getString throws and control jumps
	        	// to the outer catch, so nothing is shown. For extras {content_title: "Hi"}, the
	        	// text is "" and the ticker is "Hi".
	        	String contentTitle = json.getString("content_title");
	        	Log.v(TAG, "Constructing Notification: " +contentTitle);
	        	String contentText = "";
	        	try {
	        		contentText = json.getString("content_text");
	        	} catch (JSONException ex) {}
	        	Log.v(TAG, "Constructing Notification: " +contentText);
	        	String ticker;
	        	try {
	        		ticker = json.getString("ticker");
	        	} catch (JSONException ex) {
	        		ticker = contentTitle;
	        	}
	        	Log.v(TAG, "Constructing Notification: " +ticker);

	            Log.v(TAG, "Sending notification: "+contentTitle+", "+contentText);
	        	// An empty sound makes ShowNotification add the default sound, and the fixed ID
	        	// replaces any earlier ADM notification.
	        	NotificationService.ShowNotification(this, contentTitle, contentText, ticker, "", ADM_NOTIFICATION_ID);
	        } catch (JSONException e) {
	            Log.v(TAG, "No content_title specified, not showing anything in Android status bar");
	        }
        }
	}

	@Override
	protected void onRegistrationError(String error) {
		Log.e(TAG, "SampleADMMessageHandler:onRegistrationError " + error);
		UnityADM.sendMessage(ON_ERROR, error);
	}

	@Override
	protected void onRegistered(String newRegistrationId) {
		Log.i(TAG, "ADM onRegistered callback fired. registrationId: " + newRegistrationId);
		UnityADM.sendMessage(ON_REGISTERED, newRegistrationId);
	}

	@Override
	protected void onUnregistered(String registrationId) {
		Log.i(TAG, "ADM onRegistered callback fired. registrationId: " + registrationId);		
		UnityADM.sendMessage(ON_UNREGISTERED, registrationId);
	}
}
