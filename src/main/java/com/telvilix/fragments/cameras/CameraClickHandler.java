/*
 * Turns a long-press on a camera row into a popup of rename, group and delete actions, and carries
 * those actions out. handleLongClick looks the row up in the devices table and stores its device
 * id, name and tags in fields that onMenuItemClick, the dialogs and the background work read
 * later, so it has to run before any menu action. Rename and delete run off the main thread on
 * this handler's own cached pool. Rename asks the server first, then updates the devices row and
 * the camera's SDK name; delete unregisters the camera, then removes its devices row. destroy
 * shuts the pool and dismisses any open dialog.
 */
package com.telvilix.fragments.cameras;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.telvilix.R;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.fragments.panels.helix.groups.GroupPickerDialogFragment;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Features;
import com.telvilix.widgets.StyledSnackbar;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZGlobalSDK;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * One instance serves a whole list and acts as the listener for the popup it builds, always on the
 * most recently long-pressed row.
 */
public class CameraClickHandler implements PopupMenu.OnMenuItemClickListener {
    //----------------------------------------------------------------------------------------------
    // Inner class
    //----------------------------------------------------------------------------------------------
    private class RenameTask extends AsyncTask<Void, Void, Boolean> {
        //----------------------------------------------------------------------------------------------
        // Data
        //----------------------------------------------------------------------------------------------
        private Snackbar mSnackbar;
        /**
         * Already trimmed by the rename dialog and known to differ from the stored name.
         */
        private String mNewName;

