package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

/**
 * This enum enumerates arming options in both byte code and JSON string.
 * Also carries string resource ID for displaying a user-friendly name.
 *
 */
public enum ArmingOptions implements Mapable, Displayable
{
    /**
     * The JSON strings match the keys read from each level's "options" object in
     * ArmingLevel.setAvailableOptions.
     */
    ARM_SILENT(0, "armSilent", R.string.arm_silent),
    NO_ENTRY_DELAY(1, "noEntryDelay", R.string.arm_no_entry_delay),
    SILENT_PROTEST(2, "silentProtest", R.string.silent_protest);


    private int mByteCode;
    private String mJsonString;
    private int mStringResourceId;

    ArmingOptions(int byteCode, String jsonString, int stringResourceId)
    {
        mByteCode = byteCode;
        mJsonString = jsonString;
        mStringResourceId = stringResourceId;
    }

    /**
     * @return The single byte code
     */
    @Override
    public int getByteCode()
    {
        return mByteCode;
    }

    /**
     * @return JSON string
     */
    @Override
    public String getJsonString()
    {
        return mJsonString;
    }

    /**
     * @return String resource ID for displaying a user-friendly name
     */
    @Override
    public int getStringResourceId()
    {
        return mStringResourceId;
    }

    /**
     * Checks whether the 'value' argument matches bytecode of any of the items in ArmingOptions enum.
     *
     * @param value The bytecode value to match
     * @return correct enum item that matched the value, null if no match found
     */
    public static ArmingOptions getFromValue(int value)
    {
        // Values outside 0 to 2 return null, so callers must check the result before use.
        switch (value)
        {
            case 0:
                return ARM_SILENT;
            case 1:
                return NO_ENTRY_DELAY;
            case 2:
                return SILENT_PROTEST;
            default:
                return null;
        }
    }

    /**
     * Checks whether the 'value' argument matches JSON String of any of the items in ArmingOptions enum.
     *
     * @param value The JSON String to match
     * @return correct enum item that matched the value, null if no match found
     */
    public static ArmingOptions getFromValue(String value)
    {
        // Null and empty return null before the switch. Any unknown or differently cased name also
        // returns null.
        if (TextUtils.isEmpty(value))
            return null;

        switch (value)
        {
            case "armSilent":
                return ARM_SILENT;
            case "noEntryDelay":
                return NO_ENTRY_DELAY;
            case "silentProtest":
                return SILENT_PROTEST;
        }

        return null;
    }
}
