/*
 * Lets the user edit one panel user's saved options (key fob, master and bypass rights, eight
 * arming-level permissions and PIN) and sends them to a remote service and the local content
 * provider. Five cursor loaders feed the form. Loader 3 sets the PIN length limit and the
 * arming-level rows, and loader 0 fills the key fob list and then restarts loader 1, which binds
 * the saved user row. Loader 2 picks the PIN hint, and loader 4 collects every PIN on the device
 * for offline checks. A changed PIN must pass validation before saving; ValidatePinTask and
 * SaveTask share one single-thread executor, and demo mode swaps both network calls for local
 * checks and a direct database write.
 */
package com.telvilix.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.UsersTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.EncryptionManager;
import com.telvilix.widgets.StyledSnackbar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

/**
 * A fragment containing the Connect User options fields.
 */
public class UserOptionsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
	CompoundButton.OnCheckedChangeListener, TextWatcher, AdapterView.OnItemSelectedListener {

	/**
	 * Task to save user options.
	 */
	private final class SaveTask extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * Indefinite progress snackbar shown in onPreExecute and dismissed in onCancelled, which
		 * onPostExecute also calls, so it is cleared both on completion and on cancellation.
		 */
		private Snackbar mSnackbar;

		/**
		 * Runs on the fragment's single-thread executor, so a save queued behind a pending PIN
		 * validation waits for it to finish.
		 */
		public SaveTask(ThreadPoolExecutor taskExecutor) {
            super(taskExecutor);
        }

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// Reads the switch and picker states as they are when the task runs and sends them
			// with the user's local row ID; any exception while building or sending makes the task
			// report false.
			JSONObject json = new JSONObject();
			try {
				// Sends the raw picker position, where 0 is the "none" entry; the local write in
				// onPostExecute stores this value minus one.
				json.put("fobNumber", mKeyfobPicker.getSelectedItemPosition());
				json.put("authBypassZones", mCanBypass.isChecked());
				json.put("authMaster", mIsMaster.isChecked());
				json.put("allowLevel1", mCanArmLevel1.isChecked());
				json.put("allowLevel2", mCanArmLevel2.isChecked());
				json.put("allowLevel3", mCanArmLevel3.isChecked());
				json.put("allowLevel4", mCanArmLevel4.isChecked());
				json.put("allowLevel5", mCanArmLevel5.isChecked());
				json.put("allowLevel6", mCanArmLevel6.isChecked());
				json.put("allowLevel7", mCanArmLevel7.isChecked());
				json.put("allowLevel8", mCanArmLevel8.isChecked());
				// An empty PIN is left out of the request entirely rather than sent as an empty
				// value.
				if (!TextUtils.isEmpty(mPin)) {
					json.put("pin", mPin);
				}
				// mHelixUserId is the local row _id read by loader 1, so this needs loader 1 to
				// have delivered a row first.
				return AlulaRequest.updateUserOptions(mHelixUserId, json);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only after an exception, so the result is treated as a failed update.
			return false;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onPreExecute() {
			// Anchored to the save button and kept on screen until onCancelled dismisses it.
			mSnackbar = StyledSnackbar.make(mSave, getString(R.string.dialog_updating_user_options_title), Snackbar.LENGTH_INDEFINITE);
			mSnackbar.show();
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onCancelled(Boolean result) {
			if (mSnackbar != null) {
				mSnackbar.dismiss();
				mSnackbar = null;
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// Reuses onCancelled only to dismiss the progress snackbar before acting on the
			// result.
			onCancelled(result);
			if (result) {
				// Write the new changes to the local database
				ContentValues values = new ContentValues();
				// Local rows store the fob as picker position minus one, so "none" at position 0
				// becomes -1; loader 1 adds one back when binding, which gives position 0 again.
				values.put("fob_id_fkey", mKeyfobPicker.getSelectedItemPosition() - 1);
				values.put("can_bypass_zones", mCanBypass.isChecked());
				values.put("is_master", mIsMaster.isChecked());
				values.put("can_arm_level_1", mCanArmLevel1.isChecked());
				values.put("can_arm_level_2", mCanArmLevel2.isChecked());
				values.put("can_arm_level_3", mCanArmLevel3.isChecked());
				values.put("can_arm_level_4", mCanArmLevel4.isChecked());
				values.put("can_arm_level_5", mCanArmLevel5.isChecked());
				values.put("can_arm_level_6", mCanArmLevel6.isChecked());
				values.put("can_arm_level_7", mCanArmLevel7.isChecked());
				values.put("can_arm_level_8", mCanArmLevel8.isChecked());
				// The PIN is stored encrypted locally, although the request above sent it as
				// entered.
				values.put("pin", EncryptionManager.encrypt(mPin));
				// The row is matched by its local _id here, whereas the demo-mode write in onClick
				// matches by api_user_id.
				getActivity().getContentResolver().update(
					HelixUsersTable.CONTENT_URI,
					values,
					"device_id_fkey = ? AND _id = ?",
					new String[] {mDeviceId, String.valueOf(mHelixUserId)}
				);
				// Leaves the screen only after a successful save; on failure the form keeps the
				// user's edits.
				getActivity().onBackPressed();
			}
			else {
				// Any failure, including an exception in doInBackground, leaves the form unchanged
				// and only shows this message.
				StyledSnackbar.make(mPinBox, R.string.toast_options_not_updated, Snackbar.LENGTH_LONG).show();
			}
		}
		
	}

    /* Private data */
	private final ArrayList<String> mPickerList = new ArrayList<>();
	/**
	 * Decrypted, non-empty PINs of every user on the device, filled by loader 4; the set drops
	 * duplicates and is read only by the demo-mode validation.
	 */
	private final HashSet<String> mPins = new HashSet<>();
	/**
	 * Shared by SaveTask and ValidatePinTask so their network calls run one at a time; shut down
	 * in onDestroy.
	 */
	private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();

    /* Arguments */
	protected String mDeviceId;
    /**
     * API user ID of the user being edited; with mDeviceId it selects the row for loaders 1 and 2
     * and for the demo-mode write.
     */
    private String mUserId;
    /**
     * When this equals mUserId and the user is a master, the master switch is locked.
     */
    private String mParentId;
    /**
     * Local _id of the helix user row. It is set only when loader 1 returns a row and is not kept
     * in the saved instance state.
     */
    private String mHelixUserId;
    
    /* PIN data */
    private String mPin;
    /**
     * Decrypted PIN as last loaded from the database, or null when none is stored; edits are
     * compared against it to decide whether validation is needed.
     */
    private String mStoredPin;
	/**
	 * Upper bound for PIN length, at least 4 once loader 3 delivers a row; until then it is 0, so
	 * any non-empty PIN fails the length check on validate.
	 */
	private int mMaxCodeLength;

    /* UI */
	private TextInputLayout mPinBoxWrapper;
	private TextInputEditText mPinBox;
    private SwitchCompat mIsMaster;
    private SwitchCompat mCanBypass;
    private SwitchCompat mCanArmLevel1;
    private SwitchCompat mCanArmLevel2;
    private SwitchCompat mCanArmLevel3;
    private SwitchCompat mCanArmLevel4;
    private SwitchCompat mCanArmLevel5;
    private SwitchCompat mCanArmLevel6;
    private SwitchCompat mCanArmLevel7;
	private SwitchCompat mCanArmLevel8;
	private TableRow mCanArmLevel1Row;
	private TableRow mCanArmLevel2Row;
	private TableRow mCanArmLevel3Row;
	private TableRow mCanArmLevel4Row;
	private TableRow mCanArmLevel5Row;
	private TableRow mCanArmLevel6Row;
	private TableRow mCanArmLevel7Row;
	private TableRow mCanArmLevel8Row;
	private TextView mCanArmLevel1Label;
	private TextView mCanArmLevel2Label;
	private TextView mCanArmLevel3Label;
	private TextView mCanArmLevel4Label;
	private TextView mCanArmLevel5Label;
	private TextView mCanArmLevel6Label;
	private TextView mCanArmLevel7Label;
	private TextView mCanArmLevel8Label;
    private Spinner mKeyfobPicker;
	private Button mValidate;
    private Button mSave;
	/**
	 * Backed by mPickerList, so loader 0 edits that list in place and then notifies the adapter.
	 */
	private ArrayAdapter<String> mKeyfobAdapter;
	private InputMethodManager mImm;
	private DeviceType mDeviceType;
    
	/**
	 * {@inheritDoc}
	 */
    @Override
    public void afterTextChanged(Editable s) {
    	// Validation depends on the PIN, so update it here for immediate access
    	mPin = s.toString();
    	
    	// Enable the validation button if the text has been edited. Disable the save button until validation is completed (async)
    	mValidate.setEnabled(!TextUtils.isEmpty(mPin) && !mPin.equals(mStoredPin));
		// Every edit blocks saving, so a new PIN can be saved only after ValidatePinTask or the
		// demo check enables the button. For example, with "1234" stored, typing "12345" enables
		// validate; typing back to "1234" leaves both buttons off until a switch or fob change
		// enables save.
		mSave.setEnabled(false);
		mPinBoxWrapper.setError(null);
    }
    
	/**
	 * {@inheritDoc}
	 */
    @Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    
    /* (non-Javadoc)
     * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Keeps the switch's yes/no label in step with its state, for every switch this listener
		// is attached to.
		syncState(buttonView, isChecked);
		// Turning master on also turns on bypass and levels 1 to 5. Turning it off clears only
		// bypass and level 5, leaving levels 1 to 4 and 6 to 8 as they are. Each setChecked that
		// changes a state calls back into this method, which relabels that switch.
		if (buttonView.getId() == R.id.master_user) {
			if (isChecked) {
				mCanBypass.setChecked(true);
				mCanArmLevel1.setChecked(true);
				mCanArmLevel2.setChecked(true);
				mCanArmLevel3.setChecked(true);
				mCanArmLevel4.setChecked(true);
				mCanArmLevel5.setChecked(true);
			}
			else {
				mCanBypass.setChecked(false);
				mCanArmLevel5.setChecked(false);
			}
		}
		// Saving is only allowed while no PIN validation is pending
		mSave.setEnabled(!mValidate.isEnabled());
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The keyboard is hidden for every button, before any branch runs.
		mImm.hideSoftInputFromWindow(mSave.getWindowToken(), 0);
		if (id == R.id.options_save) {
			// Demo mode skips the service and writes the same fields straight to the local row,
			// matched by device and API user ID.
			if (App.sDemoMode) {
				ContentValues values = new ContentValues();
				values.put("fob_id_fkey", mKeyfobPicker.getSelectedItemPosition() - 1);
				values.put("can_bypass_zones", mCanBypass.isChecked());
				values.put("is_master", mIsMaster.isChecked());
				values.put("can_arm_level_1", mCanArmLevel1.isChecked());
				values.put("can_arm_level_2", mCanArmLevel2.isChecked());
				values.put("can_arm_level_3", mCanArmLevel3.isChecked());
				values.put("can_arm_level_4", mCanArmLevel4.isChecked());
				values.put("can_arm_level_5", mCanArmLevel5.isChecked());
				values.put("can_arm_level_6", mCanArmLevel6.isChecked());
				values.put("can_arm_level_7", mCanArmLevel7.isChecked());
				values.put("can_arm_level_8", mCanArmLevel8.isChecked());
				values.put("pin", EncryptionManager.encrypt(mPin));
				getActivity().getContentResolver().update(
					HelixUsersTable.CONTENT_URI,
					values,
					"device_id_fkey = ? AND api_user_id = ?",
					new String[] {mDeviceId, mUserId}
				);
				getActivity().onBackPressed();
			}
			else if (App.isConnected(getActivity())) {
				// Connected mode hands the save to SaveTask, which writes locally only after the
				// service accepts the update.
				new SaveTask(mTaskExecutor).execute(true);
			}
			else {
				StyledSnackbar.make(mPinBox, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.options_cancel) {
			// Setting the text fires afterTextChanged, which sets mPin to the restored text and
			// disables the validate button. Restarting loader 1 then rebinds every switch and the
			// fob picker from the database.
			mPinBox.setText(mStoredPin);
			mPinBoxWrapper.setError(null);
			mSave.setEnabled(false);
			LoaderManager.getInstance(this).restartLoader(0, null, this);
		}
		else if (id == R.id.validate_pin) {
			// Validate the code length
			if (!TextUtils.isEmpty(mPin) && (mPin.length() < 4 || mPin.length() > mMaxCodeLength)) {
				// An empty PIN skips this check. With mMaxCodeLength 6, "123" and "1234567" fail
				// and "12345" passes; the message states the limit, except when the limit is
				// exactly 4, which has its own string.
				String error = mMaxCodeLength == 4 ? getString(R.string.error_pin_length_4) : getString(R.string.error_pin_length, mMaxCodeLength);
				mPinBoxWrapper.setError(error);
				mPinBoxWrapper.requestFocus();
				return;
			}

			// Demo mode checks offline against mPins from loader 4 instead of calling the service.
			if (App.sDemoMode) {
				// Loose validation against the locally stored PINs
				boolean valid = true;
				for (String pin : mPins) {
					// Rejects the new PIN when it begins with any stored PIN. With "1234" stored,
					// both "1234" and "12345" are refused while "2345" passes; mPins also holds
					// this user's own stored PIN.
					if (mPin.startsWith(pin)) {
						valid = false;
						break;
					}
				}

				// Display the final validation result
				mSave.setEnabled(valid);
				if (valid) {
					StyledSnackbar.make(mPinBox, R.string.toast_pin_valid, Snackbar.LENGTH_LONG).show();
				}
				else {
					String errorMessage = getString(R.string.error_pin_not_available);
					mPinBoxWrapper.setError(errorMessage);
					mPinBoxWrapper.requestFocus();
				}
			}
			else if (App.isConnected(getActivity())) {
				// Sends the PIN to the service on the shared executor; the result arrives in
				// ValidatePinTask.onPostExecute.
				new ValidatePinTask().execute(true);
			}
			else {
				StyledSnackbar.make(mPinBox, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loader 0 lists the device's key fobs ordered by fob index.
		if (id == 0) {
			return new CursorLoader(
                getActivity(),
                HelixKeyFobsTable.CONTENT_URI,
                null, // Return all columns
                "device_id_fkey = ?",
                new String[]{mDeviceId},
                "fob_index" // Sort order
			);
		}
		else if (id == 1) {
			// Loader 1 reads the edited user's local row; only loader 0 finishing and the cancel
			// button start it.
			return new CursorLoader(
                getActivity(),
                HelixUsersTable.CONTENT_URI,
				null, // Return all columns
                "device_id_fkey = ? AND api_user_id = ?",
                new String[] {mDeviceId, mUserId},
                null // Sort order
			);
		}
		else if (id == 2) {
        	// Loader 2 fetches the user type fields that decide whether the PIN hint says required
        	// or optional.
        	return new CursorLoader(
                getActivity(),
				UsersTable.CONTENT_URI,
                new String[] {"user_type", "user_type_alt"},
				"api_id = ?",
				new String[] {mUserId},
				null
			);
		}
		else if (id == 3) {
			// Loader 3 fetches the panel's arming level names and PIN length limit.
			return new CursorLoader(
                getActivity(),
				HelixesTable.CONTENT_URI,
			   new String[] {"arming_level_names", "max_code_length"},
				"device_id_fkey = ?",
				new String[] {mDeviceId},
				null
			);
		}
    	// PINs of all users on this device, used for the demo mode validation
    	return new CursorLoader(
            getActivity(),
			HelixUsersTable.CONTENT_URI,
			new String[] {"pin"},
			"device_id_fkey = ?",
			new String[] {mDeviceId},
			null
		);
    }
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_user_options, container, false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// Stops the executor so no new save or validation can be queued after the fragment is
		// destroyed.
		mTaskExecutor.shutdown();
		super.onDestroy();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// A fob change enables saving unless a changed PIN still awaits validation.
		mSave.setEnabled(!mValidate.isEnabled());
	}
	
	/**
	 * {@inheritDoc}
	 */
    @SuppressWarnings("deprecation")
	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    	int id = loader.getId();
    	if (id == 0) {
			// The list is rebuilt from scratch on every delivery, so repeated loads don't append
			// duplicates.
			mPickerList.clear();
			
			// Add "none" as first item (which is why 'arraySlot' is offset by one)
			mPickerList.add("0 (" + getString(R.string.none) + ")");
			
			// Add keyfobs as they exist in the database
            if (data != null && data.moveToFirst()) {
            	do {
            		// A fob at index 2 is labelled "3 (name)". When indices run 0, 1, 2 without
            		// gaps, the list position equals fob_index plus one, which matches the
            		// fob_id_fkey arithmetic on save and load.
            		int arraySlot = data.getInt(data.getColumnIndex("fob_index")) + 1;
            		String keyfobName = data.getString(data.getColumnIndex("_id")).trim();
            		mPickerList.add(arraySlot + " (" + keyfobName + ")");
            	}
            	while (data.moveToNext());
            }
            // The adapter is refreshed before loader 1 restarts below, so the saved fob index can
            // be bounds-checked and selected against the full list.
            mKeyfobAdapter.notifyDataSetChanged();
            
            // Re-start loaders from this point in-order
            LoaderManager.getInstance(this).restartLoader(1, null, this);
		}
    	else if (id == 1) {
    		// Disable listeners during initialization
    		mKeyfobPicker.setOnItemSelectedListener(null);
    		// Without detaching, the programmatic setChecked calls below would run the master
    		// cascade and enable saving as if the user had changed them.
    		mIsMaster.setOnCheckedChangeListener(null);
    		mCanBypass.setOnCheckedChangeListener(null);
    		mCanArmLevel1.setOnCheckedChangeListener(null);
    		mCanArmLevel2.setOnCheckedChangeListener(null);
    		mCanArmLevel3.setOnCheckedChangeListener(null);
    		mCanArmLevel4.setOnCheckedChangeListener(null);
    		mCanArmLevel5.setOnCheckedChangeListener(null);
			mCanArmLevel6.setOnCheckedChangeListener(null);
			mCanArmLevel7.setOnCheckedChangeListener(null);
			mCanArmLevel8.setOnCheckedChangeListener(null);

    		// Disable the text watcher during initialization so the validate button isn't enabled from this event
			mPinBox.removeTextChangedListener(this);
			
			// Initialize the views with the saved set of user fields
			if (data != null && data.moveToFirst()) {
				// Kept for SaveTask, which addresses the row by this local ID.
				mHelixUserId = data.getString(data.getColumnIndex("_id"));
				// Stored fob keys are one less than the picker position, so -1 (none) selects
				// position 0.
				int index = data.getInt(data.getColumnIndex("fob_id_fkey")) + 1;
				// A fob key beyond the loaded list falls back to position 0. For example, key 5
				// with three fobs loaded gives index 6 against a list of size 4.
				if (index >= mPickerList.size()) {
					index = 0;
				}
				mKeyfobPicker.setSelection(index);

				// Flags are stored as integers and only 1 counts as checked. syncState is called
				// directly because the listeners are detached, so setChecked alone would not
				// relabel the switch.
				boolean isChecked = data.getInt(data.getColumnIndex("is_master")) == 1;
				mIsMaster.setChecked(isChecked);
				syncState(mIsMaster, isChecked);
				// mParentId must be set before this runs, since equals is called on it.
				if (isChecked && mParentId.equals(mUserId)) {
					mIsMaster.setEnabled(false); // master cannot remove themselves
				}

				isChecked = data.getInt(data.getColumnIndex("can_bypass_zones")) == 1;
				mCanBypass.setChecked(isChecked);
				syncState(mCanBypass, isChecked);

				isChecked = data.getInt(data.getColumnIndex("can_arm_level_1")) == 1;
				mCanArmLevel1.setChecked(isChecked);
				syncState(mCanArmLevel1, isChecked);

				isChecked = data.getInt(data.getColumnIndex("can_arm_level_2")) == 1;
				mCanArmLevel2.setChecked(isChecked);
				syncState(mCanArmLevel2, isChecked);

				isChecked = data.getInt(data.getColumnIndex("can_arm_level_3")) == 1;
				mCanArmLevel3.setChecked(isChecked);
				syncState(mCanArmLevel3, isChecked);

				isChecked = data.getInt(data.getColumnIndex("can_arm_level_4")) == 1;
				mCanArmLevel4.setChecked(isChecked);
				syncState(mCanArmLevel4, isChecked);

				isChecked = data.getInt(data.getColumnIndex("can_arm_level_5")) == 1;
				mCanArmLevel5.setChecked(isChecked);
				syncState(mCanArmLevel5, isChecked);

				isChecked = data.getInt(data.getColumnIndex("can_arm_level_6")) == 1;
				mCanArmLevel6.setChecked(isChecked);
				syncState(mCanArmLevel6, isChecked);

				isChecked = data.getInt(data.getColumnIndex("can_arm_level_7")) == 1;
				mCanArmLevel7.setChecked(isChecked);
				syncState(mCanArmLevel7, isChecked);

				isChecked = data.getInt(data.getColumnIndex("can_arm_level_8")) == 1;
				mCanArmLevel8.setChecked(isChecked);
				syncState(mCanArmLevel8, isChecked);

				// The stored PIN is encrypted. mPin starts equal to the decrypted value, so an
				// unchanged PIN leaves the validate button off.
				String pin = data.getString(data.getColumnIndex("pin"));
				if (!TextUtils.isEmpty(pin)) {
					mStoredPin = EncryptionManager.decrypt(pin);
				}
				else {
					mStoredPin = null;
				}
				// The text watcher is detached at this point, so filling in the stored PIN does
				// not touch the validate or save buttons.
				mPinBox.setText(mStoredPin);
				mPin = mStoredPin;
				
			}

			// A missing PIN is an error on SIMON and BAT Connect panels, unless the panel is a key switch panel
			if (!TextUtils.isEmpty(mStoredPin) || (mDeviceType != DeviceType.SIMON_CONNECT && mDeviceType != DeviceType.BAT_CONNECT)) {
				// This runs even when the cursor was empty, in which case mStoredPin keeps
				// whatever value it held before.
				mPinBoxWrapper.setError(null);
			}
			else {
				// The sub-panel lookup is made only for the two listed device types when no PIN is
				// stored; a key switch panel clears the error instead of requiring a PIN.
				SubPanelType subPanelType = SubPanelType.determineSubPanelType(getActivity(), mDeviceId);
				if (SubPanelType.isKeySwitch(subPanelType)) {
					mPinBoxWrapper.setError(null);
				}
				else {
					String errorMessage = getString(R.string.error_field_required);
					mPinBoxWrapper.setError(errorMessage);
					mPinBoxWrapper.requestFocus();
				}
			}

			// Listeners are reattached only after every view holds its stored value, so later
			// changes come from the user.
			mKeyfobPicker.setOnItemSelectedListener(this);
    		mIsMaster.setOnCheckedChangeListener(this);
    		mCanBypass.setOnCheckedChangeListener(this);
    		mCanArmLevel1.setOnCheckedChangeListener(this);
    		mCanArmLevel2.setOnCheckedChangeListener(this);
    		mCanArmLevel3.setOnCheckedChangeListener(this);
    		mCanArmLevel4.setOnCheckedChangeListener(this);
    		mCanArmLevel5.setOnCheckedChangeListener(this);
			mCanArmLevel6.setOnCheckedChangeListener(this);
			mCanArmLevel7.setOnCheckedChangeListener(this);
			mCanArmLevel8.setOnCheckedChangeListener(this);

			// Reattached last, so only user edits after this point reach afterTextChanged.
			mPinBox.addTextChangedListener(this);
		}
    	else if (id == 2) {
			if (data != null && data.moveToFirst()) {
				int userType = data.getInt(data.getColumnIndex("user_type"));
				String userTypeAlt = data.getString(data.getColumnIndex("user_type_alt"));
				// Only the 0x20 bit of user_type is tested. The hint says required when that bit
				// is set, when the alternate type is "user" in any letter case, or when the device
				// is one of the two listed types; a key switch sub-panel still gets the optional
				// hint.
				if ((userType & 0x20) == 0x20 || "user".equalsIgnoreCase(userTypeAlt) || mDeviceType == DeviceType.SIMON_CONNECT|| mDeviceType == DeviceType.BAT_CONNECT) {
					SubPanelType subPanelType = SubPanelType.determineSubPanelType(getActivity(), mDeviceId);
					if (SubPanelType.isKeySwitch(subPanelType)) {
						mPinBoxWrapper.setHint(getString(R.string.pin_optional));
					}
					else {
						mPinBoxWrapper.setHint(getString(R.string.pin_required));
					}
				}
				else {
					mPinBoxWrapper.setHint(getString(R.string.pin_optional));
				}
			}
		}
    	else if (id == 3) {
			if (data != null && data.moveToFirst()) {
				mMaxCodeLength = data.getInt(data.getColumnIndex("max_code_length"));
				// Floors the limit at 4, so a stored 0 or 3 becomes 4, matching the minimum length
				// that the validate check requires.
				mMaxCodeLength = Math.max(4, mMaxCodeLength);
				// The length filter is appended to the box's existing filters instead of replacing
				// them.
				InputFilter[] originalFilters = mPinBox.getFilters();
				InputFilter[] newFilters = new InputFilter[originalFilters.length + 1];
				System.arraycopy(originalFilters, 0, newFilters, 0, originalFilters.length);
				newFilters[originalFilters.length] = new InputFilter.LengthFilter(mMaxCodeLength);
				mPinBox.setFilters(newFilters);

				String armingLevelNames = data.getString(data.getColumnIndex("arming_level_names"));
				// An empty value or the literal "[]" means no names are stored, so the names are
				// requested from the panel with the arguments 0 and 7. The rows below are still
				// set from the current ArmingLevel state in the same pass.
				if (!TextUtils.isEmpty(armingLevelNames) && !armingLevelNames.equals("[]")) {
					ArmingLevel.configureForPanel(armingLevelNames);
				}
				else {
					CommPathChooser.getBestPath(mDeviceId).requestArmingLevelNames(mDeviceId, 0, 7);
				}

				// Each of the eight levels either hides its row or shows it with the level's
				// permission label; hidden switches keep their state and are still sent on save.
				for (ArmingLevel armingLevel : ArmingLevel.values()) {
					switch (armingLevel) {
						case LEVEL_1:
							if (armingLevel.shouldHide()) {
								mCanArmLevel1Row.setVisibility(View.GONE);
							}
							else {
								mCanArmLevel1Row.setVisibility(View.VISIBLE);
								mCanArmLevel1Label.setText(armingLevel.getPermissionStringResourceId());
							}
							break;
						case LEVEL_2:
							if (armingLevel.shouldHide()) {
								mCanArmLevel2Row.setVisibility(View.GONE);
							}
							else {
								mCanArmLevel2Row.setVisibility(View.VISIBLE);
								mCanArmLevel2Label.setText(armingLevel.getPermissionStringResourceId());
							}
							break;
						case LEVEL_3:
							if (armingLevel.shouldHide()) {
								mCanArmLevel3Row.setVisibility(View.GONE);
							}
							else {
								mCanArmLevel3Row.setVisibility(View.VISIBLE);
								mCanArmLevel3Label.setText(armingLevel.getPermissionStringResourceId());
							}
							break;
						case LEVEL_4:
							if (armingLevel.shouldHide()) {
								mCanArmLevel4Row.setVisibility(View.GONE);
							}
							else {
								mCanArmLevel4Row.setVisibility(View.VISIBLE);
								mCanArmLevel4Label.setText(armingLevel.getPermissionStringResourceId());
							}
							break;
						case LEVEL_5:
							if (armingLevel.shouldHide()) {
								mCanArmLevel5Row.setVisibility(View.GONE);
							}
							else {
								mCanArmLevel5Row.setVisibility(View.VISIBLE);
								mCanArmLevel5Label.setText(armingLevel.getPermissionStringResourceId());
							}
							break;
						case LEVEL_6:
							if (armingLevel.shouldHide()) {
								mCanArmLevel6Row.setVisibility(View.GONE);
							}
							else {
								mCanArmLevel6Row.setVisibility(View.VISIBLE);
								mCanArmLevel6Label.setText(armingLevel.getPermissionStringResourceId());
							}
							break;
						case LEVEL_7:
							if (armingLevel.shouldHide()) {
								mCanArmLevel7Row.setVisibility(View.GONE);
							}
							else {
								mCanArmLevel7Row.setVisibility(View.VISIBLE);
								mCanArmLevel7Label.setText(armingLevel.getPermissionStringResourceId());
							}
							break;
						case LEVEL_8:
							if (armingLevel.shouldHide()) {
								mCanArmLevel8Row.setVisibility(View.GONE);
							}
							else {
								mCanArmLevel8Row.setVisibility(View.VISIBLE);
								mCanArmLevel8Label.setText(armingLevel.getPermissionStringResourceId());
							}
							break;
						default:
							break;
					}
				}
			}
			else {
				// With no panel row, all eight arming rows are hidden.
				mCanArmLevel1Row.setVisibility(View.GONE);
				mCanArmLevel2Row.setVisibility(View.GONE);
				mCanArmLevel3Row.setVisibility(View.GONE);
				mCanArmLevel4Row.setVisibility(View.GONE);
				mCanArmLevel5Row.setVisibility(View.GONE);
				mCanArmLevel6Row.setVisibility(View.GONE);
				mCanArmLevel7Row.setVisibility(View.GONE);
				mCanArmLevel8Row.setVisibility(View.GONE);
			}
		}
		else {
			// (id == 4)
			// Store all the pins
			mPins.clear();
			// Empty stored values, and values that decrypt to empty, are skipped, so mPins holds
			// only non-empty PINs.
			if (data != null && data.moveToFirst()) {
				do {
					String pinEncrypted = data.getString(data.getColumnIndex("pin"));
					if (!TextUtils.isEmpty(pinEncrypted)) {
						String pin = EncryptionManager.decrypt(pinEncrypted);
						if (!TextUtils.isEmpty(pin)) {
							mPins.add(pin);
						}
					}
				}
				while (data.moveToNext());
			}
		}
    }
    
	/**
	 * {@inheritDoc}
	 */
    @Override
	public void onLoaderReset(Loader<Cursor> loader) {
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
    
	/**
	 * {@inheritDoc}
	 */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the three IDs given through the setters are saved; everything else is rebuilt by
		// the loaders after recreation.
		outState.putString("deviceId", mDeviceId);
		outState.putString("userId", mUserId);
		outState.putString("parentId", mParentId);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * {@inheritDoc}
	 */
    @Override
	public void onStart() {
		super.onStart();
		// Initialize the loaders in order
        LoaderManager.getInstance(this).initLoader(3, null, this);
		// Loader 1 is not started here because loader 0 restarts it once the fob list is filled.
		LoaderManager.getInstance(this).initLoader(0, null, this);
		LoaderManager.getInstance(this).initLoader(2, null, this);
		LoaderManager.getInstance(this).initLoader(4, null, this);
	}
	
	/**
	 * {@inheritDoc}
	 */
    @Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		// Restores the IDs from onSaveInstanceState, replacing setter values only for the keys
		// that are present.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("deviceId")) {
				mDeviceId = savedInstanceState.getString("deviceId");
			}
			if (savedInstanceState.containsKey("userId")) {
				mUserId = savedInstanceState.getString("userId");
			}
			if (savedInstanceState.containsKey("parentId")) {
				mParentId = savedInstanceState.getString("parentId");
			}
		}
		
		mPinBoxWrapper = view.findViewById(R.id.pin_box_wrapper);
		mPinBox = mPinBoxWrapper.findViewById(R.id.user_pin);
		mKeyfobPicker = view.findViewById(R.id.user_fob);
		mKeyfobAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mPickerList);
		mKeyfobAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mKeyfobPicker.setAdapter(mKeyfobAdapter);
		mIsMaster = view.findViewById(R.id.master_user);
		mCanBypass = view.findViewById(R.id.can_bypass);
		mCanArmLevel1Row = view.findViewById(R.id.can_arm_level_1_row);
		mCanArmLevel2Row = view.findViewById(R.id.can_arm_level_2_row);
		mCanArmLevel3Row = view.findViewById(R.id.can_arm_level_3_row);
		mCanArmLevel4Row = view.findViewById(R.id.can_arm_level_4_row);
		mCanArmLevel5Row = view.findViewById(R.id.can_arm_level_5_row);
		mCanArmLevel6Row = view.findViewById(R.id.can_arm_level_6_row);
		mCanArmLevel7Row = view.findViewById(R.id.can_arm_level_7_row);
		mCanArmLevel8Row = view.findViewById(R.id.can_arm_level_8_row);
		mCanArmLevel1Label = view.findViewById(R.id.can_arm_level_1_label);
		mCanArmLevel2Label = view.findViewById(R.id.can_arm_level_2_label);
		mCanArmLevel3Label = view.findViewById(R.id.can_arm_level_3_label);
		mCanArmLevel4Label = view.findViewById(R.id.can_arm_level_4_label);
		mCanArmLevel5Label = view.findViewById(R.id.can_arm_level_5_label);
		mCanArmLevel6Label = view.findViewById(R.id.can_arm_level_6_label);
		mCanArmLevel7Label = view.findViewById(R.id.can_arm_level_7_label);
		mCanArmLevel8Label = view.findViewById(R.id.can_arm_level_8_label);
		mCanArmLevel1 = view.findViewById(R.id.can_arm_level_1);
		mCanArmLevel2 = view.findViewById(R.id.can_arm_level_2);
		mCanArmLevel3 = view.findViewById(R.id.can_arm_level_3);
		mCanArmLevel4 = view.findViewById(R.id.can_arm_level_4);
		mCanArmLevel5 = view.findViewById(R.id.can_arm_level_5);
		mCanArmLevel6 = view.findViewById(R.id.can_arm_level_6);
		mCanArmLevel7 = view.findViewById(R.id.can_arm_level_7);
		mCanArmLevel8 = view.findViewById(R.id.can_arm_level_8);

		// The device type is looked up once per view and reused by the PIN checks in
		// onLoadFinished, so mDeviceId must already be set here.
		mDeviceType = DeviceType.determineDeviceType(getActivity(), mDeviceId);
		if (mDeviceType != DeviceType.CONNECT_PLUS) {
			// Hide keyfob feature for non Connect+ panels
			view.findViewById(R.id.keyfob_row).setVisibility(View.GONE);
		}
		
		Button cancel = view.findViewById(R.id.options_cancel);
		cancel.setOnClickListener(this);
		mSave = view.findViewById(R.id.options_save);
		mSave.setOnClickListener(this);
		mValidate = view.findViewById(R.id.validate_pin);
		mValidate.setOnClickListener(this);
		
		// Used by onClick to hide the keyboard.
		mImm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

	/**
     * Sets the device to operate on.
     *
     * @param deviceId represents the device on which to operate.
     */
    public void setDeviceId(String deviceId) {
    	mDeviceId = deviceId;
    }

    /**
     * Sets the parent user.
     *
     * @param parentId represents the root User ID to use as context.
     */
    public void setParentId(String parentId) {
    	mParentId = parentId;
    }

	/**
	 * Sets the user to edit.
	 *
	 * @param userId represents the API User ID to edit.
	 */
	public void setUserId(String userId) {
		mUserId = userId;
	}

	/**
	 * Sets a switch's text to the yes or no string to mirror its state; it is called directly
	 * wherever a state is set while listeners are detached.
	 */
	private void syncState(CompoundButton b, boolean isChecked) {
		if (isChecked) {
			b.setText(R.string.yes);
		}
		else {
			b.setText(R.string.no);
		}
	}

	/**
	 * Asks the service whether mPin is available on the device and shows an indefinite snackbar
	 * meanwhile. On the shared executor it runs after any task already queued.
	 */
	private final class ValidatePinTask extends AsyncTask<Void, Void, Boolean> {

		private Snackbar mSnackbar;

		public ValidatePinTask() {
			super(mTaskExecutor);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// mPin is read when the task runs on the executor, not when it was queued.
			return AlulaRequest.isPinValid(mDeviceId, mPin);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onCancelled(Boolean result) {
			if (mSnackbar != null) {
				mSnackbar.dismiss();
				mSnackbar = null;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			onCancelled(result);
			// Save is enabled only by a valid result; a refused PIN gets the not-available error
			// on the box.
			mSave.setEnabled(result);
			if (result) {
				StyledSnackbar.make(mPinBox, R.string.toast_pin_valid, Snackbar.LENGTH_SHORT).show();
			}
			else {
				String errorMessage = getString(R.string.error_pin_not_available);
				mPinBoxWrapper.setError(errorMessage);
				mPinBoxWrapper.requestFocus();
			}
		}

		@Override
		protected void onPreExecute() {
			mSnackbar = StyledSnackbar.make(mSave, getString(R.string.dialog_validating_pin_title), Snackbar.LENGTH_INDEFINITE);
			mSnackbar.show();
		}

	}

}
