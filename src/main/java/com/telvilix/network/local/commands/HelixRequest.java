/*
 * Turns typed calls into Helix protocol command buffers and queues them on a local Connection.
 * Most public methods narrow their int, double or enum arguments to the byte or float widths the
 * HelixProtocol assemblers take. They then have HelixProtocol build a ByteBuffer and hand it to
 * connection.enqueCommand. No method returns a value or waits for a reply, and the class keeps no
 * state between calls, so every call depends only on its arguments and the connection passed in.
 */
package com.telvilix.network.local.commands;

import com.telvilix.enums.VirtualKeyStroke;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.enums.helix.DoorLockMode;
import com.telvilix.enums.helix.SensorScale;
import com.telvilix.enums.helix.SensorType;
import com.telvilix.enums.helix.ThermostatFanMode;
import com.telvilix.enums.helix.ThermostatMode;
import com.telvilix.network.local.Connection;
import com.telvilix.network.local.protocols.HelixProtocol;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;

/**
 * Holds only static entry points; callers pass the target Connection on every call instead of
 * storing it in an instance.
 */
public class HelixRequest {
    /**
     * Package-private, so code outside this package cannot create an instance; every public method
     * is static and needs none.
     */
    HelixRequest() {
    }

    /**
     * Both ints are narrowed with a plain byte cast and are not range-checked, so only the low
     * eight bits reach the assembler. For example, an index of 300 arrives as 44 (300 minus 256),
     * and a count of 200 arrives as the byte -56, which still carries the bit pattern 0xC8. A
     * count of zero is passed through unchanged. The same narrowing applies to every index, count
     * and id argument below.
     */
    public static void requestArmingLevelNames(Connection connection, int armingLevelIndex, int numberOfNames) {
        connection.enqueCommand(HelixProtocol.assembleRequestArmingLevelNames((byte) armingLevelIndex, (byte) numberOfNames));
    }

    public static void requestArmingLevelOptions(Connection connection) {
        connection.enqueCommand(HelixProtocol.assembleRequestArmingLevelOptions());
    }

    public static void requestConfigVersions(Connection connection) {
        connection.enqueCommand(HelixProtocol.assembleRequestConfigVersions());
    }

    /**
     * The pin string goes to the assembler unchanged, so its encoding and any length rules are
     * applied there. The two flags are passed in the order isSecondaryUser then requestTrouble.
     */
    public static void requestDisarmWithPin(Connection connection, boolean isSecondaryUser, boolean requestTrouble, String pinCode) {
        connection.enqueCommand(HelixProtocol.assembleRequestDisarmWithPin(isSecondaryUser, requestTrouble, pinCode));
    }

    public static void requestFirmwareVersion(Connection connection) {
        connection.enqueCommand(HelixProtocol.assembleRequestFirmwareVersion());
    }

    /**
     * The arming level is sent as its byte code. A null armingLevel throws NullPointerException on
     * getByteCode before anything is queued, and the area index is narrowed like the other
     * indices.
     */
    public static void requestForceArm(Connection connection, ArmingLevel armingLevel, int areaIndex) {
        connection.enqueCommand(HelixProtocol.assembleRequestForceArm((byte) armingLevel.getByteCode(), (byte) areaIndex));
    }

    public static void requestHighestUsedIndices(Connection connection) {
        connection.enqueCommand(HelixProtocol.assembleRequestHighestUsedIndices());
    }

    /**
     * Index plus count window into the keyfob list. The same start-and-count pattern serves
     * pinpads, sirens, mobile devices, users and zones below.
     */
    public static void requestKeyfobIds(Connection connection, int keyfobIndex, int numberOfIds) {
        connection.enqueCommand(HelixProtocol.assembleRequestKeyfobIds((byte) keyfobIndex, (byte) numberOfIds));
    }

