/*
 * Connects one activity to a GoogleApiClient and reports how each sign-in ends. The constructor
 * builds the client with this object as both callback targets, adding the Games API only when the
 * clients mask has the CLIENT_GAMES bit. onStart connects when connect-on-start is set, and onStop
 * disconnects. A failure with a resolution opens a screen under RC_RESOLVE, so the host must pass
 * its onActivityResult here: RESULT_OK reconnects, and any other result becomes a
 * SignInFailureReason. setup must run before any connection ends, because onConnected and giveUp
 * call the listener with no null check.
 */
package com.dorvalia.bubblepandarescue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

/**
 * Connects one Activity to the games client: sign-in, the screen that resolves a failed
 * connection, and the failure of the last attempt. Its listener hears how each sign-in ended.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "GameHelper";

	// Request code for the screen that resolves a failed connection.
	static final int RC_RESOLVE = 9001;

	// Key of the invitation id in a connection hint.
	static final String EXTRA_INVITATION_ID = "invitation_id";

	/**
	 * Told only through onConnected, giveUp or an already-connected beginUserInitiatedSignIn, so a
	 * dropped connection or a reconnect-required result tells it nothing.
	 */
	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	/** Why a sign-in failed: the service's error code and the result of the resolution screen. */
	public static class SignInFailureReason {
		/**
		 * Used when the failure came straight from onConnectionFailed and no resolution screen
		 * returned a result.
		 */
		public static final int NO_ACTIVITY_RESULT_CODE = -100;

		private final int mServiceErrorCode;
		private final int mActivityResultCode;

		public SignInFailureReason(int serviceErrorCode, int activityResultCode) {
			mServiceErrorCode = serviceErrorCode;
			mActivityResultCode = activityResultCode;
		}

		public int getServiceErrorCode() {
			return mServiceErrorCode;
		}

		public int getActivityResultCode() {
			return mActivityResultCode;
		}
	}

	/**
	 * Replaced on every onStart, so the resolution screen and the dialogs use the activity that is
	 * showing now.
	 */
	private Activity mActivity;
	private final GoogleApiClient mGoogleApiClient;
	private GameHelperListener mListener = null;
	private boolean mDebugLog = false;
	private boolean mConnectOnStart = true;
	/**
	 * Kept so that a resolution screen that later returns without RESULT_OK can report the error
	 * code of the failure that opened it.
	 */
	private ConnectionResult mConnectionResult = null;
	/**
	 * Null while no attempt has failed; hasSignInError and getSignInError read it.
	 */
	private SignInFailureReason mSignInFailureReason = null;
	private String mInvitationId = null;

	/**
	 * The clients mask is read only for its CLIENT_GAMES bit; without it the client is built with
	 * no Games API.
	 */
	public GameHelper(Activity activity, int clients) {
		mActivity = activity;
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity, this, this);
		if ((clients & GameLeaderboards.CLIENT_GAMES) != 0) {
			builder.addApi(Games.API);
		}
		mGoogleApiClient = builder.build();
	}

	public void enableDebugLog(boolean enabled) {
		mDebugLog = enabled;
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
	}

	public void setConnectOnStart(boolean connectOnStart) {
		mConnectOnStart = connectOnStart;
	}

	public void onStart(Activity activity) {
		mActivity = activity;
		debugLog("onStart, connect on start: " + mConnectOnStart);
		if (mConnectOnStart) {
			mGoogleApiClient.connect();
		}
	}

	public void onStop() {
		debugLog("onStop: disconnecting");
		mGoogleApiClient.disconnect();
	}

	/**
	 * Clearing the last failure first keeps hasSignInError false while the new attempt runs.
	 */
	public void beginUserInitiatedSignIn() {
		if (mGoogleApiClient.isConnected()) {
			debugLog("beginUserInitiatedSignIn: already signed in");
			mListener.onSignInSucceeded();
			return;
		}
		mSignInFailureReason = null;
		debugLog("beginUserInitiatedSignIn: connecting");
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		debugLog("onConnected");
		// A missing hint or key leaves the invitation id null.
		mInvitationId = connectionHint == null ? null : connectionHint.getString(EXTRA_INVITATION_ID);
		mSignInFailureReason = null;
		mListener.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		debugLog("onConnectionFailed, error " + result.getErrorCode());
		mConnectionResult = result;
		// On success this returns without telling the listener, because the outcome arrives later
		// through onActivityResult. If the screen cannot start, control falls through to giveUp
		// with NO_ACTIVITY_RESULT_CODE.
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(mActivity, RC_RESOLVE);
				return;
			} catch (IntentSender.SendIntentException e) {
				debugLog("the resolution could not start: " + e);
			}
		}
		giveUp(new SignInFailureReason(result.getErrorCode(),
				SignInFailureReason.NO_ACTIVITY_RESULT_CODE));
	}

	public void onActivityResult(int request, int response, Intent data) {
		debugLog("onActivityResult, request " + request + ", response " + response);
		// This is checked before the request code, so it applies to any screen, and the listener
		// is not told.
		if (response == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
			// the player signed out in a games screen
			mGoogleApiClient.disconnect();
		} else if (request == RC_RESOLVE) {
			// For example, RESULT_OK under RC_RESOLVE connects again, which ends in onConnected or
			// in onConnectionFailed once more. RESULT_CANCELED records the stored error code
			// together with that response.
			if (response == Activity.RESULT_OK) {
				mGoogleApiClient.connect();
			} else {
				giveUp(new SignInFailureReason(mConnectionResult.getErrorCode(), response));
			}
		}
	}

	private void giveUp(SignInFailureReason reason) {
		mSignInFailureReason = reason;
		mListener.onSignInFailed();
	}

	public boolean isSignedIn() {
		return mGoogleApiClient.isConnected();
	}

	public GoogleApiClient getApiClient() {
		return mGoogleApiClient;
	}

	public void signOut() {
		debugLog("signOut");
		mGoogleApiClient.disconnect();
	}

	public void reconnectClient() {
		debugLog("reconnectClient");
		mGoogleApiClient.reconnect();
	}

	public boolean hasSignInError() {
		return mSignInFailureReason != null;
	}

	public SignInFailureReason getSignInError() {
		return mSignInFailureReason;
	}

	public String getInvitationId() {
		return mInvitationId;
	}

	/**
	 * Both dialogs are built on the current activity. The OK button has no listener, so it only
	 * dismisses the dialog.
	 */
	public Dialog makeSimpleDialog(String text) {
		return new AlertDialog.Builder(mActivity).setMessage(text)
				.setNeutralButton(android.R.string.ok, null).create();
	}

	public Dialog makeSimpleDialog(String title, String text) {
		return new AlertDialog.Builder(mActivity).setTitle(title).setMessage(text)
				.setNeutralButton(android.R.string.ok, null).create();
	}

	/**
	 * Writes under TAG at debug level only after enableDebugLog(true).
	 */
	private void debugLog(String message) {
		if (mDebugLog) {
			Log.d(TAG, message);
		}
	}
}
