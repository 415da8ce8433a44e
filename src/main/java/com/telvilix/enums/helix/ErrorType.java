/*
 * Converts error codes between their byte value and their JSON name in both directions, with NONE
 * standing for both the zero code and anything unrecognised. The constants are declared
 * alphabetically, not by code, so ordinal() and the order of values() do not follow the byte
 * codes.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

public enum ErrorType implements Mapable {
  BUSY(0x09, "busy"),
  FAILED(0x0A, "failed"),
  INVALID_CMD(0x16, "invalidCmd"),
  INVALID_CMD_LENGTH(0x17, "invalidCmdLength"),
  IS_CONTROLLER(0x18, "isController"),
  IS_PRIMARY(0x07, "isPrimary"),
  NODE_FAILED(0x0F, "nodeFailed"),
  NODE_NOT_FOUND(0x02, "nodeNotFound"),
  NODE_OK(0x0E, "nodeOk"),
  NODE_OUT_OF_RANGE(0x12, "nodeOutOfRange"),
  NODE_REJECTED_CMD(0x0D, "nodeRejectedCmd"),
  NONE(0x00, "none"),
  NOT_PRIMARY(0x06, "notPrimary"),
  NOT_SUPPORTED(0x15, "notSupported"),
  TIMEOUT(0x1C, "timeout");

  /**
   * Listed codes such as 0x03 and 0x0B fall through to the default just like unlisted ones such as
   * 0x10, so a NONE result does not tell code 0x00 apart from an unrecognised code. For example,
   * 0x1C gives TIMEOUT, while 0x0B gives NONE.
   */
  public static ErrorType getFromValue(int byteCode) {
    switch (byteCode) {
      case 0x0C:
      case 0x0B:
      case 0x08:
      case 0x05:
      case 0x04:
      case 0x03:
      case 0x01:
      case 0x00:
      default:
        return NONE;
      case 0x02:
        return NODE_NOT_FOUND;
      case 0x06:
        return NOT_PRIMARY;
      case 0x07:
        return IS_PRIMARY;
      case 0x09:
        return BUSY;
      case 0x0A:
        return FAILED;
      case 0x0D:
        return NODE_REJECTED_CMD;
      case 0x0E:
        return NODE_OK;
      case 0x0F:
        return NODE_FAILED;
      case 0x12:
        return NODE_OUT_OF_RANGE;
      case 0x15:
        return NOT_SUPPORTED;
      case 0x16:
        return INVALID_CMD;
      case 0x17:
        return INVALID_CMD_LENGTH;
      case 0x18:
        return IS_CONTROLLER;
      case 0x1C:
        return TIMEOUT;
    }
  }

  /**
   * Null, empty and unmatched names all give NONE. Each of the 15 constants' own JSON names is
   * matched exactly, so getFromValue(e.getJsonString()) returns e for every constant, and the int
   * lookup does the same for each constant's byte code.
   */
  public static ErrorType getFromValue(String jsonString) {
    if (TextUtils.isEmpty(jsonString)) {
      return NONE;
    }

    switch (jsonString) {
      case "none":
      default:
        return NONE;
      case "nodeNotFound":
        return NODE_NOT_FOUND;
      case "nodeOutOfRange":
        return NODE_OUT_OF_RANGE;
      case "notPrimary":
        return NOT_PRIMARY;
      case "isPrimary":
        return IS_PRIMARY;
      case "busy":
        return BUSY;
      case "failed":
        return FAILED;
      case "nodeRejectedCmd":
        return NODE_REJECTED_CMD;
      case "nodeOk":
        return NODE_OK;
      case "nodeFailed":
        return NODE_FAILED;
      case "notSupported":
        return NOT_SUPPORTED;
      case "invalidCmd":
        return INVALID_CMD;
      case "invalidCmdLength":
        return INVALID_CMD_LENGTH;
      case "isController":
        return IS_CONTROLLER;
      case "timeout":
        return TIMEOUT;
    }
  }

  private int mByteCode;
  private String mJsonString;

  ErrorType(int byteCode, String jsonString) {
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
