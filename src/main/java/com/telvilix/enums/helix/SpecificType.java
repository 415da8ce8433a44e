/*
 * Converts between device specific-type constants and their two external forms: a four-hex-digit
 * integer code and a camel-case JSON string. Each constant stores both values in its constructor,
 * and the two getters expose them through the Mapable interface. The two static getFromValue
 * overloads run the mapping backwards with switch statements. Neither lookup returns null; any
 * unmatched input resolves to NOT_USED. No state changes after class initialization, so calls can
 * be made in any order. Adding a type means adding the constant, a case in the integer switch and
 * a case in the string switch, all with matching values.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

/**
 * Constants are grouped by category in declaration order, not sorted by code, so ordinal() and
 * values() indexing bear no relation to getByteCode(); look constants up through getFromValue
 * instead. Enum.valueOf also cannot resolve the JSON strings, because those are camel-case while
 * the constant names are upper-case with underscores. For example, valueOf("doorLock") throws
 * IllegalArgumentException, where getFromValue("doorLock") returns DOORLOCK.
 */
public enum SpecificType implements Mapable {
    /**
     * Both lookups also return this constant for any unrecognised code, a null or empty string, or
     * an unknown string. A caller that receives it therefore cannot tell whether the input was
     * literally 0x0000 or "notUsed" or simply not matched.
     */
    NOT_USED(0x0000, "notUsed"),

    // Generic Device Specific Types
    GENERAL_APPLIANCE(0x0601, "generalAppliance"),
    KITCHEN_APPLIANCE(0x0602, "kitchenAppliance"),
    LAUNDRY_APPLIANCE(0x0603, "laundryAppliance"),

    DOORBELL(0x0302, "doorbell"),
    SATELLITE_RECEIVER(0x0304, "satelliteReceiver"),
    SATELLITE_RECEIVER_V2(0x0311, "satelliteReceiverV2"),
    SIMPLE_DISPLAY(0x0401, "simpleDisplay"),

    DOORLOCK(0x4001, "doorLock"),
    ADVANCED_DOORLOCK(0x4002, "advancedDoorLock"),
    SECURE_DOOR(0x4005, "secureDoor"),
    SECURE_GATE(0x4006, "secureGate"),
    /**
     * The serialized string is stored apart from the constant name, so the string lookup matches
     * only "secureBarrierAddon", and renaming this constant leaves the JSON form unchanged.
     */
    SECURE_BARRIER_ADDDON(0x4007, "secureBarrierAddon"),
    SECURE_BARRIER_OPEN_ONLY(0x4008, "secureBarrierOpenOnly"),
    SECURE_KEYPAD(0x400B, "secureKeypad"),
    /**
     * Declared after SECURE_KEYPAD (0x400B) although its code is 0x4003; getFromValue(0x4003)
     * still returns this constant because the integer switch matches on value, not on declaration
     * position.
     */
    SECURE_KEYPAD_DOORLOCK(0x4003, "secureKeypadDoorLock"),
    SECURE_KEYPAD_DOORLOCK_DEADBOLT(0x4004, "secureKeypadDoorLockDeadbolt"),
    SECURE_LOCKBOX(0x400A, "secureLockbox"),

    PORTABLE_REMOTE_CONTROLLER(0x0101, "portableRemoteController"),
    PORTABLE_SCENE_CONTROLLER(0x0102, "portableSceneController"),
    PORTABLE_INSTALLER_TOOL(0x0103, "portableInstallerTool"),
    REMOTE_CONTROL_AV(0x0104, "remoteControlAv"),
    REMOTE_CONTROL_SIMPLE(0x0106, "remoteControlSimple"),

    /**
     * The JSON string is abbreviated relative to the constant name, so strings cannot be derived
     * from names by case conversion; getFromValue("advancedEnergyControl") returns NOT_USED, while
     * "advEnergyControl" returns this constant.
     */
    ADVANCED_ENERGY_CONTROL(0x3102, "advEnergyControl"),
    SIMPLE_METER(0x3101, "simpleMeter"),
    WHOLE_HOME_METER_SIMPLE(0x3103, "wholeHomeMeterSimple"),

