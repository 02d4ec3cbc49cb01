/*
 * Singleton client that loads its native library, binds to a remote service and links the two over
 * a socket pair. InitAndroid runs the base JNI setup and then binds to the service. When the
 * binding connects, one socket end goes to the service through Connect and our end's descriptor
 * goes to native EstablishServiceConnection, after which lifecycle listeners get onReady. A lost
 * connection or UninitAndroid closes our end and calls ReleaseServiceConnection, but only a lost
 * connection sends onSuspend to listeners.
 */
package com.priveto.xr.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.priveto.xr.sdk.FxrApi;
import com.priveto.xr.sdk.FxrConstant;
import com.priveto.xr.sdk.IFFalconXrTube;
import com.priveto.xr.sdk.listener.XRLifecycleListener;

import java.io.IOException;

public final class PriveToXRClient extends FxrApi {
    private static final PriveToXRClient gClient;

    private IFFalconXrTube mRemote = null;
    /**
     * Our end of the socket pair, kept open while connected so the raw descriptor given to native
     * code stays valid, and closed on disconnect.
     */
    private ParcelFileDescriptor mOurs = null;

    static {
        System.loadLibrary("PriveToXRClient");
        gClient = new PriveToXRClient();
    }
    public static PriveToXRClient Get() {
        return gClient;
    }

    private PriveToXRClient() {
        super();
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(FxrConstant.LOG_TAG, "FXRClient connect to remote service successfully");
            PriveToXRClient.Get().onRemoteServiceConnected(service);

            // invoke callbacks of XRLifecycleListener
            for (XRLifecycleListener client : mLifecycleListenerList) {
                client.onReady();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i(FxrConstant.LOG_TAG, "FXRClient disconnect with remote service");
            PriveToXRClient.Get().onRemoteServiceDisconnected();

            // invoke callbacks of XRLifecycleListener
            for (XRLifecycleListener client : mLifecycleListenerList) {
                client.onSuspend();
            }
        }
    };

    private void onRemoteServiceConnected(IBinder remote) {
        try {
            mRemote = IFFalconXrTube.Stub.asInterface(remote);
            // fds[0] stays here and fds[1] goes to the service; an exception here or in Connect
            // skips the native setup below.
            ParcelFileDescriptor[] fds = ParcelFileDescriptor.createSocketPair();
            mOurs = fds[0];
            ParcelFileDescriptor theirs = fds[1];
            try {
                mRemote.Connect(theirs);
            } finally {
                // The service holds its own copy once Connect returns.
                theirs.close();
            }

            // getFd hands native code only the descriptor number, not ownership, so mOurs must
            // stay open for as long as native code uses it.
            EstablishServiceConnection(mOurs.getFd());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            Log.e(FxrConstant.LOG_TAG, "could not set socket pair to server: " + e);
        }
    }

    private void onRemoteServiceDisconnected() {
        mRemote = null;
        if(mOurs != null) {
            try {
                mOurs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cleared even if close threw, so a later disconnect does not close the same descriptor
        // twice.
        mOurs = null;

        ReleaseServiceConnection();
    }

    @Override
    public void InitAndroid(Context context) {
        Log.i(FxrConstant.LOG_TAG, "FXRClient InitAndroid");

        if (context == null) {
            return;
        }
        super.InitAndroid(context);
        Intent intent = new Intent();
        ComponentName cn = new ComponentName("com.tcl.xrmanager.main", "com.priveto.xr.server.service.MonitorService");
        intent.setComponent(cn);
        boolean ret = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if(!ret) {
            Log.e(FxrConstant.LOG_TAG, "FXRClient find no remote service");
        }
    }

    @Override
    public void UninitAndroid(Context context){
        super.UninitAndroid(context);
        // unbindService does not trigger onServiceDisconnected, so teardown is done directly here,
        // and lifecycle listeners get no onSuspend.
        context.unbindService(mServiceConnection);
        onRemoteServiceDisconnected();
    }

    private native int EstablishServiceConnection(int fd);

    private native void ReleaseServiceConnection();

}
