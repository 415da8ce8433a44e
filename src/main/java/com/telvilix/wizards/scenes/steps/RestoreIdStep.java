/*
 * Chooses the restoreId for a thermostat setback scene action and saves it in the shared wizard
 * JSON, working in one of two modes. In SETTER mode it scans the device's existing setback
 * actions, takes one more than the highest restoreId found, and completes the wizard without any
 * dialog. In GETTER mode it lists the restoreId of each existing setback action for the user to
 * pick. When there are none, it shows a message whose only button cancels the wizard. mCursor
 * holds the query result from showStep until destroyStep closes it, and updateJsonData re-reads
 * the chosen row from it.
 */
package com.telvilix.wizards.scenes.steps;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import org.json.JSONException;
import org.json.JSONObject;

public class RestoreIdStep extends WizardStep {
    private final Mode mMode;
    private final String mDeviceId;
    private AlertDialog mAlert;
    private Button mButton;
    private Cursor mCursor;
    /**
     * The cursor position of the chosen row, or -1 when none is chosen. List positions match
     * cursor positions one to one.
     */
    private int mSelectedItem = -1;

    public RestoreIdStep(Context ctx, String deviceId, Mode mode) {
        super(ctx);
        mDeviceId = deviceId;
        mMode = mode;
    }

    /**
     * Used only in GETTER mode when no setback actions exist or the query returns no cursor. Its
     * single button cancels the wizard and releases the cursor.
     */
    private void alertNoSetback() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_setback_not_defined_title);
        builder.setMessage(R.string.dialog_wizard_setback_not_defined_message);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            mAlert = null;
            if (mListener != null) {
                mListener.cancelWizard();
            }
            destroyStep();
        });
        mAlert = builder.create();
        mAlert.show();
    }

    private void buildPicker(CharSequence[] dialogItems) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_restore_id_title);
        // which equals the cursor position of the row, because buildPicker receives one entry per
        // row in cursor order.
        builder.setSingleChoiceItems(dialogItems, mSelectedItem, (dialog, which) -> {
            mSelectedItem = which;
            mButton.setEnabled(true);
        });

        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, (dialogInterface, i) -> {
                updateJsonData();
                if (mListener != null) {
                    mListener.showPreviousWizardStep();
                }

                mAlert = null;
                destroyStep();
            });
        }
        builder.setNeutralButton(android.R.string.cancel, (dialogInterface, i) -> {
            mAlert = null;
            if (mListener != null) {
                mListener.cancelWizard();
            }
            destroyStep();
        });
        if (mIsLastStep) {
            builder.setPositiveButton(R.string.finish_wizard, (dialogInterface, i) -> {
                updateJsonData();
                if (mListener != null) {
                    mListener.wizardComplete();
                }
                mAlert = null;
                destroyStep();
            });
        } else {
            builder.setPositiveButton(R.string.next_step, (dialogInterface, i) -> {
                updateJsonData();
                if (mListener != null) {
                    mListener.showNextWizardStep();
                }
                mAlert = null;
                destroyStep();
            });
        }
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> {
            mButton = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
            // The positive button starts enabled only if the saved restoreId matched a row.
            mButton.setEnabled(mSelectedItem != -1);
        });

        // The dialog is shown only when the context is an Activity that is not finishing. With any
        // other context it is created but never shown.
        if(mContext == null) { return; }
        if(mContext instanceof Activity) {
            if(((Activity)mContext).isFinishing()) { return; }
            mAlert.show();
        }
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
     * Writes the given id and reports completion straight away, then closes the cursor. Only the
     * SETTER branch of showStep calls this.
     */
    private void setWithoutShowingPicker(int id) {
        JSONObject data = Wizard.getJsonData();
        try {
            data.put("restoreId", id);
            if (mListener != null) {
                mListener.wizardComplete();
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        destroyStep();
    }

    @Override
    public void showStep() {
        // Matches only this device's actions whose type is zwThermostatSetpointSetback.
        String[] selectionArgs = new String[] {
            mDeviceId,
            "zwThermostatSetpointSetback"
        };
        mCursor = mContext.getContentResolver()
            .query(HelixSceneActionsTable.CONTENT_URI,
                new String[]{"action_data"},
                "device_id_fkey = ? AND action_type = ?",
                selectionArgs, null);

        // SETTER never builds a picker. Every path through this branch ends in
        // setWithoutShowingPicker.
        if (mMode == Mode.SETTER) {
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    // Starts at -1 so that the new id is 0 when no row yields a larger one. For
                    // example, rows with ids 0, 2 and 5 give a new id of 6.
                    int highestId = -1;
                    do {
                        String data = mCursor.getString(
                                mCursor.getColumnIndex("action_data"));
                        if (!TextUtils.isEmpty(data)) {
                            try {
                                JSONObject obj = new JSONObject(data);
                                // optInt returns 0 when the key is missing, so such a row counts
                                // as id 0.
                                int restoreId = obj.optInt("restoreId");
                                highestId = Math.max(highestId, restoreId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } while (mCursor.moveToNext());
                    // don't show a dialog
                    setWithoutShowingPicker(highestId + 1);
                } else {
                    // No setback actions exist yet, so the first id is 0, the same as when the
                    // query gives no cursor.
                    setWithoutShowingPicker(0);
                }
            } else {
                setWithoutShowingPicker(0);
            }
        } else {
            if (mCursor != null) {
                JSONObject data = Wizard.getJsonData();
                // -1 when nothing has been saved, so no row is preselected.
                int number = data.optInt("restoreId", -1);

                if (mCursor.moveToFirst()) {
                    // One entry per row, indexed by cursor position, so a chosen list position
                    // maps straight back to its row.
                    CharSequence[] dialogItems = new CharSequence[mCursor.getCount()];
                    do {
                        String actionData = mCursor.getString(
                                mCursor.getColumnIndex("action_data"));
                        if (TextUtils.isEmpty(actionData)) {
                            // Rows with empty or unparsable action data appear as blank entries
                            // but keep their position, so the indexing stays aligned.
                            dialogItems[mCursor.getPosition()] = "";
                        } else {
                            try {
                                JSONObject obj = new JSONObject(actionData);
                                int restoreId = obj.optInt("restoreId");
                                // Preselects the row whose restoreId equals the saved one. If
                                // several rows share the id, the last one wins.
                                if (restoreId == number) {
                                    mSelectedItem = mCursor.getPosition();
                                }
                                dialogItems[mCursor.getPosition()] = String.valueOf(restoreId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                dialogItems[mCursor.getPosition()] = "";
                            }
                        }
                    } while (mCursor.moveToNext());
                    buildPicker(dialogItems);
                } else {
                    alertNoSetback();
                }
            } else {
                alertNoSetback();
            }
        }
    }

    @Override
    protected void updateJsonData() {
        JSONObject data = Wizard.getJsonData();
        // The chosen row is parsed again rather than reading its label, so the stored value is the
        // action's restoreId as an int. Nothing is written when no row is chosen.
        if (mCursor != null && mCursor.moveToPosition(mSelectedItem)) {
            String actionData = mCursor.getString(mCursor.getColumnIndex("action_data"));
            try {
                JSONObject obj = new JSONObject(actionData);
                int restoreId = obj.optInt("restoreId");
                data.putOpt("restoreId", restoreId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * SETTER assigns a fresh id without asking the user, while GETTER lets the user pick an
     * existing one.
     */
    public enum Mode {
        SETTER,
        GETTER,
    }
}
