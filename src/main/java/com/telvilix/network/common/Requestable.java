package com.telvilix.network.common;

import androidx.annotation.NonNull;

import com.telvilix.enums.DeviceType;
import com.telvilix.enums.VirtualKeyStroke;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.enums.helix.ColorComponent;
import com.telvilix.enums.helix.SensorScale;
import com.telvilix.enums.helix.SensorType;
import com.telvilix.enums.helix.TemperatureScale;
import com.telvilix.enums.helix.ThermostatFanMode;
import com.telvilix.enums.helix.ThermostatMode;
import com.telvilix.enums.helix.ThermostatSetpointType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The full set of requests each CommPath can issue to a panel, nearly all addressed by a non-null
 * helixId given as the first argument. Ranges are passed as min and max index pairs, and
 * structured payloads as org.json objects and arrays. No method returns a value, so the call
 * itself tells the caller nothing about the result. Callers get an implementation from
 * CommPathChooser.getBestPath, which makes every request here independent of transport.
 */
public interface Requestable {
    void requestConfigVersions(@NonNull final String helixId);

    /**
     * Sent seventh in the sync in CommPath.getCurrentHelixData.
     */
    void requestFirmwareVersion(@NonNull final String helixId);

    void requestHighestUsedIndices(@NonNull final String helixId);

    /**
     * Sent sixth in the sync.
     */
    void requestIsZwaveSupported(@NonNull final String helixId);

    /**
     * A min and max pair of arming level indices. The sync passes 0 and 7.
     */
    void requestArmingLevelNames(@NonNull final String helixId, final int minArmingLevelIndex, final int maxArmingLevelIndex);

    void requestArmingLevelOptions(@NonNull final String helixId);

    /**
     * isDuress and isFakeoutDuress are separate flags sent along with the non-null PIN.
     */
    void requestDisarmWithPin(@NonNull final String helixId, final boolean isDuress, final boolean isFakeoutDuress, @NonNull final String pinValue);

    void requestForceArm(@NonNull final String helixId, @NonNull final ArmingLevel armingLevel, final int armingDelay);

    /**
     * A user index range, given as a min and max pair like the other range requests.
     */
    void requestMobileDeviceVersions(@NonNull final String helixId, final int minUserIndex, final int maxUserIndex);

    /**
     * silentArm is an int, while quickArm and noExitDelay are booleans.
     */
    void requestSetArmingLevel(@NonNull final String helixId, @NonNull final ArmingLevel armingLevel, final boolean quickArm, final boolean noExitDelay, final int silentArm);

    /**
     * The sync sends this third, then panel status fourth and the duress PIN fifth.
     */
    void requestPanelDefinition(@NonNull final String helixId);

    void requestPanelStatus(@NonNull final String helixId);

    void requestTimezoneOffset(@NonNull final String helixId);

    void requestDuressPin(@NonNull final String helixId);

    void requestZoneRename(@NonNull final String helixId, final int zoneIndex, @NonNull final String name);

    void requestZoneName(@NonNull final String helixId, final int zoneIndex);

    /**
     * The offset and the DST flag travel in one call. requestTimezoneOffset, the eighth step of
     * the sync, is the matching read.
     */
    void requestTimezoneOffsetUpdate(@NonNull final String helixId, final int offsetMs, final boolean isDst);

    /**
     * Takes an int, not a boolean.
     */
    void requestSilenceTroubleBeeps(@NonNull final String helixId, final int silenceTroubleBeeps);

    void requestPrimaryWifiCredentials(@NonNull final String helixId);

    void requestSecondaryWifiCredentials(@NonNull final String helixId);

    /**
     * The bypass flag and bypassCount are sent together for one zone index.
     */
    void requestZoneBypass(@NonNull final String helixId, final int zoneIndex, final boolean bypass, final int bypassCount);

    /**
     * The content of options is defined by the implementing transport.
     */
    void requestZoneOptionsUpdate(@NonNull final String helixId, final int zoneIndex, @NonNull final JSONObject options);

    /**
     * The only method keyed by a DeviceType, with helixId second rather than first. It is also the
     * only varargs method, so one call can carry several keystrokes. UsigStatusFragment sends a
     * single TOGGLE.
     */
    void requestVirtualKeypadInput(@NonNull final DeviceType deviceType, @NonNull final String helixId, @NonNull final VirtualKeyStroke... keyStrokes);

    /**
     * Turns keypad output on or off. requestVirtualKeypadOutput below asks for the output itself.
     */
    void requestVirtualKeypadOutputEnable(@NonNull final String helixId, final boolean enable);

    void requestVirtualKeypadOutput(@NonNull final String helixId);

    /**
     * A min and max pair of scene indices.
     */
    void requestLocalScenes(@NonNull final String helixId, final int minSceneIndex, final int maxSceneIndex);

    void requestLocalSceneRename(@NonNull final String helixId, final int sceneIndex, @NonNull final String name);

    void requestLocalSceneDelete(@NonNull final String helixId, final int sceneIndex);

