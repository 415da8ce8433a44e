/*
 * Each constant names a kind of scene value and holds the ordered JSON keys that carry its data,
 * which getJsonKeys returns to callers. Scene actions such as SYS_ARM_LEVEL point at one of these
 * constants, so the keys set which fields belong to that action's value.
 */
package com.telvilix.enums.helix;

/**
 * Types of value fields, used to determine the data that is expected by JSON Keys.
 */
public enum SceneMemberValueType {
    ACCESS_CODE(new String[]{"userNumber"}),
    ALARM_TYPE(new String[]{"alarmType"}),
    /**
     * An arming-level value needs four keys: the level itself and three flags.
     */
    ARM_LEVEL(new String[]{"armingLevelValue", "armSilent", "noEntryDelay", "silentProtest"}),
    AUDIO_PATTERN(new String[]{"pattern"}),
    AUDIO_VOLUME(new String[]{"pattern", "volume"}),
    CAMERA_NUMBER(new String[]{"cameraNumber"}),
    KEYFOB(new String[]{"number", "button"}),
    PINGER_NUMBER(new String[]{"pingerFobNumber"}),
    SCENE_NUMBER(new String[]{"sceneId"}),
    SOUND_TYPE(new String[]{"soundType", "sirenType"}),
    SYS_TROUBLE(new String[]{"lowBatt", "acFail", "commFail", "cellFail", "ethernetFail", "wifiFail",
            "tampered", "mask"}),
    /**
     * TIME adds pingerFobNumber in front of hour and minute, while TIME_BEFORE, TIME_AFTER and
     * TIME_DAILY have only hour and minute.
     */
    TIME(new String[]{"pingerFobNumber", "hour", "minute"}),
    TIME_BEFORE(new String[]{"hour", "minute"}),
    TIME_AFTER(new String[]{"hour", "minute"}),
    TIME_DAILY(new String[]{"hour", "minute"}),
    TIME_FRAME(new String[]{"hourStart", "minuteStart", "hourEnd", "minuteEnd"}),
    TIME_INTERVAL(new String[]{"pingerFobNumber", "hourStart", "minuteStart", "hourEnd", "minuteEnd"}),
    TIME_MONTHLY(new String[]{"dayOfMonth", "hour", "minute"}),
    /**
     * All six sunrise and sunset variants share the keys offset, hour and minute, so only the
     * constant shows which event and direction are meant.
     */
    TIME_BEFORE_SUNRISE(new String[]{"offset", "hour", "minute"}),
    TIME_AFTER_SUNRISE(new String[]{"offset", "hour", "minute"}),
    TIME_SUNRISE(new String[]{"offset", "hour", "minute"}),
    TIME_BEFORE_SUNSET(new String[]{"offset", "hour", "minute"}),
    TIME_AFTER_SUNSET(new String[]{"offset", "hour", "minute"}),
    TIME_SUNSET(new String[]{"offset", "hour", "minute"}),
    TIME_WEEKLY(new String[]{"dayOfWeek", "hour", "minute"}),
    TIME_YEARLY(new String[]{"month", "dayOfMonth", "hour", "minute"}),
    /**
     * HELIPAD, KEYFOB and PINPAD share the keys number and button but stay separate constants,
     * while HELITOUCH has only number.
     */
    HELIPAD(new String[]{"number", "button"}),
    HELITOUCH(new String[]{"number"}),
    PINPAD(new String[]{"number", "button"}),
    ZONE_HUMID(new String[]{"zoneNumber", "humidity"}),
    ZONE_NUMBER(new String[]{"zoneNumber"}),
    ZONE_MOTION(new String[]{"zoneNumber"}),
    ZONE_OPEN_CLOSE(new String[]{"zoneNumber"}),
    ZONE_INACTIVE(new String[]{"zoneNumber", "hour", "minute"}),
    ZONE_TEMP(new String[]{"zoneNumber", "temperature"}),
    ZW_ALARM(new String[]{"nodeId", "alarmType", "alarmLevel", "alarmDataParameter"}),
    ZW_BATT_LO(new String[]{"nodeId", "level"}),
    ZW_HUMID(new String[]{"nodeId", "humidity"}),
    ZW_LOCK(new String[]{"nodeId", "manualOperated", "keypadOperated", "remoteOperated", "userCodeIndex"}),
    ZW_LOCK_USERCODE(new String[]{"nodeId", "userCodeIndex"}),
    ZW_NODE_ID(new String[]{"nodeId"}),
    ZW_SCENE_ACTIVATE(new String[]{"nodeId", "activationNumber"}),
    ZW_SW_LVL(new String[]{"nodeId", "level"}),
    ZW_SW_LVL_CHANGE(new String[]{"nodeId", "level"}),
    ZW_SW_LVL_TIMED(new String[]{"nodeId", "level", "hour", "minute"}),
    ZW_SW_ON_OFF_TIMED(new String[]{"nodeId", "level", "hour", "minute"}),
    ZW_SWITCH_MOM(new String[]{"nodeId", "type", "startFromCurrentState"}),
    ZW_TEMP(new String[]{"nodeId", "temperature"}),
    ZW_TSTAT_MODE(new String[]{"nodeId", "mode"}),
    ZW_TSTAT_FAN_MODE(new String[]{"nodeId", "mode"}),
    ZW_TSTAT_RESTORE(new String[]{"restoreId"}),
    ZW_TSTAT_SETBACK(new String[]{"nodeId", "coolOffset", "heatOffset", "coolMinimum", "coolMaximum",
            "heatMinimum", "heatMaximum", "restoreId"});

    /**
     * getJsonKeys returns this array itself rather than a copy, so a caller that writes into it
     * changes the keys that every later caller sees; callers should treat it as read-only.
     */
    private final String[] mJsonKeys;

    SceneMemberValueType(String[] jsonKeys) {
        mJsonKeys = jsonKeys;
    }

    /**
     * @return An array of keys to find the JSON data needed for the action
     */
    public String[] getJsonKeys() {
        return mJsonKeys;
    }

}
