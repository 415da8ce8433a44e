/*
 * Zone trigger picker step that offers two push options, ZONE_OPEN and ZONE_CLOSED, through its
 * override of the base class hook.
 */
package com.telvilix.wizards.notifications.steps;

import android.content.Context;

import com.telvilix.enums.helix.PushNoticeOptions;

/**
 * Trigger picker for ZoneDws PushNoticeType
 *
 */
public class ZoneDwsTriggerPickerStep extends BaseZoneTriggerPickerStep {

    public ZoneDwsTriggerPickerStep(Context context, String title, int titleCenterForegroundColor) {
        super(context, title, titleCenterForegroundColor);
    }

    /**
     * The array order is ZONE_OPEN then ZONE_CLOSED, and each call replaces mPushOptions with this
     * new array.
     */
    @Override
    void configurePushOptions() {
        mPushOptions = new PushNoticeOptions[] {PushNoticeOptions.ZONE_OPEN, PushNoticeOptions.ZONE_CLOSED};
    }
}
