/*
 * Runs a Unity game activity on the SDK end to end under Robolectric and prints what a game script
 * would see. It installs the XR manager's binder and builds and starts the activity. It then
 * drains the main looper so the service connection runs, and reads device info, settings, run
 * state and head pose through the FxrApi singleton. Finally it sends one key and one touch and
 * walks the activity through pause, resume and teardown.
 */
package com.priveto.xr.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.priveto.xr.host.XrManagerHost;
import com.priveto.xr.sdk.FxrApi;
import com.priveto.xr.sdk.FxrConstant;
import com.priveto.xr.sdk.typedef.FXRDeviceInfo;
import com.priveto.xr.sdk.unity.FXRUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * The start, not part of the test suite: Robolectric is Android and does Android's part of hosting
 * a Unity game on the SDK. Run it with: mvn -B -ntp -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static final String TAG = "UnityScript";

    @Test
    public void hostAUnityGame() throws InterruptedException {
        // Routes Robolectric's log output to standard output, so the Log.i lines below are visible
        // when the example runs.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Must come before the activity is built; otherwise its bind to the XR manager's service
        // finds no binder to hand back.
        XrManagerHost.install(app);
        ActivityController<FXRUnityPlayerActivity> game = Robolectric.buildActivity(FXRUnityPlayerActivity.class,
                new Intent(app, FXRUnityPlayerActivity.class).putExtra("unity", "-screen-fullscreen 1")).setup();
        // Runs queued main-thread work, including the service connection callback that links the
        // SDK to the glasses.
        shadowOf(Looper.getMainLooper()).idle();

        // What a Unity script reads once the SDK is ready.
        Thread.sleep(300);
        FxrApi api = FxrApi.Get();
        FXRDeviceInfo info = api.FetchDeviceInfo();
        Log.i(TAG, "glasses " + info.GetDeviceID() + ", model 0x" + Integer.toHexString(info.GetDeviceType())
                + ", firmware " + info.GetFirmwareVersion());
        Log.i(TAG, "volume " + api.GetAudioVolume() + " of " + api.GetAudioMaxVolume()
                + ", luminance " + api.GetLuminance() + " of " + api.GetMaxLuminance());
        // kDevice reads 2 while XR runs and 1 when glasses are linked but XR is stopped, so only 2
        // prints "runs".
        Log.i(TAG, "XR " + (api.QueryRuntimeState(FxrConstant.FXRRuntimeStateType.kDevice) == 2 ? "runs" : "stopped")
                + ", head tracking " + api.GetHeadTrackerStatus());
        Log.i(TAG, "head pose " + Arrays.toString(api.GetHeadTrackerPose().GetQuaternion()));

        game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        game.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        game.pause();
        game.resume();
        // Pauses again after the resume so that stop and destroy follow Android's normal order.
        game.pause().stop().destroy();
    }
}
