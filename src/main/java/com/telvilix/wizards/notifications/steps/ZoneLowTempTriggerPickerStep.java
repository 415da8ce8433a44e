/*
 * Zone trigger picker step restricted to the ZONE_LOW_TEMP push option through its override of the
 * base class hook.
 */
package com.telvilix.wizards.notifications.steps;

import android.content.Context;

import com.telvilix.enums.helix.PushNoticeOptions;

public class ZoneLowTempTriggerPickerStep extends BaseZoneTriggerPickerStep {

    public ZoneLowTempTriggerPickerStep(Context context, String title, int titleCenterForegroundColor) {
        super(context, title, titleCenterForegroundColor);
    }

    /**
     * Replaces mPushOptions with a fresh one-element array on each call.
     */
    @Override
    void configurePushOptions() {
        mPushOptions = new PushNoticeOptions[] {PushNoticeOptions.ZONE_LOW_TEMP};
    }

}
