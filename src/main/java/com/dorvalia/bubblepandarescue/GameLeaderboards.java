package com.dorvalia.bubblepandarescue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.securepreferences.SecurePreferences;

/**
 * Bridges one Activity to Play Games sign-in and the high-levels leaderboard. Nearly all state is
 * static, so the instance whose onCreate ran last owns the context. The outbox is touched only
 * from mHandler's thread.
 */
public class GameLeaderboards implements GameHelper.GameHelperListener {

	private static final String TAG = "GameLeaderboards";

	public final static String RECORD_SIG_IN_KEY = "UserRecordedSigIn";

	public final static String BEST_SCORE_KEY = "BestScore";

	// Request code for resolving connection problems.
	final int RC_RESOLVE = 5000;
	// Request code for the leaderboard activity, whose result is not used.
	static final int RC_UNUSED = 5001;

	/** Helper that manages the connection to Google APIs. */
	protected static GameHelper mHelper;

	/** Whether to log debug messages to logcat for this helper. */
	protected boolean mDebugLog = false;

	/**
	 * Bitmask of CLIENT_* flags. It is read only when the shared helper is first created.
	 */
	protected int mRequestedClients = CLIENT_GAMES;

	/**
	 * Set while a leaderboard request waits on sign-in. It is cleared on sign-in failure and when
	 * the leaderboard is shown.
	 */
	private static boolean mRequestShowLeaderboard = false;

	/**
	 * The Activity we are bound to. We need to keep a reference to the
	 * Activity because some games methods require an Activity (a Context won't
	 * do).
	 */
	private static Context mContext = null;

	private static SharedPreferences mSecureUserData = null;

	/**
	 * Bit flags, combined with |. CLIENT_ALL sets the low four bits.
	 */
	public final static int CLIENT_GAMES = 0x01;
	public final static int CLIENT_PLUS = 0x02;
	public final static int CLIENT_APPSTATE = 0x04;
	public final static int CLIENT_ALL = 0x0F;

	/**
	 * Message codes for mHandler. Each must stay distinct for the switch to route them.
	 */
	private final static int LOAD_LOCAL_DATA_MSG = 16;

	private final static int BEGIN_SIGN_IN_MSG = 1;
	private final static int BEGIN_SIGN_IN_AND_RECORD_MSG = 2;

	private final static int START_SHOW_LEADERBOARDS_MSG = 4;
	private final static int START_PUSH_LEADERBOARDS_MSG = 8;

	private static GameLeaderboards mSelfObj = null;

	private Dialog mExitDialog = null;

	static AccomplishmentsOutbox mOutbox = null;
	// handler
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Both codes start sign-in. Only the RECORD variant stores RECORD_SIG_IN_KEY, and it
			// writes just once.
			case BEGIN_SIGN_IN_AND_RECORD_MSG:
			case BEGIN_SIGN_IN_MSG:
				beginUserInitiatedSignIn();
				if ((msg.what != BEGIN_SIGN_IN_MSG)
						&& (!mSecureUserData.getBoolean(RECORD_SIG_IN_KEY,
								false))) {
					SharedPreferences.Editor editor = mSecureUserData.edit();
					editor.putBoolean(RECORD_SIG_IN_KEY, true);
					editor.commit();
				}
				break;
			case START_SHOW_LEADERBOARDS_MSG:
				// Holds because onCreate stores an Activity in mContext.
				Activity activity = (Activity) mContext;
				activity.startActivityForResult(Games.Leaderboards
						.getLeaderboardIntent(getApiClient(), mContext
								.getString(R.string.leaderboard_high_levels)),
						RC_UNUSED);
				break;

			case START_PUSH_LEADERBOARDS_MSG:
				// arg1 carries the score from updateLeaderboards. It replaces the pending value
				// only when higher, so a lower or equal score is not pushed.
				int finalScore = msg.arg1;
				if( finalScore > mOutbox.mBestScore )
				{
					// update the best score
					mOutbox.mBestScore = finalScore;
					//start a push action
					pushLeaderboards( mContext );

				}
				break;
			case LOAD_LOCAL_DATA_MSG:
				// Restores a score saved while signed out, so the next sign-in can submit it.
				mOutbox.loadLocal(mContext);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/** Constructs a GameLeaderboards with default client (GamesAPI only). */
	public GameLeaderboards() {
	}

