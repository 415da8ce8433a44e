/*
 * Keeps one WebSocket connection to the cloud service open, sends device requests over it, and
 * routes incoming frames to the response handlers. connect gets a token from SharedHttpClient and
 * opens the socket asynchronously, and the listener marks the path connected. When the server's
 * ready message arrives, processTextMessage calls subscribeToChannels, which requests channel
 * subscriptions for each non-suspended device in the local devices table. Acknowledgements return
 * one consumer tag per device and channel, held in four concurrent maps that isSubscribedToDevice,
 * unsubscribeFromDevice and disconnectSocket read. disconnectSocket empties the maps, and so does
 * the listener when it sees a drop while still connected. Connection state lives in CommPath
 * through setConnecting, setConnected and setDisconnected.
 */
package com.telvilix.network.remote;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.telvilix.App;
import com.telvilix.content.DevicesTable;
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
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.HelixRequest;
import com.telvilix.network.remote.commands.KeypadRequest;
import com.telvilix.network.remote.handlers.AuthResponse;
import com.telvilix.network.remote.handlers.HelixResponse;
import com.telvilix.network.remote.handlers.KeypadResponse;
import com.telvilix.network.remote.handlers.StatusResponse;
import com.telvilix.util.AsyncTask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * extends CommPath
 * Websocket connection to the cloud service
 * Singleton
 */
public class SharedWebSocket extends CommPath<String> {
    private static final String TAG = "SharedWebSocket";
    /**
     * Created lazily by getInstance under the class lock. shutdown never clears it, so the same
     * instance is reused across reconnects.
     */
    private static SharedWebSocket sInstance = null;
    /**
     * Socket of the current attempt, replaced by each connect that gets past its early checks and
     * nulled by shutdown. send and disconnectSocket copy it into a local first, so the null check
     * and the call always refer to the same object even if shutdown runs in between.
     */
    private WebSocket mWebSocket = null;
    /**
     * Runs processTextMessage for every incoming frame; receive is the only place work is queued
     * on it.
     */
    private final ThreadPoolExecutor mReceiveExecutor = AsyncTask.newSingleThreadExecutor();

    /**
     * Consumer tags by device id for the "event" channel. isSubscribedToDevice ignores this map,
     * and disconnectSocket only clears it without unsubscribing; unsubscribeFromDevice is the one
     * place its tags get an unsubscribe request.
     */
    private final ConcurrentHashMap<String, String> mEventConsumerTags = new ConcurrentHashMap<>();
    /**
     * Consumer tags by device id for "device.helix", "device.keypad" and "device.status", written
     * on the receive thread while other threads read them. ConcurrentHashMap rejects null keys, so
     * every lookup by device id needs a non-null id.
     */
    private final ConcurrentHashMap<String, String> mHelixConsumerTags = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> mKeypadConsumerTags = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> mStatusConsumerTags = new ConcurrentHashMap<>();

    public static SharedWebSocket getInstance() {
        // The whole check-and-create runs inside the class lock, so two threads calling at once
        // still get one object.
        synchronized (SharedWebSocket.class) {
            if (null == sInstance) {
                sInstance = new SharedWebSocket();
            }
            return sInstance;
        }
    }

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private SharedWebSocket() {
    }

    /**
     * A new listener is attached to each socket in connect. It maps socket lifecycle callbacks
     * onto the CommPath state and local broadcasts, and passes text frames to receive together
     * with the context it was built with.
     */
    private class OurSocketAdapter extends WebSocketAdapter {
        private final Context mContext;
        private final LocalBroadcastManager mBroadcastMan;

        OurSocketAdapter(final Context context) {
            super();
            mBroadcastMan = LocalBroadcastManager.getInstance(context);
            mContext = context;
        }

        @Override
        public void onConnectError(final WebSocket websocket, final WebSocketException e) {
            e.printStackTrace();
            // A failed connect attempt goes through disconnectSocket, which moves the state off
            // connecting so that the isConnecting check does not block a later connect call.
            disconnectSocket();
        }

        @Override
        public void onConnected(final WebSocket websocket, final Map<String, List<String>> map) {
            // This is the only place the path becomes connected. Subscriptions are not requested
            // yet; they wait for the server's ready message, handled in processTextMessage.
            setConnected();
            mBroadcastMan.sendBroadcast(new Intent("ACTION_SOCKET_CONNECTED"));
        }

        @Override
        public void onDisconnected(final WebSocket websocket, final WebSocketFrame serverCloseFrame, final WebSocketFrame clientCloseFrame, final boolean
                closedByServer) {
            // Only a drop seen while the path still counts as connected clears state and
            // broadcasts. disconnectSocket calls setDisconnected before closing the socket, so a
            // close it starts arrives here already disconnected and sends no
            // ACTION_SOCKET_DISCONNECTED.
            if (isConnected()) {
                setDisconnected();
                // Tags are dropped without unsubscribe requests. After reconnecting,
                // isSubscribedToDevice finds no tags, so the next ready message makes
                // subscribeToChannels request every device again.
                mHelixConsumerTags.clear();
                mKeypadConsumerTags.clear();
                mStatusConsumerTags.clear();
                mEventConsumerTags.clear();
                mBroadcastMan.sendBroadcast(new Intent("ACTION_SOCKET_DISCONNECTED"));
            }
        }

