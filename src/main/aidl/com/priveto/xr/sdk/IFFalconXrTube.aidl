package com.priveto.xr.sdk;

// The contract between the SDK and the XR manager's service: the client hands the service one end
// of a socket pair.
interface IFFalconXrTube {
    void Connect(in ParcelFileDescriptor fd);
}
