/*
 * Drives the app's Z-Wave device screens end to end under Robolectric, signing in through SignedIn
 * and checking each user action twice: in the panel state that session.cloud holds, and in what
 * the app shows. Every test first runs openDevices to reach the device list for the HOME panel. It
 * then finds rows, menus and dialogs through the view tree with row, rowWith, pick and dialog, and
 * taps them. Each step waits with session.host.runUntil inside assertTrue, so both the cloud
 * change and the refreshed UI must appear within the stated milliseconds. The helpers find views
 * fresh on each poll because the list rebuilds its rows while it refreshes.
 */
package com.telvilix.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.appyvet.materialrangebar.RangeBar;
import com.flask.colorpicker.ColorPickerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.telvilix.R;
import com.telvilix.activities.DeviceDetailActivity;
import com.telvilix.activities.DeviceUserListActivity;
import com.telvilix.activities.LockEventLogListActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.testing.AppHost;
import com.telvilix.testing.SignedIn;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The Z-Wave devices of the "Home" Helix panel, from the drawer's Devices item. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h1600dp")
public class ZWaveJobsTest {
    /**
     * Panel id passed as the deviceId intent extra, used to look up panel nodes in the cloud
     * state, and matched against device_id_fkey in the app's Z-Wave table.
     */
    private static final String HOME = "5d0c3a10-0000-4000-8000-0000000000a1";

    /** Switches to the Home panel as a notification tap does and opens Devices, which shows all devices first. */
    private static void openDevices(SignedIn session, String device) {
        MainActivity main = (MainActivity) session.host.current();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The first sync has finished once the drawer offers the dealer's page.
        assertTrue(session.host.runUntil(() -> nav.getMenu().findItem(R.id.dealer).isVisible(), 30000));
        // The extra names the panel to switch to, and the Devices item is only tapped after it
        // becomes visible for that panel.
        session.host.newIntent(new Intent().putExtra("deviceId", HOME));
        assertTrue(session.host.runUntil(() -> nav.getMenu().findItem(R.id.devices).isVisible(), 20000));
        // Opens the device list the way a drawer tap would, without sliding the drawer open.
        nav.getMenu().performIdentifierAction(R.id.devices, 0);
        // The tab bar is filled in later than the menu, so the test waits for the "All" tab before
        // looking for rows.
        assertTrue(session.host.runUntil(() -> tab(main, "All") != null, 20000));
        // On timeout, the assert message lists the texts on screen, which shows which rows did
        // load.
        assertTrue(session.host.visibleTexts().toString(), session.host.runUntil(() -> row(main, device) != null, 30000));
    }

