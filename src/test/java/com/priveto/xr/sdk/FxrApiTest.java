/*
 * Checks FxrApi against MonitorService, reached through Robolectric's bound-service support, with
 * the glasses model and firmware chosen by system properties. Every test shares the one FxrApi
 * singleton. So setUp installs the service binder, and tearDown disconnects, unregisters every
 * listener a test may have added and clears the properties, keeping one test's state out of the
 * next. One dynamic proxy implements all four listener interfaces and logs each callback's name,
 * so order and counts can be asserted even for IMU and vsync callbacks. Tests connect by calling
 * InitAndroid and then draining the main looper.
 */
package com.priveto.xr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.priveto.xr.host.XrManagerHost;
import com.priveto.xr.sdk.FxrConstant.FXRRuntimeStateType;
import com.priveto.xr.sdk.listener.IMUEventListener;
import com.priveto.xr.sdk.listener.StateEventAdapter;
import com.priveto.xr.sdk.listener.StateEventListener;
import com.priveto.xr.sdk.listener.VsyncEventListener;
import com.priveto.xr.sdk.listener.XRLifecycleListener;
import com.priveto.xr.sdk.typedef.FXRDeviceInfo;
import com.priveto.xr.sdk.typedef.FXRPoseInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FxrApiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FxrApi api = FxrApi.Get();
    /**
     * Synchronized because IMU and vsync callbacks append from other threads while the test thread
     * reads the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** Records the name of every callback that reaches it. */
    private final Object rec = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {XRLifecycleListener.class, StateEventListener.class, IMUEventListener.class, VsyncEventListener.class},
            (proxy, method, args) -> {
                // Object methods are answered by identity instead of being recorded, so duplicate
                // checks on the proxy work and only listener callbacks land in events.
                switch (method.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    case "toString": return "recorder";
                    // Only the callback's name is kept; its arguments are ignored.
                    default: events.add(method.getName()); return null;
                }
            });

    /**
     * Anonymous adapters registered through listen, kept so tearDown can unregister each of them.
     */
    private final List<StateEventListener> adapters = new ArrayList<>();

    @Before
    public void setUp() {
        XrManagerHost.install(app);
    }

    @After
    public void tearDown() {
        // Disconnects first, so the next test's connect starts with no link.
        api.UninitAndroid(app);
        api.UnregisterLifecycleListener((XRLifecycleListener) rec);
        api.UnRegisterStateEventListener((StateEventListener) rec);
        api.UnRegisterIMUEventListener((IMUEventListener) rec);
        api.UnRegisterVsyncEventListener((VsyncEventListener) rec);
        adapters.forEach(api::UnRegisterStateEventListener);
        // With the properties cleared, MonitorService falls back to its defaults, ARIES1p8 with
        // firmware 20230331.
        System.clearProperty("priveto.glasses.model");
        System.clearProperty("priveto.glasses.firmware");
    }

    private void connect() {
        api.InitAndroid(app);
        // InitAndroid's bind completes only when the main looper runs the queued service
        // connection.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connectGlasses(int model, int firmware) {
        // MonitorService writes the model and firmware only in Connect, so new properties take
        // effect only on a fresh connection.
        api.UninitAndroid(app);
        System.setProperty("priveto.glasses.model", String.valueOf(model));
        System.setProperty("priveto.glasses.firmware", String.valueOf(firmware));
        connect();
    }

    private void listen(StateEventAdapter adapter) {
        adapters.add(adapter);
        api.RegisterStateEventListener(adapter);
    }

    private int count(String callback) {
        // Counts a copy, because frequency iterates and the synchronized list is not locked while
        // it is iterated.
        return Collections.frequency(new ArrayList<>(events), callback);
    }

    /**
     * Polls up to 200 times at 10 ms, about 2 s, then asserts once more so a timeout fails the
     * test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void connectHandsTheServiceTheLinkThenTellsListenersReady() {
        api.RegisterLifecycleListener((XRLifecycleListener) rec);
        api.RegisterStateEventListener((StateEventListener) rec);
        connect();
        // With both listener kinds registered, the state listener's onGlassPlug comes before the
        // lifecycle onReady.
        assertEquals(List.of("onGlassPlug", "onReady"), events);
        assertEquals(1, api.QueryRuntimeState(FXRRuntimeStateType.kDevice));
    }

    @Test
    public void losingTheServiceReleasesTheLinkAndSuspends() {
        api.RegisterLifecycleListener((XRLifecycleListener) rec);
        connect();
        // Simulates the service going away; unbinding would not call this, since XrManagerHost
        // turns that off.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        assertEquals(List.of("onReady", "onSuspend"), events);
        assertEquals(0, api.QueryRuntimeState(FXRRuntimeStateType.kDevice));
    }

    @Test
    public void uninitStopsXrUnbindsAndReleasesWithoutSuspend() {
        api.RegisterLifecycleListener((XRLifecycleListener) rec);
        connect();
        api.StartXR();
        api.UninitAndroid(app);
        // An explicit uninit raises no onSuspend even with XR running, yet still unbinds exactly
        // once.
        assertEquals(List.of("onReady"), events);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(0, api.QueryRuntimeState(FXRRuntimeStateType.kDevice));
    }

    @Test
    public void aListenerRegistersOnce() {
        XRLifecycleListener listener = (XRLifecycleListener) rec;
        assertTrue(api.RegisterLifecycleListener(listener));
        assertFalse(api.RegisterLifecycleListener(listener));
        assertTrue(api.UnregisterLifecycleListener(listener));
        assertFalse(api.UnregisterLifecycleListener(listener));
        // Unregistering a listener that was never registered returns false.
        assertFalse(api.UnRegisterIMUEventListener((IMUEventListener) rec));
    }

    @Test
    public void imuSamplesArriveBetweenOpenAndClose() throws Exception {
        api.RegisterIMUEventListener((IMUEventListener) rec);
        connect();
        // The pause shows that no samples arrive before OpenIMU.
        Thread.sleep(50);
        assertEquals(0, count("onSensorChanged"));
        api.OpenIMU();
        waitFor(() -> count("onSensorChanged") > 0);
        assertEquals(1, api.QueryRuntimeState(FXRRuntimeStateType.kImu));
        api.CloseIMU();
        // The count must then hold still for 50 ms; any sample after CloseIMU would break the
        // equality below.
        int samples = count("onSensorChanged");
        Thread.sleep(50);
        assertEquals(samples, count("onSensorChanged"));
        assertEquals(0, api.QueryRuntimeState(FXRRuntimeStateType.kImu));
    }

    /**
     * The first adapter and IMU listener are removed before connect, yet the recorder still gets
     * state events and IMU samples, so a stream stays on while any listener remains.
     */
    @Test
    public void aStreamStaysOnUntilItsLastListenerGoes() throws Exception {
        StateEventAdapter first = new StateEventAdapter();
        IMUEventListener firstImu = (gyro, euler, rotation, timestamp) -> { };
        api.RegisterStateEventListener(first);
        api.RegisterIMUEventListener(firstImu);
        api.RegisterStateEventListener((StateEventListener) rec);
        api.RegisterIMUEventListener((IMUEventListener) rec);
        // A second registration of the same adapter is rejected.
        assertFalse(api.RegisterStateEventListener(first));
        api.UnRegisterStateEventListener(first);
        api.UnRegisterIMUEventListener(firstImu);
        connect();
        api.SetAudioVolume((byte) 3);
        assertEquals(List.of("onGlassPlug", "onVolumeChanged"), events);
        api.OpenIMU();
        waitFor(() -> count("onSensorChanged") > 0);
    }

    @Test
    public void eachDeviceEventCodeReachesItsCallback() {
        api.RegisterStateEventListener((StateEventListener) rec);
        listen(new StateEventAdapter() {
            @Override
            public void onLuminanceChanged() {
                events.add("adapter");
            }
        });
        // Each code goes through the private StateEventCallback by reflection, with a zero long
        // and a null object. By the expected list, 1 to 3 give plug, unplug and volume; 5 to 7
        // give the right-button click, long click and double click; 8 gives luminance; 12 to 15
        // give audio mode, sleep, wakeup and device info; 0x4000 raises nothing.
        for (int code : new int[] {1, 2, 3, 5, 6, 7, 8, 12, 13, 14, 15, 0x4000}) {
            ReflectionHelpers.callInstanceMethod(FxrApi.class, api, "StateEventCallback",
                    ClassParameter.from(int.class, code), ClassParameter.from(long.class, 0L),
                    ClassParameter.from(Object.class, null));
        }
        // For code 8 the recorder, registered first, is called before the adapter's override.
        assertEquals(List.of("onGlassPlug", "onGlassUnplug", "onVolumeChanged", "onRightButtonClicked",
                "onRightButtonLongClicked", "onRightButtonDoubleClicked", "onLuminanceChanged", "adapter",
                "onAudioModeChanged", "onGlassSleep", "onGlassWakeup", "onDeviceInfoResponseArrived"), events);
    }

    @Test
    public void vsyncComesEachFrameWhileXrRuns() throws Exception {
        api.RegisterVsyncEventListener((VsyncEventListener) rec);
        connect();
        Thread.sleep(50);
        assertEquals(0, count("onVsyncChanged"));
        api.StartXR();
        // More than two frames shows repeated per-frame delivery, not one call.
        waitFor(() -> count("onVsyncChanged") > 2);
        api.StopXR();
        int frames = count("onVsyncChanged");
        Thread.sleep(50);
        assertEquals(frames, count("onVsyncChanged"));
    }

    @Test
    public void xrControlSwitchesRunStateAndDisplayMode() {
        connect();
        api.StartXR();
        // kDevice is 2 while XR runs; StopXR returns it to 1.
        assertEquals(2, api.QueryRuntimeState(FXRRuntimeStateType.kDevice));
        api.SwitchTo3DMode();
        // GetDisplayMode reads true in 3D mode and false in 2D mode.
        assertTrue(api.GetDisplayMode());
        api.SwitchTo2DMode();
        assertFalse(api.GetDisplayMode());
        api.StopXR();
        assertEquals(1, api.QueryRuntimeState(FXRRuntimeStateType.kDevice));
    }

    @Test
    public void glassesSettingsAreReadBackAndRaiseTheirEvents() {
        api.RegisterStateEventListener((StateEventListener) rec);
        connect();
        api.SetAudioVolume((byte) 12);
        api.PanelLuminanceSet((byte) 7);
        api.SetAudioMode((byte) 1);
        // By the expected events, PanelPowerOff raises onGlassSleep and PanelPowerSwap raises
        // onGlassWakeup.
        api.PanelPowerOff();
        api.PanelPowerSwap();
        // The calls from here on raise no event and are checked only through their getters.
        api.PanelFrameRateSet((byte) 90);
        api.SwitchSideBySide();
        api.SetPSensorState(false);
        api.EnableAudio((byte) 0, (byte) 0);
        assertEquals(List.of("onGlassPlug", "onVolumeChanged", "onLuminanceChanged", "onAudioModeChanged",
                "onGlassSleep", "onGlassWakeup"), events);
        assertEquals(12, api.GetAudioVolume());
        assertEquals(7, api.GetLuminance());
        // Whisper mode, wakeup, the side-by-side display mode and mute are all read back as on
        // after the calls above.
        assertTrue(api.isWhisperMode() && api.isWakeup() && api.GetDisplayMode() && api.GetMuteModeState());
        assertEquals(90, api.GetPanelFrameRate());
        assertFalse(api.GetPSensorState());
    }

    @Test
    public void savedSettingsOutliveARebootAndResetRestoresTheFactoryOnes() {
        connect();
        int factoryVolume = api.GetAudioVolume();
        api.SetAudioVolume((byte) 2);
        api.SaveSettings();
        api.SetAudioVolume((byte) 3);
        // After the reboot the link is gone, so device info reads null until a new connection.
        api.RebootAndBootloader();
        assertNull(api.FetchDeviceInfo());
        // On reconnecting, the saved volume 2 is back rather than the unsaved 3.
        connectGlasses(FXRDeviceInfo.DEVICE_ARIES1p8, 20230331);
        assertEquals(2, api.GetAudioVolume());
        api.ResetSettings();
        // ResetSettings brings back the volume read right after the first connect.
        assertEquals(factoryVolume, api.GetAudioVolume());
    }

    @Test
    public void deviceInfoIsReadSyncAndThroughTheListener() {
        listen(new StateEventAdapter() {
            @Override
            public void onDeviceInfoResponseArrived(FXRDeviceInfo info) {
                events.add(info.GetDeviceID());
            }
        });
        connectGlasses(FXRDeviceInfo.DEVICE_ARIES, 20221105);
        // The sync read returns the model and firmware that MonitorService wrote for this
        // connection.
        FXRDeviceInfo info = api.AcquireDeviceInfoSync(0);
        assertEquals(FXRDeviceInfo.DEVICE_ARIES, info.GetDeviceType());
        assertEquals(20221105, info.GetFirmwareVersion());
        api.AcquireDeviceInfo();
        // The async request answers through onDeviceInfoResponseArrived, and the ID the adapter
        // logged matches the cached info.
        assertEquals(List.of(api.FetchDeviceInfo().GetDeviceID()), events);
    }

    @Test
    public void capabilitiesFollowTheModelAndFirmware() {
        // ARIES1p8 at 20230331 supports whisper, luminance, audio adjustment and 120 fps, but not
        // mute.
        connectGlasses(FXRDeviceInfo.DEVICE_ARIES1p8, 20230331);
        assertTrue(api.SupportWhisper() && api.SupportLuminanceAdjustment() && api.SupportAudioAdjustment());
        assertTrue(api.Support120fps());
        assertFalse(api.SupportMuteMode() || api.PromptMuteMode());
        // ARIES at the same firmware has mute support and prompt, but neither whisper nor 120 fps.
        connectGlasses(FXRDeviceInfo.DEVICE_ARIES, 20230331);
        assertTrue(api.SupportMuteMode() && api.PromptMuteMode());
        assertFalse(api.SupportWhisper() || api.Support120fps());
        // One firmware day earlier, mute support is lost while the prompt stays.
        connectGlasses(FXRDeviceInfo.DEVICE_ARIES, 20230330);
        assertFalse(api.SupportMuteMode());
        assertTrue(api.PromptMuteMode());
        // ARIES1p5_SONY has whisper but not 120 fps.
        connectGlasses(FXRDeviceInfo.DEVICE_ARIES1p5_SONY, 20230331);
        assertTrue(api.SupportWhisper());
        assertFalse(api.Support120fps());
    }

    @Test
    public void withoutGlassesNothingIsKnownAndCommandsChangeNothing() {
        api.RegisterLifecycleListener((XRLifecycleListener) rec);
        // A null context connects nothing: no lifecycle callback comes, commands are ignored,
        // getters give -1 or false and poses are null.
        api.InitAndroid(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), events);
        api.SetAudioVolume((byte) 1);
        api.StartXR();
        assertNull(api.FetchDeviceInfo());
        assertNull(api.GetHeadTrackerPose());
        assertEquals(0, api.QueryRuntimeState(FXRRuntimeStateType.kDevice));
        assertEquals(List.of(-1, -1, -1, -1, -1), List.of(api.GetAudioVolume(), api.GetAudioMaxVolume(),
                api.GetLuminance(), api.GetMaxLuminance(), api.GetPanelFrameRate()));
        assertFalse(api.SupportWhisper() || api.SupportLuminanceAdjustment() || api.SupportAudioAdjustment()
                || api.SupportMuteMode() || api.PromptMuteMode() || api.Support120fps() || api.GetMuteModeState()
                || api.isWhisperMode() || api.isWakeup() || api.GetPSensorState() || api.GetDisplayMode());
        connect();
        assertEquals(1, api.QueryRuntimeState(FXRRuntimeStateType.kDevice));
        // The volume 1 set while disconnected was not kept.
        assertTrue(api.GetAudioVolume() != 1);
    }

    @Test
    public void theHeadTurnsUntilRecentredAndThePhoneLiesStill() throws Exception {
        connect();
        api.OpenIMU();
        // Head tracker status is 1 while the IMU is open and 0 after it closes.
        assertEquals(1, api.GetHeadTrackerStatus());
        // The pose's y component, index 1 of (x, y, z, w), grows while the IMU runs.
        waitFor(() -> api.GetHeadTrackerPose().GetQuaternion()[1] > 0.01f);
        api.CloseIMU();
        assertEquals(0, api.GetHeadTrackerStatus());
        api.RecenterHeadTracker();
        // Recentring makes the 9-axis pose the identity within 1e-6; the phone's pose is exactly
        // the identity.
        assertArrayEquals(new float[] {0, 0, 0, 1}, api.GetHeadTrackerPose9X().GetQuaternion(), 1e-6f);
        assertArrayEquals(new float[] {0, 0, 0, 1}, api.GetMobileTrackerPose().GetQuaternion(), 0);
    }

    @Test
    public void aQuarterTurnGivesItsRotationMatrix() {
        // The pose is built and its rotation set by reflection to (x, y, z, w) = (0, √½, 0, √½), a
        // 90° turn about y.
        FXRPoseInfo pose = ReflectionHelpers.callConstructor(FXRPoseInfo.class);
        float half = (float) Math.sqrt(0.5);
        ReflectionHelpers.setField(pose, "rotation", new float[] {0, half, 0, half});
        // Expected in column-major order: the first column (0, 0, -1) is where x lands after the
        // turn, the third column (1, 0, 0) is where z lands, and translation is zero.
        assertArrayEquals(new float[] {0, 0, -1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1}, pose.GetMatrix(), 1e-6f);
    }
}
