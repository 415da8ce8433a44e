/*
 * Each constant defines one action a scene can run, holding its JSON string, its one-byte storage
 * code, the kind of value data it needs, its display string and icon resources, and a filter
 * group. Two static getFromValue overloads turn a stored JSON string or a byte code back into a
 * constant, and both return null for anything unrecognised. The getters satisfy the SceneMember
 * contract, and the value type's JSON keys tell callers which fields to read for an action.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

/**
 * Actions that can exist in a Scene.
 */
public enum SceneAction implements SceneMember {
    /**
     * Constants are not declared in byte-code order, so code should go through getByteCode and
     * never through ordinal(); every new constant must also be added to both getFromValue
     * switches, or lookups for it return null.
     */
    SYS_ARM_LEVEL("sysArmingLevel", 0x0D, SceneMemberValueType.ARM_LEVEL, R.string.change_arming_level,
            R.drawable.security, SceneMemberFilter.SECURITY),
    SYS_SOUND("sysSound", 0x0E, SceneMemberValueType.SOUND_TYPE, R.string.sound_an_alert, R.drawable.volume_high,
            SceneMemberFilter.SOUND),
    SYS_SCENE("sysTriggerAnotherScene", 0x1B, SceneMemberValueType.SCENE_NUMBER, R.string.execute_another_scene,
            R.drawable.scenes, SceneMemberFilter.SCENE),
    /**
     * ZW_ALL_OFF and ZW_ALL_ON pass a null value type, so getSceneMemberValueType returns null for
     * them and callers must handle that before asking for JSON keys.
     */
    ZW_ALL_OFF("zwAllOff", 0x0B, null, R.string.send_zwave_all_off, R.drawable.light_off, SceneMemberFilter.ZWAVE_ALL),
    ZW_ALL_ON("zwAllOn", 0x0C, null, R.string.send_zwave_all_on, R.drawable.light_on, SceneMemberFilter.ZWAVE_ALL),
    ZW_BARRIER_OPEN("zwGarageOpen", 0x03, SceneMemberValueType.ZW_NODE_ID, R.string.open_a_door_or_gate,
            R.drawable.garage_open, SceneMemberFilter.BARRIER),
    ZW_BARRIER_CLOSE("zwGarageClose", 0x04, SceneMemberValueType.ZW_NODE_ID, R.string.close_a_door_or_gate,
            R.drawable.garage_closed, SceneMemberFilter.BARRIER),
    ZW_LOCK_LOCK("zwLock", 0x01, SceneMemberValueType.ZW_NODE_ID, R.string.lock_lock, R.drawable.lock_locked,
            SceneMemberFilter.LOCK),
    ZW_LOCK_UNLOCK("zwUnlock", 0x02, SceneMemberValueType.ZW_NODE_ID, R.string.unlock_lock, R.drawable.lock_unlocked,
            SceneMemberFilter.LOCK),
    ZW_SWITCH_LEVEL("zwSwitchLevel", 0x06, SceneMemberValueType.ZW_SW_LVL, R.string.switch_level_set,
            R.drawable.light_on, SceneMemberFilter.DIMMER),
    /**
     * This shares the DIMMER filter with ZW_SWITCH_LEVEL but uses ZW_SW_LVL_CHANGE as its value
     * type; that type has the same keys, nodeId and level, yet is a separate constant.
     */
    ZW_SWITCH_LEVEL_CHANGE("zwSwitchPercentLevelChange", 0x1A, SceneMemberValueType.ZW_SW_LVL_CHANGE,
            R.string.switch_level_change, R.drawable.light_on, SceneMemberFilter.DIMMER),
    ZW_SWITCH_MOM("zwRelayMomentary", 0x17, SceneMemberValueType.ZW_SWITCH_MOM, R.string.switch_momentary,
            R.drawable.toggle_timed, SceneMemberFilter.SWITCH),
    ZW_SWITCH_OFF("zwOff", 0x18, SceneMemberValueType.ZW_NODE_ID, R.string.switch_off, R.drawable.light_on,
            SceneMemberFilter.SWITCH),
    ZW_SWITCH_ON("zwOn", 0x19, SceneMemberValueType.ZW_NODE_ID, R.string.switch_on, R.drawable.light_on,
            SceneMemberFilter.SWITCH),
    ZW_SWITCH_TOGGLE("zwSwitchToggle", 0x05, SceneMemberValueType.ZW_NODE_ID, R.string.toggle_switch, R.drawable.toggle,
            SceneMemberFilter.SWITCH),
    ZW_TSTAT_FAN_MODE("zwThermostatFanMode", 0x0A, SceneMemberValueType.ZW_TSTAT_FAN_MODE,
            R.string.change_thermostat_fan_mode,
            R.drawable.fan, SceneMemberFilter.T_STAT),
    ZW_TSTAT_MODE("zwThermostatMode", 0x07, SceneMemberValueType.ZW_TSTAT_MODE, R.string.change_thermostat_mode,
            R.drawable.fire_ice,
            SceneMemberFilter.T_STAT),
    /**
     * The cool and heat setpoints both use ZW_TEMP, so they read the same nodeId and temperature
     * keys, and only the constant itself shows which setpoint is meant.
     */
    ZW_TSTAT_SET_COOL("zwThermostatSetpointCool", 0x09, SceneMemberValueType.ZW_TEMP,
            R.string.change_thermostat_cool_setpoint, R.drawable.thermometer_low, SceneMemberFilter.T_STAT),
    ZW_TSTAT_SET_HEAT("zwThermostatSetpointHeat", 0x08, SceneMemberValueType.ZW_TEMP,
            R.string.change_thermostat_heat_setpoint, R.drawable.thermometer_high, SceneMemberFilter.T_STAT);

