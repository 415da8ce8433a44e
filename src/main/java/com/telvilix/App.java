package com.telvilix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.net.ConnectivityManagerCompat;
import androidx.work.Configuration;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.Features;
import com.telvilix.util.Persistence;
import com.telvilix.util.Self;
import com.telvilix.workers.AccountSyncWorker;
import com.videogo.openapi.EZGlobalSDK;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.senab.bitmapcache.BitmapLruCache;

/**
 * Process-wide state shared by every screen, service and worker: the executors, the signed-in
 * user, demo mode, the bitmap cache and whether the app is on screen.
 *
 * The executors are built with the class, not in onCreate, because the content provider is
 * created before Application.onCreate runs and already queues work on sMainExecutor.
 */
public class App extends Application implements Configuration.Provider {

    /**
     * Delayed and repeating work: timeouts, retries, polling runners.
     */
    public static final ScheduledThreadPoolExecutor sScheduledExecutor = new ScheduledThreadPoolExecutor(4);

    /**
     * General background work: socket message handling, database opening, follow-up requests.
     * Threads are made as needed, so a slow job never holds up the others.
     */
    public static final ThreadPoolExecutor sMainExecutor = AsyncTask.newCachedThreadPool();

    /**
     * True while any activity of the app is started, that is, while the app is on screen.
     */
    public static final AtomicBoolean sInForeground = new AtomicBoolean(false);

    /**
     * Images keyed by URL or device id, kept in memory only.
     */
    public static BitmapLruCache sBitmapLruCache;

    /**
     * Set by the login screen's demo item and cleared whenever the login screen opens.
     */
    public static volatile boolean sDemoMode;

    /**
     * The signed-in user; null until login or the first sync has fetched it.
     */
    public static volatile Self sSelf;

    /**
     * Sent with every request the app makes: "app name/version (Android release; model)".
     */
    public static String sUserAgent;

    /**
     * Key of the camera cloud account the SDK signs in with. A placeholder, like the Places key in
     * HelixSettingsFragment; the real key belongs to the deployment.
     */
    private static final String EZVIZ_APP_KEY = "YOUR_EZVIZ_APP_KEY";

    private static App sInstance;

    /**
     * Guarded by App.class.
     */
    private static boolean sEzVizInitialized;

    /**
     * Number of activities between onStart and onStop. Only touched on the main thread.
     */
    private int mStartedActivities;

    /**
     * Tears the camera SDK down, so its threads and connections stop while the app is in the
     * background. initEzViz brings it back.
     */
    public static void finishExViz() {
        synchronized (App.class) {
            if (!sEzVizInitialized) {
                return;
            }
            EZGlobalSDK.finiLib();
            sEzVizInitialized = false;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * Starts the camera SDK unless it is running already, and hands it the stored camera access
     * token. Safe to call from any thread, as often as needed.
     */
    public static void initEzViz() {
        synchronized (App.class) {
            if (sEzVizInitialized || sInstance == null) {
                return;
            }

            EZGlobalSDK.initLib(sInstance, EZVIZ_APP_KEY);

            EZGlobalSDK sdk = EZGlobalSDK.getInstance();
            String accessToken = Persistence.getEzVizAccessToken(sInstance);
            // The token is also set by the sync once a fresh one is fetched. Setting the stored
            // one here lets a push handled after a teardown use the SDK straight away.
            if (sdk != null && !TextUtils.isEmpty(accessToken)) {
                sdk.setAccessToken(accessToken);
            }
            sEzVizInitialized = true;
        }
    }

    /**
     * True when a network is connected, whatever its kind.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is Wi-Fi or Ethernet, where the cameras on the local network
     * can be reached directly.
     */
    public static boolean isOnLAN(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        int type = info.getType();
        return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET;
    }

    /**
     * True when the active network may cost the user money per byte, such as a mobile network.
     */
    public static boolean isOnMeteredConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && ConnectivityManagerCompat.isActiveNetworkMetered(cm);
    }

    /**
     * Lets WorkManager start on first use (its start-up initialiser is removed in the manifest), so
     * the workers App enqueues in onCreate find it ready.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    private String buildUserAgent() {
        String version = "0";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return getString(R.string.app_name) + "/" + version
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        sUserAgent = buildUserAgent();

        sBitmapLruCache = new BitmapLruCache.Builder(this)
                .setMemoryCacheEnabled(true)
                .setMemoryCacheMaxSizeUsingHeapSize()
                .build();

        registerActivityLifecycleCallbacks(new ForegroundTracker());

        // The remote config reads these until the console sends other values (show_notifications
        // shows the drawer's Notifications item).
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);

        // Nothing else initialises these two. Until EncryptionManager has its key, stored tokens
        // and PINs cannot be read, and Features.getInstance() is null until init.
        EncryptionManager.init(this);
        Features.init(this);

        // Loads the cached token (getToken().loadFromCache) and gives the client the context it
        // saves refreshed tokens with. Needs EncryptionManager, since the token is stored
        // encrypted. The splash screen reads the token to choose the main or the login screen.
        SharedHttpClient.getInstance().init(this);

        // The account sync repeats every 6 hours and is not scheduled anywhere else. It only
        // schedules itself while the token just loaded is refreshable, and keeps an existing
        // schedule.
        AccountSyncWorker.enqueueWork(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (sBitmapLruCache != null) {
            sBitmapLruCache.trimMemory();
        }
    }

    /**
     * Counts started activities. Going from one to none means the app left the screen, and that
     * moment is recorded as the background time that validate-on-resume measures from.
     */
    private class ForegroundTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            mStartedActivities++;
            sInForeground.set(true);
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            mStartedActivities = Math.max(0, mStartedActivities - 1);
            // A configuration change stops the activity and starts its new instance right away;
            // that is not leaving.
            if (mStartedActivities == 0 && !activity.isChangingConfigurations()) {
                sInForeground.set(false);
                Persistence.saveBackgroundTime(activity);
            }
        }
    }
}
