package com.caldeno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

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

    /** Presses the negative button of the biometric prompt that is shown, as the system dialog does. */
    public static void pressNegativeButton() {
        Object negativeButton = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(negativeButton, "listener");
        ReflectionHelpers.<Executor>getField(negativeButton, "executor").execute(() -> listener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
    }

    /** The soft keyboard takes this many more pixels of the window's visible height. */
    public static void shrinkWindow(View view, int by) {
        Display display = ShadowDisplay.getDefaultDisplay();
        shadowOf(display).setHeight(display.getHeight() - by);
        ((ShadowViewRootImpl) Shadow.extract(view.getViewRootImpl())).callDispatchResized();
        // The window lays itself out again, as it does on a device after each resize.
        view.getRootView().requestLayout();
        ShadowLooper.idleMainLooper();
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
