/*
 * Runs the sign-in screen: credentials come from the form, from a saved Google password
 * credential, or from an encrypted token unlocked by a biometric prompt, and any of these ends in
 * a LoginTask run on the activity's own executor. A successful LoginTask caches the auth token,
 * records the user in the users table, stores the encrypted "username||password" token for later
 * biometric sign-in, offers to save the credential, and then opens the EULA or main screen. A
 * dialog-driven RecoveryTask handles password resets, and a menu item can enter demo mode. The
 * fields mUsername, mPassword and mEmail are shared between the UI and both tasks; mLoginTask and
 * mRecoverTask stay non-null while a task runs, which blocks duplicate starts.
 */
package com.telvilix.activities;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.UsersTable;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Demo;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.NotificationUtils;
import com.telvilix.util.Persistence;
import com.telvilix.util.Self;
import com.telvilix.util.Token;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Control enters through onCreate, which starts either a biometric prompt or a credential request,
 * and through the click handlers; both tasks report back on this instance's fields.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    // UI references.
    private TextInputEditText mUsernameView;
    /**
     * Username box inside the recovery dialog, which is separate from the main form's username
     * box.
     */
    private TextInputEditText mUsernameViewAlt;
    private TextInputEditText mPasswordView;
    private TextInputEditText mEmailView;
    /**
     * Non-null only while a login is in flight; attemptLogin returns early while it is set, and
     * the task clears it in onCancelled.
     */
    private LoginTask mLoginTask;
    private RecoveryTask mRecoverTask;
    /**
     * Username and password for the next LoginTask, written by the form, by a retrieved credential
     * or by a decrypted biometric token just before the task starts.
     */
    private String mUsername;
    private String mPassword;
    private String mEmail;
    /**
     * Set from the "auto_login" extra; if true, the first password credential retrieved signs in
     * without a tap, and the flag is then cleared.
     */
    private boolean mFromSplash;
    private CredentialsClient mCredentialsClient;
    /**
     * Target screen chosen by LoginTask.onPostExecute; it must be set before maybeSaveCreds or the
     * SAVE_CREDS_REQUEST result starts it.
     */
    private Intent mNextIntent;
    /**
     * Stays false below Android M because the capability check only runs on M and later.
     */
    private boolean mBiometricCapable;
    /**
     * Non-null while a prompt is showing; useBiometrics refuses to build a second prompt until a
     * callback or onStop clears it.
     */
    private BiometricPrompt mBiometricPrompt;
    /**
     * The most recent dialog, kept so onDestroy can dismiss it.
     */
    private AlertDialog mAlert;
    /**
     * Credential built from the last login attempt; it is saved on success and deleted after an
     * incorrect-login result.
     */
    private Credential mCredential;
    private Button mResetButton;
    private Button mBiometricButton;
    private static final String TAG = "LoginActivity";
    /**
     * Request codes that onActivityResult uses to tell credential hint, credential read and
     * credential save results apart.
     */
    private static final int HINT_CREDS_REQUEST = 101;
    private static final int READ_CREDS_REQUEST = 102;
    private static final int SAVE_CREDS_REQUEST = 103;

    /**
     * One executor shared by LoginTask and RecoveryTask and shut down in onDestroy.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();

    /**
     * Caps the system font scale at 1 so large accessibility fonts cannot break the layout, for
     * example a scale of 1.3 becomes 1 and scaledDensity becomes equal to density; scales of 1 or
     * less are left unchanged.
     */
    private void adjustFontScale(Configuration configuration) {
        if (configuration.fontScale > 1) {
            configuration.fontScale = 1;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     * If a required field is missing, the error is presented and no
     * actual login attempt is made.
     */
    private void attemptLogin() {
        // Stops a second tap from starting a second concurrent login.
        if (mLoginTask != null) {
            return;
        }

        // Reset errors.
        mUsernameView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String username = mUsernameView.getText().toString();
        // A username containing a bullet character is the obscured display text that onCreate set,
        // so the real stored username is used in its place.
        if (username.contains("\u2022"))
            username = Persistence.getUsername(this);
        String password = mPasswordView.getText().toString();

        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            mPasswordView.requestFocus();
            return;
        }

        // Check that a username was entered.
        if (TextUtils.isEmpty(username)) {
            mUsernameView.setError(getString(R.string.error_field_required));
            mUsernameView.requestFocus();
            return;
        }

        mUsername = username;
        mPassword = password;

        // Hide the keyboard, and kick off a background task to
        // perform the user login attempt.

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mUsernameView.getWindowToken(), 0);

        // With no network no task is created, so mLoginTask stays null and the user can retry.
        if (App.isConnected(this)) {
            mLoginTask = new LoginTask(mTaskExecutor);
            mLoginTask.execute(true);
        } else
            StyledSnackbar.make(mUsernameView, R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Removes the stored encrypted credentials and hides the biometric button, so a later
     * biometric login cannot replay the old credentials.
     */
    private void deleteBiometricToken() {
        Persistence.deleteBiometricToken(this);
        mBiometricButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Offers to save mCredential with the Google credentials client; the next screen opens on
     * success, on any error that cannot be resolved, or later through onActivityResult once a
     * resolution dialog returns.
     */
    private void maybeSaveCreds() {
        mCredentialsClient.save(mCredential).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    startActivity(mNextIntent);
                    finish();
                    return;
                }
                Exception e = task.getException();
                // A resolvable failure needs user interaction, so its dialog is shown and
                // navigation waits for SAVE_CREDS_REQUEST.
                if (e instanceof ResolvableApiException) {
                    ResolvableApiException rae = (ResolvableApiException) e;
                    try {
                        rae.startResolutionForResult(LoginActivity.this, SAVE_CREDS_REQUEST);
                    } catch (IntentSender.SendIntentException e1) {
                        // Ignore
                    }
                } else {
                    startActivity(mNextIntent);
                    finish();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The read-credentials and hint-picker results both carry a Credential under
            // Credential.EXTRA_KEY and go through the same handler; a result other than RESULT_OK
            // leaves the form as it is.
            case READ_CREDS_REQUEST:
            case HINT_CREDS_REQUEST:
                if (resultCode == RESULT_OK) {
                    Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                    onCredentialRetrieved(credential);
                }
                break;
            // Moves on whether the user accepted or declined the save, because the login itself
            // has already succeeded.
            case SAVE_CREDS_REQUEST:
                startActivity(mNextIntent);
                finish();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.biometric:
                useBiometrics();
                break;
            case R.id.sign_in_button:
                attemptLogin();
                break;
            case R.id.forgot:
                showRecoveryDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout is inflated with the capped font scale.
        adjustFontScale(getResources().getConfiguration());

        if (!getResources().getBoolean(R.bool.is_large)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_login);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Opening the login screen always leaves demo mode, clears demo data and resets the last
        // sync time to 0, so a fresh sign-in starts a full sync state.
        App.sDemoMode = false;
        Demo.cleanup(this);
        Persistence.saveLastSyncTime(this, 0);

        mUsernameView = findViewById(R.id.username);
        String username = Persistence.getUsername(this);
        // The field shows the obscured form of the stored username; attemptLogin maps it back to
        // the real value.
        mUsernameView.setText(Self.obscureUsername(username));


        mPasswordView = findViewById(R.id.password);

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Sign-in starts on the layout's login action, on the IME "Go" action, or on a
                // hardware Enter key.
                if (id == R.id.login || id == EditorInfo.IME_ACTION_GO || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mBiometricButton = findViewById(R.id.biometric);
        mBiometricButton.setOnClickListener(this);

        Button button = findViewById(R.id.forgot);
        button.setOnClickListener(this);

        button = findViewById(R.id.sign_in_button);
        button.setOnClickListener(this);

        mFromSplash = getIntent().getBooleanExtra("auto_login", false);

        mCredentialsClient = Credentials.getClient(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricManager biometricManager = BiometricManager.from(this);
            // BIOMETRIC_WEAK is accepted; any status other than BIOMETRIC_SUCCESS leaves the
            // biometric button hidden.
            int canAuth = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
            mBiometricCapable = canAuth == BiometricManager.BIOMETRIC_SUCCESS;
        }

        String encryptedCredentials = Persistence.getBiometricToken(this);

        // The prompt opens at once only when the device can authenticate and a token from an
        // earlier successful login exists; otherwise saved Google credentials are requested
        // instead.
        if (mBiometricCapable && !TextUtils.isEmpty(encryptedCredentials)) {
            useBiometrics();
            mBiometricButton.setVisibility(View.VISIBLE);
        } else {
            mBiometricButton.setVisibility(View.INVISIBLE);
            useCredentials();
        }

        // The reLogin flag has been consumed, so don't pass it on anymore
        getIntent().removeExtra("reLogin");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_menu, menu);
        // Returning the show_demo_mode flag decides whether the inflated menu, with its demo item,
        // is displayed.
        return getResources().getBoolean(R.bool.show_demo_mode);
    }

    /**
     * An empty account type marks a plain password credential, which fills the form directly; any
     * other credential starts a hint picker limited to the app's account type, whose result comes
     * back through HINT_CREDS_REQUEST.
     */
    private void onCredentialRetrieved(Credential credential) {
        String accountType = credential.getAccountType();
        if (TextUtils.isEmpty(accountType)) {
            mUsername = credential.getId();
            mPassword = credential.getPassword();
            mUsernameView.setText(mUsername);
            mPasswordView.setText(mPassword);

            if (mFromSplash) {
                // Cleared before the call so that later credential results never trigger a second
                // automatic login.
                mFromSplash = false;
                attemptLogin();
            }

        } else {
            HintRequest hintRequest = new HintRequest.Builder()
                    .setHintPickerConfig(new CredentialPickerConfig.Builder()
                            .setShowCancelButton(true)
                            .build())
                    .setAccountTypes(getString(R.string.account_type))
                    .build();
            PendingIntent intent = mCredentialsClient.getHintPickerIntent(hintRequest);
            try {
                startIntentSenderForResult(intent.getIntentSender(), HINT_CREDS_REQUEST,
                        null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                // Ignore
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Shutting down the executor means no new tasks can be queued once the activity is gone.
        mTaskExecutor.shutdown();

        // Dismissing the dialog here keeps it from outliving its window.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.demo_mode) {
            setupDemo();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStop() {
        // The prompt is cancelled and its reference cleared so that returning to the screen can
        // show a fresh prompt instead of being blocked by the guard in useBiometrics.
        if (mBiometricPrompt != null) {
            mBiometricPrompt.cancelAuthentication();
            mBiometricPrompt = null;
        }
        super.onStop();
    }

    /**
     * Enters demo mode without contacting the server: it stores demo credentials as the biometric
     * token, in the same "user||password" form LoginTask writes, seeds the demo panel, sets the
     * demo flag and opens the main screen.
     */
    private void setupDemo() {
        Snackbar snackbar = StyledSnackbar.make(findViewById(R.id.root_coord),
                R.string.dialog_preparing_demo_title, Snackbar.LENGTH_LONG);
        snackbar.show();
        String encrypted = EncryptionManager.encrypt("johndoe||demo1234");
        Persistence.saveBiometricToken(this, encrypted);
        Demo.initPanel(getApplicationContext());
        App.sDemoMode = true;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Builds the password reset dialog each time it is called; it is also called by the retry
     * action of a failed RecoveryTask.
     */
    private void showRecoveryDialog() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_reset_password_input, null);
        mUsernameViewAlt = contentView.findViewById(R.id.username_input_box);
        mEmailView = contentView.findViewById(R.id.email_input_box);
        String username = Persistence.getUsername(this);
        mUsernameViewAlt.setText(Self.obscureUsername(username));
        // mUsername takes the real stored name while the box shows the obscured text, so an
        // untouched box still sends the real username; editing the box replaces it with the typed
        // text.
        mUsername = username;
        mUsernameViewAlt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence c, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence c, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mUsername = mUsernameViewAlt.getText().toString();
                mResetButton.setEnabled(!TextUtils.isEmpty(mUsername) &&
                        !TextUtils.isEmpty(mEmail) &&
                        mEmail.contains("@") &&
                        mEmail.contains("."));
            }
        });

        mEmailView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence c, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence c, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mEmail = mEmailView.getText().toString();
                mResetButton.setEnabled(!TextUtils.isEmpty(mUsername) &&
                        !TextUtils.isEmpty(mEmail) &&
                        mEmail.contains("@") &&
                        mEmail.contains("."));
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_reset_password_title);
        builder.setView(contentView);
        builder.setNegativeButton(android.R.string.cancel, null);
        // Only one RecoveryTask runs at a time; the dialog closes either way.
        builder.setPositiveButton(R.string.request_reset, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (App.isConnected(LoginActivity.this)) {
                    if (mRecoverTask == null) {
                        mRecoverTask = new RecoveryTask();
                        mRecoverTask.execute(true);
                    }
                } else
                    StyledSnackbar.make(mUsernameView, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();

            }
        });
        mAlert = builder.create();
        mAlert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The button must be assigned before setText below, because setText fires the
                // email watcher, which calls setEnabled on mResetButton.
                mResetButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
                mResetButton.setEnabled(false);
                // Refilling the email left from a failed attempt re-runs the watcher, so a retry
                // opens with the button already enabled.
                mEmailView.setText(mEmail);
            }
        });

        // The retry snackbar can call this after the activity starts finishing, and showing a
        // dialog then is skipped.
        if (isFinishing())
            return;

        mAlert.show();
    }

    /**
     * Shown for account types the app rejects; it is kept in mAlert so onDestroy dismisses it.
     */
    private void showUserNotSupported() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_user_type_not_supported_title);
        builder.setMessage(R.string.dlg_user_type_not_supported_msg);
        builder.setPositiveButton(android.R.string.ok, null);
        mAlert = builder.create();
        mAlert.show();
    }

    private void useBiometrics() {

        // A prompt is already showing, so taps on the biometric button do nothing.
        if (mBiometricPrompt != null)
            return;


        // Callbacks run on the main thread, which lets them touch views and start the login task
        // directly.
        Executor executor = ContextCompat.getMainExecutor(this);

        mBiometricPrompt = new BiometricPrompt(this, executor, new
                BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(final int errorCode, @NonNull final CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        // On an error, including the user choosing the negative "use credentials"
                        // button, the prompt is only cleared; nothing falls back automatically.
                        mBiometricPrompt = null;
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        // One rejected biometric attempt clears the reference, so the next button
                        // tap can build a new prompt.
                        mBiometricPrompt = null;
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull final BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        mBiometricPrompt = null;
                        String encryptedCredentials = Persistence.getBiometricToken(LoginActivity.this);
                        String credentials = EncryptionManager.decrypt(encryptedCredentials);
                        // A token that cannot be decrypted to text falls back to the saved Google
                        // credentials flow.
                        if (TextUtils.isEmpty(credentials)) {
                            useCredentials();
                            return;
                        }
                        // The separator is escaped because TextUtils.split takes a regular
                        // expression; "alice||secret" gives ["alice", "secret"], while a value
                        // with a third "||" part gives three pieces and falls back to credentials.
                        String[] creds = TextUtils.split(credentials, "\\|\\|");
                        if (creds.length != 2) {
                            useCredentials();
                            return;
                        }
                        // An empty password field is how LoginTask tells that a failed login came
                        // from biometrics, so it clears the stale token in that case.
                        mPasswordView.setText(null);
                        mUsername = creds[0];
                        mPassword = creds[1];
                        if (App.isConnected(LoginActivity.this)) {
                            mLoginTask = new LoginTask(mTaskExecutor);
                            mLoginTask.execute(true);
                        } else
                            StyledSnackbar.make(mUsernameView, R.string.toast_no_network,
                                    Snackbar.LENGTH_LONG).show();

                    }
                });

        Intent intent = getIntent();
        boolean reLogin = intent.getBooleanExtra("reLogin", false);
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_login_title))
                .setSubtitle(getString(R.string.biometric_login_prompt))
                .setNegativeButtonText(getString(R.string.biometric_login_use_credentials))
                .setConfirmationRequired(reLogin)
                .build();

        mBiometricPrompt.authenticate(promptInfo);

    }

    /**
     * Asks the Google credentials client for a saved password credential of the app's account
     * type; a direct result goes to onCredentialRetrieved, and RESOLUTION_REQUIRED opens the
     * account chooser with its result coming back as READ_CREDS_REQUEST.
     */
    private void useCredentials() {
        CredentialRequest credentialRequest = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .setAccountTypes(getString(R.string.account_type))
                .build();

        mCredentialsClient.request(credentialRequest).addOnCompleteListener(new OnCompleteListener<CredentialRequestResponse>() {

            @Override
            public void onComplete(Task<CredentialRequestResponse> task) {
                if (task.isSuccessful()) {
                    Credential credential = task.getResult().getCredential();
                    onCredentialRetrieved(credential);
                    return;
                }

                Exception e = task.getException();
                if (e instanceof ResolvableApiException) {
                    ResolvableApiException rae = (ResolvableApiException) e;
                    int rc = rae.getStatusCode();
                    // Other failures, such as no saved credential, leave the user to type their
                    // credentials.
                    if (rc == CommonStatusCodes.RESOLUTION_REQUIRED) {
                        try {
                            rae.startResolutionForResult(LoginActivity.this, READ_CREDS_REQUEST);
                        } catch (IntentSender.SendIntentException e1) {
                            // Ignore
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends a password reset request for mUsername and mEmail, showing a progress snackbar and
     * then a success message or a retry prompt.
     */
    private class RecoveryTask extends AsyncTask<Void, Void, Boolean> {

        private Snackbar mSnackbar;

        RecoveryTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            // The request succeeds only if the response holds a "result" object whose "valid" flag
            // is true; an empty body, a missing object or unparsable JSON all count as failure.
            String result = AlulaRequest.requestPasswordRecovery(mUsername, mEmail);

            if (TextUtils.isEmpty(result))
                return false;
            try {
                JSONObject jsonObject = new JSONObject(result);
                jsonObject = jsonObject.optJSONObject("result");
                if (jsonObject == null)
                    return false;
                return jsonObject.optBoolean("valid");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onCancelled() {
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
            mRecoverTask = null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            onCancelled();

            if (success) {
                mSnackbar = StyledSnackbar.make(mUsernameView,
                        R.string.request_reset_success, Snackbar.LENGTH_LONG);
                // The email is kept after a failure so the retry dialog comes up already filled
                // in, but cleared after success.
                mEmail = null;
            } else {
                mSnackbar = StyledSnackbar.make(mUsernameView,
                        R.string.request_reset_fail, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.setAction(R.string.retry, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        showRecoveryDialog();
                    }

                });
            }

            mSnackbar.show();
        }

        @Override
        protected void onPreExecute() {
            mSnackbar = StyledSnackbar.make(mUsernameView,
                    R.string.requesting_reset, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();
        }

    }

    /**
     * Signs in with mUsername and mPassword; failure reasons go to onProgressUpdate as codes, 1
     * for no connection, 2 for an empty server reply, 3 for a rejected user type and 4 for any
     * other failure.
     */
    private class LoginTask extends AsyncTask<Void, Integer, Boolean> {

        private Snackbar mSnackbar;

        public LoginTask(ThreadPoolExecutor threadPoolExecutor) {
            super(threadPoolExecutor);
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            // The connection is checked again because it may have dropped between the tap and this
            // run.
            if (!App.isConnected(LoginActivity.this)) {
                publishProgress(1);
                return false;
            }

            Persistence.clearCredentials(LoginActivity.this);
            // The credential is built before the request so that an incorrect-login result can
            // delete it from the credentials store.
            mCredential = new Credential.Builder(mUsername)
                    .setPassword(mPassword)
                    .build();
            String result;

            result = AlulaRequest.login(mUsername, mPassword);

            // An empty reply is treated as wrong credentials, code 2.
            if (TextUtils.isEmpty(result)) {
                publishProgress(2);
                return false;
            }

            try {
                JSONObject jsonObject = new JSONObject(result);
                // The token and username are saved before the user profile is fetched, so they are
                // already stored even when a later step fails.
                Token token = SharedHttpClient.getInstance().getToken();
                token.processJSONObject(jsonObject);
                token.saveToCache(LoginActivity.this);

                Persistence.saveUsername(LoginActivity.this, mUsername);

                App.sSelf = AlulaRequest.getSelf();
                if (App.sSelf == null) {
                    publishProgress(4);
                    return false;
                }

                // Signals ACTION_LOGIN_NEEDED and shows the unsupported-user dialog through code
                // 3.
                if (!App.sSelf.isAllowedType()) {
                    Intent localIntent = new Intent("ACTION_LOGIN_NEEDED");
                    LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(localIntent);
                    publishProgress(3);
                    return false;
                }

                ContentResolver resolver = getContentResolver();
                String prevUserApiId = Persistence.getUserApiId(LoginActivity.this);

                // When there is no stored user id, or it differs ignoring case, a different user
                // is signing in, so the users table is wiped and the notification channels and
                // groups are rebuilt.
                if (TextUtils.isEmpty(prevUserApiId) ||
                        !prevUserApiId.equalsIgnoreCase(App.sSelf.getUserId())) {
                    resolver.delete(UsersTable.CONTENT_URI, null, null);
                    NotificationUtils.deleteChannelsAndGroups(LoginActivity.this);
                    NotificationUtils.createGroups(LoginActivity.this);

                }

                Persistence.saveUserApiId(LoginActivity.this, App.sSelf.getUserId());

                ContentValues values = new ContentValues();
                values.put("user", mUsername);
                values.put("user_type", App.sSelf.getUserTypeInt());
                values.put("user_type_alt", App.sSelf.getUserType());
                values.put("parent_id", App.sSelf.getParentId());

                // Update-then-insert: the row keyed by api_id is updated, and only when no row
                // matched is api_id added and a new row inserted.
                int rows = resolver.update(UsersTable.CONTENT_URI, values,
                        "api_id =? ", new String[]{App.sSelf.getUserId()});

                if (rows == 0) {
                    values.put("api_id", App.sSelf.getUserId());
                    resolver.insert(UsersTable.CONTENT_URI, values);
                }

                // This is the "username||password" format that the biometric success callback
                // splits.
                String toEncrypt = mUsername + "||" + mPassword;
                String encrypted = EncryptionManager.encrypt(toEncrypt);
                Persistence.saveBiometricToken(LoginActivity.this, encrypted);

                return true;

            } catch (Exception e) {
                e.printStackTrace();
                publishProgress(4);
            }
            return false;
        }

        @Override
        protected void onCancelled() {
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
            mLoginTask = null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            onCancelled();

            // On failure nothing else happens here, because the reason was already shown through
            // onProgressUpdate.
            if (success) {
                Persistence.saveBackgroundTime(LoginActivity.this, Persistence.TWO_WEEKS_FROM_START);

                if (!Persistence.getEulaAccepted(LoginActivity.this))
                    mNextIntent = new Intent(LoginActivity.this, EulaActivity.class);
                else
                    mNextIntent = new Intent(LoginActivity.this, MainActivity.class);

                // The saved-credential step decides when mNextIntent is started.
                maybeSaveCreds();
            }
        }

        @Override
        protected void onPreExecute() {
            mSnackbar = StyledSnackbar.make(mUsernameView, R.string.prog_dialog_sign_in_title, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();

            // Signing in as a different username removes the previous user's biometric token
            // before the attempt.
            if (!mUsername.equalsIgnoreCase(Persistence.getUsername(LoginActivity.this)))
                deleteBiometricToken();
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
            switch (values[0]) {
                case 1:
                    StyledSnackbar.make(mUsernameView, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
                    break;
                case 2:
                    StyledSnackbar.make(mUsernameView, R.string.error_incorrect_login, Snackbar.LENGTH_LONG).show();
                    // After an incorrect login the saved Google credential is deleted; the
                    // biometric token is deleted as well only when the password field is empty,
                    // meaning the attempt came from biometrics.
                    if (mCredential != null)
                        mCredentialsClient.delete(mCredential);
                    if (TextUtils.isEmpty(mPasswordView.getText().toString()))
                        deleteBiometricToken();
                    break;
                case 3:
                    showUserNotSupported();
                    break;
                case 4:
                    StyledSnackbar.make(mUsernameView, R.string.login_failed_unknown, Snackbar.LENGTH_LONG).show();
                    break;
            }
        }

    }
}
