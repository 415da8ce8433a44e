/*
 * Gives each command class a pair of identifiers, a numeric code in the range 0x00 to 0xF0 and a
 * camelCase string, and converts in both directions. Each constant's constructor stores its pair,
 * and the Mapable getters hand it back for encoding. The two static getFromValue overloads decode
 * an incoming int or string back to a constant through hand-written switches, returning null for
 * anything they do not list. The constant list and both switches are kept in step by hand, so all
 * three must change together.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

/**
 * Implementing Mapable makes getByteCode and getJsonString the only accessors for the pair.
 * Constants are declared loosely alphabetically by name, not by code, so ordinal() and the order
 * of values() say nothing about the wire value; for example, APPLICATION_CAPABILITY (0x57) is
 * declared before APPLICATION_STATUS (0x22).
 */
public enum CommandClass implements Mapable {
    APPLICATION_CAPABILITY(0x57, "applicationCapability"),
    APPLICATION_STATUS(0x22, "applicationStatus"),
    ANTITHEFT(0x5D, "antitheft"),
    ASSOCIATION(0x85, "association"),
    ASSOCIATION_COMMAND_CONFIGURATION(0x9B, "associationCommandConfiguration"),
    ASSOCIATION_GROUP_INFO(0x59, "associationGrpInfo"),
    AV_CONTENT_DIRECTORY_MD(0x95, "avContentDirectoryMd"),
    AV_CONTENT_SEARCH_MD(0x97, "avContentSearchMd"),
    AV_RENDERER_STATUS(0x96, "avRendererStatus"),
    AV_TAGGING_MD(0x99, "avTaggingMd"),
    BARRIER_OPERATOR(0x66, "barrierOperator"),
    BASIC(0x20, "basic"),
    BASIC_TARIFF_INFO(0x36, "basicTariffInfo"),
    BASIC_WINDOW_COVERING(0x50, "basicWindowCovering"),
    BATTERY(0x80, "battery"),
    CENTRAL_SCENE(0x5B, "centralScene"),
    CHIMNEY_FAN(0x2A, "chimneyFan"),
    CLIMATE_CONTROL_SCHEDULE(0x46, "climateControlSchedule"),
    CLOCK(0x81, "clock"),
    CONFIGURATION(0x70, "configuration"),
    CONTROLLER_REPLICATION(0x21, "controllerReplication"),
    CRC_16_ENCAP(0x56, "crc16Encap"),
    DCP_CONFIG(0x3A, "dcpConfig"),
    DCP_MONITOR(0x3B, "dcpMonitor"),
    DEVICE_RESET_LOCALLY(0x5A, "deviceResetLocally"),
    DMX(0x65, "dmx"),
    DOORLOCK(0x62, "doorLock"),
    DOORLOCK_LOGGING(0x4C, "doorLockLogging"),
    ENERGY_PRODUCTION(0x90, "energyProduction"),
    ENTRY_CONTROL(0x6F, "entryControl"),
    /**
     * The string here is not what the constant name would suggest. Decoding needs firmwareUpdateMd
     * exactly; getFromValue("firmwareUpdate") falls to the default and returns null.
     */
    FIRMWARE_UPDATE(0x7A, "firmwareUpdateMd"),
    GEOGRAPHIC_LOCATION(0x8C, "geographicLocation"),
    GROUPING_NAME(0x7B, "groupingName"),
    HAIL(0x82, "hail"),
    HRV_CONTROL(0x39, "hrvControl"),
    HRV_STATUS(0x37, "hrvStatus"),
    HUMIDITY_CONTROL_MODE(0x6D, "humidityControlMode"),
    HUMIDITY_CONTROL_OPERATING_STATE(0x6E, "humidityControlOperatingState"),
    HUMIDITY_CONTROL_SETPOINT(0x64, "humidityControlSetpoint"),
    INCLUSION_CONTROLLER(0x74, "inclusionController"),
    INDICATOR(0x87, "indicator"),
    IP_ASSOCIATION(0x5C, "ipAssociation"),
    IP_CONFIGURATION(0x9A, "ipConfiguration"),
    IRRIGATION(0x6B, "irrigation"),
    LANGUAGE(0x89, "language"),
    LOCK(0x76, "lock"),
    MAILBOX(0x69, "mailbox"),
    MANUFACTURER_PROPRIETARY(0x91, "manufacturerProprietary"),
    MANUFACTURER_SPECIFIC(0x72, "manufacturerSpecific"),
    /**
     * MARK (0xEF) and NON_INTEROPERABLE (0xF0) sit far above the other codes, whose highest is
     * 0x9F (SECURITY_2). Any range check a caller places around these codes must reach 0xF0 for
     * these two to decode.
     */
    MARK(0xEF, "mark"),
    METER(0x32, "meter"),
    METER_PULSE(0x35, "meterPulse"),
    METER_TBL_CONFIG(0x3C, "meterTblConfig"),
    METER_TBL_MONITOR(0x3D, "meterTblMonitor"),
    METER_TBL_PUSH(0x3E, "meterTblPush"),
    MTP_WINDOW_COVERING(0x51, "mtpWindowCovering"),
    MULTI_CMD(0x8F, "multiCmd"),
    MULTICHANNEL(0x60, "multiChannel"),
    MULTICHANNEL_ASSOCIATION(0x8E, "multiChannelAssociation"),
    NETWORK_MANAGEMENT_PRIMARY(0x54, "networkManagementPrimary"),
    NETWORK_MANAGEMENT_PROXY(0x52, "networkManagementProxy"),
    NETWORK_MANAGEMENT_BASIC(0x4D, "networkManagementBasic"),
    NETWORK_MANAGEMENT_INCLUSION(0x34, "networkManagementInclusion"),
    NETWORK_MANAGEMENT_INSTALLATION_MAINTENANCE(0x67, "networkManagementInstallationMaintenance"),
    /**
     * NO_OPERATION takes 0x00, so a zero code decodes to a real constant rather than null. A
     * caller therefore cannot treat getFromValue(0) returning null as a sign of an unset value.
     */
    NO_OPERATION(0x00, "noOperation"),
    NODE_NAMING(0x77, "nodeNaming"),
    NON_INTEROPERABLE(0xF0, "nonInteroperable"),
    NOTIFICATION(0x71, "notification"),
    POWER_LEVEL(0x73, "powerLevel"),
    PREPAYMENT(0x3F, "prepayment"),
    PREPAYMENT_ENCAPSULATION(0x41, "prepaymentEncapsulation"),
    PROPRIETARY(0x88, "proprietary"),
    PROTECTION(0x75, "protection"),
    RATE_TBL_CONFIG(0x48, "rateTblConfig"),
    RATE_TBL_MONITOR(0x49, "rateTblMonitor"),
    REMOTE_ASSOCIATION_ACTIVATE(0x7C, "remoteAssociationActivate"),
    REMOTE_ASSOCIATION(0x7D, "remoteAssociation"),
    SCENE_ACTIVATION(0x2B, "sceneActivation"),
    SCENE_ACTUATOR_CONFIG(0x2C, "sceneActuatorConf"),
    SCENE_CONTROLLER_CONFIG(0x2D, "sceneControllerConf"),
    SCHEDULE(0x53, "schedule"),
    SCHEDULE_ENTRY_LOCK(0x4E, "scheduleEntryLock"),
    SCREEN_MD(0x92, "screenMd"),
    SECURITY(0x98, "security"),
    SECURITY_2(0x9F, "security2"),
    SECURITY_PANEL_MODE(0x24, "securityPanelMode"),
    SECURITY_PANEL_ZONE(0x2E, "securityPanelZone"),
    SECURITY_PANEL_ZONE_SENSOR(0x2F, "securityPanelZoneSensor"),
    SENSOR_ALARM(0x9C, "sensorAlarm"),
    SENSOR_BINARY(0x30, "sensorBinary"),
    SENSOR_CONFIGURATION(0x9E, "sensorConfiguration"),
    SENSOR_MULTILEVEL(0x31, "sensorMultilevel"),
    SILENCE_ALARM(0x9D, "silenceAlarm"),
    SIMPLE_AV_CONTROL(0x94, "simpleAvControl"),
    SUPERVISION(0x6C, "supervision"),
    SWITCH_ALL(0x27, "switchAll"),
    SWITCH_BINARY(0x25, "switchBinary"),
    SWITCH_COLOR(0x33, "switchColor"),
    SWITCH_MULTILEVEL(0x26, "switchMultilevel"),
    SWITCH_TOGGLE_BINARY(0x28, "switchToggleBinary"),
    SWITCH_TOGGLE_MULTILEVEL(0x29, "switchToggleMultilevel"),
    TARIFF_CONFIG(0x4A, "tariffConfig"),
    TARIFF_TBL_MONITOR(0x4B, "tariffTblConfig"),
    THERMOSTAT_FAN_MODE(0x44, "thermostatFanMode"),
    THERMOSTAT_FAN_STATE(0x45, "thermostatFanSate"),
    THERMOSTAT_HEATING(0x38, "thermostatHeating"),
    THERMOSTAT_MODE(0x40, "thermostatMode"),
    THERMOSTAT_OPERATING_STATE(0x42, "thermostatOperatingState"),
    THERMOSTAT_SETBACK(0x47, "thermostatSetback"),
    THERMOSTAT_SETPOINT(0x43, "thermostatSetpoint"),
    TIME(0x8A, "time"),
    TIME_PARAMETERS(0x8B, "timeParameters"),
    TRANSPORT_SERVICE(0x55, "transportService"),
    USER_CODE(0x63, "userCode"),
    VERSION(0x86, "version"),
    WAKE_UP(0x84, "wakeUp"),
    WINDOW_COVERING(0x6A, "windowCovering"),
    ZIP(0x23, "zip"),
    ZIP_6_LOW_PAN(0x4F, "zip6lowpan"),
    ZIP_GATEWAY(0x5F, "zipGateway"),
    ZIP_PORTAL(0x61, "zipPortal"),
    ZIP_ND(0x58, "zipNd"),
    ZIP_NAMING(0x68, "zipNaming"),
    /**
     * The semicolon closes the constant list; Java requires the constants before the fields,
     * constructor and methods that follow.
     */
    ZWAVEPLUS_INFO(0x5E, "zwaveplusInfo");

