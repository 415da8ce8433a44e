/*
 * Maps the failure strings in an arming response to enum constants through a static lookup table
 * built when the enum class loads. getFromValueString gives NO_FAIL for an empty or unrecognised
 * string, so callers never get null.
 */
package com.telvilix.enums.igm;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Reasons an arming request can fail
 */

public enum ArmFailReason
{
    NO_FAIL("noFailure", 0),
    ZONES("openOrTamperedZone", 0),
    ALREADY_ARMED("alreadyArmed", 0),
    ALARM("activeAlarm", 0),
    PERMISSION("invalidAuthLevel", 0),
    PROGRAM_MODE("inProgramMode", 0),
    GENERAL("generalArmingFailure", 0),
    PROTEST("protestOpenZones", 0);

    private int mStringResourceId;
    private String mValueString;

    /**
     * Keyed by each constant's value string. NO_FAIL is left out, so "noFailure" reaches NO_FAIL
     * only through the fallback in getFromValueString.
     */
    private static final HashMap<String, ArmFailReason> sValueMap = new HashMap<>();

    static
    {
        sValueMap.put(ZONES.getValueString(), ZONES);
        sValueMap.put(ALREADY_ARMED.getValueString(), ALREADY_ARMED);
        sValueMap.put(ALARM.getValueString(), ALARM);
        sValueMap.put(PERMISSION.getValueString(), PERMISSION);
        sValueMap.put(PROGRAM_MODE.getValueString(), PROGRAM_MODE);
        sValueMap.put(GENERAL.getValueString(), GENERAL);
        sValueMap.put(PROTEST.getValueString(), PROTEST);
    }

    /**
     * Null and "" both return NO_FAIL. A known string such as "activeAlarm" returns ALARM.
     */
    public static ArmFailReason getFromValueString(String string)
    {
        if(TextUtils.isEmpty(string))
        {
            return NO_FAIL;
        }

        ArmFailReason value = sValueMap.get(string);
        return value == null ? NO_FAIL : value;
    }

    ArmFailReason(String valueString, int stringResourceId)
    {
        mValueString = valueString;
        mStringResourceId = stringResourceId;
    }

    public int getStringResourceId()
    {
        return mStringResourceId;
    }

    public String getValueString()
    {
        return mValueString;
    }
}
