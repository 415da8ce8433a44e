/*
 * Maps a node's generic device class between its byte code and its JSON name. Unlike the other
 * enums here, it has no fallback constant: both lookups return null for input they do not
 * recognise, so callers have to handle null before using the result. The constants are listed
 * alphabetically while the two switches are ordered by code, so ordinal() and the order of
 * values() differ from the byte-code order.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

/**
 * Generic device class of a node, with shortened constant names.
 */
public enum GenericType implements Mapable {
  APPLIANCE(0x06, "appliance"),
  AV_CONTROL_POINT(0x03, "avControlPoint"),
  DISPLAY(0x04, "display"),
  ENTRY_CONTROL(0x40, "entryControl"),
  GENERIC_CONTROLLER(0x01, "genericController"),
  METER(0x31, "meter"),
  METER_PULSE(0x30, "meterPulse"),
  NETWORK_EXTENDER(0x05, "networkExtender"),
  NON_INTEROPERABLE(0xFF, "nonInteroperable"),
  REPEATER_SLAVE(0x0F, "repeaterSlave"),
  SECURITY_PANEL(0x17, "securityPanel"),
  SEMI_INTEROPERABLE(0x50, "semiInteroperable"),
  SENSOR_ALARM(0xA1, "sensorAlarm"),
  SENSOR_BINARY(0x20, "sensorBinary"),
  SENSOR_MULTILEVEL(0x21, "sensorMultilevel"),
  SENSOR_NOTIFICATION(0x07, "sensorNotification"),
  STATIC_CONTROLLER(0x02, "staticController"),
  SWITCH_BINARY(0x10, "switchBinary"),
  SWITCH_MULTILEVEL(0x11, "switchMultilevel"),
  SWITCH_REMOTE(0x12, "switchRemote"),
  SWITCH_TOGGLE(0x13, "switchToggle"),
  THERMOSTAT(0x08, "thermostat"),
  VENTILATION(0x16, "ventilation"),
  WALL_CONTROLLER(0x18, "wallController"),
  WINDOW_COVERING(0x09, "windowCovering"),
  ZIP_NODE(0x15, "zipNode");

  /**
   * The codes are sparse. For example, 0x11 gives SWITCH_MULTILEVEL, but 0x0A, 0x14 and 0x19 match
   * no case and give null. Because the parameter is an int, 0xA1 and 0xFF match only when passed
   * as the unsigned values 161 and 255, not as sign-extended negative bytes.
   */
  public static GenericType getFromValue(int byteCode) {
    switch (byteCode) {
      case 0x01:
        return GENERIC_CONTROLLER;
      case 0x02:
        return STATIC_CONTROLLER;
      case 0x03:
        return AV_CONTROL_POINT;
      case 0x04:
        return DISPLAY;
      case 0x05:
        return NETWORK_EXTENDER;
      case 0x06:
        return APPLIANCE;
      case 0x07:
        return SENSOR_NOTIFICATION;
      case 0x08:
        return THERMOSTAT;
      case 0x09:
        return WINDOW_COVERING;
      case 0x0F:
        return REPEATER_SLAVE;
      case 0x10:
        return SWITCH_BINARY;
      case 0x11:
        return SWITCH_MULTILEVEL;
      case 0x12:
        return SWITCH_REMOTE;
      case 0x13:
        return SWITCH_TOGGLE;
      case 0x15:
        return ZIP_NODE;
      case 0x16:
        return VENTILATION;
      case 0x17:
        return SECURITY_PANEL;
      case 0x18:
        return WALL_CONTROLLER;
      case 0x20:
        return SENSOR_BINARY;
      case 0x21:
        return SENSOR_MULTILEVEL;
      case 0x30:
        return METER_PULSE;
      case 0x31:
        return METER;
      case 0x40:
        return ENTRY_CONTROL;
      case 0x50:
        return SEMI_INTEROPERABLE;
      case 0xA1:
        return SENSOR_ALARM;
      case 0xFF:
        return NON_INTEROPERABLE;
      default:
        return null;
    }
  }

  /**
   * Null or empty input returns null before the switch is reached, which matters because switching
   * on a null String throws a NullPointerException.
   */
  public static GenericType getFromValue(String jsonString) {
    if (TextUtils.isEmpty(jsonString)) {
      return null;
    }

    switch (jsonString) {
      case "genericController":
        return GENERIC_CONTROLLER;
      case "staticController":
        return STATIC_CONTROLLER;
      case "avControlPoint":
        return AV_CONTROL_POINT;
      case "display":
        return DISPLAY;
      case "networkExtender":
        return NETWORK_EXTENDER;
      case "appliance":
        return APPLIANCE;
      case "sensorNotification":
        return SENSOR_NOTIFICATION;
      case "thermostat":
        return THERMOSTAT;
      case "windowCovering":
        return WINDOW_COVERING;
      case "repeaterSlave":
        return REPEATER_SLAVE;
      case "switchBinary":
        return SWITCH_BINARY;
      case "switchMultilevel":
        return SWITCH_MULTILEVEL;
      case "switchRemote":
        return SWITCH_REMOTE;
      case "switchToggle":
        return SWITCH_TOGGLE;
      case "zipNode":
        return ZIP_NODE;
      case "ventilation":
        return VENTILATION;
      case "securityPanel":
        return SECURITY_PANEL;
      case "wallController":
        return WALL_CONTROLLER;
      case "sensorBinary":
        return SENSOR_BINARY;
      case "sensorMultilevel":
        return SENSOR_MULTILEVEL;
      case "meterPulse":
        return METER_PULSE;
      case "meter":
        return METER;
      case "entryControl":
        return ENTRY_CONTROL;
      case "semiInteroperable":
        return SEMI_INTEROPERABLE;
      case "sensorAlarm":
        return SENSOR_ALARM;
      case "nonInteroperable":
        return NON_INTEROPERABLE;
      // Matching is exact and case-sensitive, so "SwitchBinary" or " meter" gives null. Each of
      // the 26 constants' own JSON names maps back to that constant.
      default:
        return null;
    }
  }

  /**
   * Both fields are set once by the constructor from the constant's declaration and are returned
   * unchanged by the getters below.
   */
  private int mByteCode;
  private String mJsonString;

  GenericType(int byteCode, String jsonString) {
    this.mByteCode = byteCode;
    this.mJsonString = jsonString;
  }

  @Override
  public int getByteCode() {
    return mByteCode;
  }

  @Override
  public String getJsonString() {
    return mJsonString;
  }
}
