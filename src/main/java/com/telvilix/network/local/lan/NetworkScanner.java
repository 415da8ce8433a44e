package com.telvilix.network.local.lan;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.content.IPDevicesTable;
import com.telvilix.content.MACDevicesTable;
import com.telvilix.network.remote.commands.AlulaRequest;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Finds the devices on the local network for the network devices screen. Each address that
 * answers is recorded in ip_devices as reachable, and one that no longer answers is marked
 * unreachable. Where the MAC address can be read, the device is also recorded in mac_devices with
 * its maker. One scan runs at a time, and the listener is called on the main thread.
 *
 * Only the subnet of the device's own address is probed: all of it (x.y.z.1 to x.y.z.254) when
 * that address is a loopback one, and otherwise the device's own address alone.
 */
public class NetworkScanner {
    private static final String TAG = "NetworkScanner";

    /**
     * Time each address has to answer, in milliseconds.
     */
    private static final int REACHABLE_TIMEOUT = 1000;
    /**
     * Addresses probed at the same time.
     */
    private static final int PROBE_THREADS = 32;

    public interface NetworkScanListener {
        void onScanStarted();

        void onProgressChanged(int percent);

        void onScanComplete();
    }

    private static NetworkScanner sInstance;
    private static volatile boolean sScanning;

    private final Context mContext;
    private final ContentResolver mResolver;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read when a callback runs, so a listener removed in the meantime is not called.
     */
    private volatile NetworkScanListener mListener;
    /**
     * The probes of the running scan; null between scans.
     */
    private volatile ExecutorService mProbeExecutor;
    private volatile boolean mStopRequested;

    private NetworkScanner(Context context) {
        mContext = context.getApplicationContext();
        mResolver = mContext.getContentResolver();
    }

