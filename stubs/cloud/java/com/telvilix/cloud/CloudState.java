// Stand-in cloud (test code, never shipped): the in-memory state of accounts, sessions, devices,
// device access, push rules and notification settings, seeded from seed.json. Every change goes
// through this object's lock, which the REST handlers and the socket commands share.
package com.telvilix.cloud;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudState {
    final int accessTokenSeconds;
    final int maxPageSize;
    final Map<String, JSONObject> dealers = new LinkedHashMap<>();
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    /** association id -> {id, deviceId, userId} */
    final Map<String, JSONObject> deviceUsers = new LinkedHashMap<>();
    /** rule id -> {id, kind (zones|locks), userId, deviceId, zoneIndex|nodeId, zoneStatus|deviceStatus, pushEnabled} */
    final Map<String, JSONObject> notifications = new LinkedHashMap<>();
    /** settings id -> {id, deviceId, userId, events: {event: [methods]}} */
    final Map<String, JSONObject> notificationSettings = new LinkedHashMap<>();
    /** Cameras that exist but belong to no account yet: serial -> hardware id. */
    final Map<String, String> unclaimedCameras = new LinkedHashMap<>();
    /** MAC vendor prefix (six hex digits) -> maker. */
    final Map<String, String> macVendors = new LinkedHashMap<>();
    private final Map<String, String[]> mAccessTokens = new LinkedHashMap<>();
    private final Map<String, String> mRefreshTokens = new LinkedHashMap<>();
    private final JSONObject mSeed;
    StandInCloud cloud;

    CloudState(JSONObject seed) throws JSONException {
        mSeed = seed;
        accessTokenSeconds = seed.optInt("accessTokenSeconds", 3600);
        maxPageSize = seed.optInt("maxPageSize", 50);
        JSONObject dealerSeed = seed.optJSONObject("dealers");
        for (Iterator<String> it = dealerSeed == null ? new ArrayList<String>().iterator() : dealerSeed.keys(); it.hasNext(); ) {
            String id = it.next();
            dealers.put(id, dealerSeed.getJSONObject(id));
        }
        for (JSONObject user : list(seed.optJSONArray("users"))) {
            if (!user.has("preferences")) {
                user.put("preferences", new JSONObject());
            }
            users.put(user.getString("id"), user);
        }
        for (JSONObject rule : list(seed.optJSONArray("notifications"))) {
            notifications.put(rule.getString("id"), rule);
        }
        for (JSONObject settings : list(seed.optJSONArray("notificationSettings"))) {
            notificationSettings.put(settings.getString("id"), settings);
        }
        JSONObject vendors = seed.optJSONObject("macVendors");
        for (Iterator<String> it = vendors == null ? new ArrayList<String>().iterator() : vendors.keys(); it.hasNext(); ) {
            String prefix = it.next();
            macVendors.put(prefix.toUpperCase(), vendors.getString(prefix));
        }
        JSONObject unclaimed = seed.optJSONObject("unclaimedCameras");
        for (Iterator<String> it = unclaimed == null ? new ArrayList<String>().iterator() : unclaimed.keys(); it.hasNext(); ) {
            String serial = it.next();
            unclaimedCameras.put(serial, unclaimed.getString(serial));
        }
    }

    /** Builds the devices once the server exists, since panels publish through it. */
    void attach(StandInCloud server) {
        cloud = server;
        try {
            for (JSONObject seedDevice : list(mSeed.optJSONArray("devices"))) {
                Device device = new Device(seedDevice);
                devices.put(device.id, device);
                for (int i = 0; seedDevice.optJSONArray("users") != null && i < seedDevice.getJSONArray("users").length(); i++) {
                    addDeviceUser(device.id, seedDevice.getJSONArray("users").getString(i));
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad device in seed data", e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sessions
    // ---------------------------------------------------------------------------------------

    /** {access_token, token_type, expires_in, refresh_token} for a new session of the user. */
    synchronized JSONObject issueTokens(String userId) throws JSONException {
        String access = "at-" + UUID.randomUUID();
        String refresh = "rt-" + UUID.randomUUID();
        mAccessTokens.put(access, new String[]{userId, String.valueOf(System.currentTimeMillis() + accessTokenSeconds * 1000L)});
        mRefreshTokens.put(refresh, userId);
        return new JSONObject().put("access_token", access).put("token_type", "Bearer")
                .put("expires_in", accessTokenSeconds).put("refresh_token", refresh);
    }

    /** Rotates a refresh token; null when it is unknown or was used already. */
    synchronized JSONObject refresh(String refreshToken) throws JSONException {
        String userId = refreshToken == null ? null : mRefreshTokens.remove(refreshToken);
        return userId == null || !users.containsKey(userId) ? null : issueTokens(userId);
    }

    /** The user a live access token belongs to, or null. */
    public synchronized String userForToken(String accessToken) {
        String[] entry = accessToken == null ? null : mAccessTokens.get(accessToken);
        if (entry == null || Long.parseLong(entry[1]) < System.currentTimeMillis() || !users.containsKey(entry[0])) {
            return null;
        }
        return entry[0];
    }

    /** Makes every access token of the user expire now (tests: forces the refresh path). */
    public synchronized void expireAccessTokens(String userId) {
        for (String[] entry : mAccessTokens.values()) {
            if (entry[0].equals(userId)) {
                entry[1] = "0";
            }
        }
    }

    /** Ends every session of the user: tokens dropped, sockets told. */
    synchronized void revoke(String userId) {
        mAccessTokens.values().removeIf(entry -> entry[0].equals(userId));
        mRefreshTokens.values().removeIf(id -> id.equals(userId));
        if (cloud != null) {
            cloud.revokeSessions(userId);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Notifications, for tests
    // ---------------------------------------------------------------------------------------

    /** Copies of the push rules (kind zones or locks) the user holds for the device. */
    public synchronized List<JSONObject> pushRules(String userId, String deviceId) throws JSONException {
        List<JSONObject> rules = new ArrayList<>();
        for (JSONObject rule : notifications.values()) {
            if (rule.optString("userId").equals(userId) && rule.optString("deviceId").equals(deviceId)) {
                rules.add(new JSONObject(rule.toString()));
            }
        }
        return rules;
    }

    /** A copy of the user's event notification settings for the device, or null. */
    public synchronized JSONObject notificationSettings(String userId, String deviceId) throws JSONException {
        for (JSONObject settings : notificationSettings.values()) {
            if (settings.optString("userId").equals(userId) && settings.optString("deviceId").equals(deviceId)) {
                return new JSONObject(settings.toString());
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Users and access
    // ---------------------------------------------------------------------------------------

    public synchronized JSONObject user(String id) {
        return id == null ? null : users.get(id);
    }

    public synchronized JSONObject userByName(String username) {
        for (JSONObject user : users.values()) {
            if (user.optString("username").equalsIgnoreCase(username == null ? "" : username.trim())) {
                return user;
            }
        }
        return null;
    }

    /** The id of the account owner the user belongs to (the owner's own id for an owner). */
    synchronized String ownerOf(String userId) {
        JSONObject user = user(userId);
        return user == null ? null : user.optString("parentId", userId);
    }

    synchronized boolean isOwner(String userId) {
        return userId != null && userId.equals(ownerOf(userId));
    }

    synchronized boolean sameAccount(String userId, String otherId) {
        String owner = ownerOf(userId);
        return owner != null && owner.equals(ownerOf(otherId));
    }

    synchronized List<JSONObject> accountUsers(String userId) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject user : users.values()) {
            if (sameAccount(userId, user.optString("id"))) {
                result.add(user);
            }
        }
        return result;
    }

    public synchronized Device device(String id) {
        return id == null ? null : devices.get(id);
    }

    /** The device with the given serial number, or null. */
    public synchronized Device deviceBySerial(String serial) {
        for (Device device : devices.values()) {
            if (serial.equals(device.attributes.optString("sn"))) {
                return device;
            }
        }
        return null;
    }

    public synchronized boolean canReach(String userId, String deviceId) {
        return userId != null && deviceUser(deviceId, userId) != null;
    }

    synchronized JSONObject deviceUser(String deviceId, String userId) {
        for (JSONObject association : deviceUsers.values()) {
            if (association.optString("deviceId").equals(deviceId) && association.optString("userId").equals(userId)) {
                return association;
            }
        }
        return null;
    }

    synchronized List<Device> devicesOf(String userId) {
        List<Device> result = new ArrayList<>();
        for (Device device : devices.values()) {
            if (canReach(userId, device.id)) {
                result.add(device);
            }
        }
        return result;
    }

    /** Gives the user access to the device; a helix panel also gets a panel user for them. */
    synchronized JSONObject addDeviceUser(String deviceId, String userId) throws JSONException {
        JSONObject existing = deviceUser(deviceId, userId);
        if (existing != null) {
            return existing;
        }
        JSONObject association = new JSONObject().put("id", "du-" + UUID.randomUUID()).put("deviceId", deviceId).put("userId", userId);
        deviceUsers.put(association.getString("id"), association);
        Device device = device(deviceId);
        if (device != null && device.panel != null && device.panel.userFor(userId) == null) {
            JSONObject user = user(userId);
            device.panel.addUser(userId, user == null ? "" : user.optString("nameFirst") + " " + user.optString("nameLast"), null);
        }
        return association;
    }

    synchronized void removeDeviceUser(String associationId) throws JSONException {
        JSONObject association = deviceUsers.remove(associationId);
        if (association != null) {
            Device device = device(association.optString("deviceId"));
            if (device != null && device.panel != null) {
                device.panel.removeUserOf(association.optString("userId"));
            }
        }
    }

    synchronized void deleteUser(String userId) throws JSONException {
        for (JSONObject association : new ArrayList<>(deviceUsers.values())) {
            if (association.optString("userId").equals(userId)) {
                removeDeviceUser(association.optString("id"));
            }
        }
        notifications.values().removeIf(rule -> rule.optString("userId").equals(userId));
        notificationSettings.values().removeIf(settings -> settings.optString("userId").equals(userId));
        revoke(userId);
        users.remove(userId);
    }

    // ---------------------------------------------------------------------------------------
    // Socket commands
    // ---------------------------------------------------------------------------------------

    /** A device command from a socket: device.helix goes to the panel, device.keypad to the keypad. */
    synchronized void command(String channel, String deviceId, String cmd, JSONObject data) throws JSONException {
        Device device = device(deviceId);
        if (device == null) {
            return;
        }
        if (channel.equals("device.helix") && device.panel != null) {
            device.panel.command(cmd, data.opt("payload"));
        } else if (channel.equals("device.keypad") && device.keypad != null) {
            device.keypad.command(cmd, data.optJSONObject("payload"));
        }
    }

    /** Takes a device on or off line and tells the watchers (tests). */
    public synchronized void setOnline(String deviceId, boolean online) throws JSONException {
        Device device = device(deviceId);
        if (device != null) {
            device.attributes.put("onlineStatus", online);
            if (device.camera != null) {
                device.camera.put("online", online);
            }
            cloud.publishStatus(deviceId, online);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    static List<JSONObject> list(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    static String isoDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * One device of the cloud: its JSON:API attributes plus, by kind, a helix panel, a legacy
     * keypad or a camera with clips. Every device keeps an event log, newest first.
     */
    public final class Device {
        public final String id;
        final JSONObject attributes = new JSONObject();
        JSONObject address = new JSONObject();
        public final HelixPanel panel;
        public final LegacyKeypad keypad;
        final JSONObject camera;
        final List<JSONObject> clips = new ArrayList<>();
        final List<JSONObject> events = new ArrayList<>();
        long firmwareUpgradeStarted;

        Device(JSONObject seed) throws JSONException {
            id = seed.getString("id");
            for (String key : new String[]{"friendlyName", "programId", "autoCfg", "versionId", "mac", "sn", "timezone", "onlineStatus", "featuresSelected"}) {
                if (seed.has(key)) {
                    attributes.put(key, seed.get(key));
                }
            }
            panel = seed.has("panel") ? new HelixPanel(this, seed.getJSONObject("panel")) : null;
            keypad = seed.has("keypad") ? new LegacyKeypad(this, seed.getJSONObject("keypad")) : null;
            camera = seed.optJSONObject("camera");
            if (camera != null) {
                String firmware = camera.optString("firmwareVersion");
                com.videogo.openapi.EZGlobalSDK.setFirmware(camera.optString("serialNumber"), firmware,
                        camera.optBoolean("updateAvailable") ? camera.optString("latestFirmware", firmware) : firmware);
            }
            long now = System.currentTimeMillis();
            int n = 0;
            for (JSONObject clip : list(seed.optJSONArray("clips"))) {
                long start = now - clip.optLong("minutesAgo") * 60_000L;
                addClip(id + "-clip-" + (++n), start, clip.optDouble("seconds", 10), clip.optString("event", "motion"));
            }
            log(now - 3 * 3_600_000L, "System online", "system", "Panel", 0);
            // An older history, one door event an hour, so the log runs to more than one page.
            for (int i = 1; i <= seed.optInt("history"); i++) {
                log(now - (3 + i) * 3_600_000L, i % 2 == 0 ? "Zone opened" : "Zone closed", "zone", "Back Door", 1);
            }
        }

        /** The state this device belongs to; its lock guards the device too. */
        CloudState owner() {
            return CloudState.this;
        }

        StandInCloud cloud() {
            return cloud;
        }

        public boolean isOnline() {
            return attributes.optBoolean("onlineStatus");
        }

        /** The name the app shows for this device. */
        public String friendlyName() {
            synchronized (CloudState.this) {
                return attributes.optString("friendlyName");
            }
        }

        /** The street address the cloud keeps for this device, and its time zone id. */
        public JSONObject address() {
            synchronized (CloudState.this) {
                return address;
            }
        }

        public String timezone() {
            synchronized (CloudState.this) {
                return attributes.optString("timezone");
            }
        }

        /** The camera's record in the video service; null for a panel or keypad. */
        public JSONObject camera() {
            return camera;
        }

        boolean isCamera() {
            return attributes.optInt("programId") == 4096;
        }

        /** What the cloud holds for this camera (null for other devices), as a copy. */
        public JSONObject cameraSnapshot() {
            synchronized (CloudState.this) {
                try {
                    return camera == null ? null : new JSONObject(camera.toString()).put("friendlyName", attributes.optString("friendlyName"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        /** When this camera's clips started, newest first. */
        public List<Long> clipStarts() {
            synchronized (CloudState.this) {
                List<Long> starts = new ArrayList<>();
                for (JSONObject clip : clips) {
                    starts.add(clip.optLong("startTime"));
                }
                return starts;
            }
        }

        /** The descriptions of this device's event log, newest first. */
        public List<String> eventDescriptions() {
            synchronized (CloudState.this) {
                List<String> descriptions = new ArrayList<>();
                for (JSONObject event : events) {
                    descriptions.add(event.optString("eventDescription"));
                }
                return descriptions;
            }
        }

        public JSONObject addClip(String clipId, long start, double seconds, String event) throws JSONException {
            JSONObject clip = new JSONObject().put("id", clipId).put("device", new JSONObject().put("id", id))
                    .put("url", "media/clips/" + clipId + ".mp4").put("mediumUrl", "media/clips/" + clipId + ".mp4")
                    .put("gif", "media/gifs/" + clipId + ".gif").put("thumb", "media/thumbs/" + clipId + ".png")
                    .put("event", new JSONObject().put("type", event)).put("startTime", start)
                    .put("endTime", start + Math.round(seconds * 1000)).put("length", seconds)
                    .put("size", Math.round(seconds * 250_000)).put("resolution", "1920x1080");
            clips.add(clip);
            clips.sort((a, b) -> Long.compare(b.optLong("startTime"), a.optLong("startTime")));
            return clip;
        }

        /** Adds an event-log entry (PanelEvent attributes). */
        void log(String description, String userZoneType, String alias, int number) {
            log(System.currentTimeMillis(), description, userZoneType, alias, number);
        }

        void log(long when, String description, String userZoneType, String alias, int number) {
            try {
                events.add(0, new JSONObject().put("id", "ev-" + UUID.randomUUID()).put("dateEntered", isoDate(when))
                        .put("eventDescription", description).put("partition", 1).put("userZoneType", userZoneType)
                        .put("userZoneAlias", alias).put("userZoneNumber", number));
                events.sort((a, b) -> b.optString("dateEntered").compareTo(a.optString("dateEntered")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        void publish(String channel, String cmdrsp, Object payload) {
            if (cloud != null) {
                cloud.publishData(channel, id, cmdrsp, payload);
            }
        }
    }
}
