package com.telvilix.network.remote;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import com.telvilix.App;
import com.telvilix.cloud.StandInCloud;
import com.telvilix.content.*;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.util.Persistence;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {
    static final String HELIX = "5d0c3a10-0000-4000-8000-0000000000a1";
    StandInCloud cloud;
    Context ctx;
    ContentResolver cr;

    @Before public void setUp() throws Exception {
        cloud = StandInCloud.start(0);
        ctx = RuntimeEnvironment.getApplication();
        cr = ctx.getContentResolver();
        Persistence.saveEnvironment(ctx, cloud.getBaseUrl());
        SharedHttpClient.getInstance().init(ctx);
    }

    @After public void tearDown() {
        SharedWebSocket.getInstance().shutdown();
        cloud.stop();
    }

    int count(Uri uri, String where, String... args) {
        Cursor c = cr.query(uri, null, where, args, null);
        int n = c == null ? -1 : c.getCount();
        if (c != null) c.close();
        return n;
    }

    int helixInt(String column) {
        Cursor c = cr.query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, HELIX), new String[]{column}, null, null, null);
        int v = c != null && c.moveToFirst() ? c.getInt(0) : -1;
        if (c != null) c.close();
        return v;
    }

    void waitFor(String what, java.util.function.BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (ok.getAsBoolean()) return;
            try { Thread.sleep(100); } catch (InterruptedException e) { return; }
        }
        fail("timed out waiting for " + what);
    }

    @Test public void signsInSyncsAndDrivesThePanel() throws Exception {
        String body = AlulaRequest.login("owner", "owner-pass-1");
        assertNotNull(body);
        SharedHttpClient.getInstance().getToken().processJSONObject(new JSONObject(body));
        SharedHttpClient.getInstance().getToken().saveToCache(ctx);
        App.sSelf = AlulaRequest.getSelf();
        assertTrue(App.sSelf.isOwner());
        AlulaResponse.handleAccountUsers(cr, AlulaRequest.getAccountUsers());
        assertEquals(2, count(UsersTable.CONTENT_URI, null));
        AlulaResponse.handleBranding(cr, AlulaRequest.getDealerBranding(App.sSelf.getDealerId()));
        assertEquals(1, count(BrandingTable.CONTENT_URI, null));
        AlulaResponse.handleDevices(ctx, AlulaRequest.getSecurityDevices());
        assertEquals(7, count(DevicesTable.CONTENT_URI, null));
        assertEquals(2, count(HelixUsersTable.CONTENT_URI, "device_id_fkey = ?", HELIX));
        AlulaResponse.handleDevices(ctx, AlulaRequest.getCameraDevices());
        waitFor("camera clips", () -> count(VideoClipsTable.CONTENT_URI, null) > 0);

        SharedWebSocket.getInstance().connect(ctx);
        waitFor("panel status", () -> helixInt("arming_level") == 1);
        waitFor("12 zones", () -> count(HelixZonesTable.CONTENT_URI, "device_id_fkey = ?", HELIX) == 12);
        waitFor("scenes", () -> count(HelixScenesTable.CONTENT_URI, "device_id_fkey = ?", HELIX) == 2);

        SharedWebSocket.getInstance().requestForceArm(HELIX, ArmingLevel.LEVEL_4, 1);
        waitFor("armed away", () -> helixInt("arming_level") == 4);
        SharedWebSocket.getInstance().requestDisarmWithPin(HELIX, false, false, "1234");
        waitFor("disarmed", () -> helixInt("arming_level") == 1);
        assertEquals(1, cloud.state().device(HELIX).panel.getArmingLevel());

        // an expired token is refreshed on the next call
        String before = SharedHttpClient.getInstance().getToken().getAccessToken();
        SharedHttpClient.getInstance().getToken().setExpiration(0);
        assertNotNull(AlulaRequest.getSelf());
        assertNotEquals(before, SharedHttpClient.getInstance().getToken().getAccessToken());
    }
}
