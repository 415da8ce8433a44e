/*
 * Shows the app preference screen with two settings: the "validate_on_resume" switch and the
 * "background_duration" slider. Changing the switch first needs a biometric prompt or the stored
 * password. Only after that check passes does maybeUpdateSetting flip the switch. Each change is
 * saved locally and then sent to the account through updateAccountPreference on a background task.
 * The on-screen value is rolled back if that request fails. Account owners are asked whether a
 * change applies to all users. A local broadcast of "ACTION_PREFERENCES_UPDATED" reloads both
 * controls from Persistence while the fragment is started.
 */
package com.telvilix.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.fragments.panels.LegacyPanelFragment;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.Persistence;
import com.telvilix.util.Self;
import com.telvilix.widgets.SeekBarPreference;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public class AppSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener
{
    private static final String TAG = "AppSettingsFragment";

    /**
     * Length in milliseconds of the enter and exit move animation.
     */
    protected static final long DURATION = 200;

    /**
     * Runs the update tasks. It is shut down in onDestroy.
     */
    protected final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();

    protected ActionBar        mActionBar;
    /**
     * Set in onStart. It decides whether the biometric prompt or the password dialog guards the
     * validate switch.
     */
    protected boolean          mBiometricCapable;
    protected LocalBroadcastManager mBroadcastMan;
    protected AccountUser      mAccountUser;
    protected AlertDialog      mAlert;
    /**
     * Null or empty when the fragment shows the root preference screen. Otherwise it is the key of
     * the nested screen, and onResume uses that screen's title as the subtitle.
     */
    protected String           mRootKey;

    private BiometricPrompt mBiometricPrompt;
    private SeekBarPreference  mDuration;
    private SwitchPreference   mOnResume;

    /**
     * Registered in onStart and unregistered in onStop, so refreshes only happen while the
     * fragment is started. It does nothing once the activity is finishing.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Activity activity = getActivity();
            String action = intent.getAction();
            if(activity == null || activity.isFinishing() || TextUtils.isEmpty(action))
            {
                return;
            }

            switch(action)
            {
                case "ACTION_PREFERENCES_UPDATED":
                    initView();
                    break;
            }
        }
    };

    /**
     * Reads the stored values again. It is called from onStart and from the broadcast receiver,
     * and it skips any preference missing from the current screen.
     */
    protected void initView()
    {
        if(mOnResume != null)
        {
            mOnResume.setChecked(Persistence.getValidateOnResume(getActivity()));
        }

        if(mDuration != null)
        {
            mDuration.setValue(Persistence.getBackgroundDuration(getActivity()));
        }
    }

    /**
     * Runs after the identity check. valid is true on a correct password or a matching biometric
     * and false on a failed biometric attempt.
     */
    protected void maybeUpdateSetting(Preference preference, boolean valid)
    {
        if(valid)
        {
            SwitchPreference switchPreference = (SwitchPreference) preference;
            // onPreferenceChange returned false, so the switch has not changed yet. It is toggled
            // here by hand, and updateValidate reverses it if the request fails.
            boolean validate = !switchPreference.isChecked();
            switchPreference.setChecked(validate);
            AccountUser accountUser = AccountUser.getUser(getActivity());
            // Only an owner turning validation on is asked about all users. Turning it off, or a
            // non-owner change, applies to this user only.
            if(validate && accountUser.isAccountOwner())
            {
                showConfirmAllUsersValidate(switchPreference);
            }
            else
            {
                updateValidate(switchPreference, validate, false);
            }
        }
        else
        {
            StyledSnackbar.make(getView(), R.string.toast_no_permission_to_change, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        // The slide direction comes from a static field shared with LegacyPanelFragment, so this
        // screen moves the same way as the panel navigation.
        return MoveAnimation.create(LegacyPanelFragment.sNavAnimationDirection, enter, DURATION);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        setPreferencesFromResource(R.xml.app_preferences, rootKey);
        mRootKey = rootKey;
    }

    @Override
    public void onDestroy()
    {
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        if(mBiometricPrompt != null)
        {
            mBiometricPrompt.cancelAuthentication();
            mBiometricPrompt = null;
        }
        if(mAlert != null)
        {
            mAlert.dismiss();
            mAlert = null;
        }
        super.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object object)
    {
        String key = preference.getKey();
        // Returning false keeps the switch in its current state until the user passes the
        // biometric prompt or password check.
        if(key.equals("validate_on_resume"))
        {
            if(mBiometricCapable)
            {
                useBiometrics(preference);
            }
            else
            {
                showPasswordDialog(preference, false);
            }

            return false;
        }
        else if(key.equals("background_duration"))
        {
            SeekBarPreference seekBarPreference = (SeekBarPreference) preference;
            // The new slider value arrives as a boxed Integer. getValue() still holds the old
            // value, which is passed along so a failed update can restore it.
            int duration = (int) object;
            if(AccountUser.getUser(getActivity()).isAccountOwner())
            {
                showConfirmAllUsersBackground(seekBarPreference, seekBarPreference.getValue(), duration);
            }
            else
            {
                updateBackground(seekBarPreference, seekBarPreference.getValue(), duration, false);
            }

            // Returning true lets the slider keep the new value right away. updateBackground puts
            // back the old value if saving fails.
            return true;
        }

        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Falls back to the generic settings title when no nested screen is open.
        if(TextUtils.isEmpty(mRootKey))
        {
            mActionBar.setSubtitle(R.string.action_settings);
        }
        else
        {
            Preference pref = findPreference(mRootKey);
            mActionBar.setSubtitle(pref.getTitle());
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        initView();

        // Biometric support is only checked from API 23. Below that, mBiometricCapable stays false
        // and the password dialog is always used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            BiometricManager biometricManager = BiometricManager.from(getActivity());
            // Only an enrolled biometric counts; the prompt accepts biometrics only.
            mBiometricCapable = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                    == BiometricManager.BIOMETRIC_SUCCESS;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_PREFERENCES_UPDATED");
        // mBroadcastMan is assigned in onViewCreated, which runs before onStart.
        mBroadcastMan.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onStop()
    {
        // Pairs with the registration in onStart.
        mBroadcastMan.unregisterReceiver(mReceiver);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mAccountUser = AccountUser.getUser(getActivity());
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        mOnResume = (SwitchPreference) findPreference("validate_on_resume");
        if(mOnResume != null)
        {
            mOnResume.setOnPreferenceChangeListener(this);
            // An inherited setting can only be edited by the account owner. Any other setting is
            // editable by everyone.
            mOnResume.setEnabled(!Persistence.isInherited("validate_on_resume") || mAccountUser.isAccountOwner());
        }

        mDuration = (SeekBarPreference) findPreference("background_duration");
        if(mDuration != null)
        {
            // Falls back to 300 seconds when the system has no screen-off timeout stored.
            int timeoutSecs = 300;
            try
            {
                ContentResolver resolver = getActivity().getContentResolver();
                timeoutSecs = Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT);
                // The system value is in milliseconds. For example, 30000 becomes a slider maximum
                // and default of 30 seconds.
                timeoutSecs = timeoutSecs / 1000;
            }
            catch(Settings.SettingNotFoundException e)
            {
                e.printStackTrace();
            }

            mDuration.setMax(timeoutSecs);
            mDuration.setDefaultValue(timeoutSecs);
            mDuration.setOnPreferenceChangeListener(this);
            mDuration.setEnabled(!Persistence.isInherited("background_duration") || mAccountUser.isAccountOwner());
        }

        mBroadcastMan = LocalBroadcastManager.getInstance(getActivity());
    }

    /**
     * Both buttons commit the same change and differ only in the allUsers flag. The dialog cannot
     * be cancelled, so one of them must be chosen.
     */
    private void showConfirmAllUsersBackground(SeekBarPreference seekBarPreference, int oldVal, int newVal)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(R.string.confirm_all_users_title);
        alertDialogBuilder.setMessage(R.string.confirm_all_users_msg);
        alertDialogBuilder.setPositiveButton(R.string.all_users, (dialog, which) -> updateBackground(seekBarPreference, oldVal, newVal, true));
        alertDialogBuilder.setNegativeButton(R.string.just_me, (dialog, which) -> updateBackground(seekBarPreference, oldVal, newVal, false));
        mAlert = alertDialogBuilder.create();
        mAlert.show();
    }

    private void showConfirmAllUsersValidate(SwitchPreference pref)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(R.string.confirm_all_users_title);
        alertDialogBuilder.setMessage(R.string.confirm_all_users_msg);
        alertDialogBuilder.setPositiveButton(R.string.all_users, (dialog, which) -> updateValidate(pref, true, true));
        alertDialogBuilder.setNegativeButton(R.string.just_me, (dialog, which) -> updateValidate(pref, true, false));
        mAlert = alertDialogBuilder.create();
        mAlert.show();
    }

    /**
     * Reads the saved login from the encrypted biometric token and checks the typed password
     * against it. If the token is empty, or does not split into exactly two parts on "||", no
     * dialog is shown and the switch stays unchanged.
     */
    protected void showPasswordDialog(Preference preference, boolean showError)
    {
        String serialized = EncryptionManager.decrypt(Persistence.getBiometricToken(getActivity()));
        if(TextUtils.isEmpty(serialized))
        {
            return;
        }

        String[] credentials = TextUtils.split(serialized, "\\|\\|");
        if(credentials.length != 2)
        {
            return;
        }

        String username = credentials[0];
        String password = credentials[1];

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View customView = inflater.inflate(R.layout.dialog_resume_password, null);
        TextInputEditText usernameField = customView.findViewById(R.id.username);
        TextInputEditText passwordField = customView.findViewById(R.id.password);
        // Shows the username in a masked form and disables the field, so only the password can be
        // typed.
        usernameField.setText(Self.obscureUsername(username));
        usernameField.setEnabled(false);

        if(App.sDemoMode)
        {
            passwordField.setText("demo1234");
        }

        if(showError)
        {
            passwordField.setError(getString(R.string.error_incorrect_login));
        }
        else
        {
            passwordField.setError(null);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(customView);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(R.string.app_login_to_continue_title);
        if(mBiometricCapable)
        {
            // Lets the user switch to the biometric prompt from the password dialog when the
            // device supports it.
            alertDialogBuilder.setNeutralButton(R.string.biometric_login_title, (dialog, which) -> useBiometrics(preference));
        }
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String testPassword = passwordField.getText().toString();
            if(password.equals(testPassword))
            {
                maybeUpdateSetting(preference, true);
            }
            else
            {
                // A wrong password opens the dialog again with an error on the password field, so
                // the user can try until they get it right or cancel.
                showPasswordDialog(preference, true);
            }
        });

        mAlert = alertDialogBuilder.create();
        // Focusing the field only after the dialog is shown makes sure the view is attached.
        mAlert.setOnShowListener(dialog -> passwordField.requestFocus());
        mAlert.show();
    }

    /**
     * Saves the new duration locally first, then sends it to the account. The task returns 1 when
     * the response is a non-empty JSON object and -1 on an empty response or any exception. Demo
     * mode returns 1 without saving or sending.
     */
    private void updateBackground(SeekBarPreference seekBarPreference, int oldVal, int newVal, boolean allUsers)
    {
        new AsyncTask<Void, Void, Integer>(mTaskExecutor)
        {
            @Override
            protected Integer doInBackground(Void... params)
            {
                if(App.sDemoMode)
                {
                    return 1;
                }

                try
                {
                    Persistence.saveBackgroundDuration(AppSettingsFragment.this.getActivity(), newVal);

                    String response;
                    response = AlulaRequest.updateAccountPreference(mAccountUser.getApiUserId(), seekBarPreference.getKey(),
                            String.valueOf(newVal), allUsers);

                    if(!TextUtils.isEmpty(response))
                    {
                        new JSONObject(response); // fails if the response is not valid JSON
                        return 1;
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                return -1;
            }

            @Override
            protected void onPostExecute(Integer result)
            {
                // A failed save only puts back oldVal on screen, and only while the fragment is
                // visible. The locally saved value is left as it is.
                if(result != 1 && AppSettingsFragment.this.isVisible())
                {
                    seekBarPreference.setValue(oldVal);
                    if(result == 0)
                    {
                        StyledSnackbar.make(AppSettingsFragment.this.getView(), R.string.toast_no_permission_to_change, Snackbar.LENGTH_LONG).show();
                    }
                    else
                    {
                        StyledSnackbar.make(AppSettingsFragment.this.getView(), R.string.adjust_settings_failed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        }.execute(true);
    }

    /**
     * Works like updateBackground but for a switch. The preference key decides whether the disarm
     * or resume validation flag is stored locally, and the same key is sent to the account with
     * the value "true" or "false".
     */
    protected void updateValidate(SwitchPreference pref, boolean validate, boolean allUsers)
    {
        new AsyncTask<Void, Void, Integer>(mTaskExecutor)
        {
            @Override
            protected Integer doInBackground(Void... params)
            {
                if(App.sDemoMode)
                {
                    return 1;
                }

                try
                {
                    if(Persistence.VALIDATE_ON_DISARM_KEY.equals(pref.getKey()))
                    {
                        Persistence.saveValidateOnDisarm(AppSettingsFragment.this.getActivity(), validate);
                    }
                    else
                    {
                        Persistence.saveValidateOnResume(AppSettingsFragment.this.getActivity(), validate);
                    }

                    String response;
                    response = AlulaRequest.updateAccountPreference(mAccountUser.getApiUserId(), pref.getKey(),
                            String.valueOf(validate), allUsers);

                    if(!TextUtils.isEmpty(response))
                    {
                        new JSONObject(response); // fails if the response is not valid JSON
                        return 1;
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                return -1;
            }

            @Override
            protected void onPostExecute(Integer result)
            {
                if(result != 1 && AppSettingsFragment.this.isVisible())
                {
                    // Switch state back
                    pref.setChecked(!pref.isChecked());

                    if(result == 0)
                    {
                        StyledSnackbar.make(AppSettingsFragment.this.getView(), R.string.toast_no_permission_to_change, Snackbar.LENGTH_LONG).show();
                    }
                    else
                    {
                        StyledSnackbar.make(AppSettingsFragment.this.getView(), R.string.adjust_settings_failed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        }.execute(true);
    }

    /**
     * The callback runs on the main thread. A success passes the check. A single failed match
     * shows the no-permission message. An error other than a cancel, such as the negative "use
     * credentials" button, falls back to the password dialog.
     */
    protected void useBiometrics(Preference preference)
    {
        Executor executor = ContextCompat.getMainExecutor(getActivity());
        mBiometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString)
            {
                super.onAuthenticationError(errorCode, errString);
                if(errorCode == BiometricPrompt.ERROR_CANCELED)
                {
                    return; // Do nothing
                }

                showPasswordDialog(preference, false);
            }

            @Override
            public void onAuthenticationFailed()
            {
                super.onAuthenticationFailed();
                maybeUpdateSetting(preference, false);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result)
            {
                super.onAuthenticationSucceeded(result);
                maybeUpdateSetting(preference, true);
            }
        });

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_auth_title))
                .setSubtitle(getString(R.string.biometric_auth_prompt))
                .setNegativeButtonText(getString(R.string.biometric_login_use_credentials))
                .setConfirmationRequired(false)
                .build();

        // The prompt is stored so that onPause can cancel it.
        mBiometricPrompt.authenticate(promptInfo);
    }
}
