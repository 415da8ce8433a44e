/*
 * Keeps one UDP connection per device id for talking to a device on the local network, built on
 * the inherited Connection state. getInstance hands out the registered object for an id, and
 * shutdown removes it again, so the next getInstance starts fresh. Authentication connects the
 * socket to port 8280 at the device's IP, starts a ReceiveThread and then sends. Each received
 * datagram is copied and processed on App.sMainExecutor, as are sends, which encrypt payloads
 * whose second byte is 2 with the session key. Each send restarts the heartbeat and the timeout
 * clock, and a failed send or an ended receive loop shuts the connection down.
 */
package com.telvilix.network.local.lan;

import android.content.Context;
import android.os.SystemClock;

import com.telvilix.App;
import com.telvilix.network.local.Connection;
import com.telvilix.network.local.Encryption;
import com.telvilix.network.local.protocols.HelixProtocol;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SharedLanSocket extends Connection {
    private static final int COMM_PORT = 8280;
    /**
     * Registry keyed by device id; callers also synchronize on it, so lookup-and-create and
     * removal happen atomically.
     */
    private static final ConcurrentHashMap<String, SharedLanSocket> sLanConnections = new ConcurrentHashMap<>();
    /**
     * Counts consecutive failed authentication attempts; reset to 0 on success.
     */
    private final AtomicInteger mRetryCount = new AtomicInteger();
    private Context mContext;
    private String mIpAddr;
    private ReceiveThread mReceiveThread;
    /**
     * Volatile because the receive thread, the executor and callers all read or replace it.
     */
    private volatile DatagramSocket mSocket;

    private SharedLanSocket() {
    }

    /**
     * Lazily creates and registers one instance per device id; a null id throws from
     * ConcurrentHashMap.
     */
    public static SharedLanSocket getInstance(String deviceId) {
        synchronized (sLanConnections) {
            SharedLanSocket socket = sLanConnections.get(deviceId);
            if (socket == null) {
                socket = new SharedLanSocket();
                socket.setDeviceId(deviceId);
                sLanConnections.put(deviceId, socket);
            }
            return socket;
        }
    }

    public static void shutdownAll() {
        synchronized (sLanConnections) {
            // Each shutdown removes its own entry while this loop iterates; ConcurrentHashMap's
            // iterator tolerates that, and the nested lock in shutdown is reentrant.
            for (SharedLanSocket connection : sLanConnections.values()) {
                connection.shutdown();
            }
        }
    }

    private void closeSocket() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
        // Marks the connection disconnected even when no socket existed.
        setDisconnected();
    }

    public void connect(Context context, String ipAddr) {
        if (!isConnecting() && !isConnected()) {
            if (App.sDemoMode) {
            }
        }
    }

    private void sendAuthentication(String sid, String auth, String ip, Context context) {
        try {
            // Waits half a second before every attempt, retries included.
            SystemClock.sleep(500);
            ensureSocket();
            byte[] data = HelixProtocol.assemblePrivateAuthenticationData(sid, auth, mOutgoingSequenceNumber.get(), mSessionKey);
            DatagramPacket packet = new DatagramPacket(data, data.length);
            InetAddress address = InetAddress.getByName(ip);
            // Connecting the datagram socket fixes the peer, so the packet needs no address and
            // only datagrams from ip:8280 are received.
            mSocket.connect(address, COMM_PORT);
            // Starts the listener before the first send, and only once per instance.
            startListening(context);
            mSocket.send(packet);
            mRetryCount.set(0);
        } catch (Exception e) {
            e.printStackTrace();
            // getAndIncrement returns 0 to 3 for the first four failures, which retry through
            // connect; the fifth consecutive failure returns 4 and shuts down.
            if (mRetryCount.getAndIncrement() >= 4) {
                shutdown();
            } else {
                connect(context, ip);
            }
        }
    }

    private void ensureSocket() throws SocketException {
        if (mSocket == null) {
            mSocket = new DatagramSocket();
            // Unicast only; the destination comes from connect.
            mSocket.setBroadcast(false);
        }
    }

    @Override
    public void receive(final Context context, final ByteBuffer bb) {
        // Parsing runs on App.sMainExecutor, not on the receive thread; success clears the
        // inherited mRetryCounter and failure hands over to retryOrDeque.
        App.sMainExecutor.execute(() -> {
            try {
                HelixProtocol.processResponse(context, bb, SharedLanSocket.this);
                mRetryCounter.set(0);
            } catch (Exception e) {
                e.printStackTrace();
                retryOrDeque();
            }
        });
    }

    @Override
    protected void reconnect() {
        // Tears everything down, registry entry included, then connects again with the stored
        // context and IP.
        shutdown();
        connect(mContext, mIpAddr);
    }

    @Override
    public void send(final ByteBuffer bb) {
        if (isConnected() && !App.sDemoMode) {
            App.sMainExecutor.execute(() -> {
                try {
                    cancelHeartbeat();
                    DatagramPacket packet;
                    // A second byte of 2 selects encryption: bytes from index 2 to capacity are
                    // 3DES-encrypted with the session key and the two header bytes are prepended
                    // in clear, so an 18-byte buffer encrypts 16 bytes and sends the encrypted
                    // length plus 2.
                    if (bb.get(1) == 2) {
                        int offset = bb.capacity() - 2;
                        byte[] buffer = new byte[offset];
                        ((Buffer) bb).position(2);
                        // Reads from the position set to 2 just above; the absolute get(0) and
                        // get(1) calls below ignore that position.
                        bb.get(buffer, 0, buffer.length);
                        buffer = Encryption.encrypt3DES(buffer, mSessionKey);
                        ByteBuffer encryptedTransparent = ByteBuffer.allocate(buffer.length + 2);
                        encryptedTransparent.put(bb.get(0));
                        encryptedTransparent.put(bb.get(1));
                        encryptedTransparent.put(buffer);
                        packet = new DatagramPacket(encryptedTransparent.array(), encryptedTransparent.capacity());
                    } else {
                        // Sends the whole backing array up to capacity, so bb must be heap-backed.
                        packet = new DatagramPacket(bb.array(), bb.capacity());
                    }
                    mSocket.send(packet);
                    // The heartbeat is cancelled before and restarted after each send, and a
                    // timeout clock starts waiting for the reply.
                    startHeartbeat();
                    startTimeoutClock();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure here, including a null socket, shuts the connection down.
                    shutdown();
                }
            });
        }
    }

    @Override
    public void setConnected() {
        super.setConnected();
        startHeartbeat();
    }

    @Override
    public void shutdown() {
        // Closing the socket is what unblocks the receive thread, since interrupt alone does not
        // end DatagramSocket.receive.
        super.shutdown();
        closeSocket();
        if (mReceiveThread != null) {
            mReceiveThread.interrupt();
            mReceiveThread = null;
        }
        synchronized (sLanConnections) {
            // Removing the entry means a later getInstance for this id creates a new object.
            sLanConnections.remove(mDeviceId);
        }
    }

    private void startListening(Context context) {
        if (mReceiveThread == null) {
            mReceiveThread = new ReceiveThread(context);
            mReceiveThread.start();
        }
    }

    @SuppressWarnings("CanBeFinal")
    private class ReceiveThread extends Thread {
        private Context mContext;

        private ReceiveThread(Context context) {
            mContext = context;
            // Daemon so the blocked receive does not keep the process alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    byte[] buf = new byte[512];
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    // Blocks until a datagram arrives; a closed or nulled socket throws and ends
                    // the loop.
                    mSocket.receive(packet);

                    // Copies exactly the received length, so a 24-byte reply becomes a 24-byte
                    // buffer; replies over 512 bytes are truncated.
                    ByteBuffer bb = ByteBuffer.allocate(packet.getLength());
                    bb.put(buf, 0, packet.getLength());

                    receive(mContext, bb);

                    // Keeps reading only while the socket stays connected to its peer.
                    if (mSocket.isConnected()) {
                        continue;
                    }
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Every exit from the loop shuts the connection down and removes it from the
                // registry.
                shutdown();
            }
        }
    }
}
