/*
 * Stand-in for the XR manager's service (another app on the phone, not rebuilt here). Its binder is
 * an IFFalconXrTube.Stub; Connect keeps the service's end of the socket and writes into it which
 * glasses are attached: the model (1 byte) and firmware version (4 bytes, big-endian), from the
 * system properties priveto.glasses.model and priveto.glasses.firmware.
 */
package com.priveto.xr.server.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.priveto.xr.sdk.IFFalconXrTube;
import com.priveto.xr.sdk.typedef.FXRDeviceInfo;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MonitorService extends Service {
    public static final String MODEL_PROPERTY = "priveto.glasses.model";
    public static final String FIRMWARE_PROPERTY = "priveto.glasses.firmware";

    private ParcelFileDescriptor mClientLink;

    private final IFFalconXrTube.Stub mBinder = new IFFalconXrTube.Stub() {
        @Override
        public void Connect(ParcelFileDescriptor fd) throws RemoteException {
            mClientLink = fd;
            try {
                DataOutputStream out = new DataOutputStream(new FileOutputStream(fd.getFileDescriptor()));
                out.writeByte(Integer.getInteger(MODEL_PROPERTY, FXRDeviceInfo.DEVICE_ARIES1p8));
                out.writeInt(Integer.getInteger(FIRMWARE_PROPERTY, 20230331));
                out.flush();
            } catch (IOException e) {
                throw new RemoteException("could not tell the client its glasses: " + e);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
