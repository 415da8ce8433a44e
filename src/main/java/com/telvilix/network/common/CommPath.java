/*
 * Base for one transport to a panel, with message type T. It tracks connecting and connected state
 * in two atomic flags that every setter writes together. A static map of per-device sync times,
 * shared by every subclass and instance, limits full syncs to one every 15 seconds per device.
 * getCurrentHelixData first loads the user list, then checks and stamps that map, zeroes the
 * stored index columns, and sends a fixed series of requests with pauses between them.
 */
package com.telvilix.network.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.telvilix.App;
import com.telvilix.adapters.viewholders.BaseDeviceViewHolder;
import com.telvilix.content.HelixesTable;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.util.Features;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CommPath<T> implements Requestable {
    /**
     * Pause in milliseconds between requests. A full sync sleeps 9 times, so it blocks at least
     * 1125 ms, or 1375 ms with the two Z-Wave requests.
     */
    protected static final long COMMAND_SPACING_INTERVAL = 125;

    /**
     * Keyed by device ID, with wall-clock milliseconds as values. Because it is static, a sync
     * over one transport also throttles syncs over the others.
     */
    private static final ConcurrentHashMap<String, Long> sSyncTimes = new ConcurrentHashMap<>();

    private final AtomicBoolean mConnected = new AtomicBoolean();
    private final AtomicBoolean mConnecting = new AtomicBoolean();

    /**
     * Clears the timestamps which we use for time-based sync.
     */
    public static void clearLastSyncTimes() {
        // Locking the map object keeps a clear from landing between the check and the stamp in
        // getCurrentHelixData.
        synchronized (sSyncTimes) {
            sSyncTimes.clear();
        }
    }

    /**
     * Check if we should initiate potentially large syncs based on how long
     * it's been since the device was last synced.
     */
    private static boolean isSyncRequired(final String deviceId) {
        synchronized (sSyncTimes) {
            final Long lastTime = sSyncTimes.get(deviceId);
            if (lastTime == null) {
                // Initiate sync requests if we haven't ever synced.
                return true;
            } else {
                // Only allow those requests every 15 seconds.
                return System.currentTimeMillis() - lastTime > 15 * 1000;
            }
        }
    }

    /**
     * Marks every known device as just synced.
     */
    static void setAllSyncTimesToNow() {
        synchronized (sSyncTimes) {
            final Long now = System.currentTimeMillis();
            // Only devices already in the map are refreshed. A device never synced stays absent,
            // so isSyncRequired still returns true for it.
            for (String deviceId : sSyncTimes.keySet()) {
                sSyncTimes.put(deviceId, now);
            }
        }
    }

    private static void updateSyncTime(final String deviceId) {
        synchronized (sSyncTimes) {
            sSyncTimes.put(deviceId, System.currentTimeMillis());
        }
    }

    /**
     * Get the various helix related data and metadata to present to the user.
     */
    public void getCurrentHelixData(final Context context, final String helixId) {
        final ContentResolver resolver = context.getContentResolver();
        final ContentValues values;
        final Uri uri;

        // The user fetch runs before the throttle check, so it happens on every call, even when
        // the rest is skipped.
        AlulaResponse.handleHelixUsers(resolver, helixId, AlulaRequest.getHelixUsers(helixId), false);

        // The check and the stamp share one lock, so two concurrent calls for the same helix
        // cannot both pass. The nested locks in the helpers re-enter the same monitor.
        synchronized (sSyncTimes) {
            if (!isSyncRequired(helixId)) {
                return;
            }
            updateSyncTime(helixId);
        }

        BaseDeviceViewHolder.sMarshaller.resetAllCommandStates();

        // Clear old indexes
        values = new ContentValues();
        values.put("zwave_installed", false);
        values.put("highest_index_fob", 0);
        values.put("highest_index_mob_dev", 0);
        values.put("highest_index_pinger", 0);
        values.put("highest_index_pinpad", 0);
        values.put("highest_index_scene", 0);
        values.put("highest_index_scene_action", 0);
        values.put("highest_index_scene_trigger", 0);
        values.put("highest_index_siren", 0);
        values.put("highest_index_user", 0);
        values.put("highest_index_zone", 0);
        uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, helixId);
        // update returns the number of rows it changed. Zero means no row exists for this helix,
        // so a new row is inserted with the same zeroed values plus the foreign key.
        if (resolver.update(uri, values, null, null) == 0) {
            values.put("device_id_fkey", helixId);
            resolver.insert(HelixesTable.CONTENT_URI, values);
        }

        // Requests are spaced out so the panel isn't flooded.
        requestArmingLevelNames(helixId, 0, 7);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        requestArmingLevelOptions(helixId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        requestPanelDefinition(helixId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        requestPanelStatus(helixId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        requestDuressPin(helixId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        requestIsZwaveSupported(helixId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        requestFirmwareVersion(helixId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        requestTimezoneOffset(helixId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        requestLocation(helixId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);

        // The two Z-Wave requests go out only when Features enables home automation for this
        // helix.
        if (Features.getInstance().showHomeAutomation(helixId)) {
            getZwaveInfo(helixId);
        }
    }

    private void getZwaveInfo(final String helixId) {
        requestZwaveDsk(helixId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        requestZwaveNodes(helixId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
    }

    public boolean isConnected() {
        // In demo mode every path reports connected, so getBestPath always returns the LAN path.
        return mConnected.get() || App.sDemoMode;
    }

    protected boolean isConnecting() {
        return mConnecting.get();
    }

    /**
     * Mark this socket as connected (i.e. ready to receive commands).
     */
    public void setConnected() {
        mConnecting.set(false);
        mConnected.set(true);
    }

    protected void setConnecting() {
        mConnecting.set(true);
        mConnected.set(false);
    }

    protected void setDisconnected() {
        mConnecting.set(false);
        mConnected.set(false);
    }

    public abstract void receive(final Context context, final T response);

    public abstract void send(@NonNull final T data);
}
