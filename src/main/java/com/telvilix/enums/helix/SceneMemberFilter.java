package com.telvilix.enums.helix;

/**
 * What a scene action or trigger applies to. The pickers offer a member only when the panel has
 * something matching its filter; ALL members are always offered.
 */
public enum SceneMemberFilter {
    ALL,
    AUDIO,
    BARRIER,
    BATTERY,
    DIMMER,
    FOB,
    HELIPAD,
    HELITOUCH,
    LOCK,
    PINGER,
    PINPAD,
    POSITION,
    SCENE,
    SECURITY,
    SENSOR,
    SOUND,
    SWITCH,
    T_STAT,
    T_STAT_SETBACK,
    VIDEO,
    VOICE,
    ZONE,
    ZONE_MOTION,
    ZONE_OPEN_CLOSE,
    ZONE_TEMP,
    ZWAVE_ALL
}
