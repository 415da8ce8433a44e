/*
 * Maps siren tone choices between a numeric code and a JSON string. Each direction uses its own
 * switch, and both fall back to NO_SIREN.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

public enum SirenSoundType implements Mapable {
    NO_SIREN(0, "None"),
    TEMP_3(1, "Temporal 3"),
    INTRUSION(2, "Intrusion"),
    LOW_LEVEL(3, "Low level"),
    TEMP_4(4, "Temporal 4");

    private int mByteCode;
    private String mJsonString;
    SirenSoundType(int byteCode, String jsonString) {
        mByteCode = byteCode;
        mJsonString = jsonString;
    }

    /**
     * Codes 0 to 4 map one-to-one, and any other code, e.g. 7 or -1, gives NO_SIREN.
     */
    public static SirenSoundType getFromValue(int byteCode) {
        switch(byteCode) {
            case 1:
                return TEMP_3;
            case 2:
                return INTRUSION;
            case 3:
                return LOW_LEVEL;
            case 4:
                return TEMP_4;
            case 0:
            default:
                return NO_SIREN;
        }
    }

    @Override
    public int getByteCode() {
        return mByteCode;
    }

    /**
     * The match is exact, including spaces and capitals, so "temporal 3" gives NO_SIREN, as do
     * null and empty input.
     */
    public static SirenSoundType getFromValue(String jsonValue) {
        if(TextUtils.isEmpty(jsonValue)) {
            return NO_SIREN;
        }

        switch(jsonValue) {
            case "Temporal 3":
                return TEMP_3;
            case "Intrusion":
                return INTRUSION;
            case "Low level":
                return LOW_LEVEL;
            case "Temporal 4":
                return TEMP_4;
            case "None":
            default:
                return NO_SIREN;
        }
    }

    @Override
    public String getJsonString() {
        return mJsonString;
    }
}
