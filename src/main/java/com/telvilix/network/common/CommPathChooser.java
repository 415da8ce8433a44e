/*
 * Chooses which transport carries a device's requests: the device's LAN socket if it is connected,
 * otherwise its BTLE socket if that is connected, otherwise the shared web socket. It also shuts
 * down all three kinds of transport at once, and manages the web socket's device subscriptions on
 * the main executor.
 */
package com.telvilix.network.common;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.telvilix.App;
import com.telvilix.network.local.btle.SharedBtleSocket;
import com.telvilix.network.local.lan.SharedLanSocket;
import com.telvilix.network.remote.SharedWebSocket;

public class CommPathChooser {

    private static void checkWebSocket(@NonNull final String deviceId, final boolean subscribe) {
        // This runs on the main executor and does nothing while the web socket is disconnected.
        // When unsubscribing, it shuts the socket down once no device is left subscribed.
        App.sMainExecutor.execute(() -> {
            final SharedWebSocket webSocket = SharedWebSocket.getInstance();
            if (webSocket.isConnected()) {
                if (subscribe) {
                    if (!webSocket.isSubscribedToDevice(deviceId)) {
                        webSocket.subscribeToHelix(deviceId);
                    }
                } else {
                    if (webSocket.isSubscribedToDevice(deviceId)) {
                        webSocket.unsubscribeFromDevice(deviceId);
                    }
                    if (webSocket.getSubscribedCount() == 0) {
                        webSocket.shutdown();
                    }
                }
            }
        });
    }

    @NonNull
    public static CommPath<?> getBestPath(final String deviceId) {
        CommPath<?> path;
        // Sometimes we get here without a device ID. That's not great for determining if the
        // LAN or BTLE comms should be used.
        final String serialNum = TextUtils.isEmpty(deviceId) ? "fake_deviceId" : deviceId;

        // 1 is LAN!!!!
        path = SharedLanSocket.getInstance(serialNum);
        if (path.isConnected()) {
            return path;
        }

        // 2 is BTLE!!!!
        path = SharedBtleSocket.getInstance(serialNum);
        if (path.isConnected()) {
            return path;
        }

        // The web socket is the fallback and is returned without checking whether it is connected.
        return SharedWebSocket.getInstance();
    }

    public static void shutdownAll() {
        SharedBtleSocket.shutdownAll();
        SharedLanSocket.shutdownAll();
        SharedWebSocket.getInstance().shutdown();
    }

    private CommPathChooser() {}
}
