/*
 * Stand-in for the Unity game's launcher activity, which is not rebuilt here: a plain Activity
 * that the Unity scripts hand to NotificationService and that a tapped notification opens.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
