/*
 * Stand-in for the Unity engine's player, which is not rebuilt here: only the current activity
 * that the game's Java side reads.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

	/** The engine's activity, set by UnityPlayerActivity.onCreate; null while the game is not running. */
	public static Activity currentActivity;
}
