package com.telvilix.network.remote.commands;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.telvilix.App;
import com.telvilix.enums.helix.PushNoticeType;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.util.Self;

import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static calls to the cloud API, plus the WebSocket control frames and the device-command
 * envelope that HelixRequest and KeypadRequest build on.
 *
 * REST calls block and return the response body (JSON:API: {data, links}), or null on failure;
 * the boolean calls report a 2xx answer. Paths are relative to SharedHttpClient.API_HOST, except
 * the zone and lock notifications, which live on NOTICE_HOST.
 *
 * Socket frames, all sent as one JSON object per text frame:
 * - subscribe: {"channel": C, "subscribe": {"deviceId": D}}, acknowledged by the server with the
 *   same object plus "consumerTag";
 * - unsubscribe: {"channel": C, "unsubscribe": {"consumerTag": T}};
 * - device command: {"channel": C, "command": {"deviceId": D, "data": {"cmd": X, "payload": P}}},
 *   the mirror of the events the server sends ({"channel": C, "event": {"deviceId": D,
 *   "data": {"cmdrsp": X, "payload": P}}});
 * - new access token: a command on "internal.auth" with cmd "accessToken".
 */
public class AlulaRequest {
    private static final String TAG = "AlulaRequest";

    static final String CHANNEL_INTERNAL_AUTH = "internal.auth";
    private static final String API = SharedHttpClient.API_HOST;
    private static final String NOTICES = SharedHttpClient.NOTICE_HOST;
    /** Page size asked of every list call. */
    private static final String PAGE_SIZE = "50";

    AlulaRequest() {
    }

    // ----------------------------------------------------------------------------------------
    // Session and account
    // ----------------------------------------------------------------------------------------

    /**
     * Password grant. Returns the token JSON ({access_token, expires_in, refresh_token}) or null.
     */
    public static String login(String username, String password) {
        return SharedHttpClient.getInstance().login(username, password);
    }

    /**
     * The signed-in user, or null on failure.
     */
    public static Self getSelf() {
        return AlulaResponse.handleSelf(http().get(API + "/v1/users/self"));
    }

