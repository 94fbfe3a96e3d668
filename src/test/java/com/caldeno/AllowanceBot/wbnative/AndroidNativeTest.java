/*
 * Checks two AndroidNative helpers against the activity from UnityHost: the notification channel
 * it registers and the navigation bar height it reads.
 */
package com.caldeno.AllowanceBot.wbnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Resources;

import com.caldeno.AllowanceBot.resources.R;
import com.caldeno.UnityHost;

import org.junit.Test;

public class AndroidNativeTest extends UnityHost {

    @Test
    public void createNotificationChannelMakesTheHighChannelWithTheBubblingSound() {
        AndroidNative.createNotificationChannel(activity);
        // The channel is looked up by id. It is expected to have high importance and a sound URI
        // made of the package name and the raw id of bubbling.
        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("abot_channel_fcm");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals("android.resource://com.caldeno.AllowanceBot/" + R.raw.bubbling, channel.getSound().toString());
    }

    @Test
    public void getNavigationBarHeightIsThePlatformsDimension() {
        Resources resources = activity.getResources();
        // The expected height comes from the platform's own navigation_bar_height dimension. The
        // height > 0 check keeps the comparison from passing with two zeros.
        int height = resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen", "android"));
        assertTrue(height > 0);
        assertEquals(height, AndroidNative.getNavigationBarHeight(activity));
    }
}
