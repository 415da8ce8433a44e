/*
 * Catalogues the events and states a scene can react to. Each constant pairs a numeric byte code
 * and a string key with a value type, text and icon resource ids for its trigger and condition
 * forms, two flags saying which of those forms it allows, and a filter category. The two
 * getFromValue overloads turn a decoded byte code or string key back into a constant and return
 * null for anything they do not list. The SceneMember getters expose the per-constant data, which
 * is fixed when the constant is created and never changes.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

/**
 * Arguments in each row run in constructor order: byte code, string key, value type, trigger
 * string, condition string, trigger icon, condition icon, isTrigger, isCondition, filter. A
 * resource id of 0 marks a missing text or icon, since Android never assigns 0 to a resource.
 * Every row with isTrigger false passes 0 for both trigger resources, and every row with
 * isCondition false passes 0 for the condition icon.
 */
public enum SceneTrigger implements SceneMember {
    ACCESS_CODE(28, "accessCode", SceneMemberValueType.ACCESS_CODE, R.string.when_user_access_code,0, R.drawable.alarm_panel_outline, 0, true, false, SceneMemberFilter.SECURITY),
    ALARM(1, "alarm", SceneMemberValueType.ALARM_TYPE,  R.string.when_alarm, R.string.while_alarm, R.drawable.bell_ring, R.drawable.bell_ring, true, true, SceneMemberFilter.SECURITY),
    KEYFOB(26, "keyfob", SceneMemberValueType.KEYFOB, R.string.when_key_fob_used, 0, R.drawable.remote, 0, true, false, SceneMemberFilter.FOB),
    /**
     * Most system status rows here pass a null value type; SYS_ARM_LVL and the two trouble-mask
     * rows are the exceptions. For the others getSceneMemberValueType returns null, so code
     * reading it must allow for null.
     */
    SYS_AC_FAIL(59, "sysAcFail", null, R.string.when_main_power_lost, R.string.while_main_power_lost, R.drawable.power_plug_off, R.drawable.power_plug_off, true, true, SceneMemberFilter.ALL),
    SYS_COMM_FAIL(60, "sysCommFail", null, R.string.when_connection_lost, R.string.while_connection_lost, R.drawable.earth_off, R.drawable.earth_off, true, true, SceneMemberFilter.ALL),
    SYS_ARM_LVL(61, "sysArmingLevel", SceneMemberValueType.ARM_LEVEL, R.string.when_armed_or_disarmed, R.string.while_armed_or_disarmed, R.drawable.security, R.drawable.security, true, true, SceneMemberFilter.SECURITY),
    SYS_LO_BATT(58, "sysLowBattery", null, R.string.when_system_batt_lo, R.string.while_system_batt_lo, R.drawable.battery_alert_variant_outline, R.drawable.battery_alert_variant_outline, true, true, SceneMemberFilter.ALL),
    SYS_CELL_FAIL(77, "sysCellularFail", null, R.string.when_system_cell_fail, R.string.while_system_cell_fail, R.drawable.network_strength_1, R.drawable.network_strength_1, true, true, SceneMemberFilter.ALL),
    SYS_ETH_FAIL(78, "sysEthernetFail", null, R.string.when_system_eth_fail, R.string.while_system_eth_fail, R.drawable.ethernet_cable_off, R.drawable.ethernet_cable_off, true, true, SceneMemberFilter.ALL),
    SYS_WIFI_FAIL(79, "sysWifiFail", null, R.string.when_system_wifi_fail, R.string.while_system_wifi_fail, R.drawable.wifi_strength_1_alert, R.drawable.wifi_strength_1_alert, true, true, SceneMemberFilter.ALL),
    SYS_TAMPER(80, "sysTamper", null, R.string.when_system_tamper, R.string.while_system_tamper, R.drawable.alert, R.drawable.alert, true, true, SceneMemberFilter.ALL),
    SYS_ENTRY_DELAY(76, "sysEntryDelay", null, R.string.when_system_entry_delay, R.string.while_system_entry_delay, R.drawable.arm_with_delay, R.drawable.arm_with_delay, true, true, SceneMemberFilter.ALL),
    SYS_TROUBLE_SET(81, "sysTroubleMaskSet", SceneMemberValueType.SYS_TROUBLE, R.string.when_system_trouble_set, R.string.while_system_trouble_set, R.drawable.shield_alert, R.drawable.shield_alert, true, true, SceneMemberFilter.ALL),
    SYS_TROUBLE_CLEAR(82, "sysTroubleMaskClear", SceneMemberValueType.SYS_TROUBLE, R.string.when_system_trouble_clear, R.string.while_system_trouble_clear, R.drawable.shield_check, R.drawable.shield_check, true, true, SceneMemberFilter.ALL),
    TIME_DAILY(14, "timeDaily", SceneMemberValueType.TIME_DAILY, R.string.at_time_daily, 0, R.drawable.clock_outline, 0, true, false, SceneMemberFilter.ALL),
    /**
     * TIME_BEFORE, TIME_AFTER and TIME_FRAME, like the before and after sunrise and sunset rows
     * below, are condition-only. They pass isTrigger false and 0 for the trigger text and icon,
     * and their string keys start with cond.
     */
    TIME_BEFORE(74, "condTimeBefore", SceneMemberValueType.TIME_BEFORE, 0, R.string.before_time_daily, 0, R.drawable.clock_outline, false, true, SceneMemberFilter.ALL),
    TIME_AFTER(75, "condTimeAfter", SceneMemberValueType.TIME_AFTER, 0, R.string.after_time_daily, 0, R.drawable.clock_outline, false, true, SceneMemberFilter.ALL),
    TIME_FRAME(68, "condTimeFrame", SceneMemberValueType.TIME_FRAME, 0, R.string.between_time_daily, 0, R.drawable.clock_outline, false, true, SceneMemberFilter.ALL),
    TIME_MONTHLY(16, "timeMonthly", SceneMemberValueType.TIME_MONTHLY, R.string.at_time_monthly, 0, R.drawable.calendar, 0, true, false, SceneMemberFilter.ALL),
    /**
     * TIME_SUNRISE and TIME_SUNSET are the only rows whose condition icon differs from the trigger
     * icon. For example, TIME_SUNRISE shows weather_sunrise as a trigger and weather_sunny as a
     * condition.
     */
    TIME_SUNRISE(18, "timeSunrise", SceneMemberValueType.TIME_SUNRISE, R.string.at_sunrise, R.string.while_sun_up, R.drawable.weather_sunrise, R.drawable.weather_sunny, true, true, SceneMemberFilter.POSITION),
    TIME_BEFORE_SUNRISE(69, "condTimeBeforeSunrise", SceneMemberValueType.TIME_BEFORE_SUNRISE, 0, R.string.before_sunrise, 0, R.drawable.weather_sunrise, false, true, SceneMemberFilter.POSITION),
    TIME_AFTER_SUNRISE(70, "condTimeAfterSunrise", SceneMemberValueType.TIME_AFTER_SUNRISE, 0, R.string.after_sunrise, 0, R.drawable.weather_sunrise, false, true, SceneMemberFilter.POSITION),
    TIME_SUNSET(19, "timeSunset", SceneMemberValueType.TIME_SUNSET, R.string.at_sunset, R.string.while_sun_down, R.drawable.weather_sunset, R.drawable.weather_night, true, true, SceneMemberFilter.POSITION),
    TIME_BEFORE_SUNSET(71, "condTimeBeforeSunset", SceneMemberValueType.TIME_BEFORE_SUNSET, 0, R.string.before_sunset, 0, R.drawable.weather_sunset, false, true, SceneMemberFilter.POSITION),
    TIME_AFTER_SUNSET(72, "condTimeAfterSunset", SceneMemberValueType.TIME_AFTER_SUNSET, 0, R.string.after_sunset, 0, R.drawable.weather_sunset, false, true, SceneMemberFilter.POSITION),
    TIME_WEEKLY(15, "timeWeekly", SceneMemberValueType.TIME_WEEKLY, R.string.at_time_weekly, 0, R.drawable.calendar, 0, true, false, SceneMemberFilter.ALL),
    TIME_YEARLY(17, "timeYearly", SceneMemberValueType.TIME_YEARLY, R.string.at_time_yearly, 0, R.drawable.calendar, 0, true, false, SceneMemberFilter.ALL),
    ZONE_ALARM(62, "zoneAlarm", SceneMemberValueType.ZONE_NUMBER, R.string.when_zone_alarm, R.string.while_zone_alarm, R.drawable.bell_ring, R.drawable.bell_ring, true, true, SceneMemberFilter.ZONE),
    ZONE_BATT_LO(6, "zoneLowBattery", SceneMemberValueType.ZONE_NUMBER, R.string.when_zone_lo_batt, R.string.while_zone_lo_batt, R.drawable.battery_alert_variant_outline, R.drawable.battery_alert_variant_outline, true, true, SceneMemberFilter.ZONE),
    ZONE_INACT_ELAPSED_TIME(4, "zoneInactive", SceneMemberValueType.ZONE_INACTIVE, R.string.when_zone_inactive_too_long, R.string.while_zone_inactive_too_long, R.drawable.history, R.drawable.history, true, true, SceneMemberFilter.ZONE),
    ZONE_OPEN(2, "zoneOpen", SceneMemberValueType.ZONE_OPEN_CLOSE,  R.string.when_zone_open, R.string.while_zone_open, R.drawable.door_open, R.drawable.door_open, true, true, SceneMemberFilter.ZONE_OPEN_CLOSE),
    ZONE_CLOSE(3, "zoneClose", SceneMemberValueType.ZONE_OPEN_CLOSE, R.string.when_zone_close, R.string.while_zone_closed, R.drawable.door_closed, R.drawable.door_closed, true, true, SceneMemberFilter.ZONE_OPEN_CLOSE),
    ZONE_MOTION(67, "zonePirMotion", SceneMemberValueType.ZONE_MOTION, R.string.when_zone_motion, 0, R.drawable.motion, 0, true, false, SceneMemberFilter.ZONE_MOTION),
    ZONE_SUPER_FAIL(5, "zoneSupervisory", SceneMemberValueType.ZONE_NUMBER, R.string.when_zone_super_fail, R.string.while_zone_super_fail, R.drawable.alert, R.drawable.alert, true, true, SceneMemberFilter.ZONE),
    ZONE_TAMPER(7, "zoneTampered", SceneMemberValueType.ZONE_NUMBER, R.string.when_zone_tamper, R.string.while_zone_tamper, R.drawable.alert, R.drawable.alert, true, true, SceneMemberFilter.ZONE),
    ZONE_TEMP_LO(8, "zoneTemperatureBelow", SceneMemberValueType.ZONE_TEMP, R.string.when_zone_lo_temp, R.string.while_zone_lo_temp, R.drawable.thermometer_low, R.drawable.thermometer_low, true, true, SceneMemberFilter.ZONE_TEMP),
    ZONE_TEMP_HI(9, "zoneTemperatureAbove", SceneMemberValueType.ZONE_TEMP, R.string.when_zone_hi_temp, R.string.while_zone_hi_temp, R.drawable.thermometer_high, R.drawable.thermometer_high, true, true, SceneMemberFilter.ZONE_TEMP),
    ZW_BARRIER_OPEN(41, "zwGarageOpen", SceneMemberValueType.ZW_NODE_ID, R.string.when_zwave_barrier_open, R.string.while_zwave_barrier_open, R.drawable.garage_open, R.drawable.garage_open, true, true, SceneMemberFilter.BARRIER),
    ZW_BARRIER_CLOSE(42, "zwGarageClose", SceneMemberValueType.ZW_NODE_ID, R.string.when_zwave_barrier_close, R.string.while_zwave_barrier_close, R.drawable.garage_closed, R.drawable.garage_closed, true, true, SceneMemberFilter.BARRIER),
    ZW_BATT_LO(49, "zwLowBattery", SceneMemberValueType.ZW_BATT_LO, R.string.when_zwave_lo_batt, R.string.while_zwave_lo_batt, R.drawable.battery_alert_variant_outline, R.drawable.battery_alert_variant_outline, true, true, SceneMemberFilter.BATTERY),
    /**
     * This row and ZW_HUMID_HI pass isCondition false and a 0 condition icon, yet still give a
     * nonzero condition string id. A nonzero getCondStringId therefore does not by itself show
     * that the condition form is allowed.
     */
    ZW_HUMID_LO(53, "zwHumidityBelow", SceneMemberValueType.ZW_HUMID, R.string.when_zwave_lo_humid, R.string.while_zwave_lo_humid, R.drawable.water_percent, 0, true, false, SceneMemberFilter.SENSOR),
    ZW_HUMID_HI(54, "zwHumidityAbove", SceneMemberValueType.ZW_HUMID, R.string.when_zwave_hi_humid, R.string.while_zwave_lo_humid, R.drawable.water_percent, 0, true, false, SceneMemberFilter.SENSOR),
    ZW_LOCK_LOCK(39, "zwLock", SceneMemberValueType.ZW_LOCK, R.string.when_zwave_lock_locks, R.string.while_zwave_lock_locks, R.drawable.lock_locked, R.drawable.lock_locked, true, true, SceneMemberFilter.LOCK),
    ZW_LOCK_UNLOCK(40, "zwUnlock", SceneMemberValueType.ZW_LOCK, R.string.when_zwave_lock_unlocks, R.string.while_zwave_lock_unlocks, R.drawable.lock_unlocked, R.drawable.lock_unlocked, true, true, SceneMemberFilter.LOCK),
    ZW_OUT_OF_RANGE(57, "zwOutOfRange", SceneMemberValueType.ZW_NODE_ID, R.string.when_zwave_out_of_range, R.string.while_zwave_out_of_range, R.drawable.network_strength_1, R.drawable.network_strength_1, true, true, SceneMemberFilter.ZWAVE_ALL),
    ZW_SWITCH_LEVEL_ABOVE(65, "zwSwitchLevelAbove", SceneMemberValueType.ZW_SW_LVL, R.string.when_zwave_dimmer_brightness_above, R.string.while_zwave_dimmer_brightness_above, R.drawable.light_on, R.drawable.light_on, true, true, SceneMemberFilter.DIMMER),
    ZW_SWITCH_LEVEL_ABOVE_TIMED(66, "zwSwitchLevelAboveTimed", SceneMemberValueType.ZW_SW_LVL_TIMED, R.string.when_zwave_dimmer_brightness_above_delay, R.string.while_zwave_dimmer_brightness_above_delay, R.drawable.light_on, R.drawable.light_on, true, true, SceneMemberFilter.DIMMER),
    ZW_SWITCH_LEVEL_BELOW(64, "zwSwitchLevelBelow", SceneMemberValueType.ZW_SW_LVL, R.string.when_zwave_dimmer_brightness_below, R.string.while_zwave_dimmer_brightness_below, R.drawable.light_off, R.drawable.light_off, true, true, SceneMemberFilter.DIMMER),
    /**
     * Byte code 47 is also given to ZW_SWITCH_OFF_TIMED, and getFromValue(47) returns this
     * constant.
     */
    ZW_SWITCH_LEVEL_BELOW_TIMED(47, "zwSwitchLevelBelowTimed", SceneMemberValueType.ZW_SW_LVL_TIMED, R.string.when_zwave_dimmer_brightness_below_delay, R.string.while_zwave_dimmer_brightness_below_delay, R.drawable.light_off, R.drawable.light_off, true, true, SceneMemberFilter.DIMMER),
    ZW_SWITCH_OFF(43, "zwOff", SceneMemberValueType.ZW_NODE_ID, R.string.when_zwave_switch_off, R.string.while_zwave_switch_off, R.drawable.light_off, R.drawable.light_off, true, true, SceneMemberFilter.SWITCH),
    /**
     * Shares byte code 47 with ZW_SWITCH_LEVEL_BELOW_TIMED but has its own string key. The int
     * lookup never yields this constant, so it comes back only through getFromValue(String).
     */
    ZW_SWITCH_OFF_TIMED(47, "zwSwitchLevelBelowTimed_fake", SceneMemberValueType.ZW_SW_ON_OFF_TIMED, R.string.when_zwave_switch_off_delay, R.string.while_zwave_switch_off_delay, R.drawable.light_off, R.drawable.light_off, true, true, SceneMemberFilter.SWITCH),
    ZW_SWITCH_ON(44, "zwOn", SceneMemberValueType.ZW_NODE_ID, R.string.when_zwave_switch_on, R.string.while_zwave_switch_on, R.drawable.light_on, R.drawable.light_on, true, true, SceneMemberFilter.SWITCH),
    /**
     * Shares byte code 66 with ZW_SWITCH_LEVEL_ABOVE_TIMED, which getFromValue(66) returns. As
     * with ZW_SWITCH_OFF_TIMED, only the string key leads back here.
     */
    ZW_SWITCH_ON_TIMED(66, "zwSwitchLevelAboveTimed_fake", SceneMemberValueType.ZW_SW_ON_OFF_TIMED, R.string.when_zwave_switch_on_delay, R.string.while_zwave_switch_on_delay, R.drawable.light_on, R.drawable.light_on, true, true, SceneMemberFilter.SWITCH),
    ZW_SWITCH_TOGGLE(45, "zwOnOrOff", SceneMemberValueType.ZW_NODE_ID, R.string.when_zwave_switch_changes, 0, R.drawable.light_on, 0, true, false, SceneMemberFilter.SWITCH),
    ZW_TEMP_LO(50, "zwTemperatureBelow", SceneMemberValueType.ZW_TEMP, R.string.when_zwave_lo_temp, R.string.while_zwave_lo_temp, R.drawable.thermometer_low, R.drawable.thermometer_low, true, true, SceneMemberFilter.SENSOR),
    ZW_TEMP_HI(51, "zwTemperatureAbove", SceneMemberValueType.ZW_TEMP, R.string.when_zwave_hi_temp, R.string.while_zwave_hi_temp, R.drawable.thermometer_high, R.drawable.thermometer_high, true, true, SceneMemberFilter.SENSOR);


