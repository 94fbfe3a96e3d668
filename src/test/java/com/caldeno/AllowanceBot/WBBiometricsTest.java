/*
 * Checks the biometric plug-in only through the lines it sends to Unity. Each test starts a game
 * activity from UnityHost, attaches the fragment and aims it at Login's OnBiometric. It then
 * drives the screen lock, the USE_BIOMETRIC permission and the prompt through Robolectric shadows.
 * Prompt results come back on the main looper, which is idled before the next prompt opens and
 * again inside sent().
 */
package com.caldeno.allowancebot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.ViewGroup;

import com.caldeno.UnityHost;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

public class WBBiometricsTest extends UnityHost {
    /**
     * UnitySendMessage prints the object, a space, the method, a space, then the message, so SENT
     * + Status_Success is one whole expected line.
     */
    private static final String SENT = "Login OnBiometric ";
    private WBBiometrics biometrics;

    /**
     * JUnit runs UnityHost's startGame first, so UnityPlayer.currentActivity is already set when
     * the fragment is created here.
     */
    @Before
    public void attach() {
        biometrics = WBBiometrics._initiateFragment();
        biometrics._setUnityGameObjectNameAndMethodName("Login", "OnBiometric");
    }

    private void setScreenLock(boolean secure) {
        // Robolectric's keyguard reports no secure lock until this is called, so a test's first
        // availability check sees none.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
    }

    @Test
    public void initiateFragmentAddsItToTheGameViewsParent() {
        // The fragment is added by a transaction that runs on the main looper, so it can only be
        // found after the looper is idled.
        ShadowLooper.idleMainLooper();
        // The window's content container holds the FrameLayout that start() set, the parent of the
        // SurfaceView game view; the fragment is expected under that layout's id.
        ViewGroup gameViewParent = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(biometrics, activity.getFragmentManager().findFragmentById(gameViewParent.getId()));
    }

    @Test
    public void nothingIsSentWhileEitherNameIsEmpty() {
        // First the object name and then the method name is empty; both calls must stay silent
        // even though the other name is set.
        biometrics._setUnityGameObjectNameAndMethodName("", "OnBiometric");
        biometrics.isBiometricAvailable();
        biometrics._setUnityGameObjectNameAndMethodName("Login", "");
        biometrics.isBiometricAvailable();
        assertEquals(List.of(), sent());
    }

    @Test
    public void biometricsAreAvailableOnlyWithAScreenLockAndUseBiometric() {
        // Without a screen lock this gives Status_Not_Enabled. With a secure lock and the
        // USE_BIOMETRIC permission that start() granted from the manifest, it gives
        // Status_Success. With the permission taken away it gives Status_Not_Enabled again.
        biometrics.isBiometricAvailable();
        setScreenLock(true);
        biometrics.isBiometricAvailable();
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.USE_BIOMETRIC);
        biometrics.isBiometricAvailable();
        assertEquals(List.of(SENT + WBBiometrics.Status_Not_Enabled, SENT + WBBiometrics.Status_Success, SENT + WBBiometrics.Status_Not_Enabled), sent());
    }

    @Test
    public void authenticationSendsSuccessErrorOrCancelledByTheNegativeButton() {
        setScreenLock(true);
        // Each session is settled before the next prompt opens, so success, lockout and the
        // negative button must send Success, Error and Cancelled in that order.
        biometrics.initiateBiometric("Sign in", "Allowance Bot", "Touch the sensor", "Cancel");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        biometrics.initiateBiometric("Sign in", "Allowance Bot", "Touch the sensor", "Cancel");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        ShadowLooper.idleMainLooper();
        biometrics.initiateBiometric("Sign in", "Allowance Bot", "Touch the sensor", "Cancel");
        // The button's listener runs on the prompt's own executor, as the system dialog runs it;
        // sent() idles the looper afterwards.
        pressNegativeButton();
        assertEquals(List.of(SENT + WBBiometrics.Status_Success, SENT + WBBiometrics.Status_Error, SENT + WBBiometrics.Status_Cancelled), sent());
    }

    @Test
    public void blankSubtitleAndDescriptionAreLeftUnset() {
        // A lone space and an empty string both count as blank: only the title is set on the
        // prompt.
        biometrics.initiateBiometric("Sign in", " ", "", "Cancel");
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Sign in", prompt.getTitle());
        assertNull(prompt.getSubtitle());
        assertNull(prompt.getDescription());
    }
}
