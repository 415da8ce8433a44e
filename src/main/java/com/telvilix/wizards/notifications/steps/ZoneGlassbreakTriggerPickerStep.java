/*
 * Zone trigger picker step limited to the ZONE_GLASSBREAK push option; the constructor passes all
 * its arguments straight to the base class.
 */
package com.telvilix.wizards.notifications.steps;

import android.content.Context;

import com.telvilix.enums.helix.PushNoticeOptions;

/**
 * Trigger picker for ZoneGlassbreak PushNoticeType
 *
 */
public class ZoneGlassbreakTriggerPickerStep extends BaseZoneTriggerPickerStep {

    public ZoneGlassbreakTriggerPickerStep(Context context, String title, int titleCenterForegroundColor) {
        super(context, title, titleCenterForegroundColor);
    }

    /**
     * Each call overwrites the inherited mPushOptions with a new one-element array.
     */
    @Override
    void configurePushOptions() {
        mPushOptions = new PushNoticeOptions[]{PushNoticeOptions.ZONE_GLASSBREAK};
    }
}
