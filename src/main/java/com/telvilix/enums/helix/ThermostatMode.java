/*
 * Lists the operating modes a thermostat can be set to, each with a byte code, a camel-case JSON
 * string and a display string resource. getFromValue decodes either form back to a constant and
 * defaults to OFF for null, empty or unknown input, so callers never receive null.
 * ThermostatSetpointType.getSetpointTypeForMode takes these constants to pick the setpoint that
 * applies in the current mode.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

public enum ThermostatMode implements Mapable, Displayable {
    /**
     * Byte codes run from 0x00 to 0x0d, then 0x0f and 0x1f; 0x0e has no constant, so
     * getFromValue(0x0e) returns OFF.
     */
    OFF(0x00, "off", R.string.off),
    HEAT(0x01, "heat", R.string.heat),
    COOL(0x02, "cool", R.string.cool),
    AUTO(0x03, "auto", R.string.auto),
    /**
     * JSON strings differ from the constant names throughout, for example "auxiliaryHeat" for
     * AUX_HEAT, so encode and decode through getJsonString and getFromValue; valueOf() would not
     * parse them.
     */
    AUX_HEAT(0x04, "auxiliaryHeat", R.string.aux_heat),
    RESUME(0x05, "resume", R.string.resume),
    FAN_ONLY(0x06, "fanOnly", R.string.fan_only),
    FURNACE(0x07, "furnace", R.string.furnace),
    DRY_AIR(0x08, "dryAir", R.string.dry_air),
    MOIST_AIR(0x09, "moistAir", R.string.moist_air),
    /**
     * AUTO_CHANGEOVER uses the same R.string.auto as AUTO, so the two look the same on screen but
     * keep distinct codes, 0x03 and 0x0a.
     */
    AUTO_CHANGEOVER(0x0a, "autoChangeover", R.string.auto),
    ENERGY_SAVE_HEAT(0x0b, "energySaveHeat", R.string.eco_heat),
    ENERGY_SAVE_COOL(0x0c, "energySaveCool", R.string.eco_cool),
    AWAY(0x0d, "away", R.string.away),
    FULL_POWER(0x0f, "fullPower", R.string.full_power),
    MANUFACTURER_SPECIFIC(0x1f, "manufacturerSpecific", R.string.custom);

    /**
     * These fields are set once in the constructor and are read only through the three getters
     * below.
     */
    private int mByteCode;
    private String mJsonString;
    private int mStringResourceId;

    ThermostatMode(int byteCode, String valueString, int stringResourceId) {
        mByteCode = byteCode;
        mJsonString = valueString;
        mStringResourceId = stringResourceId;
    }

    public static ThermostatMode getFromValue(int value) {
        switch(value) {
            case 0x00:
                return OFF;
            case 0x01:
                return HEAT;
            case 0x02:
                return COOL;
            case 0x03:
                return AUTO;
            case 0x04:
                return AUX_HEAT;
            case 0x05:
                return RESUME;
            case 0x06:
                return FAN_ONLY;
            case 0x07:
                return FURNACE;
            case 0x08:
                return DRY_AIR;
            case 0x09:
                return MOIST_AIR;
            case 0x0a:
                return AUTO_CHANGEOVER;
            case 0x0b:
                return ENERGY_SAVE_HEAT;
            case 0x0c:
                return ENERGY_SAVE_COOL;
            case 0x0d:
                return AWAY;
            case 0x0f:
                return FULL_POWER;
            case 0x1f:
                return MANUFACTURER_SPECIFIC;
            // An unlisted code, for example 0x10 or a negative int, decodes to OFF, the same
            // result as a genuine 0x00.
            default:
                return OFF;
        }
    }
    public static ThermostatMode getFromValue(String stringValue) {
        if(TextUtils.isEmpty(stringValue)){
            return OFF;
        }

        // Matching is exact and case-sensitive, so "Heat" or "heating" falls to the default and
        // yields OFF.
        switch(stringValue){
            case "off":
                return OFF;
            case "heat":
                return HEAT;
            case "cool":
                return COOL;
            case "auto":
                return AUTO;
            case "auxiliaryHeat":
                return AUX_HEAT;
            case "resume":
                return RESUME;
            case "fanOnly":
                return FAN_ONLY;
            case "furnace":
                return FURNACE;
            case "dryAir":
                return DRY_AIR;
            case "moistAir":
                return MOIST_AIR;
            case "autoChangeover":
                return AUTO_CHANGEOVER;
            case "energySaveHeat":
                return ENERGY_SAVE_HEAT;
            case "energySaveCool":
                return ENERGY_SAVE_COOL;
            case "away":
                return AWAY;
            case "fullPower":
                return FULL_POWER;
            case "manufacturerSpecific":
                return MANUFACTURER_SPECIFIC;
            default:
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