    /**
     * Assigned only by the constructor. getFromValue(int) does not read it but repeats each value
     * as a case label, so changing a code here without changing the matching case makes
     * getByteCode and decoding disagree.
     */
    private int mByteCode;
    /**
     * Assigned only by the constructor and returned by getJsonString. getFromValue(String) repeats
     * each value as a case label, so renaming a string here alone means the value this constant
     * emits no longer decodes back to it.
     */
    private String mJsonString;

    /**
     * Decodes the int exactly as given, with no masking. A code taken from a signed Java byte must
     * be widened with & 0xFF first: (byte)0x98 is -104, which matches no case and yields null,
     * while -104 & 0xFF is 152, that is 0x98, which returns SECURITY. Any value not listed,
     * including negatives and anything above 0xFF, returns null rather than throwing, so callers
     * must handle null.
     */
    public static CommandClass getFromValue(int byteCode) {
        // Case labels are written with four hex digits, but all are at most 0xF0, so 0x0098 and
        // 0x98 are the same int. The switch matches on equality, so the order of the cases has no
        // effect on the result.
        switch (byteCode) {
            case 0x0000: return NO_OPERATION;
            case 0x0020: return BASIC;
            case 0x0021: return CONTROLLER_REPLICATION;
            case 0x0022: return APPLICATION_STATUS;
            case 0x0023: return ZIP;
            case 0x0024: return SECURITY_PANEL_MODE;
            case 0x0025: return SWITCH_BINARY;
            case 0x0026: return SWITCH_MULTILEVEL;
            case 0x0027: return SWITCH_ALL;
            case 0x0028: return SWITCH_TOGGLE_BINARY;
            case 0x0029: return SWITCH_TOGGLE_MULTILEVEL;
            case 0x002A: return CHIMNEY_FAN;
            case 0x002B: return SCENE_ACTIVATION;
            case 0x002C: return SCENE_ACTUATOR_CONFIG;
            case 0x002D: return SCENE_CONTROLLER_CONFIG;
            case 0x002E: return SECURITY_PANEL_ZONE;
            case 0x002F: return SECURITY_PANEL_ZONE_SENSOR;
            case 0x0030: return SENSOR_BINARY;
            case 0x0031: return SENSOR_MULTILEVEL;
            case 0x0032: return METER;
            case 0x0033: return SWITCH_COLOR;
            case 0x0034: return NETWORK_MANAGEMENT_INCLUSION;
            case 0x0035: return METER_PULSE;
            case 0x0036: return BASIC_TARIFF_INFO;
            case 0x0037: return HRV_STATUS;
            case 0x0038: return THERMOSTAT_HEATING;
            case 0x0039: return HRV_CONTROL;
            case 0x003A: return DCP_CONFIG;
            case 0x003B: return DCP_MONITOR;
            case 0x003C: return METER_TBL_CONFIG;
            case 0x003D: return METER_TBL_MONITOR;
            case 0x003E: return METER_TBL_PUSH;
            case 0x003F: return PREPAYMENT;
            case 0x0040: return THERMOSTAT_MODE;
            case 0x0041: return PREPAYMENT_ENCAPSULATION;
            case 0x0042: return THERMOSTAT_OPERATING_STATE;
            case 0x0043: return THERMOSTAT_SETPOINT;
            case 0x0044: return THERMOSTAT_FAN_MODE;
            case 0x0045: return THERMOSTAT_FAN_STATE;
            case 0x0046: return CLIMATE_CONTROL_SCHEDULE;
            case 0x0047: return THERMOSTAT_SETBACK;
            case 0x0048: return RATE_TBL_CONFIG;
            case 0x0049: return RATE_TBL_MONITOR;
            case 0x004A: return TARIFF_CONFIG;
            case 0x004B: return TARIFF_TBL_MONITOR;
            case 0x004C: return DOORLOCK_LOGGING;
            case 0x004D: return NETWORK_MANAGEMENT_BASIC;
            case 0x004E: return SCHEDULE_ENTRY_LOCK;
            case 0x004F: return ZIP_6_LOW_PAN;
            case 0x0050: return BASIC_WINDOW_COVERING;
            case 0x0051: return MTP_WINDOW_COVERING;
            case 0x0052: return NETWORK_MANAGEMENT_PROXY;
            case 0x0053: return SCHEDULE;
            case 0x0054: return NETWORK_MANAGEMENT_PRIMARY;
            case 0x0055: return TRANSPORT_SERVICE;
            case 0x0056: return CRC_16_ENCAP;
            case 0x0057: return APPLICATION_CAPABILITY;
            case 0x0058: return ZIP_ND;
            case 0x0059: return ASSOCIATION_GROUP_INFO;
            case 0x005A: return DEVICE_RESET_LOCALLY;
            case 0x005B: return CENTRAL_SCENE;
            case 0x005C: return IP_ASSOCIATION;
            case 0x005D: return ANTITHEFT;
            case 0x005E: return ZWAVEPLUS_INFO;
            case 0x005F: return ZIP_GATEWAY;
            case 0x0060: return MULTICHANNEL;
            case 0x0061: return ZIP_PORTAL;
            case 0x0062: return DOORLOCK;
            case 0x0063: return USER_CODE;
            case 0x0064: return HUMIDITY_CONTROL_SETPOINT;
            case 0x0065: return DMX;
            case 0x0066: return BARRIER_OPERATOR;
            case 0x0067: return NETWORK_MANAGEMENT_INSTALLATION_MAINTENANCE;
            case 0x0068: return ZIP_NAMING;
            case 0x0069: return MAILBOX;
            case 0x006A: return WINDOW_COVERING;
            case 0x006B: return IRRIGATION;
            case 0x006C: return SUPERVISION;
            case 0x006D: return HUMIDITY_CONTROL_MODE;
            case 0x006E: return HUMIDITY_CONTROL_OPERATING_STATE;
            case 0x006F: return ENTRY_CONTROL;
            case 0x0070: return CONFIGURATION;
            case 0x0071: return NOTIFICATION;
            case 0x0072: return MANUFACTURER_SPECIFIC;
            case 0x0073: return POWER_LEVEL;
            case 0x0074: return INCLUSION_CONTROLLER;
            case 0x0075: return PROTECTION;
            case 0x0076: return LOCK;
            case 0x0077: return NODE_NAMING;
            // There are no cases for 0x78 and 0x79, nor further down for 0x7E, 0x7F, 0x83, 0x8D
            // and 0x93, so those codes decode to null. The same holds for 0x01 to 0x1F below and
            // 0xA0 to 0xEE above.
            case 0x007A: return FIRMWARE_UPDATE;
            case 0x007B: return GROUPING_NAME;
            case 0x007C: return REMOTE_ASSOCIATION_ACTIVATE;
            case 0x007D: return REMOTE_ASSOCIATION;
            case 0x0080: return BATTERY;
            case 0x0081: return CLOCK;
            case 0x0082: return HAIL;
            case 0x0084: return WAKE_UP;
            case 0x0085: return ASSOCIATION;
            case 0x0086: return VERSION;
            case 0x0087: return INDICATOR;
            case 0x0088: return PROPRIETARY;
            case 0x0089: return LANGUAGE;
            case 0x008A: return TIME;
            case 0x008B: return TIME_PARAMETERS;
            case 0x008C: return GEOGRAPHIC_LOCATION;
            case 0x008E: return MULTICHANNEL_ASSOCIATION;
            case 0x008F: return MULTI_CMD;
            case 0x0090: return ENERGY_PRODUCTION;
            case 0x0091: return MANUFACTURER_PROPRIETARY;
            case 0x0092: return SCREEN_MD;
            case 0x0094: return SIMPLE_AV_CONTROL;
            case 0x0095: return AV_CONTENT_DIRECTORY_MD;
            case 0x0096: return AV_RENDERER_STATUS;
            case 0x0097: return AV_CONTENT_SEARCH_MD;
            case 0x0098: return SECURITY;
            case 0x0099: return AV_TAGGING_MD;
            case 0x009A: return IP_CONFIGURATION;
            case 0x009B: return ASSOCIATION_COMMAND_CONFIGURATION;
            case 0x009D: return SILENCE_ALARM;
            case 0x009E: return SENSOR_CONFIGURATION;
            case 0x009F: return SECURITY_2;
            // 0x9C is placed after 0x9F, and 0xF0 before 0xEF. Because case order does not matter,
            // new cases can go anywhere, but a duplicated label stops compilation.
            case 0x009C: return SENSOR_ALARM;
            case 0x00F0: return NON_INTEROPERABLE;
            case 0x00EF: return MARK;
            // Reached for every code without a case; the method signals an unknown code only by
            // this null.
            default: return null;
        }
    }

