/*
 * Abstract device API whose state queries and commands mostly go to native methods, while Java
 * keeps listener lists for lifecycle, IMU, state and vsync events. Registering the first listener
 * of an event type enables that type's native callback, and removing the last one disables it. The
 * private callback methods pass each event to every listener of the matching type in registration
 * order. Capability and status queries fetch a fresh FXRDeviceInfo on each call and turn a null
 * result into false or -1. Get returns one shared instance obtained from FxrApiFactory.
 */
package com.priveto.xr.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

import com.priveto.xr.sdk.listener.IMUEventListener;
import com.priveto.xr.sdk.listener.StateEventListener;
import com.priveto.xr.sdk.listener.VsyncEventListener;
import com.priveto.xr.sdk.listener.XRLifecycleListener;
import com.priveto.xr.sdk.typedef.FXRDeviceInfo;
import com.priveto.xr.sdk.typedef.FXRPoseInfo;
import com.priveto.xr.sdk.typedef.FXRStateEvent;

import java.util.ArrayList;
import java.util.List;

public abstract class FxrApi {
    private static FxrApi gApi = null;

    /**
     * Fills gApi on first use; FxrApiFactory returns the client singleton, so this and
     * PriveToXRClient.Get give the same object.
     */
    public static FxrApi Get() {
        if (gApi == null) {
            gApi = FxrApiFactory.obtain();
        }
        return gApi;
    }

    //XRLifecycleListener
    protected final List<XRLifecycleListener> mLifecycleListenerList = new ArrayList<>();
    //IMUEventListener
    private final List<IMUEventListener> mIMUEventListenerList = new ArrayList<>();
    //StateListener
    private final List<StateEventListener> mStateEventListenerList = new ArrayList<>();
    //VsyncListener
    private final List<VsyncEventListener> mVsyncEventListenerList = new ArrayList<>();

    /**
     * A listener already present, as judged by equals through contains, is rejected with false;
     * otherwise it is appended, so it is notified after earlier listeners.
     */
    public boolean RegisterLifecycleListener(@NonNull XRLifecycleListener lifecycleListener) {
        if (mLifecycleListenerList.contains(lifecycleListener)) {
            return false;
        }
        mLifecycleListenerList.add(lifecycleListener);
        return true;
    }

    /**
     * Returns false for a listener that was never registered; lifecycle listeners have no native
     * registration to undo.
     */
    public boolean UnregisterLifecycleListener(@NonNull XRLifecycleListener lifecycleListener) {
        if (!mLifecycleListenerList.contains(lifecycleListener)) {
            return false;
        }
        mLifecycleListenerList.remove(lifecycleListener);
        return true;
    }

    /**
     * The native IMU callback is registered only when the list goes from empty to one entry, so
     * adding three listeners calls RegisterCallback once. A duplicate returns false before any
     * native state is touched.
     */
    public boolean RegisterIMUEventListener(@NonNull IMUEventListener listener) {
        if (mIMUEventListenerList.contains(listener)) {
            return false;
        }
        if (mIMUEventListenerList.isEmpty()) {
            RegisterCallback(FxrConstant.EventCallbackType.IMUEvent);
        }
        mIMUEventListenerList.add(listener);
        return true;
    }

    /**
     * Mirrors registration: the native callback is dropped only after the removal leaves the list
     * empty, so with two listeners only the second removal calls UnRegisterCallback.
     */
    public boolean UnRegisterIMUEventListener(@NonNull IMUEventListener listener) {
        if (!mIMUEventListenerList.contains(listener)) {
            return false;
        }
        mIMUEventListenerList.remove(listener);
        if (mIMUEventListenerList.isEmpty()) {
            UnRegisterCallback(FxrConstant.EventCallbackType.IMUEvent);
        }
        return true;
    }

