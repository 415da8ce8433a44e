/*
 * Runs a delayed shutdown: enqueueWork schedules a uniquely named run with REPLACE, so each new
 * call restarts the ten-minute countdown, and doWork then shuts down the shared web socket and
 * calls App.finishExViz.
 */
package com.telvilix.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telvilix.App;
import com.telvilix.network.remote.SharedWebSocket;

import java.util.concurrent.TimeUnit;

public class TerminationWorker extends Worker
{
    public static String TAG = TerminationWorker.class.getSimpleName();
    
    public static void enqueueWork(Context context)
    {
        Context appCtx = context.getApplicationContext();
    
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(TerminationWorker.class)
                .setInitialDelay(10, TimeUnit.MINUTES);
    
        WorkManager.getInstance(appCtx).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, builder.build());
    }
    
    public TerminationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);
    }
    
    @NonNull
    @Override
    public Result doWork()
    {
        // No network or battery constraints are set, so only the delay gates this run; the socket
        // is shut down before App.finishExViz.
        SharedWebSocket.getInstance().shutdown();
        App.finishExViz();
    
        return Result.success();
    }
}
