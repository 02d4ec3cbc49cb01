/*
 * Stand-in for the Unity engine's multi-window helper (the engine is a host program and is not
 * rebuilt here). Resizable windows are allowed by the app's meta-data "allow_resizable_window".
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class MultiWindowSupport {
    private static boolean sSavedMultiWindowMode = false;

    public static boolean getAllowResizableWindow(Activity activity) {
        Bundle metaData = activity.getApplicationInfo().metaData;
        return metaData != null && metaData.getBoolean("allow_resizable_window", false);
    }

    public static void saveMultiWindowMode(Activity activity) {
        sSavedMultiWindowMode = activity.isInMultiWindowMode();
    }

    public static boolean isMultiWindowModeChangedToTrue(Activity activity) {
        return !sSavedMultiWindowMode && activity.isInMultiWindowMode();
    }

    private MultiWindowSupport() {
    }
}
