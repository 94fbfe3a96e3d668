package com.caldeno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Unity's part for the example and the tests: the game's activity, whose content is a
 * FrameLayout holding the game view, set as UnityPlayer.currentActivity. Tests that extend it read
 * what the UnityPlayer stand-in printed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHost {
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    protected Activity activity;

    public static Activity start() throws PackageManager.NameNotFoundException {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout content = new FrameLayout(activity);
        content.addView(new SurfaceView(activity));
        activity.setContentView(content);
        // Android's installer grants what the manifest asks for.
        String[] requested = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(requested);
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    /** The hidden EditText of WBInputField, found by the tag it is given. */
    public static EditText inputFieldEditText(Activity activity) {
        return activity.getWindow().getDecorView().findViewWithTag("com.caldeno.plugins.WBInputField");
    }

    @Before
    public void startGame() throws Exception {
        System.setOut(new PrintStream(printed, true));
        activity = start();
    }

    @After
    public void restoreConsole() {
        System.setOut(console);
    }

    /** The messages that reached UnitySendMessage so far, one a line, once the main looper is idle. */
    protected List<String> sent() {
        ShadowLooper.idleMainLooper();
        String text = printed.toString().trim();
        return text.isEmpty() ? List.of() : Arrays.asList(text.split("\n"));
    }
}
