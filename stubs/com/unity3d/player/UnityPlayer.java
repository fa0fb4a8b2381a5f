// Stand-in for the Unity engine's player (Unity is not served by any registry): it receives the
// plug-ins' messages to the game's objects, prints each one and keeps it where a test can read it.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** The messages received so far, each as {@code <object>.<method>(<message>)}. */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String call = gameObject + "." + methodName + "(" + message + ")";
        System.out.println("UnitySendMessage " + call);
        messages.add(call);
    }
}