    public static void requestKeyfobStatuses(Connection connection, int keyfobIndex, int numberOfStatuses) {
        connection.enqueCommand(HelixProtocol.assembleRequestKeyfobStatuses((byte) keyfobIndex, (byte) numberOfStatuses));
    }

    /**
     * The second argument is an action index within the scene, not a count, unlike the list
     * requests above.
     */
    public static void requestLocalSceneActions(Connection connection, int sceneIndex, int actionIndex) {
        connection.enqueCommand(HelixProtocol.assembleRequestLocalSceneActions((byte) sceneIndex, (byte) actionIndex));
    }

    /**
     * Only the scene name is supplied; this call passes no scene index to the assembler.
     */
    public static void requestLocalSceneAdd(Connection connection, String sceneName) {
        connection.enqueCommand(HelixProtocol.assembleRequestLocalSceneAdd(sceneName));
    }

    /**
     * The JSON action object is handed over as given. Turning it into bytes happens inside the
     * assembler, so the fields it needs are set by that code.
     */
    public static void requestLocalSceneAddAction(Connection connection, int sceneIndex, JSONObject newJsonAction) {
        connection.enqueCommand(HelixProtocol.assembleRequestLocalSceneAddAction((byte) sceneIndex, newJsonAction));
    }

    public static void requestLocalSceneAddTrigger(Connection connection, int sceneIndex, JSONObject newJsonTrigger) {
        connection.enqueCommand(HelixProtocol.assembleRequestLocalSceneAddTrigger((byte) sceneIndex, newJsonTrigger));
    }

    public static void requestLocalSceneDelete(Connection connection, int sceneIndex) {
        connection.enqueCommand(HelixProtocol.assembleRequestLocalSceneDelete((byte) sceneIndex));
    }

    /**
     * Takes a JSONArray of the actions to delete, so one command can remove several actions from
     * the same scene.
     */
    public static void requestLocalSceneDeleteActions(Connection connection, int sceneIndex, JSONArray jsonActionArrayToDelete) {
        connection.enqueCommand(HelixProtocol.assembleRequestLocalSceneDeleteActions((byte) sceneIndex, jsonActionArrayToDelete));
    }

    public static void requestLocalSceneDeleteTriggers(Connection connection, int sceneIndex, JSONArray jsonTriggerArrayToDelete) {
        connection.enqueCommand(HelixProtocol.assembleRequestLocalSceneDeleteTriggers((byte) sceneIndex, jsonTriggerArrayToDelete));
    }

    public static void requestLocalSceneExecuteNow(Connection connection, int sceneIndex) {
        connection.enqueCommand(HelixProtocol.assembleRequestLocalSceneExecuteNow((byte) sceneIndex));
    }

    /**
     * Sends the enabled flag, name, actions and triggers for one scene together in a single
     * command.
     */
    public static void requestLocalSceneModify(Connection connection, int sceneIndex, boolean enabled, String sceneName, JSONArray jsonActions, JSONArray jsonTriggers) {
        connection.enqueCommand(HelixProtocol.assembleRequestLocalSceneModify((byte) sceneIndex, enabled, sceneName, jsonActions, jsonTriggers));
    }

    public static void requestLocalSceneRename(Connection connection, int sceneIndex, String sceneName) {
        connection.enqueCommand(HelixProtocol.assembleRequestLocalSceneRename((byte) sceneIndex, sceneName));
    }

    /**
     * The second argument is a trigger index within the scene, mirroring requestLocalSceneActions.
     */
    public static void requestLocalSceneTriggers(Connection connection, int sceneIndex, int triggerIndex) {
        connection.enqueCommand(HelixProtocol.assembleRequestLocalSceneTriggers((byte) sceneIndex, (byte) triggerIndex));
    }

    /**
     * The scene list is read as a window starting at sceneIndex and spanning numberOfScenes
     * entries, both narrowed to bytes.
     */
    public static void requestLocalScenes(Connection connection, int sceneIndex, int numberOfScenes) {
        connection.enqueCommand(HelixProtocol.assembleRequestLocalScenes((byte) sceneIndex, (byte) numberOfScenes));
    }

