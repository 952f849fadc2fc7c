package com.dorvalia.bubblepandarescue;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the tests share: a fresh start of the game, the network, and the local clock. */
final class TestSupport {

	static final long MINUTE = 60 * 1000L;

	/** The statics that the app's classes keep from one test to the next start empty again. */
	static void resetStatics() throws Exception {
		GameLeaderboards.mHelper = null;
		for (String name : new String[] { "mContext", "mSecureUserData" }) {
			Field field = GameLeaderboards.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		GamePushReceiver.mContext = null;
		GamePushReceiver.mSharedPreferences = null;
		UnityPlayer.currentActivity = null;
	}

	/** Android launches the game, and the messages it posted run. */
	static MainActivity startGame() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	static void setNetwork(boolean connected) {
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication()
				.getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED) : null);
	}

	/** Android reports the game's process in front, or behind another app. */
	static void setGameInFront(boolean inFront) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				RuntimeEnvironment.getApplication().getPackageName(), 1, null);
		process.importance = inFront ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
				.setProcesses(Collections.singletonList(process));
	}

	/** Sets the default time zone so that it is now the given day and time there. */
	static void setLocalTime(int dayOfWeek, int hour, int minute) {
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar wanted = (Calendar) now.clone();
		wanted.set(Calendar.HOUR_OF_DAY, hour);
		wanted.set(Calendar.MINUTE, minute);
		while (wanted.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
			wanted.add(Calendar.DAY_OF_MONTH, 1);
		}
		TimeZone.setDefault(new SimpleTimeZone(
				(int) (wanted.getTimeInMillis() - now.getTimeInMillis()), "test"));
	}
}
