/*
 * Lists the cameras stored in the devices table and drives adding new ones. A CursorLoader filters
 * the device rows and feeds the cursor adapter, and both refresh and a socket reconnect restart
 * it. Long-press and popup-menu clicks go to a CameraClickHandler created in onViewCreated. Adding
 * a camera starts a QR scan. onActivityResult trims the scanned text, and handleQrString splits it
 * into model, serial and verification code, normalises the model and starts the setup activity.
 * Bad or empty scans open a retry-or-manual dialog, whose manual form builds a string that goes
 * through the same parser.
 */
package com.telvilix.fragments.cameras;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.EzVizLivePlayerActivity;
import com.telvilix.activities.SetupCameraActivity;
import com.telvilix.adapters.CamerasCursorAdapter;
import com.telvilix.adapters.CursorRecyclerViewAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Features;
import com.telvilix.util.Persistence;
import com.telvilix.util.SimpleReviewManager;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.ThreadPoolExecutor;

public class CameraListFragment extends CustomListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        PopupMenu.OnMenuItemClickListener {
    //----------------------------------------------------------------------------------------------
    // Data
    //----------------------------------------------------------------------------------------------
    private static final String TAG = CameraListFragment.class.getSimpleName();

    /**
     * Built in the constructor, lent to the adapter, and stopped with shutdownNow in onDestroy.
     */
    private final ThreadPoolExecutor mTaskExecutor;
    // Currently shown dialog.
    private AlertDialog mAlert;
    /**
     * The manual-entry dialog's Add button, captured in its on-show listener; the text watcher
     * enables and disables it as the user types.
     */
    private Button mButton;
    private AccountUser mAccountUser;
    private CameraClickHandler mClickHandler;
    /**
     * Set by calculateTarget immediately before the showcase is built.
     */
    private PointTarget mTarget;

    //----------------------------------------------------------------------------------------------
    // Constructors and destroy.
    //----------------------------------------------------------------------------------------------
    public CameraListFragment() {
        mTaskExecutor = AsyncTask.newCachedThreadPool();
    }

