// Stand-in cloud (test code, never shipped): the REST side. One route per call of the app's
// AlulaRequest / CameraRequest, answering in the JSON:API shapes the app's handlers read, and
// doing each call's work on CloudState (no canned answers). Also serves the pictures the app
// loads (logos, clip thumbnails, captures) from the bundled media.
package com.telvilix.cloud;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RestApi {
    /** A handler's answer: status and JSON body. */
    static final class Reply {
        final Status status;
        final Object body;

        Reply(Status status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    /** One call: path parameters, query, parsed body and the signed-in user. */
    static final class Call {
        final Map<String, String> path = new HashMap<>();
        final Map<String, String> query = new HashMap<>();
        String route;
        String requestPath;
        JSONObject body = new JSONObject();
        String userId;

        String p(String name) {
            return path.get(name);
        }

        /** The attributes of a JSON:API body ({data: {attributes}}), or the body itself. */
        JSONObject attributes() {
            JSONObject data = body.optJSONObject("data");
            JSONObject attributes = data == null ? null : data.optJSONObject("attributes");
            return attributes != null ? attributes : body;
        }
    }

    interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final boolean anonymous;
        final Handler handler;

        Route(String method, String pattern, boolean anonymous, Handler handler) {
            this.method = method;
            this.parts = pattern.substring(1).split("/");
            this.anonymous = anonymous;
            this.handler = handler;
        }
    }

    private static final Map<String, String> MEDIA = new HashMap<>();

    static {
        MEDIA.put("branding/logo.png", "logo.png");
        MEDIA.put("branding/splash.png", "splash.png");
        MEDIA.put("media/thumbs", "thumb.png");
        MEDIA.put("media/captures", "capture.png");
        MEDIA.put("media/gifs", "clip.gif");
    }

    /** A few zone centres for the time-zone lookup: latitude, longitude, zone. */
    private static final Object[][] ZONES = {
            {43.65, -79.38, "America/Toronto"}, {40.71, -74.01, "America/New_York"}, {41.88, -87.63, "America/Chicago"},
            {39.74, -104.99, "America/Denver"}, {34.05, -118.24, "America/Los_Angeles"}, {49.28, -123.12, "America/Vancouver"},
            {51.05, -114.07, "America/Edmonton"}, {44.65, -63.57, "America/Halifax"}, {51.51, -0.13, "Europe/London"},
            {48.86, 2.35, "Europe/Paris"}, {35.68, 139.69, "Asia/Tokyo"}, {-33.87, 151.21, "Australia/Sydney"}
    };

    private final CloudState mState;
    private final List<Route> mRoutes = new ArrayList<>();

    RestApi(CloudState state) {
        mState = state;
        // Session and account
        add("POST /oauth/token", true, this::token);
        add("POST /v1/users/password-recovery", true, this::passwordRecovery);
        add("GET /v1/users/self", c -> ok(userResource(mState.user(c.userId))));
        add("GET /v1/users", c -> page(c, resources(mState.accountUsers(c.userId), this::userResource)));
        add("POST /v1/users", this::createUser);
        add("DELETE /v1/users/{id}", this::deleteUser);
        add("PUT /v1/users/{id}/password", this::changePassword);
        add("GET /v1/users/{id}/address", c -> ok(resource("addresses", c.p("id"), accountUser(c).optJSONObject("address"))));
        add("GET /v1/users/{id}/phones", c -> ok(resource("phones", c.p("id"), accountUser(c).optJSONObject("phones"))));
        add("PUT /v1/users/{id}", c -> ok(userResource(merge(editableUser(c), c.attributes(), "nameFirst", "nameLast", "email"))));
        add("PUT /v1/users/{id}/phones", c -> ok(resource("phones", c.p("id"), merge(editableUser(c).getJSONObject("phones"),
                c.attributes(), "phonePriContact", "phoneSecContact", "cellText"))));
        add("PUT /v1/users/{id}/address", c -> ok(resource("addresses", c.p("id"), merge(editableUser(c).getJSONObject("address"),
                c.attributes(), "stNumber", "address1", "address2", "city", "state", "zipCode"))));
        add("GET /v1/mac-vendors/{mac}", this::macVendor);
        add("GET /v1/users/{id}/preferences", c -> ok(preferences(accountUser(c))));
        add("PUT /v1/users/{id}/preferences", this::setPreference);
        add("GET /v1/usernames/{name}", c -> ok(resource("usernames", c.p("name"),
                new JSONObject().put("exists", mState.userByName(c.p("name")) != null))));
        add("GET /v1/dealers/{id}/branding", c -> {
            if (!mState.dealers.containsKey(c.p("id"))) {
                throw new Refused(Status.NOT_FOUND, "no branding");
            }
            return ok(resource("branding", c.p("id"), mState.dealers.get(c.p("id"))));
        });
        add("POST /v1/users/self/push-tokens", this::pushToken);
        add("GET /v1/users/self/camera-plan", this::cameraPlan);
        // Devices
        add("GET /v1/devices", this::devices);
        add("PUT /v1/devices/{id}", this::updateDevice);
        add("PUT /v1/devices/{id}/address", c -> {
            device(c).address = c.attributes();
            return ok(resource("addresses", c.p("id"), device(c).address));
        });
        add("GET /v1/timezones", this::timezone);
        add("GET /v1/devices/{id}/events", this::events);
        // Users on devices
        add("GET /v1/devices/{id}/users", c -> page(c, resources(associationsOf(device(c).id), a -> resource("device-users",
                a.getString("id"), new JSONObject().put("deviceId", a.get("deviceId")).put("userId", a.get("userId"))))));
        add("POST /v1/devices/{id}/users", this::grantAccess);
        add("DELETE /v1/device-users/{id}", this::removeAccess);
        add("GET /v1/devices/{id}/helix-users", this::helixUsers);
        add("PUT /v1/helix-users/{id}", this::updateHelixUser);
        add("POST /v1/devices/{id}/pin-users", this::createPinUser);
        add("POST /v1/devices/{id}/pin-validation", c -> ok(new JSONObject().put("result",
                new JSONObject().put("valid", panel(c).isPinFree(c.body.optString("pin"), -1)))));
        add("POST /v1/devices/{id}/sensors", c -> ok(new JSONObject().put("result",
                panel(c).enroll(c.body.optString("serialNumber"), c.body.optString("inputIndex", null), c.body.optString("name")))));
        add("DELETE /v1/devices/{id}/sensors/{sensor}", c -> {
            String sensor = c.p("sensor");
            boolean removed = sensor.matches("[0-9A-Fa-f]{1,8}") && panel(c).unenroll((int) Long.parseLong(sensor, 16));
            if (!removed) {
                throw new Refused(Status.NOT_FOUND, "no such sensor");
            }
            return ok(new JSONObject());
        });
        // Zone and lock push rules (the notification service)
        add("POST /v1/notifications/refresh", this::refreshRules);
        add("GET /v1/notifications/{kind}", c -> page(c, resources(rulesOf(c.userId, c.p("kind")), this::ruleResource)));
        add("POST /v1/notifications/{kind}", this::createRule);
        add("PUT /v1/notifications/{kind}/{id}", c -> {
            JSONObject rule = rule(c);
            rule.put("pushEnabled", c.attributes().optBoolean("pushEnabled"));
            return ok(ruleResource(rule));
        });
        add("DELETE /v1/notifications/{kind}/{id}", c -> {
            mState.notifications.remove(rule(c).getString("id"));
            return ok(new JSONObject());
        });
        // Event notification settings
        add("GET /v1/devices/{id}/notification-settings", c -> ok(new JSONObject().put("data",
                unwrap(resources(settingsOf(c.userId, device(c).id), this::settingsResource)))));
        add("GET /v1/users/self/notification-settings", c -> ok(new JSONObject().put("data",
                unwrap(resources(settingsOf(c.userId, null), this::settingsResource)))));
        add("POST /v1/devices/{id}/notification-settings", this::createSettings);
        add("PUT /v1/notification-settings/{id}", this::updateSettings);
        // Cameras (the video service, under /video)
        add("GET /video/v1/cameras/{id}", c -> ok(resource("cameras", c.p("id"), camera(c))));
        add("POST /video/v1/cameras", this::registerCamera);
        add("DELETE /video/v1/cameras/{id}", this::unregisterCamera);
        add("PUT /video/v1/cameras/{id}/account", c -> {
            camera(c).put("accountId", c.attributes().optString("accountId"));
            return ok(resource("cameras", c.p("id"), camera(c)));
        });
        add("PUT /video/v1/cameras/{id}/settings", this::cameraSettings);
        add("POST /video/v1/cameras/{id}/{action}", this::cameraAction);
        add("GET /video/v1/cameras/{id}/firmware-upgrade", this::firmwareProgress);
        add("GET /video/v1/cameras/{id}/clips", this::clips);
        add("GET /video/v1/clips/{id}", this::clip);
        add("GET /video/v1/ezviz/token", c -> ok(new JSONObject().put("data", new JSONObject()
                .put("accessToken", "ez-" + UUID.randomUUID()).put("expireTime", System.currentTimeMillis() + 7L * 24 * 3_600_000))));
    }

    private void add(String spec, Handler handler) {
        add(spec, false, handler);
    }

    private void add(String spec, boolean anonymous, Handler handler) {
        String[] methodAndPath = spec.split(" ");
        mRoutes.add(new Route(methodAndPath[0], methodAndPath[1], anonymous, handler));
    }

    // ---------------------------------------------------------------------------------------
    // Dispatch
    // ---------------------------------------------------------------------------------------

    Response serve(IHTTPSession session) {
        String path = session.getUri();
        if (session.getMethod() == NanoHTTPD.Method.GET) {
            Response media = media(path);
            if (media != null) {
                return media;
            }
        }
        String[] parts = path.substring(1).split("/");
        for (Route route : mRoutes) {
            Call call = match(route, session.getMethod().name(), parts);
            if (call == null) {
                continue;
            }
            try {
                for (Map.Entry<String, List<String>> parameter : session.getParameters().entrySet()) {
                    call.query.put(parameter.getKey(), parameter.getValue().isEmpty() ? "" : parameter.getValue().get(0));
                }
                call.requestPath = path;
                String text = readBody(session);
                String type = session.getHeaders().getOrDefault("content-type", "");
                if (type.startsWith("application/x-www-form-urlencoded")) {
                    call.body = form(text);
                } else if (!text.trim().isEmpty()) {
                    call.body = new JSONObject(text);
                }
                if (!route.anonymous) {
                    String authorization = session.getHeaders().getOrDefault("authorization", "");
                    call.userId = authorization.startsWith("Bearer ") ? mState.userForToken(authorization.substring(7).trim()) : null;
                    if (call.userId == null) {
                        return error(Status.UNAUTHORIZED, "invalid or expired access token");
                    }
                }
                Reply reply;
                synchronized (mState) {
                    reply = route.handler.handle(call);
                }
                return json(reply.status, reply.body.toString());
            } catch (Refused refused) {
                return error(refused.status, refused.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                return error(Status.BAD_REQUEST, String.valueOf(e.getMessage()));
            }
        }
        return error(Status.NOT_FOUND, "no route for " + session.getMethod() + " " + path);
    }

    private static Call match(Route route, String method, String[] parts) {
        if (!route.method.equals(method) || route.parts.length != parts.length) {
            return null;
        }
        Call call = new Call();
        for (int i = 0; i < parts.length; i++) {
            String expected = route.parts[i];
            if (expected.startsWith("{")) {
                call.path.put(expected.substring(1, expected.length() - 1), parts[i]);
            } else if (!expected.equals(parts[i])) {
                return null;
            }
        }
        return call;
    }

    private Response media(String path) {
        String relative = path.substring(1);
        for (Map.Entry<String, String> entry : MEDIA.entrySet()) {
            if (relative.equals(entry.getKey()) || relative.startsWith(entry.getKey() + "/")) {
                InputStream in = StandInCloud.class.getResourceAsStream("media/" + entry.getValue());
                if (in == null) {
                    return null;
                }
                try (InputStream stream = in) {
                    byte[] bytes = stream.readAllBytes();
                    String mime = entry.getValue().endsWith(".gif") ? "image/gif" : "image/png";
                    return NanoHTTPD.newFixedLengthResponse(Status.OK, mime, new ByteArrayInputStream(bytes), bytes.length);
                } catch (IOException e) {
                    return error(Status.INTERNAL_ERROR, e.getMessage());
                }
            }
        }
        return relative.startsWith("media/clips/") ? error(Status.NOT_FOUND, "the stand-in has no video") : null;
    }

    private static String readBody(IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        int size = length == null ? 0 : Integer.parseInt(length.trim());
        byte[] bytes = new byte[size];
        new DataInputStream(session.getInputStream()).readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static JSONObject form(String text) throws Exception {
        JSONObject out = new JSONObject();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return out;
    }

    static Response json(Status status, String body) {
        return NanoHTTPD.newFixedLengthResponse(status, "application/vnd.api+json", body);
    }

    static Response error(Status status, String title) {
        try {
            return json(status, new JSONObject().put("errors", new JSONArray().put(new JSONObject()
                    .put("status", String.valueOf(status.getRequestStatus())).put("title", title))).toString());
        } catch (JSONException e) {
            return json(status, "{}");
        }
    }

    /** Thrown by handlers to answer with an error status. */
    static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final Status status;

        Refused(Status status, String message) {
            super(message);
            this.status = status;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Session and account
    // ---------------------------------------------------------------------------------------

    private Reply token(Call c) throws Exception {
        String grant = c.body.optString("grant_type");
        if (grant.equals("password")) {
            JSONObject user = mState.userByName(c.body.optString("username"));
            if (user == null || !user.optString("password").equals(c.body.optString("password"))) {
                return new Reply(Status.BAD_REQUEST, new JSONObject().put("error", "invalid_grant"));
            }
            user.put("lastLogin", CloudState.isoDate(System.currentTimeMillis()));
            return ok(mState.issueTokens(user.getString("id")));
        } else if (grant.equals("refresh_token")) {
            JSONObject tokens = mState.refresh(c.body.optString("refresh_token"));
            return tokens != null ? ok(tokens) : new Reply(Status.BAD_REQUEST, new JSONObject().put("error", "invalid_grant"));
        }
        return new Reply(Status.BAD_REQUEST, new JSONObject().put("error", "unsupported_grant_type"));
    }

    private Reply passwordRecovery(Call c) throws Exception {
        JSONObject user = mState.userByName(c.body.optString("username"));
        boolean valid = user != null && user.optString("email").equalsIgnoreCase(c.body.optString("email").trim());
        return ok(new JSONObject().put("result", new JSONObject().put("valid", valid)));
    }

    private Reply createUser(Call c) throws Exception {
        requireOwner(c);
        JSONObject in = c.attributes();
        String username = in.optString("username").trim();
        if (username.isEmpty() || in.optString("password").length() < 6) {
            throw new Refused(Status.BAD_REQUEST, "username and a password of 6 or more characters are needed");
        }
        if (mState.userByName(username) != null) {
            throw new Refused(Status.CONFLICT, "username taken");
        }
        JSONObject owner = mState.user(c.userId);
        JSONObject user = new JSONObject().put("id", UUID.randomUUID().toString()).put("username", username)
                .put("password", in.optString("password")).put("email", in.optString("email"))
                .put("nameFirst", in.optString("nameFirst")).put("nameLast", in.optString("nameLast"))
                .put("uType", in.optInt("uType", 64)).put("userType", "subuser").put("parentId", c.userId)
                .put("dealerId", owner.optString("dealerId")).put("lastLogin", JSONObject.NULL)
                .put("address", new JSONObject()).put("phones", new JSONObject()).put("preferences", new JSONObject());
        mState.users.put(user.getString("id"), user);
        return new Reply(Status.CREATED, userResource(user));
    }

    private Reply deleteUser(Call c) throws Exception {
        requireOwner(c);
        JSONObject user = accountUser(c);
        if (user.getString("id").equals(c.userId)) {
            throw new Refused(Status.FORBIDDEN, "the owner cannot delete the account owner");
        }
        mState.deleteUser(user.getString("id"));
        return ok(new JSONObject());
    }

    private Reply changePassword(Call c) throws Exception {
        JSONObject user = accountUser(c);
        if (!user.getString("id").equals(c.userId)) {
            requireOwner(c);
        }
        String password = c.attributes().optString("password");
        if (password.length() < 6) {
            throw new Refused(Status.BAD_REQUEST, "password too short");
        }
        user.put("password", password);
        if (!user.getString("id").equals(c.userId)) {
            // Someone else's password changed: their sessions end.
            mState.revoke(user.getString("id"));
        }
        return ok(userResource(user));
    }

    /** Effective preferences: a sub-user inherits each key the owner set and they did not. */
    private JSONObject preferences(JSONObject user) throws JSONException {
        JSONObject own = user.getJSONObject("preferences");
        JSONObject account = mState.user(mState.ownerOf(user.getString("id"))).getJSONObject("preferences");
        JSONObject effective = new JSONObject();
        for (JSONObject source : new JSONObject[]{account, own}) {
            for (Iterator<String> it = source.keys(); it.hasNext(); ) {
                String key = it.next();
                boolean inherited = source == account && !own.has(key) && !mState.isOwner(user.getString("id"));
                effective.put(key, new JSONObject().put("inherited", inherited).put("value", (own.has(key) ? own : account).get(key)));
            }
        }
        return resource("preferences", user.getString("id"), new JSONObject().put("data", effective));
    }

    private Reply setPreference(Call c) throws Exception {
        JSONObject user = accountUser(c);
        JSONObject in = c.attributes();
        String key = in.optString("key");
        if (key.isEmpty()) {
            throw new Refused(Status.BAD_REQUEST, "key missing");
        }
        String text = in.optString("value");
        Object value = text.equals("true") || text.equals("false") ? (Object) Boolean.valueOf(text)
                : text.matches("-?[0-9]+") ? (Object) Long.valueOf(text) : text;
        if (in.optBoolean("allUsers")) {
            requireOwner(c);
            mState.user(c.userId).getJSONObject("preferences").put(key, value);
            for (JSONObject member : mState.accountUsers(c.userId)) {
                if (!member.getString("id").equals(c.userId)) {
                    member.getJSONObject("preferences").remove(key);
                }
            }
        } else {
            user.getJSONObject("preferences").put(key, value);
        }
        return ok(preferences(user));
    }

    /** The user, when the caller may edit them: themselves, or anyone of the account for the owner. */
    private JSONObject editableUser(Call c) throws Exception {
        JSONObject user = accountUser(c);
        if (!user.getString("id").equals(c.userId)) {
            requireOwner(c);
        }
        for (String part : new String[]{"phones", "address"}) {
            if (user.optJSONObject(part) == null) {
                user.put(part, new JSONObject());
            }
        }
        return user;
    }

    /** Copies the listed keys that the input has (JSON null included) into target. */
    private static JSONObject merge(JSONObject target, JSONObject in, String... keys) throws JSONException {
        for (String key : keys) {
            if (in.has(key)) {
                target.put(key, in.get(key));
            }
        }
        return target;
    }

    /** Vendor of the first three bytes of a MAC address, from the seed's table. */
    private Reply macVendor(Call c) throws Exception {
        String prefix = c.p("mac").replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        String vendor = prefix.length() < 6 ? null : mState.macVendors.get(prefix.substring(0, 6));
        if (vendor == null) {
            throw new Refused(Status.NOT_FOUND, "unknown vendor");
        }
        return ok(resource("mac-vendors", prefix.substring(0, 6), new JSONObject().put("vendor", vendor)));
    }

    private Reply pushToken(Call c) throws Exception {
        JSONObject in = c.attributes();
        JSONObject user = mState.user(c.userId);
        JSONArray tokens = user.optJSONArray("pushTokens") == null ? new JSONArray() : user.getJSONArray("pushTokens");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < tokens.length(); i++) {
            if (!tokens.getJSONObject(i).optString("token").equals(in.optString("token"))) {
                kept.put(tokens.getJSONObject(i));
            }
        }
        user.put("pushTokens", kept.put(in));
        return new Reply(Status.CREATED, resource("push-tokens", in.optString("token"), in));
    }

    private Reply cameraPlan(Call c) throws Exception {
        String owner = mState.ownerOf(c.userId);
        int cameras = 0;
        for (CloudState.Device device : mState.devicesOf(owner)) {
            cameras += device.isCamera() ? 1 : 0;
        }
        return ok(resource("camera-plans", owner, new JSONObject().put("cameraLimit", mState.user(owner).optInt("cameraLimit"))
                .put("cameraCount", cameras)));
    }

    // ---------------------------------------------------------------------------------------
    // Devices
    // ---------------------------------------------------------------------------------------

    private Reply devices(Call c) throws Exception {
        String category = c.query.get("filter[category]");
        List<JSONObject> list = new ArrayList<>();
        for (CloudState.Device device : mState.devicesOf(c.userId)) {
            if (category == null || category.equals(device.isCamera() ? "camera" : "security")) {
                list.add(resource("devices", device.id, device.attributes));
            }
        }
        return page(c, list);
    }

    private Reply updateDevice(Call c) throws Exception {
        CloudState.Device device = device(c);
        JSONObject in = c.attributes();
        if (in.has("friendlyName")) {
            String name = in.optString("friendlyName").trim();
            if (name.isEmpty()) {
                throw new Refused(Status.BAD_REQUEST, "name missing");
            }
            device.attributes.put("friendlyName", name);
            if (device.camera != null) {
                device.camera.put("name", name);
            }
        }
        if (in.has("timezone")) {
            device.attributes.put("timezone", in.optString("timezone"));
        }
        return ok(resource("devices", device.id, device.attributes));
    }

    private Reply timezone(Call c) throws Exception {
        double lat = Double.parseDouble(c.query.getOrDefault("filter[lat]", "x"));
        double lon = Double.parseDouble(c.query.getOrDefault("filter[lon]", "x"));
        String best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Object[] zone : ZONES) {
            double dLat = lat - (Double) zone[0];
            double dLon = (lon - (Double) zone[1]) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = (String) zone[2];
            }
        }
        if (bestDistance > 15 * 15) {
            // Far from every listed zone: the nautical zone of the longitude ("Etc/GMT+5" is UTC-5).
            long hours = Math.round(lon / 15.0);
            best = hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours);
        }
        return ok(resource("timezones", best, new JSONObject().put("timeZoneId", best)));
    }

    private Reply events(Call c) throws Exception {
        CloudState.Device device = device(c);
        String after = c.query.get("filter[after]");
        String before = c.query.get("filter[before]");
        int size = Math.min(parse(c.query.get("page[size]"), 25), 100);
        JSONArray data = new JSONArray();
        for (JSONObject event : device.events) {
            String date = event.optString("dateEntered");
            if ((after == null || date.compareTo(after) > 0) && (before == null || date.compareTo(before) < 0) && data.length() < size) {
                JSONObject attributes = new JSONObject(event.toString());
                attributes.remove("id");
                data.put(resource("events", event.getString("id"), attributes).getJSONObject("data"));
            }
        }
        return ok(new JSONObject().put("data", data));
    }

    // ---------------------------------------------------------------------------------------
    // Users on devices
    // ---------------------------------------------------------------------------------------

    private Reply grantAccess(Call c) throws Exception {
        requireOwner(c);
        CloudState.Device device = device(c);
        String userId = c.attributes().optString("userId");
        if (mState.user(userId) == null || !mState.sameAccount(c.userId, userId)) {
            throw new Refused(Status.NOT_FOUND, "no such user in this account");
        }
        JSONObject association = mState.addDeviceUser(device.id, userId);
        return new Reply(Status.CREATED, resource("device-users", association.getString("id"),
                new JSONObject().put("deviceId", device.id).put("userId", userId)));
    }

    private Reply removeAccess(Call c) throws Exception {
        requireOwner(c);
        JSONObject association = mState.deviceUsers.get(c.p("id"));
        if (association == null || !mState.canReach(c.userId, association.optString("deviceId"))) {
            throw new Refused(Status.NOT_FOUND, "no such access");
        }
        if (association.optString("userId").equals(c.userId)) {
            throw new Refused(Status.FORBIDDEN, "the owner keeps access");
        }
        mState.removeDeviceUser(c.p("id"));
        return ok(new JSONObject());
    }

    private Reply helixUsers(Call c) throws Exception {
        String only = c.query.get("filter[userId]");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject user : panel(c).users()) {
            if (only == null || only.equals(user.optString("userId"))) {
                list.add(helixUserResource(user));
            }
        }
        return page(c, list);
    }

    private Reply updateHelixUser(Call c) throws Exception {
        for (CloudState.Device device : mState.devicesOf(c.userId)) {
            JSONObject user = device.panel == null ? null : device.panel.userById(c.p("id"));
            if (user != null) {
                if (!mState.isOwner(c.userId) && !user.optString("userId").equals(c.userId)) {
                    throw new Refused(Status.FORBIDDEN, "only the owner changes other users");
                }
                if (!device.panel.updateUser(user, c.attributes())) {
                    throw new Refused(Status.BAD_REQUEST, "PIN not allowed");
                }
                return ok(helixUserResource(user));
            }
        }
        throw new Refused(Status.NOT_FOUND, "no such panel user");
    }

    private Reply createPinUser(Call c) throws Exception {
        requireOwner(c);
        HelixPanel panel = panel(c);
        JSONObject in = c.attributes();
        String pin = in.optString("pin");
        if (!panel.isPinFree(pin, -1)) {
            throw new Refused(Status.BAD_REQUEST, "PIN not allowed");
        }
        JSONObject owner = mState.user(c.userId);
        String id = UUID.randomUUID().toString();
        JSONObject user = new JSONObject().put("id", id).put("username", "keypad-" + id.substring(0, 8)).put("password", "")
                .put("email", "").put("nameFirst", in.optString("nameFirst")).put("nameLast", in.optString("nameLast"))
                .put("uType", 320).put("userType", "subuser").put("parentId", c.userId).put("dealerId", owner.optString("dealerId"))
                .put("lastLogin", JSONObject.NULL).put("address", new JSONObject()).put("phones", new JSONObject())
                .put("preferences", new JSONObject());
        mState.users.put(id, user);
        mState.addDeviceUser(c.p("id"), id);
        panel.updateUser(panel.userFor(id), new JSONObject().put("pin", pin));
        JSONObject result = new JSONObject();
        for (String key : new String[]{"id", "username", "email", "nameFirst", "nameLast", "uType", "userType", "parentId"}) {
            result.put(key, user.get(key));
        }
        return new Reply(Status.CREATED, new JSONObject().put("result", result));
    }

    // ---------------------------------------------------------------------------------------
    // Push rules and notification settings
    // ---------------------------------------------------------------------------------------

    private Reply refreshRules(Call c) throws Exception {
        int removed = 0;
        for (JSONObject rule : new ArrayList<>(mState.notifications.values())) {
            CloudState.Device device = mState.device(rule.optString("deviceId"));
            boolean gone = device == null || device.panel == null || (rule.optString("kind").equals("zones")
                    ? !device.panel.hasZone(rule.optInt("zoneIndex")) : !device.panel.hasNode(rule.optInt("nodeId")));
            if (gone) {
                mState.notifications.remove(rule.getString("id"));
                removed++;
            }
        }
        return ok(new JSONObject().put("meta", new JSONObject().put("removed", removed)));
    }

    private Reply createRule(Call c) throws Exception {
        String kind = kind(c);
        JSONObject in = c.attributes();
        String deviceId = in.optString("deviceId");
        if (!mState.canReach(c.userId, deviceId)) {
            throw new Refused(Status.NOT_FOUND, "no such device");
        }
        boolean zones = kind.equals("zones");
        JSONObject rule = new JSONObject().put("id", UUID.randomUUID().toString()).put("kind", kind).put("userId", c.userId)
                .put("deviceId", deviceId).put(zones ? "zoneIndex" : "nodeId", in.optInt(zones ? "zoneIndex" : "nodeId"))
                .put(zones ? "zoneStatus" : "deviceStatus", in.optJSONObject(zones ? "zoneStatus" : "deviceStatus") == null
                        ? new JSONObject() : in.getJSONObject(zones ? "zoneStatus" : "deviceStatus"))
                .put("pushEnabled", in.optBoolean("pushEnabled", true));
        mState.notifications.put(rule.getString("id"), rule);
        return new Reply(Status.CREATED, ruleResource(rule));
    }

    private Reply createSettings(Call c) throws Exception {
        CloudState.Device device = device(c);
        if (!settingsOf(c.userId, device.id).isEmpty()) {
            throw new Refused(Status.CONFLICT, "settings exist; update them");
        }
        JSONObject settings = new JSONObject().put("id", UUID.randomUUID().toString()).put("deviceId", device.id)
                .put("userId", c.userId).put("events", eventLists(c.attributes()));
        mState.notificationSettings.put(settings.getString("id"), settings);
        return new Reply(Status.CREATED, settingsResource(settings));
    }

    private Reply updateSettings(Call c) throws Exception {
        JSONObject settings = mState.notificationSettings.get(c.p("id"));
        if (settings == null || !settings.optString("userId").equals(c.userId)) {
            throw new Refused(Status.NOT_FOUND, "no such settings");
        }
        JSONObject events = settings.getJSONObject("events");
        JSONObject changes = eventLists(c.attributes());
        for (Iterator<String> it = changes.keys(); it.hasNext(); ) {
            String event = it.next();
            events.put(event, changes.get(event));
        }
        return ok(settingsResource(settings));
    }

    /** Keeps the event keys whose value is a list of delivery methods. */
    private static JSONObject eventLists(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String key = it.next();
            if (in.optJSONArray(key) != null) {
                out.put(key, in.getJSONArray(key));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // Cameras
    // ---------------------------------------------------------------------------------------

    private Reply registerCamera(Call c) throws Exception {
        String serial = null;
        for (String token : c.body.optString("qr").split("[\\s\\r\\n]+")) {
            if (token.matches("[A-Za-z0-9]{9}")) {
                serial = token.toUpperCase();
                break;
            }
        }
        if (serial == null) {
            return ok(new JSONObject().put("error", new JSONObject().put("message", "QR code not understood").put("data", new JSONObject().put("code", 400))));
        }
        for (CloudState.Device device : mState.devices.values()) {
            if (serial.equals(device.attributes.optString("sn"))) {
                return ok(new JSONObject().put("error", new JSONObject().put("message", "camera belongs to an account")
                        .put("data", new JSONObject().put("code", 20013))));
            }
        }
        String hardwareId = mState.unclaimedCameras.remove(serial);
        if (hardwareId == null) {
            return ok(new JSONObject().put("error", new JSONObject().put("message", "no such camera").put("data", new JSONObject().put("code", 20018))));
        }
        String id = UUID.randomUUID().toString();
        JSONObject seed = new JSONObject().put("id", id).put("friendlyName", "Camera " + serial).put("programId", 4096).put("autoCfg", 10)
                .put("versionId", 1).put("sn", serial).put("timezone", "UTC").put("onlineStatus", true)
                .put("camera", new JSONObject().put("accountId", "alula").put("brand", "alula").put("serialNumber", serial)
                        .put("hardwareId", hardwareId).put("model", hardwareId).put("name", "Camera " + serial).put("online", true)
                        .put("firmwareVersion", "V5.2.6 build 200426").put("microphone", false).put("irLight", false)
                        .put("detectEnabled", true).put("detectSensitivity", 3).put("detectArea", new JSONArray())
                        .put("supportsUpgrade", true).put("updateAvailable", false).put("videoCapability", new JSONArray().put(1)));
        CloudState.Device device = mState.new Device(seed);
        mState.devices.put(id, device);
        mState.addDeviceUser(id, c.userId);
        return ok(new JSONObject().put("result", new JSONObject().put("data", resource("devices", id, device.attributes).get("data"))
                .put("vsData", new JSONObject().put("id", id).put("hardwareId", hardwareId))));
    }

    private Reply unregisterCamera(Call c) throws Exception {
        requireOwner(c);
        CloudState.Device device = device(c);
        if (!device.isCamera()) {
            throw new Refused(Status.NOT_FOUND, "not a camera");
        }
        mState.devices.remove(device.id);
        mState.deviceUsers.values().removeIf(a -> a.optString("deviceId").equals(device.id));
        mState.unclaimedCameras.put(device.attributes.optString("sn"), device.camera.optString("hardwareId"));
        return ok(new JSONObject());
    }

    private Reply cameraSettings(Call c) throws Exception {
        JSONObject camera = camera(c);
        JSONObject in = c.attributes();
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!camera.has(key) && !key.equals("pirRange") && !key.equals("sleepMode") && !key.equals("statusLight")
                    && !key.equals("chimeMode") && !key.equals("chimeDuration") && !key.equals("detectArea")) {
                throw new Refused(Status.BAD_REQUEST, "unknown setting " + key);
            }
            camera.put(key, key.equals("detectArea") ? ringMasks(in.getJSONArray(key)) : in.get(key));
        }
        return ok(resource("cameras", c.p("id"), camera));
    }

    /**
     * A radial area comes as one 0/1 flag per sector for each ring, first sector first, and is kept
     * (and reported) as one bit mask per ring with the first sector as the highest bit, as for the
     * rows of a rectangular area, which come as masks already.
     */
    private static JSONArray ringMasks(JSONArray area) throws JSONException {
        JSONArray masks = new JSONArray();
        for (int i = 0; i < area.length(); i++) {
            JSONArray flags = area.optJSONArray(i);
            if (flags == null) {
                return area;
            }
            int mask = 0;
            for (int j = 0; j < flags.length(); j++) {
                mask = (mask << 1) | (flags.getInt(j) != 0 ? 1 : 0);
            }
            masks.put(mask);
        }
        return masks;
    }

    private Reply cameraAction(Call c) throws Exception {
        CloudState.Device device = device(c);
        JSONObject camera = camera(c);
        switch (c.p("action")) {
            case "reboot":
                device.log("Camera rebooted", "camera", camera.optString("name"), 0);
                break;
            case "flip":
            case "mirror":
                String turned = c.p("action").equals("flip") ? "flipped" : "mirrored";
                camera.put(turned, !camera.optBoolean(turned));
                break;
            case "firmware-upgrade":
                if (!camera.optBoolean("updateAvailable")) {
                    throw new Refused(Status.CONFLICT, "no update available");
                }
                device.firmwareUpgradeStarted = System.currentTimeMillis();
                break;
            case "captures": {
                String capture = "media/captures/" + c.p("id") + "-" + System.currentTimeMillis() + ".png";
                return new Reply(Status.CREATED, resource("captures", null, new JSONObject().put("url", capture)));
            }
            default:
                throw new Refused(Status.NOT_FOUND, "no such action");
        }
        return ok(resource("cameras", c.p("id"), camera));
    }

    /** A started upgrade takes 20 seconds: status 0 with rising progress, then 1 and the new version. */
    private Reply firmwareProgress(Call c) throws Exception {
        CloudState.Device device = device(c);
        JSONObject camera = camera(c);
        int progress = device.firmwareUpgradeStarted == 0 ? 100
                : (int) Math.min(100, (System.currentTimeMillis() - device.firmwareUpgradeStarted) / 200);
        if (progress >= 100 && device.firmwareUpgradeStarted != 0) {
            device.firmwareUpgradeStarted = 0;
            camera.put("firmwareVersion", camera.optString("latestFirmware", camera.optString("firmwareVersion"))).put("updateAvailable", false);
            com.videogo.openapi.EZGlobalSDK.setFirmware(camera.optString("serialNumber"), camera.getString("firmwareVersion"), camera.getString("firmwareVersion"));
        }
        return ok(resource("firmware-upgrades", c.p("id"), new JSONObject().put("status", progress >= 100 ? 1 : 0).put("progress", progress)));
    }

    private Reply clips(Call c) throws Exception {
        CloudState.Device device = device(c);
        camera(c);
        long start = parseLong(c.query.get("filter[start]"), 0);
        long end = parseLong(c.query.get("filter[end]"), Long.MAX_VALUE);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject clip : device.clips) {
            if (clip.getLong("startTime") >= start && clip.getLong("startTime") <= end) {
                list.add(clip);
            }
        }
        Reply reply = page(c, list);
        // The video service also counts the hits of the whole range.
        ((JSONObject) reply.body).put("metaData", new JSONObject().put("totalHits", list.size()));
        return reply;
    }

    private Reply clip(Call c) throws Exception {
        for (CloudState.Device device : mState.devicesOf(c.userId)) {
            for (JSONObject clip : device.clips) {
                if (clip.getString("id").equals(c.p("id"))) {
                    return ok(new JSONObject().put("data", clip));
                }
            }
        }
        throw new Refused(Status.NOT_FOUND, "no such clip");
    }

    // ---------------------------------------------------------------------------------------
    // Lookups that refuse
    // ---------------------------------------------------------------------------------------

    private void requireOwner(Call c) throws Refused {
        if (!mState.isOwner(c.userId)) {
            throw new Refused(Status.FORBIDDEN, "only the account owner may do this");
        }
    }

    private JSONObject accountUser(Call c) throws Refused {
        JSONObject user = mState.user(c.p("id"));
        if (user == null || !mState.sameAccount(c.userId, c.p("id"))) {
            throw new Refused(Status.NOT_FOUND, "no such user");
        }
        return user;
    }

    private CloudState.Device device(Call c) throws Refused {
        CloudState.Device device = mState.device(c.p("id"));
        if (device == null || !mState.canReach(c.userId, device.id)) {
            throw new Refused(Status.NOT_FOUND, "no such device");
        }
        return device;
    }

    private HelixPanel panel(Call c) throws Refused {
        CloudState.Device device = device(c);
        if (device.panel == null) {
            throw new Refused(Status.NOT_FOUND, "not a helix panel");
        }
        return device.panel;
    }

    private JSONObject camera(Call c) throws Refused {
        CloudState.Device device = device(c);
        if (device.camera == null) {
            throw new Refused(Status.NOT_FOUND, "not a camera");
        }
        return device.camera;
    }

    private String kind(Call c) throws Refused {
        String kind = c.p("kind");
        if (!kind.equals("zones") && !kind.equals("locks")) {
            throw new Refused(Status.NOT_FOUND, "no such notification kind");
        }
        return kind;
    }

    private JSONObject rule(Call c) throws Refused {
        JSONObject rule = mState.notifications.get(c.p("id"));
        if (rule == null || !rule.optString("userId").equals(c.userId) || !rule.optString("kind").equals(kind(c))) {
            throw new Refused(Status.NOT_FOUND, "no such rule");
        }
        return rule;
    }

    private List<JSONObject> associationsOf(String deviceId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject association : mState.deviceUsers.values()) {
            if (association.optString("deviceId").equals(deviceId)) {
                list.add(association);
            }
        }
        return list;
    }

    private List<JSONObject> rulesOf(String userId, String kind) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject rule : mState.notifications.values()) {
            if (rule.optString("userId").equals(userId) && rule.optString("kind").equals(kind)) {
                list.add(rule);
            }
        }
        return list;
    }

    private List<JSONObject> settingsOf(String userId, String deviceId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject settings : mState.notificationSettings.values()) {
            if (settings.optString("userId").equals(userId) && (deviceId == null || settings.optString("deviceId").equals(deviceId))
                    && mState.canReach(userId, settings.optString("deviceId"))) {
                list.add(settings);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------
    // JSON:API shapes
    // ---------------------------------------------------------------------------------------

    interface Shape {
        JSONObject of(JSONObject item) throws JSONException;
    }

    private static List<JSONObject> resources(List<JSONObject> items, Shape shape) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject item : items) {
            out.add(shape.of(item));
        }
        return out;
    }

    /** The data objects of a list of resources. */
    private static JSONArray unwrap(List<JSONObject> resources) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject resource : resources) {
            out.put(resource.get("data"));
        }
        return out;
    }

    /** {data: {id, type, attributes}}. */
    static JSONObject resource(String type, String id, JSONObject attributes) throws JSONException {
        JSONObject data = new JSONObject().put("type", type).put("attributes", attributes == null ? new JSONObject() : attributes);
        if (id != null) {
            data.put("id", id);
        }
        return new JSONObject().put("data", data);
    }

    private JSONObject userResource(JSONObject user) throws JSONException {
        JSONObject attributes = new JSONObject();
        for (String key : new String[]{"username", "email", "nameFirst", "nameLast", "lastLogin", "parentId", "dealerId", "uType", "userType"}) {
            attributes.put(key, user.opt(key) == null ? JSONObject.NULL : user.get(key));
        }
        return resource("users", user.getString("id"), attributes);
    }

    private static JSONObject helixUserResource(JSONObject user) throws JSONException {
        JSONObject attributes = new JSONObject(user.toString());
        attributes.remove("id");
        attributes.remove("displayName");
        return resource("helix-users", user.getString("id"), attributes);
    }

    private JSONObject ruleResource(JSONObject rule) throws JSONException {
        boolean zones = rule.optString("kind").equals("zones");
        JSONObject attributes = new JSONObject().put("deviceId", rule.get("deviceId")).put("pushEnabled", rule.optBoolean("pushEnabled"));
        if (zones) {
            attributes.put("zoneIndex", rule.optInt("zoneIndex")).put("zoneStatus", rule.getJSONObject("zoneStatus"));
        } else {
            attributes.put("nodeId", rule.optInt("nodeId")).put("deviceStatus", rule.getJSONObject("deviceStatus"));
        }
        return resource("events-notifications-" + rule.optString("kind"), rule.getString("id"), attributes);
    }

    private JSONObject settingsResource(JSONObject settings) throws JSONException {
        JSONObject attributes = new JSONObject(settings.getJSONObject("events").toString()).put("deviceId", settings.get("deviceId"));
        return resource("notification-settings", settings.getString("id"), attributes);
    }

    /**
     * One page of a list of resources ({data: {...}} each) as {data: [...], links: {next}}. The
     * next link keeps the query, is relative to the app's prefix for the list (so "/video" is left
     * out for the video service) and is null on the last page.
     */
    private Reply page(Call c, List<JSONObject> items) throws Exception {
        int size = Math.max(1, Math.min(parse(c.query.get("page[size]"), mState.maxPageSize), mState.maxPageSize));
        int number = Math.max(1, parse(c.query.get("page[number]"), 1));
        JSONArray data = new JSONArray();
        for (int i = (number - 1) * size; i < Math.min(items.size(), number * size); i++) {
            JSONObject item = items.get(i);
            // Resources come wrapped ({data: {...}}); clips come as they are.
            data.put(item.has("data") && item.length() == 1 ? item.get("data") : item);
        }
        Object next = JSONObject.NULL;
        if (number * size < items.size()) {
            Map<String, String> query = new LinkedHashMap<>(c.query);
            query.put("page[number]", String.valueOf(number + 1));
            query.put("page[size]", String.valueOf(size));
            StringBuilder link = new StringBuilder(c.requestPath.startsWith("/video/") ? c.requestPath.substring(6) : c.requestPath);
            char separator = '?';
            for (Map.Entry<String, String> entry : query.entrySet()) {
                link.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                separator = '&';
            }
            next = link.toString();
        }
        return ok(new JSONObject().put("data", data).put("links", new JSONObject().put("next", next)));
    }

    private static Reply ok(JSONObject body) {
        return new Reply(Status.OK, body);
    }

    private static int parse(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long parseLong(String text, long fallback) {
        try {
            return text == null ? fallback : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
