package com.telvilix.enums.helix;

import android.text.TextUtils;

/**
 * This enum enumerates bitmask of the BUSS types (that is full access other control,
 * virtual keypad or key switch) in byte code and JSON string.
 *
 */
public enum BussType implements Mapable
{
    /**
     * Bit 0x01 is full control, 0x02 virtual keypad and 0x04 key switch. The eight constants cover
     * every combination of those three bits.
     */
    NONE(0x00, "none"),
    FULL_CONTROL_ONLY(0x01, "fullOnly"),
    VIRTUAL_KEYPAD_ONLY(0x02, "vkpOnly"),
    FULL_CONTROL_AND_VIRTUAL_KEYPAD(0x03, "fullAndVkp"),
    KEY_SWITCH_ONLY(0x04, "ksOnly"),
    FULL_CONTROL_AND_KEY_SWITCH(0x05, "fullAndKs"),
    VIRTUAL_KEYPAD_AND_KEY_SWITCH(0x06, "vkpAndKs"),
    ALL(0x07, "all");

    private final int mByteCode;
    private final String mJsonString;

    BussType(int byteCode, String jsonString)
    {
        mByteCode = byteCode;
        mJsonString = jsonString;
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
     * Checks whether the 'value' argument matches bytecode of any of the items in BussType enum.
     *
     * @param value The byte values to match
     * @return correct enum item that matched the value.
     */
    public static BussType getFromValue(int value)
    {
        // Only 0 to 7 map. Any higher bit sends the whole value to NONE, so 0x09 returns NONE
        // rather than FULL_CONTROL_ONLY.
        switch (value)
        {
            case 0x00:
                return NONE;
            case 0x01:
                return FULL_CONTROL_ONLY;
            case 0x02:
                return VIRTUAL_KEYPAD_ONLY;
            case 0x03:
                return FULL_CONTROL_AND_VIRTUAL_KEYPAD;
            case 0x04:
                return KEY_SWITCH_ONLY;
            case 0x05:
                return FULL_CONTROL_AND_KEY_SWITCH;
            case 0x06:
                return VIRTUAL_KEYPAD_AND_KEY_SWITCH;
            case 0x07:
                return ALL;
            default:
                return NONE;
        }
    }

    /**
     * Checks whether the 'value' argument matches JSON string of any of the items in BussType enum.
     *
     * @param value The JSON string to match
     * @return correct enum item that matched the value, NONE if no match found
     */
    public static BussType getFromValue(String value)
    {
        // Null and empty return NONE before the switch. Unknown strings also give NONE.
        if (TextUtils.isEmpty(value))
            return NONE;

        switch (value)
        {
            case "none":
                return NONE;
            case "fullOnly":
                return FULL_CONTROL_ONLY;
            case "vkpOnly":
                return VIRTUAL_KEYPAD_ONLY;
            case "fullAndVkp":
                return FULL_CONTROL_AND_VIRTUAL_KEYPAD;
            case "ksOnly":
                return KEY_SWITCH_ONLY;
            case "fullAndKs":
                return FULL_CONTROL_AND_KEY_SWITCH;
            case "vkpAndKs":
                return VIRTUAL_KEYPAD_AND_KEY_SWITCH;
            case "all":
                return ALL;
            default:
                return NONE;
        }
    }

    /**
     * Checks for matching enum from combinations of booleans.
     */
    public static BussType getFromBooleans(boolean control, boolean keypad, boolean keySwitch)
    {
        // Always yields 0 to 7, so the lookup never reaches its default. For example, control and
        // keySwitch true give 0x01 | 0x04 = 0x05, FULL_CONTROL_AND_KEY_SWITCH.
        int buss = 0;

        if (control)
        {
            buss |= 0x01;
        }
        if (keypad)
        {
            buss |= 0x02;
        }
        if (keySwitch)
        {
            buss |= 0x04;
        }

        return BussType.getFromValue(buss);
    }
}
