/*
 * Maps the sensor device types of a zone between numeric byte codes, JSON names and Android string
 * and drawable resources, and describes each type's inputs. Each constant builds its own sorted
 * list of InputIndex entries when the enum is initialised, and the lookup methods read that list
 * under a per-constant lock. The two getFromValue overloads turn stored codes or names back into
 * constants, sometimes remapping by input index. determineByIndex reads a zone row through the
 * content resolver and passes its name to the string overload. The resource helpers then pick
 * labels, status text, icons and formatted readings per type and input.
 */
package com.telvilix.enums.helix;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.R;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.util.Persistence;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Byte codes and JSON names of the constants are exactly what the two getFromValue overloads match
 * on, so a new constant needs a case in both, in populateInputIndices and in the resource
 * switches.
 */
public enum ZoneDeviceType implements Mapable, Displayable {
    /**
     * Several constants share one label resource, for example every motion sensor uses
     * R.string.motion, so the label alone cannot tell types apart.
     */
    DWS(0x00, "DWS", R.string.door_window),
    OUTDOOR_DWS(0x12, "Outdoor DWS", R.string.door_window),
    MICRO(0x01, "Micro", R.string.door_window),
    PIR(0x02, "PIR", R.string.motion),
    PENDANT_PANIC(0x03, "Pendant Panic", R.string.panic_button),
    TILT(0x04, "Tilt", R.string.tilt),
    SMOKE(0x05, "Smoke", R.string.smoke),
    CO(0x06, "CO", R.string.co),
    GENERIC(0x07, "Generic", R.string.generic),
    GLASS_BREAK(0x09, "Glass Break", R.string.glassbreak),
    HEAT_SENSOR(0x14, "Heat Sensor", R.string.heat_sensor),
    HOME_DISASTER(0x0A, "Home Disaster", R.string.water),
    TEMPERATURE(0x0B, "Temperature", R.string.zone_temperature),
    FLOOD_SENSOR(0x0C, "Flood Sensor", R.string.water),
    INDOOR_PIR(0x11, "40 Indoor PIR", R.string.motion),
    OUTDOOR_PIR(0x0D, "Outdoor PIR", R.string.motion),
    OPTEX_360_PIR(0x0E, "Optex 360 PIR", R.string.motion),
    GLASS_BREAK_LP(0x15, "Glass Break LP", R.string.glassbreak),
    EI_CO(0x10, "Ei CO", R.string.co),
    EIGHT_ZONE(0x20, "8 Zone", R.string.eight_zone),
    REPEATER(0x21, "Repeater", R.string.repeater),
    KEYFOB(0x40, "Keyfob", R.string.keyfob),
    KEYFOB_5_BTN(0x42, "Keyfob - 5 Button", R.string.keyfob_5_btn),
    /**
     * Byte code 0xFF and any code or name that is not recognised both resolve to this constant.
     */
    UNKNOWN(0xFF, "Unknown", R.string.unknown_type);

    /**
     * Numeric type code, matched by getFromValue(int, int) and used to pick the input list in
     * populateInputIndices.
     */
    private final int mByteCode;
    /**
     * Name matched by getFromValue(String, int), for example "Keyfob - 5 Button" maps back to
     * KEYFOB_5_BTN.
     */
    private final String mJsonString;
    private final int mStringResourceId;
    /**
     * Filled once in the constructor and never changed inside this enum afterwards; it stays empty
     * for REPEATER, KEYFOB, KEYFOB_5_BTN and UNKNOWN.
     */
    private final ArrayList<InputIndex> mInputIndices = new ArrayList<>();
    /**
     * Each constant has its own lock, and only the accessors of that constant's input list take
     * it.
     */
    private final Object mLock = new Object();

    ZoneDeviceType(int byteCode, String jsonString, int stringResourceId) {
        mByteCode = byteCode;
        mJsonString = jsonString;
        mStringResourceId = stringResourceId;

        // Populate input indices for this device type
        synchronized (mLock) {
            // The field initialisers above have already run at this point, so the list exists
            // before it is filled.
            populateInputIndices(byteCode);
        }
    }

    @Override
    public int getByteCode() {
        return mByteCode;
    }

