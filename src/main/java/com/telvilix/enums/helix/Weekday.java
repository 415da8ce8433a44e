/*
 * Maps the days of the week between a byte code, a lower-case JSON string and a display string
 * resource. Both getFromValue overloads return null for input they do not recognize, so every
 * caller must check for null before using the result.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

public enum Weekday implements Mapable, Displayable {
    /**
     * Codes run from 0x00 for SUNDAY to 0x06 for SATURDAY, so in this encoding the week starts on
     * Sunday.
     */
    SUNDAY(0x00, "sunday", R.string.weekdays_sunday),
    MONDAY(0x01, "monday", R.string.weekdays_monday),
    TUESDAY(0x02, "tuesday", R.string.weekdays_tuesday),
    WEDNESDAY(0x03, "wednesday", R.string.weekdays_wednesday),
    THURSDAY(0x04, "thursday", R.string.weekdays_thursday),
    FRIDAY(0x05, "friday", R.string.weekdays_friday),
    SATURDAY(0x06, "saturday", R.string.weekdays_saturday);

    private int mByteCode;
    private String mJsonString;
    private int mStringResourceId;

    Weekday(int byteCode, String valueString, int stringResourceId){
        mByteCode = byteCode;
        mJsonString = valueString;
        mStringResourceId = stringResourceId;
    }

    public static Weekday getFromValue(int value) {
        switch(value) {
            case 0x00:
                return SUNDAY;
            case 0x01:
                return MONDAY;
            case 0x02:
                return TUESDAY;
            case 0x03:
                return WEDNESDAY;
            case 0x04:
                return THURSDAY;
            case 0x05:
                return FRIDAY;
            case 0x06:
                return SATURDAY;
            // Any value outside 0 to 6, for example 7 or -1, returns null rather than wrapping
            // around the week.
            default:
                return null;
        }
    }
    public static Weekday getFromValue(String stringValue) {
        // Null and empty return null here; without this check, the string switch would throw
        // NullPointerException on null.
        if(TextUtils.isEmpty(stringValue)){
            return null;
        }

        // Matching is case-sensitive, so "Monday" returns null.
        switch(stringValue) {
            case "sunday":
                return SUNDAY;
            case "monday":
                return MONDAY;
            case "tuesday":
                return TUESDAY;
            case "wednesday":
                return WEDNESDAY;
            case "thursday":
                return THURSDAY;
            case "friday":
                return FRIDAY;
            case "saturday":
                return SATURDAY;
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
    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }
}
