/*
 * Keeps the local notifications table in step with the server's zone and lock notifications while
 * the app is in the foreground. enqueueWork schedules one uniquely named run under network and
 * battery constraints. doWork deletes every row whose event_type is not camera, device or
 * security, asks AlulaRequest for a refresh, and passes the zone and lock responses to
 * handleNotifications, which turns them into inserts. Each run that finds the app in the
 * foreground schedules the next one at least 125 seconds later, so the worker forms a
 * self-renewing polling loop.
 */
package com.telvilix.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.SystemClock;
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
import com.telvilix.content.NotificationsTable;
import com.telvilix.enums.EventType;
import com.telvilix.enums.helix.PushNoticeType;
import com.telvilix.network.remote.commands.AlulaRequest;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationRetrievalWorker extends Worker
{
    public static final String TAG = NotificationRetrievalWorker.class.getSimpleName();
    
    private final Context mContext;

    /**
     * With ExistingWorkPolicy.REPLACE under the shared TAG, at most one pending run exists, and a
     * new call cancels the queued request and restarts its delay.
     */
    private static void enqueueWork(Context context, int delaySeconds)
    {
        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(NotificationRetrievalWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS);
        
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, builder.build());
    }
    
    /**
     * First run after 5 seconds, as opposed to the 120 seconds used when the worker reschedules
     * itself.
     */
    public static void enqueueWork(Context context)
    {
        enqueueWork(context, 5);
    }

    public NotificationRetrievalWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);
        mContext = context;
    }

    @NonNull
    @Override
    public Result doWork()
    {
        
        // Returning failure here also skips reschedulePull, so polling stops until some caller
        // invokes enqueueWork again.
        if(!App.sInForeground.get()) {
            return Result.failure();
        }
        
        // The deletion below keeps only CAMERA, DEVICE and SECURITY rows, so if the later requests
        // return nothing, the table lacks zone and lock rows until a later run succeeds.
        final ContentResolver resolver = mContext.getContentResolver();
        
        //Delete current zone/lock rows
        resolver.delete(NotificationsTable.CONTENT_URI, "event_type != ? AND event_type != ? AND event_type != ?", new String[] {EventType.CAMERA.toString(), EventType.DEVICE.toString(), EventType.SECURITY.toString()});
        
        //Retrieve latest zone / lock info
        AlulaRequest.refreshNotifications();
        // Blocks the worker thread for a fixed three seconds between requesting the refresh and
        // reading the responses.
        SystemClock.sleep(3000);
        // Each call handles only the first page; later pages are chained asynchronously inside
        // handleNotifications.
        handleNotifications(resolver, AlulaRequest.getNotifications(PushNoticeType.ZONES));
        handleNotifications(resolver, AlulaRequest.getNotifications(PushNoticeType.LOCKS));
    
    
        //Schedule the next pull
        reschedulePull();
        
        // Success is reported even if parsing failed, because handleNotifications catches its own
        // exceptions.
        return Result.success();
    }
    
    /**
     * Parses one page shaped as a data array plus optional links.next and inserts one row per
     * entry; a null or empty string is ignored.
     */
    private void handleNotifications(ContentResolver resolver, String notifications)
    {
        if(TextUtils.isEmpty(notifications)) {
            return;
        }
        
        try {
            
            JSONObject parentObject = new JSONObject(notifications);
            JSONArray jsonArray = parentObject.getJSONArray("data");
            
            for(int index = 0; index < jsonArray.length(); index++) {
                
                JSONObject jsonObject = jsonArray.getJSONObject(index);
                
                final String eventType = jsonObject.getString("type");
                
                if(TextUtils.isEmpty(eventType)) {
                    continue;
                }
    
                // Types ending in neither "zones" nor "locks" are still inserted, with
                // device_type_id 0 and a null event; an entry of type "zones" with zoneIndex 3
                // stores 3 and its zoneStatus object as text.
                int deviceTypeId = 0;
                String eventString = null;
                final JSONObject attributesObject = jsonObject.getJSONObject("attributes");
    
                if (eventType.endsWith("zones"))
                {
                    deviceTypeId = attributesObject.getInt("zoneIndex");
                    eventString = attributesObject.getJSONObject("zoneStatus").toString();
                } else if (eventType.endsWith("locks"))
                {
                    deviceTypeId = attributesObject.getInt("nodeId");
                    eventString = attributesObject.getJSONObject("deviceStatus").toString();
                }
    
                // A missing id, attributes, deviceId or pushEnabled throws and aborts the rest of
                // this page, while rows already inserted stay.
                String id = jsonObject.getString("id");
    
                //add to db
                ContentValues values = new ContentValues();
    
                values.put("device_id_fkey", attributesObject.getString("deviceId"));
                values.put("device_type_id", deviceTypeId);
                values.put("event_type", eventType);
                values.put("event", eventString);
                values.put("_id", id);
                values.put("push_enabled", attributesObject.getBoolean("pushEnabled"));
    
                resolver.insert(NotificationsTable.CONTENT_URI, values);
            }
    
            JSONObject links = parentObject.optJSONObject("links");
            if(links != null) {
                String next = links.optString("next");
                // optString gives an empty string when next is absent, and the literal "null" also
                // means no further page.
                if(!TextUtils.isEmpty(next) && !next.equalsIgnoreCase("null")) {
        
                    final String url = "https://api.panel-service.example" + next;
                    // Later pages are fetched and parsed here, recursing until a page has no next
                    // link; doWork does not wait, so these inserts may land after the run has
                    // finished.
                    App.sMainExecutor.execute(() -> {
                        final String response = AlulaRequest.handleNextLink(url);
                        handleNotifications(resolver, response);
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Deferred 5 seconds because enqueuing with REPLACE while this worker still runs would cancel
     * it; the wait lets doWork return first.
     */
    private void reschedulePull()
    {
        App.sScheduledExecutor.schedule(() -> enqueueWork(mContext, 120), 5L, TimeUnit.SECONDS);
    }
}
