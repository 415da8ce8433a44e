/*
 * Lists what a thermostat is currently doing, each constant with a byte code, a JSON string and a
 * display string resource. The getFromValue overloads decode input to a constant and fall back to
 * IDLE for null, empty or unknown input, so they never return null.
 * ThermostatFanState.getFanStateForState and ThermostatSetpointType.getSetpointTypeForState take
 * these constants to work out fan activity and the active setpoint.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

public enum ThermostatState implements Mapable, Displayable {
    /**
     * Byte codes run without gaps from 0x00 to 0x0b, and each one decodes back to the constant
     * that carries it.
     */
    IDLE(0x00, "idle", R.string.idle),
    HEATING(0x01, "heating", R.string.heating),
    COOLING(0x02, "cooling", R.string.cooling),
    FAN_ONLY(0x03, "fanOnly", R.string.fan_only),
    PENDING_HEAT(0x04, "pendingHeat", R.string.pending_heat),
    PENDING_COOL(0x05, "pendingCool", R.string.pending_cool),
    VENT_ECONOMIZER(0x06, "ventEconomizer", R.string.eco_vent),
    AUX_HEATING(0x07, "auxHeating", R.string.aux_heating),
    /**
     * The staged JSON strings begin with a digit and are abbreviated, for example
     * "2ndStageAuxHeat", so the string lookup must match them exactly as written.
     */
    STAGE_2_HEATING(0x08, "2ndStageHeating", R.string.stage_2_heating),
    STAGE_2_COOLING(0x09, "2ndStageCooling", R.string.stage_2_cooling),
    STAGE_2_AUX_HEATING(0x0a, "2ndStageAuxHeat", R.string.stage_2_aux_heating),
    STAGE_3_AUX_HEATING(0x0b, "3rdStageAuxHeat", R.string.stage_3_aux_heating);

    private int mByteCode;
    private String mJsonString;
    private int mStringResourceId;

    ThermostatState(int byteCode, String valueString, int stringResourceId){
        mByteCode = byteCode;
        mJsonString = valueString;
        mStringResourceId = stringResourceId;
    }

    public static ThermostatState getFromValue(int value) {
        switch(value) {
            case 0x00:
                return IDLE;
            case 0x01:
                return HEATING;
            case 0x02:
                return COOLING;
            case 0x03:
                return FAN_ONLY;
            case 0x04:
                return PENDING_HEAT;
            case 0x05:
                return PENDING_COOL;
            case 0x06:
                return VENT_ECONOMIZER;
            case 0x07:
                return AUX_HEATING;
            case 0x08:
                return STAGE_2_HEATING;
            case 0x09:
                return STAGE_2_COOLING;
            case 0x0a:
                return STAGE_2_AUX_HEATING;
            case 0x0b:
                return STAGE_3_AUX_HEATING;
            // A code past 0x0b, such as 0x0c, reads as IDLE and cannot be told apart from a
            // genuine idle report.
            default:
                return IDLE;
        }
    }
    public static ThermostatState getFromValue(String stringValue) {
        // TextUtils.isEmpty is also true for null, so null never reaches the string switch, where
        // it would throw NullPointerException.
        if(TextUtils.isEmpty(stringValue)){
            return IDLE;
        }

        switch(stringValue){
            case "idle":
                return IDLE;
            case "heating":
                return HEATING;
            case "cooling":
                return COOLING;
            case "fanOnly":
                return FAN_ONLY;
            case "pendingHeat":
                return PENDING_HEAT;
            case "pendingCool":
                return PENDING_COOL;
            case "ventEconomizer":
                return VENT_ECONOMIZER;
            case "auxHeating":
                return AUX_HEATING;
            case "2ndStageHeating":
                return STAGE_2_HEATING;
            case "2ndStageCooling":
                return STAGE_2_COOLING;
            case "2ndStageAuxHeat":
                return STAGE_2_AUX_HEATING;
            case "3rdStageAuxHeat":
                return STAGE_3_AUX_HEATING;
            // Matching is case-sensitive, so "Heating" yields IDLE.
            default:
                return IDLE;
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