    /**
     * Allows for retrieval of an Enum value from its JSON string
     *
     * @param inputString Storage representation of the scene member
     * @return Returns {@code null} if inputString is null, blank, or not found
     */
    public static SceneAction getFromValue(String inputString) {
        // A null or empty string returns null before the switch, because switching on a null
        // String would throw a NullPointerException.
        if (TextUtils.isEmpty(inputString)) {
            return null;
        }

        // Matching is exact and case-sensitive, so each case label must equal the constant's JSON
        // string; "zwGarageOpen", for example, resolves to ZW_BARRIER_OPEN even though the names
        // differ.
        switch (inputString) {
            case "zwAllOff":
                return ZW_ALL_OFF;
            case "zwAllOn":
                return ZW_ALL_ON;
            case "zwGarageOpen":
                return ZW_BARRIER_OPEN;
            case "zwGarageClose":
                return ZW_BARRIER_CLOSE;
            case "zwLock":
                return ZW_LOCK_LOCK;
            case "zwUnlock":
                return ZW_LOCK_UNLOCK;
            case "zwSwitchLevel":
                return ZW_SWITCH_LEVEL;
            case "zwSwitchPercentLevelChange":
                return ZW_SWITCH_LEVEL_CHANGE;
            case "zwRelayMomentary":
                return ZW_SWITCH_MOM;
            case "zwOff":
                return ZW_SWITCH_OFF;
            case "zwOn":
                return ZW_SWITCH_ON;
            case "zwSwitchToggle":
                return ZW_SWITCH_TOGGLE;
            case "zwThermostatFanMode":
                return ZW_TSTAT_FAN_MODE;
            case "zwThermostatMode":
                return ZW_TSTAT_MODE;
            case "zwThermostatSetpointCool":
                return ZW_TSTAT_SET_COOL;
            case "zwThermostatSetpointHeat":
                return ZW_TSTAT_SET_HEAT;
            case "sysArmingLevel":
                return SYS_ARM_LEVEL;
            case "sysSound":
                return SYS_SOUND;
            case "sysTriggerAnotherScene":
                return SYS_SCENE;
            default:
                return null;
        }
    }

    /**
     * Allows for retrieval of an Enum value from its associated byteCode
     *
     * @param byteCode The storage representation of the scene action
     * @return The scene action, or null if not found
     */
    public static SceneAction getFromValue(int byteCode) {
        // Each case must equal the byte code given to the matching constant in its declaration;
        // for example, 0x0D gives SYS_ARM_LEVEL.
        switch (byteCode) {
            case 0x01:
                return ZW_LOCK_LOCK;
            case 0x02:
                return ZW_LOCK_UNLOCK;
            case 0x03:
                return ZW_BARRIER_OPEN;
            case 0x04:
                return ZW_BARRIER_CLOSE;
            case 0x05:
                return ZW_SWITCH_TOGGLE;
            case 0x06:
                return ZW_SWITCH_LEVEL;
            case 0x07:
                return ZW_TSTAT_MODE;
            case 0x08:
                return ZW_TSTAT_SET_HEAT;
            case 0x09:
                return ZW_TSTAT_SET_COOL;
            case 0x0A:
                return ZW_TSTAT_FAN_MODE;
            case 0x0B:
                return ZW_ALL_OFF;
            case 0x0C:
                return ZW_ALL_ON;
            case 0x0D:
                return SYS_ARM_LEVEL;
            case 0x0E:
                return SYS_SOUND;

            // Codes 0x0F through 0x16 belong to no action here, so they fall through to default
            // and return null.
            case 0x17:
                return ZW_SWITCH_MOM;
            case 0x18:
                return ZW_SWITCH_OFF;
            case 0x19:
                return ZW_SWITCH_ON;
            case 0x1A:
                return ZW_SWITCH_LEVEL_CHANGE;
            case 0x1B:
                return SYS_SCENE;
            // Any code not listed, negative values included, returns null rather than throwing, so
            // callers must check the result.
            default:
                return null;
        }
    }

    private final String mJsonString;
    private final int mByteCode;
    private final int mStringResourceId;
    private final int mIconResourceId;
    private final SceneMemberValueType mValueType;
    private final SceneMemberFilter mEnumFilter;

    /**
     * The resource and icon ids come in that order after the value type; swapping them at a
     * constant would compile but show the wrong string and icon.
     */
    SceneAction(String jsonString, int byteCode, SceneMemberValueType valueType, int resourceId, int iconId,
            SceneMemberFilter filter) {
        mJsonString = jsonString;
        mByteCode = byteCode;
        mValueType = valueType;
        mStringResourceId = resourceId;
        mEnumFilter = filter;
        mIconResourceId = iconId;
    }

    @Override
    public int getByteCode() {
        return mByteCode;
    }

    /**
     * There is no separate condition icon for an action, so this returns the same icon as
     * getIconId; getCondStringId below does the same with getStringId.
     */
    @Override
    public int getCondIconId() {
        // Get the default icon
        return getIconId();
    }

    @Override
    public int getCondStringId() {
        // Get the default string
        return getStringId();
    }

    @Override
    public int getIconId() {
        return mIconResourceId;
    }

    @Override
    public String getJsonString() {
        return mJsonString;
    }

    @Override
    public SceneMemberFilter getMemberFilter() {
        return mEnumFilter;
    }

    @Override
    public SceneMemberValueType getSceneMemberValueType() {
        return mValueType;
    }

    @Override
    public int getStringId() {
        return mStringResourceId;
    }
}