    /**
     * Replaces a scene's enabled state, name, triggers and actions in one call.
     */
    void requestLocalSceneModify(@NonNull final String helixId, final int sceneIndex, final boolean enabled, @NonNull final String name, @NonNull final JSONArray triggers, @NonNull final JSONArray actions);

    /**
     * Takes only a name, so the new scene's index is not chosen by the caller.
     */
    void requestLocalSceneAdd(@NonNull final String helixId, @NonNull final String name);

    /**
     * The indices to remove travel as a JSON array, here and in the matching action delete below.
     */
    void requestLocalSceneDeleteTriggers(@NonNull final String helixId, final int sceneIndex, @NonNull final JSONArray triggerIndices);

    void requestLocalSceneDeleteActions(@NonNull final String helixId, final int sceneIndex, @NonNull final JSONArray actionIndices);

    void requestLocalSceneAddTrigger(@NonNull final String helixId, final int sceneIndex, final JSONObject reqTrigger);

    void requestLocalSceneAddAction(@NonNull final String helixId, final int sceneIndex, final JSONObject reqAction);

    /**
     * Addresses one trigger by both scene and trigger index.
     */
    void requestModifySceneTriggerFlags(@NonNull final String helixId, final int sceneIndex, final int triggerIndex, final boolean enabled);

    void requestLocalSceneExecuteNow(@NonNull final String helixId, final int sceneIndex);

    /**
     * The ninth and last step of the sync. The next method writes the location as latitude and
     * longitude.
     */
    void requestLocation(@NonNull final String helixId);

    void requestLocationUpdate(@NonNull final String helixId, final double latitude, final double longitude);

    void requestSensorReset(@NonNull final String helixId);

    void requestSoftReset(@NonNull final String helixId);

    void requestSetGlobalChime(@NonNull final String helixId, final boolean isEnabled);

    /**
     * Neither adding nor removing a device takes a node ID. The failed-node variants do.
     */
    void requestZwaveAddDevice(@NonNull final String helixId);

    void requestZwaveNodes(@NonNull final String helixId);

    void requestZwaveRenameDevice(@NonNull final String helixId, final int nodeId, @NonNull final String name);

    void requestZwaveCheckOnlineStatus(@NonNull final String helixId, final int nodeId);

    void requestZwaveCheckLastOnlineStatus(@NonNull final String helixId, final int nodeId);

    void requestZwaveRemoveDevice(@NonNull final String helixId);

    void requestZwaveRemoveFailedDevice(@NonNull final String helixId, final int nodeId);

    void requestZwaveOptimizeNetwork(@NonNull final String helixId);

    void requestZwaveOptimizeNode(@NonNull final String helixId, final int nodeId);

    void requestZwaveLearnNetworkInclude(@NonNull final String helixId);

    void requestZwaveLearnNetworkExclude(@NonNull final String helixId);

    void requestZwaveLearnNetworkClassic(@NonNull final String helixId);

    /**
     * One boolean selects whether the board reset is a factory default reset.
     */
    void requestZwaveBoardReset(@NonNull final String helixId, final boolean doFactoryDefaultReset);

    void requestZwaveCancelOperation(@NonNull final String helixId);

    void requestZwaveReplaceFailedNode(@NonNull final String helixId, final int nodeId);

    void requestZwaveCommandClasses(@NonNull final String helixId, final int nodeId);

    void requestZwaveNotificationsSupported(@NonNull final String helixId, final int nodeId);

    void requestZwaveEventsSupported(@NonNull final String helixId, final int nodeId);

    void requestZwaveTimeOffset(@NonNull final String helixId, final int nodeId);

    void requestZwaveTimeOffsetSync(@NonNull final String helixId, final int nodeId);

    void requestZwaveTimeParameters(@NonNull final String helixId, final int nodeId);

    void requestZwaveTimeParametersSync(@NonNull final String helixId, final int nodeId);

    void requestZwaveMultiChannelEndpointsCount(@NonNull final String helixId, final int nodeId);

    void requestZwaveMultiChannelFindAllEndpoints(@NonNull final String helixId, final int nodeId);

    /**
     * Endpoint requests take an endpointId in addition to the node ID. The command variant adds a
     * command class string and a JSON command.
     */
    void requestZwaveMultiChannelGetCapabilities(@NonNull final String helixId, final int nodeId, final int endpointId);

    void requestZwaveMultiChannelCommand(@NonNull final String helixId, final int nodeId, final int endpointId, @NonNull final String commandClass, @NonNull final JSONObject command);

    void requestZwaveBasicGetState(@NonNull final String helixId, final int nodeId);

    void requestZwaveBatteryLevelState(@NonNull final String helixId, final int nodeId);

    /**
     * A min and max pair of node IDs.
     */
    void requestZwaveDeviceNames(@NonNull final String helixId, final int minNodeId, final int maxNodeId);

    /**
     * reportNumber selects one lock log entry. The max count request gives the total.
     */
    void requestZwaveDoorLockLog(@NonNull final String helixId, final int nodeId, final int reportNumber);

