/*
 * Maps where a siren is mounted between a numeric code, a JSON string and a display string
 * resource. Both getFromValue overloads turn 0 or "none" into INDOOR, so NONE comes back only from
 * a null or empty string.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

public enum SirenType implements Displayable, Mapable {
    /**
     * Uses the same label resource as INDOOR, so both display alike.
     */
    NONE(0, "none", R.string.indoor),
    INDOOR(1, "indoor", R.string.indoor),
    OUTDOOR(2, "outdoor", R.string.outdoor),
    BOTH(3, "both", R.string.both);

    private int mByteCode;
    private String mJsonString;
    private int mStringResourceId;

    SirenType(int byteCode, String jsonString, int stringResourceId) {
        mByteCode = byteCode;
        mJsonString = jsonString;
        mStringResourceId = stringResourceId;
    }

    @Override
    public int getByteCode() {
        return mByteCode;
    }

    /**
     * Takes a byte, so an int code needs a cast first. Unmatched codes such as 4 or -1 also give
     * INDOOR.
     */
    public static SirenType getFromValue(byte byteCode) {
        switch(byteCode) {
            case 0:
            case 1:
                return INDOOR;
            case 2:
                return OUTDOOR;
            case 3:
                return BOTH;
        }

        return INDOOR;
    }

    /**
     * Null or empty input is the only path that returns NONE. "none" and unknown strings give
     * INDOOR.
     */
    public static SirenType getFromValue(String jsonValue) {
        if(TextUtils.isEmpty(jsonValue)) {
            return NONE;
        }

        switch(jsonValue) {
            case "none":
            case "indoor":
                return INDOOR;
            case "outdoor":
                return OUTDOOR;
            case "both":
                return BOTH;
        }

        return INDOOR;
    }

    @Override
    public String getJsonString() {
        return mJsonString;
    }

    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }
}
