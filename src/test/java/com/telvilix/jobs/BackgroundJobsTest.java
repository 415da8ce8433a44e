package com.telvilix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.telvilix.services.OurFcmListenerService;
import com.telvilix.testing.SignedIn;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 36–39: what the system starts (push messages, workers, broadcasts, the account screen, the LAN scan). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    static final String HELIX = "5d0c3a10-0000-4000-8000-0000000000a1";
    static final String CAMERA = "5d0c3a10-0000-4000-8000-0000000000c1";
    static final String OWNER = "5d0c3a10-0000-4000-8000-000000000001";

    static RemoteMessage push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build();
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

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
            OurFcmListenerService service = Robolectric.buildService(OurFcmListenerService.class).create().get();
            String now = String.valueOf(System.currentTimeMillis());

            service.onMessageReceived(push("json", "{\"indexFirst\":0}", "deviceId", HELIX, "bodyKey", "OPEN_ACTIVE",
                    "bodyArgs", "[\"Front Door\"]", "deviceType", "DWS", "inputIndex", "32"));
            service.onMessageReceived(push("category", "video", "deviceId", CAMERA, "startTime", now,
                    "eventType", "motion", "serialNumber", "E10000021", "hardwareId", "RE703", "thumb", "media/thumbs/1.png"));
            service.onMessageReceived(push("category", "doorbell", "deviceId", CAMERA, "callingTimeUTC", now,
                    "serialNumber", "E10000021", "hardwareId", "RE703", "thumb", "media/thumbs/2.png"));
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
        JSONArray tokens = session.cloud.state().user(OWNER).optJSONArray("pushTokens");
        return tokens == null ? "" : tokens.toString();
    }
}
