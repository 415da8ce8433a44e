/*
 * Turns an event type and item id into a Wizard holding the notification step that fits that item,
 * looking up zone and Z-Wave items in the content provider to pick the step class. The public
 * entry point creates an empty JSONObject, installs it as the Wizard's static shared data, then
 * fills the wizard. Each branch adds at most one step, so a non-empty result has a single step
 * that is both first and last. An unmatched event type, a missing row or an unhandled device type
 * gives a wizard with no steps, which callers can detect with hasWizardSteps before starting it,
 * for example with showNextWizardStep moving the index from -1 to 0.
 */
package com.telvilix.wizards.notifications;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.UsersTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.EventType;
import com.telvilix.enums.helix.GenericType;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.notifications.steps.SceneTriggeredStep;
import com.telvilix.wizards.notifications.steps.ZoneCoTriggerPickerStep;
import com.telvilix.wizards.notifications.steps.ZoneDwsTriggerPickerStep;
import com.telvilix.wizards.notifications.steps.ZoneGlassbreakTriggerPickerStep;
import com.telvilix.wizards.notifications.steps.ZoneHeatTriggerPickerStep;
import com.telvilix.wizards.notifications.steps.ZoneHighTempTriggerPickerStep;
import com.telvilix.wizards.notifications.steps.ZoneLeakTriggerPickerStep;
import com.telvilix.wizards.notifications.steps.ZoneLowTempTriggerPickerStep;
import com.telvilix.wizards.notifications.steps.ZoneMotionTriggerPickerStep;
import com.telvilix.wizards.notifications.steps.ZoneSmokeTriggerPickerStep;
import com.telvilix.wizards.notifications.steps.ZwaveLockTriggerPickerStep;

import org.json.JSONObject;

public class NotificationWizardFactory implements UsersTable, HelixZonesTable, HelixScenesTable, ZWaveDevicesTable {

    /**
     * Static-only factory; the private constructor blocks instantiation.
     */
    private NotificationWizardFactory() {}

    /**
     * Get notification WizardSteps
     * @param context
     * @param deviceId
     * @param eventType
     * @param itemId
     * @return
     */
    public static Wizard getWizardSteps(Context context, String deviceId, EventType eventType, int itemId) {
        // Each wizard starts with a fresh, empty JSONObject, so no "statuses" array exists until a
        // step writes one.
        return getWizardSteps(context, deviceId, eventType, itemId, new JSONObject());
    }

    /**
     * Get notification WizardSteps
     * @param context
     * @param deviceId
     * @param eventType
     * @param itemId
     * @param json
     * @return
     */
    private static Wizard getWizardSteps(Context context, String deviceId, EventType eventType, int itemId, JSONObject json) {
        Wizard ret = new Wizard();
        // The shared data is a static field on Wizard, so this replaces the data seen by every
        // Wizard instance and its steps. It must be set before any step is shown, since the zone
        // and Z-Wave steps read it in showStep.
        Wizard.setJsonData(json);
        buildSteps(context, deviceId, eventType, itemId, ret);
        return ret;
    }

