/*
 * Holds the byte code, JSON name and display string resource for each way a lock can be operated.
 * Unlike the other enums here, it offers no reverse lookup from a code or a name.
 */
package com.telvilix.enums.helix;

import com.telvilix.R;

/**
 * How a door lock was operated.
 */
public enum LockOperation implements Mapable, Displayable {
  MANUAL(0x00, "manualOperated", R.string.manually_operated),
  KEYPAD(0x01, "keypadOperated", R.string.keypad_operated),
  REMOTE(0x02, "remoteOperated", R.string.remotely_operated);

  private int mByteCode;
  private String mJsonString;
  private int mStringResourceId;

  LockOperation(int byteCode, String jsonString, int resId) {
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