    public static synchronized NetworkScanner getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NetworkScanner(context);
        }
        return sInstance;
    }

    public static boolean isScanning() {
        return sScanning;
    }

    /**
     * Asks the cloud for the maker of the device with this MAC address. Blocks, so it must not run
     * on the main thread. Returns null or an empty string when the maker is unknown, and null in
     * demo mode, which has no cloud to ask.
     */
    public static String makeAPICall(String mac) {
        if (App.sDemoMode || TextUtils.isEmpty(mac)) {
            return null;
        }
        return AlulaRequest.getMacVendor(mac);
    }

    /**
     * The first three parts of the device's own address with the trailing dot, e.g. "127.0.0.",
     * which every address found by a scan starts with. Null when the device has no IPv4 address.
     */
    public String getIpPrefix() {
        Inet4Address ownAddress = getOwnAddress();
        if (ownAddress == null) {
            return null;
        }
        String ip = ownAddress.getHostAddress();
        return ip.substring(0, ip.lastIndexOf('.') + 1);
    }

    public void setNetworkScanListener(NetworkScanListener listener) {
        mListener = listener;
    }

    /**
     * Starts a scan and reports it to listener. While a scan runs, this only replaces the listener.
     */
    public synchronized void scanNetwork(NetworkScanListener listener) {
        mListener = listener;
        if (sScanning) {
            return;
        }
        sScanning = true;
        mStopRequested = false;

        mMainHandler.post(() -> {
            NetworkScanListener scanListener = mListener;
            if (scanListener != null) {
                scanListener.onScanStarted();
            }
        });

        new Thread(this::scan, TAG).start();
    }

    /**
     * Ends the running scan early. Addresses not probed yet keep what the last scan recorded, and
     * onScanComplete is still called.
     */
    public synchronized void stopScanning() {
        mStopRequested = true;
        ExecutorService executor = mProbeExecutor;
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /**
     * The device's own IPv4 address: the first one of the active network, or else the Wi-Fi one.
     * Null when there is none.
     */
    private Inet4Address getOwnAddress() {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
            if (properties != null) {
                for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                    if (linkAddress.getAddress() instanceof Inet4Address) {
                        return (Inet4Address) linkAddress.getAddress();
                    }
                }
            }
        }

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // The Wi-Fi address is an int with the first part in the lowest byte; 0 means none.
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip != 0) {
            byte[] bytes = new byte[] {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
            try {
                return (Inet4Address) InetAddress.getByAddress(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * The addresses a scan probes: every host of a loopback subnet, or only the device's own
     * address on any other network. Other addresses are never probed.
     */
    private static List<String> getTargets(Inet4Address ownAddress) {
        List<String> targets = new ArrayList<>();
        if (ownAddress == null) {
            return targets;
        }

        String ip = ownAddress.getHostAddress();
        if (ownAddress.isLoopbackAddress()) {
            String prefix = ip.substring(0, ip.lastIndexOf('.') + 1);
            for (int host = 1; host < 255; host++) {
                targets.add(prefix + host);
            }
        } else {
            targets.add(ip);
        }
        return targets;
    }

    /**
     * Runs on its own thread: probes every target, then ends the scan whether it completed, was
     * stopped or failed.
     */
    private void scan() {
        try {
            final List<String> targets = getTargets(getOwnAddress());
            final int total = targets.size();
            final AtomicInteger done = new AtomicInteger();
            final AtomicInteger lastPercent = new AtomicInteger(-1);

            ExecutorService executor = Executors.newFixedThreadPool(PROBE_THREADS);
            mProbeExecutor = executor;
            // A stop that came before the executor was published would otherwise be missed.
            if (mStopRequested) {
                executor.shutdownNow();
                return;
            }

            for (String ip : targets) {
                executor.execute(() -> {
                    probe(ip);
                    int percent = done.incrementAndGet() * 100 / total;
                    // Only a change of the whole percentage is reported.
                    if (lastPercent.getAndSet(percent) != percent) {
                        postProgress(percent);
                    }
                });
            }
            executor.shutdown();
            executor.awaitTermination(total * (long) REACHABLE_TIMEOUT + 10000L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ExecutorService executor = mProbeExecutor;
            if (executor != null) {
                executor.shutdownNow();
            }
            mProbeExecutor = null;
            sScanning = false;

            mMainHandler.post(() -> {
                NetworkScanListener scanListener = mListener;
                if (scanListener != null) {
                    scanListener.onScanComplete();
                }
            });
        }
    }

    private void postProgress(int percent) {
        mMainHandler.post(() -> {
            NetworkScanListener scanListener = mListener;
            if (scanListener != null) {
                scanListener.onProgressChanged(percent);
            }
        });
    }

    /**
     * Checks one address and records the result. After a stop the result is dropped, so the
     * address keeps what the last scan recorded.
     */
    private void probe(String ip) {
        boolean reachable;
        try {
            // A literal address is not looked up in DNS.
            reachable = InetAddress.getByName(ip).isReachable(REACHABLE_TIMEOUT);
        } catch (IOException e) {
            reachable = false;
        }

        if (mStopRequested) {
            return;
        }

        if (!reachable) {
            // Only a row from an earlier scan is changed; unknown addresses get no row.
            ContentValues values = new ContentValues();
            values.put(IPDevicesTable.REACHABLE, 0);
            mResolver.update(Uri.withAppendedPath(IPDevicesTable.CONTENT_URI, ip), values, null, null);
            return;
        }

        NetworkDevice device = new NetworkDevice(ip);
        device.setLastSeen(System.currentTimeMillis());
        device.setMacAddress(readMacAddress(ip));
        saveDevice(device);
    }

    /**
     * The MAC address the kernel's neighbour table holds for ip, or null. From Android 11 apps can
     * no longer read that table, so devices are then recorded by address only; the user can add
     * the MAC address in the device's details.
     */
    private static String readMacAddress(String ip) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return null;
        }

        // Lines read "IP address  HW type  Flags  HW address  Mask  Device", after one header line.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 4 && parts[0].equals(ip)) {
                    return parts[3];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes a device that answered: its MAC row first (the IP row refers to it), then its IP row.
     * A maker already recorded is kept; an unknown one is asked for.
     */
    private void saveDevice(NetworkDevice device) {
        String ip = device.getIpAddress();
        String mac = device.getMacAddress();
        boolean hasMac = device.hasMac() && !device.isBroadcastMac();

        if (hasMac) {
            Uri macUri = Uri.withAppendedPath(MACDevicesTable.CONTENT_URI, mac);
            boolean known = false;
            Cursor cursor = mResolver.query(macUri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    known = true;
                    int column = cursor.getColumnIndex(MACDevicesTable.MANUFACTURER);
                    device.setManufacturer(cursor.getString(column));
                }
                cursor.close();
            }
            if (TextUtils.isEmpty(device.getManufacturer())) {
                device.setManufacturer(makeAPICall(mac));
            }

            ContentValues values = new ContentValues();
            values.put(MACDevicesTable.LAST_SEEN, device.getLastSeen().getTime());
            if (!TextUtils.isEmpty(device.getManufacturer())) {
                values.put(MACDevicesTable.MANUFACTURER, device.getManufacturer());
            }
            if (known) {
                mResolver.update(macUri, values, null, null);
            } else {
                // The MAC address in hex doubles as the row id, as in NetworkDeviceInfoFragment.
                values.put(MACDevicesTable.ROW_ID, Long.parseLong(mac.replace(":", ""), 16));
                values.put(MACDevicesTable.MAC_ADDRESS, mac);
                mResolver.insert(MACDevicesTable.CONTENT_URI, values);
            }
        }

        ContentValues values = new ContentValues();
        values.put(IPDevicesTable.REACHABLE, 1);
        // Without a MAC address the stored one is kept, which the user may have entered.
        if (hasMac) {
            values.put(IPDevicesTable.MAC_ADDRESS_FKEY, mac);
        }
        if (mResolver.update(Uri.withAppendedPath(IPDevicesTable.CONTENT_URI, ip), values, null, null) == 0) {
            values.put(IPDevicesTable.IP_ADDRESS, ip);
            mResolver.insert(IPDevicesTable.CONTENT_URI, values);
        }
    }
}
