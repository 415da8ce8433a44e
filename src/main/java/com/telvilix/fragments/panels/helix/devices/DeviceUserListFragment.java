package com.telvilix.fragments.panels.helix.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.DeviceUserCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.ZWaveDeviceUserCodesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.users.HelixUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Demo;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Z-Wave device's supported user codes and associated user codes list container.
 */
public class DeviceUserListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * The three user change type options for the Z-Wave lock manager.
     */
    private enum UserChangeType {

        ADD, // Add user code
        EDIT, // Change user code
        DELETE, // Delete user code
    }

    /**
     * The ID of the lock node.
     */
    private int mNodeId;

    /**
     * A flag indicating whether the lock is online.
     */
    private boolean mOnline = true;

    /**
     * A positive button in the alert dialog.
     */
    private Button mDlgOkButton;

    /**
     * The first available index of the supported user codes.
     */
    private int mFirstAvailableIndex;

    /**
     * The index of the selected user to be deleted or edited.
     */
    private int mSelectedIndex;

    /**
     * A thread pool executor for the get users task.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();

    /**
     * The user change type currently being performed.
     */
    private UserChangeType mUserChangeType;

    /**
     * The user change progress snackbar popup.
     */
    private Snackbar mUserChangeSnackbar;

    /**
     * The latch that pauses the user code paging until more user codes are requested.
     */
    private CountDownLatch mPageLatch;

    /**
     * The user code task last started. A refresh cancels it before starting the next one.
     */
    private GetUsersTask mGetUsersTask;

    /**
     * An overlaying floating action button for adding a new user code.
     */
    private FloatingActionButton mAddButton;

    /**
     * An alert dialog.
     */
    private AlertDialog mAlert;

    /**
     * An asynchronous task to retrieve the device's supported users.
     */
    private final class GetUsersTask extends AsyncTask<Void, Integer, Void> {

        /**
         * The number of users to retrieve per page.
         */
        private static final int NUM_PER_PAGE = 20;

        /**
         * A snackbar popup showing the user code retrieval progress.
         */
        private Snackbar mSnackbar;

        /**
         * Constructor.
         *
         * @param executor A thread pool executor.
         */
        public GetUsersTask(ThreadPoolExecutor executor) {

            super(executor);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Stays 0 when the node row, its static data or the usersNumberReport entry is missing
            // or the JSON is malformed. The request loop then never runs and the task only tidies
            // up.
            int supportedUsers = 0;
            Cursor cursor = getActivity().getContentResolver().query(ZWaveDevicesTable.CONTENT_URI, new String[]{"static_state_data"}, "device_id_fkey = ? AND _id = ?", new String[]{mDeviceId, String.valueOf(mNodeId)}, null);
            if (cursor != null) {

                if (cursor.moveToFirst()) {

                    String staticStateData = cursor.getString(cursor.getColumnIndex("static_state_data"));
                    if (!TextUtils.isEmpty(staticStateData)) {

                        try {

                            JSONObject advanceProperties = new JSONObject(staticStateData);
                            JSONObject usersNumberReport = advanceProperties.optJSONObject("usersNumberReport");
                            if (usersNumberReport != null) {

                                // Number of supported users.
                                supportedUsers = usersNumberReport.optInt("supportedUsers", 0);
                            }
                        }

                        catch (JSONException e) {

                            e.printStackTrace();
                        }
                    }
                }

                cursor.close();
            }

            // Request the user codes one by one, pausing after each page while a free slot is known.
            int currentPage = 1;
            // Connection, online state and cancellation are checked again before every request, so
            // losing any of them stops the paging part way through.
            for (int i = 0; i < supportedUsers && !isCancelled() && CommPathChooser.getBestPath(mDeviceId).isConnected() && mOnline; i++) {

                int userIndex = i + 1;

                CommPathChooser.getBestPath(mDeviceId).requestZwaveDoorLockUserCode(mDeviceId, mNodeId, userIndex);

                // Page bounds shown in the progress text: page 1 gives 1..20 and page 3 gives
                // 41..60. With 45 supported users, endNo clamps page 3 to 41..45.
                int startNo = currentPage * NUM_PER_PAGE - (NUM_PER_PAGE - 1);
                int endNo = Math.min(currentPage * NUM_PER_PAGE, supportedUsers);

                // Check again to see if the task has been cancelled before publishing the progress.
                if (isCancelled()) {

                    break;
                }

                publishProgress(new Integer[] { startNo, endNo, supportedUsers, userIndex });

                // Give the gateway a little time before the next request.
                SystemClock.sleep(1000);

                // End of the current page.
                if (userIndex % NUM_PER_PAGE == 0) {

                    // A single -1 value signals the end of a page. onProgressUpdate then drops the
                    // snackbar and rebuilds the menu instead of reading the other fields.
                    publishProgress(new Integer[] { -1 });

                    // Pause only once a free slot is known, so the add button can work. With no
                    // free slot yet, paging runs on so that later pages can supply one.
                    if (mFirstAvailableIndex > 0) {

                        // Wait until more user codes are requested.
                        mPageLatch = new CountDownLatch(1);
                        try {

                            // Released by the get_more menu item, by onCancelled and by onDestroy.
                            // An interrupt is only logged, and paging carries on.
                            mPageLatch.await();
                        }

                        catch (InterruptedException e) {

                            e.printStackTrace();
                        }

                        // Clearing the latch hides get_more the next time the options menu is
                        // prepared.
                        mPageLatch = null;
                    }

                    else {

                        // Give the first available slot some time to arrive.
                        SystemClock.sleep(5000);

                        if (mFirstAvailableIndex > 0) {

                            mPageLatch = new CountDownLatch(1);
                            // The end-of-page refresh above ran while there was no latch, so the
                            // menu is rebuilt again to show get_more.
                            publishProgress(new Integer[] { -1 });
                            try {

                                mPageLatch.await();
                            }

                            catch (InterruptedException e) {

                                e.printStackTrace();
                            }

                            mPageLatch = null;
                        }
                    }

                    ++currentPage;
                }
            }

            return null;
        }

        @Override
        protected void onCancelled() {

            if (mSnackbar != null) {

                mSnackbar.dismiss();
                mSnackbar = null;
            }

            if (mPageLatch != null) {

                mPageLatch.countDown();
                mPageLatch = null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {

            // Reuses the cancellation clean-up so the snackbar and latch are released the same way
            // on normal completion.
            onCancelled();

            getActivity().invalidateOptionsMenu();
            // The add button needs a connected path, an online lock and a known free slot, the
            // same rule the free-slot loader applies.
            if (CommPathChooser.getBestPath(mDeviceId).isConnected() && mOnline && mFirstAvailableIndex > 0) {

                mAddButton.setVisibility(View.VISIBLE);
            }

            else {

                mAddButton.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {

            mSnackbar = StyledSnackbar.make(mSwipe, R.string.prog_dialog_retrieving_user_codes_title, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.setAction(android.R.string.cancel, new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    mSnackbar.dismiss();
                    cancel(true);
                }
            });
            mSnackbar.show();

            mAddButton.setVisibility(View.GONE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            // A value of -1 marks the end of the current page.
            int startNo = values[0];
            // Progress arriving after cancellation must not bring the dismissed snackbar back.
            if (startNo == -1 || isCancelled()) {

                getActivity().invalidateOptionsMenu();
                mSnackbar.dismiss();
                return;
            }

            int endNo = values[1];
            int supportedUsers = values[2];
            int currentRequestIndex = values[3];

            // Format arguments in order: first and last index of the page, total supported users,
            // and the index just requested.
            String progressMessage = getResources().getString(R.string.prog_dialog_retrieving_user_codes_progress, startNo, endNo, supportedUsers, currentRequestIndex);
            mSnackbar.setText(progressMessage);
            mSnackbar.show();
        }
    }

    @Override
    protected void createAdapter() {

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new DeviceUserCursorAdapter(getActivity(), this);
    }

    /**
     * Dismisses the user change progress snackbar.
     */
    private void dismissUserChangeProgress() {

        // The change type is cleared only when a snackbar exists. Clearing it stops later
        // notifications from matching a change that is already finished.
        if (mUserChangeSnackbar != null) {

            mUserChangeSnackbar.dismiss();
            mUserChangeSnackbar = null;
            mUserChangeType = null;
        }
    }

    @Override
    public void onClick(View v) {

        // Reject all UI interactions unless the lock is online.
        if (!isConnectedAndOnline(mDeviceId, mOnline)) {

            return;
        }

        if (v.getId() == R.id.add_user) {

            // Add a new user.
            showAddEditUserDialog(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey("device_id")) {

                mDeviceId = savedInstanceState.getString("device_id");
            }

            if (savedInstanceState.containsKey("node_id")) {

                mNodeId = savedInstanceState.getInt("node_id");
            }
        }

        setHasOptionsMenu(true);
        // The retained instance keeps the running task, the latch and the dialogs across
        // configuration changes. Only the device and node IDs go through the saved state.
        setRetainInstance(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> loader;
        if (id == 0) {

            // Loader for the occupied user codes.
            loader = new CursorLoader(getActivity(), ZWaveDeviceUserCodesTable.CONTENT_URI, null, "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_status = ?", new String[] { mDeviceId, String.valueOf(mNodeId), "occupied" }, "user_id");
        }

        else if (id == 1) {

            // Loader for getting the first available user code.
            loader = new CursorLoader(getActivity(), ZWaveDeviceUserCodesTable.CONTENT_URI, null, "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_status = ?", new String[] { mDeviceId, String.valueOf(mNodeId), "availableNotSet" }, "user_id LIMIT 1");
        }

        else {

            // Loader for getting the lock online status.
            loader = new CursorLoader(getActivity(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), new String[] { "online" }, null, null, null);
        }

        return loader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.user_code_action_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_device_user_list, container, false);
    }

    @Override
    public void onDestroy() {

        // The latch is counted down after shutdown so a paused background thread can finish
        // instead of waiting forever.
        mTaskExecutor.shutdown();

        if (mPageLatch != null) {

            mPageLatch.countDown();
        }

        if (mAlert != null) {

            mAlert.dismiss();
            mAlert = null;
        }

        // Make sure to dismiss the user change progress snackbar.
        dismissUserChangeProgress();

        super.onDestroy();
    }

    @Override
    public void onItemClick(View v, int position, long id) {

        // Reject all UI interactions unless the lock is online.
        if (!isConnectedAndOnline(mDeviceId, mOnline)) {

            return;
        }

        // Only master users can modify user codes.
        HelixUser user = HelixUser.getUser(getActivity(), mDeviceId);
        // Non-master users get no popup, so edit and delete are never offered to them.
        if (user.isMasterUser()) {

            // The row ID is used as the lock's user index for the later edit or delete.
            mSelectedIndex = (int) id;

            PopupMenu popup = new PopupMenu(getActivity(), v.findViewById(R.id.userId));
            popup.inflate(R.menu.user_code_popup_menu);
            popup.setOnMenuItemClickListener(this);
            popup.show();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        int loaderId = loader.getId();

        // Loader for the occupied user codes.
        if (loaderId == 0) {

            ((DeviceUserCursorAdapter) mAdapter).swapCursor(data);
            setListShown(true);

            mSwipe.setRefreshing(false);

            updateEmptyStatus();
        }

        // Loader for getting the first available user code.
        else if (loaderId == 1) {

            // With no free row, mFirstAvailableIndex keeps whatever value it had before, and only
            // the button is hidden.
            if (data != null && data.moveToFirst()) {

                mFirstAvailableIndex = data.getInt(data.getColumnIndex("user_id"));

                // If the path is currently connected and the lock is online.
                if (CommPathChooser.getBestPath(mDeviceId).isConnected() && mOnline && mFirstAvailableIndex > 0) {

                    mAddButton.setVisibility(View.VISIBLE);
                }

                else {

                    mAddButton.setVisibility(View.GONE);
                }
            }

            else {

                mAddButton.setVisibility(View.GONE);
            }
        }

        // Loader for getting the lock online status.
        else if (loaderId == 2) {

            // A missing row or an online value other than 1 counts as offline, which blocks all
            // interactions.
            mOnline = data != null && data.moveToFirst() && data.getInt(data.getColumnIndex("online")) == 1;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        ((DeviceUserCursorAdapter) mAdapter).swapCursor(null);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.edit_code) {

            // Retrieve the PIN code of the selected user.
            Cursor cursor = getActivity().getContentResolver().query(ZWaveDeviceUserCodesTable.CONTENT_URI, new String[] { "user_code" }, "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_id = ?", new String[] { mDeviceId, String.valueOf(mNodeId), String.valueOf(mSelectedIndex) }, null);
            if (cursor != null) {

                if (cursor.moveToFirst()) {

                    String userCode = cursor.getString(cursor.getColumnIndex("user_code"));
                    // An empty stored code opens no dialog, because an empty code is how the
                    // dialog tells add from edit.
                    if (!TextUtils.isEmpty(userCode)) {

                        showAddEditUserDialog(userCode);
                    }
                }

                cursor.close();
            }
        }

        else if (itemId == R.id.delete_code) {

            showConfirmDeleteDialog();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The base class gets first claim on the item. When offline, the item is consumed without
        // action.
        if (super.onOptionsItemSelected(item)) {

            return true;
        }

        // Reject all UI interactions unless the lock is online.
        if (!isConnectedAndOnline(mDeviceId, mOnline)) {

            return true;
        }

        if (item.getItemId() == R.id.get_more) {

            // Resume paging in user codes.
            if (mPageLatch != null) {

                // Releases a paused GetUsersTask. The background thread clears the latch itself.
                mPageLatch.countDown();
            }

            return false;
        }

        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Only offer more user codes while the paging is waiting.
        MenuItem item = menu.findItem(R.id.get_more);
        item.setVisible(mPageLatch != null);
    }

    @Override
    public void onRefresh() {

        // Swipe progress is stopped at once; retrieval progress is shown in the snackbar instead.
        mSwipe.setRefreshing(false);

        // Reject all interactions to list when swipe-to-refresh unless the lock is online.
        if (!isConnectedAndOnline(mDeviceId, mOnline)) {

            return;
        }

        // Download the device user codes.
        if (!App.sDemoMode) {

            // Each refresh starts a new task and cancels the one before, so only one task pages
            // and holds the latch. Demo mode never queries the lock.
            if (mGetUsersTask != null) {

                mGetUsersTask.cancel(true);
            }

            mGetUsersTask = new GetUsersTask(mTaskExecutor);
            mGetUsersTask.execute(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putString("device_id", mDeviceId);
        outState.putInt("node_id", mNodeId);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSocketConnected() {

        getActivity().invalidateOptionsMenu();

        // Download the device user codes.
        onRefresh();
    }

    @Override
    protected void onSocketDisconnected() {

        getActivity().invalidateOptionsMenu();

        mAddButton.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {

        // Receiving the Z-Wave lock notifications.
        mBroadcastMan.registerReceiver(mReceiver, new IntentFilter("ACTION_ZWAVE_DOORLOCK_NOTIFICATION"));

        super.onStart();

        // Download the device user codes.
        new HandledRunnable() {

            @Override
            public void run() {

                onRefresh();

                // Update the add user button state.
                if (App.sDemoMode && mFirstAvailableIndex > 0) {

                    mAddButton.setVisibility(View.VISIBLE);
                }

                else {

                    mAddButton.setVisibility(View.GONE);
                }
            }

        }.executeDelayed(1000L);
    }

    @Override
    public void onStop() {

        mBroadcastMan.unregisterReceiver(mReceiver);

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Clear out all previous user codes (that may not be up-to-date).
        if (!App.sDemoMode) {

            // A null selection removes every row in the user code table, for every device, so the
            // list only shows codes fetched in this session.
            getActivity().getContentResolver().delete(ZWaveDeviceUserCodesTable.CONTENT_URI, null, null);
        }

        mAddButton = view.findViewById(R.id.add_user);
        mAddButton.setOnClickListener(this);
        mAddButton.setVisibility(View.GONE);

        setEmptyText(R.string.no_user_codes);
        mSwipe.setEnabled(true);
        setListShown(false);

        // Prepare the loaders:
        // 0. for the occupied user codes,
        // 1. for the first available user code of the lock,
        // 2. for the lock online status.
        LoaderManager.getInstance(this).initLoader(2, null, this);
        LoaderManager.getInstance(this).initLoader(0, null, this);
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    /**
     * Sets the Z-Wave node ID.
     *
     * @param nodeId The node ID of the Z-Wave lock device.
     */
    public void setNodeId(int nodeId) {

        mNodeId = nodeId;
    }

    /**
     * Shows the add / edit user code dialog.
     *
     * @param userCode The user code if it is an edit dialog. Otherwise, <code>null</code>.
     */
    private void showAddEditUserDialog(final String userCode) {

        // Setup the alert dialog's editable view.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_user_code_input, null);
        final EditText editText = view.findViewById(R.id.text_input_box);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

               String inputText = s.toString().trim();
               // OK needs at least 4 trimmed characters. "  123 " trims to "123" and keeps it
               // disabled. When editing, the new code must also differ from the current one.
               if (TextUtils.isEmpty(userCode)) {

                   mDlgOkButton.setEnabled(!(TextUtils.isEmpty(inputText) || inputText.length() < 4));
               }

               else {

                   mDlgOkButton.setEnabled(!(TextUtils.isEmpty(inputText) || inputText.equals(userCode) || inputText.length() < 4));
               }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // Input is capped at 10 characters.
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });

        // Setup the alert dialog to show to the user.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        if (TextUtils.isEmpty(userCode)) {

            builder.setTitle(R.string.dialog_add_user_code_title);
        }

        else {

            builder.setTitle(R.string.dialog_edit_user_code_title);
        }

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String newUserCode = editText.getText().toString().trim();
                if (TextUtils.isEmpty(userCode)) {

                    // Add the new user code.
                    mUserChangeType = UserChangeType.ADD;
                    showUserChangeProgress();
                    if (App.sDemoMode) {

                        // Simulates an asynchronous add user.
                        Demo.addLockUser(getActivity(), mNodeId, mFirstAvailableIndex, newUserCode);
                    }

                    else {

                        // A new code always goes into the first free slot, while an edit targets
                        // mSelectedIndex.
                        CommPathChooser.getBestPath(mDeviceId).requestZwaveDoorLockUserCodeAdd(mDeviceId, mNodeId, mFirstAvailableIndex, newUserCode);
                    }
                }

                else {

                    // Change to the newly set user code.
                    mUserChangeType = UserChangeType.EDIT;
                    showUserChangeProgress();
                    if (App.sDemoMode) {

                        // Simulates an asynchronous edit user.
                        Demo.editLockUser(getActivity(), mNodeId, mSelectedIndex, newUserCode);
                    }

                    else {

                        CommPathChooser.getBestPath(mDeviceId).requestZwaveDoorLockUserCodeEdit(mDeviceId, mNodeId, mSelectedIndex, newUserCode);
                    }
                }
            }
        });

        mAlert = builder.create();
        mAlert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // The positive button only exists once the dialog is shown, so the text watcher
                // depends on this being set first. It starts disabled because the input starts
                // empty.
                mDlgOkButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
                mDlgOkButton.setEnabled(false);
            }
        });

        // A dialog is only shown while the activity is still running.
        if (getActivity() != null && !getActivity().isFinishing()) {

            mAlert.show();
        }
    }

    /**
     * Shows the delete user code dialog.
     */
    private void showConfirmDeleteDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_confirm_delete_user_code_title);
        builder.setMessage(R.string.dialog_confirm_delete_user_code_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_user_btn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Delete the selected user code.
                mUserChangeType = UserChangeType.DELETE;
                showUserChangeProgress();
                if (App.sDemoMode) {

                    // Simulates an asynchronous user code deletion.
                    Demo.deleteLockUser(getActivity(), mNodeId, mSelectedIndex);
                }

                else {

                    CommPathChooser.getBestPath(mDeviceId).requestZwaveDoorLockUserCodeDelete(mDeviceId, mNodeId, mSelectedIndex);
                }
            }
        });

        mAlert = builder.create();
        mAlert.show();
    }

    /**
     * Shows the duplicate user code error dialog.
     */
    private void showDuplicateCodeError() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_user_code_duplicate_title);
        builder.setMessage(R.string.dialog_user_code_duplicate_msg);
        builder.setPositiveButton(android.R.string.ok, null);

        mAlert = builder.create();
        mAlert.show();
    }

    /**
     * Shows the user code progress snackbar notification.
     */
    private void showUserChangeProgress() {

        // An existing snackbar is reused and only its text is changed.
        if (mUserChangeSnackbar == null) {

            mUserChangeSnackbar = StyledSnackbar.make(mSwipe, "", Snackbar.LENGTH_INDEFINITE);

        }

        // mUserChangeType must be set before this call; switching on a null enum throws a
        // NullPointerException. Every caller assigns it first.
        switch (mUserChangeType) {

            case ADD:

                mUserChangeSnackbar.setText(getString(R.string.prog_dialog_user_change_add_title));
                break;

            case EDIT:

                mUserChangeSnackbar.setText(getString(R.string.prog_dialog_user_change_edit_title));
                break;

            case DELETE:

                mUserChangeSnackbar.setText(getString(R.string.prog_dialog_user_change_delete_title));
                break;

            default:
                break;
        }

        mUserChangeSnackbar.setAction(android.R.string.cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Cancel the operation.
                mUserChangeSnackbar.dismiss();
                mUserChangeSnackbar = null;
                mUserChangeType = null;

                // Dismissing locally is not enough; the pending change is also cancelled on the
                // gateway.
                CommPathChooser.getBestPath(mDeviceId).requestZwaveCancelOperation(mDeviceId);
            }
        });
        mUserChangeSnackbar.show();
    }

    /**
     * A notification receiver regarding the Z-Wave lock events.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String deviceId = intent.getStringExtra("EXTRA_DEVICE_ID");
            if (TextUtils.isEmpty(deviceId)) {

                return;
            }

            // Missing extras default to -1, which matches none of the notification types checked
            // below.
            int nodeId = intent.getIntExtra("EXTRA_NODE_ID", -1);
            int notificationType = intent.getIntExtra("EXTRA_NOTIFICATION_TYPE", -1);

            // Checked first: type 113 during an add or edit counts as a duplicate code.
            if (deviceId.equals(mDeviceId) && nodeId == mNodeId && notificationType == 113 && (mUserChangeType == UserChangeType.ADD || mUserChangeType == UserChangeType.EDIT)) {

                // The lock reports that the set user code is a duplicate.
                dismissUserChangeProgress();
                showDuplicateCodeError();
            }

            else if (deviceId.equals(mDeviceId) && nodeId == mNodeId && (notificationType == 113 || (notificationType == 112 && (mUserChangeType == UserChangeType.ADD || mUserChangeType == UserChangeType.EDIT)) || (notificationType == 33 && mUserChangeType == UserChangeType.DELETE))) {

                dismissUserChangeProgress();
            }
        }
    };
}
