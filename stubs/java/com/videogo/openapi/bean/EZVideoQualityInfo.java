// Stand-in for the EZVIZ open SDK's EZVideoQualityInfo bean, written for this app (not the SDK itself).
package com.videogo.openapi.bean;

public class EZVideoQualityInfo {
    private final int mVideoLevel;

    public EZVideoQualityInfo(int videoLevel) {
        mVideoLevel = videoLevel;
    }

    public int getVideoLevel() {
        return mVideoLevel;
    }
}
