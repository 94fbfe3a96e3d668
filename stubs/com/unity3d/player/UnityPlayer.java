/*
 * Stand-in for Unity's UnityPlayer: Unity, the engine that hosts this plug-in, is not rebuilt here
 * and brings the real class, so it is left out of the packaged jar. It holds just the two members
 * that the plug-in calls, and prints each message on one line: game object, method, message.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObjectName, String methodName, String message) {
        System.out.println(gameObjectName + " " + methodName + " " + message);
    }
}
