/*
 * Zone trigger picker step restricted to the ZONE_HIGH_TEMP push option, which it sets by
 * overriding the base class hook.
 */
package com.telvilix.wizards.notifications.steps;

import android.content.Context;

import com.telvilix.enums.helix.PushNoticeOptions;

public class ZoneHighTempTriggerPickerStep extends BaseZoneTriggerPickerStep {

    public ZoneHighTempTriggerPickerStep(Context context, String title, int titleCenterForegroundColor) {
        super(context, title, titleCenterForegroundColor);
    }

    /**
     * Replaces mPushOptions with a fresh one-element array on each call.
     */
    @Override
    void configurePushOptions() {
        mPushOptions = new PushNoticeOptions[] {PushNoticeOptions.ZONE_HIGH_TEMP};
    }

}
