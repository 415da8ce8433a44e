/*
 * Fetches the details of one video clip and stores them as a row once the server reports both its
 * url and its thumbnail. Each clip is its own unique work, named by the clip id. It starts after
 * 150 seconds and is retried with linear backoff while the clip is incomplete or the fetch fails.
 * A run that starts while the app is in the background fails and is not retried.
 */
package com.telvilix.workers;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telvilix.App;
import com.telvilix.content.VideoClipsTable;
import com.telvilix.network.remote.commands.CameraRequest;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ClipRetrievalWorker extends Worker
{
    public static final String TAG = ClipRetrievalWorker.class.getSimpleName();
    private final Context mContext;
    private final WorkerParameters mParams;

    public static void enqueueWork(Context context, String clipId) {
        if(TextUtils.isEmpty(clipId)){
            return;
        }

        Data data = new Data.Builder()
                .putString("clipId", clipId)
                .build();

        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ClipRetrievalWorker.class)
                .setInputData(data)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .setInitialDelay(150, TimeUnit.SECONDS)
                .build();

        WorkManager wm = WorkManager.getInstance(context.getApplicationContext());
        // The bare clip id is the unique name, so enqueueing the same clip again replaces the
        // pending request and restarts its 150-second delay.
        wm.enqueueUniqueWork(clipId, ExistingWorkPolicy.REPLACE, request);
    }

    public ClipRetrievalWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.mContext = context;
        this.mParams = params;
    }

    @NonNull
    @Override
    public Result doWork() {
        if(!App.sInForeground.get()){
            return Result.failure();
        }

        Data input = mParams.getInputData();

        String clipId = input.getString("clipId");
        String data = CameraRequest.getVideoClip(clipId);
        // An empty or null response goes to the else branch below and is retried.
        if(!TextUtils.isEmpty(data)){
            try{
                JSONObject jsonObj = new JSONObject(data);
                // A missing "data" object leaves clip null, and the exception from the next call
                // is caught below and retried.
                JSONObject clip = jsonObj.optJSONObject("data");

                String url = clip.optString("url");
                // optString returns "" for an absent key. So a url that is absent, empty or starts
                // with "undefined" means the clip is not ready yet, and the run is retried.
                if(TextUtils.isEmpty(url) || url.startsWith("undefined")){
                    return Result.retry();
                }

                String thumb = clip.optString("thumb");
                if(TextUtils.isEmpty(thumb)){
                    return Result.retry();
                }

                JSONObject device = clip.optJSONObject("device");
                JSONObject event = clip.optJSONObject("event");

                ContentValues values = new ContentValues();

                // An absent device or event object stores null in its column instead of failing.
                values.put("device_id_fkey", device != null ? device.optString("id") : null);
                values.put("_id", clipId);
                values.put("start_time", clip.optLong("startTime"));
                values.put("end_time", clip.optLong("endTime"));
                values.put("event_type", event != null ? event.optString("type") : null);
                // The length is rounded to a whole number, for example 12.6 becomes 13. A missing
                // length reads as NaN and rounds to 0.
                values.put("length", Math.round(clip.optDouble("length")));
                values.put("size", clip.optLong("size"));
                values.put("url", url);
                values.put("gif", clip.optString("gif"));
                values.put("thumb", thumb);
                values.put("mediumUrl", clip.optString("mediumUrl"));
                values.put("resolution", clip.optString("resolution"));

                // The clip id becomes the row's _id.
                mContext.getContentResolver().insert(VideoClipsTable.CONTENT_URI, values);
            }catch (Exception e){
                e.printStackTrace();
                return Result.retry();
            }
        } else {
            return Result.retry();
        }

        return Result.success();
    }
}
