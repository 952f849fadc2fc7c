/*
 * Stand-in for Play Games services, which no registry here serves: the result that a games screen
 * returns when the player signed out there.
 */
package com.google.android.gms.games;

public final class GamesActivityResultCodes {

	public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