    /**
     * Inverts getByteCode through an explicit switch rather than a scan of values(), so a newly
     * added constant needs its own case or it decodes to null. Codes with no case, such as 0, 46
     * or 73, reach default and return null. Codes 47 and 66 each return the level-timed constant,
     * never the switch on or off timed constant that shares the code.
     */
    public static SceneTrigger getFromValue(int value) {
        switch (value) {
            case 1: return ALARM;
            case 2: return ZONE_OPEN;
            case 3: return ZONE_CLOSE;
            case 4: return ZONE_INACT_ELAPSED_TIME;
            case 5: return ZONE_SUPER_FAIL;
            case 6: return ZONE_BATT_LO;
            case 7: return ZONE_TAMPER;
            case 8: return ZONE_TEMP_LO;
            case 9: return ZONE_TEMP_HI;
            case 14: return TIME_DAILY;
            case 15: return TIME_WEEKLY;
            case 16: return TIME_MONTHLY;
            case 17: return TIME_YEARLY;
            case 18: return TIME_SUNRISE;
            case 19: return TIME_SUNSET;
            case 26: return KEYFOB;
            case 28: return ACCESS_CODE;
            case 39: return ZW_LOCK_LOCK;
            case 40: return ZW_LOCK_UNLOCK;
            case 41: return ZW_BARRIER_OPEN;
            case 42: return ZW_BARRIER_CLOSE;
            case 43: return ZW_SWITCH_OFF;
            case 44: return ZW_SWITCH_ON;
            case 45: return ZW_SWITCH_TOGGLE;
            case 47: return ZW_SWITCH_LEVEL_BELOW_TIMED;
            case 49: return ZW_BATT_LO;
            case 50: return ZW_TEMP_LO;
            case 51: return ZW_TEMP_HI;
            case 53: return ZW_HUMID_LO;
            case 54: return ZW_HUMID_HI;
            case 57: return ZW_OUT_OF_RANGE;
            case 58: return SYS_LO_BATT;
            case 59: return SYS_AC_FAIL;
            case 60: return SYS_COMM_FAIL;
            case 61: return SYS_ARM_LVL;
            case 62: return ZONE_ALARM;
            case 64: return ZW_SWITCH_LEVEL_BELOW;
            case 65: return ZW_SWITCH_LEVEL_ABOVE;
            case 66: return ZW_SWITCH_LEVEL_ABOVE_TIMED;
            case 67: return ZONE_MOTION;
            case 68: return TIME_FRAME;
            case 69: return TIME_BEFORE_SUNRISE;
            case 70: return TIME_AFTER_SUNRISE;
            case 71: return TIME_BEFORE_SUNSET;
            case 72: return TIME_AFTER_SUNSET;
            case 74: return TIME_BEFORE;
            case 75: return TIME_AFTER;
            case 76: return SYS_ENTRY_DELAY;
            case 77: return SYS_CELL_FAIL;
            case 78: return SYS_ETH_FAIL;
            case 79: return SYS_WIFI_FAIL;
            case 80: return SYS_TAMPER;
            case 81: return SYS_TROUBLE_SET;
            case 82: return SYS_TROUBLE_CLEAR;
            // Unknown codes leave the switch here and fall to the null return below, so callers
            // must check for null.
            default: break;
        }
        return null;
    }

