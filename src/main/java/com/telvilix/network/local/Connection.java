/*
 * Keeps an ordered queue of outgoing command packets for a local Helix connection and sends them
 * one at a time. enqueCommand stamps each packet with a sequence number and CRC, then sends the
 * queue head unless a reply is pending. The timeout clocks set the waiting flag, and when a wait
 * expires mTimeoutRunner either re-sends the head or drops it through retryOrDeque; after enough
 * consecutive timeouts it calls reconnect instead. A self-rescheduling heartbeat queues a hardware
 * status request every 15 seconds. Most CommPath requests go to HelixRequest with this connection,
 * some go to SharedWebSocket only when it is connected, and some do nothing.
 */
package com.telvilix.network.local;

import android.os.SystemClock;

import com.telvilix.App;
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
import com.telvilix.network.common.CommPath;
import com.telvilix.network.local.commands.HelixRequest;
import com.telvilix.network.local.protocols.HelixProtocol;
import com.telvilix.network.remote.SharedWebSocket;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Connection extends CommPath<ByteBuffer> {

    /**
     * Delay in milliseconds between heartbeat runs, and before the first run after startHeartbeat.
     */
    private static final long HEARTBEAT_INTERVAL = 15000;
    /**
     * Milliseconds startTimeoutClock waits for a reply before mTimeoutRunner fires.
     */
    private static final long COMMAND_TIMEOUT_WINDOW = 3000;
    /**
     * Consecutive timeouts that trigger reconnect; only stopTimeoutClock resets the count. With
     * RETRY_LIMIT 4, one unanswered command times out five times before it is dropped, so a second
     * unanswered command reaches ten, and its fifth timeout calls reconnect instead of
     * retryOrDeque.
     */
    private static final long COMMAND_TIMEOUT_LIMIT = 10;
    /**
     * Re-sends allowed for the queue head after its first send; retryOrDeque compares the count
     * before incrementing, so a command goes out at most five times.
     */
    protected static final int RETRY_LIMIT = 4;
    /**
     * Log tag built from HelixProtocol's class name rather than this class, so subclasses log
     * under the protocol's name.
     */
    protected static final String TAG = HelixProtocol.class.getSimpleName();

    /**
     * Last sequence number written by finalizePacket; init sets it back to 0, so the first packet
     * after init carries 1.
     */
    protected final AtomicLong mOutgoingSequenceNumber = new AtomicLong();
    /**
     * Re-sends of the current head; dequeCommand and init reset it to 0.
     */
    protected final AtomicInteger mRetryCounter = new AtomicInteger();
    /**
     * The head is the command that was last sent or is about to be sent, and it stays queued until
     * dequeCommand polls it. Compound steps still lock on the queue object so that poll, flag
     * changes and sendNext happen as one unit.
     */
    private final ConcurrentLinkedQueue<ByteBuffer> mCommandQueue = new ConcurrentLinkedQueue<>();
    /**
     * Only stored and returned here; setIncomingSequenceNumber is the sole writer in this class.
     */
    private final AtomicLong mIncomingSequenceNumber = new AtomicLong();
    /**
     * Counts timeouts across commands; dequeCommand does not reset it, only stopTimeoutClock and
     * init do.
     */
    private final AtomicInteger mTimeoutCounter = new AtomicInteger();
    /**
     * True while a sent command is waiting for a reply; while it is set, enqueCommand only queues
     * and does not send.
     */
    private final AtomicBoolean mWaiting = new AtomicBoolean();
    /**
     * Runs on App.sScheduledExecutor when a timeout clock expires, so reconnect and any re-send
     * happen on that executor thread.
     */
    private final Runnable mTimeoutRunner = () -> {

        if (mTimeoutCounter.incrementAndGet() >= COMMAND_TIMEOUT_LIMIT) {

            reconnect();

        } else retryOrDeque();
    };
    /**
     * Anonymous class instead of a lambda so run can reschedule itself through this, which keeps
     * one instance that cancelHeartbeat and startHeartbeat can pass to remove.
     */
    private final Runnable mHeartbeatRunner = new Runnable() {
        @Override
        public void run() {

            ByteBuffer buffer = HelixProtocol.assembleRequestHardwareStatus();
            // The heartbeat goes through the normal queue, so it gets its own sequence number and
            // waits behind any command awaiting a reply.
            enqueCommand(buffer);
            // Schedules the next run only after queuing, so the interval counts from each run
            // rather than from a fixed start.
            App.sScheduledExecutor.schedule(this, HEARTBEAT_INTERVAL, TimeUnit.MILLISECONDS);
        }
    };

    protected String mDeviceId;
    protected byte[] mSessionKey;

    /**
     * Passes the same runnable instance to remove that startHeartbeat and the heartbeat itself
     * schedule.
     */
    public void cancelHeartbeat() {

        App.sScheduledExecutor.remove(mHeartbeatRunner);
    }

    /**
     * Drops the head, which is the command just finished or given up on, clears the wait and retry
     * state, then sends the new head. On an empty queue poll returns null and sendNext returns
     * without sending.
     */
    public void dequeCommand() {

        synchronized (mCommandQueue) {

            mCommandQueue.poll();
            mWaiting.set(false);
            mRetryCounter.set(0);
            // Runs inside the lock, so an enqueCommand from another thread cannot slip in between
            // the poll and the next send.
            sendNext();
        }
    }

    /**
     * The packet is changed in place, because finalizePacket overwrites bytes 2 to 5 and adds the
     * CRC. Callers must not reuse the buffer afterwards.
     */
    public void enqueCommand(ByteBuffer command) {

        synchronized (mCommandQueue) {

            // Finalizing under the same lock as add keeps sequence numbers rising in queue order
            // even with concurrent callers.
            finalizePacket(command);
            mCommandQueue.add(command);

            if (!mWaiting.get()) {

                // sendNext sends the queue head, not necessarily this command. If earlier commands
                // are still queued while not waiting, the head is sent again.
                sendNext();
            }
        }
    }

    /**
     * The counter counts from 1. A value up to 0xFFFFFFFF is written as its low 32 bits; for
     * example, 0xFFFFFFFF becomes int -1, with bytes FF FF FF FF. Any larger count is written as
     * 0, while the AtomicLong keeps counting until init resets it.
     */
    private void finalizePacket(ByteBuffer packet) {

        final long sequence;
        long newValue = mOutgoingSequenceNumber.incrementAndGet();
        if (newValue > 0xFFFFFFFFL) {

            sequence = 0;

        } else sequence = newValue;

        ((Buffer) packet).position(2);
        // The position(2) call just before this makes putInt write bytes 2 to 5, so every packet
        // reserves those four bytes for the sequence, and the position ends at 6.
        packet.putInt((int) sequence);
        // addCrc runs after the sequence bytes are in place, so whatever it covers includes the
        // final sequence.
        HelixProtocol.addCrc(packet);
    }

    /**
     * Peeks without removing, so this is the command awaiting a reply, or null when the queue is
     * empty.
     */
    public ByteBuffer getCurrentCommand() {

        return mCommandQueue.peek();
    }

    public String getDeviceId() {

        return mDeviceId;
    }

    public long getIncomingSequenceNumber() {

        return mIncomingSequenceNumber.get();
    }

    public byte[] getSessionKey() {

        return mSessionKey;
    }

    /**
     * Resets the send counters and flags and makes a fresh session key. It does not clear the
     * queue or remove a pending timeout or heartbeat, so queued commands survive, but their
     * sequence numbers were stamped before the reset.
     */
    protected void init() {

        mOutgoingSequenceNumber.set(0);
        mWaiting.set(false);
        mTimeoutCounter.set(0);
        mRetryCounter.set(0);
        mSessionKey = HelixProtocol.createNewSessionKey();
    }

    /**
     * Called from mTimeoutRunner on the executor thread when the consecutive timeout count reaches
     * COMMAND_TIMEOUT_LIMIT.
     */
    protected abstract void reconnect();

    /**
     * Like the other HelixRequest delegations below, this ignores deviceId; the request is
     * addressed only through this connection.
     */
    @Override
    public void requestArmingLevelNames(String deviceId, int startIndex, int count) {

        HelixRequest.requestArmingLevelNames(this, startIndex, count);
    }

    @Override
    public void requestArmingLevelOptions(String deviceId) {

        HelixRequest.requestArmingLevelOptions(this);
    }

    @Override
    public void requestConfigVersions(String deviceId) {

        HelixRequest.requestConfigVersions(this);
    }

    @Override
    public void requestDisarmWithPin(String deviceId, boolean isSilent, boolean isSendSms, String pin) {

        HelixRequest.requestDisarmWithPin(this, isSilent, isSendSms, pin);
    }

    @Override
    public void requestDuressPin(String deviceId) {

        // Not supported over a local connection
    }

    @Override
    public void requestFirmwareVersion(String deviceId) {

        HelixRequest.requestFirmwareVersion(this);
    }

    @Override
    public void requestForceArm(String deviceId, ArmingLevel level, int mobileDevice) {

        HelixRequest.requestForceArm(this, level, mobileDevice);
    }

    @Override
    public void requestHighestUsedIndices(String deviceId) {

        HelixRequest.requestHighestUsedIndices(this);
    }

    /**
     * Answered by the Z-Wave board-installed request, not by a separately named request.
     */
    @Override
    public void requestIsZwaveSupported(String deviceId) {

        HelixRequest.requestZwaveIsBoardInstalled(this);
    }

    @Override
    public void requestLocalSceneAdd(String deviceId, String name) {

        HelixRequest.requestLocalSceneAdd(this, name);
    }

    @Override
    public void requestLocalSceneAddAction(String deviceId, int id, JSONObject action) {

        HelixRequest.requestLocalSceneAddAction(this, id, action);
    }

    @Override
    public void requestLocalSceneAddTrigger(String deviceId, int id, JSONObject trigger) {

        HelixRequest.requestLocalSceneAddTrigger(this, id, trigger);
    }

    @Override
    public void requestLocalSceneDelete(String deviceId, int id) {

        HelixRequest.requestLocalSceneDelete(this, id);
    }

    @Override
    public void requestLocalSceneDeleteActions(String deviceId, int id, JSONArray actions) {

        HelixRequest.requestLocalSceneDeleteActions(this, id, actions);
    }

    @Override
    public void requestLocalSceneDeleteTriggers(String deviceId, int id, JSONArray triggers) {

        HelixRequest.requestLocalSceneDeleteTriggers(this, id, triggers);
    }

    @Override
    public void requestLocalSceneExecuteNow(String deviceId, int id) {

        HelixRequest.requestLocalSceneExecuteNow(this, id);
    }

    @Override
    public void requestLocalSceneModify(String deviceId, int id, boolean enable, String name, JSONArray actions, JSONArray triggers) {

        HelixRequest.requestLocalSceneModify(this, id, enable, name, actions, triggers);
    }

    @Override
    public void requestLocalSceneRename(String deviceId, int id, String name) {

        HelixRequest.requestLocalSceneRename(this, id, name);
    }

    @Override
    public void requestLocalScenes(String deviceId, int startIndex, int count) {

        HelixRequest.requestLocalScenes(this, startIndex, count);
    }

    @Override
    public void requestLocation(String deviceId) {

        HelixRequest.requestLocation(this);
    }

    @Override
    public void requestLocationUpdate(String deviceId, double lat, double lng) {

        HelixRequest.requestLocationUpdate(this, lat, lng);
    }

    /**
     * Routed to the shortened HelixRequest.requestMobDeviceVersions.
     */
    @Override
    public void requestMobileDeviceVersions(String deviceId, int startIndex, int count) {

        HelixRequest.requestMobDeviceVersions(this, startIndex, count);
    }

    @Override
    public void requestModifySceneTriggerFlags(String deviceId, int sceneId, int triggerId, boolean enable) {

        // Not supported over a local connection
    }

    @Override
    public void requestPanelDefinition(String deviceId) {

        HelixRequest.requestPanelDefinition(this);
    }

    @Override
    public void requestPanelStatus(String deviceId) {

        HelixRequest.requestPanelStatus(this);
    }

    @Override
    public void requestPrimaryWifiCredentials(String deviceId) {

        HelixRequest.requestPrimaryWifiCredentials(this);
    }

    @Override
    public void requestSecondaryWifiCredentials(String deviceId) {

        HelixRequest.requestSecondaryWifiCredentials(this);
    }

    @Override
    public void requestSensorReset(String deviceId) {

        HelixRequest.requestSensorReset(this);
    }

    @Override
    public void requestSetArmingLevel(String deviceId, ArmingLevel level, boolean isSilent, boolean isSendSms, int mobileDevice) {

        HelixRequest.requestSetArmingLevel(this, level, isSilent, isSendSms, mobileDevice);
    }

    @Override
    public void requestSetGlobalChime(String deviceId, boolean on) {

        HelixRequest.requestSetGlobalChime(this, on);
    }

    @Override
    public void requestSilenceTroubleBeeps(String deviceId, int flags) {

        HelixRequest.requestSilenceTroubleBeeps(this, flags);
    }

    @Override
    public void requestSoftReset(String deviceId) {

        HelixRequest.requestSoftReset(this);
    }

    @Override
    public void requestTimezoneOffset(String deviceId) {

        HelixRequest.requestTimezoneOffset(this);
    }

    @Override
    public void requestTimezoneOffsetUpdate(String deviceId, int offset, boolean isUsingDst) {

        // Both values are narrowed to bytes, so an offset outside -128 to 127 wraps; for example,
        // 300 becomes 44. The DST flag is sent as 1 or 0.
        HelixRequest.requestTimezoneOffsetUpdate(this, (byte) offset, (byte) (isUsingDst ? 1 : 0));
    }

    /**
     * masterType and masterId are ignored; only the keystrokes reach HelixRequest.
     */
    @Override
    public void requestVirtualKeypadInput(DeviceType masterType, String masterId, VirtualKeyStroke... strokes) {

        HelixRequest.requestVirtualKeypadInput(this, strokes);
    }

    @Override
    public void requestVirtualKeypadOutput(String deviceId) {

        HelixRequest.requestVirtualKeypadOutput(this);
    }

    @Override
    public void requestVirtualKeypadOutputEnable(String deviceId, boolean enabled) {

        HelixRequest.requestVirtualKeypadOutputEnable(this, enabled);
    }

    @Override
    public void requestZoneBypass(String deviceId, int zoneId, boolean bypass, int partition) {

        HelixRequest.requestZoneBypass(this, zoneId, bypass, partition);
    }

    @Override
    public void requestZoneName(String deviceId, int zoneId) {

        HelixRequest.requestZoneName(this, zoneId);
    }

    @Override
    public void requestZoneOptionsUpdate(String deviceId, int id, JSONObject options) {

        HelixRequest.requestZoneOptionsUpdate(this, id, options);
    }

    @Override
    public void requestZoneRename(String deviceId, int zoneId, String zoneName) {

        HelixRequest.requestZoneRename(this, zoneId, zoneName);
    }

    @Override
    public void requestZwaveAddDevice(String deviceId) {

        HelixRequest.requestZwaveAddDevice(this);
    }

    @Override
    public void requestZwaveBasicGetState(String deviceId, int nodeId) {

        HelixRequest.requestZwaveBasicGetState(this, nodeId);
    }

    @Override
    public void requestZwaveBatteryLevelState(String deviceId, int nodeId) {

        HelixRequest.requestZwaveBatteryLevelState(this, nodeId);
    }

    @Override
    public void requestZwaveBoardReset(String deviceId, boolean hard) {

        HelixRequest.requestZwaveBoardReset(this, hard);
    }

    @Override
    public void requestZwaveCancelOperation(String deviceId) {

        HelixRequest.requestZwaveCancelOperation(this);
    }

    @Override
    public void requestZwaveCheckLastOnlineStatus(String deviceId, int nodeId) {

        // Not supported over a local connection
    }

    @Override
    public void requestZwaveCheckOnlineStatus(String deviceId, int nodeId) {

        // Not supported over a local connection
    }

    @Override
    public void requestZwaveCommandClasses(String deviceId, int nodeId) {

        HelixRequest.requestZwaveCommandClasses(this, nodeId);
    }

    @Override
    public void requestZwaveDeviceNames(String deviceId, int startIndex, int count) {

        HelixRequest.requestZwaveDeviceNames(this, startIndex, count);
    }

    @Override
    public void requestZwaveDoorLockLog(String deviceId, int nodeId, int logIndex) {

        HelixRequest.requestZwaveDoorLockLog(this, nodeId, logIndex);
    }

    @Override
    public void requestZwaveDoorLockLogMaxCount(String deviceId, int nodeId) {

        HelixRequest.requestZwaveDoorLockLogMaxCount(this, nodeId);
    }

    @Override
    public void requestZwaveDoorLockMode(String deviceId, int nodeId) {

        HelixRequest.requestZwaveDoorLockMode(this, nodeId);
    }

    @Override
    public void requestZwaveDoorLockModeChange(String deviceId, int nodeId, boolean secured) {

        HelixRequest.requestZwaveDoorLockModeChange(this, nodeId, secured);
    }

    @Override
    public void requestZwaveDoorLockUserCode(String deviceId, int nodeId, int code) {

        HelixRequest.requestZwaveDoorLockUserCode(this, nodeId, code);
    }

    @Override
    public void requestZwaveDoorLockUserCodeAdd(String deviceId, int nodeId, int slot, String code) {

        HelixRequest.requestZwaveDoorLockUserCodeAdd(this, nodeId, slot, code);
    }

    @Override
    public void requestZwaveDoorLockUserCodeDelete(String deviceId, int nodeId, int slot) {

        HelixRequest.requestZwaveDoorLockUserCodeDelete(this, nodeId, slot);
    }

    @Override
    public void requestZwaveDoorLockUserCodeEdit(String deviceId, int nodeId, int slot, String code) {

        HelixRequest.requestZwaveDoorLockUserCodeEdit(this, nodeId, slot, code);
    }

    @Override
    public void requestZwaveDoorLockUserMaxCount(String deviceId, int nodeId) {

        HelixRequest.requestZwaveDoorLockUserMaxCount(this, nodeId);
    }

    @Override
    public void requestZwaveDsk(String deviceId) {

        HelixRequest.requestZwaveDsk(this);
    }

    @Override
    public void requestZwaveEventsSupported(String deviceId, int nodeId) {

        // Sent through the shared web socket when it is connected
        boolean isWebSocketConnected = SharedWebSocket.getInstance().isConnected();
        // When the shared socket is not connected, the request is dropped without queuing or any
        // signal to the caller.
        if (isWebSocketConnected) {

            SharedWebSocket.getInstance().requestZwaveEventsSupported(deviceId, nodeId);
        }
    }

    @Override
    public void requestZwaveGarageDoorState(String deviceId, int nodeId) {

        HelixRequest.requestZwaveGarageDoorState(this, nodeId);
    }

    @Override
    public void requestZwaveGarageDoorStateChange(String deviceId, int nodeId, boolean open) {

        HelixRequest.requestZwaveGarageDoorStateChange(this, nodeId, open);
    }

    @Override
    public void requestZwaveLearnNetworkClassic(String deviceId) {

        HelixRequest.requestZwaveLearnNetworkClassic(this);
    }

    @Override
    public void requestZwaveLearnNetworkExclude(String deviceId) {

        HelixRequest.requestZwaveLearnNetworkExclude(this);
    }

    @Override
    public void requestZwaveLearnNetworkInclude(String deviceId) {

        HelixRequest.requestZwaveLearnNetworkInclude(this);
    }

    @Override
    public void requestZwaveMultiChannelCommand(String deviceId, int nodeId, int endpoint, String className, JSONObject nullableParams) {

        HelixRequest.requestZwaveMultiChannelCommand(this, nodeId, endpoint, className, nullableParams);
    }

    @Override
    public void requestZwaveMultiChannelEndpointsCount(String deviceId, int nodeId) {

        HelixRequest.requestZwaveMultiChannelEndpointCount(this, nodeId);
    }

    @Override
    public void requestZwaveMultiChannelFindAllEndpoints(String deviceId, int nodeId) {

        // Not supported over a local connection
    }

    @Override
    public void requestZwaveMultiChannelGetCapabilities(String deviceId, int nodeId, int endpoint) {

        HelixRequest.requestZwaveMultiChannelGetCapabilities(this, nodeId, endpoint);
    }

    @Override
    public void requestZwaveNodes(String deviceId) {

        HelixRequest.requestZwaveNodes(this);
    }

    @Override
    public void requestZwaveNotificationsSupported(String deviceId, int nodeId) {

        // Sent through the shared web socket when it is connected
        boolean isWebSocketConnected = SharedWebSocket.getInstance().isConnected();
        // As above, this request never uses the local queue and is dropped while the socket is
        // disconnected.
        if (isWebSocketConnected) {

            SharedWebSocket.getInstance().requestZwaveNotificationsSupported(deviceId, nodeId);
        }
    }

    @Override
    public void requestZwaveOptimizeNetwork(String deviceId) {

        HelixRequest.requestZwaveOptimizeNetwork(this);
    }

    @Override
    public void requestZwaveOptimizeNode(String deviceId, int nodeId) {

        // Not supported over a local connection
    }

    @Override
    public void requestZwavePowerLevel(String deviceId, int nodeId) {

        // Sent through the shared web socket when it is connected
        boolean isWebSocketConnected = SharedWebSocket.getInstance().isConnected();
        // Power level comes only from the shared socket; nothing is sent over this connection.
        if (isWebSocketConnected) {

            SharedWebSocket.getInstance().requestZwavePowerLevel(deviceId, nodeId);
        }
    }

    @Override
    public void requestZwaveRemoveDevice(String deviceId) {

        HelixRequest.requestZwaveRemoveDevice(this);
    }

    @Override
    public void requestZwaveRemoveFailedDevice(String deviceId, int nodeId) {

        HelixRequest.requestZwaveRemoveFailedDevice(this, nodeId);
    }

    @Override
    public void requestZwaveRenameDevice(String deviceId, int nodeId, String deviceName) {

        HelixRequest.requestZwaveRenameDevice(this, nodeId, deviceName);
    }

    @Override
    public void requestZwaveReplaceFailedNode(String deviceId, int nodeId) {

        HelixRequest.requestZwaveReplaceFailedNode(this, nodeId);
    }

    @Override
    public void requestZwaveSensorBinaryReading(String deviceId, int nodeId) {

        // Passes a null sensor type to the three-argument overload, which forwards it to the
        // shared socket unchanged.
        requestZwaveSensorBinaryReading(deviceId, nodeId, null);
    }

    @Override
    public void requestZwaveSensorBinaryReading(String deviceId, int nodeId, SensorType sensorType) {

        // Sent through the shared web socket when it is connected
        boolean isWebSocketConnected = SharedWebSocket.getInstance().isConnected();
        // Binary sensor readings bypass HelixRequest and are lost while the shared socket is down.
        if (isWebSocketConnected) {

            SharedWebSocket.getInstance().requestZwaveSensorBinaryReading(deviceId, nodeId, sensorType);
        }
    }

    @Override
    public void requestZwaveSensorBinarySupportedSensors(String deviceId, int nodeId) {

        // Sent through the shared web socket when it is connected
        boolean isWebSocketConnected = SharedWebSocket.getInstance().isConnected();
        if (isWebSocketConnected) {

            SharedWebSocket.getInstance().requestZwaveSensorBinarySupportedSensors(deviceId, nodeId);
        }
    }

    @Override
    public void requestZwaveSensorMultilevelReading(String deviceId, int nodeId) {

        // Fills in a null sensor type; the chain ends in the four-argument overload with null type
        // and null scale.
        requestZwaveSensorMultilevelReading(deviceId, nodeId, null);
    }

    @Override
    public void requestZwaveSensorMultilevelReading(String deviceId, int nodeId, SensorType sensorType) {

        // Fills in a null scale and passes the given type through.
        requestZwaveSensorMultilevelReading(deviceId, nodeId, sensorType, null);
    }

    @Override
    public void requestZwaveSensorMultilevelReading(String deviceId, int nodeId, SensorType sensorType, SensorScale sensorScale) {

        HelixRequest.requestZwaveSensorMultilevelReading(this, nodeId, sensorType, sensorScale);
    }

    @Override
    public void requestZwaveSensorMultilevelSupportedScales(String deviceId, int nodeId, SensorType sensorType) {

        HelixRequest.requestZwaveSensorMultilevelSupportedScales(this, nodeId, sensorType);
    }

    @Override
    public void requestZwaveSensorMultilevelSupportedSensors(String deviceId, int nodeId) {

        HelixRequest.requestZwaveSensorMultilevelSupportedSensors(this, nodeId);
    }

    @Override
    public void requestZwaveSwitchBinaryState(String deviceId, int nodeId) {

        HelixRequest.requestZwaveSwitchBinaryState(this, nodeId);
    }

    @Override
    public void requestZwaveSwitchBinaryStateChange(String deviceId, int nodeId, boolean on) {

        HelixRequest.requestZwaveSwitchBinaryStateChange(this, nodeId, on);
    }

    @Override
    public void requestZwaveSwitchColor(String deviceId, int nodeId, ColorComponent colorComponent) {

        // Sent through the shared web socket when it is connected
        boolean isWebSocketConnected = SharedWebSocket.getInstance().isConnected();
        // Color requests exist only over the shared socket here.
        if (isWebSocketConnected) {

            SharedWebSocket.getInstance().requestZwaveSwitchColor(deviceId, nodeId, colorComponent);
        }
    }

    @Override
    public void requestZwaveSwitchColorChange(String deviceId, int nodeId, JSONObject nullableParams) {

        // Sent through the shared web socket when it is connected
        boolean isWebSocketConnected = SharedWebSocket.getInstance().isConnected();
        // nullableParams is passed to the socket as given, including null.
        if (isWebSocketConnected) {

            SharedWebSocket.getInstance().requestZwaveSwitchColorChange(deviceId, nodeId, nullableParams);
        }
    }

    @Override
    public void requestZwaveSwitchColorSupported(String deviceId, int nodeId) {

        // Sent through the shared web socket when it is connected
        boolean isWebSocketConnected = SharedWebSocket.getInstance().isConnected();
        // Supported-color queries are also skipped when the shared socket is not connected.
        if (isWebSocketConnected) {

            SharedWebSocket.getInstance().requestZwaveSwitchColorSupported(deviceId, nodeId);
        }
    }

    @Override
    public void requestZwaveSwitchMultilevelState(String deviceId, int nodeId) {

        HelixRequest.requestZwaveSwitchMultilevelState(this, nodeId);
    }

    @Override
    public void requestZwaveSwitchMultilevelStateChange(String deviceId, int nodeId, int level) {

        HelixRequest.requestZwaveSwitchMultilevelStateChange(this, nodeId, level);
    }

    @Override
    public void requestZwaveThermostatCurrentAirTemp(String deviceId, int nodeId) {

        HelixRequest.requestZwaveThermostatCurrentAirTemp(this, nodeId);
    }

    @Override
    public void requestZwaveThermostatFanMode(String deviceId, int nodeId) {

        HelixRequest.requestZwaveThermostatFanMode(this, nodeId);
    }

    @Override
    public void requestZwaveThermostatFanModeChange(String deviceId, int nodeId, ThermostatFanMode mode) {

        HelixRequest.requestZwaveThermostatFanModeChange(this, nodeId, mode);
    }

    @Override
    public void requestZwaveThermostatFanModeSupported(String deviceId, int nodeId) {

        HelixRequest.requestZwaveThermostatFanModeSupported(this, nodeId);
    }

    @Override
    public void requestZwaveThermostatFanState(String deviceId, int nodeId) {

        HelixRequest.requestZwaveThermostatFanState(this, nodeId);
    }

    @Override
    public void requestZwaveThermostatMode(String deviceId, int nodeId) {

        HelixRequest.requestZwaveThermostatMode(this, nodeId);
    }

    @Override
    public void requestZwaveThermostatModeChange(String deviceId, int nodeId, ThermostatMode mode) {

        HelixRequest.requestZwaveThermostatModeChange(this, nodeId, mode);
    }

    @Override
    public void requestZwaveThermostatModeSupported(String deviceId, int nodeId) {

        HelixRequest.requestZwaveThermostatModeSupported(this, nodeId);
    }

    @Override
    public void requestZwaveThermostatOperatingState(String deviceId, int nodeId) {

        // The operating-state request maps to HelixRequest's OperatingMode method.
        HelixRequest.requestZwaveThermostatOperatingMode(this, nodeId);
    }

    @Override
    public void requestZwaveThermostatSetpoint(String deviceId, int nodeId, ThermostatSetpointType type) {

        // The setpoint type is sent as its byte code, so a null type throws here before anything
        // is queued.
        HelixRequest.requestZwaveThermostatSetpoint(this, nodeId, type.getByteCode());
    }

    @Override
    public void requestZwaveThermostatSetpointChange(String deviceId, int nodeId, ThermostatSetpointType type, double value, TemperatureScale scale) {

        // Type and scale are both turned into byte codes, so neither may be null, while the
        // temperature is passed on as a double.
        HelixRequest.requestZwaveThermostatSetpointChange(this, nodeId, type.getByteCode(), value, scale.getByteCode());
    }

    @Override
    public void requestZwaveThermostatSetpointSupported(String deviceId, int nodeId) {

        // Not supported over a local connection
    }

    @Override
    public void requestZwaveTimeOffset(String deviceId, int nodeId) {

        HelixRequest.requestZwaveTimeOffset(this, nodeId);
    }

    @Override
    public void requestZwaveTimeOffsetSync(String deviceId, int nodeId) {

        HelixRequest.requestZwaveTimeOffsetSync(this, nodeId);
    }

    @Override
    public void requestZwaveTimeParameters(String deviceId, int nodeId) {

        HelixRequest.requestZwaveTimeParameters(this, nodeId);
    }

    @Override
    public void requestZwaveTimeParametersSync(String deviceId, int nodeId) {

        HelixRequest.requestZwaveTimeParametersSync(this, nodeId);
    }

    /**
     * Called by mTimeoutRunner below the reconnect limit. Counter values 0 to 3 re-send the head,
     * and at 4 the counter moves to 5 and dequeCommand drops the head and resets it to 0.
     */
    public void retryOrDeque() {

        // getAndIncrement compares the value from before this attempt, so the counter is already
        // raised when the command is dropped.
        if (mRetryCounter.getAndIncrement() < RETRY_LIMIT) {

            synchronized (mCommandQueue) {

                // Clears waiting before the re-send so that a concurrent enqueCommand can also
                // trigger a send until a timeout clock sets the flag again.
                mWaiting.set(false);
                sendNext();
            }
            return;
        }

        dequeCommand();
    }

    /**
     * Bypasses the queue, the sequence counter and the wait flag: the ACK goes out immediately,
     * even while a command is pending, and is never retried.
     */
    public void sendAck(long outgoingSequenceNumber) {

        ByteBuffer ack = HelixProtocol.assembleAckResponse(outgoingSequenceNumber);
        // The assembled ACK gets its CRC here because it does not pass through finalizePacket.
        HelixProtocol.addCrc(ack);
        send(ack);
    }

    /**
     * Like sendAck, this sends at once outside the queue and adds its own CRC. The rejected
     * command's id is included alongside the sequence number.
     */
    public void sendNack(long outgoingSequenceNumber, byte commandId) {

        ByteBuffer nack = HelixProtocol.assembleNackResponse(outgoingSequenceNumber, commandId);
        HelixProtocol.addCrc(nack);
        send(nack);
    }

    private void sendNext() {

        // Peeks rather than polls, so the head stays queued for retries and for getCurrentCommand.
        ByteBuffer next = mCommandQueue.peek();
        if (next == null) {

            return;
        }

        // Every caller holds the queue lock, so this 125 ms pause also blocks other threads trying
        // to queue or drop commands during it.
        SystemClock.sleep(125);
        // send is inherited and not overridden here. Nothing in this method starts a timeout
        // clock, so waiting stays false unless a timeout clock is started after the send.
        send(next);
    }

    public void setDeviceId(String deviceId) {

        mDeviceId = deviceId;
    }

    /**
     * Only stores the value; nothing in this class compares or increments it.
     */
    public void setIncomingSequenceNumber(long value) {

        mIncomingSequenceNumber.set(value);
    }

    /**
     * Empties the queue but leaves the timeout and heartbeat tasks scheduled. A later timeout or
     * retry then finds no head and sends nothing, while a heartbeat run can refill the queue.
     */
    public void shutdown() {

        mCommandQueue.clear();
    }

    /**
     * The first heartbeat runs one full interval after this call, not immediately. The pending run
     * is removed first, with the same instance the heartbeat reschedules.
     */
    protected void startHeartbeat() {

        App.sScheduledExecutor.remove(mHeartbeatRunner);
        App.sScheduledExecutor.schedule(mHeartbeatRunner, HEARTBEAT_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Like startTimeoutClock, but the caller chooses the wait in seconds. The product is int
     * arithmetic, and even the largest short, 32767, gives 32,767,000 ms without overflow.
     */
    public void startPrackTimeoutClock(short seconds) {

        // The flag is set before scheduling, so commands queued from here on wait even if the
        // schedule is delayed.
        mWaiting.set(true);
        App.sScheduledExecutor.remove(mTimeoutRunner);
        App.sScheduledExecutor.schedule(mTimeoutRunner, 1000 * seconds, TimeUnit.MILLISECONDS);
    }

    /**
     * Marks a command as awaiting a reply and gives it COMMAND_TIMEOUT_WINDOW, replacing any
     * pending timeout. This class never calls it, so mWaiting turns true only when this or
     * startPrackTimeoutClock is invoked.
     */
    protected void startTimeoutClock() {

        mWaiting.set(true);
        App.sScheduledExecutor.remove(mTimeoutRunner);
        App.sScheduledExecutor.schedule(mTimeoutRunner, COMMAND_TIMEOUT_WINDOW, TimeUnit.MILLISECONDS);
    }

    /**
     * Clears waiting and cancels the pending timeout but does not drop the head, so a reply
     * handler still has to call dequeCommand to move on. Resetting the counter here means only
     * timeouts with no stop in between count toward reconnect.
     */
    public void stopTimeoutClock() {

        mWaiting.set(false);
        App.sScheduledExecutor.remove(mTimeoutRunner);
        mTimeoutCounter.set(0);
    }
}
