/*
 * Lists security systems and cameras from a cursor and shows, for one user given by API id,
 * whether that user has access to each device, with a switch that grants or removes it. The
 * constructor looks up that user, the user from AccountUser.getUser(context) and the shown user's
 * parent id. Each bind then runs its own content resolver queries against the device-user,
 * helix-user and helix tables to draw a warning dot, set the switch and cap it by the device's
 * user limit. Switch changes edit the local tables directly in demo mode, or else run tasks on the
 * given executor that call the remote API, update the tables, then rebind or open the user options
 * screen. Headers start wherever bit 0x1000 of program_id changes from one row to the next, so
 * rows sharing that bit should be adjacent in the cursor.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.UserOptionsActivity;
import com.telvilix.adapters.viewholders.SystemAccessViewHolder;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.UsersTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Demo;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;

import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

public class SystemsAccessCursorAdapter extends CursorRecyclerViewAdapter<SystemAccessViewHolder> implements RecyclerSectionItemDecoration.SectionCallback {

    private final OnItemClickListener mListener;
    private final LayoutInflater mInflater;
    /**
     * The user whose access is shown; being an account owner makes every row read as granted and
     * locked.
     */
    private final AccountUser mAccountUser;
    /**
     * The user from AccountUser.getUser(context) with no id; only when this one is an account
     * owner can the switches be changed.
     */
    final AccountUser mMe;
    final String mUserId;
    final ContentResolver mResolver;
    final Context mContext;
    /**
     * Switch labels are read once here rather than on every bind.
     */
    private final String mGranted;
    private final String mDenied;
    /**
     * Runs the background grant and remove tasks started from the switch listener.
     */
    private final ThreadPoolExecutor mTaskExecutor;
    /**
     * Starts as a random UUID and is replaced only when the users table has a row for the shown
     * user, so the options screen always gets a non-empty parent id.
     */
    private String mParentId = UUID.randomUUID().toString();

    /**
     * Creates the adapter for the systems the given user may access
     *
     * @param context      The Context
     * @param listener     The item click listener
     * @param userId       The API id of the user whose access is shown
     * @param taskExecutor The executor for the background tasks
     */

    public SystemsAccessCursorAdapter(Context context, OnItemClickListener listener, String userId, ThreadPoolExecutor taskExecutor) {
        super();
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        mUserId = userId;
        mResolver = mContext.getContentResolver();
        // Looked up by the given id, unlike mMe below, so the two can be different users.
        mAccountUser = AccountUser.getUser(context, userId);
        mTaskExecutor = taskExecutor;
        mGranted = context.getString(R.string.granted);
        mDenied = context.getString(R.string.denied);
        mMe = AccountUser.getUser(context);

        // Runs synchronously in the constructor; a null cursor or no matching row leaves the
        // random default in mParentId.
        Cursor cursor = mResolver.query(UsersTable.CONTENT_URI, new String[]{"parent_id"}, "api_id = ?", new String[]{userId}, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                mParentId = cursor.getString(cursor.getColumnIndex("parent_id"));
            }
            cursor.close();
        }
    }

    /**
     * Returns true when the row should get the orange warning dot, combining two independent
     * checks for the shown user on one device.
     */
    private boolean checkForMissingPins(DeviceType deviceType, String deviceId) {
        boolean missingPin = false;
        boolean missingUser = false;

        // The PIN check applies only to these two device types, and is skipped for key-switch
        // sub-panels.
        if ((deviceType == DeviceType.SIMON_CONNECT) || (deviceType == DeviceType.BAT_CONNECT)) {
            if (!SubPanelType.isKeySwitch(SubPanelType.determineSubPanelType(mContext, deviceId))) {
                Cursor cursor = mResolver.query(HelixUsersTable.CONTENT_URI, new String[]{"pin"}, "device_id_fkey = ? AND api_user_id = ?", new String[]{deviceId, mUserId}, null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        // Only the first helix-user row is read; if there is none, missingPin
                        // stays false, so an absent row counts as no missing PIN here.
                        missingPin = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("pin")));
                    }
                    cursor.close();
                }
            }
        }

        // The second check flags an account owner who has no helix-user row at all on a
        // helix-family device.
        if (mAccountUser.isAccountOwner() && DeviceType.isHelixFamily(deviceType)) {
            int rowCount = 0;
            Cursor cursor = mResolver.query(HelixUsersTable.CONTENT_URI, new String[]{"device_id_fkey"}, "api_user_id = ? AND device_id_fkey = ?", new String[]{mUserId, deviceId}, null);
            if (null != cursor) {
                rowCount = cursor.getCount();
                cursor.close();
            }
            // A null cursor leaves rowCount at 0 and so also counts as a missing user.
            missingUser = (rowCount < 1);
        }

        return missingPin || missingUser;
    }

    @Override
    public CharSequence getSectionHeader(int position) {
        Cursor cursor = getCursor();
        if ((null != cursor) && cursor.moveToPosition(position)) {
            // Any row with bit 0x1000 set gets the cameras header, matching isSection.
            if ((cursor.getInt(cursor.getColumnIndex("program_id")) & 0x1000) != 0) {
                return mContext.getString(R.string.cameras);
            }
            return mContext.getString(R.string.security_systems);
        }
        return "";
    }

    @Override
    public boolean isSection(int position) {
        // The first row always opens a section, since it has no previous row to compare with.
        if (position == 0) {
            return true;
        }

        Cursor cursor = getCursor();
        if ((null != cursor) && cursor.moveToPosition(position)) {
            // Only bit 0x1000 is compared; for example program_id values 0x1003 and 0x1007 mask to
            // the same 0x1000 and share a section, while 0x1003 followed by 0x0003 starts a new
            // one.
            int programType = cursor.getInt(cursor.getColumnIndex("program_id")) & 0x1000;
            // This leaves the shared cursor on position - 1, so callers must not assume it still
            // sits on position.
            cursor.moveToPosition(position - 1);
            int previousProgramType = cursor.getInt(cursor.getColumnIndex("program_id")) & 0x1000;
            return !(programType == previousProgramType);
        }
        return false;
    }

    /**
     * Binds the view once a {@link SystemAccessViewHolder} is obtained
     *
     * @param viewHolder The SystemAccessViewHolder instance
     * @param cursor     A Cursor (may be a swapped Cursor)
     */

    @Override
    public void onBindViewHolder(final SystemAccessViewHolder viewHolder, final Cursor cursor) {
        // Kept in a final local because the grant task's onPostExecute reads it after this bind
        // has returned.
        final String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
        final String deviceName = cursor.getString(cursor.getColumnIndex("name"));
        viewHolder.mDeviceId = deviceId;
        // Cleared before the lookup below, so a recycled holder never keeps the previous row's
        // device-user id.
        viewHolder.mDeviceUserApiId = null;
        DeviceType deviceType = DeviceType.determineDeviceType(mContext, viewHolder.mDeviceId);

        // Cleared because holders are reused; this adapter sets no name click listener, so none
        // carries over from another row.
        viewHolder.mName.setOnClickListener(null);
        if (DeviceType.isHelixFamily(deviceType)) {
            if (checkForMissingPins(deviceType, viewHolder.mDeviceId)) {
                // Two spaces are appended and the image span covers only the last one; for "Home"
                // the text is "Home  " of length 6, the span runs 5 to 6, and one plain space
                // stays between the name and the dot.
                SpannableString spannableSystemName = new SpannableString(deviceName + "  ");
                spannableSystemName.setSpan(new ImageSpan(mContext, R.drawable.orange_circle_12dp, DynamicDrawableSpan.ALIGN_BASELINE), spannableSystemName.length() - 1, spannableSystemName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.mName.setText(spannableSystemName);
            } else {
                viewHolder.mName.setText(deviceName);
            }
        } else {
            viewHolder.mName.setText(deviceName);
        }

        String macAddress = cursor.getString(cursor.getColumnIndex("mac"));
        // The MAC view is hidden when the value is null or empty, but its text is still set on the
        // next line.
        if (TextUtils.isEmpty(macAddress)) {
            viewHolder.mMac.setVisibility(View.GONE);
        } else {
            viewHolder.mMac.setVisibility(View.VISIBLE);
        }
        viewHolder.mMac.setText(macAddress);

        // Must happen before any setChecked call below; otherwise setting the state of a recycled
        // switch would fire the listener left from the row it showed before and grant or remove
        // access by mistake.
        viewHolder.mAccess.setOnCheckedChangeListener(null);

        viewHolder.mDeviceUserApiId = null;
        if (deviceType == DeviceType.CAMERA) {
            viewHolder.mIcon.setImageResource(R.drawable.cctv);
        } else {
            viewHolder.mIcon.setImageResource(R.drawable.alarm_panel_outline);
        }

        // An account owner's access is shown as fixed: checked, disabled and labelled granted,
        // with no listener attached.
        if (mAccountUser.isAccountOwner()) {
            viewHolder.mAccess.setChecked(true);
            viewHolder.mAccess.setEnabled(false);
            viewHolder.mAccess.setText(mGranted);
        } else {
            // Any device-user row for this device and user means access is granted; the first
            // row's _id is kept because removal later deletes by that id.
            Cursor cursor2 = mResolver.query(DeviceUsersTable.CONTENT_URI, null, "device_id_fkey = ? AND user_id_fkey = ?", new String[]{viewHolder.mDeviceId, mUserId}, null);
            if (null != cursor2) {
                viewHolder.mAccess.setChecked(cursor2.getCount() > 0);
                if (cursor2.moveToFirst()) {
                    viewHolder.mDeviceUserApiId = cursor2.getString(cursor2.getColumnIndex("_id"));
                }
                cursor2.close();
            } else {
                viewHolder.mAccess.setChecked(false);
            }

            if (mMe.isAccountOwner()) {
                viewHolder.mAccess.setEnabled(true);
                // The listener reads the viewHolder fields when the switch is toggled, so they
                // must hold the values set by this bind.
                viewHolder.mAccess.setOnCheckedChangeListener((compoundButton, checked) -> {
                    // In demo mode the tables are changed locally with a random row id and no
                    // network call, then every row is rebound to show the new state.
                    if (App.sDemoMode) {
                        if (checked) {
                            ContentValues values = new ContentValues();
                            values.put("_id", UUID.randomUUID().toString());
                            values.put("device_id_fkey", viewHolder.mDeviceId);
                            values.put("user_id_fkey", mUserId);
                            mResolver.insert(DeviceUsersTable.CONTENT_URI, values);
                            Demo.createHelixUsers(mResolver);
                        } else {
                            mResolver.delete(DeviceUsersTable.CONTENT_URI, "_id = ?", new String[]{viewHolder.mDeviceUserApiId});
                            mResolver.delete(HelixUsersTable.CONTENT_URI, "api_user_id = ? AND device_id_fkey = ?", new String[]{mUserId, viewHolder.mDeviceId});
                        }
                        SystemsAccessCursorAdapter.this.notifyDataSetChanged();
                    } else {
                        // Without a connection nothing is changed or sent and only a snackbar is
                        // shown.
                        if (App.isConnected(mContext)) {
                            if (checked) {
                                new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
                                    /**
                                     * Grants the user access to the device and stores the result.
                                     *
                                     * @param params Not used
                                     * @return Whether access was granted and the helix user was loaded. Passed to onPostExecute().
                                     */
                                    @Override
                                    protected Boolean doInBackground(Void... params) {
                                        // An empty result from the grant call counts as failure,
                                        // and nothing is written locally.
                                        String userGrantId = AlulaRequest.grantUserAccess(viewHolder.mDeviceId, mUserId);

                                        if (TextUtils.isEmpty(userGrantId)) {
                                            return false;
                                        }

                                        ContentValues values = new ContentValues();
                                        // The returned grant id becomes the local row's _id, which
                                        // is the id removal later deletes by and sends to
                                        // removeUserAccess.
                                        values.put("_id", userGrantId);
                                        values.put("device_id_fkey", viewHolder.mDeviceId);
                                        values.put("user_id_fkey", mUserId);
                                        mResolver.insert(DeviceUsersTable.CONTENT_URI, values);

                                        // Waits 250 ms between storing the grant and fetching the
                                        // helix user for this device and user.
                                        SystemClock.sleep(250);

                                        String helixUserIds = AlulaRequest.getHelixUser(viewHolder.mDeviceId, mUserId);
                                        // If this fetch fails the device-user row above stays
                                        // stored, so the rebind after failure still shows access
                                        // as granted.
                                        if (TextUtils.isEmpty(helixUserIds)) {
                                            return false;
                                        }

                                        // Stores the fetched helix users for this device, so the
                                        // missing-PIN and user-count checks see them on the next
                                        // bind.
                                        AlulaResponse.handleHelixUsers(mResolver, viewHolder.mDeviceId, helixUserIds, false);
                                        return true;
                                    }

                                    /**
                                     * Runs on the UI thread after
                                     * {@link #doInBackground(Void...)}.
                                     *
                                     * @param success The result of the operation computed by {@link #doInBackground(Void...)}.
                                     */
                                    @Override
                                    protected void onPostExecute(Boolean success) {
                                        if (success) {
                                            // On success the user is taken straight to their
                                            // options for this device; the parent id is the
                                            // shown user's.
                                            Intent intent = new Intent(mContext, UserOptionsActivity.class);
                                            intent.putExtra("deviceId", deviceId);
                                            intent.putExtra("userId", mUserId);
                                            intent.putExtra("parentId", mParentId);
                                            mContext.startActivity(intent);
                                        } else {
                                            // Rebinding redraws the switch from the tables, so a
                                            // grant that wrote nothing reverts to unchecked.
                                            SystemsAccessCursorAdapter.this.notifyDataSetChanged();
                                            StyledSnackbar.make(viewHolder.mAccess, R.string.toast_could_not_grant_access, Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    /**
                                     * Runs on the UI thread before
                                     * {@link #doInBackground(Void...)}.
                                     *
                                     * @see #onPostExecute
                                     * @see #doInBackground
                                     */
                                    @Override
                                    protected void onPreExecute() {
                                        StyledSnackbar.make(viewHolder.mAccess, R.string.toast_granting_access, Toast.LENGTH_SHORT).show();
                                    }
                                }.execute(true);
                            } else {
                                new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
                                    /**
                                     * Removes the user's access to the device and deletes the stored entries.
                                     *
                                     * @param params Not used
                                     * @return Whether access was removed. Passed to onPostExecute().
                                     */
                                    @Override
                                    protected Boolean doInBackground(Void... params) {
                                        // Uses the device-user id captured at bind time; local
                                        // rows are deleted only when the remote removal reports
                                        // success.
                                        boolean success = AlulaRequest.removeUserAccess(viewHolder.mDeviceUserApiId);
                                        if (success) {
                                            mResolver.delete(DeviceUsersTable.CONTENT_URI, "_id = ?", new String[]{viewHolder.mDeviceUserApiId});
                                            mResolver.delete(HelixUsersTable.CONTENT_URI, "api_user_id = ? AND device_id_fkey = ?", new String[]{mUserId, viewHolder.mDeviceId});
                                        }
                                        return success;
                                    }

                                    /**
                                     * Runs on the UI thread after
                                     * {@link #doInBackground(Void...)}.
                                     *
                                     * @param success The result of the operation computed by {@link #doInBackground(Void...)}.
                                     */
                                    @Override
                                    protected void onPostExecute(Boolean success) {
                                        // Rebinds on success and failure alike, so the switch
                                        // always ends up matching the stored rows.
                                        SystemsAccessCursorAdapter.this.notifyDataSetChanged();
                                        if (!success) {
                                            StyledSnackbar.make(viewHolder.mAccess, R.string.toast_could_not_deny_access, Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    /**
                                     * Runs on the UI thread before
                                     * {@link #doInBackground(Void...)}.
                                     *
                                     * @see #onPostExecute
                                     * @see #doInBackground
                                     */
                                    @Override
                                    protected void onPreExecute() {
                                        StyledSnackbar.make(viewHolder.mAccess, R.string.toast_denying_access, Toast.LENGTH_SHORT).show();
                                    }
                                }.execute(true);
                            }
                        } else {
                            StyledSnackbar.make(viewHolder.mAccess, R.string.not_connected_to_service, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                viewHolder.mAccess.setEnabled(false);
            }
        }

        // The label follows the final checked state, whichever branch above set it.
        if (viewHolder.mAccess.isChecked()) {
            viewHolder.mAccess.setText(mGranted);
        } else {
            viewHolder.mAccess.setText(mDenied);
            // A denied helix-family switch that is still enabled is then capped by the device's
            // user limit, which can turn off the enabling done for owners above.
            if (viewHolder.mAccess.isEnabled() && DeviceType.isHelixFamily(deviceType)) {
                int maxUsers = 0;
                // The device row is read by appending its id to the helixes URI; a missing row
                // leaves maxUsers at 0.
                Cursor cursor2 = mResolver.query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), new String[]{"max_users"}, null, null, null);
                if (null != cursor2) {
                    if (cursor2.moveToFirst()) {
                        maxUsers = cursor2.getInt(cursor2.getColumnIndex("max_users"));
                    }
                    cursor2.close();
                }

                int userCount = 0;
                cursor2 = mResolver.query(HelixUsersTable.CONTENT_URI, new String[]{"api_user_id"}, "device_id_fkey = ?", new String[]{deviceId}, null);
                if (null != cursor2) {
                    userCount = cursor2.getCount();
                    cursor2.close();
                }

                // The switch stays usable only while the device has room; with max_users 4 and 4
                // helix-user rows, 4 < 4 is false and it is disabled, and with maxUsers 0 it is
                // always disabled.
                viewHolder.mAccess.setEnabled(userCount < maxUsers);
            }
        }
    }

    /**
     * Called when RecyclerView needs a new {@link SystemAccessViewHolder} of the given type to represent
     * an item.
     * <p/>
     * <p/>
     * The new ViewHolder will be used to display items of the adapter using
     * {@link #onBindViewHolder(SystemAccessViewHolder, Cursor)}. Since it will be re-used to display different
     * items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary {@link android.view.View#findViewById(int)} calls.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new SystemAccessViewHolder that holds a View of the given view type.
     * @see #onBindViewHolder(SystemAccessViewHolder, Cursor)
     */
    @Override
    public SystemAccessViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the item view itself.
        View v = mInflater.inflate(R.layout.list_item_system_access, parent, false);
        // The click listener goes to the holder, which handles item clicks itself; only the switch
        // listener is set in onBindViewHolder.
        return new SystemAccessViewHolder(v, mListener);
    }

}
