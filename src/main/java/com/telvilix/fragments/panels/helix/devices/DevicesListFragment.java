/*
 * Shows the Z-Wave devices that belong to one device id as a list, fed by two cursor loaders:
 * loader 0 queries the rows of mUri whose device_id_fkey matches, optionally narrowed by
 * mDeviceFilter, and loader 1 reads that device's online flag. The online flag is passed to the
 * adapter and also gates long clicks and pull-to-refresh. Subclasses change what is listed by
 * overriding setDeviceListOptions, which runs in onViewCreated before the loaders start, so the
 * first query already uses those values. A refresh clears stored node errors and asks the best
 * communication path for a fresh node list; socket connect and disconnect rerun the list query.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.DevicesCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.fragments.panels.StatusFragment;
import com.telvilix.network.common.CommPathChooser;

public class DevicesListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * LIKE pattern tested against both generic_type and specific_type; null or empty means no type
     * filter at all.
     */
    String mDeviceFilter;
    /**
     * Content URI read by loader 0; assigned in setDeviceListOptions, which must run before that
     * loader is created.
     */
    protected Uri mUri;

    private DeviceClickHandler mClickHandler;
    /**
     * Last online value delivered by loader 1; it stays false until that loader returns a row.
     */
    private boolean mOnline;

    @Override
    protected void createAdapter() {
        mAdapter = new DevicesCursorAdapter(getActivity(), this, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setShowsDialog(false);

        // Restores the id written by onSaveInstanceState under the same "device_id" key, so the
        // loaders query the same device after re-creation.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("device_id")) {
                mDeviceId = savedInstanceState.getString("device_id");
            }
        }

        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Id 0 is the device list; any other id (loader 1 here) is a single-row lookup of the
        // online column.
        if (id == 0) {
            String[] projection = null;
            String selection = "device_id_fkey = ?";
            String[] selectionArgs = new String[]{mDeviceId};

            // The filter is bound twice, once per LIKE, so the arguments grow from one to three in
            // placeholder order, e.g. filter "%lock%" gives {deviceId, "%lock%", "%lock%"}.
            if (!TextUtils.isEmpty(mDeviceFilter)) {
                selection += " AND (generic_type LIKE ? OR specific_type LIKE ?)";

                selectionArgs = new String[]{
                        mDeviceId, mDeviceFilter, mDeviceFilter
                };
            }

            // Sorting by friendly_name and then _id keeps rows with equal names in a stable order
            // between reloads.
            return new CursorLoader(getActivity(), mUri, projection, selection, selectionArgs,
                    "friendly_name, _id");
        } else {
            // Appending the device id to the devices URI addresses that one device row.
            return new CursorLoader(getActivity(),
                    Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    new String[]{"online"}, null, null, null);
        }
    }

    @Override
    public void onDestroy() {
        mClickHandler.destroy();

        super.onDestroy();
    }

    @Override
    public void onItemClick(View v, int position, long id) {
        isConnectedAndOnline(mDeviceId, mOnline);

        // The row's view type tells the click handler what kind of item the id refers to.
        mClickHandler.handleClick(mAdapter.getItemViewType(position), id);
    }

    @Override
    public boolean onItemLongClick(View v, int position, long id) {
        // Returning true consumes the long press, so nothing else reacts while disconnected or
        // offline.
        if (!isConnectedAndOnline(mDeviceId, mOnline)) {
            //No acting/prompting on a disconnected state
            return true;
        }

        return mClickHandler.handleLongClick(v, id);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();

        // Loader 1 counts as online only when it has a first row whose online column is 1; a null
        // cursor or no row means offline.
        if (loaderId == 0) {
            ((DevicesCursorAdapter)mAdapter).swapCursor(data);
            setListShown(true);
            mSwipe.setRefreshing(false);
            updateEmptyStatus();
        } else if (loaderId == 1){
            //Online status
            mOnline = data != null && data.moveToFirst() &&
                    data.getInt(data.getColumnIndex("online")) == 1;

            //Pass on new status
            ((DevicesCursorAdapter)mAdapter).setOnline(mOnline);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Only the list loader's cursor is held by the adapter, so only it is swapped for null
        // before the loader closes it.
        if (loader.getId() == 0) {
            ((DevicesCursorAdapter) mAdapter).swapCursor(null);
            setListShown(true);
            updateEmptyStatus();
            mSwipe.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        // When disconnected, offline or in demo mode, only the spinner is stopped and no request
        // is sent.
        if (!isConnectedAndOnline(mDeviceId, mOnline) || App.sDemoMode) {
            mSwipe.setRefreshing(false);
            return;
        }

        // Stored errors are cleared before the node list is requested again.
        resetProblemNodes();

        ((DevicesCursorAdapter)mAdapter).forceRefresh();

        // Re-request zwave devices
        CommPathChooser.getBestPath(mDeviceId).requestZwaveNodes(mDeviceId);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("device_id", mDeviceId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSocketConnected() {
        // restartLoader, not initLoader, so the query runs again even though loader 0 already
        // exists.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    protected void onSocketDisconnected() {
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        resetProblemNodes();

        //Disable nested scrolling while in alarm
        getListView().setNestedScrollingEnabled(!StatusFragment.sInAlarm);

        // The handler takes mDeviceId, so it is built after onCreate has restored the id.
        mClickHandler = new DeviceClickHandler(getActivity(), getChildFragmentManager(), mDeviceId, getView());
        // Must come before initLoader(0), because onCreateLoader reads mUri and mDeviceFilter.
        setDeviceListOptions();

        mSwipe.setEnabled(true);

        setEmptyText(R.string.no_devices);
        LoaderManager.getInstance(this).initLoader(0, null, this);
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    /**
     * Sets error_data to null on this device's nodes that have error_data or whose state_data text
     * contains the exact substring "online":false,"sleeping":false; because LIKE matches
     * literally, other key orders or spacing are not matched.
     */
    private void resetProblemNodes() {
        ContentValues values = new ContentValues();
        values.putNull("error_data");

        getActivity().getContentResolver().update(ZWaveDevicesTable.CONTENT_URI, values,
                "device_id_fkey = ? AND (" +
                        "error_data IS NOT NULL OR " +
                        "state_data LIKE '%\"online\":false,\"sleeping\":false%')",
                new String[]{mDeviceId});
    }

    /**
     * Default listing with no type filter over the Z-Wave devices table; subclasses override this
     * to narrow or redirect the list.
     */
    protected void setDeviceListOptions() {
        mDeviceFilter = null;
        mUri = ZWaveDevicesTable.CONTENT_URI;
    }
}
