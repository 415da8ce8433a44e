/*
 * Zone trigger picker step limited to ZONE_MOTION; the constructor forwards the context, title and
 * title color unchanged to the base class.
 */
package com.telvilix.wizards.notifications.steps;

import android.content.Context;

import com.telvilix.enums.helix.PushNoticeOptions;

/**
 * Trigger picker for ZoneMotion PushNoticeTypes
 *
 */
public class ZoneMotionTriggerPickerStep extends BaseZoneTriggerPickerStep {

    public ZoneMotionTriggerPickerStep(Context context, String title, int titleCenterForegroundColor) {
        super(context, title, titleCenterForegroundColor);
    }

    /**
     * Assigns a new one-element array to the inherited field on each call.
     */
    @Override
    void configurePushOptions() {
        mPushOptions = new PushNoticeOptions[] {PushNoticeOptions.ZONE_MOTION};
    }
}
