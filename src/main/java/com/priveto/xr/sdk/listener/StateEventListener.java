package com.priveto.xr.sdk.listener;

import com.priveto.xr.sdk.typedef.FXRDeviceInfo;

/**
 * @brief The state monitor interface is used to monitor the glasses status,
 *     button events, and glasses information. Set the
 *     listener by calling the
 *     {@link com.priveto.xr.sdk.FxrApi#RegisterStateEventListener} function.
 */
public interface StateEventListener {
    /**
     * @brief callback for usb plug Smart glasses
     */
    void onGlassPlug();

    /**
     * @brief callback for usb unplug Smart glasses
     */
    void onGlassUnplug();

    /**
     * @brief callback for smart glasses sleep
     */
    void onGlassSleep();

    /**
     * @brief callback for smart glasses wake up
     */
    void onGlassWakeup();

    /**
     * @brief callback for smart glasses brightness change.
     */
    void onLuminanceChanged();

    /**
     * @brief callback for smart glasses volume change.
     */
    void onVolumeChanged();

    /**
     * @brief callback for right button click down.
     */
    void onRightButtonClicked();

    /**
     * @brief callback for right button long click down.
     */
    void onRightButtonLongClicked();

    /**
     * @brief callback for right button double click down
     */
    void onRightButtonDoubleClicked();

    /**
     * @brief callback for smart glasses device info response arrived.
     */
    void onDeviceInfoResponseArrived(FXRDeviceInfo info);

    /**
     * @brief callback for smart glasses audio mode change.
     */
    void onAudioModeChanged();
}
