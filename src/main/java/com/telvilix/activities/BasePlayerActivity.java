package com.telvilix.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.Persistence;
import com.telvilix.util.Self;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Base of the screens that play a camera's video: the live view and the clip player.
 *
 * It holds the camera being shown and the sizes the players fit their video into, and lays the
 * player out again through setupUI whenever the screen is shown or turned. It also offers the
 * checks a player may need: the storage permission for saving pictures and clips, and asking the
 * user to sign in again (fingerprint or password) when validate-on-resume requires it.
 */
public abstract class BasePlayerActivity extends BaseActivity {

    /**
     * Names saved pictures, recordings and downloaded clips by time, e.g. "20240501_134510".
     */
    static final SimpleDateFormat sFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * Request code of the storage permission; the players repeat the pending click when it is
     * granted.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 100;

    private static final String STATE_ASPECT = "aspect";
    private static final String STATE_CAMERA_NAME = "camera_name";
    private static final String STATE_DEVICE_ID = "device_id";
    private static final String STATE_HARDWARE_ID = "hardware_id";
    private static final String STATE_KEY_CODE = "key_code";
    private static final String STATE_SERIAL_NUMBER = "serial_number";

    int mActionBarHeight;
    AlertDialog mAlert;
    /**
     * Video height divided by width, from CameraUtils.getAspect.
     */
    float mAspect = 0.5625f;
    boolean mBiometricCapable;
    String mCameraName;
    View mControlsArea;
    float mCurrentScale = 1f;
    String mDeviceId;
    String mHardwareId;
    String mKeyCode;
    View mPlayerArea;
    View mPlayerOptions;
    SurfaceView mPlayerView;
    String mSerialNumber;
    int mStatusBarHeight;

    private BiometricPrompt mBiometricPrompt;

    /**
     * Hides the action bar and the system bars, for a landscape player. A swipe from the edge
     * shows the system bars for a moment.
     */
    void hide() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * Asks for the storage permission unless it is granted. The answer arrives in
     * onRequestPermissionsResult with REQUEST_STORAGE_PERMISSION.
     */
    void maybeGetSdCardPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_STORAGE_PERMISSION);
    }

    /**
     * Asks the user to sign in again when validate-on-resume requires it; userValidated follows
     * a success. Players override this to start playing only once the user is validated.
     */
    void maybeValidateUser() {
        if (!Persistence.isValidationRequired(this)) {
            return;
        }
        if (mBiometricCapable) {
            useBiometrics();
        } else {
            showPasswordDialog(false);
        }
    }

    /**
     * The action bar and the status bar take height out of the screen in portrait, so the players
     * subtract them. Both are read again on every turn of the screen.
     */
    private void measureBars() {
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            mActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            mStatusBarHeight = getResources().getDimensionPixelSize(id);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        measureBars();
        setupUI();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        measureBars();

        // An enrolled fingerprint can stand in for the password from API 23 on; the prompt
        // accepts biometrics only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int canAuth = BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
            mBiometricCapable = canAuth == BiometricManager.BIOMETRIC_SUCCESS;
        }

        // A recreated player does not read its intent again, so the camera comes back from here.
        if (savedInstanceState != null) {
            mAspect = savedInstanceState.getFloat(STATE_ASPECT, mAspect);
            mCameraName = savedInstanceState.getString(STATE_CAMERA_NAME);
            mDeviceId = savedInstanceState.getString(STATE_DEVICE_ID);
            mHardwareId = savedInstanceState.getString(STATE_HARDWARE_ID);
            mKeyCode = savedInstanceState.getString(STATE_KEY_CODE);
            mSerialNumber = savedInstanceState.getString(STATE_SERIAL_NUMBER);
        }
    }

    @Override
    protected void onDestroy() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
        super.onDestroy();
    }

    /**
     * The players size their views from the laid-out controls, so setupUI waits for the next
     * layout pass.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        getWindow().getDecorView().post(() -> {
            if (!isFinishing()) {
                setupUI();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putFloat(STATE_ASPECT, mAspect);
        outState.putString(STATE_CAMERA_NAME, mCameraName);
        outState.putString(STATE_DEVICE_ID, mDeviceId);
        outState.putString(STATE_HARDWARE_ID, mHardwareId);
        outState.putString(STATE_KEY_CODE, mKeyCode);
        outState.putString(STATE_SERIAL_NUMBER, mSerialNumber);
        super.onSaveInstanceState(outState);
    }

    /**
     * A prompt left open would call back into a screen the user can no longer see.
     */
    @Override
    protected void onStop() {
        if (mBiometricPrompt != null) {
            mBiometricPrompt.cancelAuthentication();
            mBiometricPrompt = null;
        }
        super.onStop();
    }

    /**
     * Sizes the player for the current orientation.
     */
    abstract void setupUI();

    /**
     * Shows the action bar and the system bars again, for a portrait player.
     */
    void show() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.show(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * Asks for the password stored at login, the same one the fingerprint unlocks. A wrong
     * password opens the dialog again with an error. Without a stored login nothing can be
     * checked, and no dialog opens.
     */
    void showPasswordDialog(boolean showError) {
        final String token = EncryptionManager.decrypt(Persistence.getBiometricToken(this));
        if (TextUtils.isEmpty(token)) {
            return;
        }

        // The stored token is "login||password".
        final String[] array = TextUtils.split(token, "\\|\\|");
        if (array.length != 2) {
            return;
        }

        final String username = array[0];
        final String password = array[1];
        final View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_resume_password, null);
        final TextInputEditText usernameView = promptView.findViewById(R.id.username);
        final TextInputEditText passwordView = promptView.findViewById(R.id.password);
        final TextView reminder = promptView.findViewById(R.id.reminder);

        reminder.setVisibility(View.GONE);

        usernameView.setText(Self.obscureUsername(username));
        usernameView.setEnabled(false);

        if (App.sDemoMode) {
            passwordView.setText("demo1234");
        }

        passwordView.setError(showError ? getString(R.string.error_incorrect_login) : null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(promptView);
        builder.setCancelable(false);
        builder.setTitle(R.string.app_login_to_continue_title);

        if (mBiometricCapable) {
            builder.setNeutralButton(R.string.biometric_login_title, (dialog, which) -> useBiometrics());
        }

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (password.equals(String.valueOf(passwordView.getText()))) {
                userValidated();
            } else {
                showPasswordDialog(true);
            }
        });

        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> passwordView.requestFocus());
        mAlert.show();
    }

    /**
     * Asks for a fingerprint. Any failure other than a cancel from this screen, the "use
     * password" button included, falls back to the password dialog.
     */
    void useBiometrics() {
        if (mBiometricPrompt != null) {
            return;
        }

        mBiometricPrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        mBiometricPrompt = null;
                        // ERROR_CANCELED comes from cancelAuthentication in onStop.
                        if (errorCode != BiometricPrompt.ERROR_CANCELED && !isFinishing()) {
                            showPasswordDialog(false);
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        mBiometricPrompt = null;
                        userValidated();
                    }
                });

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_login_title))
                .setSubtitle(getString(R.string.biometric_login_prompt))
                .setNegativeButtonText(getString(R.string.biometric_login_use_credentials))
                .build();

        mBiometricPrompt.authenticate(promptInfo);
    }

    /**
     * Called once the user has signed in again. The background time is pushed far ahead, the
     * same way a fresh login does, so validation is not asked for again until the app has been in
     * the background once more.
     */
    void userValidated() {
        Persistence.saveBackgroundTime(this, Persistence.TWO_WEEKS_FROM_START);
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }
}
