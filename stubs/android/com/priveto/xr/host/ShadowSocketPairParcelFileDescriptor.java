/*
 * Stand-in for Android's socket pair under Robolectric (Android is the host here): Robolectric's
 * own ParcelFileDescriptor.createSocketPair() gives descriptors that are not real. This shadow makes
 * a real AF_UNIX socket pair (in the native runtime stand-in) and answers getFd() with the
 * descriptor's number. robolectric.properties registers it for every run.
 */
package com.priveto.xr.host;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@Implements(ParcelFileDescriptor.class)
public class ShadowSocketPairParcelFileDescriptor extends ShadowParcelFileDescriptor {
    static {
        System.loadLibrary("PriveToXRClient");
    }

    @RealObject
    private ParcelFileDescriptor realObject;

    @Implementation
    protected static ParcelFileDescriptor[] createSocketPair() throws IOException {
        int[] fds = socketPair();
        if (fds == null) {
            throw new IOException("socketpair failed");
        }
        return new ParcelFileDescriptor[] {ParcelFileDescriptor.adoptFd(fds[0]), ParcelFileDescriptor.adoptFd(fds[1])};
    }

    @Implementation
    @Override
    protected int getFd() {
        return ReflectionHelpers.getField(realObject.getFileDescriptor(), "fd");
    }

    private static native int[] socketPair();
}
