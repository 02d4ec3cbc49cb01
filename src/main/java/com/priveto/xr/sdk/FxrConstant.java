/*
 * Shared log tag, USB permission action, runtime-state type codes, and EventCallbackType codes
 * passed to native callback registration.
 */
package com.priveto.xr.sdk;

public interface FxrConstant {

    String LOG_TAG = "PriveToXR";
    String ACTION_USB_PERMISSION = "com.priveto.xr.action.USB_PERMISSION";

    interface FXRRuntimeStateType {

        int kDevice = 0;

        int kImu = 1;
    }

    interface EventCallbackType {

        int IMUEvent = 0;

        int StateEvent = 1;

        int VsyncEvent = 2;
    }

}
