/*
 * Stand-in for Amazon Device Messaging's on-device library, which no registry serves: only what
 * this project calls. ADM delivers its intents to this receiver, which hands each one on to the
 * handler service it was made with.
 */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
	private final Class<?> handlerClass;

	public ADMMessageReceiver(Class<?> handlerClass) {
		this.handlerClass = handlerClass;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClass(context, handlerClass));
	}
}
