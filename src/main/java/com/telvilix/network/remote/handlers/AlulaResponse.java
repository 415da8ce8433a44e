/*
 * Parses REST responses shaped as data, attributes and links.next and writes their contents into
 * the app's content-provider tables through a ContentResolver. Most handlers upsert: they first
 * update by the server id and insert only when no row changed. Several handlers call AlulaRequest
 * while they run to fetch related resources, so device parsing fans out into user associations,
 * panel users, notification settings and camera details, some of it queued on App.sMainExecutor.
 * Paginated lists are followed by recursing on the links.next path prefixed with the API host.
 * Device handling reloads the shared App.sSelf from the server, and handleBranding reads it.
 */
package com.telvilix.network.remote.handlers;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.BrandingTable;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.NotificationsTable;
import com.telvilix.content.UsersTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.EventType;
import com.telvilix.enums.NotificationEvent;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.NotificationUtils;
import com.telvilix.util.Self;
import com.telvilix.util.Token;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static handlers, and each one treats an empty or null response body as nothing to do,
 * so callers can pass a failed request's empty result straight in.
 */
public class AlulaResponse {
    private static final String TAG = "Rest";

    /**
     * Upserts each account user that has a non-empty username, then fetches and applies that
     * user's address and phones, then follows pagination. Rows are matched on api_id. Each user on
     * a page costs two extra requests, whose results are applied before the loop moves on, and
     * each further page adds one level of recursion.
     */
    public static void handleAccountUsers(ContentResolver cr, String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(data);

            JSONArray resultArray = object.optJSONArray("data");
            if (resultArray != null && resultArray.length() > 0) {
                for (int i = 0; i < resultArray.length(); ++i) {
                    JSONObject resource = resultArray.optJSONObject(i);
                    if (resource != null) {
                        JSONObject attributes = resource.optJSONObject("attributes");
                        if (attributes != null) {
                            String user = attributes.optString("username");

                            if (!TextUtils.isEmpty(user)) {
                                ContentValues values = new ContentValues();
                                // updated = 1 is written on both the update and the insert path,
                                // so it marks every user seen in this response.
                                values.put("updated", 1);
                                values.put("user", user);

                                String userId = resource.optString("id");
                                // Optional fields are written only when present and non-null, so
                                // on update an absent field leaves the stored column as it was
                                // instead of clearing it.
                                if (!attributes.isNull("nameFirst")) {
                                    values.put("first_name", attributes.optString("nameFirst"));
                                }
                                if (!attributes.isNull("nameLast")) {
                                    values.put("last_name", attributes.optString("nameLast"));
                                }
                                if (!attributes.isNull("email")) {
                                    values.put("email", attributes.optString("email"));
                                }
                                if (!attributes.isNull("lastLogin")) {
                                    values.put("last_login", attributes.optString("lastLogin"));
                                }
                                if (!attributes.isNull("parentId")) {
                                    values.put("parent_id", attributes.optString("parentId"));
                                }
                                // optInt yields 0 when uType is missing or not numeric, so
                                // user_type is always written.
                                values.put("user_type", attributes.optInt("uType"));
                                values.put("user_type_alt", attributes.optString("userType"));

                                int updated = cr.update(UsersTable.CONTENT_URI,
                                        values,
                                        "api_id = ?",
                                        new String[]{userId});

                                // Zero changed rows means no local row has this api_id yet; api_id
                                // is added only for the insert because the update's where clause
                                // already pinned it, and later responses then match the row by
                                // update.
                                if (updated == 0) {
                                    values.put("api_id", userId);
                                    cr.insert(UsersTable.CONTENT_URI, values);
                                }

                                // The address and phone handlers only update, so they must run
                                // after the upsert above has made sure the row exists.
                                String addrUrl = AlulaRequest.getUserAddress(userId);
                                handleAddress(cr, userId, addrUrl);

                                String phoneUrl = AlulaRequest.getUserPhones(userId);
                                handlePhones(cr, userId, phoneUrl);
                            }
                        }
                    }
                }
            }

            // links.next is a path, not a full URL; empty or the text null means there is no next
            // page. The next page is fetched and handled recursively with the same resolver.
            JSONObject links = object.optJSONObject("links");
            if (links != null) {
                String nextUrl = links.optString("next");
                if (!TextUtils.isEmpty(nextUrl) && !nextUrl.equalsIgnoreCase("null")) {
                    handleAccountUsers(cr, AlulaRequest.handleNextLink("https://api.backend.example" + nextUrl));
                }
            }
        } catch (JSONException e) {
            // A JSONException stops this page and any later pages; rows already written stay in
            // place.
            e.printStackTrace();
        }
    }

    /**
     * Replaces the stored address of the user whose api_id equals userId. Every column is written,
     * with SQL NULL for missing, empty or null-text values, so stale address lines are cleared
     * rather than kept. Only an update is done, so nothing changes when no user row matches.
     */
    public static void handleAddress(ContentResolver cr, String userId, String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject address = new JSONObject(data);
            JSONObject dataObj = address.optJSONObject("data");
            if (dataObj == null) {
                return;
            }
            JSONObject attributes = dataObj.optJSONObject("attributes");

            ContentValues values = new ContentValues();

            // A JSON null read with optString comes back as the text null, which is why each field
            // is also compared with that text. Example: stNumber "12" stores "12", and a null
            // stNumber stores NULL.
            String street = attributes.optString("stNumber");
            if (!TextUtils.isEmpty(street) && !street.equals("null")) {
                values.put("street_number", street);
            } else {
                values.putNull("street_number");
            }

            String addr1 = attributes.optString("address1");
            if (!TextUtils.isEmpty(addr1) && !addr1.equals("null")) {
                values.put("addr_line_1", addr1);
            } else {
                values.putNull("addr_line_1");
            }

            String addr2 = attributes.optString("address2");
            if (!TextUtils.isEmpty(addr2) && !addr2.equals("null")) {
                values.put("addr_line_2", addr2);
            } else {
                values.putNull("addr_line_2");
            }

            String city = attributes.optString("city");
            if (!TextUtils.isEmpty(city) && !city.equals("null")) {
                values.put("city", city);
            } else {
                values.putNull("city");
            }

            String state = attributes.optString("state");
            if (!TextUtils.isEmpty(state) && !state.equals("null")) {
                values.put("state", state);
            } else {
                values.putNull("state");
            }

            String zip = attributes.optString("zipCode");
            if (!TextUtils.isEmpty(zip) && !zip.equals("null")) {
                values.put("zip_code", zip);
            } else {
                values.putNull("zip_code");
            }

            // The where clause limits the update to the one user, so other users' addresses are
            // untouched.
            cr.update(UsersTable.CONTENT_URI, values, "api_id = ?", new String[]{userId});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts one DeviceUsersTable row per device-user link, using the link's own id as _id, and
     * follows pagination. There is no update step. Any exception thrown by an insert is caught and
     * the loop goes on to the next link, so one failing row does not stop the page.
     */
    public static void handleAssociations(ContentResolver cr, String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(data);
            JSONArray array = json.optJSONArray("data");

            if (array != null) {
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject object = array.optJSONObject(i);

                    if (object != null) {
                        JSONObject attributes = object.optJSONObject("attributes");

                        if (attributes != null) {
                            ContentValues values = new ContentValues();
                            values.put("_id", object.optString("id"));
                            values.put("device_id_fkey", attributes.optString("deviceId"));
                            values.put("user_id_fkey", attributes.optString("userId"));

                            try {
                                cr.insert(DeviceUsersTable.CONTENT_URI, values);
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            }

            JSONObject links = json.optJSONObject("links");
            if (links != null) {
                String nextUrl = links.optString("next");
                if (!TextUtils.isEmpty(nextUrl) && !nextUrl.equalsIgnoreCase("null")) {
                    // Later pages recurse the same way as in handleAccountUsers; the host prefix
                    // turns the relative next path into a full URL.
                    handleAssociations(cr, AlulaRequest.handleNextLink("https://api.backend.example" + nextUrl));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the branding of the current user's dealer and returns the logo URL. It returns null
     * when there is no logo, no usable input, no App.sSelf or no dealer id. The work depends on
     * App.sSelf having been loaded, which device handling does.
     */
    public static String handleBranding(ContentResolver cr, String data) {
        if (App.sSelf == null) {
            return null;
        }

        String dealerId = App.sSelf.getDealerId();
        if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(dealerId)) {
            try {
                JSONObject json = new JSONObject(data);
                JSONObject dataObj = json.optJSONObject("data");
                if (dataObj == null) {
                    return null;
                }

                String logoUrl = null;

                // Branding rows for any other dealer are deleted before the new values are read,
                // so afterwards only rows for this dealer remain, even if the rest of the response
                // adds nothing.
                cr.delete(BrandingTable.CONTENT_URI, "dealer_id != ?", new String[]{dealerId});

                JSONObject attributes = dataObj.optJSONObject("attributes");
                ContentValues values = new ContentValues();

                // Text fields are written only when they hold real values, so on update a missing
                // field keeps its stored value.
                String contactEmail = attributes.optString("contactEmail");
                if (!TextUtils.isEmpty(contactEmail) && !contactEmail.equals("null")) {
                    values.put("contact_email", contactEmail);
                }

                String contactName = attributes.optString("contactName");
                if (!TextUtils.isEmpty(contactName) && !contactName.equals("null")) {
                    values.put("contact_name", contactName);
                }

                // Flags are stored as booleans: only y or Y is true, and empty, null or any other
                // text is false. Example: isEnabled "Y" stores true, while "n" stores false.
                String enabled = attributes.optString("isEnabled");
                values.put("enabled", !TextUtils.isEmpty(enabled) && enabled.equalsIgnoreCase("y"));

                String isImageSplash = attributes.optString("isImageSplash");
                values.put("image_splash", !TextUtils.isEmpty(isImageSplash) && isImageSplash.equalsIgnoreCase("y"));

                String imageUrl = attributes.optString("imageURL");
                if (!TextUtils.isEmpty(imageUrl) && !imageUrl.equals("null")) {
                    values.put("image_url", imageUrl);
                }

                String keypadLogoEnabled = attributes.optString("enableKeypadLogo");
                values.put("keypad_logo_enabled", !TextUtils.isEmpty(keypadLogoEnabled) && keypadLogoEnabled.equalsIgnoreCase("y"));

                String logoBorder = attributes.optString("logoBorder");
                values.put("logo_border", !TextUtils.isEmpty(logoBorder) && logoBorder.equalsIgnoreCase("y"));

                // logoUrl is also the return value, so it is reset to null when the field is
                // missing or holds the text null.
                logoUrl = attributes.optString("logoURL");
                if (!TextUtils.isEmpty(logoUrl) && !logoUrl.equals("null")) {
                    values.put("logo_url", logoUrl);
                } else {
                    logoUrl = null;
                }

                String longName = attributes.optString("companyNameLong");
                if (!TextUtils.isEmpty(longName) && !longName.equals("null")) {
                    values.put("long_name", longName);
                }

                String phone = attributes.optString("centralStationPhone");
                if (!TextUtils.isEmpty(phone) && !phone.equals("null")) {
                    values.put("phone", phone);
                }

                String shortName = attributes.optString("companyNameShort");
                if (!TextUtils.isEmpty(shortName) && !shortName.equals("null")) {
                    values.put("short_name", shortName);
                }

                String splashBg = attributes.optString("splashBg");
                if (!TextUtils.isEmpty(splashBg) && !splashBg.equals("null")) {
                    values.put("splash_bg", splashBg);
                }

                String enableSplash = attributes.optString("enableSplash");
                values.put("splash_enabled", !TextUtils.isEmpty(enableSplash) && enableSplash.equalsIgnoreCase("y"));

                String supportUrl = attributes.optString("supportURL");
                if (!TextUtils.isEmpty(supportUrl) && !supportUrl.equals("null")) {
                    values.put("support_url", supportUrl);
                }

                // The update targets the dealer-specific URI built by appending dealerId. When no
                // row exists, the insert adds dealer_id explicitly.
                int updated = cr.update(Uri.withAppendedPath(BrandingTable.CONTENT_URI, dealerId), values, null, null);
                if (updated == 0) {
                    values.put("dealer_id", dealerId);
                    cr.insert(BrandingTable.CONTENT_URI, values);
                }

                return logoUrl;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static void handleDealerContacts(ContentResolver cr, String data) {
        if (TextUtils.isEmpty(data)) {
        }
    }

    public static void handleDealerPhones(ContentResolver cr, String data) {
        if (TextUtils.isEmpty(data)) {
        }
    }

    /**
     * Refreshes one device from a single-device response and starts the follow-up work for its
     * type. The type comes from programId and autoCfg, which default to 0 and 10. Known devices
     * are upserted and then branch: cameras fetch their details on the executor, while other
     * devices may sync panel users, fetch notification settings on the executor and get a
     * notification channel.
     */
    public static void handleDevice(final Context context, String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        final ContentResolver cr = context.getContentResolver();
        try {
            JSONObject json = new JSONObject(data);
            JSONObject deviceObject = json.optJSONObject("data");

            // Midnight today in the device's local time zone. Calendar.set with six fields leaves
            // MILLISECOND untouched, so it is cleared separately. The result
            // is the start of the clip range requested below.
            Calendar c = Calendar.getInstance();
            c.set(
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH),
                    c.get(Calendar.DATE),
                    0,
                    0,
                    0);
            c.set(Calendar.MILLISECOND, 0);
            long start = c.getTimeInMillis();

            if (deviceObject == null) {
                return;
            }

            JSONObject attributes = deviceObject.optJSONObject("attributes");
            if (attributes == null) {
                return;
            }

            final String id = deviceObject.optString("id");
            int autocfg = attributes.optInt("autoCfg", 10);
            int programId = attributes.optInt("programId", 0);
            DeviceType type = DeviceType.determineDeviceType(programId, autocfg);

            // When determineDeviceType returns null, the local row for this id is deleted and
            // nothing else is done.
            if (type == null) {
                cr.delete(Uri.withAppendedPath(DevicesTable.CONTENT_URI, id), null, null);
                return;
            } else {
                // The text null becomes a Java null, and a real MAC is upper-cased so stored MACs
                // share one case. Example: "a4:cf:12" is stored as "A4:CF:12".
                String mac = attributes.optString("mac", "");
                if (!TextUtils.isEmpty(mac) && mac.equalsIgnoreCase("null")) {
                    mac = null;
                }

                if (!TextUtils.isEmpty(mac)) {
                    mac = mac.toUpperCase();
                }
                String name = attributes.optString("friendlyName");

                ContentValues deviceValues = new ContentValues();
                // suspended is reset to false on every refresh of a known device.
                deviceValues.put("suspended", false);
                deviceValues.put("auto_cfg", autocfg);
                deviceValues.put("program_id", programId);
                deviceValues.put("versionId", attributes.optInt("versionId"));
                deviceValues.put("online", attributes.optBoolean("onlineStatus"));
                deviceValues.put("mac", mac);
                deviceValues.put("name", name);
                deviceValues.put("timezone", attributes.optString("timezone"));

                // Upsert by appending the device id to the table URI. The insert adds device_id
                // because the update matched by URI alone.
                int updated = cr.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, id), deviceValues, null, null);
                if (updated == 0) {
                    deviceValues.put("device_id", id);
                    cr.insert(DevicesTable.CONTENT_URI, deviceValues);
                }

                // App.sSelf is reloaded from the server here, and later readers such as
                // handleBranding rely on it. If the reload fails, the method stops before the
                // association, camera, panel-user and notification steps.
                App.sSelf = AlulaRequest.getSelf();
                if (App.sSelf == null) {
                    return;
                }

                // Only owners fetch and store the device-user associations.
                if (App.sSelf.isOwner()) {
                    String associations = AlulaRequest.getDeviceUsers(id);
                    AlulaResponse.handleAssociations(cr, associations);
                }

                if (type == DeviceType.CAMERA) {
                    // Camera work is queued on App.sMainExecutor, so it finishes after this method
                    // returns. The lambda captures id, attributes, context, cr and start.
                    App.sMainExecutor.submit(() -> {
                        String response = CameraRequest.getInfo(id);

                        if (TextUtils.isEmpty(response)) {
                            cr.delete(Uri.withAppendedPath(DevicesTable.CONTENT_URI, id), null, null);    // DELETE FROM DATABASE IF CAMERA HAS BEEN REMOVED
                        } else {
                            ContentValues cameraValues = new ContentValues();
                            cameraValues.put("device_id_fkey", id);
                            cameraValues.put("serial_number", attributes.optString("sn"));
                            // The camera row is inserted on every refresh, with no update first.
                            cr.insert(CamerasTable.CONTENT_URI, cameraValues);

                            // Clips from local midnight today are fetched only when handleCamera
                            // reports success.
                            if (CameraResponse.handleCamera(context, id, response)) {
                                // Grab clips now that the camera json has been handled
                                String videoClips = CameraRequest.getVideoClips(id, new Date(start), null);
                                CameraResponse.handleClips(cr, videoClips);
                            }
                        }
                    });
                } else {
                    // For Helix-family panels, the panel users are synced on the calling thread
                    // with isFirst true. That clears the device's existing panel users before the
                    // first page is written.
                    if (DeviceType.isHelixFamily(type)) {
                        String helixUsers = AlulaRequest.getHelixUsers(id);
                        handleHelixUsers(cr, id, helixUsers, true);
                    }

                    // Notification settings are fetched and stored on the executor, so they may
                    // land after this method has returned.
                    App.sMainExecutor.submit(() -> {
                        String notificationData = AlulaRequest.getDeviceNotifications(id);
                        AlulaResponse.handleDeviceNotifications(context, notificationData);
                    });

                    // A notification channel is created for the device, passing the security group
                    // id, the device id and its friendly name, at default importance.
                    NotificationUtils.createChannel(context, context.getString(R.string.notif_channel_group_id_security), id, name, NotificationManager.IMPORTANCE_DEFAULT);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the notification settings of each item in the response as one NotificationsTable row,
     * keyed by the item's id. Unlike the other handlers it uses the throwing getters, so a missing
     * data, id, attributes or deviceId field, or an attribute value that isn't an array, raises an
     * exception. The catch absorbs it, and items after the failing one are not stored.
     */
    public static void handleDeviceNotifications(final Context context, String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }

        try {
            JSONObject root = new JSONObject(data);
            JSONArray array = root.getJSONArray("data");

            ContentResolver cr = context.getContentResolver();

            for (int i = 0; i < array.length(); ++i) {
                JSONObject device = array.getJSONObject(i);

                String deviceId = device.getString("id");

                JSONObject attributes = device.getJSONObject("attributes");
                final String detectedDeviceId = attributes.getString("deviceId");

                final ContentValues values = new ContentValues();
                values.put("device_id_fkey", detectedDeviceId);
                values.put("device_type_id", i);
                values.putNull("desired_event");
                values.put("event_type", EventType.SECURITY.toString());

                // Start parsing notifications
                JSONObject currentEvents = new JSONObject();

                // Each attribute key is looked up as a NotificationEvent, and keys whose event
                // reports shouldHide are left out of the stored JSON.
                Iterator<String> keys = attributes.keys();
                while (keys.hasNext()) {
                    String s = keys.next();

                    if (NotificationEvent.getFromValue(s).shouldHide()) {
                        continue;
                    }

                    JSONArray methods = attributes.getJSONArray(s);

                    // Each event starts with push, sms and email all false, and every method named
                    // in its array is set to true. Example: ["push","email"] becomes
                    // {"push":true,"sms":false,"email":true}, and any other method name is added
                    // as an extra true key.
                    JSONObject methodFlags = new JSONObject();
                    methodFlags.put("push", false);
                    methodFlags.put("sms", false);
                    methodFlags.put("email", false);
                    for (int x = 0; x < methods.length(); ++x) {
                        String value = methods.getString(x);
                        methodFlags.put(value, true);
                    }

                    currentEvents.put(s, methodFlags);
                }
                // The whole event map is stored as one JSON string in the event column, and it
                // replaces the previous map on update.
                values.put("event", currentEvents.toString());

                int updated = cr.update(NotificationsTable.CONTENT_URI,
                        values,
                        "_id = ?",
                        new String[]{deviceId});

                // Only when the row is new are the rows for the same detected device flagged
                // is_new = 1 deleted, and this happens after the insert.
                if (updated == 0) {
                    values.put("_id", deviceId);
                    cr.insert(NotificationsTable.CONTENT_URI, values);

                    cr.delete(NotificationsTable.CONTENT_URI, "device_id_fkey = ? AND is_new = 1", new String[]{detectedDeviceId});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a page of devices with the same steps as handleDevice, plus the featuresSelected
     * flags, and then follows pagination. An unknown type deletes that device and moves on to the
     * next one. A failed App.sSelf reload returns from the whole method, which skips later devices
     * and further pages. App.sSelf is reloaded from the server once for each known device.
     */
    public static void handleDevices(final Context context, String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        final ContentResolver cr = context.getContentResolver();

        try {
            JSONObject json = new JSONObject(data);
            JSONArray array = json.optJSONArray("data");

            // An empty or missing data array ends the walk without reading links.
            if (array == null || array.length() == 0) {
                return;
            }

            // Same local-midnight start as in handleDevice; milliseconds are cleared as well.
            Calendar c = Calendar.getInstance();
            c.set(
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH),
                    c.get(Calendar.DATE),
                    0,
                    0,
                    0);
            c.set(Calendar.MILLISECOND, 0);
            long start = c.getTimeInMillis();

            for (int i = 0; i < array.length(); ++i) {
                JSONObject resource = array.optJSONObject(i);

                if (resource != null) {
                    JSONObject attributes = resource.optJSONObject("attributes");

                    if (attributes != null) {
                        final String id = resource.optString("id");
                        int autocfg = attributes.optInt("autoCfg", 10);
                        int programId = attributes.optInt("programId", 0);
                        DeviceType type = DeviceType.determineDeviceType(programId, autocfg);

                        if (type == null) {
                            cr.delete(Uri.withAppendedPath(DevicesTable.CONTENT_URI, id), null, null);
                            continue;
                        } else {
                            String mac = attributes.optString("mac", "");
                            if (!TextUtils.isEmpty(mac) && mac.equalsIgnoreCase("null")) {
                                mac = null;
                            }

                            if (!TextUtils.isEmpty(mac)) {
                                mac = mac.toUpperCase();
                            }
                            String name = attributes.optString("friendlyName");

                            ContentValues deviceValues = new ContentValues();
                            deviceValues.put("suspended", false);
                            deviceValues.put("auto_cfg", autocfg);
                            deviceValues.put("program_id", programId);
                            deviceValues.put("versionId", attributes.optInt("versionId"));
                            deviceValues.put("online", attributes.optBoolean("onlineStatus"));
                            deviceValues.put("mac", mac);
                            deviceValues.put("name", name);
                            deviceValues.put("timezone", attributes.optString("timezone"));

                            // featuresSelected is optional. When it is absent or not an object,
                            // home_automation and interactive keep their stored values on update.
                            if (attributes.has("featuresSelected")) {
                                JSONObject features = attributes.optJSONObject("featuresSelected");
                                if (features != null) {
                                    deviceValues.put("home_automation", features.optBoolean("homeAutomation"));
                                    deviceValues.put("interactive", features.optBoolean("interactiveServices"));
                                }
                            }

                            int updated = cr.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, id), deviceValues, null, null);
                            if (updated == 0) {
                                deviceValues.put("device_id", id);
                                cr.insert(DevicesTable.CONTENT_URI, deviceValues);
                            }

                            App.sSelf = AlulaRequest.getSelf();

                            if (App.sSelf == null) {
                                return;
                            }

                            if (App.sSelf.isOwner()) {
                                String associations = AlulaRequest.getDeviceUsers(id);
                                AlulaResponse.handleAssociations(cr, associations);
                            }

                            if (type == DeviceType.CAMERA) {
                                // As in handleDevice, camera work is queued on App.sMainExecutor.
                                // start is the local midnight computed once for the whole page.
                                App.sMainExecutor.submit(() -> {
                                    String response = CameraRequest.getInfo(id);

                                    if (TextUtils.isEmpty(response)) {
                                        cr.delete(Uri.withAppendedPath(DevicesTable.CONTENT_URI, id), null, null);    // DELETE FROM DATABASE IF CAMERA HAS BEEN REMOVED
                                    } else {
                                        ContentValues cameraValues = new ContentValues();
                                        cameraValues.put("device_id_fkey", id);
                                        cameraValues.put("serial_number", attributes.optString("sn"));
                                        cr.insert(CamerasTable.CONTENT_URI, cameraValues);

                                        if (CameraResponse.handleCamera(context, id, response)) {
                                            // Grab clips now that the camera json has been handled
                                            String videoClips = CameraRequest.getVideoClips(id, new Date(start), null);
                                            CameraResponse.handleClips(cr, videoClips);
                                        }
                                    }
                                });
                            } else {
                                // Panel users are synced synchronously for each Helix-family
                                // device, so a page of panels makes one panel-user fetch per panel
                                // before the loop continues.
                                if (DeviceType.isHelixFamily(type)) {
                                    String helixUsers = AlulaRequest.getHelixUsers(id);
                                    handleHelixUsers(cr, id, helixUsers, true);
                                }

                                App.sMainExecutor.submit(() -> {
                                    String notificationData = AlulaRequest.getDeviceNotifications(id);
                                    AlulaResponse.handleDeviceNotifications(context, notificationData);
                                });

                                NotificationUtils.createChannel(context, context.getString(R.string.notif_channel_group_id_security), id, name, NotificationManager.IMPORTANCE_DEFAULT);
                            }
                        }
                    }
                }
            }

            // The next page is handled after every device on this page has been processed. The
            // camera and notification tasks queued for earlier devices may still be running.
            JSONObject links = json.optJSONObject("links");
            if (links != null) {
                String nextUrl = links.optString("next");
                if (!TextUtils.isEmpty(nextUrl) && !nextUrl.equalsIgnoreCase("null")) {
                    handleDevices(context, AlulaRequest.handleNextLink("https://api.backend.example" + nextUrl));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Syncs the panel users of one device into HelixUsersTable, joining each with its account
     * user's username and names from UsersTable. When isFirst is true, all of the device's panel
     * users are deleted before anything is parsed. Callers pass true for the first page of a full
     * list and false for later pages or single-user additions. Users with no matching UsersTable
     * row are skipped.
     */
    public static void handleHelixUsers(ContentResolver cr, String deviceId, String data, boolean isFirst) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        if (isFirst) {
            cr.delete(HelixUsersTable.CONTENT_URI, "device_id_fkey = ?", new String[]{deviceId});
        }
        try {
            JSONObject object = new JSONObject(data);

            JSONArray array = object.optJSONArray("data");

            if (array == null || array.length() == 0) {
                return;
            }

            for (int i = 0; i < array.length(); ++i) {
                JSONObject user = array.optJSONObject(i);

                String helixUserId = user.optString("id");

                ContentValues values = new ContentValues();
                JSONObject attr = user.optJSONObject("attributes");
                String userId = attr.optString("userId");
                values.put("api_user_id", userId);
                // fobNumber is stored one lower. Example: fobNumber 3 stores 2, and a missing
                // fobNumber, which optInt reads as 0, stores -1.
                values.put("fob_id_fkey", attr.optInt("fobNumber") - 1);
                values.put("can_arm_level_1", attr.optBoolean("allowLevel1"));
                values.put("can_arm_level_2", attr.optBoolean("allowLevel2"));
                values.put("can_arm_level_3", attr.optBoolean("allowLevel3"));
                values.put("can_arm_level_4", attr.optBoolean("allowLevel4"));
                values.put("can_arm_level_5", attr.optBoolean("allowLevel5"));
                values.put("can_arm_level_6", attr.optBoolean("allowLevel6"));
                values.put("can_arm_level_7", attr.optBoolean("allowLevel7"));
                values.put("can_arm_level_8", attr.optBoolean("allowLevel8"));
                values.put("can_bypass_zones", attr.optBoolean("authBypassZones"));
                values.put("can_edit_user_creds", attr.optBoolean("authEditUserCredentials"));
                values.put("is_dealer", attr.optBoolean("authDealer"));
                values.put("is_installer", attr.optBoolean("authInstaller"));
                values.put("is_master", attr.optBoolean("authMaster"));
                values.put("is_system", attr.optBoolean("authSystemTest"));
                values.put("user_number", attr.optInt("number"));
                values.put("device_id_fkey", deviceId);

                // A non-empty PIN is stored only after EncryptionManager.encrypt; an empty one
                // stores NULL.
                String pin = attr.optString("pin");
                if (!TextUtils.isEmpty(pin)) {
                    values.put("pin", EncryptionManager.encrypt(pin));
                } else {
                    values.putNull("pin");
                }
                /* Pull user details from user table to insert into panel user table */
                Cursor userCursor = cr.query(UsersTable.CONTENT_URI, new String[]{"user", "first_name", "last_name"}, "api_id = ?", new String[]{userId}, null);
                // The lookup by api_id links a panel user to its account user, so the account
                // users must already be stored before this runs, as handleAccountUsers and
                // handlePinOnlyUser do.
                if (userCursor != null) {
                    if (userCursor.moveToFirst()) {
                        String username = userCursor.getString(userCursor.getColumnIndex("user"));
                        String firstName = userCursor.getString(userCursor.getColumnIndex("first_name"));
                        String lastName = userCursor.getString(userCursor.getColumnIndex("last_name"));

                        values.put("username", username);
                        values.put("first_name", firstName);
                        values.put("last_name", lastName);

                        // Upsert keyed by the server's panel-user id. Any exception from the
                        // insert is caught, and only that user is skipped.
                        int updated = cr.update(HelixUsersTable.CONTENT_URI, values, "_id = ?", new String[]{helixUserId});

                        if (updated == 0) {
                            values.put("_id", helixUserId);
                            try {
                                cr.insert(HelixUsersTable.CONTENT_URI, values);
                            } catch (Exception e) {

                            }
                        }

                    }
                    // The cursor is closed whether or not a row was found.
                    userCursor.close();
                }
            }

            // Later pages recurse with isFirst false so the rows from earlier pages are kept.
            JSONObject links = object.optJSONObject("links");
            if (links != null) {
                String nextUrl = links.optString("next");
                if (!TextUtils.isEmpty(nextUrl) && !nextUrl.equalsIgnoreCase("null")) {
                    handleHelixUsers(cr, deviceId, AlulaRequest.handleNextLink("https://api.backend.example" + nextUrl), false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the three phone columns of the user whose api_id is userId, writing NULL for
     * missing, empty or null-text values. Only an update is done, so the user row must already
     * exist.
     */
    public static void handlePhones(ContentResolver cr, String userId, String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(data);
            JSONObject dataObj = json.optJSONObject("data");
            if (dataObj == null) {
                return;
            }
            JSONObject attributes = dataObj.optJSONObject("attributes");

            ContentValues values = new ContentValues();
            String primePhone = attributes.optString("phonePriContact");
            if (!TextUtils.isEmpty(primePhone) && !primePhone.equals("null")) {
                values.put("prime_phone", primePhone);
            } else {
                values.putNull("prime_phone");
            }

            String secondPhone = attributes.optString("phoneSecContact");
            if (!TextUtils.isEmpty(secondPhone) && !secondPhone.equals("null")) {
                values.put("second_phone", secondPhone);
            } else {
                values.putNull("second_phone");
            }

            String cellPhone = attributes.optString("cellText");
            if (!TextUtils.isEmpty(cellPhone) && !cellPhone.equals("null")) {
                values.put("cell_phone", cellPhone);
            } else {
                values.putNull("cell_phone");
            }

            cr.update(UsersTable.CONTENT_URI, values, "api_id = ?", new String[]{userId});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a PIN-only user from a response whose object sits under result, then refreshes the
     * device's associations and fetches that one panel user. Returns true once these steps have
     * run. Returns false for an empty body, a missing result object or any exception.
     */
    public static boolean handlePinOnlyUser(ContentResolver cr, String deviceId, String data) {
        if (TextUtils.isEmpty(data)) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONObject result = jsonObject.optJSONObject("result");

            if (result != null) {
                String userId = result.optString("id");

                ContentValues values = new ContentValues();
                values.put("api_id", userId);
                // Unlike handleAccountUsers, every column is written: missing fields become empty
                // strings, or 0 for uType. There is no update attempt before the insert.
                values.put("user", result.optString("username"));
                values.put("email", result.optString("email"));
                values.put("first_name", result.optString("nameFirst"));
                values.put("last_name", result.optString("nameLast"));
                values.put("user_type", result.optInt("uType"));
                values.put("user_type_alt", result.optString("userType"));
                values.put("parent_id", result.optString("parentId"));

                cr.insert(UsersTable.CONTENT_URI, values);

                // The account user is inserted before the panel-user fetch because
                // handleHelixUsers skips panel users that have no UsersTable row. isFirst is false
                // so the device's other panel users stay.
                AlulaResponse.handleAssociations(cr, AlulaRequest.getDeviceUsers(deviceId));

                handleHelixUsers(cr, deviceId, AlulaRequest.getHelixUser(deviceId, userId), false);

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Builds a Self from the response through Self.inflate. Returns null for an empty body or when
     * parsing or inflating throws.
     */
    public static Self handleSelf(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);

            Self self = new Self();
            self.inflate(jsonObject);

            return self;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Applies a token-refresh response to the Token held by SharedHttpClient and saves it with the
     * context. When the shared WebSocket is connected, it then passes the new access token to
     * AlulaRequest.refreshSocketAccessToken. Returns true when all of this completes and false for
     * an empty body or any exception.
     */
    public static boolean handleTokenRefresh(Context context, String data) {
        if (TextUtils.isEmpty(data)) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            Token token = SharedHttpClient.getInstance().getToken();
            token.processJSONObject(jsonObject);
            token.saveToCache(context);

            SharedWebSocket webSocket = SharedWebSocket.getInstance();
            if (webSocket.isConnected()) {
                AlulaRequest.refreshSocketAccessToken(token.getAccessToken());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Follows the links.next chain of a zone-alias listing. Each next page is fetched and passed
     * back into this method on App.sMainExecutor, so the chain goes on asynchronously at one page
     * per task. Each call returns right after queuing its next page.
     */
    public static void handleZoneAliases(final ContentResolver cr, String data, final String deviceId, boolean isFirst) {
        if (TextUtils.isEmpty(data)) {
            return;
        }

        try {
            JSONObject object = new JSONObject(data);
            JSONObject links = object.optJSONObject("links");
            if (links != null) {
                String nextUrl = links.optString("next");
                if (!TextUtils.isEmpty(nextUrl) && !nextUrl.equalsIgnoreCase("null")) {
                    nextUrl = "https://api.backend.example" + nextUrl;
                    final String url = nextUrl;

                    App.sMainExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            String nextPage = AlulaRequest.handleNextLink(url);
                            handleZoneAliases(cr, nextPage, deviceId, false);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
