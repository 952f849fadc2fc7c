/*
 * A broadcast receiver that decides when to post a local notification and keeps a repeating
 * half-hour alarm alive, together with static entry points that the Unity side calls to read and
 * write state kept by the heart, lucky-roll, discount and unlock-stage handlers. On a connectivity
 * change, while the game is not in the foreground, it checks time-of-day windows and handler state
 * and acts on at most one push kind. Alarm and boot broadcasts refresh heart status and re-arm the
 * alarm, and a dismissal broadcast records that the notification was cleared. Context and
 * SharedPreferences are cached in static fields, and getPreferences() must fill them before any
 * code reads mSharedPreferences. PushType ordinals are the integer codes exchanged with callers
 * and the index into PUSH_MESSAGE.
 */
package com.dorvalia.bubblepandarescue;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.List;

public class GamePushReceiver extends BroadcastReceiver {

	/**
	 * Minutes; repeatTask converts it to milliseconds, so 30 * 60 * 1000 = 1,800,000 ms between
	 * alarms.
	 */
	public static final int DELAY_TIME = 30;// half hour
	public static final String ALARM_TIME_START = "AlarmTimeStarted";
	public static final String TAG = GamePushReceiver.class.getSimpleName();
	public static final String GAME_PUSH_FILE = "gamePushFile";
	/**
	 * Indexed by PushType.ordinal() in notifyUser, so the entries line up with HEALTH (0),
	 * LUCKY_ROLL (1) and DISCOUNT (2).
	 */
	public static final String[] PUSH_MESSAGE = {
			"Now energy are full filled, come back to continue our excellent trip!",
			"Get free gifts right now! It`s Lucky Spin time!",
			"Flash sale!!! Pay one get double coins!" };
	static final boolean mDebug = true;
	private static boolean mAllowShowExitDialog = true;
	private static boolean mAllowExit = true;

	/**
	 * The stored flag is set to false each time notifyUser posts a notification and to true when
	 * the user dismisses it or cleanNotificationFlag runs.
	 */
	static final String NOTIFICATION_CLEARED_KEY = "NotificationCleared",
			DELETE_NOTIFICATION_ACTION = "com.dorvalia.bubblepandarescue.DELETE_NOTIFICATION_ACTION";

	public static Context mContext;
	public static SharedPreferences mSharedPreferences;
	public static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	public static final String ACTION_NETWORK_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	public static final String ACTION_MYSELF_HALFHOUR = "com.dorvalia.bubblepandarescue.halfHour";

	@Override
	public void onReceive(Context context, Intent intent) {

		mContext = context;
		final String action = intent.getAction();
		// Fills the cached preferences from the context set just above; the DELETE branch and
		// repeatTask both read mSharedPreferences directly.
		getPreferences();

		// The else-if chain sets the priority: discount first, then lucky roll, then health, so
		// one broadcast acts on one kind only.
		if (ACTION_NETWORK_CHANGE.equals(action) && (GameIsRunning() == false)) {
			// the game is not in the foreground: show at most one notification
			if (isUserFreeTime(PushType.DISCOUNT) && haveDiscountInfo()) {
				notifyUser(getContext(), 0, PushType.DISCOUNT);
			} else if (isUserFreeTime(PushType.LUCKY_ROLL) && LuckRollPushHandler.isOverTime() ) 
			{
				notifyUser(getContext(), 0, PushType.LUCKY_ROLL);
			} else if (isUserFreeTime(PushType.HEALTH)
					&& HeartPushHandler.isBgFillFullHealth()) {
				HeartPushHandler.OnPushHealthNotify();
			} 
		} else if (ACTION_MYSELF_HALFHOUR.equals(action) || ACTION_BOOT_COMPLETED.equals(action)) {
			// Refreshes heart state, then makes sure the repeating alarm exists, also after a reboot.
			HeartPushHandler.updateHeartStatus();
			repeatTask();
		} else if (DELETE_NOTIFICATION_ACTION.equals(action)) {
			// Writes only when the flag is not already true, which avoids a needless commit on
			// repeated dismissals.
			if (!mSharedPreferences.getBoolean(NOTIFICATION_CLEARED_KEY, false)) {
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.putBoolean(NOTIFICATION_CLEARED_KEY, true);
				editor.commit();
			}
			if (mDebug) {
				debugPrint(TAG, "pushNotify:: notify is cleared===>");
			}
		}

	}

