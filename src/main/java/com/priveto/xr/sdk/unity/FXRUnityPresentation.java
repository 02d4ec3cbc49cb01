/*
 * Shows the activity's shared UnityPlayer view on a secondary display as an Android Presentation.
 * onCreate detaches the player from any previous parent before adding it to the layout's
 * container, because a view can belong to only one parent. dismiss detaches it again so the
 * activity can attach it to the next presentation.
 */
package com.priveto.xr.sdk.unity;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class FXRUnityPresentation extends Presentation {
    private final UnityPlayer mUnityPlayer;

    public FXRUnityPresentation(Context outerContext, Display display, UnityPlayer unityPlayer) {
        super(outerContext, display);
        mUnityPlayer = unityPlayer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presentation_unity_player);

        FrameLayout container = findViewById(R.id.container);

        tryRemoveParent();
        Log.d(this.getClass().getSimpleName(), "create presentation!");
        container.addView(mUnityPlayer);
        Log.d(this.getClass().getSimpleName(), "add unity to view!");
    }

    @Override
    public void dismiss() {
        super.dismiss();

        Log.d(this.getClass().getSimpleName(), "dismiss UnityPresentation!");
        tryRemoveParent();
    }

    /**
     * Returns early when there is no player or it has no parent; the view is removed only when the
     * parent is a ViewGroup.
     */
    private void tryRemoveParent() {
        if (mUnityPlayer == null) {
            return;
        }

        ViewParent parent = mUnityPlayer.getParent();
        if (parent == null) {
            return;
        }

        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(mUnityPlayer.getView());
        }
    }

}
