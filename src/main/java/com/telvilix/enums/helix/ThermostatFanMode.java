/*
 * Converts thermostat fan modes between three forms: a numeric byte code, a camel-case JSON string
 * and an Android string resource for display. The two getFromValue overloads decode an int or a
 * string back to a constant, and the three getters return each form of a constant for encoding.
 * Every constant round-trips through both lookups, and any unrecognized input decodes to OFF.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

public enum ThermostatFanMode implements Mapable, Displayable {
    /**
     * The three AUTO constants share R.string.auto, so the display text alone cannot tell them
     * apart; decode by byte code or JSON string instead.
     */
    AUTO_LOW(0x00, "autoLow", R.string.auto),
    AUTO_MEDIUM(0x04, "autoMedium", R.string.auto),
    AUTO_HIGH(0x02, "autoHigh", R.string.auto),
    CIRCULATION(0x06, "circulation", R.string.circulation),
    LEFT_RIGHT(0x08, "leftRight", R.string.humidity),
    LOW(0x01, "low", R.string.low),
    MEDIUM(0x05, "medium", R.string.medium),
    HIGH(0x03, "high", R.string.high),
    HUMIDITY(0x07, "humidity", R.string.humidity),
    OFF(0x80, "off", R.string.off),
    QUIET(0x0a, "quiet", R.string.humidity),
    UP_DOWN(0x09, "upDown", R.string.humidity);

    private int mByteCode;
    private String mJsonString;
    private int mStringResourceId;

    ThermostatFanMode(int byteCode, String valueString, int stringResourceId){
        mByteCode = byteCode;
        mJsonString = valueString;
        mStringResourceId = stringResourceId;
    }

    public static ThermostatFanMode getFromValue(int value) {
        switch(value) {
            case 0x00:
                return AUTO_LOW;
            case 0x01:
                return LOW;
            case 0x02:
                return AUTO_HIGH;
            case 0x03:
                return HIGH;
            case 0x04:
                return AUTO_MEDIUM;
            case 0x05:
                return MEDIUM;
            case 0x06:
                return CIRCULATION;
            case 0x07:
                return HUMIDITY;
            case 0x08:
                return LEFT_RIGHT;
            case 0x09:
                return UP_DOWN;
            case 0x0a:
                return QUIET;
            // default sits directly above case 0x80 and falls into it, so any code not listed, for
            // example 0x7f or -1, yields OFF rather than null.
            default:
            case 0x80:
                return OFF;
        }
    }

    public static ThermostatFanMode getFromValue(String stringValue) {
        // TextUtils.isEmpty is true for null as well as "", and this guard keeps a null from
        // reaching the string switch, which would throw NullPointerException.
        if(TextUtils.isEmpty(stringValue)){
            return OFF;
        }

        // Matching is exact and case-sensitive, so "Low" does not match "low" and falls through to
        // OFF.
        switch(stringValue) {
            case "autoLow":
                return AUTO_LOW;
            case "low":
                return LOW;
            case "autoHigh":
                return AUTO_HIGH;
            case "high":
                return HIGH;
            case "autoMedium":
                return AUTO_MEDIUM;
            case "medium":
                return MEDIUM;
            case "circulation":
                return CIRCULATION;
            case "humidity":
                return HUMIDITY;
            case "leftRight":
                return LEFT_RIGHT;
            case "upDown":
                return UP_DOWN;
            case "quiet":
                return QUIET;
            default:
            case "off":
                return OFF;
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