	/**
	 * Can run before any broadcast has arrived; getContext falls back to the Unity activity so
	 * that getPreferences can create the preferences.
	 */
	public static void cleanNotificationFlag() {
		getContext();
		getPreferences();
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(NOTIFICATION_CLEARED_KEY, true);
		editor.commit();
	}

	static void notifyUser(Context context, int numberPushed, PushType type) {

		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent launcherIntent = new Intent(context, MainActivity.class);
		launcherIntent.putExtra("PushType", type.ordinal());
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so the launch carries the PushType of the latest notification.
		PendingIntent contentIntent = PendingIntent
				.getActivity(context, 0, launcherIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
		// Dismissing the notification sends DELETE_NOTIFICATION_ACTION back to this receiver.
		PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(DELETE_NOTIFICATION_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
		
		// 1. Notication build
		int smallIcon = R.drawable.app_banner;
		Bitmap largeIconBit = null;
		// prefer the app icon when it exists
		Resources resources = context.getResources();
        // getIdentifier returns 0 when no drawable of that name exists; the banner then stays as
        // the small icon and no large icon is set.
        int iconId = resources.getIdentifier("app_icon", "drawable", context.getPackageName());
        if (iconId != 0) {
        	smallIcon = iconId;
        	largeIconBit = BitmapFactory.decodeResource(resources,
    				iconId);
        }
       
		Notification notification;
		int nameId = resources.getIdentifier("app_name", "string", context.getPackageName());
		String name = context.getString(nameId);
        // Notification.Builder.build() needs API 16 (JELLY_BEAN); older devices take the
        // constructor and setLatestEventInfo path below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(smallIcon);
            if(largeIconBit != null)
            {
            	builder.setLargeIcon(largeIconBit);
            }
            builder.setContentTitle(name);
            builder.setContentText(PUSH_MESSAGE[type.ordinal()]);
            builder.setContentIntent(contentIntent);
            builder.setDeleteIntent(deleteIntent);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            builder.setAutoCancel(true);
            builder.setNumber(1);
            notification = builder.build();
        } else {
            notification = new Notification(smallIcon, name, System.currentTimeMillis());
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.contentIntent = contentIntent;
            notification.deleteIntent = deleteIntent;
            if(largeIconBit != null)
            {
            	notification.largeIcon = largeIconBit;
            }

            notification.setLatestEventInfo(context, name, PUSH_MESSAGE[type.ordinal()], contentIntent);
        }

		// A fixed ID means each new notification replaces the one already shown instead of
		// stacking.
		int pushID = 1;
		manager.notify(pushID, notification);

		// 2. mark the notification as not cleared
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// Relies on mSharedPreferences having been set by getPreferences, as onReceive does before
		// reaching here.
		editor.putBoolean(NOTIFICATION_CLEARED_KEY, false);
		editor.commit();

		// 3. record push times
		if (type == PushType.HEALTH) {
			// Only HEALTH and DISCOUNT record a push time here; LUCKY_ROLL and UNLOCK_STAGE record
			// nothing.
			HeartPushHandler.setFirstRecordPushTime(System.currentTimeMillis());
		} else if (type == PushType.DISCOUNT) {
			DiscountPushHandler.recordPushTimes();
			// record the discount push is over!
			DiscountPushHandler.recordDiscountPushTime();
		}

		debugPrint(TAG, "pushNotify::notifyUser===>to send");

	}

	public static void CleanHealthPushRecordTime() {
		HeartPushHandler.setFirstRecordPushTime(0);
		HeartPushHandler.setRecordPushIndexTime(0);
	}
	public static void CleanPushRecordTime(int type) {
		// The int is a PushType ordinal; values()[type] throws ArrayIndexOutOfBoundsException for
		// anything outside 0..3.
		PushType push = PushType.values()[type];
		if (push == PushType.UNLOCK_STAGE) {
			Log.d(TAG,"clean push record time call android!");
			UnlockStagePushHandler.recordTime(true);
		}
	}

	public boolean haveDiscountInfo() {
		return DiscountPushHandler.haveDiscountInfo();
	}

	/**
	 * Checks the current local hour against a window for each type. HOUR_OF_DAY runs from 0 to 23,
	 * so HEALTH and UNLOCK_STAGE pass from 8:00 to 23:59. LUCKY_ROLL passes from 12:00 to 14:59
	 * and from 18:00 to 22:59, because the comparisons are inclusive on whole hours. DISCOUNT uses
	 * the same hours and also passes all day on Saturday and Sunday: Saturday at 3:00 gives true
	 * for DISCOUNT but false for LUCKY_ROLL.
	 */
	boolean isUserFreeTime(PushType type) {
		Calendar cal = Calendar.getInstance();
		int curHour = cal.get(Calendar.HOUR_OF_DAY);
		boolean isFreeDay = false, isFreeTime = false;
		switch (type) {
		case HEALTH:
		case UNLOCK_STAGE: {
			if ((curHour > 7) && (curHour < 24)) {
				isFreeTime = true;
			}
		}
			break;
		case LUCKY_ROLL: {
			if (((curHour >= 12) && (curHour <= 14))
					|| ((curHour >= 18) && (curHour <= 22))) {
				isFreeTime = true;
			}
		}
			break;
		case DISCOUNT: {
			if ((cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
					|| (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)) {
				isFreeDay = true;
			}
			if ((((curHour >= 12) && (curHour <= 14))
					|| ((curHour >= 18) && (curHour <= 22)) || isFreeDay)) {
				isFreeTime = true;
			}
		}
			break;
		}

		return isFreeTime;
	}

	static boolean GameIsKilled() {
		// A null current Unity activity is taken to mean the game process has no live activity.
		if (UnityPlayer.currentActivity == null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when a running process in the foreground importance class has the same
	 * name as the game's package. Both a null and an empty process list give false.
	 */
	static boolean GameIsRunning() {

		boolean isGameRunning = false;
		if (GameIsKilled() == false) {
			ActivityManager activityManager = (ActivityManager) mContext
					.getApplicationContext().getSystemService(
							Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
					.getRunningAppProcesses();
			if (procInfos == null || procInfos.size() == 0) {
				return isGameRunning;
			}
			for (ActivityManager.RunningAppProcessInfo appProcess : procInfos) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					if (appProcess.processName
							.equals(UnityPlayer.currentActivity
									.getPackageName())) {
						isGameRunning = true;
						break;
					}
				}
			}
		}

		return isGameRunning;
	}

	static Context getContext() {
		// Falls back to the Unity activity, so the result can still be null if neither has been
		// set.
		if (mContext == null) {
			mContext = UnityPlayer.currentActivity;
		}
		return mContext;
	}

	static SharedPreferences getPreferences() {
		getContext();
		// Created once and then cached; later calls keep the first instance even if mContext
		// changes.
		if (mSharedPreferences == null && mContext!= null) {
			mSharedPreferences = mContext.getSharedPreferences(GAME_PUSH_FILE,
					Context.MODE_PRIVATE);
		}
		return mSharedPreferences;
	}

	public static void debugPrint(String tag, String content) {
		// mDebug is a constant true, so these messages are always logged, at error level.
		if (mDebug) {
			Log.e(tag, content);
		}
	}

	// called from Unity
	public static void SetStageIdx(int stageIdx) {

		UnlockStagePushHandler.recordStageIdx(stageIdx);
	}

	public static void SetHealthCount(int count) {
		HeartPushHandler.setHeartCount(count);
	}

	public static int GetHealthCount() {
		return HeartPushHandler.getHealthCount();
	}

	public static void ConsumeHealth(int count) {
		HeartPushHandler.consumeHealth(count);
	}

	public static void AddHealth(int count) {
		HeartPushHandler.addHeartCount(count);
	}

	public static void AllowGameQuit(boolean allow) {
		mAllowExit = allow;
	}

	public static boolean IsAllowGameQuit() {
		return mAllowExit;
	}

	public static long GetCountdownTime(int pushType) {

		long countdowntime = 0;
		// Dispatches on the ordinal; each handler supplies its own countdown value.
		PushType push = PushType.values()[pushType];
		if (push == PushType.HEALTH) {
			countdowntime = HeartPushHandler.getHealthCountdownTime();
		} else if (push == PushType.LUCKY_ROLL) {
			countdowntime = LuckRollPushHandler.getLuckyRollCountdownTime();
		} else if (push == PushType.DISCOUNT) {
			countdowntime = DiscountPushHandler.getDiscountDurationTime();
		} else if (push == PushType.UNLOCK_STAGE) {
			Log.d(TAG,"get count down  record time call android!");
			countdowntime = UnlockStagePushHandler.getStageCountdownTime();
		}
		else {
			countdowntime = System.currentTimeMillis();
		}
		return countdowntime;
	}

	public static void RecordIsMoneyPlayer(boolean isMoneyPlayer) {
		DiscountPushHandler.recordIsConsumePlayer(isMoneyPlayer);
	}

	public static void SetConsumeLevel(int level) {
		DiscountPushHandler.setConsumeLevel(level);
	}

	public static int GetConsumeLevel() {
		return DiscountPushHandler.getConsumeLevel();
	}

	// system queries called from Unity
	public static boolean IsConnectToNet() {
		getContext();
		boolean isConnect = false;
		// Any exception, such as a null context or manager, is caught and reported as not
		// connected.
		try {
			ConnectivityManager connectivity = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			// Connected means there is an active network that reports itself available.
			if (info == null || !info.isAvailable()) {
				isConnect = false;
			} else {
				isConnect = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			isConnect = false;
		}
		return isConnect;
	}

	public static boolean HaveDiscountInfo() {
		return DiscountPushHandler.haveDiscountInfo();
	}

	public static long GetRecordTime(int type) {
		// Same ordinal dispatch as GetCountdownTime, returning each handler's recorded time.
		PushType push = PushType.values()[type];
		long recordTime = 0;
		if (push == PushType.HEALTH) {
			recordTime = HeartPushHandler.GetRecordTime();
		} else if (push == PushType.LUCKY_ROLL) {
			recordTime = LuckRollPushHandler.getRecordTime();
		} else if (push == PushType.DISCOUNT) {
			recordTime = DiscountPushHandler.getRecordTime();
		} else if (push == PushType.UNLOCK_STAGE) {
			Log.d(TAG,"get count down  record time call android!");
			recordTime = UnlockStagePushHandler.getRecordTime();
		} else {
			recordTime = System.currentTimeMillis();
		}

		return recordTime;
	}

	public static void StartCountdown(int type) {
		// HEALTH has no branch here, so StartCountdown with ordinal 0 does nothing.
		PushType push = PushType.values()[type];
		if (push == PushType.DISCOUNT) {
			DiscountPushHandler.recordDiscountCountDownTime();
		} else if (push == PushType.LUCKY_ROLL) {
			LuckRollPushHandler.recordTime();
		} else if (push == PushType.UNLOCK_STAGE) {
			Log.d(TAG,"start count down  record time call android!");
			UnlockStagePushHandler.recordTime(false);
		}
	}

	enum PushType {
		/**
		 * Declaration order fixes the ordinals 0 to 3 that callers pass as ints and that index
		 * PUSH_MESSAGE, so reordering changes both.
		 */
		HEALTH, LUCKY_ROLL, DISCOUNT, UNLOCK_STAGE,
	}

	/**
	 * Schedules one RTC_WAKEUP repeating alarm, first firing DELAY_TIME minutes from now. The
	 * stored ALARM_TIME_START flag keeps later calls from scheduling it again, unless the system
	 * dropped the alarm's PendingIntent (reboot, force stop). It reads mContext
	 * and mSharedPreferences, so onReceive must have set them.
	 */
	void repeatTask() {
		Context context = mContext;
		boolean isAlarmTimeStarted = mSharedPreferences.getBoolean(
				ALARM_TIME_START, false);
		Intent i = new Intent(ACTION_MYSELF_HALFHOUR);
		// start the half-hour alarm once, and again when the system has dropped it
		if (!isAlarmTimeStarted || PendingIntent.getBroadcast(context, 0, i,
				PendingIntent.FLAG_NO_CREATE) == null) {
			Calendar cal = Calendar.getInstance();
			// First firing comes DELAY_TIME minutes from now: at 10:05 it first fires at 10:35,
			// then every 1,800,000 ms, and RTC_WAKEUP wakes the device for it.
			cal.add(Calendar.MINUTE, DELAY_TIME);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
					DELAY_TIME * 60 * 1000L, pi);
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			// Set only after the alarm is registered, so a failure before this point leaves the
			// flag false and the next call tries again.
			editor.putBoolean(ALARM_TIME_START, true);
			editor.commit();
		}
	}
}
