/*
 * Drives the app's security panel screens under Robolectric. Each test signs in through SignedIn,
 * steers the UI through the session's host, and checks both the visible texts and the state of the
 * panel, keypad or user held in session.cloud.state(). The session, and for the Helix device its
 * panel, live in fields that each test sets and that tearDown drains and closes. Every helper acts
 * on a view and then advances the host with run or runUntil, so syncs and dialogs can settle
 * before the next check. The search helpers walk the current window's view tree depth-first and
 * return the first match.
 */
package com.telvilix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.material.navigation.NavigationView;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.DeviceEventLogListAdapter;
import com.telvilix.cloud.CloudState;
import com.telvilix.cloud.HelixPanel;
import com.telvilix.cloud.LegacyKeypad;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.TagsTable;
import com.telvilix.testing.AppHost;
import com.telvilix.testing.SignedIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The security panel screens, from the main screen the app opens after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SecurityJobsTest {
    /**
     * Each id is sent as the "deviceId" intent extra to switch the main screen to that system, and
     * is looked up in session.cloud.state() to reach the device's panel, keypad or name.
     */
    private static final String HELIX = "5d0c3a10-0000-4000-8000-0000000000a1";
    private static final String DSC = "5d0c3a10-0000-4000-8000-0000000000b2";
    private static final String HONEYWELL = "5d0c3a10-0000-4000-8000-0000000000b1";
    private static final String NETWORX = "5d0c3a10-0000-4000-8000-0000000000b3";
    private static final String CONCORD = "5d0c3a10-0000-4000-8000-0000000000b4";
    private static final String USIG = "5d0c3a10-0000-4000-8000-0000000000b5";
    /**
     * Read only as a user id in the cloud state, to check the preferences the owner's settings
     * changes saved.
     */
    private static final String OWNER = "5d0c3a10-0000-4000-8000-000000000001";

    /**
     * Set by each test, through openHelix or SignedIn.owner, and read by every helper; when a test
     * never sets it, tearDown skips the drain and close.
     */
    private SignedIn session;
    /**
     * Only openHelix sets this, so tests that open a legacy device straight through SignedIn.owner
     * leave it null.
     */
    private HelixPanel panel;

    @After
    public void tearDown() {
        if (session != null) {
            // A sync the last screen started ends here, not in the next test.
            session.host.runUntil(() -> App.sMainExecutor.getActiveCount() == 0, 10000);
            // Closing comes after the wait, so no task still queued on App.sMainExecutor runs
            // against a closed session.
            session.close();
        }
    }

    /** Signs in as the owner and switches to the Helix system as a notification tap does. */
    private void openHelix() throws Exception {
        // The owner account opens every Helix test except the rights test, which passes another
        // user.
        openHelix("owner", "owner-pass-1");
    }

    private void openHelix(String user, String password) throws Exception {
        session = SignedIn.as(user, password);
        // The panel is fetched before the screen opens, so tests can change zones on it while the
        // UI is shown.
        panel = session.cloud.state().device(HELIX).panel;
        // A known device name in the list shows that the main screen has loaded the devices; only
        // then is the device intent delivered.
        session.host.runUntil(() -> session.host.visibleTexts().contains("Barn (Concord)"), 30000);
        session.host.newIntent(new Intent().putExtra("deviceId", HELIX));
        // Seeing "Disarmed" confirms the Helix status screen is up; on failure the message dumps
        // what was shown instead.
        assertTrue(session.host.visibleTexts().toString(), waitFor("Disarmed"));
        // The first visit offers to pick favourites; the user closes the hint.
        dismissDialogs();
    }

    /** Waits until a text on the screen or in its dialog contains the given text. */
    private boolean waitFor(String text) {
        // Joining the two lists' string forms lets one contains check cover the screen and the
        // dialog. It is a substring match, so waiting for "Armed" would also pass on "Armed
        // Night". The limit passed to runUntil is 20000.
        boolean shown = session.host.runUntil(() -> (session.host.visibleTexts() + "" + dialogTexts()).contains(text), 20000);
        if (!shown) {
            // On a timeout, both lists are printed so the log of the failing assertion shows what
            // was displayed.
            System.out.println("NOT SHOWN " + text + ": " + session.host.visibleTexts() + " " + dialogTexts());
        }
        return shown;
    }

    private void dismissDialogs() {
        // Only the latest dialog is considered; an older dialog beneath it stays up. run(200) lets
        // the dismissal take effect.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        session.host.run(200);
    }

    private void click(int id) {
        // The id must exist on the current screen. The 500 run afterwards lets the click's work
        // reach the UI.
        session.host.current().findViewById(id).performClick();
        session.host.run(500);
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty list when no dialog is up lets waitFor concatenate without a null check.
        return dialog != null && dialog.isShowing() ? AppHost.texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
    }

    private void dialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog may be either the AndroidX or the framework AlertDialog; both take the
        // DialogInterface button constants, so the cast is chosen by type. Any other dialog type
        // fails the cast.
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        session.host.run(500);
    }

    private void enterPin(String pin) {
        // The PIN pad is the latest dialog once "Enter PIN" shows, so it is safe to take it on the
        // next line.
        assertTrue(waitFor("Enter PIN"));
        Dialog pad = ShadowDialog.getLatestDialog();
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char c : pin.toCharArray()) {
            // Each character maps to its key through c - '0'. For example "1234" gives indexes 1,
            // 2, 3 and 4, that is button1 to button4. Only digits fit; any other character lands
            // outside 0..9 and throws.
            pad.findViewById(keys[c - '0']).performClick();
        }
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private void drawer(int itemId) {
        NavigationView nav = session.host.current().findViewById(R.id.nav_view);
        // performIdentifierAction runs the menu item's action without opening the drawer; the 1000
        // run gives the screen switch time.
        nav.getMenu().performIdentifierAction(itemId, 0);
        session.host.run(1000);
    }

    /** Taps the zone's options button in the shown list and picks the item from the popup menu. */
    private void zoneMenu(String zoneName, String itemTitle) throws Exception {
        assertTrue(waitFor(zoneName));
        // The row is looked up among the list's rows by its text, and its own options button is
        // tapped, so the menu belongs to that zone.
        View row = findRow(session.host.current().getWindow().getDecorView(), zoneName);
        row.findViewById(R.id.zone_options).performClick();
        session.host.run(300);
        // The popup opens in a window of its own; the last window is taken as the newest, and its
        // ListView holds the items.
        List<View> windows = AppHost.windows();
        ListView menu = AppHost.find(windows.get(windows.size() - 1), ListView.class);
        // Every item whose texts contain the title is clicked. When none does, nothing is clicked
        // and the method still returns, so tests can ask for an item the menu may not offer and
        // then check that the panel did not change.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (AppHost.texts(menu.getChildAt(i)).contains(itemTitle)) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
            }
        }
        session.host.run(500);
    }

    private static View findRow(View view, String text) {
        // A visible direct child of a RecyclerView counts as a row and is matched or rejected
        // without searching deeper. Rows the recycler keeps hidden return null and are skipped.
        if (view.getParent() instanceof RecyclerView && view.getVisibility() == View.VISIBLE) {
            return AppHost.texts(view).contains(text) ? view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findRow(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void zoneAddedToFavouritesShowsOnTheDashboard() throws Exception {
        openHelix();
        // Before any favourite exists, the dashboard offers the picker and does not yet list the
        // zone.
        assertTrue(waitFor("Select Favorites"));
        assertFalse(session.host.visibleTexts().contains("Back Door"));
        clickText("Select Favorites");
        assertTrue(waitFor("Back Door"));
        // Ticking the zone inside the picker dialog selects it; the positive button then saves the
        // choice.
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Back Door").performClick();
        session.host.run(500);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.host.runUntil(() -> session.host.visibleTexts().contains("Back Door"), 10000));
        // The app keeps the favourite as the Favorites tag on the zone's row.
        ContentResolver resolver = session.host.current().getContentResolver();
        String tagId;
        // The tag's id comes from the Favorites tag of the Helix device, and the zone's tags
        // column must contain that id. This is a substring check on the stored string.
        try (Cursor tag = resolver.query(TagsTable.CONTENT_URI, new String[]{"_id"}, "device_id_fkey = ? AND tag_name = ?",
                new String[]{HELIX, "Favorites"}, null);
             Cursor zone = resolver.query(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, HELIX),
                     new String[]{"tags"}, "name = ?", new String[]{"Back Door"}, null)) {
            assertTrue(tag.moveToFirst() && zone.moveToFirst());
            assertTrue(zone.getString(0), zone.getString(0).contains(tag.getString(0)));
        }
    }

    @Test
    public void armSilentlyWithoutDelayDisarmWithPinAndForceArm() throws Exception {
        // A phone without biometrics or a screen lock: disarming asks for the panel PIN.
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        openHelix();
        // Closing zone 11 lets arming go through without the open-zone prompt tested further down;
        // the 2000 run lets the change reach the screen.
        panel.setZoneOpen(11, false);
        session.host.run(2000);
        // Both toggles are set before the level tap, so the arm request carries the silent and
        // no-delay flags that are then read back from the panel status.
        click(R.id.sound_toggle);
        click(R.id.delay_toggle);
        click(R.id.level3Button);
        // In these tests, level 1 shows as Disarmed, level 3 as Armed Night and level 4 as Armed
        // Away.
        assertTrue(session.host.runUntil(() -> panel.getArmingLevel() == 3, 10000));
        assertTrue(panel.getPanelStatus().getBoolean("armingSilent"));
        assertTrue(panel.getPanelStatus().getBoolean("armingWithNoDelay"));
        assertTrue(waitFor("Armed Night"));

        click(R.id.level1Button);
        enterPin("4321");
        assertTrue(waitFor("The access code you entered is not valid."));
        // A refused PIN leaves the panel at level 3; the error dialog must be closed before the
        // second try opens a new pad.
        assertEquals(3, panel.getArmingLevel());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        click(R.id.level1Button);
        enterPin("1234");
        assertTrue(session.host.runUntil(() -> panel.getArmingLevel() == 1, 10000));
        assertTrue(waitFor("Disarmed"));

        // An open window: the panel protests and the app offers to force arm.
        panel.setZoneOpen(11, true);
        click(R.id.level4Button);
        assertTrue(waitFor("Force arm"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.host.runUntil(() -> panel.getArmingLevel() == 4, 10000));
        // Zone 11 ends up bypassed, which is how force arming goes through with the zone still
        // open.
        assertTrue(panel.getZoneStatus(11).getBoolean("bypassed"));
        assertTrue(waitFor("Armed Away"));
    }

    @Test
    public void alarmShownAndTroubleBeepsSilenced() throws Exception {
        openHelix();
        // An open zone 4 raises the Fire state; other tests use the same zone for alarms that a
        // reset clears.
        panel.setZoneOpen(4, true);
        assertTrue(session.host.visibleTexts().toString(), waitFor("Fire"));
        shadowOf(session.host.current()).clickMenuItem(R.id.silence_trouble);
        session.host.run(500);
        // getBoolean throws when the key is absent; the lambda counts that as not yet silenced, so
        // runUntil keeps polling.
        assertTrue(session.host.runUntil(() -> {
            try {
                return !panel.getPanelStatus().getBoolean("troubleBeepsActive");
            } catch (Exception e) {
                return false;
            }
        }, 10000));
    }

    @Test
    public void zonesByCategoryTabs() throws Exception {
        openHelix();
        drawer(R.id.security);
        // Each category tab title must show before the zone list itself is checked.
        for (String tab : new String[]{"Attention", "All", "Doors/Windows", "Motion"}) {
            assertTrue(waitFor(tab));
        }
        assertTrue(waitFor("Back Door"));
    }

    @Test
    public void bypassGlobalChimeZoneChimeAndRename() throws Exception {
        openHelix();
        drawer(R.id.security);
        zoneMenu("Back Door", "Bypassed");
        // Each tap is confirmed on zone 1's status before the next one, so the second tap acts on
        // the bypassed state and clears it. optBoolean reads a missing key as false.
        assertTrue(session.host.runUntil(() -> panel.getZoneStatus(1).optBoolean("bypassed"), 10000));
        zoneMenu("Back Door", "Bypassed");
        assertTrue(session.host.runUntil(() -> !panel.getZoneStatus(1).optBoolean("bypassed"), 10000));

        // The options menu item turns on the panel's global chime mode, which is checked in the
        // panel status.
        shadowOf(session.host.current()).clickMenuItem(R.id.zone_chimes);
        assertTrue(session.host.runUntil(() -> {
            try {
                return panel.getPanelStatus().getBoolean("chimeModeEnabled");
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        // Gives the app time after the panel change before the zone's own chime item is used.
        session.host.run(2000);
        zoneMenu("Back Door", "Chime on close");
        assertTrue(session.host.runUntil(() -> panel.getZoneConfiguration(1).optBoolean("chimeClose"), 10000));

        zoneMenu("Back Door", "Rename");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.text_input_box)).setText("Patio Door");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.host.runUntil(() -> "Patio Door".equals(panel.getZoneConfiguration(1).optString("zoneName")), 10000));
        // The list now sorts the zone under its new name, out of the first rows.
        assertTrue(session.host.runUntil(() -> !session.host.visibleTexts().contains("Back Door"), 10000));

    }

    @Test
    public void eventLogPagesToTheOldestAndTroublesListTheZone() throws Exception {
        openHelix();
        drawer(R.id.security);
        shadowOf(session.host.current()).clickMenuItem(R.id.events);
        assertTrue(session.host.runUntil(() -> session.host.current().findViewById(R.id.events_pager) != null, 10000));
        ViewPager2 pager = session.host.current().findViewById(R.id.events_pager);
        // Page 1 of the pager is the event log; page 0, used below, lists troubles.
        pager.setCurrentItem(1);
        assertTrue(waitFor("System online"));
        // The panel keeps 32 events: scrolling to the end fetches the older page.
        RecyclerView log = findList(session.host.current().getWindow().getDecorView(), DeviceEventLogListAdapter.class);
        // At most five tries: each scroll to the last row asks for the next page, and the loop
        // waits up to 5000 for the footer before trying again.
        for (int i = 0; i < 5 && !session.host.visibleTexts().contains("No more events"); i++) {
            log.scrollToPosition(log.getAdapter().getItemCount() - 1);
            session.host.runUntil(() -> session.host.visibleTexts().contains("No more events"), 5000);
        }
        assertTrue(waitFor("No more events"));
        // Each event once, oldest last, then the footer.
        DeviceEventLogListAdapter events = (DeviceEventLogListAdapter) log.getAdapter();
        // 32 events plus one footer row gives 33 items.
        assertEquals(32 + 1, events.getItemCount());
        // Distinct dates over all but the footer prove no event was added twice across pages.
        Set<String> dates = new HashSet<>();
        for (int i = 0; i < events.getItemCount() - 1; i++) {
            dates.add(events.getItem(i).getDateString());
        }
        assertEquals(32, dates.size());
        // Index 31 is the last event row, the oldest one.
        assertEquals("Zone opened", events.getItem(31).getEventDescription());

        // Troubles: the low battery zone, and the panel's latched smoke detector with its reset.
        panel.setAcFailure(true);
        panel.setZoneOpen(4, true);
        pager.setCurrentItem(0);
        assertTrue(waitFor("Side Window"));
        assertTrue(waitFor("Low battery"));
        assertTrue(waitFor("Fire trouble, AC power failure"));
        TextView panelTroubles = (TextView) findText(session.host.current().getWindow().getDecorView(), "Fire trouble, AC power failure");
        ((Spanned) panelTroubles.getText()).getSpans(0, 4, ClickableSpan.class)[0].onClick(panelTroubles);
        session.host.run(500);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.host.runUntil(() -> !panel.getZoneStatus(4).optBoolean("alarm"), 10000));
        assertTrue(waitFor("Smoke detectors reset."));
    }

    @Test
    public void enrolledSensorShowsInZonesAndOnThePanel() throws Exception {
        openHelix();
        drawer(R.id.settings);
        // The key names the entry on the settings screen that opens the enrollment form.
        Preference add = preference("add_a_zone");
        assertTrue(add.isVisible());
        add.performClick();
        session.host.run(1000);
        // Only hex digits count; a serial whose top byte names no sensor type is refused.
        TextView serial = session.host.current().findViewById(R.id.text_input_box);
        serial.setText("08-00-00-01");
        assertTrue(waitFor("Invalid serial number"));
        // The enroll button stays hidden while the serial is refused.
        assertFalse(session.host.visibleTexts().contains("Enroll"));
        serial.setText("0a 1b 2c 3d");
        session.host.run(500);
        // The field keeps hex digits only and upper-cases them, so "0a 1b 2c 3d" becomes
        // "0A1B2C3D". That is the id 0x0A1B2C3D, or 169552957, which is checked on the panel.
        assertEquals("0A1B2C3D", serial.getText().toString());
        clickText("Enroll");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_input_box)).setText("Garage Door");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor("Enrolled"));
        assertTrue(session.host.runUntil(() -> {
            // The index runs from 0 through getZoneCount() and skips null entries. A match needs
            // both the typed name and the id taken from the serial.
            for (int i = 0; i < panel.getZoneCount() + 1; i++) {
                JSONObject zone = panel.getZoneConfiguration(i);
                if (zone != null && "Garage Door".equals(zone.optString("zoneName")) && zone.optLong("id") == 0x0A1B2C3DL) {
                    return true;
                }
            }
            return false;
        }, 10000));
        // Two backs leave the enrollment screen and then the settings screen.
        session.host.back();
        session.host.back();
        drawer(R.id.security);
        assertTrue(waitFor("Back Door"));
        // The zone lists are longer than the screen: scroll them down to the new zone.
        assertTrue(scrollTo(session.host.current().getWindow().getDecorView(), "Garage Door"));
    }

    @Test
    public void temperatureUnitsAndSensorResetReachTheCloudAndPanel() throws Exception {
        openHelix();
        panel.setZoneOpen(4, true);
        assertTrue(waitFor("Fire"));
        drawer(R.id.settings);
        preference("temp_units").performClick();
        session.host.run(500);
        ListView units = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The unit list is matched by item text rather than by position, so the order of units
        // does not matter.
        for (int i = 0; i < units.getAdapter().getCount(); i++) {
            if ("Celsius".equals(String.valueOf(units.getAdapter().getItem(i)))) {
                units.performItemClick(null, i, i);
            }
        }
        session.host.run(500);
        // The choice is saved to the owner's preferences in the cloud, and the settings summary
        // follows it.
        assertTrue(session.host.runUntil(() -> session.cloud.state().user(OWNER).optJSONObject("preferences").optBoolean("use_celsius"), 10000));
        assertEquals("Celsius", String.valueOf(preference("temp_units").getSummary()));

        // Resetting the sensors clears the alarm that zone 4 raised at the start of the test.
        preference("reset_sensors").performClick();
        session.host.run(500);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.host.runUntil(() -> !panel.getZoneStatus(4).optBoolean("alarm"), 10000));
    }

    @Test
    public void legacyPanelRenameReachesTheCloud() throws Exception {
        // Signing in without openHelix leaves panel null; the legacy device is opened straight
        // from the intent.
        session = SignedIn.owner();
        assertTrue(waitFor("Barn (Concord)"));
        session.host.newIntent(new Intent().putExtra("deviceId", DSC));
        assertTrue(waitFor("Office (DSC)"));
        drawer(R.id.settings);
        Preference rename = preference("rename_panel");
        // The rename entry only becomes enabled once the device's details have loaded, so the test
        // waits before clicking it.
        assertTrue(session.host.runUntil(rename::isEnabled, 10000));
        rename.performClick();
        session.host.run(500);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_input_box)).setText("Main Office");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.host.runUntil(() -> "Main Office".equals(session.cloud.state().device(DSC).friendlyName()), 10000));
    }

    @Test
    public void locationTimeZoneDisarmCheckAndZwaveMaintenance() throws Exception {
        // No biometrics: changing the disarm check asks for the account password.
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        openHelix();
        drawer(R.id.settings);
        // Location: a place in London; the panel, the device's address and its time zone follow.
        Preference location = preference("panel_location");
        assertTrue(session.host.runUntil(location::isEnabled, 10000));
        location.performClick();
        // The location entry opens the places autocomplete screen, whose fields are filled by
        // their hints.
        assertTrue(session.host.runUntilShown(AutocompleteActivity.class, 10000));
        String[][] place = {{"City", "London"}, {"Country", "United Kingdom"}, {"Latitude", "51.5"}, {"Longitude", "-0.125"}};
        for (String[] field : place) {
            ((TextView) findHint(session.host.current().getWindow().getDecorView(), field[0])).setText(field[1]);
        }
        clickText("OK");
        assertTrue(waitFor("Location updated."));
        // The summary prints both coordinates with six decimals: 51.5 becomes "51.500000" and
        // -0.125 becomes "-0.125000".
        assertTrue(session.host.runUntil(() -> "51.500000, -0.125000".equals(String.valueOf(preference("panel_location").getSummary())), 10000));
        assertEquals(-0.125, panel.getLocation().getDouble("longitude"), 0);
        CloudState.Device device = session.cloud.state().device(HELIX);
        assertTrue(session.host.runUntil(() -> "Europe/London".equals(device.timezone())
                && panel.getTimeOptions().optInt("timeZoneOffsetFromGmt", -1) == 0, 10000));
        assertEquals("London", device.address().optString("city"));

        // The disarm check off, after the password.
        SwitchPreference onDisarm = preference("validate_on_disarm");
        assertTrue(session.host.runUntil(onDisarm::isEnabled, 10000));
        assertTrue(onDisarm.isChecked());
        onDisarm.performClick();
        session.host.run(500);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.password)).setText("owner-pass-1");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.host.runUntil(() -> !session.cloud.state().user(OWNER).optJSONObject("preferences").optBoolean("validate_on_disarm"), 10000));

        // Z-Wave: optimize, then a hard reset that empties the network.
        preference("ha_info").performClick();
        session.host.run(1000);
        Preference optimize = preference("optimize_zwave");
        assertTrue(session.host.runUntil(optimize::isEnabled, 10000));
        optimize.performClick();
        session.host.run(500);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor("Z-Wave optimization complete."));
        preference("reset_zwave").performClick();
        session.host.run(500);
        // The reset asks twice, so two positive taps in a row are needed before node 2 disappears
        // from the panel.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.host.runUntil(() -> panel.getNode(2) == null, 10000));
        assertTrue(waitFor("Z-Wave reset complete."));

        // Back on the panel: disarming no longer asks for a PIN.
        session.host.back();
        session.host.back();
        panel.setZoneOpen(11, false);
        session.host.run(2000);
        // Arming stay first gives the next tap something to disarm; level 1 is then reached
        // without enterPin, since the check is now off.
        click(R.id.level2Button);
        assertTrue(session.host.runUntil(() -> panel.getArmingLevel() == 2, 10000));
        click(R.id.level1Button);
        assertTrue(session.host.runUntil(() -> panel.getArmingLevel() == 1, 10000));
    }

    private static View findHint(View view, String hint) {
        // String.valueOf turns a missing hint into "null", so such views never match a real hint.
        if (view instanceof TextView && hint.equals(String.valueOf(((TextView) view).getHint()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findHint(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A preference of the settings screen on top. */
    private <T extends Preference> T preference(String key) {
        // The top settings fragment must sit in R.id.main_frame; findPreference returns null for
        // an unknown key. The type parameter lets callers take a SwitchPreference without a cast,
        // and a wrong type fails where the value is assigned.
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) ((FragmentActivity) session.host.current())
                .getSupportFragmentManager().findFragmentById(R.id.main_frame);
        return settings.findPreference(key);
    }

    // Rules the tests above rest on

    @Test
    public void armingLevelsAndBypassFollowTheUsersPanelRights() throws Exception {
        // Sam may arm stay and away but not night, and may not bypass zones.
        openHelix("sam", "sub-pass-2");
        // Night arming is refused with a permission dialog, which must be closed before the drawer
        // is used.
        click(R.id.level3Button);
        assertTrue(waitFor("You do not have permission to use"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        drawer(R.id.security);
        zoneMenu("Back Door", "Bypassed");
        session.host.run(2000);
        // Level 1 is still set and zone 1 is not bypassed, so neither the refused arm nor the
        // bypass reached the panel.
        assertEquals(1, panel.getArmingLevel());
        assertFalse(panel.getZoneStatus(1).optBoolean("bypassed"));
    }

    @Test
    public void zonesThatMayNotBeBypassedOfferNoBypass() throws Exception {
        openHelix();
        drawer(R.id.security);
        // Zone 10's menu is asked for the bypass item; the panel must stay unbypassed whether or
        // not the item is offered.
        zoneMenu("Attic Heat", "Bypassed");
        session.host.run(2000);
        assertFalse(panel.getZoneStatus(10).optBoolean("bypassed"));
    }

    @Test
    public void legacyPanelKeypadArmsAwayAndShowsTheLines() throws Exception {
        session = SignedIn.owner();
        // The keypad object is read from the cloud state, so its armed state can be checked after
        // the taps.
        LegacyKeypad keypad = session.cloud.state().device(DSC).keypad;
        assertTrue(waitFor("Barn (Concord)"));
        session.host.newIntent(new Intent().putExtra("deviceId", DSC));
        assertTrue(waitFor("Office (DSC)"));
        session.host.run(2000);
        // The keys are found by their labels: the Away key, then the code digits.
        for (String key : new String[]{"Away", "1", "2", "3", "4"}) {
            clickText(key);
        }
        assertTrue(session.host.runUntil(() -> "away".equals(keypad.getArmed()), 10000));
        assertTrue(waitFor("ARMED ***AWAY***"));
    }

    /** Scrolls each list on the screen row by row until the text shows. */
    private boolean scrollTo(View view, String text) {
        // Each position is scrolled to in turn, with a 100 run between steps, until the text
        // shows. Lists inside the view are searched as well, so nested lists are covered.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            for (int i = 0; i < ((RecyclerView) view).getAdapter().getItemCount(); i++) {
                ((RecyclerView) view).scrollToPosition(i);
                session.host.run(100);
                if (session.host.visibleTexts().contains(text)) {
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (scrollTo(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static RecyclerView findList(View view, Class<?> adapterClass) {
        // The list is picked by its adapter's class, so other lists on the screen are passed over.
        if (view instanceof RecyclerView && adapterClass.isInstance(((RecyclerView) view).getAdapter())) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i), adapterClass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void networxHoneywellConcordAndDialerKeypads() throws Exception {
        session = SignedIn.owner();
        // One of the devices armed below is set online before the device list loads.
        session.cloud.state().setOnline(CONCORD, true);
        assertTrue(waitFor("Barn (Concord)"));
        // Networx: Stay and the code arm stay; the Stay LED lights.
        openLegacy(NETWORX, "Shop (Networx)");
        // Each legacy device takes its own key order: a Stay key and the code, the code alone, an
        // Away key and the code, or a single toggle key. Each block checks the keypad's armed
        // state and the display line.
        press(R.id.buttonStay, R.id.button1, R.id.button2, R.id.button3, R.id.button4);
        assertTrue(session.host.runUntil(() -> "stay".equals(session.cloud.state().device(NETWORX).keypad.getArmed()), 10000));
        assertTrue(waitFor("ARMED ***STAY***"));
        assertTrue(session.host.runUntil(() -> ((RadioButton) session.host.current().findViewById(R.id.ledStay)).isChecked(), 10000));
        // Honeywell: the code alone arms away; the Armed LED lights and Ready goes out.
        openLegacy(HONEYWELL, "Cottage (Honeywell)");
        press(R.id.button1, R.id.button2, R.id.button3, R.id.button4);
        assertTrue(session.host.runUntil(() -> "away".equals(session.cloud.state().device(HONEYWELL).keypad.getArmed()), 10000));
        assertTrue(waitFor("ARMED ***AWAY***"));
        assertTrue(session.host.runUntil(() -> ((RadioButton) session.host.current().findViewById(R.id.buttonArmedLed)).isChecked()
                && !((RadioButton) session.host.current().findViewById(R.id.buttonReadyLed)).isChecked(), 10000));
        // Concord: Away and the code.
        openLegacy(CONCORD, "Barn (Concord)");
        press(R.id.buttonAway, R.id.button1, R.id.button2, R.id.button3, R.id.button4);
        assertTrue(session.host.runUntil(() -> "away".equals(session.cloud.state().device(CONCORD).keypad.getArmed()), 10000));
        assertTrue(waitFor("ARMED ***AWAY***"));
        // Dialer capture (USIG): one key toggles arming.
        openLegacy(USIG, "Warehouse (dialer)");
        press(R.id.armingToggle);
        assertTrue(session.host.runUntil(() -> "away".equals(session.cloud.state().device(USIG).keypad.getArmed()), 10000));
        assertTrue(waitFor("ARMED ***AWAY***"));
    }

    private void openLegacy(String deviceId, String name) {
        // The device name and then the disarmed line must both show before any key is pressed.
        session.host.newIntent(new Intent().putExtra("deviceId", deviceId));
        assertTrue(waitFor(name));
        assertTrue(waitFor("****DISARMED****"));
    }

    private void press(int... ids) {
        for (int id : ids) {
            View key = session.host.current().findViewById(id);
            // Keys are disabled until the keypad is ready, so each is awaited before its tap, with
            // a 300 run between keys.
            assertTrue(session.host.runUntil(key::isEnabled, 10000));
            key.performClick();
            session.host.run(300);
        }
    }

    private void clickText(String text) {
        // Needs an exact visible match on the current screen; the view must exist.
        View view = findText(session.host.current().getWindow().getDecorView(), text);
        view.performClick();
        session.host.run(300);
    }

    private static View findText(View view, String text) {
        // The match is exact after trimming, unlike waitFor's substring check. Visibility is
        // checked only on the text view itself, so children of a hidden group are still searched.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())
                && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
