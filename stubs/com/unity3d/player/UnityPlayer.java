// Stand-in for Unity's UnityPlayer. Unity is a whole engine and is not rebuilt here: this holds the
// activity that the game runs in and logs each message under the tag "Unity", as no game object is
// here to call.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Only logs; Unity calls the named object's method.
        Log.i("Unity", gameObject + " " + methodName + " " + message);
    }
}
