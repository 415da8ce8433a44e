/*
 * Gets the messaging token from Firebase and saves it locally. While the session can be refreshed,
 * it also registers the token with the server along with feature flags. doWork only starts the
 * token request and returns success at once. Saving and registering happen later in the success
 * listener.
 */
package com.telvilix.workers;

import android.content.Context;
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

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telvilix.App;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.Features;
import com.telvilix.util.Persistence;

import java.util.concurrent.TimeUnit;

public class FcmRegistrationWorker extends Worker
{
    /**
     * Used only as the unique work name, so at most one registration is pending.
     */
    private static final String TAG = FcmRegistrationWorker.class.getSimpleName();
    private final Context mContext;

    public static void enqueueWork(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FcmRegistrationWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .build();

        WorkManager wm = WorkManager.getInstance(context.getApplicationContext());
        // Calling again replaces a pending registration instead of queueing a second one.
        wm.enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request);
    }

    public FcmRegistrationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.mContext = context;
    }


    @NonNull
    @Override
    public Result doWork() {
        Task<String> task = FirebaseMessaging.getInstance().getToken();
        task.addOnSuccessListener(token -> {
            // An empty token is neither saved nor sent.
            if(TextUtils.isEmpty(token)){
                return;
            }

            // The token is saved before the session check, so it is stored even when registration
            // is skipped.
            Persistence.saveFcmToken(mContext, token);

            if(!SharedHttpClient.getInstance().getToken().isRefreshable()){
                return;
            }

            // Registration runs on App.sMainExecutor rather than inside the listener. Both alarm
            // arguments receive the showCameras value.
            App.sMainExecutor.execute(() -> {
                boolean showAlarms = Features.getInstance().showCameras();
                AlulaRequest.registerFcmToken(token, Features.getInstance().isAnySystemInteractive(), showAlarms, showAlarms);
            });
        });
        return Result.success();
    }
}
