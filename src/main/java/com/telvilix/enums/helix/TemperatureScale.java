/*
 * Maps a temperature scale code (0 or 1) or JSON string to Celsius or Fahrenheit and supplies each
 * scale's display string resource through the Displayable getter; both getFromValue overloads
 * return null for input they do not recognise.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

public enum TemperatureScale implements Mapable, Displayable {

    CELSIUS(0, "celcius", R.string.degrees_c),
    FAHRENHEIT(1, "fahrenheit", R.string.degrees_f);

    private int mByteCode;
    private String mJsonString;
    private int mStringResourceId;

    TemperatureScale(final int idx, final String jsonString, final int stringResourceId) {
        mByteCode = idx;
        mJsonString = jsonString;
        mStringResourceId = stringResourceId;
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

    /**
     * Example: 1 gives FAHRENHEIT, while 2 or -1 give null, so callers must check the result
     * before using it.
     */
    public static TemperatureScale getFromValue(int value) {
        switch (value) {
            case 0:
                return CELSIUS;
            case 1:
                return FAHRENHEIT;
            default:
                return null;
        }
    }

    public static TemperatureScale getFromValue(String mString) {
        // Null or empty input returns null here, before the switch, which would otherwise throw on
        // null.
        if (TextUtils.isEmpty(mString)) {
            return null;
        }

        switch (mString) {
            case "celcius":
                return CELSIUS;
            case "fahrenheit":
                return FAHRENHEIT;
            default:
                return null;
        }
    }
}