    /**
     * Inverts getJsonString and has a case for every constant, including the two keys ending in
     * _fake. Matching is exact and case-sensitive, so "ZoneOpen" or "zoneOpen " with a trailing
     * space returns null.
     */
    public static SceneTrigger getFromValue(String jsonString) {
        // TextUtils.isEmpty is true for null as well as for "". Returning early keeps a null key
        // out of the string switch, which would otherwise throw NullPointerException.
        if (TextUtils.isEmpty(jsonString)) return null;
        switch (jsonString) {
            case "alarm": return ALARM;
            case "zoneOpen": return ZONE_OPEN;
            case "zoneClose": return ZONE_CLOSE;
            case "zoneInactive": return ZONE_INACT_ELAPSED_TIME;
            case "zoneSupervisory": return ZONE_SUPER_FAIL;
            case "zoneLowBattery": return ZONE_BATT_LO;
            case "zoneTampered": return ZONE_TAMPER;
            case "zoneTemperatureBelow": return ZONE_TEMP_LO;
            case "zoneTemperatureAbove": return ZONE_TEMP_HI;
            case "timeDaily": return TIME_DAILY;
            case "timeWeekly": return TIME_WEEKLY;
            case "timeMonthly": return TIME_MONTHLY;
            case "timeYearly": return TIME_YEARLY;
            case "timeSunrise": return TIME_SUNRISE;
            case "timeSunset": return TIME_SUNSET;
            case "keyfob": return KEYFOB;
            case "accessCode": return ACCESS_CODE;
            case "zwLock": return ZW_LOCK_LOCK;
            case "zwUnlock": return ZW_LOCK_UNLOCK;
            case "zwGarageOpen": return ZW_BARRIER_OPEN;
            case "zwGarageClose": return ZW_BARRIER_CLOSE;
            case "zwOff": return ZW_SWITCH_OFF;
            case "zwOn": return ZW_SWITCH_ON;
            case "zwOnOrOff": return ZW_SWITCH_TOGGLE;
            case "zwSwitchLevelBelowTimed": return ZW_SWITCH_LEVEL_BELOW_TIMED;
            case "zwLowBattery": return ZW_BATT_LO;
            case "zwTemperatureBelow": return ZW_TEMP_LO;
            case "zwTemperatureAbove": return ZW_TEMP_HI;
            case "zwHumidityBelow": return ZW_HUMID_LO;
            case "zwHumidityAbove": return ZW_HUMID_HI;
            case "zwOutOfRange": return ZW_OUT_OF_RANGE;
            case "sysLowBattery": return SYS_LO_BATT;
            case "sysAcFail": return SYS_AC_FAIL;
            case "sysCommFail": return SYS_COMM_FAIL;
            case "sysArmingLevel": return SYS_ARM_LVL;
            case "zoneAlarm": return ZONE_ALARM;
            case "zwSwitchLevelBelow": return ZW_SWITCH_LEVEL_BELOW;
            case "zwSwitchLevelAbove": return ZW_SWITCH_LEVEL_ABOVE;
            case "zwSwitchLevelAboveTimed": return ZW_SWITCH_LEVEL_ABOVE_TIMED;
            case "zonePirMotion": return ZONE_MOTION;
            case "condTimeFrame": return TIME_FRAME;
            case "condTimeBeforeSunrise": return TIME_BEFORE_SUNRISE;
            case "condTimeAfterSunrise": return TIME_AFTER_SUNRISE;
            case "condTimeBeforeSunset": return TIME_BEFORE_SUNSET;
            case "condTimeAfterSunset": return TIME_AFTER_SUNSET;
            case "condTimeBefore": return TIME_BEFORE;
            case "condTimeAfter": return TIME_AFTER;
            case "sysEntryDelay": return SYS_ENTRY_DELAY;
            case "sysCellularFail": return SYS_CELL_FAIL;
            case "sysEthernetFail": return SYS_ETH_FAIL;
            case "sysWifiFail": return SYS_WIFI_FAIL;
            case "sysTamper": return SYS_TAMPER;
            case "sysTroubleMaskSet": return SYS_TROUBLE_SET;
            case "sysTroubleMaskClear": return SYS_TROUBLE_CLEAR;
            // These two keys are the only way back to ZW_SWITCH_OFF_TIMED and ZW_SWITCH_ON_TIMED,
            // because the int lookup gives their byte codes 47 and 66 to the level-timed
            // constants.
            case "zwSwitchLevelBelowTimed_fake": return ZW_SWITCH_OFF_TIMED;
            case "zwSwitchLevelAboveTimed_fake": return ZW_SWITCH_ON_TIMED;
            default: break;
        }
        return null;
    }

