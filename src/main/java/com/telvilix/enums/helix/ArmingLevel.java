package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This enum enumerates system arming levels in both byte code and JSON string.
 * System arming levels can be customized so Strings used for display are updated dynamically.
 *
 */
public enum ArmingLevel implements Mapable, Displayable
{
    /**
     * Index 1
     */
    LEVEL_1(1, "level1", R.string.disarmed, R.string.disarm, R.string.disarm, R.string.can_disarm, false),

    /**
     * Index 2
     */
    LEVEL_2(2, "level2", R.string.armed, R.string.arm, R.string.arm, R.string.can_arm, false),

    /**
     * Index 3
     */
    LEVEL_3(3, "level3", R.string.armed, R.string.arm, R.string.arm, R.string.can_arm, true),

    /**
     * Index 4
     */
    LEVEL_4(4, "level4", R.string.armed, R.string.arm, R.string.arm, R.string.can_arm, true),

    /**
     * Index 5
     */
    LEVEL_5(5, "level5", R.string.armed, R.string.arm, R.string.arm, R.string.can_arm, true),

    /**
     * Index 6
     */
    LEVEL_6(6, "level6", R.string.armed, R.string.arm, R.string.arm, R.string.can_arm, true),

    /**
     * Index 7
     */
    LEVEL_7(7, "level7", R.string.armed, R.string.arm, R.string.arm, R.string.can_arm, true),

    /**
     * Index 8
     */
    LEVEL_8(8, "level8", R.string.armed, R.string.arm, R.string.arm, R.string.can_arm, true),

    /**
     * Matches any arming level change.
     */
    ANY(255, "any", R.string.any_change, R.string.any_change, R.string.any_change, 0, false);


    /**
     * Only mByteCode is final. The other fields are rewritten at run time by configureForPanel and
     * setAvailableOptions. Each constant is a single shared instance, so those changes are seen
     * everywhere in the process.
     */
    private final int mByteCode;
    private int mStringResourceId;
    private int mActionStringResourceId;
    private int mButtonStringResourceId;
    private int mPermissionStringResourceId;
    /**
     * Stays 0 until setJsonString assigns a drawable. "allOff" and "any" never set one, so they
     * keep 0 or whatever an earlier configuration left.
     */
    private  int mIconResourceId;
    private String mJsonString;
    private boolean mShouldHide;
    /**
     * The three option flags start false and are only set by setAvailableOptions.
     */
    private boolean mArmSilent;
    private boolean mNoDelay;
    private boolean mSilentProtest;

    /**
     * Checks whether the 'value' argument matches bytecode of any of the items in ArmingLevel enum.
     *
     * @param value The bytecode value to match
     * @return correct enum item that matched the value, LEVEL_1 if no match found
     */
    public static ArmingLevel getFromValue(int value)
    {
        // Codes 1 to 8 and 0xFF (255) map directly. 0 and every other value return LEVEL_1, so an
        // unknown level reads as the first level.
        switch (value)
        {
            case 1:
                return ArmingLevel.LEVEL_1;
            case 2:
                return ArmingLevel.LEVEL_2;
            case 3:
                return ArmingLevel.LEVEL_3;
            case 4:
                return ArmingLevel.LEVEL_4;
            case 5:
                return ArmingLevel.LEVEL_5;
            case 6:
                return ArmingLevel.LEVEL_6;
            case 7:
                return ArmingLevel.LEVEL_7;
            case 8:
                return ArmingLevel.LEVEL_8;
            case 0xff:
                return ArmingLevel.ANY;
            default:
                return ArmingLevel.LEVEL_1;
        }
    }

    /**
     * Checks whether the 'value' argument matches JSON string of any of the items in ArmingLevel enum.
     *
     * @param value The JSON string value to match
     * @return correct enum item that matched the value, LEVEL_1 if no match found
     */
    public static ArmingLevel getFromValue(String value)
    {
        // Null and empty return LEVEL_1 before the switch, which would throw on null.
        if (TextUtils.isEmpty(value))
            return LEVEL_1;
        // Accepts both the fixed "levelN" names and the display names that setJsonString
        // understands. A name the panel gave to a level returns that level. Otherwise the
        // aliases below apply: "away" gives LEVEL_4 and "motion" gives LEVEL_3.
        for (ArmingLevel item : ArmingLevel.values())
        {
            if (value.equals(item.mJsonString))
                return item;
        }
        switch (value)
        {
            case "any":
                return ArmingLevel.ANY;

            case "disarm":
            case "level1":
                return ArmingLevel.LEVEL_1;

            case "arm":
            case "level2":
            case "stay":
                return ArmingLevel.LEVEL_2;

            case "night":
            case "level3":
            case "motion":
                return ArmingLevel.LEVEL_3;

            case "away":
            case "level4":
                return ArmingLevel.LEVEL_4;

            case "level5":
            case "allOff":
                return ArmingLevel.LEVEL_5;

            case "level6":
                return ArmingLevel.LEVEL_6;

            case "level7":
                return ArmingLevel.LEVEL_7;

            case "level8":
                return ArmingLevel.LEVEL_8;

            default:
                return ArmingLevel.LEVEL_1;
        }
    }

