package com.telvilix.enums.helix;

import android.text.TextUtils;

/**
 * Types of mobile devices known to Helix.
 */
public enum MobDevType implements Mapable {
    /**
     * The byte codes skip 5, so getFromValue(5) returns null like any other unknown code. Both
     * lookups below must be kept in step with these arguments.
     */
    HELIX(1, "Helix"),
    IOS(2, "iOS"),
    PINGER(3, "Pinger"),
    HELIPAD(4, "Helipad"),
    HELITOUCH(6, "HeliTouch"),
    HELIRAZOR(7, "HeliRazor Siren");

    private int mByteCode;
    private String mJsonString;

    MobDevType(int byteCode, String jsonString) {
        mByteCode = byteCode;
        mJsonString = jsonString;
    }

    /**
     * Determines the Enum value that corresponds to the passed in integer.
     *
     * @param deviceId Integer representation of the mobile device type
     * @return The mobile device type. Null if not a valid type
     */
    public static MobDevType getFromValue(int deviceId) {
        switch (deviceId) {
            case 1:
                return HELIX;
            case 2:
                return IOS;
            case 3:
                return PINGER;
            case 4:
                return HELIPAD;
            case 6:
                return HELITOUCH;
            case 7:
                return HELIRAZOR;
            default:
                return null;
        }
    }

    /**
     * Determines the Enum value that corresponds to the passed in String.
     *
     * @param deviceType String representation of the mobile device type
     * @return The mobile device type. Null if not a valid type
     */
    public static MobDevType getFromValue(String deviceType) {
        // Null must be caught here, because a switch on a null string throws.
        if (TextUtils.isEmpty(deviceType)) {
            return null;
        }

        // Matching is exact and case-sensitive, including the space in "HeliRazor Siren". For
        // example, "ios" returns null.
        switch (deviceType) {
            case "Helix":
                return MobDevType.HELIX;
            case "iOS":
                return MobDevType.IOS;
            case "Pinger":
                return MobDevType.PINGER;
            case "Helipad":
                return MobDevType.HELIPAD;
            case "HeliTouch":
                return MobDevType.HELITOUCH;
            case "HeliRazor Siren":
                return MobDevType.HELIRAZOR;
            default:
                return null;
        }
    }

    @Override
    public int getByteCode() {
        return mByteCode;
    }

    @Override
    public String getJsonString() {
        return mJsonString;
    }
}
