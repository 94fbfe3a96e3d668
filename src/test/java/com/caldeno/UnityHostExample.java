/*
 * Runs the whole plug-in in one Robolectric test, in the order Unity's scripts would call it. It
 * covers the notification channel and navigation bar height, then biometric availability and three
 * prompts, then the native keyboard. Nothing is asserted: the channel and height are printed
 * directly, and every other result is a line printed by UnityPlayer.UnitySendMessage. Unlike
 * UnityHost's subclasses, it calls UnityHost.start() itself and leaves System.out alone, so every
 * line reaches the console.
 */
package com.caldeno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.caldeno.AllowanceBot.wbnative.AndroidNative;
import com.caldeno.allowancebot.WBBiometrics;
import com.caldeno.plugins.WBInputField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does what Unity and the device do, calling the plug-in as Unity's scripts would; every answer
 * reaches the UnityPlayer stand-in, which prints it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Activity activity = UnityHost.start();

        AndroidNative.createNotificationChannel(activity);
        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("abot_channel_fcm");
        System.out.println("channel " + channel.getId() + " importance " + channel.getImportance() + " sound " + channel.getSound());
        System.out.println("navigation bar height " + AndroidNative.getNavigationBarHeight(activity));

        WBBiometrics biometrics = WBBiometrics._initiateFragment();
        biometrics._setUnityGameObjectNameAndMethodName("Biometrics", "OnBiometricResult");
        // Called once without a secure screen lock and once with one, so both answers are printed.
        biometrics.isBiometricAvailable();
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        biometrics.isBiometricAvailable();
        biometrics.initiateBiometric("Sign in", "Allowance Bot", "Touch the sensor", "Cancel");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Idled so each prompt's result is delivered before the next prompt opens.
        ShadowLooper.idleMainLooper();
        // The second prompt passes empty strings for subtitle and description, and the third
        // passes nulls.
        biometrics.initiateBiometric("Sign in", "", "", "Cancel");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        ShadowLooper.idleMainLooper();
        biometrics.initiateBiometric("Sign in", null, null, "Cancel");
        UnityHost.pressNegativeButton();
        // Idled so the Cancelled result arrives before the keyboard part starts.
        ShadowLooper.idleMainLooper();

        WBInputField inputField = new WBInputField();
        // Shows a decimal pad for object Amount with id 7. The text is 12 with the caret after it,
        // the action is Done, and line breaks and suggestions are off.
        inputField.showNativeKeyboard("Amount", 7, WBInputField.KBTYPE_DecimalPad, "12", 2, 2, WBInputField.IME_ACTION_DONE, false, false);
        // The soft keyboard types, moves the selection and presses its action key.
        EditText editText = UnityHost.inputFieldEditText(activity);
        InputConnection keyboard = editText.onCreateInputConnection(new EditorInfo());
        // Committing .5 at caret 2 gives 12.5 with the caret at 4; the selection then moves to
        // 1..3.
        keyboard.commitText(".5", 1);
        keyboard.setSelection(1, 3);
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Taking 200 pixels off the window is how the keyboard opens here, so a height of 200 is
        // reported.
        UnityHost.shrinkWindow(editText, 200);
        inputField.setTextAndSelection("Amount", 7, "42", 2, 2);
        // Other with id 8 is not the shown field, so this update should change nothing.
        inputField.setTextAndSelection("Other", 8, "99", 0, 0);
        inputField.inputHide("Amount", 7);
        // A height was reported, so disposing reports height 0 and removes the hidden field.
        inputField.inputDispose();
        ShadowLooper.idleMainLooper();
    }
}
