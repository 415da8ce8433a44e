package com.telvilix.enums.helix;

import com.telvilix.R;

/**
 * This enum enumerates possible Color component (e.g, 'warmWhite') in byte code and JSON string.
 * Also carries string resource ID for displaying a user-friendly name.
 *
 */
public enum ColorComponent implements Mapable, Displayable
{
    /**
     * Byte codes 0 to 8 follow declaration order, and both lookups must be kept in step with this
     * list.
     */
    WARM_WHITE(0, "warmWhite", R.string.color_component_warm_white),
    COLD_WHITE(1, "coldWhite", R.string.color_component_cold_white),
    RED(2, "red", R.string.color_component_red),
    GREEN(3, "green", R.string.color_component_green),
    BLUE(4, "blue", R.string.color_component_blue),
    AMBER(5, "amber", R.string.color_component_amber),
    CYAN(6, "cyan", R.string.color_component_cyan),
    PURPLE(7, "purple", R.string.color_component_purple),
    INDEXED(8, "indexed", R.string.color_component_indexed);

    private int mByteCode;
    private String mJsonString;
    private int mStringResourceId;

    ColorComponent(int byteCode, String jsonString, int stringResourceId)
    {
        mByteCode = byteCode;
        mJsonString = jsonString;
        mStringResourceId = stringResourceId;
    }

    /**
     * Checks whether the 'value' argument matches bytecode of any of the items in ColorComponent enum.
     *
     * @param value The bytecode value to match
     * @return correct enum item that matched the value, null if no match found
     */
    public static ColorComponent getFromValue(int value)
    {
        // Anything outside 0 to 8, negative numbers included, returns null, so callers must check
        // the result before use.
        switch (value)
        {
            case 0:
                return WARM_WHITE;
            case 1:
                return COLD_WHITE;
            case 2:
                return RED;
            case 3:
                return GREEN;
            case 4:
                return BLUE;
            case 5:
                return AMBER;
            case 6:
                return CYAN;
            case 7:
                return PURPLE;
            case 8:
                return INDEXED;
            default:
                return null;
        }
    }

    /**
     * Checks whether the 'value' argument matches JSON string of any of the items in ColorComponent enum.
     *
     * @param value The JSON string value to match
     * @return correct enum item that matched the value, null if no match found
     */
    public static ColorComponent getFromValue(String value)
    {
        // There is no empty check here: null throws NullPointerException from the string switch,
        // while an empty or unknown string returns null. Matching is case-sensitive, so "Red"
        // returns null.
        switch (value)
        {
            case "warmWhite":
                return WARM_WHITE;
            case "coldWhite":
                return COLD_WHITE;
            case "red":
                return RED;
            case "green":
                return GREEN;
            case "blue":
                return BLUE;
            case "amber":
                return AMBER;
            case "cyan":
                return CYAN;
            case "purple":
                return PURPLE;
            case "indexed":
                return INDEXED;
            default:
                return null;
        }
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

    @Override
    public int getStringResourceId()
    {
        return mStringResourceId;
    }
}
