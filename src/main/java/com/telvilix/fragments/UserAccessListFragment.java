/*
 * Lists the users whose parent_id equals App.sSelf.getUserId() and opens screens to add a user or
 * edit one. Loader 0 feeds the UsersAccessCursorAdapter. Loader 1 reads the device-users table
 * only as a trigger, and its completion restarts loader 0 so the user list is read again.
 * mDeviceId is saved and restored through the instance state. mDeviceType, set once the view
 * exists, decides whether rows react to taps.
 */
package com.telvilix.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.AddUserActivity;
import com.telvilix.activities.UserOptionsActivity;
import com.telvilix.adapters.UsersAccessCursorAdapter;
import com.telvilix.adapters.UsersCursorAdapter;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.UsersTable;
import com.telvilix.enums.DeviceType;

public class UserAccessListFragment extends UsersFragment {
    private static final String TAG = "UserAccessListFragment";
    private DeviceType mDeviceType;

    @Override
    protected void createAdapter() {
        mAdapter = new UsersAccessCursorAdapter(getActivity(), mDeviceId, this, this, mTaskExecutor);
    }

    @Override
    public void onClick(View view) {
        // Only the add_user view is handled; it opens AddUserActivity for mDeviceId.
        switch (view.getId()) {
            case R.id.add_user:
                Intent intent = new Intent(getActivity(), AddUserActivity.class);
                intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the device id saved by onSaveInstanceState when one was stored, replacing any
        // value set before this point.
        if (savedInstanceState != null)
            if (savedInstanceState.containsKey("deviceId"))
                mDeviceId = savedInstanceState.getString("deviceId");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only rows flagged updated = 1 are shown, ordered by user_type_alt descending, then by
        // user_type, last name and first name; all columns are fetched.
        if (id == 0)
            return new CursorLoader(getActivity(),
                    UsersTable.CONTENT_URI,
                    null,
                    "parent_id = ? AND " +
                            "updated = 1",
                    new String[]{App.sSelf.getUserId()},
                    "user_type_alt DESC, " +
                            "user_type ASC, " +
                            "last_name, " +
                            "first_name");
        else
            return new CursorLoader(getActivity(),
                    DeviceUsersTable.CONTENT_URI,
                    null,
                    null,
                    null,
                    null);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // Rows do nothing unless DeviceType.isHelixFamily accepts mDeviceType, which onViewCreated
        // sets before any row can be tapped.
        if (!DeviceType.isHelixFamily(mDeviceType))
            return;

        Cursor c = ((UsersCursorAdapter) mAdapter).getCursor();
        c.moveToPosition(position);

        // api_id is passed on as the user id, along with parent_id and mDeviceId.
        String userId = c.getString(c.getColumnIndex("api_id"));
        String parentId = c.getString(c.getColumnIndex("parent_id"));

        Intent intent = new Intent(getActivity(), UserOptionsActivity.class);
        intent.putExtra("deviceId", mDeviceId);
        intent.putExtra("userId", userId);
        intent.putExtra("parentId", parentId);
        startActivity(intent);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only loader 0's cursor is shown. When loader 1 finishes, its cursor is ignored and
        // loader 0 is restarted so the user list is read again.
        if (loader.getId() == 0) {
            ((UsersAccessCursorAdapter) mAdapter).swapCursor(data);
            setListShown(true);
            updateEmptyStatus();
        } else
            LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Loader 1's cursor is never handed to the adapter, so only loader 0 needs releasing.
        if (loader.getId() == 0)
            ((UsersAccessCursorAdapter) mAdapter).swapCursor(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The device id is written before calling super so it survives recreation; onCreate reads
        // it back.
        outState.putString("deviceId", mDeviceId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDeviceType = DeviceType.determineDeviceType(getActivity(), mDeviceId);

        // The search box is hidden here, so this list offers no search.
        mSearchWrapper.setVisibility(View.GONE);
    }
}
