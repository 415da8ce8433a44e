/*
 * Trigger picker step built on BaseZwaveTriggerPickerStep instead of the zone base, offering three
 * lock push options through its override.
 */
package com.telvilix.wizards.notifications.steps;

import android.content.Context;

import com.telvilix.enums.helix.PushNoticeOptions;

/**
 * Trigger picker for ZwaveLock PushNoticeTypes
 *
 */
public class ZwaveLockTriggerPickerStep extends BaseZwaveTriggerPickerStep {

    public ZwaveLockTriggerPickerStep(Context context, String title, int titleCenterForegroundColor) {
        super(context, title, titleCenterForegroundColor);
    }

    /**
     * The array order is locked, unlocked, jammed, and each call replaces the inherited
     * mPushOptions with this new three-element array.
     */
    @Override
    void configurePushOptions() {
        mPushOptions = new PushNoticeOptions[] {PushNoticeOptions.ZWAVE_LOCK_LOCKED, PushNoticeOptions.ZWAVE_LOCK_UNLOCKED,
                PushNoticeOptions.ZWAVE_LOCK_JAMMED};
    }
}
