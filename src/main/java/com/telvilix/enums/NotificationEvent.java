/*
 * Maps notification event categories between their JSON names and display string resources, and
 * records whether each category should be hidden. getFromValue parses an incoming JSON name,
 * getJsonString gives it back, and shouldHide reports the per-constant flag fixed at construction.
 */
package com.telvilix.enums;

import android.text.TextUtils;

import com.telvilix.R;
import com.telvilix.enums.helix.Displayable;

public enum NotificationEvent implements Displayable {
    ALARMS("alarms", R.string.alarms, false),
    ARM_DISARM("openClose", R.string.arm_state_changes, false),
    BYPASSES("bypassesDisables", R.string.bypasses_disables, false),
    SUPERVISORY("supervisory", R.string.supervision_changes, false),
    TEST_MISC("testMisc", R.string.test_misc, true),
    TROUBLES("troubles", R.string.troubles, false),
    UNKNOWN("unknown", R.string.unknown_type, true);

    private final String mJsonString;
    private final int mStringResourceId;
    private final boolean mHide;

    NotificationEvent(String jsonName, int stringId, boolean hideEvent) {
        mJsonString = jsonName;
        mStringResourceId = stringId;
        mHide = hideEvent;
    }

    public static NotificationEvent getFromValue(String jsonValue) {
        // Null and empty input both return UNKNOWN instead of reaching the switch, which would
        // throw on a null string.
        if (TextUtils.isEmpty(jsonValue)) {
            return UNKNOWN;
        }

        switch (jsonValue) {
            case "troubles":
                return TROUBLES;

            case "alarms":
                return ALARMS;

            case "openClose":
                return ARM_DISARM;

            case "bypassesDisables":
                return BYPASSES;

            case "supervisory":
                return SUPERVISORY;

            case "testMisc":
                return TEST_MISC;

            // Matching is case sensitive, so "Alarms" or the literal "unknown" both land here and
            // return UNKNOWN.
            default:
                return UNKNOWN;
        }
    }

    public String getJsonString() {
        return mJsonString;
    }

    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }

    /**
     * True only for TEST_MISC and UNKNOWN.
     */
    public boolean shouldHide() {
        return mHide;
    }
}
