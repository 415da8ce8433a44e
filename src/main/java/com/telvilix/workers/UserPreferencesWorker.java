/*
 * Downloads the user's account preferences, stores them through Persistence and then notifies
 * local listeners by broadcast. enqueueWork schedules a uniquely named, network- and
 * battery-constrained run. doWork fetches and parses each preference entry, saves its inherited
 * flag and, for four known keys, its value, and after success schedules the next pull at least 125
 * seconds later. Every failure path, including running while the app is in the background, returns
 * retry, so WorkManager re-runs it with backoff instead of ending the polling loop.
 */
package com.telvilix.workers;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telvilix.App;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.Persistence;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPreferencesWorker extends Worker
{
    public static final String TAG = UserPreferencesWorker.class.getSimpleName();
    
    private final Context mContext;
    
    private static void enqueueWork(Context context, int delaySeconds)
    {
        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    
        // Linear backoff grows by 10 seconds per attempt, giving roughly 10, 20, then 30 seconds
        // between successive retries.
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(UserPreferencesWorker.class)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS)
                .setConstraints(constraints);
    
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, builder.build());
    }
    
    public static void enqueueWork(Context context)
    {
        enqueueWork(context, 5);
    }
    
    public UserPreferencesWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);
        mContext = context;
    }
    
    @NonNull
    @Override
    public Result doWork()
    {
        
        // Background counts as a retry, not a failure, so the chain keeps retrying until a run
        // finds the app in the foreground.
        if(!App.sInForeground.get()) {
            return Result.retry();
        }
        
        String preferencesResponse = AlulaRequest.getAccountPreferences(Persistence.getUserApiId(mContext));
        
        if (TextUtils.isEmpty(preferencesResponse))
        {
            return Result.retry();
        }
        
        try
        {
            JSONObject preferencesJSON = new JSONObject(preferencesResponse);
            // Outer data and attributes are required and throw JSONException if absent; a missing
            // inner data object is also turned into a retry.
            JSONObject data = preferencesJSON.getJSONObject("data").getJSONObject("attributes").optJSONObject("data");
            
            if(data == null) {
                return Result.retry();
            }
            
            Iterator<String> keys = data.keys();
            
            while(keys.hasNext()) {
                
                String keyName = keys.next();
                JSONObject object = data.getJSONObject(keyName);
                
                // The inherited flag is stored for every key, including keys the switch below
                // ignores.
                boolean inherited = object.getBoolean("inherited");
                
                Persistence.setInherited(keyName, inherited);
                
                // Keys other than these four are skipped. A bad value throws mid-loop, so earlier
                // keys stay saved, later keys keep their old values, and the whole run is retried.
                switch(keyName) {
                    case "validate_on_disarm":
                        final boolean validateOnDisarm = object.getBoolean("value");
                        Persistence.saveValidateOnDisarm(mContext, validateOnDisarm);
                        break;
                    case "validate_on_resume":
                        final boolean validateOnResume = object.getBoolean("value");
                        Persistence.saveValidateOnResume(mContext, validateOnResume);
                        break;
                    case "background_duration":
                        final int resumeLimit = object.getInt("value");
                        Persistence.saveBackgroundDuration(mContext, resumeLimit);
                        break;
                    case "use_celsius":
                        final boolean useCelsius = object.getBoolean("value");
                        Persistence.saveUseCelsius(mContext, useCelsius);
                        break;
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return Result.retry();
        }
        
        // Sent only after every key parsed, so listeners re-read preferences once per successful
        // pull.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ACTION_PREFERENCES_UPDATED"));
        
        reschedulePull();
        
        return Result.success();
    }
    
    private void reschedulePull()
    {
        // A 5-second wait lets doWork return before REPLACE enqueues the next run with its
        // 120-second delay.
        App.sScheduledExecutor.schedule(() -> enqueueWork(mContext, 120), 5L, TimeUnit.SECONDS);
    }
}
