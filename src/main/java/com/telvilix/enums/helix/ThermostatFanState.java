/*
 * Models what the fan is actually doing, as distinct from its selected mode, and gives each
 * constant a byte code, a JSON string and a display resource. Both getFromValue overloads decode
 * input back to a constant and fall back to IDLE on anything unknown, so neither returns null.
 * getFanStateForState derives a coarse fan state from a ThermostatState.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

public enum ThermostatFanState implements Mapable, Displayable {
    /**
     * Only IDLE displays as off; every other constant shares R.string.on, so the resource id only
     * separates running from not running.
     */
    IDLE(0x00, "idle", R.string.off),
    RUNNING(0x01, "running", R.string.on),
    RUNNING_HIGH(0x02, "runningHigh", R.string.on),
    RUNNING_MEDIUM(0x03, "runningMedium", R.string.on),
    CIRCULATION(0x04, "circulation", R.string.on),
    HUMIDITY_CIRCULATION(0x05, "humidityCirculation", R.string.on),
    RIGHT_LEFT_CIRCULATION(0x06, "rightLeftCirculation", R.string.on),
    UP_DOWN_CIRCULATION(0x07, "upDownCirculation", R.string.on),
    QUIET_CIRCULATION(0x08, "quietCirculation", R.string.on);

    private int mByteCode;
    private String mValueString;
    private int mStringResourceId;

    ThermostatFanState(int byteCode, String valueString, int stringResourceId) {
        mByteCode = byteCode;
        mValueString = valueString;
        mStringResourceId = stringResourceId;
    }

    public static ThermostatFanState getFromValue(String stringValue) {
        // Null and empty both yield IDLE here, which also keeps null out of the string switch
        // below.
        if(TextUtils.isEmpty(stringValue)){
            return IDLE;
        }

        switch(stringValue) {
            case "idle":
                return IDLE;
            case "running":
                return RUNNING;
            case "runningHigh":
                return RUNNING_HIGH;
            case "runningMedium":
                return RUNNING_MEDIUM;
            case "circulation":
                return CIRCULATION;
            case "humidityCirculation":
                return HUMIDITY_CIRCULATION;
            case "rightLeftCirculation":
                return RIGHT_LEFT_CIRCULATION;
            case "upDownCirculation":
                return UP_DOWN_CIRCULATION;
            case "quietCirculation":
                return QUIET_CIRCULATION;
            default:
                return IDLE;
        }
    }

    /**
     * Each byte code from 0x00 to 0x08 decodes to the constant that carries it; any other value,
     * such as 0x09, yields IDLE.
     */
    public static ThermostatFanState getFromValue(int value) {
        switch(value) {
            case 0x00:
                return IDLE;
            case 0x01:
                return RUNNING;
            case 0x02:
                return RUNNING_HIGH;
            case 0x03:
                return RUNNING_MEDIUM;
            case 0x04:
                return CIRCULATION;
            case 0x05:
                return HUMIDITY_CIRCULATION;
            case 0x06:
                return RIGHT_LEFT_CIRCULATION;
            case 0x07:
                return UP_DOWN_CIRCULATION;
            case 0x08:
                return QUIET_CIRCULATION;
            default:
                return IDLE;
        }
    }

    /**
     * Collapses a thermostat state to two outcomes: null or IDLE gives IDLE, and any other state,
     * including FAN_ONLY, PENDING_HEAT or VENT_ECONOMIZER, gives RUNNING, so the speed and
     * circulation constants never come from this method.
     */
    public static ThermostatFanState getFanStateForState(ThermostatState currentThermostatState){
        if(currentThermostatState == null){
            return IDLE;
        }

        switch(currentThermostatState){
            case IDLE:
                return IDLE;
            default:
                return RUNNING;
        }
    }

    @Override
    public int getByteCode() {
        return mByteCode;
    }
    @Override
    public String getJsonString() {
        return mValueString;
    }
    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }
}
