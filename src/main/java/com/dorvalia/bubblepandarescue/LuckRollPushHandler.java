package com.dorvalia.bubblepandarescue;

/**
 * The lucky roll: a countdown of one day from its record time, kept in the receiver's preferences.
 */
public class LuckRollPushHandler {

	static final long DURATION = 24 * 60 * 60 * 1000L;

	static final String LUCKY_ROLL_RECORD_TIME_KEY = "LuckyRollRecordTime";

	public static void recordTime() {
		GamePushReceiver.getPreferences().edit()
				.putLong(LUCKY_ROLL_RECORD_TIME_KEY, System.currentTimeMillis()).commit();
	}

	public static long getRecordTime() {
		return GamePushReceiver.getPreferences().getLong(LUCKY_ROLL_RECORD_TIME_KEY, 0);
	}

	public static long getLuckyRollCountdownTime() {
		long recordTime = getRecordTime();
		return recordTime == 0 ? 0 : Math.max(0, recordTime + DURATION - System.currentTimeMillis());
	}

	/** A countdown was started and has run out. */
	public static boolean isOverTime() {
		return getRecordTime() != 0 && getLuckyRollCountdownTime() == 0;
	}
}
