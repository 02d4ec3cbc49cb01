package com.priveto.xr.sdk;

import com.priveto.xr.client.PriveToXRClient;

public class FxrApiFactory {
    /**
     * Always returns the PriveToXRClient singleton, which FxrApi.Get then caches.
     */
    public static FxrApi obtain() {
        return PriveToXRClient.Get();
    }

    private FxrApiFactory() {
    }
}
