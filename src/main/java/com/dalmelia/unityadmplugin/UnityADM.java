/*
 * Holds the static switch that the ADM handler reads before it posts a status-bar notification. It
 * also forwards a named message and its payload to Unity's "UnityADM" object.
 */
package com.dalmelia.unityadmplugin;

import com.unity3d.player.UnityPlayer;

/**
 * The Unity side of the ADM plug-in: its messages go to the game object "UnityADM".
 */
public class UnityADM {
	private static final String GAME_OBJECT = "UnityADM";

	// Set by the Unity scripts; default to android status bar notification.
	public static boolean notificationsEnabled = true;

	static void sendMessage(String name, String payload) {
		UnityPlayer.UnitySendMessage(GAME_OBJECT, name, payload);
	}
}