    /**
     * Same first-listener and last-listener native registration as the IMU listeners, using the
     * StateEvent code.
     */
    public boolean RegisterStateEventListener(@NonNull StateEventListener listener) {
        if (mStateEventListenerList.contains(listener)) {
            return false;
        }
        if (mStateEventListenerList.isEmpty()) {
            RegisterCallback(FxrConstant.EventCallbackType.StateEvent);
        }
        mStateEventListenerList.add(listener);
        return true;
    }

    public boolean UnRegisterStateEventListener(@NonNull StateEventListener listener) {
        if (!mStateEventListenerList.contains(listener)) {
            return false;
        }
        mStateEventListenerList.remove(listener);
        if (mStateEventListenerList.isEmpty()) {
            UnRegisterCallback(FxrConstant.EventCallbackType.StateEvent);
        }
        return true;
    }

    public boolean RegisterVsyncEventListener(@NonNull VsyncEventListener listener) {
        if (mVsyncEventListenerList.contains(listener)) {
            return false;
        }
        if (mVsyncEventListenerList.isEmpty()) {
            RegisterCallback(FxrConstant.EventCallbackType.VsyncEvent);
        }
        mVsyncEventListenerList.add(listener);
        return true;
    }

    /**
     * Removing the last vsync listener disables the VsyncEvent native callback.
     */
    public boolean UnRegisterVsyncEventListener(@NonNull VsyncEventListener listener) {
        if (!mVsyncEventListenerList.contains(listener)) {
            return false;
        }
        mVsyncEventListenerList.remove(listener);
        if (mVsyncEventListenerList.isEmpty()) {
            UnRegisterCallback(FxrConstant.EventCallbackType.VsyncEvent);
        }
        return true;
    }

    private native boolean InitJNI(Context context);

    private native void RegisterCallback(int callbackType);

    private native void UnRegisterCallback(int callbackType);

    /**
     * Every listener receives the same array instances, so a listener that changes an array
     * changes what later listeners see.
     */
    private void IMUEventCallback(float[] accelerometerData, float[] gyroData, float[] magneticData, long timeInNs) {
        for (IMUEventListener listener : mIMUEventListenerList) {
            listener.onSensorChanged(accelerometerData, gyroData, magneticData, timeInNs);
        }
    }

    /**
     * Each listener is dispatched the same event in turn. Type codes outside the listed cases are
     * ignored, and obj is read only for device info responses, where it is cast to FXRDeviceInfo.
     */
    private void StateEventCallback(int type, long uptimeUs, Object obj) {
        for (StateEventListener listener : mStateEventListenerList) {
            switch (type) {
                case FXRStateEvent.STATE_DEVICEINFO_RESPONSE_ARRIVED: {
                    listener.onDeviceInfoResponseArrived((FXRDeviceInfo) obj);
                    break;
                }
                case FXRStateEvent.STATE_DEVICE_CONNECTED: {
                    listener.onGlassPlug();
                    break;
                }
                case FXRStateEvent.STATE_DEVICE_DISCONNECTED: {
                    listener.onGlassUnplug();
                    break;
                }
                case FXRStateEvent.STATE_VOLUME_CHANGED: {
                    listener.onVolumeChanged();
                    break;
                }
                case FXRStateEvent.STATE_GLASS_SLEEP: {
                    listener.onGlassSleep();
                    break;
                }
                case FXRStateEvent.STATE_GLASS_WAKEUP: {
                    listener.onGlassWakeup();
                    break;
                }
                case FXRStateEvent.STATE_WHEEL_KEY3_PRESSED: {
                    listener.onRightButtonClicked();
                    break;
                }
                case FXRStateEvent.STATE_WHEEL_KEY3_LONG_PRESSED: {
                    listener.onRightButtonLongClicked();
                    break;
                }
                case FXRStateEvent.STATE_WHEEL_KEY3_DOUBLE_PRESSED: {
                    listener.onRightButtonDoubleClicked();
                    break;
                }
                case FXRStateEvent.STATE_AUDIO_MODE_CHANGED: {
                    listener.onAudioModeChanged();
                    break;
                }
                case FXRStateEvent.STATE_PANEL_LUMINANCE_CHANGED: {
                    listener.onLuminanceChanged();
                    break;
                }
            }
        }
    }

