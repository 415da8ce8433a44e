/*
 * Runs mDNS discovery of cameras for a bounded time and, when this object is its own listener,
 * writes each found device's address into the cameras content table. One shared instance owns the
 * discovery manager and a scheduled timeout task. startDiscovery stops any earlier run, starts a
 * new one, bumps the run counter and schedules stopTimedOut with that counter. The start and stop
 * methods synchronize on the instance, so mFuture and mRun change under one lock.
 */
package com.telvilix.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.hikvision.wifi.configuration.BaseUtil;
import com.hikvision.wifi.configuration.DeviceDiscoveryListener;
import com.hikvision.wifi.configuration.DeviceInfo;
import com.hikvision.wifi.configuration.OneStepWifiConfigurationManager;
import com.telvilix.App;
import com.telvilix.content.CamerasTable;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

// Adapter to stop mDNS discovery automatically on timeout

public class CameraDiscovery implements DeviceDiscoveryListener
{
    /**
     * Created lazily by getInstance under a class lock; only the Context from the first call is
     * used, and later contexts are ignored.
     */
    private static CameraDiscovery sInstance;

    private final OneStepWifiConfigurationManager mDiscoverer;
    private final ContentResolver mResolver;

    public static CameraDiscovery getInstance(Context context)
    {
        synchronized (CameraDiscovery.class)
        {
            if (sInstance == null)
                sInstance = new CameraDiscovery(context);

            return sInstance;
        }
    }

    /**
     * Only the ContentResolver is kept from the context; the discovery manager is built once here
     * with the address BaseUtil derives from it.
     */
    private CameraDiscovery(Context context)
    {
        final String addr = BaseUtil.getMaskIpAddress(context);
        mDiscoverer = new OneStepWifiConfigurationManager(context, addr);
        mResolver = context.getContentResolver();
    }

    private Future<?> mFuture;

    // Counts started runs, so a timer that fires late does not stop a newer run.
    private int mRun;

    private synchronized void stopTimedOut(int run)
    {
        if (run == mRun)
            stopDiscovery();
    }

    @Override
    public void onError(String error, int errorCode)
    {
    }

    @Override
    public void onDeviceFound(DeviceInfo deviceInfo)
    {
        final String ip = deviceInfo.getIp();
        final String serialNo = deviceInfo.getSerialNo();

        // Both values are needed: the serial number picks the row to update and the address is the
        // value written.
        if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(serialNo))
            return;

        String test = ip.trim();

        if (test.length() > 15)
            return;

        updateCameraIp(serialNo, test);
    }

    @Override
    public void onDeviceLost(DeviceInfo deviceInfo)
    {
    }

    public synchronized void startDiscovery(long timeout, DeviceDiscoveryListener listener)
    {
        // Stopping first cancels the previous timer and bonjour run, so only one run and one timer
        // are live at a time.
        stopDiscovery();
        mDiscoverer.startBonjour(listener);
        final int run = ++mRun;
        mFuture = App.sScheduledExecutor.schedule(() -> stopTimedOut(run), timeout, TimeUnit.MILLISECONDS);
    }

    public synchronized void startDiscovery(long timeout)
    {
        stopDiscovery();
        // Passing this routes found devices through onDeviceFound; the overload above hands them
        // to the caller's listener instead, so no table update happens there.
        mDiscoverer.startBonjour(this);
        final int run = ++mRun;
        mFuture = App.sScheduledExecutor.schedule(() -> stopTimedOut(run), timeout, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopDiscovery()
    {
        if (mFuture != null)
        {
            // cancel(true) may interrupt a timer task that has already started; purge then removes
            // the cancelled task from the executor's queue.
            mFuture.cancel(true);
            mFuture = null;

            App.sScheduledExecutor.purge();
        }

        // stopBonjour is called even when no timer was pending, e.g. on a second stop or a stop
        // before any start.
        mDiscoverer.stopBonjour();
    }

    private void updateCameraIp(String serialNo, String ip)
    {
        final ContentValues values = new ContentValues();
        values.put("ip_address", ip);

        // The serial number is appended as the last path segment, so the update targets that
        // camera's row.
        final Uri uri = Uri.withAppendedPath(CamerasTable.CONTENT_URI, serialNo);
        mResolver.update(uri, values, null, null);
    }
}
