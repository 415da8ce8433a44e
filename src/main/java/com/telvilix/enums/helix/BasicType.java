package com.telvilix.enums.helix;

import android.text.TextUtils;

/**
 * This enum enumerates Basic types (e.g, 'controller') in both byte code and JSON string.
 *
 */
public enum BasicType implements Mapable
{
    CONTROLLER(0x01, "controller"),
    ROUTING_SLAVE(0x04, "routingSlave"),
    SLAVE(0x03, "slave"),
    STATIC_CONTROLLER(0x02, "staticController");

    private final int mByteCode;
    private final String mJsonString;

    BasicType(int byteCode, String jsonString)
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
     * Checks whether the 'value' argument matches bytecode of any of the items in BasicType enum.
     *
     * @param value The bytecode value to match
     * @return correct enum item that matched the value, SLAVE if no match found
     */
    public static BasicType getFromValue(int value)
    {
        // 0, negative numbers and anything above 4 return SLAVE, the same as a genuine 3.
        switch (value)
        {
            case 1:
                return CONTROLLER;
            case 2:
                return STATIC_CONTROLLER;
            case 3:
                return SLAVE;
            case 4:
                return ROUTING_SLAVE;
            default:
                return SLAVE;
        }
    }

    /**
     * Checks whether the 'value' argument matches JSON string of any of the items in BasicType enum.
     *
     * @param value The JSON string to match
     * @return correct enum item that matched the value, SLAVE if no match found
     */
    public static BasicType getFromValue(String value)
    {
        // Null and empty return SLAVE. Unmatched strings fall through the switch to the final
        // SLAVE. Matching is case-sensitive.
        if (TextUtils.isEmpty(value))
            return SLAVE;

        switch (value)
        {
            case "controller":
                return CONTROLLER;
            case "staticController":
                return STATIC_CONTROLLER;
            case "slave":
                return SLAVE;
            case "routingSlave":
                return ROUTING_SLAVE;
        }

        return SLAVE;
    }
}