    public static void requestLocation(Connection connection) {
        connection.enqueCommand(HelixProtocol.assembleRequestLocation());
    }

    /**
     * Latitude and longitude are narrowed from double to float, keeping about seven significant
     * digits. For a longitude between 128 and 180 degrees the float step is 2 to the minus 16,
     * about 0.000015 degree, so finer detail is lost.
     */
    public static void requestLocationUpdate(Connection connection, double latitude, double longitude) {
        connection.enqueCommand(HelixProtocol.assembleRequestLocationUpdate((float) latitude, (float) longitude));
    }

    /**
     * One of four mobile-device queries (configs, names, statuses, versions) that share the same
     * index-and-count shape.
     */
    public static void requestMobDeviceConfigs(Connection connection, int mobileDeviceIndex, int numberOfConfigs) {
        connection.enqueCommand(HelixProtocol.assembleRequestMobDeviceConfigs((byte) mobileDeviceIndex, (byte) numberOfConfigs));
    }

    public static void requestMobDeviceNames(Connection connection, int mobileDeviceIndex, int numberOfNames) {
        connection.enqueCommand(HelixProtocol.assembleRequestMobDeviceNames((byte) mobileDeviceIndex, (byte) numberOfNames));
    }

    public static void requestMobDeviceStatuses(Connection connection, int mobileDeviceIndex, int numberOfStatuses) {
        connection.enqueCommand(HelixProtocol.assembleRequestMobDeviceStatuses((byte) mobileDeviceIndex, (byte) numberOfStatuses));
    }

    public static void requestMobDeviceVersions(Connection connection, int mobileDeviceIndex, int numberOfVersions) {
        connection.enqueCommand(HelixProtocol.assembleRequestMobDeviceVersions((byte) mobileDeviceIndex, (byte) numberOfVersions));
    }

    public static void requestPanelDefinition(Connection connection) {
        connection.enqueCommand(HelixProtocol.assembleRequestPanelDefinition());
    }

    public static void requestPanelStatus(Connection connection) {
        connection.enqueCommand(HelixProtocol.assembleRequestPanelStatus());
    }

    public static void requestPinpadIds(Connection connection, int pinpadIndex, int numberOfIds) {
        connection.enqueCommand(HelixProtocol.assembleRequestPinpadIds((byte) pinpadIndex, (byte) numberOfIds));
    }

    public static void requestPinpadStatuses(Connection connection, int pinpadIndex, int numberOfStatuses) {
        connection.enqueCommand(HelixProtocol.assembleRequestPinpadStatuses((byte) pinpadIndex, (byte) numberOfStatuses));
    }

    public static void requestPrimaryWifiCredentials(Connection connection) {
    }

    public static void requestSecondaryWifiCredentials(Connection connection) {
    }

    public static void requestSensorReset(Connection connection) {
    }

    /**
     * The assembler takes requestTrouble before isSecondaryUser, the opposite order from the
     * disarm assembler. Keep each call's argument order matched to its own assembler when editing.
     * A null armingLevel throws NullPointerException before queuing.
     */
    public static void requestSetArmingLevel(Connection connection, ArmingLevel armingLevel, boolean requestTrouble, boolean isSecondaryUser, int areaIndex) {
        connection.enqueCommand(HelixProtocol.assembleRequestSetArmingLevel((byte) armingLevel.getByteCode(), requestTrouble, isSecondaryUser, (byte) areaIndex));
    }

    /**
     * The single boolean is passed through as the global chime value.
     */
    public static void requestSetGlobalChime(Connection connection, boolean value) {
        connection.enqueCommand(HelixProtocol.assembleRequestSetGlobalChime(value));
    }

    /**
     * Targets one panel by index; the index is narrowed to a byte.
     */
    public static void requestSilenceTroubleBeeps(Connection connection, int panelIndex) {
        connection.enqueCommand(HelixProtocol.assembleRequestSilenceTroubleBeeps((byte) panelIndex));
    }

