/*
 * Maps a delay setting between its wire byte code and its JSON name, with each lookup falling back
 * to NONE instead of failing.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

public enum DelayType implements Mapable {
  NONE(0x00, "none"),
  STANDARD(0x01, "standard"),
  LONG(0x02, "long");

  public static DelayType getFromValue(int byteCode) {
    switch (byteCode) {
      case 0x00:
      default:
        return NONE;
      case 0x01:
        return STANDARD;
      case 0x02:
        return LONG;
    }
  }

  /**
   * A null or empty string gives NONE, and so does any name it does not recognise; matching is
   * case-sensitive, so "Standard" also gives NONE.
   */
  public static DelayType getFromValue(String jsonString) {
    if (TextUtils.isEmpty(jsonString)) {
      return NONE;
    }

    switch (jsonString) {
      case "none":
      default:
        return NONE;
      case "standard":
        return STANDARD;
      case "long":
        return LONG;
    }
  }

  private int mByteCode;
  private String mJsonString;

  DelayType(int byteCode, String jsonString) {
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
