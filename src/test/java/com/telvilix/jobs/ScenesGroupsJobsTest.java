package com.telvilix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.telvilix.R;
import com.telvilix.activities.MainActivity;
import com.telvilix.cloud.HelixPanel;
import com.telvilix.testing.SignedIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Jobs 21-25: scenes, their wizard, push notifications and groups of the "Home" Helix panel. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h1600dp")
public class ScenesGroupsJobsTest {
    private static final String HOME = "5d0c3a10-0000-4000-8000-0000000000a1";

    /** Switches to the Home panel as a notification tap does and opens the drawer item; waits for the text. */
    private static MainActivity openHome(SignedIn session, int drawerItem, String shown) {
        MainActivity main = (MainActivity) session.host.current();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The first sync has finished once the drawer offers the dealer's page.
        assertTrue(session.host.runUntil(() -> nav.getMenu().findItem(R.id.dealer).isVisible(), 30000));
        session.host.newIntent(new Intent().putExtra("deviceId", HOME));
        assertTrue(session.host.runUntil(() -> nav.getMenu().findItem(drawerItem).isVisible(), 20000));
        nav.getMenu().performIdentifierAction(drawerItem, 0);
        assertTrue(session.host.visibleTexts().toString(), session.host.runUntil(() -> row(main, shown) != null, 30000));
        return main;
    }

    /** The shown list row whose name is the given text. */
    private static View row(Activity activity, String name) {
        return find(activity.getWindow().getDecorView(), name);
    }

    private static View find(View view, String name) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getParent() instanceof RecyclerView && !(((View) view.getParent()).getParent() instanceof ViewPager2)) {
            List<String> texts = new ArrayList<>();
            collect(view, texts);
            return texts.contains(name) ? view : null;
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

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Picks the item of the popup menu shown last, by its title. */
    @SuppressWarnings("unchecked")
    private static void popup(SignedIn session, String title) throws Exception {
        session.host.run(300);
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> windows = new ArrayList<>((List<View>) views.get(WindowManagerGlobal.getInstance()));
        ListView menu = findList(windows.get(windows.size() - 1));
        boolean picked = false;
        for (int i = 0; i < menu.getChildCount() && !picked; i++) {
            List<String> texts = new ArrayList<>();
            collect(menu.getChildAt(i), texts);
            if (texts.contains(title)) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                picked = true;
            }
        }
        assertTrue(title, picked);
        session.host.run(300);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Types the text into the shown input dialog and presses its positive button. */
    private static void typeAndConfirm(SignedIn session, String text) {
        assertTrue(session.host.runUntil(() -> dialog() != null, 5000));
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.text_input_box)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        session.host.run(300);
    }

    /** The panel's scene of that name, or null. */
    private static JSONObject scene(HelixPanel panel, String name) {
        try {
            for (int i = 0; i < panel.getSceneCount(); i++) {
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
        return session.cloud.state().device(HOME).panel.getNode(nodeId).optJSONObject("state").optInt("switch");
    }

    @Test
    public void job21_scenesListRunCreateRenameDelete() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            HelixPanel panel = session.cloud.state().device(HOME).panel;
            MainActivity main = openHome(session, R.id.scenes, "Welcome home");
            assertTrue(session.host.visibleTexts().contains("Good night"));

            // Run now: the panel runs the scene's actions (the porch light goes on).
            assertTrue(session.host.runUntil(() -> row(main, "Welcome home").performLongClick(), 5000));
            popup(session, "Run now");
            assertTrue(session.host.runUntil(() -> switchLevel(session, 2) == 255, 20000));

            // Create
            androidx.appcompat.widget.Toolbar toolbar = main.findViewById(R.id.toolbar);
            assertTrue(toolbar.getMenu().performIdentifierAction(R.id.add_scene, 0));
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
            assertTrue(session.host.runUntil(() -> panel.getSceneCount() == 2 && row(main, "Cinema") == null, 20000));
            session.host.run(4000);
            assertTrue(session.host.visibleTexts().toString(), row(main, "Good night") != null && row(main, "Welcome home") != null);
            assertEquals(null, scene(panel, "Cinema"));
        }
    }
}