    //----------------------------------------------------------------------------------------------
    // CustomListFragment overrides
    //----------------------------------------------------------------------------------------------
    @Override
    protected void calculateTarget() {
        // Places the showcase point on the add-camera action: x = screen width − horizontal margin
        // − half of 12dp, y = status bar + half the action bar. At density 3 with width 1080,
        // margin 48, status bar 72 and action bar 168, this gives x = 1080 − 48 − 18 = 1014 and y
        // = 72 + 84 = 156.
        int statusBarHeight = getStatusBarHeight();
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // If the theme does not resolve actionBarSize, the height stays 0 and y is just the status
        // bar height.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, dm);
        }
        int horzMargin = res.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int width = (int) (dm.density * 12f);
        int x = dm.widthPixels - horzMargin - (width / 2);
        int y =  statusBarHeight + (actionBarHeight / 2);
        mTarget = new PointTarget(x, y);
    }

    @Override
    protected void createAdapter() {
        mAdapter = new CamerasCursorAdapter(getActivity(), this, mTaskExecutor);
    }

    //----------------------------------------------------------------------------------------------
    // Helper methods
    //----------------------------------------------------------------------------------------------
    private void handleQrString(String qrString) {
        // Splits on runs of whitespace, including the '\r' used by the manual path; a leading
        // blank would give an empty first token and fail the check below.
        String[] tokens = qrString.split("\\s+");
        // We must have a non-empty "model" "SN" "verification code".
        if (tokens.length < 3 || TextUtils.isEmpty(tokens[0]) || TextUtils.isEmpty(tokens[1]) ||
                TextUtils.isEmpty(tokens[2])) {
            showRetryOrManual(qrString);
        } else {
            // The tokens may be separated by any whitespace. Normalize the model and join the
            // first three tokens with '\r' for the setup activity.
            tokens[0] = tokens[0].toLowerCase();
            // Any model containing "alula" becomes "alula" and every other model becomes "ezviz".
            // For example, "EZ-C6N  SN1 VC2" yields "ezviz\rSN1\rVC2"; tokens after the third are
            // dropped.
            boolean isAlula = tokens[0].contains("alula");
            if (isAlula) {
                tokens[0] = "alula";
            } else {
                tokens[0] = "ezviz";
            }
            String parsedQrCode = TextUtils.join("\r", new String[] { tokens[0], tokens[1], tokens[2] });
            // Okay, we are good to go with this. Launch our camera setup activity.
            Intent intent = new Intent(getActivity(), SetupCameraActivity.class);
            intent.putExtra("qr_string", parsedQrCode);
            startActivity(intent);
        }
    }

    @Override
    public void maybeDisplayShowcase() {
        // The in-memory flag avoids asking persistence again once the showcase has been handled.
        if (mHasBeenShowcased) {
            return;
        }

        // The flag is stored under a fixed id, and the value returned by saveShowcaseId becomes
        // the in-memory flag.
        mHasBeenShowcased = Persistence.hasBeenShowcased(getActivity(),
                2131361886L);
        if (!mHasBeenShowcased) {
            mHasBeenShowcased = Persistence.saveShowcaseId(getActivity(),
                    2131361886L, true);
            calculateTarget();

            new ShowcaseView.Builder(getActivity())
                    .setTarget(mTarget)
                    .setContentTitle(R.string.add_a_camera)
                    .setContentText(R.string.add_a_camera_description)
                    .hideOnTouchOutside()
                    .withMaterialShowcase()
                    .blockAllTouches()
                    .setStyle(R.style.CustomShowcaseTheme)
                    .build()
                    .show();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Fragment overrides
    //----------------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // We only react if this is our QR code request and it wasn't cancelled.
        if (requestCode == 49374 && resultCode != Activity.RESULT_CANCELED) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            // A missing result or null contents, such as a scan that was backed out of, lead to
            // the retry dialog with no prefill text.
            if (scanResult != null && scanResult.getContents() != null) {
                String scannedText = scanResult.getContents();
                if (TextUtils.isEmpty(scannedText)) {
                    showRetryOrManual(null);
                } else {
                    // Trimmed so surrounding whitespace neither counts as content nor produces an
                    // empty first token in handleQrString.
                    scannedText = scannedText.trim();

                    if (TextUtils.isEmpty(scannedText)) {
                        showRetryOrManual(null);
                    } else {
                        handleQrString(scannedText);
                    }
                }
            } else {
                showRetryOrManual(null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Fetches only _id, device_id and name for rows matching the fixed filter, sorted by name;
        // the click handler reads tags itself from the row.
        return new CursorLoader(getActivity(), DevicesTable.CONTENT_URI,
                new String[] { "_id", "device_id", "name"},
                "suspended = 0 AND program_id = 4096",
                null,
                "name");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cameras_menu, menu);
    }

    @Override
    public void onDestroy() {
        // Interrupts adapter work still running, then lets the handler stop its own pool and
        // dismiss its dialogs; mClickHandler is created in onViewCreated.
        mTaskExecutor.shutdownNow();
        mClickHandler.destroy();
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onItemLongClick(View v, int position, long id) {
        // Always consumes the long-press; the handler decides whether a menu appears.
        mClickHandler.handleLongClick(v, id);
        return true;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((CursorRecyclerViewAdapter) mAdapter).swapCursor(data);
        setListShown(true);
        updateEmptyStatus(true);
        mSwipe.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CursorRecyclerViewAdapter) mAdapter).swapCursor(null);
        setListShown(true);
        updateEmptyStatus();
        mSwipe.setRefreshing(false);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        return mClickHandler.onMenuItemClick(menuItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.add_camera) {
            // Demo mode blocks adding with a snackbar before any limit check.
            if (App.sDemoMode) {
                StyledSnackbar.make(mSwipe, R.string.toast_not_available_in_demo,
                        Snackbar.LENGTH_LONG).show();
            } else {
                maybeAddCamera();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void maybeAddCamera() {
        // The camera limit comes from Features; once it is reached, a dialog shows instead of the
        // scanner.
        if (Features.getInstance().canAddCameras()) {
            startQRScanner();
        } else {
            showCameraLimitReached();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Only account owners see the add item; mAccountUser is set in onViewCreated.
        menu.findItem(R.id.add_camera).setVisible(mAccountUser.isAccountOwner());
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRefresh() {
        // Restarting loader 0 discards the old query and runs onCreateLoader again.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onSocketConnected() {
        onRefresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A review prompt is considered only when the live player's exit flag is set, and the flag
        // is cleared either way so it fires once per setting.
        if (EzVizLivePlayerActivity.sExiting) {
            SimpleReviewManager.maybePromptForReview(getActivity());
        }
        EzVizLivePlayerActivity.sExiting = false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAccountUser = AccountUser.getUser(getActivity());
        // The handler uses mSwipe as its snackbar root and the child fragment manager for the
        // group picker.
        mClickHandler = new CameraClickHandler(getActivity(), getChildFragmentManager(),
                mDeviceId, mSwipe);
        mSwipe.setEnabled(true);
        setEmptyText(R.string.no_cameras);
        setSupportsAdding(mAccountUser.isAccountOwner());
        setAddButtonText(R.string.add_a_camera);
        // The empty-state add button uses the same limit check as the menu item.
        setAddButtonClickListener(view1 -> maybeAddCamera());
    }

    public void showCameraLimitReached() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so only OK closes it.
        builder.setCancelable(false);
        builder.setTitle(R.string.dlg_camera_limit_reached_title);
        builder.setMessage(R.string.dlg_camera_limit_reached_msg);
        builder.setPositiveButton(android.R.string.ok, null);
        mAlert = builder.create();
        mAlert.show();
    }

    private void showDataInputDialog(String message) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        @SuppressLint("InflateParams")
        View v = inflater.inflate(R.layout.dialog_add_camera_input, null);
        TextInputEditText serialNumberView = v.findViewById(R.id.serial_number);
        TextInputEditText verificationCodeView = v.findViewById(R.id.verification_code);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Add is enabled only while both fields are non-empty.
                mButton.setEnabled(!TextUtils.isEmpty(serialNumberView.getText()) &&
                        !TextUtils.isEmpty(verificationCodeView.getText()));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.dlg_manual_data_input_title);
        builder.setView(v);
        builder.setNegativeButton(android.R.string.cancel, null);
        // If the scanned text names a known camera type, prefill the fields from its tokens.
        if (message != null && (message.toLowerCase().contains("ezviz") ||
                message.toLowerCase().contains("alula"))) {
            String[] tokens = message.split("\\s+");
            if (tokens.length > 1) {
                serialNumberView.setText(tokens[1]);
            }
            if (tokens.length > 2) {
                verificationCodeView.setText(tokens[2]);
            }
        }

        // Listeners are attached after the prefill so setText does not reach afterTextChanged
        // before mButton exists.
        serialNumberView.addTextChangedListener(textWatcher);
        verificationCodeView.addTextChangedListener(textWatcher);

        builder.setPositiveButton(R.string.btn_add, (dialog, which) -> {
            // Manual entries are always labelled alula and joined with '\r'. handleQrString's
            // whitespace split reads that back as three tokens unless a field itself contains
            // spaces.
            String code = "alula\r" + serialNumberView.getText().toString() + "\r" +
                    verificationCodeView.getText().toString();
            handleQrString(code);
        });

        mAlert = builder.create();
        // Dialog buttons exist only once the dialog is shown, so the button is captured and its
        // initial state set here.
        mAlert.setOnShowListener(dialogInterface ->
        {
            mButton = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
            mButton.setEnabled(!TextUtils.isEmpty(serialNumberView.getText()) &&
                    !TextUtils.isEmpty(verificationCodeView.getText()));
        });
        // Not shown if the activity is gone or finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mAlert.show();
        }
    }

    private void showRetryOrManual(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.dlg_add_camera_failed_title);
        builder.setMessage(R.string.dlg_add_camera_failed_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        // Retry reopens the scanner, while manual entry passes along the original text for
        // prefill; scan failures pass null, so the form opens empty.
        builder.setPositiveButton(R.string.retry, (dialog, which) -> startQRScanner());
        builder.setNeutralButton(R.string.add_manually, (dialog, which) -> showDataInputDialog(message));
        mAlert = builder.create();
        mAlert.show();
    }

    private void startQRScanner() {
        // Scanning requires a connection; otherwise only a snackbar appears.
        if (App.isConnected(getActivity())) {
            IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
            integrator.setOrientationLocked(false);
            integrator.setPrompt(getString(R.string.scan_qr_code));
            // Uses camera 0, a 20-second timeout and no beep.
            integrator.setCameraId(0);
            integrator.setTimeout(20000);
            integrator.setBeepEnabled(false);
            integrator.initiateScan();
        } else {
            StyledSnackbar.make(mSwipe, R.string.dialog_not_connected_msg, Snackbar.LENGTH_LONG)
                    .show();
        }
    }
}
