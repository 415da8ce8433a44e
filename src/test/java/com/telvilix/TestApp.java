package com.telvilix;

import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.sqlite.SQLiteDatabase;

import com.telvilix.content.AppContentProvider;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.testing.AndroidKeyStoreStandIn;
import com.telvilix.util.Demo;
import com.telvilix.util.Features;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * The application Robolectric runs in place of App (it picks "Test" + the class name). Each test is a new
 * process on a device: the statics that a process would start without are cleared first, and the JVM, which
 * has no AndroidKeyStore, gets the device key store's stand-in before App initialises.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        AndroidKeyStoreStandIn.install();
        SQLiteDatabase db = AppContentProvider.getRawDatabase();
        if (db != null) {
            db.close();
        }
        clear(AppContentProvider.class, "sDb");
        if (read(SharedWebSocket.class, "sInstance") != null) {
            SharedWebSocket.getInstance().shutdown();
        }
        clear(SharedWebSocket.class, "sInstance");
        clear(SharedHttpClient.class, "sInstance");
        clear(Features.class, "sInstance");
        // Per-panel memory kept in final maps: the sync's 15-second guard, the last config version
        // (a repeat skips the index requests), alarm and offline marks.
        ((java.util.Map<?, ?>) read(com.telvilix.network.common.CommPath.class, "sSyncTimes")).clear();
        ((java.util.Map<?, ?>) read(com.telvilix.network.remote.handlers.HelixResponse.class, "sConfigMap")).clear();
        ((java.util.Map<?, ?>) read(com.telvilix.network.remote.handlers.HelixResponse.class, "sAlarmMap")).clear();
        ((java.util.Map<?, ?>) read(com.telvilix.network.remote.handlers.StatusResponse.class, "sOfflineMap")).clear();
        Demo.destroy();
        sDemoMode = false;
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
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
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
