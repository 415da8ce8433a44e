/*
 * Extends the user list so each row also shows, and can change, one device's access for that user
 * through a checkbox whose state comes from the local device-users table. The parent binds name,
 * flags and user type first, then this subclass sets the checkbox. Only when the signed-in account
 * is the owner does it wire the checkbox to grant or revoke access. In demo mode the change is
 * written locally; otherwise remote requests run on the supplied executor. Both paths write the
 * device-users and helix-users tables and then call notifyDataSetChanged so rows rebind from the
 * database.
 */
package com.telvilix.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.UserOptionsActivity;
import com.telvilix.adapters.viewholders.UserViewHolder;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Demo;
import com.telvilix.widgets.StyledSnackbar;

import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

public class UsersAccessCursorAdapter extends UsersCursorAdapter {

  final String mDeviceId;
  private final DeviceType mDeviceType;

  /**
   * Checkbox labels are resolved once at construction instead of on every bind.
   */
  private final String mGranted;

  private final String mDenied;

  /**
   * Runs the grant and revoke background tasks; it comes from the caller and is never shut down
   * here.
   */
  private final ThreadPoolExecutor mTaskExecutor;
  /**
   * Signed-in account, read once; only its owner flag is used, to decide whether other users' rows
   * are editable.
   */
  final AccountUser mMe;

  public UsersAccessCursorAdapter(Context context, String deviceId, OnItemClickListener listener,
      OnItemLongClickListener longListener, ThreadPoolExecutor executor) {
    super(context, listener, longListener);

    mDeviceId = deviceId;
    // Resolved once; every bind and pin check depends on it, so a device whose type changes needs
    // a new adapter.
    mDeviceType = DeviceType.determineDeviceType(context, deviceId);
    mGranted = context.getString(R.string.granted);
    mDenied = context.getString(R.string.denied);
    mTaskExecutor = executor;
    mMe = AccountUser.getUser(context);
  }

  /**
   * Narrows the parent check to this one device. A pin is missing when the device is SIMON_CONNECT
   * or BAT_CONNECT, its sub-panel is not a key switch, and this user's helix user row has an empty
   * pin. With no row at all, no pin is reported missing. Access is missing only for an account
   * owner on a helix-family device with no helix user row here.
   */
  @Override
  boolean checkForMissingPins(String userId) {
    boolean missingPin = false;
    if (mDeviceType == DeviceType.SIMON_CONNECT || mDeviceType == DeviceType.BAT_CONNECT) {
      final SubPanelType type = SubPanelType.determineSubPanelType(mContext, mDeviceId);
      if (!SubPanelType.isKeySwitch(type)) {
        Cursor cursor = mResolver
            .query(HelixUsersTable.CONTENT_URI, new String[]{"pin"},
                   "device_id_fkey = ? AND api_user_id = ?",
                   new String[]{mDeviceId, userId}, null);
        if (cursor != null) {
          if (cursor.moveToFirst()) {
            final String pin = cursor.getString(cursor.getColumnIndex("pin"));
            // TextUtils.isEmpty counts both null and an empty string as missing, which is broader
            // than the parent's IS NULL filter.
            missingPin = TextUtils.isEmpty(pin);
          }
          cursor.close();
        }
      }
    }
    // check for users missing access
    boolean missingAccess = false;
    // Only account owners are checked; for any other user missing access is never reported.
    if (AccountUser.getUser(mContext, userId).isAccountOwner() && DeviceType
        .isHelixFamily(mDeviceType)) {
      Cursor access = mResolver.query(HelixUsersTable.CONTENT_URI,
                                      new String[]{"device_id_fkey"},
                                      "api_user_id = ? AND device_id_fkey = ?",
                                      new String[]{userId, mDeviceId}, null);
      int count = 0;
      if (access != null) {
        count = access.getCount();
        access.close();
      }
      // Example: an owner with zero rows for this device gives count 0, so the row gets the
      // warning dot.
      missingAccess = (count < 1);
    }
    return missingPin || missingAccess;
  }

