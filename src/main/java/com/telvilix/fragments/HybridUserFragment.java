/*
 * Extends the new-user form with a device-linked choice between a remote user and a keypad-only
 * user, plus a PIN that must be checked before the user can be added. setDeviceId must be called
 * before the view is created, because onViewCreated reads the device id to decide which rows to
 * show, to load the device's maximum code length, and to collect the PINs and user numbers already
 * stored for it. Editing the PIN clears any earlier check. The Validate button then checks the PIN
 * locally in demo mode or through a background request, and maybeEnableAdd decides whether Add is
 * enabled. addUser either writes local rows in demo mode or starts AddUserTask; the overridden
 * makeApiCall may also grant device access and set a Helix PIN.
 */
package com.telvilix.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.UsersTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.PasswordGenerator;
import com.telvilix.widgets.StyledSnackbar;

import java.util.HashSet;
import java.util.UUID;

public class HybridUserFragment extends NewUserFragment
		implements RadioGroup.OnCheckedChangeListener
{
	/**
	 * Holds the decrypted PINs of the device's existing users, filled in onViewCreated and read
	 * only by the demo-mode PIN check.
	 */
	private final HashSet<String> mPins = new HashSet<>();
	private TextView mDescription;
	private TextInputLayout mPinBoxWrapper;
	private View mPasswordRow;
	private View mUsernameRow;
	private String mDeviceId;
	private DeviceType mDeviceType;
	/**
	 * True only after a PIN check succeeds; reset on every edit of the PIN box.
	 */
	private boolean mIsPinValid;
	private boolean mKeypadOnly;
	/**
	 * Replaced in onViewCreated by the device's max_code_length when that value is greater than
	 * zero.
	 */
	private int mMaxCodeLength = 4; // Default
	private String mPin;
	/**
	 * One more than the highest user number stored for the device, or 0 when it has none.
	 */
	private int mNextUserNumber;

	@Override
	void addUser()
	{
		// The checks run left to right and stop at the first failure, so the PIN is checked before
		// the account fields.
		if (validatePin() && validateUsername() && validateEmail() && validatePassword() && validateFirstName() &&
		    validateLastName()) {
			if (App.sDemoMode) {
				// Insert the new sub-user locally
				final ContentValues values = new ContentValues();
				values.put("api_id", mAssignedId);
				values.put("user", mUsername);
				values.put("email", mEmail);
				values.put("first_name", mFirstName);
				values.put("last_name", mLastName);
				values.put("user_type", mUType);
				values.put("user_type_alt", "subUser");
				values.put("parent_id", "90befa28-ebb2-43d2-ac1e-a0b328efd857");
				// The user row is always written. With a device id, the user is also linked to the
				// device, and for a Helix-family device a device user row is added as well.
				mResolver.insert(UsersTable.CONTENT_URI, values);
				// Assign new sub-user to device
				if (!TextUtils.isEmpty(mDeviceId)) {
					values.clear();
					values.put("_id", UUID.randomUUID().toString());
					values.put("device_id_fkey", mDeviceId);
					values.put("user_id_fkey", mAssignedId);
					mResolver.insert(DeviceUsersTable.CONTENT_URI, values);
					// If it is a Helix, add to users table
					if (DeviceType.isHelixFamily(mDeviceType)) {
						values.clear();
						values.put("_id", UUID.randomUUID().toString());
						values.put("device_id_fkey", mDeviceId);
						values.put("api_user_id", mAssignedId);
						values.put("first_name", mFirstName);
						values.put("last_name", mLastName);
						values.put("username", mUsername);
						values.put("user_number", mNextUserNumber);
						values.put("fob_id_fkey", -1);
						values.put("can_arm_level_1", true);
						values.put("can_arm_level_2", true);
						values.put("can_arm_level_3", true);
						values.put("can_arm_level_4", true);
						values.put("can_arm_level_5", true);
						// The PIN is stored encrypted, and only when it passed the check; an
						// unchecked optional PIN is dropped.
						if (mIsPinValid) {
							values.put("pin", EncryptionManager.encrypt(mPin));
						}
						mResolver.insert(HelixUsersTable.CONTENT_URI, values);
					}
				}
				getActivity().finish();
			}
			else if (App.isConnected(getActivity())) {
				new AddUserTask().execute(true);
				// Disabling Add stops a second tap from starting another task while this one runs.
				mAddUser.setEnabled(false);
			}
			else {
				StyledSnackbar.make(mFirstNameWrapper, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
			}
		}
	}

	private boolean isPinRequired()
	{
		// A missing device id means no PIN is needed, and keypad-only users always need one. Simon
		// or BAT Connect devices need one unless their sub-panel is a key switch; any other device
		// makes the PIN optional.
		if (TextUtils.isEmpty(mDeviceId)) {
			return false;
		}
		if (mKeypadOnly) {
			return true;
		}
		if (mDeviceType == DeviceType.SIMON_CONNECT || mDeviceType == DeviceType.BAT_CONNECT) {
			return !SubPanelType.isKeySwitch(SubPanelType.determineSubPanelType(getActivity(), mDeviceId));
		}
		return false;
	}

	@Override
	boolean makeApiCall()
	{
		// A keypad-only user gets no account: one request creates the PIN user and its response is
		// handled directly, skipping the base call.
		if (mKeypadOnly) {
			final String request = AlulaRequest.createPinOnlyUser(mFirstName, mLastName, mDeviceId, mPin);
			return AlulaResponse.handlePinOnlyUser(mResolver, mDeviceId, request);
		}
		if (super.makeApiCall() && !TextUtils.isEmpty(mDeviceId)) {
			// Make device user relation
			final String response = AlulaRequest.grantUserAccess(mDeviceId, mAssignedId);
			// Add user / device relation to local db
			final ContentValues values = new ContentValues();
			values.put("_id", response);
			values.put("device_id_fkey", mDeviceId);
			values.put("user_id_fkey", mAssignedId);
			mResolver.insert(DeviceUsersTable.CONTENT_URI, values);
			SystemClock.sleep(250);
			// If it is a Helix, add to users table
			if (DeviceType.isHelixFamily(mDeviceType)) {
				// Fetch the new helix user
				final String helixResponse = AlulaRequest.getHelixUser(mDeviceId, mAssignedId);
				// The fetched Helix user is written to the local table, then read back below to
				// get its local id for the PIN change.
				AlulaResponse.handleHelixUsers(mResolver, mDeviceId, helixResponse, false);
				// Get helix user id
				String helixUserId = null;
				final Cursor cursor = mResolver.query(HelixUsersTable.CONTENT_URI, new String[] { "_id" },
						"device_id_fkey = ? AND api_user_id = ?",
						new String[] { mDeviceId, mAssignedId }, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						helixUserId = cursor.getString(cursor.getColumnIndex("_id"));
					}
					cursor.close();
				}
				// Add PIN, as required
				if (mIsPinValid) {
					// A checked PIN with no matching Helix row reports failure. Without a checked
					// PIN, the call succeeds once access is granted.
					if (TextUtils.isEmpty(helixUserId)) {
						return false;
					}
					// Tell hub to update user pin
					else {
						return AlulaRequest.changeHelixUserPIN(helixUserId, mPin);
					}
				}
			}
			return true;
		}
		return false;
	}

	@Override
	void maybeEnableAdd()
	{
		// The cases are tried in order. Keypad-only needs both names and a checked PIN, and no
		// device falls back to the base rule, as does a required, checked PIN. A required or typed
		// PIN that is not checked keeps Add off; anything else, such as an optional empty PIN,
		// uses the base rule.
		if (mKeypadOnly) {
			mAddUser.setEnabled(!TextUtils.isEmpty(mFirstName) && !TextUtils.isEmpty(mLastName) &&
			                    !TextUtils.isEmpty(mPin) && mIsPinValid);
		}
		else if (TextUtils.isEmpty(mDeviceId)) {
			super.maybeEnableAdd();
		}
		else if (isPinRequired() && mIsPinValid) {
			super.maybeEnableAdd();
		}
		else if ((isPinRequired() || !TextUtils.isEmpty(mPin)) && !mIsPinValid) {
			mAddUser.setEnabled(false);
		}
		else {
			super.maybeEnableAdd();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		if (checkedId == R.id.remote_user) {
			mKeypadOnly = false;
			mUType = 64;
			// Update description
			mDescription.setText(R.string.remote_user_description);
			// Reset text for others
			mUsernameBox.setText(null);
			// These clears remove the generated values that a previous keypad-only selection put
			// into the boxes.
			mPasswordBox.setText(null);
			mEmailBox.setText(null);
			// Show rows
			mUsernameRow.setVisibility(View.VISIBLE);
			mPasswordRow.setVisibility(View.VISIBLE);
			mEmailWrapper.setVisibility(View.VISIBLE);
			// Update pin description
			if (isPinRequired()) {
				mPinBoxWrapper.setHint(R.string.pin_required);
			}
			else {
				mPinBoxWrapper.setHint(R.string.pin_optional);
			}
		}
		else {
			mKeypadOnly = true;
			mUType = 320;
			// Update description
			mDescription.setText(R.string.keypad_only_description);
			// Hide unneeded fields
			mUsernameRow.setVisibility(View.GONE);
			mPasswordRow.setVisibility(View.GONE);
			mEmailWrapper.setVisibility(View.GONE);
			// Force a string for remaining fields
			mEmailBox.setText(getMyEmail());
			mPasswordBox.setText(PasswordGenerator.generate());
			mUsernameBox.setText(generateRandomUsername());
			mIsUserNameValid = true;
			// Update pin description
			mPinBoxWrapper.setHint(R.string.pin_required);
			// Maybe enable add button
			maybeEnableAdd();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.validate_pin) {
			// An empty PIN skips the length check. Example with a maximum of 6: a 3-digit PIN
			// shows the error formatted with 6. With the default maximum of 4, a fixed message is
			// used instead.
			if (!TextUtils.isEmpty(mPin) && (mPin.length() < 4 || mPin.length() > mMaxCodeLength)) {
				final int resId = mMaxCodeLength == 4 ? R.string.error_pin_length_4 : R.string.error_pin_length;
				final String message = mMaxCodeLength == 4 ? getString(resId) : getString(resId, mMaxCodeLength);
				mPinBoxWrapper.setError(message);
				mPinBoxWrapper.requestFocus();
				return;
			}
			if (App.sDemoMode) {
				mIsPinValid = true;
				for (String pin : mPins) {
					// A PIN is refused when it starts with any existing PIN, so with 1234 stored,
					// both 1234 and 12345 are rejected.
					if (mPin.startsWith(pin)) {
						mIsPinValid = false;
						break;
					}
				}

				if (mIsPinValid) {
					StyledSnackbar.make(mFirstNameWrapper, R.string.toast_pin_valid, Snackbar.LENGTH_LONG).show();
				}
				else {
					final String message = getString(R.string.error_pin_not_available);
					mPinBoxWrapper.setError(message);
					mPinBoxWrapper.requestFocus();
				}
				maybeEnableAdd();
				return;
			}
			// Validate the pin
			if (App.isConnected(getActivity())) {
				new ValidatePinTask().execute(true);
			}
			else {
				StyledSnackbar.make(mFirstNameWrapper, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
			}
		}
		else {
			super.onClick(v);
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_hybrid_user, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mDescription = view.findViewById(R.id.description);
		final RadioGroup radioGroup = view.findViewById(R.id.radios);
		radioGroup.setOnCheckedChangeListener(this);
		mUsernameRow = view.findViewById(R.id.username_row);
		mPasswordRow = view.findViewById(R.id.password_row);
		final View pinRow = view.findViewById(R.id.pin_row);
		mPinBoxWrapper = view.findViewById(R.id.pin_box_wrapper);
		final Button validateButton = view.findViewById(R.id.validate_pin);
		validateButton.setEnabled(false);
		validateButton.setOnClickListener(this);
		final TextInputEditText pinBox = view.findViewById(R.id.user_pin);
		pinBox.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable editable)
			{
				// Any edit drops the earlier check and turns Add off until the new PIN is
				// validated.
				mPin = editable.toString().trim();
				validateButton.setEnabled(!TextUtils.isEmpty(mPin));
				mPinBoxWrapper.setError(null);
				mIsPinValid = false;
				mAddUser.setEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// We are intentionally ignoring this event
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// We are intentionally ignoring this event
			}
		});
		mEmailWrapper = view.findViewById(R.id.email_wrapper);
		if (TextUtils.isEmpty(mDeviceId)) {
			pinRow.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
			mDescription.setVisibility(View.GONE);
		}
		else {
			// Only Helix-family devices show the PIN row and the user type choice. A Simon or BAT
			// Connect with a key-switch sub-panel hides the PIN row but keeps the choice.
			mDeviceType = DeviceType.determineDeviceType(getActivity(), mDeviceId);
			if (DeviceType.isHelixFamily(mDeviceType)) {
				if (mDeviceType == DeviceType.SIMON_CONNECT || mDeviceType == DeviceType.BAT_CONNECT) {
					final SubPanelType subPanelType = SubPanelType.determineSubPanelType(getActivity(), mDeviceId);
					if (SubPanelType.isKeySwitch(subPanelType)) {
						pinRow.setVisibility(View.GONE);
					}
					else {
						pinRow.setVisibility(View.VISIBLE);
						mPinBoxWrapper.setHint(R.string.pin_required);
					}
				}
				else {
					pinRow.setVisibility(View.VISIBLE);
					mPinBoxWrapper.setHint(R.string.pin_optional);
				}
				// Get the max pin length
				Cursor cursor = mResolver.query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
						new String[] { "max_code_length" }, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex("max_code_length")) > 0) {
						mMaxCodeLength = cursor.getInt(cursor.getColumnIndex("max_code_length"));
					}
					cursor.close();
				}
				// This filter cuts off typed or pasted input past the maximum code length.
				pinBox.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mMaxCodeLength) });
				// Get all valid pins
				cursor = mResolver.query(HelixUsersTable.CONTENT_URI,
						new String[] { "user_number", "pin" },
						"device_id_fkey = ?", new String[] { mDeviceId }, null);
				mPins.clear();
				mNextUserNumber = 0;
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int userNumber;
						String decryptedPin;
						do {
							// Get the maximum user number -- with +1
							userNumber = cursor.getInt(cursor.getColumnIndex("user_number"));
							// Example: stored user numbers 0, 2 and 5 give 6; no rows leave 0.
							mNextUserNumber = Math.max(mNextUserNumber, userNumber+1);
							// And decrypt the pin
							decryptedPin = EncryptionManager.decrypt(cursor.getString(cursor.getColumnIndex("pin")));
							// Rows whose PIN decrypts to empty are skipped, so they never block a
							// new PIN.
							if (!TextUtils.isEmpty(decryptedPin)) {
								mPins.add(decryptedPin);
							}
						}
						while (cursor.moveToNext());
					}
					cursor.close();
				}
			}
			else {
				pinRow.setVisibility(View.GONE);
				radioGroup.setVisibility(View.GONE);
				mDescription.setVisibility(View.GONE);
			}
		}
	}

	public void setDeviceId(String deviceId)
	{
		// Must be set before onViewCreated; changing it later does not rebuild the rows or reload
		// the PINs.
		mDeviceId = deviceId;
	}

	private boolean validatePin()
	{
		if (mIsPinValid) {
			return true;
		}
		if (isPinRequired()) {
			// A required but unchecked PIN goes to validateNonNull against the PIN box; an
			// optional one passes.
			return validateNonNull(mPinBoxWrapper, mPin);
		}
		return true;
	}

	private final class ValidatePinTask extends AsyncTask<Void, Void, Boolean>
	{
		private Snackbar mSnackbar;

		public ValidatePinTask()
		{
			super(HybridUserFragment.this.mTaskExecutor);
		}

		@Override
		protected Boolean doInBackground(@Nullable Void... params)
		{
			return AlulaRequest.isPinValid(mDeviceId, mPin);
		}

		@Override
		protected void onCancelled(Boolean aBoolean)
		{
			if (mSnackbar != null) {
				mSnackbar.dismiss();
				mSnackbar = null;
			}
			mIsPinValid = aBoolean;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean)
		{
			// Reuses onCancelled to dismiss the progress snackbar and store the result before
			// showing the outcome.
			onCancelled(aBoolean);
			if (aBoolean) {
				StyledSnackbar.make(mPinBoxWrapper, R.string.toast_pin_valid, Snackbar.LENGTH_SHORT).show();
			}
			else {
				final String message = getString(R.string.error_pin_not_available);
				mPinBoxWrapper.setError(message);
				mPinBoxWrapper.requestFocus();
			}
			maybeEnableAdd();
		}

		@Override
		protected void onPreExecute()
		{
			// An indefinite snackbar stays up while the request runs and is dismissed when the
			// task finishes or is cancelled.
			mSnackbar = StyledSnackbar.make(mFirstNameWrapper, getString(R.string.dialog_validating_pin_title), Snackbar.LENGTH_INDEFINITE);
			mSnackbar.show();
		}

	}

}