    SECURE_EXTENDER(0x0501, "secureExtender"),
    REPEATER_SLAVE(0x0F01, "repeaterSlave"),
    VIRTUAL_NODE(0x0F02, "virtualNode"),
    ZONED_SECURITY_PANEL(0x1701, "zonedSecurityPanel"),
    ENERGY_PRODUCTION(0x5001, "energyProduction"),

    // Sensors
    ADV_ZENSOR_NET_ALARM_SENSOR(0xA105, "advZensorNetAlarmSensor"),
    ADV_ZENSOR_NET_SMOKE_SENSOR(0xA10A, "advZensorNetSmokeSensor"),
    ALARM_SENSOR(0xA10B, "alarmSensor"),
    BASIC_ROUTING_ALARM_SENSOR(0xA101, "basicRoutingAlarmSensor"),
    BASIC_ROUTING_SMOKE_SENSOR(0xA106, "basicRoutingSmokeSensor"),
    BASIC_ZENSOR_NET_ALARM_SENSOR(0xA103, "basicZensorNetAlarmSensor"),
    BASIC_ZENSOR_NET_SMOKE_SENSOR(0xA108, "basicZensorNetSmokeSensor"),
    ROUTING_ALARM_SENSOR(0xA102, "routingAlarmSensor"),
    ROUTING_SMOKE_SENSOR(0xA107, "routingSmokeSensor"),
    ZENSOR_NET_ALARM_SENSOR(0xA104, "zensorNetAlarmSensor"),
    ZENSOR_NET_SMOKE_SENSOR(0xA109, "zensorNetSmokeSensor"),

    ROUTING_SENSOR_BINARY(0x2001, "routingSensorBinary"),
    ROUTING_SENSOR_MULTILEVEL(0x2101, "routingSensorMultilevel"),
    CHIMNEY_FAN(0x2102, "chimneyFan"),
    NOTIFICATION_SENSOR(0x0701, "notificationSensor"),

    // Generic Device Specific Types
    GATEWAY(0x0207, "gateway"),
    PC_CONTROLLER(0x0201, "pcController"),
    SCENE_CONTROLLER(0x0202, "sceneController"),
    SETTOP_BOX(0x0204, "setTopBox"),
    STATIC_INSTALLER_TOOL(0x0203, "staticInstallerTool"),
    SUBSYSTEM_CONTROLLER(0x0205, "subSystemController"),
    TV(0x0206, "tv"),

    COLOR_TUNABLE_BINARY(0x1002, "colorTunableBinary"),
    IRRIGATION_CONTROLLER(0x1007, "irrigationController"),
    POWER_STRIP(0x1004, "powerStrip"),
    POWER_SWITCH_BINARY(0x1001, "powerSwitchBinary"),
    SCENE_SWITCH_BINARY(0x1003, "sceneSwitchBinary"),
    SIREN(0x1005, "siren"),
    VALVE_OPEN_CLOSE(0x1006, "valveOpenClose"),

    CLASS_A_MOTOR_CONTROL(0x1105, "classAMotorControl"),
    CLASS_B_MOTOR_CONTROL(0x1106, "classBMotorControl"),
    CLASS_C_MOTOR_CONTROL(0x1107, "classCMotorControl"),
    COLOR_TUNABLE_MULTILEVEL(0x1102, "colorTunableMultilevel"),
    FAN_SWITCH(0x1108, "fanSwitch"),
    MOTOR_MULTIPOSITION(0x1103, "motorMultiposition"),
    POWER_SWITCH_MULTILEVEL(0x1101, "powerSwitchMultilevel"),
    SCENE_SWITCH_MULTILEVEL(0x1104, "sceneSwitchMultilevel"),

    SWITCH_REMOTE_BINARY(0x1201, "switchRemoteBinary"),
    SWITCH_REMOTE_MULTILEVEL(0x1202, "switchRemoteMultilevel"),
    SWITCH_REMOTE_TOGGLE_BINARY(0x1203, "switchRemoteToggleBinary"),
    SWITCH_REMOTE_TOGGLE_MULTILEVEL(0x1204, "switchRemoteToggleMultilevel"),

    SWITCH_TOGGLE_BINARY(0x1301, "switchToggleBinary"),
    SWITCH_TOGGLE_MULTILEVEL(0x1302, "switchToggleMultilevel"),

