package com.telvilix.enums.helix;

import android.text.TextUtils;

/**
 * Types of push notices.
 */
public enum PushNoticeType {
    ZONES("zones"),
    LOCKS("locks");

    private final String mEndpoint;

    /**
     * @param endpoint REST endpoint for this type
     */
    PushNoticeType(String endpoint) {
        mEndpoint = endpoint;
    }

    /**
     * Determines the Enum value that corresponds to the passed in String.
     *
     * @param inputString String value of the type
     * @return The enum value, or null if not found
     */
    public static PushNoticeType getFromValue(String inputString) {
        // Null must be caught here, because a switch on a null string throws.
        if (TextUtils.isEmpty(inputString)) {
            return null;
        }

        // Accepts both the bare endpoint name and its "events-notifications-" form, so
        // getFromValue(getEndpoint()) always gives back the same constant.
        switch (inputString) {
            case "zones":
            case "events-notifications-zones":
                return ZONES;
            case "locks":
            case "events-notifications-locks":
                return LOCKS;
            default:
                return null;
        }
    }

    /**
     * @return Endpoint type for this push notice type
     */
    public String getEndpoint() {
        return mEndpoint;
    }
}
