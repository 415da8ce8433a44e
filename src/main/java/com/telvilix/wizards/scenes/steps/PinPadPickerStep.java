/*
 * Lets the user pick one pin pad belonging to a device, or a trailing "any" entry, and saves the
 * choice as "number" in the shared wizard JSON. showStep queries the device's pin pads into
 * mCursor and lists one entry per row, followed by the any entry. updateJsonData maps the chosen
 * list position back through that same cursor to its pin_pad_index, or to 0xFF for the any entry,
 * so the cursor must stay open until a button has written the result. destroyStep, called by every
 * button, dismisses the dialog and closes the cursor.
 */
package com.telvilix.wizards.scenes.steps;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PinPadPickerStep extends WizardStep {
    private final String mDeviceId;
    private AlertDialog mAlert;
    private Button mButton;
    private Cursor mCursor;
    /**
     * -1 means nothing is chosen. Otherwise it is a list position: 0..count-1 are cursor rows, and
     * count is the any entry.
     */
    private int mSelectedItem = -1;

    public PinPadPickerStep(Context ctx, String deviceId) {
        super(ctx);
        mDeviceId = deviceId;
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

    @Override
    public void showStep() {
        List<String> dialogItems = new ArrayList<>();
        // Rows are ordered by _id, which is also the label shown for each one, so the list order
        // follows the labels.
        mCursor = mContext.getContentResolver()
            .query(HelixPinpadsTable.CONTENT_URI, new String[]{"_id", "pin_pad_index"},
                    "device_id_fkey = ?", new String[]{mDeviceId}, "_id");
        // With no cursor the method returns before any dialog is built, and the listener is not
        // told anything.
        if (mCursor == null) {
            return;
        }

        JSONObject data = Wizard.getJsonData();
        // Defaults to -1 when no number was saved, so no row is preselected by the loop.
        int number = data.optInt("number", -1);

        if (mCursor.moveToFirst()) {
            do {
                // Preselects the row whose pin_pad_index equals the saved number. If several rows
                // match, the last one wins.
                if (mCursor.getInt(mCursor.getColumnIndex("pin_pad_index")) == number) {
                    mSelectedItem = mCursor.getPosition();
                }
                dialogItems.add(mCursor.getString(mCursor.getColumnIndex("_id")));
            } while (mCursor.moveToNext());
            // A lone pin pad overrides any saved choice, including a saved any entry, and position
            // 0 is selected.
            if (mCursor.getCount() == 1) {
                // if there is only one pin pad, we should select it
                mSelectedItem = 0;
            }
        }

        // add the any item
        dialogItems.add(mContext.getString(R.string.any_pinpad));

        CharSequence[] dialogItemsArray = new CharSequence[dialogItems.size()];
        dialogItems.toArray(dialogItemsArray);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // which is a list position. Choosing any entry, including the any entry, enables the
        // positive button.
        builder.setSingleChoiceItems(dialogItemsArray, mSelectedItem, (dialog, which) -> {
            mSelectedItem = which;
            mButton.setEnabled(true);
        });
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_select_a_pinpad_title);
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
            mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
            // The positive button starts enabled only if a saved number matched a row or a single
            // pin pad was auto-selected.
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
    protected void updateJsonData() {
        JSONObject data = Wizard.getJsonData();
        try {
            if (mCursor != null) {
                // moveToPosition fails for -1 and for count, so the else branch picks out the any
                // entry. For example, with two pin pads, position 2 stores 0xFF, while -1 writes
                // nothing.
                if (mCursor.moveToPosition(mSelectedItem)) {
                    data.putOpt("number",
                            mCursor.getInt(mCursor.getColumnIndex("pin_pad_index")));
                } else if (mSelectedItem == mCursor.getCount()) {
                    // Any option selected
                    data.putOpt("number", 0xFF);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
