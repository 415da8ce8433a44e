/*
 * Lets the user pick one security zone of a device from a single-choice dialog and writes the
 * choice into the wizard's shared JSON as "zoneNumber". showStep queries the device's zones,
 * preselects the stored zone and builds the dialog. Each navigation button calls updateJsonData
 * while the cursor is still open, notifies the listener, and then calls destroyStep, which closes
 * the cursor. An extra last list entry stands for any zone and is stored as 255.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.igm.ZoneTextToken;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ZonePickerStep extends WizardStep {
    private final String mDeviceId;
    private final DeviceType mDeviceType;
    private final String[] mDeviceTypes;
    /**
     * Stays open from showStep until destroyStep because updateJsonData maps the chosen list index
     * back to a row through it.
     */
    private Cursor mCursor;
    private AlertDialog mAlert;
    private Button mButton;
    /**
     * Index in the dialog list; -1 means nothing is chosen yet and keeps the positive button
     * disabled.
     */
    private int mSelectedItem = -1;

    public ZonePickerStep(Context context, String deviceId, String[] deviceTypes) {
        super(context);
        mDeviceId = deviceId;
        mDeviceType = DeviceType.determineDeviceType(context, deviceId);
        mDeviceTypes = deviceTypes;
    }

    @Override
    public void destroyStep() {
        // The button handlers null mAlert before calling this, so the dialog is dismissed here
        // only when the step is torn down from outside.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
        if (mCursor != null) {
            mCursor.close();
        }
    }

    @Override
    public void showStep() {
        ArrayList<String> items = new ArrayList<>();
        ContentResolver resolver = mContext.getContentResolver();
        StringBuilder zoneBuilder = new StringBuilder();
        // Each requested type becomes a "device_type LIKE" clause joined by OR, so a zone matches
        // if its type contains any of them; with no types the selection string stays empty.
        if (mDeviceTypes != null && mDeviceTypes.length > 0) {
            for (int i = 0; i < mDeviceTypes.length; i++) {
                String deviceType = mDeviceTypes[i];
                if (i > 0) {
                    zoneBuilder.append(" OR ");
                }
                zoneBuilder.append("device_type").append(" LIKE '%")
                           .append(deviceType).append("%'");
            }
        }
        Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
        mCursor = resolver.query(uri, new String[]{"zone_index",
            "name"}, zoneBuilder.toString(), null, "name");
        if (mCursor != null) {
            JSONObject json = Wizard.getJsonData();
            if (mCursor.moveToFirst()) {
                // The stored zone number is compared with each row's zone_index, and the position
                // of the last matching row becomes the preselected list index.
                int selectedZone = json.optInt("zoneNumber", -1);
                do {
                    if (mCursor.getInt(mCursor.getColumnIndex("zone_index")) == selectedZone) {
                        mSelectedItem = mCursor.getPosition();
                    }
                    String item = mCursor.getString(mCursor.getColumnIndex("name"));
                    if (mDeviceType == DeviceType.SIMON_CONNECT) {
                        // convert the zone to come out with a proper decoded name
                        item = ZoneTextToken.getZoneName(mContext, item);
                    }
                    items.add(item);
                } while (mCursor.moveToNext());
                // A device with exactly one zone gets it preselected even when no zone was stored
                // before.
                if (mCursor.getCount() == 1) {
                    mSelectedItem = 0;
                }
            }

            // Appended after the cursor rows, so its index equals the cursor count: with 3 zones
            // it sits at index 3, which updateJsonData turns into 255.
            items.add(mContext.getString(R.string.any_zone));
            CharSequence[] zones = new CharSequence[items.size()];
            items.toArray(zones);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            dialogBuilder.setSingleChoiceItems(zones, mSelectedItem, (dialog, which) -> {
                mSelectedItem = which;
                mButton.setEnabled(true);
            });
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle(R.string.dialog_wizard_select_security_zone_title);
            // The first step of a wizard gets no back button.
            if (!mIsFirstStep) {
                dialogBuilder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
                    updateJsonData();
                    if (mListener != null) {
                        mListener.showPreviousWizardStep();
                    }
                    mAlert = null;
                    destroyStep();
                });
            }
            // Cancel leaves the shared JSON unchanged because updateJsonData is not called.
            dialogBuilder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
                mAlert = null;
                if (mListener != null) {
                    mListener.cancelWizard();
                }
                destroyStep();
            });
            if (mIsLastStep) {
                dialogBuilder.setPositiveButton(R.string.finish_wizard, (dialog, which) -> {
                    updateJsonData();
                    if (mListener != null) {
                        mListener.wizardComplete();
                    }
                    mAlert = null;
                    destroyStep();
                });
            } else {
                dialogBuilder.setPositiveButton(R.string.next_step, (dialog, which) -> {
                    updateJsonData();
                    if (mListener != null) {
                        mListener.showNextWizardStep();
                    }
                    mAlert = null;
                    destroyStep();
                });
            }
            mAlert = dialogBuilder.create();
            // The positive button only exists once the dialog is shown, so it is fetched here and
            // stays disabled until an item is chosen.
            mAlert.setOnShowListener(dialogInterface -> {
                mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
                mButton.setEnabled(mSelectedItem != -1);
            });
            mAlert.show();
        }
    }

    @Override
    protected void updateJsonData() {
        JSONObject json = Wizard.getJsonData();
        try {
            if (mCursor != null) {
                // moveToPosition fails for -1 and for the appended any-zone index, so the any-zone
                // case is tested in the else branch; with nothing selected the JSON is left alone.
                if (mCursor.moveToPosition(mSelectedItem)) {
                    json.putOpt("zoneNumber", mCursor.getInt(mCursor.getColumnIndex("zone_index")));
                } else if (mSelectedItem == mCursor.getCount()) {
                    // the last list entry stands for any zone
                    json.putOpt("zoneNumber", 255);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
