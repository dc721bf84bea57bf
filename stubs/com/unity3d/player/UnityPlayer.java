// Stand-in for the Unity engine's player classes.
package com.unity3d.player;

import android.app.Activity;

/**
 * The activity the Unity player runs in, set when it is created.
 */
public class UnityPlayer {

    public static Activity currentActivity;
}
