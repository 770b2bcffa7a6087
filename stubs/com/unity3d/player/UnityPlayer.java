/*
 * Stand-in for the Unity engine, which is not rebuilt here: only the member this project calls.
 * It logs what Unity would receive under the tag "Unity".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "Unity";

	/**
	 * Unity itself would call methodName on the scene's gameObject with message; this only logs
	 * the call.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i(TAG, gameObject + "." + methodName + ": " + message);
	}
}
