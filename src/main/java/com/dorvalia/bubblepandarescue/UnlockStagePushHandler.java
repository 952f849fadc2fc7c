package com.dorvalia.bubblepandarescue;

/**
 * The stage unlock: the stage reached and a countdown of one day from its record time, kept in the
 * receiver's preferences.
 */
public class UnlockStagePushHandler {

	static final long DURATION = 24 * 60 * 60 * 1000L;

	static final String STAGE_IDX_KEY = "StageIdx";
	static final String STAGE_RECORD_TIME_KEY = "StageRecordTime";

	public static void recordStageIdx(int stageIdx) {
		GamePushReceiver.getPreferences().edit().putInt(STAGE_IDX_KEY, stageIdx).commit();
	}

	/** clean ends the countdown; otherwise it starts now. */
	public static void recordTime(boolean clean) {
		long recordTime = clean ? 0 : System.currentTimeMillis();
		GamePushReceiver.getPreferences().edit().putLong(STAGE_RECORD_TIME_KEY, recordTime).commit();
	}

	public static long getRecordTime() {
		return GamePushReceiver.getPreferences().getLong(STAGE_RECORD_TIME_KEY, 0);
	}

	public static long getStageCountdownTime() {
		long recordTime = getRecordTime();
		return recordTime == 0 ? 0 : Math.max(0, recordTime + DURATION - System.currentTimeMillis());
	}
}
