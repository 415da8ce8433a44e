// Stand-in for the EZVIZ open SDK's EZProbeDeviceInfoResult bean, written for this app (not the SDK itself).
package com.videogo.openapi.bean;

import com.videogo.exception.BaseException;

public class EZProbeDeviceInfoResult {
    private final BaseException mException;

    /** @param exception null when the device is registered on the cloud. */
    public EZProbeDeviceInfoResult(BaseException exception) {
        mException = exception;
    }

    public BaseException getBaseException() {
        return mException;
    }
}
