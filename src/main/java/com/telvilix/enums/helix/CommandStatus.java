package com.telvilix.enums.helix;

import android.text.TextUtils;

/**
 * Each constant pairs a numeric status code with its JSON name. Both getFromValue lookups are
 * hand-written switches, so a new constant must be added to both, or it decodes as ERROR.
 */
public enum CommandStatus implements Mapable {
  // For sendCommand requests:

  /**
   * Error occurred in the underlying RF communication layer or the MCU.
   */
  ERROR(0, "error"),
  /**
   * The response data for the command.
   */
  DATA(1, "data"),
  /**
   * Unsolicited command response data not associated with a specific command call.
   */
  DATA_UNSOLICITED(2, "dataUnsolicited"),
  /**
   * Command was canceled.
   */
  CANCELED(3, "canceled"),
  /**
   * Command did not complete successfully and failed.
   */
  FAILED(4, "failed"),
  /**
   * Only used in a node command status response. Indicating that the device is sleeping.
   */
  SLEEPING(5, "sleeping"),

  // For getStatus requests:

  /**
   * Only used in a getStatus request. Indicates that a node command status request completed.
   */
  COMPLETE(6, "complete"),
  /**
   * Only used in a getStatus request. Indicates that the polling of a node command status
   * request is still in progress.
   */
  IN_PROGRESS(7, "inProgress"),

  // For sendCommand and getStatus requests:

  /**
   * Used in a sendCommand request (inclusion mode only), or in a getStatus response.
   * When used in a sendCommand request, this state indicates that the request is waiting
   * for a node to be added to the network before executing the request. When used in a
   * getStatus response, it indicates that the node needs to be added to the network.
   */
  WAITING(8, "waiting"),

  /**
   * Same as {@link #DATA}, but a multichannel device sourced the data.
   */
  DATA_MULTICHANNEL(9, "dataMultichannel"),
  /**
   * Same as {@link #DATA_UNSOLICITED}, but a multichannel device sourced the data.
   */
  DATA_MULTICHANNEL_UNSOLICITED(10, "dataUnsolicitedMultichannel"),
  /**
   * Indicates that an S2 node is waiting for its DSK.
   */
  WAITING_S2_DSK(11, "waitingS2Dsk"),
  /**
   * Indicates that an S2 node is currently in the middle of adding.
   */
  IN_PROGRESS_S2_DSK(12, "inProgressS2Dsk"),

  /**
   * Indicates that an S0 node is currently adding, but may take much longer to add.
   */
  IN_PROGRESS_S0_WARNING(13, "inProgressS0Warning"),
  /**
   * Indicates that an S2 node is learning state.
   */
  IN_PROGRESS_S2_LEARN(14, "inProgressS2Learn"),
  ;

  /**
   * Decodes a numeric status code. Any code without a case here returns ERROR, so an unrecognised
   * value looks the same as a reported error; for example, -1 and 99 both yield ERROR.
   */
  public static CommandStatus getFromValue(int byteCode) {
    switch (byteCode) {
      case 0:
        return ERROR;
      case 1:
        return DATA;
      case 2:
        return DATA_UNSOLICITED;
      case 3:
        return CANCELED;
      case 4:
        return FAILED;
      case 5:
        return SLEEPING;
      case 6:
        return COMPLETE;
      case 7:
        return IN_PROGRESS;
      case 8:
        return WAITING;
      case 9:
        return DATA_MULTICHANNEL;
      case 10:
        return DATA_MULTICHANNEL_UNSOLICITED;
      case 11:
        return WAITING_S2_DSK;
      case 12:
        return IN_PROGRESS_S2_DSK;
      case 13:
        return IN_PROGRESS_S0_WARNING;
      case 14:
        return IN_PROGRESS_S2_LEARN;
      default:
        return ERROR;
    }
  }

  /**
   * Decodes a JSON status name by exact, case-sensitive match.
   */
  public static CommandStatus getFromValue(String jsonString) {
    // This guard is required because switching on a null String throws NullPointerException; null
    // and "" both yield ERROR.
    if (TextUtils.isEmpty(jsonString)) {
      return ERROR;
    }

    switch (jsonString) {
      case "error":
        return ERROR;
      case "data":
        return DATA;
      case "dataUnsolicited":
        return DATA_UNSOLICITED;
      case "canceled":
        return CANCELED;
      case "failed":
        return FAILED;
      case "sleeping":
        return SLEEPING;
      case "complete":
        return COMPLETE;
      case "inProgress":
        return IN_PROGRESS;
      case "waiting":
        return WAITING;
      case "dataMultichannel":
        return DATA_MULTICHANNEL;
      case "dataUnsolicitedMultichannel":
        return DATA_MULTICHANNEL_UNSOLICITED;
      case "waitingS2Dsk":
        return WAITING_S2_DSK;
      case "inProgressS2Dsk":
        return IN_PROGRESS_S2_DSK;
      case "inProgressS0Warning":
        return IN_PROGRESS_S0_WARNING;
      case "inProgressS2Learn":
        return IN_PROGRESS_S2_LEARN;
      // Unknown names, including ones that differ only in capitalisation such as "Data", fall back
      // to ERROR.
      default:
        return ERROR;
    }
  }

  private int mByteCode;
  private String mJsonString;

  CommandStatus(int byteCode, String jsonString) {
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
