/*
 * Identifies which setpoint a thermostat value belongs to by pairing a byte code with a JSON
 * string; unlike the other thermostat enums it has no display resource. The getFromValue overloads
 * decode input and return null for anything unrecognized, so callers must handle null.
 * getSetpointTypeForMode and getSetpointTypeForState turn a ThermostatMode or ThermostatState into
 * the setpoint that governs it, and also return null when none applies.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

public enum ThermostatSetpointType implements Mapable {
    /**
     * N_A carries 0x00 and "n/a", but neither lookup lists them, so getFromValue(0x00) and
     * getFromValue("n/a") both return null; N_A is reachable only by direct reference.
     */
    N_A(0x00, "n/a"),
    HEATING(0x01, "heating1"),
    COOLING(0x02, "cooling1"),
    FURNACE(0x07, "furnace"),
    DRY_AIR(0x08, "dryAir"),
    MOIST_AIR(0x09, "moistAir"),
    AUTO_CHANGEOVER(0x0a, "autoChangeover"),
    ENERGY_SAVE_HEATING(0x0b, "energySaveHeating"),
    ENERGY_SAVE_COOLING(0x0c, "energySaveCooling"),
    /**
     * AWAY_HEATNG is referenced by this exact name in both lookups. Byte codes 0x03 to 0x06 have
     * no constant.
     */
    AWAY_HEATNG(0x0d, "awayHeating"),
    AWAY_COOLING(0x0e, "awayCooling"),
    FULL_POWER(0x0f, "fullPower");

    private int mByteCode;
    private String mJsonString;

    ThermostatSetpointType(int byteCode, String jsonString){
        mByteCode = byteCode;
        mJsonString = jsonString;
    }

    public static ThermostatSetpointType getFromValue(int value) {
        switch(value) {
            case 0x01:
                return HEATING;
            case 0x02:
                return COOLING;
            case 0x07:
                return FURNACE;
            case 0x08:
                return DRY_AIR;
            case 0x09:
                return MOIST_AIR;
            case 0x0a:
                return AUTO_CHANGEOVER;
            case 0x0b:
                return ENERGY_SAVE_HEATING;
            case 0x0c:
                return ENERGY_SAVE_COOLING;
            case 0x0d:
                return AWAY_HEATNG;
            case 0x0e:
                return AWAY_COOLING;
            case 0x0f:
                return FULL_POWER;
            default:
                return null;
        }
    }
    public static ThermostatSetpointType getFromValue(String stringValue) {
        // Null or empty input returns null before the switch, which would otherwise throw
        // NullPointerException on a null string.
        if(TextUtils.isEmpty(stringValue)){
            return null;
        }

        switch (stringValue) {
            case "heating1":
                return HEATING;
            case "cooling1":
                return COOLING;
            case "furnace":
                return FURNACE;
            case "dryAir":
                return DRY_AIR;
            case "moistAir":
                return MOIST_AIR;
            case "autoChangeover":
                return AUTO_CHANGEOVER;
            case "energySaveHeating":
                return ENERGY_SAVE_HEATING;
            case "energySaveCooling":
                return ENERGY_SAVE_COOLING;
            case "awayHeating":
                return AWAY_HEATNG;
            case "awayCooling":
                return AWAY_COOLING;
            case "fullPower":
                return FULL_POWER;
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

    /**
     * HEAT and AUX_HEAT both map to HEATING, and the other heating, cooling and special modes map
     * to the setpoint of matching meaning. OFF, AUTO, RESUME, FAN_ONLY, AWAY and
     * MANUFACTURER_SPECIFIC return null. AWAY returns null even though byte code 0x0d here is
     * AWAY_HEATNG, so convert through this method and not by comparing byte codes.
     */
    public static ThermostatSetpointType getSetpointTypeForMode(ThermostatMode currentMode) {

        if(currentMode == null){
            return null;
        }

        switch(currentMode){
            case HEAT:
            case AUX_HEAT:
                return HEATING;
            case COOL:
                return COOLING;
            case ENERGY_SAVE_HEAT:
                return ENERGY_SAVE_HEATING;
            case ENERGY_SAVE_COOL:
                return ENERGY_SAVE_COOLING;
            case FURNACE:
                return FURNACE;
            case DRY_AIR:
                return DRY_AIR;
            case MOIST_AIR:
                return MOIST_AIR;
            case AUTO_CHANGEOVER:
                return AUTO_CHANGEOVER;
            case FULL_POWER:
                return FULL_POWER;
            default:
                return null;
        }
    }

    /**
     * Groups every heating variant, including pending and staged auxiliary heat, under HEATING and
     * the cooling variants under COOLING. IDLE, FAN_ONLY and VENT_ECONOMIZER return null. For
     * example, PENDING_COOL returns COOLING.
     */
    public static ThermostatSetpointType getSetpointTypeForState(ThermostatState currentState) {
        if(currentState == null){
            return null;
        }

        switch(currentState) {
            case HEATING:
            case PENDING_HEAT:
            case STAGE_2_HEATING:
            case AUX_HEATING:
            case STAGE_2_AUX_HEATING:
            case STAGE_3_AUX_HEATING:
                return HEATING;
            case COOLING:
            case PENDING_COOL:
            case STAGE_2_COOLING:
                return COOLING;
            default:
                return null;
        }
    }
}