  @Override
  public void onBindViewHolder(final UserViewHolder holder, Cursor cursor) {
    // The parent sets holder.mUserId, which everything below reads, so this call must come first.
    super.onBindViewHolder(holder, cursor);
    holder.mAccess.setVisibility(View.VISIBLE);
    // The old listener is detached before setChecked, so a recycled row does not fire a grant or
    // revoke for the user it showed before. mDeviceUserApiId is cleared for the same reason.
    holder.mAccess.setOnCheckedChangeListener(null);
    holder.mDeviceUserApiId = null;
    AccountUser user = AccountUser.getUser(mContext, holder.mUserId);
    // Owners always have access, so their box is checked and locked.
    if (user.isAccountOwner()) {
      holder.mAccess.setChecked(true);
      holder.mAccess.setEnabled(false);
      holder.mAccess.setText(mGranted);
    }
    else {
      // A device-users row links this user to the device; its _id is kept for the revoke request
      // and local delete.
      Cursor cursor2 = mResolver
          .query(DeviceUsersTable.CONTENT_URI, null,
                 "device_id_fkey = ? AND user_id_fkey = ?",
                 new String[]{mDeviceId, holder.mUserId}, null);
      if (cursor2 != null) {
        holder.mAccess.setChecked(cursor2.getCount() > 0);
        if (cursor2.moveToFirst()) {
          holder.mDeviceUserApiId = cursor2
              .getString(cursor2.getColumnIndex("_id"));
        }
        cursor2.close();
      }
      else {
        holder.mAccess.setChecked(false);
      }
      // Only an owner signed in can toggle other users' access; everyone else gets a disabled box.
      if (mMe.isAccountOwner()) {
        holder.mAccess.setEnabled(true);
        holder.mAccess.setOnCheckedChangeListener((buttonView, isChecked) -> {
          // Demo mode writes the change locally with a random UUID as _id and makes no network
          // call, then rebinds.
          if (App.sDemoMode) {
            if (isChecked) {
              final ContentValues cv = new ContentValues();
              cv.put("_id", UUID.randomUUID().toString());
              cv.put("device_id_fkey", mDeviceId);
              cv.put("user_id_fkey", holder.mUserId);
              mResolver.insert(DeviceUsersTable.CONTENT_URI, cv);
              Demo.createHelixUsers(mResolver);
            }
            else {
              mResolver.delete(DeviceUsersTable.CONTENT_URI,
                               "_id = ?",
                               new String[]{holder.mDeviceUserApiId});
              mResolver.delete(HelixUsersTable.CONTENT_URI,
                               "api_user_id = ? AND device_id_fkey = ?",
                               new String[]{holder.mUserId, mDeviceId});
            }
            // update the list
            notifyDataSetChanged();
          }
          else if (App.isConnected(mContext)) {
            if (isChecked) {
              // Grants access in the background. The request returns the new device-users id,
              // which is stored as the local row's _id. After a 250 ms pause, the helix user for
              // this device is fetched and saved. An empty id or empty response returns false.
              new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
                @Override protected Boolean doInBackground(Void... params) {
                  final String id = AlulaRequest.grantUserAccess(mDeviceId, holder.mUserId);
                  if (TextUtils.isEmpty(id)) {
                    return false;
                  }
                  final ContentValues cv = new ContentValues();
                  cv.put("_id", id);
                  cv.put("device_id_fkey", mDeviceId);
                  cv.put("user_id_fkey", holder.mUserId);
                  mResolver.insert(DeviceUsersTable.CONTENT_URI, cv);
                  // wait briefly before fetching the new Helix user
                  SystemClock.sleep(250);
                  // get the Helix user for this device
                  final String responseJson = AlulaRequest
                      .getHelixUser(mDeviceId, holder.mUserId);
                  if (TextUtils.isEmpty(responseJson)) {
                    return false;
                  }
                  // save the Helix user
                  AlulaResponse.handleHelixUsers(mResolver, mDeviceId, responseJson, false);
                  return true;
                }

                // Shows the in-progress message on the UI thread before the background work
                // starts.
                @Override protected void onPreExecute() {
                  StyledSnackbar.make(holder.mAccess, R.string.toast_granting_access, 0)
                      .show();
                }

                // On success opens UserOptionsActivity for this device and user, with the parent
                // id taken from the user read at bind time. On failure, rebinding returns the
                // checkbox to the stored state.
                @Override protected void onPostExecute(Boolean success) {
                  if (success) {
                    // launch the detail page
                    final Intent intent = new Intent(mContext, UserOptionsActivity.class);
                    intent.putExtra("deviceId", mDeviceId);
                    intent.putExtra("userId", holder.mUserId);
                    intent.putExtra("parentId", user.getParentId());
                    mContext.startActivity(intent);
                  }
                  else {
                    // revert back to unchecked, update the list
                    notifyDataSetChanged();
                    // could not grant access
                    StyledSnackbar
                        .make(holder.mAccess, R.string.toast_could_not_grant_access, 0)
                        .show();
                  }
                }
              }.execute(true);
            }
            else {
              // remove access
              new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
                // Uses the device-users id captured at bind. Local rows in both tables are deleted
                // only after the remote removal reports success, so on failure the rebind restores
                // the checked box.
                @Override protected Boolean doInBackground(Void... params) {
                  boolean deleted = AlulaRequest
                      .removeUserAccess(holder.mDeviceUserApiId);
                  if (deleted) {
                    // remove from device_users tbl
                    mResolver.delete(DeviceUsersTable.CONTENT_URI,
                                     "_id = ?",
                                     new String[]{holder.mDeviceUserApiId});
                    // remove access from helix users tbl
                    mResolver.delete(HelixUsersTable.CONTENT_URI,
                                     "api_user_id = ? AND device_id_fkey = ?",
                                     new String[]{holder.mUserId, mDeviceId});
                  }
                  return deleted;
                }

                @Override protected void onPreExecute() {
                  StyledSnackbar.make(holder.mAccess, R.string.toast_denying_access, 0).show();
                }

                // Rebinds in every case so the checkbox matches the tables.
                @Override protected void onPostExecute(Boolean success) {
                  // update the list
                  notifyDataSetChanged();
                  if (!success) {
                    StyledSnackbar
                        .make(holder.mAccess, R.string.toast_could_not_deny_access, 0)
                        .show();
                  }
                }
              }.execute(true);
            }
          }
          else {
            // When offline nothing is written, and the box keeps its toggled state until the next
            // rebind.
            StyledSnackbar.make(holder.mAccess, R.string.not_connected_to_service, 0).show();
          }
        });
      }
      else {
        holder.mAccess.setEnabled(false);
      }
    }
    // The label follows the final checked state; only unchecked rows go on to the capacity check.
    if (holder.mAccess.isChecked()) {
      holder.mAccess.setText(mGranted);
    }
    else {
      holder.mAccess.setText(mDenied);
      // check if the max number of users has been reached
      if (holder.mAccess.isEnabled() && DeviceType.isHelixFamily(mDeviceType)) {
        int maxUsers = 0;
        Cursor deviceCursor = mResolver
            .query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
                   new String[]{"max_users"}, null, null, null);
        if (deviceCursor != null) {
          if (deviceCursor.moveToFirst()) {
            maxUsers = deviceCursor
                .getInt(deviceCursor.getColumnIndex("max_users"));
          }
          deviceCursor.close();
        }
        int usersGranted = 0;
        Cursor numUsers = mResolver
            .query(HelixUsersTable.CONTENT_URI, new String[]{"api_user_id"},
                   "device_id_fkey = ?", new String[]{mDeviceId}, null);
        if (numUsers != null) {
          usersGranted = numUsers.getCount();
          numUsers.close();
        }
        holder.mAccess.setEnabled(usersGranted < maxUsers);
      }
    }
  }
}
