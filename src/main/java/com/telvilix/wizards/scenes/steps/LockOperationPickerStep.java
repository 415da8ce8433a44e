/*
 * Shows a non-cancelable multi-choice dialog for three lock trigger events (manual, keypad and
 * remote). It seeds the checks from the shared wizard JSON and writes them back before the wizard
 * moves on. showStep builds the dialog, and the multi-choice listener keeps mSelectedItems and
 * mButtonEnable in step, enabling or disabling the positive button. Previous, Next and Finish each
 * call updateJsonData before notifying the listener and then dismiss through destroyStep. Cancel
 * skips the write.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.enums.helix.LockOperation;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import org.json.JSONException;
import org.json.JSONObject;

public class LockOperationPickerStep extends WizardStep {
    /**
     * Index order 0, 1, 2 must match both the order of the events array in showStep and the JSON
     * keys written in updateJsonData.
     */
    private final boolean mSelectedItems[] = new boolean[3];    // mManual, mKeypad, mRemote, all of which are defaulted to false
    private AlertDialog mAlert;
    private Button mButton;
    /**
     * Holds whether at least one event is checked. It is kept in a field because the show listener
     * reads it, and mButton only exists once the dialog is on screen.
     */
    private boolean mButtonEnable;

    public LockOperationPickerStep(Context context, String deviceId) {
        super(context);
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
        JSONObject jsonObject = Wizard.getJsonData();

        // We default all to on
        mSelectedItems[0] = jsonObject.optBoolean(LockOperation.MANUAL.getJsonString(), true);
        mSelectedItems[1] = jsonObject.optBoolean(LockOperation.KEYPAD.getJsonString(), true);
        mSelectedItems[2] = jsonObject.optBoolean(LockOperation.REMOTE.getJsonString(), true);

        // must have at least one selected
        mButtonEnable = mSelectedItems[0] || mSelectedItems[1] || mSelectedItems[2];
        // If the saved data had all three set to false, all three are reset to true, so the dialog
        // never opens with nothing checked and a disabled positive button.
        if(!mButtonEnable) {
            mSelectedItems[0] = mSelectedItems[1] = mSelectedItems[2] = true;
            mButtonEnable = mSelectedItems[0] || mSelectedItems[1] || mSelectedItems[2];
        }

        CharSequence[] events = new CharSequence[]{
            mContext.getString(LockOperation.MANUAL.getStringResourceId()),
            mContext.getString(LockOperation.KEYPAD.getStringResourceId()),
            mContext.getString(LockOperation.REMOTE.getStringResourceId()),
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMultiChoiceItems(events, mSelectedItems, (dialogInterface, which, isChecked) -> {
            // which is the row index 0..2, in the same order as the events array.
            mSelectedItems[which] = isChecked;

            // must have at least one selected
            mButtonEnable = false;
            // Example: unchecking Remote while Manual and Keypad are already off leaves all three
            // false, so the loop ends without setting the flag and the positive button greys out.
            for (boolean item : mSelectedItems) {
                if (item) {
                    mButtonEnable = true;
                    break;
                }
            }

            // mButton is assigned in the show listener, and rows can only be tapped once the
            // dialog is shown, so it is set by the time this runs.
            mButton.setEnabled(mButtonEnable);
        });
        builder.setCancelable(false);
        builder.setTitle(R.string.select_lock_trigger_events);
        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
                updateJsonData();
                if (mListener != null) {
                    mListener.showPreviousWizardStep();
                }

                // mAlert is cleared before destroyStep so that destroyStep does not call dismiss
                // on a dialog that is already closing after its button click.
                mAlert = null;
                destroyStep();
            });
        }
        builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
            mAlert = null;
            if (mListener != null) {
                mListener.cancelWizard();
            }

            destroyStep();
        });
        if (mIsLastStep) {
            builder.setPositiveButton(R.string.finish_wizard, (dialog, which) -> {
                updateJsonData();
                if (mListener != null) {
                    mListener.wizardComplete();
                }

                mAlert = null;
                destroyStep();
            });
        } else {
            builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
                updateJsonData();
                if (mListener != null) {
                    mListener.showNextWizardStep();
                }

                mAlert = null;
                destroyStep();
            });
        }
        mAlert = builder.create();
        // The positive button can only be fetched once the dialog exists, so its enabled state is
        // applied here rather than on the builder.
        mAlert.setOnShowListener(dialog -> {
            mButton = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
            mButton.setEnabled(mButtonEnable);
        });
        mAlert.show();
    }

    @Override
    protected void updateJsonData() {
        JSONObject jsonObject = Wizard.getJsonData();
        try {
            // Each operation is stored as a plain boolean under its own JSON key. A JSONException
            // is only printed, and any keys written before it stay in place.
            jsonObject.put(LockOperation.MANUAL.getJsonString(), mSelectedItems[0]);
            jsonObject.put(LockOperation.KEYPAD.getJsonString(), mSelectedItems[1]);
            jsonObject.put(LockOperation.REMOTE.getJsonString(), mSelectedItems[2]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
