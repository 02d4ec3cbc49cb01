/*
 * Checks how FXRUnityPlayerActivity ties the Unity player's lifecycle to XR through the FxrApi
 * singleton and the MonitorService binder installed in setUp. XR state is read as the kDevice and
 * kImu run states. The player's calls are read as the messages UnityPlayer logs under the tag
 * "Unity", cut before the first colon. setUp only builds the controller, and each test drives its
 * own lifecycle steps. tearDown finishes any activity still alive and clears the meta-data a test
 * may have set.
 */
package com.priveto.xr.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.priveto.xr.host.XrManagerHost;
import com.priveto.xr.sdk.FxrApi;
import com.priveto.xr.sdk.FxrConstant.FXRRuntimeStateType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FXRUnityPlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<FXRUnityPlayerActivity> controller;

    @Before
    public void setUp() {
        XrManagerHost.install(app);
        controller = Robolectric.buildActivity(FXRUnityPlayerActivity.class,
                new Intent(app, FXRUnityPlayerActivity.class).putExtra("unity", "-game"));
    }

    @After
    public void tearDown() {
        // Tests that already destroyed the activity must not drive it again.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Removes allow_resizable_window, so later tests take the non-resizable path.
        app.getApplicationInfo().metaData = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** kDevice and kImu: 2 and 1 while XR and the IMU run, 1 and 0 while the glasses are idle. */
    private static List<Integer> xrState() {
        return List.of(FxrApi.Get().QueryRuntimeState(FXRRuntimeStateType.kDevice),
                FxrApi.Get().QueryRuntimeState(FXRRuntimeStateType.kImu));
    }

    private static List<String> unityLog() {
        // Drops everything from the first colon, so "injectEvent: KeyEvent..." becomes
        // "injectEvent" and expectations don't depend on event details.
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg.replaceAll(":.*", ""))
                .collect(Collectors.toList());
    }

    @Test
    public void runsXrWhileResumedAndReleasesTheLinkOnDestroy() {
        controller.setup();
        idle();
        // After setup and the connection, XR and the IMU both run: kDevice 2, kImu 1.
        assertEquals(List.of(2, 1), xrState());
        assertEquals("command line: -game", ShadowLog.getLogsForTag("Unity").get(0).msg);
        controller.pause();
        assertEquals(List.of(1, 0), xrState());
        controller.resume();
        assertEquals(List.of(2, 1), xrState());
        controller.pause().stop().destroy();
        // Destroy releases the link, so both states read 0.
        assertEquals(List.of(0, 0), xrState());
        assertEquals(List.of("command line", "resume", "pause", "resume", "pause", "destroy"), unityLog());
        // The destroyed activity no longer listens: the SDK's next connection leaves XR alone.
        FxrApi.Get().InitAndroid(app);
        idle();
        assertEquals(List.of(1, 0), xrState());
        FxrApi.Get().UninitAndroid(app);
    }

    @Test
    public void xrStartsOnReadyWhenTheServiceComesBeforeResume() {
        // Only create and start: the service connects before resume, and XR still starts once
        // ready arrives.
        controller.create().start();
        idle();
        assertEquals(List.of(2, 1), xrState());
        // A pause right after resume stops both XR and the IMU.
        controller.resume().pause();
        assertEquals(List.of(1, 0), xrState());
    }

    @Test
    public void finishesWhenTheServiceIsLost() {
        controller.setup();
        idle();
        // Simulated loss of the service, after which the activity finishes itself.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void inputAndSystemEventsReachUnity() {
        FXRUnityPlayerActivity activity = controller.setup().get();
        // Drops the command line and resume lines from setup, so only the events below are
        // compared.
        ShadowLog.clear();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        MotionEvent scroll = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 10, 10, 0);
        scroll.setSource(android.view.InputDevice.SOURCE_MOUSE);
        assertTrue(activity.dispatchGenericMotionEvent(scroll));
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        controller.windowFocusChanged(false);
        // Three memory calls yield two lowMemory entries, so one of the two trim levels is not
        // passed on.
        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        controller.newIntent(new Intent(app, FXRUnityPlayerActivity.class));
        assertEquals(List.of("injectEvent", "injectEvent", "injectEvent", "configurationChanged",
                "windowFocusChanged", "lowMemory", "lowMemory", "newIntent"), unityLog());
    }

    @Test
    public void resizableWindowsStopXrOnStopAndRestartItOnStart() {
        Bundle metaData = new Bundle();
        metaData.putBoolean("allow_resizable_window", true);
        app.getApplicationInfo().metaData = metaData;
        controller.setup();
        idle();
        controller.pause();
        // With resizable windows, pause leaves XR running; only stop turns it off and start turns
        // it back on.
        assertEquals(List.of(2, 1), xrState());
        controller.stop();
        assertEquals(List.of(1, 0), xrState());
        controller.start();
        assertEquals(List.of(2, 1), xrState());
        // The player's pause and resume follow stop and start here, so the pause adds no entry.
        assertEquals(List.of("command line", "resume", "pause", "resume"), unityLog());
    }
}