    /**
     * The eye timestamps are not passed on; listeners are only told that a vsync happened.
     */
    private void VsyncEventCallback(long leftEyeTime, long rightEyeTime) {
        for (VsyncEventListener listener: mVsyncEventListenerList) {
            listener.onVsyncChanged();
        }
    }

    public native void StartXR();

    public native void StopXR();

    public native void SwitchTo2DMode();

    public native void SwitchTo3DMode();

    public native void OpenIMU();

    public native void CloseIMU();

    public native void SetAudioMode(byte type);

    public native void SetAudioVolume(byte volume);

    public native void RecenterHeadTracker();

    public native void DisableWheelKeySideBySide(byte disable);

    public native void SaveSettings();

    public native FXRDeviceInfo AcquireDeviceInfoSync(int dataType);

    public native void AcquireDeviceInfo();

    /**
     * Each Support query calls native FetchDeviceInfo afresh and reports false when it returns
     * null; this method and the next two accept the same three device types.
     */
    public boolean SupportWhisper() {
        FXRDeviceInfo info = FetchDeviceInfo();
        if (info != null) {
            byte type = info.GetDeviceType();
            return type == FXRDeviceInfo.DEVICE_ARIES1p5_SEEYA || type == FXRDeviceInfo.DEVICE_ARIES1p5_SONY
                    || type == FXRDeviceInfo.DEVICE_ARIES1p8;
        } else {
            return false;
        }
    }

    public boolean SupportLuminanceAdjustment() {
        FXRDeviceInfo info = FetchDeviceInfo();
        if (info != null) {
            byte type = info.GetDeviceType();
            return type == FXRDeviceInfo.DEVICE_ARIES1p5_SEEYA || type == FXRDeviceInfo.DEVICE_ARIES1p5_SONY
                    || type == FXRDeviceInfo.DEVICE_ARIES1p8;
        } else {
            return false;
        }
    }

    public boolean SupportAudioAdjustment() {
        FXRDeviceInfo info = FetchDeviceInfo();
        if (info != null) {
            byte type = info.GetDeviceType();
            return type == FXRDeviceInfo.DEVICE_ARIES1p5_SEEYA || type == FXRDeviceInfo.DEVICE_ARIES1p5_SONY
                    || type == FXRDeviceInfo.DEVICE_ARIES1p8;
        } else {
            return false;
        }
    }

    public boolean SupportMuteMode() {
        FXRDeviceInfo info = FetchDeviceInfo();
        if (info != null) {
            byte type = info.GetDeviceType();
            // Only DEVICE_ARIES can qualify, and the firmware version is compared as a plain integer.
            if(type == FXRDeviceInfo.DEVICE_ARIES){
                return info.GetFirmwareVersion() >= 20230331;
            }else{
                return false;
            }
        }else {
            return false;
        }
    }

    /**
     * Unlike SupportMuteMode, this ignores firmware, so a DEVICE_ARIES whose firmware is below
     * that threshold gives true here and false there.
     */
    public boolean PromptMuteMode() {
        FXRDeviceInfo info = FetchDeviceInfo();
        if (info != null) {
            byte type = info.GetDeviceType();
            return type == FXRDeviceInfo.DEVICE_ARIES;
        } else {
            return false;
        }
    }

    /**
     * The getters from here on read one field of freshly fetched info; boolean ones fall back to
     * false and int ones to -1 when no info is returned.
     */
    public boolean GetMuteModeState() {
        FXRDeviceInfo info = FetchDeviceInfo();
        if (info != null) {
            return info.GetMuteModeState();
        } else {
            return false;
        }
    }

