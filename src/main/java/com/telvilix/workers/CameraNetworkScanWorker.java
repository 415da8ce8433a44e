/*
 * Runs one 20-second Bonjour discovery on the local subnet with OneStepWifiConfigurationManager.
 * The scan is queued only when App.isOnLAN is true. A new request replaces any pending or running
 * scan.
 */
package com.telvilix.workers;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.hikvision.wifi.configuration.BaseUtil;
import com.hikvision.wifi.configuration.OneStepWifiConfigurationManager;
import com.telvilix.App;

public class CameraNetworkScanWorker extends Worker
{
    public static final String TAG = CameraNetworkScanWorker.class.getSimpleName();
    private final Context mContext;

    public static void enqueueWork(Context context) {
        // doWork does not repeat this LAN check, so a scan is only ever queued here.
        if(!App.isOnLAN(context)){
            return;
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(CameraNetworkScanWorker.class)
                .setConstraints(constraints);
        OneTimeWorkRequest request = builder.build();

        WorkManager wm = WorkManager.getInstance(context.getApplicationContext());
        wm.enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request);
    }

    public CameraNetworkScanWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.mContext = context;
    }


    @NonNull
    @Override
    public Result doWork() {
        String subnet = BaseUtil.getMaskIpAddress(mContext);
        // The subnet from BaseUtil.getMaskIpAddress tells the manager where to look.
        OneStepWifiConfigurationManager manager = new OneStepWifiConfigurationManager(mContext, subnet);
        manager.startBonjour(null);
        // doWork runs off the main thread, so blocking for 20000 ms keeps discovery open for 20
        // seconds before stopBonjour. SystemClock.sleep does not throw on interrupt, so the stop
        // call is always reached.
        SystemClock.sleep(20000);
        manager.stopBonjour();

        return Result.success();
    }
}
