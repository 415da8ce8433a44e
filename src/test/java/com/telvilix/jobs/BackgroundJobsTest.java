/*
 * Runs the entry points the system calls, inside sessions from SignedIn: a host that advances the
 * app, and a cloud whose state the tests read and change. Push messages are passed to the FCM
 * service and come out as shown notices and an uploaded token. Queued workers are found with
 * queuedWork, run one at a time with runWork, and their effects are checked in the provider and
 * the cloud. Other tests cover a camera-unregistered broadcast, the authenticator's add-account
 * intent, the notification listener, and the LAN scan from the drawer to the info dialog. Sessions
 * are closed by try-with-resources.
 */
package com.telvilix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ListenableWorker;
import androidx.work.impl.model.WorkSpec;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.LoginActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.auth.AuthenticatorService;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.IPDevicesTable;
import com.telvilix.content.NotificationsTable;
import com.telvilix.content.VideoClipsTable;
import com.telvilix.network.local.lan.NetworkScanner;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.receivers.CameraUnregisteredReceiver;
import com.telvilix.services.NotificationService;
import com.telvilix.services.OurFcmListenerService;
import com.telvilix.testing.SignedIn;
import com.telvilix.util.Persistence;
import com.telvilix.workers.AccountSyncWorker;
import com.telvilix.workers.CameraMigrationWorker;
import com.telvilix.workers.CameraNetworkScanWorker;
import com.telvilix.workers.CameraStatusWorker;
import com.telvilix.workers.NotificationDismissWorker;
import com.telvilix.workers.NotificationRetrievalWorker;
import com.telvilix.workers.TerminationWorker;
import com.telvilix.workers.UserPreferencesWorker;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the system starts (push messages, workers, broadcasts, the account screen, the LAN scan). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Ids of the panel, camera and owner known to the session's cloud. The camera id also names
     * its notification channel and its dismiss work.
     */
    static final String HELIX = "5d0c3a10-0000-4000-8000-0000000000a1";
    static final String CAMERA = "5d0c3a10-0000-4000-8000-0000000000c1";
    static final String OWNER = "5d0c3a10-0000-4000-8000-000000000001";

    /**
     * Arguments alternate key, value. For example push("a", "1", "b", "2") gives the data map
     * {a=1, b=2}; an odd count throws on the last key.
     */
    static RemoteMessage push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        // Only the data map is read by the tests; the sender is fixed.
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build();
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Joins title and text with " / " so one string can be matched, for example "Security event /
     * Front Door opened". A missing text appears as "null".
     */
    static List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return titles;
    }

    @Test
    public void pushMessagesShowTheirNoticesAndANewTokenReachesTheCloud() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            // the first sync has made the camera's channel
            session.host.runUntil(() -> notifications().getNotificationChannel(CAMERA) != null, 30000);
            // The service is built and created as the system would, then its callbacks are called
            // directly.
            OurFcmListenerService service = Robolectric.buildService(OurFcmListenerService.class).create().get();
            String now = String.valueOf(System.currentTimeMillis());

            // A panel event: bodyKey selects the message and bodyArgs fills in "Front Door",
            // giving the opened text asserted below.
            service.onMessageReceived(push("json", "{\"indexFirst\":0}", "deviceId", HELIX, "bodyKey", "OPEN_ACTIVE",
                    "bodyArgs", "[\"Front Door\"]", "deviceType", "DWS", "inputIndex", "32"));
            // A motion event timed now from the camera; only the start of its title is checked,
            // because the text varies.
            service.onMessageReceived(push("category", "video", "deviceId", CAMERA, "startTime", now,
                    "eventType", "motion", "serialNumber", "E10000021", "hardwareId", "RE703", "thumb", "media/thumbs/1.png"));
            // A doorbell call from the same camera.
            service.onMessageReceived(push("category", "doorbell", "deviceId", CAMERA, "callingTimeUTC", now,
                    "serialNumber", "E10000021", "hardwareId", "RE703", "thumb", "media/thumbs/2.png"));
            // The token reaches the cloud asynchronously, so the test waits up to 5000 ms until
            // the owner's record lists it.
            service.onNewToken("fcm-token-36");
            session.host.runUntil(() -> tokens(session).contains("fcm-token-36"), 5000);

            List<String> titles = shownTitles();
            assertTrue(titles.toString(), titles.contains("Security event / Front Door opened"));
            assertTrue(titles.toString(), titles.stream().anyMatch(t -> t.startsWith("Motion detected: Front Door Camera / ")));
            assertTrue(titles.toString(), titles.contains("Front Door Camera: someone is at the door / Someone is at the door"));
            assertTrue(tokens(session).contains("fcm-token-36"));
        }
    }

    static String tokens(SignedIn session) {
        // pushTokens may be missing before any upload; an empty string is returned then, so
        // contains() is false instead of throwing.
        JSONArray tokens = session.cloud.state().user(OWNER).optJSONArray("pushTokens");
        return tokens == null ? "" : tokens.toString();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static String value(Uri uri, String column) {
        try (Cursor cursor = app().getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            // Returns null when the cursor is null or empty, so a missing row fails an equality
            // check instead of throwing.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    static int count(Uri uri) {
        try (Cursor cursor = app().getContentResolver().query(uri, null, null, null, null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    @Test
    public void theWorkersTheSignedInAppQueuesDoTheirWork() throws Exception {
        // the device is on Wi-Fi, where the cameras on the local network are looked for
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // cloudOnly leaves the login to the test, so the cloud can be changed before the app first
        // reads it.
        try (SignedIn session = SignedIn.cloudOnly()) {
            // a camera another video account still holds
            session.cloud.state().device(CAMERA).camera().put("accountId", "vmedia");
            session.logIn("owner", "owner-pass-1");
            assertTrue(session.host.runUntilShown(MainActivity.class, 20000));

            // The migration work is tagged with TAG plus the camera id, one per camera; queuedWork
            // waits up to 20000 ms for it.
            WorkSpec migration = session.host.queuedWork(CameraMigrationWorker.TAG + CAMERA, 20000);
            assertEquals(ListenableWorker.Result.success(), session.host.runWork(migration));
            // Both the cloud and the local cameras row now show the camera on the app's account.
            assertEquals("alula", session.cloud.state().device(CAMERA).camera().getString("accountId"));
            assertEquals("alula", value(Uri.withAppendedPath(CamerasTable.CONTENT_URI, CAMERA), "accountId"));

            // Local notices are removed first, so the count after retrieval is exactly what the
            // worker fetched: 2.
            app().getContentResolver().delete(NotificationsTable.CONTENT_URI, null, null);
            WorkSpec retrieval = session.host.queuedWork(NotificationRetrievalWorker.TAG, 5000);
            assertEquals(ListenableWorker.Result.success(), session.host.runWork(retrieval));
            assertEquals(2, count(NotificationsTable.CONTENT_URI));

            // The value changes only in the cloud; the worker has to copy 90 into the local
            // preferences.
            session.cloud.state().user(OWNER).getJSONObject("preferences").put("background_duration", 90);
            WorkSpec preferences = session.host.queuedWork(UserPreferencesWorker.TAG, 5000);
            assertEquals(ListenableWorker.Result.success(), session.host.runWork(preferences));
            assertEquals(90, Persistence.getBackgroundDuration(app()));

            // The camera is marked offline locally, and the status worker brings it back to
            // online, stored as "1".
            ContentValues offline = new ContentValues();
            offline.put("online", false);
            app().getContentResolver().update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, CAMERA), offline, null, null);
            WorkSpec status = session.host.queuedWork(CameraStatusWorker.TAG, 5000);
            assertEquals(ListenableWorker.Result.success(), session.host.runWork(status));
            assertEquals("1", value(Uri.withAppendedPath(CamerasTable.CONTENT_URI, CAMERA), "online"));

            // Here the scan worker only has to succeed; scan results are checked in the last test.
            WorkSpec scan = session.host.queuedWork(CameraNetworkScanWorker.TAG, 5000);
            assertEquals(ListenableWorker.Result.success(), session.host.runWork(scan));

            // the account sync App schedules at start while a session is stored
            AccountSyncWorker.enqueueWork(app());
            // Reset to 0, so a positive value after the run shows that the worker wrote a new
            // time.
            Persistence.saveLastSyncTime(app(), 0);
            WorkSpec sync = session.host.queuedWork(AccountSyncWorker.TAG, 5000);
            assertEquals(ListenableWorker.Result.success(), session.host.runWork(sync));
            assertTrue(Persistence.getLastSyncTime(app()) > 0);
            // The same sync also put the branding logo into the shared bitmap cache, left the
            // panel's suspended flag at "0" and made the panel's channel.
            assertNotNull(App.sBitmapLruCache.get("/branding/logo.png"));
            assertEquals("0", value(Uri.withAppendedPath(DevicesTable.CONTENT_URI, HELIX), "suspended"));
            assertNotNull(notifications().getNotificationChannel(HELIX));
        }
    }

    @Test
    public void theWorkersPushMessagesQueueDoTheirWork() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            // Also waits for at least one clip row, whose id is reused in the push.
            session.host.runUntil(() -> notifications().getNotificationChannel(CAMERA) != null
                    && count(VideoClipsTable.CONTENT_URI) > 0, 30000);
            String clipId = value(VideoClipsTable.CONTENT_URI, "_id");
            // Clips are removed, so the clip row checked at the end can only come from the clip
            // work.
            app().getContentResolver().delete(VideoClipsTable.CONTENT_URI, null, null);
            // the app goes to the background and its live connection is gone
            session.host.home();
            // The socket is shut down, so the push is handled without a live connection.
            SharedWebSocket.getInstance().shutdown();

            OurFcmListenerService service = Robolectric.buildService(OurFcmListenerService.class).create().get();
            service.onMessageReceived(push("category", "video", "deviceId", CAMERA,
                    "startTime", String.valueOf(System.currentTimeMillis()), "eventType", "motion", "clipId", clipId,
                    "url", "media/clips/" + clipId + ".mp4", "serialNumber", "E10000021", "hardwareId", "RE703"));
            // Exactly one notice is shown: the motion event.
            assertEquals(1, shownTitles().size());

            // The push queued termination work, and running it leaves the socket disconnected.
            WorkSpec termination = session.host.queuedWork(TerminationWorker.TAG, 5000);
            assertEquals(ListenableWorker.Result.success(), session.host.runWork(termination));
            assertFalse(SharedWebSocket.getInstance().isConnected());

            // The dismiss work is tagged with the camera id, and running it removes the shown
            // notice.
            WorkSpec dismiss = session.host.queuedWork(CAMERA, 5000);
            assertEquals(ListenableWorker.Result.success(), session.host.runWork(dismiss));
            assertEquals(0, shownTitles().size());

            // the clip is fetched once the user is back
            session.host.launch(MainActivity.class, new Intent());
            session.host.run(500);
            // Work tagged with the clip id fetches the clip and stores the url given in the push.
            WorkSpec clip = session.host.queuedWork(clipId, 5000);
            assertEquals(ListenableWorker.Result.success(), session.host.runWork(clip));
            assertEquals("media/clips/" + clipId + ".mp4",
                    value(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI, clipId), "url"));
        }
    }

    @Test
    public void anUnregisteredCameraIsSuspendedAndLosesItsChannel() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            session.host.runUntil(() -> notifications().getNotificationChannel(CAMERA) != null, 30000);
            // Sent as another camera app does when it unregisters the device; the package name is
            // that other app's.
            app().sendBroadcast(new Intent(CameraUnregisteredReceiver.ACTION_CAMERA_UNREGISTERED)
                    .putExtra("deviceId", CAMERA).putExtra("packageName", "com.example.othercameraapp"));
            // 200 ms gives the receiver time to write the device row and drop the channel.
            session.host.run(200);

            // The device row reads suspended "1", and the camera's channel no longer exists.
            assertEquals("1", value(Uri.withAppendedPath(DevicesTable.CONTENT_URI, CAMERA), "suspended"));
            assertNull(notifications().getNotificationChannel(CAMERA));
        }
    }

    @Test
    public void addingAnAccountInTheSettingsOpensTheLoginScreen() throws Exception {
        try (SignedIn session = SignedIn.cloudOnly()) {
            // the system's account manager binds the authenticator and asks it to add an account
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
            AuthenticatorService service = Robolectric.buildService(AuthenticatorService.class).create().get();
            // The binder from onBind is wrapped as the AIDL interface, the way the system's
            // account manager uses it.
            IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                    service.onBind(new Intent("android.accounts.AccountAuthenticator")));
            // A one-element array lets the anonymous callback hand back the result bundle.
            Bundle[] result = new Bundle[1];
            authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle value) {
                    result[0] = value;
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            }, "com.telvilix", null, null, new Bundle());

            // The result carries the intent to open, which the host launches as the system would.
            Intent login = result[0].getParcelable(AccountManager.KEY_INTENT);
            session.host.launch(LoginActivity.class, login);
            session.host.run(200);
            assertTrue(session.host.current() instanceof LoginActivity);
            assertNotNull(session.host.current().findViewById(R.id.sign_in_button));
        }
    }

    @Test
    public void theNotificationListenerMirrorsTheActiveNotifications() {
        // The shadow lets the test place active notifications before the listener connects.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        ShadowNotificationListenerService system = Shadow.extract(service);
        Notification notice = new NotificationCompat.Builder(app(), "summary").setContentTitle("Security event").build();
        // One active notice from this app, posted with the "summary" channel id.
        system.addActiveNotification(app().getPackageName(), 1, notice);

        // Connecting makes the service copy the active notices into its static list.
        service.onListenerConnected();
        assertEquals(1, NotificationService.getNotifications().size());
        // Removing that same notice empties the list again.
        service.onNotificationRemoved(NotificationService.getNotifications().get(0));
        assertTrue(NotificationService.getNotifications().isEmpty());
    }

    @Test
    public void theLocalNetworkScanFillsTheListAndTheInfoScreen() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            // a loopback address, so the scan stays on this machine
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
            shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

            MainActivity main = (MainActivity) session.host.current();
            NavigationView drawer = main.findViewById(R.id.nav_view);
            // the first sync has ended (the drawer offers the dealer's page)
            assertTrue(session.host.runUntil(() -> drawer.getMenu().findItem(R.id.dealer).isVisible(), 30000));
            // Opening the network item in the drawer starts the scan.
            drawer.getMenu().performIdentifierAction(R.id.network, 0);
            assertTrue(session.host.runUntil(() -> !NetworkScanner.isScanning()
                    && count(IPDevicesTable.CONTENT_URI) == 254, 90000));
            // Extra time for the list to show the stored rows.
            session.host.run(500);

            TextView address = main.getWindow().getDecorView().findViewById(R.id.device_ip_address);
            String ip = address.getText().toString();
            assertTrue(ip, ip.startsWith("127.0.0."));
            View item = address;
            // Climbs from the address view to the RecyclerView's direct child, the list item that
            // handles the click.
            while (!(item.getParent() instanceof RecyclerView)) {
                item = (View) item.getParent();
            }
            item.performClick();
            session.host.run(500);
            // The info dialog opened by the click shows the same address as the clicked row.
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals(ip, ((TextView) info.findViewById(R.id.device_ip_address)).getText().toString());
        }
    }
}
