/*
 * Discovers panels on the local network by broadcasting a discovery datagram and matching replies
 * to stored devices. One lazily created instance owns a background HandlerThread, and the scan
 * task, the stop task and all reply processing run in order on its Handler. A ReceiveThread blocks
 * on the same UDP socket the sender uses, copies each reply and posts it to the Handler. There, a
 * reply whose MAC matches a stored device marks that device online at the sender's IP.
 * stopScanning cancels pending tasks and closes the shared socket, which makes the blocked receive
 * throw and so ends the receive loop.
 */
package com.telvilix.network.local.lan;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.telvilix.content.DevicesTable;
import com.telvilix.network.local.protocols.HelixProtocol;
import com.telvilix.util.RawDataUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;

@SuppressWarnings("WeakerAccess")
public class LanPanelScanner {
    private static final long SCAN_DURATION = 4000L;
    private static final long SCAN_INTERVAL_SHORT = 1500L;

    private static final String BROADCAST_IP = "255.255.255.255";
    private static final int COMM_PORT = 8280;
    private static final String TAG = "LanPanelScanner";

    /**
     * Set only by init; getInstance returns null until init has run.
     */
    private static LanPanelScanner sInstance;

    private DatagramPacket mDiscoveryPacket;
    private final Handler mHandler;
    private ReceiveThread mReceiveThread;
    private final ContentResolver mResolver;
    /**
     * Drawn once per instance and passed with every reply to processDiscoveryResponse, so all
     * scans of this instance share one value.
     */
    private final long mSequenceNumber;
    private DatagramSocket mSocket;
    /**
     * Sends one discovery packet and re-posts itself, so once posted it repeats every 1500 ms on
     * the handler thread until removeCallbacks(mScanRunner) runs.
     */
    private final Runnable mScanRunner = new Runnable() {
        @Override
        public void run() {
            sendPacket();
            mHandler.postDelayed(this, SCAN_INTERVAL_SHORT);
        }
    };
    private final Runnable mStopRunner;

    private LanPanelScanner(Context context) {
        // A dedicated looper runs every scan, stop and reply task one after another on one
        // background thread, off the caller's thread.
        HandlerThread handlerThread = new HandlerThread("Background Looper");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

        mResolver = context.getContentResolver();

        mSequenceNumber = HelixProtocol.createNewSequenceNumber();

        // Cancels the repeating send first so no further packet goes out, then iterates stored
        // devices with a non-null IP before tearing down the socket through stopScanning.
        mStopRunner = () -> {
            mHandler.removeCallbacks(mScanRunner);
            Cursor cursor = mResolver.query(DevicesTable.CONTENT_URI, new String[]{"device_id", "ip_address"}, "ip_address IS NOT NULL", null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
                        String ipAddress = cursor.getString(cursor.getColumnIndex("ip_address"));
                        if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(ipAddress)) {
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            stopScanning();
        };
    }

    @SuppressWarnings("WeakerAccess")
    public static LanPanelScanner getInstance() {
        return sInstance;
    }

    @SuppressWarnings("SynchronizeOnNonFinalField")
    public static void init(Context context) {
        synchronized (LanPanelScanner.class) {
            if (sInstance == null) {
                sInstance = new LanPanelScanner(context);
            }
        }
    }

    /**
     * Nulling the field lets ensureSocket build a fresh socket on the next send, and makes the
     * receive loop stop after its current packet.
     */
    private void closeSocket() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

    private void ensureSocket() throws SocketException {
        if (mSocket == null) {
            mSocket = new DatagramSocket();
            mSocket.setBroadcast(true);
        }
    }

    /**
     * A send failure drops the socket but leaves the scan scheduled; the next tick recreates the
     * socket through ensureSocket.
     */
    private void sendPacket() {
        try {
            ensureSocket();
            mSocket.send(mDiscoveryPacket);
        } catch (Exception e) {
            e.printStackTrace();
            closeSocket();
        }
    }

    public void startScanning(String broadcastAddress) {
    }

    /**
     * Removes both runnables so a pending stop cannot fire later, then closes the socket; the
     * close makes a blocked receive throw, which is what ends ReceiveThread, since interrupt does
     * not unblock DatagramSocket.receive.
     */
    public void stopScanning() {
        mHandler.removeCallbacks(mScanRunner);
        mHandler.removeCallbacks(mStopRunner);

        closeSocket();

        if (mReceiveThread != null) {
            mReceiveThread.interrupt();
            mReceiveThread = null;
        }
    }

    @SuppressWarnings("WeakerAccess")
    private class ReceiveThread extends Thread {
        private ReceiveThread() {
            // Daemon so a blocked receive never keeps the process alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                ensureSocket();

                while (true) {
                    // Datagrams longer than 512 bytes are truncated to the buffer size.
                    byte[] buf = new byte[512];
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    mSocket.receive(packet);

                    // Copies exactly getLength() bytes so the posted task owns its data; a 40-byte
                    // reply gives a 40-byte ByteBuffer whose position is left at 40 after put.
                    ByteBuffer bb = ByteBuffer.allocate(packet.getLength());
                    bb.put(buf, 0, packet.getLength());

                    final String ipAddress = packet.getAddress().getHostAddress();
                    mHandler.post(() -> {
                        // A null result drops the reply without touching the database.
                        byte[] macAddress = HelixProtocol.processDiscoveryResponse(bb, mSequenceNumber);
                        if (macAddress == null) {
                            return;
                        }
                        String macAddrString = RawDataUtils.toHexString(macAddress, ":");

                        // Matches only non-suspended devices whose stored MAC equals the
                        // colon-separated hex string; with several matches the first row is used.
                        Cursor cursor = mResolver.query(DevicesTable.CONTENT_URI, new String[]{"device_id"}, "mac = ? AND suspended = 0", new String[]{macAddrString}, null);
                        String deviceId = null;
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
                            }
                            cursor.close();
                        }
                        if (!TextUtils.isEmpty(deviceId)) {
                            ContentValues cv = new ContentValues();
                            cv.put("ip_address", ipAddress);
                            cv.put("online", true);
                            // Writes the new IP and online flag through the no_notice/<deviceId>
                            // path appended to the devices URI.
                            mResolver.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, "no_notice/" + deviceId), cv, null, null);
                        }
                    });

                    // A null socket after closeSocket ends the loop; if the socket was closed
                    // while receive was blocked, it throws instead and the catch ends the thread.
                    if (mSocket == null) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                closeSocket();
            }
        }
    }
}
