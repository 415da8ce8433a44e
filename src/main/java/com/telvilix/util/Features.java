/*
 * Decides which app sections (cameras, home automation, security) to show and whether more cameras
 * can be added. In demo mode, or when the remote config flag "feature_enforcement" is off, each
 * show answer is the resource default read at construction; otherwise it queries the devices
 * table, where only non-suspended rows count. update refreshes that table and the camera plan
 * count in a fixed order, and updateAsync runs it on App.sMainExecutor and reports back on the
 * main thread. init must be called before getInstance returns anything but null.
 */
package com.telvilix.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;

public class Features
{
    private final Context mContext;
    private final ContentResolver mResolver;

    private final boolean mShowCameras;
    private final boolean mShowHomeAutomation;
    private final boolean mShowSecurity;

    private static Features sInstance;

    /**
     * Starts at 0 and is set only by update or setCameraPlanCount, so until then canAddCameras is
     * false and showCameras depends on existing cameras alone.
     */
    private int mCameraPlanCount;

    public static Features getInstance()
    {
        return sInstance;
    }

    /**
     * Only the first Context is used and later calls change nothing; the application context is
     * kept, not the one passed in.
     */
    public static void init(Context context)
    {
        synchronized (Features.class)
        {
            if (sInstance == null)
                sInstance = new Features(context);
        }
    }

    private Features(Context context)
    {
        mContext = context.getApplicationContext();

        final Resources r = context.getResources();
        mShowCameras = r.getBoolean(R.bool.show_cameras);
        mShowHomeAutomation = r.getBoolean(R.bool.show_ha);
        mShowSecurity = r.getBoolean(R.bool.show_security);

        mResolver = mContext.getContentResolver();
    }

    /**
     * Runs a table query on each call, e.g. a plan count of 4 gives true with 3 counted cameras
     * and false with 4; demo mode and the remote flag are not checked.
     */
    public boolean canAddCameras()
    {
        return getCameraCount() < mCameraPlanCount;
    }

    public boolean doAnySystemsUseHomeAutomation()
    {
        if (App.sDemoMode)
            return mShowHomeAutomation;

        if (!FirebaseRemoteConfig.getInstance().getBoolean("feature_enforcement"))
            return mShowHomeAutomation;

        // The LIMIT 1 appended to the sort order asks for at most one row, since only whether one
        // exists matters.
        final Cursor cursor = mResolver.query(DevicesTable.CONTENT_URI,
                new String[] {"device_id"},
                "home_automation = 1 AND " +
                        "program_id IN (32, 33, 34) AND " +
                        "suspended = 0",
                null, "device_id LIMIT 1");

        boolean anyHa = false;

        if (cursor != null)
        {
            anyHa = cursor.getCount() > 0;
            cursor.close();
        }

        return anyHa;
    }