    /**
     * Category returned by getMemberFilter, and many constants share one. For example, SYS_AC_FAIL
     * and TIME_DAILY both use ALL, while ZONE_OPEN and ZONE_CLOSE share ZONE_OPEN_CLOSE.
     */
    private final SceneMemberFilter mEnumFilter;
    /**
     * mStringId and mIconId hold the trigger form's text and icon, and mCondStringId and
     * mCondIconId hold the condition form's; a value of 0 means none is given.
     */
    private final int mIconId;
    private final int mStringId;
    private final int mCondStringId;
    private final int mCondIconId;

    /**
     * Key matched by getFromValue(String). It is distinct for every constant, unlike mByteCode, so
     * it is the one field that identifies a constant on its own.
     */
    private final String mJsonString;

    /**
     * Kind of value the constant carries; null for most system status constants, such as
     * SYS_AC_FAIL.
     */
    private final SceneMemberValueType mValueType;

    /**
     * Code matched by getFromValue(int). It is not unique: 47 and 66 each appear on two constants.
     */
    private final int mByteCode;

    /**
     * mIsTrigger and mIsCondition say which forms a constant allows. ALARM allows both, TIME_DAILY
     * only the trigger form and TIME_FRAME only the condition form.
     */
    private final boolean mIsTrigger;
    private final boolean mIsCondition;


