package com.dorvalia.bubblepandarescue;

import android.content.SharedPreferences;

/**
 * The sale: it runs two hours from its record time and is pushed at most once. The sale pushes, and
 * what Unity tells of the player's spending, are kept in the receiver's preferences too.
 */
public class DiscountPushHandler {

	static final long DURATION = 2 * 60 * 60 * 1000L;

	static final String DISCOUNT_RECORD_TIME_KEY = "DiscountRecordTime";
	static final String DISCOUNT_PUSH_TIME_KEY = "DiscountPushTime";
	static final String DISCOUNT_PUSH_TIMES_KEY = "DiscountPushTimes";
	static final String IS_CONSUME_PLAYER_KEY = "IsConsumePlayer";
	static final String CONSUME_LEVEL_KEY = "ConsumeLevel";

	public static void recordDiscountCountDownTime() {
		GamePushReceiver.getPreferences().edit()
				.putLong(DISCOUNT_RECORD_TIME_KEY, System.currentTimeMillis()).commit();
	}

	public static long getRecordTime() {
		return GamePushReceiver.getPreferences().getLong(DISCOUNT_RECORD_TIME_KEY, 0);
	}

	/** What is left of the running sale. */
	public static long getDiscountDurationTime() {
		long recordTime = getRecordTime();
		return recordTime == 0 ? 0 : Math.max(0, recordTime + DURATION - System.currentTimeMillis());
	}

	/** A sale runs and was not pushed since it started. */
	public static boolean haveDiscountInfo() {
		return getDiscountDurationTime() > 0
				&& GamePushReceiver.getPreferences().getLong(DISCOUNT_PUSH_TIME_KEY, 0) < getRecordTime();
	}

	public static void recordDiscountPushTime() {
		GamePushReceiver.getPreferences().edit()
				.putLong(DISCOUNT_PUSH_TIME_KEY, System.currentTimeMillis()).commit();
	}

	public static void recordPushTimes() {
		SharedPreferences preferences = GamePushReceiver.getPreferences();
		preferences.edit()
				.putInt(DISCOUNT_PUSH_TIMES_KEY, preferences.getInt(DISCOUNT_PUSH_TIMES_KEY, 0) + 1).commit();
	}

	public static void recordIsConsumePlayer(boolean isConsumePlayer) {
		GamePushReceiver.getPreferences().edit().putBoolean(IS_CONSUME_PLAYER_KEY, isConsumePlayer).commit();
	}

	public static void setConsumeLevel(int level) {
		GamePushReceiver.getPreferences().edit().putInt(CONSUME_LEVEL_KEY, level).commit();
	}

	public static int getConsumeLevel() {
		return GamePushReceiver.getPreferences().getInt(CONSUME_LEVEL_KEY, 0);
	}
}
