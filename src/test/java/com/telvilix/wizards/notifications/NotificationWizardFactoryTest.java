/*
 * Builds notification wizards with NotificationWizardFactory for one panel's zones and Z-Wave
 * locks, backed by rows inserted through the content resolver. runWizard hands stored rules in as
 * "statuses", shows the first step, taps list rows, presses the positive button and returns the
 * "statuses" the completion listener received. The tests check that a zone's wizard returns only
 * that zone's rule, and a fresh rule with no id for an unticked-then-ticked event. They also check
 * that a lock rule is matched by its lock mode and comes back with push off when unticked. A
 * Z-Wave id with no stored row yields no steps.
 */
package com.telvilix.wizards.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.EventType;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardCompleteListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The push options a zone's notification wizard offers and hands back for the requests. */
@RunWith(RobolectricTestRunner.class)
public class NotificationWizardFactoryTest {
    /**
     * setupActivity gives a created, started and resumed activity. It serves as the dialogs'
     * context and as the content resolver for the test rows.
     */
    private final AppCompatActivity mActivity = Robolectric.setupActivity(AppCompatActivity.class);
    /**
     * Filled only by wizardComplete, and reset to null at the start of each run so an earlier
     * result cannot leak into the next one.
     */
    private JSONObject mResult;

    /**
     * Inserts the panel row, then a zone row pointing at it. The zone's row id is a fixed base
     * plus its index, so each zone gets a distinct id.
     */
    private void zone(int index, String name) {
        ContentValues device = new ContentValues();
        device.put("device_id", "panel-1");
        mActivity.getContentResolver().insert(DevicesTable.CONTENT_URI, device);
        ContentValues values = new ContentValues();
        values.put("_id", 1048577 + index);
        values.put("device_id_fkey", "panel-1");
        values.put("zone_index", index);
        values.put("device_type", "DWS");
        values.put("input_index", 32);
        values.put("name", name);
        mActivity.getContentResolver().insert(HelixZonesTable.CONTENT_URI, values);
    }

    /** Opens the zone's wizard with its stored rules, lets the user tap the rows, presses Finish. */
    private JSONArray runWizard(int zoneIndex, String statuses, int... taps) throws Exception {
        return runWizard(EventType.ZONE, zoneIndex, statuses, taps);
    }

    private JSONArray runWizard(EventType type, int itemId, String statuses, int... taps) throws Exception {
        mResult = null;
        // Steps are built first; the static Wizard.setJsonData then supplies the stored rules,
        // before the first step is shown.
        Wizard wizard = NotificationWizardFactory.getWizardSteps(mActivity, "panel-1", type, itemId);
        // org.json reads the single-quoted, unquoted-key text the tests pass in.
        Wizard.setJsonData(new JSONObject().put("statuses", new JSONArray(statuses)));
        wizard.setWizardCompleteListener(new WizardCompleteListener() {
            @Override
            public void wizardCancelled() {
            }

            @Override
            public void wizardComplete(JSONObject data) {
                mResult = data;
            }
        });
        wizard.showNextWizardStep();
        // The first step is expected to be a list AlertDialog, taken as the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int tap : taps) {
            // Each tap clicks the row at that index, using the index as both position and id.
            list.performItemClick(list.getAdapter().getView(tap, null, list), tap, tap);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the button click posted, so wizardComplete has been
        // called before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return mResult.getJSONArray("statuses");
    }

    @Test
    public void eachZoneGetsOnlyItsOwnRules() throws Exception {
        zone(0, "Front Door");
        zone(1, "Back Door");

        // Zone 0 pushes when it opens: shown ticked, handed back with its rule id.
        JSONArray first = runWizard(0, "[{name:'open',on:true,id:'rule-0',pushEnabled:true}]");
        assertEquals(1, first.length());
        assertEquals("rule-0", first.getJSONObject(0).getString("id"));
        assertTrue(first.getJSONObject(0).getBoolean("pushEnabled"));

        // Zone 1 has no rules; the user ticks "closes". Nothing of zone 0's rule may come back.
        JSONArray second = runWizard(1, "[]", 1);
        assertEquals(second.toString(), 1, second.length());
        JSONObject closes = second.getJSONObject(0);
        assertFalse(closes.has("id"));
        assertFalse(closes.getBoolean("on"));
        assertTrue(closes.getBoolean("pushEnabled"));
    }

    @Test
    public void lockRulesAreMatchedByTheirLockModeAndUntickingKeepsTheRule() throws Exception {
        zone(0, "Front Door");
        // A Z-Wave device row with generic type entryControl and _id 4, the id the wizard below is
        // built for.
        ContentValues lock = new ContentValues();
        lock.put("_id", 4);
        lock.put("device_id_fkey", "panel-1");
        lock.put("generic_type", "entryControl");
        lock.put("friendly_name", "Front Door Lock");
        mActivity.getContentResolver().insert(ZWaveDevicesTable.CONTENT_URI, lock);

        // The rule for "unsecured" ticks "unlocks" (row 1); the user unticks it: the rule comes back
        // switched off, and nothing is asked for the other modes.
        JSONArray statuses = runWizard(EventType.ZWAVE, 4,
                "[{name:'doorLockMode',on:'unsecured',id:'rule-4',pushEnabled:true}]", 1);
        assertEquals(statuses.toString(), 1, statuses.length());
        assertEquals("rule-4", statuses.getJSONObject(0).getString("id"));
        assertEquals("unsecured", statuses.getJSONObject(0).getString("on"));
        assertFalse(statuses.getJSONObject(0).getBoolean("pushEnabled"));

        // A node the app does not hold gets no step at all.
        Wizard none = NotificationWizardFactory.getWizardSteps(mActivity, "panel-1", EventType.ZWAVE, 9);
        assertFalse(none.hasWizardSteps());
    }
}
