/*
 * Describes a keyfob button or button combination by its byte code, its JSON name, a display
 * string resource and the fob type the code belongs to. Both lookups fall back to ANY, so an
 * unknown code or name cannot be told apart from the explicit any value. The JSON names are
 * phrases with spaces and parentheses, and lookup by name matches them exactly.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

/**
 * Keyfob button (or button combination), with the keyfob type it belongs to.
 */
public enum KeyFobButton implements Mapable, Displayable {
  /**
   * ANY is the only constant with no fob type, so getFobType() returns null for it and for every
   * code or name that falls back to it.
   */
  ANY(0xFF, "any", R.string.keyfob_any, null),
  /**
   * Codes 0x0A to 0x0E belong to KEYFOB, and codes from 0x81 upward belong to KEYFOB_5_BTN. In the
   * second group, each combination's code is the OR of its two single-button codes; for example,
   * STAY_AWAY 0x92 = STAY 0x82 | AWAY 0x90.
   */
  AWAY(0x90, "away", R.string.keyfob_away, ZoneDeviceType.KEYFOB_5_BTN),
  LIGHT_WHITE(0x0D, "light (white)", R.string.keyfob_light_white, ZoneDeviceType.KEYFOB),
  LIGHTS(0x88, "lights", R.string.keyfob_lights, ZoneDeviceType.KEYFOB_5_BTN),
  LIGHTS_AWAY(0x98, "lights and away", R.string.keyfob_lights_away, ZoneDeviceType.KEYFOB_5_BTN),
  OFF_ON(0x0C, "off and on held", R.string.keyfob_off_on, ZoneDeviceType.KEYFOB),
  OFF_UNLOCK(0x0B, "off (unlock)", R.string.keyfob_off_unlock, ZoneDeviceType.KEYFOB),
  ON_LOCK(0x0A, "on (lock)", R.string.keyfob_on_lock, ZoneDeviceType.KEYFOB),
  STAR(0x84, "star", R.string.keyfob_star, ZoneDeviceType.KEYFOB_5_BTN),
  STAR_AWAY(0x94, "star and away", R.string.keyfob_star_away, ZoneDeviceType.KEYFOB_5_BTN),
  STAR_LIGHTS(0x8C, "star and lights", R.string.keyfob_star_lights, ZoneDeviceType.KEYFOB_5_BTN),
  STAR_RED(0x0E, "star (red)", R.string.keyfob_star_red, ZoneDeviceType.KEYFOB),
  STAY(0x82, "stay", R.string.keyfob_stay, ZoneDeviceType.KEYFOB_5_BTN),
  STAY_AWAY(0x92, "stay and away", R.string.keyfob_stay_away, ZoneDeviceType.KEYFOB_5_BTN),
  STAY_LIGHTS(0x8A, "stay and lights", R.string.keyfob_stay_lights, ZoneDeviceType.KEYFOB_5_BTN),
  STAY_STAR(0x86, "stay and star", R.string.keyfob_stay_star, ZoneDeviceType.KEYFOB_5_BTN),
  UNLOCK(0x81, "unlock", R.string.keyfob_unlock, ZoneDeviceType.KEYFOB_5_BTN),
  UNLOCK_LIGHTS(0x89, "unlock and lights", R.string.keyfob_unlock_lights, ZoneDeviceType.KEYFOB_5_BTN),
  UNLOCK_STAR(0x85, "unlock and star", R.string.keyfob_unlock_star, ZoneDeviceType.KEYFOB_5_BTN),
  UNLOCK_STAY(0x83, "unlock and stay", R.string.keyfob_unlock_stay, ZoneDeviceType.KEYFOB_5_BTN)
  ;

  /**
   * The int must be the unsigned value. 0x92 (146) gives STAY_AWAY, but a sign-extended byte of
   * -110 matches nothing and gives ANY, as does any combination that is not listed, such as 0x87.
   */
  public static KeyFobButton getFromValue(int byteCode) {
    switch (byteCode) {
      case 0xFF:
      default:
        return ANY;
      case 0x0D:
        return LIGHT_WHITE;
      case 0x0E:
        return STAR_RED;
      case 0x0C:
        return OFF_ON;
      case 0x0B:
        return OFF_UNLOCK;
      case 0x0A:
        return ON_LOCK;
      case 0x90:
        return AWAY;
      case 0x88:
        return LIGHTS;
      case 0x98:
        return LIGHTS_AWAY;
      case 0x84:
        return STAR;
      case 0x94:
        return STAR_AWAY;
      case 0x8C:
        return STAR_LIGHTS;
      case 0x82:
        return STAY;
      case 0x92:
        return STAY_AWAY;
      case 0x8A:
        return STAY_LIGHTS;
      case 0x86:
        return STAY_STAR;
      case 0x81:
        return UNLOCK;
      case 0x89:
        return UNLOCK_LIGHTS;
      case 0x85:
        return UNLOCK_STAR;
      case 0x83:
        return UNLOCK_STAY;
    }
  }

  /**
   * Null or empty input returns ANY before the switch, which would otherwise throw on a null
   * String. Names with different capitals or spacing, such as "Stay and away", also give ANY.
   */
  public static KeyFobButton getFromValue(String jsonString) {
    if (TextUtils.isEmpty(jsonString)) {
      return ANY;
    }

    switch (jsonString) {
      case "any":
      default:
        return ANY;
      case "light (white)":
        return LIGHT_WHITE;
      case "star (red)":
        return STAR_RED;
      case "off and on held":
        return OFF_ON;
      case "off (unlock)":
        return OFF_UNLOCK;
      case "on (lock)":
        return ON_LOCK;
      case "away":
        return AWAY;
      case "lights":
        return LIGHTS;
      case "lights and away":
        return LIGHTS_AWAY;
      case "star":
        return STAR;
      case "star and away":
        return STAR_AWAY;
      case "star and lights":
        return STAR_LIGHTS;
      case "stay":
        return STAY;
      case "stay and away":
        return STAY_AWAY;
      case "stay and lights":
        return STAY_LIGHTS;
      case "stay and star":
        return STAY_STAR;
      case "unlock":
        return UNLOCK;
      case "unlock and lights":
        return UNLOCK_LIGHTS;
      case "unlock and star":
        return UNLOCK_STAR;
      case "unlock and stay":
        return UNLOCK_STAY;
    }
  }

  private int mByteCode;
  private String mJsonString;
  private int mStringResourceId;
  /**
   * The fob type this button belongs to; it is null only for ANY.
   */
  private ZoneDeviceType mFobType;

  KeyFobButton(int byteCode, String jsonString, int resId, ZoneDeviceType fobType) {
    this.mByteCode = byteCode;
    this.mJsonString = jsonString;
    this.mStringResourceId = resId;
    this.mFobType = fobType;
  }

  @Override
  public int getByteCode() {
    return mByteCode;
  }

  public ZoneDeviceType getFobType() {
    return mFobType;
  }

  @Override
  public String getJsonString() {
    return mJsonString;
  }

  @Override
  public int getStringResourceId() {
    return mStringResourceId;
  }
}
