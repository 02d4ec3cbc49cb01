/*
 * Hosts a UnityPlayer and ties its lifecycle to the XR SDK through FxrApi. onCreate registers the
 * SDK lifecycle and state listeners, initialises the SDK and creates the player. With
 * kUseIntegratedImu true the player fills this activity's window; otherwise it is moved onto an
 * external wide display through FXRUnityPresentation, with mDisplayListener tracking displays. XR
 * runs only between the SDK's onReady and onSuspend callbacks, and StartXR and StopXR check
 * mIsConnected and mIsRunningXR, so the Android lifecycle and the SDK callbacks can call them in
 * any order. onDestroy undoes onCreate's registrations in reverse.
 */
package com.priveto.xr.sdk.unity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.display.DeviceProductInfo;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.priveto.xr.sdk.FxrApi;
import com.priveto.xr.sdk.listener.StateEventListener;
import com.priveto.xr.sdk.listener.XRLifecycleListener;
import com.priveto.xr.sdk.typedef.FXRDeviceInfo;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.MultiWindowSupport;
import com.unity3d.player.UnityPlayer;

public class FXRUnityPlayerActivity extends Activity
        implements IUnityPlayerLifecycleEvents {

    /**
     * Fixed at true, which puts the player straight into this activity; code guarded by
     * kUseIntegratedImu == false runs only if this value is changed.
     */
    private static final Boolean kUseIntegratedImu = true;
    /**
     * A display whose real width is above this value counts as the glasses display in
     * SetTargetDisplay: 3840 passes, 1920 does not.
     */
    private static final int kMaxNormalScreenWidth = 2180;
    private static final String LOG_TAG = "PriveToXR";
    private UnityPlayer mUnityPlayer;

    /**
     * Subclasses may override this to rewrite the "unity" intent extra. The default returns it
     * unchanged, including null when the extra is absent.
     */
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    private DisplayManager mDisplayManager;
    /**
     * Set only by SetTargetDisplay and cleared when that display is removed; a non-null value
     * means a presentation may be shown on it.
     */
    private Display mTargetDisplay;
    private FXRUnityPresentation mUnityPresentation;

    private boolean mIsRunningXR = false;
    private boolean mIsConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before any content is set, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The rewritten arguments go back into the intent before the UnityPlayer is constructed
        // below.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        // set fullscreen
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE;
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiOptions);

        // The lifecycle listener is registered before InitAndroid and the state listener after it;
        // onDestroy reverses this order.
        FxrApi.Get().RegisterLifecycleListener(mXRLifecycleListener);
        FxrApi.Get().InitAndroid(this);
        FxrApi.Get().RegisterStateEventListener(mStateEventListener);

        // Passing this as the lifecycle-events argument routes onUnityPlayerUnloaded and
        // onUnityPlayerQuitted back to this activity.
        mUnityPlayer = new UnityPlayer(this, this);
        if (kUseIntegratedImu == false) {
            setContentView(R.layout.activity_unity_player);
            Handler uiHandler = new Handler(getMainLooper());
            //  NOTE: PriveTo SDK Begin
            mDisplayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
            mDisplayManager.registerDisplayListener(mDisplayListener, uiHandler);
            // The first presentation display that SetTargetDisplay accepts gets the player, and
            // displays added later reach mDisplayListener. If none qualifies, onReady switches the
            // glasses to 3D mode instead.
            for (Display presentationDisplay :
                    mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
                SetTargetDisplay(presentationDisplay);
                if (mTargetDisplay != null) {
                    startUnityPresentation();
                    return;
                }
            }
        } else {
            setContentView(mUnityPlayer);
            mUnityPlayer.requestFocus();
        }
    }

    @Override
    public void onUnityPlayerUnloaded() {
        // Unloading Unity sends the task to the background rather than finishing the activity.
        moveTaskToBack(true);
    }

    @Override
    public void onUnityPlayerQuitted() {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the latest intent before the player sees it.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
    }

    @Override
    protected void onDestroy() {
        //  NOTE: PriveTo SDK Begin
        if (kUseIntegratedImu == false) {
            releaseUnityPresentation();
            mDisplayManager.unregisterDisplayListener(mDisplayListener);
        }
        // XR is stopped after the player is destroyed and before the SDK is uninitialised.
        mUnityPlayer.destroy();
        StopXR();
        FxrApi.Get().UnRegisterStateEventListener(mStateEventListener);
        FxrApi.Get().UnregisterLifecycleListener(mXRLifecycleListener);
        FxrApi.Get().UninitAndroid(this);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        //  NOTE: PriveTo SDK Begin
        super.onStop();
        // When resizable windows are allowed, visibility changes (onStart and onStop) start and
        // stop XR; otherwise onResume and onPause do.
        if (!MultiWindowSupport.getAllowResizableWindow(this))
            return;
        StopXR();
        mUnityPlayer.pause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!MultiWindowSupport.getAllowResizableWindow(this)) {
            return;
        }
        StartXR();
        mUnityPlayer.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MultiWindowSupport.saveMultiWindowMode(this);
        if (MultiWindowSupport.getAllowResizableWindow(this))
            return;

        //  NOTE: PriveTo SDK Begin
        StopXR();
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume() {
        //  NOTE: PriveTo SDK Begin
        super.onResume();
        // Returns early only when resizable windows are allowed and multi-window mode has not just
        // turned on; in that case onStart has already started XR.
        if (MultiWindowSupport.getAllowResizableWindow(this) &&
                !MultiWindowSupport.isMultiWindowModeChangedToTrue(this)) {
            return;
        }
        StartXR();
        mUnityPlayer.resume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical level is forwarded to Unity; milder trim levels are ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE events go to Unity directly. Other keys take normal dispatch, which
        // reaches onKeyDown and onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }
    //  NOTE: PriveTo SDK Begin

    private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int i) {
            Log.d(LOG_TAG, "mDisplayListener onDisplayAdded call back !");
            // A newly added display becomes the target only if SetTargetDisplay accepts it; the
            // presentation then starts on mTargetDisplay.
            Display display = mDisplayManager.getDisplay(i);
            SetTargetDisplay(display);
            if (mTargetDisplay != null) {
                startUnityPresentation();
            }
        }

        @Override
        public void onDisplayRemoved(int i) {
            // Only removing the current target display tears down the presentation; other removals
            // are ignored.
            if (mTargetDisplay != null &&
                    mTargetDisplay.getDisplayId() == i) {
                releaseUnityPresentation();
                mTargetDisplay = null;
            }
        }

        @Override
        public void onDisplayChanged(int i) {

        }
    };

    private final XRLifecycleListener mXRLifecycleListener = new XRLifecycleListener() {
        @Override
        public void onReady() {
            // Set before StartXR, because StartXR returns early while not connected. StartXR runs
            // here and in onStart/onResume, and whichever comes later actually starts XR.
            mIsConnected = true;
            StartXR();
            if (kUseIntegratedImu == false) {
                // Without an external target display, the glasses are switched to 3D mode.
                if (mTargetDisplay == null) {
                    FxrApi.Get().SwitchTo3DMode();
                }
            }
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onSuspend() {
            // Clearing mIsConnected first makes StopXR return early from here on, including the
            // call in onDestroy after finish.
            mIsConnected = false;
            FXRUnityPlayerActivity.this.finish();
        }
    };

    private final StateEventListener mStateEventListener = new StateEventListener() {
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

        @Override
        public void onDeviceInfoResponseArrived(FXRDeviceInfo info) {

        }

        @Override
        public void onAudioModeChanged() {

        }
    };

    /**
     * From Android 12 (API S) the display must also report the product name "SmartGlasses";
     * earlier versions check the width alone. A rejected display leaves mTargetDisplay unchanged,
     * so callers test that field afterwards.
     */
    private void SetTargetDisplay(Display display) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            DeviceProductInfo pi = display.getDeviceProductInfo();
            Log.i(LOG_TAG, "Display added: name=" + pi.getName() + ", pid=" + pi.getProductId());
            Log.i(LOG_TAG, "Display width=" + display.getWidth() + ", height=" + display.getHeight());
            if (pi.getName().equals("SmartGlasses")) {
                DisplayMetrics metrics = new DisplayMetrics();
                display.getRealMetrics(metrics);
                if (metrics.widthPixels > kMaxNormalScreenWidth) {
                    mTargetDisplay = display;
                }
            }
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            if (metrics.widthPixels > kMaxNormalScreenWidth) {
                mTargetDisplay = display;
            }
        }
    }


    private void startUnityPresentation() {
        // Runs on the UI thread. Any existing presentation is dismissed first, so the player view
        // is detached before the new presentation adds it.
        runOnUiThread(() -> {
            releaseUnityPresentation();
            mUnityPresentation = new FXRUnityPresentation(FXRUnityPlayerActivity.this, mTargetDisplay, mUnityPlayer);
            mUnityPresentation.show();
        });
    }

    private void releaseUnityPresentation() {
        if (mUnityPresentation != null) {
            mUnityPresentation.dismiss();
            mUnityPresentation = null;
        }
    }

    private void StartXR() {
        // Repeated calls are no-ops, so onReady, onStart and onResume can all call this.
        if (mIsConnected == false || mIsRunningXR == true) {
            return;
        }
        // The SDK's XR is started before the IMU is opened; StopXR closes the IMU before stopping
        // XR, the reverse order.
        FxrApi.Get().StartXR();
        FxrApi.Get().OpenIMU();
        mIsRunningXR = true;
    }

    private void StopXR() {
        // Does nothing unless connected and running, so the extra calls from onStop, onPause and
        // onDestroy have no effect.
        if (mIsConnected == false || mIsRunningXR == false) {
            return;
        }
        FxrApi.Get().CloseIMU();
        FxrApi.Get().StopXR();
        mIsRunningXR = false;
    }
}
