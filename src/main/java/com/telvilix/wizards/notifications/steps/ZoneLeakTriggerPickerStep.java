/*
 * Zone trigger picker step that offers only ZONE_LEAK as its push option; the constructor adds
 * nothing beyond the base class.
 */
package com.telvilix.wizards.notifications.steps;

import android.content.Context;

import com.telvilix.enums.helix.PushNoticeOptions;

/**
 * Trigger picker for ZoneLeak PushNoticeTypes
 *
 */
public class ZoneLeakTriggerPickerStep extends BaseZoneTriggerPickerStep{

    public ZoneLeakTriggerPickerStep(Context context, String title, int titleCenterForegroundColor) {
        super(context, title, titleCenterForegroundColor);
    }


    /**
     * Each call overwrites the inherited mPushOptions with a new one-element array.
     */
    @Override
    void configurePushOptions() {
        mPushOptions = new PushNoticeOptions[] {PushNoticeOptions.ZONE_LEAK};
    }
}
