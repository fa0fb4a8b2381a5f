// Stand-in for the Unity engine's native player activity: a plain Activity, since a real
// NativeActivity needs the engine's native code.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
