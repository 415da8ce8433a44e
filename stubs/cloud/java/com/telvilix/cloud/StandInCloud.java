// Stand-in cloud (test code, never shipped): the HTTP + WebSocket server the app talks to in
// tests and local runs, listening on 127.0.0.1 only. REST calls go to RestApi, the socket protocol
// (ready message, channel subscriptions, device commands and events) is handled here and in
// HelixPanel / LegacyKeypad. All state is in memory (CloudState), seeded from seed.json.
package com.telvilix.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start in a test with {@code StandInCloud cloud = StandInCloud.start(0);} (0 picks a free port),
 * point the app at {@code cloud.getBaseUrl()} through Persistence.saveEnvironment, and
 * {@code cloud.stop()} afterwards. From a shell: {@code mvn -q exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.telvilix.cloud.StandInCloud [-Dexec.args=PORT]} (default 8443).
 */
public final class StandInCloud {
    public static final int DEFAULT_PORT = 8443;
    static final String HOST = "127.0.0.1";

    private final CloudState mState;
    private final RestApi mRest;
    private final Server mServer;
    private final Set<Session> mSessions = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stand-in-cloud-timer");
        thread.setDaemon(true);
        return thread;
    });

    private StandInCloud(int port, CloudState state) {
        mState = state;
        mRest = new RestApi(state);
        mServer = new Server(port);
        state.attach(this);
    }

    /** Starts a server seeded from the bundled seed.json. */
    public static StandInCloud start(int port) throws IOException {
        return start(port, readSeed());
    }

    /** Starts a server seeded from the given JSON text (same shape as seed.json). */
    public static StandInCloud start(int port, String seedJson) throws IOException {
        StandInCloud cloud;
        try {
            cloud = new StandInCloud(port, new CloudState(new JSONObject(seedJson)));
        } catch (JSONException e) {
            throw new IOException("bad seed data", e);
        }
        // Timeout 0: sockets stay open while idle (the app's WebSocket sends no pings).
        cloud.mServer.start(0, true);
        return cloud;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StandInCloud cloud = start(port);
        System.out.println("Stand-in cloud on " + cloud.getBaseUrl() + " (users: owner/owner-pass-1, sam/sub-pass-2). Ctrl-C stops it.");
        CountDownLatch forever = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(cloud::stop));
        forever.await();
    }

    public int getPort() {
        return mServer.getListeningPort();
    }

    public String getBaseUrl() {
        return "http://" + HOST + ":" + getPort();
    }

    /** The live state, for tests that want to look at or change it (e.g. open a zone). */
    public CloudState state() {
        return mState;
    }

    public void stop() {
        for (Session session : mSessions) {
            try {
                session.close(NanoWSD.WebSocketFrame.CloseCode.GoingAway, "stand-in stopping", false);
            } catch (IOException ignored) {
                // already gone
            }
        }
        mSessions.clear();
        mTimer.shutdownNow();
        mServer.stop();
    }

    static String readSeed() throws IOException {
        try (InputStream in = StandInCloud.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IOException("seed.json is not on the classpath (stubs/cloud/resources)");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---------------------------------------------------------------------------------------
    // HTTP and the WebSocket handshake
    // ---------------------------------------------------------------------------------------

    /** The NanoWSD server: plain HTTP to RestApi, WebSocket upgrades to Session. */
    private final class Server extends NanoWSD {
        Server(int port) {
            super(HOST, port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            if (isWebsocketRequested(session)) {
                String token = first(session.getParameters(), "access_token");
                if (mState.userForToken(token) == null) {
                    return RestApi.error(Response.Status.UNAUTHORIZED, "invalid or expired access token");
                }
            }
            return super.serve(session);
        }

        @Override
        protected Response serveHttp(IHTTPSession session) {
            return mRest.serve(session);
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession handshake) {
            return new Session(handshake, first(handshake.getParameters(), "access_token"));
        }
    }

    static String first(Map<String, java.util.List<String>> parameters, String name) {
        java.util.List<String> values = parameters.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    // ---------------------------------------------------------------------------------------
    // Events to subscribers
    // ---------------------------------------------------------------------------------------

    /**
     * Sends {"channel": channel, "event": {"deviceId": deviceId, ...event}} to every socket
     * subscribed to that channel of that device.
     */
    void publish(String channel, String deviceId, JSONObject event) {
        try {
            event.put("deviceId", deviceId);
            String text = new JSONObject().put("channel", channel).put("event", event).toString();
            for (Session session : mSessions) {
                if (session.isSubscribed(channel, deviceId)) {
                    session.sendText(text);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** device.helix / device.keypad event {"data": {"cmdrsp": cmdrsp, "payload": payload}}. */
    void publishData(String channel, String deviceId, String cmdrsp, Object payload) {
        try {
            publish(channel, deviceId, new JSONObject().put("data", new JSONObject().put("cmdrsp", cmdrsp).put("payload", payload)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** device.status event for every watcher of the device. */
    void publishStatus(String deviceId, boolean online) {
        try {
            publish("device.status", deviceId, new JSONObject().put("status", new JSONObject().put("online", online)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Ends the sockets of a user whose session the cloud revoked. */
    void revokeSessions(String userId) {
        for (Session session : mSessions) {
            if (userId.equals(session.mUserId)) {
                try {
                    session.sendText(new JSONObject().put("channel", "internal.auth")
                            .put("event", new JSONObject().put("data", new JSONObject().put("cmdrsp", "sessionRevoked"))).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One app connection. Frames are JSON objects (a trailing CRLF is tolerated): subscribe,
     * unsubscribe and command frames as written by the app's AlulaRequest.
     */
    final class Session extends NanoWSD.WebSocket {
        private String mToken;
        private final String mUserId;
        /** consumer tag -> "channel|deviceId" */
        private final Map<String, String> mSubscriptions = new ConcurrentHashMap<>();

        Session(NanoHTTPD.IHTTPSession handshake, String token) {
            super(handshake);
            mToken = token;
            mUserId = mState.userForToken(token);
        }

        boolean isSubscribed(String channel, String deviceId) {
            return mSubscriptions.containsValue(channel + "|" + deviceId);
        }

        void sendText(String text) {
            try {
                if (isOpen()) {
                    send(text);
                }
            } catch (IOException e) {
                mSessions.remove(this);
            }
        }

        @Override
        protected void onOpen() {
            mSessions.add(this);
            try {
                sendText(new JSONObject().put("channel", "*").put("sessionId", UUID.randomUUID().toString())
                        .put("message", "ready").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            mSessions.remove(this);
        }

        @Override
        protected void onMessage(NanoWSD.WebSocketFrame message) {
            String text = message.getTextPayload();
            if (text == null || text.trim().isEmpty()) {
                return;
            }
            try {
                handle(new JSONObject(text.trim()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPong(NanoWSD.WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
            mSessions.remove(this);
        }

        private void handle(JSONObject frame) throws JSONException {
            String channel = frame.optString("channel");
            JSONObject subscribe = frame.optJSONObject("subscribe");
            JSONObject unsubscribe = frame.optJSONObject("unsubscribe");
            JSONObject command = frame.optJSONObject("command");
            if (subscribe != null) {
                String deviceId = subscribe.optString("deviceId");
                if (!mState.canReach(mUserId, deviceId)) {
                    return;
                }
                String tag = "ctag-" + UUID.randomUUID();
                mSubscriptions.put(tag, channel + "|" + deviceId);
                String ack = new JSONObject().put("channel", channel)
                        .put("subscribe", new JSONObject().put("deviceId", deviceId).put("consumerTag", tag)).toString();
                CloudState.Device subscribed = mState.device(deviceId);
                sendText(ack);
                if (channel.equals("device.status")) {
                    // A status ack is followed by the device's current status.
                    sendText(new JSONObject().put("channel", channel).put("event", new JSONObject().put("deviceId", deviceId)
                            .put("status", new JSONObject().put("online", subscribed != null && subscribed.isOnline()))).toString());
                }
                if (channel.equals("device.keypad") && subscribed != null && subscribed.keypad != null) {
                    subscribed.keypad.publishDisplay();
                }
            } else if (unsubscribe != null) {
                mSubscriptions.remove(unsubscribe.optString("consumerTag"));
            } else if (command != null) {
                JSONObject data = command.optJSONObject("data");
                if (data == null) {
                    return;
                }
                String cmd = data.optString("cmd");
                if (channel.equals("internal.auth")) {
                    JSONObject payload = data.optJSONObject("payload");
                    String token = payload == null ? null : payload.optString("accessToken");
                    boolean accepted = mUserId != null && mUserId.equals(mState.userForToken(token));
                    if (accepted) {
                        mToken = token;
                    }
                    sendText(new JSONObject().put("channel", channel).put("event", new JSONObject().put("data",
                            new JSONObject().put("cmdrsp", cmd).put("payload", new JSONObject().put("accepted", accepted)))).toString());
                    return;
                }
                if (mState.userForToken(mToken) == null) {
                    // The socket's token ran out: the command is dropped and the app told to refresh.
                    sendText(new JSONObject().put("channel", "internal.auth").put("event", new JSONObject().put("data",
                            new JSONObject().put("cmdrsp", "tokenExpired"))).toString());
                    return;
                }
                String deviceId = command.optString("deviceId");
                if (!mState.canReach(mUserId, deviceId)) {
                    return;
                }
                mState.command(channel, deviceId, cmd, data);
            }
        }
    }
}
