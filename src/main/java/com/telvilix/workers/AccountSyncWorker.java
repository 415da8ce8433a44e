/*
 * Refreshes the signed-in account's local data every six hours through WorkManager. Both
 * enqueueWork and doWork stop when the session token can no longer be refreshed. A run may first
 * fetch and cache the dealer logo. It then resets user, device and link rows, rebuilds the
 * notification channels, and reloads the device lists from the server. Feature flags and socket
 * subscriptions are refreshed afterwards, and the sync time is saved last.
 */
package com.telvilix.workers;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.UsersTable;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.util.Features;
import com.telvilix.util.ImageUtils;
import com.telvilix.util.NotificationUtils;
import com.telvilix.util.Persistence;

import java.util.concurrent.TimeUnit;

public class AccountSyncWorker extends Worker
{
    /**
     * The class name is also the unique work name, so every caller shares one periodic schedule.
     */
    public static String TAG = AccountSyncWorker.class.getSimpleName();

    private final Context mContext;

    public static void enqueueWork(Context context) {
        if(!SharedHttpClient.getInstance().getToken().isRefreshable()){
            return;
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // The first run also waits a full period. Later runs come at most every six hours, and
        // only while connected with the battery not low.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(AccountSyncWorker.class, 6, TimeUnit.HOURS)
                .setInitialDelay(6, TimeUnit.HOURS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .build();

        WorkManager wm = WorkManager.getInstance(context.getApplicationContext());
        // KEEP leaves an already scheduled sync in place, so repeated calls neither duplicate the
        // job nor restart its countdown.
        wm.enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public AccountSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.mContext = context;
    }


    @NonNull
    @Override
    public Result doWork() {
        // Failing here leaves every local row untouched, because the reset steps below have not
        // run yet.
        if(!SharedHttpClient.getInstance().getToken().isRefreshable()){
            return Result.failure();
        }

        ContentResolver cr = mContext.getContentResolver();
        // The logo branch runs only when the show_sub_dealer_image resource is true. App.sSelf is
        // refreshed first, and its dealer id selects the branding to fetch.
        boolean displayImage = mContext.getResources().getBoolean(R.bool.show_sub_dealer_image);
        if(displayImage) {
            App.sSelf = AlulaRequest.getSelf();
            String logoUrl = AlulaResponse.handleBranding(cr, AlulaRequest.getDealerBranding(App.sSelf.getDealerId()));
            // The literal text "null", in any letter case, counts as no logo, the same as an empty
            // result.
            if (!TextUtils.isEmpty(logoUrl) && !"null".equalsIgnoreCase(logoUrl)) {
                // Caching logo image
                String fullUrl = logoUrl;
                // A relative path gets the fixed portal host prefixed, and the result then goes
                // through mapToEnvironment before download.
                if (!logoUrl.startsWith("http")) {
                    fullUrl = "https://portal.example"+logoUrl;
                }
                Bitmap bmp = ImageUtils.getImageFromUrl(mContext, SharedHttpClient.mapToEnvironment(fullUrl));
                if(bmp != null){
                    // The cache key is the unexpanded logoUrl, so lookups must use that form.
                    App.sBitmapLruCache.put(logoUrl, bmp);
                } else {
                    App.sBitmapLruCache.get(logoUrl);
                }
            }
        }

        ContentValues values = new ContentValues();

        values.put("updated", 0);
        cr.update(UsersTable.CONTENT_URI, values, null, null);
        // The same ContentValues is reused, so without clear() the device update below would also
        // write the updated column.
        values.clear();

        // Every device row is marked suspended and online in one update; those the cloud still
        // lists are unsuspended below.
        values.put("suspended", true);
        values.put("online", true);
        cr.update(DevicesTable.CONTENT_URI, values, null, null);

        // Both link tables are emptied, with no selection, before the device lists are fetched
        // again.
        cr.delete(DeviceUsersTable.CONTENT_URI, null, null);
        cr.delete(HelixUsersTable.CONTENT_URI, null, null);

        // Channels are deleted before the summary channel is created; the devices below make
        // their own again.
        NotificationUtils.deleteChannels(mContext);
        NotificationUtils.createChannel(mContext,
                null,
                mContext.getString(R.string.notif_channel_id_summary),
                mContext.getString(R.string.notif_channel_name_summary),
                NotificationManager.IMPORTANCE_DEFAULT);

        // Devices the cloud still lists are stored again and lose the suspended mark, as in the
        // main screen's sync.
        AlulaResponse.handleDevices(mContext, AlulaRequest.getSecurityDevices());
        AlulaResponse.handleDevices(mContext, AlulaRequest.getCameraDevices());

        // Subscriptions are renewed only on a socket that is already connected; no connection is
        // opened here.
        Features.getInstance().update();
        if(SharedWebSocket.getInstance().isConnected()) {
            SharedWebSocket.getInstance().subscribeToChannels(mContext);
        }

        // Reached only if nothing above threw, so the saved time marks a run that completed every
        // step.
        Persistence.saveLastSyncTime(mContext, System.currentTimeMillis());

        return Result.success();
    }
}