    /**
     * Stores each argument unchanged. The parameter order must match every row above, and because
     * the four resource ids are plain ints, swapping two of them still compiles but shows the
     * wrong text or icon.
     */
    SceneTrigger(int byteCode, String jsonString, SceneMemberValueType valueType, int stringId, int condStringId, int iconId, int condIconId, boolean isTrigger, boolean isCondition, SceneMemberFilter enumFilter) {
        this.mByteCode = byteCode;
        this.mIsCondition = isCondition;
        this.mIsTrigger = isTrigger;
        this.mJsonString = jsonString;
        this.mValueType = valueType;
        this.mStringId = stringId;
        this.mCondStringId = condStringId;
        this.mIconId = iconId;
        this.mCondIconId = condIconId;
        this.mEnumFilter = enumFilter;
    }

    /**
     * Numeric code for the constant. getFromValue(getByteCode()) returns a different constant for
     * ZW_SWITCH_OFF_TIMED and ZW_SWITCH_ON_TIMED, so a constant encoded this way can come back as
     * another one.
     */
    @Override
    public int getByteCode() {
        return mByteCode;
    }

    /**
     * Condition icon resource. It is 0 for every constant whose isCondition is false, such as
     * KEYFOB or ZW_HUMID_LO.
     */
    @Override
    public int getCondIconId() {
        return mCondIconId;
    }

