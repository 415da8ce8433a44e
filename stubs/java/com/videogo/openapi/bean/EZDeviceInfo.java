// Stand-in for the EZVIZ open SDK's EZDeviceInfo bean, written for this app (not the SDK itself).
// A snapshot of one camera as the stand-in cloud knows it.
package com.videogo.openapi.bean;

import com.videogo.openapi.EZConstants;

import java.util.ArrayList;
import java.util.List;

public class EZDeviceInfo {
    private final String mSerial;
    private final int mStatus;
    private final String mDeviceName;
    private final String mDeviceVersion;
    private final String mCategory;
    private final boolean mSupportAudio;
    private final boolean mSupportPtz;
    private final boolean mSupportMirror;
    private final EZConstants.EZTalkbackCapability mTalk;
    private final boolean mSupportUpgrade;
    private final boolean mSupportZoom;
    private final List<EZCameraInfo> mCameras;

    public EZDeviceInfo(String serial, int status, String deviceName, String deviceVersion, String category,
                        boolean supportAudio, boolean supportPtz, boolean supportMirror,
                        EZConstants.EZTalkbackCapability talk, boolean supportUpgrade, boolean supportZoom,
                        List<EZCameraInfo> cameras) {
        mSerial = serial;
        mStatus = status;
        mDeviceName = deviceName;
        mDeviceVersion = deviceVersion;
        mCategory = category;
        mSupportAudio = supportAudio;
        mSupportPtz = supportPtz;
        mSupportMirror = supportMirror;
        mTalk = talk;
        mSupportUpgrade = supportUpgrade;
        mSupportZoom = supportZoom;
        mCameras = new ArrayList<>(cameras);
    }

    public String getDeviceSerial() {
        return mSerial;
    }

    /** 1 = online, 2 = offline. */
    public int getStatus() {
        return mStatus;
    }

    public List<EZCameraInfo> getCameraInfoList() {
        return mCameras;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getDeviceVersion() {
        return mDeviceVersion;
    }

    public String getCategory() {
        return mCategory;
    }

    public boolean isSupportAudioOnOff() {
        return mSupportAudio;
    }

    public boolean isSupportPTZ() {
        return mSupportPtz;
    }

    public boolean isSupportMirrorCenter() {
        return mSupportMirror;
    }

    public EZConstants.EZTalkbackCapability isSupportTalk() {
        return mTalk;
    }

    public boolean isSupportUpgrade() {
        return mSupportUpgrade;
    }

    public boolean isSupportZoom() {
        return mSupportZoom;
    }
}