        //----------------------------------------------------------------------------------------------
        // Inner class implementation
        //----------------------------------------------------------------------------------------------
        RenameTask(ThreadPoolExecutor executor, String newName) {
            super(executor);
            mNewName = newName;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The server rename gates every local change: when it returns false, neither table nor
            // the SDK is touched and the task just reports false.
            boolean renamed = AlulaRequest.renameDevice(mSelectedDeviceId, mNewName);
            if (renamed) {
                // Change it in the devices table.
                ContentValues values = new ContentValues();
                values.put("name", mNewName);
                // Devices rows are addressed here by the device id appended to the content URI,
                // not by the list row id.
                Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, mSelectedDeviceId);
                mResolver.update(uri, values, null, null);

                // If the camera has a serial number, rename it in the EZVIZ SDK as well.
                Uri cameraUri = Uri.withAppendedPath(CamerasTable.CONTENT_URI, mSelectedDeviceId);
                // The cameras table is keyed by the same device id; only the serial number is
                // fetched, and a missing row simply skips the SDK step.
                Cursor cursor = mResolver.query(cameraUri, new String[] {
                        "serial_number" }, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String serialNumber = cursor.getString(cursor.getColumnIndex(
                                "serial_number"));
                        // An SDK failure is only logged: the local rename has already been written
                        // and the task still returns true.
                        try {
                            EZGlobalSDK.getInstance().setDeviceName(serialNumber, mNewName);
                        } catch (BaseException baseException) {
                            baseException.printStackTrace();
                        }
                    }
                    // Closed whether or not a row was found.
                    cursor.close();
                }
            }
            return renamed;
        }

        @Override
        protected void onCancelled() {
            if (mSnackbar != null) {
                mSnackbar.dismiss();
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Reuses onCancelled so that both ways the task can end dismiss the progress snackbar.
            onCancelled();
        }

        @Override
        protected void onPreExecute() {
            // Dismisses a snackbar this task already holds before replacing it, so no earlier one
            // is left on screen.
            if (mSnackbar != null) {
                mSnackbar.dismiss();
            }
            // An indefinite snackbar stays visible until onPostExecute or onCancelled dismisses
            // it.
            mSnackbar = StyledSnackbar.make(mRootView, R.string.dialog_renaming_camera,
                    Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------------------------------
    private static final String TAG = CameraClickHandler.class.getSimpleName();

    //----------------------------------------------------------------------------------------------
    // Data
    //----------------------------------------------------------------------------------------------
    private final Context mContext;
    private final FragmentManager mFragMan;
    private final ContentResolver mResolver;
    private final ThreadPoolExecutor mTaskExecutor;
    /**
     * The id the creator passes in, used for feature checks and handed to the group picker; it is
     * distinct from the selected device's id.
     */
    private final String mDeviceId;
    private final View mRootView;

    /**
     * Read by the rename and delete work when it runs on the pool, so it reflects the selection at
     * that moment.
     */
    private String mSelectedDeviceId;
    private String mSelectedDeviceName;
    /**
     * The list row id, truncated to int for the group picker.
     */
    private int mSelectedItemId;
    /**
     * Defaults to "[]" when the row has no tags.
     */
    private String mSelectedDeviceTags;

    /**
     * The rename dialog is kept here for destroy() to dismiss. The delete confirmation is kept in
     * mDeleteAlert.
     */
    private AlertDialog mAlert;
    private android.app.AlertDialog mDeleteAlert;

    //----------------------------------------------------------------------------------------------
    // Constructor and destroy.
    //----------------------------------------------------------------------------------------------
    public CameraClickHandler(Context context, FragmentManager fragmentManager, String deviceId,
                              View rootView) {
        // Each handler owns its pool; destroy is what shuts it down.
        mTaskExecutor = AsyncTask.newCachedThreadPool();
        mContext = context;
        mDeviceId = deviceId;
        mFragMan = fragmentManager;
        mResolver = context.getContentResolver();
        mRootView = rootView;
    }

    //----------------------------------------------------------------------------------------------
    // Helper methods
    //----------------------------------------------------------------------------------------------
    private void deleteCamera() {
        // Runs on the pool and reports nothing to the user; the devices row is deleted only when
        // unregister returns true.
        mTaskExecutor.execute(() -> {
            boolean result = CameraRequest.unregister(mContext, mSelectedDeviceId);
            if (result) {
                Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, mSelectedDeviceId);
                ContentResolver resolver = mResolver;
                resolver.delete(uri, null, null);
            }
        });
    }

    public void destroy() {
        // shutdown lets queued work finish but rejects new tasks, so no rename or delete can be
        // started after destroy.
        mTaskExecutor.shutdown();
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
        if (mDeleteAlert != null) {
            mDeleteAlert.dismiss();
            mDeleteAlert = null;
        }
    }

    public void handleLongClick(View v, long id) {
        mSelectedItemId = (int) id;
        // Cleared first so that a failed lookup leaves no stale selection and the menu stays
        // hidden.
        mSelectedDeviceId = null;
        mSelectedDeviceName = null;

        // The long-press id is used as the devices row key.
        Uri deviceUri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, String.valueOf(id));
        Cursor cursor = mResolver.query(deviceUri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mSelectedDeviceId = cursor.getString(cursor.getColumnIndex(
                        "device_id"));
                mSelectedDeviceName = cursor.getString(cursor.getColumnIndex(
                        "name"));
                mSelectedDeviceTags = cursor.getString(cursor.getColumnIndex(
                        "tags"));
                if (TextUtils.isEmpty(mSelectedDeviceTags)) {
                    mSelectedDeviceTags = "[]";
                }
            }
            cursor.close();
        }

        // The menu appears only when both an id and a name were found.
        if (!TextUtils.isEmpty(mSelectedDeviceId) && !TextUtils.isEmpty(mSelectedDeviceName)) {
            // Anchored to the row's name view, so the popup opens next to the camera name.
            PopupMenu popupMenu = new PopupMenu(mContext, v.findViewById(R.id.name));
            popupMenu.inflate(R.menu.camera_options_menu);
            popupMenu.setOnMenuItemClickListener(this);
            Menu menu = popupMenu.getMenu();
            boolean showGroups = mContext.getResources().getBoolean(R.bool.show_groups);
            boolean showSecurity = Features.getInstance().showSecurity(mDeviceId);
            boolean showHomeAutomation = Features.getInstance().showHomeAutomation(mDeviceId);
            // Groups needs the show_groups resource flag plus at least one of the two features for
            // mDeviceId; for example flag true, security off and home automation on makes it
            // visible.
            menu.findItem(R.id.groups).setVisible(showGroups && (showSecurity || showHomeAutomation));
            AccountUser accountUser = AccountUser.getUser(mContext);
            // Rename and delete are shown only to the account owner; group visibility does not
            // depend on ownership.
            menu.findItem(R.id.rename_camera).setVisible(accountUser.isAccountOwner());
            menu.findItem(R.id.delete).setVisible(accountUser.isAccountOwner());
            popupMenu.show();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Callbacks
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Handled items return true; any other id returns false so the caller can handle it.
        if (id == R.id.rename_camera) {
            showRenameDialog();
            return true;
        } else if (id == R.id.groups) {
            // The picker receives the list's device id, the selected row's tags and item id, and
            // the devices table URI.
            GroupPickerDialogFragment fragment = new GroupPickerDialogFragment();
            fragment.setDeviceId(mDeviceId);
            fragment.setTags(mSelectedDeviceTags);
            fragment.setItemId(mSelectedItemId);
            fragment.setUri(DevicesTable.CONTENT_URI);
            fragment.show(mFragMan, "group_picker_dialog");
            return true;
        } else if (id == R.id.delete) {
            showDeleteConfirmDialog();
            return true;
        }
        return false;
    }

    //----------------------------------------------------------------------------------------------
    // Dialog helpers
    //----------------------------------------------------------------------------------------------
    private void showDeleteConfirmDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
        builder.setTitle(R.string.dialog_remove_camera_title);
        builder.setMessage(R.string.dialog_remove_camera_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        // This confirmation is the only path into deleteCamera.
        builder.setPositiveButton(R.string.dialog_remove_camera_btn, (dialogInterface, i) -> {
            deleteCamera();
        });
        // Kept so destroy can dismiss it if the screen goes away while it is open.
        mDeleteAlert = builder.show();
    }

    private void showRenameDialog() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        @SuppressLint("InflateParams")
        View dialogView = inflater.inflate(R.layout.dialog_camera_input, null);
        TextInputEditText textInputEditText = dialogView.findViewById(R.id.text_input_box);

        // Fill the dialog with the current name.
        if (!TextUtils.isEmpty(mSelectedDeviceName)) {
            textInputEditText.setText(mSelectedDeviceName);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(dialogView);
        builder.setTitle(R.string.dialog_rename_camera_title);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
            String name = textInputEditText.getText().toString();
            // Whitespace-only input is ignored without a message; "  Porch  " becomes "Porch".
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(name.trim())) {
                name = name.trim();
                // We only do this if the name doesn't match the existing name.
                if (!TextUtils.isEmpty(mSelectedDeviceName) && name.equals(mSelectedDeviceName)) {
                    return;
                }

                // Each confirmed rename creates a fresh task on the shared pool; the dialog closes
                // at once while the snackbar shows progress.
                new RenameTask(mTaskExecutor, name).execute(true);
            }
        });

        // Stored so destroy can dismiss it.
        mAlert = builder.create();
        mAlert.show();
    }
}
