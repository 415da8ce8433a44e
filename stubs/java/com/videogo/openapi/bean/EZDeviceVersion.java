// Stand-in for the EZVIZ open SDK's EZDeviceVersion bean, written for this app (not the SDK itself).
package com.videogo.openapi.bean;

public class EZDeviceVersion {
    private final String mCurrentVersion;
    private final String mUpgradeDesc;
    private final int mIsNeedUpgrade;
    private final int mIsUpgrading;

    public EZDeviceVersion(String currentVersion, String upgradeDesc, int isNeedUpgrade, int isUpgrading) {
        mCurrentVersion = currentVersion;
        mUpgradeDesc = upgradeDesc;
        mIsNeedUpgrade = isNeedUpgrade;
        mIsUpgrading = isUpgrading;
    }

    public String getCurrentVersion() {
        return mCurrentVersion;
    }

    public String getUpgradeDesc() {
        return mUpgradeDesc;
    }

    /** 1 when a newer firmware is available. */
    public int getIsNeedUpgrade() {
        return mIsNeedUpgrade;
    }

    /** 1 while an upgrade runs. */
    public int getIsUpgrading() {
        return mIsUpgrading;
    }
}
