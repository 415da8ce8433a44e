/*
 * Tests the Home system's scenes, scene wizard, push-notice wizards, notification preferences and
 * groups, running the app under Robolectric. Each test but the last opens a signed-in session and
 * reaches a screen through openHome. It then works the screen through the row, popup, dialog and
 * wizard helpers, and polls the session's cloud state or the app's content provider until the
 * change shows there. Those polls go through the host's runUntil, so helpers used inside them wrap
 * checked exceptions or return empty values instead of throwing. The last test needs no session:
 * it fills the content provider itself and calls TagHandler and TaggableCursorAdapter directly.
 */
package com.telvilix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.telvilix.R;
import com.telvilix.activities.GroupItemListActivity;
import com.telvilix.activities.HelixSettingsActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.activities.NotificationsActivity;
import com.telvilix.activities.SceneDetailActivity;
import com.telvilix.activities.SceneMemberPickerActivity;
import com.telvilix.adapters.TaggableCursorAdapter;
import com.telvilix.cloud.HelixPanel;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.NotificationsTable;
import com.telvilix.content.TagsTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.EventType;
import com.telvilix.testing.AppHost;
import com.telvilix.testing.SignedIn;
import com.telvilix.util.TagHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Scenes, their wizard, push notifications and groups of the "Home" Helix panel. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h1600dp")
public class ScenesGroupsJobsTest {
    /**
     * Device id of the Home system; it is both the intent extra that switches panels and the key
     * for the cloud's panel, push rules, settings and local rows.
     */
    private static final String HOME = "5d0c3a10-0000-4000-8000-0000000000a1";
    /**
     * User id that the cloud's push rules and notification settings are keyed by, together with a
     * device id.
     */
    private static final String OWNER = "5d0c3a10-0000-4000-8000-000000000001";

    /** Switches to the Home panel as a notification tap does and opens the drawer item; waits for the text. */
    private static MainActivity openHome(SignedIn session, int drawerItem, String shown) {
        MainActivity main = (MainActivity) session.host.current();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The first sync has finished once the drawer offers the dealer's page.
        assertTrue(session.host.runUntil(() -> nav.getMenu().findItem(R.id.dealer).isVisible(), 30000));
        // A fresh intent carrying only this deviceId extra switches the shown system; the next
        // wait covers the drawer items that only that system offers.
        session.host.newIntent(new Intent().putExtra("deviceId", HOME));
        assertTrue(session.host.runUntil(() -> nav.getMenu().findItem(drawerItem).isVisible(), 20000));
        // Opening the item through the menu goes through the same handler a tap would, without
        // needing the drawer to be open.
        nav.getMenu().performIdentifierAction(drawerItem, 0);
        // The failure message carries every visible text, so a timeout shows what the screen held
        // instead of the row.
        assertTrue(session.host.visibleTexts().toString(), session.host.runUntil(() -> row(main, shown) != null, 30000));
        return main;
    }

    /** The shown list row whose name is the given text. */
    private static View row(Activity activity, String name) {
        // The search starts from the window's decor view, so it covers the whole screen and not
        // just one list.
        return find(activity.getWindow().getDecorView(), name);
    }

    /**
     * Depth-first search that treats each direct child of a RecyclerView as a row and matches it
     * when any text inside it equals the name; hidden views and their subtrees are skipped.
     */
    private static View find(View view, String name) {
        if (!view.isShown()) {
            return null;
        }
        // ViewPager2 keeps its pages in an inner RecyclerView, so a child of that one is a page,
        // not a row, and the search goes on inside it.
        if (view.getParent() instanceof RecyclerView && !(((View) view.getParent()).getParent() instanceof ViewPager2)) {
            // A row that does not hold the text ends this branch; its inner views are not searched
            // again.
            return AppHost.texts(view).contains(name) ? view : null;
        }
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

    /** Picks the item of the popup menu shown last, by its title. */
    private static void popup(SignedIn session, String title) throws Exception {
        // The wait lets the popup window open before the window list is read.
        session.host.run(300);
        List<View> windows = AppHost.windows();
        // The most recently added window is taken to be the popup, and its ListView holds the menu
        // entries.
        ListView menu = AppHost.find(windows.get(windows.size() - 1), ListView.class);
        boolean picked = false;
        // Only entries that are already laid out as children are checked, which is enough for
        // short menus; the loop stops at the first match.
        for (int i = 0; i < menu.getChildCount() && !picked; i++) {
            if (AppHost.texts(menu.getChildAt(i)).contains(title)) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                picked = true;
            }
        }
        assertTrue(title, picked);
        // This second wait lets the chosen item's handler run and any dialog it opens appear.
        session.host.run(300);
    }

