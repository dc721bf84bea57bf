// Stand-in for the Unity engine's player classes.
package com.unity3d.player;

/**
 * Sets UnityPlayer.currentActivity in onCreate, as UnityPlayerActivity does.
 */
public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