    public boolean Support120fps() {
        FXRDeviceInfo info = FetchDeviceInfo();
        if (info != null) {
            // Only DEVICE_ARIES1p8 qualifies, a narrower set than the three types SupportWhisper
            // accepts.
            return info.GetDeviceType() == FXRDeviceInfo.DEVICE_ARIES1p8;
        } else {
            return false;
        }
    }

    /**
     * Reads the whisper flag from the latest info, while SupportWhisper checks only the device
     * type.
     */
    public boolean isWhisperMode() {
        FXRDeviceInfo info = FetchDeviceInfo();
        if (info != null) {
            return info.GetWhisper();
        } else {
            return false;
        }
    }

    public boolean isWakeup() {
        FXRDeviceInfo info = FetchDeviceInfo();
        if (info != null) {
            return info.GetWakeup();
        } else {
            return false;
        }
    }

    public int GetAudioMaxVolume() {
        FXRDeviceInfo info = FetchDeviceInfo();
        if (info != null) {
            return info.GetMaxVolume();
        } else {
            return -1;
        }
    }

    /**
     * This and GetAudioMaxVolume both return -1 without info, so a caller scaling current over
     * maximum volume should check for -1 first.
     */
    public int GetAudioVolume() {
        FXRDeviceInfo info = FetchDeviceInfo();
        if (info != null) {
            return info.GetCurVolume();
        } else {
            return -1;
        }
    }

    public int GetMaxLuminance() {
        FXRDeviceInfo info = FetchDeviceInfo();
        if (info != null) {
            return info.GetMaxLuminance();
        } else {
            return -1;
        }
    }

    public int GetLuminance() {
        FXRDeviceInfo info = FetchDeviceInfo();
        if (info != null) {
            return info.GetCurLuminance();
        } else {
            return -1;
        }
    }

    public boolean GetPSensorState(){
        FXRDeviceInfo info = FetchDeviceInfo();
        if (info != null) {
            return info.GetPSensorState();
        } else {
            return false;
        }
    }

    /**
     * Maps true to 1 and false to 0 for the native call and returns true whatever the native side
     * does.
     */
    public boolean SetPSensorState(boolean enabled){
        EnablePSensorDetect(enabled ? (byte)1 : (byte)0);
        return true;
    }
    private native void EnablePSensorDetect(byte enable);

    public int GetPanelFrameRate(){
        FXRDeviceInfo info = FetchDeviceInfo();
        if (info != null) {
            return info.GetPanelFrameRate();
        } else {
            return -1;
        }
    }

    public boolean GetDisplayMode(){
        FXRDeviceInfo info = FetchDeviceInfo();
        if (info != null) {
            return info.GetDisplayMode();
        } else {
            return false;
        }
    }


    public native void PanelPowerOn();

    public native void PanelPowerOff();

    public native void PanelPowerSwap();

    public native void PanelLuminanceSet(byte luminance);

    public native void PanelLuminanceSave();

    public native void PanelFrameRateSet(byte framerate);

    public native void ResetSettings();

    public native void SwitchSideBySide();

    /**
     * Each query above that calls this reports its fallback value when it returns null.
     */
    public native FXRDeviceInfo FetchDeviceInfo();

    public native void EnableAudio(byte enable, byte id);

    public native void EnableAudioPersistence(byte enable);

    public native void RebootAndBootloader();

    public native int QueryRuntimeState(int type);

    public native FXRPoseInfo GetHeadTrackerPose();

    public native int GetHeadTrackerStatus();

    public native FXRPoseInfo GetHeadTrackerPose9X();

    public native FXRPoseInfo GetMobileTrackerPose();

    /**
     * Base setup only initializes JNI with the context; PriveToXRClient calls it before binding
     * its service.
     */
    public void InitAndroid(Context context) {
        InitJNI(context);
    }

    /**
     * Base teardown only stops XR; the context is not used here.
     */
    public void UninitAndroid(Context context) {
        StopXR();
    }
}
