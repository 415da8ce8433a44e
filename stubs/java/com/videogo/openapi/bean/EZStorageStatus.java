// Stand-in for the EZVIZ open SDK's EZStorageStatus bean, written for this app (not the SDK itself).
package com.videogo.openapi.bean;

public class EZStorageStatus {
    /** Normal. */
    public static final int STATUS_NORMAL = 0;
    /** Being formatted; getFormatRate() tells how far. */
    public static final int STATUS_FORMATTING = 3;

    private final int mIndex;
    private final int mStatus;
    private final int mFormatRate;

    public EZStorageStatus(int index, int status, int formatRate) {
        mIndex = index;
        mStatus = status;
        mFormatRate = formatRate;
    }

    public int getIndex() {
        return mIndex;
    }

    public int getStatus() {
        return mStatus;
    }

    /** Percent done, 0..100, while formatting. */
    public int getFormatRate() {
        return mFormatRate;
    }
}
