package com.telvilix.wizards.notifications.steps;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.helix.PushNoticeOptions;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Like the zone picker, but a Z-Wave status matches an option when its "on" string equals the
 * option's string value.
 */
abstract class BaseZwaveTriggerPickerStep extends WizardStep {

    /**
     * Current state of the push options
     */
    private boolean[] mSelectedItems;
    /**
     * AlertDialog instance
     */
    private AlertDialog mAlert;
    /**
     * Helix device ID
     */
    private final String mDeviceId;
    /**
     * Index of the item
     */
    private final int mNodeId;
    /**
     * PushNoticeOptions enum for this item type
     */
    PushNoticeOptions[] mPushOptions;
    /**
     * JSONArray for the device or zone's statuses
     */
    private JSONArray mDeviceStatuses;

    /**
     * Constructor
     * @param context
     * @param deviceId
     * @param nodeId
     */
    BaseZwaveTriggerPickerStep(Context context, String deviceId, int nodeId) {
        super(context);
        mDeviceId = deviceId;
        mNodeId = nodeId;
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
        // Null when "statuses" is absent, as on the first show. The loop below then throws, the
        // catch swallows it, and all options stay unchecked.
        mDeviceStatuses = Wizard.getJsonData().optJSONArray("statuses");
        Cursor cursor = mContext.getContentResolver().query(ZWaveDevicesTable.CONTENT_URI, new String[]{"friendly_name"}, "device_id_fkey = ? AND _id = ?", new String[]{mDeviceId, String.valueOf(mNodeId)}, null);
        String deviceName = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                deviceName = cursor.getString(cursor.getColumnIndex("friendly_name"));
            }
            cursor.close();
        }

        if (TextUtils.isEmpty(deviceName)) {
            deviceName = mContext.getString(R.string.unknown_device, String.valueOf(mNodeId));
        }

        int count = mPushOptions.length;
        String[] itemList = new String[count];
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
            for (int i = 0; i < mDeviceStatuses.length(); i ++) {
                JSONObject status = mDeviceStatuses.optJSONObject(i);
                boolean enabled = status.optBoolean("pushEnabled");
                // optString gives "" for a missing "on", so such a status matches only an option
                // whose value is "".
                String value = status.optString("on");

                // Loop through the options and try to match the PushNoticeOptions value with the status value
                for (int k = 0; k < mPushOptions.length; k ++) {
                    PushNoticeOptions option = mPushOptions[k];
                    // The value must be a String. Any other type throws ClassCastException, which
                    // is caught below and stops matching for all remaining statuses.
                    String attributeValue = (String) option.getValue();
                    if (value.equals(attributeValue)) {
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
        // Update the title to the appropriate device name
        builder.setTitle(mContext.getString(R.string.receive_push, deviceName));
        builder.setMultiChoiceItems(itemList, mSelectedItems, (dialog, which, isChecked) -> {
            mSelectedItems[which] = isChecked;
            // Saved on every toggle, so no button needs a separate save.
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
            // Cleared before cancelWizard, whose destroy() reaches destroyStep, so destroyStep
            // skips dismissing this closing dialog.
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

            // Rebuilt from the options only. Unmatched stored statuses are dropped, and unchecked
            // options with no status are omitted. "on" is written back as the option's value, so
            // the next show matches it again.
            mDeviceStatuses = new JSONArray();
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
                // Get the PushNoticeOption value, which will contain information about the status
                status.put("on", option.getValue());
                status.put("pushEnabled", mSelectedItems[i]);
                mDeviceStatuses.put(status);
            }
            // Replaces the whole array. If the shared data is null after destroy(), this put
            // throws and is caught.
            json.put("statuses", mDeviceStatuses);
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