    /**
     * Build WizardSteps
     * @param context
     * @param deviceId
     * @param eventType
     * @param itemId
     * @param wizard
     */
    private static void buildSteps(Context context, final String deviceId, EventType eventType, final int itemId, final Wizard wizard) {
        final ContentResolver cr = context.getContentResolver();

        // Each case adds at most one step; event types without a case add nothing.
        switch (eventType) {
            case SCENE:
                wizard.addWizardStep(new SceneTriggeredStep(context, deviceId, itemId));
                break;
            case ZONE:
                ZoneDeviceType type = null;
                int input = 0x80;
                // Reads the zone's device type and input index, matching on device id and zone
                // index; only the first row is used.
                Cursor cursor = cr.query(HelixZonesTable.CONTENT_URI, new String[] { "device_type", "input_index" }, "device_id_fkey = ? AND zone_index = ?", new String[] { deviceId, String.valueOf(itemId) }, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String val = cursor.getString(cursor.getColumnIndex("device_type"));
                        input = cursor.getInt(cursor.getColumnIndex("input_index"));
                        type = ZoneDeviceType.getFromValue(val, input);
                    }
                    cursor.close();
                }
                // No cursor, no row or a lookup that yields no type leaves type null, and the
                // wizard is returned with no steps.
                if (type == null) {
                    return;
                }

                switch (type) {
                    case PIR:
                    case INDOOR_PIR:
                    case OUTDOOR_PIR:
                    case OPTEX_360_PIR:
                        wizard.addWizardStep(new ZoneMotionTriggerPickerStep(context, deviceId, itemId));
                        break;
                    case CO:
                    case EI_CO:
                        wizard.addWizardStep(new ZoneCoTriggerPickerStep(context, deviceId, itemId));
                        break;
                    case DWS:
                    case OUTDOOR_DWS:
                    case EIGHT_ZONE:
                    case MICRO:
                    case TILT:
                        wizard.addWizardStep(new ZoneDwsTriggerPickerStep(context, deviceId, itemId));
                        break;
                    case FLOOD_SENSOR:
                    case HOME_DISASTER:
                        // The input index picks the step: 0x10 gives the high-temperature picker,
                        // 0x80 gives the low-temperature one, and any other value gives the leak
                        // picker.
                        if (input == 0x10) {
                            wizard.addWizardStep(new ZoneHighTempTriggerPickerStep(context, deviceId, itemId));
                        }
                        else if (input == 0x80) {
                            wizard.addWizardStep(new ZoneLowTempTriggerPickerStep(context, deviceId, itemId));
                        }
                        else {
                            wizard.addWizardStep(new ZoneLeakTriggerPickerStep(context, deviceId, itemId));
                        }
                        break;
                    case TEMPERATURE:
                        // Unlike the flood case, every input other than 0x10 lands on the
                        // low-temperature picker.
                        if (input == 0x10) {
                            wizard.addWizardStep(new ZoneHighTempTriggerPickerStep(context, deviceId, itemId));
                        }
                        else {
                            wizard.addWizardStep(new ZoneLowTempTriggerPickerStep(context, deviceId, itemId));
                        }
                        break;
                    case SMOKE:
                        wizard.addWizardStep(new ZoneSmokeTriggerPickerStep(context, deviceId, itemId));
                        break;
                    case GLASS_BREAK:
                        wizard.addWizardStep(new ZoneGlassbreakTriggerPickerStep(context, deviceId, itemId));
                        break;
                    case HEAT_SENSOR:
                        wizard.addWizardStep(new ZoneHeatTriggerPickerStep(context, deviceId, itemId));
                        break;
                        // Other zone types add no step, leaving the wizard empty.
                        default:
                }
                break;
            case ZWAVE:
                GenericType genericType = null;
                // Reuses the cursor variable declared in the ZONE case, because all cases of a
                // switch share one scope; here the row is matched on _id rather than on a zone
                // index.
                cursor = cr.query(ZWaveDevicesTable.CONTENT_URI, new String[] { "generic_type" }, "device_id_fkey = ? AND _id = ?", new String[] { deviceId, String.valueOf(itemId) }, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        genericType = GenericType.getFromValue(cursor.getString(cursor.getColumnIndex("generic_type")));
                    }
                    cursor.close();
                }
                // As with zones, a missing row or an unmatched generic type returns a wizard with
                // no steps.
                if (genericType == null) {
                    return;
                }

                // Only entry-control devices get a step; other generic types leave the wizard
                // empty.
                switch (genericType) {
                    case ENTRY_CONTROL:
                        wizard.addWizardStep(new ZwaveLockTriggerPickerStep(context, deviceId, itemId));
                        break;
                }
                break;
        }
    }
}
