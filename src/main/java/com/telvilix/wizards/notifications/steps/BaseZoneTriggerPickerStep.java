package com.telvilix.wizards.notifications.steps;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.PushNoticeOptions;
import com.telvilix.enums.igm.ZoneTextToken;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multi-choice dialog mapping a zone's push statuses to PushNoticeOptions. An option matches a
 * status when the option's boolean value equals the status's "on" flag.
 */
abstract class BaseZoneTriggerPickerStep extends WizardStep {

    /**
     * AlertDialog instance
     */
    private AlertDialog mAlert;
    /**
     * Current state of the push options
     */
    private boolean[] mSelectedItems;
    /**
     * Helix device ID
     */
    private final String mDeviceId;
    /**
     * Device type is used for SIMON device to change zone name
     */
    private final DeviceType mDeviceType;
    /**
     * Index of the item
     */
    private final int mZoneIndex;
    /**
     * PushNoticeOptions enum for this item type
     */
    PushNoticeOptions[] mPushOptions;
    /**
     * JSONArray for the device or zone's statuses
     */
    private JSONArray mZoneStatuses;

    /**
     * Constructor
     * @param context
     * @param deviceId
     * @param itemIndex
     */
    BaseZoneTriggerPickerStep(Context context, String deviceId, int itemIndex) {
        super(context);
        mDeviceId = deviceId;
        mDeviceType = DeviceType.determineDeviceType(context, deviceId);
        mZoneIndex = itemIndex;
        // Runs from the constructor, before subclass field initializers, so implementations must
        // set mPushOptions without relying on their own instance fields.
        configurePushOptions();
    }

    @Override
    public void destroyStep() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    @Override
    public void showStep() {
        // Null when "statuses" is absent, as on a wizard's first show. The loop below then throws,
        // the catch swallows it, and every option stays unchecked.
        mZoneStatuses = Wizard.getJsonData().optJSONArray("statuses");
        Cursor cursor = mContext.getContentResolver().query(HelixZonesTable.CONTENT_URI, new String[]{"name"}, "device_id_fkey = ? AND zone_index = ?", new String[]{mDeviceId, String.valueOf(mZoneIndex)}, null);
        String zoneName = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                zoneName = cursor.getString(cursor.getColumnIndex("name"));
            }
            cursor.close();
        }

        // Check to see if this is a SIMON device
        if (mDeviceType == DeviceType.SIMON_CONNECT) {
            // Converted before the empty check, so a SIMON name that converts to empty still falls
            // back to the unknown-zone text.
            zoneName = ZoneTextToken.getZoneName(mContext, zoneName);
        }

        if (TextUtils.isEmpty(zoneName)) {
            zoneName = mContext.getString(R.string.unknown_zone, String.valueOf(mZoneIndex));
        }

        int count = mPushOptions.length;
        String[] itemList = new String[count];
        // Rebuilt on every show. Checks survive Previous and Next only through the shared JSON
        // written by updateJsonData.
        mSelectedItems = new boolean[count];

        Arrays.fill(mSelectedItems, false);
        for (int i = 0; i < count; i ++) {
            PushNoticeOptions option = mPushOptions[i];
            int id = option.getStringResourceId();
            String item = mContext.getString(id);
            itemList[i] = item;
        }

        try {
            // Figure out what is checked from the current JSON data for statuses
            for (int i = 0; i < mZoneStatuses.length(); i ++) {
                JSONObject status = mZoneStatuses.optJSONObject(i);
                boolean enabled = status.optBoolean("pushEnabled");
                boolean value = status.optBoolean("on");

                // Loop through the options and try to match the PushNoticeOptions value with the status value
                for (int k = 0; k < mPushOptions.length; k ++) {
                    PushNoticeOptions option = mPushOptions[k];
                    boolean hasConditionMatch = (boolean) option.getValue();
                    // True exactly when value equals hasConditionMatch. Example: a status with
                    // on=false and pushEnabled=true checks every option whose value is false;
                    // options sharing a value all take the same status.
                    if ((value && hasConditionMatch) || (!value && !hasConditionMatch)) {
                        mSelectedItems[k] = enabled;
                        // updateJsonData later fetches this status with getJSONObject and builds a
                        // new object only when that returns null.
                        option.setJSONObject(status);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Back and outside taps cannot close the dialog, so every exit goes through a button that
        // notifies the listener.
        builder.setCancelable(false);
        // Update the title to the appropriate zone name
        builder.setTitle(mContext.getString(R.string.receive_push, zoneName));
        builder.setMultiChoiceItems(itemList, mSelectedItems, (dialog, which, isChecked) -> {
            mSelectedItems[which] = isChecked;
            // Saved on every toggle, so Next, Previous and Finish need no separate save.
            updateJsonData();
        });

        // Only add the previous button if we have a previous step
        if (! mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
                if (mListener != null) {
                    mListener.showPreviousWizardStep();
                }
                mAlert = null;
            });
        }
        builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
            // Cleared before cancelWizard, whose destroy() reaches destroyStep; with mAlert null,
            // destroyStep skips dismissing this already-closing dialog.
            mAlert = null;
            if (mListener != null) {
                mListener.cancelWizard();
            }
        });

        // If this is the last step, change the next button to a finish button
        if (mIsLastStep) {
            builder.setPositiveButton(R.string.finish_wizard, (dialog, which) -> {
                if (mListener != null) {
                    mListener.wizardComplete();
                }
                mAlert = null;
            });
        }
        else {
            builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
                if (mListener != null) {
                    mListener.showNextWizardStep();
                }
                mAlert = null;
            });
        }

        mAlert = builder.create();
        mAlert.show();
    }

    @Override
    public void updateJsonData() {
        try {
            JSONObject json = Wizard.getJsonData();

            // Rebuilt from the options only. A stored status whose "on" matched no option is
            // dropped. An unchecked option with an existing status is kept with pushEnabled false,
            // and one without a status is omitted. Example: options valued true and false, no
            // prior statuses, only the first checked → one entry with on=true and
            // pushEnabled=true.
            mZoneStatuses = new JSONArray();
            for (int i = 0; i < mPushOptions.length; i ++) {
                PushNoticeOptions option = mPushOptions[i];
                JSONObject status = option.getJSONObject();
                // Create a new JSON object when none exists but the user chose to be notified
                if (status == null) {
                    if (! mSelectedItems[i]) {
                        continue;
                    }
                    status = new JSONObject();
                }

                status.put("name", option.getJsonString());
                // Get the PushNoticeOption value, which indicates if this is a positive trigger
                status.put("on", option.getValue());
                status.put("pushEnabled", mSelectedItems[i]);
                mZoneStatuses.put(status);
            }
            // Replaces the whole array. If the shared data is null after destroy(), this put
            // throws and is caught.
            json.put("statuses", mZoneStatuses);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configure PushNoticeOptions for display
     */
    abstract void configurePushOptions();
}