    /**
     * Condition text resource, e.g. while_alarm for ALARM. It is 0 for most trigger-only
     * constants, such as TIME_DAILY, but ZW_HUMID_LO and ZW_HUMID_HI return a nonzero id even
     * though their isCondition is false.
     */
    @Override
    public int getCondStringId() {
        return mCondStringId;
    }

    /**
     * Trigger icon resource. It is 0 for the seven condition-only time constants, such as
     * TIME_BEFORE.
     */
    @Override
    public int getIconId() {
        return mIconId;
    }

    /**
     * Round-trips through getFromValue(String) for every constant, unlike getByteCode with the int
     * lookup.
     */
    @Override
    public String getJsonString() {
        return mJsonString;
    }

    /**
     * Category this constant was declared with, shared with other constants of the same group.
     */
    @Override
    public SceneMemberFilter getMemberFilter() {
        return mEnumFilter;
    }

    /**
     * May return null, for the system status constants declared without a value type, such as
     * SYS_TAMPER.
     */
    @Override
    public SceneMemberValueType getSceneMemberValueType() {
        return mValueType;
    }

    /**
     * Trigger text resource, e.g. when_alarm for ALARM. It is 0 whenever isTrigger is false.
     */
    @Override
    public int getStringId() {
        return mStringId;
    }

    /**
     * False for ACCESS_CODE, KEYFOB, TIME_DAILY, TIME_WEEKLY, TIME_MONTHLY, TIME_YEARLY,
     * ZONE_MOTION, ZW_HUMID_LO, ZW_HUMID_HI and ZW_SWITCH_TOGGLE, and true for every other
     * constant.
     */
    public boolean isCondition() {
        return this.mIsCondition;
    }

    /**
     * False only for TIME_BEFORE, TIME_AFTER, TIME_FRAME and the four before or after sunrise and
     * sunset constants. Each of these is therefore condition-only, since its isCondition is true.
     */
    public boolean isTrigger() {
        return this.mIsTrigger;
    }
}
