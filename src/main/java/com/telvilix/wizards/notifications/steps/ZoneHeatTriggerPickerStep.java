/*
 * Zone trigger picker step whose override sets the inherited options to the single ZONE_HEAT
 * value, while the base class handles all construction.
 */
package com.telvilix.wizards.notifications.steps;

import android.content.Context;

import com.telvilix.enums.helix.PushNoticeOptions;

/**
 * Trigger picker for ZoneHeat PushNoticeTypes
 *
 */
public class ZoneHeatTriggerPickerStep extends BaseZoneTriggerPickerStep {

    public ZoneHeatTriggerPickerStep(Context context, String title, int titleCenterForegroundColor) {
        super(context, title, titleCenterForegroundColor);
    }


    /**
     * Assigns a new one-element array to mPushOptions on each call.
     */
    @Override
    void configurePushOptions() {
        mPushOptions = new PushNoticeOptions[] {PushNoticeOptions.ZONE_HEAT};
    }
}
