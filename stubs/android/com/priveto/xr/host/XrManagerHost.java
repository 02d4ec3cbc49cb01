/*
 * Android's part of having the XR manager installed, under Robolectric (Android is the host here):
 * a bind to the XR manager's service gets MonitorService's binder, as Android would deliver it.
 */
package com.priveto.xr.host;

import android.app.Application;
import android.content.ComponentName;

import com.priveto.xr.server.service.MonitorService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

public final class XrManagerHost {
    public static void install(Application app) {
        ShadowApplication host = shadowOf(app);
        host.setComponentNameAndServiceForBindService(new ComponentName(app, MonitorService.class),
                Robolectric.setupService(MonitorService.class).onBind(null));
        // Android calls onServiceDisconnected only when the service goes away, never on unbind.
        host.setUnbindServiceCallsOnServiceDisconnected(false);
    }

    private XrManagerHost() {
    }
}
