/*
 * Stand-in for the Unity engine's player view (the engine is a host program and is not rebuilt
 * here): a plain FrameLayout that logs what the SDK hands it, under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";
    private final IUnityPlayerLifecycleEvents mLifecycleEvents;

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context);
        mLifecycleEvents = lifecycleEvents;
        if (context instanceof Activity) {
            Log.i(TAG, "command line: " + ((Activity) context).getIntent().getStringExtra("unity"));
        }
    }

    public View getView() {
        return this;
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void destroy() {
        Log.i(TAG, "destroy");
        if (mLifecycleEvents != null) {
            mLifecycleEvents.onUnityPlayerQuitted();
        }
    }

    public void newIntent(Intent intent) {
        Log.i(TAG, "newIntent: " + intent);
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged: " + newConfig);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged: " + hasFocus);
    }

    public void lowMemory() {
        Log.i(TAG, "lowMemory");
    }

    /** Every key and motion event counts as handled by the game. */
    public boolean injectEvent(InputEvent event) {
        Log.i(TAG, "injectEvent: " + event);
        return true;
    }
}