    public static void requestSirenIds(Connection connection, int sirenIndex, int numberOfIds) {
        connection.enqueCommand(HelixProtocol.assembleRequestSirenIds((byte) sirenIndex, (byte) numberOfIds));
    }

    public static void requestSirenStatuses(Connection connection, int sirenIndex, int numberOfStatuses) {
        connection.enqueCommand(HelixProtocol.assembleRequestSirenStatuses((byte) sirenIndex, (byte) numberOfStatuses));
    }

    public static void requestSoftReset(Connection connection) {
        connection.enqueCommand(HelixProtocol.assembleRequestSoftReset());
    }

    public static void requestTimezoneOffset(Connection connection) {
        connection.enqueCommand(HelixProtocol.assembleRequestTimezoneOffset());
    }

    /**
     * Hours and minutes arrive already as bytes and are passed to the write assembler without any
     * cast or check. Keeping them in range is therefore up to the caller.
     */
    public static void requestTimezoneOffsetUpdate(Connection connection, byte hours, byte minutes) {
        connection.enqueCommand(HelixProtocol.assembleWriteTimezoneOffset(hours, minutes));
    }

    /**
     * Reads a window of user entries starting at userIndex.
     */
    public static void requestUsers(Connection connection, int userIndex, int numberOfUsers) {
        connection.enqueCommand(HelixProtocol.assembleRequestUsers((byte) userIndex, (byte) numberOfUsers));
    }

    public static void requestVirtualKeypadInput(Connection connection, VirtualKeyStroke... keyStrokes) {
    }

    public static void requestVirtualKeypadOutput(Connection connection) {
    }

    public static void requestVirtualKeypadOutputEnable(Connection connection, boolean enabled) {
    }

    /**
     * The zone index and password index are each narrowed to a byte. The bypass flag selects
     * whether the zone is put into or taken out of bypass.
     */
    public static void requestZoneBypass(Connection connection, int zoneIndex, boolean bypass, int passwordIndex) {
        connection.enqueCommand(HelixProtocol.assembleRequestZoneBypass((byte) zoneIndex, bypass, (byte) passwordIndex));
    }

    public static void requestZoneConfigurations(Connection connection, int zoneIndex, int numberOfZones) {
        connection.enqueCommand(HelixProtocol.assembleRequestZoneConfigurations((byte) zoneIndex, (byte) numberOfZones));
    }

    /**
     * Names a single zone; unlike the list requests there is no count argument.
     */
    public static void requestZoneName(Connection connection, int zoneIndex) {
        connection.enqueCommand(HelixProtocol.assembleRequestZoneName((byte) zoneIndex));
    }

    /**
     * The settings object is passed untouched, so only the keys the assembler reads have any
     * effect on the command.
     */
    public static void requestZoneOptionsUpdate(Connection connection, int zoneIndex, JSONObject newSettings) {
        connection.enqueCommand(HelixProtocol.assembleRequestZoneOptionsUpdate((byte) zoneIndex, newSettings));
    }

    /**
     * The new name string is handed to the assembler as is.
     */
    public static void requestZoneRename(Connection connection, int zoneIndex, String name) {
        connection.enqueCommand(HelixProtocol.assembleRequestZoneRename((byte) zoneIndex, name));
    }

    public static void requestZoneStatuses(Connection connection, int zoneIndex, int numberOfZones) {
        connection.enqueCommand(HelixProtocol.assembleRequestZoneStatuses((byte) zoneIndex, (byte) numberOfZones));
    }