    /**
     * String counterpart of the int lookup. Matching uses String.equals, so it is exact and
     * case-sensitive: "Basic" or " basic" returns null. A string decodes only if it appears
     * character for character as a case label below.
     */
    public static CommandClass getFromValue(String jsonString) {
        // TextUtils.isEmpty is true for both null and a zero-length string. The early return
        // matters because a switch on a null String throws NullPointerException, so without it
        // getFromValue(null) would throw instead of returning null.
        if (TextUtils.isEmpty(jsonString)) return null;

        // A round trip depends on each label equalling the constructor argument exactly.
        // getFromValue(X.getJsonString()) gives back X only when X's string is listed here and not
        // shared with another case.
        switch (jsonString) {
            case "noOperation": return NO_OPERATION;
            case "basic": return BASIC;
            case "controllerReplication": return CONTROLLER_REPLICATION;
            case "applicationStatus": return APPLICATION_STATUS;
            case "zip": return ZIP;
            case "securityPanelMode": return SECURITY_PANEL_MODE;
            case "switchBinary": return SWITCH_BINARY;
            case "switchMultilevel": return SWITCH_MULTILEVEL;
            case "switchAll": return SWITCH_ALL;
            case "switchToggleBinary": return SWITCH_TOGGLE_BINARY;
            case "switchToggleMultilevel": return SWITCH_TOGGLE_MULTILEVEL;
            case "chimneyFan": return CHIMNEY_FAN;
            case "sceneActivation": return SCENE_ACTIVATION;
            case "sceneActuatorConf": return SCENE_ACTUATOR_CONFIG;
            case "sceneControllerConf": return SCENE_CONTROLLER_CONFIG;
            case "securityPanelZone": return SECURITY_PANEL_ZONE;
            case "securityPanelZoneSensor": return SECURITY_PANEL_ZONE_SENSOR;
            case "sensorBinary": return SENSOR_BINARY;
            case "sensorMultilevel": return SENSOR_MULTILEVEL;
            case "meter": return METER;
            case "switchColor": return SWITCH_COLOR;
            case "associationGrpInfo": return ASSOCIATION_GROUP_INFO;
            case "networkManagementInclusion": return NETWORK_MANAGEMENT_INCLUSION;
            case "meterPulse": return METER_PULSE;
            case "basicTariffInfo": return BASIC_TARIFF_INFO;
            case "hrvStatus": return HRV_STATUS;
            case "thermostatHeating": return THERMOSTAT_HEATING;
            case "hrvControl": return HRV_CONTROL;
            case "dcpConfig": return DCP_CONFIG;
            case "dcpMonitor": return DCP_MONITOR;
            case "meterTblConfig": return METER_TBL_CONFIG;
            case "meterTblMonitor": return METER_TBL_MONITOR;
            case "meterTblPush": return METER_TBL_PUSH;
            case "prepayment": return PREPAYMENT;
            case "thermostatMode": return THERMOSTAT_MODE;
            case "prepaymentEncapsulation": return PREPAYMENT_ENCAPSULATION;
            case "thermostatOperatingState": return THERMOSTAT_OPERATING_STATE;
            case "thermostatSetpoint": return THERMOSTAT_SETPOINT;
            case "thermostatFanMode": return THERMOSTAT_FAN_MODE;
            // This label must match THERMOSTAT_FAN_STATE's constructor string exactly as spelled.
            // Editing only one of the two makes getFromValue return null for the value
            // getJsonString produces.
            case "thermostatFanSate": return THERMOSTAT_FAN_STATE;
            case "climateControlSchedule": return CLIMATE_CONTROL_SCHEDULE;
            case "thermostatSetback": return THERMOSTAT_SETBACK;
            case "rateTblConfig": return RATE_TBL_CONFIG;
            case "rateTblMonitor": return RATE_TBL_MONITOR;
            case "tariffConfig": return TARIFF_CONFIG;
            // This label maps to TARIFF_TBL_MONITOR, matching that constant's constructor
            // argument, not to TARIFF_CONFIG, whose string is tariffConfig. Keep the two constants
            // distinct when editing either entry.
            case "tariffTblConfig": return TARIFF_TBL_MONITOR;
            case "doorLockLogging": return DOORLOCK_LOGGING;
            case "networkManagementBasic": return NETWORK_MANAGEMENT_BASIC;
            case "scheduleEntryLock": return SCHEDULE_ENTRY_LOCK;
            case "zip6lowpan": return ZIP_6_LOW_PAN;
            case "basicWindowCovering": return BASIC_WINDOW_COVERING;
            case "mtpWindowCovering": return MTP_WINDOW_COVERING;
            case "networkManagementProxy": return NETWORK_MANAGEMENT_PROXY;
            case "schedule": return SCHEDULE;
            case "networkManagementPrimary": return NETWORK_MANAGEMENT_PRIMARY;
            case "transportService": return TRANSPORT_SERVICE;
            case "crc16Encap": return CRC_16_ENCAP;
            case "applicationCapability": return APPLICATION_CAPABILITY;
            case "zipNd": return ZIP_ND;
            case "deviceResetLocally": return DEVICE_RESET_LOCALLY;
            case "centralScene": return CENTRAL_SCENE;
            case "ipAssociation": return IP_ASSOCIATION;
            case "antitheft": return ANTITHEFT;
            case "zwaveplusInfo": return ZWAVEPLUS_INFO;
            case "zipGateway": return ZIP_GATEWAY;
            case "multiChannel": return MULTICHANNEL;
            case "zipPortal": return ZIP_PORTAL;
            case "doorLock": return DOORLOCK;
            case "userCode": return USER_CODE;
            case "humidityControlSetpoint": return HUMIDITY_CONTROL_SETPOINT;
            case "dmx": return DMX;
            case "barrierOperator": return BARRIER_OPERATOR;
            case "networkManagementInstallationMaintenance": return NETWORK_MANAGEMENT_INSTALLATION_MAINTENANCE;
            case "zipNaming": return ZIP_NAMING;
            case "mailbox": return MAILBOX;
            case "windowCovering": return WINDOW_COVERING;
            case "irrigation": return IRRIGATION;
            case "supervision": return SUPERVISION;
            case "humidityControlMode": return HUMIDITY_CONTROL_MODE;
            case "humidityControlOperatingState": return HUMIDITY_CONTROL_OPERATING_STATE;
            case "entryControl": return ENTRY_CONTROL;
            case "configuration": return CONFIGURATION;
            case "notification": return NOTIFICATION;
            case "manufacturerSpecific": return MANUFACTURER_SPECIFIC;
            case "powerLevel": return POWER_LEVEL;
            case "inclusionController": return INCLUSION_CONTROLLER;
            case "protection": return PROTECTION;
            case "lock": return LOCK;
            case "nodeNaming": return NODE_NAMING;
            case "firmwareUpdateMd": return FIRMWARE_UPDATE;
            case "groupingName": return GROUPING_NAME;
            case "remoteAssociationActivate": return REMOTE_ASSOCIATION_ACTIVATE;
            case "remoteAssociation": return REMOTE_ASSOCIATION;
            case "battery": return BATTERY;
            case "clock": return CLOCK;
            case "hail": return HAIL;
            case "wakeUp": return WAKE_UP;
            case "association": return ASSOCIATION;
            case "version": return VERSION;
            case "indicator": return INDICATOR;
            case "proprietary": return PROPRIETARY;
            case "language": return LANGUAGE;
            case "time": return TIME;
            case "timeParameters": return TIME_PARAMETERS;
            case "geographicLocation": return GEOGRAPHIC_LOCATION;
            case "multiChannelAssociation": return MULTICHANNEL_ASSOCIATION;
            case "multiCmd": return MULTI_CMD;
            case "energyProduction": return ENERGY_PRODUCTION;
            case "manufacturerProprietary": return MANUFACTURER_PROPRIETARY;
            case "screenMd": return SCREEN_MD;
            case "simpleAvControl": return SIMPLE_AV_CONTROL;
            case "avContentDirectoryMd": return AV_CONTENT_DIRECTORY_MD;
            case "avRendererStatus": return AV_RENDERER_STATUS;
            case "avContentSearchMd": return AV_CONTENT_SEARCH_MD;
            case "security": return SECURITY;
            case "avTaggingMd": return AV_TAGGING_MD;
            case "ipConfiguration": return IP_CONFIGURATION;
            case "associationCommandConfiguration": return ASSOCIATION_COMMAND_CONFIGURATION;
            case "silenceAlarm": return SILENCE_ALARM;
            case "sensorConfiguration": return SENSOR_CONFIGURATION;
            case "security2": return SECURITY_2;
            case "sensorAlarm": return SENSOR_ALARM;
            case "mark": return MARK;
            case "nonInteroperable": return NON_INTEROPERABLE;
            // Reached for any non-empty string without a case, including differences only in
            // letter case or surrounding whitespace.
            default: return null;
        }
    }

    /**
     * Enum constructors are implicitly private, so only the constant list above calls this. It
     * stores the pair without checking range or uniqueness, so nothing here stops two constants
     * from sharing a code or a string.
     */
    CommandClass(int byteCode, String jsonString) {
        mByteCode = byteCode;
        mJsonString = jsonString;
    }

    /**
     * Returns the stored int unchanged; SECURITY gives 0x98, which is 152. A caller that writes it
     * into a byte gets (byte)152, which is -104, and must mask it back with & 0xFF before passing
     * it to getFromValue(int).
     */
    @Override
    public int getByteCode() {
        return mByteCode;
    }

    /**
     * Returns the stored string. It is the inverse of getFromValue(String) for constants whose
     * string is listed in that switch.
     */
    @Override
    public String getJsonString() {
        return mJsonString;
    }
}
