package com.telvilix.network.remote.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.R;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.VideoClipsTable;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.NotificationUtils;
import com.telvilix.workers.CameraMigrationWorker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static handlers for video-service responses: camera information into the cameras table and
 * clip lists into video_clips. Both may make further blocking requests, so they belong off the
 * main thread.
 */
public class CameraResponse {
    private static final String TAG = "CameraResponse";

    /**
     * Camera JSON attribute and the cameras column it fills. Booleans are stored as 0/1 by
     * ContentValues, arrays as their JSON text.
     */
    private static final String[][] CAMERA_COLUMNS = {
            {"accountId", "accountId"},
            {"alarmSoundMode", "alarm_sound_mode"},
            {"autoUpdate", "auto_update"},
            {"brand", "brand"},
            {"channelNumber", "channel_number"},
            {"chimeDuration", "chime_duration"},
            {"chimeMode", "chime_mode"},
            {"detectArea", "detect_area"},
            {"detectEnabled", "detect_enabled"},
            {"detectSensitivity", "detect_sensitivity"},
            {"encrypted", "encrypted"},
            {"firmwareVersion", "firmware_version"},
            {"hardwareId", "hardware_id"},
            {"ipAddress", "ip_address"},
            {"irLight", "ir_light"},
            {"keyCode", "key_code"},
            {"manufacturer", "manuf"},
            {"microphone", "microphone"},
            {"model", "model"},
            {"name", "name"},
            {"online", "online"},
            {"pirRange", "pir_range"},
            {"recordMode", "record_mode"},
            {"sdcardStatus", "sdcard_status"},
            {"serialNumber", "serial_number"},
            {"sleepMode", "sleep_mode"},
            {"statusLight", "status_light"},
            {"supportsListen", "supports_listen"},
            {"supportsMirror", "supports_mirror"},
            {"supportsPtz", "supports_ptz"},
            {"supportsUpgrade", "supports_upgrade"},
            {"supportsZoom", "supports_zoom"},
            {"talkCapability", "talk_capability"},
            {"timeFormat", "time_format"},
            {"timezoneDst", "timezone_dst"},
            {"timezoneId", "timezone_id"},
            {"timezoneOffset", "timezone_offset"},
            {"updateAvailable", "update_available"},
            {"videoCapability", "video_capability"},
            {"videoLevel", "video_level"}
    };

    /**
     * Stores a camera resource ({data: {id, attributes}}) in the device's camera row, creating
     * the row when missing, and copies the online flag to the devices row. Attributes the
     * response lacks keep their stored values. Returns false for empty or unparsable data.
     */
    public static boolean handleCamera(Context context, String deviceId, String data) {
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(deviceId)) {
            return false;
        }
        try {
            JSONObject dataObj = new JSONObject(data).optJSONObject("data");
            if (dataObj == null) {
                return false;
            }
            JSONObject attributes = dataObj.optJSONObject("attributes");
            if (attributes == null) {
                return false;
            }

            ContentValues values = new ContentValues();
            for (String[] column : CAMERA_COLUMNS) {
                if (!attributes.has(column[0]) || attributes.isNull(column[0])) {
                    continue;
                }
                Object value = attributes.get(column[0]);
                if (value instanceof Boolean) {
                    values.put(column[1], (Boolean) value);
                } else if (value instanceof Integer || value instanceof Long) {
                    values.put(column[1], ((Number) value).longValue());
                } else if (value instanceof Number) {
                    values.put(column[1], ((Number) value).doubleValue());
                } else {
                    // Strings as they are, arrays and objects as JSON text.
                    values.put(column[1], value.toString());
                }
            }

            ContentResolver cr = context.getContentResolver();
            Uri cameraUri = Uri.withAppendedPath(CamerasTable.CONTENT_URI, deviceId);
            int updated = cr.update(cameraUri, values, null, null);
            if (updated == 0) {
                values.put("device_id_fkey", deviceId);
                cr.insert(CamerasTable.CONTENT_URI, values);
            }

            // The sync deletes every channel; the camera's own is made again in its group, as when
            // the camera was named.
            final boolean doorbell = CameraUtils.isDoorbell(attributes.optString("hardwareId"));
            NotificationUtils.createChannel(context, context.getString(doorbell ? R.string.notif_channel_group_id_doorbell
                    : R.string.notif_channel_group_id_video), deviceId, attributes.optString("name"), doorbell ? 5 : 3);

            // A camera still held by another video account is moved to this app's account.
            if (!attributes.isNull("accountId") && !"alula".equals(attributes.optString("accountId"))) {
                CameraMigrationWorker.enqueueWork(context, deviceId);
            }

            if (attributes.has("online")) {
                ContentValues deviceValues = new ContentValues();
                deviceValues.put("online", attributes.optBoolean("online"));
                cr.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId), deviceValues, null, null);
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stores a page of clips ({data: [clip], links: {next}}) in video_clips and then fetches and
     * stores the following pages on the calling thread. Clips with no URL, or one that starts
     * with "undefined", are skipped; the length is rounded to whole seconds. Each page is inserted
     * as one batch, so list observers see the clips page by page.
     */
    public static void handleClips(ContentResolver cr, String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(data);
            JSONArray results = json.optJSONArray("data");
            List<ContentValues> rows = new ArrayList<>();

            for (int i = 0; results != null && i < results.length(); ++i) {
                JSONObject object = results.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                String url = object.optString("url");
                if (TextUtils.isEmpty(url) || url.startsWith("undefined")) {
                    continue;
                }
                JSONObject device = object.optJSONObject("device");
                JSONObject event = object.optJSONObject("event");

                ContentValues values = new ContentValues();
                values.put("device_id_fkey", device == null ? null : device.optString("id"));
                values.put("_id", object.optString("id"));
                values.put("start_time", object.optLong("startTime"));
                values.put("end_time", object.optLong("endTime"));
                values.put("event_type", event == null ? null : event.optString("type"));
                values.put("length", Math.round(object.optDouble("length", 0)));
                values.put("size", object.optLong("size"));
                values.put("url", url);
                values.put("gif", object.optString("gif"));
                values.put("thumb", object.optString("thumb"));
                values.put("mediumUrl", object.optString("mediumUrl"));
                values.put("resolution", object.optString("resolution"));
                rows.add(values);
            }

            if (!rows.isEmpty()) {
                cr.bulkInsert(VideoClipsTable.CONTENT_URI, rows.toArray(new ContentValues[0]));
            }

            JSONObject links = json.optJSONObject("links");
            if (links != null) {
                String nextLink = links.optString("next");
                if (!TextUtils.isEmpty(nextLink) && !nextLink.equalsIgnoreCase("null")) {
                    handleClips(cr, AlulaRequest.handleNextLink(SharedHttpClient.VIDEO_HOST + nextLink));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private CameraResponse() {
    }
}
