/*
 * Shows the Android biometric prompt from inside a Unity game and reports each outcome to Unity as
 * one of the status strings below. _initiateFragment creates the static instance and binds it to
 * UnityPlayer.currentActivity. It then attaches that instance as a fragment to the parent of the
 * first leaf view under the content view. The caller must register a receiving game object and
 * method with _setUnityGameObjectNameAndMethodName first; until then notifyUser drops every
 * message. initiateBiometric builds and starts the prompt, and routes error, success,
 * negative-button and cancel events through notifyUser.
 */
package com.caldeno.allowancebot;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

public class WBBiometrics extends Fragment {

	public static final String PluginTAG = "WBBiometrics";
	/**
	 * These strings are the exact payloads that notifyUser passes to UnitySendMessage.
	 */
	public static final String Status_Not_Available = "Biometric: Not Available";
	public static final String Status_Success = "Biometric: Successful";
	public static final String Status_Failure = "Biometric: Failure";
	public static final String Status_Error = "Biometric: Error";
	public static final String Status_Cancelled = "Biometric: CanceledByUser";
	public static final String Status_Not_Enabled = "Biometric: NotEnabled";
	public static final String Status_Touch_ID = "Biometric: Touch ID";
	public static final String Status_Face_ID = "Biometric: Face ID";

	/**
	 * Overwritten on every _initiateFragment call, so it holds only the most recently created
	 * fragment.
	 */
	private static WBBiometrics instance;
	/**
	 * Fixed id stamped onto the host ViewGroup so the fragment transaction can name it as the
	 * container.
	 */
	private static final int CONTENT_VIEW_ID = 10101010;
	private Activity mActivity;
	private Context mContext;
	private View rootViewOfFragment;
	private BiometricPrompt.AuthenticationCallback authenticationCallback;

	/**
	 * Empty means no receiver is set; both send methods skip delivery while either name is empty.
	 */
	private String msgReceivingGameObjectName = "";
	private String msgReceivingMethodName = "";
	private boolean isDataTypeSet = false;
	/**
	 * Replaced by a new signal each time getCancellationSignal runs, once per prompt.
	 */
	private CancellationSignal cancellationSignal = null;

	public static WBBiometrics _initiateFragment()
	{
		instance = new WBBiometrics();
		// Context and activity are the same Unity activity, and both must be set before
		// addFragmentToActivity or any prompt uses them.
		instance.mContext = UnityPlayer.currentActivity;
		instance.mActivity = UnityPlayer.currentActivity;
		instance.addFragmentToActivity();
		return instance;
	}

	public void addFragmentToActivity()
	{
		View theRootView = UnityPlayer.currentActivity.findViewById(android.R.id.content);
		// If no leaf view or parent exists, the fragment is silently never added.
		View gameView = getLeafView(theRootView);
		if (gameView != null) {
			ViewGroup viewGroup = (ViewGroup) gameView.getParent();
			if (viewGroup != null) {
				// Overwrites whatever id the parent had, so add(containerId, this) can find it.
				viewGroup.setId(CONTENT_VIEW_ID);
				UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(viewGroup.getId(), this).commit();
			}
		}
	}

