/*
 * Zone trigger picker step whose only option is ZONE_SMOKE, set by overriding the base class hook
 * after construction is forwarded unchanged.
 */
package com.telvilix.wizards.notifications.steps;

import android.content.Context;

import com.telvilix.enums.helix.PushNoticeOptions;

/**
 * Trigger picker for ZoneSmoke PushNoticeType
 *
 */
public class ZoneSmokeTriggerPickerStep extends BaseZoneTriggerPickerStep {

    public ZoneSmokeTriggerPickerStep(Context context, String title, int titleCenterForegroundColor) {
        super(context, title, titleCenterForegroundColor);
    }

    /**
     * Each call replaces the inherited mPushOptions with a new one-element array.
     */
    @Override
    void configurePushOptions() {
        mPushOptions = new PushNoticeOptions[] {PushNoticeOptions.ZONE_SMOKE};
    }
}
