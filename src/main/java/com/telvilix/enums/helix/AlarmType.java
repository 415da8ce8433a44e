package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

/**
 * This enum enumerates Alarm types in both byte code and JSON string.
 * Also carries string resource ID for displaying a user-friendly name.
 *
 */
public enum AlarmType implements Mapable, Displayable
{
    AUXILIARY(6, "Auxiliary", R.string.aux_alarm),
    CARBON_MONO(2, "Carbon Monoxide", R.string.co_alarm),
    FIRE(1, "Fire", R.string.fire_alarm),
    HI_TEMP(8, "High Temperature", R.string.high_temp_alarm),
    INTRUSION(4, "Intrusion", R.string.intrusion_alarm),
    LOW_TEMP(7, "Low Temperature", R.string.low_temp_alarm),
    /**
     * NO_ALARM is also the fallback of both lookups, so an unknown code or string reads the same
     * as a real "No Alarm" report.
     */
    NO_ALARM(0, "No Alarm", R.string.no_alarm),
    PANIC (3, "Panic", R.string.panic_alarm),
    SILENT (10, "Silent Panic", R.string.silent_panic),
    GENERIC(11, "Generic Alarm", R.string.general_alarm),
    TAMPER(5, "Tamper", R.string.panel_tamper_alarm),
    WATER_LEVEL(9, "Water Level", R.string.water_level_alarm),

    // Matches any alarm type
    ANY_ALARM(0xFF, "any", R.string.any_alarm);

    private int mByteCode;
    private String mJsonString;
    private int mStringResourceId;

    AlarmType(int byteCode, String jsonString, int stringResourceId)
    {
        mByteCode = byteCode;
        mJsonString = jsonString;
        mStringResourceId = stringResourceId;
    }

    @Override
    public int getByteCode()
    {
        return mByteCode;
    }

    @Override
    public String getJsonString()
    {
        return mJsonString;
    }

    /**
     * @return String resource Id for displaying a user-friendly name
     */
    @Override
    public int getStringResourceId()
    {
        return mStringResourceId;
    }

    /**
     * Checks whether the 'value' argument matches bytecode of any of the items in AlarmType enum.
     *
     * @param value The bytecode value to match
     * @return correct enum item that matched the value, NO_ALARM if no match found
     */
    public static AlarmType getFromValue(int value)
    {
        // Codes 1 to 11 and 0xFF map one to one. 0, negative numbers and every other value return
        // NO_ALARM.
        switch (value)
        {
            case 1:
                return FIRE;
            case 2:
                return CARBON_MONO;
            case 3:
                return PANIC;
            case 4:
                return INTRUSION;
            case 5:
                return TAMPER;
            case 6:
                return AUXILIARY;
            case 7:
                return LOW_TEMP;
            case 8:
                return HI_TEMP;
            case 9:
                return WATER_LEVEL;
            case 10:
                return SILENT;
            case 11:
                return GENERIC;
            // 0xFF is compared as the int 255. A signed byte -1 passed in without masking falls to
            // NO_ALARM.
            case 0xff:
                return ANY_ALARM;

            default:
                return NO_ALARM;
        }
    }

    /**
     * Checks whether the 'value' argument matches JSON string of any of the items in AlarmType enum.
     *
     * @param value The JSON string value to match
     * @return correct enum item that matched the value, NO_ALARM if no match found
     */
    public static AlarmType getFromValue(String value)
    {
        // Null and empty both return NO_ALARM before the switch, which would throw
        // NullPointerException on null.
        if (TextUtils.isEmpty(value))
            return NO_ALARM;

        // Matching is exact and case-sensitive, spaces included, so "fire" or "Carbon monoxide"
        // return NO_ALARM. The wildcard is the lowercase "any".
        switch (value)
        {
            case "Auxiliary":
                return AUXILIARY;
            case "Carbon Monoxide":
                return CARBON_MONO;
            case "Fire":
                return FIRE;
            case "High Temperature":
                return HI_TEMP;
            case "Intrusion":
                return INTRUSION;
            case "Low Temperature":
                return LOW_TEMP;
            case "No Alarm":
                return NO_ALARM;
            case "Panic":
                return PANIC;
            case "any":
                return ANY_ALARM;
            case "Silent Panic":
                return SILENT;
            case "Generic Alarm":
                return GENERIC;
            case "Tamper":
                return TAMPER;
            case "Water Level":
                return WATER_LEVEL;
            default:
                return NO_ALARM;
        }
    }
}
