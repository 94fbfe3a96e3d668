/*
 * Static Android helpers called with a context. createNotificationChannel registers a
 * high-importance notification channel whose sound is the app's raw "bubbling" resource.
 * getNavigationBarHeight returns the navigation bar height in pixels.
 */
package com.caldeno.AllowanceBot.wbnative;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.net.Uri;
import android.util.Log;
import android.view.WindowInsets;

public class AndroidNative {

	private static final String LOG_TAG = "Unity ABOT WBNative";
	
	
	public static void createNotificationChannel(Context context) {
		Log.d(LOG_TAG, "createNotificationChannel");
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Without a NotificationManager, no channel is created; the method only logs.
		if (notificationManager == null) {
			Log.e(LOG_TAG, "can't get NotificationManager");
			return;
		}
		
		// Get the bubbling sound resource
		int bubbling = 0;
		Resources resources = context.getResources();
		if (resources != null) {
			// The raw resource is looked up by name at runtime, and 0 means not found; in that
			// case the whole channel is skipped.
			bubbling = resources.getIdentifier("bubbling", "raw", context.getApplicationContext().getPackageName());
		}
		if (bubbling == 0) {
			Log.e(LOG_TAG, "can't get bubbling resource");
			return;
		}
		Uri soundUri = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + bubbling);
        Log.d(LOG_TAG, "sound uri " + soundUri.toString());
		// Set the sound with Usage Notifications
		AudioAttributes audioAttributes = new AudioAttributes.Builder()
									      	.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
										.setUsage(AudioAttributes.USAGE_NOTIFICATION)
										.build();
		// Android ignores later changes to sound, importance, lights and vibration once a channel
		// with this id exists, so changing them needs a new id.
		String id = "abot_channel_fcm";
		CharSequence name = "Notifications";
		String description = "Notifications for Chores & Allowance Bot";
		int importance = NotificationManager.IMPORTANCE_HIGH;
		NotificationChannel channel = new NotificationChannel(id, name, importance);
		channel.setDescription(description);
		// Configure the notification channel.
		channel.enableLights(true);
		channel.enableVibration(true);
		channel.setShowBadge(true);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		channel.setSound(soundUri, audioAttributes);
		notificationManager.createNotificationChannel(channel);
	}

	/**
	 * A method to find height of the navigation bar
	 */
	public static int getNavigationBarHeight(Context context) {
		int result = 0;
		Resources resources = context.getResources();
		// Prefers the system dimension; when it is absent, falls back to the bottom stable inset,
		// which requires context to be an Activity.
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = resources.getDimensionPixelSize(resourceId);
		} else {
			WindowInsets windowInsets = ((Activity)context).getWindow().getDecorView().getRootWindowInsets();
			// Insets are null until the decor view is attached, and the method then returns 0.
			if (windowInsets != null) {
				result = windowInsets.getStableInsetBottom();
			}
		}
		return result;
	}

}