    public int getCameraCount()
    {
        // Counts every non-suspended row with program_id 4096, regardless of demo mode or the
        // remote flag.
        final Cursor cursor = mResolver.query(DevicesTable.CONTENT_URI,
                new String[] {"device_id"},
                "program_id = 4096 AND " +
                        "suspended = 0",
                null, null);

        int count = 0;

        if (cursor != null)
        {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    public int getCameraPlanCount()
    {
        return mCameraPlanCount;
    }

    public boolean isAnySystemInteractive()
    {
        if (App.sDemoMode)
            return mShowSecurity;

        if (!FirebaseRemoteConfig.getInstance().getBoolean("feature_enforcement"))
            return mShowSecurity;

        // Excludes program_id 4096, the value getCameraCount counts, so those rows never make a
        // system interactive.
        final Cursor cursor = mResolver.query(DevicesTable.CONTENT_URI,
                new String[] {"device_id"},
                "interactive = 1 AND " +
                        "suspended = 0 AND " +
                        "program_id != 4096",
                null, "device_id LIMIT 1");

        boolean anyInteractive = false;

        if (cursor != null)
        {
            anyInteractive = cursor.getCount() > 0;
            cursor.close();
        }

        return anyInteractive;
    }

    public void setCameraPlanCount(int count)
    {
        mCameraPlanCount = count;
    }

    public boolean showCameras()
    {
        if (App.sDemoMode)
            return mShowCameras;

        if (!FirebaseRemoteConfig.getInstance().getBoolean("feature_enforcement"))
            return mShowCameras;

        boolean ret = mCameraPlanCount > 0;

        //  If we have cameras without a plan, always show

        ret = ret || getCameraCount() > 0;
        return ret;
    }

    /**
     * An empty id returns false before demo mode is checked, so the section is hidden without an
     * id even in demo mode.
     */
    public boolean showHomeAutomation(String systemId)
    {
        if (TextUtils.isEmpty(systemId))
            return false;

        if (App.sDemoMode)
            return mShowHomeAutomation;

        if (!FirebaseRemoteConfig.getInstance().getBoolean("feature_enforcement"))
            return mShowHomeAutomation;

        final Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, systemId);

        // The id in the URI picks the row and the selection must also pass; a missing or suspended
        // row, or one with a program_id outside 32, 33 and 34, leaves false.
        final Cursor cursor = mResolver.query(uri,
                new String[] {"home_automation"},
                "suspended = 0 AND " +
                        "program_id IN (32, 33, 34)",
                null, null);

        boolean showHa = false;

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                final int enabled =
                        cursor.getInt(cursor.getColumnIndex("home_automation"));

                showHa = enabled == 1;
            }

            cursor.close();
        }

        return showHa;
    }

    public boolean showSecurity(String systemId)
    {
        if (TextUtils.isEmpty(systemId))
            return false;

        if (App.sDemoMode)
            return mShowSecurity;

        if (!FirebaseRemoteConfig.getInstance().getBoolean("feature_enforcement"))
            return mShowSecurity;

        final Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, systemId);

        // Unlike showHomeAutomation, no program_id filter applies here.
        final Cursor cursor = mResolver.query(uri,
                new String[] {"interactive"},
                "suspended = 0", null, null);

        boolean showSecurity = false;

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                final int enabled =
                        cursor.getInt(cursor.getColumnIndex("interactive"));

                showSecurity = enabled == 1;
            }

            cursor.close();
        }

        return showSecurity;
    }

    public void update()
    {
        if (App.sDemoMode)
            return;

        //  Fetch the current user

        App.sSelf = AlulaRequest.getSelf();

        //  Get the list of users on the account

        String response = AlulaRequest.getAccountUsers();
        AlulaResponse.handleAccountUsers(mContext.getContentResolver(), response);

        //  Update the security devices

        response = AlulaRequest.getSecurityDevices();
        // Security devices are stored before the camera limit and camera devices are fetched; each
        // response goes straight to its handler.
        AlulaResponse.handleDevices(mContext, response);

        //  Get the number of cameras allowed

        mCameraPlanCount = AlulaRequest.getCameraLimit();

        //  Finally, update all the cameras and doorbells

        response = AlulaRequest.getCameraDevices();
        AlulaResponse.handleDevices(mContext, response);

        // Adds a fixed 1.5 s wait before update returns, so updateAsync listeners hear back no
        // sooner than that after the last call.
        SystemClock.sleep(1500);
    }

    public void updateAsync(OnSyncCompleteListener listener)
    {
        // update runs its calls in sequence and then sleeps, so it is run on App.sMainExecutor;
        // the listener is posted to the main looper so it can touch views.
        App.sMainExecutor.execute(() ->
        {
            update();

            if (listener != null)
            {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(listener::onSyncComplete);
            }
        });
    }

    /**
     * Called on the main thread after updateAsync's update returns; a null listener skips the
     * post.
     */
    public interface OnSyncCompleteListener
    {
        void onSyncComplete();
    }
}
