/*
 * Polls the online state of cameras while the app is in the foreground. Each run walks the
 * non-suspended devices with program_id 4096 and reads each one's camera serial number. It asks
 * EZGlobalSDK for that camera's device info and writes whether it is online. After the pass it
 * notifies observers and schedules the next run. The worker therefore chains itself until the app
 * leaves the foreground or cameras are no longer shown.
 */
package com.telvilix.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telvilix.App;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.util.Features;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.util.concurrent.TimeUnit;

public class CameraStatusWorker extends Worker
{
    public static final String TAG = CameraStatusWorker.class.getSimpleName();
    private final Context mContext;

    public static void enqueueWork(Context context) {
        if(!Features.getInstance().showCameras()){
            return;
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Each pass starts at least 185 seconds after the previous one ends: 5 seconds in
        // reschedulePull plus this 180-second delay.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CameraStatusWorker.class)
                .setInitialDelay(180, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .build();

        WorkManager wm = WorkManager.getInstance(context.getApplicationContext());
        // REPLACE keeps a single pending poll, so a new enqueue restarts the wait instead of
        // starting a second chain.
        wm.enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request);
    }

    public CameraStatusWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.mContext = context;
    }


    @NonNull
    @Override
    public Result doWork() {
        // Failing here also skips reschedulePull, which is what ends the polling chain.
        if(!App.sInForeground.get()){
            return Result.failure();
        }

        // The SDK is initialised before any getDeviceInfo call below.
        App.initEzViz();

        ContentResolver cr = mContext.getContentResolver();

        Cursor devicesCursor = cr.query(DevicesTable.CONTENT_URI,
                new String[] { "device_id", },
                "suspended = 0 AND program_id = 4096",
                null,
                null);
        if(null != devicesCursor) {
            // The do-while is the body of this if, so an empty result skips the loop entirely.
            if(devicesCursor.moveToFirst())
            do {
                String id = devicesCursor.getString(devicesCursor.getColumnIndex("device_id"));
                if(!TextUtils.isEmpty(id)){
                    Cursor cameraCursor = cr.query(Uri.withAppendedPath(CamerasTable.CONTENT_URI, id),
                            new String[] { "serial_number", },
                            null,
                            null,
                            null);
                    if(null != cameraCursor){
                        if(cameraCursor.moveToFirst()){
                            String serialNumber = cameraCursor.getString(cameraCursor.getColumnIndex("serial_number"));
                            if(!TextUtils.isEmpty(serialNumber)){
                                try {
                                    EZDeviceInfo deviceInfo = EZGlobalSDK.getInstance().getDeviceInfo(serialNumber);
                                    ContentValues values = new ContentValues();
                                    // Null info, or any status other than 1, counts as offline.
                                    boolean online = (null != deviceInfo) && (deviceInfo.getStatus() == 1);
                                    values.put("online", online);
                                    cr.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, serialNumber), values, null, null);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                        cameraCursor.close();
                    }
                }
            } while(devicesCursor.moveToNext());
            devicesCursor.close();
        }

        // A single notification after the loop lets observers of the cameras table refresh once
        // per pass.
        cr.notifyChange(CamerasTable.CONTENT_URI, null);

        reschedulePull();

        return Result.success();
    }


    private void reschedulePull()
    {
        // enqueueWork runs on App.sScheduledExecutor after 5 seconds and rechecks showCameras, so
        // turning cameras off stops the chain.
        App.sScheduledExecutor.schedule(() -> enqueueWork(mContext), 5, TimeUnit.SECONDS);
    }
}
