/*
 * Cancels a posted notification, identified by its tag and id, twenty minutes after scheduling.
 * Scheduling again with the same tag replaces the pending request. Only the latest id for that tag
 * is then cancelled, and its countdown restarts.
 */
package com.telvilix.workers;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class NotificationDismissWorker extends Worker
{
    public static final String TAG = NotificationDismissWorker.class.getSimpleName();
    private final Context mContext;
    private final WorkerParameters mParams;

    public NotificationDismissWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.mContext = context;
        this.mParams = params;
    }

    public static void enqueueWork(Context context, String tag, int id) {
        // -1 marks an absent id; it is also the default that doWork reads back.
        if(TextUtils.isEmpty(tag) || id == -1){
            return;
        }

        Data data = new Data.Builder()
                .putString("tag", tag)
                .putInt("id", id)
                .build();

        // With no constraints, this runs after 20 minutes whatever the network or battery state.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotificationDismissWorker.class)
                .setInputData(data)
                .setInitialDelay(20, TimeUnit.MINUTES)
                .build();

        WorkManager wm = WorkManager.getInstance(context.getApplicationContext());
        wm.enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, request);
    }


    @NonNull
    @Override
    public Result doWork() {
        Data input = mParams.getInputData();
        String tag = input.getString("tag");
        int id = input.getInt("id", -1);
        // cancel does nothing if the notification is no longer shown.
        NotificationManagerCompat.from(mContext).cancel(tag, id);

        return Result.success();
    }
}