    SETBACK_SCHEDULE_THERMOSTAT(0x0803, "setbackScheduleThermostat"),
    SETBACK_THERMOSTAT(0x0805, "setbackThermostat"),
    SETPOINT_THERMOSTAT(0x0804, "setpointThermostat"),
    THERMOSTAT_GENERAL(0x0802, "thermostatGeneral"),
    THERMOSTAT_GENERAL_V2(0x0806, "thermostatGeneralV2"),
    THERMOSTAT_HEATING(0x0801, "thermostatHeating"),

    RESIDENTIAL_HRV(0x1601, "residentialHrv"),
    BASIC_WALL_CONTROLLER(0x1801, "basicWallController"),
    SIMPLE_WINDOW_COVERING(0x0901, "simpleWindowCovering"),

    ZIP_ADV_NODE(0x1502, "zipAdvNode"),
    /**
     * The semicolon ends the constant list; a new constant goes before it and needs matching cases
     * in both getFromValue switches, otherwise its code and string resolve to NOT_USED instead of
     * the new constant.
     */
    ZIP_TUN_NODE(0x1501, "zipTunNode");

    // Fields
    private int mByteCode;
    /**
     * Matched exactly and case-sensitively by the String overload of getFromValue, so changing a
     * value here also requires changing its case label there.
     */
    private String mJsonString;

    // Constructor
    SpecificType(int byteCode, String jsonString) {
        // Runs once per constant during class initialization; both fields are private and assigned
        // only here, so each constant keeps the values given in its declaration.
        mByteCode = byteCode;
        mJsonString = jsonString;
    }

    // Getters
    @Override
    public int getByteCode() {
        // getFromValue(c.getByteCode()) returns c for every constant c, since each declared code
        // has its own case in the integer switch.
        return mByteCode;
    }

    /**
     * getFromValue(c.getJsonString()) returns c for every constant c, because each declared string
     * has a case in the String switch.
     */
    @Override
    public String getJsonString() {
        return mJsonString;
    }