	// Returns the first view in the hierarchy that is not a ViewGroup, or null if there is none.
	private static View getLeafView(View rootView)
	{
		// Depth-first search in child order: a ViewGroup with no children returns null, and the
		// search moves on to its next sibling.
		if (rootView instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) rootView;
			for (int i=0; i<group.getChildCount(); i++) {
				View returnedView = getLeafView(group.getChildAt(i));
				if (returnedView != null) {
					return returnedView;
				}
			}
		} else {
			return rootView;
		}
		return null;
	}

	/**
	 * The boolean result is discarded, so callers learn the outcome only through the Unity
	 * message.
	 */
	public void isBiometricAvailable(){
		checkBiometricSupport();
	}

	private boolean isNullEmpty(String text) {
		// Whitespace-only text counts as empty, so "  " leaves that prompt field unset.
		return text == null || text.trim().length() == 0;
	}

	public void initiateBiometric(String title, String subtitle,String description, String negative_btn_text){
		// Rebuilt before every prompt, so authenticate below always receives a non-null callback.
		setBiometricCallback();
		// With confirmation not required, passive methods such as face can succeed without an
		// extra confirm tap.
		BiometricPrompt.Builder biometricPromptBuilder = new BiometricPrompt.Builder(mContext).setConfirmationRequired(false);

		if(!isNullEmpty(title))
			biometricPromptBuilder = biometricPromptBuilder.setTitle(title);

		if(!isNullEmpty(subtitle))
			biometricPromptBuilder = biometricPromptBuilder.setSubtitle(subtitle);

		if(!isNullEmpty(description)){
			biometricPromptBuilder = biometricPromptBuilder.setDescription(description);
		}

		// BiometricPrompt.Builder.build requires a negative button here; tapping it reports
		// Status_Cancelled.
		biometricPromptBuilder
				.setNegativeButton(
						negative_btn_text,
						mActivity.getMainExecutor(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								notifyUser(Status_Cancelled);
							}
						}
				)
				.build()
				.authenticate(getCancellationSignal(), mActivity.getMainExecutor(), authenticationCallback);
	}

	private void setBiometricCallback() {
		authenticationCallback = new BiometricPrompt.AuthenticationCallback(){
			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {
				super.onAuthenticationError(errorCode, errString);
				// The error code and text are discarded, so every error maps to the same
				// Status_Error.
				notifyUser(Status_Error);
			}

			@Override
			public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
				super.onAuthenticationSucceeded(result);
				notifyUser(Status_Success);
			}
		};
	}

	private CancellationSignal getCancellationSignal() {
		cancellationSignal = new CancellationSignal();
		// Calling cancel on this signal fires the listener, which reports Status_Cancelled.
		cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
			@Override
			public void onCancel() {
				notifyUser(Status_Cancelled);
			}
		});
		return cancellationSignal;
	}

	public Boolean checkBiometricSupport() {

		KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);

		// Checks run in order: secure lock screen first, then USE_BIOMETRIC permission; either
		// failure sends Status_Not_Enabled and returns false.
		if (!keyguardManager.isDeviceSecure()) {
			notifyUser(Status_Not_Enabled);
			return false;
		}

		if (mActivity.checkSelfPermission(Manifest.permission.USE_BIOMETRIC) != PackageManager.PERMISSION_GRANTED) {
			notifyUser(Status_Not_Enabled);
			return false;
		}

		// Both remaining paths send Status_Success and return true, so whether the device has
		// fingerprint hardware does not change the outcome.
		if (mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
			notifyUser(Status_Success);
			return true;
		}

		notifyUser(Status_Success);
		return true;
	}

	private void notifyUser(String status){
		sendCallbackMessageToUnity(status);
	}

	/**
	 * Must be called before any status can reach Unity.
	 */
	public void _setUnityGameObjectNameAndMethodName(String theGameObjectName, String theMethodName)
	{
		msgReceivingGameObjectName = theGameObjectName;
		msgReceivingMethodName = theMethodName;
	}

	void sendCallbackMessageToUnity(String gameObjectName,String methodName,String message){
		if (gameObjectName.length() > 0 && methodName.length() > 0) {
			UnityPlayer.UnitySendMessage(gameObjectName,methodName,message);
		}
	}

	void sendCallbackMessageToUnity(String message) {
		if (msgReceivingGameObjectName.length() > 0 && msgReceivingMethodName.length() > 0) {
			UnityPlayer.UnitySendMessage(msgReceivingGameObjectName,msgReceivingMethodName,message);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A retained fragment is not destroyed on configuration changes, so its fields survive
		// them.
		setRetainInstance(true);
	}
}
