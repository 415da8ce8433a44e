package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

/**
 * Represents an abstraction of the momentary relay type.
 */
public enum RelayMomentary implements Mapable, Displayable {
    /**
     * LOW_HIGH_LOW is the fallback for any unrecognised code or string in both getFromValue
     * methods.
     */
    LOW_HIGH_LOW(0x00, "lowHighLow", R.string.relay_momentary_on),
    HIGH_LOW_HIGH(0x01, "highLowHigh", R.string.relay_momentary_off);

    /**
     * Determines the Enum value that corresponds to the passed in byte.
     *
     * @param byteCode Byte of the relay type
     * @return The enum value
     */
    public static RelayMomentary getFromValue(int byteCode) {
        // Never returns null. Any code other than 0x01, such as 0x02 or -1, falls back to
        // LOW_HIGH_LOW.
        switch (byteCode) {
            case 0x01:
                return HIGH_LOW_HIGH;
            case 0x00:
            default:
                return LOW_HIGH_LOW;
        }
    }

    /**
     * Determines the Enum value that corresponds to the passed in String.
     *
     * @param inputString String value of the type
     * @return The enum value
     */
    public static RelayMomentary getFromValue(String inputString) {
        // Null, empty and unknown strings all give LOW_HIGH_LOW, never null.
        if (TextUtils.isEmpty(inputString)) {
            return LOW_HIGH_LOW;
        }

        switch (inputString) {
            case "highLowHigh":
                return HIGH_LOW_HIGH;
            case "lowHighLow":
            default:
                return LOW_HIGH_LOW;
        }
    }

    private final int mByteCode;
    private final int mStringResourceId;
    private final String mJsonString;

    RelayMomentary(int enumValue, String jsonString, int resourceId) {
        mByteCode = enumValue;
        mJsonString = jsonString;
        mStringResourceId = resourceId;
    }

    @Override
    public int getByteCode() {
        return mByteCode;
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
