package com.telvilix.network.remote.handlers;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.network.remote.SharedHttpClient;

import org.json.JSONObject;

/**
 * Handles events on the "internal.auth" channel, which concern the socket's own session. The
 * event is {"data": {"cmdrsp": ..., "payload": {...}}}:
 * - "tokenExpired": the access token the socket runs on has run out. The shared token is
 *   refreshed at once; AlulaResponse.handleTokenRefresh then hands the new token to the socket.
 *   If the server refuses the refresh token, ACTION_LOGIN_NEEDED is broadcast.
 * - "accessToken": the answer to a token the app sent; payload {"accepted": false} is treated
 *   like "tokenExpired".
 * - "sessionRevoked": the session was ended on the server (password change, user removed), so
 *   the user has to sign in again.
 * Runs on the executor that delivers socket messages, so the blocking refresh is allowed here.
 */
public class AuthResponse {
    private static final String TAG = "AuthResponse";

    public static void processEvent(Context context, JSONObject event) {
        JSONObject data = event.optJSONObject("data");
        if (data == null) {
            return;
        }
        String cmdrsp = data.optString("cmdrsp");
        if (TextUtils.isEmpty(cmdrsp)) {
            return;
        }
        JSONObject payload = data.optJSONObject("payload");

        if (cmdrsp.equals("tokenExpired")
                || (cmdrsp.equals("accessToken") && payload != null && !payload.optBoolean("accepted", true))) {
            SharedHttpClient client = SharedHttpClient.getInstance();
            // A failed refresh only ends the session when the server refused the refresh token;
            // after a network failure the next call tries again.
            if (!client.refreshToken() && !client.getToken().isRefreshable()) {
                loginNeeded(context);
            }
        } else if (cmdrsp.equals("sessionRevoked")) {
            SharedHttpClient.getInstance().getToken().setUnrefreshable();
            loginNeeded(context);
        }
    }

    private static void loginNeeded(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_LOGIN_NEEDED"));
    }

    private AuthResponse() {
    }
}
