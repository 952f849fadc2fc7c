/*
 * Robolectric tests for GamePushReceiver and the push handlers. They drive them through the static
 * calls made from Unity and through broadcasts: the half-hour alarm, boot completed, connectivity
 * change and dismissal of a notification. setUp resets the statics and starts the game, so each
 * test has the receiver's preferences and the alarm that onCreate schedules. Push tests fix the
 * local day and hour with setLocalTime, say whether the game process is in front, send a
 * connectivity change and inspect every posted notification. tearDown restores the time zone that
 * setLocalTime replaced.
 */
package com.dorvalia.bubblepandarescue;

import static com.dorvalia.bubblepandarescue.TestSupport.MINUTE;
import static com.dorvalia.bubblepandarescue.TestSupport.setLocalTime;
import static com.dorvalia.bubblepandarescue.TestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GamePushReceiverTest {

	private static final long HOUR = 60 * MINUTE;

	/**
	 * Captured when JUnit creates the instance for a test, before setLocalTime changes the
	 * default.
	 */
	private final TimeZone mTimeZone = TimeZone.getDefault();
	private Context mApp;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetStatics();
		mApp = RuntimeEnvironment.getApplication();
		startGame();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(mTimeZone);
	}

	private static SharedPreferences preferences() {
		return GamePushReceiver.getPreferences();
	}

	/**
	 * Allows 5000 ms, because the test reads the clock at a different moment from the code under
	 * test.
	 */
	private static void assertAbout(long expected, long actual) {
		assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 5000);
	}

	private List<Notification> connectivityChange() {
		// Returns every notification posted so far, so tests cancel all of them before checking a
		// later change.
		mApp.sendBroadcast(new Intent(GamePushReceiver.ACTION_NETWORK_CHANGE));
		ShadowLooper.idleMainLooper();
		return shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	/**
	 * Exactly one notification, whose text is PUSH_MESSAGE at the type's ordinal and whose tap
	 * intent opens MainActivity with that ordinal under PushType.
	 */
	private static void assertPushed(GamePushReceiver.PushType type, List<Notification> posted) {
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals("Panda Puzzle", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(GamePushReceiver.PUSH_MESSAGE[type.ordinal()],
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
		assertEquals(type.ordinal(), tapped.getIntExtra("PushType", -1));
	}

	/** The hearts were refilled by the countdown and were not pushed since. */
	private static void heartsRefilledInBackground() {
		// With 4 hearts and a record time 40 minutes old, one 30-minute period has passed. 4 + 1
		// reaches 5, so the hearts fill with a fill time 10 minutes ago, which is newer than the
		// unset push time.
		GamePushReceiver.SetHealthCount(4);
		preferences().edit().putLong(HeartPushHandler.HEART_RECORD_TIME_KEY,
				System.currentTimeMillis() - 40 * MINUTE).commit();
		TestSupport.setGameInFront(false);
	}

	/** A sale runs, not pushed yet, and the lucky-roll countdown has run out. */
	private static void saleAndLuckyRollDueInBackground() {
		// Type 2 starts the two-hour sale. A lucky-roll record time 25 hours old is past its
		// 24-hour countdown.
		GamePushReceiver.StartCountdown(2);
		preferences().edit().putLong(LuckRollPushHandler.LUCKY_ROLL_RECORD_TIME_KEY,
				System.currentTimeMillis() - 25 * HOUR).commit();
		TestSupport.setGameInFront(false);
	}

	@Test
	public void heartsFromUnity() {
		long now = System.currentTimeMillis();
		GamePushReceiver.SetHealthCount(5);
		// Dropping from 5 to 3 starts the countdown now, with one 30-minute period left. Adding a
		// heart keeps the running record time.
		GamePushReceiver.ConsumeHealth(2);
		assertEquals(3, GamePushReceiver.GetHealthCount());
		assertAbout(now, GamePushReceiver.GetRecordTime(0));
		assertAbout(30 * MINUTE, GamePushReceiver.GetCountdownTime(0));
		GamePushReceiver.AddHealth(1);
		assertEquals(4, GamePushReceiver.GetHealthCount());

		GamePushReceiver.CleanHealthPushRecordTime();
		// Cleaning sets the health push time to 0 rather than removing the key, so the -1 default
		// is not returned.
		assertEquals(0, preferences().getLong(HeartPushHandler.HEART_PUSH_TIME_KEY, -1));
	}

	@Test
	public void heartsComeBackOneEachHalfHourUpToFull() {
		long now = System.currentTimeMillis();
		GamePushReceiver.SetHealthCount(2);
		// 45 minutes is one whole period. The count goes from 2 to 3, and the record time moves 30
		// minutes forward to 15 minutes ago, which leaves 15 minutes.
		preferences().edit().putLong(HeartPushHandler.HEART_RECORD_TIME_KEY, now - 45 * MINUTE).commit();
		assertEquals(3, GamePushReceiver.GetHealthCount());
		assertAbout(now - 15 * MINUTE, GamePushReceiver.GetRecordTime(0));
		assertAbout(15 * MINUTE, GamePushReceiver.GetCountdownTime(0));

		// Five hours is ten periods. 3 + 10 passes 5, so the count is capped at 5, the countdown
		// ends and a fill time is stored.
		preferences().edit().putLong(HeartPushHandler.HEART_RECORD_TIME_KEY, now - 5 * HOUR).commit();
		assertEquals(5, GamePushReceiver.GetHealthCount());
		assertEquals(0, GamePushReceiver.GetRecordTime(0));
		assertEquals(0, GamePushReceiver.GetCountdownTime(0));
		assertTrue(HeartPushHandler.isBgFillFullHealth());

		// Setting the count writes a fill time of 0, so the background fill no longer counts.
		GamePushReceiver.SetHealthCount(5);
		assertFalse(HeartPushHandler.isBgFillFullHealth());
	}

	@Test
	public void halfHourAlarmRefreshesHeartsAndIsScheduledOnce() {
		// 31 minutes is one period, so the alarm's refresh takes 4 hearts to 5. Scheduling again
		// leaves one alarm, not two.
		GamePushReceiver.SetHealthCount(4);
		preferences().edit().putLong(HeartPushHandler.HEART_RECORD_TIME_KEY,
				System.currentTimeMillis() - 31 * MINUTE).commit();

		mApp.sendBroadcast(new Intent(GamePushReceiver.ACTION_MYSELF_HALFHOUR));
		ShadowLooper.idleMainLooper();

		assertEquals(5, preferences().getInt(HeartPushHandler.HEART_COUNT_KEY, -1));
		AlarmManager alarms = mApp.getSystemService(AlarmManager.class);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		// a reboot clears the alarm; the stored flag stays
		PendingIntent alarm = shadowOf(alarms).getNextScheduledAlarm().operation;
		alarms.cancel(alarm);
		alarm.cancel();
		// Boot completed schedules the alarm again.
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void fullHeartsArePushedOnceInFreeHoursWhileTheGameIsNotInFront() {
		// On a weekday at 9:30, full hearts with the game behind another app are pushed once. The
		// next change finds nothing to push.
		setLocalTime(Calendar.WEDNESDAY, 9, 30);
		heartsRefilledInBackground();
		assertPushed(GamePushReceiver.PushType.HEALTH, connectivityChange());

		mApp.getSystemService(NotificationManager.class).cancelAll();
		assertTrue(connectivityChange().isEmpty());
	}

	@Test
	public void noPushBeforeEightOrWhileTheGameIsInFront() {
		// Nothing is posted at 7:30, and nothing is posted at 9:30 while the game is in front.
		setLocalTime(Calendar.WEDNESDAY, 7, 30);
		heartsRefilledInBackground();
		assertTrue(connectivityChange().isEmpty());

		setLocalTime(Calendar.WEDNESDAY, 9, 30);
		TestSupport.setGameInFront(true);
		assertTrue(connectivityChange().isEmpty());
	}

	@Test
	public void saleIsPushedInSaleHoursBeforeTheLuckyRoll() {
		// On Saturday at 13:30 the sale is pushed first and then counts as pushed. The lucky roll
		// follows on the next change.
		setLocalTime(Calendar.SATURDAY, 13, 30);
		saleAndLuckyRollDueInBackground();
		assertTrue(GamePushReceiver.HaveDiscountInfo());

		assertPushed(GamePushReceiver.PushType.DISCOUNT, connectivityChange());
		assertFalse(GamePushReceiver.HaveDiscountInfo());

		mApp.getSystemService(NotificationManager.class).cancelAll();
		assertPushed(GamePushReceiver.PushType.LUCKY_ROLL, connectivityChange());
	}

	@Test
	public void noSaleOrLuckyRollOutsideTheirHoursOnAWeekday() {
		// On Tuesday at 15:30 neither the sale nor the lucky roll is pushed.
		setLocalTime(Calendar.TUESDAY, 15, 30);
		saleAndLuckyRollDueInBackground();

		assertTrue(connectivityChange().isEmpty());
	}

	@Test
	public void dismissingTheNotificationSetsTheClearedFlag() throws Exception {
		setLocalTime(Calendar.WEDNESDAY, 9, 30);
		heartsRefilledInBackground();
		Notification notification = connectivityChange().get(0);
		// Posting clears the flag to false. The dismissal intent then sets it to true, and
		// cleanNotificationFlag sets it to true as well.
		assertFalse(preferences().getBoolean(GamePushReceiver.NOTIFICATION_CLEARED_KEY, true));

		notification.deleteIntent.send();
		ShadowLooper.idleMainLooper();
		assertTrue(preferences().getBoolean(GamePushReceiver.NOTIFICATION_CLEARED_KEY, false));

		preferences().edit().putBoolean(GamePushReceiver.NOTIFICATION_CLEARED_KEY, false).commit();
		GamePushReceiver.cleanNotificationFlag();
		assertTrue(preferences().getBoolean(GamePushReceiver.NOTIFICATION_CLEARED_KEY, false));
	}

	@Test
	public void countdownsFromUnity() {
		long now = System.currentTimeMillis();
		GamePushReceiver.SetStageIdx(12);
		// Lengths are indexed by countdown type. Type 2 is the two-hour sale, and types 1 and 3
		// both run a day.
		long[] lengths = { 0, 24 * HOUR, 2 * HOUR, 24 * HOUR };
		for (int type = 1; type <= 3; type++) {
			GamePushReceiver.StartCountdown(type);
			assertAbout(now, GamePushReceiver.GetRecordTime(type));
			assertAbout(lengths[type], GamePushReceiver.GetCountdownTime(type));
		}

		// Cleaning type 3 ends its countdown, while cleaning type 1 leaves its record time as it
		// was. Type 0 is the hearts, which start full, so starting them records nothing.
		GamePushReceiver.CleanPushRecordTime(3);
		assertEquals(0, GamePushReceiver.GetRecordTime(3));
		assertEquals(0, GamePushReceiver.GetCountdownTime(3));
		GamePushReceiver.CleanPushRecordTime(1);
		assertAbout(now, GamePushReceiver.GetRecordTime(1));
		GamePushReceiver.StartCountdown(0);
		assertEquals(0, GamePushReceiver.GetRecordTime(0));
	}

	@Test
	public void saleInfoOnlyWhileAStartedSaleRuns() {
		assertFalse(GamePushReceiver.HaveDiscountInfo());
		GamePushReceiver.StartCountdown(2);
		assertTrue(GamePushReceiver.HaveDiscountInfo());
		// Three hours is past the two-hour sale, so there is no sale info and the remaining time
		// is clamped to 0.
		preferences().edit().putLong(DiscountPushHandler.DISCOUNT_RECORD_TIME_KEY,
				System.currentTimeMillis() - 3 * HOUR).commit();
		assertFalse(GamePushReceiver.HaveDiscountInfo());
		assertEquals(0, GamePushReceiver.GetCountdownTime(2));
	}

	@Test
	public void spendingFromUnity() {
		GamePushReceiver.RecordIsMoneyPlayer(true);
		GamePushReceiver.SetConsumeLevel(3);
		assertEquals(3, GamePushReceiver.GetConsumeLevel());
	}

	@Test
	public void queriesFromUnity() {
		// The result follows the active network set through TestSupport, and the quit permission
		// reads back whatever was last set.
		assertTrue(GamePushReceiver.IsConnectToNet());
		TestSupport.setNetwork(false);
		assertFalse(GamePushReceiver.IsConnectToNet());

		GamePushReceiver.AllowGameQuit(false);
		assertFalse(GamePushReceiver.IsAllowGameQuit());
		GamePushReceiver.AllowGameQuit(true);
		assertTrue(GamePushReceiver.IsAllowGameQuit());
	}
}
