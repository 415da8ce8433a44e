/*
 * Moves one camera to the "alula" account in the background. On success it updates the camera's
 * local rows and loads today's clips. Each request carries the device id and an attempt number. A
 * failed swap re-enqueues the same camera with the next number, up to three attempts in total.
 * doWork always reports success, so further tries come only from that re-enqueueing, never from
 * WorkManager retries.
 */
package com.telvilix.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.network.remote.handlers.CameraResponse;

import java.util.Calendar;
import java.util.Date;

public class CameraMigrationWorker extends Worker
{
    public static final String TAG = CameraMigrationWorker.class.getSimpleName();

    private final Context mContext;
    private final WorkerParameters mParams;

    /**
     * Callers always start at attempt 1; only the worker itself enqueues later attempts.
     */
    public static void enqueueWork(Context context, String deviceId) {
        enqueueWork(context, deviceId, 1);
    }

    private static void enqueueWork(Context context, String deviceId, int attempt) {
        if(TextUtils.isEmpty(deviceId)){
            return;
        }

        Data data = new Data.Builder()
                .putString("deviceId", deviceId)
                .putInt("attempt", attempt)
                .build();

        // Only a network is required and no delay is set, so a new attempt can start as soon as it
        // is enqueued.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CameraMigrationWorker.class)
                .setInputData(data)
                .setConstraints(constraints)
                .build();

        WorkManager wm = WorkManager.getInstance(context.getApplicationContext());
        // One migration per camera: the device id names the work, so the next attempt replaces this one.
        wm.enqueueUniqueWork(TAG + deviceId, ExistingWorkPolicy.REPLACE, request);
    }

    public CameraMigrationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        this.mContext = context;
        this.mParams = params;
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = mParams.getInputData();
        String deviceId = input.getString("deviceId");
        if(TextUtils.isEmpty(deviceId)){
            // A missing id ends the work as a success, so WorkManager does not run it again.
            return Result.success();
        }
        int attempt = input.getInt("attempt", 1);

        boolean success = CameraRequest.swapAccounts(deviceId, "alula");
        if(success) {
            ContentValues values = new ContentValues();
            values.put("accountId", "alula");
            values.put("online", true);
            ContentResolver cr = mContext.getContentResolver();
            // The camera row and the device row are both addressed by appending the device id to
            // their table URIs. The device also loses its suspended mark.
            cr.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, deviceId), values, null, null);

            values.clear();
            values.put("suspended", false);
            values.put("online", true);
            cr.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId), values, null, null);

            Calendar now = Calendar.getInstance();
            // Rounds the current local time down to midnight, for example 15:42:10.500 becomes
            // 00:00:00.000 of the same day. Clips are then requested from there with no end bound.
            now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            now.set(Calendar.MILLISECOND, 0);
            Date start = new Date(now.getTimeInMillis());
            Date end = null;

            CameraResponse.handleClips(cr, CameraRequest.getVideoClips(deviceId, start, end));
        } else {
            // Attempts 1 and 2 each schedule one more, so attempt 3 is the last. After its failure
            // the work simply ends.
            if(attempt < 3) {
                enqueueWork(mContext, deviceId, attempt + 1);
            }
        }

        return Result.success();
    }
}
