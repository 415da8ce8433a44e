/*
 * Drives the camera screens end to end under Robolectric, each test signed in as the owner through
 * a SignedIn session whose host runs the app's activities and whose cloud state is read back to
 * check what reached the camera. Tests walk from the main screen's drawer to the camera row
 * (cameraRow), then into live view, the day's clips, settings sub-screens, motion-area editors or
 * set-up. They poll with runUntil, because the app's work finishes asynchronously. Shared helpers
 * pick pop-up items, change preferences through their listeners, open settings sub-screens and
 * find visible texts, and every test closes its session in try-with-resources.
 */
package com.telvilix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.activities.CameraSettingsActivity;
import com.telvilix.activities.ClipListActivity;
import com.telvilix.activities.RadialMotionDetectAreaActivity;
import com.telvilix.activities.SetupCameraActivity;
import com.telvilix.activities.EzVizLivePlayerActivity;
import com.telvilix.activities.VideoPlayerActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.fragments.cameras.ezviz.EzVizSettingsFragment;
import com.telvilix.widgets.RadialMotionDetectionAreaView;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;
import com.telvilix.activities.RectangularMotionDetectAreaActivity;
import com.telvilix.widgets.RectangularMotionDetectionAreaView;
import com.telvilix.testing.AppHost;
import com.telvilix.testing.SignedIn;
import com.telvilix.testing.WorkerSleepBlocks;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The cameras, from the main screen's camera list on. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
    /**
     * Cloud device id of the seeded camera: it keys session.cloud.state().device(...) and is
     * appended to the cameras content URI to read the app's stored row.
     */
    static final String CAMERA = "5d0c3a10-0000-4000-8000-0000000000c1";
    /**
     * Serial of the same camera, used for the calls into the EZ SDK player and state (players,
     * videoLevel, ptzMoving, wifiSsid).
     */
    static final String SERIAL = "E10000021";

    /**
     * Builds a single-pointer touch at (10, 10) with the given action, for arrows and buttons that
     * react to press and release rather than to clicks.
     */
    static android.view.MotionEvent touch(int action) {
        // Down time and event time are both now, so each event stands alone; an ACTION_UP made
        // later has its own down time, which the views under test accept.
        long now = android.os.SystemClock.uptimeMillis();
        return android.view.MotionEvent.obtain(now, now, action, 10, 10, 0);
    }

    /** How many of the camera's clips fall on the day of the given moment in the camera's zone. */
    static int clipsOn(SignedIn session, long when) {
        // Compares only the year-month-day text, so two starts match when they fall on the same
        // calendar day in the zone below, whatever their hour.
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US);
        // The camera's zone, not the phone's: a clip at 23:30 and one at 00:10 the next morning in
        // Toronto count as different days even when both are on one UTC day.
        day.setTimeZone(java.util.TimeZone.getTimeZone("America/Toronto"));
        int count = 0;
        for (long start : session.cloud.state().device(CAMERA).clipStarts()) {
            // A clip whose start formats to the same day as when adds one; for starts 09:00 and
            // 14:00 on one day and 01:00 the next, asking about 12:00 on the first day gives 2.
            count += day.format(start).equals(day.format(when)) ? 1 : 0;
        }
        return count;
    }

    /** Opens the cameras from the main screen's drawer and returns the camera's list row. */
    static View cameraRow(SignedIn session) {
        // The session's current activity must be the main screen here, else the cast fails.
        MainActivity main = (MainActivity) session.host.current();
        // Waits up to a minute for the main screen's content to load before touching the drawer.
        assertTrue(session.host.runUntil(() -> session.host.visibleTexts().toString().contains("Barn"), 60000));
        // The camera list is reached through the navigation drawer's menu, and its cameras item
        // must be visible for this account.
        android.view.Menu drawer = ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.cameras).isVisible());
        // Fires the drawer item as a tap would, without opening the drawer.
        drawer.performIdentifierAction(R.id.cameras, 0);
        // One-slot array so the polling lambda, which can only capture effectively final locals,
        // can hand back the view it found.
        View[] row = new View[1];
        // The row counts as ready only once its live capture image has a drawable, meaning the
        // capture has loaded; the failure message lists what was on screen.
        assertTrue("camera list: " + session.host.visibleTexts(), session.host.runUntil(() -> {
            row[0] = main.getWindow().getDecorView().findViewById(R.id.live_capture);
            return row[0] != null && ((ImageView) row[0]).getDrawable() != null;
        }, 60000));
        // Walks up from the capture image to the list item's root, the child of the RecyclerView;
        // this relies on the image sitting inside a RecyclerView row.
        while (!(row[0].getParent() instanceof RecyclerView)) {
            row[0] = (View) row[0].getParent();
        }
        return row[0];
    }

    /** Picks the item of the open pop-up menu that carries the given title, as the user taps it. */
    static void popupItem(SignedIn session, String wanted) {
        // Gives the pop-up menu time to be shown after the long click.
        session.host.run(200);
        // Uses the latest pop-up window the application has shown, so it must be called right
        // after the action that opens the menu.
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = AppHost.find(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Menu entries are compared by their title text, exactly and case-sensitively.
            if (wanted.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                // Clicks by position with no item view, which reaches the list's item-click
                // listener as a tap on that row would.
                list.performItemClick(null, i, i);
                session.host.run(200);
                return;
            }
        }
        // Fails the test when no entry has the title, instead of silently doing nothing.
        throw new AssertionError("no menu item " + wanted);
    }

    /**
     * Checks the row's name and today's clip count, then renames and removes the camera through
     * its long-press menu, checking both in the app and in the cloud.
     */
    @Test
    public void cameraListShowsCaptureAndClipsThenRenameAndRemove() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            View row = cameraRow(session);
            assertEquals("Front Door Camera", ((TextView) row.findViewById(R.id.name)).getText().toString());
            // Counts today's clips from the cloud state, so the expected label follows whatever
            // the seed holds.
            int clips = clipsOn(session, System.currentTimeMillis());
            // Zero clips takes the no-clips text; otherwise the count is formatted in, so 3 clips
            // gives the todays_clips text with 3.
            String today = clips == 0 ? session.host.current().getString(R.string.no_clips_today)
                    : session.host.current().getString(R.string.todays_clips, clips);
            // The wait's result is not asserted; the assertEquals below gives a readable failure
            // showing the label actually shown.
            session.host.runUntil(() -> today.equals(((TextView) row.findViewById(R.id.clip_label)).getText().toString()), 5000);
            assertEquals(today,
                    ((TextView) row.findViewById(R.id.clip_label)).getText().toString());

            // A long press opens the row's pop-up menu, which popupItem then reads.
            row.performLongClick();
            popupItem(session, "Rename");
            // The rename prompt is an androidx AlertDialog; the removal prompt below is a platform
            // android.app.AlertDialog, and each cast has to match the class shown.
            AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) rename.findViewById(R.id.text_input_box)).setText("Porch");
            // Confirming sends the new name; the row's text updates only after the app round trip,
            // hence the wait.
            rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(session.host.runUntil(() -> "Porch".equals(((TextView) row.findViewById(R.id.name)).getText().toString()), 10000));
            // The cloud must hold the new name too, not only the screen.
            assertEquals("Porch", session.cloud.state().device(CAMERA).cameraSnapshot().getString("name"));

            row.performLongClick();
            popupItem(session, "Remove");
            android.app.AlertDialog remove = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            remove.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            // As above, the wait is unchecked so the two assertions after it say which part
            // failed: the cloud device or the visible list.
            session.host.runUntil(() -> !session.host.visibleTexts().contains("Porch"), 10000);
            // A removed camera is gone from the cloud, so the lookup returns null.
            assertNull(session.cloud.state().device(CAMERA));
            assertFalse(session.host.visibleTexts().contains("Porch"));
        }
    }

    /**
     * Exercises the live player: flip and mirror, sound, video level, pan and tilt, two-way talk,
     * recording and a snapshot, each checked against the SDK player or the files written.
     */
    @Test
    public void liveViewPlaysWithSoundLevelPanTiltTalkRecordFlipMirrorAndSnapshot() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            // Tapping the capture image on the row opens the live player.
            cameraRow(session).findViewById(R.id.live_capture).performClick();
            assertTrue(session.host.runUntilShown(EzVizLivePlayerActivity.class, 10000));
            EzVizLivePlayerActivity live = (EzVizLivePlayerActivity) session.host.current();
            // Playing enables the controls.
            assertTrue(session.host.visibleTexts().toString(), session.host.runUntil(() -> live.findViewById(R.id.flipImage).isEnabled(), 20000));
            // Flip and mirror each toggle once; the cloud's camera snapshot must show both set.
            live.findViewById(R.id.flipImage).performClick();
            live.findViewById(R.id.mirrorImage).performClick();
            assertTrue(session.host.runUntil(() -> session.cloud.state().device(CAMERA).cameraSnapshot().optBoolean("flipped")
                    && session.cloud.state().device(CAMERA).cameraSnapshot().optBoolean("mirrored"), 10000));

            // Sound comes with the picture until the user mutes it.
            com.videogo.openapi.EZGlobalSDK sdk = com.videogo.openapi.EZGlobalSDK.getInstance();
            // The first player the SDK created for this serial is the one the live screen drives.
            com.videogo.openapi.EZPlayer player = sdk.players(SERIAL).get(0);
            ImageView sound = live.findViewById(R.id.sound_toggle);
            // Sound is on from the start once playing, and its toggle is usable.
            assertTrue(sound.isEnabled() && player.isSoundOn());
            // One tap mutes; the icon changes to the volume-off drawable, checked by the resource
            // it was created from.
            sound.performClick();
            assertFalse(player.isSoundOn());
            assertEquals(R.drawable.volume_off, shadowOf(sound.getDrawable()).getCreatedFromResId());

            // The user picks another video level.
            live.findViewById(R.id.video_level).performClick();
            // The level choice is an androidx AlertDialog with a single-choice list; item 2 is
            // checked, then confirmed.
            AlertDialog levels = (AlertDialog) ShadowDialog.getLatestDialog();
            levels.getListView().performItemClick(null, 2, 2);
            levels.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The SDK must be set to level 2 for this serial before the stored value is checked.
            assertTrue(session.host.runUntil(() -> sdk.videoLevel(SERIAL) == 2, 10000));
            // It is stored for the camera (the button shows it on the next load of the row).
            assertTrue(session.host.runUntil(() -> {
                // Queries the app's own camera row by id; the cursor is closed on each poll.
                try (Cursor row = live.getContentResolver().query(Uri.withAppendedPath(com.telvilix.content.CamerasTable.CONTENT_URI, CAMERA),
                        new String[]{"video_level"}, null, null, null)) {
                    // An empty result means the row is missing and the poll keeps going.
                    return row.moveToFirst() && row.getInt(0) == 2;
                }
            }, 10000));

            // Pan and tilt: the camera turns while the user holds an arrow.
            live.findViewById(R.id.pan_tilt).performClick();
            View left = live.findViewById(R.id.pan_left);
            // Pressing the left arrow starts the left pan command, and it runs only while the
            // touch is held.
            left.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN));
            assertTrue(session.host.runUntil(() -> sdk.ptzMoving(SERIAL) == com.videogo.openapi.EZConstants.EZPTZCommand.EZPTZCommandLeft, 10000));
            // Releasing stops the movement, so the SDK's current command becomes null.
            left.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_UP));
            assertTrue(session.host.runUntil(() -> sdk.ptzMoving(SERIAL) == null, 10000));

            // Talk: the doorbell is half duplex, so the phone's microphone is open only while the button is held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
            // The permission was granted just before, so tapping talk can open the voice session
            // at once; the wait needs both the SDK talking and the starting text on screen.
            live.findViewById(R.id.talk_listen).performClick();
            String starting = live.getString(R.string.start_voice_session);
            assertTrue(session.host.runUntil(() -> player.isTalking() && session.host.visibleTexts().contains(starting), 10000));
            // The talk bar's subtitle names the duplex mode.
            assertEquals(live.getString(R.string.half_duplex), ((androidx.appcompat.widget.Toolbar) live.findViewById(R.id.talkbar)).getSubtitle().toString());
            View talk = live.findViewById(R.id.talk_btn);
            // Press opens the microphone and release closes it; both are checked right away, with
            // no wait.
            talk.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN));
            assertTrue(player.isMicOn());
            talk.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_UP));
            assertFalse(player.isMicOn());

            // A recording runs with its timer shown and is saved to the movies folder when stopped (the phone has a shared storage).
            org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated");
            // The same button starts and, tapped again below, stops recording.
            live.findViewById(R.id.record).performClick();
            String recording = live.getString(R.string.recording_started);
            assertTrue(session.host.runUntil(() -> player.isRecording() && session.host.visibleTexts().contains(recording), 10000));
            assertEquals(View.VISIBLE, live.findViewById(R.id.record_timer).getVisibility());
            // Stopping ends the recording and writes its file.
            live.findViewById(R.id.record).performClick();
            // The file goes to Movies/<app name>/<camera name>, and exactly one file must appear
            // there.
            java.io.File movies = new java.io.File(new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_MOVIES), live.getString(R.string.app_name)), "Front Door Camera");
            // list() is null until the folder exists, so the null check keeps the poll from
            // failing early.
            assertTrue(session.host.runUntil(() -> movies.list() != null && movies.list().length == 1, 20000));
            assertFalse(player.isRecording());

            // The snapshot lands in the pictures folder, under the app and the camera's name.
            live.findViewById(R.id.capture).performClick();
            // Same layout as recordings but under Pictures; the file must also be non-empty.
            java.io.File folder = new java.io.File(new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_PICTURES), live.getString(R.string.app_name)), "Front Door Camera");
            assertTrue(session.host.runUntil(() -> folder.list() != null && folder.list().length == 1
                    && new java.io.File(folder, folder.list()[0]).length() > 0, 10000));
        }
    }

    /**
     * Seeds extra clips on the newest clip's day, picks that day in the date dialog, checks the
     * count it reports and the clip list, then plays the newest clip and queues its download.
     */
    @Test
    public void clipsOfTheDayPlayAndDownload() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            // The day of the newest clip (today, or yesterday just after midnight in the camera's zone) has more
            // clips than one page of the cloud's list: four more between its midnight and the newest.
            long newest = session.cloud.state().device(CAMERA).clipStarts().get(0);
            // Calendar in the camera's zone, so the day picked matches how clipsOn groups clips.
            java.util.Calendar pick = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("America/Toronto"));
            pick.setTimeInMillis(newest);
            // The clone keeps the newest clip's date; setting its time to 00:00:00 and its
            // milliseconds to 0 yields that day's midnight.
            java.util.Calendar start = (java.util.Calendar) pick.clone();
            start.set(pick.get(java.util.Calendar.YEAR), pick.get(java.util.Calendar.MONTH), pick.get(java.util.Calendar.DATE), 0, 0, 0);
            start.set(java.util.Calendar.MILLISECOND, 0);
            long midnight = start.getTimeInMillis();
            // Spreads four clips from midnight toward the newest: if the newest is 8 hours after
            // midnight, they start at 0, 2, 4 and 6 hours; each lies before the newest, and k = 0
            // lands exactly on midnight.
            for (int k = 0; k < 4; k++) {
                // Multiplying before dividing keeps the quarter steps exact; the product stays
                // within long, since the gap is under a day.
                session.cloud.state().device(CAMERA).addClip(CAMERA + "-early-" + k, midnight + (newest - midnight) * k / 4, 10, "motion");
            }
            cameraRow(session).findViewById(R.id.history).performClick();
            // The user picks that day.
            android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
            // Sets the picker to the chosen day; Calendar's month is zero-based, as DatePicker
            // expects.
            picker.getDatePicker().updateDate(pick.get(java.util.Calendar.YEAR), pick.get(java.util.Calendar.MONTH), pick.get(java.util.Calendar.DATE));
            // The picker tells how many clips that day has.
            int clips = clipsOn(session, newest);
            // More than the four added clips: the newest clip itself is on that day too.
            assertTrue(clips > 4);
            // The expected text nests the plural clip count inside the found-for-date message, as
            // the dialog builds it.
            String found = picker.getContext().getString(R.string.some_clips_found_for_date,
                    picker.getContext().getResources().getQuantityString(R.plurals.clips, clips, clips));
            // Searched in the dialog's own window, since the count appears there after the app
            // asks for the day's clips.
            assertTrue(session.host.runUntil(() -> findText(picker.getWindow().getDecorView(), found) != null, 10000));
            picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
            assertTrue(session.host.runUntilShown(ClipListActivity.class, 10000));
            ClipListActivity day = (ClipListActivity) session.host.current();
            // One-slot array for the list found inside the polling lambda.
            RecyclerView[] list = new RecyclerView[1];
            assertTrue(session.host.runUntil(() -> {
                View image = day.findViewById(R.id.clip_image);
                // The list is three parents up from a clip image; until a clip image is shown, the
                // poll keeps going.
                list[0] = image == null ? null : (RecyclerView) ((View) image.getParent()).getParent().getParent();
                // Ready once the list holds all the day's clips, more than one cloud page, so
                // every page must have been loaded.
                return list[0] != null && list[0].getAdapter().getItemCount() == clips;
            }, 20000));
            assertEquals(day.getString(R.string.camera_clips, "Front Door Camera"), day.getSupportActionBar().getTitle().toString());

            // The newest clip (shown as its GIF) plays; downloading it queues the clip's file.
            View gif = list[0].getChildAt(0).findViewById(R.id.gif_image);
            assertEquals(View.VISIBLE, gif.getVisibility());
            // The first child is the newest clip, shown as a GIF; tapping it opens the video
            // player.
            gif.performClick();
            assertTrue(session.host.runUntilShown(VideoPlayerActivity.class, 10000));
            VideoPlayerActivity player = (VideoPlayerActivity) session.host.current();
            // Storage permission is granted before the tap so the download can be queued.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            player.findViewById(R.id.download).performClick();
            android.app.DownloadManager downloads = (android.app.DownloadManager) player.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
            // Exactly one download is queued.
            assertEquals(1, shadowOf(downloads).getRequestCount());
            // The request URI is the cloud's base URL plus the clip file path under /media/clips,
            // named by the camera id.
            assertEquals(session.cloud.getBaseUrl() + "/media/clips/" + CAMERA + "-clip-1.mp4",
                    shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        }
    }

    /**
     * Changes camera settings and checks each in the cloud and in the summaries, then edits, saves
     * and refreshes the radial motion area, checking cloud, stored row and view.
     */
    @Test
    public void settingsChangeTheCameraAndTheMotionAreaIsSavedAndReadBack() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            CameraSettingsActivity settings = openSettings(session);
            // The settings activity shows its root preference fragment in the content_detail
            // container.
            EzVizSettingsFragment fragment = (EzVizSettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content_detail);
            SwitchPreference nightVision = fragment.findPreference("ir_light");
            // The night-vision switch is checked once the camera's settings have loaded; tapping
            // before that could act on defaults.
            assertTrue(session.host.runUntil(nightVision::isChecked, 10000));
            // Tapping toggles it off; the cloud and then the switch must both show off.
            nightVision.performClick();
            assertTrue(session.host.runUntil(() -> !session.cloud.state().device(CAMERA).cameraSnapshot().optBoolean("irLight"), 10000));
            assertFalse(nightVision.isChecked());

            // The other switches, the chime, the bars and the lists reach the camera too.
            fragment.findPreference("camera_microphone").performClick();
            fragment.findPreference("chime_electronic").performClick();
            fragment.findPreference("motion_detect").performClick();
            // change() goes through the preference listeners as a bar or dialog would, so the app
            // sends these values to the camera.
            change(fragment.findPreference("motion_detection_sensitivity"), 5);
            change(fragment.findPreference("notification_sound"), "0");
            change(fragment.findPreference("time_format"), "0");
            // All seven values are polled together, as the changes may reach the cloud in any
            // order.
            assertTrue(session.host.runUntil(() -> {
                JSONObject camera = session.cloud.state().device(CAMERA).cameraSnapshot();
                return !camera.optBoolean("microphone") && camera.optInt("chimeMode") == 2 && camera.optInt("chimeDuration") == 5
                        && !camera.optBoolean("detectEnabled") && camera.optInt("detectSensitivity") == 5
                        && camera.optInt("alarmSoundMode") == 0 && camera.optInt("timeFormat") == 0;
            }, 10000));
            // Summaries show the chosen entries and the chime duration of 5 within the electronic
            // chime text.
            assertTrue(session.host.runUntil(() -> "Short alarm".equals(String.valueOf(fragment.findPreference("notification_sound").getSummary()))
                    && "12-hour".equals(String.valueOf(fragment.findPreference("time_format").getSummary()))
                    && settings.getString(R.string.pref_camera_chime_mode_electronic_summary, 5).equals(
                            String.valueOf(fragment.findPreference("chime_mode_settings").getSummary())), 10000));

            // The seeded doorbell has the radial area: all of the inner ring on.
            fragment.findPreference("motion_detection_area").performClick();
            // The seeded doorbell's firmware gives the radial editor here; the grid editor appears
            // in the next test.
            assertTrue(session.host.runUntilShown(RadialMotionDetectAreaActivity.class, 10000));
            RadialMotionDetectAreaActivity area = (RadialMotionDetectAreaActivity) session.host.current();
            RadialMotionDetectionAreaView view = area.findViewById(R.id.detect_area);
            // Waits for the view to load the area; the mask prints as a JSON-style array.
            assertTrue(session.host.runUntil(() -> "[0,0,15]".equals(view.getAreaMask().toString()), 10000));
            // The user taps the outer cell of the first sector: it and the cell inside it turn on.
            float r = view.getWidth() / 2f, angle = (float) Math.toRadians(202.5);
            // Touch at radius 0.83 r at 202.5 degrees from the view's center: for a 400-pixel-wide
            // view, r = 200, x ≈ 200 − 0.924·166 ≈ 46.6 and y ≈ 200 − 0.383·166 ≈ 136.5.
            long now = android.os.SystemClock.uptimeMillis();
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN,
                    r + (float) Math.cos(angle) * r * 0.83f, r + (float) Math.sin(angle) * r * 0.83f, 0));
            // The change shows in the view at once, before saving.
            assertEquals("[8,8,15]", view.getAreaMask().toString());
            // Saving sends the mask to the camera; the cloud's detectArea must match.
            area.findViewById(R.id.options_save).performClick();
            assertTrue(session.host.runUntil(() -> "[8,8,15]".equals(
                    session.cloud.state().device(CAMERA).cameraSnapshot().optJSONArray("detectArea").toString()), 10000));

            // Refreshing reads the saved area back from the camera.
            shadowOf(area).clickMenuItem(R.id.refresh);
            String refreshed = area.getString(R.string.refresh_motion_area_success);
            // The refresh reports success in visible text only after the read-back has finished.
            assertTrue(session.host.runUntil(() -> session.host.visibleTexts().contains(refreshed), 10000));
            // The refreshed area is stored in the app's camera row as the same text.
            try (Cursor camera = area.getContentResolver().query(Uri.withAppendedPath(com.telvilix.content.CamerasTable.CONTENT_URI, CAMERA),
                    new String[]{"detect_area"}, null, null, null)) {
                assertTrue(camera.moveToFirst());
                assertEquals("[8,8,15]", camera.getString(0));
            }
            // The view still shows the read-back area.
            assertEquals("[8,8,15]", view.getAreaMask().toString());
        }
    }

    /** The storage screen's first card check writes its result over the "checking" mark only after 7.5 s, as on a phone. */
    @Test
    @Config(shadows = WorkerSleepBlocks.class)
    public void storageIsFormattedTheFirmwareUpdatedThenTheGridAreaSavedAndTheCameraRestarted() throws Exception {
        // Runs with WorkerSleepBlocks so the storage check takes its full delay.
        try (SignedIn session = SignedIn.owner()) {
            CameraSettingsActivity settings = openSettings(session);
            // Storage: once the card is checked, formatting shows its progress in the card's status.
            EzVizSettingsFragment storage = subScreen(session, settings, "storage_settings");
            // Both preferences are read once; their summaries are polled later for progress.
            Preference format = storage.findPreference("format"), card = storage.findPreference("card_status");
            // Format is usable only once the card check has finished.
            assertTrue(session.host.runUntil(() -> format.isVisible() && format.isEnabled(), 20000));
            format.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Progress shows as the card summary starting with the formatting text, then it
            // returns to Normal with format enabled again.
            String formatting = settings.getString(R.string.formatting);
            assertTrue(session.host.runUntil(() -> String.valueOf(card.getSummary()).startsWith(formatting), 20000));
            assertTrue(session.host.runUntil(() -> "Normal".equals(String.valueOf(card.getSummary())) && format.isEnabled(), 30000));
            // Back returns to the root settings screen before the next sub-screen is opened.
            session.host.back();

            // Camera info offers the cloud's newer firmware; the update shows its progress, then the new version.
            EzVizSettingsFragment info = subScreen(session, settings, "camera_info");
            // The update entry shows only when the cloud offers newer firmware.
            Preference update = info.findPreference("firmware_update"), firmware = info.findPreference("firmware_version");
            assertTrue(session.host.runUntil(update::isVisible, 20000));
            update.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            String updating = settings.getString(R.string.updating);
            assertTrue(session.host.runUntil(() -> String.valueOf(firmware.getSummary()).startsWith(updating), 20000));
            // The summary moves from updating progress to the new version, which the cloud also
            // holds; the entry is then hidden.
            assertTrue(session.host.runUntil(() -> "V5.3.2 build 201015".equals(String.valueOf(firmware.getSummary())), 60000));
            assertEquals("V5.3.2 build 201015", session.cloud.state().device(CAMERA).cameraSnapshot().getString("firmwareVersion"));
            assertFalse(update.isVisible());
            session.host.back();

            // With its own firmware the doorbell takes the grid area and can be restarted from here.
            EzVizSettingsFragment root = (EzVizSettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content_detail);
            // Restart shows only for the doorbell's new firmware; waiting for it also confirms the
            // root screen has reloaded.
            assertTrue(session.host.runUntil(() -> root.findPreference("reboot").isVisible(), 10000));
            root.findPreference("motion_detection_area").performClick();
            assertTrue(session.host.runUntilShown(RectangularMotionDetectAreaActivity.class, 10000));
            RectangularMotionDetectAreaActivity grid = (RectangularMotionDetectAreaActivity) session.host.current();
            // Select all, then save; the expected area is 18 equal values.
            grid.findViewById(R.id.options_select_all).performClick();
            grid.findViewById(R.id.options_save).performClick();
            // JSONArray over the list gives the same text form the cloud snapshot prints.
            String all = new JSONArray(java.util.Collections.nCopies(18, 0x3FFFFF)).toString();
            assertTrue(session.host.runUntil(() -> all.equals(String.valueOf(
                    session.cloud.state().device(CAMERA).cameraSnapshot().optJSONArray("detectArea"))), 10000));
            // As with the radial area, the refresh must store and display exactly what was saved.
            shadowOf(grid).clickMenuItem(R.id.refresh);
            String refreshed = grid.getString(R.string.refresh_motion_area_success);
            assertTrue(session.host.runUntil(() -> session.host.visibleTexts().contains(refreshed), 10000));
            try (Cursor camera = grid.getContentResolver().query(Uri.withAppendedPath(com.telvilix.content.CamerasTable.CONTENT_URI, CAMERA),
                    new String[]{"detect_area"}, null, null, null)) {
                assertTrue(camera.moveToFirst());
                assertEquals(all, camera.getString(0));
            }
            assertEquals(all, ((RectangularMotionDetectionAreaView) grid.findViewById(R.id.detect_area)).getAreaMask().toString());
            session.host.back();

            // Back leaves the grid editor; settings must be current before restart is tapped.
            assertTrue(session.host.runUntilShown(CameraSettingsActivity.class, 10000));
            root.findPreference("reboot").performClick();
            String restarting = settings.getString(R.string.rebooting_camera);
            assertTrue(session.host.runUntil(() -> session.host.visibleTexts().contains(restarting), 10000));
            // The restart is recorded among the cloud device's events.
            assertTrue(session.host.runUntil(() -> session.cloud.state().device(CAMERA).eventDescriptions().contains("Camera rebooted"), 10000));
        }
    }

    /**
     * Opens the camera's settings through the gear on its list row and returns the activity.
     */
    static CameraSettingsActivity openSettings(SignedIn session) {
        cameraRow(session).findViewById(R.id.settings).performClick();
        assertTrue(session.host.runUntilShown(CameraSettingsActivity.class, 10000));
        return (CameraSettingsActivity) session.host.current();
    }

    /** Opens a sub-screen of the camera settings, as the user taps its entry. */
    static EzVizSettingsFragment subScreen(SignedIn session, CameraSettingsActivity settings, String key) {
        ((EzVizSettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content_detail)).findPreference(key).performClick();
        // The entry's key doubles as the tag of the sub-screen fragment, which must be resumed
        // before its preferences are used.
        assertTrue(session.host.runUntil(() -> settings.getSupportFragmentManager().findFragmentByTag(key) != null
                && settings.getSupportFragmentManager().findFragmentByTag(key).isResumed(), 10000));
        return (EzVizSettingsFragment) settings.getSupportFragmentManager().findFragmentByTag(key);
    }

    /** Sets a bar or list preference as its bar or dialog does: the change goes to the listener first. */
    static void change(Preference preference, Object value) {
        // A listener that rejects the value leaves the preference unchanged, as in the app.
        if (preference.callChangeListener(value)) {
            // Only list and bar preferences are handled: a list needs a String value and a bar an
            // Integer, or the casts fail.
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue((String) value);
            } else {
                ((SeekBarPreference) preference).setValue((Integer) value);
            }
        }
    }

    /** Hands the scanned code to the camera list, picks a wired camera and starts provisioning. */
    private static SetupCameraActivity provisionWired(SignedIn session, String scan) throws Exception {
        // Opens the camera list so its fragment, tagged cameras, exists.
        cameraRow(session);
        MainActivity main = (MainActivity) session.host.current();
        // Hands the scan to the list as the scanner's result would come back, with the code text
        // and QR format in the intent.
        main.getSupportFragmentManager().findFragmentByTag("cameras").onActivityResult(49374, android.app.Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", scan).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertTrue(session.host.runUntilShown(SetupCameraActivity.class, 10000));
        SetupCameraActivity setup = (SetupCameraActivity) session.host.current();
        setup.findViewById(R.id.wired).performClick();
        // Gives the wired choice time to update the screen before Next is tapped.
        session.host.run(200);
        setup.findViewById(R.id.next).performClick();
        return setup;
    }

    /**
     * Provisions a wired camera from a readable QR code, then names it and checks the name in the
     * cloud.
     */
    @Test
    public void setUpACameraFromItsQrCode() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            // The scanner returns the code printed on the camera.
            SetupCameraActivity setup = provisionWired(session, "RE700 E10000099 QWERTY");
            // Success shows the completion text; the cloud must then have a device with the
            // scanned serial.
            String done = setup.getString(R.string.provision_complete);
            assertTrue(session.host.visibleTexts().toString(), session.host.runUntil(() -> session.host.visibleTexts().contains(done), 20000));
            assertNotNull(session.cloud.state().deviceBySerial("E10000099"));

            // Next step: the user names the camera.
            View action = findText(setup.getWindow().getDecorView(), setup.getString(R.string.next_step));
            // The next-step button is found by its visible text.
            action.performClick();
            session.host.run(200);
            ((EditText) setup.findViewById(R.id.text_input_box)).setText("Garage");
            setup.findViewById(R.id.save_name).performClick();
            // The new name reaches the cloud device found by serial.
            assertTrue(session.host.runUntil(() -> "Garage".equals(session.cloud.state().deviceBySerial("E10000099").cameraSnapshot().optString("name")), 10000));
        }
    }

    /**
     * A code with a short serial leads to manual entry, and the serial typed there is the one
     * stored.
     */
    @Test
    public void aQrCodeThatIsNotUnderstoodIsTypedInByHand() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            // The scan misses a digit of the serial.
            SetupCameraActivity setup = provisionWired(session, "RE700 E1000009 QWERTY");
            // The manual entry option appears once the code has been rejected.
            String manual = setup.getString(R.string.manual_entry);
            assertTrue(session.host.runUntil(() -> findText(setup.getWindow().getDecorView(), manual) != null, 20000));
            findText(setup.getWindow().getDecorView(), manual).performClick();
            session.host.run(200);
            // The manual entry dialog is an androidx AlertDialog with serial and verification
            // fields.
            AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) input.findViewById(R.id.serial_number)).setText("E10000099");
            ((EditText) input.findViewById(R.id.verification_code)).setText("QWERTY");
            input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Provisioning completes with the typed serial.
            String done = setup.getString(R.string.provision_complete);
            assertTrue(session.host.visibleTexts().toString(), session.host.runUntil(() -> session.host.visibleTexts().contains(done), 20000));
            // The camera is stored under the serial typed in.
            try (Cursor c = setup.getContentResolver().query(CamerasTable.CONTENT_URI, new String[] {"serial_number"},
                    "device_id_fkey = ?", new String[] {session.cloud.state().deviceBySerial("E10000099").id}, null)) {
                // The app's camera row, found by the cloud device id, holds the typed serial.
                assertTrue(c.moveToFirst());
                assertEquals("E10000099", c.getString(0));
            }
        }
    }

    /**
     * Moves the camera to the phone's current Wi-Fi from settings, with the network name filled in
     * from the phone.
     */
    @Test
    public void theCameraJoinsAnotherWifiNetworkFromItsSettings() throws Exception {
        try (SignedIn session = SignedIn.owner()) {
            CameraSettingsActivity settings = openSettings(session);
            EzVizSettingsFragment fragment = (EzVizSettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content_detail);
            // Waits for settings to load before changing anything.
            assertTrue(session.host.runUntil(((SwitchPreference) fragment.findPreference("ir_light"))::isChecked, 10000));
            // The phone is on the home Wi-Fi (2.4 GHz) and may read it.
            android.app.Application app = RuntimeEnvironment.getApplication();
            // Location permission lets the app read the connected network's name.
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
            // Reports an active, connected Wi-Fi network.
            shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                            android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
            android.net.wifi.WifiInfo home = org.robolectric.shadows.ShadowWifiInfo.newInstance();
            shadowOf(home).setSSID("Home");
            // 2437 MHz is a 2.4 GHz channel.
            shadowOf(home).setFrequency(2437);
            shadowOf((android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(home);

            // The Wi-Fi entry opens the set-up screen.
            fragment.findPreference("wifi_network").performClick();
            assertTrue(session.host.runUntilShown(SetupCameraActivity.class, 10000));
            SetupCameraActivity setup = (SetupCameraActivity) session.host.current();
            setup.findViewById(R.id.wifi).performClick();
            session.host.run(200);
            // The name is prefilled from the phone, and Next stays disabled until a password is
            // typed.
            assertEquals("Home", ((EditText) setup.findViewById(R.id.ssid)).getText().toString());
            assertFalse(setup.findViewById(R.id.next).isEnabled());
            ((EditText) setup.findViewById(R.id.password)).setText("secret99");
            // The SDK must then have the camera on the Home network.
            setup.findViewById(R.id.next).performClick();
            String done = setup.getString(R.string.wifi_setup_complete);
            assertTrue(session.host.visibleTexts().toString(), session.host.runUntil(() -> session.host.visibleTexts().contains(done), 20000));
            assertEquals("Home", com.videogo.openapi.EZGlobalSDK.getInstance().wifiSsid(SERIAL));

            // Done closes the set-up and the camera's settings show again.
            findText(setup.getWindow().getDecorView(), setup.getString(R.string.keypad_done)).performClick();
            // Tapping Done must bring the settings back.
            assertTrue(session.host.runUntilShown(CameraSettingsActivity.class, 10000));
        }
    }

    /**
     * Searches depth-first, in child order, from view for the first visible TextView whose text
     * equals text exactly, and returns null when none matches.
     */
    static View findText(View view, String text) {
        // Only the view's own visibility is checked, not its parents'; buttons count, being
        // TextViews.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        // Non-groups have no children, so the loop stops at once for them.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
