/*
 * Lets the user pick one mobile device of a given type that belongs to a device, or a trailing
 * "any" entry, and saves the choice as "number" in the shared wizard JSON. showStep queries the
 * matching rows into mCursor and lists one entry per row, followed by the any entry.
 * updateJsonData maps the chosen list position back through that same cursor to its mob_dev_index,
 * or to 0xFF for the any entry, so the cursor must stay open until a button has written the
 * result. destroyStep dismisses the dialog and closes the cursor.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileDevicePickerStep extends WizardStep {
    private final String mDeviceId;
    private final String mDeviceType;
    private AlertDialog mAlert;
    private Button mButton;
    private Cursor mCursor;
    /**
     * -1 means nothing is chosen. Otherwise it is a list position: 0..count-1 are cursor rows, and
     * count is the any entry.
     */
    private int mSelectedItem = -1;

    public MobileDevicePickerStep(Context ctx, String deviceId, String deviceType) {
        super(ctx);
        mDeviceId = deviceId;
        mDeviceType = deviceType;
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
        String selection = "device_id_fkey = ? AND mob_dev_type LIKE ?";
        // The LIKE pattern is wrapped in % on both sides, so it matches the device type anywhere
        // inside mob_dev_type. Rows come back ordered by name.
        mCursor = mContext.getContentResolver()
            .query(HelixMobileDevicesTable.CONTENT_URI,
                new String[]{"mob_dev_index", "mob_dev_name", "_id"},
                selection, new String[]{mDeviceId, "%" + mDeviceType + "%"}, "mob_dev_name");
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
                // Preselects the row whose index equals the saved number. If several rows match,
                // the last one wins.
                if (mCursor.getInt(mCursor.getColumnIndex("mob_dev_index")) == number) {
                    mSelectedItem = mCursor.getPosition();
                }
                // Each entry's label is the row's _id column, even though the rows are sorted by
                // name.
                dialogItems.add(mCursor.getString(mCursor.getColumnIndex("_id")));
            } while (mCursor.moveToNext());

            // A lone device overrides any saved choice, including a saved any entry, and position
            // 0 is selected.
            if (mCursor.getCount() == 1) {
                // if there is only one device, we should select it
                mSelectedItem = 0;
            }
        }

        // add the any item
        dialogItems.add(mContext.getString(R.string.keyfob_any));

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
        // Device types other than these two leave the dialog without a title.
        if (mDeviceType.equalsIgnoreCase("helitouch")) {
            builder.setTitle(R.string.dialog_wizard_select_a_helitouch_title);
        } else if (mDeviceType.equalsIgnoreCase("helipad")) {
            builder.setTitle(R.string.dialog_wizard_select_a_helipad_title);
        }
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
            });
        }
        mAlert = builder.create();
        // The positive button starts enabled only if a saved number matched a row or a single
        // device was auto-selected.
        mAlert.setOnShowListener(dialog -> {
            mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
            mButton.setEnabled(mSelectedItem != -1);
        });
        mAlert.show();
    }

    @Override
    protected void updateJsonData() {
        JSONObject data = Wizard.getJsonData();
        try {
            if (mCursor != null) {
                // moveToPosition fails for -1 and for count, so the else branch picks out the any
                // entry. For example, with three devices, position 3 is the any entry and stores
                // 0xFF, while -1 writes nothing.
                if (mCursor.moveToPosition(mSelectedItem)) {
                    data.putOpt("number",
                            mCursor.getInt(mCursor.getColumnIndex("mob_dev_index")));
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
