package com.priveto.xr.sdk.listener;

/**
 * The callback carries no data, only the fact that vsync changed.
 */
public interface VsyncEventListener {
    /**
     * @brief callback for getting vsync info
     */
    void onVsyncChanged();
}