	/**
	 * Constructs a GameLeaderboards with a bitmask of clients to use.
	 */
	public GameLeaderboards(int clientsToUse) {
		setRequestedClients(clientsToUse);
	}

	/**
	 * Sets the requested clients. The preferred way to set the requested
	 * clients is via the constructor. This only has an effect if it is
	 * called before the helper is created.
	 * 
	 * @param clientsToUse
	 *            Bitmask of the clients you wish to use.
	 */
	protected void setRequestedClients(int clientsToUse) {
		mRequestedClients = clientsToUse;
	}

	/**
	 * Later calls return the existing helper and ignore the given Activity.
	 */
	public GameHelper getGameHelper(Activity context) {
		if (mHelper == null) {
			mHelper = new GameHelper(context, mRequestedClients);
			mHelper.enableDebugLog(mDebugLog);
		}
		return mHelper;
	}

	/**
	 * Must run before onStart and any static request. Preferences are opened before the load
	 * message is posted, since loadLocal reads them. The outbox is recreated in memory and
	 * refilled from disk.
	 */
	public void onCreate(Bundle savedInstanceState,Activity activity) {

		mContext = activity;
		mSelfObj = this;
		if( mSecureUserData == null)
		{
			mSecureUserData = new SecurePreferences(mContext);
		}
		mOutbox = new AccomplishmentsOutbox();
		if (mHelper == null) {
			getGameHelper(activity);
		}

		// set the listener
		mHelper.setup(this);

		// Do not trigger the sign-in dialog on startup.
		mHelper.setConnectOnStart(false);

		// Posted, so the load runs after onCreate returns, on the handler thread.
		mHandler.sendEmptyMessage( LOAD_LOCAL_DATA_MSG );
		Log.d( TAG, "oncreate called!");
	}

	public void onStart(Activity activity) {
		Log.d( TAG, "onStart called!");
		mHelper.onStart(activity);
	}

	public void onStop() {
		mHelper.onStop();
	}

	// forwards activity results to the helper
	public void onActivityResult(int request, int response, Intent data) {
		Log.d( TAG, "onActivityResult called!");
		mHelper.onActivityResult(request, response, data);
	}

	/** Returns the GoogleApiClient object. */
	protected static GoogleApiClient getApiClient() {
		return mHelper.getApiClient();
	}

	/**
	 * Returns whether or not the user is signed in. This method is always
	 * accurate; if this method returns false, then we aren't signed in and any
	 * operation that assumes a valid signed-in connection will fail with an
	 * error.
	 */
	protected static boolean isSignedIn() {
		return mHelper.isSignedIn();
	}

	/**
	 * Assuming that the user hasn't signed in yet, starts the sign-in flow.
	 * Should only be called in response to a user action (such as tapping the
	 * "Sign-in" button). Otherwise, it can be perceived as abusive by the user
	 * if called at an unexpected time (most applications should only attempt
	 * automatic sign-in, and only once, at app startup, and then only perform
	 * sign-in in response to direct user action).
	 */
	protected static void beginUserInitiatedSignIn() {
		mHelper.beginUserInitiatedSignIn();
	}

	/** Signs out from the service. */
	protected void signOut() {
		mHelper.signOut();
	}

	/** Shows an alert to the user. */
	protected void showAlert(String message) {
		mHelper.makeSimpleDialog(message).show();
	}

	/** Shows an alert to the user. */
	protected void showAlert(String title, String message) {
		mHelper.makeSimpleDialog(title, message).show();
	}

	/**
	 * Enables debug logging on the helper, if it has already been created.
	 */
	protected void enableDebugLog(boolean enabled) {
		if (mHelper != null) {
			mHelper.enableDebugLog(enabled);
		}
	}
	@Deprecated
	protected void enableDebugLog(boolean enabled, String tag) {
		Log.w(TAG,
				"GameLeaderboards.enabledDebugLog(bool,String) is deprecated. "
						+ "Use enableDebugLog(boolean)");
		enableDebugLog(enabled);
	}

	/**
	 * Returns the invitation ID received through an invitation notification.
	 * This should be called from onSignInSucceeded(), to check if there is an
	 * invitation available as a result of the user clicking on an invitation
	 * notification and then signing in through the sign-in flow.
	 * 
	 * @return The id of the invitation, or null if none was received.
	 */
	protected String getInvitationId() {
		return mHelper.getInvitationId();
	}

