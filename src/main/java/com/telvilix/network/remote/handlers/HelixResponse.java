/*
 * Turns event JSON from a remote alarm panel into content-provider writes and local broadcasts.
 * processEvent checks deviceId and data.cmdrsp, then routes naks to broadcasts, each sendMfd
 * message to a handler that upserts or updates rows keyed by that device id, keypad output to the
 * device row, and Z-Wave payloads to ZWaveResponse. Three static maps, each keyed by device id,
 * hold the last configuration version, the last alarm flag and the pending scene sweep. A changed
 * configuration version requests highest used indexes; processPanelIndices then prunes rows past
 * each new count and requests details in ranges, whose replies return through processEvent.
 */
package com.telvilix.network.remote.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixSirensTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.NotificationsTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.helix.AlarmType;
import com.telvilix.enums.helix.BussType;
import com.telvilix.enums.helix.PushNoticeType;
import com.telvilix.network.common.ZWaveResponseUtil;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.HelixRequest;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.Persistence;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class HelixResponse {

    private static final String TAG = "HelixResponse";
    /**
     * Pause in milliseconds after each request sent by processPanelIndices. SystemClock.sleep
     * blocks the calling thread for it, so refreshing 12 mobile devices (2 ranges, 4 requests
     * each) holds the thread for 8 × 125 = 1000 ms.
     */
    private static final long COMMAND_SPACING_INTERVAL = 125L;

    /**
     * Last alarm state seen per device id, used by processPanelStatus to broadcast only on a
     * false-to-true change. A device with no entry yet does not broadcast, so an alarm already
     * active in the first status after start is recorded without a broadcast.
     */
    private static final ConcurrentHashMap<String, Boolean> sAlarmMap = new ConcurrentHashMap<>();
    /**
     * Last configurationDataVersion seen per device id. A missing entry counts as 0xFFFFFF, so the
     * first status for a device requests indexes unless it reports exactly that value.
     */
    private static final ConcurrentHashMap<String, Integer> sConfigMap = new ConcurrentHashMap<>();

    /**
     * Pending scene sweep per device id, scheduled after each localScenesId batch and cancelled
     * when another scene reply for the same device arrives, so only the sweep after the last batch
     * runs. Entries are replaced, never removed.
     */
    private static final ConcurrentHashMap<String, Future<?>> sSceneFutures = new ConcurrentHashMap<>();

    /**
     * Cancels this device's pending sweep, interrupting it if it is already running, then asks the
     * executor to drop cancelled tasks from its queue. Cancelling a future that has already
     * finished has no effect, so calling this after a sweep has run is harmless.
     */
    private static void cancelSceneSweep(String deviceId) {
        Future<?> pending = sSceneFutures.get(deviceId);
        if (pending != null) {
            pending.cancel(true);
            App.sScheduledExecutor.purge();
        }
    }

    private static void deleteZoneNotifications(@NonNull Context context, String deviceId, long zoneId) {
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(NotificationsTable.CONTENT_URI, new String[] {"_id"},
                "event_type = ? AND device_id_fkey = ? AND device_type_id = ?",
                new String[] {"events-notifications-zones", deviceId, String.valueOf(zoneId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String notificationId = cursor.getString(cursor.getColumnIndex("_id"));

                    AlulaRequest.deleteNotification(notificationId, PushNoticeType.ZONES);
                    SystemClock.sleep(250L);
                } while (cursor.moveToNext());

                contentResolver.delete(NotificationsTable.CONTENT_URI,
                        "event_type = ? AND device_id_fkey = ? AND device_type_id = ?",
                        new String[] {"events-notifications-zones", deviceId, String.valueOf(zoneId)});
            }
            cursor.close();
        }
    }

    /**
     * Entry point for one event: obj must carry deviceId and a data object whose cmdrsp picks the
     * branch. An empty deviceId, a missing data object, an empty cmdrsp or an unrecognised cmdrsp
     * returns without any write. Handlers run on the caller's thread, and the sendMfd path can
     * sleep for seconds while processPanelIndices spaces out its requests.
     */
    public static void processEvent(@NonNull Context context, @NonNull JSONObject obj) {
        String deviceId = obj.optString("deviceId");
        JSONObject dataObj = obj.optJSONObject("data");

        if (TextUtils.isEmpty(deviceId) || dataObj == null) return;

        String cmdrsp = dataObj.optString("cmdrsp");
        if (TextUtils.isEmpty(cmdrsp)) return;

        // A nak carries payload.nakReasons; each recognised reason becomes a local broadcast and
        // nothing is stored.
        if (cmdrsp.equals("nak")) {
            JSONObject payload = dataObj.optJSONObject("payload");
            if (payload == null) return;

            processNak(context, deviceId, payload);
        } else if (cmdrsp.equals("sendMfd")) {
            JSONArray payload = dataObj.optJSONArray("payload");
            if (payload == null) return;

            // List messages share one item shape, {index, value}; the index is the panel's
            // position for that entity and is used as the row key within the device.
            for (int i = 0, payloadLength = payload.length(); i < payloadLength; ++i) {
                JSONObject messageObj = payload.optJSONObject(i);
                if (messageObj == null) continue;

                String messageName = messageObj.optString("name");
                if (TextUtils.isEmpty(messageName)) continue;

                // panelStatus also decides whether a full index refresh starts, through the
                // configuration version check in processPanelStatus.
                if (messageName.equals("panelStatus")) {
                    JSONObject value = messageObj.optJSONObject("value");
                    if (value == null) continue;

                    processPanelStatus(context, deviceId, value);
                } else if (messageName.equals("armingLevelName")) {
                    JSONArray values = messageObj.optJSONArray("items");
                    if (values == null || values.length() == 0) continue;

                    processArmingLevelNames(context, deviceId, values);
                } else if (messageName.equals("armingOptionsSupportedByArmingLevel")) {
                    JSONArray values = messageObj.optJSONArray("items");
                    if (values == null) continue;

                    processArmingLevelOptions(context, deviceId, values);
                } else if (messageName.equals("panelDefinition")) {
                    JSONObject value = messageObj.optJSONObject("value");
                    if (value == null) continue;

                    processPanelDefinition(context, deviceId, value);
                } else if (messageName.equals("protestReasons")) {
                    JSONObject value = messageObj.optJSONObject("value");
                    if (value == null) continue;

                    JSONArray values = value.optJSONArray("reasons");
                    if (values == null || values.length() == 0) continue;

                    processProtestReasons(context, deviceId, values);
                } else if (messageName.equals("gatewayVersions")) {
                    JSONObject value = messageObj.optJSONObject("value");
                    if (value == null) continue;

                    processGatewayVersions(context, deviceId, value);
                } else if (messageName.equals("highestUsedIndexes")) {
                    JSONObject value = messageObj.optJSONObject("value");
                    if (value == null) continue;

                    processPanelIndices(context, deviceId, value);
                } else if (messageName.equals("keyfobStatus")) {
                    JSONArray values = messageObj.optJSONArray("items");
                    if (values == null || values.length() == 0) continue;

                    processWirelessKeyfobStatus(context, deviceId, values);
                } else if (messageName.equals("mobileDeviceStatus")) {
                    JSONArray values = messageObj.optJSONArray("items");
                    if (values == null || values.length() == 0) continue;

                    processMobDeviceStatus(context, deviceId, values);
                } else if (messageName.equals("mobileDeviceVersions")) {
                    JSONArray values = messageObj.optJSONArray("items");
                    if (values == null || values.length() == 0) continue;

                    processMobDeviceVersions(context, deviceId, values);
                } else if (messageName.equals("wifiCreds1")) {
                    JSONObject value = messageObj.optJSONObject("value");
                    if (value == null) continue;

                    processWifiCreds(context, deviceId, value, true);
                } else if (messageName.equals("wifiCreds2")) {
                    JSONObject value = messageObj.optJSONObject("value");
                    if (value == null) continue;

                    processWifiCreds(context, deviceId, value, false);
                } else if (messageName.equals("wirelessPinpadStatus")) {
                    JSONArray values = messageObj.optJSONArray("items");
                    if (values == null || values.length() == 0) continue;

                    processWirelessPinpadStatus(context, deviceId, values);
                } else if (messageName.equals("wirelessSirenStatus")) {
                    JSONArray values = messageObj.optJSONArray("items");
                    if (values == null || values.length() == 0) continue;

                    processWirelessSirenStatus(context, deviceId, values);
                } else if (messageName.equals("expansionSlot3ModuleInfo")) {
                    JSONObject value = messageObj.optJSONObject("value");
                    if (value == null) continue;

                    processExpModule3Info(context, deviceId, value);
                } else if (messageName.equals("timeOptions")) {
                    JSONObject value = messageObj.optJSONObject("value");
                    if (value == null) continue;

                    // Missing fields fall back to optInt's 0, so an absent offset stores 0 and an
                    // absent daylightSavingEna stores false; only the value 1 enables DST.
                    int timezoneOffset = value.optInt("timeZoneOffsetFromGmt");
                    boolean isDstEnabled = value.optInt("daylightSavingEna") == 1;

                    ContentValues values = new ContentValues();
                    values.put("timezone_offset", timezoneOffset);
                    values.put("dst_enabled", isDstEnabled);

                    Uri uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId);
                    context.getContentResolver().update(uri, values, null, null);
                } else if (messageName.equals("duressPin")) {
                    JSONObject value = messageObj.optJSONObject("value");
                    if (value == null) continue;

                    JSONArray pinArray = value.optJSONArray("keypadKeyCodes");
                    if (pinArray == null || pinArray.length() == 0) continue;

                    ContentValues values = new ContentValues();
                    try {
                        // join writes the element texts side by side: numbers as digits, strings
                        // in quotes and null elements as "null". Stripping quotes and then "null"
                        // turns [1, "2", null, 4] into "124". A pin that ends up empty is stored
                        // as null rather than encrypted.
                        String pin = pinArray.join("").replace("\"", "").replace("null", "");
                        if (TextUtils.isEmpty(pin)) {
                            values.putNull("duress_pin");
                        } else {
                            values.put("duress_pin", EncryptionManager.encrypt(pin));
                        }
                    } catch (JSONException e) {
                        // If join throws, the stored duress pin is cleared rather than left at its
                        // old value.
                        e.printStackTrace();
                        values.putNull("duress_pin");
                    }
                    context.getContentResolver().update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), values,
                            null, null);
                } else if (messageName.equals("locationCoordinates")) {
                    JSONObject value = messageObj.optJSONObject("value");
                    if (value == null) continue;

                    processLocationInfo(context, deviceId, value);
                } else if (messageName.equals("localScenes")) {
                    JSONArray values = messageObj.optJSONArray("items");
                    if (values == null) continue;

                    // A localScenes list is answered with one request per listed index, with the
                    // same value for start and end. Any sweep still pending for this panel is
                    // cancelled first, so it cannot delete scenes before their details arrive.
                    cancelSceneSweep(deviceId);

                    for (int j = 0, length = values.length(); j < length; ++j) {
                        JSONObject valueObj = values.optJSONObject(j);

                        if (valueObj != null) {
                            // A missing index reads as 0, so such an item requests scene 0.
                            int id = valueObj.optInt("index");
                            HelixRequest.requestLocalScenes(deviceId, id, id);
                        }
                    }
                } else if (messageName.equals("localScenesId")) {
                    // Each item holds one scene's details. processLocalScenes sets updated = 1 on
                    // every scene it stores; the sweep scheduled after the loop removes the
                    // device's scenes still at 0, which processPanelIndices set before requesting
                    // them.
                    JSONArray values = messageObj.optJSONArray("items");
                    if (values == null) continue;

                    // Cancelled before any row is written, so an earlier sweep cannot delete
                    // scenes while this batch is only partly stored.
                    cancelSceneSweep(deviceId);

                    for (int j = 0, length = values.length(); j < length; ++j) {
                        JSONObject valueObj = values.optJSONObject(j);

                        if (valueObj != null) {
                            int id = valueObj.optInt("index");

                            JSONObject scene = valueObj.optJSONObject("value");
                            if (scene == null) continue;

                            processLocalScenes(context, deviceId, id, scene);
                        }
                    }

                    // Cancelled once more right before scheduling, so the map keeps only the
                    // newest future for this device. An empty items array also reaches here, so a
                    // batch with no scenes still schedules a sweep that deletes every scene of the
                    // device left at updated = 0.
                    cancelSceneSweep(deviceId);
                    // Each device keeps its own pending cleanup in sSceneFutures, so a batch for one
                    // device does not replace a cleanup that is still pending for another.
                    Runnable sweep = () -> {
                        // delete all local scenes that were not refreshed from the alarm panel
                        context.getContentResolver().delete(Uri.withAppendedPath(HelixScenesTable.CONTENT_URI, "no_notice"),
                                "device_id_fkey = ? AND updated = 0",
                                new String[] {deviceId});

                        Intent intent = new Intent("ACTION_SCENE_LOADING_COMPLETE");
                        intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    };
                    // The sweep runs 2000 ms later, and any scene reply for the device within that
                    // window cancels it. With batches arriving at 0, 125 and 250 ms, only the
                    // sweep scheduled by the last one runs, near 2250 ms, deleting stale rows and
                    // broadcasting completion once.
                    sSceneFutures.put(deviceId, App.sScheduledExecutor.schedule(sweep, 2000L, TimeUnit.MILLISECONDS));
                } else if (messageName.equals("localSceneActions")) {
                    // Actions are keyed by their index as _id within the device, so a repeated
                    // index overwrites the same row.
                    JSONArray values = messageObj.optJSONArray("items");
                    if (values == null) continue;

                    for (int j = 0, length = values.length(); j < length; ++j) {
                        JSONObject valueObj = values.optJSONObject(j);

                        if (valueObj != null) {
                            int id = valueObj.optInt("index");

                            JSONObject actionObj = valueObj.optJSONObject("value");
                            if (actionObj == null) continue;

                            processLocalSceneActions(context, deviceId, id, actionObj);
                        }
                    }
                } else if (messageName.equals("localSceneTriggers")) {
                    // Triggers use the same index-as-_id upsert as actions.
                    JSONArray values = messageObj.optJSONArray("items");
                    if (values == null) continue;

                    for (int j = 0, length = values.length(); j < length; ++j) {
                        JSONObject valueObj = values.optJSONObject(j);

                        if (valueObj != null) {
                            int id = valueObj.optInt("index");

                            JSONObject triggerObj = valueObj.optJSONObject("value");
                            if (triggerObj == null) continue;

                            processLocalSceneTriggers(context, deviceId, id, triggerObj);
                        }
                    }
                } else if (messageName.equals("userConfigurationAll")) {
                    // processUserConfiguration only updates, never inserts, so an index with no
                    // existing user row changes nothing.
                    JSONArray values = messageObj.optJSONArray("items");
                    if (values == null) continue;

                    for (int j = 0, length = values.length(); j < length; ++j) {
                        JSONObject valueObj = values.optJSONObject(j);

                        if (valueObj != null) {
                            long userNumber = valueObj.optLong("index");

                            JSONObject user = valueObj.optJSONObject("value");
                            if (user == null) continue;

                            processUserConfiguration(context, deviceId, userNumber, user);
                        }
                    }
                } else if (messageName.equals("zoneConfiguration")) {
                    // Zones are upserted by index; a zone whose id is 0 or missing is deleted
                    // instead (see processZoneConfigurations).
                    JSONArray values = messageObj.optJSONArray("items");
                    if (values == null) continue;

                    for (int j = 0, length = values.length(); j < length; ++j) {
                        JSONObject valueObj = values.optJSONObject(j);

                        if (valueObj != null) {
                            long zoneIndex = valueObj.optLong("index");

                            JSONObject zone = valueObj.optJSONObject("value");
                            if (zone == null) continue;

                            processZoneConfigurations(context, deviceId, zoneIndex, zone);
                        }
                    }
                } else if (messageName.equals("zoneOptions")) {
                    // Options only update existing zone rows and never create them.
                    JSONArray values = messageObj.optJSONArray("items");
                    if (values == null) continue;

                    for (int j = 0, length = values.length(); j < length; ++j) {
                        JSONObject valueObj = values.optJSONObject(j);

                        if (valueObj != null) {
                            long zoneIndex = valueObj.optLong("index");

                            JSONObject zone = valueObj.optJSONObject("value");
                            if (zone == null) continue;

                            processZoneOptions(context, deviceId, zoneIndex, zone);
                        }
                    }
                } else if (messageName.equals("fobId")) {
                    // Fob, pinpad and siren ids each upsert one row per index through their
                    // process*Ids methods.
                    JSONArray values = messageObj.optJSONArray("items");
                    if (values == null) continue;

                    for (int j = 0, length = values.length(); j < length; ++j) {
                        JSONObject valueObj = values.optJSONObject(j);

                        if (valueObj != null) {
                            long keyfobIndex = valueObj.optLong("index");

                            JSONObject keyfob = valueObj.optJSONObject("value");
                            if (keyfob == null) continue;

                            processKeyFobIds(context, deviceId, keyfobIndex, keyfob);
                        }
                    }
                } else if (messageName.equals("wirelessPinpadConfig")) {
                    JSONArray values = messageObj.optJSONArray("items");
                    if (values == null) continue;

                    for (int j = 0, length = values.length(); j < length; ++j) {
                        JSONObject valueObj = values.optJSONObject(j);

                        if (valueObj != null) {
                            long pinpadIndex = valueObj.optLong("index");

                            JSONObject keyfob = valueObj.optJSONObject("value");
                            if (keyfob == null) continue;

                            processPinpadIds(context, deviceId, pinpadIndex, keyfob);
                        }
                    }
                } else if (messageName.equals("wirelessSirenConfig")) {
                    JSONArray values = messageObj.optJSONArray("items");
                    if (values == null) continue;

                    for (int j = 0, length = values.length(); j < length; ++j) {
                        JSONObject valueObj = values.optJSONObject(j);

                        if (valueObj != null) {
                            long sirenIndex = valueObj.optLong("index");

                            JSONObject siren = valueObj.optJSONObject("value");
                            if (siren == null) continue;

                            processSirenIds(context, deviceId, sirenIndex, siren);
                        }
                    }
                } else if (messageName.equals("mobileDeviceConfig")) {
                    JSONArray values = messageObj.optJSONArray("items");
                    if (values == null) continue;

                    for (int j = 0, length = values.length(); j < length; ++j) {
                        JSONObject valueObj = values.optJSONObject(j);

                        if (valueObj != null) {
                            long mobDevIndex = valueObj.optLong("index");

                            JSONObject mDev = valueObj.optJSONObject("value");
                            if (mDev == null) continue;

                            processMobileDeviceConfigs(context, deviceId, mobDevIndex, mDev);
                        }
                    }
                } else if (messageName.equals("mobileDeviceName")) {
                    // Names are written onto the existing row for the index; an empty value is
                    // skipped.
                    JSONArray values = messageObj.optJSONArray("items");
                    if (values == null) continue;

                    for (int j = 0, length = values.length(); j < length; ++j) {
                        JSONObject valueObj = values.optJSONObject(j);

                        if (valueObj != null) {
                            long mobDevIndex = valueObj.optLong("index");

                            String name = valueObj.optString("value");
                            if (TextUtils.isEmpty(name)) continue;

                            ContentValues values2 = new ContentValues();
                            values2.put("mob_dev_name", name);

                            int updated = context.getContentResolver().update(HelixMobileDevicesTable.CONTENT_URI, values2,
                                    "device_id_fkey = ? AND mob_dev_index = ?",
                                    new String[] {deviceId, String.valueOf(mobDevIndex)});
                            // With no row for this index yet the name is dropped, and the
                            // configuration of just this one index (start equal to end) is
                            // requested; processMobileDeviceConfigs creates the row when that
                            // reply comes back.
                            if (updated == 0) {
                                HelixRequest.requestMobDeviceConfigs(deviceId, (int) mobDevIndex, (int) mobDevIndex);
                            }
                        }
                    }
                } else if (messageName.equals("zoneStatus")) {
                    // Zone status only updates existing zone rows, so statuses that arrive before
                    // the matching configuration change nothing.
                    JSONArray values = messageObj.optJSONArray("items");
                    if (values == null) continue;

                    for (int j = 0, length = values.length(); j < length; ++j) {
                        JSONObject valueObj = values.optJSONObject(j);

                        if (valueObj != null) {
                            long zoneIndex = valueObj.optLong("index");

                            JSONObject zone = valueObj.optJSONObject("value");
                            if (zone == null) continue;

                            processZoneStatus(context, deviceId, zoneIndex, zone);
                        }
                    }
                } else if (messageName.equals("zwaveDeviceNames")) {
                    JSONArray values = messageObj.optJSONArray("items");
                    if (values == null) continue;

                    ContentResolver contentResolver = context.getContentResolver();
                    for (int j = 0, length = values.length(); j < length; ++j) {
                        JSONObject valueObj = values.optJSONObject(j);

                        if (valueObj != null) {
                            int nodeId = valueObj.optInt("index");

                            String name = valueObj.optString("value");
                            // A value that is empty from the start is skipped. A value made only
                            // of whitespace passes this check, is empty after trim, and that node
                            // gets a default name sent to the panel instead of a local write.
                            if (TextUtils.isEmpty(name)) continue;
                            name = name.trim();

                            if (TextUtils.isEmpty(name)) {
                                setDefaultZwaveNodeName(context, deviceId, nodeId);
                            } else {
                                ContentValues values2 = new ContentValues();
                                values2.put("friendly_name", name);
                                // Per-row updates go to the "no_notice" path, and one notifyChange
                                // on the base URI follows the loop, so observers get a single
                                // change for the whole list.
                                contentResolver.update(Uri.withAppendedPath(ZWaveDevicesTable.CONTENT_URI, "no_notice"), values2,
                                        "device_id_fkey = ? AND _id = ?",
                                        new String[] {deviceId, String.valueOf(nodeId)});
                            }
                        }
                    }

                    contentResolver.notifyChange(ZWaveDevicesTable.CONTENT_URI, null);
                }
            }
        } else if (cmdrsp.equals("virtualKeypadOutput")) {
            JSONObject keypadObj = dataObj.optJSONObject("payload");
            if (keypadObj == null) return;

            // The keypad output is written to DevicesTable rather than the panel table.
            processVirtualKeypadOutput(context, deviceId, keypadObj);
        } else if (cmdrsp.equals("sendLocalZwave")) {
            JSONArray payload = dataObj.optJSONArray("payload");
            if (payload == null) return;

            for (int i = 0, length = payload.length(); i < length; ++i) {
                // Each array element is passed on as it is, including null for an element that is
                // not an object.
                ZWaveResponse.processZwaveMessage(context, deviceId, payload.optJSONObject(i));
            }
        }
    }

    /**
     * Z-Wave counts as installed when deviceType contains "zwave" in any case, such as
     * "ZWave-500"; an empty or missing deviceType stores false.
     */
    private static void processExpModule3Info(@NonNull Context context, String deviceId, @NonNull JSONObject obj) {
        String deviceType = obj.optString("deviceType");
        boolean installed = !TextUtils.isEmpty(deviceType) && deviceType.toLowerCase().contains("zwave");

        ContentResolver contentResolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("zwave_installed", installed);

        Uri uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId);
        contentResolver.update(uri, values, null, null);
    }

    private static void processGatewayVersions(@NonNull Context context, String deviceId, @NonNull JSONObject obj) {
        String major = obj.optString("major", "0");
        String mid = obj.optString("mid", "0");
        String minor = obj.optString("minor", "0");
        String build = obj.optString("build", "0");

        String version = major + "." + mid + "." + minor + "." + build;

        ContentValues values = new ContentValues();
        values.put("firmware_version", version);

        Uri uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId);
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Upserts one fob row keyed by (device, fob_index), with _id set to the fob id as even-length
     * upper-case hex. An id of 0 or a missing id writes nothing and leaves any old row for that
     * index untouched.
     */
    private static void processKeyFobIds(@NonNull Context context, String deviceId, long index, @NonNull JSONObject obj) {
        ContentValues values = new ContentValues();
        int deviceId2 = obj.optInt("id");
        if (deviceId2 == 0) return;

        // Pads to whole bytes: id 2748 is "ABC", three digits, so it becomes "0ABC". A negative
        // int already gives eight digits, which is even.
        String hexValue = Integer.toHexString(deviceId2).toUpperCase();
        if (hexValue.length() % 2 == 1) {
            hexValue = "0" + hexValue;
        }

        values.put("_id", hexValue);
        values.put("fob_type", obj.optString("deviceType"));

        ContentResolver contentResolver = context.getContentResolver();
        int updated = contentResolver.update(HelixKeyFobsTable.CONTENT_URI, values,
                "device_id_fkey = ? AND fob_index = ?", new String[] {deviceId, String.valueOf(index)});
        // Insert only when the update matched nothing; the key columns are added just for the
        // insert because the update already filtered on them.
        if (updated == 0) {
            values.put("fob_index", index);
            values.put("device_id_fkey", deviceId);
            contentResolver.insert(HelixKeyFobsTable.CONTENT_URI, values);
        }
    }

    /**
     * Upserts one action by (device, _id = index). The action's data object is stored as JSON
     * text, with "{}" when it is missing so the column always holds valid JSON.
     */
    private static void processLocalSceneActions(@NonNull Context context, String deviceId, int index, @NonNull JSONObject action) {
        ContentResolver contentResolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("action_type", action.optString("sceneActionType"));
        JSONObject actionData = action.optJSONObject("data");
        if (actionData == null) {
            values.put("action_data", "{}");
        } else {
            values.put("action_data", actionData.toString());
        }

        int updated = contentResolver.update(HelixSceneActionsTable.CONTENT_URI, values,
                "device_id_fkey = ? AND _id = ?",
                new String[] {deviceId, String.valueOf(index)});
        if (updated == 0) {
            values.put("_id", index);
            values.put("device_id_fkey", deviceId);
            contentResolver.insert(HelixSceneActionsTable.CONTENT_URI, values);
        }
    }

    /**
     * Same upsert as processLocalSceneActions, for a trigger; the three flags store false when
     * absent.
     */
    private static void processLocalSceneTriggers(@NonNull Context context, String deviceId, int index, @NonNull JSONObject trigger) {
        ContentResolver contentResolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("trigger_type", trigger.optString("sceneTriggerType"));
        values.put("not_trigger", trigger.optBoolean("notTrigger"));
        values.put("conditional", trigger.optBoolean("conditional"));
        values.put("ignore_conditions", trigger.optBoolean("ignoreConditions"));
        JSONObject triggerData = trigger.optJSONObject("data");
        if (triggerData == null) {
            values.put("trigger_data", "{}");
        } else {
            values.put("trigger_data", triggerData.toString());
        }

        int updated = contentResolver.update(HelixSceneTriggersTable.CONTENT_URI, values,
                "device_id_fkey = ? AND _id = ?",
                new String[] {deviceId, String.valueOf(index)});
        if (updated == 0) {
            values.put("_id", index);
            values.put("device_id_fkey", deviceId);
            contentResolver.insert(HelixSceneTriggersTable.CONTENT_URI, values);
        }
    }

    /**
     * Stores one scene keyed by (device, alt_id), where alt_id is the scene's own id and _id is
     * its list index. The action and trigger index arrays are kept as JSON text, "[]" when missing
     * or empty.
     */
    private static void processLocalScenes(@NonNull Context context, String deviceId, int index, @NonNull JSONObject scene) {
        ContentResolver contentResolver = context.getContentResolver();

        JSONArray actionIds = scene.optJSONArray("actionIndexes");
        JSONArray triggerIds = scene.optJSONArray("triggerIndexes");

        String actionIdsString = "[]";
        if (actionIds != null && actionIds.length() > 0) {
            actionIdsString = actionIds.toString();
        }
        String triggerIdsString = "[]";
        if (triggerIds != null && triggerIds.length() > 0) {
            triggerIdsString = triggerIds.toString();
        }

        ContentValues values = new ContentValues();
        values.put("scene_name", scene.optString("name"));
        values.put("active", scene.optBoolean("active"));
        values.put("action_ids", actionIdsString);
        values.put("_id", index);
        values.put("trigger_ids", triggerIdsString);
        // Marks the row as refreshed, so the sweep scheduled in processEvent keeps it.
        values.put("updated", 1);

        int id = scene.optInt("id", -1);
        // A scene without an id, or with a negative one, is not stored, so no row is marked
        // refreshed for it and rows left at updated = 0 are removed by the next sweep.
        if (id > -1) {
            int updated = contentResolver.update(HelixScenesTable.CONTENT_URI, values,
                    "device_id_fkey = ? AND alt_id = ?",
                    new String[] {deviceId, String.valueOf(id)});
            if (updated == 0) {
                values.put("alt_id", id);
                values.put("device_id_fkey", deviceId);
                contentResolver.insert(HelixScenesTable.CONTENT_URI, values);
            }
        }
    }

    /**
     * Update the latitude and longitude coordinates if there are any changes.
     */
    private static void processLocationInfo(@NonNull Context context, String deviceId, JSONObject location) {
        ContentResolver contentResolver = context.getContentResolver();

        double latitude = location.optDouble("latitude", 0.0), longitude = location.optDouble("longitude", 0.0);
        // Truncates to six decimals toward negative infinity: 12.3456789 becomes 12.345678, and
        // -1.0000005 becomes -1.000001. Missing coordinates read as 0.0.
        latitude = Math.floor(latitude * 1_000_000.) / 1_000_000.;
        longitude = Math.floor(longitude * 1_000_000.) / 1_000_000.;

        double oldLatitude = 0.0, oldLongitude = 0.0;
        Cursor cursor = contentResolver.query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), new String[] {"latitude", "longitude"},
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                oldLatitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                oldLongitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            }
            cursor.close();
        }

        // The stored values go through the same truncation so both sides compare at the same
        // precision. A device with no row compares against 0.0, 0.0, so any nonzero location is
        // written.
        oldLatitude = Math.floor(oldLatitude * 1_000_000.) / 1_000_000.;
        oldLongitude = Math.floor(oldLongitude * 1_000_000.) / 1_000_000.;

        // The row is updated only when either truncated coordinate differs, so a repeated report
        // of the same place writes nothing.
        if (oldLatitude != latitude || oldLongitude != longitude) {
            ContentValues values = new ContentValues();
            values.put("latitude", latitude);
            values.put("longitude", longitude);

            contentResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), values,
                    null, null);
        }
    }

    /**
     * Updates status columns of existing mobile device rows, one per item; items without an index
     * or a value object are skipped, and an index with no row changes nothing. Missing flags store
     * false.
     */
    private static void processMobDeviceStatus(@NonNull Context context, String deviceId, @NonNull JSONArray values) {
        for (int i = 0, length = values.length(); i < length; ++i) {
            JSONObject valueObj = values.optJSONObject(i);
            if (valueObj == null) continue;

            int index = valueObj.optInt("index", -1);
            if (index == -1) continue;

            JSONObject status = valueObj.optJSONObject("value");
            if (status == null) continue;

            ContentValues values2 = new ContentValues();
            values2.put("ac_fail", status.optBoolean("acFail"));
            values2.put("key_tamper", status.optBoolean("keystrokeTamper"));
            values2.put("low_batt", status.optBoolean("lowBattery"));
            values2.put("offsite_up", status.optBoolean("offsite"));
            values2.put("power_up", status.optBoolean("powerUp"));
            values2.put("raw_data", status.optDouble("rawData"));
            values2.put("read_sw_open", status.optBoolean("reedSwitchOpen"));
            values2.put("signal_level", status.optDouble("rssi"));
            values2.put("seq_sync", status.optBoolean("seqOutOfSync"));
            values2.put("superv_fail", status.optBoolean("supFail"));
            values2.put("tamper", status.optBoolean("tamper"));

            context.getContentResolver().update(HelixMobileDevicesTable.CONTENT_URI, values2,
                    "device_id_fkey = ? AND mob_dev_index = ?",
                    new String[] {deviceId, String.valueOf(index)});
        }
    }

    /**
     * Same pattern as processMobDeviceStatus, for the three version numbers; a missing number
     * stores 0.
     */
    private static void processMobDeviceVersions(@NonNull Context context, String deviceId, @NonNull JSONArray values) {
        for (int i = 0, length = values.length(); i < length; ++i) {
            JSONObject valueObj = values.optJSONObject(i);
            if (valueObj == null) continue;

            int index = valueObj.optInt("index", -1);
            if (index == -1) continue;

            JSONObject versions = valueObj.optJSONObject("value");
            if (versions == null) continue;

            ContentValues values2 = new ContentValues();
            values2.put("mob_dev_fw_version", versions.optInt("firmwareVersion"));
            values2.put("mob_dev_hw_version", versions.optInt("hardwareVersion"));
            values2.put("mob_dev_variant", versions.optInt("variant"));

            context.getContentResolver().update(HelixMobileDevicesTable.CONTENT_URI, values2,
                    "device_id_fkey = ? AND mob_dev_index = ?",
                    new String[] {deviceId, String.valueOf(index)});
        }
    }

    /**
     * Builds the device's hex id from the hardwareId array and upserts the row keyed by (device,
     * mob_dev_index). Without a hardwareId array nothing is written.
     */
    private static void processMobileDeviceConfigs(@NonNull Context context, String deviceId, long deviceIndex, @NonNull JSONObject device) {
        JSONArray hardwareIdArray = device.optJSONArray("hardwareId");
        if (hardwareIdArray == null) return;
        String type = device.optString("deviceType");

        StringBuilder hexBuilder = new StringBuilder();
        for (int j = 0, length = hardwareIdArray.length(); j < length; ++j) {
            int keyfobIntId = hardwareIdArray.optInt(j);
            // Each element is cut to its low byte, and %02X prints a byte as unsigned, so 255
            // gives "FF" and 256 gives "00".
            byte keyfobByteId = (byte) keyfobIntId;

            String partHexValue = String.format("%02X", keyfobByteId);
            // Type "helipad", in any case, takes the bytes in reverse order. Example [1, 2, 0]:
            // other types build "010200", helipad builds "000201".
            if (type.equalsIgnoreCase("helipad")) {
                hexBuilder.insert(0, partHexValue);
            } else {
                hexBuilder.append(partHexValue);
            }
        }
        String hexValue = hexBuilder.toString().trim();
        // Leading zero bytes are stripped, so "000201" becomes "0201"; an id made only of zero
        // bytes ends up empty and is not stored.
        while (hexValue.startsWith("00")) {
            hexValue = hexValue.substring(2);
        }

        if (TextUtils.isEmpty(hexValue)) return;

        ContentValues values = new ContentValues();
        values.put("_id", hexValue);
        values.put("mob_dev_type", type);
        values.put("mob_device_id", device.optInt("deviceId"));

        ContentResolver contentResolver = context.getContentResolver();
        int updated = contentResolver.update(HelixMobileDevicesTable.CONTENT_URI, values,
                "device_id_fkey = ? AND mob_dev_index = ?",
                new String[] {deviceId, String.valueOf(deviceIndex)});
        if (updated == 0) {
            values.put("mob_dev_index", deviceIndex);
            values.put("device_id_fkey", deviceId);
            contentResolver.insert(HelixMobileDevicesTable.CONTENT_URI, values);
        }
    }

    /**
     * Broadcasts one intent per recognised reason, each carrying EXTRA_DEVICE_ID; unknown reasons
     * are ignored and a nak with several reasons can send several intents.
     */
    private static void processNak(@NonNull Context context, String deviceId, @NonNull JSONObject payload) {
        JSONArray nakReasons = payload.optJSONArray("nakReasons");
        if (nakReasons == null || nakReasons.length() == 0) return;

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
        for (int i = 0, length = nakReasons.length(); i < length; ++i) {
            JSONObject reasonObj = nakReasons.optJSONObject(i);
            if (reasonObj == null) continue;

            String reason = reasonObj.optString("reason");
            if (TextUtils.isEmpty(reason)) continue;

            // A "Multi-field" reason carries the actual reason text in its data object, which then
            // goes through the same matching below.
            if (reason.equals("Multi-field")) {
                JSONObject data = reasonObj.optJSONObject("data");
                reason = data.optString("reason");
                if (TextUtils.isEmpty(reason)) continue;
            }

            // This match is case-sensitive, while each of the other reasons matches in any case.
            if (reason.equals("Invalid Access Code")) {
                Intent intent = new Intent("ACTION_INVALID_ACCESS_CODE");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                bm.sendBroadcast(intent);
            } else if (reason.equalsIgnoreCase("Insufficient Resources")) {
                Intent intent = new Intent("ACTION_INSUFFICIENT_RESOURCES");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                bm.sendBroadcast(intent);
            } else if (reason.equalsIgnoreCase("Invalid User Number")) {
                Intent intent = new Intent("ACTION_INVALID_USER_NUMBER");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                bm.sendBroadcast(intent);
            } else if (reason.equalsIgnoreCase("Bypass Not Allowed")) {
                Intent intent = new Intent("ACTION_BYPASS_NOT_ALLOWED");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                bm.sendBroadcast(intent);
            } else if (reason.equalsIgnoreCase("Protest Open Zones")) {
                Intent intent = new Intent("ACTION_PROTEST_OPEN_ZONES");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                bm.sendBroadcast(intent);
            } else if (reason.equalsIgnoreCase("Zone Bypass Failed")) {
                Intent intent = new Intent("ACTION_ZONE_BYPASS_FAILED");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                bm.sendBroadcast(intent);
            }
        }
    }

    /**
     * Rebuilds the whole arming_level_names column from this message as a JSON array of {level,
     * name}, with level = index + 1. Items with no index, an empty name or the text "null" are
     * left out.
     */
    private static void processArmingLevelNames(@NonNull Context context, String deviceId, @NonNull JSONArray values) {
        JSONArray armingLevelNames = new JSONArray();
        for (int i = 0, length = values.length(); i < length; ++i) {
            JSONObject valueObj = values.optJSONObject(i);

            int index = valueObj.optInt("index", -1);
            if (index == -1) continue;

            String name = valueObj.optString("value");
            if (TextUtils.isEmpty(name) || name.equals("null")) continue;

            // Multi-word names become camel case: "night mode" splits on whitespace into ["night",
            // "mode"] and joins to "nightMode"; the first word keeps its own case.
            String[] parts = name.split("\\s+");
            if (parts.length > 1) {
                for (int j = 1; j < parts.length; ++j) {
                    parts[j] = parts[j].substring(0, 1).toUpperCase() + parts[j].substring(1);
                }
                name = TextUtils.join("", parts);
            }

            // Names equal to "level" + (index + 1) are skipped. With index 0 that string is
            // "level1".
            String generic = "level" + (index + 1);
            if (generic.equals(name)) continue;

            JSONObject armingLevelNameObj = new JSONObject();
            try {
                armingLevelNameObj.put("level", index + 1);
                armingLevelNameObj.put("name", name);

                armingLevelNames.put(armingLevelNameObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The column is replaced even when every item was skipped, in which case it stores "[]".
        ContentValues values2 = new ContentValues();
        values2.put("arming_level_names", armingLevelNames.toString());

        context.getContentResolver().update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), values2,
                null, null);
    }

    /**
     * Stores each item's value object unchanged under "options", with level = index + 1, and
     * replaces arming_level_options with the result.
     */
    private static void processArmingLevelOptions(@NonNull Context context, String deviceId, @NonNull JSONArray values) {
        JSONArray armingLevelOptions = new JSONArray();
        for (int i = 0, length = values.length(); i < length; ++i) {
            JSONObject optionObj = new JSONObject();

            JSONObject valueObj = values.optJSONObject(i);
            JSONObject value = valueObj.optJSONObject("value");

            int index = valueObj.optInt("index", -1);
            if (index == -1 || value == null) continue;

            try {
                optionObj.put("level", index + 1);
                optionObj.put("options", value);

                armingLevelOptions.put(optionObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ContentValues values2 = new ContentValues();
        values2.put("arming_level_options", armingLevelOptions.toString());

        context.getContentResolver().update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), values2,
                null, null);
    }

    /**
     * Writes the status row for the device and tracks two per-device values across calls: the
     * configuration version, whose change starts a refresh, and the alarm flag, whose rise
     * triggers the alarm broadcast.
     */
    private static void processPanelStatus(@NonNull Context context, String deviceId, @NonNull JSONObject obj) {
        int configVersion = obj.optInt("configurationDataVersion");

        Integer existingConfig = sConfigMap.get(deviceId);
        if (existingConfig == null) existingConfig = 0xFFFFFF;

        // Requests highest indexes on every change, including the first status for a device, and
        // records the new version at once so later statuses with the same version do not ask
        // again.
        if (configVersion != existingConfig) {
            HelixRequest.requestHighestUsedIndices(deviceId);
            sConfigMap.put(deviceId, configVersion);
        }

        ContentValues values = new ContentValues();
        values.put("ac_failure", obj.optBoolean("acFailure"));
        values.put("alarm_panel_cover_tamper", obj.optBoolean("alarmPanelCoverTamper"));
        values.put("alarm_panel_wall_tamper", obj.optBoolean("alarmPanelWallTamper"));
        values.put("alarm_report_aborted", obj.optBoolean("alarmReportAborted"));
        values.put("alarm_report_canceled", obj.optBoolean("alarmReportCancel"));

        String alarmType = obj.optString("alarmType");
        values.put("alarm_type", alarmType);
        values.put("alarm_type_memory", obj.optString("alarmTypeMemory"));

        values.put("arming_level", obj.optInt("armingLevel"));
        values.put("arming_no_delay", obj.optBoolean("armingWithNoDelay"));
        values.put("arming_protest", obj.optBoolean("armingProtest"));
        values.put("arming_silent", obj.optBoolean("armingSilent"));
        values.put("battery_missing", obj.optBoolean("missingBattery"));
        values.put("ble_enroll_enabled", obj.optBoolean("btleEnrollModeEnabled"));
        values.put("bypassed_zones", obj.optBoolean("bypassedZones"));
        values.put("chime_mode_enabled", obj.optBoolean("chimeModeEnabled"));
        values.put("config_data_version", configVersion);
        values.put("cs_comm_fail", obj.optBoolean("csCommFail"));
        values.put("delay_timer", obj.optInt("entryExitDelayTimer"));
        values.put("enroll_mode_active", obj.optBoolean("enrollModeActive"));
        values.put("expansion_slot_1_trouble", obj.optBoolean("expansionSlot1Trouble"));
        values.put("expansion_slot_2_trouble", obj.optBoolean("expansionSlot2Trouble"));
        values.put("expansion_slot_3_trouble", obj.optBoolean("expansionSlot3Trouble"));
        values.put("firmware_updating", obj.optBoolean("firmwareUpdateInProgress"));
        values.put("fire_trouble", obj.optBoolean("fireTrouble"));
        values.put("helipad_trouble", obj.optBoolean("helipadTrouble"));
        values.put("keyfob_trouble", obj.optBoolean("keyfobTrouble"));
        values.put("keypad_lockout", obj.optBoolean("keypadsLockedOut"));
        values.put("keypad_tamper", obj.optBoolean("keystrokeTamper"));
        values.put("in_comm_delay", obj.optBoolean("inCommunicatorDelay"));

        boolean inEntryDelay = obj.optBoolean("inEntryDelay");
        values.put("in_entry_delay", inEntryDelay);
        values.put("in_exit_delay", obj.optBoolean("inExitDelay"));
        values.put("local_security_app_device_trouble", obj.optBoolean("localSecurityAppDeviceTrouble"));
        values.put("low_battery", obj.optBoolean("lowBattery"));
        values.put("low_battery_zones", obj.optBoolean("lowBatteryZones"));
        values.put("onboard_ethernet_trouble", obj.optBoolean("onboardEthernetTrouble"));
        values.put("open_zones", obj.optBoolean("openZones"));
        values.put("pinpad_trouble", obj.optBoolean("pinPadTrouble"));
        values.put("receiver_jam", obj.optBoolean("receiverJam"));
        values.put("server_comm_fail", obj.optBoolean("serverCommFail"));
        values.put("siren_trouble", obj.optBoolean("sirenTroubleCondition"));
        values.put("status_version", obj.optInt("statusVersion"));
        values.put("supervisory_zones", obj.optBoolean("supervisoryZones"));
        values.put("tamper_zones", obj.optBoolean("tamperZones"));
        values.put("trouble_beeps_active", obj.optBoolean("troubleBeepsActive"));
        values.put("trouble_zones", obj.optBoolean("troubleZones"));
        values.put("zone_alarm", obj.optBoolean("zoneAlarm"));

        ContentResolver contentResolver = context.getContentResolver();
        Uri deviceUri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId);

        // Upsert: the device URI update returns 0 when no row exists, and the insert then adds
        // device_id_fkey and goes to the base table URI.
        int updated = contentResolver.update(deviceUri, values, null, null);
        if (updated == 0) {
            values.put("device_id_fkey", deviceId);
            contentResolver.insert(HelixesTable.CONTENT_URI, values);
        }

        // The device counts as alarming when alarmType maps to anything other than NO_ALARM, or
        // when the panel is in entry delay.
        boolean hasAlarm = AlarmType.getFromValue(alarmType) != AlarmType.NO_ALARM || inEntryDelay;

        ConcurrentHashMap<String, Boolean> alarmMap = sAlarmMap;
        // The sequence false, true, true, false, true broadcasts twice, once at each false-to-true
        // step; a first status that is already alarming only records true.
        if (!hasAlarm) {
            alarmMap.put(deviceId, false);
        } else {
            Boolean previousAlarm = alarmMap.get(deviceId);
            if (previousAlarm != null && !previousAlarm) {
                Intent intent = new Intent("ACTION_ALARM_RECEIVED");
                intent.putExtra("deviceId", deviceId);
                intent.putExtra("category", "security");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            alarmMap.put(deviceId, true);
        }
    }

    /**
     * Stores panel limits and a BussType chosen from three flags; missing limits store 0 and
     * missing flags count as false.
     */
    private static void processPanelDefinition(@NonNull Context context, String deviceId, @NonNull JSONObject obj) {
        ContentValues values = new ContentValues();

        values.put("sub_panel_type", obj.optString("panelId"));
        values.put("max_code_length", obj.optInt("maxAccessCodeLength"));
        values.put("max_users", obj.optInt("maxUsers"));
        values.put("max_zones", obj.optInt("maxZones"));

        BussType type = BussType.getFromBooleans(obj.optBoolean("panelBusFullControl"), obj.optBoolean("panelBusVirtualKeypad"), obj.optBoolean("keyswitchArming"));
        values.put("buss_type", type.getJsonString());

        Uri uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId);

        context.getContentResolver().update(uri, values,
                null, null);
    }

    /**
     * Compares the received highest used indexes with those on the device row, stores the new
     * ones, then for each kind deletes rows at or past the new count and, when the count changed,
     * requests every index in fixed-size ranges. Users are requested on every call. Because the
     * new counts are saved before requesting, a repeat of the same message requests only users.
     * Each request is followed by a 125 ms sleep.
     */
    private static void processPanelIndices(@NonNull Context context, String deviceId, @NonNull JSONObject obj) {
        int keyfobCount = obj.optInt("fobIndex");
        int mobCount = obj.optInt("mobileDeviceIndex");
        int sceneCount = obj.optInt("localSceneIndex");
        int sceneActionCount = obj.optInt("localSceneActionIndex");
        int sceneTriggerCount = obj.optInt("localSceneTriggerIndex");
        int userCount = obj.optInt("userIndex");
        int zoneCount = obj.optInt("zoneIndex");
        int pinpadCount = obj.optInt("pinpadIndex");
        int pingerCount = obj.optInt("pingerIndex");
        int sirenCount = obj.optInt("wirelessSirenIndex");

        ContentResolver contentResolver = context.getContentResolver();
        // Zones past the new count are removed before anything else is read or written.
        contentResolver.delete(HelixZonesTable.CONTENT_URI, "device_id_fkey = ? AND zone_index >= ?",
                new String[] {deviceId, String.valueOf(zoneCount)});
        Cursor cursor = contentResolver.query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), null, null, null, null);

        boolean fobChanged = false, mDevChanged = false, sceneActionChanged = false, sceneTriggerChanged = false,
                zoneChanged = false, pinpadChanged = false, sirenChanged = false, sceneChanged = false;

        // With no device row every flag stays false, so no kind is re-requested except users and
        // scenes are not marked for refresh.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                fobChanged = cursor.getInt(cursor.getColumnIndex("highest_index_fob")) != keyfobCount;
                mDevChanged = cursor.getInt(cursor.getColumnIndex("highest_index_mob_dev")) != mobCount;
                sceneActionChanged = cursor.getInt(cursor.getColumnIndex("highest_index_scene_action")) != sceneActionCount;
                sceneTriggerChanged = cursor.getInt(cursor.getColumnIndex("highest_index_scene_trigger")) != sceneTriggerCount;

                cursor.getInt(cursor.getColumnIndex("highest_index_user"));

                zoneChanged = cursor.getInt(cursor.getColumnIndex("highest_index_zone")) != zoneCount;
                pinpadChanged = cursor.getInt(cursor.getColumnIndex("highest_index_pinpad")) != pinpadCount;

                cursor.getInt(cursor.getColumnIndex("highest_index_pinger"));

                sirenChanged = cursor.getInt(cursor.getColumnIndex("highest_index_siren")) != sirenCount;
                // Scenes reload when their own count changed or when their triggers or actions
                // changed.
                sceneChanged = cursor.getInt(cursor.getColumnIndex("highest_index_scene")) != sceneCount ||
                        sceneTriggerChanged || sceneActionChanged;
            }
            cursor.close();
        }

        // Written before the requests go out, so the next comparison is made against these counts.
        // Pinger and Z-Wave name counts are stored here but start no request.
        ContentValues values = new ContentValues();
        values.put("highest_index_fob", keyfobCount);
        values.put("highest_index_mob_dev", mobCount);
        values.put("highest_index_pinger", pingerCount);
        values.put("highest_index_pinpad", pinpadCount);
        values.put("highest_index_scene", sceneCount);
        values.put("highest_index_scene_action", sceneActionCount);
        values.put("highest_index_scene_trigger", sceneTriggerCount);
        values.put("highest_index_user", userCount);
        values.put("highest_index_zone", zoneCount);
        values.put("highest_index_siren", sirenCount);
        values.put("highest_index_zwave_name", obj.optInt("zwaveNameIndex"));
        contentResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId),
                values, null, null);

        // Rows past the new count are deleted whether or not the count changed.
        contentResolver.delete(HelixKeyFobsTable.CONTENT_URI, "device_id_fkey = ? AND fob_index >= ?",
                new String[] {deviceId, String.valueOf(keyfobCount)});
        if (fobChanged) {
            // Inclusive ranges of six fobs: 14 fobs give 0–5, 6–11 and 12–13. A count of 0 sends
            // nothing.
            for (int i = 0; i < keyfobCount; i += 6) {
                HelixRequest.requestKeyfobIds(deviceId, i, Math.min(i + 6 - 1, keyfobCount - 1));
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestKeyfobStatuses(deviceId, i, Math.min(i + 6 - 1, keyfobCount - 1));
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            }
        }

        contentResolver.delete(HelixMobileDevicesTable.CONTENT_URI, "device_id_fkey = ? AND mob_dev_index >= ?",
                new String[] {deviceId, String.valueOf(mobCount)});
        if (mDevChanged) {
            // Four requests per range of six devices: configs, statuses, versions and names.
            for (int i = 0; i < mobCount; i += 6) {
                HelixRequest.requestMobDeviceConfigs(deviceId, i, Math.min(i + 6 - 1, mobCount - 1));
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestMobDeviceStatuses(deviceId, i, Math.min(i + 6 - 1, mobCount - 1));
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestMobDeviceVersions(deviceId, i, Math.min(i + 6 - 1, mobCount - 1));
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestMobDeviceNames(deviceId, i, Math.min(i + 6 - 1, mobCount - 1));
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            }
        }

        contentResolver.delete(HelixPinpadsTable.CONTENT_URI, "device_id_fkey = ? AND pin_pad_index >= ?",
                new String[] {deviceId, String.valueOf(pinpadCount)});
        if (pinpadChanged) {
            // Pinpads and sirens use ranges of eight: a count of 10 gives 0–7 and 8–9.
            for (int i = 0; i < pinpadCount; i += 8) {
                HelixRequest.requestPinpadIds(deviceId, i, Math.min(i + 8 - 1, pinpadCount - 1));
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestPinpadStatuses(deviceId, i, Math.min(i + 8 - 1, pinpadCount - 1));
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            }
        }

        contentResolver.delete(HelixSirensTable.CONTENT_URI, "device_id_fkey = ? AND siren_index >= ?",
                new String[] {deviceId, String.valueOf(sirenCount)});
        if (sirenChanged) {
            for (int i = 0; i < sirenCount; i += 8) {
                HelixRequest.requestSirenIds(deviceId, i, Math.min(i + 8 - 1, sirenCount - 1));
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestSirenStatuses(deviceId, i, Math.min(i + 8 - 1, sirenCount - 1));
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            }
        }

        contentResolver.delete(HelixZonesTable.CONTENT_URI, "device_id_fkey = ? AND zone_index >= ?",
                new String[] {deviceId, String.valueOf(zoneCount)});
        if (zoneChanged) {
            // Ranges of two zones: 5 zones give 0–1, 2–3 and 4–4.
            for (int i = 0; i < zoneCount; i += 2) {
                HelixRequest.requestZoneConfigurations(deviceId, i, Math.min(i + 2 - 1, zoneCount - 1));
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);

                HelixRequest.requestZoneStatuses(deviceId, i, Math.min(i + 2 - 1, zoneCount - 1));
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            }
        }

        // A zero count clears every action of the device. On a change all actions are deleted
        // through the no_notice path and re-requested in ranges of six, so the replies rebuild the
        // table from empty.
        if (sceneActionCount == 0) {
            contentResolver.delete(HelixSceneActionsTable.CONTENT_URI, "device_id_fkey = ?",
                    new String[] {deviceId});
        } else {
            if (sceneActionChanged) {
                contentResolver.delete(Uri.withAppendedPath(HelixSceneActionsTable.CONTENT_URI, "no_notice"),
                        "device_id_fkey = ?",
                        new String[] {deviceId});

                for (int i = 0; i < sceneActionCount; i += 6) {
                    HelixRequest.requestLocalSceneActions(deviceId, i, Math.min(i + 6 - 1, sceneActionCount - 1));
                    SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                }
            }
        }

        // Triggers follow the same rule with ranges of four: 9 triggers give 0–3, 4–7 and 8–8.
        if (sceneTriggerCount == 0) {
            contentResolver.delete(HelixSceneTriggersTable.CONTENT_URI, "device_id_fkey = ?",
                    new String[] {deviceId});
        } else {
            if (sceneTriggerChanged) {
                contentResolver.delete(Uri.withAppendedPath(HelixSceneTriggersTable.CONTENT_URI, "no_notice"),
                        "device_id_fkey = ?",
                        new String[] {deviceId});

                for (int i = 0; i < sceneTriggerCount; i += 4) {
                    HelixRequest.requestLocalSceneTriggers(deviceId, i, Math.min(i + 4 - 1, sceneTriggerCount - 1));
                    SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                }
            }
        }

        // Users past the count are deleted, and all users are requested in ranges of three on
        // every call, changed or not: 7 users give 0–2, 3–5 and 6–6.
        contentResolver.delete(HelixUsersTable.CONTENT_URI, "device_id_fkey = ? AND user_number >= ?",
                new String[] {deviceId, String.valueOf(userCount)});
        for (int i = 0; i < userCount; i += 3) {
            HelixRequest.requestUsers(deviceId, i, Math.min(i + 3 - 1, userCount - 1));
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        }

        contentResolver.delete(HelixScenesTable.CONTENT_URI, "device_id_fkey = ? AND _id >= ?",
                new String[] {deviceId, String.valueOf(sceneCount)});
        // On a change every scene of the device is set to updated = 0 before the requests; replies
        // set it back to 1 and the sweep scheduled in processEvent deletes the rest.
        if (sceneChanged) {
            values.clear();
            values.put("updated", 0);
            contentResolver.update(Uri.withAppendedPath(HelixScenesTable.CONTENT_URI, "no_notice"),
                    values, "device_id_fkey = ?",
                    new String[]{deviceId});

            for (int i = 0; i < sceneCount; i += 4) {
                HelixRequest.requestLocalScenes(deviceId, i, Math.min(i + 4 - 1, sceneCount - 1));
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            }

            // With no scenes no reply arrives and no sweep is scheduled, so completion is
            // broadcast here instead.
            if (sceneCount <= 0) {
                Intent intent = new Intent("ACTION_SCENE_LOADING_COMPLETE");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    /**
     * Same upsert as processKeyFobIds, for pinpads keyed by (device, pin_pad_index).
     */
    private static void processPinpadIds(@NonNull Context context, String deviceId, long index, @NonNull JSONObject obj) {
        ContentValues values = new ContentValues();
        int deviceId2 = obj.optInt("id");
        if (deviceId2 == 0) return;

        String hexValue = Integer.toHexString(deviceId2).toUpperCase();
        if (hexValue.length() % 2 == 1) {
            hexValue = "0" + hexValue;
        }

        values.put("_id", hexValue);
        values.put("pin_pad_type", obj.optString("deviceType"));

        ContentResolver contentResolver = context.getContentResolver();
        int updated = contentResolver.update(HelixPinpadsTable.CONTENT_URI, values,
                "device_id_fkey = ? AND pin_pad_index = ?", new String[] {deviceId, String.valueOf(index)});
        if (updated == 0) {
            values.put("pin_pad_index", index);
            values.put("device_id_fkey", deviceId);
            contentResolver.insert(HelixPinpadsTable.CONTENT_URI, values);
        }
    }

    /**
     * Same upsert as processKeyFobIds, for sirens keyed by (device, siren_index).
     */
    private static void processSirenIds(@NonNull Context context, String deviceId, long index, @NonNull JSONObject obj) {
        ContentValues values = new ContentValues();
        int deviceId2 = obj.optInt("id");
        if (deviceId2 == 0) return;

        String hexValue = Integer.toHexString(deviceId2).toUpperCase();
        if (hexValue.length() % 2 == 1) {
            hexValue = "0" + hexValue;
        }

        values.put("_id", hexValue);
        values.put("siren_type", obj.optString("deviceType"));

        ContentResolver contentResolver = context.getContentResolver();
        int updated = contentResolver.update(HelixSirensTable.CONTENT_URI, values,
                "device_id_fkey = ? AND siren_index = ?", new String[] {deviceId, String.valueOf(index)});
        if (updated == 0) {
            values.put("siren_index", index);
            values.put("device_id_fkey", deviceId);
            contentResolver.insert(HelixSirensTable.CONTENT_URI, values);
        }
    }

    /**
     * Updates the existing user row for (device, user_number); nothing is inserted, so a user
     * number without a row is ignored. Missing flags store false.
     */
    private static void processUserConfiguration(@NonNull Context context, String deviceId, long userNum, @NonNull JSONObject obj) {
        ContentValues values = new ContentValues();

        String userName = obj.optString("userName");
        // An empty userName stores null, clearing any earlier name.
        if (TextUtils.isEmpty(userName)) {
            values.putNull("username");
        } else {
            values.put("username", userName);
        }

        String displayName = obj.optString("displayName");
        if (!TextUtils.isEmpty(displayName)) {
            // Splits on single spaces: "first middle last" stores "first" and "last" and drops the
            // middle part. A one-word name sets only first_name, leaving last_name as it was.
            String[] components = displayName.split(" ");

            if (components.length >= 1) {
                values.put("first_name", components[0]);
            }
            if (components.length >= 2) {
                values.put("last_name", components[components.length - 1]);
            }
        }

        // The panel's fob number is one-based: 3 is stored as 2, and a missing number stores -1.
        values.put("fob_id_fkey", obj.optInt("userFobNumber") - 1);

        // Each named arming permission is stored in a numbered column, in this order.
        values.put("can_arm_level_1", obj.optBoolean("disarm"));
        values.put("can_arm_level_2", obj.optBoolean("stay"));
        values.put("can_arm_level_3", obj.optBoolean("night"));
        values.put("can_arm_level_4", obj.optBoolean("away"));

        values.put("can_arm_level_5", obj.optBoolean("allOff"));
        values.put("can_arm_level_6", obj.optBoolean("level6"));
        values.put("can_arm_level_7", obj.optBoolean("level7"));
        values.put("can_arm_level_8", obj.optBoolean("level8"));

        values.put("can_bypass_zones", obj.optBoolean("bypassZones"));
        values.put("can_edit_user_creds", obj.optBoolean("editUserCredentials"));

        values.put("is_dealer", obj.optBoolean("dealer"));
        values.put("is_installer", obj.optBoolean("installer"));
        values.put("is_master", obj.optBoolean("master"));
        values.put("is_system", obj.optBoolean("systemTest"));

        // Password and pin are stored encrypted, or as null when empty.
        String password = obj.optString("userPassword");
        if (TextUtils.isEmpty(password)) {
            values.putNull("password");
        } else {
            values.put("password", EncryptionManager.encrypt(password));
        }

        JSONArray pinArray = obj.optJSONArray("userPin");
        if (pinArray == null || pinArray.length() == 0) {
            values.putNull("pin");
        } else {
            try {
                // Here "null" is removed before quotes, the reverse of the duress pin; for [1,
                // null, "2"] both orders give "12".
                values.put("pin", EncryptionManager.encrypt(pinArray.join("").replace("null", "").replace("\"", "")));
            } catch (Exception e) {
                e.printStackTrace();
                values.putNull("pin");
            }
        }

        context.getContentResolver().update(HelixUsersTable.CONTENT_URI, values,
                "device_id_fkey = ? AND user_number = ?", new String[] {deviceId, String.valueOf(userNum)});
    }

    /**
     * Mirrors the keypad LEDs and its two-line display onto the device row. LED flags default to
     * false; led_trouble is taken from the "status" field.
     */
    private static void processVirtualKeypadOutput(@NonNull Context context, String deviceId, @NonNull JSONObject payload) {
        ContentValues values = new ContentValues();
        values.put("led_ready", payload.optBoolean("ready"));
        values.put("led_armed", payload.optBoolean("armed"));
        values.put("led_power", payload.optBoolean("power"));
        values.put("led_fire", payload.optBoolean("fire"));
        values.put("led_bypass", payload.optBoolean("bypass"));
        values.put("led_cancel", payload.optBoolean("cancel"));
        values.put("led_chime", payload.optBoolean("chime"));
        values.put("led_exit", payload.optBoolean("exit"));
        values.put("led_stay", payload.optBoolean("stay"));
        values.put("led_trouble", payload.optBoolean("status"));

        String display = payload.optString("display");
        if (!TextUtils.isEmpty(display)) {
            display = display.trim();
        }

        // A missing or blank display clears both lines.
        if (TextUtils.isEmpty(display)) {
            values.putNull("lcd_bottom");
            values.putNull("lcd_top");
        } else {
            // The display splits on CRLF: "READY\r\nZone 1" gives top "READY" and bottom "Zone 1";
            // a single line clears the bottom, and lines past the second are dropped.
            String[] messages = display.split("\r\n");
            if (messages.length > 0) {
                values.put("lcd_top", messages[0].trim());
                if (messages.length > 1) {
                    values.put("lcd_bottom", messages[1].trim());
                } else {
                    values.putNull("lcd_bottom");
                }
            } else {
                values.putNull("lcd_bottom");
                values.putNull("lcd_top");
            }
        }

        Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId);
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Updates status columns of existing fob rows by index; an index with no row changes nothing.
     * The two sequence flags come from panelSeqOutOfSync and sirenSeqOutOfSync.
     */
    private static void processWirelessKeyfobStatus(@NonNull Context context, String deviceId, @NonNull JSONArray values) {
        for (int i = 0, length = values.length(); i < length; ++i) {
            JSONObject valueObj = values.optJSONObject(i);
            if (valueObj == null) continue;

            int index = valueObj.optInt("index", -1);
            if (index == -1) continue;

            JSONObject status = valueObj.optJSONObject("value");
            if (status == null) continue;

            ContentValues values2 = new ContentValues();
            values2.put("ac_fail", status.optBoolean("acFail"));
            values2.put("low_batt", status.optBoolean("lowBattery"));
            values2.put("panel_seq_sync", status.optBoolean("panelSeqOutOfSync"));
            values2.put("power_up", status.optBoolean("powerUp"));
            values2.put("receiver_sup_fail", status.optBoolean("sirenReceiverSupFail"));
            values2.put("signal_level", status.optDouble("signalLevel"));
            values2.put("fob_seq_sync", status.optBoolean("sirenSeqOutOfSync"));
            values2.put("superv_fail", status.optBoolean("supFail"));
            values2.put("tamper", status.optBoolean("tamper"));

            context.getContentResolver().update(HelixKeyFobsTable.CONTENT_URI, values2,
                    "device_id_fkey = ? AND fob_index = ?",
                    new String[] {deviceId, String.valueOf(index)});
        }
    }

    /**
     * Same update as processWirelessKeyfobStatus, onto pinpad rows keyed by pin_pad_index.
     */
    private static void processWirelessPinpadStatus(@NonNull Context context, String deviceId, @NonNull JSONArray values) {
        for (int i = 0, length = values.length(); i < length; ++i) {
            JSONObject valueObj = values.optJSONObject(i);
            if (valueObj == null) continue;

            int index = valueObj.optInt("index", -1);
            if (index == -1) continue;

            JSONObject status = valueObj.optJSONObject("value");
            if (status == null) continue;

            ContentValues values2 = new ContentValues();
            values2.put("ac_fail", status.optBoolean("acFail"));
            values2.put("low_batt", status.optBoolean("lowBattery"));
            values2.put("panel_seq_sync", status.optBoolean("panelSeqOutOfSync"));
            values2.put("power_up", status.optBoolean("powerUp"));
            values2.put("receiver_sup_fail", status.optBoolean("sirenReceiverSupFail"));
            values2.put("signal_level", status.optDouble("signalLevel"));
            values2.put("pin_pad_seq_sync", status.optBoolean("sirenSeqOutOfSync"));
            values2.put("superv_fail", status.optBoolean("supFail"));
            values2.put("tamper", status.optBoolean("tamper"));

            context.getContentResolver().update(HelixPinpadsTable.CONTENT_URI, values2,
                    "device_id_fkey = ? AND pin_pad_index = ?",
                    new String[] {deviceId, String.valueOf(index)});
        }
    }

    /**
     * Same update as processWirelessKeyfobStatus, onto siren rows keyed by siren_index.
     */
    private static void processWirelessSirenStatus(@NonNull Context context, String deviceId, @NonNull JSONArray values) {
        for (int i = 0, length = values.length(); i < length; ++i) {
            JSONObject valueObj = values.optJSONObject(i);
            if (valueObj == null) continue;

            int index = valueObj.optInt("index", -1);
            if (index == -1) continue;

            JSONObject status = valueObj.optJSONObject("value");
            if (status == null) continue;

            ContentValues values2 = new ContentValues();
            values2.put("ac_fail", status.optBoolean("acFail"));
            values2.put("low_batt", status.optBoolean("lowBattery"));
            values2.put("panel_seq_sync", status.optBoolean("panelSeqOutOfSync"));
            values2.put("power_up", status.optBoolean("powerUp"));
            values2.put("receiver_sup_fail", status.optBoolean("sirenReceiverSupFail"));
            values2.put("signal_level", status.optDouble("signalLevel"));
            values2.put("siren_seq_sync", status.optBoolean("sirenSeqOutOfSync"));
            values2.put("superv_fail", status.optBoolean("supFail"));
            values2.put("tamper", status.optBoolean("tamper"));

            context.getContentResolver().update(HelixSirensTable.CONTENT_URI, values2,
                    "device_id_fkey = ? AND siren_index = ?",
                    new String[] {deviceId, String.valueOf(index)});
        }
    }

    /**
     * Upserts one zone addressed as device/zoneIndex/index under CONTENT_URI_DEVICE_ZONES.
     * Negative indexes are ignored. It is public and takes the same JSON shape as a
     * zoneConfiguration item value.
     */
    public static void processZoneConfigurations(@NonNull Context context, String deviceId, long index, @NonNull JSONObject zone) {
        if (index < 0) return;

        ContentResolver contentResolver = context.getContentResolver();
        Uri deviceZonesUri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, deviceId);

        int altId = zone.optInt("id", 0);
        if (altId == 0) { // remove that zone
            contentResolver.delete(Uri.withAppendedPath(Uri.withAppendedPath(deviceZonesUri, "zoneIndex"), String.valueOf(index)),
                    null, null);

            return;
        }

        ContentValues values = new ContentValues();

        values.put("active_level_0", zone.optBoolean("activeLevel0"));
        values.put("active_level_1", zone.optBoolean("activeLevel1"));
        values.put("active_level_2", zone.optBoolean("activeLevel2"));
        values.put("active_level_3", zone.optBoolean("activeLevel3"));
        values.put("active_level_4", zone.optBoolean("activeLevel4"));
        values.put("active_level_5", zone.optBoolean("activeLevel5"));
        values.put("active_level_6", zone.optBoolean("activeLevel6"));
        values.put("active_level_7", zone.optBoolean("activeLevel7"));
        values.put("alarm_report_delay_enabled", zone.optBoolean("alarmReportDelayEnabled"));
        values.put("alarm_type", zone.optString("alarmType"));
        values.put("auto_bypass_enabled", zone.optBoolean("autoBypassEnabled"));
        values.put("bypass_allowed", zone.optBoolean("bypassAllowed"));
        values.put("chime_close", zone.optBoolean("chimeClose"));
        values.put("chime_open", zone.optBoolean("chimeOpen"));
        values.put("cross_zoning_enabled", zone.optBoolean("crossZoningEnabled"));
        values.put("device_type", zone.optString("deviceType"));
        values.put("entry_delay_type", zone.optString("entryDelayType"));
        values.put("fire_alarm_verify", zone.optBoolean("fireAlarmVerify"));
        values.put("follower_zone", zone.optBoolean("followerZone"));
        values.put("input_index", zone.optInt("inputIndex"));
        values.put("low_battery_detect_enabled", zone.optBoolean("lowBatteryDetectionEnabled"));
        values.put("report_code", zone.optInt("reportCode"));
        values.put("restoral_report_needed", zone.optBoolean("restoralReportNeeded"));
        values.put("siren_type", zone.optString("sirenType"));
        values.put("supervision_type", zone.optString("supervisionType"));
        values.put("swinger_bypass_threshold", zone.optInt("swingerBypassThreshold"));
        values.put("tamper_alarm", zone.optBoolean("tamperAlarm"));
        values.put("tamper_detection_enabled", zone.optBoolean("tamperDetectionEnabled"));
        values.put("zone_inactive", zone.optBoolean("zoneInactive"));

        // Names are trimmed; a blank one is replaced by R.string.zone_name_default formatted with
        // the zero-based index.
        String zoneName = zone.optString("zoneName").trim();
        if (TextUtils.isEmpty(zoneName)) {
            zoneName = context.getString(R.string.zone_name_default, index);
        }
        values.put("name", zoneName);

        values.put("zone_source", zone.optInt("zoneSource"));

        Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(deviceZonesUri, "zoneIndex"), String.valueOf(index));
        int updated = contentResolver.update(uri, values, null, null);
        // On insert the panel id becomes _id and zone_index keeps the position, so later updates
        // find the row by index.
        if (updated == 0) {
            values.put("_id", altId);
            values.put("zone_index", index);
            values.put("device_id_fkey", deviceId);
            contentResolver.insert(HelixZonesTable.CONTENT_URI, values);

            Persistence.isDashboardInitialized(context, deviceId);
        }
    }

    /**
     * Updates only the option columns of an existing zone row; negative indexes are ignored and no
     * row is created.
     */
    private static void processZoneOptions(@NonNull Context context, String deviceId, long index, @NonNull JSONObject zone) {
        if (index < 0) return;

        ContentResolver contentResolver = context.getContentResolver();

        ContentValues values = new ContentValues();

        values.put("alarm_report_delay_enabled", zone.optBoolean("alarmReportDelayEnabled"));
        values.put("alarm_type", zone.optString("alarmType"));
        values.put("bypass_allowed", zone.optBoolean("bypassAllowed"));
        values.put("chime_close", zone.optBoolean("chimeClose"));
        values.put("chime_open", zone.optBoolean("chimeOpen"));
        values.put("restoral_report_needed", zone.optBoolean("restoralReportNeeded"));
        values.put("siren_type", zone.optString("sirenType"));
        values.put("supervision_type", zone.optString("supervisionType"));

        Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, deviceId), "zoneIndex"), String.valueOf(index));
        contentResolver.update(uri, values, null, null);
    }

    /**
     * Updates live status columns of the zone at this index; a zone with no row changes nothing.
     */
    private static void processZoneStatus(@NonNull Context context, String deviceId, long index, @NonNull JSONObject zone) {
        ContentValues values = new ContentValues();

        values.put("ac_fail", zone.optBoolean("acFail"));
        values.put("alarm", zone.optBoolean("alarm"));
        values.put("alarm_memory", zone.optBoolean("alarmMemory"));
        values.put("bypassed", zone.optBoolean("bypassed"));
        values.put("device_type_data", zone.optInt("deviceTypeData"));
        // optString turns a data object into its JSON text and uses "{}" when data is absent.
        values.put("device_data", zone.optString("data", "{}"));
        values.put("entry_delay", zone.optBoolean("entryDelay"));
        values.put("general_trouble", zone.optBoolean("generalTrouble"));
        values.put("high_temp", zone.optBoolean("highTemperature"));
        values.put("low_battery_trouble", zone.optBoolean("lowBatteryTrouble"));
        values.put("low_temp", zone.optBoolean("lowTemperature"));
        values.put("momentary_open", zone.optBoolean("momentaryOpen"));
        values.put("nano_low_temp", zone.optBoolean("nanoLowTemp"));
        values.put("open", zone.optBoolean("open"));
        values.put("protesting", zone.optBoolean("protesting"));
        values.put("report_code", zone.optBoolean("reportCode"));
        values.put("sensor_eol_trouble", zone.optBoolean("sensorEolTrouble"));
        values.put("sensor_malfunction_trouble", zone.optBoolean("sensorMalfunctionTrouble"));
        values.put("seq_num_out_of_sync", zone.optBoolean("seqNumOutOfSync"));
        values.put("signal_level", zone.optInt("signalLevel"));
        values.put("supervisory_received", zone.optBoolean("supervisoryRecevied"));
        values.put("supervisory_trouble", zone.optBoolean("supervisoryTrouble"));
        values.put("tamper", zone.optBoolean("tamper"));
        values.put("test_button", zone.optBoolean("testButton"));

        Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, deviceId), "zoneIndex"), String.valueOf(index));
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Picks a default name from the node's table URI, as looked up by ZWaveResponseUtil, and asks
     * the panel to rename the node; the local row is not written here. A light node 7 gets the
     * light string followed by " 7", and a node in none of the three listed tables gets the
     * unknown-device string.
     */
    private static void setDefaultZwaveNodeName(Context context, String deviceId, int nodeId) {
        ContentResolver contentResolver = context.getContentResolver();

        Uri zwaveNodeUri = ZWaveResponseUtil.getZwaveNodeUri(contentResolver, deviceId, nodeId);

        String name = context.getString(R.string.unknown_device);
        if (zwaveNodeUri.equals(ZWaveDevicesTable.CONTENT_URI_LIGHTS)) {
            name = context.getString(R.string.light);
        } else if (zwaveNodeUri.equals(ZWaveDevicesTable.CONTENT_URI_LOCKS)) {
            name = context.getString(R.string.lock);
        } else if (zwaveNodeUri.equals(ZWaveDevicesTable.CONTENT_URI_THERMOSTATS)) {
            name = context.getString(R.string.thermostat);
        }
        name += " " + nodeId;

        HelixRequest.requestZwaveRenameDevice(deviceId, nodeId, name);
    }

    HelixResponse() {}

    private static void processProtestReasons(Context context, String deviceId, JSONArray reasons) {}

    private static void processWifiCreds(Context context, String deviceId, JSONObject creds, boolean first) {}
}
