/*
 * Keeps one SharedBtleSocket per device id in a static map and hands it out through getInstance.
 * Shutting a socket down removes it from the map, so the next getInstance for that id creates a
 * new one. Reconnecting does nothing but that shutdown.
 */
package com.telvilix.network.local.btle;

import android.content.Context;

import com.telvilix.network.local.Connection;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

public class SharedBtleSocket extends Connection {
    
    private static final ConcurrentHashMap<String, SharedBtleSocket> sBtleConnections = 
            new ConcurrentHashMap<String, SharedBtleSocket>();
    
    public static SharedBtleSocket getInstance(String deviceId) {
        // The lock makes the lookup and the insert one step, so two callers asking for the same id
        // get the same socket.
        synchronized ( sBtleConnections ) {
            SharedBtleSocket socket = sBtleConnections.get(deviceId);
            if ( socket == null ) {
                socket = new SharedBtleSocket();
                socket.setDeviceId(deviceId);
                sBtleConnections.put(deviceId, socket);
            }
            
            return socket;
        }
    }
    
    public static void shutdownAll() {
        synchronized ( sBtleConnections ) {
            // Each shutdown removes its own entry while this loop runs. ConcurrentHashMap
            // iteration tolerates that, and the reentrant lock lets shutdown take the lock again.
            for ( SharedBtleSocket socket : sBtleConnections.values() ) {
                socket.shutdown();
            }
        }
    }
    
    private SharedBtleSocket() {
        
    }
    
    @Override
    protected void reconnect() {
        shutdown();
    }

    @Override
    public void send(ByteBuffer bb) {
        
    }

    @Override
    public void receive(Context context, ByteBuffer bb) {
        
    }

    @Override
    public void shutdown() {
        super.shutdown();
        
        synchronized ( sBtleConnections ) {
            sBtleConnections.remove(mDeviceId);
        }
    }
}
