/*
 * Turns incoming push messages into tapped-to-open notifications for MainActivity. The "message"
 * data value is split on ":@@:" into a type, an item index, a board number and the shown text.
 * Each type is then checked against its on/off preference. Sound and vibration preferences set the
 * notification defaults. The static kind field is set before use and serves as both the
 * PendingIntent request code and the notification id, so a later message with the same kind
 * replaces the earlier notification.
 */
package com.galmemex.jci.dalseojc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMMessageService extends FirebaseMessagingService {

	private static final String TAG = "FCMMessageService";
	static String registration_id;
	/**
	 * Set to the item index for "n" and "b", to 0 for "t"; any other type leaves the value from
	 * the previous message, since the field is static.
	 */
	static int kind;
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "From: " + remoteMessage.getFrom());
		// Only messages with a data payload are handled; a message with an empty data map shows
		// nothing here.
		if (remoteMessage.getData().size() > 0) {
			Log.d(TAG, "Message getData");
			sendNotification(remoteMessage.getData().get("message"));
		}
	}

	private void sendNotification(String message) {
		// Example: "n:@@:42:@@:3:@@:Hello" gives fields ["n","42","3","Hello"]; text after a
		// fourth separator lands in fields[4] and is never shown.
		String fields[] = message.split(":@@:");

		// expected format: type:@@:item index:@@:board div:@@:text
		if(fields.length<4)
			return;

		// This is the default preference file for the package; every switch read below is treated
		// as on when it was never saved.
		SharedPreferences shPref = getSharedPreferences(getPackageName()+"_preferences", MODE_PRIVATE);
		boolean noticeCheck = shPref.getBoolean(Common.PREFERENCE_KEY_NOTI_NOTICE, true);
		boolean communityCheck = shPref.getBoolean(Common.PREFERENCE_KEY_NOTI_COMMUNITY, true);
		boolean talkCheck = shPref.getBoolean(Common.PREFERENCE_KEY_NOTI_TALK, true);
		boolean soundPre = shPref.getBoolean(Common.PREFERENCE_KEY_NOTI_SND, true);
		boolean vibratePre = shPref.getBoolean(Common.PREFERENCE_KEY_NOTI_VIB, true);
		
		int defaults = 0;
		if(soundPre) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if(vibratePre) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}

		Intent deepIntent = new Intent(this, MainActivity.class);
		// For "n" and "b" the tapped notification carries ItemIdx as a string and BoardDiv as an
		// int; fields[1] and fields[2] must parse as integers. A disabled category ends here with
		// no notification.
		if (fields[0].equals("n")) {
			if (noticeCheck == true) {
				kind = Integer.parseInt(fields[1]);
				Bundle dBundle = new Bundle();
				dBundle.putString("ItemIdx", fields[1]);
				dBundle.putInt("BoardDiv", Integer.parseInt(fields[2]));
				deepIntent.putExtras(dBundle);
			} else {
				return;
			}
		}
		if (fields[0].equals("b")) {
			if (communityCheck == true) {
				kind = Integer.parseInt(fields[1]);
				Bundle dBundle = new Bundle();
				dBundle.putString("ItemIdx", fields[1]);
				dBundle.putInt("BoardDiv", Integer.parseInt(fields[2]));
				deepIntent.putExtras(dBundle);
			} else {
				return;
			}
		}
		if (fields[0].equals("t")) {
			if (talkCheck == true) {
				kind = 0;
			} else {
				return;
			}
		}
		// FLAG_UPDATE_CURRENT makes a PendingIntent with the same request code take this message's
		// extras instead of keeping the old ones.
		PendingIntent deepPendingIntent = PendingIntent.getActivity(this, kind, deepIntent, PendingIntent.FLAG_UPDATE_CURRENT);


		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder builder;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel is only created when absent, so its vibration setting stays as it was on
			// first creation, whatever vibratePre says later.
			if (notificationManager.getNotificationChannel("default_channel_id") == null) {
				NotificationChannel channel = new NotificationChannel("default_channel_id", "Default Channel", NotificationManager.IMPORTANCE_HIGH);
				channel.setLightColor(Color.GREEN);
				if(vibratePre) {
					channel.enableVibration(true);
				}
				notificationManager.createNotificationChannel(channel);
			}
			builder = new NotificationCompat.Builder(this, "default_channel_id");
		} else {
			builder = new NotificationCompat.Builder(this);
		}
		builder.setSmallIcon(R.drawable.noti_icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(fields[3])
				.setDefaults(defaults)
				.setAutoCancel(true)
				.setSound(soundUri)
				.setContentIntent(deepPendingIntent);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); 
			 // wake the screen for a few seconds
			 PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
			                 PowerManager.FULL_WAKE_LOCK, TAG);
			 // The timeout releases the wake lock by itself after 5000 ms, so no release call is
			 // needed.
			 wakeLock.acquire(5000);

		// Example: the message above posts with id 42, replacing any earlier notification for item
		// 42.
		notificationManager.notify(kind, builder.build());
		
	}
}