    /**
     * Hide all the arming levels, then iterate through JSON string to assign
     * correct display name and enable each arming level needed
     *
     * @param jsonArrayString The JSON array received from panel that contains arming levels to
     *                        enable and arming level names
     */
    public static void configureForPanel(String jsonArrayString)
    {
        // Hides everything first, so only levels the panel lists with a name setJsonString
        // recognises become visible again.
        for (ArmingLevel item : ArmingLevel.values())
        {
            item.mShouldHide = true;
        }

        // A parse failure is caught and printed. Levels handled before it keep their new settings
        // and the rest stay hidden. An unparseable string leaves every level hidden.
        try
        {
            JSONArray jsonArray = new JSONArray(jsonArrayString);
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                // Entries without a numeric "level" are skipped.
                int level = jsonObject.optInt("level", -1);
                if (level != -1)
                {
                    // optString returns "" when "name" is missing. setJsonString returns early on
                    // an empty name, so the level stays hidden.
                    String name = jsonObject.optString("name");
                    ArmingLevel armingLevel = ArmingLevel.getFromValue(level);
                    // Replaces mJsonString with the panel's name. For example, LEVEL_2 given
                    // "stay" then returns "stay" from getJsonString instead of "level2".
                    armingLevel.setJsonString(name);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Set the available options for all the arming levels
     */
    public static void setAvailableOptions(String jsonArrayString)
    {
        // Resets every level's options before parsing, so a level left out of the new array does
        // not keep flags from an earlier call.
        for (ArmingLevel item : ArmingLevel.values())
        {
            item.mArmSilent = false;
            item.mNoDelay = false;
            item.mSilentProtest = false;
        }

        // Null or empty input leaves all options cleared.
        if (TextUtils.isEmpty(jsonArrayString))
            return;

        try
        {
            JSONArray jsonArray = new JSONArray(jsonArrayString);
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null)
                {
                    // A missing "level" defaults to 0, which matches no case and is skipped. ANY
                    // (255) never receives options.
                    int level = jsonObject.optInt("level");

                    ArmingLevel armingLevel = null;
                    switch (level)
                    {
                        case 1:
                            armingLevel = ArmingLevel.LEVEL_1;
                            break;

                        case 2:
                            armingLevel = ArmingLevel.LEVEL_2;
                            break;

                        case 3:
                            armingLevel = ArmingLevel.LEVEL_3;
                            break;

                        case 4:
                            armingLevel = ArmingLevel.LEVEL_4;
                            break;

                        case 5:
                            armingLevel = ArmingLevel.LEVEL_5;
                            break;

                        case 6:
                            armingLevel = ArmingLevel.LEVEL_6;
                            break;

                        case 7:
                            armingLevel = ArmingLevel.LEVEL_7;
                            break;

                        case 8:
                            armingLevel = ArmingLevel.LEVEL_8;
                            break;
                    }

                    if (armingLevel != null)
                    {
                        // A level without an "options" object keeps all three flags false. Each
                        // flag missing inside it also reads false.
                        JSONObject options = jsonObject.optJSONObject("options");
                        if (options != null)
                        {
                            armingLevel.mArmSilent = options.optBoolean("armSilent");
                            armingLevel.mNoDelay = options.optBoolean("noEntryDelay");
                            armingLevel.mSilentProtest = options.optBoolean("silentProtest");
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The hide argument leaves LEVEL_1, LEVEL_2 and ANY visible and LEVEL_3 to LEVEL_8 hidden
     * until configureForPanel runs.
     */
    ArmingLevel(int byteCode, String jsonString, int stringResourceId, int actionStringResourceId,
                int buttonStringResourceId, int permissionStringResourceId, boolean hide)
    {
        mByteCode = byteCode;
        mJsonString = jsonString;
        mStringResourceId = stringResourceId;
        mActionStringResourceId = actionStringResourceId;
        mButtonStringResourceId = buttonStringResourceId;
        mPermissionStringResourceId = permissionStringResourceId;
        mShouldHide = hide;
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

    public boolean allowsArmSilent()
    {
        return mArmSilent;
    }

    public boolean allowsNoDelay()
    {
        return mNoDelay;
    }

    public boolean allowsSilentProtest()
    {
        return mSilentProtest;
    }

    /**
     * @return String resourceId for displaying the arming state.
     */
    @Override
    public int getStringResourceId()
    {
        return mStringResourceId;
    }

    /**
     * @return String resourceId for displaying arming action. (e.g, "Disarm")
     */
    public int getActionStringResourceId()
    {
        return mActionStringResourceId;
    }

    /**
     * @return String resourceId for displaying on button. (e.g, "Disarm")
     */
    public int getButtonStringResourceId()
    {
        return mButtonStringResourceId;
    }

    /**
     * @return String resourceId for permissions to display to user. (e.g, "You can disarm")
     */
    public int getPermissionStringResourceId()
    {
        return mPermissionStringResourceId;
    }

    /**
     * @return Resource id of arm/disarm drawable
     */
    public int getIconResourceId()
    {
        return mIconResourceId;
    }

    /**
     * Sets arming level matching the given JSON string to visible and assigns string resource Ids.
     */
    private void setJsonString(String jsonString)
    {
        if (TextUtils.isEmpty(jsonString))
            return;

        // Only these display names make a level visible. Any other non-empty name hides it. Each
        // case overwrites the resource IDs it sets, so fields a case skips keep their earlier
        // values.
        switch (jsonString)
        {
            // show Disarm
            case "disarm":
                mJsonString = jsonString;
                mStringResourceId = R.string.disarmed;
                mActionStringResourceId = R.string.disarm;
                mButtonStringResourceId = R.string.disarm;
                mPermissionStringResourceId = R.string.can_disarm;
                mIconResourceId = R.drawable.disarm;
                mShouldHide = false;
                break;

            // show ARM
            case "arm":
                mJsonString = jsonString;
                mStringResourceId = R.string.armed;
                mActionStringResourceId = R.string.arm;
                mButtonStringResourceId = R.string.arm;
                mPermissionStringResourceId = R.string.can_arm;
                mIconResourceId = R.drawable.arm;
                mShouldHide = false;
                break;

            // show Arm Away
            case "away":
                mJsonString = jsonString;
                mStringResourceId = R.string.armed_away;
                mActionStringResourceId = R.string.arm_away_action;
                mButtonStringResourceId = R.string.arm_away;
                mPermissionStringResourceId = R.string.can_arm_away;
                mIconResourceId = R.drawable.away;
                mShouldHide = false;
                break;

            // show Arm Stay
            case "stay":
                mJsonString = jsonString;
                mStringResourceId = R.string.armed_stay;
                mActionStringResourceId = R.string.arm_stay_action;
                mButtonStringResourceId = R.string.arm_stay;
                mPermissionStringResourceId = R.string.can_arm_stay;
                mIconResourceId = R.drawable.stay;
                mShouldHide = false;
                break;

            // show Arm Night
            case "night":
                mJsonString = jsonString;
                mStringResourceId = R.string.armed_night;
                mActionStringResourceId = R.string.arm_night_action;
                mButtonStringResourceId = R.string.arm_night;
                mPermissionStringResourceId = R.string.can_arm_night;
                mIconResourceId = R.drawable.night;
                mShouldHide = false;
                break;

            // show Arm Motion
            case "motion":
                mJsonString = jsonString;
                mStringResourceId = R.string.armed_motion;
                mActionStringResourceId = R.string.arm_motion_action;
                mButtonStringResourceId = R.string.arm_motion;
                mPermissionStringResourceId = R.string.can_arm_motion;
                mIconResourceId = R.drawable.motion_arm;
                mShouldHide = false;
                break;

            // show Any
            case "any":
                // Leaves the permission string and the icon unchanged.
                mJsonString = jsonString;
                mStringResourceId = R.string.any_change;
                mActionStringResourceId = R.string.any_change;
                mButtonStringResourceId = R.string.any_change;
                mShouldHide = false;
                break;

            // show All Off
            case "allOff":
                mJsonString = jsonString;
                mStringResourceId = R.string.disarmed_all_off;
                mActionStringResourceId = R.string.all_off;
                mButtonStringResourceId = R.string.all_off;
                mPermissionStringResourceId = R.string.can_arm_alloff;
                mShouldHide = false;
                break;

            default:
                mShouldHide = true;
        }
    }

    /**
     * @return True if arming level needs to be hidden from user interface.
     */
    public boolean shouldHide()
    {
        return mShouldHide;
    }
}
