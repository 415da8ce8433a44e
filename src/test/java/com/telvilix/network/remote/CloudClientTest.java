package com.telvilix.network.remote;

import static org.junit.Assert.*;

import android.content.Context;

import com.telvilix.cloud.StandInCloud;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.Persistence;
import com.telvilix.util.Token;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The token rules the session rests on (login, sync and the socket are covered through the screens). */
@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {
    static final String OWNER = "5d0c3a10-0000-4000-8000-000000000001";
    StandInCloud cloud;
    Context ctx;

    @Before public void setUp() throws Exception {
        cloud = StandInCloud.start(0);
        ctx = RuntimeEnvironment.getApplication();
        Persistence.saveEnvironment(ctx, cloud.getBaseUrl());
        SharedHttpClient.getInstance().init(ctx);
    }

    @After public void tearDown() {
        SharedWebSocket.getInstance().shutdown();
        cloud.stop();
    }

    @Test public void expiredTokenIsRefreshedAndARefusedRefreshEndsTheSession() throws Exception {
        assertNull(AlulaRequest.login("owner", "wrong-pass"));
        Token token = SharedHttpClient.getInstance().getToken();
        token.processJSONObject(new JSONObject(AlulaRequest.login("owner", "owner-pass-1")));

        // expired on the device: refreshed before the call
        String before = token.getAccessToken();
        token.setExpiration(0);
        assertNotNull(AlulaRequest.getSelf());
        assertNotEquals(before, token.getAccessToken());

        // expired at the cloud (401): refreshed and the call repeated
        before = token.getAccessToken();
        cloud.state().expireAccessTokens(OWNER);
        assertNotNull(AlulaRequest.getSelf());
        assertNotEquals(before, token.getAccessToken());

        // a refresh token the cloud does not know: no session left
        token.processJSONObject(new JSONObject().put("access_token", "stale").put("expires_at", 0).put("refresh_token", "rt-unknown"));
        assertNull(AlulaRequest.getSelf());
        assertFalse(token.isRefreshable());
    }
}
