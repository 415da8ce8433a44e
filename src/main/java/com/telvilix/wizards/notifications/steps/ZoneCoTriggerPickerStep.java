/*
 * Zone trigger picker step whose only override narrows the inherited push options to the single
 * ZONE_CO value.
 */
package com.telvilix.wizards.notifications.steps;

import android.content.Context;

import com.telvilix.enums.helix.PushNoticeOptions;

/**
 * Trigger picker for ZoneCo PushNoticeTypes
 *
 */
public class ZoneCoTriggerPickerStep extends BaseZoneTriggerPickerStep {

    public ZoneCoTriggerPickerStep(Context context, String title, int titleCenterForegroundColor) {
        super(context, title, titleCenterForegroundColor);
    }

    /**
     * Overrides the base class hook; each call assigns a fresh one-element array to the inherited
     * mPushOptions.
     */
    @Override
    void configurePushOptions() {
        mPushOptions = new PushNoticeOptions[] {PushNoticeOptions.ZONE_CO};
    }
}
