package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

/**
 * This enum enumerates all possible operating states for a door barrier device
 * in both byte code and JSON string.
 * Also carries string resource ID for displaying a user-friendly name
 *
 */
public enum BarrierOperatorState implements Mapable, Displayable
{
    /**
     * Byte code: 0
     */
    CLOSED((byte) 0x00, "closed", R.string.closed),

    /**
     * Byte code: -4 (decimal)    252/0xFC
     * Direction: closing
     */
    CLOSING((byte) 0xFC, "closing", R.string.closing),

    /**
     * Byte code: -1 (decimal)    255/0xFF
     */
    OPEN((byte) 0xFF, "open", R.string.open),

    /**
     * Byte code: -2 (decimal)    254/0xFE
     * Direction: opening
     */
    OPENING((byte) 0xFE, "opening", R.string.opening),

    /**
     * Byte code: -3 (decimal)    253/0xFD
     */
    STOPPED((byte) 0xFD, "stopped", R.string.stopped);

    /**
     * Holds the sign-extended byte, so CLOSING stores -4, not 252.
     */
    private int mByteCode;
    private String mJsonString;
    private int mStringResourceId;

    /**
     * Checks whether the 'value' argument matches bytecode of any of the items in BarrierOperatorState enum.
     *
     * @param value The bytecode value to match
     * @return correct enum item that matched the value, STOPPED if no match found
     */
    public static BarrierOperatorState getFromValue(int value)
    {
        // Cases use the unsigned values 0xFC to 0xFF (252 to 255). A value from getByteCode must
        // be masked with & 0xFF first: -4 & 0xFF = 252 gives CLOSING, while -4 itself falls to
        // STOPPED.
        switch (value)
        {
            case 0:
                return CLOSED;
            case 0xFC:
                return CLOSING;
            case 0xFD:
                return STOPPED;
            case 0xFE:
                return OPENING;
            case 0xFF:
                return OPEN;
            default:
                // Unknown values report STOPPED, which cannot be told apart from a real stop.
                return STOPPED;
        }
    }

    /**
     * Checks whether the 'value' argument matches JSON string of any of the items in BarrierOperatorState enum.
     *
     * @param value The JSON string value to match
     * @return correct enum item that matched the value, STOPPED if no match found
     */
    public static BarrierOperatorState getFromValue(String value)
    {
        // Null and empty return STOPPED before the switch, which would throw on null.
        if (TextUtils.isEmpty(value))
            return STOPPED;
        switch (value)
        {
            case "closed":
                return CLOSED;
            case "closing":
                return CLOSING;
            case "open":
                return OPEN;
            case "opening":
                return OPENING;
            case "stopped":
                return STOPPED;
            default:
                return STOPPED;
        }
    }

    /**
     * The byte parameter turns each 0xFx literal into a negative value before it is widened to
     * int.
     */
    BarrierOperatorState(byte byteCode, String jsonString, int stringResourceId)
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
     * @return String resource id for displaying to user.
     */
    @Override
    public int getStringResourceId()
    {
        return mStringResourceId;
    }
}
