// Stand-in for Unity's UnityPlayer class, which the game's Unity engine supplies in a real build.
// It holds only the two members that this project calls; Unity is not rebuilt here.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** The activity that shows the game. */
    public static Activity currentActivity;

    /** Unity hands the message to a method of a game object; here it goes to the log under the tag "Unity". */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
