/*
 * Lets the user pick a Z-Wave node that belongs to one device and stores its row id in the
 * wizard's shared JSON as "nodeId", together with "endpoint" when the node has no separate
 * endpoints. showStep queries the nodes, labels each one by its friendly name or a type-based
 * default, and builds the dialog. Whenever a node is selected, getChannelCount reads the node's
 * endpoint count from its static state JSON and hands it to the owned endpoint step. That step is
 * inserted right after this one in the wizard when the count is above zero, and removed otherwise.
 * In trigger mode an extra last entry stands for any device and stores 255 under both keys.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ZwaveDevicePickerStep extends WizardStep {
    private final String mDeviceId;
    private final String[] mDeviceTypes;
    /**
     * When true the list gets an extra any-device entry.
     */
    private final boolean mIsTrigger;
    /**
     * Created once and reused, so its per-node channel choices survive between visits; it is added
     * to or removed from the wizard depending on the selected node.
     */
    private final ZwaveEndpointPickerStep mEndpointStep;
    private Cursor mCursor;
    private AlertDialog mAlert;
    private Button mButton;
    private int mSelectedItem = -1;
    /**
     * Raw selection text that showStep ANDs onto the query.
     */
    private String mFilter;
    /**
     * Individual endpoint count of the selected node; 0 when the node reports none or its data
     * cannot be parsed.
     */
    private int mChannelCount;

    public ZwaveDevicePickerStep(Context context, String deviceId, String[] deviceTypes,
                                 boolean isTrigger) {
        super(context);
        mDeviceId = deviceId;
        mDeviceTypes = deviceTypes;
        mIsTrigger = isTrigger;
        mEndpointStep = new ZwaveEndpointPickerStep(context);
    }

    @Override
    public void destroyStep() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
        if (mCursor != null) {
            mCursor.close();
        }
    }

    /**
     * Reads the number of individual endpoints of the selected node from its static state data
     * and passes it on to the endpoint step.
     */
    private void getChannelCount() {
        // Reset first so that a missing row, empty data or a parse failure all yield 0, which
        // hides the endpoint step.
        mChannelCount = 0;

        if (mCursor.moveToPosition(mSelectedItem)) {
            String data = mCursor.getString(mCursor.getColumnIndex("static_state_data"));
            // Empty data is parsed as an empty JSON object, so optJSONObject then returns null and
            // the count stays 0.
            if (TextUtils.isEmpty(data)) {
                data = "{}";
            }
            try {
                JSONObject json = new JSONObject(data);
                JSONObject channelReport = json.optJSONObject("multiChannelEndPointReport");
                if (channelReport != null) {
                    // optInt yields 0 when the key is absent. For example,
                    // {"multiChannelEndPointReport":{"individualEndPoints":2}} gives 2, and the
                    // endpoint step then lists any, main and two numbered channels.
                    mChannelCount = channelReport.optInt("individualEndPoints");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mEndpointStep.setChannelCount(mChannelCount);
    }

    /**
     * This method returns a default name for a Z-Wave node that does not have a friendly name.
     *
     * @param generic  the generic type of the Z-Wave node being passed in
     * @param specific the specific type of the Z-Wave node being passed in
     * @return the localized name of the node's device type
     */
    private String getDefaultName(String generic, String specific) {
        // normalize the fields if they aren't already
        if (!TextUtils.isEmpty(generic) || !TextUtils.isEmpty(specific)) {
            // Only the non-empty fields are lowercased, so a null field is never dereferenced; if
            // both are empty neither is touched and the result is unknown_type.
            if (TextUtils.isEmpty(generic)) {
                specific = specific.toLowerCase();
            } else if (TextUtils.isEmpty(specific)) {
                generic = generic.toLowerCase();
            } else {
                generic = generic.toLowerCase();
                specific = specific.toLowerCase();
            }
        }

        int type = 0;
        String base;
        // The specific type is checked first and wins. The checks run in a fixed order, so a type
        // containing both "barrier" and "lock" maps to the door controller.
        if (!TextUtils.isEmpty(specific)) {
            if (specific.contains("barrier")) {
                type = 1;
            } else if (specific.contains("switchbinary")) {
                type = 2;
            } else if (specific.contains("switchmulti")) {
                type = 3;
            } else if (specific.contains("lock")) {
                type = 4;
            } else if (specific.contains("thermostat")) {
                type = 5;
            }
        }

        // if the specific didn't give us any good information, try the generic
        if (type == 0 && !TextUtils.isEmpty(generic)) {
            if (generic.contains("barrier")) {
                type = 1;
            } else if (generic.contains("switchbinary")) {
                type = 2;
            } else if (generic.contains("switchmulti")) {
                type = 3;
            } else if (generic.contains("lock")) {
                type = 4;
            } else if (generic.contains("thermostat")) {
                type = 5;
            }
        }

        // convert the type to the base for the friendly name
        switch (type) {
            case 1:
                base = mContext.getString(R.string.door_controller);
                break;

            case 2:
                base = mContext.getString(R.string.light);
                break;

            case 3:
                base = mContext.getString(R.string.dimmer);
                break;

            case 4:
                base = mContext.getString(R.string.lock);
                break;

            case 5:
                base = mContext.getString(R.string.thermostat);
                break;

            default:
                base = mContext.getString(R.string.unknown_type);
                break;
        }

        return base;
    }

    /**
     * Must be called before showStep to affect the query; the text is appended there as an extra
     * AND clause.
     */
    public void setAdditionalFilter(String filter) {
        mFilter = filter;
    }

    private boolean showEndpointPicker() {
        // The endpoint step is only needed when the node reports at least one individual endpoint.
        return (mChannelCount > 0);
    }

    @Override
    public void showStep() {
        final Wizard wizard = getWizard();
        // Position of this step, used to insert the endpoint step directly after it.
        final int pos = wizard.getWizardStepIndex(this);

        ArrayList<String> items = new ArrayList<>();
        ContentResolver resolver = mContext.getContentResolver();
        StringBuilder zwaveBuilder = new StringBuilder();
        // The device id is passed as a bound argument; each requested type must match either
        // generic_type or specific_type as a substring.
        zwaveBuilder.append("device_id_fkey").append(" = ?");
        if (mDeviceTypes != null && mDeviceTypes.length > 0) {
            zwaveBuilder.append(" AND (");
            for (int i = 0; i < mDeviceTypes.length; i++) {
                String deviceType = mDeviceTypes[i];
                if (i > 0) {
                    zwaveBuilder.append(" OR ");
                }
                zwaveBuilder.append("generic_type").append(" LIKE '%")
                            .append(deviceType).append("%'");
                zwaveBuilder.append(" OR ");
                zwaveBuilder.append("specific_type").append(" LIKE '%")
                            .append(deviceType).append("%'");
            }
            zwaveBuilder.append(")");
        }

        // add any additional filtering criteria
        if (!TextUtils.isEmpty(mFilter)) {
            zwaveBuilder.append(" AND (");
            zwaveBuilder.append(mFilter);
            zwaveBuilder.append(")");
        }

        mCursor = resolver.query(ZWaveDevicesTable.CONTENT_URI,
                new String[]{"_id",
                        "friendly_name",
                        "generic_type",
                        "specific_type",
                        "static_state_data"},
                zwaveBuilder.toString(), new String[]{mDeviceId},
                "friendly_name");
        if (mCursor != null) {
            JSONObject json = Wizard.getJsonData();
            if (mCursor.moveToFirst()) {
                // The stored node id is matched against each row's _id to preselect that row.
                int selectedZwave = json.optInt("nodeId", -1);
                do {
                    int id = mCursor.getInt(mCursor.getColumnIndex("_id"));
                    if (id == selectedZwave) {
                        mSelectedItem = mCursor.getPosition();
                    }
                    String item = mCursor.getString(mCursor.getColumnIndex("friendly_name"));
                    if (TextUtils.isEmpty(item)) {
                        String generic = mCursor.getString(mCursor.getColumnIndex("generic_type"));
                        String specific = mCursor.getString(mCursor.getColumnIndex("specific_type"));
                        // Nodes without a friendly name get a type label followed by their id,
                        // such as the light label plus " 7" for node 7.
                        item = getDefaultName(generic, specific) + " " + id;
                    }
                    items.add(item);
                } while (mCursor.moveToNext());
                // A single node is preselected even when no node was stored.
                if (mCursor.getCount() == 1) {
                    mSelectedItem = 0;
                }
            }
            // Sits at the index equal to the cursor count, which updateJsonData maps to 255.
            if (mIsTrigger) {
                items.add(mContext.getString(R.string.any_zwave_device));
            }
            CharSequence[] zNodes = new CharSequence[items.size()];
            items.toArray(zNodes);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            dialogBuilder.setSingleChoiceItems(zNodes, mSelectedItem, (dialog, which) -> {
                // A new node choice drops the previous endpoint so that it is not carried over to
                // a different node.
                json.remove("endpoint");
                mSelectedItem = which;
                mButton.setEnabled(true);

                // Recomputed on each choice, so the endpoint step is inserted or removed and the
                // button reads next instead of finish when another step follows.
                getChannelCount();
                if (showEndpointPicker()) {
                    wizard.addWizardStep(pos + 1, mEndpointStep);
                    mButton.setText(R.string.next_step);
                } else {
                    wizard.removeWizardStep(mEndpointStep);
                    if (mIsLastStep) {
                        mButton.setText(R.string.finish_wizard);
                    } else {
                        mButton.setText(R.string.next_step);
                    }
                }
            });
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle(R.string.dialog_wizard_select_zwave_device_title);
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
            dialogBuilder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
                mAlert = null;
                if (mListener != null) {
                    mListener.cancelWizard();
                }
                destroyStep();
            });
            // The real label is set in the show and selection listeners once the endpoint decision
            // is known.
            dialogBuilder.setPositiveButton("    ", (dialog, which) -> {
                // The choice is saved while the cursor is still open, before destroyStep closes
                // it.
                updateJsonData();
                if (mListener != null) {
                    if (mIsLastStep) {
                        mListener.wizardComplete();
                    } else {
                        mListener.showNextWizardStep();
                    }
                }
                mAlert = null;
                destroyStep();
            });
            mAlert = dialogBuilder.create();
            mAlert.setOnShowListener(dialogInterface -> {
                mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
                mButton.setEnabled(mSelectedItem != -1);

                // With a preselected node, the endpoint decision and the button label are settled
                // as soon as the dialog appears instead of waiting for a click.
                if (mSelectedItem > -1) {
                    getChannelCount();
                    if (showEndpointPicker()) {
                        wizard.addWizardStep(pos + 1, mEndpointStep);
                        mButton.setText(R.string.next_step);
                    } else {
                        wizard.removeWizardStep(mEndpointStep);
                        if (mIsLastStep) {
                            mButton.setText(R.string.finish_wizard);
                        } else {
                            mButton.setText(R.string.next_step);
                        }
                    }
                }
            });
            mAlert.show();
        }
    }

    @Override
    protected void updateJsonData() {
        JSONObject json = Wizard.getJsonData();
        try {
            if (mCursor != null) {
                if (mCursor.moveToPosition(mSelectedItem)) {
                    json.putOpt("nodeId", mCursor.getInt(mCursor.getColumnIndex("_id")));
                    // With no endpoints, the node's endpoint is fixed to 0 here; otherwise the key
                    // is left for the endpoint step to write.
                    if (mChannelCount == 0) {
                        json.putOpt("endpoint", 0);
                    }
                } else if (mSelectedItem == mCursor.getCount()) {
                    // the last list entry stands for any device
                    json.putOpt("nodeId", 255);
                    // Any device also means any endpoint, so both keys get 255.
                    json.put("endpoint", 255);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
