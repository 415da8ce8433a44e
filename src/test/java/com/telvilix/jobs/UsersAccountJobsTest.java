package com.telvilix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.hardware.biometrics.BiometricManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.telvilix.R;
import com.telvilix.TestApp;
import com.telvilix.activities.AboutActivity;
import com.telvilix.activities.AppSettingsActivity;
import com.telvilix.activities.AccountProfileActivity;
import com.telvilix.activities.AddUserActivity;
import com.telvilix.activities.DealerInfoActivity;
import com.telvilix.activities.EzVizLivePlayerActivity;
import com.telvilix.activities.LegacySettingsActivity;
import com.telvilix.activities.LiveHelpActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.activities.ManageAccessActivity;
import com.telvilix.activities.ManageSystemActivity;
import com.telvilix.activities.ManageUserActivity;
import com.telvilix.activities.UserOptionsActivity;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.UsersTable;
import com.telvilix.testing.AppHost;
import com.telvilix.testing.SignedIn;
import com.telvilix.testing.WorkerSleepBlocks;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.Persistence;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

/** Users, a user's access, own profile, app settings, dealer / help / about. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = TestApp.class)
public class UsersAccountJobsTest {
    private static final String HOME = "5d0c3a10-0000-4000-8000-0000000000a1";
    private static final String SAM = "5d0c3a10-0000-4000-8000-000000000002";
    private static final String OWNER = "5d0c3a10-0000-4000-8000-000000000001";

    /** Picks an item of the main screen's drawer as the user does. */
    private static void drawer(SignedIn session, int itemId) {
        // The current screen must be MainActivity, or the cast fails; performIdentifierAction runs
        // the item's handler as a tap would.
        MainActivity main = (MainActivity) session.host.current();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
    }

    /**
     * setText changes the field as typing would, so text watchers on it fire, without focus or the
     * keyboard being involved.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * performClick runs the view's click listener directly, with no touch events.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The list row on the current screen that shows the given text, scrolling the lists down to it if needed. */
    private static View row(SignedIn session, String text) {
        // Searches the whole window of the current screen, so rows in any visible list can be
        // found.
        View root = session.host.current().getWindow().getDecorView();
        // Each poll scrolls every visible list to its end before searching, so rows bound late or
        // further down get created. The wait's own result is ignored; the assertNotNull below is
        // what fails, with the missing text in its message.
        session.host.runUntil(() -> {
            scrollDown(root);
            return find(root, text) != null;
        }, 8000);
        View view = find(root, text);
        assertNotNull("no row " + text, view);
        return rowOf(view);
    }

    /** The row of a list (not a pager's page) that holds the view. */
    private static View rowOf(View view) {
        // Climbs until the parent is a RecyclerView whose own parent is not a ViewPager2. For a
        // TextView in a row layout, in a list, in a pager page, it stops at the row layout, not at
        // the page held by the pager's inner RecyclerView.
        while (!(view.getParent() instanceof RecyclerView) || view.getParent().getParent() instanceof ViewPager2) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void scrollDown(View view) {
        // The pager's inner RecyclerView is skipped, so scrolling never changes the page shown;
        // only lists on screen are scrolled.
        if (view instanceof RecyclerView && view.isShown() && !(view.getParent() instanceof ViewPager2)) {
            RecyclerView list = (RecyclerView) view;
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        }
        // The recursion continues into children even after a scroll, so lists nested inside other
        // views or lists are scrolled too.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scrollDown(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The device has no biometrics, so the app asks for the password. */
    private static void noBiometrics(Activity activity) {
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
    }

    private static View find(View view, String text) {
        // A view that is not shown, through its own visibility or an ancestor's, is pruned along
        // with its whole subtree, unlike withText in the session tests.
        if (!view.isShown()) {
            return null;
        }
        // The text is trimmed before the exact comparison, so padding spaces around a label still
        // match.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean shows(SignedIn session, String text) {
        // Waits up to 8 seconds. It never returns false: it either returns true or throws with the
        // current screen and its visible texts, so the assertTrue around each call only documents
        // intent.
        if (!session.host.runUntil(() -> session.host.visibleTexts().contains(text), 8000)) {
            throw new AssertionError("no " + text + " on " + session.host.current() + ": " + session.host.visibleTexts());
        }
        return true;
    }

    private static Dialog dialog() {
        // The most recent dialog Robolectric saw shown, or null if none has been; callers run the
        // clock briefly first so the dialog exists.
        return ShadowDialog.getLatestDialog();
    }

    private static Button button(Dialog dialog, int which) {
        // Covers both the AppCompat AlertDialog and the platform one, since app screens create
        // either kind; any other Dialog type fails the cast.
        return dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
    }

    private static void shown(SignedIn session, Class<? extends Activity> screen) {
        // Five seconds to reach the given screen, else the error names the actual screen and its
        // texts.
        if (!session.host.runUntilShown(screen, 5000)) {
            throw new AssertionError("not " + screen.getSimpleName() + " but " + session.host.current() + ": "
                    + session.host.visibleTexts());
        }
    }

    /** The owner is on the Helix system (as after a notification tap), until its panel settings (PIN length) are known. */
    private static void onHelix(SignedIn session) {
        // Must be called while MainActivity is current.
        MainActivity main = (MainActivity) session.host.current();
        // Waits for the synced device list before switching, so the system it selects exists
        // locally.
        assertTrue(session.host.runUntil(() -> session.host.visibleTexts().contains("Barn (Concord)"), 30000));
        // Calls onNewIntent on the running main screen with a deviceId extra, the same path a
        // notification tap takes, instead of starting a new activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main,
                new Intent(main, MainActivity.class).putExtra("deviceId", HOME));
        // Polls the local Helix row for HOME until max_code_length is above zero; a null cursor or
        // a missing row keeps the wait going, as a zero length does.
        assertTrue(session.host.runUntil(() -> {
            try (Cursor helix = main.getContentResolver().query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, HOME),
                    new String[]{"max_code_length"}, null, null, null)) {
                return helix != null && helix.moveToFirst() && helix.getInt(0) > 0;
            }
        }, 20000));
    }

    private static void openUsers(SignedIn session) {
        // Needs the main screen current; the account drawer item opens ManageAccessActivity, which
        // must list Sam Sub before the test goes on.
        drawer(session, R.id.account);
        shown(session, ManageAccessActivity.class);
        assertTrue(shows(session, "Sam Sub"));
    }

    @Test
    public void ownerSearchesAddsAndDeletesUsers() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            openUsers(session);
            Activity users = session.host.current();
            // The search oli hides Sam Sub and keeps Olivia Owner; clearing it brings Sam Sub
            // back.
            type(users, R.id.search_terms, "oli");
            assertTrue(session.host.runUntil(() -> !session.host.visibleTexts().contains("Sam Sub"), 5000));
            assertTrue(session.host.visibleTexts().contains("Olivia Owner"));
            type(users, R.id.search_terms, "");
            assertTrue(shows(session, "Sam Sub"));

            click(users, R.id.add_user);
            shown(session, AddUserActivity.class);
            AddUserActivity add = (AddUserActivity) session.host.current();
            // run(100) lets the add-user form finish setting up before fields are typed into.
            session.host.run(100);
            type(add, R.id.first_name, "Nora");
            type(add, R.id.last_name, "New");
            type(add, R.id.email, "nora@home.test");
            // The taken username sam must report not available; nora passes, and suggest fills in
            // a password of at least 12 characters.
            type(add, R.id.username, "sam");
            click(add, R.id.validate_username);
            assertTrue(shows(session, add.getString(R.string.error_not_available)));
            type(add, R.id.username, "nora");
            click(add, R.id.validate_username);
            click(add, R.id.suggest);
            String password = ((EditText) add.findViewById(R.id.password)).getText().toString();
            assertTrue(password.length() >= 12);
            // The add button turns enabled only after the checks; the test waits for it instead of
            // clicking right away.
            assertTrue(session.host.runUntil(() -> add.findViewById(R.id.add_user).isEnabled(), 5000));
            click(add, R.id.add_user);
            shown(session, ManageAccessActivity.class);
            // The cloud's new user record must hold the typed first name and exactly the suggested
            // password.
            JSONObject nora = session.cloud.state().userByName("nora");
            assertEquals("Nora", nora.getString("nameFirst"));
            assertEquals(password, nora.getString("password"));
            assertTrue(shows(session, "Nora New"));

            row(session, "Sam Sub").performClick();
            shown(session, ManageUserActivity.class);
            // Deletes Sam from the toolbar menu and confirms in the dialog; Sam must leave the
            // list and the cloud must hold no user with SAM's id.
            shadowOf(session.host.current()).clickMenuItem(R.id.delete_user);
            button(dialog(), DialogInterface.BUTTON_POSITIVE).performClick();
            shown(session, ManageAccessActivity.class);
            assertTrue(session.host.runUntil(() -> !session.host.visibleTexts().contains("Sam Sub"), 8000));
            assertNull(session.cloud.state().user(SAM));
        }
    }

    @Test
    public void pinOnlyUserFromTheSystemsPage() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            onHelix(session);
            openUsers(session);
            ManageAccessActivity access = (ManageAccessActivity) session.host.current();
            ((ViewPager2) access.findViewById(R.id.view_pager)).setCurrentItem(1, false);
            row(session, "Home").performClick();
            shown(session, ManageSystemActivity.class);
            assertTrue(shows(session, "Sam Sub"));

            click(session.host.current(), R.id.add_user);
            shown(session, AddUserActivity.class);
            AddUserActivity add = (AddUserActivity) session.host.current();
            session.host.run(100);
            // keypad_user selects a PIN-only user, so only names and a PIN are entered.
            click(add, R.id.keypad_user);
            type(add, R.id.first_name, "Kim");
            type(add, R.id.last_name, "Keypad");
            // PIN 1234 must be refused as taken; 2468 passes, and the add button must then turn
            // enabled.
            type(add, R.id.user_pin, "1234");
            click(add, R.id.validate_pin);
            assertTrue(shows(session, add.getString(R.string.error_pin_not_available)));
            type(add, R.id.user_pin, "2468");
            click(add, R.id.validate_pin);
            assertTrue(session.host.runUntil(() -> add.findViewById(R.id.add_user).isEnabled(), 5000));
            click(add, R.id.add_user);
            shown(session, ManageSystemActivity.class);
            assertTrue(shows(session, "Kim Keypad"));
            String kim;
            // The new user's api_id is read from the local users table by first name, bound to the
            // ? placeholder, so the cloud panel can be checked under that id.
            try (Cursor row = add.getContentResolver().query(UsersTable.CONTENT_URI, new String[]{"api_id"},
                    "first_name = ?", new String[]{"Kim"}, null)) {
                assertTrue(row.moveToFirst());
                kim = row.getString(0);
            }
            assertEquals("2468", session.cloud.state().device(HOME).panel.getUser(kim).getString("pin"));
        }
    }

    @Test
    public void ownerSetsSubUsersPinAndMasterOnASystem() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            onHelix(session);
            openUsers(session);
            row(session, "Sam Sub").performClick();
            shown(session, ManageUserActivity.class);
            row(session, "Home").performClick();
            shown(session, UserOptionsActivity.class);
            UserOptionsActivity options = (UserOptionsActivity) session.host.current();
            // The options screen loads Sam's existing PIN 5678 from the system before anything is
            // changed.
            assertTrue(session.host.runUntil(() -> "5678".equals(
                    ((EditText) options.findViewById(R.id.user_pin)).getText().toString()), 5000));

            // Turning on master must also check can_bypass.
            click(options, R.id.master_user);
            assertTrue(((android.widget.Checkable) options.findViewById(R.id.can_bypass)).isChecked());
            // As on the add screen, 1234 is refused as taken and 4321 accepted before save turns
            // enabled.
            type(options, R.id.user_pin, "1234");
            click(options, R.id.validate_pin);
            assertTrue(shows(session, options.getString(R.string.error_pin_not_available)));
            type(options, R.id.user_pin, "4321");
            click(options, R.id.validate_pin);
            assertTrue(session.host.runUntil(() -> options.findViewById(R.id.options_save).isEnabled(), 5000));
            click(options, R.id.options_save);
            shown(session, ManageUserActivity.class);

            // Saving must have written the new PIN and both the master and bypass-zones flags onto
            // Sam's user on the HOME panel in the cloud.
            JSONObject sam = session.cloud.state().device(HOME).panel.getUser(SAM);
            assertEquals("4321", sam.getString("pin"));
            assertTrue(sam.getBoolean("authMaster"));
            assertTrue(sam.getBoolean("authBypassZones"));
        }
    }

    @Test
    public void savingASwitchKeepsTheStoredPin() throws Exception {
        try (SignedIn session = SignedIn.cloudOnly()) {
            // Demo mode supplies the users and the Connect+ Demo Panel, so no cloud sign-in is
            // needed.
            session.demoMode();
            drawer(session, R.id.account);
            shown(session, ManageAccessActivity.class);
            row(session, "Jack Doe").performClick();
            shown(session, ManageUserActivity.class);
            row(session, "Connect+ Demo Panel").performClick();
            shown(session, UserOptionsActivity.class);
            UserOptionsActivity options = (UserOptionsActivity) session.host.current();
            // The stored PIN 3456 must appear in the field before the switch is changed.
            assertTrue(session.host.runUntil(() -> "3456".equals(
                    ((EditText) options.findViewById(R.id.user_pin)).getText().toString()), 5000));
            click(options, R.id.can_bypass);
            click(options, R.id.options_save);
            shown(session, ManageUserActivity.class);
            // The local Helix users table keeps the PIN encrypted; decrypting it must still give
            // 3456 after the switch alone was changed and saved.
            try (Cursor row = options.getContentResolver().query(HelixUsersTable.CONTENT_URI, new String[]{"pin"},
                    "username = ?", new String[]{"jackdoe"}, null)) {
                assertTrue(row.moveToFirst());
                assertEquals("3456", EncryptionManager.decrypt(row.getString(0)));
            }
        }
    }

    @Test
    @Config(shadows = WorkerSleepBlocks.class) // else the sync's camera-SDK poll runs the clock past the snackbars
    public void ownProfileAndPasswordChange() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            drawer(session, R.id.my_info);
            shown(session, AccountProfileActivity.class);
            Activity profile = session.host.current();
            // The profile loads the owner's first name Olivia; saving Liv must change the cloud
            // record's nameFirst.
            assertTrue(session.host.runUntil(() -> "Olivia".equals(
                    ((EditText) profile.findViewById(R.id.first_name)).getText().toString()), 5000));
            type(profile, R.id.first_name, "Liv");
            click(profile, R.id.contact_save);
            assertTrue(session.host.runUntil(() -> "Liv".equals(session.cloud.state().user(OWNER).optString("nameFirst")), 5000));

            // With biometrics turned off, change password asks for the current password in a
            // dialog.
            noBiometrics(profile);
            click(profile, R.id.change_password);
            session.host.run(100);
            Dialog change = dialog();
            ((EditText) change.findViewById(R.id.current_password)).setText("owner-pass-1");
            ((EditText) change.findViewById(R.id.new_password)).setText("Gr33n-Lantern!Oak");
            ((EditText) change.findViewById(R.id.confirm_new_password)).setText("Gr33n-Lantern!Oak");
            // The positive button must be enabled once the current, new and confirmed passwords
            // are filled in; after success, the cloud must hold the new password.
            assertTrue(button(change, DialogInterface.BUTTON_POSITIVE).isEnabled());
            button(change, DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(shows(session, profile.getString(R.string.change_password_success)));
            assertEquals("Gr33n-Lantern!Oak", session.cloud.state().user(OWNER).getString("password"));
        }
    }

    @Test
    public void validateOnResumeAndBackgroundDuration() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            // Biometrics are turned off first, so turning on validation asks for a password in a
            // dialog.
            noBiometrics(session.host.current());
            drawer(session, R.id.settings);
            // AppSettingsActivity with no system selected, else the panel's settings that extend the app's
            session.host.runUntil(() -> session.host.current() instanceof AppSettingsActivity
                    || session.host.current() instanceof LegacySettingsActivity, 5000);
            AppCompatActivity settings = (AppCompatActivity) session.host.current();
            session.host.run(200);
            // The preferences fragment is looked up in main_frame after run(200) gives it time to
            // attach.
            PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                    settings.getSupportFragmentManager().findFragmentById(R.id.main_frame);
            SwitchPreference onResume = fragment.findPreference("validate_on_resume");
            // Validation on resume starts off. Turning it on opens a password dialog; after the
            // password, a second dialog asks whom the change applies to.
            assertFalse(onResume.isChecked());
            onResume.performClick();
            session.host.run(100);
            Dialog password = dialog();
            ((EditText) password.findViewById(R.id.password)).setText("owner-pass-1");
            button(password, DialogInterface.BUTTON_POSITIVE).performClick();
            session.host.run(100);
            button(dialog(), DialogInterface.BUTTON_NEGATIVE).performClick(); // just me
            // The choice must reach the owner's preferences in the cloud, check the switch and set
            // the local flag.
            assertTrue(session.host.runUntil(() -> session.cloud.state().user(OWNER)
                    .optJSONObject("preferences").optBoolean("validate_on_resume"), 5000));
            assertTrue(onResume.isChecked());
            assertTrue(Persistence.getValidateOnResume(settings));

            // The owner asks after one second away; that too is kept for the owner alone.
            CameraJobsTest.change(fragment.findPreference("background_duration"), 1);
            session.host.run(100);
            button(dialog(), DialogInterface.BUTTON_NEGATIVE).performClick(); // just me
            assertTrue(session.host.runUntil(() -> "1".equals(session.cloud.state().user(OWNER)
                    .optJSONObject("preferences").optString("background_duration")), 5000));
            // Both the cloud's string preference and the local value must now be 1.
            assertEquals(1, Persistence.getBackgroundDuration(settings));

            // The user leaves a camera's live view with home for longer than that and comes back.
            session.host.back();
            shown(session, MainActivity.class);
            CameraJobsTest.cameraRow(session).findViewById(R.id.live_capture).performClick();
            shown(session, EzVizLivePlayerActivity.class);
            // Leaving with home from the camera's live view must mark validation as required once
            // more than one second has passed.
            session.host.home();
            assertTrue(session.host.runUntil(() -> Persistence.isValidationRequired(settings), 5000));
            session.host.returnToApp();
            String title = settings.getString(R.string.app_login_to_continue_title);
            // The latest dialog must be showing before its window is read, and must carry the
            // log-in-to-continue title.
            assertTrue(session.host.runUntil(() -> dialog().isShowing()
                    && AppHost.texts(dialog().getWindow().getDecorView()).contains(title), 8000));
        }
    }

    @Test
    public void dealerInfoLiveHelpAndAbout() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            drawer(session, R.id.dealer);
            shown(session, DealerInfoActivity.class);
            assertTrue(shows(session, "Stand-in Security Services Ltd."));
            assertTrue(shows(session, "555-0100"));
            session.host.back();
            shown(session, MainActivity.class);

            drawer(session, R.id.live_help);
            shown(session, LiveHelpActivity.class);
            session.host.run(100);
            WebView help = firstWebView(session.host.current().getWindow().getDecorView());
            // The help page's WebView must have loaded exactly the live_help_url string.
            assertEquals(session.host.current().getString(R.string.live_help_url), shadowOf(help).getLastLoadedUrl());
            session.host.back();
            shown(session, MainActivity.class);

            drawer(session, R.id.about);
            shown(session, AboutActivity.class);
            AboutActivity about = (AboutActivity) session.host.current();
            session.host.run(100);
            TabLayout tabs = about.findViewById(R.id.pager_tabs);
            String[] titles = about.getResources().getStringArray(R.array.about_tab_titles);
            // The about screen has one tab for each title in the resource array.
            assertEquals(titles.length, tabs.getTabCount());
            ViewPager2 pager = about.findViewById(R.id.view_pager);
            // The libraries the app ships, each with its licence's name; a licence opens with its address.
            TextView[] licence = new TextView[1];
            // The one-element array lets the lambda keep the licence view it found. The wait ends
            // only when that view is also shown.
            assertTrue(session.host.runUntil(() -> (licence[0] = pager.findViewById(
                    com.mikepenz.aboutlibraries.R.id.libraryLicense)) != null && licence[0].isShown(), 8000));
            // The libraries list, found through the licence row's parent, must hold more than 100
            // entries.
            assertTrue(((RecyclerView) rowOf(licence[0]).getParent()).getAdapter().getItemCount() > 100);
            String name = licence[0].getText().toString();
            // The licence's shown name must not consist only of lowercase letters, digits and
            // underscores.
            assertFalse(name, name.matches("[a-z0-9_]+"));
            licence[0].performClick();
            session.host.run(100);
            // Clicking the licence opens a dialog whose texts hold its name, then the licence's
            // text: and an http address.
            assertTrue(AppHost.texts(dialog().getWindow().getDecorView()).toString().contains(name + ". The licence's text: http"));
            // The EULA, privacy and help pages ship with the app.
            for (int page : new int[] {R.string.eula_url, R.string.privacy_policy_url, R.string.live_help_url}) {
                // Opens the last path segment of each URL from the app's assets; open throws if
                // the file is missing, which fails the test.
                about.getAssets().open(Uri.parse(about.getString(page)).getLastPathSegment()).close();
            }
            // The last tab holds the privacy policy; its WebView must have loaded
            // privacy_policy_url.
            pager.setCurrentItem(titles.length - 1, false);
            session.host.run(100);
            WebView privacy = firstWebView(pager);
            assertEquals(about.getString(R.string.privacy_policy_url), shadowOf(privacy).getLastLoadedUrl());
        }
    }

    private static WebView firstWebView(View view) {
        // Depth-first, it returns the first WebView that is visible and shown, so the WebView of a
        // page the pager keeps off screen is skipped; null if none.
        if (view instanceof WebView && view.getVisibility() == View.VISIBLE && view.isShown()) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = firstWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
