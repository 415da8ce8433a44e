package com.telvilix.util;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.telvilix.R;
import com.telvilix.activities.EulaActivity;
import com.telvilix.activities.LoginActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.testing.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EULA acceptance is kept per user: another user on the same device is asked again, the first is not. */
@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

    @Test
    public void eulaAcceptanceIsPerUser() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            NavigationView nav = session.host.current().findViewById(R.id.nav_view);
            nav.getMenu().performIdentifierAction(R.id.logout, 0);
            assertTrue(session.host.runUntilShown(LoginActivity.class, 30000));

            LoginActivity login = (LoginActivity) session.host.current();
            ((EditText) login.findViewById(R.id.username)).setText("sam");
            ((EditText) login.findViewById(R.id.password)).setText("sub-pass-2");
            login.findViewById(R.id.sign_in_button).performClick();
            assertTrue(session.host.runUntilShown(EulaActivity.class, 60000));
            session.host.current().findViewById(R.id.reject).performClick();
            assertTrue(session.host.runUntilShown(LoginActivity.class, 30000));

            session.logIn("owner", "owner-pass-1");
            assertTrue(session.host.current() instanceof MainActivity);
        }
    }
}