    /**
     * Returns the first entry flagged default; every populated list has exactly one, and after the
     * sort it sits first, so the loop ends on the first element. Types with no inputs return null.
     */
    public InputIndex getDefaultInputIndex() {
        synchronized (mLock) {
            for (InputIndex inputIndex : mInputIndices) {
                if (inputIndex.isDefault()) {
                    return inputIndex;
                }
            }
        }

        return null;
    }

    /**
     * Picks the open/closed or detected/not-detected text for one input of this type. Water types
     * switch to temperature text for inputs 0x10 (high) and 0x80 (low). TEMPERATURE uses
     * low-temperature text when isFactory is set or the input is 0x80, otherwise high. REPEATER
     * returns 0, meaning no resource, and the keyfob types and UNKNOWN fall through to
     * R.string.open.
     */
    public int getDetectionStringResourceId(int inputIndex, boolean isDetected, boolean isFactory) {
        switch (this) {
            case DWS:
            case OUTDOOR_DWS:
            case MICRO:
            case TILT:
            case GENERIC:
            case EIGHT_ZONE:
                return isDetected ? R.string.open : R.string.closed;
            case PIR:
            case INDOOR_PIR:
            case OUTDOOR_PIR:
            case OPTEX_360_PIR:
                return isDetected ? R.string.zone_motion_detected : R.string.zone_no_motion_detected;
            case CO:
            case EI_CO:
                return isDetected ? R.string.zone_co_detected : R.string.zone_no_co_detected;
            case SMOKE:
                return isDetected ? R.string.zone_smoke_detected : R.string.zone_no_smoke_detected;
            case GLASS_BREAK:
            case GLASS_BREAK_LP:
                return isDetected ? R.string.zone_shatter_detected : R.string.zone_no_shatter_detected;
            case REPEATER:
                return 0;
            case PENDANT_PANIC:
                return isDetected ? R.string.zone_panic_detected : R.string.zone_no_panic_detected;
            case HOME_DISASTER:
            case FLOOD_SENSOR:
                if (inputIndex == 0x10) {
                    return isDetected ? R.string.zone_hi_temp_detected
                            : R.string.zone_no_hi_temp_detected;
                } else if (inputIndex == 0x80) {
                    return isDetected ? R.string.zone_low_temp_detected
                            : R.string.zone_no_low_temp_detected;
                }

                return isDetected ? R.string.zone_water_detected : R.string.zone_no_water_detected;
            case TEMPERATURE:
                // isFactory overrides the input index, so TEMPERATURE with input 0x10 and
                // isFactory true still gets the low-temperature text.
                if (isFactory || inputIndex == 0x80) {
                    return isDetected ? R.string.zone_low_temp_detected
                            : R.string.zone_no_low_temp_detected;
                }

                return isDetected ? R.string.zone_hi_temp_detected
                        : R.string.zone_no_hi_temp_detected;
            case HEAT_SENSOR:
                return isDetected ? R.string.zone_hi_temp_detected
                        : R.string.zone_no_hi_temp_detected;
            default:
                return R.string.open;
        }
    }

