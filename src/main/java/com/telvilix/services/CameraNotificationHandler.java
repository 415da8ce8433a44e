/*
 * Turns camera push payloads into system notifications for doorbell presses and motion clips. Each
 * entry point drops events older than 15 minutes, events without a device ID, events whose channel
 * is disabled and events whose device row is suspended. The video path also drops devices with no
 * stored name and non-motion events. It then builds a PendingIntent to the live player activity
 * with the camera extras. Next it loads and reshapes a thumbnail and passes it to a private
 * sender. The sender posts with the device ID as both channel and tag, then schedules
 * auto-dismissal. Doorbell and video posts use different notification IDs, so one device can show
 * both at once.
 */
package com.telvilix.services;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.EzVizLivePlayerActivity;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.ImageUtils;
import com.telvilix.util.NotificationUtils;
import com.telvilix.workers.ClipRetrievalWorker;
import com.videogo.openapi.EZGlobalSDK;

import java.util.Map;

class CameraNotificationHandler
{
    private final static String TAG = "CameraNotificationHandler";


    private CameraNotificationHandler()
    { }


    /**
     * Handles a doorbell press payload and calls the image loader synchronously on the caller's
     * thread. If the thumbnail fails, it posts without a picture, then may re-enter itself once
     * from App.sMainExecutor with a fresh live image URL. That second pass re-posts under the same
     * tag and ID.
     */
    static void handleDoorbellNotification(Context context, Map<String, String> data)
    {
        final long now = System.currentTimeMillis();
        long utcTime = now;
        final String token = data.get("callingTimeUTC");

        try
        {
            // A missing or malformed callingTimeUTC leaves utcTime at the current time, so such a
            // payload always passes the age check.
            utcTime = Long.parseLong(token);
        }
        catch (Exception err)
        {
            // Ignore
        }

        // Future timestamps are clamped to now. The age cutoff is now minus 900,000 ms. With now
        // at 1,000,000,000 the cutoff is 999,100,000, so an event stamped 999,000,000 (about 16.7
        // minutes old) is dropped.
        utcTime = Math.min(utcTime, now);

        // Notifications must be 15 minutes or newer
        if (utcTime < now - (15 * 60 * 1000))
            return;

        final String deviceId = data.get("deviceId");

        if (TextUtils.isEmpty(deviceId))
            return;

        if (!NotificationUtils.isChannelEnabled(context, deviceId))
            return;

        final String serialNumber = data.get("serialNumber");
        final String verificationCode = data.get("verificationCode");
        final String thumbnailUrl = data.get("thumb");
        final String hardwareId = data.get("hardwareId");
        final boolean suspended;
        final String cameraName;

        // If the cursor is null or has no row, the camera is treated as active with an empty name,
        // and the notification still posts.
        final Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId),
                new String[] {"name", "suspended"}, null, null, null);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                // suspended is stored as an integer, where 1 means true.
                suspended = cursor.getInt(cursor.getColumnIndex("suspended")) == 1;
                cameraName = cursor.getString(cursor.getColumnIndex("name"));
            }
            else
            {
                suspended = false;
                cameraName = "";
            }

            cursor.close();
        }
        else
        {
            suspended = false;
            cameraName = "";
        }

        if (suspended)
            return;

        final String summary = context.getString(R.string.notif_doorbell_detect, cameraName);
        final Intent intent = new Intent(context, EzVizLivePlayerActivity.class);
        intent.putExtra("extra_camera_name", cameraName);
        intent.putExtra("extra_device_id", deviceId);
        intent.putExtra("extra_camera_serial_number", serialNumber);
        intent.putExtra("extra_camera_key_code", verificationCode);
        intent.putExtra("extra_doorbell", true);
        intent.putExtra("extra_hardware_id", hardwareId);

        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(intent);

        // Request code from the device ID's hash plus FLAG_UPDATE_CURRENT gives one PendingIntent
        // per device. Doorbell and video posts build the same activity intent with the same code,
        // so the latest event's extras replace earlier ones for that device.
        final PendingIntent pendingIntent = stackBuilder.getPendingIntent(deviceId.hashCode(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Make the camera's microphone active
        CameraRequest.enableMicrophone(deviceId, true);

        Bitmap thumbnail = null;

        if (!TextUtils.isEmpty(thumbnailUrl))
        {
            // A value without :// is treated as a path and prefixed with the content host. A full
            // URL is used as given. Both are passed through mapToEnvironment.
            final String url = !thumbnailUrl.contains("://") ? "https://content.video.example/" +
                    thumbnailUrl : thumbnailUrl;

            thumbnail = ImageUtils.getImageFromUrl(context, SharedHttpClient.mapToEnvironment(url), true, false, true);
        }

        // The thumbRetried marker limits this to one retry. The task writes a fresh URL and the
        // marker into the same map before calling back, so the second pass skips this block even
        // if its image also fails.
        if (thumbnail == null && !data.containsKey("thumbRetried"))
        {
            // Obtain a new snapshot
            App.sMainExecutor.execute(() ->
            {
                try
                {
                    // Errors from the live image request are swallowed, leaving the picture-less
                    // notification in place.
                    final String result = CameraRequest.getLiveImageUrl(deviceId);

                    if (!TextUtils.isEmpty(result))
                    {
                        // Set the new URL
                        data.put("thumb", result);
                        data.put("thumbRetried", "1");

                        // Process notification again
                        handleDoorbellNotification(context, data);
                    }
                }
                catch (Exception err)
                {
                    // Ignore
                }
            });
        }

        Bitmap bitmap = thumbnail;

        // Doorbell images are zoomed and cropped, and only the top half is kept before sizing for
        // the notification.
        if (thumbnail != null)
            bitmap = ImageUtils.adjustBitmapForNotification(
                    ImageUtils.getTopHalf(ImageUtils.zoomAndCrop(thumbnail)), false);

        sendDoorbellNotification(context, deviceId, summary, utcTime, pendingIntent, bitmap);
    }

    /**
     * Handles a camera motion payload. Unlike the doorbell path, it tries up to three image
     * sources in turn within this call and never schedules a later retry.
     */
    static void handleVideoNotification(Context context, Map<String, String> data)
    {
        final long now = System.currentTimeMillis();
        long utcTime = now;
        final String token = data.get("startTime");

        try
        {
            // This value should be a Java timestamp
            utcTime = Long.parseLong(token);
        }
        catch (Exception err)
        {
            // Ignore
        }

        // A startTime parse failure behaves as in the doorbell path: the event is stamped now and
        // passes the 15-minute check.
        utcTime = Math.min(utcTime, now);

        // Notifications must be 15 minutes or newer
        if (utcTime < now - (15 * 60 * 1000))
            return;

        final String deviceId = data.get("deviceId");

        if (TextUtils.isEmpty(deviceId))
            return;

        if (!NotificationUtils.isChannelEnabled(context, deviceId))
            return;

        final ContentResolver contentResolver = context.getContentResolver();
        boolean suspended = false;
        String summary = "";

        Cursor cursor = contentResolver.query(
                Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId),
                new String[] {"name", "suspended"}, null, null, null);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                suspended = cursor.getInt(cursor.getColumnIndex("suspended")) == 1;
                summary = cursor.getString(cursor.getColumnIndex("name"));
            }

            cursor.close();
        }

        // The device name becomes the summary, so a missing row or an empty name drops the event
        // here.
        if (TextUtils.isEmpty(summary) || suspended)
            return;

        final String eventType = data.get("eventType");

        if (TextUtils.isEmpty(eventType))
            return;

        // Prefix match: any eventType beginning with motion or pir passes, and anything else, such
        // as doorbell, returns.
        if (!eventType.startsWith("motion") && !eventType.startsWith("pir"))
            return;

        final String subject = context.getString(R.string.notif_motion_detect, summary);
        String body = context.getString(R.string.notif_camera_motion_text);

        final String clipId = data.get("clipId");
        final String url = data.get("url");

        // Clip download is queued only when both a clip ID and a URL are present. Only the clip ID
        // is handed to the worker.
        if (!TextUtils.isEmpty(clipId) && !TextUtils.isEmpty(url))
            ClipRetrievalWorker.enqueueWork(context, clipId);

        final String serialNumber = data.get("serialNumber");
        final String verificationCode = data.get("verificationCode");
        final String hardwareId = data.get("hardwareId");
        final String thumbnailUrl = data.get("thumb");
        // Derived from the hardware ID, this sets the activity's doorbell extra, the last
        // image-loader flag, the live capture mode and whether the image is zoomed.
        final boolean isDoorbell = CameraUtils.isDoorbell(hardwareId);

        final Intent intent = new Intent(context, EzVizLivePlayerActivity.class);
        intent.putExtra("extra_camera_name", summary);
        intent.putExtra("extra_device_id", deviceId);
        intent.putExtra("extra_camera_serial_number", serialNumber);
        intent.putExtra("extra_camera_key_code", verificationCode);
        intent.putExtra("extra_doorbell", isDoorbell);
        intent.putExtra("extra_hardware_id", hardwareId);

        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(intent);

        final PendingIntent pendingIntent = stackBuilder.getPendingIntent(deviceId.hashCode(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap thumbnail = null;

        if (!TextUtils.isEmpty(thumbnailUrl))
        {
            final String url2 = !thumbnailUrl.contains("://") ? "https://content.video.example/" +
                    thumbnailUrl : thumbnailUrl;

            thumbnail = ImageUtils.getImageFromUrl(context, SharedHttpClient.mapToEnvironment(url2), true, false, isDoorbell);
        }

        // First fallback: a live capture through CameraRequest. Any exception leaves thumbnail
        // null for the next source.
        if (thumbnail == null)
        {
            try
            {
                thumbnail = CameraRequest.getLiveCapture(context, deviceId, isDoorbell);
            }
            catch (Exception err)
            {
                // Ignore
            }
        }

        // Last fallback: a capture URL from the camera SDK by serial number. If this also fails,
        // the notification posts without an image.
        if (thumbnail == null)
        {
            try
            {
                final String captureUrl = EZGlobalSDK.getInstance().captureCamera(
                        serialNumber, 1);
                thumbnail = ImageUtils.getImageFromUrl(context, captureUrl);
            }
            catch (Exception err)
            {
                // Ignore
            }
        }

        // Unlike the doorbell path, the full frame is kept with no top-half crop, and
        // adjustBitmapForNotification receives true.
        if (thumbnail != null)
        {
            // Only zoom in on images that are definitely from a doorbell
            if (isDoorbell)
                thumbnail = ImageUtils.zoomAndCrop(thumbnail);

            thumbnail = ImageUtils.adjustBitmapForNotification(thumbnail, true);
        }

        sendVideoNotification(context, deviceId, subject, body, utcTime, pendingIntent, thumbnail);

        // Only the video path calls maybeShowSummaryNotice; the doorbell path never does.
        NotificationUtils.maybeShowSummaryNotice(context, subject);
    }

    /**
     * Posts at maximum priority with default sound, vibration and lights, and outside the app-name
     * group.
     */
    private static void sendDoorbellNotification(Context context, String deviceId, String summary,
            long utcTime, PendingIntent pendingIntent, Bitmap image)
    {
        final String contentText = context.getString(R.string.notif_doorbell_text);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, deviceId)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(summary)
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setWhen(utcTime)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        // bigLargeIcon(null) hides the large icon while expanded, so the picture is not shown
        // twice.
        if (image != null)
        {
            builder = builder.setLargeIcon(image)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigLargeIcon((Bitmap) null)
                            .bigPicture(image));
        }

        builder.setCategory(NotificationCompat.CATEGORY_EVENT);
        // A second doorbell for the same device replaces the first. The video ID differs, so the
        // two do not replace each other.
        NotificationManagerCompat.from(context).notify(deviceId,
                R.string.notif_channel_group_id_doorbell, builder.build());

        NotificationUtils.scheduleAutoDismiss(context, deviceId,
                R.string.notif_channel_group_id_doorbell);
    }

    /**
     * Unlike doorbell posts, these join the app-name group and keep default priority.
     */
    private static void sendVideoNotification(Context context, String deviceId, String title,
            String body, long utcTime, PendingIntent pendingIntent, Bitmap image)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, deviceId)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setWhen(utcTime)
                .setGroup(context.getString(R.string.app_name))
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        if (image != null)
        {
            builder = builder.setLargeIcon(image)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigLargeIcon((Bitmap) null)
                            .bigPicture(image));
        }

        builder.setCategory(NotificationCompat.CATEGORY_EVENT);
        NotificationManagerCompat.from(context).notify(deviceId,
                R.string.notif_channel_group_id_video, builder.build());

        NotificationUtils.scheduleAutoDismiss(context, deviceId,
                R.string.notif_channel_group_id_video);
    }
}
