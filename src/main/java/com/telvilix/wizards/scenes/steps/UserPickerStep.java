/*
 * Lists the device's users, sorted by username, plus a final "any user code" entry in a
 * single-choice dialog, and stores the chosen user's number in the shared wizard JSON under
 * "userNumber". The user cursor stays open from showStep until destroyStep, because updateJsonData
 * maps the chosen position back to a cursor row. Every button handler ends with destroyStep, which
 * closes the cursor; mAlert is cleared first, so the dialog that is already closing is not
 * dismissed again.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPickerStep extends WizardStep {
	
	private final String mDeviceId;
	/**
	 * Held open for the dialog's life; dialog positions 0 to count-1 equal its row positions.
	 */
	private Cursor mCursor;
	/**
	 * -1 means no choice; a value equal to the cursor count means the "any user code" entry.
	 */
	private int mSelectedItem = -1;
	private Button mButton;
	private AlertDialog mAlert;
	
	public UserPickerStep(Context context, String deviceId) {
		super(context);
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
		
		final List<String> items = new ArrayList<>();
		
		mCursor = mContext.getContentResolver().query(HelixUsersTable.CONTENT_URI,
				new String[]{"user_number", "username", "first_name"},
				"device_id_fkey = ?",
				new String[]{mDeviceId},
				"username");
		
		if (mCursor == null) {
			return;
		}
		
		final JSONObject jsonData = Wizard.getJsonData();
		
		if (mCursor.moveToFirst()) {
			// Defaults to -1 when no user is stored, so no row matches and only the single-user
			// rule below can preselect.
			final int userNumber = jsonData.optInt("userNumber", -1);

			do {
				if (mCursor.getInt(mCursor.getColumnIndex("user_number")) == userNumber) {
					mSelectedItem = mCursor.getPosition();
				}
				String name = mCursor.getString(mCursor.getColumnIndex("username"));
				String firstName = mCursor.getString(mCursor.getColumnIndex("first_name"));
				
				// Label is the username with the first name in parentheses when present, e.g.
				// "user1 (First)".
				if (!TextUtils.isEmpty(firstName)) {
					name += " (" + firstName + ")";
				}
				items.add(name);
			} while (mCursor.moveToNext());
			
			// With exactly one user, that user is preselected.
			if (mCursor.getCount() == 1) {
				mSelectedItem = 0;
			}
		}
		
		// Appended after all rows, so its position equals the cursor count, e.g. index 3 with
		// three users.
		items.add(mContext.getString(R.string.any_user_code));
		
		final CharSequence[] names = new CharSequence[items.size()];
		items.toArray(names);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// Any pick enables the positive button.
		builder.setSingleChoiceItems(names, mSelectedItem, (dialog, which) -> {
			mSelectedItem = which;
			mButton.setEnabled(true);
		});
		
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_select_a_user_title);
		
		if (!mIsFirstStep) {
			builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
				updateJsonData();
				if (mListener != null) {
					mListener.showPreviousWizardStep();
				}
				mAlert = null;
				destroyStep();
			});
		}
		
		// Cancel saves nothing but still closes the cursor through destroyStep.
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
		}
		else {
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
		mAlert.setOnShowListener(dialog -> {
			mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
			// The positive button starts enabled only when something was preselected.
			mButton.setEnabled(mSelectedItem != -1);
		});
		
		mAlert.show();
	}
	
	@Override
	protected void updateJsonData() {
		final JSONObject jsonData = Wizard.getJsonData();
		try {
			if (mCursor != null) {
				// moveToPosition returns false for -1 and for the count, so only real rows write
				// their user number here.
				if (mCursor.moveToPosition(mSelectedItem)) {
					jsonData.putOpt("userNumber", mCursor.getInt(mCursor.getColumnIndex("user_number")));
				}
				// The extra last entry stands for any user code
				else if (mSelectedItem == mCursor.getCount()) {
					// E.g. with three users, position 3 stores 255; with no selection (-1) nothing
					// is written.
					jsonData.putOpt("userNumber", 255);
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
