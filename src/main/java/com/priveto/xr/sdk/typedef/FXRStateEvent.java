/*
 * Integer codes for glasses state changes. Codes 0 through 15 run consecutively, one per event,
 * while the device-info response uses 0x4000, outside that range, so a switch over these values
 * must list it separately.
 */
package com.priveto.xr.sdk.typedef;

public interface FXRStateEvent {
    int STATE_UNKNOWN = 0;

    int STATE_DEVICE_CONNECTED = 1;

    int STATE_DEVICE_DISCONNECTED = 2;

    int STATE_IMU_ON = 3;

    int STATE_IMU_OFF = 4;

    int STATE_VOLUME_CHANGED = 5;

    int STATE_WHEEL_KEY3_PRESSED = 6;

    int STATE_WHEEL_KEY3_LONG_PRESSED = 7;

    int STATE_WHEEL_KEY3_DOUBLE_PRESSED = 8;

    int STATE_DEVICE_INTERRUPTED = 9;

    int STATE_DEVICE_PLUGGED = 10;

    int STATE_DEVICE_UNPLUGGED = 11;

    int STATE_PANEL_LUMINANCE_CHANGED = 12;

    int STATE_AUDIO_MODE_CHANGED = 13;

    int STATE_GLASS_SLEEP = 14;

    int STATE_GLASS_WAKEUP = 15;
    int STATE_DEVICEINFO_RESPONSE_ARRIVED = 0x4000;
}
