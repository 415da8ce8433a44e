/*
 * Builds JSON command payloads for a Helix panel and its attached Z-Wave network, and hands each
 * one to the inherited socket senders on the "device.helix" channel. Panel settings go through two
 * helpers: one for register reads ("requestMfd") and one for register writes ("writeMfd"). Z-Wave
 * commands go through a third helper ("sendLocalZwave"), and all three wrap the single payload in
 * a one-element array. Most Z-Wave command-class queries funnel through the requestZwaveGeneralGet
 * and requestZwaveGeneralSet helpers, which nest commandClass, command and optional data under a
 * "generalGetValue" or "generalSetValue" envelope. Every method is static and void, and no mutable
 * state is shared between calls. A JSONException is printed and swallowed, so the caller gets no
 * signal, and a failure before the send call means nothing goes out.
 */
package com.telvilix.network.remote.commands;

import android.text.TextUtils;

import com.telvilix.enums.VirtualKeyStroke;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.enums.helix.ColorComponent;
import com.telvilix.enums.helix.DoorLockMode;
import com.telvilix.enums.helix.SensorScale;
import com.telvilix.enums.helix.SensorType;
import com.telvilix.enums.helix.TemperatureScale;
import com.telvilix.enums.helix.ThermostatFanMode;
import com.telvilix.enums.helix.ThermostatMode;
import com.telvilix.enums.helix.ThermostatSetpointType;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless collection of static request builders; it relies on AlulaRequest for sendSocketRequest
 * and sendSocketRequestInArray, which carry every payload built here.
 */
public class HelixRequest extends AlulaRequest {
  private static final String TAG = "HelixRequest";

  /**
   * Channel passed with every request in this class, whether sent directly or through the array
   * helpers at the end of the class.
   */
  static final String CHANNEL_DEVICE_HELIX = "device.helix";
  /**
   * Key that holds the operation name inside Z-Wave payloads, while JSON_TAG_NAME holds the
   * register name inside read and write payloads; some methods spell "cmd" and "nodeId" as
   * literals, which produce the same keys.
   */
  private static final String JSON_TAG_COMMAND = "cmd";
  static final String JSON_TAG_DATA = "data";
  /**
   * Keys for one entry of an "items" array and for the inclusive-looking range pair; single-item
   * writes below set indexFirst and indexLast to the same index as the entry's own index.
   */
  static final String JSON_TAG_INDEX = "index";
  static final String JSON_TAG_INDEX_FIRST = "indexFirst";
  static final String JSON_TAG_INDEX_LAST = "indexLast";
  static final String JSON_TAG_ITEMS = "items";
  static final String JSON_TAG_NAME = "name";
  private static final String JSON_TAG_NODE_ID = "nodeId";
  static final String JSON_TAG_SCENE_INDEX = "sceneIndex";
  static final String JSON_TAG_VALUE = "value";

  /**
   * Command names that sendReadMFDSocketRequestInArray and sendWriteMFDSocketRequestInArray pass
   * to the inherited array sender; the payload's "name" then selects which register is read or
   * written.
   */
  private static final String COMMAND_RESPONSE_READ_MFD = "requestMfd";
  private static final String COMMAND_RESPONSE_WRITE_MFD = "writeMfd";

  /**
   * Command name for every Z-Wave request; the payload's "cmd" selects the Z-Wave operation.
   */
  static final String COMMAND_RESPONSE_SEND_LOCAL_ZWAVE = "sendLocalZwave";