    /**
     * Resolves a numeric code by exact match against the listed cases, returning the constant or
     * NOT_USED. Example: 0x1105 matches its case and returns CLASS_A_MOTOR_CONTROL, while 0x9999
     * or a negative number matches no case and falls to default, giving NOT_USED. The int is
     * compared whole, so a value with extra high bits set, such as 0x11105, does not match 0x1105.
     */
    public static SpecificType getFromValue(int value) {
        // The compiler rejects duplicate case labels, so each code here leads to exactly one
        // constant; the cases follow their own order, which differs from the declaration order in
        // places.
        switch (value) {
            case 0x0000:
            // Placing default beside case 0x0000 at the top does not shadow later cases: Java
            // picks the matching label wherever it sits and only falls back to default when no
            // label matches.
            default:
                // Returning NOT_USED rather than null lets callers call getJsonString or
                // getByteCode on the result without a null check; getByteCode on it gives 0, not
                // the input code.
                return NOT_USED;
            case 0x0601:
                return GENERAL_APPLIANCE;
            case 0x0602:
                return KITCHEN_APPLIANCE;
            case 0x0603:
                return LAUNDRY_APPLIANCE;
            case 0x0302:
                return DOORBELL;
            case 0x0304:
                return SATELLITE_RECEIVER;
            case 0x0311:
                return SATELLITE_RECEIVER_V2;
            case 0x0401:
                return SIMPLE_DISPLAY;
            case 0x4001:
                return DOORLOCK;
            case 0x4002:
                return ADVANCED_DOORLOCK;
            case 0x4003:
                return SECURE_KEYPAD_DOORLOCK;
            case 0x4004:
                return SECURE_KEYPAD_DOORLOCK_DEADBOLT;
            case 0x4005:
                return SECURE_DOOR;
            case 0x4006:
                return SECURE_GATE;
            case 0x4007:
                return SECURE_BARRIER_ADDDON;
            case 0x4008:
                return SECURE_BARRIER_OPEN_ONLY;
            case 0x400A:
                return SECURE_LOCKBOX;
            case 0x400B:
                return SECURE_KEYPAD;
            case 0x0101:
                return PORTABLE_REMOTE_CONTROLLER;
            case 0x0102:
                return PORTABLE_SCENE_CONTROLLER;
            case 0x0103:
                return PORTABLE_INSTALLER_TOOL;
            case 0x0104:
                return REMOTE_CONTROL_AV;
            case 0x0106:
                return REMOTE_CONTROL_SIMPLE;
            case 0x3102:
                return ADVANCED_ENERGY_CONTROL;
            case 0x3101:
                return SIMPLE_METER;
            case 0x3103:
                return WHOLE_HOME_METER_SIMPLE;
            case 0x0501:
                return SECURE_EXTENDER;
            case 0x0F01:
                return REPEATER_SLAVE;
            case 0x0F02:
                return VIRTUAL_NODE;
            case 0x1701:
                return ZONED_SECURITY_PANEL;
            case 0x5001:
                return ENERGY_PRODUCTION;
            case 0xA105:
                return ADV_ZENSOR_NET_ALARM_SENSOR;
            case 0xA10A:
                return ADV_ZENSOR_NET_SMOKE_SENSOR;
            case 0xA10B:
                return ALARM_SENSOR;
            case 0xA101:
                return BASIC_ROUTING_ALARM_SENSOR;
            case 0xA106:
                return BASIC_ROUTING_SMOKE_SENSOR;
            case 0xA103:
                return BASIC_ZENSOR_NET_ALARM_SENSOR;
            case 0xA108:
                return BASIC_ZENSOR_NET_SMOKE_SENSOR;
            case 0xA102:
                return ROUTING_ALARM_SENSOR;
            case 0xA107:
                return ROUTING_SMOKE_SENSOR;
            case 0xA104:
                return ZENSOR_NET_ALARM_SENSOR;
            case 0xA109:
                return ZENSOR_NET_SMOKE_SENSOR;
            case 0x2001:
                return ROUTING_SENSOR_BINARY;
            case 0x2101:
                return ROUTING_SENSOR_MULTILEVEL;
            case 0x2102:
                return CHIMNEY_FAN;
            case 0x0701:
                return NOTIFICATION_SENSOR;
            case 0x0207:
                return GATEWAY;
            case 0x0201:
                return PC_CONTROLLER;
            case 0x0202:
                return SCENE_CONTROLLER;
            case 0x0203:
                return STATIC_INSTALLER_TOOL;
            case 0x0204:
                return SETTOP_BOX;
            case 0x0205:
                return SUBSYSTEM_CONTROLLER;
            case 0x0206:
                return TV;
            case 0x1002:
                return COLOR_TUNABLE_BINARY;
            case 0x1007:
                return IRRIGATION_CONTROLLER;
            case 0x1004:
                return POWER_STRIP;
            case 0x1005:
                return SIREN;
            case 0x1006:
                return VALVE_OPEN_CLOSE;
            case 0x1001:
                return POWER_SWITCH_BINARY;
            case 0x1003:
                return SCENE_SWITCH_BINARY;
            case 0x1105:
                return CLASS_A_MOTOR_CONTROL;
            case 0x1106:
                return CLASS_B_MOTOR_CONTROL;
            case 0x1107:
                return CLASS_C_MOTOR_CONTROL;
            case 0x1102:
                return COLOR_TUNABLE_MULTILEVEL;
            case 0x1108:
                return FAN_SWITCH;
            case 0x1103:
                return MOTOR_MULTIPOSITION;
            case 0x1101:
                return POWER_SWITCH_MULTILEVEL;
            case 0x1104:
                return SCENE_SWITCH_MULTILEVEL;
            case 0x1201:
                return SWITCH_REMOTE_BINARY;
            case 0x1202:
                return SWITCH_REMOTE_MULTILEVEL;
            case 0x1203:
                return SWITCH_REMOTE_TOGGLE_BINARY;
            case 0x1204:
                return SWITCH_REMOTE_TOGGLE_MULTILEVEL;
            case 0x1301:
                return SWITCH_TOGGLE_BINARY;
            case 0x1302:
                return SWITCH_TOGGLE_MULTILEVEL;
            case 0x0803:
                return SETBACK_SCHEDULE_THERMOSTAT;
            case 0x0805:
                return SETBACK_THERMOSTAT;
            case 0x0804:
                return SETPOINT_THERMOSTAT;
            case 0x0802:
                return THERMOSTAT_GENERAL;
            case 0x0806:
                return THERMOSTAT_GENERAL_V2;
            case 0x0801:
                return THERMOSTAT_HEATING;
            case 0x1601:
                return RESIDENTIAL_HRV;
            case 0x1801:
                return BASIC_WALL_CONTROLLER;
            case 0x0901:
                return SIMPLE_WINDOW_COVERING;
            case 0x1502:
                return ZIP_ADV_NODE;
            case 0x1501:
                // Last integer case; a declared constant missing from this list still compiles,
                // and its code resolves to NOT_USED, so new constants need a case added here.
                return ZIP_TUN_NODE;
        }
    }

