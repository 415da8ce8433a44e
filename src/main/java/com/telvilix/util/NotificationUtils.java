package com.telvilix.util;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.telvilix.R;
import com.telvilix.activities.MainActivity;
import com.telvilix.workers.NotificationDismissWorker;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification channels and the group summary.
 *
 * Every device has a channel of its own, whose id is the device id, inside one of three groups:
 * security, video and doorbell (the group ids are the FCM categories). The summary channel holds
 * the group summary, which bundles the notifications posted with the app name as their group key.
 * Channels and groups exist from Android O on; before that the channel calls do nothing.
 */
public final class NotificationUtils {

    private NotificationUtils() {
    }

    /**
     * Creates the channel, or renames it when it already exists; Android keeps the importance and
     * other settings the user chose. Its group is created first if it is missing.
     *
     * @param groupId null for a channel outside the groups, such as the summary channel
     */
    public static void createChannel(Context context, String groupId, String channelId, String name,
            int importance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || TextUtils.isEmpty(channelId)) {
            return;
        }

        NotificationManager manager = getManager(context);
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        if (!TextUtils.isEmpty(groupId)) {
            // A channel naming a group that does not exist is refused by the system.
            if (!hasGroup(manager, groupId)) {
                createGroups(context);
            }
            channel.setGroup(groupId);
        }
        manager.createNotificationChannel(channel);
    }

    /**
     * Creates the security, video and doorbell groups. Creating an existing group only renames it.
     */
    public static void createGroups(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        List<NotificationChannelGroup> groups = new ArrayList<>();
        groups.add(new NotificationChannelGroup(context.getString(R.string.notif_channel_group_id_security),
                context.getString(R.string.notif_channel_group_name_security)));
        groups.add(new NotificationChannelGroup(context.getString(R.string.notif_channel_group_id_video),
                context.getString(R.string.notif_channel_group_name_video)));
        groups.add(new NotificationChannelGroup(context.getString(R.string.notif_channel_group_id_doorbell),
                context.getString(R.string.notif_channel_group_name_doorbell)));
        getManager(context).createNotificationChannelGroups(groups);
    }

    public static void deleteChannel(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || TextUtils.isEmpty(channelId)) {
            return;
        }
        getManager(context).deleteNotificationChannel(channelId);
    }

    /**
     * Deletes every channel of the app, the summary channel included. The groups stay.
     */
    public static void deleteChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = getManager(context);
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            // The system's fallback channel cannot be deleted.
            if (!NotificationChannel.DEFAULT_CHANNEL_ID.equals(channel.getId())) {
                manager.deleteNotificationChannel(channel.getId());
            }
        }
    }

    /**
     * Deletes every channel and then every group, as when another account signs in.
     */
    public static void deleteChannelsAndGroups(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        deleteChannels(context);
        NotificationManager manager = getManager(context);
        for (NotificationChannelGroup group : manager.getNotificationChannelGroups()) {
            manager.deleteNotificationChannelGroup(group.getId());
        }
    }

    /**
     * Counts the app's notifications that are bundled under the app name, leaving out the
     * summary itself.
     */
    private static int getGroupedCount(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 0;
        }

        String groupKey = context.getString(R.string.app_name);
        int count = 0;
        for (StatusBarNotification sbn : getManager(context).getActiveNotifications()) {
            if (sbn.getId() == R.string.notif_channel_id_summary) {
                continue;
            }
            if (groupKey.equals(sbn.getNotification().getGroup())) {
                count++;
            }
        }
        return count;
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static boolean hasGroup(NotificationManager manager, String groupId) {
        for (NotificationChannelGroup group : manager.getNotificationChannelGroups()) {
            if (groupId.equals(group.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A channel counts as enabled when notifications are allowed for the app, the channel exists
     * and the user has not turned it or its group off. A missing channel counts as off, since
     * nothing posted to it would be shown.
     */
    public static boolean isChannelEnabled(Context context, String channelId) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        if (TextUtils.isEmpty(channelId)) {
            return false;
        }

        NotificationManager manager = getManager(context);
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !TextUtils.isEmpty(channel.getGroup())) {
            NotificationChannelGroup group = manager.getNotificationChannelGroup(channel.getGroup());
            return group == null || !group.isBlocked();
        }
        return true;
    }

    /**
     * Removes the summary once at most one bundled notification is left, since a summary over a
     * single notification only repeats it.
     */
    public static void maybeDismissSummaryNotice(Context context) {
        if (getGroupedCount(context) <= 1) {
            NotificationManagerCompat.from(context).cancel(R.string.notif_channel_id_summary);
        }
    }

    /**
     * Posts or updates the summary over the notifications bundled under the app name, once there
     * are two or more of them. The title of the newest notification becomes its text. Bundles
     * exist from Android N on, so nothing is posted before that.
     */
    public static void maybeShowSummaryNotice(Context context, String title) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        int count = getGroupedCount(context);
        if (count < 2) {
            return;
        }

        String channelId = context.getString(R.string.notif_channel_id_summary);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getManager(context).getNotificationChannel(channelId) == null) {
            createChannel(context, null, channelId, context.getString(R.string.notif_channel_name_summary),
                    NotificationManager.IMPORTANCE_DEFAULT);
        }

        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String appName = context.getString(R.string.app_name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(appName)
                .setContentText(title)
                .setNumber(count)
                .setGroup(appName)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManagerCompat.from(context).notify(R.string.notif_channel_id_summary, builder.build());
    }

    /**
     * Cancels the notification with this tag and id after NotificationDismissWorker's delay.
     */
    public static void scheduleAutoDismiss(Context context, String tag, int id) {
        NotificationDismissWorker.enqueueWork(context, tag, id);
    }
}