    /**
     * Returns null when the latest dialog is not an AlertDialog or is no longer showing, so polls
     * can wait for the next dialog to appear.
     */
    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Types the text into the shown input dialog and presses its positive button. */
    private static void typeAndConfirm(SignedIn session, String text) {
        // Input dialogs open asynchronously after a menu pick, so the test waits up to five
        // seconds before reading the field.
        assertTrue(session.host.runUntil(() -> dialog() != null, 5000));
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.text_input_box)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        session.host.run(300);
    }


    /** Scrolls the screen's list to the row with that text and taps it. */
    private static void tapListRow(SignedIn session, String text) {
        // The whole scan is retried until the list exists, has an adapter and holds the row, or
        // ten seconds pass; the message lists the visible texts.
        assertTrue(text + " " + session.host.visibleTexts(), session.host.runUntil(() -> {
            RecyclerView list = findRecycler(session.host.current().getWindow().getDecorView());
            if (list == null || list.getAdapter() == null) {
                return false;
            }
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                // Each position is scrolled into view and then measured and laid out at once at
                // the list's current size, so its row is bound and searchable in this pass without
                // waiting for a frame.
                list.scrollToPosition(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                // The search starts at the list, so only that list's direct children count as
                // rows.
                View row = find(list, text);
                if (row != null) {
                    row.performClick();
                    return true;
                }
            }
            return false;
        }, 10000));
        session.host.run(300);
    }

    /**
     * Returns the first shown RecyclerView found depth-first, so on a screen with several lists
     * the one earliest in the view tree wins.
     */
    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView && view.isShown()) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks the entry of the wizard's list dialog shown now. */
    private static void choose(SignedIn session, String entry) {
        // Waits until a dialog with a list is showing, since the wizard step may still be opening.
        assertTrue(entry, session.host.runUntil(() -> dialog() != null && dialog().getListView() != null, 5000));
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are compared by the string form of each adapter item, so the text must match
            // exactly.
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // A fresh row view from the adapter stands in for the clicked view, because the
                // item may not be laid out yet; its position also serves as its id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                session.host.run(100);
                return;
            }
        }
        // Reaching this point means no entry matched, so the test fails with the missing entry
        // named.
        throw new AssertionError(entry + " not offered");
    }

    /** Presses the wizard dialog's positive button (Next or Finish). */
    private static void next(SignedIn session) {
        // Expects a dialog to be showing; the wait afterwards lets the wizard move to its next
        // step or close.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        session.host.run(300);
    }

    /**
     * Brings the tab's page up as a swipe does; a tab tap scrolls smoothly, and that scroll's frames can keep
     * Robolectric's looper busy without end.
     */
    private static void showPage(SceneDetailActivity detail, int position) {
        ((ViewPager2) detail.findViewById(R.id.scene_detail_pager)).setCurrentItem(position, false);
        // The tabs follow the pager, so this checks that the page change reached the tab row too.
        assertEquals(position, detail.getTabs().getSelectedTabPosition());
    }

    /** The scene detail page (0 triggers, 1 conditions, 2 actions). */
    private static Fragment page(SceneDetailActivity detail, int position) {
        Fragment scene = detail.getSupportFragmentManager().findFragmentByTag("scene_detail");
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" followed by its item id,
        // which by default is its position.
        return scene.getChildFragmentManager().findFragmentByTag("f" + position);
    }

    /**
     * Returns every text inside the page's view; the page and its view must already exist.
     */
    private static List<String> pageTexts(SceneDetailActivity detail, int position) {
        return AppHost.texts(page(detail, position).getView());
    }

    /** The trigger or action of the panel's scene of that name with that type, or null. */
    private static JSONObject member(HelixPanel panel, String sceneName, String listName, String type) throws Exception {
        // The scene's triggerIndexes or actionIndexes array holds indexes into the panel's trigger
        // or action tables.
        JSONObject scene = scene(panel, sceneName);
        JSONArray indexes = scene.getJSONArray(listName);
        for (int i = 0; i < indexes.length(); i++) {
            // The list name picks both the table and the type key; for example, with
            // triggerIndexes and timeWeekly each index is read through getSceneTrigger and matched
            // on sceneTriggerType.
            JSONObject member = listName.equals("triggerIndexes") ? panel.getSceneTrigger(indexes.getInt(i))
                    : panel.getSceneAction(indexes.getInt(i));
            // Indexes the panel cannot resolve yield null and are passed over instead of failing.
            if (member != null && type.equals(member.optString(listName.equals("triggerIndexes") ? "sceneTriggerType" : "sceneActionType"))) {
                return member;
            }
        }
        return null;
    }

    /** The panel's scene of that name, or null. */
    private static JSONObject scene(HelixPanel panel, String name) {
        // Checked exceptions are wrapped in an unchecked one so the lookup can run inside runUntil
        // lambdas.
        try {
            for (int i = 0; i < panel.getSceneCount(); i++) {
                // The first scene with the exact name wins; a name shared by two scenes finds only
                // the earlier one.
                if (name.equals(panel.getScene(i).optString("name"))) {
                    return panel.getScene(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int switchLevel(SignedIn session, int nodeId) {
        // Reads the node's switch value from the cloud's copy of the Home panel, not from the app.
        return session.cloud.state().device(HOME).panel.getNode(nodeId).optJSONObject("state").optInt("switch");
    }

    @Test
    public void scenesListRunCreateRenameDelete() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            HelixPanel panel = session.cloud.state().device(HOME).panel;
            MainActivity main = openHome(session, R.id.scenes, "Welcome home");
            // Both scenes the Home panel starts with must be listed.
            assertTrue(session.host.visibleTexts().contains("Good night"));

            // Run now: the panel runs the scene's actions (the porch light goes on).
            assertTrue(session.host.runUntil(() -> row(main, "Welcome home").performLongClick(), 5000));
            popup(session, "Run now");
            // Node 2 is taken as the porch light; its switch reaching 255 shows the panel ran the
            // scene's actions.
            assertTrue(session.host.runUntil(() -> switchLevel(session, 2) == 255, 20000));

            // Create
            androidx.appcompat.widget.Toolbar toolbar = main.findViewById(R.id.toolbar);
            // performIdentifierAction returns true only when the item was handled.
            assertTrue(toolbar.getMenu().performIdentifierAction(R.id.add_scene, 0));
            // The test expects the angle brackets to be dropped, so both the panel and the list
            // end up with "Movie time".
            typeAndConfirm(session, "Movie <time>");
            assertTrue(session.host.runUntil(() -> scene(panel, "Movie time") != null && row(main, "Movie time") != null, 20000));

            // Rename
            row(main, "Movie time").performLongClick();
            popup(session, "Rename");
            typeAndConfirm(session, "Cinema");
            assertTrue(session.host.runUntil(() -> scene(panel, "Cinema") != null && row(main, "Cinema") != null, 20000));

            // Delete
            row(main, "Cinema").performLongClick();
            popup(session, "Delete");
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A count of two means only the starting scenes remain, and both must still be listed.
            assertTrue(session.host.runUntil(() -> panel.getSceneCount() == 2 && row(main, "Cinema") == null
                    && row(main, "Good night") != null && row(main, "Welcome home") != null, 20000));
            assertEquals(null, scene(panel, "Cinema"));
        }
    }

    @Test
    public void sceneTriggerConditionAndActionThroughTheWizard() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            HelixPanel panel = session.cloud.state().device(HOME).panel;
            MainActivity main = openHome(session, R.id.scenes, "Good night");
            // The row is tapped only while the scenes list is in front, so a tap is not repeated
            // once the detail screen starts; the loop ends when it is in front.
            assertTrue(session.host.runUntil(() -> {
                View row = row(main, "Good night");
                if (row != null && session.host.current() == main) {
                    row.performClick();
                }
                return session.host.current() instanceof SceneDetailActivity;
            }, 20000));
            SceneDetailActivity detail = (SceneDetailActivity) session.host.current();
            // Waits for the actions page to be created and for the triggers page to show the
            // scene's existing daily trigger, so all pages hold panel data before new members are
            // added.
            assertTrue(session.host.runUntil(() -> page(detail, 2) != null && page(detail, 2).getView() != null
                    && pageTexts(detail, 0).contains("At a time, every day"), 20000));

            // A trigger: every Tuesday at 7:30.
            showPage(detail, 0);
            // Each page has its own add button, which opens the member picker.
            page(detail, 0).getView().findViewById(R.id.floating_add).performClick();
            assertTrue(session.host.runUntilShown(SceneMemberPickerActivity.class, 5000));
            tapListRow(session, "At a time, every week");
            choose(session, "Tuesday");
            next(session);
            // The second wizard step shows a time picker; the next press finishes the wizard.
            TimePicker time = dialog().findViewById(R.id.time_picker);
            time.setHour(7);
            time.setMinute(30);
            next(session);
            // Returning to the same detail instance shows the picker finished.
            assertTrue(session.host.runUntil(() -> session.host.current() == detail, 5000));

            // A condition: while the system is disarmed.
            showPage(detail, 1);
            page(detail, 1).getView().findViewById(R.id.floating_add).performClick();
            assertTrue(session.host.runUntilShown(SceneMemberPickerActivity.class, 5000));
            tapListRow(session, "While the system is at an arming level");
            // A condition is picked like a trigger; the panel stores it among the triggers, as the
            // checks below show.
            choose(session, "Disarmed");
            next(session);
            assertTrue(session.host.runUntil(() -> session.host.current() == detail, 5000));

            // An action: turn the dining dimmer on.
            showPage(detail, 2);
            page(detail, 2).getView().findViewById(R.id.floating_add).performClick();
            assertTrue(session.host.runUntilShown(SceneMemberPickerActivity.class, 5000));
            tapListRow(session, "Turn a switch on");
            choose(session, "Dining Dimmer");
            next(session);
            assertTrue(session.host.runUntil(() -> session.host.current() == detail, 5000));

            // The new members reach the cloud panel asynchronously; a lookup that throws while the
            // scene is read counts as not there yet.
            assertTrue(session.host.runUntil(() -> {
                try {
                    return member(panel, "Good night", "triggerIndexes", "timeWeekly") != null
                            && member(panel, "Good night", "triggerIndexes", "sysArmingLevel") != null
                            && member(panel, "Good night", "actionIndexes", "zwOn") != null;
                } catch (Exception e) {
                    return false;
                }
            }, 20000));
            JSONObject weekly = member(panel, "Good night", "triggerIndexes", "timeWeekly");
            // The weekly trigger keeps the chosen day in lower case, with hour and minute taken
            // from the picker: tuesday, 7 and 30.
            assertEquals("tuesday", weekly.getJSONObject("data").getString("dayOfWeek"));
            assertEquals(7, weekly.getJSONObject("data").getInt("hour"));
            assertEquals(30, weekly.getJSONObject("data").getInt("minute"));
            JSONObject disarmed = member(panel, "Good night", "triggerIndexes", "sysArmingLevel");
            // The arming-level entry is a condition, marked conditional, with the value the test
            // expects for Disarmed.
            assertTrue(disarmed.getBoolean("conditional"));
            assertEquals(1, disarmed.getJSONObject("data").getInt("armingLevelValue"));
            // The dimmer chosen in the wizard is stored as node 3.
            assertEquals(3, member(panel, "Good night", "actionIndexes", "zwOn").getJSONObject("data").getInt("nodeId"));

            // The scene's pages show what the panel now holds.
            assertTrue(pageTexts(detail, 0).toString(), session.host.runUntil(() -> pageTexts(detail, 0).contains("At a time, every week")
                    && pageTexts(detail, 1).contains("Disarmed")
                    && pageTexts(detail, 2).contains("Dining Dimmer"), 20000));
            // The panel's own arming action, described with its options.
            assertTrue(pageTexts(detail, 2).contains("Arm night - Silently, with delay"));

            // Turned, the screen still tells when its own system runs out of room.
            session.host.rotate();
            LocalBroadcastManager.getInstance(detail).sendBroadcast(
                    new Intent("ACTION_INSUFFICIENT_RESOURCES").putExtra("EXTRA_DEVICE_ID", HOME));
            assertTrue(session.host.runUntil(() -> dialog() != null, 5000));
            // The dialog's title must be the app's insufficient-resources title, which shows the
            // rotated screen is still listening for its system.
            assertEquals(detail.getString(R.string.insufficient_resources_title),
                    ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        }
    }

    @Test
    public void zoneAndLockPushNotificationWizard() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            MainActivity main = openHome(session, R.id.security, "Back Door");
            // The zone row's options button opens the same popup menu as other rows.
            row(main, "Back Door").findViewById(R.id.zone_options).performClick();
            popup(session, "Notifications");
            assertTrue(session.host.runUntil(() -> dialog() != null, 5000));
            // The wizard's title names the zone it applies to.
            assertEquals("Receive a push notification for Back Door",
                    ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            choose(session, "When a zone opens");
            next(session);
            assertTrue(session.host.runUntil(() -> {
                try {
                    // Searches the owner's Home rules for an enabled rule on zone 1 whose
                    // zoneStatus is "open" and on; any JSON error counts as not found yet.
                    for (JSONObject rule : session.cloud.state().pushRules(OWNER, HOME)) {
                        if (rule.optInt("zoneIndex") == 1 && rule.optBoolean("pushEnabled")
                                && rule.getJSONObject("zoneStatus").optBoolean("on")
                                && "open".equals(rule.getJSONObject("zoneStatus").optString("name"))) {
                            return true;
                        }
                    }
                    return false;
                } catch (Exception e) {
                    return false;
                }
            }, 20000));

            // Opened again, the wizard shows the notice chosen.
            assertTrue(session.host.runUntil(() -> {
                row(main, "Back Door").findViewById(R.id.zone_options).performClick();
                try {
                    popup(session, "Notifications");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                boolean ticked = dialog() != null && dialog().getListView().isItemChecked(0) && !dialog().getListView().isItemChecked(1);
                dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
                return ticked;
            }, 20000));

            // A lock's notices, from its menu in the device list.
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.devices, 0);
            assertTrue(session.host.runUntil(() -> row(main, "Front Door Lock") != null, 20000));
            row(main, "Front Door Lock").performLongClick();
            popup(session, "Notifications");
            choose(session, "Jammed");
            next(session);
            assertTrue(session.host.runUntil(() -> {
                try {
                    for (JSONObject rule : session.cloud.state().pushRules(OWNER, HOME)) {
                        // The rule must name node 4, the lock, with a deviceStatus on value of
                        // "jammed".
                        if (rule.optInt("nodeId") == 4 && "jammed".equals(rule.getJSONObject("deviceStatus").optString("on"))) {
                            return true;
                        }
                    }
                    return false;
                } catch (Exception e) {
                    return false;
                }
            }, 20000));
        }
    }

    @Test
    public void notificationPreferencesAndTemplate() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            // Opening the security page waits for the first sync and selects Home before settings
            // are opened.
            openHome(session, R.id.security, "Back Door");
            // The drawer is taken from the current screen, which is the main screen openHome
            // returned.
            NavigationView nav = session.host.current().findViewById(R.id.nav_view);
            nav.getMenu().performIdentifierAction(R.id.settings, 0);
            assertTrue(session.host.runUntilShown(HelixSettingsActivity.class, 10000));
            tapListRow(session, "Notifications");
            assertTrue(session.host.runUntilShown(NotificationsActivity.class, 10000));
            Activity notifications = session.host.current();
            // Each system has its own row of event kinds, each with push and email boxes.
            assertTrue(session.host.runUntil(() -> row(notifications, "Home") != null, 10000));
            View home = row(notifications, "Home");
            // As the cloud holds them: alarms by push and email, troubles by push.
            assertTrue(((CheckBox) home.findViewById(R.id.alarms).findViewById(R.id.email)).isChecked());
            assertTrue(((CheckBox) home.findViewById(R.id.troubles).findViewById(R.id.push)).isChecked());
            // Ticking push for bypasses is the one change made here, which enables saving.
            home.findViewById(R.id.bypasses).findViewById(R.id.push).performClick();
            androidx.appcompat.widget.Toolbar toolbar = notifications.findViewById(R.id.toolbar);
            assertTrue(session.host.runUntil(() -> toolbar.getMenu().findItem(R.id.save).isEnabled(), 10000));
            assertTrue(toolbar.getMenu().performIdentifierAction(R.id.save, 0));
            // Settings text is matched as compact JSON, the form JSONObject.toString writes.
            assertTrue(session.host.runUntil(() -> settings(session, HOME).contains("\"bypassesDisables\":[\"push\"]"), 10000));
            // The alarms list is accepted in either order.
            assertTrue(settings(session, HOME).contains("\"alarms\":[\"push\",\"email\"]")
                    || settings(session, HOME).contains("\"alarms\":[\"email\",\"push\"]"));

            // The template, on the screen of every system that the drawer's notifications item opens, once the
            // saved settings came back.
            assertTrue(session.host.runUntil(() -> storedEvents(HOME).contains("\"bypassesDisables\":{\"push\":true"), 10000));
            // Two backs leave the notifications and settings screens and return to the main
            // screen.
            session.host.back();
            session.host.back();
            assertTrue(session.host.runUntilShown(MainActivity.class, 5000));
            assertTrue(nav.getMenu().findItem(R.id.notifications).isVisible());
            nav.getMenu().performIdentifierAction(R.id.notifications, 0);
            assertTrue(session.host.runUntilShown(NotificationsActivity.class, 10000));
            Activity all = session.host.current();
            // Reached from the drawer, the screen lists every system, here Home and the Cottage.
            assertTrue(session.host.runUntil(() -> row(all, "Home") != null && row(all, "Cottage (Honeywell)") != null, 10000));
            androidx.appcompat.widget.Toolbar bar = all.findViewById(R.id.toolbar);
            assertTrue(bar.getMenu().findItem(R.id.template).isVisible());
            assertTrue(bar.getMenu().performIdentifierAction(R.id.template, 0));
            FragmentManager fragments = ((FragmentActivity) all).getSupportFragmentManager();
            assertTrue(session.host.runUntil(() -> fragments.findFragmentByTag("notification_template") != null
                    && fragments.findFragmentByTag("notification_template").getView() != null, 5000));
            Fragment template = fragments.findFragmentByTag("notification_template");
            // Ticking email for troubles in the template and applying it marks the systems
            // changed, which enables saving.
            template.getView().findViewById(R.id.troubles).findViewById(R.id.email).performClick();
            template.getView().findViewById(R.id.apply).performClick();
            assertTrue(session.host.runUntil(() -> bar.getMenu().findItem(R.id.save).isEnabled(), 10000));
            assertTrue(bar.getMenu().performIdentifierAction(R.id.save, 0));
            String cottage = "5d0c3a10-0000-4000-8000-0000000000b1";
            // The template replaces each listed system's events: troubles becomes email only, and
            // Home's bypass push, set earlier, is cleared.
            assertTrue(session.host.runUntil(() -> settings(session, cottage).contains("\"troubles\":[\"email\"]")
                    && settings(session, HOME).contains("\"troubles\":[\"email\"]")
                    && settings(session, HOME).contains("\"bypassesDisables\":[]"), 10000));
        }
    }

    /** The events of the system's notification settings as the app stored them from the cloud. */
    private static String storedEvents(String deviceId) {
        // Reads the security-type row of the app's notifications table for that device.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(NotificationsTable.CONTENT_URI,
                new String[] {"event"}, "device_id_fkey = ? AND event_type = ?", new String[] {deviceId, EventType.SECURITY.toString()}, null)) {
            // Returns an empty string when there is no row or no value, so contains checks inside
            // polls stay false instead of throwing.
            return c != null && c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
        }
    }

    /**
     * Returns the cloud's events object for that owner and device as compact JSON, or an empty
     * string when the cloud holds no settings.
     */
    private static String settings(SignedIn session, String deviceId) {
        try {
            JSONObject settings = session.cloud.state().notificationSettings(OWNER, deviceId);
            return settings == null ? "" : settings.getJSONObject("events").toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the checkable row with that text in the dialog shown now. */
    private static void tick(SignedIn session, String text) {
        assertTrue(text, session.host.runUntil(() -> {
            // Searches the latest dialog's window with find, so only direct children of a
            // RecyclerView count as rows; the search is retried until the row appears.
            View row = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
            if (row != null) {
                row.performClick();
            }
            return row != null;
        }, 10000));
        session.host.run(300);
    }

    /** The id of the device's group of that name, or null. */
    private static String groupId(String name) {
        // Reads the tag row's id for a group of that name on Home; it is null when no such group
        // exists.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(TagsTable.CONTENT_URI,
                new String[] {"_id"}, "device_id_fkey = ? AND tag_name = ?", new String[] {HOME, name}, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static String zoneTags(int zoneIndex) {
        // Reads the tags column of the Home zone with that index through the device-zones URI.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, HOME), new String[] {"tags"},
                "zone_index = ?", new String[] {String.valueOf(zoneIndex)}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void groupsCreateRenameMembersOpenAddFromItemMenuDelete() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            MainActivity main = openHome(session, R.id.groups, "Favorites");
            androidx.appcompat.widget.Toolbar toolbar = main.findViewById(R.id.toolbar);
            assertTrue(toolbar.getMenu().performIdentifierAction(R.id.add_group, 0));
            // The test expects the percent sign to be dropped, so the group shows as "Downstairs".
            typeAndConfirm(session, "Down%stairs");
            assertTrue(session.host.runUntil(() -> row(main, "Downstairs") != null, 10000));

            row(main, "Downstairs").performLongClick();
            popup(session, "Rename");
            typeAndConfirm(session, "Ground floor");
            assertTrue(session.host.runUntil(() -> row(main, "Ground floor") != null && row(main, "Downstairs") == null, 10000));
            // The id is read after the rename, and members' tags are checked for it from here on.
            String group = groupId("Ground floor");

            // Members: a zone and a Z-Wave device, ticked in the group's dialog.
            row(main, "Ground floor").performLongClick();
            popup(session, "Modify group");
            tick(session, "Back Door");
            tick(session, "Porch Light");
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The zone's tags must now hold the group's id, read as soon as the dialog is
            // confirmed.
            assertTrue(zoneTags(1), zoneTags(1).contains(group));

            // A scene joins from its own menu.
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.scenes, 0);
            assertTrue(session.host.runUntil(() -> row(main, "Good night") != null, 20000));
            row(main, "Good night").performLongClick();
            popup(session, "Groups");
            // The dialog from a scene's menu lists groups, and ticking one adds the scene to it.
            tick(session, "Ground floor");
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // Open: the group lists its members.
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.groups, 0);
            assertTrue(session.host.runUntil(() -> row(main, "Ground floor") != null, 10000));
            row(main, "Ground floor").performClick();
            assertTrue(session.host.runUntilShown(GroupItemListActivity.class, 5000));
            // Rotation recreates the screen, so the current activity is read again afterwards.
            session.host.rotate();
            Activity items = session.host.current();
            assertEquals("Ground floor", ((AppCompatActivity) items).getSupportActionBar().getTitle());
            // Zone, Z-Wave device and scene must all be listed as members after the rotation.
            assertTrue(session.host.visibleTexts().toString(), session.host.runUntil(() -> row(items, "Back Door") != null
                    && row(items, "Porch Light") != null && row(items, "Good night") != null, 10000));
            // A zone not ticked must not be listed.
            assertTrue(row(items, "Front Door") == null);
            session.host.back();

            // Delete: the group goes, and so does its tag on the members.
            assertTrue(session.host.runUntil(() -> session.host.current() == main && row(main, "Ground floor") != null, 10000));
            row(main, "Ground floor").performLongClick();
            popup(session, "Delete");
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Deleting the group removes its id from the member zone's tags too.
            assertTrue(session.host.runUntil(() -> row(main, "Ground floor") == null && !zoneTags(1).contains(group), 10000));
        }
    }

    // Rules the tests above rest on

    private static String tags(Uri uri, String where, String... args) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {"tags"}, where, args, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void groupMembershipIsWrittenOnTheOneItemOfItsSystem() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Each system gets a scene with local id 0 and panel id 7, so the same panel id exists in
        // two systems.
        for (String device : new String[] {"panel-1", "panel-2"}) {
            ContentValues values = new ContentValues();
            values.put("device_id", device);
            resolver.insert(DevicesTable.CONTENT_URI, values);
            values = new ContentValues();
            values.put("_id", 0);
            values.put("alt_id", 7);
            values.put("device_id_fkey", device);
            values.put("scene_name", "Night");
            resolver.insert(HelixScenesTable.CONTENT_URI, values);
        }
        for (int zone = 0; zone < 2; zone++) {
            ContentValues values = new ContentValues();
            // Zone rows have large local ids, while the handler below addresses zones by their
            // zone index.
            values.put("_id", 1048577 + zone);
            values.put("device_id_fkey", "panel-1");
            values.put("zone_index", zone);
            resolver.insert(HelixZonesTable.CONTENT_URI, values);
        }
        Uri zones = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, "panel-1");

        // A zone joins a second group and leaves the first; its neighbour is untouched.
        TagHandler zone = new TagHandler(RuntimeEnvironment.getApplication());
        zone.setDeviceId("panel-1");
        zone.setItemUri(zones);
        // The item id "0" is matched as zone index 0, not as the row id.
        zone.setItemId("0");
        zone.setTags("[\"fav\"]");
        zone.addTag("g1");
        assertEquals("[\"fav\",\"g1\"]", tags(zones, "zone_index = 0"));
        zone.removeTag("fav");
        assertEquals("[\"g1\"]", tags(zones, "zone_index = 0"));
        assertTrue(zone.isTaggedWith("g1"));
        // Zone 1 was inserted without tags and reads as an empty list, untouched by the writes to
        // zone 0.
        assertEquals("[]", tags(zones, "zone_index = 1"));

        // A scene is found by its panel id (alt_id) within its own system only.
        TagHandler scene = new TagHandler(RuntimeEnvironment.getApplication());
        scene.setDeviceId("panel-1");
        scene.setItemUri(HelixScenesTable.CONTENT_URI);
        // Item id "7" is matched against the scene's panel id, not its local id of 0.
        scene.setItemId("7");
        scene.addTag("g1");
        assertEquals("[\"g1\"]", tags(HelixScenesTable.CONTENT_URI, "device_id_fkey = ?", "panel-1"));
        assertEquals("[]", tags(HelixScenesTable.CONTENT_URI, "device_id_fkey = ?", "panel-2"));

        // An item kind it does not know is left alone, and its tags stay as they were.
        TagHandler unknown = new TagHandler(RuntimeEnvironment.getApplication());
        unknown.setDeviceId("panel-1");
        // The zone table's URI with a row id appended is a different item URI, and the handler
        // writes nothing for it.
        unknown.setItemUri(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI, "1048577"));
        unknown.setItemId("0");
        unknown.addTag("g2");
        // The handler's own list stays empty too, so the added tag was not kept in memory either.
        assertEquals("[]", unknown.getTags());
        assertEquals("[\"g1\"]", tags(zones, "zone_index = 0"));

        // In a group's dialog, a device the panel just added (its tags not yet set) is shown and tagged as itself,
        // not as the row bound before it.
        for (String[] node : new String[][] {{"2", "Porch Light", "[\"g1\"]"}, {"8", "New Switch", null}}) {
            ContentValues values = new ContentValues();
            values.put("_id", Integer.parseInt(node[0]));
            values.put("device_id_fkey", "panel-1");
            values.put("friendly_name", node[1]);
            values.put("tags", node[2]);
            resolver.insert(ZWaveDevicesTable.CONTENT_URI, values);
        }
        // The adapter lists panel-1's Z-Wave devices for the g1 group dialog.
        TaggableCursorAdapter devices = new TaggableCursorAdapter(RuntimeEnvironment.getApplication(), "panel-1", "g1",
                ZWaveDevicesTable.CONTENT_URI);
        // The projection renames friendly_name to item_name, and the rows are ordered by id, so
        // position 0 is node 2 and position 1 is node 8.
        devices.swapCursor(resolver.query(ZWaveDevicesTable.CONTENT_URI, new String[] {"_id", "friendly_name AS item_name", "tags"},
                "device_id_fkey = ?", new String[] {"panel-1"}, "_id"));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        RecyclerView.ViewHolder porch = devices.onCreateViewHolder(parent, 0);
        devices.onBindViewHolder(porch, 0);
        RecyclerView.ViewHolder added = devices.onCreateViewHolder(parent, 0);
        // The second holder is bound right after the first, so nothing is left over from the row
        // bound before it.
        devices.onBindViewHolder(added, 1);
        // A row is checked when its tags hold the group, so node 2 is checked and node 8, with
        // null tags, is not.
        assertTrue(((CheckedTextView) porch.itemView).isChecked());
        assertFalse(((CheckedTextView) added.itemView).isChecked());
        // Tapping the unchecked row tags node 8 alone with g1, starting from an empty list.
        added.itemView.performClick();
        assertEquals("[\"g1\"]", tags(ZWaveDevicesTable.CONTENT_URI, "device_id_fkey = ? AND _id = 8", "panel-1"));
    }
}
