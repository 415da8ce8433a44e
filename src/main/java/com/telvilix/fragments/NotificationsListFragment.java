/*
 * Shows a swipe-to-refresh list of systems whose notification settings can be edited, loaded from
 * the devices table through a cursor loader. With no device id set, it lists every non-suspended
 * system whose program_id isn't 4096, sorted by name. With one set, it shows only that system, and
 * only if it isn't suspended. A swipe fetches notification settings from the service on a
 * background executor and passes the reply to the response handler.
 */
package com.telvilix.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.adapters.CursorRecyclerViewAdapter;
import com.telvilix.adapters.NotificationsCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;

/**
 * Provides a list depiction of notification enabled devices.
 */
public class NotificationsListFragment extends CustomListFragment implements DevicesTable, LoaderManager.LoaderCallbacks<Cursor>
{
    @Override
    protected void createAdapter()
    {
        mAdapter = new NotificationsCursorAdapter(getActivity());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        if (TextUtils.isEmpty(mDeviceId))
        {
            return new CursorLoader(getContext(), CONTENT_URI, new String[] { "_id", "device_id", "name" },
                    "suspended = 0 AND program_id != 4096", null, "name");
        }
        else
        {
            return new CursorLoader(getContext(), CONTENT_URI, new String[] { "_id", "device_id", "name" },
                    "device_id = ? AND suspended = 0", new String[] { mDeviceId }, null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        ((CursorRecyclerViewAdapter)mAdapter).swapCursor(data);
        // A finished load also ends the swipe spinner, which can come before the five-second
        // fallback in onRefresh.
        mSwipe.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        ((CursorRecyclerViewAdapter)mAdapter).swapCursor(null);
    }

    @Override
    public void onRefresh()
    {
        // Refresh the device notifications
        final FragmentActivity activity = getActivity();
        App.sMainExecutor.execute(()->
        {
            String res = AlulaRequest.getUserDeviceNotifications();
            AlulaResponse.handleDeviceNotifications(activity, res);
        });

        // Stop the refresh indicator in 5 seconds
        mSwipe.postDelayed(()->
        {
            mSwipe.setRefreshing(false);
        }, 5000);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mSwipe.setEnabled(true);
        // initLoader reuses an existing loader with id 0, so a recreated view keeps its cursor
        // instead of querying again.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }
}
