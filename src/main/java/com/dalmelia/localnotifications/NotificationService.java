package com.dalmelia.localnotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;

/**
 * IntentService runs each start request on one worker thread, one after another, so scheduling and
 * cancelling never overlap.
 */
public class NotificationService extends IntentService {

	public static final String TAG = "LocalNotifications"; 
	
	static final String kAction_ScheduleNotification = "com.dalmelia.localnotifications.notificationservice.SCHEDULE_NOTIFICATION";
	static final String kAction_CancelNotification = "com.dalmelia.localnotifications.notificationservice.CANCEL_NOTIFICATION";
	
	public NotificationService() {
		super(NotificationService.class.getName());
		Log.d(TAG, "NotificationService created with name: "+NotificationService.class.getName());
	}
		
	@Override
	protected void onHandleIntent(Intent serviceIntent) {
		if (serviceIntent != null) {
			// Intents with any other action, or none, are ignored.
			if(kAction_ScheduleNotification.equals(serviceIntent.getAction())) {
				ScheduleNotification(serviceIntent);
			}
			else if(kAction_CancelNotification.equals(serviceIntent.getAction())) {
				CancelNotification(serviceIntent);
			}
		}
	}
	
	void ScheduleNotification(Intent serviceIntent) {
		if (serviceIntent != null)
		{
			// A missing "minutes" extra means one minute from now, in local wall-clock time.
			int minutes = serviceIntent.getIntExtra("minutes",1);
		    Calendar cal = Calendar.getInstance();
		    cal.add(Calendar.MINUTE, minutes);
			AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			PendingIntent pi = CreateAlarmPendingIntent(serviceIntent);

			// RTC_WAKEUP wakes the device. A later set() with a matching PendingIntent replaces
			// this alarm instead of adding one.
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
		}
	}
	
	PendingIntent CreateAlarmPendingIntent(Intent serviceIntent) {
		// The ID doubles as the request code, and a missing ID gives -1. Alarms are told apart
		// only by this code and the action.
		int ID = serviceIntent.getIntExtra("ID",-1);
	    // make intent and set extras for later
		Intent i = new Intent("com.dalmelia.localnotifications.AlarmReceiver.ALARM_FIRED");
		// All extras are copied, so the alarm broadcast carries the title, body, sound and ID.
		i.putExtras(serviceIntent.getExtras());
		// FLAG_UPDATE_CURRENT reuses a matching PendingIntent and swaps in the new extras. This is
		// why rescheduling an ID moves its alarm.
		return PendingIntent.getBroadcast(this, ID /* id */,
		        i, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	// Cancels the pending alarm and also removes the notification
	// if it is already shown in the status bar.
	void CancelNotification(Intent notificationIntent) {
		// Extras don't affect matching. Rebuilding with the same action and ID gives an equal
		// PendingIntent, so cancel() hits the scheduled alarm.
		PendingIntent pi = CreateAlarmPendingIntent(notificationIntent);
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
		
		// Also cancel the notification if it's still in the status bar
		int ID = notificationIntent.getIntExtra("ID",-1);
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// This assumes the notification was posted with the same ID.
		nm.cancel(ID);
	}

	/*
	 * Starts this service to schedule a local notification after the given number of minutes.
	 */ 
	public static void ScheduleNotification(Activity sourceActivity, int ID, int minutesToAdd, String title, String message, String sound) {
		Intent serviceIntent = CreateNotificationIntent(sourceActivity, ID, minutesToAdd, title, message, sound);
		serviceIntent.setAction(kAction_ScheduleNotification);
		sourceActivity.startService(serviceIntent);
	}	

	static Intent CreateNotificationIntent(Activity sourceActivity, int ID, int minutesToAdd, String title, String message, String sound) {
		Intent i = new Intent(sourceActivity, NotificationService.class);
		i.putExtra("ID",ID);
		i.putExtra("minutes",minutesToAdd);
		i.putExtra("title",title);
		i.putExtra("body",message);
		i.putExtra("sound",sound);
		i.putExtra("bundleID",sourceActivity.getPackageName());
		return i;
	}	

	public static void CancelNotification(Activity sourceActivity, int ID, int minutesToAdd, String title, String message, String sound) {
		Log.d(TAG, "Cancel notification with ID "+ID);
		// Only the ID matters for cancelling. The other values are just carried along.
		Intent i = CreateNotificationIntent(sourceActivity, ID, minutesToAdd, title, message, sound);
		i.setAction(kAction_CancelNotification);
		sourceActivity.startService(i);
	}
		
	/*
	 * @param sound Name of sound file in the res/raw dir; any extension is stripped.
	 * 	play default sound if empty.
	 */
	public static void ShowNotification(Context context, String contentTitle,
			String contentText, String ticker, String sound, int id) {
		Log.v(TAG, "showNotification");

		// Every notification shares this request code, so they all reuse one content
		// PendingIntent.
		final int REQUEST_CODE_UNITY_ACTIVITY = 1001;
        NotificationManager mNM;
        
        // flag holds notification settings
        int defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;

        // Set up an intent so that tapping the notifications returns to this
		// app:
		String packageName = context.getApplicationContext().getPackageName();
		Intent intent;
		try {
			ApplicationInfo mainInfo = context.getPackageManager()
					.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

			// in case the developer didn't specify their own string for the
			// title, use the app name from the manifest
			if (contentTitle == null || contentTitle.length() == 0) {
				// An empty or null title falls back to the app's label.
				contentTitle = context.getPackageManager()
						.getApplicationLabel(mainInfo).toString();
			}

			Log.i(TAG, "Finding Main Launcher: " + mainInfo.packageName);
			intent = context.getPackageManager()
					.getLaunchIntentForPackage(mainInfo.packageName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG,"Couldn't retreive Application Info so won't show notification: "+contentText);
			e.printStackTrace();
			// If the package lookup fails, no notification is shown.
			return;
		}
		
        PendingIntent contentIntent = PendingIntent.getActivity(context, REQUEST_CODE_UNITY_ACTIVITY, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // if a sound is not provided, add the default sound to the notification settings
		if (sound == null || sound.length() == 0) {
			defaults |= Notification.DEFAULT_SOUND;
			// The empty string keeps the string calls below working when sound was null.
			sound = "";
		}

	    Resources res = context.getResources();
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext()); 
	    
	    // set the scrolling text and the expanded view info
	    builder.setContentIntent(contentIntent);
	    builder.setTicker(ticker);
	    builder.setContentText(contentText);
	    builder.setContentTitle(contentTitle);

	    // strip the file extension to get the raw resource name
		if (sound.indexOf(".") != -1) {
			// For example, "jump.wav" becomes "jump".
			sound = sound.substring(0, sound.indexOf("."));
		}

		// getIdentifier returns 0 when no raw resource has this name.
		int soundAssetID = res.getIdentifier(sound, "raw", packageName);
		String uri = "android.resource://"+packageName+"/"+soundAssetID;
		Log.d(TAG, "Notification sound:"+sound+"  uri: "+uri);

	    builder.setSound(Uri.parse(uri));
	    builder.setWhen(System.currentTimeMillis());
	    // The app needs a drawable named "notification".
	    int notificationIconAssetID = res.getIdentifier("notification", "drawable", context.getPackageName());
        builder.setSmallIcon(notificationIconAssetID);
	    // default lights and vibrate, plus default sound when none was given
	    builder.setDefaults(defaults);
	    
		mNM = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		// Posting with an id already shown replaces that notification.
		mNM.notify(id, builder.build());
	}
	
}
