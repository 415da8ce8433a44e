/*
 * Translates a lock state between its byte code, its JSON name and a string resource for display.
 * Both lookups fall back to UNSECURED.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

/**
 * Lock status of a door lock.
 */
public enum DoorLockMode implements Mapable, Displayable {
  /**
   * Lock is jammed.
   */
  JAMMED(0x02, "jammed", R.string.jammed),
  /**
   * Lock is in <b>secured</b> mode (locked).
   */
  SECURED(0xFF, "secured", R.string.locked),
  /**
   * Lock is in <b>unsecured</b> mode (unlocked).
   */
  UNSECURED(0x00, "unsecured", R.string.unlocked);

  /**
   * The code is compared as an int, so it must be the unsigned value. 0xFF (255) gives SECURED,
   * but a sign-extended byte of -1 matches no case and gives UNSECURED, as does any unlisted code
   * such as 0x01.
   */
  public static DoorLockMode getFromValue(int byteCode) {
    switch (byteCode) {
      case 0x00:
      default:
        return UNSECURED;
      case 0x02:
        return JAMMED;
      case 0xFF:
        return SECURED;
    }
  }

  public static DoorLockMode getFromValue(String jsonString) {
    if (TextUtils.isEmpty(jsonString)) {
      return UNSECURED;
    }

    switch (jsonString) {
      case "jammed":
        return JAMMED;
      case "unsecured":
      default:
        return UNSECURED;
      case "secured":
        return SECURED;
    }
  }

  private int mByteCode;
  private String mJsonString;
  private int mStringResourceId;

  DoorLockMode(int byteCode, String jsonString, int resId) {
    this.mByteCode = byteCode;
    this.mJsonString = jsonString;
    this.mStringResourceId = resId;
  }

  @Override
  public int getByteCode() {
    return mByteCode;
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
