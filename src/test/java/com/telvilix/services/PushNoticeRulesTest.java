/*
 * Checks which notice, if any, EventNotificationHandler and CameraNotificationHandler post for
 * push payloads given as string maps, reading back what Robolectric's notification manager shadow
 * holds. Each test first inserts device rows and creates one notification channel per device
 * through NotificationUtils, then calls a handler and compares the posted texts. eventNotice
 * cancels all notices before its call, so what it returns comes from that one payload. A null
 * result means the payload made no notice.
 */
package com.telvilix.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;

import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.testing.SignedIn;
import com.telvilix.util.NotificationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Which notice each push payload makes (EventNotificationHandler, CameraNotificationHandler). */
@RunWith(RobolectricTestRunner.class)
public class PushNoticeRulesTest {
    /**
     * Each id is used both as a DevicesTable device_id and as the channel id created for it.
     */
    private static final String PANEL = "panel-1";
    private static final String CAMERA = "camera-1";

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Inserts the device row, then creates a channel whose id is the device id, in the group named
     * by the string resource. An id never passed here has neither a row nor a channel.
     */
    private void device(String id, String name, int programId, int autoCfg, boolean suspended, int group) {
        ContentValues values = new ContentValues();
        values.put("device_id", id);
        values.put("name", name);
        values.put("program_id", programId);
        values.put("auto_cfg", autoCfg);
        values.put("suspended", suspended);
        mContext.getContentResolver().insert(DevicesTable.CONTENT_URI, values);
        NotificationUtils.createChannel(mContext, mContext.getString(group), id, name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * Pairs consecutive arguments as key then value, so data("a", "1", "b", "2") gives {a=1, b=2}.
     * An odd count throws on the last key.
     */
    private static Map<String, String> data(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        return data;
    }

    /**
     * Collects the EXTRA_TEXT of every posted notification. String.valueOf turns a missing text
     * into "null" instead of throwing.
     */
    private List<String> shown() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /** The text of the notice a panel event makes, or null when it makes none. */
    private String eventNotice(String... keyValues) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll empties the shadow's list, so texts.get(0) below can only come from this
        // payload.
        manager.cancelAll();
        EventNotificationHandler.handleEventNotification(mContext, data(keyValues));
        List<String> texts = shown();
        return texts.isEmpty() ? null : texts.get(0);
    }

    @Test
    public void eachPanelEventMakesTheNoticeOfItsKind() {
        device(PANEL, "Home", 32, 14, false, R.string.notif_channel_group_id_security);

        // The zone name comes from the first element of the bodyArgs JSON array.
        assertEquals("Back Door closed", eventNotice("deviceId", PANEL, "bodyKey", "OPEN_INACTIVE",
                "bodyArgs", "[\"Back Door\"]", "deviceType", "DWS", "inputIndex", "32"));
        // a zone without a name is called by its number, counted from 1
        assertEquals("Zone 3 opened", eventNotice("deviceId", PANEL, "bodyKey", "OPEN_ACTIVE", "bodyArgs", "[\"\"]",
                "json", "{\"indexFirst\":2}", "deviceType", "DWS", "inputIndex", "32"));
        assertEquals("Motion detected at Hall", eventNotice("deviceId", PANEL, "bodyKey", "MOMENTARY_OPEN_ACTIVE",
                "bodyArgs", "[\"Hall\"]", "deviceType", "PIR", "inputIndex", "256"));
        // A lock with an empty name is named by its nodeId, giving "Lock 4".
        assertEquals("Lock 4 was locked", eventNotice("deviceId", PANEL, "bodyKey", "LOCK_LOCKED", "bodyArgs", "[\"\"]",
                "nodeId", "4"));
    }

    @Test
    public void eventsThatCannotBeNamedOrPlacedMakeNoNotice() {
        device(PANEL, "Home", 32, 14, false, R.string.notif_channel_group_id_security);

        // In order: an unknown deviceType, a lock event without nodeId, and an ARMED key, each
        // giving no notice.
        assertEquals(null, eventNotice("deviceId", PANEL, "bodyKey", "OPEN_ACTIVE", "bodyArgs", "[\"Door\"]",
                "deviceType", "no such sensor", "inputIndex", "32"));
        assertEquals(null, eventNotice("deviceId", PANEL, "bodyKey", "LOCK_LOCKED", "bodyArgs", "[\"\"]"));
        assertEquals(null, eventNotice("deviceId", PANEL, "bodyKey", "ARMED", "bodyArgs", "[\"Door\"]"));
        // a system whose channel is gone (turned off or removed)
        assertEquals(null, eventNotice("deviceId", "panel-without-channel", "bodyKey", "OPEN_INACTIVE",
                "bodyArgs", "[\"Back Door\"]", "deviceType", "DWS", "inputIndex", "32"));
    }

    @Test
    public void cameraNoticesAreShownOnlyForFreshMotionOfAnActiveCamera() throws Exception {
        // try-with-resources closes the session at the end, even when an assertion fails.
        try (SignedIn session = SignedIn.cloudOnly()) {
            device(CAMERA, "Porch", 4096, 10, false, R.string.notif_channel_group_id_video);
            // camera-2 is inserted with suspended set to true.
            device("camera-2", "Shed", 4096, 10, true, R.string.notif_channel_group_id_video);
            long now = System.currentTimeMillis();
            // 16 minutes back is 16 × 60 × 1000 = 960000 ms before now.
            String old = String.valueOf(now - 16 * 60 * 1000);

            // The four calls are stale motion, a stale doorbell call, fresh tamper, and fresh
            // motion on the suspended camera. None of them may post a notice.
            CameraNotificationHandler.handleVideoNotification(mContext, data("deviceId", CAMERA, "startTime", old,
                    "eventType", "motion"));
            CameraNotificationHandler.handleDoorbellNotification(mContext, data("deviceId", CAMERA, "callingTimeUTC", old));
            CameraNotificationHandler.handleVideoNotification(mContext, data("deviceId", CAMERA,
                    "startTime", String.valueOf(now), "eventType", "tamper"));
            CameraNotificationHandler.handleVideoNotification(mContext, data("deviceId", "camera-2",
                    "startTime", String.valueOf(now), "eventType", "motion"));
            assertEquals(0, shown().size());

            // A fresh "pir" event on the active camera is the only one that posts, giving exactly
            // one notice.
            CameraNotificationHandler.handleVideoNotification(mContext, data("deviceId", CAMERA,
                    "startTime", String.valueOf(now), "eventType", "pir"));
            assertEquals(1, shown().size());
        }
    }
}
