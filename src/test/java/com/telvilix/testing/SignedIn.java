package com.telvilix.testing;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.telvilix.R;
import com.telvilix.activities.EulaActivity;
import com.telvilix.activities.LoginActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.cloud.StandInCloud;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.util.Persistence;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * A user signed in against the stand-in cloud the way the app does it: the login screen with the owner's
 * credentials, the EULA accepted, the main screen after the first sync.
 */
public class SignedIn implements AutoCloseable {
    public final StandInCloud cloud;
    public final AppHost host = new AppHost();

    private SignedIn(StandInCloud cloud) {
        this.cloud = cloud;
    }

    /** The stand-in cloud on a free port with the app's cloud setting pointed at it; nobody signed in yet. */
    public static SignedIn cloudOnly() throws IOException {
        StandInCloud cloud = StandInCloud.start(0);
        Context context = RuntimeEnvironment.getApplication();
        Persistence.saveEnvironment(context, cloud.getBaseUrl());
        SharedHttpClient.getInstance().init(context);
        return new SignedIn(cloud);
    }

    /** Signs in as the given user on the login screen and waits for the main screen. */
    public static SignedIn as(String user, String password) throws IOException {
        SignedIn session = cloudOnly();
        session.logIn(user, password);
        if (!session.host.runUntilShown(MainActivity.class, 20000)) {
            throw new AssertionError("no main screen after login: " + session.host.visibleTexts());
        }
        return session;
    }

    public static SignedIn owner() throws IOException {
        return as("owner", "owner-pass-1");
    }

    /** Chooses demo mode from the login screen's menu and waits for the main screen. */
    public void demoMode() {
        LoginActivity login = host.launch(LoginActivity.class, new Intent());
        androidx.appcompat.widget.Toolbar bar = login.findViewById(R.id.toolbar);
        if (!host.runUntil(() -> bar.getMenu().performIdentifierAction(R.id.demo_mode, 0), 5000)
                || !host.runUntilShown(MainActivity.class, 20000)) {
            throw new AssertionError("no demo main screen: " + host.visibleTexts());
        }
    }

    /** Types the credentials on the login screen, presses sign in and accepts the EULA if it is shown. */
    public void logIn(String user, String password) {
        if (!(host.current() instanceof LoginActivity)) {
            host.launch(LoginActivity.class, new Intent());
        }
        LoginActivity login = (LoginActivity) host.current();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        host.runUntil(() -> host.current() instanceof EulaActivity || host.current() instanceof MainActivity, 20000);
        if (host.current() instanceof EulaActivity) {
            host.current().findViewById(R.id.accept).performClick();
        }
    }

    @Override
    public void close() {
        host.closeAll();
        SharedWebSocket.getInstance().shutdown();
        cloud.stop();
    }
}
