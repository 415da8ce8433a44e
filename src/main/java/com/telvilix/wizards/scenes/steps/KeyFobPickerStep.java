/*
 * Lists a device's key fobs from the content provider, plus a final any-fob entry, in a
 * single-choice dialog, and on leaving stores the chosen fob number in the shared wizard JSON. The
 * query cursor stays open between showStep and updateJsonData, because list positions equal cursor
 * positions and the any entry sits at the index just past the last row. updateJsonData also sets
 * the fob type that KeyFobButtonPickerStep reads. Every button handler except cancel saves the
 * choice first, then notifies the listener and calls destroyStep, which closes the cursor.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyFobPickerStep extends WizardStep {

	/**
	 * Distinct fob types seen in the query; when there is exactly one, choosing any fob still
	 * fixes a type.
	 */
	private final HashSet<String> mTypes = new HashSet<>();
	private final String mDeviceId;
	private AlertDialog mAlert;
	private Button mButton;
	/**
	 * Kept open after showStep so updateJsonData can read the chosen row; closed by destroyStep.
	 */
	private Cursor mCursor;
	private int mSelectedItem = -1;

	public KeyFobPickerStep(Context context, String deviceId) {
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
		final List<String> list = new ArrayList<>();
		final ContentResolver cr = mContext.getContentResolver();
		// Only this device's rows, ordered by _id; each row's cursor position becomes its list
		// index.
		mCursor = cr.query(HelixKeyFobsTable.CONTENT_URI, new String[] {"_id", "fob_index", "fob_type"}, "device_id_fkey = ?", new String[] {mDeviceId}, "_id");
		if (mCursor != null) {
			final JSONObject json = Wizard.getJsonData();
			if (mCursor.moveToFirst()) {
				final int index = json.optInt("number", -1);
				do {
					final int zoneCol = mCursor.getColumnIndex("fob_index");
					// The fob whose index equals the stored number is checked; with no stored
					// number the default -1 is compared.
					if (mCursor.getInt(zoneCol) == index) {
						mSelectedItem = mCursor.getPosition();
					}
					final int sensorCol = mCursor.getColumnIndex("fob_type");
					mTypes.add(mCursor.getString(sensorCol));

					list.add(mCursor.getString(mCursor.getColumnIndex("_id")));
				} while (mCursor.moveToNext());
				// A lone fob is preselected whatever number was stored.
				if (mCursor.getCount() == 1) {
					mSelectedItem = 0;
				}
			}

			// The any entry is appended even when no rows were found, in which case the list holds
			// only it, at index 0.
			list.add(mContext.getString(R.string.keyfob_any));
			final CharSequence[] items = new CharSequence[list.size()];
			list.toArray(items);

			final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setSingleChoiceItems(items, mSelectedItem, (dialog, which) -> {
				// Taps only record the index; the JSON is written when a navigation button runs
				// updateJsonData.
				mSelectedItem = which;
				mButton.setEnabled(true);
			});
			builder.setCancelable(false);
			builder.setTitle(R.string.dialog_wizard_select_a_fob_title);

			if (!mIsFirstStep) {
				builder.setNegativeButton(R.string.previous_step, (dialog, id) -> {
					updateJsonData();
					if (mListener != null) {
						mListener.showPreviousWizardStep();
					}
					mAlert = null;
					destroyStep();
				});
			}

			builder.setNeutralButton(android.R.string.cancel, (dialog, id) -> {
				mAlert = null;
				if (mListener != null) {
					mListener.cancelWizard();
				}
				destroyStep();
			});

			if (mIsLastStep) {
				builder.setPositiveButton(R.string.finish_wizard, (dialog, id) -> {
					updateJsonData();
					if (mListener != null) {
						mListener.wizardComplete();
					}
					mAlert = null;
					destroyStep();
				});
			} else {
				builder.setPositiveButton(R.string.next_step, (dialog, id) -> {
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
				mButton.setEnabled(mSelectedItem != -1);
			});
			mAlert.show();
		}
	}

	@Override
	protected void updateJsonData() {
		final JSONObject json = Wizard.getJsonData();
		try {
			if (mCursor != null) {
				// moveToPosition fails for -1 and for the any index, which equals getCount(); for
				// example, with 3 fobs, index 3 is the any entry and stores 255.
				if (mCursor.moveToPosition(mSelectedItem)) {
					final int index = mCursor.getInt(mCursor.getColumnIndex("fob_index"));
					final String string = mCursor.getString(mCursor.getColumnIndex("fob_type"));
					KeyFobButtonPickerStep.sKeyFobType = ZoneDeviceType.getFromValue(string, 256);
					json.putOpt("number", index);
				} else if (mSelectedItem == mCursor.getCount()) {
					// If every fob shares one type, any still pins that type; mixed types leave it
					// null.
					if (mTypes.size() == 1) {
						final String type = mTypes.iterator().next();
						KeyFobButtonPickerStep.sKeyFobType = ZoneDeviceType.getFromValue(type, 256);
					} else {
						KeyFobButtonPickerStep.sKeyFobType = null;
					}
					json.putOpt("number", 255); // 255 indicates "any" key fob
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
