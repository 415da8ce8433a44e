/*
 * Runs a form that creates a sub-user. Text watchers copy each trimmed field into a string field
 * and decide whether the add button may be enabled. The username must first be confirmed
 * available, either by a users-table lookup in demo mode or by CheckAvailableTask against the
 * server, and any edit to the username clears that confirmation. Submitting runs the validators in
 * order and stops at the first failure. It then either inserts a local row directly in demo mode
 * or runs AddUserTask, which posts the account, stores the returned record and closes the
 * activity.
 */
package com.telvilix.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.UsersTable;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.PasswordGenerator;
import com.telvilix.widgets.StyledSnackbar;

import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment responsible for creating a new user
 * <p>
 * Username validation: on request, availability checked in the background
 * Email, password, first name / last name validation: when form is submitted
 *
 */
public class NewUserFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "NewUserFragment";
    /**
     * Special characters: .-_#@
     * Everything else is excluded
     */
    private static final String USERNAME_CHARSET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_#@";
    /**
     * The first character must come from the username charset, followed by one or more
     * non-whitespace characters, so the minimum length is 2: "a" fails, "ab" passes, and "a b"
     * fails on the space.
     */
    private static final Pattern sRegex = Pattern.compile("^[a-zA-Z\\d.\\-_#@][^\\s]+$");

    TextInputEditText mUsernameBox, mEmailBox, mPasswordBox;
    TextInputLayout mUsernameWrapper, mEmailWrapper, mFirstNameWrapper, mLastNameWrapper,
            mPasswordWrapper;
    /**
     * These hold the trimmed text the watchers copy in on every edit, so they are null until the
     * matching box is first changed.
     */
    String mUsername, mEmail, mPassword, mFirstName, mLastName;
    /**
     * Set only after an availability check succeeds and cleared on any username edit; while it is
     * true, validateUsername skips its checks and returns true.
     */
    boolean mIsUserNameValid;
    /**
     * Executes: verify user exist, add user
     */
    final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();
    /**
     * Used as the row id in demo mode; makeApiCall overwrites it with the id the server returns.
     */
    String mAssignedId = UUID.randomUUID().toString();
    /**
     * Default for new sub-users : 64
     */
    int mUType = 64;
    Button mAddUser;
    ContentResolver mResolver;

    InputMethodManager mImm;

    /**
     * Validate the entire form
     */
    void addUser() {
        // The && chain stops at the first failing validator, so only that field's wrapper gets an
        // error and focus; later fields keep whatever error state they had.
        if (validateUsername() && validateEmail() && validatePassword() && validateFirstName()
                && validateLastName()) {
            final boolean demo = App.sDemoMode;
            // Demo mode skips the server and writes the row straight into the users table using
            // the locally generated id and the default user type.
            if (demo) {
                ContentValues cv = new ContentValues();
                cv.put("api_id", mAssignedId);
                cv.put("user", mUsername);
                cv.put("email", mEmail);
                cv.put("first_name", mFirstName);
                cv.put("last_name", mLastName);
                cv.put("user_type", mUType);
                cv.put("user_type_alt", "subUser");
                cv.put("parent_id", "90befa28-ebb2-43d2-ac1e-a0b328efd857");
                mResolver.insert(UsersTable.CONTENT_URI, cv);
                // Closing the activity right after the insert ends the form; nothing is returned
                // to the caller beyond the new row.
                getActivity().finish();

            } else {
                boolean connected = App.isConnected(getActivity());
                if (connected) {
                    // The button is disabled right after the task starts so a second tap cannot
                    // queue another add; AddUserTask re-enables it only on failure.
                    new AddUserTask().execute(true);
                    mAddUser.setEnabled(false);

                } else {
                    // Offline, nothing is submitted and the button stays enabled for a retry.
                    StyledSnackbar.make(mFirstNameWrapper, R.string.not_connected_to_service, Snackbar.LENGTH_LONG)
                            .show();
                }

            }
        }
    }

    /**
     * Check if username already exist or not
     */
    private void checkIfUserNameExists() {
        // Runs only for a non-empty username that has not already been confirmed, so repeated taps
        // after a success do nothing.
        if (!TextUtils.isEmpty(mUsername) && !mIsUserNameValid) {
            final boolean demo = App.sDemoMode;


            if (demo) {
                // Demo mode looks for an exact match in the local users table, and this path does
                // not run the format checks from validateUsername.
                Cursor cur = mResolver.query(UsersTable.CONTENT_URI,
                        new String[]{"user"},
                        "user = ?", new String[]{mUsername}, null);
                boolean userExists = false;
                if (cur != null) {

                    // A null cursor leaves userExists false, so the name is then reported as
                    // available.
                    userExists = cur.getCount() > 0;
                    cur.close();
                }

                if (userExists) {
                    String error = getString(R.string.error_not_available);
                    mUsernameWrapper.setError(error);
                    mUsernameWrapper.requestFocus();
                } else {
                    mIsUserNameValid = true;
                    StyledSnackbar.make(mFirstNameWrapper, R.string.toast_username_available, Snackbar.LENGTH_LONG)
                            .show();
                    maybeEnableAdd();
                }

            } else {
                boolean connected = App.isConnected(getActivity());
                if (connected) {
                    // Format checks run before the network call, so a malformed name shows an
                    // error and never reaches the server.
                    if (validateUsername()) {
                        new CheckAvailableTask().execute(true);
                    }

                } else {
                    StyledSnackbar.make(mFirstNameWrapper, R.string.not_connected_to_service, Snackbar.LENGTH_LONG)
                            .show();
                }

            }
        }
    }

    /**
     * Generate a random 16 character username
     */
    String generateRandomUsername() {
        StringBuilder b = new StringBuilder();
        // The charset has 67 characters, so valid indexes run from 0 to 66.
        int count = USERNAME_CHARSET.length();
        while (b.length() < 16) {
            // Math.random() is below 1, so the index stays below count; for example 0.999 * 67 =
            // 66.93 truncates to 66, the last character.
            int index = (int) (count * Math.random());
            b.append(USERNAME_CHARSET.charAt(index));
        }

        return b.toString();
    }

    /**
     * Fetch the email from the database
     */
    String getMyEmail() {
        String email = null;
        // Looks up the row whose api_id is the signed-in user's id and returns null when there is
        // no such row or no cursor.
        Cursor cur = mResolver.query(UsersTable.CONTENT_URI,
                new String[]{"email"},
                "api_id = ?",
                new String[]{AlulaRequest.getSelf().getUserId()}, null);

        if (cur != null) {
            if (cur.moveToFirst()) {
                int index = cur.getColumnIndex("email");
                email = cur.getString(index);
            }
            cur.close();
        }

        return email;
    }

    /**
     * Add new user over network
     */
    boolean makeApiCall() {
        // Called from AddUserTask.doInBackground, so it does network and database work off the
        // calling click.
        JSONObject obj = new JSONObject();

        try {
            obj.put("username", mUsername);
            obj.put("password", mPassword);
            obj.put("email", mEmail);
            obj.put("nameFirst", mFirstName);
            obj.put("nameLast", mLastName);
            obj.put("uType", mUType);

            String response = AlulaRequest.addNewUser(obj);
            // An empty or null response counts as failure without parsing.
            if (TextUtils.isEmpty(response)) {
                return false;
            }

            obj = new JSONObject(response);
            JSONObject d = obj.optJSONObject("data");
            // A reply without a data object is treated as a failed add, and nothing is stored
            // locally.
            if (d == null) return false;

            // The server id replaces the locally generated UUID so the stored row matches the
            // remote account.
            mAssignedId = d.optString("id");
            obj = d.optJSONObject("attributes");
            String parentId = obj.optString("parentId");

            ContentValues cv = new ContentValues();
            cv.put("api_id", mAssignedId);
            cv.put("user", mUsername);
            cv.put("email", mEmail);
            cv.put("first_name", mFirstName);
            cv.put("last_name", mLastName);
            // The server's uType is stored when present, otherwise 64, the same default the
            // request was sent with.
            cv.put("user_type", obj.optInt("uType", 64));
            cv.put("user_type_alt",
                    obj.optString("userType"));
            cv.put("parent_id", parentId);
            mResolver.insert(UsersTable.CONTENT_URI, cv);

            return true;

        } catch (JSONException e) {
            // Any JSON error falls through to return false, which AddUserTask reports as "user not
            // added".
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Turn on the action button when form is completely filled
     */
    void maybeEnableAdd() {
        // All five fields must be non-empty and the username confirmed; for example, a filled form
        // whose username was just edited stays disabled until it is re-checked.
        mAddUser.setEnabled(!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mPassword)
                && !TextUtils.isEmpty(mEmail) && !TextUtils.isEmpty(mFirstName)
                && !TextUtils.isEmpty(mLastName) && mIsUserNameValid);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Dispatches by view id for the four buttons this fragment registers itself on.
        if (id == R.id.validate_username) {
            checkIfUserNameExists();
        } else if (id == R.id.suggest) {
            mPasswordBox.setText(PasswordGenerator.generate());
        } else if (id == R.id.contact_cancel) {
            getActivity().finish();
        } else if (id == R.id.add_user) {
            // The keyboard is hidden first so it does not cover the error or progress snackbars
            // that addUser may show.
            mImm.hideSoftInputFromWindow(mFirstNameWrapper.getWindowToken(), 0);
            addUser();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_interactive_user, container, false);
    }

    @Override
    public void onDestroyView() {
        // Stops the executor shared by both tasks from taking new work once the view is gone.
        mTaskExecutor.shutdown();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        mResolver = getActivity().getContentResolver();
        mImm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mFirstNameWrapper = view.findViewById(R.id.first_name_wrapper);
        mLastNameWrapper = view.findViewById(R.id.last_name_wrapper);
        // The local name shadows the field, so the watcher writes through NewUserFragment.this to
        // reach the field.
        TextInputEditText mFirstName = view.findViewById(R.id.first_name);
        mFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                NewUserFragment.this.mFirstName = s.toString().trim();
                maybeEnableAdd();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        TextInputEditText mLastName = view.findViewById(R.id.last_name);
        mLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                NewUserFragment.this.mLastName = s.toString().trim();
                maybeEnableAdd();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        Button cancel = view.findViewById(R.id.contact_cancel);
        cancel.setOnClickListener(this);
        mAddUser = view.findViewById(R.id.add_user);
        mAddUser.setOnClickListener(this);

        mEmailWrapper = view.findViewById(R.id.email_wrapper);
        mUsernameWrapper = (TextInputLayout) view
                .findViewById(R.id.username_wrapper);
        mPasswordWrapper = (TextInputLayout) view
                .findViewById(R.id.password_wrapper);
        mEmailBox = view.findViewById(R.id.email);


        mEmailBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mEmail = s.toString().trim();
                maybeEnableAdd();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        // Button validate username
        final Button validateUsername = (Button) view
                .findViewById(R.id.validate_username);
        // The button starts disabled and is enabled by the username watcher only while the box
        // holds non-blank text.
        validateUsername.setEnabled(false);
        validateUsername.setOnClickListener(this);
        // Username box
        mUsernameBox = (TextInputEditText) view
                .findViewById(R.id.username);
        mUsernameBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Any username edit removes the previous error and confirmation and disables add,
                // forcing a fresh availability check before submitting.
                mUsername = s.toString().trim();
                validateUsername
                        .setEnabled(!TextUtils.isEmpty(mUsername));
                mUsernameWrapper.setError(null);
                mIsUserNameValid = false;
                mAddUser.setEnabled(false);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        mPasswordBox = (TextInputEditText) view
                .findViewById(R.id.password);
        mPasswordBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mPassword = s.toString().trim();
                maybeEnableAdd();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        View suggest = view.findViewById(R.id.suggest);
        suggest.setOnClickListener(this);
    }

    /**
     * Strips ", <, > and ^ and compares the result with the original; for example "a<b" becomes
     * "ab", which differs, so the field is rejected.
     */
    boolean validateCharacters(TextInputLayout wrapper, String value) {
        // Rejects values containing " < > or ^
        boolean isValid = true;
        // Empty or null values pass here; validateNonNull is the check that catches them.
        if (!TextUtils.isEmpty(value)) {
            String clean = value.replace("\"", "");
            clean = clean.replace("<", "");
            clean = clean.replace(">", "");
            clean = clean.replace("^", "");
            isValid = clean.equals(value);
            if (!isValid) {
                wrapper
                        .setError(getString(R.string.error_illegal_characters));
                wrapper.requestFocus();
                return false;
            }
        }

        wrapper.setError(null);
        return true;
    }

    boolean validateEmail() {
        return validateNonNull(mEmailWrapper, mEmail)
                && validateCharacters(mEmailWrapper, mEmail)
                && validateEmailFormat();
    }

    private boolean validateEmailFormat() {
        final boolean validEmail = mEmail.contains("@") && mEmail.contains(".");
        if (!validEmail) {
            final String message = getString(R.string.error_field_invalid);
            mEmailWrapper.setError(message);
            mEmailWrapper.requestFocus();
            return false;
        }

        mEmailWrapper.setError(null);
        return true;
    }

    boolean validateFirstName() {
        return validateNonNull(mFirstNameWrapper, mFirstName)
                && validateCharacters(mFirstNameWrapper, mFirstName);
    }

    boolean validateLastName() {
        return validateNonNull(mLastNameWrapper, mLastName)
                && validateCharacters(mLastNameWrapper, mLastName);
    }

    boolean validateNonNull(TextInputLayout wrapper, String value) {
        // A value of only spaces fails because its trimmed form is empty.
        boolean isValid = !TextUtils.isEmpty(value) && !TextUtils.isEmpty(value.trim());
        if (!isValid) {
            wrapper.setError(getString(R.string.error_field_required));
            wrapper.requestFocus();
            return false;
        }

        wrapper.setError(null);
        return true;
    }

    boolean validatePassword() {
        return validateNonNull(mPasswordWrapper, mPassword)
                && validateCharacters(mPasswordWrapper, mPassword)
                && validatePasswordLength();
    }

    private boolean validatePasswordLength() {
        // Measured on the trimmed password, so "  abc12  " counts as 5 characters and is rejected.
        final boolean validLength = mPassword.length() >= 6;
        if (!validLength) {
            final String message = getString(R.string.error_too_short);
            mPasswordWrapper.setError(message);
            mPasswordWrapper.requestFocus();
            return false;
        }
        mPasswordWrapper.setError(null);
        return true;
    }

    /**
     * Already confirmed available usernames are treated as valid
     */
    boolean validateUsername() {
        // A confirmed name is accepted without re-running the format checks.
        if (mIsUserNameValid) return true;
        return validateNonNull(mUsernameWrapper, mUsername)
                && validateCharacters(mUsernameWrapper, mUsername)
                && validateWithRegex();
    }

    private boolean validateWithRegex() {
        final boolean validUsername = sRegex.matcher(mUsername).matches();
        if (!validUsername) {
            final String message = getString(R.string.error_illegal_characters);
            mUsernameWrapper.setError(message);
            mUsernameWrapper.requestFocus();
            return false;
        }

        mUsernameWrapper.setError(null);
        return true;
    }

    /**
     * Validate username to avoid duplication
     */
    private final class CheckAvailableTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs on the fragment's shared executor, the same one used by AddUserTask.
         */
        public CheckAvailableTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The name is lowercased before the check, so "Bob" and "bob" are looked up as the
            // same name.
            return AlulaRequest.doesUsernameExist(mUsername.toLowerCase());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A true result means the name is taken, so the confirmation flag is the inverse of
            // the result.
            mIsUserNameValid = !result;
            if (result) {
                String error = getString(R.string.error_not_available);
                mUsernameWrapper.setError(error);
                mUsernameWrapper.requestFocus();
            } else {
                StyledSnackbar.make(mFirstNameWrapper, R.string.toast_username_available,
                        Snackbar.LENGTH_LONG).show();
                maybeEnableAdd();
            }

        }
    }

    /**
     * Creates the account over the network and stores it locally
     */
    final class AddUserTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Holds the indefinite progress snackbar from onPreExecute until it is dismissed.
         */
        private Snackbar mSnackbar;

        public AddUserTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return makeApiCall();
        }

        @Override
        protected void onCancelled(Boolean result) {
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Reuses onCancelled to dismiss the progress snackbar; it nulls the field so a second
            // call does nothing.
            onCancelled(result);
            if (result) {
                // On success the new user is already stored, so closing the activity ends the
                // flow.
                getActivity().finish();
            } else {
                // Re-enables the button disabled in addUser so the user can submit again.
                mAddUser.setEnabled(true);
                StyledSnackbar.make(mFirstNameWrapper, R.string.toast_user_not_added, Snackbar.LENGTH_LONG)
                        .show();
            }
        }

        @Override
        protected void onPreExecute() {
            // An indefinite snackbar stays up until onCancelled dismisses it, whether the task
            // succeeds, fails or is cancelled.
            mSnackbar = StyledSnackbar.make(mFirstNameWrapper,
                    getString(R.string.dialog_adding_new_user), Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();
        }


    }
}
