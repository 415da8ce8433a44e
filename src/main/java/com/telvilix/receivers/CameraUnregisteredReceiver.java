/*
 * Marks a camera device as suspended when a broadcast reports that it was unregistered, and
 * deletes the notification channel named by its device ID. The broadcast must carry an action and
 * a device ID. Broadcasts whose packageName extra equals this app's own package are ignored.
 */
package com.telvilix.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.content.DevicesTable;
import com.telvilix.util.NotificationUtils;

public class CameraUnregisteredReceiver extends BroadcastReceiver
{
    public final static String ACTION_CAMERA_UNREGISTERED = "android.alula.net.action.CAMERA_UNREGISTERED";
    public final static String EXTRA_DEVICE_ID = "deviceId";
    public final static String EXTRA_PACKAGE_NAME = "packageName";
    private final static String TAG = "CameraUnregisteredReceiver";


    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        final String deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
        final String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);

        if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(deviceId))
            if (!context.getPackageName().equals(packageName))
            {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("suspended", true);

                context.getContentResolver().update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId),
                        contentValues, null, null);
                // The camera notification handlers check both this channel and the suspended flag
                // before posting.
                NotificationUtils.deleteChannel(context, deviceId);
            }
    }
}
