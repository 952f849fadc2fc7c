package com.dorvalia.bubblepandarescue;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity, which Android launches and the notification reopens. It binds
 * GameLeaderboards to its life cycle and starts the half-hour alarm.
 */
public class MainActivity extends UnityPlayerActivity {

	final GameLeaderboards mLeaderboards = new GameLeaderboards();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLeaderboards.onCreate(savedInstanceState, this);
		// nothing else starts the half-hour alarm
		sendBroadcast(new Intent(GamePushReceiver.ACTION_MYSELF_HALFHOUR));
	}

	@Override
	protected void onStart() {
		super.onStart();
		mLeaderboards.onStart(this);
	}

	@Override
	protected void onStop() {
		mLeaderboards.onStop();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mLeaderboards.onActivityResult(requestCode, resultCode, data);
	}
}