	/**
	 * Reconnects the API client without invoking the "sign in" flow. At this
	 * point, if the user did not sign in previously, then the call will fail.
	 */
	protected void reconnectClient() {
		mHelper.reconnectClient();
	}

	/**
	 * Returns true if there was an error on the last sign-in attempt. In
	 * particular, this method returns true if we encountered an error that
	 * requires user action to resolve. If you want to know details of the
	 * error, see {@link getSignInError}().
	 */
	protected boolean hasSignInError() {
		return mHelper.hasSignInError();
	}

	/**
	 * Gets details about the error that ocurred during a previous sign-in
	 * attempt. Note that you should first check {@link hasSignInError}() to see
	 * if there was indeed an error. If there wasn't an error, this returns
	 * null.
	 */
	protected GameHelper.SignInFailureReason getSignInError() {
		return mHelper.getSignInError();
	}

	/**
	 * Drops a pending leaderboard request: both the flag and any queued show message.
	 */
	@Override
	public void onSignInFailed() {
		mRequestShowLeaderboard = false;
		if( mHandler.hasMessages(START_SHOW_LEADERBOARDS_MSG) )
		{
			mHandler.removeMessages(START_SHOW_LEADERBOARDS_MSG);
		}
	}

	/**
	 * Submits a pending score first. Then it shows the leaderboard if one was asked for before
	 * sign-in.
	 */
	@Override
	public void onSignInSucceeded() {
		//try to push something
		if( !mOutbox.isEmpty() )
		{
			pushLeaderboards( mContext );

		}

		if(mRequestShowLeaderboard){
			mRequestShowLeaderboard = false;
			mHandler.sendEmptyMessage(START_SHOW_LEADERBOARDS_MSG);
		}
	}

	public static Object getLeaderboardsObj() {
		return mSelfObj;
	}

	/**
	 * Entry point for the game. It only logs until onCreate has set the context.
	 */
	public static void onShowLeaderboardsRequested() {
		if (mContext == null) {
			Log.e(TAG, "onShowLeaderboardsRequested: fail uninit!");
		} else if (isSignedIn()) {
			mHandler.sendEmptyMessage(START_SHOW_LEADERBOARDS_MSG);
		} else {
			// sign in first; the leaderboard is shown once sign-in succeeds
			mRequestShowLeaderboard = true;
			mHandler.sendEmptyMessage(BEGIN_SIGN_IN_MSG);
		}
	}

	/**
	 * Callable from any thread; the push itself runs on mHandler's thread.
	 */
	public void updateLeaderboards(int finalScore) {

		mHandler.obtainMessage(START_PUSH_LEADERBOARDS_MSG, finalScore, 0).sendToTarget();

	}

	/**
	 * Signed out, the pending score is only written to disk. Signed in, a non-negative score is
	 * submitted and reset to -1. That -1 is then saved, so the disk copy is cleared too.
	 */
	public static void pushLeaderboards(Context context) {
		
		if (isSignedIn() == false) {
			// not signed in: keep the score locally until sign-in
			mOutbox.saveLocal(context);
		} else {
			// send to the Server
			if( mOutbox.mBestScore >= 0 )
			{
				Games.Leaderboards.submitScore(getApiClient(),
						context.getString(R.string.leaderboard_high_levels), mOutbox.mBestScore);
				// reset the pending value after submitting
				mOutbox.mBestScore = -1;
			}

			// 2. update, flush the values to disk, use it as cache.
			mOutbox.saveLocal(context);
		}

	}

	// class helper methods:
	class AccomplishmentsOutbox {
		/**
		 * -1 means no score is pending; any negative value counts as empty.
		 */
		int mBestScore = -1;

		boolean isEmpty() {
			return (mBestScore < 0);
		}

		/**
		 * Writes through mSecureUserData, so onCreate must have run.
		 */
		public void saveLocal( Context ctx)
		{
			SharedPreferences.Editor editor = mSecureUserData.edit();
			editor.putInt(BEST_SCORE_KEY,mBestScore); 
			editor.commit();
		}

		public void loadLocal(Context ctx) {
			// A missing key yields -1, which means an empty outbox.
			mBestScore = mSecureUserData.getInt(BEST_SCORE_KEY, -1);
		}
	}

}
