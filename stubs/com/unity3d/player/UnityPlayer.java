// Stand-in for the Unity engine's UnityPlayer, which a game hands to its plug-ins: only what they use.
// UnitySendMessage logs what the game object would receive, under the log tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + " " + methodName + " " + message);
	}
}