    public static void requestZwaveAddDevice(Connection connection) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveAddDevice());
    }

    /**
     * Node ids above 127 become negative Java bytes but keep their bit pattern. For example, node
     * 232 is sent as -24, which is 0xE8. The same holds for every nodeId argument in the Z-Wave
     * calls below.
     */
    public static void requestZwaveBasicGetState(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveBasicGetState((byte) nodeId));
    }

    public static void requestZwaveBatteryLevelState(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveBatteryLevelState((byte) nodeId));
    }

    /**
     * The boolean is forwarded to the board reset assembler without being interpreted here.
     */
    public static void requestZwaveBoardReset(Connection connection, boolean enabled) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveBoardReset(enabled));
    }

    public static void requestZwaveCancelOperation(Connection connection) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveCancelOperation());
    }

    public static void requestZwaveCommandClasses(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveCommandClasses((byte) nodeId));
    }

    public static void requestZwaveDeviceNames(Connection connection, int mobileDeviceIndex, int numberOfNames) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveDeviceNames((byte) mobileDeviceIndex, (byte) numberOfNames));
    }

    /**
     * Takes a record index and count but no node id, so the assembler receives only the log
     * window.
     */
    public static void requestZwaveDoorLockLog(Connection connection, int recordIndex, int count) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveDoorLockLog((byte) recordIndex, (byte) count));
    }

    public static void requestZwaveDoorLockLogMaxCount(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveDoorLockLogMaxCount((byte) nodeId));
    }

    public static void requestZwaveDoorLockMode(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveDoorLockMode((byte) nodeId));
    }

    public static void requestZwaveDoorLockModeChange(Connection connection, int nodeId, boolean secured) {
        // The boolean picks between the SECURED and UNSECURED byte codes. For example, true sends
        // DoorLockMode.SECURED's code narrowed to a byte, and false sends UNSECURED's code.
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveDoorLockModeChange((byte) nodeId, (byte) (secured ? DoorLockMode.SECURED.getByteCode() : DoorLockMode.UNSECURED.getByteCode())));
    }

    public static void requestZwaveDoorLockUserCode(Connection connection, int nodeId, int userCodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveDoorLockUserCode((byte) nodeId, (byte) userCodeId));
    }

    /**
     * The user code string goes to the assembler unchanged, and the slot number is narrowed like
     * the other ids.
     */
    public static void requestZwaveDoorLockUserCodeAdd(Connection connection, int nodeId, int userCodeId, String userCode) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveDoorLockUserCodeAdd((byte) nodeId, (byte) userCodeId, userCode));
    }

    public static void requestZwaveDoorLockUserCodeDelete(Connection connection, int nodeId, int userCodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveDoorLockUserCodeDelete((byte) nodeId, (byte) userCodeId));
    }

    public static void requestZwaveDoorLockUserCodeEdit(Connection connection, int nodeId, int userCodeId, String userCode) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveDoorLockUserCodeAdd((byte) nodeId, (byte) userCodeId, userCode));
    }

    public static void requestZwaveDoorLockUserMaxCount(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveDoorLockUserMaxCount((byte) nodeId));
    }

    public static void requestZwaveDsk(Connection connection) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveDsk());
    }

    public static void requestZwaveGarageDoorState(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveGarageDoorState((byte) nodeId));
    }

    /**
     * The openMode flag is forwarded as a boolean; the assembler decides which byte it becomes.
     */
    public static void requestZwaveGarageDoorStateChange(Connection connection, int nodeId, boolean openMode) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveGarageDoorStateChange((byte) nodeId, openMode));
    }

    public static void requestZwaveIsBoardInstalled(Connection connection) {
        // Queues the expansion slot 3 information request. Whether a board is installed is read
        // from the reply to that request, not from this call.
        connection.enqueCommand(HelixProtocol.assembleRequestExpansionSlot3Info());
    }

    public static void requestZwaveLearnNetworkClassic(Connection connection) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveLearnNetworkClassic());
    }

    public static void requestZwaveLearnNetworkExclude(Connection connection) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveLearnNetworkExclude());
    }

    public static void requestZwaveLearnNetworkInclude(Connection connection) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveLearnNetworkInclude());
    }

    /**
     * The command name and encapsulated JSON are forwarded untouched, and only the node and
     * endpoint ids are narrowed.
     */
    public static void requestZwaveMultiChannelCommand(Connection connection, int nodeId, int multiChannelEndpointId, String command, JSONObject encapsulatedCommand) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveMultiChannelCommand((byte) nodeId, (byte) multiChannelEndpointId, command, encapsulatedCommand));
    }

    public static void requestZwaveMultiChannelEndpointCount(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveMultiChannelEndpointCount((byte) nodeId));
    }

    /**
     * Asks for one endpoint's capabilities on one node; both ids are narrowed to bytes.
     */
    public static void requestZwaveMultiChannelGetCapabilities(Connection connection, int nodeId, int multiChannelEndpointId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveMultiChannelGetCapabilities((byte) nodeId, (byte) multiChannelEndpointId));
    }

    public static void requestZwaveNetworkInfo(Connection connection) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveNetworkInfo());
    }

    public static void requestZwaveNodes(Connection connection) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveNodes());
    }

    public static void requestZwaveOptimizeNetwork(Connection connection) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveOptimizeNetwork());
    }

    public static void requestZwaveProtocolInfo(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveProtocolInfo((byte) nodeId));
    }

    public static void requestZwaveRemoveDevice(Connection connection) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveRemoveDevice());
    }

    /**
     * Names the node to remove by id, unlike requestZwaveRemoveDevice, which takes no id.
     */
    public static void requestZwaveRemoveFailedDevice(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveRemoveFailedDevice((byte) nodeId));
    }

    public static void requestZwaveRenameDevice(Connection connection, int nodeId, String name) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveRenameDevice((byte) nodeId, name));
    }

    /**
     * Takes the id of the node to replace, narrowed to a byte.
     */
    public static void requestZwaveReplaceFailedNode(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveReplaceFailedNode((byte) nodeId));
    }

    public static void requestZwaveSensorBinaryReading(Connection connection, int nodeId, SensorType sensorType) {
    }

    public static void requestZwaveSensorBinarySupportedSensors(Connection connection, int nodeId) {
    }

    /**
     * Missing arguments are sent as byte -1, which is 0xFF. If type is null, both type and scale
     * go as -1 and any scale given is ignored. If only scale is null, the type byte code goes with
     * scale -1. A null type never reaches getByteCode, so no NullPointerException arises from it.
     */
    public static void requestZwaveSensorMultilevelReading(Connection connection, int nodeId, SensorType type, SensorScale scale) {
        ByteBuffer command;
        if (type == null) {
            command = HelixProtocol.assembleRequestZwaveSensorMultilevelReading((byte) nodeId, (byte) -1, (byte) -1);
        } else if (scale == null) {
            command = HelixProtocol.assembleRequestZwaveSensorMultilevelReading((byte) nodeId, (byte) type.getByteCode(), (byte) -1);
        } else {
            command = HelixProtocol.assembleRequestZwaveSensorMultilevelReading((byte) nodeId, (byte) type.getByteCode(), (byte) scale.getByteCode());
        }
        connection.enqueCommand(command);
    }

    /**
     * A null type is sent as byte -1 (0xFF) rather than dereferenced. Otherwise the type's byte
     * code is narrowed and sent.
     */
    public static void requestZwaveSensorMultilevelSupportedScales(Connection connection, int nodeId, SensorType type) {
        ByteBuffer command;
        if (type == null) {
            command = HelixProtocol.assembleRequestZwaveSensorMultilevelSupportedScales((byte) nodeId, (byte) -1);
        } else {
            command = HelixProtocol.assembleRequestZwaveSensorMultilevelSupportedScales((byte) nodeId, (byte) type.getByteCode());
        }
        connection.enqueCommand(command);
    }

    public static void requestZwaveSensorMultilevelSupportedSensors(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveSensorMultilevelSupportedSensors((byte) nodeId));
    }

    public static void requestZwaveSwitchBinaryState(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveSwitchBinaryState((byte) nodeId));
    }

    public static void requestZwaveSwitchBinaryStateChange(Connection connection, int nodeId, boolean openMode) {
        // The boolean is forwarded as is; mapping it to an on or off byte happens in the
        // assembler.
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveSwitchBinaryStateChange((byte) nodeId, openMode));
    }

    public static void requestZwaveSwitchMultilevelState(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveSwitchMultilevelState((byte) nodeId));
    }

    /**
     * The target value is narrowed without clamping. For example, 255 is sent as -1 (0xFF), and
     * 300 is sent as 44.
     */
    public static void requestZwaveSwitchMultilevelStateChange(Connection connection, int nodeId, int targetValue) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveSwitchMultilevelStateChange((byte) nodeId, (byte) targetValue));
    }

    public static void requestZwaveThermostatCurrentAirTemp(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveThermostatCurrentAirTemp((byte) nodeId));
    }

    public static void requestZwaveThermostatFanMode(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveThermostatFanMode((byte) nodeId));
    }

    public static void requestZwaveThermostatFanModeChange(Connection connection, int nodeId, ThermostatFanMode mode) {
        // The fan mode is sent as its byte code; a null mode throws NullPointerException before
        // the command is built.
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveThermostatFanModeChange((byte) nodeId, (byte) mode.getByteCode()));
    }

    public static void requestZwaveThermostatFanModeSupported(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveThermostatFanModeSupported((byte) nodeId));
    }

    public static void requestZwaveThermostatFanState(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveThermostatFanState((byte) nodeId));
    }

    public static void requestZwaveThermostatMode(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveThermostatMode((byte) nodeId));
    }

    public static void requestZwaveThermostatModeChange(Connection connection, int nodeId, ThermostatMode mode) {
        // Same pattern as the fan mode change: the enum's byte code is narrowed, and null throws
        // before queuing.
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveThermostatModeChange((byte) nodeId, (byte) mode.getByteCode()));
    }

    public static void requestZwaveThermostatModeSupported(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveThermostatModeSupported((byte) nodeId));
    }

    public static void requestZwaveThermostatOperatingMode(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveThermostatOperatingMode((byte) nodeId));
    }

    public static void requestZwaveThermostatSetpoint(Connection connection, int nodeId, int setpointType) {
        // The setpoint type is a raw int narrowed to a byte, not an enum.
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveThermostatSetpoint((byte) nodeId, (byte) setpointType));
    }

    public static void requestZwaveThermostatSetpointChange(Connection connection, int nodeId, int setpointType, double newSetpointValue, int scaleByteCode) {
        // The setpoint is truncated toward zero, then narrowed to a byte, so fractions are
        // dropped. For example, 72.9 becomes 72, -3.7 becomes -3, and 200.0 becomes the byte -56.
        // The scale is passed as a raw byte code.
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveThermostatSetpointChange((byte) nodeId, (byte) setpointType, (byte) (int) newSetpointValue, (byte) scaleByteCode));
    }

    public static void requestZwaveThermostatSetpointSupported(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveThermostatSetpointSupported((byte) nodeId));
    }

    public static void requestZwaveTimeOffset(Connection connection, int nodeId) {
        // Reads the node's time offset; the sync variant below takes the same single node id.
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveTimeOffset((byte) nodeId));
    }

    public static void requestZwaveTimeOffsetSync(Connection connection, int nodeId) {
        // Takes only the node id; this call passes no time values to the assembler.
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveTimeOffsetSync((byte) nodeId));
    }

    public static void requestZwaveTimeParameters(Connection connection, int nodeId) {
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveTimeParameters((byte) nodeId));
    }

    public static void requestZwaveTimeParametersSync(Connection connection, int nodeId) {
        // Like the offset sync above, only the node id is passed, so the parameters that get
        // synced are chosen by the assembler.
        connection.enqueCommand(HelixProtocol.assembleRequestZwaveTimeParametersSync((byte) nodeId));
    }
}
