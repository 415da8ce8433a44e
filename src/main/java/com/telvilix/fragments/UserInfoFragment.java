package com.telvilix.fragments;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.Zxcvbn;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.UsersTable;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.PasswordGenerator;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the profile, phones and address of one user. The user's row comes from the local users
 * table, and any edit stops further reloads until Cancel or Save. Save writes the row locally and,
 * outside demo mode, sends it to the server. For the account that Persistence holds, this fragment
 * also handles the password change.
 */
public class UserInfoFragment extends Fragment
        implements
        LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener,
        TextWatcher {

    /**
     * Owned by this fragment. It runs the password change and the remote profile updates, and is
     * shut down in onDestroy.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();
    String mUserId;
    private Button mButton;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mEmail;
    private EditText mCellPhone;
    private EditText mPrimePhone;
    private EditText mSecondPhone;
    private EditText mStreetNumber;
    private EditText mAddress1;
    private EditText mAddress2;
    private EditText mCity;
    private EditText mState;
    private EditText mZip;
    private Button mSave;
    private AlertDialog mAlert;
    /**
     * Written by the rating watcher and read by both watchers. It holds the latest score for the
     * new password.
     */
    private int mScore;
    private LinearLayout mGroup;
    private InputMethodManager mIMM;

    /**
     * Sends the password change off the main thread. An indefinite snackbar is shown while the
     * request runs. It is replaced by a success snackbar, or by the retry dialog on failure.
     */
    private void changePassword(final String newPw) {
        new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

            private Snackbar mSnackbar;

            @Override
            protected Boolean doInBackground(final Void... params) {
                final boolean success = AlulaRequest.changePassword(mUserId, newPw);
                if (success) {
                    // Keep the stored "username||password" biometric token in sync with the new password
                    final String token =
                            EncryptionManager
                                    .encrypt(Persistence.getUsername(getActivity()) + "||" + newPw);
                    Persistence.saveBiometricToken(getActivity(), token);
                }
                return success;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                if (mSnackbar != null) {
                    mSnackbar.dismiss();
                }
                if (result) {
                    StyledSnackbar.make(mSave, R.string.change_password_success, Snackbar.LENGTH_LONG).show();
                } else {
                    // A failed change offers a retry with the same new password.
                    showChangePasswordFailed(newPw);
                }
            }

            @Override
            protected void onPreExecute() {
                mSnackbar = StyledSnackbar.make(mSave, R.string.changing_password, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.show();
            }
        }.execute(true);
    }

    /**
     * Attaches or detaches this fragment as the watcher for all twelve fields. Any change through
     * an attached watcher marks the form dirty.
     */
    private void enableTextWatchers(final boolean enabled) {
        if (enabled) {
            mFirstName.addTextChangedListener(this);
            mLastName.addTextChangedListener(this);
            mEmail.addTextChangedListener(this);
            mCellPhone.addTextChangedListener(this);
            mPrimePhone.addTextChangedListener(this);
            mSecondPhone.addTextChangedListener(this);
            mStreetNumber.addTextChangedListener(this);
            mAddress1.addTextChangedListener(this);
            mAddress2.addTextChangedListener(this);
            mCity.addTextChangedListener(this);
            mState.addTextChangedListener(this);
            mZip.addTextChangedListener(this);
        } else {
            mFirstName.removeTextChangedListener(this);
            mLastName.removeTextChangedListener(this);
            mEmail.removeTextChangedListener(this);
            mCellPhone.removeTextChangedListener(this);
            mPrimePhone.removeTextChangedListener(this);
            mSecondPhone.removeTextChangedListener(this);
            mStreetNumber.removeTextChangedListener(this);
            mAddress1.removeTextChangedListener(this);
            mAddress2.removeTextChangedListener(this);
            mCity.removeTextChangedListener(this);
            mState.removeTextChangedListener(this);
            mZip.removeTextChangedListener(this);
        }
    }

    /**
     * Invoked when a view is clicked.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.contact_cancel:
                // Cancel throws away the edits by reloading the stored row.
                LoaderManager.getInstance(this).restartLoader(0, null, this);
                mIMM.hideSoftInputFromWindow(mSave.getWindowToken(), 0);
                break;
            case R.id.change_password:

                // Biometrics are tried only on API 23 or later, when some strong, weak or
                // device-credential authenticator is usable, and when a token is stored. Otherwise
                // the dialog asks for the current password.
                final boolean fingerprintAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && BiometricManager.from(getActivity()).canAuthenticate(Authenticators.BIOMETRIC_STRONG|Authenticators.BIOMETRIC_WEAK|Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS;
                final String token = Persistence.getBiometricToken(getActivity());

                if (fingerprintAvailable &&
                        !TextUtils.isEmpty(token)) {
                    useBiometrics();
                } else {
                    showChangePassword(false);
                }

                break;

            case R.id.contact_save:
                try {
                    final JSONObject userInfo = new JSONObject();
                    final JSONObject phones = new JSONObject();
                    final JSONObject address = new JSONObject();
                    final ContentValues values = new ContentValues();

                    mIMM.hideSoftInputFromWindow(mSave.getWindowToken(), 0);
                    String value = mFirstName.getText().toString();
                    // Whitespace-only input counts as empty. Required fields stop the save, and
                    // optional fields are stored as null.
                    if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim())) {
                        value = getString(R.string.error_field_required);
                        mFirstName.setError(value);
                        mFirstName.requestFocus();
                        // This returns rather than breaks, so the restartLoader at the end of
                        // onClick is skipped. The user's edits stay on screen and the loader stays
                        // destroyed until the field is fixed.
                        return;
                    } else {
                        value = value.trim();
                        values.put("first_name", value);
                        userInfo.put("nameFirst", value);
                    }

                    value = mLastName.getText().toString();
                    if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim())) {
                        value = getString(R.string.error_field_required);
                        mLastName.setError(value);
                        mLastName.requestFocus();
                        return;
                    } else {
                        value = value.trim();
                        values.put("last_name", value);
                        userInfo.put("nameLast", value);
                    }

                    value = mEmail.getText().toString();
                    if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim())) {
                        value = getString(R.string.error_field_required);
                        mEmail.setError(value);
                        mEmail.requestFocus();
                        return;
                    } else if (!value.contains("@") || !value.contains(".")) {
                        value = getString(R.string.error_field_invalid);
                        mEmail.setError(value);
                        return;
                    } else {
                        value = value.trim();
                        values.put("email", value);
                        userInfo.put("email", value);
                    }

                    value = mCellPhone.getText().toString();
                    if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim())) {
                        values.putNull("cell_phone");
                        // JSONObject.NULL keeps the key with an explicit null, so the server
                        // receives a cleared value. Putting a Java null would remove the key from
                        // the object instead.
                        phones.put("cellText", JSONObject.NULL);
                    } else {
                        value = value.trim();
                        values.put("cell_phone", value);
                        phones.put("cellText", value);
                    }

                    value = mPrimePhone.getText().toString();
                    if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim())) {
                        values.putNull("prime_phone");
                        phones.put("phonePriContact", JSONObject.NULL);
                    } else {
                        value = value.trim();
                        values.put("prime_phone", value.trim());
                        phones.put("phonePriContact", value);
                    }

                    value = mSecondPhone.getText().toString();
                    if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim())) {
                        values.putNull("second_phone");
                        phones.put("phoneSecContact", JSONObject.NULL);
                    } else {
                        value = value.trim();
                        values.put("second_phone", value.trim());
                        phones.put("phoneSecContact", value);
                    }

                    value = mStreetNumber.getText().toString();
                    if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim())) {
                        values.putNull("street_number");
                        address.put("stNumber", JSONObject.NULL);
                    } else {
                        value = value.trim();
                        values.put("street_number", value);
                        address.put("stNumber", value);
                    }

                    value = mAddress1.getText().toString();
                    if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim())) {
                        values.putNull("addr_line_1");
                        address.put("address1", JSONObject.NULL);
                    } else {
                        value = value.trim();
                        values.put("addr_line_1", value);
                        address.put("address1", value);
                    }

                    value = mAddress2.getText().toString();
                    if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim())) {
                        values.putNull("addr_line_2");
                        address.put("address2", JSONObject.NULL);
                    } else {
                        value = value.trim();
                        values.put("addr_line_2", value);
                        address.put("address2", value);
                    }

                    value = mCity.getText().toString();
                    if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim())) {
                        values.putNull("city");
                        address.put("city", JSONObject.NULL);
                    } else {
                        value = value.trim();
                        values.put("city", value);
                        address.put("city", value);
                    }

                    value = mState.getText().toString();
                    if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim())) {
                        values.putNull("state");
                        address.put("state", JSONObject.NULL);
                    } else {
                        value = value.trim();
                        values.put("state", value);
                        address.put("state", value);
                    }

                    value = mZip.getText().toString();
                    if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim())) {
                        values.putNull("zip_code");
                        address.put("zipCode", JSONObject.NULL);
                    } else {
                        value = value.trim();
                        values.put("zip_code", value);
                        address.put("zipCode", value);
                    }

                    // The local row is updated before any network call and does not depend on the
                    // server results, which are not checked.
                    ContentResolver resolver = getActivity().getContentResolver();
                    resolver.update(
                            UsersTable.CONTENT_URI,
                            values,
                            "api_id = ?",
                            new String[]{mUserId});

                    // Demo mode keeps the edit local and sends nothing to the server.
                    if (!App.sDemoMode) {
                        // The three updates run in sequence on one background thread: info, then
                        // phones, then address. Each is followed by a 250 ms pause, so the last
                        // starts at least 500 ms after the first.
                        mTaskExecutor.execute(() -> {
                                    AlulaRequest
                                            .updateUserInfo(
                                                    mUserId,
                                                    userInfo);
                                    SystemClock.sleep(250);
                                    AlulaRequest
                                            .updateUserPhones(
                                                    mUserId,
                                                    phones);
                                    SystemClock.sleep(250);
                                    AlulaRequest
                                            .updateUserAddress(
                                                    mUserId,
                                                    address);
                                }
                        );
                    }
                } catch (final JSONException pE) {
                    pE.printStackTrace();
                }
                break;

        }

        // Reloads the row after a Cancel or Save click. The reload runs onLoadFinished, which refills the
        // fields, re-attaches the watchers and disables Save again.
        if (view.getId() != R.id.change_password) {
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    /**
     * Called to do initial creation of a fragment.  This is called after
     * {@link #onAttach(Activity)} and before
     * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * <p>
     * <p>Note that this can be called while the fragment's activity is
     * still in the process of being created.  As such, you can not rely
     * on things like the activity's content view hierarchy being initialized
     * at this point.  If you want to do work once the activity itself is
     * created, see {@link #onActivityCreated(Bundle)}.
     *
     * <p>Any restored child fragments will be created before the base
     * <code>Fragment.onCreate</code> method returns.</p>
     *
     * @param pSavedInstanceState If the fragment is being re-created from
     *                            a previous saved state, this is the state.
     */
    @Override
    public void onCreate(@Nullable final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        // The instance is retained across configuration changes, so mUserId and the executor
        // survive recreation of the activity.
        setRetainInstance(true);
    }

    /**
     * Instantiate and return a new Loader for the given ID.
     *
     * @param pId   The ID whose loader is to be created.
     * @param pArgs Any arguments supplied by the caller.
     * @return Return a new Loader instance that is ready to start loading.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(final int pId, @Nullable final Bundle pArgs) {
        // Loads the single users row whose api_id equals mUserId. Loader id 0 is the only one this
        // fragment uses.
        return new CursorLoader(getActivity(), UsersTable.CONTENT_URI, null, "api_id = ?", new String[]{mUserId}, null);
    }

    /**
     * Called to have the fragment instantiate its user interface view. This will be called between {@link
     * #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
     *
     * <p> This is optional, and non-graphical fragments can return null. This will be called between {@link
     * #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
     *
     * <p>A default View can be returned by calling {@link Fragment(int)} in
     * your constructor. For example, {@code Fragment(R.layout.fragment_my_fragment)} will correctly inflate
     * {@code R.layout.fragment_my_fragment}.</p>
     *
     * @param pInflater           The LayoutInflater object that can be used to inflate any views in the
     *                            fragment.,
     * @param pContainer          If non-null, this is the parent view that the fragment's UI should be attached
     *                            to.  The fragment should not add the view itself, but this can be used to
     *                            generate the LayoutParams of the view.
     * @param pSavedInstanceState If non-null, this fragment is being re-constructed from a previous saved state
     *                            as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater pInflater, @Nullable final ViewGroup pContainer, @Nullable final Bundle pSavedInstanceState) {
        return pInflater.inflate(R.layout.fragment_user_info, pContainer, false);
    }

    /**
     * Called when the fragment is no longer in use.  This is called
     * after {@link #onStop()} and before {@link #onDetach()}.
     */
    @Override
    public void onDestroy() {
        // Shutting down stops the executor from accepting new work. Tasks already submitted still
        // run to completion.
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Called when a previously created loader has finished its load.  Note
     * that normally an application is <em>not</em> allowed to commit fragment
     * transactions while in this call, since it can happen after an
     * activity's state is saved.  See {@link FragmentManager#beginTransaction()
     * FragmentManager.openTransaction()} for further discussion on this.
     *
     * <p>This function is guaranteed to be called prior to the release of
     * the last data that was supplied for this Loader.  At this point
     * you should remove all use of the old data (since it will be released
     * soon), but should not do your own release of the data since its Loader
     * owns it and will take care of that.  The Loader will take care of
     * management of its data so you don't have to.  In particular:
     *
     * <ul>
     * <li> <p>The Loader will monitor for changes to the data, and report
     * them to you through new calls here.  You should not monitor the
     * data yourself.  For example, if the data is a {@link Cursor}
     * and you place it in a {@link CursorAdapter}, use
     * the {@link CursorAdapter#CursorAdapter(Context,
     * Cursor, int)} constructor <em>without</em> passing
     * in either {@link CursorAdapter#FLAG_AUTO_REQUERY}
     * or {@link CursorAdapter#FLAG_REGISTER_CONTENT_OBSERVER}
     * (that is, use 0 for the flags argument).  This prevents the CursorAdapter
     * from doing its own observing of the Cursor, which is not needed since
     * when a change happens you will get a new Cursor throw another call
     * here.
     * <li> The Loader will release the data once it knows the application
     * is no longer using it.  For example, if the data is
     * a {@link Cursor} from a {@link CursorLoader},
     * you should not call close() on it yourself.  If the Cursor is being placed in a
     * {@link CursorAdapter}, you should use the
     * {@link CursorAdapter#swapCursor(Cursor)}
     * method so that the old Cursor is not closed.
     * </ul>
     *
     * @param pLoader The Loader that has finished.
     * @param pData   The data generated by the Loader.
     */
    @Override
    public void onLoadFinished(@NonNull final Loader<Cursor> pLoader, @Nullable final Cursor pData) {
        // The watchers are detached while the row is copied into the fields. Otherwise each
        // setText would fire onTextChanged, destroy the loader and enable Save as if the user had
        // typed.
        enableTextWatchers(false);
        if (pData != null && pData.moveToFirst()) {
            // mUserId is refreshed from the loaded row, so later saves target the row just shown.
            mUserId = pData.getString(pData.getColumnIndex("api_id"));
            mFirstName.setText(pData.getString(pData.getColumnIndex("first_name")));
            mLastName.setText(pData.getString(pData.getColumnIndex("last_name")));
            mEmail.setText(pData.getString(pData.getColumnIndex("email")));
            mCellPhone.setText(pData.getString(pData.getColumnIndex("cell_phone")));
            mPrimePhone.setText(pData.getString(pData.getColumnIndex("prime_phone")));
            mSecondPhone.setText(pData.getString(pData.getColumnIndex("second_phone")));
            mStreetNumber.setText(pData.getString(pData.getColumnIndex("street_number")));
            mAddress1.setText(pData.getString(pData.getColumnIndex("addr_line_1")));
            mAddress2.setText(pData.getString(pData.getColumnIndex("addr_line_2")));
            mCity.setText(pData.getString(pData.getColumnIndex("city")));
            mState.setText(pData.getString(pData.getColumnIndex("state")));
            mZip.setText(pData.getString(pData.getColumnIndex("zip_code")));
        }

        // Clears an email error left over from an earlier failed save.
        mEmail.setError(null);
        enableTextWatchers(true);
        // Save stays disabled until the first edit after a load.
        mSave.setEnabled(false);
        // Moves focus off the text fields after a reload.
        mGroup.requestFocus();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(@NonNull final Loader<Cursor> pLoader) {

    }

    /**
     * Called to ask the fragment to save its current dynamic state, so it
     * can later be reconstructed in a new instance of its process is
     * restarted.  If a new instance of the fragment later needs to be
     * created, the data you place in the Bundle here will be available
     * in the Bundle given to {@link #onCreate(Bundle)},
     * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}, and
     * {@link #onActivityCreated(Bundle)}.
     *
     * <p>This corresponds to {@link Activity#onSaveInstanceState(Bundle)
     * Activity.onSaveInstanceState(Bundle)} and most of the discussion there
     * applies here as well.  Note however: <em>this method may be called
     * at any time before {@link #onDestroy()}</em>.  There are many situations where
     * a fragment may be mostly torn down (such as when placed on the back
     * stack with no UI showing), but its state will not be saved until
     * its owning activity actually needs to save its state.
     *
     * @param pOutState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(@NonNull final Bundle pOutState) {
        super.onSaveInstanceState(pOutState);
        // Saved so that a re-created fragment keeps editing the same user.
        pOutState.putString("userId", mUserId);
    }

    /**
     * This method is called to notify you that somewhere within
     * <code>s</code> the text has been changed.
     * It is legitimate to make further changes to <code>s</code> from
     * this callback, but be careful not to get yourself into an infinite
     * loop, because any changes you make will cause this method to be
     * called again recursively.
     * (You are not told where the change took place because other
     * afterTextChanged() methods may already have made other changes
     * and invalidated the offsets.  But if you need to know here,
     * you can use {@link
     * Spannable#setSpan} in {@link #onTextChanged}
     * to mark your place and then look up from here where the span
     * ended up.
     *
     * @param pS the s
     */
    @Override
    public void afterTextChanged(final Editable pS) {
    }

    /**
     * This method is called to notify you that, within <code>s</code>,
     * the <code>count</code> characters beginning at <code>start</code>
     * are about to be replaced by new text with length <code>after</code>.
     * It is an error to attempt to make changes to <code>s</code> from
     * this callback.
     *
     * @param pS      the s
     * @param pStart  the start
     * @param pBefore the count
     * @param pCount  the after
     */
    @Override
    public void beforeTextChanged(final CharSequence pS, final int pStart, final int pBefore, final int pCount) {
    }

    /**
     * This method is called to notify you that, within <code>s</code>,
     * the <code>count</code> characters beginning at <code>start</code>
     * have just replaced old text that had length <code>before</code>.
     * It is an error to attempt to make changes to <code>s</code> from
     * this callback.
     *
     * @param pS      the s
     * @param pStart  the start
     * @param pBefore the before
     * @param pCount  the count
     */
    @Override
    public void onTextChanged(final CharSequence pS, final int pStart, final int pBefore, final int pCount) {
        // Destroying the loader stops it from reloading and overwriting fields the user is
        // editing. Only a Cancel or Save click, through restartLoader, reloads the row again.
        LoaderManager.getInstance(this).destroyLoader(0);
        mEmail.setError(null);
        mSave.setEnabled(true);
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} has returned, but
     * before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     *
     * @param pView               The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.,
     * @param pSavedInstanceState If non-null, this fragment is being re-constructed from a previous saved state
     *                            as given here.
     */
    @Override
    public void onViewCreated(@NonNull final View pView, @Nullable final Bundle pSavedInstanceState) {
        // The saved id has to be restored before the emptiness test below, which decides whether
        // Change password is shown.
        if (pSavedInstanceState != null && pSavedInstanceState.containsKey("userId")) {
            mUserId = pSavedInstanceState.getString("userId");
        }
        final Button changePassword = pView.findViewById(R.id.change_password);
        // Change password is offered only when no user id came from the fragment or saved state,
        // or when that id is the one stored by Persistence. In that case the id is the one stored
        // by Persistence. When another id was set, the button stays hidden.
        if (TextUtils.isEmpty(mUserId) || mUserId.equals(Persistence.getUserApiId(getActivity()))) {
            mUserId = Persistence.getUserApiId(getActivity());
            changePassword.setOnClickListener(this);
            changePassword.setVisibility(View.VISIBLE);
        } else {
            changePassword.setVisibility(View.GONE);
        }
        mGroup = pView.findViewById(R.id.layout_group);
        mFirstName = pView.findViewById(R.id.first_name);
        mLastName = pView.findViewById(R.id.last_name);
        mEmail = pView.findViewById(R.id.email);
        mCellPhone = pView.findViewById(R.id.cell_phone);
        mPrimePhone = pView.findViewById(R.id.prime_phone);
        mSecondPhone = pView.findViewById(R.id.second_phone);
        mStreetNumber = pView.findViewById(R.id.street_number);
        mAddress1 = pView.findViewById(R.id.address1);
        mAddress2 = pView.findViewById(R.id.address2);
        mCity = pView.findViewById(R.id.city);
        mState = pView.findViewById(R.id.state);
        mZip = pView.findViewById(R.id.zip_code);

        ((Button) pView.findViewById(R.id.contact_cancel)).setOnClickListener(this);
        mSave = pView.findViewById(R.id.contact_save);
        mSave.setOnClickListener(this);

        final FragmentActivity activity = getActivity();
        // Resize mode shrinks the window when the keyboard opens, so the form and its buttons stay
        // reachable.
        activity
                .getWindow()
                .setSoftInputMode(WindowManager
                                          .LayoutParams
                                          .SOFT_INPUT_ADJUST_RESIZE
                );
        mIMM = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Builds and shows the change-password dialog. With pHideCurrentPw set, the current password
     * comes from the stored token. If that token is empty or malformed, the method returns without
     * showing anything.
     */
    private void showChangePassword(final boolean pHideCurrentPw) {
        final Zxcvbn cvbn = new Zxcvbn();
        // Decrypted once when the dialog is built, and used by the current-password check on each
        // click.
        final String token =
                EncryptionManager.decrypt(
                        Persistence.getBiometricToken(getActivity()));

        @SuppressLint("InflateParams") final View root = LayoutInflater.from(getContext())
                                                                       .inflate(
                                                                               R.layout.dialog_change_password_input,
                                                                               null);

        final TextInputLayout currentWrapper = root.findViewById(R.id.current_wrapper);
        final TextInputLayout newWrapper = root.findViewById(R.id.new_wrapper);
        final TextView rating = root.findViewById(R.id.rating_label);
        final TextInputLayout confirmWrapper = root.findViewById(R.id.confirm_wrapper);
        final TextInputEditText current = root.findViewById(R.id.current_password);
        final TextInputEditText newPw = root.findViewById(R.id.new_password);
        final TextInputEditText confirmPw = root.findViewById(R.id.confirm_new_password);

        if (pHideCurrentPw) {
            final String pwToken =
                    EncryptionManager
                            .decrypt(Persistence
                                             .getBiometricToken(getActivity())
                            );
            if (!TextUtils.isEmpty(pwToken)) {
                // TextUtils.split takes a regex, so the pipes are escaped to match the literal
                // "||". For example, "user||secret" gives {"user", "secret"}. A username or
                // password containing "||" gives more than two parts, and then no dialog opens.
                final String[] values = TextUtils.split(pwToken, "\\|\\|");
                if (values.length != 2) {
                    return;
                }
                currentWrapper.setVisibility(View.GONE);
                // After biometric success the current password comes from the token and its field
                // is hidden. The field is still non-empty, which the enable checks require.
                current.setText(values[1]);
            } else {
                return;
            }
        } else {
            currentWrapper.setVisibility(View.VISIBLE);
        }

        final TextWatcher currentWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                currentWrapper.setError(null);
                final String currentText = current.getText().toString();
                final String newText = newPw.getText().toString();
                final String confirmText = confirmPw.getText().toString();
                // The change button needs all three fields non-empty and a score of at least 2,
                // "average". mScore changes only in ratingWatcher, so editing the current field
                // reuses the last score.
                final boolean enabled = !TextUtils.isEmpty(currentText)
                        && !TextUtils.isEmpty(newText)
                        && !TextUtils.isEmpty(confirmText)
                        && mScore >= 2;
                mButton.setEnabled(enabled);
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }
        };
        final TextWatcher ratingWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                newWrapper.setError(null);
                confirmWrapper.setError(null);
                final String currentText = current.getText().toString();
                final String newText = newPw.getText().toString();
                final String confirmText = confirmPw.getText().toString();
                if (TextUtils.isEmpty(newText)) {
                    rating.setVisibility(View.INVISIBLE);
                } else {
                    rating.setVisibility(View.VISIBLE);
                }

                // The score is expected in the range 0 to 4. Any other value clears the label, and
                // the enable check below still applies.
                final Strength strength = cvbn.measure(newText);
                mScore = strength.getScore();
                switch (mScore) {
                    case 0:
                        rating.setText(R.string.very_weak_password);
                        rating.setTextColor(ContextCompat.getColor(
                                getActivity(),
                                android.R.color.holo_red_light
                        ));
                        break;
                    case 1:
                        rating.setText(R.string.weak_password);
                        rating.setTextColor(ContextCompat.getColor(
                                getActivity(),
                                android.R.color.holo_red_light
                        ));
                        break;
                    case 2:
                        rating.setText(R.string.average_password);
                        rating.setTextColor(ContextCompat.getColor(
                                getActivity(),
                                android.R.color.holo_orange_light
                        ));
                        break;
                    case 3:
                        rating.setText(R.string.strong_password);
                        rating.setTextColor(ContextCompat.getColor(
                                getActivity(),
                                android.R.color.holo_green_light
                        ));
                        break;
                    case 4:
                        rating.setText(R.string.very_strong_password);
                        rating.setTextColor(ContextCompat.getColor(
                                getActivity(),
                                android.R.color.holo_green_light
                        ));
                        break;
                    default:
                        rating.setText(null);
                        break;
                }
                final String warning = strength.getFeedback().getWarning();
                if (!TextUtils.isEmpty(warning)) {
                    // A non-empty warning is appended after the strength label in the form "label
                    // - warning".
                    rating.append(" - ");
                    rating.append(warning);
                }
                final boolean enabled = !TextUtils.isEmpty(currentText)
                        && !TextUtils.isEmpty(newText)
                        && !TextUtils.isEmpty(confirmText)
                        && mScore >= 2;
                mButton.setEnabled(enabled);
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }
        };

        current.addTextChangedListener(currentWatcher);
        newPw.addTextChangedListener(ratingWatcher);
        // One watcher serves both new-password fields. The rating always measures the new field,
        // so typing in the confirm field re-checks the state but does not change the score.
        confirmPw.addTextChangedListener(ratingWatcher);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(root);
        builder.setTitle(R.string.change_password);
        builder.setNeutralButton(R.string.suggest, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setNeutralButton(R.string.suggest, null);
        builder.setPositiveButton(R.string.change_password_action, null);
        mAlert = builder.create();

        // The dialog buttons exist only once the dialog is shown, so their listeners are attached
        // here. Replacing the positive button's listener keeps the dialog open when validation
        // fails, because the dialog dismisses itself only through the call below.
        mAlert.setOnShowListener(dialog -> {
            mAlert
                    .getButton(DialogInterface.BUTTON_NEUTRAL)
                    .setOnClickListener(view1 -> {
                        // Both fields get the same generated value. The watchers then fire,
                        // updating the rating and the enabled state.
                        final String password = PasswordGenerator
                                .generate();
                        newPw.setText(password);
                        confirmPw.setText(password);
                    });

            mButton = mAlert
                    .getButton(DialogInterface.BUTTON_POSITIVE);
            // The button starts disabled, and only the text watchers can enable it.
            mButton.setEnabled(false);
            mButton.setOnClickListener(view12 -> {
                final String currentText = current.getText().toString();
                final String newText = newPw.getText().toString();
                final String confirmText = confirmPw.getText().toString();

                // The stored token has the form "username||password", so an exact password match
                // is the text after the last "||". When the current field was filled from the
                // token and hidden, this check always passes.
                if (!token.endsWith("||" + currentText)) {
                    currentWrapper.setError(getString(R.string.current_password_incorrect));
                    mButton.setEnabled(false);
                } else if (!newText.equals(confirmText)) {
                    newWrapper.setError(getString(R.string.password_mismatch));
                    confirmWrapper.setError(getString(R.string.password_mismatch));
                    mButton.setEnabled(false);
                } else if (newText.equals(currentText)) {
                    newWrapper.setError(getString(R.string.password_match));
                } else {
                    // The dialog closes at once. The outcome is reported later by a snackbar or by
                    // the retry dialog.
                    changePassword(newText);
                    dialog.dismiss();
                }
            });
        });
        mAlert.show();
    }

    /**
     * Shown only after the server rejects a change. It keeps the attempted password so Retry can
     * resend it unchanged.
     */
    private void showChangePasswordFailed(final String pPassword) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The retry dialog cannot be dismissed by back or an outside tap. Only Cancel or Retry
        // closes it.
        builder.setCancelable(false);
        builder.setTitle(R.string.change_password_failed);
        builder.setMessage(R.string.change_password_failed_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.retry,
                                  (dialog, which) -> changePassword(pPassword)
        );
        mAlert = builder.create();
        mAlert.show();
    }

    /**
     * Asks for biometric or device-credential authentication. The result decides whether the
     * change-password dialog opens with the current password prefilled or asks for it.
     */
    private void useBiometrics() {
        final Executor executor = ContextCompat.getMainExecutor(getActivity());
        final BiometricPrompt prompt = new BiometricPrompt(
                this,
                executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(final int errorCode,
                                                      @NonNull final CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        // A cancel ends the flow silently. Any other error, including the "enter
                        // password" negative button, falls back to the dialog where the current
                        // password is typed.
                        if (errorCode == BiometricPrompt.ERROR_CANCELED
                                || errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                            return;
                        }
                        showChangePassword(false);
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull final BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        // Successful authentication opens the dialog with the current password
                        // taken from the token and hidden.
                        showChangePassword(true);
                    }

                });

        final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_login_title))
                .setSubtitle(getString(R.string.biometric_login_prompt))
                .setNegativeButtonText(getString(R.string.enter_password))
                .setConfirmationRequired(false)
                .build();

        prompt.authenticate(promptInfo);
    }

}
