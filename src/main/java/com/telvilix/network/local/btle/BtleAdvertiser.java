/*
 * A process-wide singleton that advertises a fixed service UUID over Bluetooth LE as connectable.
 * The constructor builds the settings, the advertise data and the callback once. If there is no
 * Bluetooth manager or adapter, it leaves mAdvertiser null, and start and stop then do nothing.
 * mAdvertising records whether advertising is believed active: startAdvertising sets it, while
 * stopAdvertising and a start failure clear it. A run that has outlived its timeout is detected
 * from mAdvertiseStart, so a later start can restart it.
 */
package com.telvilix.network.local.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class BtleAdvertiser {
    private static final UUID SERVICE_UUID = UUID.fromString("eb9b8c00-1dc5-11e4-8c21-0800200c9a66");
    
    private static final String TAG = BtleAdvertiser.class.getSimpleName();

    private static BtleAdvertiser sInstance;

    private final AtomicBoolean mAdvertising = new AtomicBoolean();
    private BluetoothLeAdvertiser mAdvertiser;
    private AdvertiseSettings mAdvertiseSettings;
    private AdvertiseData mAdvertiseData;
    private OurAdvertiserCallback mAdvertiserCallback;
    private volatile long mAdvertiseStart;

    private BtleAdvertiser(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if ( bluetoothManager == null ) return;
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if ( bluetoothAdapter == null ) return;

        mAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();

        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
        builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
        builder.setConnectable(true);
        builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM);

        // Advertising ends after 120000 ms while mAdvertising stays true; advertiseTimedOut
        // compares the elapsed time against this value.
        builder.setTimeout(120 * 1000);
        mAdvertiseSettings = builder.build();

        AdvertiseData.Builder dbuilder = new AdvertiseData.Builder();
        dbuilder.setIncludeTxPowerLevel(true);
        dbuilder.addServiceUuid(new ParcelUuid(SERVICE_UUID));
        mAdvertiseData = dbuilder.build();

        mAdvertiserCallback = new OurAdvertiserCallback();
    }

    public static BtleAdvertiser getInstance(Context context) {
        // Only the first call constructs the instance; the context passed in later calls is
        // ignored.
        synchronized (BtleAdvertiser.class) {
            if ( sInstance == null ) {
                sInstance = new BtleAdvertiser(context);
            }

            return sInstance;
        }
    }

    public void startAdvertising() {
        // Clears an expired run so that the next check can start a fresh one. For example, a run
        // started at 0 ms and checked at 130000 ms gives 130000 ≥ 120000, so it is stopped and
        // then restarted.
        if ( mAdvertiser != null && mAdvertising.get() && advertiseTimedOut() ) {
            stopAdvertising();
        }
        if ( mAdvertiser != null && !mAdvertising.get() ) {
            mAdvertising.set(true);
            mAdvertiseStart = SystemClock.elapsedRealtime();
            // The same data is sent as both the advertisement and the scan response.
            mAdvertiser.startAdvertising(mAdvertiseSettings, mAdvertiseData, mAdvertiseData, mAdvertiserCallback);
        }
    }

    private boolean advertiseTimedOut() {
        int timeout = mAdvertiseSettings.getTimeout();
        // A timeout of 0 means no limit, so it never counts as timed out.
        return timeout > 0 && SystemClock.elapsedRealtime() - mAdvertiseStart >= timeout;
    }

    public void stopAdvertising() {
        if ( mAdvertiser != null && mAdvertising.get() ) {
            mAdvertising.set(false);
            mAdvertiser.stopAdvertising(mAdvertiserCallback);
        }
    }

    private final class OurAdvertiserCallback extends AdvertiseCallback {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
        }

        @Override
        public void onStartFailure(int errorCode) {
            // Any failure other than an advertisement that is already running clears mAdvertising,
            // so the next startAdvertising tries again.
            if (errorCode != ADVERTISE_FAILED_ALREADY_STARTED ) {
                stopAdvertising();
            }
        }
    }

}