    /**
     * Returns the tab whose label equals the text, or null while the tabs are not yet built;
     * openDevices polls on that null.
     */
    private static TabLayout.Tab tab(MainActivity main, String text) {
        TabLayout tabs = main.getTabs();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // contentEquals compares the CharSequence label by its characters, so styled or
            // non-String labels still match.
            if (text.contentEquals(tabs.getTabAt(i).getText())) {
                return tabs.getTabAt(i);
            }
        }
        return null;
    }

    /** The shown list row whose name is the given text. */
    private static View row(Activity activity, String name) {
        // Searches the whole window from the decor view, so any shown list in the activity can
        // supply the row.
        return find(activity.getWindow().getDecorView(), name);
    }

    private static View find(View view, String name) {
        // Hidden branches are pruned, so rows on an off-screen tab or page never match.
        if (!view.isShown()) {
            return null;
        }
        // A direct child of a RecyclerView counts as a list row unless that RecyclerView is
        // ViewPager2's own inner one, whose children are pages that have to be searched further
        // down.
        if (view.getParent() instanceof RecyclerView && !(((View) view.getParent()).getParent() instanceof ViewPager2)) {
            TextView text = view.findViewById(R.id.name);
            // Rows are not searched below their R.id.name text, so a matching text elsewhere
            // inside a row is ignored, and a row without that view never matches.
            return text != null && name.contentEquals(text.getText()) ? view : null;
        }
        // Depth-first search in child order; the first matching row found wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row until its detail screen opens (a tap while the list refreshes finds no row position). */
    private static void open(SignedIn session, MainActivity main, String name) {
        // The lambda clicks on every poll, because a click made while the list rebuilds is lost;
        // the loop ends once the detail screen is in front.
        assertTrue(session.host.runUntil(() -> {
            View row = row(main, name);
            // Clicking only while the list activity is current stops a second detail screen from
            // being launched before the first one is reported.
            if (row != null && session.host.current() == main) {
                row.performClick();
            }
            return session.host.current() instanceof DeviceDetailActivity;
        }, 20000));
    }

    /**
     * Reads the node's "state" object from the panel held by the cloud, which holds the device's
     * real values; optJSONObject gives null when the key is absent.
     */
    private static JSONObject state(SignedIn session, int nodeId) {
        return session.cloud.state().device(HOME).panel.getNode(nodeId).optJSONObject("state");
    }

    /** The node's state as the app stored it from the panel's reports. */
    private static String appState(int nodeId) {
        // Queries the app's own content provider, matching the row by panel id and by node id as
        // _id.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ZWaveDevicesTable.CONTENT_URI,
                new String[]{"state_data"}, "device_id_fkey = ? AND _id = ?", new String[]{HOME, String.valueOf(nodeId)}, null)) {
            // Yields "" when no row exists; a null column comes back as the text "null" via
            // String.valueOf, so callers can always run contains on it.
            return c != null && c.moveToFirst() ? String.valueOf(c.getString(0)) : "";
        }
    }

    private static String status(View row) {
        // An empty string stands for a missing row, so a lookup during a refresh fails a
        // comparison instead of throwing.
        return row == null ? "" : ((TextView) row.findViewById(R.id.status)).getText().toString();
    }

    private static void touch(View view, float x) {
        // Uses y = 1, a point just inside the top edge, which is enough for horizontal controls
        // such as the range bar.
        touch(view, x, 1);
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up go to the same point, so the view sees a tap rather than a drag; the up
        // event is stamped 50 ms after the down.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The events go straight to dispatchTouchEvent, which skips hit-testing on parents and
        // uses coordinates local to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The list row (RecyclerView child) showing the text. */
    private static View rowWith(View view, String text) {
        // Only a shown TextView whose text matches exactly starts a row; any other view just
        // passes the search on to its children.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            View row = view;
            // Climbs to the ancestor whose parent is a RecyclerView, which is the row item view.
            while (row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            // A matching text outside any list yields null, and the search then goes on among
            // later siblings.
            return row.getParent() instanceof RecyclerView ? row : null;
        }
        // The view instanceof ViewGroup test in the loop condition makes the loop run zero times
        // for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = rowWith(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row with the text and picks the item of the popup menu it opens. */
    private static void popup(SignedIn session, String text, int item) {
        // Waits until the row exists, then looks it up again below, because the view found in the
        // lambda may be recycled by the time of the click.
        assertTrue(session.host.runUntil(() -> rowWith(session.host.current().getWindow().getDecorView(), text) != null, 20000));
        // A plain click on these rows opens the popup menu, which pick then serves.
        rowWith(session.host.current().getWindow().getDecorView(), text).performClick();
        pick(session, item);
    }

    /** Picks the item of the popup menu just opened: a shown window whose list holds the menu's items. */
    private static void pick(SignedIn session, int item) {
        assertTrue(session.host.runUntil(() -> {
            // Popup menus show in their own windows, outside the activity's decor view, so every
            // window from AppHost.windows is scanned.
            for (View window : AppHost.windows()) {
                ListView list = window.isShown() ? AppHost.find(window, ListView.class) : null;
                // Identifies the popup by its list adapter, whose items are MenuItem objects, and
                // chooses the entry by menu id rather than by position.
                for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                    if (list.getAdapter().getItem(i) instanceof MenuItem && ((MenuItem) list.getAdapter().getItem(i)).getItemId() == item) {
                        // Returns performItemClick's result, so the poll ends once a click
                        // listener has handled the item.
                        return list.performItemClick(null, i, i);
                    }
                }
            }
            return false;
        }, 5000));
        // Lets the menu's action run, for example opening a dialog, before the caller reads
        // dialog().
        session.host.run(100);
    }

    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null for the platform AlertDialog class as well, which is why the colour picker
        // test casts getLatestDialog itself.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The success dialog BaseHelixActivity shows when a Z-Wave operation completes. */
    private static boolean success(Activity activity) {
        return alert(activity, R.string.dialog_zwave_success_msg);
    }

    /** The alert shown has the message. */
    private static boolean alert(Activity activity, int message) {
        AlertDialog dialog = dialog();
        // android.R.id.message is the message view of a standard alert; a dialog with a custom
        // view gives null and so never matches.
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        // Compares against the resolved string resource, so the check follows the app's current
        // locale strings.
        return text != null && activity.getString(message).contentEquals(text.getText());
    }

    @Test
    public void lightOnOffAndDim() throws Exception {
        // try-with-resources closes the session after the test, even when an assertion fails.
        try (SignedIn session = SignedIn.owner()) {
            openDevices(session, "Porch Light");
            MainActivity main = (MainActivity) session.host.current();
            // R.id.state is the on/off control inside the row; it is disabled until the device can
            // take a command, hence the wait.
            View state = row(main, "Porch Light").findViewById(R.id.state);
            assertTrue(session.host.runUntil(state::isEnabled, 20000));
            state.performClick();
            // Node 2 is the porch light; a switch value of 255 in the panel state, together with
            // the row's "On" status, confirms the whole round trip.
            assertTrue(session.host.runUntil(() -> state(session, 2).optInt("switch") == 255
                    && "On".equals(status(row(main, "Porch Light"))), 20000));

            open(session, main, "Dining Dimmer");
            // The dimmer's level bar is on the detail screen of node 3.
            RangeBar level = session.host.current().findViewById(R.id.switch_level_bar);
            assertTrue(session.host.runUntil(level::isEnabled, 20000));
            // A tap at 80 % of the bar's width should set about 80 % brightness; the range 70 to
            // 90 lets the exact level depend on the bar's padding and step rounding.
            touch(level, level.getWidth() * 0.8f);
            assertTrue(session.host.runUntil(() -> state(session, 3).optInt("switch") >= 70
                    && state(session, 3).optInt("switch") <= 90, 20000));

            // Colour: once the light's colour is read (blue comes last), a touch on the wheel's right edge picks red.
            View color = session.host.current().findViewById(R.id.color);
            assertTrue(session.host.runUntil(() -> color.isShown() && color.isEnabled() && appState(3).contains("\"blue\":255"), 20000));
            color.performClick();
            session.host.run(200);
            // The colour picker opens as a platform android.app.AlertDialog, so it is cast
            // directly here because dialog() would return null for it.
            android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            ColorPickerView wheel = AppHost.find(picker.getWindow().getDecorView(), ColorPickerView.class);
            // Touches 95 % across at half height, near the right edge of the wheel, in the wheel's
            // own coordinates.
            touch(wheel, wheel.getWidth() * 0.95f, wheel.getHeight() / 2f);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The whole colours object must match, which also shows that both white channels are
            // set to 0 while a colour is sent.
            assertTrue(state(session, 3).toString(), session.host.runUntil(() -> state(session, 3).optJSONObject("colors").toString()
                    .equals("{\"warmWhite\":0,\"coldWhite\":0,\"red\":255,\"green\":0,\"blue\":0}"), 20000));

            // White temperature: the slider all the way to warm.
            View temperature = session.host.current().findViewById(R.id.temperature);
            assertTrue(session.host.runUntil(temperature::isShown, 20000));
            temperature.performClick();
            session.host.run(200);
            AlertDialog white = dialog();
            // The temperature dialog holds its own view with id R.id.temperature, distinct from
            // the detail screen button of the same id.
            SeekBar slider = white.findViewById(R.id.temperature);
            // Touching one pixel short of the width puts the seek bar at its maximum; the assert
            // below reads that maximum as full warm white.
            touch(slider, slider.getWidth() - 1f, slider.getHeight() / 2f);
            white.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Warm white 255 with cold white 0 is the value the far end of the slider maps to.
            assertTrue(state(session, 3).toString(), session.host.runUntil(() -> state(session, 3).optJSONObject("colors").optInt("warmWhite") == 255
                    && state(session, 3).optJSONObject("colors").optInt("coldWhite") == 0, 20000));
            // The colour read back from the light is where the picker opens.
            assertTrue(session.host.runUntil(() -> {
                // Each poll opens the picker again and dismisses it, so the test only passes once
                // the screen has the colour read back from the light.
                color.performClick();
                session.host.run(100);
                Dialog reopened = ShadowDialog.getLatestDialog();
                int shown = AppHost.find(reopened.getWindow().getDecorView(), ColorPickerView.class).getSelectedColor();
                // Dismissing before the next poll keeps getLatestDialog pointing at a fresh picker
                // each time.
                reopened.dismiss();
                return shown == 0xFFFF0000;
            }, 20000));
        }
    }

    @Test
    public void lockUnlockAndUserCode() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            openDevices(session, "Front Door Lock");
            MainActivity main = (MainActivity) session.host.current();
            View state = row(main, "Front Door Lock").findViewById(R.id.state);
            // The switch is enabled before the lock's state comes in; a user taps it once "Locked" shows.
            assertTrue(session.host.runUntil(() -> state.isEnabled() && "Locked".equals(status(row(main, "Front Door Lock"))), 20000));
            // Node 4 is the lock; after the tap the cloud lock state must become "unsecured" and
            // the row must show "Unlocked".
            state.performClick();
            assertTrue(state(session, 4).toString(), session.host.runUntil(() -> "unsecured".equals(state(session, 4).optString("lock"))
                    && row(main, "Front Door Lock") != null && "Unlocked".equals(status(row(main, "Front Door Lock"))), 20000));

            open(session, main, "Front Door Lock");
            BottomNavigationView nav = session.host.current().findViewById(R.id.bottom_navigation);
            // Runs the host for two seconds before switching the bottom tab.
            session.host.run(2000);
            nav.setSelectedItemId(R.id.manage_codes);
            assertTrue(session.host.runUntilShown(DeviceUserListActivity.class, 5000));
            // Waits for a code that the lock already holds, so the user list is loaded before
            // codes are added.
            assertTrue(session.host.runUntil(() -> session.host.visibleTexts().contains("Code: 1234"), 20000));
            View addUser = session.host.current().findViewById(R.id.add_user);
            assertTrue(session.host.runUntil(addUser::isShown, 20000));
            addUser.performClick();
            session.host.run(200);
            // The add-user dialog takes the new code in its text_input_box field.
            AlertDialog add = dialog();
            ((EditText) add.findViewById(R.id.text_input_box)).setText("7777");
            add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The new code goes to slot "3", the next free slot after the codes already stored,
            // and must also appear in the list.
            assertTrue(session.host.visibleTexts().toString(), session.host.runUntil(() -> session.cloud.state().device(HOME).panel.getNode(4)
                    .optJSONObject("userCodes").toString().contains("\"3\":\"7777\"")
                    && session.host.visibleTexts().contains("Code: 7777"), 20000));

            // Editing code 1234 keeps its slot "1" and changes only its value.
            popup(session, "Code: 1234", R.id.edit_code);
            ((EditText) dialog().findViewById(R.id.text_input_box)).setText("4321");
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(session.host.runUntil(() -> session.cloud.state().device(HOME).panel.getNode(4)
                    .optJSONObject("userCodes").optString("1").equals("4321") && session.host.visibleTexts().contains("Code: 4321"), 20000));
            // Deleting code 2468 removes slot "2" from the lock and its row from the list.
            popup(session, "Code: 2468", R.id.delete_code);
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(session.host.runUntil(() -> !session.cloud.state().device(HOME).panel.getNode(4).optJSONObject("userCodes").has("2")
                    && !session.host.visibleTexts().contains("Code: 2468"), 20000));

            // The lock's event log lists the unlock.
            session.host.back();
            // Going back from the code list returns to the lock's detail screen, whose bottom bar
            // also opens the event log.
            assertTrue(session.host.runUntil(() -> session.host.current() instanceof DeviceDetailActivity, 5000));
            BottomNavigationView lockNav = session.host.current().findViewById(R.id.bottom_navigation);
            lockNav.setSelectedItemId(R.id.view_logs);
            assertTrue(session.host.runUntilShown(LockEventLogListActivity.class, 5000));
            // rfUnlockOperation is the log entry for the unlock done earlier from the list row.
            assertTrue(session.host.visibleTexts().toString(), session.host.runUntil(() -> session.host.visibleTexts().contains("rfUnlockOperation"), 20000));
        }
    }
    @Test
    public void garageThermostatAndSensors() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            openDevices(session, "Garage Door");
            MainActivity main = (MainActivity) session.host.current();
            // Temperature and humidity must be in a single shown text, so both readings belong to
            // the same row.
            assertTrue(session.host.visibleTexts().toString(), session.host.runUntil(() -> session.host.visibleTexts().stream()
                    .anyMatch(t -> t.contains("Temperature: 70°F") && t.contains("Humidity: 41 %")), 20000));
            View door = row(main, "Garage Door").findViewById(R.id.state);
            assertTrue(session.host.runUntil(door::isEnabled, 20000));
            door.performClick();
            // Node 5 is the garage door; the barrier state changing to "open" and the row's "Open"
            // status confirm the command.
            assertTrue(session.host.runUntil(() -> "open".equals(state(session, 5).optString("barrier"))
                    && "Open".equals(status(row(main, "Garage Door"))), 20000));

            assertTrue(session.host.runUntil(() -> row(main, "Hall Thermostat") != null, 20000));
            open(session, main, "Hall Thermostat");
            Activity detail = session.host.current();
            androidx.appcompat.widget.Toolbar toolbar = detail.findViewById(R.id.toolbar);
            assertTrue(session.host.runUntil(() -> toolbar.getMenu().findItem(R.id.system_mode) != null
                    && toolbar.getMenu().performIdentifierAction(R.id.system_mode, 0), 20000));
            AlertDialog modes = dialog();
            // Position 2 in the system mode list is Cool, as the assert on mode "cool" confirms.
            modes.getListView().performItemClick(null, 2, 2);
            modes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(session.host.runUntil(() -> "cool".equals(state(session, 6).optString("mode"))
                    && ((TextView) detail.findViewById(R.id.mode)).getText().toString().equals("Cool"), 20000));

            View up = detail.findViewById(R.id.buttonUp);
            assertTrue(session.host.runUntil(() -> up.isShown() && up.isEnabled(), 20000));
            up.performClick();
            // In Fahrenheit one step up gives a cooling setpoint of 25.5 °C, which is 77.9 °F and
            // shows rounded as 78.
            assertTrue(state(session, 6).toString(), session.host.runUntil(() -> state(session, 6).optJSONObject("setpoints").optDouble("cooling1") == 25.5
                    && ((TextView) detail.findViewById(R.id.setpoint)).getText().toString().equals("78"), 20000));

            // The account's unit preference (Celsius) arrives by the queued preferences pull; the next step
            // is then sent in Celsius.
            session.host.runWork(session.host.queuedWork(com.telvilix.workers.UserPreferencesWorker.TAG, 5000));
            // After the switch to Celsius the same setpoint shows as 25.5, with no command sent.
            assertTrue(session.host.runUntil(() -> ((TextView) detail.findViewById(R.id.setpoint)).getText().toString().equals("25.5"), 20000));
            up.performClick();
            // A step in Celsius adds 0.5, so 25.5 becomes 26.0, and the screen shows one decimal
            // place.
            assertTrue(state(session, 6).toString(), session.host.runUntil(() -> state(session, 6).optJSONObject("setpoints").optDouble("cooling1") == 26.0
                    && ((TextView) detail.findViewById(R.id.setpoint)).getText().toString().equals("26.0"), 20000));

            assertTrue(session.host.runUntil(() -> toolbar.getMenu().findItem(R.id.fan_mode).isEnabled()
                    && toolbar.getMenu().performIdentifierAction(R.id.fan_mode, 0), 20000));
            AlertDialog fans = dialog();
            // The fan mode is picked by label rather than by position, since the offered fan modes
            // can differ between thermostats.
            for (int i = 0; i < fans.getListView().getCount(); i++) {
                if ("High".equals(fans.getListView().getItemAtPosition(i).toString())) {
                    fans.getListView().performItemClick(null, i, i);
                }
            }
            fans.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(session.host.runUntil(() -> "high".equals(state(session, 6).optString("fanMode"))
                    && ((TextView) detail.findViewById(R.id.fanMode)).getText().toString().equals("High"), 20000));

            // Auto keeps a heating and a cooling setpoint: on the screen opened afresh in Auto the arrows
            // open the two-value dialog, and a new heating value goes to the thermostat.
            assertTrue(session.host.runUntil(() -> toolbar.getMenu().performIdentifierAction(R.id.system_mode, 0), 20000));
            // Position 3 in the mode list is Auto, as the assert on mode "auto" confirms.
            dialog().getListView().performItemClick(null, 3, 3);
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(session.host.runUntil(() -> "auto".equals(state(session, 6).optString("mode")), 20000));
            // The detail screen is left and opened again, because the two-setpoint dialog is only
            // reached on a screen opened while in Auto.
            session.host.back();
            open(session, main, "Hall Thermostat");
            Activity auto = session.host.current();
            View autoUp = auto.findViewById(R.id.buttonUp);
            assertTrue(session.host.runUntil(() -> autoUp.isShown() && autoUp.isEnabled(), 20000));
            autoUp.performClick();
            NumberPicker heating = dialog().findViewById(R.id.heating);
            // Raising the heating picker by two steps sends a heating setpoint of 20.0 °C, while
            // the cooling setpoint stays at 26.0.
            heating.setValue(heating.getValue() + 2);
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // In Auto the setpoint text shows cooling then heating on two lines.
            assertTrue(state(session, 6).toString(), session.host.runUntil(() -> state(session, 6).optJSONObject("setpoints").optDouble("heating1") == 20.0
                    && ((TextView) auto.findViewById(R.id.setpoint)).getText().toString().equals("26.0\n20.0"), 20000));
        }
    }

    @Test
    public void addRemoveReplaceRenameAndHealth() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            // Takes node 2, the porch light, offline before sign-in so that the replace step at
            // the end is offered for it.
            session.cloud.state().device(HOME).panel.setNodeOnline(2, false);
            openDevices(session, "Bedroom Sensor");
            MainActivity main = (MainActivity) session.host.current();
            // The key the panel reports for the S2 inclusion; the add dialog's PIN "12345" is
            // checked against it.
            int[] dsk = {0x30, 0x39, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
            // Makes the panel's next inclusion an S2 device with this key.
            session.cloud.state().device(HOME).panel.nextInclusionS2(dsk);
            androidx.appcompat.widget.Toolbar toolbar = main.findViewById(R.id.toolbar);
            // The device drops out once it asked for its key: the panel never answers the key, and once
            // the minute the app waits (on the wall clock) is over, the add fails.
            assertTrue(session.host.runUntil(() -> toolbar.getMenu().performIdentifierAction(R.id.add_device, 0), 20000));
            assertTrue(session.host.runUntil(() -> dialog() != null && dialog().findViewById(R.id.text_input_box) != null, 20000));
            // Cleared only after the PIN dialog is up, so this inclusion asks for the key but
            // never completes.
            session.cloud.state().device(HOME).panel.nextInclusionS2(null);
            ((EditText) dialog().findViewById(R.id.text_input_box)).setText("12345");
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The 75-second limit is longer than the minute the app waits, so the failure alert
            // has time to appear.
            assertTrue(session.host.runUntil(() -> alert(main, R.string.dialog_zwave_failed_msg), 75000));
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Sets the key again so that the second add attempt succeeds.
            session.cloud.state().device(HOME).panel.nextInclusionS2(dsk);

            assertTrue(session.host.runUntil(() -> toolbar.getMenu().performIdentifierAction(R.id.add_device, 0), 20000));
            assertTrue(session.host.runUntil(() -> dialog() != null && dialog().findViewById(R.id.text_input_box) != null, 20000));
            AlertDialog pin = dialog();
            ((EditText) pin.findViewById(R.id.text_input_box)).setText("12345");
            pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Node 8 is the id given to the newly included device.
            assertTrue(session.host.runUntil(() -> session.cloud.state().device(HOME).panel.getNode(8) != null
                    && success(main), 20000));
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // Removal follows the panel's exclusion with no device chosen in the app; node 8
            // disappears from the cloud state.
            assertTrue(session.host.runUntil(() -> toolbar.getMenu().performIdentifierAction(R.id.remove_device, 0), 20000));
            assertTrue(session.host.runUntil(() -> session.cloud.state().device(HOME).panel.getNode(8) == null
                    && success(main), 20000));
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // Node health: the garage door's signal is weak; Optimize has the panel find it new routes.
            open(session, main, "Garage Door");
            Activity detail = session.host.current();
            View health = detail.findViewById(R.id.health);
            assertTrue(session.host.runUntil(health::isShown, 20000));
            health.performClick();
            session.host.run(200);
            // The health dialog explains the yellow signal level that the garage door reports.
            assertTrue(((TextView) dialog().findViewById(R.id.text)).getText().toString()
                    .equals(detail.getString(R.string.dialog_yellow_signal_strength)));
            // The neutral button of the health dialog runs Optimize.
            dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            // Health 9 is the value the panel gives node 5 after its new routes; a toast reports
            // completion.
            assertTrue(session.host.runUntil(() -> state(session, 5).optInt("health") == 9
                    && session.host.visibleTexts().contains(detail.getString(R.string.toast_zwave_optimize_complete)), 20000));

            // Rename from the list row's long-press menu.
            session.host.back();
            // Waits until the list is in front and the row is rebuilt, then looks the row up fresh
            // for the long press.
            assertTrue(session.host.runUntil(() -> session.host.current() == main && row(main, "Garage Door") != null, 20000));
            // A long press opens the row's menu, where a plain click on the rows in the code list
            // opened a popup.
            row(main, "Garage Door").performLongClick();
            pick(session, R.id.rename_device);
            ((EditText) dialog().findViewById(R.id.text_input_box)).setText("Side Gate");
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(session.host.runUntil(() -> "Side Gate".equals(session.cloud.state().device(HOME).panel.getNode(5).optString("name"))
                    && row(main, "Side Gate") != null, 20000));

            // Replace the porch light, which stopped answering.
            open(session, main, "Porch Light");
            Activity porch = session.host.current();
            androidx.appcompat.widget.Toolbar porchBar = porch.findViewById(R.id.toolbar);
            // Replace is only shown for the node taken offline at the start, and the test waits
            // for it to appear.
            assertTrue(session.host.runUntil(() -> porchBar.getMenu().findItem(R.id.replace_device).isVisible()
                    && porchBar.getMenu().performIdentifierAction(R.id.replace_device, 0), 20000));
            session.host.run(200);
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The replaced node comes back online, and the success alert is shown over the porch
            // light's screen.
            assertTrue(session.host.runUntil(() -> state(session, 2).optBoolean("online") && success(porch), 20000));
        }
    }

    @Test
    public void demoLightOnOff() throws Exception {
        // A cloud-only account has no panel sync, so the dealer item wait in openDevices does not
        // apply and the steps are written out here.
        try (SignedIn session = SignedIn.cloudOnly()) {
            session.demoMode();
            MainActivity main = (MainActivity) session.host.current();
            NavigationView nav = main.findViewById(R.id.nav_view);
            assertTrue(session.host.runUntil(() -> nav.getMenu().findItem(R.id.devices).isVisible(), 20000));
            nav.getMenu().performIdentifierAction(R.id.devices, 0);
            // Demo mode supplies its own devices, such as this lamp, without a panel.
            assertTrue(session.host.runUntil(() -> row(main, "Lamp - Study") != null, 20000));
            View state = row(main, "Lamp - Study").findViewById(R.id.state);
            assertTrue(session.host.runUntil(state::isEnabled, 20000));
            state.performClick();
            assertTrue(session.host.runUntil(() -> "On".equals(status(row(main, "Lamp - Study"))), 20000));
        }
    }
}