  /**
   * Range read of arming level names; indexFirst and indexLast are passed through unchecked, so a
   * caller must keep them in the panel's valid range and in order.
   */
  public static void requestArmingLevelNames(String deviceId, int indexFirst, int indexLast) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "armingLevelName");
      payload.put(JSON_TAG_INDEX_FIRST, indexFirst);
      payload.put(JSON_TAG_INDEX_LAST, indexLast);
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same range read shape but with a fixed window of indices 0 through 7, which is eight entries,
   * so callers cannot ask for a sub-range.
   */
  public static void requestArmingLevelOptions(String deviceId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "armingOptionsSupportedByArmingLevel");
      payload.put(JSON_TAG_INDEX_FIRST, 0);
      payload.put(JSON_TAG_INDEX_LAST, 7);
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends the PIN as an array of single-character strings with the arming level, via the direct
   * "changeArmingLevelUsingCode" command rather than a register write; a null pin throws from
   * split before the try block, so nothing is caught or sent.
   */
  public static void requestDisarmWithPin(String deviceId, boolean armSilent, boolean noEntryDelay, String pin) {

    JSONObject payload = new JSONObject();
    JSONArray pinKeys = new JSONArray();

    // The lookahead "(?!^)" matches every position except the start, so the string splits between
    // each pair of characters: "1234" becomes ["1","2","3","4"].
    String[] split = pin.split("(?!^)");
    // Caps the PIN at ten characters; for an input of twelve digits only the first ten are put
    // into the array and the rest are dropped silently.
    for (int x = 0; x < 10 && x < split.length; x++) {
      pinKeys.put(split[x]);
    }

    try {
      // The arming level is fixed to ArmingLevel.LEVEL_1's byte code regardless of the caller;
      // only the silent and entry-delay flags vary.
      payload.put("armingLevelValue", ArmingLevel.LEVEL_1.getByteCode());
      payload.put("armSilent", armSilent);
      payload.put("noEntryDelay", noEntryDelay);
      payload.put("pin", pinKeys);
      sendSocketRequest("changeArmingLevelUsingCode", deviceId, CHANNEL_DEVICE_HELIX, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Single-value register read: only a "name" is sent, with no index range, because this register
   * is not indexed.
   */
  public static void requestDuressPIN(String deviceId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "duressPin");
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same unindexed read shape as requestDuressPIN, targeting the "gatewayVersions" register.
   */
  public static void requestFirmwareVersion(String deviceId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "gatewayVersions");
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes the "forceArm" register with a nested value object; pinNumber is sent as "userNumber",
   * so it is a user slot number, not the PIN digits themselves.
   */
  public static void requestForceArm(String deviceId, ArmingLevel level, int pinNumber) {
    JSONObject payload = new JSONObject();
    JSONObject value = new JSONObject();

    try {
      value.put("armingLevelValue", level.getByteCode());
      value.put("userNumber", pinNumber);

      payload.put(JSON_TAG_NAME, "forceArm");
      payload.put(JSON_TAG_VALUE, value);
      sendWriteMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Unindexed read of "highestUsedIndexes"; its answer can bound the indexFirst and indexLast that
   * the range-read methods below take.
   */
  public static void requestHighestUsedIndices(String deviceId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "highestUsedIndexes");
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Range read of keyfob ids; requestKeyfobStatuses below reads the status register over the same
   * kind of range, so both can be called with one pair of bounds.
   */
  public static void requestKeyfobIds(String deviceId, int indexFirst, int indexLast) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "fobId");
      payload.put(JSON_TAG_INDEX_FIRST, indexFirst);
      payload.put(JSON_TAG_INDEX_LAST, indexLast);
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static void requestKeyfobStatuses(String deviceId, int indexFirst, int indexLast) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "keyfobStatus");
      payload.put(JSON_TAG_INDEX_FIRST, indexFirst);
      payload.put(JSON_TAG_INDEX_LAST, indexLast);
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Range read of scene actions; requestLocalSceneTriggers and requestLocalScenes follow the same
   * shape for their registers.
   */
  public static void requestLocalSceneActions(String deviceId, int indexFirst, int indexLast) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "localSceneActions");
      payload.put(JSON_TAG_INDEX_FIRST, indexFirst);
      payload.put(JSON_TAG_INDEX_LAST, indexLast);
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Creates a scene by writing a single record at index 254, inactive, with empty trigger and
   * action index arrays; index, id, indexFirst and indexLast must all carry the same 254 for the
   * write to target one entry.
   */
  public static void requestLocalSceneAdd(String deviceId, String sceneName) {
    JSONObject element1 = new JSONObject();
    JSONArray value = new JSONArray();
    JSONObject element2 = new JSONObject();
    JSONObject payload = new JSONObject();

    try {
      // New scenes start inactive; requestLocalSceneModify is the path that can later set "active"
      // and the index arrays.
      element2.put("active", false);
      element2.put("name", sceneName);
      element2.put("id", 254);
      element2.put("triggerIndexes", new JSONArray());
      element2.put("actionIndexes", new JSONArray());

      element1.put(JSON_TAG_INDEX, 254);
      element1.put(JSON_TAG_VALUE, element2);
      value.put(element1);

      payload.put(JSON_TAG_NAME, "localScenesId");
      payload.put(JSON_TAG_INDEX_FIRST, 254);
      payload.put(JSON_TAG_INDEX_LAST, 254);
      payload.put(JSON_TAG_ITEMS, value);
      sendWriteMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Wraps the one action object in a one-element "actions" array under the scene index; the action
   * JSON is passed through as built by the caller, with no check of its fields.
   */
  public static void requestLocalSceneAddAction(String deviceId, int sceneIndex, JSONObject action) {
    JSONObject payload = new JSONObject();
    JSONArray value = new JSONArray();
    JSONObject element = new JSONObject();
    try {
      value.put(action);
      element.put(JSON_TAG_SCENE_INDEX, sceneIndex);
      element.put("actions", value);
      payload.put(JSON_TAG_NAME, "addActionsToLocalScene");
      payload.put(JSON_TAG_VALUE, element);
      sendWriteMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Mirror of requestLocalSceneAddAction for triggers: one trigger object in a "triggers" array,
   * written through "addTriggersToLocalScene".
   */
  public static void requestLocalSceneAddTrigger(String deviceId, int sceneIndex, JSONObject trigger) {
    JSONObject payload = new JSONObject();
    JSONArray value = new JSONArray();
    JSONObject element = new JSONObject();
    try {
      value.put(trigger);
      element.put(JSON_TAG_SCENE_INDEX, sceneIndex);
      element.put("triggers", value);
      payload.put(JSON_TAG_NAME, "addTriggersToLocalScene");
      payload.put(JSON_TAG_VALUE, element);
      sendWriteMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Deletes a scene by overwriting its "localScenesId" record with remove set to true and active
   * false; sceneId fills index, id and both range bounds, so they cannot disagree.
   */
  public static void requestLocalSceneDelete(String deviceId, int sceneId) {
    JSONObject element1 = new JSONObject();
    JSONArray value = new JSONArray();
    JSONObject element2 = new JSONObject();
    JSONObject payload = new JSONObject();

    try {
      element2.put("active", false);
      element2.put("remove", true);
      element2.put("id", sceneId);

      element1.put(JSON_TAG_INDEX, sceneId);
      element1.put(JSON_TAG_VALUE, element2);
      value.put(element1);

      payload.put(JSON_TAG_NAME, "localScenesId");
      payload.put(JSON_TAG_INDEX_FIRST, sceneId);
      payload.put(JSON_TAG_INDEX_LAST, sceneId);
      payload.put(JSON_TAG_ITEMS, value);
      sendWriteMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends the action indexes to drop together with their count taken from indexes.length(), so the
   * count always matches the array: three indexes give "numberOfIndexes" 3.
   */
  public static void requestLocalSceneDeleteActions(String deviceId, int sceneIndex, JSONArray indexes) {
    JSONObject payload = new JSONObject();
    JSONObject value = new JSONObject();
    try {
      value.put(JSON_TAG_SCENE_INDEX, sceneIndex);
      value.put("numberOfIndexes", indexes.length());
      value.put("indexes", indexes);
      payload.put(JSON_TAG_NAME, "removeActionsFromScene");
      payload.put(JSON_TAG_VALUE, value);
      sendWriteMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same shape as requestLocalSceneDeleteActions, targeting the "removeTriggersFromScene"
   * register.
   */
  public static void requestLocalSceneDeleteTriggers(String deviceId, int sceneIndex, JSONArray indexes) {
    JSONObject payload = new JSONObject();
    JSONObject value = new JSONObject();
    try {
      value.put(JSON_TAG_SCENE_INDEX, sceneIndex);
      value.put("numberOfIndexes", indexes.length());
      value.put("indexes", indexes);
      payload.put(JSON_TAG_NAME, "removeTriggersFromScene");
      payload.put(JSON_TAG_VALUE, value);
      sendWriteMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs a scene through the direct "manualSceneTrigger" command instead of a register write; the
   * literal "sceneIndex" is the same key as JSON_TAG_SCENE_INDEX.
   */
  public static void requestLocalSceneExecuteNow(String deviceId, int sceneId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put("sceneIndex", sceneId);
      sendSocketRequest("manualSceneTrigger", deviceId, CHANNEL_DEVICE_HELIX, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Replaces the whole scene record at sceneIndex: active flag, name, id and both index arrays are
   * written together, so any field the caller leaves out of its arrays is lost from the record.
   */
  public static void requestLocalSceneModify(String deviceId, int sceneIndex, boolean sceneActive, String sceneName, JSONArray sceneTriggers, JSONArray sceneActions) {
    JSONObject payload1 = new JSONObject();
    JSONArray items = new JSONArray();
    JSONObject element = new JSONObject();
    JSONObject sceneObject = new JSONObject();
    try {
      sceneObject.put("active", sceneActive);
      sceneObject.put("name", sceneName);
      sceneObject.put("id", sceneIndex);
      sceneObject.put("triggerIndexes", sceneTriggers);
      sceneObject.put("actionIndexes", sceneActions);
      element.put(JSON_TAG_INDEX, sceneIndex);
      element.put(JSON_TAG_VALUE, sceneObject);
      items.put(element);

      payload1.put(JSON_TAG_NAME, "localScenesId");
      payload1.put(JSON_TAG_INDEX_FIRST, sceneIndex);
      payload1.put(JSON_TAG_INDEX_LAST, sceneIndex);
      payload1.put(JSON_TAG_ITEMS, items);
      sendWriteMFDSocketRequestInArray(deviceId, payload1);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Renames a scene through the separate "localSceneNames" register; the entry's value is the bare
   * name string, not an object as in "localScenesId".
   */
  public static void requestLocalSceneRename(String deviceId, int sceneIndex, String sceneName) {
    JSONObject payload = new JSONObject();
    JSONArray value = new JSONArray();
    JSONObject element2 = new JSONObject();
    try {
      element2.put(JSON_TAG_INDEX, sceneIndex);
      element2.put(JSON_TAG_VALUE, sceneName);
      value.put(element2);
      payload.put(JSON_TAG_NAME, "localSceneNames");
      payload.put(JSON_TAG_INDEX_FIRST, sceneIndex);
      payload.put(JSON_TAG_INDEX_LAST, sceneIndex);
      payload.put(JSON_TAG_ITEMS, value);
      sendWriteMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Range read of scene triggers, same shape as requestLocalSceneActions.
   */
  public static void requestLocalSceneTriggers(String deviceId, int indexFirst, int indexLast) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "localSceneTriggers");
      payload.put(JSON_TAG_INDEX_FIRST, indexFirst);
      payload.put(JSON_TAG_INDEX_LAST, indexLast);
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Range read of scene records from the same "localScenesId" register that the add, delete and
   * modify methods write.
   */
  public static void requestLocalScenes(String deviceId, int indexFirst, int indexLast) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "localScenesId");
      payload.put(JSON_TAG_INDEX_FIRST, indexFirst);
      payload.put(JSON_TAG_INDEX_LAST, indexLast);
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Unindexed read of "locationCoordinates", the register requestLocationUpdate writes.
   */
  public static void requestLocation(String deviceId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "locationCoordinates");
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes latitude and longitude as numbers rounded to six decimal places; a NaN or infinite
   * coordinate makes the JSON put throw, which is caught, so nothing is sent.
   */
  public static void requestLocationUpdate(String deviceId, double latitude, double longitude) {
    JSONObject payload = new JSONObject();
    JSONObject value = new JSONObject();

    // Locale.US keeps '.' as the decimal separator so parseDouble can read the string back;
    // 45.1234567 formats to "45.123457" and is sent as 45.123457.
    String latitudeFormatted = String.format(Locale.US, "%.6f", latitude);
    String longitudeFormatted = String.format(Locale.US, "%.6f", longitude);

    try {
      value.put("latitude", Double.parseDouble(latitudeFormatted));
      value.put("longitude", Double.parseDouble(longitudeFormatted));

      payload.put(JSON_TAG_NAME, "locationCoordinates");
      payload.put(JSON_TAG_VALUE, value);
      sendWriteMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Four range reads over the mobile-device registers (config, name, status, versions) share one
   * shape, so a caller can fetch each aspect for the same index range.
   */
  public static void requestMobDeviceConfigs(String deviceId, int indexFirst, int indexLast) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "mobileDeviceConfig");
      payload.put(JSON_TAG_INDEX_FIRST, indexFirst);
      payload.put(JSON_TAG_INDEX_LAST, indexLast);
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static void requestMobDeviceNames(String deviceId, int indexFirst, int indexLast) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "mobileDeviceName");
      payload.put(JSON_TAG_INDEX_FIRST, indexFirst);
      payload.put(JSON_TAG_INDEX_LAST, indexLast);
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static void requestMobDeviceStatuses(String deviceId, int indexFirst, int indexLast) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "mobileDeviceStatus");
      payload.put(JSON_TAG_INDEX_FIRST, indexFirst);
      payload.put(JSON_TAG_INDEX_LAST, indexLast);
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static void requestMobDeviceVersions(String deviceId, int indexFirst, int indexLast) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "mobileDeviceVersions");
      payload.put(JSON_TAG_INDEX_FIRST, indexFirst);
      payload.put(JSON_TAG_INDEX_LAST, indexLast);
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes trigger flags for one trigger of one scene; "conditional" is fixed to false, and only
   * ignoreConditions comes from the caller.
   */
  public static void requestModifySceneTriggerFlags(String deviceId, int sceneIndex, int triggerIndex, boolean ignoreConditions) {
    JSONObject payload = new JSONObject();
    JSONObject value = new JSONObject();
    try {
      value.put("sceneIndex", sceneIndex);
      value.put("triggerIndex", triggerIndex);
      value.put("conditional", false);
      value.put("ignoreConditions", ignoreConditions);

      payload.put(JSON_TAG_NAME, "modifySceneTriggerFlags");
      payload.put(JSON_TAG_VALUE, value);
      sendWriteMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Unindexed read of "panelDefinition".
   */
  public static void requestPanelDefinition(String deviceId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "panelDefinition");
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Unindexed read of "panelStatus".
   */
  public static void requestPanelStatus(String deviceId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "panelStatus");
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Range read of the "wirelessPinpadConfig" register; requestPinpadStatuses reads the matching
   * status register.
   */
  public static void requestPinpadIds(String deviceId, int indexFirst, int indexLast) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "wirelessPinpadConfig");
      payload.put(JSON_TAG_INDEX_FIRST, indexFirst);
      payload.put(JSON_TAG_INDEX_LAST, indexLast);
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static void requestPinpadStatuses(String deviceId, int indexFirst, int indexLast) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "wirelessPinpadStatus");
      payload.put(JSON_TAG_INDEX_FIRST, indexFirst);
      payload.put(JSON_TAG_INDEX_LAST, indexLast);
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Unindexed reads of the two Wi-Fi credential registers, "wifiCreds1" here and "wifiCreds2"
   * below.
   */
  public static void requestPrimaryWifiCredentials(String deviceId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "wifiCreds1");
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static void requestSecondaryWifiCredentials(String deviceId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "wifiCreds2");
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Direct "smokeReset" command with a null payload, so only the command and channel identify the
   * request.
   */
  public static void requestSensorReset(String deviceId) {
    try {
      sendSocketRequest("smokeReset", deviceId, CHANNEL_DEVICE_HELIX, null);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes the "armingLevel" register with the chosen level's byte code, the user slot number and
   * the two arming flags in one value object.
   */
  public static void requestSetArmingLevel(String deviceId, ArmingLevel armingLevel, boolean armSilent, boolean noEntryDelay, int pinNumber) {
    JSONObject payload = new JSONObject();
    JSONObject value = new JSONObject();

    try {
      value.put("armingLevelValue", armingLevel.getByteCode());
      value.put("userNumber", pinNumber);
      value.put("armSilent", armSilent);
      value.put("noEntryDelay", noEntryDelay);

      payload.put(JSON_TAG_NAME, "armingLevel");
      payload.put(JSON_TAG_VALUE, value);
      sendWriteMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * The boolean is sent as 1 or 0, not as a JSON boolean: enableChime true gives value 1.
   */
  public static void requestSetGlobalChime(String deviceId, boolean enableChime) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "chimeToggle");
      payload.put(JSON_TAG_VALUE, enableChime ? 1 : 0);
      sendWriteMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * userId is sent under "userIndex" inside the value object of the "silenceTroubleBeeps" write.
   */
  public static void requestSilenceTroubleBeeps(String deviceId, int userId) {
    JSONObject payload = new JSONObject();
    JSONObject value = new JSONObject();

    try {
      value.put("userIndex", userId);

      payload.put(JSON_TAG_NAME, "silenceTroubleBeeps");
      payload.put(JSON_TAG_VALUE, value);
      sendWriteMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Range read of siren configs; requestSirenStatuses reads the matching status register over the
   * same kind of range.
   */
  public static void requestSirenIds(String deviceId, int indexFirst, int indexLast) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "wirelessSirenConfig");
      payload.put(JSON_TAG_INDEX_FIRST, indexFirst);
      payload.put(JSON_TAG_INDEX_LAST, indexLast);
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static void requestSirenStatuses(String deviceId, int indexFirst, int indexLast) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "wirelessSirenStatus");
      payload.put(JSON_TAG_INDEX_FIRST, indexFirst);
      payload.put(JSON_TAG_INDEX_LAST, indexLast);
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Direct "resetActions" command; the "control" field selects the reset, and requestTouchpadReset
   * uses the same command with a different control value.
   */
  public static void requestSoftReset(String deviceId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put("control", "softwareReset");
      sendSocketRequest("resetActions", deviceId, CHANNEL_DEVICE_HELIX, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Unindexed read of "timeOptions", the register that requestTimezoneOffsetUpdate writes.
   */
  public static void requestTimezoneOffset(String deviceId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "timeOptions");
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * minutes goes out as the offset from GMT, for example -300 for five hours behind; the DST flag
   * is sent as 1 or 0 rather than a boolean.
   */
  public static void requestTimezoneOffsetUpdate(String deviceId, int minutes, boolean dstEnabled) {
    JSONObject payload = new JSONObject();
    JSONObject value = new JSONObject();

    try {
      value.put("timeZoneOffsetFromGmt", minutes);
      value.put("daylightSavingEna", dstEnabled ? 1 : 0);

      payload.put(JSON_TAG_NAME, "timeOptions");
      payload.put(JSON_TAG_VALUE, value);
      sendWriteMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Shares the "resetActions" command with requestSoftReset but adds "touchpadIndex" to pick which
   * touchpad is reset.
   */
  public static void requestTouchpadReset(String deviceId, int index) {
    JSONObject payload = new JSONObject();
    try {
      payload.put("control", "touchpadSoftwareReset");
      payload.put("touchpadIndex", index);
      sendSocketRequest("resetActions", deviceId, CHANNEL_DEVICE_HELIX, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Range read of full user configurations through "userConfigurationAll".
   */
  public static void requestUsers(String deviceId, int indexFirst, int indexLast) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "userConfigurationAll");
      payload.put(JSON_TAG_INDEX_FIRST, indexFirst);
      payload.put(JSON_TAG_INDEX_LAST, indexLast);
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends the keystrokes in the order given, each mapped through getJsonString, together with
   * "enable" true; calling with no keystrokes sends an empty "keypadKeyCodes" array.
   */
  public static void requestVirtualKeypadInput(String deviceId, VirtualKeyStroke... keystrokes) {
    JSONObject payload = new JSONObject();
    JSONArray arr = new JSONArray();
    try {
      for (VirtualKeyStroke key : keystrokes) {
        arr.put(key.getJsonString());
      }
      payload.put("enable", true);
      payload.put("keypadKeyCodes", arr);
      sendSocketRequest("virtualKeypadInput", deviceId, CHANNEL_DEVICE_HELIX, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Direct "virtualKeypadOutput" command with a null payload.
   */
  public static void requestVirtualKeypadOutput(String deviceId) {
    try {
      sendSocketRequest("virtualKeypadOutput", deviceId, CHANNEL_DEVICE_HELIX, null);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends only the "enable" flag, with no key codes, under the "virtualKeypadInput" command.
   */
  public static void requestVirtualKeypadOutputEnable(String deviceId, boolean enabled) {
    JSONObject payload = new JSONObject();
    try {
      payload.put("enable", enabled);
      sendSocketRequest("virtualKeypadInput", deviceId, CHANNEL_DEVICE_HELIX, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * One entry write for a single zone: the bypass flag chooses the register name ("zoneBypass" or
   * "zoneUnbypass"), and pinId travels as "userNumber" inside the entry's value.
   */
  public static void requestZoneBypass(String deviceId, int zoneId, boolean bypass, int pinId) {
    JSONObject payload = new JSONObject();
    JSONArray items = new JSONArray();
    JSONObject item = new JSONObject();
    JSONObject value = new JSONObject();

    try {
      value.put("userNumber", pinId);

      item.put(JSON_TAG_INDEX, zoneId);
      item.put(JSON_TAG_VALUE, value);
      items.put(item);

      payload.put(JSON_TAG_NAME, bypass ? "zoneBypass" : "zoneUnbypass");
      payload.put(JSON_TAG_INDEX_FIRST, zoneId);
      payload.put(JSON_TAG_INDEX_LAST, zoneId);
      payload.put(JSON_TAG_ITEMS, items);
      sendWriteMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Range read of zone configurations.
   */
  public static void requestZoneConfigurations(String deviceId, int indexFirst, int indexLast) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "zoneConfiguration");
      payload.put(JSON_TAG_INDEX_FIRST, indexFirst);
      payload.put(JSON_TAG_INDEX_LAST, indexLast);
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the name of one zone by setting indexFirst and indexLast both to zoneId.
   */
  public static void requestZoneName(String deviceId, int zoneId) {
    JSONObject payload = new JSONObject();
    JSONArray items = new JSONArray();
    JSONObject item = new JSONObject();

    try {
      items.put(item);
      payload.put(JSON_TAG_NAME, "zoneName");
      payload.put(JSON_TAG_INDEX_FIRST, zoneId);
      payload.put(JSON_TAG_INDEX_LAST, zoneId);
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the options of one zone with the same one-index range as requestZoneName.
   */
  public static void requestZoneOptions(String deviceId, int zoneId) {
    JSONObject payload = new JSONObject();
    JSONArray items = new JSONArray();
    JSONObject item = new JSONObject();

    try {
      items.put(item);
      payload.put(JSON_TAG_NAME, "zoneOptions");
      payload.put(JSON_TAG_INDEX_FIRST, zoneId);
      payload.put(JSON_TAG_INDEX_LAST, zoneId);
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes the caller's options object as the value of the single entry for zoneId; the object is
   * not inspected here.
   */
  public static void requestZoneOptionsUpdate(String deviceId, int zoneId, JSONObject zOptions) {
    JSONObject payload = new JSONObject();
    JSONArray items = new JSONArray();
    JSONObject item = new JSONObject();

    try {
      item.put(JSON_TAG_INDEX, zoneId);
      item.put(JSON_TAG_VALUE, zOptions);
      items.put(item);

      payload.put(JSON_TAG_NAME, "zoneOptions");
      payload.put(JSON_TAG_INDEX_FIRST, zoneId);
      payload.put(JSON_TAG_INDEX_LAST, zoneId);
      payload.put(JSON_TAG_ITEMS, items);
      sendWriteMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes the "zoneName" register for one zone: the entry index and both range bounds are zoneId,
   * and the value is the plain name string.
   */
  public static void requestZoneRename(String deviceId, int zoneId, String zoneName) {
    JSONObject payload = new JSONObject();
    JSONArray items = new JSONArray();
    JSONObject item = new JSONObject();

    try {
      item.put(JSON_TAG_INDEX, zoneId);
      item.put(JSON_TAG_VALUE, zoneName);
      items.put(item);

      payload.put(JSON_TAG_NAME, "zoneName");
      payload.put(JSON_TAG_INDEX_FIRST, zoneId);
      payload.put(JSON_TAG_INDEX_LAST, zoneId);
      payload.put(JSON_TAG_ITEMS, items);
      sendWriteMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Range read of zone statuses.
   */
  public static void requestZoneStatuses(String deviceId, int indexFirst, int indexLast) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "zoneStatus");
      payload.put(JSON_TAG_INDEX_FIRST, indexFirst);
      payload.put(JSON_TAG_INDEX_LAST, indexLast);
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Z-Wave "addDevice" with no node id, since the node does not exist yet.
   */
  public static void requestZwaveAddDevice(String deviceId) {
    JSONObject object = new JSONObject();
    try {
      object.put(JSON_TAG_COMMAND, "addDevice");
      sendZwaveSocketRequestInArray(deviceId, object);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends a typed DSK part as two bytes for S2 inclusion; an empty or null string cancels the
   * running controller operation instead, so the pending inclusion does not wait for input.
   */
  public static void requestZwaveAddDeviceS2Dsk(String deviceId, String dsk) {
    if (TextUtils.isEmpty(dsk)) {
      requestZwaveCancelOperation(deviceId);
      return;
    }

    // The DSK text is read as a decimal number and turned into hex: "1234" becomes 4d2, and the
    // loop below pads it to "04d2".
    String hex = Integer.toHexString(Integer.valueOf(dsk));
    // the DSK part is sent as two bytes, so keep both bytes' digits
    while (hex.length() < 4) {
      hex = "0" + hex;
    }
    JSONObject object = new JSONObject();
    JSONObject data = new JSONObject();
    JSONArray array = new JSONArray();
    try {
      // The two hex halves are cast to byte, so values above 127 appear as negative numbers in the
      // JSON: "04d2" gives 4 and -46.
      array.put((byte) Integer.parseInt(hex.substring(0, 2), 16));
      array.put((byte) Integer.parseInt(hex.substring(2), 16));
      // The fixed length 2 matches the two bytes put into the array above.
      data.put("dskLen", 2);
      data.put("dsk", array);
      object.put(JSON_TAG_COMMAND, "addDeviceS2Dsk");
      object.put(JSON_TAG_DATA, data);
      sendZwaveSocketRequestInArray(deviceId, object);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Barrier operator state read through the generic get envelope, with no extra data.
   */
  public static void requestZwaveBarrierOperatorState(String deviceId, int nodeId) {
    requestZwaveGeneralGet(deviceId, nodeId, "barrierOperator", "barrierOperatorGet");
  }

  /**
   * Passes the caller's value object unchanged as the data of a "barrierOperatorSet" generic set.
   */
  public static void requestZwaveBarrierOperatorStateChange(String deviceId, int nodeId, JSONObject value) {
    requestZwaveGeneralSet(deviceId, nodeId, "barrierOperator", "barrierOperatorSet", value);
  }

  /**
   * Direct Z-Wave command rather than the generic get envelope; the literal keys "cmd" and
   * "nodeId" match JSON_TAG_COMMAND and JSON_TAG_NODE_ID.
   */
  public static void requestZwaveBasicGetState(String deviceId, int nodeId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put("cmd", "basicGetState");
      payload.put("nodeId", nodeId);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Basic set through the generic set envelope, with the caller's value object as data.
   */
  public static void requestZwaveBasicSet(String deviceId, int nodeId, JSONObject value) {
    requestZwaveGeneralSet(deviceId, nodeId, "basic", "basicSet", value);
  }

  /**
   * Direct "batteryGetState" Z-Wave command for one node.
   */
  public static void requestZwaveBatteryLevelState(String deviceId, int nodeId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put("cmd", "batteryGetState");
      payload.put("nodeId", nodeId);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * hardReset chooses between the "hardReset" and "softReset" commands; no node id is sent because
   * the command addresses the Z-Wave controller.
   */
  public static void requestZwaveBoardReset(String deviceId, boolean hardReset) {
    JSONObject object = new JSONObject();
    try {
      object.put(JSON_TAG_COMMAND, hardReset ? "hardReset" : "softReset");
      sendZwaveSocketRequestInArray(deviceId, object);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends "cancelControllerCmd"; requestZwaveAddDeviceS2Dsk also calls this when no DSK is given.
   */
  public static void requestZwaveCancelOperation(String deviceId) {
    JSONObject object = new JSONObject();
    try {
      object.put(JSON_TAG_COMMAND, "cancelControllerCmd");
      sendZwaveSocketRequestInArray(deviceId, object);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Asks for the last known online status, whereas requestZwaveCheckOnlineStatus below sends a
   * fresh check.
   */
  public static void requestZwaveCheckLastOnlineStatus(String deviceId, int nodeId) {
    JSONObject object = new JSONObject();
    try {
      object.put(JSON_TAG_COMMAND, "getLastKnownOnlineStatus");
      object.put(JSON_TAG_NODE_ID, nodeId);
      sendZwaveSocketRequestInArray(deviceId, object);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Uses the sender overload that passes sendSameNodeImmediately as true, unlike most Z-Wave
   * requests here, which use the two-argument overload.
   */
  public static void requestZwaveCheckOnlineStatus(String deviceId, int nodeId) {
    JSONObject object = new JSONObject();
    try {
      object.put(JSON_TAG_COMMAND, "checkOnlineStatus");
      object.put(JSON_TAG_NODE_ID, nodeId);
      sendZwaveSocketRequestInArray(deviceId, true, object);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Asks for the command classes a node supports; their names can feed requestZwaveCommandVersion.
   */
  public static void requestZwaveCommandClasses(String deviceId, int nodeId) {
    JSONObject object = new JSONObject();
    try {
      object.put(JSON_TAG_COMMAND, "getNodeCmdClasses");
      object.put(JSON_TAG_NODE_ID, nodeId);
      sendZwaveSocketRequestInArray(deviceId, object);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Wraps the command class name as "requestedCommandClass" data for a generic
   * "versionCommandClassGet" on the version class.
   */
  public static void requestZwaveCommandVersion(String deviceId, int nodeId, String commandClass) {
    JSONObject payload = new JSONObject();
    try {
      payload.put("requestedCommandClass", commandClass);
      requestZwaveGeneralGet(deviceId, nodeId, "version", "versionCommandClassGet", payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Range read of stored Z-Wave device names; the register is indexed by node id, as
   * requestZwaveRenameDevice shows.
   */
  public static void requestZwaveDeviceNames(String deviceId, int indexFirst, int indexLast) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_INDEX_FIRST, indexFirst);
      payload.put(JSON_TAG_INDEX_LAST, indexLast);
      payload.put(JSON_TAG_NAME, "zwaveDeviceNames");
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads one door lock log entry: logIndex is sent as "recordNumber" in the generic get's data.
   */
  public static void requestZwaveDoorLockLog(String deviceId, int nodeId, int logIndex) {
    JSONObject payload = new JSONObject();
    try {
      payload.put("recordNumber", logIndex);
      requestZwaveGeneralGet(deviceId, nodeId, "doorLockLogging", "recordGet", payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Asks how many log records the lock supports, which bounds the logIndex values for
   * requestZwaveDoorLockLog.
   */
  public static void requestZwaveDoorLockLogMaxCount(String deviceId, int nodeId) {
    requestZwaveGeneralGet(deviceId, nodeId, "doorLockLogging", "doorLockLoggingRecordsSupportedGet", null);
  }

  /**
   * Direct "doorLockGetState" command for one node.
   */
  public static void requestZwaveDoorLockMode(String deviceId, int nodeId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put("cmd", "doorLockGetState");
      payload.put("nodeId", nodeId);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * secure chooses between the SECURED and UNSECURED JSON strings of DoorLockMode for the
   * "doorLockSet" data.
   */
  public static void requestZwaveDoorLockModeChange(String deviceId, int nodeId, boolean secure) {
    JSONObject payload = new JSONObject();
    JSONObject sub = new JSONObject();
    try {
      sub.put("doorLockMode", secure ? DoorLockMode.SECURED.getJsonString() : DoorLockMode.UNSECURED.getJsonString());
      payload.put(JSON_TAG_COMMAND, "doorLockSet");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      payload.put(JSON_TAG_DATA, sub);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the code stored in one user slot; pinSlot is sent as "userIdentifier".
   */
  public static void requestZwaveDoorLockUserCode(String deviceId, int nodeId, int pinSlot) {
    JSONObject payload = new JSONObject();
    JSONObject sub = new JSONObject();
    try {
      sub.put("userIdentifier", pinSlot);
      payload.put(JSON_TAG_COMMAND, "doorLockUserCodeGet");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      payload.put(JSON_TAG_DATA, sub);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Stores a code in a slot by marking it "occupied" and supplying the code string; the same
   * "doorLockUserCodeSet" command serves add, edit and delete.
   */
  public static void requestZwaveDoorLockUserCodeAdd(String deviceId, int nodeId, int pinSlot, String newPin) {
    JSONObject payload = new JSONObject();
    JSONObject sub = new JSONObject();
    try {
      sub.put("userIdentifier", pinSlot);
      sub.put("userIdStatus", "occupied");
      sub.put("userCode", newPin);
      payload.put(JSON_TAG_COMMAND, "doorLockUserCodeSet");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      payload.put(JSON_TAG_DATA, sub);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Clears a slot by setting its status to "availableNotSet" with no "userCode" field.
   */
  public static void requestZwaveDoorLockUserCodeDelete(String deviceId, int nodeId, int pinSlot) {
    JSONObject payload = new JSONObject();
    JSONObject sub = new JSONObject();
    try {
      sub.put("userIdentifier", pinSlot);
      sub.put("userIdStatus", "availableNotSet");
      payload.put(JSON_TAG_COMMAND, "doorLockUserCodeSet");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      payload.put(JSON_TAG_DATA, sub);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Editing is the same write as adding: the occupied set overwrites whatever code the slot held.
   */
  public static void requestZwaveDoorLockUserCodeEdit(String deviceId, int nodeId, int pinSlot, String newPin) {
    requestZwaveDoorLockUserCodeAdd(deviceId, nodeId, pinSlot, newPin);
  }

  /**
   * Asks the lock how many user slots it supports, which bounds the pinSlot arguments above.
   */
  public static void requestZwaveDoorLockUserMaxCount(String deviceId, int nodeId) {
    requestZwaveGeneralGet(deviceId, nodeId, "userCode", "usersNumberGet", null);
  }

  /**
   * Returns without sending when deviceId is null or empty; the other methods here pass deviceId
   * through without this check.
   */
  public static void requestZwaveDsk(String deviceId) {
    if (TextUtils.isEmpty(deviceId)) {
      return;
    }

    try {
      JSONObject object = new JSONObject();
      object.put(JSON_TAG_COMMAND, "getS2Dsk");
      sendZwaveSocketRequestInArray(deviceId, object);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Generic get on the notification class for supported events; requestZwaveNotificationsSupported
   * uses the same class with a different command.
   */
  public static void requestZwaveEventsSupported(String deviceId, int nodeId) {
    requestZwaveGeneralGet(deviceId, nodeId, "notification", "eventSupportedGet");
  }

  /**
   * Direct "garageDoorGetState" command for one node.
   */
  public static void requestZwaveGarageDoorState(String deviceId, int nodeId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "garageDoorGetState");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * open chooses the "open" or "close" target value sent with "garageDoorSet".
   */
  public static void requestZwaveGarageDoorStateChange(String deviceId, int nodeId, boolean open) {
    JSONObject payload = new JSONObject();
    JSONObject data = new JSONObject();
    try {
      data.put("targetValue", open ? "open" : "close");
      payload.put(JSON_TAG_COMMAND, "garageDoorSet");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      payload.put(JSON_TAG_DATA, data);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Shortest generic get: no data and the default send flag, through the two overloads below.
   */
  private static void requestZwaveGeneralGet(String deviceId, int nodeId, String commandClass, String command) {
    requestZwaveGeneralGet(deviceId, nodeId, commandClass, command, null);
  }

  /**
   * Adds optional data and fixes sendSameNodeImmediately to false for the full overload.
   */
  private static void requestZwaveGeneralGet(String deviceId, int nodeId, String commandClass, String command, JSONObject data) {
    requestZwaveGeneralGet(deviceId, nodeId, commandClass, command, data, false);
  }

  /**
   * Builds the nested shape {cmd: generalGetValue, nodeId, data: {commandClass, command, data?}}
   * and forwards the flag to the flag-taking sender.
   */
  private static void requestZwaveGeneralGet(String deviceId, int nodeId, String commandClass, String command, JSONObject data, boolean sendSameNodeImmediately) {
    JSONObject payload = new JSONObject();
    JSONObject object = new JSONObject();
    try {
      object.put("commandClass", commandClass);
      object.put("command", command);
      // The inner "data" key is left out entirely when no data is given, so a null argument sends
      // no data rather than an empty object.
      if (data != null) {
        object.put(JSON_TAG_DATA, data);
      }
      payload.put(JSON_TAG_COMMAND, "generalGetValue");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      payload.put(JSON_TAG_DATA, object);
      sendZwaveSocketRequestInArray(deviceId, sendSameNodeImmediately, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same nested shape as the generic get but with "generalSetValue", and it always goes through
   * the sender without the immediate flag.
   */
  private static void requestZwaveGeneralSet(String deviceId, int nodeId, String commandClass, String command, JSONObject data) {
    JSONObject payload = new JSONObject();
    JSONObject object = new JSONObject();
    try {
      object.put("commandClass", commandClass);
      object.put("command", command);
      object.put(JSON_TAG_DATA, data);
      payload.put(JSON_TAG_COMMAND, "generalSetValue");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      payload.put(JSON_TAG_DATA, object);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Checks for the Z-Wave board by reading the "expansionSlot3ModuleInfo" panel register, not
   * through the Z-Wave route.
   */
  public static void requestZwaveIsBoardInstalled(String deviceId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_NAME, "expansionSlot3ModuleInfo");
      sendReadMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * The three learn-mode requests differ only in the command: classic here, then the "Nwe" and
   * "Nwi" variants below.
   */
  public static void requestZwaveLearnNetworkClassic(String deviceId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "controllerLearnModeClassic");
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static void requestZwaveLearnNetworkExclude(String deviceId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "controllerLearnModeNwe");
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static void requestZwaveLearnNetworkInclude(String deviceId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "controllerLearnModeNwi");
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * The inner command, with destinationEndpoint as its nodeId and optional data, goes as the
   * single element of the "data" array; sourceEndpoint is sent as the outer "channelNumber".
   */
  public static void requestZwaveMultiChannelCommand(String deviceId, int destinationEndpoint, int sourceEndpoint, String cmd, JSONObject data) {
    JSONObject payload = new JSONObject();
    JSONArray items = new JSONArray();
    JSONObject item = new JSONObject();
    try {
      item.put(JSON_TAG_COMMAND, cmd);
      item.put(JSON_TAG_NODE_ID, destinationEndpoint);
      if (data != null) {
        item.put(JSON_TAG_DATA, data);
      }
      items.put(item);
      payload.put(JSON_TAG_COMMAND, "multichannelCmd");
      payload.put("channelNumber", sourceEndpoint);
      payload.put(JSON_TAG_DATA, items);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Generic get of the multichannel end point report for one node.
   */
  public static void requestZwaveMultiChannelEndpointsCount(String deviceId, int nodeId) {
    requestZwaveGeneralGet(deviceId, nodeId, "multiChannel", "multiChannelEndPointGet");
  }

  /**
   * Searches all end points by sending "any" for both generic and specific device class.
   */
  public static void requestZwaveMultiChannelFindAllEndpoints(String deviceId, int nodeId) {
    JSONObject data = new JSONObject();
    try {
      data.put("genericDeviceClass", "any");
      data.put("specificDeviceClass", "any");
      requestZwaveGeneralGet(deviceId, nodeId, "multiChannel", "multiChannelEndPointFind", data);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the capabilities of one end point, sent as "endPoint" in the generic get's data.
   */
  public static void requestZwaveMultiChannelGetCapabilities(String deviceId, int nodeId, int endpoint) {
    JSONObject data = new JSONObject();
    try {
      data.put("endPoint", endpoint);
      requestZwaveGeneralGet(deviceId, nodeId, "multiChannel", "multiChannelCapabilityGet", data);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Network-wide query with no node id.
   */
  public static void requestZwaveNetworkInfo(String deviceId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "getNetworkInfo");
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Protocol info for one node.
   */
  public static void requestZwaveNodeProtocolInfo(String deviceId, int nodeId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "getProtocolInfo");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Asks for the node list with no node id.
   */
  public static void requestZwaveNodes(String deviceId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "nodeList");
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Generic get of supported notifications.
   */
  public static void requestZwaveNotificationsSupported(String deviceId, int nodeId) {
    requestZwaveGeneralGet(deviceId, nodeId, "notification", "notificationSupportedGet");
  }

  /**
   * Network-wide optimize; requestZwaveOptimizeNode below does the same for one node.
   */
  public static void requestZwaveOptimizeNetwork(String deviceId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "optimizeNetwork");
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Single-node optimize, keyed by nodeId.
   */
  public static void requestZwaveOptimizeNode(String deviceId, int nodeId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "optimizeSingle");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Generic gets with no data for Z-Wave Plus info and power level.
   */
  public static void requestZwavePlusNodeInfo(String deviceId, int nodeId) {
    requestZwaveGeneralGet(deviceId, nodeId, "zwaveplusInfo", "zwaveplusInfoGet");
  }

  public static void requestZwavePowerLevel(String deviceId, int nodeId) {
    requestZwaveGeneralGet(deviceId, nodeId, "powerlevel", "powerlevelGet");
  }

  /**
   * Starts removal with no node id; requestZwaveRemoveFailedDevice targets one known node instead.
   */
  public static void requestZwaveRemoveDevice(String deviceId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "removeDevice");
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Removes a specific failed node by id.
   */
  public static void requestZwaveRemoveFailedDevice(String deviceId, int nodeId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "removeFailedNode");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes one entry of the "zwaveDeviceNames" register, using the node id as index and as both
   * range bounds.
   */
  public static void requestZwaveRenameDevice(String deviceId, int nodeId, String newName) {
    JSONObject payload = new JSONObject();
    JSONArray items = new JSONArray();
    JSONObject item = new JSONObject();

    try {
      item.put(JSON_TAG_INDEX, nodeId);
      item.put(JSON_TAG_VALUE, newName);
      items.put(item);

      payload.put(JSON_TAG_NAME, "zwaveDeviceNames");
      payload.put(JSON_TAG_INDEX_FIRST, nodeId);
      payload.put(JSON_TAG_INDEX_LAST, nodeId);
      payload.put(JSON_TAG_ITEMS, items);
      sendWriteMFDSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Replaces a failed node by id.
   */
  public static void requestZwaveReplaceFailedNode(String deviceId, int nodeId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "replaceFailedNode");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * With a sensor type the data carries "sensorType"; with null, no data is sent. Exception rather
   * than JSONException is caught, so errors from getJsonString are swallowed too.
   */
  public static void requestZwaveSensorBinaryReading(String deviceId, int nodeId, SensorType sensorType) {
    JSONObject payload = null;
    try {
      if (sensorType != null) {
        payload = new JSONObject();
        payload.put("sensorType", sensorType.getJsonString());
      }
      requestZwaveGeneralGet(deviceId, nodeId, "sensorBinary", "sensorBinaryGet", payload);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Generic get of supported binary sensors.
   */
  public static void requestZwaveSensorBinarySupportedSensors(String deviceId, int nodeId) {
    requestZwaveGeneralGet(deviceId, nodeId, "sensorBinary", "sensorBinarySupportedGetSensor", null);
  }

  /**
   * Scale is only added when a sensor type is given, so a scale with a null type is dropped; the
   * request goes with sendSameNodeImmediately true.
   */
  public static void requestZwaveSensorMultilevelReading(String deviceId, int nodeId, SensorType sensorType, SensorScale scale) {
    JSONObject payload = null;
    try {
      if (sensorType != null) {
        payload = new JSONObject();
        payload.put("sensorType", sensorType.getJsonString());
        if (scale != null) {
          payload.put("scale", scale.getJsonString());
        }
      }
      requestZwaveGeneralGet(deviceId, nodeId, "sensorMultilevel", "sensorMultilevelGet", payload, true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The data object is always sent, so a null sensorType sends an empty object, unlike
   * requestZwaveSensorBinaryReading, which sends no data in that case.
   */
  public static void requestZwaveSensorMultilevelSupportedScales(String deviceId, int nodeId, SensorType sensorType) {
    JSONObject payload = new JSONObject();
    try {
      if (sensorType != null) {
        payload.put("sensorType", sensorType.getJsonString());
      }
      requestZwaveGeneralGet(deviceId, nodeId, "sensorMultilevel", "sensorMultilevelSupportedGetScale", payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Generic get of supported multilevel sensors.
   */
  public static void requestZwaveSensorMultilevelSupportedSensors(String deviceId, int nodeId) {
    requestZwaveGeneralGet(deviceId, nodeId, "sensorMultilevel", "sensorMultilevelSupportedGetSensor", null);
  }

  /**
   * Direct "switchBinaryGetState" command for one node.
   */
  public static void requestZwaveSwitchBinaryState(String deviceId, int nodeId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "switchBinaryGetState");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * on chooses the string "on" or "off" as the target value.
   */
  public static void requestZwaveSwitchBinaryStateChange(String deviceId, int nodeId, boolean on) {
    JSONObject payload = new JSONObject();
    JSONObject data = new JSONObject();
    try {
      data.put("targetValue", on ? "on" : "off");
      payload.put(JSON_TAG_COMMAND, "switchBinarySet");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      payload.put(JSON_TAG_DATA, data);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads one colour component; catching Exception means a null colorComponent is printed and
   * swallowed and nothing is sent.
   */
  public static void requestZwaveSwitchColor(String deviceId, int nodeId, ColorComponent colorComponent) {
    try {
      JSONObject data = new JSONObject();
      data.put("colorComponentId", colorComponent.getJsonString());
      requestZwaveGeneralGet(deviceId, nodeId, "switchColor", "switchColorGet", data);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Passes the caller's colour data unchanged to a generic "switchColorSet".
   */
  public static void requestZwaveSwitchColorChange(String deviceId, int nodeId, JSONObject colorData) {
    requestZwaveGeneralSet(deviceId, nodeId, "switchColor", "switchColorSet", colorData);
  }

  /**
   * Generic get of the supported colour components.
   */
  public static void requestZwaveSwitchColorSupported(String deviceId, int nodeId) {
    requestZwaveGeneralGet(deviceId, nodeId, "switchColor", "switchColorSupportedGet");
  }

  /**
   * Sends the dim level as "value" with no range check here.
   */
  public static void requestZwaveSwitchMultilevelChange(String deviceId, int nodeId, int dimValue) {
    JSONObject payload = new JSONObject();
    JSONObject data = new JSONObject();
    try {
      data.put("value", dimValue);
      payload.put(JSON_TAG_COMMAND, "switchMultilevelSet");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      payload.put(JSON_TAG_DATA, data);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Direct "switchMultilevelGetState" command for one node.
   */
  public static void requestZwaveSwitchMultilevelState(String deviceId, int nodeId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "switchMultilevelGetState");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Air temperature read that uses the immediate-send overload with true.
   */
  public static void requestZwaveThermostatCurrentAirTemp(String deviceId, int nodeId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "temperatureGetState");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      sendZwaveSocketRequestInArray(deviceId, true, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the current fan mode.
   */
  public static void requestZwaveThermostatFanMode(String deviceId, int nodeId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "thermostatFanModeGetState");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends the fan mode's JSON string with "off" fixed to false.
   */
  public static void requestZwaveThermostatFanModeChange(String deviceId, int nodeId, ThermostatFanMode fanMode) {
    JSONObject payload = new JSONObject();
    JSONObject data = new JSONObject();
    try {
      data.put("fanMode", fanMode.getJsonString());
      data.put("off", false);
      payload.put(JSON_TAG_COMMAND, "thermostatFanModeSet");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      payload.put(JSON_TAG_DATA, data);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Asks which fan modes the thermostat supports, the values requestZwaveThermostatFanModeChange
   * can send.
   */
  public static void requestZwaveThermostatFanModeSupported(String deviceId, int nodeId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "thermostatFanSupportedGet");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the fan's running state, separate from the configured fan mode.
   */
  public static void requestZwaveThermostatFanState(String deviceId, int nodeId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "thermostatFanStateGetState");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the thermostat mode.
   */
  public static void requestZwaveThermostatMode(String deviceId, int nodeId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "thermostatModeGetState");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends the mode's JSON string with zero manufacturer data fields.
   */
  public static void requestZwaveThermostatModeChange(String deviceId, int nodeId, ThermostatMode mode) {
    JSONObject payload = new JSONObject();
    JSONObject data = new JSONObject();
    try {
      data.put("mode", mode.getJsonString());
      data.put("noOfManufacturerDataFields", 0);
      payload.put(JSON_TAG_COMMAND, "thermostatModeSet");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      payload.put(JSON_TAG_DATA, data);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the thermostat's operating state.
   */
  public static void requestZwaveThermostatOperatingMode(String deviceId, int nodeId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "thermostatStateGetState");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Maps the enum to its JSON string and delegates to the string overload.
   */
  public static void requestZwaveThermostatSetpoint(String deviceId, int nodeId, ThermostatSetpointType setpointType) {
    requestZwaveThermostatSetpoint(deviceId, nodeId, setpointType.getJsonString());
  }

  /**
   * Setpoint read for the given type, sent with the immediate flag true.
   */
  public static void requestZwaveThermostatSetpoint(String deviceId, int nodeId, String setpointType) {
    JSONObject payload = new JSONObject();
    JSONObject data = new JSONObject();
    try {
      data.put("setpointType", setpointType);
      payload.put(JSON_TAG_COMMAND, "thermostatSetpointGet");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      payload.put(JSON_TAG_DATA, data);
      sendZwaveSocketRequestInArray(deviceId, true, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Maps both enums to their JSON strings and delegates to the private string overload.
   */
  public static void requestZwaveThermostatSetpointChange(String deviceId, int nodeId, ThermostatSetpointType setpointType, double newTemp, TemperatureScale tempScale) {
    requestZwaveThermostatSetpointChange(deviceId, nodeId, setpointType.getJsonString(), newTemp, tempScale.getJsonString());
  }

  /**
   * Sends setpoint type, scale and value together; a NaN or infinite newTemp makes the put throw,
   * which is caught, so nothing is sent.
   */
  private static void requestZwaveThermostatSetpointChange(String deviceId, int nodeId, String setpointType, double newTemp, String tempScale) {
    JSONObject payload = new JSONObject();
    JSONObject data = new JSONObject();
    try {
      data.put("setpointType", setpointType);
      data.put("scale", tempScale);
      data.put("value", newTemp);
      payload.put(JSON_TAG_COMMAND, "thermostatSetpointSet");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      payload.put(JSON_TAG_DATA, data);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Asks which setpoint types the thermostat supports.
   */
  public static void requestZwaveThermostatSetpointSupported(String deviceId, int nodeId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "thermostatSetpointSupportedGet");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Asks which modes the thermostat supports, the values requestZwaveThermostatModeChange can
   * send.
   */
  public static void requestZwaveThermostatSupportedModes(String deviceId, int nodeId) {
    JSONObject payload = new JSONObject();
    try {
      payload.put(JSON_TAG_COMMAND, "thermostatModeSupportedGet");
      payload.put(JSON_TAG_NODE_ID, nodeId);
      sendZwaveSocketRequestInArray(deviceId, payload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Generic get of the node's time offset.
   */
  public static void requestZwaveTimeOffset(String deviceId, int nodeId) {
    requestZwaveGeneralGet(deviceId, nodeId, "time", "timeOffsetGet", null);
  }

  /**
   * Sets every offset and DST field to zero with positive signs, so the node gets a zero time zone
   * offset and no DST window.
   */
  public static void requestZwaveTimeOffsetSync(String deviceId, int nodeId) {
    JSONObject data = new JSONObject();
    try {
      data.put("hourTzo", 0);
      data.put("signTzo", "positive");
      data.put("minuteTzo", 0);
      data.put("minuteOffsetDst", 0);
      data.put("signOffsetDst", "positive");
      data.put("monthStartDst", 0);
      data.put("dayStartDst", 0);
      data.put("hourStartDst", 0);
      data.put("monthEndDst", 0);
      data.put("dayEndDst", 0);
      data.put("hourEndDst", 0);
      requestZwaveGeneralSet(deviceId, nodeId, "time", "timeOffsetSet", data);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Generic get of the node's time parameters.
   */
  public static void requestZwaveTimeParameters(String deviceId, int nodeId) {
    requestZwaveGeneralGet(deviceId, nodeId, "timeParameters", "timeParametersGet", null);
  }

  /**
   * Sends the current UTC date and time; all fields come from one Calendar instance, so they
   * describe the same instant.
   */
  public static void requestZwaveTimeParametersSync(String deviceId, int nodeId) {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    JSONObject data = new JSONObject();
    try {
      data.put("year", cal.get(Calendar.YEAR));
      // Calendar.MONTH counts from 0, so one is added: March reads as 2 and is sent as 3.
      data.put("month", (cal.get(Calendar.MONTH) + 1));
      data.put("day", cal.get(Calendar.DAY_OF_MONTH));
      data.put("hourUtc", cal.get(Calendar.HOUR_OF_DAY));
      data.put("minuteUtc", cal.get(Calendar.MINUTE));
      data.put("secondUtc", cal.get(Calendar.SECOND));
      requestZwaveGeneralSet(deviceId, nodeId, "timeParameters", "timeParametersSet", data);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Wraps one register-read payload in a one-element array and sends it as "requestMfd" on the
   * Helix channel; the JSONException is left to the calling method's catch.
   */
  static void sendReadMFDSocketRequestInArray(String deviceId, JSONObject request) throws JSONException {
    JSONObject[] objectArray = new JSONObject[1];
    objectArray[0] = request;
    HelixRequest.sendSocketRequestInArray(COMMAND_RESPONSE_READ_MFD, deviceId, CHANNEL_DEVICE_HELIX, objectArray);
  }

  /**
   * Write counterpart of the read helper, sent as "writeMfd".
   */
  static void sendWriteMFDSocketRequestInArray(String deviceId, JSONObject request) throws JSONException {
    JSONObject[] objectArray = new JSONObject[1];
    objectArray[0] = request;
    HelixRequest.sendSocketRequestInArray(COMMAND_RESPONSE_WRITE_MFD, deviceId, CHANNEL_DEVICE_HELIX, objectArray);
  }

  /**
   * Sends one Z-Wave payload as "sendLocalZwave" without the immediate flag.
   */
  private static void sendZwaveSocketRequestInArray(String deviceId, JSONObject request) throws JSONException {
    JSONObject[] objectArray = new JSONObject[1];
    objectArray[0] = request;
    HelixRequest.sendSocketRequestInArray(COMMAND_RESPONSE_SEND_LOCAL_ZWAVE, deviceId, CHANNEL_DEVICE_HELIX, objectArray);
  }

  /**
   * Same as the two-argument Z-Wave sender but forwards sendSameNodeImmediately to the inherited
   * flag-taking overload.
   */
  private static void sendZwaveSocketRequestInArray(String deviceId, boolean sendSameNodeImmediately, JSONObject request) throws JSONException {
    JSONObject[] objectArray = new JSONObject[1];
    objectArray[0] = request;
    HelixRequest.sendSocketRequestInArray(COMMAND_RESPONSE_SEND_LOCAL_ZWAVE, deviceId, CHANNEL_DEVICE_HELIX, sendSameNodeImmediately, objectArray);
  }
}
