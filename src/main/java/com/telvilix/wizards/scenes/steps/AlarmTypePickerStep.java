/*
 * Shows a non-cancelable single-choice dialog of alarm types and writes the chosen type's JSON
 * string into the shared wizard JSON under "alarmType". For BAT_CONNECT devices the list holds
 * only the any-alarm entry, which is preselected and stored at once. For other devices every
 * AlarmType is listed, and a value already in the JSON is preselected. The positive button is
 * fetched once the dialog shows and starts disabled until an item is checked, and the previous,
 * cancel, next and finish buttons pass control to the listener.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.AlarmType;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmTypePickerStep extends WizardStep {

    private AlertDialog mAlert;
    private Button mButton;
    /**
     * Index of the checked entry, or -1 when none; it sets the dialog's initial check and whether
     * the positive button starts enabled.
     */
    private int mSelectedItem = -1;
    private final String mDeviceId;

    public AlarmTypePickerStep(Context context, String deviceId) {
        super(context);
        mDeviceId = deviceId;
    }

    @Override
    public void destroyStep() {
        // Dismissing and clearing the reference makes a second call do nothing.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    @Override
    public void showStep() {
        JSONObject json = Wizard.getJsonData();

        DeviceType type = DeviceType.determineDeviceType(mContext, mDeviceId);

        final AlarmType[] alarmTypes = AlarmType.values();
        final CharSequence[] alarmNames;
        // With only one entry offered, index 0 is checked and the value stored right away, so Next
        // works without a tap.
        if (type == DeviceType.BAT_CONNECT) {
            alarmNames = new CharSequence[] {mContext.getString(AlarmType.ANY_ALARM.getStringResourceId())};
            mSelectedItem = 0;
            try {
                json.put("alarmType", AlarmType.ANY_ALARM.getJsonString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            alarmNames = new CharSequence[alarmTypes.length];
            String alarmType = json.optString("alarmType");
            for (int i = 0; i < alarmTypes.length; i++) {
                // The match ignores case; if no type matches, the selection stays at -1 and the
                // positive button starts disabled.
                if (alarmTypes[i].getJsonString().equalsIgnoreCase(alarmType)) {
                    mSelectedItem = i;
                }
                alarmNames[i] = mContext.getString(alarmTypes[i].getStringResourceId());
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_select_alarm_type_title);

        builder.setSingleChoiceItems(alarmNames, mSelectedItem, (dialog, which) -> {
            try {
                // Here which indexes alarmNames, whose single BAT_CONNECT entry is not
                // alarmTypes[0], so ANY_ALARM is written explicitly.
                if (type == DeviceType.BAT_CONNECT) {
                    json.put("alarmType", AlarmType.ANY_ALARM.getJsonString());
                } else {
                    json.put("alarmType", alarmTypes[which].getJsonString());
                }
                // mButton is assigned by the show listener, which runs before any item can be
                // tapped.
                mButton.setEnabled(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
                if (mListener != null) {
                    mListener.showPreviousWizardStep();
                }
                mAlert = null;
            });
        }

        builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
            mAlert = null;
            if (mListener != null) {
                mListener.cancelWizard();
            }
        });

        if (mIsLastStep) {
            builder.setPositiveButton(R.string.finish_wizard, (dialog, which) -> {
                if (mListener != null) {
                    mListener.wizardComplete();
                }
                mAlert = null;
            });
        } else {
            builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
                if (mListener != null) {
                    mListener.showNextWizardStep();
                }
                mAlert = null;
            });
        }

        mAlert = builder.create();
        // The positive button exists only once the dialog is shown, so it is fetched and enabled
        // here rather than right after create().
        mAlert.setOnShowListener(dialog -> {
            mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
            mButton.setEnabled(mSelectedItem != -1);
        });
        mAlert.show();
    }

}