        @Override
        public void onTextMessage(final WebSocket websocket, final String text) {
            // Only text frames are overridden; other frame callbacks keep the WebSocketAdapter
            // defaults and are not dispatched.
            receive(mContext, text);
        }
    }

    /**
     * Broadcasts ACTION_SOCKET_SUBSCRIBED with the device id. It is sent on a status ack, on a
     * helix ack for a device that already holds a tag, and when subscribeToChannels skips a device
     * that already has tags.
     */
    private void announceSubscription(final Context context, final String sDeviceId) {
        final Intent intent = new Intent("ACTION_SOCKET_SUBSCRIBED");
        intent.putExtra("EXTRA_DEVICE_ID", sDeviceId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public synchronized void connect(final Context context) {
        // connect is synchronized, so with the connected and connecting checks, a second caller
        // returns instead of opening another socket. In demo mode nothing is opened.
        if (App.sDemoMode || isConnected() || isConnecting()) {
            return;
        }
        // Set before any work so that repeated calls return early. Both failure paths below, the
        // empty token and the caught exception, call disconnectSocket to undo it.
        setConnecting();
        try {
            WebSocketFactory socketFactory = new WebSocketFactory()
                    .setConnectionTimeout(5000);
            socketFactory.setSSLSocketFactory(new TLSSocketFactory());
            // getting the token information from the HTTP Client Token
            final String sToken = SharedHttpClient.getInstance().maybeRefreshToken();
            // Without a token no socket is created. disconnectSocket resets the connecting state
            // and also disconnects any socket left in mWebSocket from an earlier attempt.
            if (TextUtils.isEmpty(sToken)) {
                disconnectSocket();
                return;
            }
            // The token travels as a query parameter, and the URL passes through
            // SharedHttpClient.mapToEnvironment before the socket is built. A malformed result
            // throws into the catch below.
            mWebSocket = socketFactory.createSocket(SharedHttpClient.mapToEnvironment("https://api.vendor.example/ws/v1?access_token=" + sToken));
            // Tells the library to accept a connection that ends without a closing frame instead
            // of reporting it as an error.
            mWebSocket.setMissingCloseFrameAllowed(true);
            mWebSocket.addHeader("User-Agent", App.sUserAgent);
            // The context given to connect is what every later frame handler, broadcast and
            // content-resolver query receives for this socket's lifetime.
            mWebSocket.addListener(new OurSocketAdapter(context));
            // Returns at once. Success or failure is reported only through the listener, so the
            // state stays connecting until onConnected or onConnectError runs.
            mWebSocket.connectAsynchronously();
        } catch (Exception e) {
            e.printStackTrace();
            disconnectSocket();
        }
    }

    /**
     * Tears down from any state: it sends unsubscribes for every held helix, keypad and status
     * tag, empties all four maps, marks the path disconnected and closes the socket. The
     * unsubscribe loops run before setDisconnected, while the path still reports connected.
     */
    private void disconnectSocket() {
        // unsubscribe from all channels first
        for (String s : mHelixConsumerTags.values()) {
            AlulaRequest.requestUnsubscribeFromChannel("device.helix", s);
        }
        mHelixConsumerTags.clear();

        for (String s : mKeypadConsumerTags.values()) {
            AlulaRequest.requestUnsubscribeFromChannel("device.keypad", s);
        }
        mKeypadConsumerTags.clear();

        for (String s : mStatusConsumerTags.values()) {
            AlulaRequest.requestUnsubscribeFromChannel("device.status", s);
        }
        mStatusConsumerTags.clear();
        // Event tags are dropped without any unsubscribe request.
        mEventConsumerTags.clear();

        setDisconnected();
        // mWebSocket is not cleared here; a later connect replaces it and shutdown nulls it.
        final WebSocket oWebSocket = mWebSocket;
        if (null != oWebSocket) {
            oWebSocket.disconnect();
        }
    }

    /**
     * Counts devices that hold a status-channel tag. Helix, keypad and camera subscriptions all
     * include "device.status", so this tracks every device type that gets subscribed.
     */
    public int getSubscribedCount() {
        return mStatusConsumerTags.size();
    }

    /**
     * Recognises the server's ready message. For example,
     * {"channel":"*","sessionId":1,"message":"Ready"} passes because the message is compared
     * ignoring case. A missing channel becomes "" and fails, and a missing message falls back to
     * "not ready" and fails.
     */
    private boolean isConnectSuccessResponse(final JSONObject oJson) {
        // check if the return channel is *
        if (!oJson.optString("channel", "").equals("*")) {
            return false;
        }
        // check if the key sessionId is contained
        if (!oJson.has("sessionId")) {
            return false;
        }
        return oJson.optString("message", "not ready").equalsIgnoreCase("ready");
    }

    /**
     * A single status, helix or keypad tag is enough, so a helix device whose status ack is in but
     * whose helix ack is not already reads as subscribed. Event tags are not checked.
     */
    public boolean isSubscribedToDevice(final String sDeviceId) {
        if (mStatusConsumerTags.containsKey(sDeviceId)) {
            return true;
        }
        if (mHelixConsumerTags.containsKey(sDeviceId)) {
            return true;
        }
        if (mKeypadConsumerTags.containsKey(sDeviceId)) {
            return true;
        }
        return false;
    }

    /**
     * Routes an event to the handler for its channel. The channel must be non-empty and "event"
     * must be a JSON object, since optJSONObject yields null for any other type. Frames on "event"
     * or any unlisted channel are dropped without error.
     */
    private void processEvent(final Context context, final JSONObject oJson) {
        String sKey = oJson.optString("channel");
        final JSONObject oEvent = oJson.optJSONObject("event");
        if (TextUtils.isEmpty(sKey) || null == oEvent) {
            return;
        }
        if (sKey.equals("device.helix")) {
            HelixResponse.processEvent(context, oEvent);
        } else if (sKey.equals("device.keypad")) {
            KeypadResponse.processEvent(context, oEvent);
        } else if (sKey.equals("device.status")) {
            StatusResponse.processEvent(context, oEvent);
        } else if (sKey.equals("internal.auth")) {
            AuthResponse.processEvent(context, oEvent);
        }
    }

    /**
     * Records the consumer tag from a subscribe acknowledgement under its device id, in the map
     * for the channel it names. Both deviceId and consumerTag must be present, and unknown
     * channels are ignored.
     */
    private void processSubscription(final Context context, final JSONObject oJson) {
        final String sChannelKey = oJson.optString("channel");
        final JSONObject oSubscribe = oJson.optJSONObject("subscribe");
        if (TextUtils.isEmpty(sChannelKey) || null == oSubscribe || !oSubscribe.has("deviceId") || !oSubscribe.has("consumerTag")) {
            return;
        }
        String sDeviceId = oSubscribe.optString("deviceId");
        String sConsumerTag = oSubscribe.optString("consumerTag");
        if (sChannelKey.equals("device.helix")) {
            // A helix tag is stored only when the device holds no status, helix or keypad tag yet,
            // and in that case current helix data is fetched. Otherwise the ack only re-announces
            // the subscription and its tag is not kept, so a helix ack processed after the status
            // ack leaves mHelixConsumerTags without an entry.
            if (isSubscribedToDevice(sDeviceId)) {
                announceSubscription(context, sDeviceId);
            } else {
                mHelixConsumerTags.put(sDeviceId, sConsumerTag);
                getCurrentHelixData(context, sDeviceId);
            }
        } else if (sChannelKey.equals("device.keypad")) {
            // Keypad acks are stored without an announcement; for keypad devices the announcement
            // comes from their status ack.
            mKeypadConsumerTags.put(sDeviceId, sConsumerTag);
        } else if (sChannelKey.equals("device.status")) {
            // put replaces any earlier tag for the device, so a repeated status ack keeps only the
            // newest tag and announces again.
            mStatusConsumerTags.put(sDeviceId, sConsumerTag);
            announceSubscription(context, sDeviceId);
        } else if (sChannelKey.equals("event")) {
            mEventConsumerTags.put(sDeviceId, sConsumerTag);
        }
    }

    /**
     * Parses one frame and picks a handler by which keys are present. Frames without "channel" are
     * ignored, "event" wins when "subscribe" is also present, and only a frame with neither is
     * tested as the ready message. Parse failures are logged and the frame is dropped.
     */
    private void processTextMessage(final Context context, final String sText) {
        if (TextUtils.isEmpty(sText)) {
            return;
        }
        try {
            final JSONObject oJson = new JSONObject(sText);
            if (oJson.has("channel")) {
                if (oJson.has("event")) {
                    processEvent(context, oJson);
                } else if (oJson.has("subscribe")) {
                    processSubscription(context, oJson);
                } else if (isConnectSuccessResponse(oJson)) {
                    // Within this class, the ready message is the only trigger for
                    // subscribeToChannels.
                    subscribeToChannels(context);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void receive(final Context context, final String text) {
        // Parsing and dispatch run off the thread that delivered the frame, one frame at a time in
        // the order they came, so a channel's subscribe ack is handled before the next one's.
        mReceiveExecutor.execute(() -> {
            processTextMessage(context, text);
        });
    }

    /**
     * The request overrides below mostly forward their arguments unchanged to HelixRequest static
     * methods. None of them checks the connection itself, so the conditions for anything actually
     * going out are those of the request classes and of send.
     */
    @Override
    public void requestArmingLevelNames(final String sDeviceId, final int iTimeout, final int iCorrelationId) {
        HelixRequest.requestArmingLevelNames(sDeviceId, iTimeout, iCorrelationId);
    }

    @Override
    public void requestArmingLevelOptions(final String sDeviceId) {
        HelixRequest.requestArmingLevelOptions(sDeviceId);
    }

    @Override
    public void requestConfigVersions(final String sDeviceId) {
        // do nothing
    }

    @Override
    public void requestDisarmWithPin(String sDeviceId, boolean bBypassZones, boolean bIgnoreTrouble, String sPin) {
        HelixRequest.requestDisarmWithPin(sDeviceId, bBypassZones, bIgnoreTrouble, sPin);
    }

    @Override
    public void requestDuressPin(final String sDeviceId) {
        HelixRequest.requestDuressPIN(sDeviceId);
    }

    @Override
    public void requestFirmwareVersion(final String sDeviceId) {
        HelixRequest.requestFirmwareVersion(sDeviceId);
    }

    @Override
    public void requestForceArm(final String sDeviceId, final ArmingLevel eLevel, final int delay) {
        HelixRequest.requestForceArm(sDeviceId, eLevel, delay);
    }

    @Override
    public void requestHighestUsedIndices(final String sDeviceId) {
        HelixRequest.requestHighestUsedIndices(sDeviceId);
    }

    @Override
    public void requestIsZwaveSupported(final String sDeviceId) {
        HelixRequest.requestZwaveIsBoardInstalled(sDeviceId);
    }

    @Override
    public void requestLocalSceneAdd(final String sDeviceId, final String sSceneName) {
        HelixRequest.requestLocalSceneAdd(sDeviceId, sSceneName);
    }

    @Override
    public void requestLocalSceneAddAction(final String sDeviceId, final int iSceneId, final JSONObject oAction) {
        HelixRequest.requestLocalSceneAddAction(sDeviceId, iSceneId, oAction);
    }

    @Override
    public void requestLocalSceneAddTrigger(final String sDeviceId, final int iSceneId, final JSONObject oTrigger) {
        HelixRequest.requestLocalSceneAddTrigger(sDeviceId, iSceneId, oTrigger);
    }

    @Override
    public void requestLocalSceneDelete(final String sDeviceId, final int iSceneId) {
        HelixRequest.requestLocalSceneDelete(sDeviceId, iSceneId);
    }

    @Override
    public void requestLocalSceneDeleteActions(final String sDeviceId, final int iSceneId, final JSONArray oActions) {
        HelixRequest.requestLocalSceneDeleteActions(sDeviceId, iSceneId, oActions);
    }

    @Override
    public void requestLocalSceneDeleteTriggers(final String sDeviceId, final int iSceneId, final JSONArray oTriggers) {
        HelixRequest.requestLocalSceneDeleteTriggers(sDeviceId, iSceneId, oTriggers);
    }

    @Override
    public void requestLocalSceneExecuteNow(final String sDeviceId, final int iSceneId) {
        HelixRequest.requestLocalSceneExecuteNow(sDeviceId, iSceneId);
    }

    @Override
    public void requestLocalSceneModify(final String sDeviceId, final int iSceneId, final boolean bSceneActive, final String sSceneName,
                                        final JSONArray oTriggers, final JSONArray oActions) {
        HelixRequest.requestLocalSceneModify(sDeviceId, iSceneId, bSceneActive, sSceneName, oTriggers, oActions);
    }

    @Override
    public void requestLocalSceneRename(final String sDeviceId, final int iSceneId, final String sSceneName) {
        HelixRequest.requestLocalSceneRename(sDeviceId, iSceneId, sSceneName);
    }

    @Override
    public void requestLocalScenes(final String sDeviceId, final int iOffset, final int iCount) {
        HelixRequest.requestLocalScenes(sDeviceId, iOffset, iCount);
    }

    @Override
    public void requestLocation(final String sDeviceId) {
        HelixRequest.requestLocation(sDeviceId);
    }

    @Override
    public void requestLocationUpdate(final String sDeviceId, final double dLatitude, final double dLongitude) {
        HelixRequest.requestLocationUpdate(sDeviceId, dLatitude, dLongitude);
    }

    @Override
    public void requestMobileDeviceVersions(final String sDeviceId, final int iOffset, final int iCount) {
        HelixRequest.requestMobDeviceVersions(sDeviceId, iOffset, iCount);
    }

    @Override
    public void requestModifySceneTriggerFlags(final String sDeviceId, final int iZWaveSceneId, final int iCommonTriggerId, final boolean
            bEnabled) {
        HelixRequest.requestModifySceneTriggerFlags(sDeviceId, iZWaveSceneId, iCommonTriggerId, bEnabled);
    }

    @Override
    public void requestPanelDefinition(final String sDeviceId) {
        HelixRequest.requestPanelDefinition(sDeviceId);
    }

    @Override
    public void requestPanelStatus(final String sDeviceId) {
        HelixRequest.requestPanelStatus(sDeviceId);
    }

    @Override
    public void requestPrimaryWifiCredentials(final String sDeviceId) {
        HelixRequest.requestPrimaryWifiCredentials(sDeviceId);
    }

    @Override
    public void requestSecondaryWifiCredentials(final String sDeviceId) {
        HelixRequest.requestSecondaryWifiCredentials(sDeviceId);
    }

    @Override
    public void requestSensorReset(final String sDeviceId) {
        HelixRequest.requestSensorReset(sDeviceId);
    }

    @Override
    public void requestSetArmingLevel(final String sDeviceId, final ArmingLevel eLevel, final boolean bBypassZones, final boolean
            bIgnoreTrouble, final int iExitDelaySeconds) {
        HelixRequest.requestSetArmingLevel(sDeviceId, eLevel, bBypassZones, bIgnoreTrouble, iExitDelaySeconds);
    }

    @Override
    public void requestSetGlobalChime(final String sDeviceId, final boolean bEnableChime) {
        HelixRequest.requestSetGlobalChime(sDeviceId, bEnableChime);
    }

    @Override
    public void requestSilenceTroubleBeeps(final String sDeviceId, final int iHours) {
        HelixRequest.requestSilenceTroubleBeeps(sDeviceId, iHours);
    }

    @Override
    public void requestSoftReset(final String sDeviceId) {
        HelixRequest.requestSoftReset(sDeviceId);
    }

    @Override
    public void requestTimezoneOffset(final String sDeviceId) {
        HelixRequest.requestTimezoneOffset(sDeviceId);
    }

    @Override
    public void requestTimezoneOffsetUpdate(final String sDeviceId, final int iTimezoneOffset, final boolean bUseDst) {
        HelixRequest.requestTimezoneOffsetUpdate(sDeviceId, iTimezoneOffset, bUseDst);
    }

    @Override
    public void requestVirtualKeypadInput(final DeviceType eDeviceType, final String sDeviceId, final VirtualKeyStroke... keyStrokeVals) {
        if (DeviceType.isLegacyDevice(eDeviceType)) {
            KeypadRequest.requestSendKeyPress(sDeviceId, keyStrokeVals);
        } else {
            HelixRequest.requestVirtualKeypadInput(sDeviceId, keyStrokeVals);
        }
    }

    @Override
    public void requestVirtualKeypadOutput(final String sDeviceId) {
        HelixRequest.requestVirtualKeypadOutput(sDeviceId);
    }

    @Override
    public void requestVirtualKeypadOutputEnable(final String sDeviceId, final boolean bEnable) {
        HelixRequest.requestVirtualKeypadOutputEnable(sDeviceId, bEnable);
    }

    @Override
    public void requestZoneBypass(final String sDeviceId, final int iZoneId, final boolean bBypass, final int iBypassUid) {
        HelixRequest.requestZoneBypass(sDeviceId, iZoneId, bBypass, iBypassUid);
    }

    @Override
    public void requestZoneName(final String sDeviceId, final int iZoneId) {
        HelixRequest.requestZoneName(sDeviceId, iZoneId);
    }

    @Override
    public void requestZoneOptionsUpdate(final String sDeviceId, final int iZoneId, final JSONObject oOptions) {
        HelixRequest.requestZoneOptionsUpdate(sDeviceId, iZoneId, oOptions);
    }

    @Override
    public void requestZoneRename(final String sDeviceId, final int iZoneId, final String sZoneName) {
        HelixRequest.requestZoneRename(sDeviceId, iZoneId, sZoneName);
    }

    @Override
    public void requestZwaveAddDevice(final String sDeviceId) {
        HelixRequest.requestZwaveAddDevice(sDeviceId);
    }

    @Override
    public void requestZwaveBasicGetState(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveBasicGetState(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveBatteryLevelState(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveBatteryLevelState(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveBoardReset(final String sDeviceId, final boolean bHard) {
        HelixRequest.requestZwaveBoardReset(sDeviceId, bHard);
    }

    @Override
    public void requestZwaveCancelOperation(final String sDeviceId) {
        HelixRequest.requestZwaveCancelOperation(sDeviceId);
    }

    @Override
    public void requestZwaveCheckLastOnlineStatus(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveCheckLastOnlineStatus(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveCheckOnlineStatus(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveCheckOnlineStatus(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveCommandClasses(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveCommandClasses(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveDeviceNames(final String sDeviceId, final int iOffset, final int iCount) {
        HelixRequest.requestZwaveDeviceNames(sDeviceId, iOffset, iCount);
    }

    @Override
    public void requestZwaveDoorLockLog(final String sDeviceId, final int iNodeId, final int iIndex) {
        HelixRequest.requestZwaveDoorLockLog(sDeviceId, iNodeId, iIndex);
    }

    @Override
    public void requestZwaveDoorLockLogMaxCount(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveDoorLockLogMaxCount(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveDoorLockMode(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveDoorLockMode(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveDoorLockModeChange(final String sDeviceId, final int iNodeId, final boolean bLocked) {
        HelixRequest.requestZwaveDoorLockModeChange(sDeviceId, iNodeId, bLocked);
    }

    @Override
    public void requestZwaveDoorLockUserCode(final String sDeviceId, final int iNodeId, final int iIndex) {
        HelixRequest.requestZwaveDoorLockUserCode(sDeviceId, iNodeId, iIndex);
    }

    @Override
    public void requestZwaveDoorLockUserCodeAdd(final String sDeviceId, final int iNodeId, final int iIndex, final String sCode) {
        HelixRequest.requestZwaveDoorLockUserCodeAdd(sDeviceId, iNodeId, iIndex, sCode);
    }

    @Override
    public void requestZwaveDoorLockUserCodeDelete(final String sDeviceId, final int iNodeId, final int iIndex) {
        HelixRequest.requestZwaveDoorLockUserCodeDelete(sDeviceId, iNodeId, iIndex);
    }

    @Override
    public void requestZwaveDoorLockUserCodeEdit(final String sDeviceId, final int iNodeId, final int iIndex, final String sCode) {
        HelixRequest.requestZwaveDoorLockUserCodeEdit(sDeviceId, iNodeId, iIndex, sCode);
    }

    @Override
    public void requestZwaveDoorLockUserMaxCount(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveDoorLockUserMaxCount(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveDsk(final String sDeviceId) {
        HelixRequest.requestZwaveDsk(sDeviceId);
    }

    @Override
    public void requestZwaveEventsSupported(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveEventsSupported(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveGarageDoorState(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveGarageDoorState(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveGarageDoorStateChange(final String sDeviceId, final int iNodeId, final boolean bOpen) {
        HelixRequest.requestZwaveGarageDoorStateChange(sDeviceId, iNodeId, bOpen);
    }

    @Override
    public void requestZwaveLearnNetworkClassic(final String sDeviceId) {
        HelixRequest.requestZwaveLearnNetworkClassic(sDeviceId);
    }

    @Override
    public void requestZwaveLearnNetworkExclude(final String sDeviceId) {
        HelixRequest.requestZwaveLearnNetworkExclude(sDeviceId);
    }

    @Override
    public void requestZwaveLearnNetworkInclude(final String sDeviceId) {
        HelixRequest.requestZwaveLearnNetworkInclude(sDeviceId);
    }

    @Override
    public void requestZwaveMultiChannelCommand(final String sDeviceId, final int iNodeId, final int iDestId, final String sCommandClass, final JSONObject oJson) {
        HelixRequest.requestZwaveMultiChannelCommand(sDeviceId, iNodeId, iDestId, sCommandClass, oJson);
    }

    @Override
    public void requestZwaveMultiChannelEndpointsCount(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveMultiChannelEndpointsCount(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveMultiChannelFindAllEndpoints(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveMultiChannelFindAllEndpoints(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveMultiChannelGetCapabilities(final String sDeviceId, final int iNodeId, final int iDestId) {
        HelixRequest.requestZwaveMultiChannelGetCapabilities(sDeviceId, iNodeId, iDestId);
    }

    @Override
    public void requestZwaveNodes(final String sDeviceId) {
        HelixRequest.requestZwaveNodes(sDeviceId);
    }

    @Override
    public void requestZwaveNotificationsSupported(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveNotificationsSupported(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveOptimizeNetwork(final String sDeviceId) {
        HelixRequest.requestZwaveOptimizeNetwork(sDeviceId);
    }

    @Override
    public void requestZwaveOptimizeNode(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveOptimizeNode(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwavePowerLevel(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwavePowerLevel(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveRemoveDevice(final String sDeviceId) {
        HelixRequest.requestZwaveRemoveDevice(sDeviceId);
    }

    @Override
    public void requestZwaveRemoveFailedDevice(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveRemoveFailedDevice(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveRenameDevice(final String sDeviceId, final int iNodeId, final String sName) {
        HelixRequest.requestZwaveRenameDevice(sDeviceId, iNodeId, sName);
    }

    @Override
    public void requestZwaveReplaceFailedNode(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveReplaceFailedNode(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveSensorBinaryReading(final String sDeviceId, final int iNodeId) {
        // Passes null for the sensor type this overload does not take; HelixRequest decides what a
        // null type means.
        requestZwaveSensorBinaryReading(sDeviceId, iNodeId, null);
    }

    @Override
    public void requestZwaveSensorBinaryReading(final String sDeviceId, final int iNodeId, final SensorType eType) {
        HelixRequest.requestZwaveSensorBinaryReading(sDeviceId, iNodeId, eType);
    }

    @Override
    public void requestZwaveSensorBinarySupportedSensors(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveSensorBinarySupportedSensors(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveSensorMultilevelReading(final String sDeviceId, final int iNodeId) {
        // Chains through the three-argument and then the four-argument overload, filling null for
        // each argument it does not take. A call with device "d" and node 5 ends as
        // HelixRequest.requestZwaveSensorMultilevelReading("d", 5, null, null).
        requestZwaveSensorMultilevelReading(sDeviceId, iNodeId, null);
    }

    @Override
    public void requestZwaveSensorMultilevelReading(final String sDeviceId, final int iNodeId, final SensorType eType) {
        requestZwaveSensorMultilevelReading(sDeviceId, iNodeId, eType, null);
    }

    @Override
    public void requestZwaveSensorMultilevelReading(final String sDeviceId, final int iNodeId, final SensorType eType, final SensorScale eScale) {
        HelixRequest.requestZwaveSensorMultilevelReading(sDeviceId, iNodeId, eType, eScale);
    }

    @Override
    public void requestZwaveSensorMultilevelSupportedScales(final String sDeviceId, final int iNodeId, final SensorType eType) {
        HelixRequest.requestZwaveSensorMultilevelSupportedScales(sDeviceId, iNodeId, eType);
    }

    @Override
    public void requestZwaveSensorMultilevelSupportedSensors(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveSensorMultilevelSupportedSensors(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveSwitchBinaryState(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveSwitchBinaryState(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveSwitchBinaryStateChange(final String sDeviceId, final int iNodeId, final boolean bOn) {
        HelixRequest.requestZwaveSwitchBinaryStateChange(sDeviceId, iNodeId, bOn);
    }

    @Override
    public void requestZwaveSwitchColor(final String sDeviceId, final int iNodeId, final ColorComponent eColorId) {
        HelixRequest.requestZwaveSwitchColor(sDeviceId, iNodeId, eColorId);
    }

    @Override
    public void requestZwaveSwitchColorChange(final String sDeviceId, final int iNodeId, final JSONObject oColor) {
        HelixRequest.requestZwaveSwitchColorChange(sDeviceId, iNodeId, oColor);
    }

    @Override
    public void requestZwaveSwitchColorSupported(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveSwitchColorSupported(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveSwitchMultilevelState(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveSwitchMultilevelState(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveSwitchMultilevelStateChange(final String sDeviceId, final int iNodeId, final int iLevel) {
        HelixRequest.requestZwaveSwitchMultilevelChange(sDeviceId, iNodeId, iLevel);
    }

    @Override
    public void requestZwaveThermostatCurrentAirTemp(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveThermostatCurrentAirTemp(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveThermostatFanMode(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveThermostatFanMode(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveThermostatFanModeChange(final String sDeviceId, final int iNodeId, final ThermostatFanMode eFanModeId) {
        HelixRequest.requestZwaveThermostatFanModeChange(sDeviceId, iNodeId, eFanModeId);
    }

    @Override
    public void requestZwaveThermostatFanModeSupported(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveThermostatFanModeSupported(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveThermostatFanState(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveThermostatFanState(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveThermostatMode(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveThermostatMode(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveThermostatModeChange(final String sDeviceId, final int iNodeId, final ThermostatMode eModeId) {
        HelixRequest.requestZwaveThermostatModeChange(sDeviceId, iNodeId, eModeId);
    }

    @Override
    public void requestZwaveThermostatModeSupported(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveThermostatSupportedModes(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveThermostatOperatingState(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveThermostatOperatingMode(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveThermostatSetpoint(final String sDeviceId, final int iNodeId, final ThermostatSetpointType eType) {
        HelixRequest.requestZwaveThermostatSetpoint(sDeviceId, iNodeId, eType);
    }

    @Override
    public void requestZwaveThermostatSetpointChange(final String sDeviceId, final int iNodeId, final ThermostatSetpointType eType, final double
            dTempValue, final TemperatureScale eTempScale) {
        HelixRequest.requestZwaveThermostatSetpointChange(sDeviceId, iNodeId, eType, dTempValue, eTempScale);
    }

    @Override
    public void requestZwaveThermostatSetpointSupported(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveThermostatSetpointSupported(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveTimeOffset(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveTimeOffset(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveTimeOffsetSync(final String sDeviceId, final int iNodeId) {
        HelixRequest.requestZwaveTimeOffsetSync(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveTimeParameters(String sDeviceId, int iNodeId) {
        HelixRequest.requestZwaveTimeParameters(sDeviceId, iNodeId);
    }

    @Override
    public void requestZwaveTimeParametersSync(String sDeviceId, int iNodeId) {
        HelixRequest.requestZwaveTimeParametersSync(sDeviceId, iNodeId);
    }

    /**
     * Serialises the object and appends "\r\n", so each JSON message goes out as one text frame
     * ending in CRLF. A null object or demo mode returns before serialising.
     */
    public void send(final JSONObject json) {
        if (null == json || App.sDemoMode) {
            return;
        }
        send(json.toString() + "\r\n");
    }

    @Override
    public void send(final String text) {
        // Text is dropped silently when not connected, in demo mode, or when empty. There is no
        // queue, so anything sent before onConnected runs is lost.
        if (!isConnected() || App.sDemoMode || TextUtils.isEmpty(text)) {
            return;
        }
        final WebSocket oWebSocket = mWebSocket;
        if (null != oWebSocket) {
            oWebSocket.sendText(text);
        }
    }

    /**
     * Runs the full teardown and then forgets the socket. The singleton stays, so connect can be
     * called again afterwards.
     */
    public void shutdown() {
        disconnectSocket();
        if (null != mWebSocket) {
            mWebSocket = null;
        }
    }

    /**
     * Cameras subscribe to the status channel only. Unlike the helix and keypad helpers, this
     * checks the connection, demo mode and the socket. It is synchronized on the instance like
     * connect, so it waits while a connect call holds the lock.
     */
    private synchronized void subscribeToCamera(final String sDeviceId) {
        if (!isConnected() || App.sDemoMode || mWebSocket == null) {
            return;
        }
        AlulaRequest.requestSubscribeToChannel("device.status", sDeviceId);
    }

    /**
     * Subscribe to all devices from the local device db that are not suspended
     */
    public void subscribeToChannels(final Context context) {
        // Returns before touching the database when not connected. Inside the task the connection
        // is not checked again, except by subscribeToCamera.
        if (!isConnected()) {
            return;
        }
        // The query and the subscription requests run on App.sMainExecutor rather than the receive
        // thread, so acks may be processed while the loop is still sending requests.
        App.sMainExecutor.execute(() -> {
            final String[] arrSelectProjection = {"device_id", "program_id", "auto_cfg"};
            // Only non-suspended rows are read, ordered by most recent access and then by name, so
            // recently used devices are requested first.
            final String sWhereClause = "suspended = 0";
            String sSortOrder = "accessed DESC, name";
            Cursor oCursor = context.getContentResolver().query(DevicesTable.CONTENT_URI, arrSelectProjection, sWhereClause, null, sSortOrder);
            if (null != oCursor) {
                if (oCursor.moveToFirst()) {
                    do {
                        String sDeviceId = oCursor.getString(oCursor.getColumnIndex("device_id"));
                        // continue inside a do-while jumps to the moveToNext condition, so skipped
                        // rows still advance the cursor.
                        if (TextUtils.isEmpty(sDeviceId)) {
                            continue;
                        } else if (isSubscribedToDevice(sDeviceId)) {
                            announceSubscription(context, sDeviceId);
                            continue;
                        }
                        int iDb_DeviceType = oCursor.getInt(oCursor.getColumnIndex("program_id"));
                        int iDb_AutoCfg = oCursor.getInt(oCursor.getColumnIndex("auto_cfg"));
                        // The family is derived from program_id and auto_cfg together; types
                        // outside the helix, legacy and camera families send nothing.
                        DeviceType eDeviceType = DeviceType.determineDeviceType(iDb_DeviceType, iDb_AutoCfg);
                        if (DeviceType.isHelixFamily(eDeviceType)) {
                            subscribeToHelix(sDeviceId);
                        } else if (DeviceType.isLegacyDevice(eDeviceType)) {
                            subscribeToKeypad(sDeviceId);
                        } else if (DeviceType.isCamera(eDeviceType)) {
                            subscribeToCamera(sDeviceId);
                        } // else not supported
                    } while (oCursor.moveToNext());
                } // else nothing to do here
                // Closed once the loop ends. A null cursor from the resolver means nothing is
                // subscribed.
                oCursor.close();
            }
        });
    }

    /**
     * Looks up one device by id and requests the channels for its family. Unlike
     * subscribeToChannels, it checks neither held tags nor the suspended flag, so it requests
     * subscriptions even for a device that already has them. In that case a helix ack goes down
     * the announce branch of processSubscription.
     */
    public void subscribeToDevice(final Context context, final String sDeviceId) {
        if (!isConnected()) {
            return;
        } else if (TextUtils.isEmpty(sDeviceId)) {
            return;
        }
        App.sMainExecutor.execute(() -> {
            final String[] arrSelectProjection = {"device_id", "program_id", "auto_cfg"};
            final String sWhereClause = "device_id = ?";
            String[] arrWhereValues = new String[]{sDeviceId};
            Cursor oCursor = context.getContentResolver().query(DevicesTable.CONTENT_URI, arrSelectProjection, sWhereClause, arrWhereValues, "name");
            if (null != oCursor) {
                // If several rows share the id, only the first by name is used; with no row,
                // nothing is sent.
                if (oCursor.moveToFirst()) {
                    int iDb_DeviceType = oCursor.getInt(oCursor.getColumnIndex("program_id"));
                    int iDb_AutoCfg = oCursor.getInt(oCursor.getColumnIndex("auto_cfg"));
                    DeviceType eDeviceType = DeviceType.determineDeviceType(iDb_DeviceType, iDb_AutoCfg);
                    if (DeviceType.isHelixFamily(eDeviceType)) {
                        subscribeToHelix(sDeviceId);
                    } else if (DeviceType.isLegacyDevice(eDeviceType)) {
                        subscribeToKeypad(sDeviceId);
                    } else if (DeviceType.isCamera(eDeviceType)) {
                        subscribeToCamera(sDeviceId);
                    } // else not supported
                } // else not found
                oCursor.close();
            }
        });
    }

    /**
     * Subscribe to the helix and status channels of a device
     */
    public void subscribeToHelix(final String sDeviceId) {
        // Keeps no state itself. Tags are recorded only when the acks come back through
        // processSubscription, and no connection check is made here, unlike subscribeToCamera.
        AlulaRequest.requestSubscribeToChannel("device.helix", sDeviceId);
        AlulaRequest.requestSubscribeToChannel("device.status", sDeviceId);
    }

    /**
     * Same pair of requests as subscribeToHelix, with the keypad channel in place of helix. Its
     * only callers are the two device lookups above.
     */
    private void subscribeToKeypad(final String sDeviceId) {
        AlulaRequest.requestSubscribeToChannel("device.keypad", sDeviceId);
        AlulaRequest.requestSubscribeToChannel("device.status", sDeviceId);
    }

    /**
     * Releases one device on all four channels. For each map, a non-empty tag gets an unsubscribe
     * request on that channel, and the entry is removed either way. The id must be non-null
     * because ConcurrentHashMap.get rejects null; an unknown id simply does nothing.
     */
    public void unsubscribeFromDevice(final String sDeviceId) {
        String sKey = mHelixConsumerTags.get(sDeviceId);
        if (!TextUtils.isEmpty(sKey)) {
            AlulaRequest.requestUnsubscribeFromChannel("device.helix", sKey);
        }
        // Removal is unconditional, so the local state forgets the device whether or not a tag was
        // present or a request could go out.
        mHelixConsumerTags.remove(sDeviceId);

        sKey = mKeypadConsumerTags.get(sDeviceId);
        if (!TextUtils.isEmpty(sKey)) {
            AlulaRequest.requestUnsubscribeFromChannel("device.keypad", sKey);
        }
        mKeypadConsumerTags.remove(sDeviceId);

        sKey = mStatusConsumerTags.get(sDeviceId);
        if (!TextUtils.isEmpty(sKey)) {
            AlulaRequest.requestUnsubscribeFromChannel("device.status", sKey);
        }
        mStatusConsumerTags.remove(sDeviceId);

        sKey = mEventConsumerTags.get(sDeviceId);
        if (!TextUtils.isEmpty(sKey)) {
            // Unlike disconnectSocket, this sends an unsubscribe for the event channel as well.
            AlulaRequest.requestUnsubscribeFromChannel("event", sKey);
        }
        mEventConsumerTags.remove(sDeviceId);
    }
}
