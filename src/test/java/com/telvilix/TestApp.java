package com.telvilix;

import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.sqlite.SQLiteDatabase;

import com.telvilix.content.AppContentProvider;
import com.telvilix.network.common.CommPath;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.common.CommPath;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.handlers.HelixResponse;
import com.telvilix.network.remote.handlers.StatusResponse;
import com.telvilix.testing.AndroidKeyStoreStandIn;
import com.telvilix.util.Demo;
import com.telvilix.util.Persistence;
import com.telvilix.util.Features;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The application Robolectric runs in place of App (it picks "Test" + the class name). Each test is a new
 * process on a device: the statics that a process would start without are cleared first, and the JVM, which
 * has no AndroidKeyStore, gets the device key store's stand-in before App initialises.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        AndroidKeyStoreStandIn.install();
        SharedWebSocket socket = (SharedWebSocket) read(SharedWebSocket.class, "sInstance");
        if (socket != null) {
            socket.shutdown();
            // The last process's socket thread ends with it: frames still queued are dropped, one in hand is
            // finished before the statics that it reads are cleared.
            ThreadPoolExecutor receiver = (ThreadPoolExecutor) read(SharedWebSocket.class, socket, "mReceiveExecutor");
            receiver.shutdownNow();
            try {
                receiver.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        clear(SharedWebSocket.class, "sInstance");
        SQLiteDatabase db = AppContentProvider.getRawDatabase();
        if (db != null) {
            db.close();
        }
        clear(AppContentProvider.class, "sDb");
        clear(SharedHttpClient.class, "sInstance");
        clear(Features.class, "sInstance");
        clear(Persistence.class, "sPrefs");
        clear(Persistence.class, "sEditor");
        try {
            clear(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Demo.destroy();
        // What the panel handlers remember per device (sync time, config version, alarm) lives with the process.
        CommPath.clearLastSyncTimes();
        ((Map<?, ?>) read(HelixResponse.class, "sConfigMap")).clear();
        ((Map<?, ?>) read(HelixResponse.class, "sAlarmMap")).clear();
        ((Map<?, ?>) read(StatusResponse.class, "sOfflineMap")).clear();
        sDemoMode = false;
        sInForeground.set(false);
        sSelf = null;
        createProviders();
        super.onCreate();
    }

    /** As Android does when it starts the process: the manifest's content providers before onCreate. */
    @SuppressWarnings("unchecked")
    private void createProviders() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                Robolectric.setupContentProvider(
                        (Class<? extends ContentProvider>) Class.forName(provider.name), provider.authority);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object read(Class<?> owner, String name) {
        return read(owner, null, name);
    }

    private static Object read(Class<?> owner, Object instance, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
