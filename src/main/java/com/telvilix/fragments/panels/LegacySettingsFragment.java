/*
 * Shows the settings screen for one legacy panel, identified by mDeviceId, and lets the account
 * owner rename it. A cursor loader watches that device's row and feeds onLoadFinished, which fills
 * the action bar title and the panel type and firmware preferences, and records whether the panel
 * is online. The rename preference is enabled only while the device's best communication path is
 * connected and the panel is online. This is rechecked on each load and on each socket broadcast
 * received between onStart and onStop. A rename goes through a dialog and then RenameTask, which
 * sends the request off the main thread and writes the new name back to the devices table.
 */
package com.telvilix.fragments.panels;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.Preference;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.telvilix.R;
import com.telvilix.activities.NotificationsActivity;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.fragments.AppSettingsFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Features;
import com.telvilix.util.NotificationUtils;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.ThreadPoolExecutor;

public class LegacySettingsFragment extends AppSettingsFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "LegacySettingsFragment";

    /**
     * Broadcast receiver that updates the buttons when the socket connects or disconnects.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();
            String action = intent.getAction();
            // The activity check drops broadcasts that arrive while the fragment is detached or
            // its activity is closing, because the handlers go on to change preferences.
            if (activity != null && !activity.isFinishing() && !TextUtils.isEmpty(action)) {
                if (action.equals("ACTION_SOCKET_CONNECTED")) {
                    onSocketConnected();
                } else if (action.equals("ACTION_SOCKET_DISCONNECTED")) {
                    onSocketDisconnected();
                }
            }
        }
    };

    protected Preference mFirmware;

    /**
     * Set from the row's online column, where only the value 1 counts as online, and false when no
     * row is returned.
     */
    protected boolean mOnline;

    /**
     * Last loaded or renamed name, used to prefill the rename dialog and to skip renames that
     * change nothing.
     */
    protected String mPanelName;

    private Preference mRenamePanel;
    protected Preference mPanelType;

    /**
     * Must be set through setDeviceId or restored from saved state before onViewCreated starts the
     * loader, because the loader's row URI is built from it.
     */
    public String mDeviceId;

    /**
     * Only the rename preference depends on connectivity. The null check covers calls made before
     * onViewCreated has looked it up.
     */
    protected void configureButtons(boolean enable) {
        if (mRenamePanel != null) {
            mRenamePanel.setEnabled(enable);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Slides in the direction held in LegacyPanelFragment.sNavAnimationDirection over 200 ms.
        return MoveAnimation.create(LegacyPanelFragment.sNavAnimationDirection, enter, 200L);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the four columns read in onLoadFinished are queried, from the single row addressed
        // by the device id appended to the table URI.
        final String [] projection = new String [] {
            "name",
            "online",
            "versionId",
            "auto_cfg",
        };
        final Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId);
        return new CursorLoader(getActivity(), uri, projection,
                null /*selection*/, null /*selectionArgs*/, null /*sortOrder*/);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.legacy_preferences, rootKey);

        mRootKey = rootKey;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor means the device row is missing, so the panel is treated as
        // offline and rename ends up disabled below.
        if (data != null && data.moveToFirst()) {
            mOnline = data.getInt(data.getColumnIndex("online")) == 1;
            String panelName = data.getString(data.getColumnIndex("name"));
            mActionBar.setTitle(panelName);

            mPanelName = data.getString(data.getColumnIndex("name"));

            if (mPanelType != null) {
                int autoConfValue = data.getInt(data.getColumnIndex(
                        "auto_cfg"));
                // An auto_cfg value with no matching type hides the panel type entry. Otherwise
                // the entry shows the type's label, and it stays visible only when Features allows
                // security for this device.
                DeviceType deviceType = DeviceType.getTypeFromAutoCfg(autoConfValue);

                if (deviceType == null) {
                    //verify a valid device type
                    mPanelType.setVisible(false);
                } else {
                    mPanelType.setSummary(deviceType.getStringResourceId());
                    if (Features.getInstance().showSecurity(mDeviceId)) {
                        mPanelType.setVisible(true);
                    } else {
                        mPanelType.setVisible(false);
                    }
                }
            }

            if (mFirmware != null) {
                String firmwareVersion = data.getString(data.getColumnIndex(
                        "versionId"));
                // A null or empty version hides the firmware entry instead of showing a blank
                // summary.
                if (TextUtils.isEmpty(firmwareVersion)) {
                    mFirmware.setVisible(false);
                } else {
                    mFirmware.setVisible(true);
                    mFirmware.setSummary(firmwareVersion);
                }
            }
        } else {
            mOnline = false;
        }

        // Both must hold, so a connected path with the panel reported offline still leaves rename
        // disabled.
        configureButtons(CommPathChooser.getBestPath(mDeviceId).isConnected() && mOnline);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the id when the fragment is recreated from saved state. setRetainInstance keeps
        // the instance across configuration changes, so the field normally survives without the
        // bundle.
        if (savedInstanceState != null && savedInstanceState.containsKey("device_id")) {
            mDeviceId = savedInstanceState.getString("device_id");
        }
        setRetainInstance(true);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        final String key = preference.getKey();

        // The notifications screen receives the device id as an extra. Keys not handled here fall
        // through to the superclass.
        if (key.equals("rename_panel")) {
            showRenameDialog();
            return true;
        } else if (key.equals("notification_settings")) {
            Intent intent = new Intent(getActivity(), NotificationsActivity.class);
            intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
            startActivity(intent);
            return true;
        }

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putString("device_id", mDeviceId);
        super.onSaveInstanceState(state);
    }

    /**
     * Both socket handlers ask for the device's current best path instead of trusting the
     * broadcast, so the button state follows the actual connection.
     */
    protected void onSocketConnected() {
        configureButtons(
                CommPathChooser.getBestPath(mDeviceId).isConnected() && mOnline);
    }

    protected void onSocketDisconnected() {
        configureButtons(
                CommPathChooser.getBestPath(mDeviceId).isConnected() && mOnline);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_SOCKET_CONNECTED");
        intentFilter.addAction("ACTION_SOCKET_DISCONNECTED");
        // Registered only between onStart and onStop, so no broadcasts arrive while the fragment
        // is stopped. The unregister in onStop must stay paired with this call.
        mBroadcastMan.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        mBroadcastMan.unregisterReceiver(mReceiver);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRenamePanel = findPreference("rename_panel");
        if (mRenamePanel != null) {
            // Starts disabled until a load confirms the panel is online and connected, and is
            // shown only to the account owner.
            mRenamePanel.setEnabled(false);
            mRenamePanel.setVisible(mAccountUser.isAccountOwner());
        }

        mPanelType = findPreference("panel_type");

        mFirmware = findPreference("firmware_version");

        // The preferences must be looked up before the loader starts, because onLoadFinished fills
        // them in.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    private void showRenameDialog() {
        LayoutInflater inflater =
        LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_system_input, null);

        final TextInputEditText textInputBox =
                dialogView.findViewById(R.id.text_input_box);
        textInputBox.setText(mPanelName);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setTitle(R.string.dialog_rename_system_title);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
            String newName = textInputBox.getText().toString();
            // Empty or whitespace-only input is ignored, and so is a trimmed name equal to the
            // current one. That equality check runs before the characters below are stripped.
            if (TextUtils.isEmpty(newName) || TextUtils.isEmpty(newName.trim())) {
                return;
            }
            newName = newName.trim();

            if (!TextUtils.isEmpty(mPanelName) && newName.equals(mPanelName)) {
                return;
            }

            //strips panel names of special characters
            String tempName = newName.replace("\"", "");
            tempName = tempName.replace("<", "");
            tempName = tempName.replace(">", "");
            tempName = tempName.replace("^", "");
            new RenameTask(mTaskExecutor, tempName).execute(true);
        });

        mAlert = builder.create();
        mAlert.show();
    }

    /**
     * Runs on mTaskExecutor. onPreExecute runs on the main thread: it captures the application
     * context and the channel group id, then shows an indefinite snackbar. doInBackground sends
     * the rename and updates local data. onPostExecute hides the snackbar and applies the name to
     * the screen.
     */
    private class RenameTask extends AsyncTask<Void, Void, Boolean> {

        private Snackbar mSnackbar;
        private final String mNewName;
        private Context mContext;
        private String mChannelGroupId;

        RenameTask(ThreadPoolExecutor executor, String newName) {
            super(executor);
            mNewName = newName;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            Context context =
                    mContext;
            // The devices row and the notification channel change only after the remote rename
            // reports success, so a failed request leaves the stored name as it was.
            success = AlulaRequest.renameDevice(mDeviceId, mNewName);
            if (success) {
                ContentValues values = new ContentValues();
                values.put("name", mNewName);

                // Uses the application context captured in onPreExecute rather than reaching the
                // activity from the background thread.
                ContentResolver resolver = context.getContentResolver();
                Uri devices = Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId);
                resolver.update(devices, values, null /*where*/, null /*selectionArgs*/);

                // update notification channel for new name
                NotificationUtils.createChannel(context,
                        mChannelGroupId,
                        mDeviceId, mNewName, NotificationManager.IMPORTANCE_DEFAULT);
            }
            return success;
        }

        @Override
        protected void onCancelled() {
            // Also called from onPostExecute, so it must cope with a snackbar that is already
            // null.
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onCancelled();
            if (success) {
                // Setting mPanelName here means a second rename dialog compares against the new
                // name even before the loader reloads.
                mActionBar.setTitle(mNewName);
                mPanelName = mNewName;
            }
        }

        @Override
        protected void onPreExecute() {
            if (mSnackbar != null) {
                mSnackbar.dismiss();
            }
            // Needs the fragment to be attached, since it reads the activity, a string resource
            // and the view.
            mContext = getActivity().getApplicationContext();
            mChannelGroupId = getString(R.string.notif_channel_group_id_security);
            mSnackbar = StyledSnackbar.make(getView(),
                    R.string.dialog_renaming_system, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();
        }
    }
}
