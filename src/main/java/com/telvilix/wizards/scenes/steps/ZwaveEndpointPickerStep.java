/*
 * Lets the user pick an endpoint (channel) of the Z-Wave node chosen in the previous step and
 * stores it in the wizard's shared JSON as "endpoint". The device picker sets the channel count
 * before this step is shown. The list holds any channel, then the main channel, then the numbered
 * channels. List indexes map to endpoints as 0 to 255 and n to n-1, and the last choice for each
 * node id is remembered across visits.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ZwaveEndpointPickerStep extends WizardStep {
    /**
     * Maps a node id to its chosen list index, so returning to a node restores its choice instead
     * of rereading the JSON.
     */
    private final HashMap<Integer, Integer> mNodeChannelSelections = new HashMap<>();
    private AlertDialog mAlert;
    private Button mButton;
    private int mSelectedItem = -1;
    private int mChannelCount;

    public ZwaveEndpointPickerStep(Context context) {
        super(context);
    }

    @Override
    public void destroyStep() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    /**
     * Sets the number of individual channels listed after the "any" and "main" channel entries.
     *
     * @param channelCount the number of channels to display in the list of endpoints
     */
    public void setChannelCount(int channelCount) {
        mChannelCount = channelCount;
    }

    @Override
    public void showStep() {
        final JSONObject json = Wizard.getJsonData();

        // optInt yields 0 when no node id is stored.
        final int nodeId = json.optInt("nodeId");
        Integer value = mNodeChannelSelections.get(nodeId);
        if (value == null) {
            // Example: a stored endpoint 255 selects index 0 (any), endpoint 2 selects index 3,
            // and a missing endpoint gives -1 + 1 = 0.
            int endpoint = json.optInt("endpoint", -1);
            if (endpoint == 255) {
                mSelectedItem = 0;
            } else {
                mSelectedItem = endpoint + 1;
            }
            mNodeChannelSelections.put(nodeId, mSelectedItem);
        } else {
            mSelectedItem = value;
        }

        // Example: 3 channels give five entries: any, main, then channel 1 to 3, where index i
        // shows the number i - 1.
        String[] channels = new String[2 + mChannelCount];
        channels[0] = mContext.getString(R.string.any_channel);
        channels[1] = mContext.getString(R.string.main_channel);
        for (int i = 2; i < channels.length; i++) {
            channels[i] = mContext.getString(R.string.channel_number, i - 1);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setSingleChoiceItems(channels, mSelectedItem,
                (dialog, which) -> {
                    mSelectedItem = which;
                    mButton.setEnabled(true);

                    // keep track of what the user's selection was for this node
                    mNodeChannelSelections.put(nodeId, mSelectedItem);
                });
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(R.string.dialog_wizard_select_channel_title);
        dialogBuilder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
            mAlert = null;
            if (mListener != null) {
                mListener.cancelWizard();
            }
            destroyStep();
        });
        // The back button is added regardless of mIsFirstStep.
        dialogBuilder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
            updateJsonData();
            if (mListener != null) {
                mListener.showPreviousWizardStep();
            }
            mAlert = null;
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
        mAlert.setOnShowListener(dialogInterface -> {
            mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
            mButton.setEnabled(mSelectedItem != -1);
        });
        mAlert.show();
    }

    @Override
    protected void updateJsonData() {
        JSONObject json = Wizard.getJsonData();
        try {
            // Index -1 falls back to the main endpoint 0; index 3, for instance, stores endpoint
            // 2.
            if (mSelectedItem == -1) {
                json.put("endpoint", 0);
            } else if (mSelectedItem == 0) {
                json.put("endpoint", 255);
            } else {
                json.put("endpoint", mSelectedItem - 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