    /**
     * Asks for a password-reset mail. Needs no session. The answer is {result: {valid}}.
     */
    public static String requestPasswordRecovery(String username, String email) {
        JSONObject body = new JSONObject();
        try {
            body.put("username", username);
            body.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return http().postAnonymous(API + "/v1/users/password-recovery", body);
    }

    public static boolean changePassword(String userId, String newPassword) {
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("password", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return http().send("PUT", API + "/v1/users/" + path(userId) + "/password", resource("passwords", null, attributes));
    }

    /**
     * True when the name is taken. A failed lookup gives false; the later create call is refused
     * by the server if the name turns out to be taken after all.
     */
    public static boolean doesUsernameExist(String username) {
        JSONObject attributes = attributes(http().get(API + "/v1/usernames/" + path(username)));
        return attributes != null && attributes.optBoolean("exists");
    }

    /**
     * Creates a sub-user from {username, password, email, nameFirst, nameLast, uType}. The answer
     * is the new user resource.
     */
    public static String addNewUser(JSONObject user) {
        return http().post(API + "/v1/users", resource("users", null, user));
    }

    public static boolean deleteUser(String userId) {
        return http().send("DELETE", API + "/v1/users/" + path(userId), null);
    }

    /**
     * The users of the signed-in user's account, paged.
     */
    public static String getAccountUsers() {
        return http().get(API + "/v1/users" + SharedHttpClient.query("page[size]", PAGE_SIZE));
    }

    public static String getUserAddress(String userId) {
        return http().get(API + "/v1/users/" + path(userId) + "/address");
    }

    public static String getUserPhones(String userId) {
        return http().get(API + "/v1/users/" + path(userId) + "/phones");
    }

    /**
     * Changes a user's {nameFirst, nameLast, email}; JSON null clears a field.
     */
    public static boolean updateUserInfo(String userId, JSONObject info) {
        return http().send("PUT", API + "/v1/users/" + path(userId), resource("users", userId, info));
    }

    /**
     * Replaces a user's {phonePriContact, phoneSecContact, cellText}.
     */
    public static boolean updateUserPhones(String userId, JSONObject phones) {
        return http().send("PUT", API + "/v1/users/" + path(userId) + "/phones", resource("phones", userId, phones));
    }

    /**
     * Replaces a user's {stNumber, address1, address2, city, state, zipCode}.
     */
    public static boolean updateUserAddress(String userId, JSONObject address) {
        return http().send("PUT", API + "/v1/users/" + path(userId) + "/address", resource("addresses", userId, address));
    }

    /**
     * The maker registered for a MAC address's vendor prefix, or null when unknown.
     */
    public static String getMacVendor(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return null;
        }
        JSONObject attributes = attributes(http().get(API + "/v1/mac-vendors/" + path(mac)));
        return attributes == null ? null : attributes.optString("vendor", null);
    }

    /**
     * {data: {attributes: {data: {key: {inherited, value}}}}}.
     */
    public static String getAccountPreferences(String userId) {
        return http().get(API + "/v1/users/" + path(userId) + "/preferences");
    }

    /**
     * Sets one preference. The value travels as text ("true", "60") and the server stores it
     * typed. allUsers sets it for the whole account and clears the users' own values. The answer
     * is the user's preferences resource.
     */
    public static String updateAccountPreference(String userId, String key, String value, boolean allUsers) {
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("key", key);
            attributes.put("value", value);
            attributes.put("allUsers", allUsers);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return http().put(API + "/v1/users/" + path(userId) + "/preferences", resource("preferences", null, attributes));
    }

    public static String getDealerBranding(String dealerId) {
        if (TextUtils.isEmpty(dealerId)) {
            return null;
        }
        return http().get(API + "/v1/dealers/" + path(dealerId) + "/branding");
    }

    /**
     * Registers this install's push token and which kinds of push it wants.
     */
    public static boolean registerFcmToken(String fcmToken, boolean interactive, boolean cameras, boolean doorbells) {
        if (TextUtils.isEmpty(fcmToken)) {
            return false;
        }
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("token", fcmToken);
            attributes.put("platform", "android");
            attributes.put("interactive", interactive);
            attributes.put("cameras", cameras);
            attributes.put("doorbells", doorbells);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return http().send("POST", API + "/v1/users/self/push-tokens", resource("push-tokens", null, attributes));
    }

    // ----------------------------------------------------------------------------------------
    // Devices
    // ----------------------------------------------------------------------------------------

    /**
     * Panels the user can reach (helix and legacy), paged.
     */
    public static String getSecurityDevices() {
        return http().get(API + "/v1/devices" + SharedHttpClient.query("filter[category]", "security", "page[size]", PAGE_SIZE));
    }

    /**
     * Cameras and doorbells the user can reach, paged.
     */
    public static String getCameraDevices() {
        return http().get(API + "/v1/devices" + SharedHttpClient.query("filter[category]", "camera", "page[size]", PAGE_SIZE));
    }

    /**
     * Cameras the account's plan allows; 0 when unknown.
     */
    public static int getCameraLimit() {
        JSONObject attributes = attributes(http().get(API + "/v1/users/self/camera-plan"));
        return attributes == null ? 0 : attributes.optInt("cameraLimit");
    }

    public static boolean renameDevice(String deviceId, String name) {
        return updateDevice(deviceId, "friendlyName", name);
    }

    public static boolean updateDeviceTimezone(String deviceId, String timezoneId) {
        return updateDevice(deviceId, "timezone", timezoneId);
    }

    /**
     * Stores the place picked for a panel as its street address.
     */
    public static boolean updateDeviceAddress(String deviceId, AddressComponents components) {
        if (components == null) {
            return false;
        }
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("stNumber", addressPart(components, "street_number"));
            attributes.put("address1", addressPart(components, "route"));
            attributes.put("address2", addressPart(components, "subpremise"));
            String city = addressPart(components, "locality");
            attributes.put("city", TextUtils.isEmpty(city) ? addressPart(components, "postal_town") : city);
            attributes.put("state", addressPart(components, "administrative_area_level_1"));
            attributes.put("zipCode", addressPart(components, "postal_code"));
            attributes.put("country", addressPart(components, "country"));
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return http().send("PUT", API + "/v1/devices/" + path(deviceId) + "/address", resource("addresses", deviceId, attributes));
    }

    /**
     * The time zone the cloud finds for a position, or null when the lookup fails.
     */
    public static TimeZone getTimezoneForLocation(double latitude, double longitude) {
        String url = API + "/v1/timezones" + SharedHttpClient.query(
                "filter[lat]", String.format(Locale.US, "%.6f", latitude),
                "filter[lon]", String.format(Locale.US, "%.6f", longitude));
        JSONObject attributes = attributes(http().get(url));
        if (attributes == null) {
            return null;
        }
        String id = attributes.optString("timeZoneId");
        return TextUtils.isEmpty(id) ? null : TimeZone.getTimeZone(id);
    }

    /**
     * One page of a panel's event history, newest first. latest asks for events after that date
     * (newer than what is shown), earliest for events before it (older); both are the event
     * dates as the server sent them.
     */
    public static String getDeviceEventLog(String deviceId, String latest, String earliest) {
        return http().get(API + "/v1/devices/" + path(deviceId) + "/events"
                + SharedHttpClient.query("filter[after]", latest, "filter[before]", earliest, "page[size]", "25"));
    }

    // ----------------------------------------------------------------------------------------
    // Users on devices
    // ----------------------------------------------------------------------------------------

    /**
     * The device-user associations of one device: data[].{id, attributes: {deviceId, userId}}.
     */
    public static String getDeviceUsers(String deviceId) {
        return http().get(API + "/v1/devices/" + path(deviceId) + "/users" + SharedHttpClient.query("page[size]", PAGE_SIZE));
    }

    /**
     * Gives a user access to a device. Returns the id of the new association (not JSON), or null.
     */
    public static String grantUserAccess(String deviceId, String userId) {
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        String body = http().post(API + "/v1/devices/" + path(deviceId) + "/users", resource("device-users", null, attributes));
        JSONObject data = data(body);
        if (data == null) {
            return null;
        }
        String id = data.optString("id");
        return TextUtils.isEmpty(id) ? null : id;
    }

    public static boolean removeUserAccess(String deviceUserId) {
        return http().send("DELETE", API + "/v1/device-users/" + path(deviceUserId), null);
    }

    /**
     * The panel users of one helix device, paged.
     */
    public static String getHelixUsers(String deviceId) {
        return http().get(API + "/v1/devices/" + path(deviceId) + "/helix-users" + SharedHttpClient.query("page[size]", PAGE_SIZE));
    }

    /**
     * The panel user of one account user on a device, in the same list form as getHelixUsers.
     */
    public static String getHelixUser(String deviceId, String userId) {
        return http().get(API + "/v1/devices/" + path(deviceId) + "/helix-users" + SharedHttpClient.query("filter[userId]", userId));
    }

    /**
     * Creates a keypad-only user with a PIN on a panel. The answer is {result: {id, username,
     * email, nameFirst, nameLast, uType, userType, parentId}}.
     */
    public static String createPinOnlyUser(String firstName, String lastName, String deviceId, String pin) {
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("nameFirst", firstName);
            attributes.put("nameLast", lastName);
            attributes.put("pin", pin);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return http().post(API + "/v1/devices/" + path(deviceId) + "/pin-users", resource("pin-users", null, attributes));
    }

    public static boolean changeHelixUserPIN(String helixUserId, String pin) {
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("pin", pin);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return updateUserOptions(helixUserId, attributes);
    }

    /**
     * Changes a panel user's options: fobNumber, authBypassZones, authMaster, allowLevel1..8 and
     * optionally pin.
     */
    public static boolean updateUserOptions(String helixUserId, JSONObject options) {
        return http().send("PUT", API + "/v1/helix-users/" + path(helixUserId), resource("helix-users", helixUserId, options));
    }

    /**
     * True when the PIN may be given to a user of the panel: digits of an allowed length that no
     * other panel user has.
     */
    public static boolean isPinValid(String deviceId, String pin) {
        JSONObject body = new JSONObject();
        try {
            body.put("pin", pin);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        JSONObject result = result(http().post(API + "/v1/devices/" + path(deviceId) + "/pin-validation", body));
        return result != null && result.optBoolean("valid");
    }

    // ----------------------------------------------------------------------------------------
    // Sensors
    // ----------------------------------------------------------------------------------------

    /**
     * Enrolls a wireless sensor on the panel. inputIndexJson is null for single-input sensors.
     * The answer is {result: {success, index, configuration}}, where configuration is a zone
     * configuration as the panel sends it. Nothing is sent without a network.
     */
    public static String enrollSensor(Context context, String deviceId, String serialNumber, String inputIndexJson, String name) {
        if (context != null && !App.isConnected(context)) {
            return null;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("serialNumber", serialNumber);
            body.putOpt("inputIndex", inputIndexJson);
            body.put("name", name == null ? "" : name);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return http().post(API + "/v1/devices/" + path(deviceId) + "/sensors", body);
    }

    /**
     * Removes a sensor; sensorId is its id as eight hex digits.
     */
    public static boolean unenrollSensor(String deviceId, String sensorId, String inputIndex) {
        return http().send("DELETE", API + "/v1/devices/" + path(deviceId) + "/sensors/" + path(sensorId)
                + SharedHttpClient.query("inputIndex", inputIndex), null);
    }

    // ----------------------------------------------------------------------------------------
    // Notifications
    // ----------------------------------------------------------------------------------------

    /**
     * The user's zone or lock push rules, paged.
     */
    public static String getNotifications(PushNoticeType type) {
        return http().get(NOTICES + "/v1/notifications/" + type.getEndpoint() + SharedHttpClient.query("page[size]", PAGE_SIZE));
    }

    /**
     * Has the service drop rules whose zone or node no longer exists.
     */
    public static String refreshNotifications() {
        return http().post(NOTICES + "/v1/notifications/refresh", new JSONObject());
    }

    /**
     * Creates a push rule for one zone (index) or lock (node id). The config is the zone status or
     * device status that should raise the push. The answer is the new rule resource.
     */
    public static String createNotification(String deviceId, int zoneIndexOrNodeId, JSONObject config, PushNoticeType type) {
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("deviceId", deviceId);
            if (type == PushNoticeType.ZONES) {
                attributes.put("zoneIndex", zoneIndexOrNodeId);
                attributes.put("zoneStatus", config == null ? new JSONObject() : config);
            } else {
                attributes.put("nodeId", zoneIndexOrNodeId);
                attributes.put("deviceStatus", config == null ? new JSONObject() : config);
            }
            attributes.put("pushEnabled", true);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return http().post(NOTICES + "/v1/notifications/" + type.getEndpoint(),
                resource("events-notifications-" + type.getEndpoint(), null, attributes));
    }

    public static String enableNotification(String id, boolean enable, PushNoticeType type) {
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("pushEnabled", enable);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return http().put(NOTICES + "/v1/notifications/" + type.getEndpoint() + "/" + path(id),
                resource("events-notifications-" + type.getEndpoint(), id, attributes));
    }

    public static boolean deleteNotification(String id, PushNoticeType type) {
        return http().send("DELETE", NOTICES + "/v1/notifications/" + type.getEndpoint() + "/" + path(id), null);
    }

    /**
     * Event notification settings of one device: data[].{id, attributes: {deviceId, <event>:
     * [methods]}}.
     */
    public static String getDeviceNotifications(String deviceId) {
        return http().get(API + "/v1/devices/" + path(deviceId) + "/notification-settings");
    }

    /**
     * The same for every device of the signed-in user.
     */
    public static String getUserDeviceNotifications() {
        return http().get(API + "/v1/users/self/notification-settings");
    }

    /**
     * The settings arrive as the app keeps them, {event: {push: bool, sms: bool, email: bool}},
     * and travel as the lists the server sends, {event: ["push", "email"]}.
     */
    public static boolean updateDeviceNotifications(String id, JSONObject settings) {
        return http().send("PUT", API + "/v1/notification-settings/" + path(id),
                resource("notification-settings", id, toMethodLists(settings)));
    }

    public static boolean createDeviceNotifications(String deviceId, JSONObject settings) {
        return http().send("POST", API + "/v1/devices/" + path(deviceId) + "/notification-settings",
                resource("notification-settings", null, toMethodLists(settings)));
    }

    // ----------------------------------------------------------------------------------------
    // Paging
    // ----------------------------------------------------------------------------------------

    /**
     * Fetches a links.next page. The URL is absolute, built from a production host by the caller;
     * the client moves it to the environment when one is set.
     */
    public static String handleNextLink(String url) {
        return http().get(url);
    }

    // ----------------------------------------------------------------------------------------
    // WebSocket
    // ----------------------------------------------------------------------------------------

    public static void requestSubscribeToChannel(String channel, String deviceId) {
        try {
            JSONObject subscribe = new JSONObject();
            subscribe.put("deviceId", deviceId);
            JSONObject frame = new JSONObject();
            frame.put("channel", channel);
            frame.put("subscribe", subscribe);
            SharedWebSocket.getInstance().send(frame);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void requestUnsubscribeFromChannel(String channel, String consumerTag) {
        try {
            JSONObject unsubscribe = new JSONObject();
            unsubscribe.put("consumerTag", consumerTag);
            JSONObject frame = new JSONObject();
            frame.put("channel", channel);
            frame.put("unsubscribe", unsubscribe);
            SharedWebSocket.getInstance().send(frame);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the open socket the refreshed access token, so the session outlives the one it was
     * opened with.
     */
    public static void refreshSocketAccessToken(String accessToken) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("accessToken", accessToken);
            sendSocketRequest("accessToken", null, CHANNEL_INTERNAL_AUTH, payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one device command. A null payload leaves "payload" out.
     */
    static void sendSocketRequest(String command, String deviceId, String channel, JSONObject payload) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("cmd", command);
        data.putOpt("payload", payload);
        sendCommand(channel, deviceId, data);
    }

    /**
     * Sends one device command whose payload is an array of request objects.
     */
    static void sendSocketRequestInArray(String command, String deviceId, String channel, JSONObject[] requests) throws JSONException {
        sendSocketRequestInArray(command, deviceId, channel, false, requests);
    }

    /**
     * As above. sendSameNodeImmediately asks the cloud to pass the command on to a Z-Wave node
     * even while an earlier command to the same node is pending; it is sent only when true.
     */
    static void sendSocketRequestInArray(String command, String deviceId, String channel, boolean sendSameNodeImmediately,
                                         JSONObject[] requests) throws JSONException {
        JSONArray payload = new JSONArray();
        if (requests != null) {
            for (JSONObject request : requests) {
                payload.put(request);
            }
        }
        JSONObject data = new JSONObject();
        data.put("cmd", command);
        data.put("payload", payload);
        if (sendSameNodeImmediately) {
            data.put("sendSameNodeImmediately", true);
        }
        sendCommand(channel, deviceId, data);
    }

    private static void sendCommand(String channel, String deviceId, JSONObject data) throws JSONException {
        JSONObject command = new JSONObject();
        command.putOpt("deviceId", deviceId);
        command.put("data", data);
        JSONObject frame = new JSONObject();
        frame.put("channel", channel);
        frame.put("command", command);
        SharedWebSocket.getInstance().send(frame);
    }

    // ----------------------------------------------------------------------------------------
    // Helpers
    // ----------------------------------------------------------------------------------------

    static SharedHttpClient http() {
        return SharedHttpClient.getInstance();
    }

    /**
     * Encodes one path segment, so an id can never add a path or a query.
     */
    static String path(String segment) {
        return SharedHttpClient.encode(segment);
    }

    /**
     * {data: {type, id?, attributes}}.
     */
    static JSONObject resource(String type, String id, JSONObject attributes) {
        JSONObject data = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            data.put("type", type);
            data.putOpt("id", id);
            data.put("attributes", attributes == null ? new JSONObject() : attributes);
            body.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    static JSONObject data(String body) {
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        try {
            return new JSONObject(body).optJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    static JSONObject attributes(String body) {
        JSONObject data = data(body);
        return data == null ? null : data.optJSONObject("attributes");
    }

    static JSONObject result(String body) {
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        try {
            return new JSONObject(body).optJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean updateDevice(String deviceId, String attribute, String value) {
        JSONObject attributes = new JSONObject();
        try {
            attributes.put(attribute, value);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return http().send("PUT", API + "/v1/devices/" + path(deviceId), resource("devices", deviceId, attributes));
    }

    private static String addressPart(AddressComponents components, String type) {
        for (AddressComponent component : components.asList()) {
            if (component.getTypes().contains(type)) {
                return "country".equals(type) || "administrative_area_level_1".equals(type)
                        ? component.getShortName() : component.getName();
            }
        }
        return "";
    }

    /**
     * {alarms: {push: true, sms: false, email: true}} becomes {alarms: ["push", "email"]}. Values
     * that are already lists are kept.
     */
    private static JSONObject toMethodLists(JSONObject settings) {
        JSONObject lists = new JSONObject();
        if (settings == null) {
            return lists;
        }
        try {
            Iterator<String> keys = settings.keys();
            while (keys.hasNext()) {
                String event = keys.next();
                Object value = settings.get(event);
                if (value instanceof JSONObject) {
                    JSONObject methods = (JSONObject) value;
                    JSONArray enabled = new JSONArray();
                    Iterator<String> names = methods.keys();
                    while (names.hasNext()) {
                        String method = names.next();
                        if (methods.optBoolean(method)) {
                            enabled.put(method);
                        }
                    }
                    lists.put(event, enabled);
                } else if (value instanceof JSONArray) {
                    lists.put(event, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return lists;
    }
}
