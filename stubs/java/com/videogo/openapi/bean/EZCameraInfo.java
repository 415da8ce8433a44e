// Stand-in for the EZVIZ open SDK's EZCameraInfo bean, written for this app (not the SDK itself).
package com.videogo.openapi.bean;

import com.videogo.openapi.EZConstants;

import java.util.ArrayList;
import java.util.List;

public class EZCameraInfo {
    private final EZConstants.EZVideoLevel mVideoLevel;
    private final List<EZVideoQualityInfo> mQualities;

    public EZCameraInfo(EZConstants.EZVideoLevel videoLevel, List<EZVideoQualityInfo> qualities) {
        mVideoLevel = videoLevel;
        mQualities = new ArrayList<>(qualities);
    }

    public EZConstants.EZVideoLevel getVideoLevel() {
        return mVideoLevel;
    }

    public List<EZVideoQualityInfo> getVideoQualityInfos() {
        return mQualities;
    }
}