    /**
     * Builds the reading text for the two types that report a value and returns null for all
     * others. A deviceData JSON string with a "value" field takes priority, while empty input or
     * "{}" falls back to dispValue. A JSON parse failure breaks out of the switch, so the method
     * returns null and dispValue is not used.
     */
    public String getDeviceDataString(Context context, String deviceData, int dispValue) {
        switch(this) {
            case EI_CO:
                // if we have a valid deviceData string, use that
                if(!TextUtils.isEmpty(deviceData) && !deviceData.equals("{}")) {
                    try {
                        // NOTE: we should have both the value and the modifier, but confirm
                        JSONObject deviceJsonObject = new JSONObject(deviceData);
                        // optInt yields 0 when "value" is missing, so {"modifier":""} shows "0".
                        int value = deviceJsonObject.optInt("value");
                        String modifier = deviceJsonObject.optString("modifier", "");

                        // determine if we should display "#" or ">#"
                        if(modifier.equals(">")) {
                            return context.getString(R.string.zone_co_modifier, 248);
                        } else {
                            return String.valueOf(value);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // if we got here, then use the last display value received
                // (otherwise, no display value yet)
                if(dispValue > 248) {
                    return context.getString(R.string.zone_co_modifier, 248);
                } else {
                    return String.valueOf(dispValue);
                }

            case FLOOD_SENSOR:
                // read the temperature value from the device data (in C)
                boolean isCelcius = Persistence.getUseCelsius(context);

                if(!TextUtils.isEmpty(deviceData) && !deviceData.equals("{}")) {
                    try {
                        JSONObject deviceJsonObject = new JSONObject(deviceData);
                        int value = deviceJsonObject.optInt("value");

                        if(isCelcius) {
                            return context.getString(R.string.degrees_c, String.valueOf(value));
                        } else {
                            // Celsius is converted with rounding before adding 32, for example 20
                            // gives round(36.0) + 32 = 68.
                            value = (int) Math.round(value * 1.8) + 32;
                            return context.getString(R.string.degrees_f, String.valueOf(value));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // if we got here, then use the last display value received
                // (otherwise, no display value yet)
                // NOTE: device temperature is signed, so handle negative temperatures (as applicable)
                if(dispValue > 127) {
                    dispValue -= 256;
                }

                if(isCelcius) {
                    return context.getString(R.string.degrees_c, String.valueOf(dispValue));
                } else {
                    // Math.round rounds halves toward positive infinity, so -6 gives round(-10.8)
                    // = -11, then -11 + 32 = 21 degrees F.
                    dispValue = (int) Math.round(dispValue * 1.8) + 32;
                    return context.getString(R.string.degrees_f, String.valueOf(dispValue));
                }

        }

        return null;
    }

    /**
     * Linear search of this type's inputs by byte code; returns null when the type has no input
     * with that code, for example 0x100 on DWS.
     */
    public InputIndex getInputIndexByByteCode(int byteCode) {
        synchronized (mLock) {
            for (InputIndex inputIndex : mInputIndices) {
                if (inputIndex.getByteCode() == byteCode) {
                    return inputIndex;
                }
            }
        }

        return null;
    }

    /**
     * Returns the constant's own list object, not a copy, and the lock only covers the return
     * itself, so any change a caller makes affects every later user of that constant.
     */
    public ArrayList<InputIndex> getInputIndices() {
        synchronized (mLock) {
            return mInputIndices;
        }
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
     * Chooses the inputs from the byte code rather than the constant, so constants that share a
     * code case, such as DWS and OUTDOOR_DWS, get equal but separate lists. Codes with no case
     * leave the list empty.
     */
    private void populateInputIndices(int byteCode) {
        switch (byteCode) {
            case 0x00:
            case 0x12: // DWS and Outdoor DWS
                mInputIndices.add(new InputIndex(0x20, "Reed", R.string.reed, true));
                mInputIndices.add(new InputIndex(0x80, "External Input 1", R.string.external_input_1, false));
                mInputIndices.add(new InputIndex(0x10, "External Input 2", R.string.external_input_2, false));
                break;
            case 0x01: // Micro
                mInputIndices.add(new InputIndex(0x20, "Reed/External", R.string.reed_external, true));
                break;
            case 0x02: // PIR
                mInputIndices.add(new InputIndex(0x80, "External Input", R.string.external_input, false));
                // PIR lists the external input before Motion, but the sort below moves the default
                // Motion entry to the front.
                mInputIndices.add(new InputIndex(0x100, "Motion", R.string.motion, true));
                break;
            case 0x03: // Pendant Panic
                mInputIndices.add(new InputIndex(0x100, "Panic", R.string.panic, true));
                break;
            case 0x04: // Tilt
                mInputIndices.add(new InputIndex(0x20, "Tilt Detected", R.string.tilt, true));
                break;
            case 0x05: // Smoke
                // Smoke has a single combined input at 0xA0.
                mInputIndices.add(new InputIndex(0xA0, "Smoke/Heat Detected", R.string.smoke_heat, true));
                break;
            case 0x06: // CO
                mInputIndices.add(new InputIndex(0x20, "CO Detected", R.string.co, true));
                break;
            case 0x07: // Generic
                mInputIndices.add(new InputIndex(0x20, "Primary Alarm", R.string.primary_alarm, true));
                mInputIndices.add(new InputIndex(0x100, "Momentary Alarm", R.string.momentary_alarm, false));
                mInputIndices.add(new InputIndex(0x80, "Secondary Input 1", R.string.secondary_input_1, false));
                mInputIndices.add(new InputIndex(0x10, "Secondary Input 2", R.string.secondary_input_2, false));
                break;
            case 0x09: // Glass Break
                mInputIndices.add(new InputIndex(0x10, "External Input 1", R.string.external_input_1, false));
                mInputIndices.add(new InputIndex(0x20, "Reed Switch", R.string.reed_switch, false));
                mInputIndices.add(new InputIndex(0x100, "Glass Break Detected", R.string.glassbreak, true));
                break;
            case 0x0A: // Home Disaster
            case 0x0C: // Flood Sensor
                mInputIndices.add(new InputIndex(0x20, "Flood", R.string.flood, true));
                mInputIndices.add(new InputIndex(0x80, "Low Temperature", R.string.low_temperature, false));
                mInputIndices.add(new InputIndex(0x10, "High Temperature", R.string.high_temperature, false));
                break;
            case 0x0B: // Temperature
                mInputIndices.add(new InputIndex(0x80, "Low Temperature", R.string.low_temperature, true));
                mInputIndices.add(new InputIndex(0x10, "High Temperature", R.string.high_temperature, false));
                break;
            case 0x0D: // Outdoor PIR
            case 0x0E: // Optex 360 PIR
            case 0x11: // Indoor PIR
                mInputIndices.add(new InputIndex(0x100, "Motion", R.string.motion, true));
                break;
            case 0x10: // Ei CO
                mInputIndices.add(new InputIndex(0x20, "CO Detected", R.string.co, true));
                break;
            case 0x14: // Heat Sensor
                mInputIndices.add(new InputIndex(0x20, "Heat Detected", R.string.heat, true));
                break;
            case 0x15: // Glass Break LP
                mInputIndices.add(new InputIndex(0x100, "Glass Break Detected", R.string.glassbreak, true));
                break;
            case 0x20: // 8 Zone
                // The eight external inputs use one bit each, from 0x100 up to 0x8000, and the
                // first is the default.
                mInputIndices.add(new InputIndex(0x100, "External Input 1", R.string.external_input_1, true));
                mInputIndices.add(new InputIndex(0x200, "External Input 2", R.string.external_input_2, false));
                mInputIndices.add(new InputIndex(0x400, "External Input 3", R.string.external_input_3, false));
                mInputIndices.add(new InputIndex(0x800, "External Input 4", R.string.external_input_4, false));
                mInputIndices.add(new InputIndex(0x1000, "External Input 5", R.string.external_input_5, false));
                mInputIndices.add(new InputIndex(0x2000, "External Input 6", R.string.external_input_6, false));
                mInputIndices.add(new InputIndex(0x4000, "External Input 7", R.string.external_input_7, false));
                mInputIndices.add(new InputIndex(0x8000, "External Input 8", R.string.external_input_8, false));
                break;
        }

        // Lists with a single entry need no ordering.
        if (mInputIndices.size() > 1) {
            Collections.sort(mInputIndices, (lhs, rhs) -> {
                // The sort key puts "false_" (default) before "true_" (non-default), then orders
                // by JSON name; for DWS the keys "false_Reed", "true_External Input 1" and
                // "true_External Input 2" give Reed, External Input 1, External Input 2.
                String lhsString = !lhs.isDefault() + "_" + lhs.getJsonString();
                String rhsString = !rhs.isDefault() + "_" + rhs.getJsonString();
                return lhsString.compareTo(rhsString);
            });
        }
    }

    /**
     * True only for the eight listed door, contact, tilt and motion types; every other constant,
     * including UNKNOWN, gives false.
     */
    public static boolean alwaysShowNotifications(ZoneDeviceType deviceType) {
        switch (deviceType) {
            case DWS:
            case OUTDOOR_DWS:
            case INDOOR_PIR:
            case OUTDOOR_PIR:
            case OPTEX_360_PIR:
            case PIR:
            case TILT:
            case MICRO:
                return true;
        }

        return false;
    }

    /**
     * Looks up the zone row for deviceId whose zone_index equals index and reads device_type and
     * input_index from the first matching row. With no cursor or no rows, deviceType stays null
     * and the string overload returns UNKNOWN.
     */
    public static ZoneDeviceType determineByIndex(Context context, String deviceId, int index) {
        String deviceType = null;
        int inputIndex = 0;

        Cursor zonesCursor = context.getContentResolver().query(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, deviceId),
                new String[] {"device_type", "input_index"}, "zone_index = ?", new String[] {String.valueOf(index)}, null);
        if (zonesCursor != null) {
            if (zonesCursor.moveToFirst()) {
                deviceType = zonesCursor.getString(zonesCursor.getColumnIndex("device_type"));
                inputIndex = zonesCursor.getInt(zonesCursor.getColumnIndex("input_index"));
            }

            // The cursor is closed whether or not a row was found.
            zonesCursor.close();
        }

        return getFromValue(deviceType, inputIndex);
    }

    /**
     * Turns a byte code into a constant and may remap it by input index, so the result can differ
     * from the constant that owns the code. For example 0x07 with input 0x100 gives PIR, and 0x0C
     * with input 0x80 gives TEMPERATURE. Unmatched codes give UNKNOWN.
     */
    public static ZoneDeviceType getFromValue(int value, int inputIndex) {
        switch (value) {
            case 0x00:
                return DWS;
            case 0x12:
                return OUTDOOR_DWS;
            case 0x01:
                return MICRO;
            case 0x02:
                // Input 0x80 of a PIR is its external input, which is treated as a door/window
                // contact.
                return inputIndex == 0x80 ? DWS : PIR;
            case 0x11:
                return INDOOR_PIR;
            case 0x0D:
                return OUTDOOR_PIR;
            case 0x03:
                return PENDANT_PANIC;
            case 0x04:
                return TILT;
            case 0x05:
                return SMOKE;
            case 0x06:
                return CO;
            case 0x14:
                return HEAT_SENSOR;
            case 0x07:
                return inputIndex == 0x100 ? PIR : GENERIC;
            case 0x09:
                return (inputIndex == 0x10 || inputIndex == 0x20) ? DWS : GLASS_BREAK; // 10 = External Input 1 / 20 = Reed Switch
            case 0x15:
                return GLASS_BREAK_LP;
            case 0x0A:
                // Water-type codes with a high (0x10) or low (0x80) temperature input resolve to
                // TEMPERATURE, any other input to the water type itself.
                return (inputIndex == 0x10 || inputIndex == 0x80) ? TEMPERATURE : HOME_DISASTER; // 10 = high temp / 80 = low temp
            case 0x0C:
                return (inputIndex == 0x10 || inputIndex == 0x80) ? TEMPERATURE : FLOOD_SENSOR; // 10 = high temp / 80 = low temp
            case 0x0E:
                return OPTEX_360_PIR;
            case 0x10:
                return EI_CO;
            case 0x0B:
                return TEMPERATURE;
            case 0x20:
                return EIGHT_ZONE;
            case 0x21:
                return REPEATER;
            case 0x40:
                return KEYFOB;
            case 0x42:
                return KEYFOB_5_BTN;
            case 0xFF:
                return UNKNOWN;
        }

        return UNKNOWN;
    }

    /**
     * Name-based counterpart of the byte-code overload. Empty or null names give UNKNOWN. Only
     * "PIR" and "Glass Break" are remapped by input here, so "Generic", "Home Disaster" and "Flood
     * Sensor" always give their own constants, unlike the byte-code version.
     */
    public static ZoneDeviceType getFromValue(String value, int inputIndex) {
        if (TextUtils.isEmpty(value)) {
            return UNKNOWN;
        }

        switch (value) {
            case "DWS":
                return DWS;
            case "Outdoor DWS":
                return OUTDOOR_DWS;
            case "Micro":
                return MICRO;
            case "PIR":
                return inputIndex == 0x80 ? DWS : PIR;
            case "40 Indoor PIR":
                return INDOOR_PIR;
            case "Outdoor PIR":
                return OUTDOOR_PIR;
            case "Pendant Panic":
                return PENDANT_PANIC;
            case "Tilt":
                return TILT;
            case "Smoke":
                return SMOKE;
            case "CO":
                return CO;
            case "Heat Sensor":
                return HEAT_SENSOR;
            case "Generic":
                return GENERIC;
            case "Glass Break":
                return (inputIndex == 0x10 || inputIndex == 0x20) ? DWS : GLASS_BREAK; // 10 = External Input 1 / 20 = Reed Switch
            case "Glass Break LP":
                return GLASS_BREAK_LP;
            case "Home Disaster":
                return HOME_DISASTER;
            case "Temperature":
                return TEMPERATURE;
            case "Flood Sensor":
                return FLOOD_SENSOR;
            case "Optex 360 PIR":
                return OPTEX_360_PIR;
            case "Ei CO":
                return EI_CO;
            case "8 Zone":
                return EIGHT_ZONE;
            case "Repeater":
                return REPEATER;
            case "Keyfob":
                return KEYFOB;
            case "Keyfob - 5 Button":
                return KEYFOB_5_BTN;
            case "Unknown":
            default:
                return UNKNOWN;
        }
    }

    /**
     * Shorthand that passes alternateTemp as false.
     */
    public static int getIconResourceId(ZoneDeviceType deviceType, int inputIndex,
            boolean isDetected) {
        return getIconResourceId(deviceType, inputIndex, isDetected, false);
    }

    /**
     * Picks the drawable for a type, input and detection state. Water types show thermometer icons
     * for inputs 0x10 and 0x80 and leak icons otherwise. TEMPERATURE shows the low thermometer
     * when alternateTemp is set or the input is 0x80. The CO, smoke, heat, repeater and panic
     * icons ignore isDetected.
     */
    public static int getIconResourceId(ZoneDeviceType deviceType, int inputIndex,
            boolean isDetected, boolean alternateTemp) {
        switch (deviceType) {
            case DWS:
            case OUTDOOR_DWS:
            case MICRO:
            case GENERIC:
            case EIGHT_ZONE:
                return isDetected ? R.drawable.door_open : R.drawable.door_closed;
            case PIR:
            case INDOOR_PIR:
            case OUTDOOR_PIR:
            case OPTEX_360_PIR:
                return isDetected ? R.drawable.motion : R.drawable.no_motion;
            case CO:
            case EI_CO:
                return R.drawable.carbon_mono;
            case SMOKE:
                return R.drawable.fire;
            case TILT:
                return isDetected ? R.drawable.tilted : R.drawable.not_tilted;
            case FLOOD_SENSOR:
            case HOME_DISASTER:
                if (inputIndex == 0x10) {
                    return R.drawable.thermometer_high;
                } else if (inputIndex == 0x80) {
                    return R.drawable.thermometer_low;
                }

                return isDetected ? R.drawable.leak : R.drawable.no_leak;
            case TEMPERATURE:
                return (!alternateTemp && inputIndex != 0x80)
                        ? R.drawable.thermometer_high
                        : R.drawable.thermometer_low;
            case GLASS_BREAK:
            case GLASS_BREAK_LP:
                return isDetected ? R.drawable.glass_break : R.drawable.glass;
            case HEAT_SENSOR:
                return R.drawable.thermometer_high;
            case REPEATER:
                return R.drawable.radio_tower;
            case PENDANT_PANIC:
                return R.drawable.panic;
        }

        // KEYFOB, KEYFOB_5_BTN and UNKNOWN have no case above and get the closed-door icon.
        return R.drawable.door_closed;
    }

    /**
     * Shorthand that uses the not-detected state and no alternate temperature icon.
     */
    public static int getIconResourceId(ZoneDeviceType deviceType, int inputIndex) {
        return getIconResourceId(deviceType, inputIndex, false);
    }

    /**
     * One input of a device type: a bit-style byte code such as 0x20 or 0x100, a JSON name, a
     * label resource and whether it is the type's default input. Instances are immutable, and only
     * the enum's populate step creates them through the package-private constructor.
     */
    public static class InputIndex implements Mapable, Displayable {
        private final int mByteCode;
        private final String mJsonString;
        private final int mStringResourceId;
        /**
         * Drives both getDefaultInputIndex and the sort order, which puts the default entry first.
         */
        private final boolean mIsDefault;

        InputIndex(int byteCode, String jsonString, int stringResourceId, boolean isDefault) {
            mByteCode = byteCode;
            mJsonString = jsonString;
            mStringResourceId = stringResourceId;
            mIsDefault = isDefault;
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

        public boolean isDefault() {
            return mIsDefault;
        }
    }
}
