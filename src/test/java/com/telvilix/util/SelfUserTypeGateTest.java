package com.telvilix.util;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.activities.LoginActivity;
import com.telvilix.cloud.StandInCloud;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.testing.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The user-type gate: a user of a type above 96 (an installer's account) is kept out at login. */
@RunWith(RobolectricTestRunner.class)
public class SelfUserTypeGateTest {
    StandInCloud cloud;

    @After
    public void tearDown() {
        // The shared web socket is shut down first, then the cloud it was connected to.
        SharedWebSocket.getInstance().shutdown();
        cloud.stop();
    }

    @Test
    public void aUserTypeAbove96IsRefusedAtLogin() throws Exception {
        JSONObject seed;
        // seed.json is read as a classpath resource next to StandInCloud's package.
        try (InputStream in = StandInCloud.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Copies the second seed user through a toString round trip, so the original entry is left
        // as it is. The copy then gets its own id, credentials and uType 128 before it is
        // appended.
        JSONObject installer = new JSONObject(seed.getJSONArray("users").getJSONObject(1).toString())
                .put("id", "5d0c3a10-0000-4000-8000-000000000009").put("username", "installer")
                .put("password", "inst-pass-9").put("uType", 128).put("userType", "installer");
        seed.getJSONArray("users").put(installer);
        // Port 0 lets the server take a free port. The base URL is saved as the environment before
        // the HTTP client is initialised, so the client uses it.
        cloud = StandInCloud.start(0, seed.toString());
        Context ctx = RuntimeEnvironment.getApplication();
        Persistence.saveEnvironment(ctx, cloud.getBaseUrl());
        SharedHttpClient.getInstance().init(ctx);

        AppHost host = new AppHost();
        LoginActivity login = host.launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.username)).setText("installer");
        ((EditText) login.findViewById(R.id.password)).setText("inst-pass-9");
        login.findViewById(R.id.sign_in_button).performClick();
        String title = ctx.getString(R.string.dlg_user_type_not_supported_title);
        // Waits up to 60000 for the latest dialog to be a showing AlertDialog.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 60000));
        // Runs a while longer so that any navigation after the dialog would have happened before
        // the checks.
        host.run(1000);
        // assertSame requires the very same LoginActivity instance, so a relaunch of the login
        // screen would also fail.
        assertSame(login, host.current());
        assertNull(Persistence.getBiometricToken(ctx));
        assertEquals(title, ((android.widget.TextView) ShadowDialog.getLatestDialog()
                .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }
}
