/*
 * Stand-in for Amazon Device Messaging's on-device library, which no registry serves: only what
 * this project calls. The service that ADMMessageReceiver starts; it turns each ADM intent into
 * one of the four callbacks.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
	static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
	static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";

	public ADMMessageHandlerBase(String name) {
		super(name);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		if (ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(intent);
		} else if (ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.hasExtra("error")) {
				onRegistrationError(intent.getStringExtra("error"));
			} else if (intent.hasExtra("unregistered")) {
				onUnregistered(intent.getStringExtra("unregistered"));
			} else {
				onRegistered(intent.getStringExtra("registration_id"));
			}
		}
	}

	protected abstract void onMessage(Intent intent);

	protected abstract void onRegistrationError(String error);

	protected abstract void onRegistered(String registrationId);

	protected abstract void onUnregistered(String registrationId);
}
