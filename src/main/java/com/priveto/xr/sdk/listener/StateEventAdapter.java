/*
 * Gives every StateEventListener callback an empty body, so a subclass overrides only the glasses
 * events it needs, such as button clicks or plug changes, and the others are ignored when the SDK
 * dispatches them.
 */
package com.priveto.xr.sdk.listener;

import com.priveto.xr.sdk.typedef.FXRDeviceInfo;

/**
 * @brief implemented class of {@link StateEventListener}
 */
public class StateEventAdapter implements StateEventListener {
    @Override
    public void onGlassPlug() {

    }

    @Override
    public void onGlassUnplug() {

    }
    @Override
    public void onGlassSleep() {

    }
    @Override
    public void onGlassWakeup() {

    }
    @Override
    public void onLuminanceChanged() {

    }

    @Override
    public void onVolumeChanged() {

    }

    @Override
    public void onRightButtonClicked() {

    }

    @Override
    public void onRightButtonLongClicked() {

    }

    @Override
    public void onRightButtonDoubleClicked() {

    }

    /**
     * The info argument is ignored here; an override reads its fields through the FXRDeviceInfo
     * getters.
     */
    @Override
    public void onDeviceInfoResponseArrived(FXRDeviceInfo info) {

    }

    @Override
    public void onAudioModeChanged() {

    }
}