    /**
     * Resolves a JSON string to its constant by exact match, with no trimming or case folding.
     * Example: "doorLock" returns DOORLOCK, while "DoorLock", "doorlock" or " doorLock" match no
     * case and return NOT_USED.
     */
    public static SpecificType getFromValue(String mString) {
        // The guard is required because a switch on a null String throws NullPointerException;
        // TextUtils.isEmpty is true for both null and "", so either one returns NOT_USED here
        // before reaching the switch.
        if (TextUtils.isEmpty(mString)) {
            // Returning NOT_USED rather than null keeps this overload consistent with the integer
            // one; TemperatureScale's lookups, by contrast, return null.
            return NOT_USED;
        }

        // Java compiles a String switch to a hashCode comparison followed by equals, so matching
        // stays exact without a linear scan over the labels.
        switch (mString) {
            // As in the integer overload, default shares the "notUsed" branch; its position at the
            // top does not prevent later labels from matching.
            default:
            case "notUsed":
                return NOT_USED;
            case "generalAppliance":
                return GENERAL_APPLIANCE;
            case "kitchenAppliance":
                return KITCHEN_APPLIANCE;
            case "laundryAppliance":
                return LAUNDRY_APPLIANCE;
            case "doorbell":
                return DOORBELL;
            case "satelliteReceiver":
                return SATELLITE_RECEIVER;
            case "satelliteReceiverV2":
                return SATELLITE_RECEIVER_V2;
            case "simpleDisplay":
                return SIMPLE_DISPLAY;
            case "doorLock":
                return DOORLOCK;
            case "advancedDoorLock":
                return ADVANCED_DOORLOCK;
            case "secureDoor":
                return SECURE_DOOR;
            case "secureGate":
                return SECURE_GATE;
            case "secureBarrierAddon":
                // The label is "secureBarrierAddon", the value getJsonString returns for
                // SECURE_BARRIER_ADDDON, so that constant round-trips through this lookup.
                return SECURE_BARRIER_ADDDON;
            case "secureBarrierOpenOnly":
                return SECURE_BARRIER_OPEN_ONLY;
            case "secureKeypad":
                return SECURE_KEYPAD;
            case "secureKeypadDoorLock":
                return SECURE_KEYPAD_DOORLOCK;
            case "secureKeypadDoorLockDeadbolt":
                return SECURE_KEYPAD_DOORLOCK_DEADBOLT;
            case "secureLockbox":
                return SECURE_LOCKBOX;
            case "portableRemoteController":
                return PORTABLE_REMOTE_CONTROLLER;
            case "portableSceneController":
                return PORTABLE_SCENE_CONTROLLER;
            case "portableInstallerTool":
                return PORTABLE_INSTALLER_TOOL;
            case "remoteControlAv":
                return REMOTE_CONTROL_AV;
            case "remoteControlSimple":
                return REMOTE_CONTROL_SIMPLE;
            case "advEnergyControl":
                // Matches the abbreviated stored string "advEnergyControl"; the full-word form
                // falls to NOT_USED.
                return ADVANCED_ENERGY_CONTROL;
            case "simpleMeter":
                return SIMPLE_METER;
            case "wholeHomeMeterSimple":
                return WHOLE_HOME_METER_SIMPLE;
            case "secureExtender":
                return SECURE_EXTENDER;
            case "repeaterSlave":
                return REPEATER_SLAVE;
            case "virtualNode":
                return VIRTUAL_NODE;
            case "zonedSecurityPanel":
                return ZONED_SECURITY_PANEL;
            case "energyProduction":
                return ENERGY_PRODUCTION;
            case "advZensorNetAlarmSensor":
                return ADV_ZENSOR_NET_ALARM_SENSOR;
            case "advZensorNetSmokeSensor":
                return ADV_ZENSOR_NET_SMOKE_SENSOR;
            case "alarmSensor":
                return ALARM_SENSOR;
            case "basicRoutingAlarmSensor":
                return BASIC_ROUTING_ALARM_SENSOR;
            case "basicRoutingSmokeSensor":
                return BASIC_ROUTING_SMOKE_SENSOR;
            case "basicZensorNetAlarmSensor":
                return BASIC_ZENSOR_NET_ALARM_SENSOR;
            case "basicZensorNetSmokeSensor":
                return BASIC_ZENSOR_NET_SMOKE_SENSOR;
            case "routingAlarmSensor":
                return ROUTING_ALARM_SENSOR;
            case "routingSmokeSensor":
                return ROUTING_SMOKE_SENSOR;
            case "zensorNetAlarmSensor":
                return ZENSOR_NET_ALARM_SENSOR;
            case "zensorNetSmokeSensor":
                return ZENSOR_NET_SMOKE_SENSOR;
            case "routingSensorBinary":
                return ROUTING_SENSOR_BINARY;
            case "routingSensorMultilevel":
                return ROUTING_SENSOR_MULTILEVEL;
            case "chimneyFan":
                return CHIMNEY_FAN;
            case "notificationSensor":
                return NOTIFICATION_SENSOR;
            case "gateway":
                return GATEWAY;
            case "pcController":
                return PC_CONTROLLER;
            case "sceneController":
                return SCENE_CONTROLLER;
            case "setTopBox":
                return SETTOP_BOX;
            case "staticInstallerTool":
                return STATIC_INSTALLER_TOOL;
            case "subSystemController":
                return SUBSYSTEM_CONTROLLER;
            case "tv":
                return TV;
            case "colorTunableBinary":
                return COLOR_TUNABLE_BINARY;
            case "irrigationController":
                return IRRIGATION_CONTROLLER;
            case "powerStrip":
                return POWER_STRIP;
            case "powerSwitchBinary":
                return POWER_SWITCH_BINARY;
            case "sceneSwitchBinary":
                return SCENE_SWITCH_BINARY;
            case "siren":
                return SIREN;
            case "valveOpenClose":
                return VALVE_OPEN_CLOSE;
            case "classAMotorControl":
                return CLASS_A_MOTOR_CONTROL;
            case "classBMotorControl":
                return CLASS_B_MOTOR_CONTROL;
            case "classCMotorControl":
                return CLASS_C_MOTOR_CONTROL;
            case "colorTunableMultilevel":
                return COLOR_TUNABLE_MULTILEVEL;
            case "fanSwitch":
                return FAN_SWITCH;
            case "motorMultiposition":
                return MOTOR_MULTIPOSITION;
            case "powerSwitchMultilevel":
                return POWER_SWITCH_MULTILEVEL;
            case "sceneSwitchMultilevel":
                return SCENE_SWITCH_MULTILEVEL;
            case "switchRemoteBinary":
                return SWITCH_REMOTE_BINARY;
            case "switchRemoteMultilevel":
                return SWITCH_REMOTE_MULTILEVEL;
            case "switchRemoteToggleBinary":
                return SWITCH_REMOTE_TOGGLE_BINARY;
            case "switchRemoteToggleMultilevel":
                return SWITCH_REMOTE_TOGGLE_MULTILEVEL;
            case "switchToggleBinary":
                return SWITCH_TOGGLE_BINARY;
            case "switchToggleMultilevel":
                return SWITCH_TOGGLE_MULTILEVEL;
            case "setbackScheduleThermostat":
                return SETBACK_SCHEDULE_THERMOSTAT;
            case "setbackThermostat":
                return SETBACK_THERMOSTAT;
            case "setpointThermostat":
                return SETPOINT_THERMOSTAT;
            case "thermostatGeneral":
                return THERMOSTAT_GENERAL;
            case "thermostatGeneralV2":
                return THERMOSTAT_GENERAL_V2;
            case "thermostatHeating":
                return THERMOSTAT_HEATING;
            case "residentialHrv":
                return RESIDENTIAL_HRV;
            case "basicWallController":
                return BASIC_WALL_CONTROLLER;
            case "simpleWindowCovering":
                return SIMPLE_WINDOW_COVERING;
            case "zipAdvNode":
                return ZIP_ADV_NODE;
            case "zipTunNode":
                // Last string case; a declared constant without a label here would have its own
                // getJsonString value resolve to NOT_USED.
                return ZIP_TUN_NODE;
        }
    }
}
