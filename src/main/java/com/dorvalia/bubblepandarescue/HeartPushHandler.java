package com.dorvalia.bubblepandarescue;

import android.content.SharedPreferences;

/**
 * Hearts: one comes back every DELAY_TIME minutes, up to FULL_COUNT. The count, the start of the
 * running countdown (the record time), the time the countdown filled them and the time of the last
 * health push live in the receiver's preferences.
 */
public class HeartPushHandler {

	static final int FULL_COUNT = 5;
	static final long PERIOD = GamePushReceiver.DELAY_TIME * 60 * 1000L;

	static final String HEART_COUNT_KEY = "HeartCount";
	static final String HEART_RECORD_TIME_KEY = "HeartRecordTime";
	static final String HEART_FILL_TIME_KEY = "HeartFillTime";
	static final String HEART_PUSH_TIME_KEY = "HeartPushTime";

	public static int getHealthCount() {
		updateHeartStatus();
		return GamePushReceiver.getPreferences().getInt(HEART_COUNT_KEY, FULL_COUNT);
	}

	public static void setHeartCount(int count) {
		long recordTime = GetRecordTime();
		if (count >= FULL_COUNT) {
			recordTime = 0;
		} else if (recordTime == 0) {
			recordTime = System.currentTimeMillis();
		}
		GamePushReceiver.getPreferences().edit().putInt(HEART_COUNT_KEY, count)
				.putLong(HEART_RECORD_TIME_KEY, recordTime).putLong(HEART_FILL_TIME_KEY, 0).commit();
	}

	public static void consumeHealth(int count) {
		setHeartCount(getHealthCount() - count);
	}

	public static void addHeartCount(int count) {
		setHeartCount(getHealthCount() + count);
	}

	/** Gives back the hearts of each whole period since the record time. */
	public static void updateHeartStatus() {
		SharedPreferences preferences = GamePushReceiver.getPreferences();
		int count = preferences.getInt(HEART_COUNT_KEY, FULL_COUNT);
		long recordTime = GetRecordTime();
		if (count >= FULL_COUNT || recordTime == 0) {
			return;
		}
		long periods = (System.currentTimeMillis() - recordTime) / PERIOD;
		if (periods <= 0) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (count + periods >= FULL_COUNT) {
			// the countdown ends; keep the time the hearts became full
			editor.putInt(HEART_COUNT_KEY, FULL_COUNT).putLong(HEART_RECORD_TIME_KEY, 0)
					.putLong(HEART_FILL_TIME_KEY, recordTime + (FULL_COUNT - count) * PERIOD);
		} else {
			editor.putInt(HEART_COUNT_KEY, count + (int) periods)
					.putLong(HEART_RECORD_TIME_KEY, recordTime + periods * PERIOD);
		}
		editor.commit();
	}

	public static long getHealthCountdownTime() {
		if (getHealthCount() >= FULL_COUNT) {
			return 0;
		}
		return GetRecordTime() + PERIOD - System.currentTimeMillis();
	}

	public static long GetRecordTime() {
		return GamePushReceiver.getPreferences().getLong(HEART_RECORD_TIME_KEY, 0);
	}

	/** Full hearts that the countdown filled, with no health push since. */
	public static boolean isBgFillFullHealth() {
		if (getHealthCount() < FULL_COUNT) {
			return false;
		}
		SharedPreferences preferences = GamePushReceiver.getPreferences();
		long fillTime = preferences.getLong(HEART_FILL_TIME_KEY, 0);
		return fillTime != 0 && preferences.getLong(HEART_PUSH_TIME_KEY, 0) < fillTime;
	}

	public static void OnPushHealthNotify() {
		GamePushReceiver.notifyUser(GamePushReceiver.getContext(), 0, GamePushReceiver.PushType.HEALTH);
	}

	public static void setFirstRecordPushTime(long time) {
		GamePushReceiver.getPreferences().edit().putLong(HEART_PUSH_TIME_KEY, time).commit();
	}

	public static void setRecordPushIndexTime(long time) {
		GamePushReceiver.getPreferences().edit().putLong(HEART_FILL_TIME_KEY, time).commit();
	}
}
