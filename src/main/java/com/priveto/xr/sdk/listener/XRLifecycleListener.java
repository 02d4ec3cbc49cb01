package com.priveto.xr.sdk.listener;

/**
 * onReady marks that SDK startup is done; FXRUnityPlayerActivity starts XR only after it arrives.
 */
public interface XRLifecycleListener {
    /**
     * @brief监听SDK启动完成。
     */
    void onReady();

    /**
     * @brief This function is called when SDK startXR。
     */
    void onStart();

    /**
     * @brief This function is called when SDK stopXR。
     */
    void onStop();

    /**
     * @brief This function is called when SDK suspends the client。
     */
    void onSuspend();
}
