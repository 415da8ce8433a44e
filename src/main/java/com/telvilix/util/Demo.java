/*
 * Simulates a security panel with cameras, Z-Wave devices and users by writing rows through the
 * app's content provider. initPanel suspends existing devices and inserts the demo data under
 * fixed IDs in a set order, and cleanup deletes it again. The public update methods stand in for
 * network replies: they schedule delayed writes on App.sScheduledExecutor, pass built JSON reports
 * to ZWaveResponseUtil, or send local lock broadcasts. setArmingLevel stores the entry delay in
 * sDelayTime, which toggleZone reads. start and destroy keep one self-rescheduling DemoRunner
 * under the Demo class lock, and ThermostatModel recomputes thermostat state from the stored JSON.
 */
package com.telvilix.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.BrandingTable;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.UsersTable;
import com.telvilix.content.ZWaveDeviceUserCodesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.SubPanelType;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.enums.helix.SceneAction;
import com.telvilix.enums.helix.SceneTrigger;
import com.telvilix.enums.helix.TemperatureScale;
import com.telvilix.enums.helix.ThermostatFanMode;
import com.telvilix.enums.helix.ThermostatFanState;
import com.telvilix.enums.helix.ThermostatMode;
import com.telvilix.enums.helix.ThermostatSetpointType;
import com.telvilix.enums.helix.ThermostatState;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.network.common.ZWaveResponseUtil;
import com.telvilix.widgets.PanelEvent;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Demo {

    // Credentials of the demo master user.
    public static final String DEMO_MASTER_USERNAME = "johndoe";
    /**
     * cleanup deletes the saved biometric token only when its decrypted username part equals
     * DEMO_MASTER_USERNAME and its password part equals this value; a token for any other login is
     * left in place.
     */
    public static final String DEMO_MASTER_PASSWORD = "demo1234";
    /**
     * Used as the master's api_id and as the parent_id of every demo user, the master included, so
     * a parent_id = ? query with this ID returns the master and all sub users. createDeviceUsers,
     * createHelixUsers and cleanup all rely on that filter, and initPanel also puts this ID into
     * App.sSelf and Persistence.
     */
    public static final String DEMO_MASTER_USER_ID = "90befa28-ebb2-43d2-ac1e-a0b328efd857";

    /**
     * Device ID of the simulated panel. Zones, panel users, key fobs, Z-Wave nodes, lock codes,
     * scenes and the Helix row all point at it through device_id_fkey or an appended URI segment,
     * and every simulated update filters on it.
     */
    private static final String DEMO_DEVICE_ID = "9fbaad13-6497-495f-bfc9-a947390cc749";

    /**
     * These IDs key the camera rows in DevicesTable and CamerasTable, their DeviceUsersTable links
     * and their bitmaps in App.sBitmapLruCache; cleanup deletes the DevicesTable rows by these
     * IDs, while the serial numbers go only into CamerasTable.
     */
    private static final String DEMO_CAMERA_1_ID = "b41f3dc8-3fdf-411c-8e8a-b2a8607f7199";
    private static final String DEMO_CAMERA_1_SN = "C12345678";
    private static final String DEMO_CAMERA_2_ID = "76db4c23-81cf-47de-9265-5c5f4c92f323";
    private static final String DEMO_CAMERA_2_SN = "C23456789";
    private static final String DEMO_CAMERA_3_ID = "94fc6609-edb5-4051-96d7-4560eb38c1ee";
    private static final String DEMO_CAMERA_3_SN = "C34567890";

    /**
     * createDemoUsers stores these names and createHelixUsers matches on them: the first sub user
     * gets master rights and user number 1, while the other two get numbers 2 and 3 without bypass
     * rights.
     */
    private static final String DEMO_SUB_USER_1_USERNAME = "janedoe";
    private static final String DEMO_SUB_USER_2_USERNAME = "jackdoe";
    private static final String DEMO_SUB_USER_3_USERNAME = "jilldoe";

    /**
     * Written to the branding row by createDealerInfo and to App.sSelf by initPanel.
     */
    private static final String DEMO_DEALER_ID = "a1d5c16c-37a9-4d6d-acd2-8f687efa960b";

    /**
     * Handle of the next scheduled DemoRunner run. DemoRunner.run replaces it every second and
     * destroy cancels it; both touch it only while holding the Demo class lock.
     */
    private static Future<?> sFuture;
    /**
     * The one runner allowed to keep rescheduling. Before scheduling its next run, a runner checks
     * that it is still the object stored here, so setting this field to null or to a newer runner
     * ends the old chain.
     */
    private static DemoRunner sDemoRunner;

    /**
     * Entry delay length in milliseconds. setArmingLevel sets 60000 for LEVEL_2 and LEVEL_4 and 0
     * for LEVEL_1 and LEVEL_3. maybeStartEntryDelay writes it as seconds (60000 / 1000 = 60), and
     * toggleZone waits 1500 plus this value before checking for an alarm, which is 61500 ms with
     * the default. The default of 60000 holds until setArmingLevel first runs.
     */
    private static int sDelayTime = 60000;

    /**
     * Simulates storing a lock user code. If another slot on the same lock node already holds
     * userCode, doesUserCodeExist sends a notification with type 113 and nothing changes.
     * Otherwise, after 2000 ms, the row matching the demo panel, nodeId and userId gets the code
     * and the status occupied, and a notification with type 112 is broadcast. The broadcast goes
     * out even when no row matches, because the result of the update is not checked.
     */
    public static void addLockUser(final Context context, final int nodeId,
                                   final int userId, final String userCode) {
        // First see if this user code already exists.
        if (doesUserCodeExist(context, nodeId, userId, userCode)) {
            return;
        }

        // Built before scheduling and captured by the task. Nothing changes these values
        // afterwards, so the delayed update writes exactly these two columns.
        final ContentValues values = new ContentValues();
        values.put("user_code",
                userCode);
        values.put("user_status",
                "occupied");

        final ContentResolver resolver = context.getContentResolver();
        // The row update runs before the broadcast inside the same task, so a receiver that
        // rereads ZWaveDeviceUserCodesTable when the notification arrives already finds the new
        // code.
        App.sScheduledExecutor.schedule(() -> {
                    resolver.update(ZWaveDeviceUserCodesTable.CONTENT_URI, values,
                            "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_id = ?",
                            new String[]{
                                    DEMO_DEVICE_ID,
                                    String.valueOf(nodeId),
                                    String.valueOf(userId)
                            });
                    // Receivers learn which lock changed from the device ID and node ID extras.
                    // Only the notification type differs between adding (112), deleting (33) and a
                    // rejected duplicate (113).
                    final Intent intent = new Intent(
                            "ACTION_ZWAVE_DOORLOCK_NOTIFICATION");
                    intent.putExtra("EXTRA_DEVICE_ID",
                            DEMO_DEVICE_ID);
                    intent.putExtra("EXTRA_NODE_ID",
                            nodeId);
                    intent.putExtra("EXTRA_NOTIFICATION_TYPE",
                            112);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                },
                2000, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns true when at least one demo zone row has alarm = 1. Only the row count is used; the
     * zone_index column is just the projection. A null cursor counts as no zones in alarm.
     */
    private static boolean areZonesInAlarm(ContentResolver resolver) {
        boolean areZonesOpen = false;
        Cursor cursor = resolver.query(
                Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES,
                        DEMO_DEVICE_ID),
                new String[]{"zone_index"},
                "alarm = 1",
                null, null);
        if (cursor != null) {
            areZonesOpen = (cursor.getCount() > 0);
            cursor.close();
        }
        return areZonesOpen;
    }

    /**
     * Remove all data related to the demo panel.
     *
     * @param context The current context.
     */
    public static void cleanup(Context context) {
        // The device rows for the panel and the three cameras are deleted by ID, using the
        // appended-URI form.
        final ContentResolver resolver = context.getContentResolver();
        resolver.delete(
                Uri.withAppendedPath(DevicesTable.CONTENT_URI, DEMO_DEVICE_ID),
                null, null);
        resolver.delete(
                Uri.withAppendedPath(DevicesTable.CONTENT_URI, DEMO_CAMERA_1_ID),
                null, null);
        resolver.delete(
                Uri.withAppendedPath(DevicesTable.CONTENT_URI, DEMO_CAMERA_2_ID),
                null, null);
        resolver.delete(
                Uri.withAppendedPath(DevicesTable.CONTENT_URI, DEMO_CAMERA_3_ID),
                null, null);
        // These two deletes have no selection, so they empty DeviceUsersTable and HelixUsersTable
        // completely, not just the demo rows.
        resolver.delete(DeviceUsersTable.CONTENT_URI, null, null);
        resolver.delete(HelixUsersTable.CONTENT_URI, null, null);
        // Delete all demo users that were created.
        resolver.delete(UsersTable.CONTENT_URI,
                "parent_id = ?",
                new String[]{DEMO_MASTER_USER_ID});

        // Once the tables are cleared, the notification channels are deleted and the saved
        // biometric token is examined. Its decrypted form must split on the literal "||" into
        // exactly two parts; for example, "a||b" gives two parts. An empty token, or any other
        // number of parts, returns early, before App.sSelf is reset.
        NotificationUtils.deleteChannels(context);
        final String encryptedToken = Persistence.getBiometricToken(context);
        final String token = EncryptionManager.decrypt(encryptedToken);
        if (TextUtils.isEmpty(token)) {
            return;
        }
        final String[] parts = TextUtils.split(token, "\\|\\|");
        if (parts.length != 2) {
            return;
        }
        // App.sSelf is cleared for any well-formed token, whether or not it belongs to the demo
        // login; only the token deletion below depends on a match.
        App.sSelf = null;
        final String username = parts[0];
        final String password = parts[1];
        if (DEMO_MASTER_USERNAME.equals(username) && DEMO_MASTER_PASSWORD.equals(password)) {
            Persistence.deleteBiometricToken(context);
        }
    }

    /**
     * Resets the alarm flag on every demo zone at once. Unlike panel status changes, this write is
     * not delayed, so zone alarms clear about 1500 ms before the panel row written by
     * setArmingLevel does.
     */
    private static void clearZoneAlarms(ContentResolver resolver) {
        final ContentValues values = new ContentValues();
        values.put("alarm", false);
        resolver.update(
                Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES,
                        DEMO_DEVICE_ID),
                values, null, null);
    }

    /**
     * Ends the entry or exit countdown after the 1500 ms panel-status delay. The delay flags and
     * the silent and no-delay flags become false and delay_timer becomes 0, while arming_level is
     * left as it is.
     */
    public static void completeArmingSequence(ContentResolver resolver) {
        final ContentValues values = new ContentValues();
        values.put("in_entry_delay", false);
        values.put("in_exit_delay", false);
        values.put("delay_timer", 0);
        values.put("arming_silent", false);
        values.put("arming_no_delay", false);

        updatePanelStatus(resolver, values);
    }

    /**
     * Inserts scene actions 0 to 3, which createScenes references by ID. Action 0 is a
     * ZW_SWITCH_ON for node 3, action 1 a ZW_SWITCH_LEVEL for node 2 at level 20, and actions 2
     * and 3 are ZW_SWITCH_OFF for nodes 3 and 2. Nodes 2 and 3 are the lights that createLights
     * inserts.
     */
    private static void createActions(final ContentResolver resolver) {
        final ContentValues values = new ContentValues();
        values.put("_id", 0);
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("action_type",
                SceneAction.ZW_SWITCH_ON.getJsonString());
        values.put("action_data",
                "{\"nodeId\":3}");
        resolver.insert(HelixSceneActionsTable.CONTENT_URI, values);

        values.put("_id", 1);
        values.put("action_type",
                SceneAction.ZW_SWITCH_LEVEL.getJsonString());
        values.put("action_data",
                "{\"nodeId\":2,\"level\":20}");
        resolver.insert(HelixSceneActionsTable.CONTENT_URI, values);

        values.put("_id", 2);
        values.put("action_type",
                SceneAction.ZW_SWITCH_OFF.getJsonString());
        values.put("action_data",
                "{\"nodeId\":3}");
        resolver.insert(HelixSceneActionsTable.CONTENT_URI, values);

        values.put("_id", 3);
        // Only action_data changes for action 3; action_type and device_id_fkey carry over from
        // action 2 because the same values object is reused.
        values.put("action_data",
                "{\"nodeId\":2}");
        resolver.insert(HelixSceneActionsTable.CONTENT_URI, values);
    }

    /**
     * Decodes three drawable resources on App.sMainExecutor and stores them in App.sBitmapLruCache
     * under the camera IDs, which is where camera thumbnails are looked up. The call returns
     * before the work runs, so the cache can be empty for a short time after initPanel. Only the
     * first image goes through zoomAndCrop, and its last decode flag differs from the other two.
     */
    public static void createCameraImages(final Context context) {
        App.sMainExecutor.execute(() -> {
                    Bitmap thumb = ImageUtils.getImageFromResources(context, R.drawable.demo_front_door, false, true);
                    thumb = ImageUtils.zoomAndCrop(thumb);
                    App.sBitmapLruCache.put(
                            DEMO_CAMERA_1_ID,
                            thumb);
                    thumb = ImageUtils.getImageFromResources(context, R.drawable.demo_cabin, false, false);
                    App.sBitmapLruCache.put(
                            DEMO_CAMERA_2_ID,
                            thumb);
                    thumb = ImageUtils.getImageFromResources(context, R.drawable.demo_garage, false, false);
                    App.sBitmapLruCache.put(
                            DEMO_CAMERA_3_ID,
                            thumb);
                }
        );
    }

    /**
     * Inserts one fully populated camera row, then reuses the same values for the next two. For
     * those, only the name, IDs, firmware, hardware ID, detection area, model and, once, the video
     * capability are overwritten; every other column is shared. For example, the third camera
     * keeps video_capability [1,2,3] from the second because that column is not set again.
     */
    private static void createCameras(final ContentResolver resolver) {
        final SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        final ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_CAMERA_1_ID);
        values.put("accountId", "alula");
        values.put("brand", "alula");
        values.put("channel_number", 1);
        values.put("encrypted", true);
        values.put("firmware_version", "V5.2.4 build 200417");
        values.put("hardware_id", "RE703");
        values.put("key_code", "PJLZLN");
        values.put("manuf", "hikvision");
        values.put("microphone", true);
        values.put("model", "RE703");
        values.put("name", "Front Door");
        values.put("online", true);
        values.put("alarm_sound_mode", 2);
        values.put("chime_duration", 5);
        values.put("chime_mode", 0);
        values.put("detect_enabled", true);
        values.put("detect_sensitivity", 3);
        values.put("detect_area", "[0,0,15]");
        values.put("serial_number", DEMO_CAMERA_1_SN);
        values.put("ir_light", true);
        values.put("sdcard_status", 0);
        values.put("status_light", 0);
        values.put("supports_listen", true);
        values.put("supports_mirror", true);
        values.put("supports_ptz", false);
        values.put("supports_upgrade", true);
        values.put("supports_zoom", false);
        values.put("talk_capability", 3);
        // Takes the device's default time zone ID at the moment of creation, whereas the Helix row
        // stores a fixed timezone_offset.
        values.put("timezone_id", TimeZone.getDefault().getID());
        values.put("time_format", 1);
        values.put("update_available", 0);
        values.put("video_capability", "[0,1,2]");
        values.put("video_level", 0);
        values.put("sleep_mode", 0);
        resolver.insert(CamerasTable.CONTENT_URI, values);

        values.put("name", "Cabin");
        values.put("device_id_fkey", DEMO_CAMERA_2_ID);
        values.put("serial_number", DEMO_CAMERA_2_SN);
        values.put("firmware_version", "V5.2.6 build 190409");
        values.put("hardware_id", "RE700");
        values.put("detect_area", "[0,0,0,0,15,15,1023,1023,4194303,4194303,4194303,4194303,4194303,4194303,4194303,4194303,4194303,4194303]");
        values.put("model", "RE700");
        values.put("video_capability", "[1,2,3]");
        resolver.insert(CamerasTable.CONTENT_URI, values);

        values.put("name", "Garage");
        values.put("device_id_fkey", DEMO_CAMERA_3_ID);
        values.put("serial_number", DEMO_CAMERA_3_SN);
        values.put("firmware_version", "V5.2.6 build 200426");
        values.put("hardware_id", "RE702");
        values.put("detect_area", "[0,0,3,3,63,63,3145791,3145791,4194303,4194303,4194303,4194303,4194303,4194303,4194303,4194303,4194303,4194303]");
        values.put("model", "RE702");
        resolver.insert(CamerasTable.CONTENT_URI, values);
    }

    /**
     * Writes a single branding row keyed by DEMO_DEALER_ID, with placeholder contact and naming
     * text and with the logo and splash flags enabled.
     */
    public static void createDealerInfo(final ContentResolver resolver) {
        final ContentValues values = new ContentValues();
        values.put("dealer_id", DEMO_DEALER_ID);
        values.put("contact_email", "someone@yourdealer.com");
        values.put("contact_name", "A Dealer Representative");
        values.put("enabled", true);
        values.put("keypad_logo_enabled", true);
        values.put("logo_border", true);
        values.put("long_name", "Your Dealer's Company Name");
        values.put("phone", "800-000-000");
        values.put("short_name", "Your Dealer's Company Name");
        values.put("splash_enabled", true);
        resolver.insert(BrandingTable.CONTENT_URI, values);
    }

    /**
     * Creates the demo master user and its sub users.
     *
     * @param resolver A {@link ContentResolver} to user for database access.
     */
    private static void createDemoUsers(final ContentResolver resolver) {
        final ContentValues values = new ContentValues();
        values.put("user", DEMO_MASTER_USERNAME);
        values.put("email", "john@demo-user-email.com");
        values.put("user_type", 32);
        values.put("user_type_alt", "user");
        values.put("updated", 1);
        values.put("first_name", "John");
        values.put("last_name", "Doe");
        // last_login is the Date.toString() text of the current time. It is shared by all four
        // inserted users because it is set once, before the first insert.
        final Calendar now = Calendar.getInstance();
        values.put("last_login", now.getTime().toString());
        values.put("api_id", DEMO_MASTER_USER_ID);
        // The master's parent_id points at itself. The sub users inherit this value unchanged,
        // which is what ties all four rows to the parent_id queries used elsewhere.
        values.put("parent_id", DEMO_MASTER_USER_ID);
        // Add the master user.
        resolver.insert(UsersTable.CONTENT_URI, values);
        // Update the values and add the sub users.
        values.put("user", DEMO_SUB_USER_1_USERNAME);
        values.put("email", "jane@demo-user-email.com");
        // user_type 64 and user_type_alt subUser are set once here and carry over to the two later
        // sub users, as do last_name and parent_id.
        values.put("user_type", 64);
        values.put("user_type_alt", "subUser");
        values.put("first_name", "Jane");
        // Sub-user api_ids are random on each call, so unlike the master's ID they change every
        // time initPanel runs. Later steps read them back from the table rather than keeping them.
        values.put("api_id", UUID.randomUUID().toString());
        resolver.insert(UsersTable.CONTENT_URI, values);
        values.put("user", DEMO_SUB_USER_2_USERNAME);
        values.put("email", "jack@demo-user-email.com");
        values.put("first_name", "Jack");
        values.put("api_id", UUID.randomUUID().toString());
        resolver.insert(UsersTable.CONTENT_URI, values);
        values.put("user", DEMO_SUB_USER_3_USERNAME);
        values.put("email", "jill@demo-user-email.com");
        values.put("first_name", "Jill");
        values.put("api_id", UUID.randomUUID().toString());
        resolver.insert(UsersTable.CONTENT_URI, values);
    }

    /**
     * Links every user whose parent_id is the master ID to the panel and to each camera, inserting
     * DeviceUsersTable rows with a random _id. The same cursor is rewound with moveToFirst once
     * per device, so with the four demo users the first cursor pass inserts 16 rows.
     */
    private static void createDeviceUsers(final ContentResolver resolver) {
        Cursor cursor = resolver.query(UsersTable.CONTENT_URI, null,
                "parent_id = ?", new String[]{DEMO_MASTER_USER_ID},
                null);
        if (cursor != null) {
            ContentValues values;
            // Each device block starts from a fresh ContentValues, so the only columns written are
            // device_id_fkey, _id and user_id_fkey. An empty cursor skips all four blocks.
            if (cursor.moveToFirst()) {
                values = new ContentValues();
                values.put("device_id_fkey", DEMO_DEVICE_ID);
                do {
                    values.put("_id", UUID.randomUUID().toString());
                    values.put("user_id_fkey",
                            cursor.getString(cursor.getColumnIndex("api_id")));
                    resolver.insert(DeviceUsersTable.CONTENT_URI, values);
                } while (cursor.moveToNext());
            }
            if (cursor.moveToFirst()) {
                values = new ContentValues();
                values.put("device_id_fkey", DEMO_CAMERA_1_ID);
                do {
                    values.put("_id", UUID.randomUUID().toString());
                    values.put("user_id_fkey",
                            cursor.getString(cursor.getColumnIndex("api_id")));
                    resolver.insert(DeviceUsersTable.CONTENT_URI, values);
                } while (cursor.moveToNext());
            }
            if (cursor.moveToFirst()) {
                values = new ContentValues();
                values.put("device_id_fkey", DEMO_CAMERA_2_ID);
                do {
                    values.put("_id", UUID.randomUUID().toString());
                    values.put("user_id_fkey",
                            cursor.getString(cursor.getColumnIndex("api_id")));
                    resolver.insert(DeviceUsersTable.CONTENT_URI, values);
                } while (cursor.moveToNext());
            }
            if (cursor.moveToFirst()) {
                values = new ContentValues();
                values.put("device_id_fkey", DEMO_CAMERA_3_ID);
                do {
                    values.put("_id", UUID.randomUUID().toString());
                    values.put("user_id_fkey",
                            cursor.getString(cursor.getColumnIndex("api_id")));
                    resolver.insert(DeviceUsersTable.CONTENT_URI, values);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        cursor = resolver.query(UsersTable.CONTENT_URI, null,
                "parent_id = ?", new String[]{DEMO_MASTER_USER_ID},
                null);
        if (cursor != null) {
            ContentValues values;
            if (cursor.moveToFirst()) {
                values = new ContentValues();
                values.put("device_id_fkey", DEMO_DEVICE_ID);
                do {
                    values.put("_id", UUID.randomUUID().toString());
                    values.put("user_id_fkey",
                            cursor.getString(cursor.getColumnIndex("api_id")));
                    resolver.insert(DeviceUsersTable.CONTENT_URI, values);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Inserts the panel's device row, then reuses the values for camera rows, clearing accessed
     * and changing auto_cfg, program_id, MAC, ID and name. A notification channel is created for
     * each device under a group ID taken from resources. The last argument is 5 for the panel and
     * Front Door and 3 for the other two cameras.
     */
    private static void createDevices(final Context context) {
        final ContentResolver resolver = context.getContentResolver();
        final ContentValues values = new ContentValues();
        // Inserted as not suspended, so these rows stay active after initPanel has suspended every
        // older device.
        values.put("suspended", false);
        values.put("accessed", System.currentTimeMillis());
        values.put("auto_cfg", 270);
        values.put("program_id", 32);
        values.put("online", true);
        values.put("mac", "54:21:6A:10:58:92");
        values.put("device_id", DEMO_DEVICE_ID);
        values.put("name", "Connect+ Demo Panel");
        resolver.insert(DevicesTable.CONTENT_URI, values);
        // Create a channel for the main panel.
        NotificationUtils.createChannel(context, context.getString(
                R.string.notif_channel_group_id_security), DEMO_DEVICE_ID, "Connect+ Demo Panel",
                5);

        values.putNull("accessed");
        values.put("auto_cfg", 127);
        values.put("program_id", 4096);
        values.put("mac", "54:21:6A:10:58:93");
        values.put("device_id", DEMO_CAMERA_1_ID);
        values.put("name", "Front Door");
        resolver.insert(DevicesTable.CONTENT_URI, values);

        // When Features hides cameras, the method returns after inserting the Front Door device
        // row. Its channel and the other two camera device rows are skipped, while createCameras
        // still inserts all three CamerasTable rows.
        if (!Features.getInstance().showCameras()) {
            return;
        }
        // Create a channel for the camera.
        NotificationUtils.createChannel(context, context.getString(
                R.string.notif_channel_group_id_doorbell), DEMO_CAMERA_1_ID, "Front Door",
                5);

        values.put("mac", "54:21:6A:10:58:94");
        values.put("device_id", DEMO_CAMERA_2_ID);
        values.put("name", "Cabin");
        resolver.insert(DevicesTable.CONTENT_URI, values);
        // Create a channel for the camera.
        NotificationUtils.createChannel(context, context.getString(
                R.string.notif_channel_group_id_video), DEMO_CAMERA_2_ID, "Cabin",
                3);

        values.put("mac", "54:21:6A:10:58:95");
        values.put("device_id", DEMO_CAMERA_3_ID);
        values.put("name", "Garage");
        resolver.insert(DevicesTable.CONTENT_URI, values);
        // Create a channel for the camera.
        NotificationUtils.createChannel(context, context.getString(
                R.string.notif_channel_group_id_video), DEMO_CAMERA_3_ID, "Garage",
                3);
    }

    /**
     * Adds Z-Wave node 12 as a barrier operator whose stored state starts closed and online.
     * updateGarageDoorState later feeds barrierOperatorReport updates for this node through
     * ZWaveResponseUtil.
     */
    private static void createGarageDoor(final ContentResolver resolver) {
        final ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("_id", 12);
        values.put("friendly_name", "Garage");
        values.put("basic_type", "routingSlave");
        values.put("generic_type", "entryControl");
        values.put("specific_type", "secureBarrierAddon");
        values.put("state_data",
                "{\"barrierOperatorReport\":{\"state\":\"closed\"}, \"onlineStatusReport\":{\"online\":true,\"sleeping\":false,\"antitheftLocked\":false,\"noResponse\":false,\"lastNetworkHealthScore\":8,\"txErrors\":false,\"routeChanges\":false,\"neighborCount\":true,\"rssiMarginFail\":false}}");
        values.put("desired_state_data", "{}");
        values.put("command_data",
                "[\"zwaveplusInfo\",\"deviceResetLocally\",\"manufacturerSpecific\",\"powerlevel\",\"security\",\"version\",\"association\",\"associationGrpInfo\",\"barrierOperator\",\"applicationStatus\",\"notification\"]");
        resolver.insert(ZWaveDevicesTable.CONTENT_URI, values);
    }

    /**
     * Writes the panel-level row. isPanelArmed treats arming_level 1 as disarmed, since only
     * values above 1 count as armed. The JSON in arming_level_names names level 1 disarm and
     * levels 2 to 5 stay, night, away and allOff.
     */
    private static void createHelix(final ContentResolver resolver) {
        final ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("alarm_type", "No Alarm");
        values.put("alarm_type_memory", "No Alarm");
        values.put("arming_level", 1);
        values.put("firmware_version", "1.0.3.53.10");
        values.put("highest_index_user", 4);
        values.put("highest_index_fob", 2);
        values.put("highest_index_zone", 1);
        values.put("highest_index_zwave_name", 1);
        values.put("chime_mode_enabled", 1);
        values.put("latitude", 39.833333);
        values.put("longitude", -98.585522);
        // Assume the panel's timezone is GMT-6.
        values.put("timezone_offset", -6);
        values.put("max_code_length", 10);
        values.put("max_users", 50);

        values.put("zwave_installed", true);
        values.put("sub_panel_type",
                SubPanelType.HELIX.getJsonString());

        values.put("arming_level_names",
                "[{\"level\":1,\"name\":\"disarm\"},{\"level\":2,\"name\":\"stay\"},{\"level\":3,\"name\":\"night\"},{\"level\":4,\"name\":\"away\"},{\"level\":5,\"name\":\"allOff\"},{\"level\":6,\"name\":\"level6\"},{\"level\":7,\"name\":\"level7\"},{\"level\":8,\"name\":\"level8\"}]");

        resolver.insert(HelixesTable.CONTENT_URI, values);
    }

    /**
     * For every user whose parent_id is the master ID, inserts a HelixUsersTable row with a random
     * _id, the user's names and api_id, fob -1 and arming rights for levels 1 to 5.
     * DEMO_MASTER_USERNAME and DEMO_SUB_USER_1_USERNAME get user numbers 0 and 1, master rights
     * and zone bypass; the other two sub users get numbers 2 and 3 without these rights. PINs are
     * stored as the output of EncryptionManager.encrypt.
     */
    public static void createHelixUsers(final ContentResolver resolver) {
        final Cursor cursor = resolver.query(UsersTable.CONTENT_URI, null,
                "parent_id = ?", new String[]{DEMO_MASTER_USER_ID},
                null);
        if (cursor != null) {
            ContentValues values;
            if (cursor.moveToFirst()) {
                values = new ContentValues();
                values.put("device_id_fkey", DEMO_DEVICE_ID);
                final int fobId = -1;
                values.put("fob_id_fkey", fobId);
                values.put("can_arm_level_1", true);
                values.put("can_arm_level_2", true);
                values.put("can_arm_level_3", true);
                values.put("can_arm_level_4", true);
                values.put("can_arm_level_5", true);
                // values is reused across rows, so the user-specific columns are overwritten for
                // each user. A username that matches none of the four constants would keep the
                // number, PIN and flags of the previous row.
                do {
                    final String user = cursor.getString(cursor.getColumnIndex("user"));
                    values.put("_id", UUID.randomUUID().toString());
                    values.put("api_user_id",
                            cursor.getString(cursor.getColumnIndex("api_id")));
                    values.put("username", user);
                    values.put("first_name",
                            cursor.getString(cursor.getColumnIndex("first_name")));
                    values.put("last_name",
                            cursor.getString(cursor.getColumnIndex("last_name")));
                    if (user.equals(DEMO_MASTER_USERNAME) || user.equals(DEMO_SUB_USER_1_USERNAME)) {
                        if (user.equals(DEMO_MASTER_USERNAME)) {
                            values.put("user_number", 0);
                            // PIN is 1234.
                            values.put("pin", EncryptionManager.encrypt("1234"));
                        } else {
                            values.put("user_number", 1);
                            // PIN is 2345.
                            values.put("pin", EncryptionManager.encrypt("2345"));
                        }
                        values.put("can_bypass_zones", true);
                        values.put("is_master", true);
                    }
                    if (user.equals(DEMO_SUB_USER_2_USERNAME) || user.equals(DEMO_SUB_USER_3_USERNAME)) {
                        if (user.equals(DEMO_SUB_USER_2_USERNAME)) {
                            values.put("user_number", 2);
                            // PIN is 3456.
                            values.put("pin", EncryptionManager.encrypt("3456"));
                        } else {
                            values.put("user_number", 3);
                            // PIN is 4567.
                            values.put("pin", EncryptionManager.encrypt("4567"));
                        }
                        values.put("can_bypass_zones", false);
                        values.put("is_master", false);
                    }
                    resolver.insert(HelixUsersTable.CONTENT_URI, values);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Inserts key fobs at indexes 0 and 1 with fixed string IDs. fob_type and device_id_fkey are
     * shared; only the index and _id change.
     */
    private static void createKeyfobs(final ContentResolver resolver) {
        final ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("fob_type",
                ZoneDeviceType.KEYFOB.getJsonString());
        values.put("fob_index", 0);
        values.put("_id",
                "40F983D2");
        resolver.insert(HelixKeyFobsTable.CONTENT_URI, values);
        values.put("fob_index", 1);
        values.put("_id",
                "40E4346A");
        resolver.insert(HelixKeyFobsTable.CONTENT_URI, values);
    }

    /**
     * Adds Z-Wave nodes 2 (a multilevel switch) and 3 (a binary switch), both stored with
     * currentValue 0. createActions refers to these node numbers, and updateLightState later
     * rewrites their basicReport.
     */
    private static void createLights(final ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("_id", 2);
        values.put("friendly_name", "Living Room Dimmer");
        values.put("basic_type", "routingSlave");
        values.put("generic_type",
                "switchMultilevel");
        values.put("specific_type",
                "powerSwitchMultilevel");
        values.put("state_data",
                "{\"basicReport\":{\"currentValue\":0,\"currentUnknown\":false}, \"onlineStatusReport\":{\"online\":true,\"sleeping\":false,\"antitheftLocked\":false,\"noResponse\":false,\"lastNetworkHealthScore\":8,\"txErrors\":false,\"routeChanges\":false,\"neighborCount\":true,\"rssiMarginFail\":false}}");
        values.put("desired_state_data", "{}");
        values.put("command_data",
                "[\"switchMultilevel\",\"switchAll\",\"protection\",\"powerlevel\",\"configuration\",\"version\",\"manufacturerSpecific\"]");
        resolver.insert(ZWaveDevicesTable.CONTENT_URI, values);

        // clear drops every column from node 2 so that none leaks into node 3, which then sets its
        // own full set, including device_id_fkey again.
        values.clear();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("_id", 3);
        values.put("friendly_name", "Lamp - Study");
        values.put("basic_type", "routingSlave");
        values.put("generic_type", "switchBinary");
        values.put("specific_type",
                "powerSwitchBinary");
        values.put("state_data",
                "{\"basicReport\":{\"currentValue\":0,\"currentUnknown\":false}, \"onlineStatusReport\":{\"online\":true,\"sleeping\":false,\"antitheftLocked\":false,\"noResponse\":false,\"lastNetworkHealthScore\":8,\"txErrors\":false,\"routeChanges\":false,\"neighborCount\":true,\"rssiMarginFail\":false}}");
        values.put("desired_state_data", "{}");
        values.put("command_data",
                "[\"zwaveplusInfo\",\"association\",\"associationGrpInfo\",\"version\",\"manufacturerSpecific\",\"configuration\",\"deviceResetLocally\",\"powerlevel\",\"switchBinary\",\"basic\",\"switchAll\",\"sceneActuatorConf\",\"sceneActivation\",\"firmwareUpdateMd\"]");
        resolver.insert(ZWaveDevicesTable.CONTENT_URI, values);
    }

    /**
     * Seeds ten code slots for each of lock nodes 22 and 23, 20 rows in all. Slots 1 to 3 are
     * occupied with codes j * 1234 (1234, 2468, 3702), and slots 4 to 10 are availableNotSet with
     * no code. addLockUser, editLockUser and deleteLockUser later update these rows by node and
     * slot.
     */
    public static void createLockUsers(final ContentResolver resolver) {
        final ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        for (int i = 22; i < 24; ++i) {
            values.put("zwave_node_id_fkey", i);
            values.put("user_status",
                    "occupied");
            for (int j = 1; j < 4; ++j) {
                // Create a user code record for each user with a user code equal to
                // the user ID multiplied by the number 1234.
                values.put("user_id", j);
                values.put("user_code", j * 1234);
                resolver.insert(ZWaveDeviceUserCodesTable.CONTENT_URI, values);
            }
            // The status switches only after the occupied slots are written. The loop sets
            // occupied again at its top, so node 23's first three slots are not left as
            // availableNotSet.
            values.put("user_status",
                    "availableNotSet");
            // putNull stores an explicit null, replacing the code from slot 3 that values still
            // holds.
            values.putNull("user_code");
            for (int j = 4; j < 11; ++j) {
                // Create the records for the available user codes.
                values.put("user_id", j);
                resolver.insert(ZWaveDeviceUserCodesTable.CONTENT_URI, values);
            }
        }
    }

    /**
     * Adds two secure keypad door locks, nodes 22 (Front Door) and 23 (Back Door), with the same
     * initial state: secured, battery 70 and 30 supported users. updateLockState later changes
     * currentDoorLockMode.
     */
    private static void createLocks(final ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("_id", 22);
        values.put("friendly_name", "Front Door");
        values.put("basic_type", "routingSlave");
        values.put("generic_type", "entryControl");
        values.put("specific_type",
                "secureKeypadDoorLock");
        values.put("state_data",
                "{\"doorLockOperationReport\":{\"currentDoorLockMode\":\"secured\",\"insideDoorHandlesMode\":[\"disabled\",\"disabled\",\"disabled\",\"disabled\"],\"outsideDoorHandlesMode\":[\"disabled\",\"disabled\",\"disabled\",\"disabled\"],\"doorCondition\":{\"door\":\"open\",\"bolt\":\"locked\",\"latch\":\"open\"}},\"batteryReport\":{\"batteryLevel\":70}, \"onlineStatusReport\":{\"online\":true,\"sleeping\":false,\"antitheftLocked\":false,\"noResponse\":false,\"lastNetworkHealthScore\":8,\"txErrors\":false,\"routeChanges\":false,\"neighborCount\":true,\"rssiMarginFail\":false}}");
        values.put("static_state_data",
                "{\"usersNumberReport\":{\"supportedUsers\":30}}");
        values.put("desired_state_data", "{}");
        values.put("command_data",
                "[\"manufacturerSpecific\",\"version\",\"security\",\"battery\",\"association\",\"configuration\",\"protection\",\"doorLock\",\"userCode\",\"scheduleEntryLock\",\"notification\",\"timeParameters\",\"basic\",\"antitheft\"]");
        resolver.insert(ZWaveDevicesTable.CONTENT_URI, values);

        values.clear();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("_id", 23);
        values.put("friendly_name", "Back Door");
        values.put("basic_type", "routingSlave");
        values.put("generic_type", "entryControl");
        values.put("specific_type",
                "secureKeypadDoorLock");
        values.put("state_data",
                "{\"doorLockOperationReport\":{\"currentDoorLockMode\":\"secured\",\"insideDoorHandlesMode\":[\"disabled\",\"disabled\",\"disabled\",\"disabled\"],\"outsideDoorHandlesMode\":[\"disabled\",\"disabled\",\"disabled\",\"disabled\"],\"doorCondition\":{\"door\":\"open\",\"bolt\":\"locked\",\"latch\":\"open\"}},\"batteryReport\":{\"batteryLevel\":70}, \"onlineStatusReport\":{\"online\":true,\"sleeping\":false,\"antitheftLocked\":false,\"noResponse\":false,\"lastNetworkHealthScore\":8,\"txErrors\":false,\"routeChanges\":false,\"neighborCount\":true,\"rssiMarginFail\":false}}");
        values.put("static_state_data",
                "{\"usersNumberReport\":{\"supportedUsers\":30}}");
        values.put("desired_state_data", "{}");
        values.put("command_data",
                "[\"manufacturerSpecific\",\"version\",\"security\",\"battery\",\"association\",\"configuration\",\"protection\",\"doorLock\",\"userCode\",\"scheduleEntryLock\",\"notification\",\"timeParameters\",\"basic\",\"antitheft\"]");
        resolver.insert(ZWaveDevicesTable.CONTENT_URI, values);
    }

    /**
     * Reads the raw demo_events resource as one string and parses it. A PanelEvent is appended for
     * each element of the data array that is an object holding an attributes object. The event ID
     * is the element's id, or a random UUID if that is absent. The caller's list is appended to,
     * not cleared; if parsing the document fails, the exception is printed and nothing is added.
     */
    public static void createPanelEvents(final Context context, ArrayList<PanelEvent> events) {
        final InputStream inputStream =
                context.getResources().openRawResource(R.raw.demo_events);

        // The \A delimiter matches only the start of input, so next() returns the whole stream as
        // one token; an empty resource yields null.
        final Scanner s = new Scanner(inputStream).useDelimiter("\\A");
        String json = s.hasNext() ? s.next().trim() : null;
        s.close();

        try {
            final JSONObject jsonObject = new JSONObject(json);
            final JSONArray data = jsonObject.optJSONArray("data");
            final int imax = data.length();
            for (int i = 0; i < imax; ++i) {
                final JSONObject dataItem = data.optJSONObject(i);
                if (dataItem != null) {
                    final String id = dataItem.optString("id", UUID.randomUUID().toString());
                    final JSONObject attrs = dataItem.optJSONObject("attributes");
                    if (attrs != null) {
                        final PanelEvent event = new PanelEvent();
                        event.inflate(id, attrs);
                        events.add(event);
                    }
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts two scenes whose trigger_ids and action_ids are JSON arrays of IDs from
     * createTriggers and createActions. Sunset uses trigger 1 with actions 0 and 1, and Sunrise
     * uses trigger 0 with actions 2 and 3. Changing the IDs in either of those methods requires
     * changing these arrays.
     */
    private static void createScenes(final ContentResolver resolver) {
        final ContentValues values = new ContentValues();
        values.put("_id", 0);
        values.put("alt_id", 0);
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("scene_name", "Sunset");
        values.put("trigger_ids", "[1]");
        values.put("active", true);
        values.put("action_ids", "[0, 1]");
        resolver.insert(HelixScenesTable.CONTENT_URI, values);

        values.put("_id", 1);
        values.put("alt_id", 1);
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("scene_name", "Sunrise");
        values.put("trigger_ids", "[0]");
        values.put("active", true);
        values.put("action_ids", "[2, 3]");
        resolver.insert(HelixScenesTable.CONTENT_URI, values);
    }

    /**
     * Adds thermostat node 32 in cool mode with a cooling setpoint of 72, a heating setpoint of 70
     * and a sensor reading of 71 Fahrenheit, with operating state and fan both idle. checkTemps on
     * this state gives idle, since 71 is not above 72. The static data lists off, heat, cool and
     * auto as supported modes.
     */
    private static void createThermostat(final ContentResolver resolver) {
        final ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("_id", 32);
        values.put("friendly_name", "Main Thermostat");
        values.put("basic_type", "routingSlave");
        values.put("generic_type",
                "ic_thermostats_group");
        values.put("specific_type",
                "thermostatGeneralV2");
        values.put("state_data",
                "{\"batteryReport\":{\"batteryLevel\":70},\"thermostatOperatingStateReport\":{\"operatingState\":\"idle\"},\"thermostatModeReport\":{\"mode\":\"cool\",\"noOfManufacturerDataFields\":0},\"thermostatFanModeReport\":{\"fanMode\":\"autoLow\",\"off\":true},\"thermostatFanStateReport\":{\"fanState\":\"idle\"},\"thermostatSetpointReport\":{\"cooling1\":{\"scale\":\"fahrenheit\",\"value\":72},\"heating1\":{\"scale\":\"fahrenheit\",\"value\":70}},\"sensorMultilevelReport\":{\"temperature\":{\"scale\":\"fahrenheit\",\"sensorValue\":71}}, \"onlineStatusReport\":{\"online\":true,\"sleeping\":false,\"antitheftLocked\":false,\"noResponse\":false,\"lastNetworkHealthScore\":8,\"txErrors\":false,\"routeChanges\":false,\"neighborCount\":true,\"rssiMarginFail\":false}}");
        values.put("static_state_data",
                "{\"thermostatModeSupportedReport\":{\"off\":true,\"heat\":true,\"cool\":true,\"auto\":true,\"auxiliaryHeat\":false,\"resume\":false,\"fanOnly\":false,\"furnace\":false,\"dryAir\":false,\"moistAir\":false,\"autoChangeover\":false,\"energySaveHeat\":false,\"energySaveCool\":false,\"away\":false,\"fullPower\":false}, \"thermostatSetpointSupportedReport\":{\"n\\/a\":false,\"heating1\":true,\"cooling1\":true,\"furnace\":false,\"dryAir\":false,\"moistAir\":false,\"autoChangeover\":false,\"energySaveHeating\":false,\"energySaveCooling\":false,\"awayHeating\":false,\"awayCooling\":false,\"fullPower\":false}, \"thermostatFanModeSupportedReport\":{\"autoLow\":true,\"low\":true,\"autoHigh\":true,\"high\":true,\"autoMedium\":true,\"medium\":true,\"circulation\":false,\"humidity\":false}}");
        values.put("desired_state_data", "{}");
        values.put("command_data",
                "[\"basic\",\"indicator\",\"manufacturerSpecific\",\"sensorMultilevel\",\"thermostatMode\",\"thermostatFanMode\",\"thermostatSetpoint\",\"thermostatOperatingState\",\"version\",\"configuration\",\"battery\",\"proprietary\"]");
        resolver.insert(ZWaveDevicesTable.CONTENT_URI, values);
    }

    /**
     * Trigger 0 is TIME_SUNRISE and trigger 1 is TIME_SUNSET. The second insert keeps the first
     * one's trigger_data because only _id and trigger_type change.
     */
    private static void createTriggers(final ContentResolver resolver) {
        final ContentValues values = new ContentValues();
        values.put("_id", 0);
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("trigger_type",
                SceneTrigger.TIME_SUNRISE.getJsonString());
        values.put("trigger_data",
                "{\"minute\":0,\"hour\":0,\"offset\":\"after\"}");
        resolver.insert(HelixSceneTriggersTable.CONTENT_URI, values);
        values.put("_id", 1);
        values.put("trigger_type",
                SceneTrigger.TIME_SUNSET.getJsonString());
        resolver.insert(HelixSceneTriggersTable.CONTENT_URI, values);
    }

    /**
     * Inserts five zones with zone_index and _id 1 to 5 and identical settings apart from the
     * name. A fresh ContentValues for each iteration means each row gets only the columns listed
     * here. open, bypassed and alarm are not written here; toggleZone and updateZoneBypass change
     * them later by zone_index.
     */
    private static void createZones(final ContentResolver resolver) {
        for (int i = 0; i < 5; ++i) {
            final ContentValues values = new ContentValues();
            values.put("device_id_fkey", DEMO_DEVICE_ID);
            values.put("active_level_1", true);
            values.put("active_level_2", true);
            values.put("active_level_3", true);
            values.put("alarm_report_delay_enabled", true);
            values.put("alarm_type", "Intrusion");
            values.put("auto_bypass_enabled", true);
            values.put("bypass_allowed", true);
            values.put("chime_close", true);
            values.put("chime_open", true);
            values.put("device_type", "Micro");
            values.put("entry_delay_type", "standard");
            values.put("input_index", 0x20);
            values.put("low_battery_detect_enabled",
                    true);
            values.put("report_code", 4404);
            values.put("restoral_report_needed", true);
            values.put("siren_type", "Intrusion");
            values.put("supervision_type", "medium");
            values.put("signal_level", 70);
            values.put("tamper_detection_enabled",
                    true);
            values.put("zone_source", 1);
            values.put("zone_index", i + 1);
            values.put("_id", i + 1);
            if (i == 0) {
                values.put("name", "Front Door");
            } else if (i == 1) {
                values.put("name", "Back Door");
            } else if (i == 2) {
                values.put("name", "Sliding Patio Door");
            } else if (i == 3) {
                values.put("name", "Kitchen Window");
            } else if (i == 4) {
                values.put("name", "Study - Bay Window");
            }
            resolver.insert(HelixZonesTable.CONTENT_URI, values);
        }
    }

    /**
     * After 2000 ms, empties the slot for the demo panel, nodeId and userId and marks it
     * availableNotSet, then broadcasts a lock notification with type 33. Unlike addLockUser, there
     * is no duplicate check, and the broadcast is sent whether or not a row matched.
     */
    public static void deleteLockUser(final Context context, final int nodeId, final int userId) {
        final ContentValues values = new ContentValues();
        values.putNull("user_code");
        values.put("user_status",
                "availableNotSet");

        final ContentResolver resolver = context.getContentResolver();
        App.sScheduledExecutor.schedule(() -> {
                    resolver.update(ZWaveDeviceUserCodesTable.CONTENT_URI, values,
                            "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_id = ?",
                            new String[]{
                                    DEMO_DEVICE_ID,
                                    String.valueOf(nodeId),
                                    String.valueOf(userId)
                            });
                    final Intent intent = new Intent(
                            "ACTION_ZWAVE_DOORLOCK_NOTIFICATION");
                    intent.putExtra("EXTRA_DEVICE_ID",
                            DEMO_DEVICE_ID);
                    intent.putExtra("EXTRA_NODE_ID",
                            nodeId);
                    intent.putExtra("EXTRA_NOTIFICATION_TYPE",
                            33);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                },
                2000, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the current runner under the Demo class lock, which DemoRunner.run also takes before
     * rescheduling. The pending future is cancelled with interruption and cancelled tasks are
     * purged from App.sMainExecutor; remove drops the runner if its first run is still queued
     * there. Clearing sDemoRunner makes a run already in progress skip its reschedule. With no
     * runner, nothing happens.
     */
    public static void destroy() {
        synchronized (Demo.class) {
            if (sDemoRunner != null) {
                if (sFuture != null) {
                    sFuture.cancel(true);
                    App.sMainExecutor.purge();
                }
                App.sMainExecutor.remove(sDemoRunner);
                sDemoRunner = null;
            }
        }
    }

    /**
     * Checks the same lock node for another slot holding userCode. user_id != ? leaves out the
     * slot being edited, so saving slot 2's existing code to slot 2 again is allowed, while giving
     * slot 5 the code stored in slot 2 is rejected. On a match, a type 113 notification is
     * broadcast at once rather than after a delay. A null cursor counts as no duplicate.
     */
    private static boolean doesUserCodeExist(final Context context, final int nodeId,
                                     final int userId, final String userCode) {
        // See if another user of this lock already has this user code.
        boolean exists = false;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ZWaveDeviceUserCodesTable.CONTENT_URI, null,
                "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_id != ? AND user_code = ?",
                new String[]{
                        DEMO_DEVICE_ID,
                        String.valueOf(nodeId),
                        String.valueOf(userId),
                        userCode
                },
                null);
        if (cursor != null) {
            exists = cursor.getCount() > 0;
            cursor.close();
        }
        //  If the user code does exist, notify the user.
        if (exists) {
            final Intent intent = new Intent(
                    "ACTION_ZWAVE_DOORLOCK_NOTIFICATION");
            intent.putExtra("EXTRA_DEVICE_ID",
                    DEMO_DEVICE_ID);
            intent.putExtra("EXTRA_NODE_ID",
                    nodeId);
            intent.putExtra("EXTRA_NOTIFICATION_TYPE",
                    113);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        return exists;
    }

    /**
     * Editing takes the same path as adding: the duplicate check, then a delayed write of the code
     * with status occupied and a type 112 broadcast.
     */
    public static void editLockUser(final Context context, final int nodeId,
                                   final int userId, final String userCode) {
        addLockUser(context, nodeId, userId, userCode);
    }

    /**
     * Take the demo panel "out of the box" and initialize with no alarms and
     * a set of default values.
     *
     * @param context The current context.
     */
    public static void initPanel(final Context context) {
        // App.sSelf is rebuilt for the demo master, with the dealer ID, the master ID as both user
        // and parent, and user type user; cleanup may later set it back to null.
        App.sSelf = new Self();
        App.sSelf.setDealerId(DEMO_DEALER_ID);
        App.sSelf.setParentId(DEMO_MASTER_USER_ID);
        App.sSelf.setUserId(DEMO_MASTER_USER_ID);
        App.sSelf.setUserType("user");
        App.sSelf.setUserTypeInt(96);
        // Suspend all existing devices.
        final ContentResolver resolver = context.getContentResolver();
        final ContentValues values = new ContentValues();
        values.put("suspended", true);
        // A null selection marks every existing device row suspended; the demo device rows
        // inserted below carry suspended false.
        resolver.update(DevicesTable.CONTENT_URI, values, null, null);

        // Both link tables are emptied completely before the users are recreated.
        resolver.delete(DeviceUsersTable.CONTENT_URI, null, null);
        resolver.delete(HelixUsersTable.CONTENT_URI, null, null);

        // Recreate the demo users.
        createDemoUsers(resolver);
        // Persistence records the master ID as the current user's API ID.
        Persistence.saveUserApiId(context, DEMO_MASTER_USER_ID);

        // Order matters here. Users must exist before createDeviceUsers and createHelixUsers,
        // which read them back by parent_id, and the device rows come before the rows that point
        // at them.
        createDevices(context);
        createCameras(resolver);
        // Image decoding is queued, not awaited, so initPanel returns before the camera bitmaps
        // are cached.
        createCameraImages(context);

        createHelix(resolver);
        createKeyfobs(resolver);
        createDeviceUsers(resolver);

        // Create the Helix panel's users with their PINs.
        createHelixUsers(resolver);

        createZones(resolver);
        createLights(resolver);
        createLocks(resolver);
        // Create user code assignments for the lock's device user list.
        createLockUsers(resolver);

        createGarageDoor(resolver);
        createThermostat(resolver);
        // Create initial scene triggers, actions, and scenes.
        createTriggers(resolver);
        createActions(resolver);
        createScenes(resolver);
    }

    /**
     * Reads arming_level from the demo Helix row. Only values above 1 count as armed, so level 1,
     * a missing row and a null cursor all yield false.
     */
    private static boolean isPanelArmed(final ContentResolver resolver) {
        boolean isArmed = false;
        final Cursor cursor = resolver.query(
                Uri.withAppendedPath(HelixesTable.CONTENT_URI,
                        DEMO_DEVICE_ID),
                new String[]{"arming_level"},
                null,
                null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int armingLevel = cursor.getInt(
                        cursor.getColumnIndex("arming_level"));
                isArmed = armingLevel > 1;
            }
            cursor.close();
        }
        return isArmed;
    }

    /**
     * Runs 1500 ms plus sDelayTime after a zone opened while armed. Both conditions are read again
     * at that moment, so a disarm during the delay, which sets arming_level to 1 and clears zone
     * alarms, prevents the alarm once its writes have landed. The alarm fields are written
     * directly rather than through updatePanelStatus.
     */
    private static void maybeShowAlarm(ContentResolver resolver) {
        final boolean armed = isPanelArmed(resolver);
        final boolean open = areZonesInAlarm(resolver);
        // Only activate an alarm if the panel is in an armed state
        // and some zones are in alarm.
        if (armed && open) {
            final ContentValues values = new ContentValues();
            values.put("alarm_type", "Intrusion");
            values.put("zone_alarm", true);
            resolver.update(
                    Uri.withAppendedPath(HelixesTable.CONTENT_URI,
                            DEMO_DEVICE_ID),
                    values,
                    null, null);
        }
    }

    /**
     * Runs 1500 ms after an armed zone opens. With sDelayTime at 60000, it sets in_entry_delay and
     * a delay_timer of 60 seconds; with 0, as after LEVEL_1 or LEVEL_3, only open_zones is set.
     * sDelayTime is read when this method runs, not when the zone was toggled.
     */
    private static void maybeStartEntryDelay(ContentResolver resolver) {
        final ContentValues values = new ContentValues();
        if (sDelayTime > 0) {
            // Start the entry delay timer.
            values.put("in_entry_delay", true);
            values.put("delay_timer", sDelayTime / 1000);
        }
        values.put("open_zones", true);
        resolver.update(
                Uri.withAppendedPath(HelixesTable.CONTENT_URI,
                        DEMO_DEVICE_ID),
                values,
                null, null);
    }

    /**
     * Builds a panel status that clears entry and exit delays and sets arming_level to the level's
     * byte code, then adds per-level changes. LEVEL_1 also resets the alarm fields and zone
     * alarms, LEVEL_2 and LEVEL_4 start a 60-second exit delay, and LEVEL_3 runs with no delay.
     * Any other level gets only the base values and leaves sDelayTime unchanged. The panel row is
     * written 1500 ms later through updatePanelStatus.
     */
    public static void setArmingLevel(ContentResolver resolver, ArmingLevel armingLevel) {
        final ContentValues values = new ContentValues();

        values.put("in_entry_delay", false);
        values.put("arming_level", armingLevel.getByteCode());
        values.put("in_exit_delay", false);
        values.put("delay_timer", 0);

        switch (armingLevel) {
            case LEVEL_1:
                values.put("arming_silent", false);
                values.put("arming_no_delay", false);
                values.put("alarm_type", "No Alarm");
                values.put("arming_protest", false);
                values.put("zone_alarm", false);

                // Zone alarms are cleared at once, while the panel fields above wait for the
                // delayed status write.
                clearZoneAlarms(resolver);

                sDelayTime = 0;

                break;
            case LEVEL_2:
            case LEVEL_4:
                values.put("in_exit_delay", true);
                // delay_timer is in seconds and matches sDelayTime: 60 seconds here, 60000 ms
                // below.
                values.put("delay_timer", 60);

                sDelayTime = 60000;
                break;
            case LEVEL_3:
                // With no entry delay at this level, an armed zone opening starts no countdown,
                // and maybeShowAlarm runs 1500 ms after the opening.
                sDelayTime = 0;
                break;
        }

        updatePanelStatus(resolver, values);
    }

    /**
     * Calls destroy first so that any earlier runner stops rescheduling, then runs the new
     * runner's first pass on App.sMainExecutor. Later passes are scheduled by the runner itself on
     * App.sScheduledExecutor.
     */
    public static void start(final Context context) {
        destroy();
        sDemoRunner = new DemoRunner(context);
        App.sMainExecutor.execute(sDemoRunner);
    }

    /**
     * Toggle zone open/closed.
     *
     * @param resolver   {@link ContentResolver} to use for updates.
     * @param zoneIndex The index of the zone to toggle.
     */
    public static void toggleZone(ContentResolver resolver, int zoneIndex) {
        // The armed state is read once, at the start, and is used both for the alarm flag and for
        // the scheduling below.
        final boolean armed = isPanelArmed(resolver);
        // Builds the per-zone URI from the device-zones URI plus the demo device ID, the segment
        // zoneIndex and the index; updateZoneBypass uses the same form.
        Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(
                HelixZonesTable.CONTENT_URI_DEVICE_ZONES,
                DEMO_DEVICE_ID), "zoneIndex"),
                String.valueOf(zoneIndex));
        final Cursor cursor = resolver.query(uri,
                new String[]{
                        "bypassed",
                        "open",
                        "alarm"},
                null, null, null);
        // If the zone row is missing, all three flags stay false, so the toggle sends open = true
        // for that URI anyway.
        boolean open = false, bypassed = false, inAlarm = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                open = cursor.getInt(cursor.getColumnIndex("open")) == 1;
                bypassed = cursor.getInt(cursor.getColumnIndex("bypassed")) == 1;
                inAlarm = cursor.getInt(cursor.getColumnIndex("alarm")) == 1;
            }
            cursor.close();
        }
        open = !open;
        final ContentValues values = new ContentValues();
        values.put("open", open);
        // An alarm, once set, stays while the panel is armed, and a new one starts when the zone
        // opens without being bypassed; while disarmed, the flag is always written false. For
        // example, when armed with the zone closed and not bypassed, open becomes true and alarm
        // becomes true. Closing the zone again leaves alarm true.
        inAlarm = armed && (
                inAlarm || (open && !bypassed));
        values.put("alarm", inAlarm);
        resolver.update(uri, values, null, null);
        // Only an armed, unbypassed opening starts the sequence: the entry delay at 1500 ms and
        // the alarm check at 1500 + sDelayTime ms, which is 61500 ms with a 60000 ms delay.
        // sDelayTime is read here for the check's delay, and read again inside
        // maybeStartEntryDelay.
        if (open && armed && !bypassed) {
            App.sScheduledExecutor.schedule(
                    () -> maybeStartEntryDelay(resolver),
                    1500, TimeUnit.MILLISECONDS);
            App.sScheduledExecutor.schedule(
                    () -> maybeShowAlarm(resolver),
                    1500 + sDelayTime, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Builds a barrierOperatorReport with state open or closed, in the same shape as a device
     * report, and passes it to ZWaveResponseUtil.processCompoundStateReport for the demo panel
     * after 5000 ms. The lock and light methods below use 3000 ms and 1500 ms.
     */
    public static void updateGarageDoorState(final Context context, final int nodeId,
                                             final boolean open) {
        final JSONObject json = new JSONObject();
        final JSONObject data = new JSONObject();
        try {
            json.put("commandClass", "barrierOperator");
            json.put("command",
                    "barrierOperatorReport");
            data.put("state",
                    open ? "open" :
                            "closed");
            json.put("data", data);
            App.sScheduledExecutor.schedule(() ->
                            ZWaveResponseUtil.processCompoundStateReport(context,
                                    DEMO_DEVICE_ID, nodeId, 0, json),
                    5000, TimeUnit.MILLISECONDS);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports lightLevel as basicReport currentValue with currentUnknown false, processed 1500 ms
     * later in the same way as the garage door report. Both the dimmer and the binary lamp go
     * through this path.
     */
    public static void updateLightState(final Context context, final int nodeId,
                                        final int lightLevel) {
        final JSONObject json = new JSONObject();
        final JSONObject data = new JSONObject();
        try {
            json.put("commandClass", "basic");
            json.put("command", "basicReport");
            data.put("currentUnknown", false);
            data.put("currentValue", lightLevel);
            json.put("data", data);
            App.sScheduledExecutor.schedule(() ->
                            ZWaveResponseUtil.processCompoundStateReport(context,
                                    DEMO_DEVICE_ID, nodeId, 0, json),
                    1500, TimeUnit.MILLISECONDS);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps locked to currentDoorLockMode secured or unsecured and submits the
     * doorLockOperationReport after 3000 ms.
     */
    public static void updateLockState(final Context context, final int nodeId,
                                       final boolean locked) {
        final JSONObject json = new JSONObject();
        final JSONObject data = new JSONObject();
        try {
            json.put("commandClass", "doorLock");
            json.put("command",
                    "doorLockOperationReport");
            data.put("currentDoorLockMode",
                    locked ? "secured" :
                            "unsecured");
            json.put("data", data);
            App.sScheduledExecutor.schedule(() ->
                            ZWaveResponseUtil.processCompoundStateReport(context,
                                    DEMO_DEVICE_ID, nodeId, 0, json),
                    3000, TimeUnit.MILLISECONDS);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * setArmingLevel and completeArmingSequence write the demo Helix row through here, 1500 ms
     * later. The task holds the caller's ContentValues object itself, so a caller must not change
     * it after the call; each caller here builds a fresh instance.
     */
    private static void updatePanelStatus(final ContentResolver resolver, final ContentValues values) {
        App.sScheduledExecutor.schedule(
                () -> resolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI,
                        DEMO_DEVICE_ID), values, null, null),
                1500, TimeUnit.MILLISECONDS);
    }

    /**
     * Reports the new fan mode with off false. After processing, any mode other than off triggers
     * checkTemps, which recomputes the operating state and schedules checkFanMode. For off, only
     * the stored report changes.
     */
    public static void updateThermostatFanMode(final Context context, final int nodeId,
                                               final String fanMode) {
        final JSONObject json = new JSONObject();
        final JSONObject data = new JSONObject();
        try {
            data.put("fanMode", fanMode);
            data.put("off", false);
            json.put("commandClass", "thermostatFanMode");
            json.put("command", "thermostatFanModeReport");
            json.put("data", data);
            App.sScheduledExecutor.schedule(() -> {
                ZWaveResponseUtil.processCompoundStateReport(context,
                        DEMO_DEVICE_ID, nodeId, 0, json);
                if (!fanMode.equals("off")) {
                    ThermostatModel.checkTemps(context, nodeId);
                }
            }, 1500, TimeUnit.MILLISECONDS);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * After the mode report is processed, a mode other than off runs checkTemps; off goes straight
     * to checkFanMode, which forces the operating state to idle and sets the fan state from the
     * fan mode. For example, mode off with fan autoLow ends with the fan idle, while fan low ends
     * running.
     */
    public static void updateThermostatMode(final Context context, final int nodeId,
                                            final String mode) {
        final JSONObject json = new JSONObject();
        final JSONObject data = new JSONObject();
        try {
            data.put("mode", mode);
            json.put("commandClass", "thermostatMode");
            json.put("command", "thermostatModeReport");
            json.put("data", data);
            App.sScheduledExecutor.schedule(() -> {
                ZWaveResponseUtil.processCompoundStateReport(context,
                            DEMO_DEVICE_ID, nodeId, 0, json);
                    if (!mode.equals("off")) {
                        ThermostatModel.checkTemps(context, nodeId);
                    } else {
                        ThermostatModel.checkFanMode(context, nodeId);
                    }
                },
                1500, TimeUnit.MILLISECONDS);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a setpoint report carrying scale, value and setpoint type through
     * processThermostatSetpointReport rather than the compound report path. It then always runs
     * checkTemps, so the operating state follows the stored setpoint. For example, in cool mode at
     * 71 degrees, once the cooling setpoint reads 70, checkTemps picks cooling.
     */
    public static void updateThermostatSetpoint(final Context context, final int nodeId,
						final ThermostatSetpointType type,
                                                final double value,
                                                final TemperatureScale scale) {
        final JSONObject json = new JSONObject();
        final JSONObject data = new JSONObject();
        try {
            data.put("scale", scale.getJsonString());
            data.put("value", value);
            data.put("setpointType", type.getJsonString());
            json.put("commandClass", "thermostatSetpoint");
            json.put("command",
                    "thermostatSetpointReport");
            json.put("data", data);
            App.sScheduledExecutor.schedule(() -> {
                        ZWaveResponseUtil.processThermostatSetpointReport(context,
                                DEMO_DEVICE_ID, nodeId, 0, json);
                        ThermostatModel.checkTemps(context, nodeId);
                    },
                    1500, TimeUnit.MILLISECONDS);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bypassed flag for one zone after 1500 ms. toggleZone reads bypassed when it runs,
     * so a toggle within that window still sees the old value.
     */
    public static void updateZoneBypass(final ContentResolver resolver,
                                        final int zoneIndex,
                                        final boolean bypassed) {
        final ContentValues values = new ContentValues();
        values.put("bypassed", bypassed);

        App.sScheduledExecutor.schedule(() -> {
                    final Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(
                            HelixZonesTable.CONTENT_URI_DEVICE_ZONES,
                            DEMO_DEVICE_ID),
                            "zoneIndex"),
                            String.valueOf(zoneIndex));
                    resolver.update(uri, values, null, null);
                },
                1500, TimeUnit.MILLISECONDS);
    }

    // Bumps the demo panel's config data version once a second.
    private static class DemoRunner implements Runnable {

        /**
         * Reused on every run; it only ever holds config_data_version.
         */
        private final ContentValues mValues = new ContentValues();
        private final ContentResolver mResolver;

        /**
         * Starts at 0 for each new runner, so start restarts the version count; the post-increment
         * writes 0, 1, 2 and so on.
         */
        private int mVersion = 0;

        DemoRunner(final Context context) {
            // Keeps the resolver of the application context rather than the one from the given
            // context.
            mResolver = context.getApplicationContext().getContentResolver();
        }

        @Override
        public void run() {
            // Written directly, unlike the delayed panel status writes, so each run's version
            // lands immediately.
            mValues.put("config_data_version", mVersion++);
            mResolver.update(
                    Uri.withAppendedPath(HelixesTable.CONTENT_URI,
                            DEMO_DEVICE_ID),
                    mValues, null, null);
            // While this is still the current runner, each run schedules the next one a second
            // later and stores that future. destroy can then cancel whichever run is pending;
            // without the stored future the chain would keep going.
            synchronized (Demo.class) {
                if (sDemoRunner == this) {
                    sFuture = App.sScheduledExecutor.schedule(this, 1000, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    /**
     * Recomputes a thermostat node's operating and fan state from its stored state_data JSON and
     * writes the whole JSON back through updateTstat. checkTemps schedules checkFanMode 2000 ms
     * later, after updateTstat's 1500 ms write, so the fan check reads the new operating state.
     */
    private static class ThermostatModel {

        /**
         * Reads the mode, operating state, fan mode and fan state from state_data; if any of the
         * four reports is missing, getJSONObject throws and the exception is printed. With mode
         * off, the operating state becomes idle and the fan runs only for a non-auto fan mode.
         * Otherwise a non-auto fan runs, and an auto fan runs only while cooling or heating. For
         * example, mode cool with fan autoLow gives running when cooling and idle when idle.
         */
        static void checkFanMode(final Context context, final int nodeId) {
            final ContentResolver resolver = context.getContentResolver();
            final Cursor cursor = resolver.query(ZWaveDevicesTable.CONTENT_URI, null,
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{
                            DEMO_DEVICE_ID,
                            String.valueOf(nodeId)
                    }, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final String stateData = cursor.getString(
                            cursor.getColumnIndex("state_data"));
                    if (!TextUtils.isEmpty(stateData)) {
                        try {
                            final JSONObject json = new JSONObject(stateData);
                            final JSONObject thermStateJson =
                                    json.getJSONObject("thermostatModeReport");
                            final ThermostatMode thermMode =
                                    ThermostatMode.getFromValue(thermStateJson.
                                            getString("mode"));
                            final JSONObject opStateJson =
                                    json.getJSONObject("thermostatOperatingStateReport");
                            final ThermostatState opState =
                                    ThermostatState.getFromValue(opStateJson.
                                            getString("operatingState"));
                            final JSONObject fanModeJson =
                                    json.getJSONObject("thermostatFanModeReport");
                            final ThermostatFanMode fanMode =
                                    ThermostatFanMode.getFromValue(fanModeJson.
                                            getString("fanMode"));
                            final JSONObject fanStateJson =
                                    json.getJSONObject("thermostatFanStateReport");
                            final ThermostatFanState fanState =
                                    ThermostatFanState.getFromValue(fanStateJson.
                                            getString("fanState"));
                            // A null from getFromValue for the operating state, fan mode or fan
                            // state leaves the row untouched. A null thermostat mode is handled
                            // like any mode other than off.
                            if (opState != null && fanMode != null && fanState != null) {
                                if (thermMode == ThermostatMode.OFF) {
                                    opStateJson.put("operatingState",
                                            "idle");
                                    json.put("thermostatOperatingStateReport",
                                            opStateJson);
                                    if ((fanMode != ThermostatFanMode.AUTO_HIGH) &&
                                            (fanMode != ThermostatFanMode.AUTO_MEDIUM) &&
                                            (fanMode != ThermostatFanMode.AUTO_LOW)) {
                                        fanStateJson.put("fanState",
                                                "running");
                                        json.put("thermostatFanStateReport",
                                                fanStateJson);
                                        updateTstat(resolver, nodeId, json);
                                    } else {
                                        fanStateJson.put("fanState",
                                                "idle");
                                        json.put("thermostatFanStateReport",
                                                fanStateJson);
                                        updateTstat(resolver, nodeId, json);
                                    }
                                } else {
                                    if ((fanMode != ThermostatFanMode.AUTO_HIGH) &&
                                            (fanMode != ThermostatFanMode.AUTO_MEDIUM) &&
                                            (fanMode != ThermostatFanMode.AUTO_LOW)) {
                                        fanStateJson.put("fanState",
                                                "running");
                                        json.put("thermostatFanStateReport",
                                                fanStateJson);
                                        updateTstat(resolver, nodeId, json);
                                    } else {
                                        if ((opState == ThermostatState.COOLING) ||
                                                (opState == ThermostatState.HEATING)) {
                                            fanStateJson.put("fanState",
                                                    "running");
                                            json.put("thermostatFanStateReport",
                                                    fanStateJson);
                                            updateTstat(resolver, nodeId, json);
                                        } else {
                                            fanStateJson.put("fanState",
                                                    "idle");
                                            json.put("thermostatFanStateReport",
                                                    fanStateJson);
                                            updateTstat(resolver, nodeId, json);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                cursor.close();
            }
        }

        /**
         * Loads the current temperature and the cooling and heating setpoints, whose keys come
         * from getSetpointTypeForMode. Cool or auto mode picks cooling when the reading is above
         * the cooling setpoint, and idle otherwise. Heat or auto mode picks heating below the
         * heating setpoint. Any other mode writes nothing.
         */
        static void checkTemps(final Context context, final int nodeId) {
            final ContentResolver resolver = context.getContentResolver();
            final Cursor cursor = resolver.query(ZWaveDevicesTable.CONTENT_URI, null,
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{DEMO_DEVICE_ID, String.valueOf(nodeId)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final String stateData = cursor.getString(
                            cursor.getColumnIndex("state_data"));
                    if (!TextUtils.isEmpty(stateData)) {
                        try {
                            final JSONObject json = new JSONObject(stateData);
                            // Determine if we need to show the cool or heat operating state.
                            // If in auto mode then consider both in the following logic.
                            final JSONObject thermStateJson =
                                    json.getJSONObject("thermostatModeReport");
                            final ThermostatMode thermMode =
                                    ThermostatMode.getFromValue(
                                            thermStateJson.getString("mode"));
                            final JSONObject tempReportJson =
                                    json.getJSONObject("sensorMultilevelReport");
                            final double currentTemp = tempReportJson.
                                    getJSONObject("temperature").
                                    getDouble("sensorValue");
                            final JSONObject setpointsJson =
                                    json.getJSONObject("thermostatSetpointReport");
                            final double coolSetpoint = setpointsJson.
                                    getJSONObject(ThermostatSetpointType.
                                            getSetpointTypeForMode(ThermostatMode.COOL).
                                            getJsonString()).
                                    getDouble("value");
                            final double heatSetpoint = setpointsJson.
                                    getJSONObject(ThermostatSetpointType.
                                            getSetpointTypeForMode(ThermostatMode.HEAT).
                                            getJsonString()).
                                    getDouble("value");
                            final JSONObject opStateJson =
                                    json.getJSONObject("thermostatOperatingStateReport");
                            if ((thermMode == ThermostatMode.COOL) || (thermMode == ThermostatMode.AUTO)) {
                                if (currentTemp > coolSetpoint) {
                                    opStateJson.put("operatingState",
                                            ThermostatState.COOLING.getJsonString());
                                } else {
                                    opStateJson.put("operatingState",
                                            ThermostatState.IDLE.getJsonString());
                                }
                                json.put("thermostatOperatingStateReport", opStateJson);
                                updateTstat(resolver, nodeId, json);
                                App.sScheduledExecutor.schedule(() -> checkFanMode(context, nodeId),
                                        2000, TimeUnit.MILLISECONDS);
                            }
                            // In auto mode this block runs after the cooling one and keeps its
                            // cooling result when the reading is above the cooling setpoint. For
                            // example, with setpoints 70 and 72, a reading of 75 keeps cooling, 71
                            // gives idle and 68 gives heating. Each block saves through
                            // updateTstat and schedules checkFanMode, so auto mode queues two
                            // writes and two fan checks.
                            if ((thermMode == ThermostatMode.HEAT) || (thermMode == ThermostatMode.AUTO)) {
                                if (currentTemp < heatSetpoint) {
                                    opStateJson.put("operatingState",
                                            ThermostatState.HEATING.getJsonString());
                                } else if ((thermMode != ThermostatMode.AUTO) || (currentTemp <= coolSetpoint)) {
                                    opStateJson.put("operatingState",
                                            ThermostatState.IDLE.getJsonString());
                                }
                                json.put("thermostatOperatingStateReport", opStateJson);
                                updateTstat(resolver, nodeId, json);
                                App.sScheduledExecutor.schedule(() -> checkFanMode(context, nodeId),
                                        2000, TimeUnit.MILLISECONDS);
                            }
                        } catch (final JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                cursor.close();
            }
        }

        /**
         * Serializes json at the time of the call, so later changes to the same object do not
         * reach this write. The node's state_data is replaced 1500 ms later.
         */
        private static void updateTstat(ContentResolver resolver, int nodeId, JSONObject json) {
            final ContentValues values = new ContentValues();
            values.put("state_data", json.toString());
            App.sScheduledExecutor.schedule(() ->
                            resolver.update(ZWaveDevicesTable.CONTENT_URI, values,
                                    "device_id_fkey = ? AND _id = ?",
                                    new String[]{DEMO_DEVICE_ID, String.valueOf(nodeId)}),
                    1500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Blocks instantiation; the class is used only through its static methods.
     */
    private Demo() {
    }
}
