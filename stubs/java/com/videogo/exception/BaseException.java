// Stand-in for the EZVIZ open SDK's BaseException, written for this app (not the SDK itself).
// The camera-cloud calls of the stand-in SDK declare it; it carries the cloud's error code.
package com.videogo.exception;

public class BaseException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int mErrorCode;

    public BaseException(String message, int errorCode) {
        super(message + " (" + errorCode + ")");
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