    void requestZwaveDoorLockLogMaxCount(@NonNull final String helixId, final int nodeId);

    void requestZwaveDoorLockMode(@NonNull final String helixId, final int nodeId);

    void requestZwaveDoorLockModeChange(@NonNull final String helixId, final int nodeId, final boolean isLocked);

    void requestZwaveDoorLockUserCode(@NonNull final String helixId, final int nodeId, final int slotNumber);

    void requestZwaveDoorLockUserCodeAdd(@NonNull final String helixId, final int nodeId, final int slotNumber, final String pin);

    void requestZwaveDoorLockUserCodeDelete(@NonNull final String helixId, final int nodeId, final int slotId);

    void requestZwaveDoorLockUserCodeEdit(@NonNull final String helixId, final int nodeId, final int slotId, final String pin);

    void requestZwaveDoorLockUserMaxCount(@NonNull final String helixId, final int nodeId);

    /**
     * Sent during the sync only when home automation is enabled, followed by requestZwaveNodes 125
     * ms later.
     */
    void requestZwaveDsk(@NonNull final String helixId);

    void requestZwaveGarageDoorState(@NonNull final String helixId, final int nodeId);

    void requestZwaveGarageDoorStateChange(@NonNull final String helixId, final int nodeId, final boolean isOpen);

    void requestZwavePowerLevel(@NonNull final String helixId, final int nodeId);

    void requestZwaveSensorBinarySupportedSensors(@NonNull final String helixId, final int nodeId);

    void requestZwaveSensorBinaryReading(@NonNull final String helixId, final int nodeId);

    /**
     * Overload that narrows the reading to one SensorType.
     */
    void requestZwaveSensorBinaryReading(@NonNull final String helixId, final int nodeId, final SensorType sensorType);

    void requestZwaveSensorMultilevelSupportedSensors(@NonNull final String helixId, final int nodeId);

    /**
     * Three overloads narrow the request step by step: the node only, then a SensorType, then a
     * SensorType with a SensorScale.
     */
    void requestZwaveSensorMultilevelReading(@NonNull final String helixId, final int nodeId);

    void requestZwaveSensorMultilevelReading(@NonNull final String helixId, final int nodeId, final SensorType sensorType);

    void requestZwaveSensorMultilevelReading(@NonNull final String helixId, final int nodeId, final SensorType sensorType, final SensorScale sensorScale);

    void requestZwaveSensorMultilevelSupportedScales(@NonNull final String helixId, final int nodeId, final SensorType sensorType);

    void requestZwaveSwitchBinaryState(@NonNull final String helixId, final int nodeId);

    void requestZwaveSwitchBinaryStateChange(@NonNull final String helixId, final int nodeId, final boolean isOn);

    void requestZwaveSwitchColorSupported(@NonNull final String helixId, final int nodeId);

    /**
     * A read names one ColorComponent, while a change sends the whole color as JSON.
     */
    void requestZwaveSwitchColor(@NonNull final String helixId, final int nodeId, final ColorComponent colorComponent);

    void requestZwaveSwitchColorChange(@NonNull final String helixId, final int nodeId, @NonNull final JSONObject color);

    void requestZwaveSwitchMultilevelState(@NonNull final String helixId, final int nodeId);

    /**
     * The new level is passed as a plain int.
     */
    void requestZwaveSwitchMultilevelStateChange(@NonNull final String helixId, final int nodeId, final int value);

    void requestZwaveThermostatSetpointSupported(@NonNull final String helixId, final int nodeId);

    void requestZwaveThermostatSetpoint(@NonNull final String helixId, final int nodeId, final ThermostatSetpointType setpointType);

    /**
     * The new setpoint carries both a numeric temperature and its TemperatureScale.
     */
    void requestZwaveThermostatSetpointChange(@NonNull final String helixId, final int nodeId, final ThermostatSetpointType setpointType, final double temperatureValue, final TemperatureScale temperatureScale);

    void requestZwaveThermostatModeSupported(@NonNull final String helixId, final int nodeId);

    void requestZwaveThermostatMode(@NonNull final String helixId, final int nodeId);

    void requestZwaveThermostatModeChange(@NonNull final String helixId, final int nodeId, final ThermostatMode thermostatMode);

    void requestZwaveThermostatFanModeSupported(@NonNull final String helixId, final int nodeId);

    void requestZwaveThermostatFanMode(@NonNull final String helixId, final int nodeId);

    /**
     * The mode requests for thermostat and fan each come as three: supported, current and change.
     */
    void requestZwaveThermostatFanModeChange(@NonNull final String helixId, final int nodeId, final ThermostatFanMode fanMode);

    void requestZwaveThermostatFanState(@NonNull final String helixId, final int nodeId);

    void requestZwaveThermostatOperatingState(@NonNull final String helixId, final int nodeId);

    void requestZwaveThermostatCurrentAirTemp(@NonNull final String helixId, final int nodeId);
}
