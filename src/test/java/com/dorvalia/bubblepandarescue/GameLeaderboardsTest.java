/*
 * Robolectric tests that start MainActivity through TestSupport and drive GameLeaderboards through
 * its static calls. Each test resets the shared statics first. Submissions are detected by finding
 * the exact log line SUBMITTED plus the score. The best score kept while signed out is read back
 * from SecurePreferences. The tests check that a score kept while signed out is submitted at the
 * next sign-in, that a shown leaderboard is an activity started for a result, and that a failed or
 * dropped sign-in shows nothing.
 */
package com.dorvalia.bubblepandarescue;

import static com.dorvalia.bubblepandarescue.TestSupport.setNetwork;
import static com.dorvalia.bubblepandarescue.TestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Instrumentation;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.securepreferences.SecurePreferences;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameLeaderboardsTest {

	/**
	 * Tests append the score and look for the whole line with logged.
	 */
	private static final String SUBMITTED = "submitScore leaderboard_high_levels_placeholder ";

	@Before
	public void setUp() throws Exception {
		// Without this, the helper, context and preferences of the previous test would carry into
		// this one.
		TestSupport.resetStatics();
	}

	private static GameLeaderboards leaderboards() {
		// The shared object is cast back to GameLeaderboards so that its instance methods can be
		// called.
		return (GameLeaderboards) GameLeaderboards.getLeaderboardsObj();
	}

	private static void submit(int score) {
		leaderboards().updateLeaderboards(score);
		// Runs whatever the update posted to the main thread before the test checks the log or the
		// disk.
		ShadowLooper.idleMainLooper();
	}

	private static int keptScore() {
		// The default of -2 tells a missing key apart from the -1 that the tests expect once a
		// kept score has been submitted.
		return new SecurePreferences(RuntimeEnvironment.getApplication())
				.getInt(GameLeaderboards.BEST_SCORE_KEY, -2);
	}

	private static boolean logged(String message) {
		// Matches whole messages only, across every log entry since the statics were reset.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	private static void assertLeaderboardShown(ShadowActivity activity) {
		// Requires a started activity under RC_UNUSED whose leaderboard-id extra matches.
		ShadowActivity.IntentForResult shown = activity.getNextStartedActivityForResult();
		assertNotNull(shown);
		assertEquals(GameLeaderboards.RC_UNUSED, shown.requestCode);
		assertEquals("leaderboard_high_levels_placeholder",
				shown.intent.getStringExtra(Games.Leaderboards.EXTRA_LEADERBOARD_ID));
	}

	@Test
	public void startBindsLeaderboardsAndStartsHalfHourAlarm() {
		MainActivity activity = startGame();

		assertSame(activity.mLeaderboards, GameLeaderboards.getLeaderboardsObj());
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		// Exactly one alarm, the half-hour one sent from MainActivity.onCreate, repeating every 30
		// minutes.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(30 * TestSupport.MINUTE, alarm.interval);
	}

	@Test
	public void scoreKeptWhileSignedOutIsRestoredAndSubmittedWithTheLeaderboardAtSignIn() {
		setNetwork(false);
		startGame();
		// While signed out, 42 is kept and the lower 30 does not replace it, and neither score is
		// submitted.
		submit(42);
		submit(30);
		assertEquals(42, keptScore());
		assertFalse(logged(SUBMITTED + 42));

		// A new start with the network on must find the kept 42 on disk.
		MainActivity restarted = startGame();
		setNetwork(true);
		GameLeaderboards.onShowLeaderboardsRequested();
		// the player leaves and comes back before the sign-in runs
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnStop(restarted);
		instrumentation.callActivityOnStart(restarted);
		ShadowLooper.idleMainLooper();

		// After the stop and start, the kept score is submitted and cleared to -1, and the
		// leaderboard opens on the restarted activity.
		assertTrue(logged(SUBMITTED + 42));
		assertEquals(-1, keptScore());
		assertLeaderboardShown(shadowOf(restarted));
	}

	@Test
	public void signedInTheLeaderboardShowsAtOnceAndScoresAreSubmitted() {
		MainActivity activity = startGame();
		// Under Robolectric, the reconnect leaves the client connected, as the next line asserts.
		leaderboards().reconnectClient();
		assertTrue(GameLeaderboards.isSignedIn());

		GameLeaderboards.onShowLeaderboardsRequested();
		ShadowLooper.idleMainLooper();
		assertLeaderboardShown(shadowOf(activity));

		submit(7);
		assertTrue(logged(SUBMITTED + 7));
		// A score submitted while signed in is not written to disk.
		assertEquals(-1, keptScore());
	}

	@Test
	public void failedSignInDropsTheLeaderboardRequest() {
		MainActivity activity = startGame();
		// With no network the sign-in fails, so the request records an error and opens no screen.
		setNetwork(false);
		GameLeaderboards.onShowLeaderboardsRequested();
		ShadowLooper.idleMainLooper();

		assertTrue(leaderboards().hasSignInError());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		setNetwork(true);
		// A later sign-in succeeds and clears the error, but the dropped request does not come
		// back.
		GameLeaderboards.beginUserInitiatedSignIn();
		ShadowLooper.idleMainLooper();
		assertTrue(GameLeaderboards.isSignedIn());
		assertFalse(leaderboards().hasSignInError());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void leaderboardRequestBeforeOnCreateOnlyLogs() {
		// No activity exists yet, so the request can only log.
		GameLeaderboards.onShowLeaderboardsRequested();

		assertTrue(logged("onShowLeaderboardsRequested: fail uninit!"));
	}

	@Test
	public void signingOutInTheLeaderboardScreenKeepsTheNextScoreOnDisk() {
		MainActivity activity = startGame();
		GameLeaderboards.onShowLeaderboardsRequested();
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();

		// The screen returns RESULT_RECONNECT_REQUIRED, which makes GameHelper disconnect. The
		// next score is therefore kept on disk and not submitted.
		shadowOf(activity).receiveResult(shown.intent,
				GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		submit(9);

		assertFalse(GameLeaderboards.isSignedIn());
		assertFalse(logged(SUBMITTED + 9));
		assertEquals(9, keptScore());
	}

	@Test
	public void upkeepCallsForSubclasses() {
		startGame();
		GameLeaderboards leaderboards = leaderboards();
		leaderboards.reconnectClient();
		// Connecting through reconnectClient brings no invitation id.
		assertNull(leaderboards.getInvitationId());

		leaderboards.showAlert("Welcome back");
		assertEquals("Welcome back", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		leaderboards.signOut();
		assertFalse(GameLeaderboards.isSignedIn());
	}
}
