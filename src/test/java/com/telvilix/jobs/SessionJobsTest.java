/*
 * Robolectric tests that drive starting the app and keeping a session through the real screens:
 * the splash and welcome slides, login with a wrong and then a right password, the EULA, a
 * stored-token start, biometric re-login, password recovery, demo mode, switching to a Helix
 * system with a manual sync, logout, and the store's update and review checks. All tests but one
 * get a SignedIn session, either signed out or already signed in as the owner, and act through its
 * host. The Helix-switch test starts its own StandInCloud from a trimmed seed with its own
 * AppHost. tearDown closes whichever of the two a test set up, and shows reads the visible texts
 * from that same host.
 */
package com.telvilix.jobs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.EulaActivity;
import com.telvilix.activities.LoginActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.activities.SplashActivity;
import com.telvilix.activities.WelcomeActivity;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.UsersTable;
import com.telvilix.fragments.panels.helix.security.HelixStatusFragment;
import com.telvilix.cloud.StandInCloud;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.testing.AppHost;
import com.telvilix.testing.SignedIn;
import com.telvilix.testing.WorkerSleepBlocks;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import com.telvilix.util.Persistence;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;


/** Start and session, each from the screen where the app opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkerSleepBlocks.class)
public class SessionJobsTest {
    static final String HELIX = "5d0c3a10-0000-4000-8000-0000000000a1";
    /**
     * The Robolectric application; every string resource, Persistence value and content query in
     * these tests goes through it.
     */
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set by every test except the Helix-switch one, through SignedIn.cloudOnly or SignedIn.owner;
     * it stays null there, so tearDown and shows fall back to cloud and host.
     */
    SignedIn session;
    /**
     * Set only by the Helix-switch test, together with host; tearDown takes a non-null cloud as
     * the sign that host is set too.
     */
    StandInCloud cloud;
    AppHost host;
    @After
    public void tearDown() {
        if (session != null) {
            session.host.closeAll();
            session.close();
        }
        if (cloud != null) {
            host.closeAll();
            SharedWebSocket.getInstance().shutdown();
            cloud.stop();
        }
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly. contentEquals
     * compares characters, so styled text still matches. Hidden views are searched too. Null means
     * no match, for example in a dialog whose list has not bound its rows yet, which is why the
     * caller polls it.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Counts every row behind the content URI, with no projection or selection; try-with-resources
     * closes the cursor even if getCount throws.
     */
    int count(android.net.Uri uri) {
        try (Cursor c = ctx.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Uses the session's host when a SignedIn session exists, else the host the Helix-switch test
     * built, so tests call shows without knowing which one they have.
     */
    boolean shows(String text) {
        return (session != null ? session.host : host).visibleTexts().contains(text);
    }

    @Test
    public void splashShowsTheSlidesThenTheLoginScreen() throws Exception {
        // Signed out: the splash must lead to the welcome slides, showing their first title, and
        // skipping them must reach login with the onboarding flag stored and the auto_login extra
        // set to true.
        session = SignedIn.cloudOnly();
        session.host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(session.host.runUntilShown(WelcomeActivity.class, 5000));
        assertTrue(shows(ctx.getString(R.string.welcome_1_title)));
        session.host.current().findViewById(R.id.skip).performClick();
        assertTrue(session.host.runUntilShown(LoginActivity.class, 5000));
        assertTrue(Persistence.onBoardingShown(ctx));
        assertTrue(session.host.current().getIntent().getBooleanExtra("auto_login", false));
    }

    @Test
    public void logInRefusedThenEulaRejectedThenAcceptedReachesTheSyncedMainScreen() throws Exception {
        session = SignedIn.cloudOnly();
        LoginActivity login = session.host.launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.username)).setText("owner");
        ((EditText) login.findViewById(R.id.password)).setText("wrong-pass");
        login.findViewById(R.id.sign_in_button).performClick();
        // A wrong password must bring up the incorrect-login error on the same LoginActivity
        // instance and store no user API id; on failure, the visible texts become the assertion
        // message.
        assertTrue(session.host.visibleTexts().toString(),
                session.host.runUntil(() -> shows(ctx.getString(R.string.error_incorrect_login)), 30000));
        assertSame(login, session.host.current());
        assertNull(Persistence.getUserApiId(ctx));

        ((EditText) login.findViewById(R.id.password)).setText("owner-pass-1");
        login.findViewById(R.id.sign_in_button).performClick();
        // The right password leads to the EULA; rejecting it returns to login, leaves the EULA
        // unaccepted and leaves a token that cannot be refreshed.
        assertTrue(session.host.runUntilShown(EulaActivity.class, 60000));
        session.host.current().findViewById(R.id.reject).performClick();
        assertTrue(String.valueOf(session.host.current()), session.host.runUntilShown(LoginActivity.class, 30000));
        assertFalse(Persistence.getEulaAccepted(ctx));
        assertFalse(com.telvilix.network.remote.SharedHttpClient.getInstance().getToken().isRefreshable());

        // Logging in through the session helper now ends on the main screen. The synced content
        // must hold 8 devices and 2 users, the EULA must be accepted and the drawer must offer
        // logout.
        session.logIn("owner", "owner-pass-1");
        assertTrue(session.host.runUntilShown(MainActivity.class, 60000));
        MainActivity main = (MainActivity) session.host.current();
        assertTrue(session.host.runUntil(() -> shows("Barn (Concord)"), 60000));
        assertEquals(8, count(DevicesTable.CONTENT_URI));
        assertEquals(2, count(UsersTable.CONTENT_URI));
        assertTrue(Persistence.getEulaAccepted(ctx));
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.logout).isVisible());
    }

    @Test
    public void storedTokenSignsInFromSplash() throws Exception {
        session = SignedIn.owner();
        // Read before the launch, so only a sync made after the splash can pass the later
        // comparison.
        long synced = Persistence.getLastSyncTime(ctx);
        session.host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(session.host.runUntilShown(MainActivity.class, 5000));
        // the main screen it opens syncs with the stored token
        assertTrue(session.host.runUntil(() -> Persistence.getLastSyncTime(ctx) > synced, 60000));
        assertTrue(session.host.runUntil(() -> shows("Barn (Concord)"), 30000));
    }

    @Test
    public void biometricReLoginAfterLogOutReachesTheMainScreen() throws Exception {
        session = SignedIn.owner();
        MainActivity main = (MainActivity) session.host.current();
        assertTrue(session.host.runUntil(() -> shows("Barn (Concord)"), 60000));
        main.<NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(R.id.logout, 0);
        assertTrue(session.host.runUntilShown(LoginActivity.class, 5000));
        session.cloud.state().userByName("owner").remove("lastLogin");
        // the stored login opens the biometric prompt by itself; the finger is accepted
        assertTrue(session.host.runUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, 5000));
        // The biometric button must be visible while the prompt is up; the shadow then reports a
        // successful authentication.
        assertEquals(View.VISIBLE, session.host.current().findViewById(R.id.biometric).getVisibility());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(session.host.runUntilShown(MainActivity.class, 30000));
        assertTrue(session.cloud.state().userByName("owner").has("lastLogin"));
        assertTrue(session.host.visibleTexts().toString(), session.host.runUntil(() -> shows("Barn (Concord)"), 60000));
    }

    @Test
    public void recoversAPassword() throws Exception {
        session = SignedIn.cloudOnly();
        session.host.launch(LoginActivity.class, new Intent());
        // The forgot link opens an AlertDialog; run(100) lets it show before ShadowDialog hands it
        // back as the latest dialog.
        session.host.current().findViewById(R.id.forgot).performClick();
        session.host.run(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username_input_box)).setText("owner");
        ((EditText) dialog.findViewById(R.id.email_input_box)).setText("owner@home.test");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(session.host.runUntil(() -> shows(ctx.getString(R.string.request_reset_success)), 30000));

        // after a login and a logout the dialog shows the stored name: typing the e-mail is enough
        session.logIn("owner", "owner-pass-1");
        assertTrue(session.host.runUntil(() -> shows("Barn (Concord)"), 60000));
        session.host.current().<NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(R.id.logout, 0);
        assertTrue(session.host.runUntilShown(LoginActivity.class, 5000));
        session.host.current().findViewById(R.id.forgot).performClick();
        session.host.run(100);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // The username box now holds the stored name masked: for owner that is its first two
        // letters followed by three bullet characters, U+2022.
        assertEquals("ow\u2022\u2022\u2022", ((EditText) again.findViewById(R.id.username_input_box)).getText().toString());
        ((EditText) again.findViewById(R.id.email_input_box)).setText("owner@home.test");
        assertTrue("Request reset stays disabled", again.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(session.host.runUntil(() -> shows(ctx.getString(R.string.request_reset_success)), 30000));
    }

    @Test
    public void demoModeFromTheLoginMenuShowsTheSimulatedPanel() throws Exception {
        session = SignedIn.cloudOnly();
        session.host.launch(LoginActivity.class, new Intent());
        Toolbar toolbar = session.host.current().findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when the menu item is found and handled, so
        // this fails if the demo entry is missing from the toolbar.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.demo_mode, 0));
        assertTrue(session.host.runUntilShown(MainActivity.class, 5000));
        // The static demo flag must be set, and the main screen must show the simulated panel as
        // disarmed under its demo name.
        assertTrue(App.sDemoMode);
        assertTrue(session.host.visibleTexts().toString(), session.host.runUntil(() -> shows("Disarmed"), 30000));
        assertTrue(shows("Connect+ Demo Panel"));
    }

    @Test
    public void switchesToTheHelixSystemAndSyncsNow() throws Exception {
        // (no camera in this account: the dashboard's camera card needs a library the build does not jetify yet)
        JSONObject seed;
        // Reads seed.json from StandInCloud's package on the classpath and removes the last entry
        // of its devices array before the cloud starts with it.
        try (InputStream in = StandInCloud.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        seed.getJSONArray("devices").remove(seed.getJSONArray("devices").length() - 1);
        cloud = StandInCloud.start(0, seed.toString());
        // The saved environment and the re-initialised shared HTTP client point the app at this
        // cloud's base URL; both are set before the login screen is launched.
        Persistence.saveEnvironment(ctx, cloud.getBaseUrl());
        SharedHttpClient.getInstance().init(ctx);
        host = new AppHost();
        LoginActivity login = host.launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.username)).setText("owner");
        ((EditText) login.findViewById(R.id.password)).setText("owner-pass-1");
        login.findViewById(R.id.sign_in_button).performClick();
        assertTrue(host.runUntilShown(EulaActivity.class, 60000));
        // Unlike the session helpers, this test accepts the EULA itself on its way to the main
        // screen.
        host.current().findViewById(R.id.accept).performClick();
        assertTrue(host.runUntilShown(MainActivity.class, 60000));
        MainActivity main = (MainActivity) host.current();
        // The system selector is clicked only once it is visible and the device list has synced.
        assertTrue(host.runUntil(() -> main.findViewById(R.id.system_wrapper).getVisibility() == View.VISIBLE && shows("Barn (Concord)"), 60000));
        main.findViewById(R.id.system_wrapper).performClick();
        host.run(500);
        // The click opens a DialogFragment tagged systems; run(500) gives the fragment manager
        // time to add it.
        DialogFragment systems = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("systems");
        assertNotNull(systems);
        assertTrue(host.runUntil(() -> withText(systems.getDialog().getWindow().getDecorView(), "Home") != null, 5000));
        View home = withText(systems.getDialog().getWindow().getDecorView(), "Home");
        // If the Home text view is not clickable itself, the loop climbs its parents to the
        // nearest clickable one, the row, and clicks that.
        while (!home.isClickable()) {
            home = (View) home.getParent();
        }
        home.performClick();
        // The Helix status screen may sit directly in the activity's fragments or one level down
        // inside another fragment, so both levels are searched.
        assertTrue(host.runUntil(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof HelixStatusFragment || f.getChildFragmentManager().getFragments().stream()
                        .anyMatch(c -> c instanceof HelixStatusFragment)), 30000));
        // the socket connects and the panel's status reaches the status screen
        assertTrue(host.visibleTexts().toString(), host.runUntil(() -> shows("Disarmed"), 60000));

        // The same before-and-after check as the stored-token test: sync_now must move the last
        // sync time past this value, and the status must still read Disarmed afterwards.
        long synced = Persistence.getLastSyncTime(ctx);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.sync_now, 0));
        assertTrue(host.runUntil(() -> Persistence.getLastSyncTime(ctx) > synced, 60000));
        assertTrue(host.runUntil(() -> shows("Disarmed"), 30000));
    }

    @Test
    public void logsOutFromTheDrawer() throws Exception {
        session = SignedIn.owner();
        MainActivity main = (MainActivity) session.host.current();
        assertTrue(session.host.runUntil(() -> shows("Barn (Concord)"), 60000));
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.logout, 0);
        assertTrue(session.host.runUntilShown(LoginActivity.class, 5000));
        // Logout must leave a token that cannot be refreshed; launching the splash again then goes
        // to the welcome slides, not the main screen.
        assertFalse(com.telvilix.network.remote.SharedHttpClient.getInstance().getToken().isRefreshable());
        session.host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(session.host.runUntil(() -> session.host.current() instanceof WelcomeActivity, 5000));
    }

    @Test
    public void theStoreAnswersNoUpdateAndNoReviewAndTheAppCarriesOn() throws Exception {
        session = SignedIn.owner();
        MainActivity main = (MainActivity) session.host.current();
        // Asks Play Core for update info from the main screen. The wait's own result is ignored;
        // the completion check after it is what gets asserted.
        com.google.android.play.core.tasks.Task<com.google.android.play.core.appupdate.AppUpdateInfo> update =
                com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(main).getAppUpdateInfo();
        session.host.runUntil(update::isComplete, 30000);
        // the real Play Core library finds no store here: the check fails and no update flow starts
        assertTrue(update.isComplete() && !update.isSuccessful());
        com.telvilix.util.SimpleReviewManager.maybePromptForReview(main);
        // Read before the clock runs, so the review check time must have been written during
        // maybePromptForReview itself. Three seconds later the main screen must still be current,
        // with no update-ready text.
        long checked = Persistence.getReviewCheckTime(ctx);
        session.host.run(3000);
        assertSame(main, session.host.current());
        assertFalse(shows(ctx.getString(R.string.update_ready)));
        assertTrue(checked > 0);
    }
}
