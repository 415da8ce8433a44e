/*
 * Lists every active trouble condition for one Helix device by merging the results of several
 * loaders into one sectioned list. Loader 0 reads the device's online flag. Loaders 1 to 8 each
 * query one table (panel, pingers, phones, mobile sirens, key fobs, pin pads, sensor sirens,
 * zones) for rows with any trouble flag set. Each of these queries tags its rows with a header
 * resource id in the item_type column. Cursors are kept per loader id, and once all eight trouble
 * results are present they are concatenated into a MergeCursor for the TroublesListAdapter. An
 * options item asks the device to silence trouble beeps, and it is shown or enabled according to
 * the device type, the row count and the online state.
 */
package com.telvilix.fragments.panels.helix.security;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.telvilix.R;
import com.telvilix.adapters.CursorRecyclerViewAdapter;
import com.telvilix.adapters.TroublesListAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.content.HelixSirensTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.fragments.panels.LegacyPanelFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.users.HelixUser;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;

import java.util.Collection;
import java.util.HashMap;

public class TroublesListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Duration of the move animation passed to MoveAnimation.create.
     */
    private static final long DURATION = 300;

    /**
     * Name of the literal column that every trouble query adds, so each row carries the header
     * string id of its section.
     */
    public static final String ITEM_TYPE_COLUMN_NAME = "item_type";
    /**
     * Filled only by loader 0, and it decides whether silencing is enabled and allowed.
     */
    private boolean mOnline;

    /**
     * Keyed by loader id 1 to 8, holding the latest cursor from each; a size of 8 means every
     * trouble query has answered at least once.
     */
    private final HashMap<Integer, Cursor> mCursors = new HashMap<>();

    @Override
    protected void createAdapter() {
        mAdapter = new TroublesListAdapter(getActivity(), mDeviceId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown as an ordinary embedded fragment rather than as a dialog.
        setShowsDialog(false);
        // Restores the id written in onSaveInstanceState; the retained instance covers
        // configuration changes, and this covers a rebuilt fragment.
        if (savedInstanceState != null && savedInstanceState.containsKey("device_id")) {
            mDeviceId = savedInstanceState.getString("device_id");
        }
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // The direction comes from a static field of LegacyPanelFragment, so this screen moves the
        // same way as the rest of the panel navigation.
        return MoveAnimation.create(LegacyPanelFragment.sNavAnimationDirection, enter, DURATION);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader;
        Uri uri;
        String[] projection;

        if (id == 0) {
            uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId);
            projection = new String[]{"online"};
            loader = new CursorLoader(getActivity(), uri, projection, null, null, null);
        } else if (id == 1) {
            // The resource id is an int concatenated inside quotes, so an id n becomes the text
            // 'n' AS item_type in every row this query returns.
            projection = new String[]{"'" + R.string.troubles_panel_header + "' AS " + ITEM_TYPE_COLUMN_NAME, "*"};
            // The parentheses keep the OR list inside the device match; without them, a trouble
            // flag on another device's row would also match.
            String selection = "device_id_fkey = ? AND ("
                    + "ac_failure = 1 OR "
                    + "alarm_panel_cover_tamper = 1 OR "
                    + "alarm_panel_wall_tamper = 1 OR "
                    + "battery_missing = 1 OR "
                    + "low_battery = 1 OR "
                    + "cs_comm_fail = 1 OR "
                    + "server_comm_fail = 1 OR "
                    + "expansion_slot_1_trouble = 1 OR "
                    + "expansion_slot_2_trouble = 1 OR "
                    + "expansion_slot_3_trouble = 1 OR "
                    + "local_security_app_device_trouble = 1 OR "
                    + "onboard_ethernet_trouble = 1)";
            // There is a single placeholder, filled with this device's id.
            String[] selectionArgs = {mDeviceId};
            loader = new CursorLoader(getActivity(), HelixesTable.CONTENT_URI, projection, selection, selectionArgs, null);
        } else if (id == 2) {
            projection = new String[]{"'" + R.string.pingers_panel_header + "' AS " + ITEM_TYPE_COLUMN_NAME, "*"};
            // Loaders 2, 3 and 4 all read the mobile-devices table and differ only in mob_dev_type
            // and header, and the siren variant also leaves out key_tamper.
            String selection = "device_id_fkey = ? AND ("
                    + "ac_fail = 1 OR "
                    + "key_tamper = 1 OR "
                    + "low_batt = 1 OR "
                    + "seq_sync = 1 OR "
                    + "superv_fail = 1 OR "
                    + "tamper = 1) AND "
                    + "mob_dev_type = ?";
            // The arguments follow the placeholder order: the device id first, then the mobile
            // device type.
            String[] selectionArgs = {mDeviceId, "Helipad"};
            loader = new CursorLoader(getActivity(), HelixMobileDevicesTable.CONTENT_URI, projection, selection, selectionArgs, null);
        } else if (id == 3) {
            projection = new String[]{"'" + R.string.phones_panel_header + "' AS " + ITEM_TYPE_COLUMN_NAME, "*"};
            String selection = "device_id_fkey = ? AND ("
                    + "ac_fail = 1 OR "
                    + "key_tamper = 1 OR "
                    + "low_batt = 1 OR "
                    + "seq_sync = 1 OR "
                    + "superv_fail = 1 OR "
                    + "tamper = 1) AND "
                    + "mob_dev_type = ?";
            String[] selectionArgs = {mDeviceId, "HeliTouch"};
            loader = new CursorLoader(getActivity(), HelixMobileDevicesTable.CONTENT_URI, projection, selection, selectionArgs, null);
        } else if (id == 4) {
            projection = new String[]{"'" + R.string.sirens_mob_panel_header + "' AS " + ITEM_TYPE_COLUMN_NAME, "*"};
            String selection = "device_id_fkey = ? AND ("
                    + "ac_fail = 1 OR "
                    + "low_batt = 1 OR "
                    + "seq_sync = 1 OR "
                    + "superv_fail = 1 OR "
                    + "tamper = 1) AND "
                    + "mob_dev_type = ?";
            String[] selectionArgs = {mDeviceId, "HeliRazor Siren"};
            loader = new CursorLoader(getActivity(), HelixMobileDevicesTable.CONTENT_URI, projection, selection, selectionArgs, null);
        } else if (id == 5) {
            projection = new String[]{"'" + R.string.key_fobs_panel_header + "' AS " + ITEM_TYPE_COLUMN_NAME, "*"};
            // Key fobs use their own sequence-sync column, fob_seq_sync.
            String selection = "device_id_fkey = ? AND ("
                    + "ac_fail = 1 OR "
                    + "fob_seq_sync = 1 OR "
                    + "low_batt = 1 OR "
                    + "superv_fail = 1 OR "
                    + "tamper = 1)";
            String[] selectionArgs = {mDeviceId};
            loader = new CursorLoader(getActivity(), HelixKeyFobsTable.CONTENT_URI, projection, selection, selectionArgs, null);
        } else if (id == 6) {
            projection = new String[]{"'" + R.string.pinpad_header + "' AS " + ITEM_TYPE_COLUMN_NAME, "*"};
            String selection = "device_id_fkey = ? AND ("
                    + "ac_fail = 1 OR "
                    + "pin_pad_seq_sync = 1 OR "
                    + "low_batt = 1 OR "
                    + "superv_fail = 1 OR "
                    + "tamper = 1)";
            String[] selectionArgs = {mDeviceId};
            loader = new CursorLoader(getActivity(), HelixPinpadsTable.CONTENT_URI, projection, selection, selectionArgs, null);
        } else if (id == 7) {
            // The sensor siren table has two sequence-sync flags and a receiver supervision flag
            // besides the common ones.
            projection = new String[]{"'" + R.string.sirens_sens_panel_header + "' AS " + ITEM_TYPE_COLUMN_NAME, "*"};
            String selection = "device_id_fkey = ? AND ("
                    + "ac_fail = 1 OR "
                    + "panel_seq_sync = 1 OR "
                    + "siren_seq_sync = 1 OR "
                    + "low_batt = 1 OR "
                    + "receiver_sup_fail = 1 OR "
                    + "superv_fail = 1 OR "
                    + "tamper = 1)";
            String[] selectionArgs = {mDeviceId};
            loader = new CursorLoader(getActivity(), HelixSirensTable.CONTENT_URI, projection, selection, selectionArgs, null);
        } else {
            // The else branch serves id 8 and any other id.
            projection = new String[]{"'" + R.string.zones_panel_header + "' AS " + ITEM_TYPE_COLUMN_NAME, "*"};
            // The zone query is limited to the device through the URI path, so it needs no
            // selection arguments and no device clause.
            String selection = "general_trouble = 1 OR "
                    + "low_battery_trouble = 1 OR "
                    + "sensor_eol_trouble = 1 OR "
                    + "sensor_malfunction_trouble = 1 OR "
                    + "supervisory_trouble = 1 OR "
                    + "tamper = 1";
            uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
            loader = new CursorLoader(getActivity(), uri, projection, selection, null, null);
        }

        return loader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.helix_trouble_menu, menu);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();

        if (id == 0) {
            // The same rule as the other cursors: online only when a row exists and the column is
            // 1.
            mOnline = data != null && data.moveToFirst() && data.getInt(data.getColumnIndex("online")) == 1;
        } else {
            // put returns the cursor this loader delivered previously, or null on its first
            // result.
            Cursor oldCursor = mCursors.put(id, data);

            // The old cursor is closed only while the adapter holds no cursor, because otherwise
            // it may still be part of the merged cursor being displayed.
            if (oldCursor != null && ((CursorRecyclerViewAdapter) mAdapter).getCursor() == null)
                oldCursor.close();

            // Until all eight trouble results have arrived, nothing is merged and the list state
            // is not updated: after seven results the size is 7 and the method returns here. Once
            // the map is full, every later result from any trouble loader rebuilds the merge at
            // once.
            if (mCursors.size() < 8)
                return;

            Collection<Cursor> cursors = mCursors.values();
            // MergeCursor concatenates the rows of the cursors in the map's iteration order.
            MergeCursor mergeCursor = new MergeCursor(cursors.toArray(new Cursor[0]));
            ((CursorRecyclerViewAdapter) mAdapter).swapCursor(mergeCursor);
        }

        // The menu is rebuilt because its items depend on both the row count and mOnline, which
        // may have just changed.
        getActivity().invalidateOptionsMenu();
        setListShown(true);
        setRefreshing(false);
        updateEmptyStatus();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        int id = loader.getId();

        // Resetting the online loader leaves the trouble cursors alone.
        if (id == 0)
            return;

        // A reset of any trouble loader closes and drops all eight cursors, so the list stays
        // empty until all eight results arrive again.
        for (Cursor cursor : mCursors.values()) {
            cursor.close();
        }

        mCursors.clear();
        ((CursorRecyclerViewAdapter) mAdapter).swapCursor(null);
        setListShown(true);
        setRefreshing(false);
        updateEmptyStatus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.silence_trouble) {
            // When this check fails, the item is still consumed but nothing is sent.
            if (isConnectedAndOnline(mDeviceId, mOnline)) {
                HelixUser user = HelixUser.getUser(getActivity(), mDeviceId);
                // The request carries the user number of the stored HelixUser for this device and
                // goes through whichever comm path getBestPath picks.
                CommPathChooser.getBestPath(mDeviceId).requestSilenceTroubleBeeps(mDeviceId, user.getUserNumber());
                StyledSnackbar.make(mSwipe, R.string.toast_troubles_silenced, Snackbar.LENGTH_LONG).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        DeviceType type = DeviceType.determineDeviceType(getActivity(), mDeviceId);
        // Visibility needs at least one trouble row and a CONNECT_PLUS device, while the enabled
        // state needs trouble rows and the device online.
        menu.findItem(R.id.silence_trouble).setVisible(mAdapter.getItemCount() > 0 && type == DeviceType.CONNECT_PLUS);
        menu.findItem(R.id.silence_trouble).setEnabled(mAdapter.getItemCount() > 0 && mOnline);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRefresh() {
        // Every loader is restarted, and because the map already holds eight entries, each new
        // trouble result replaces its cursor and re-merges immediately.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        LoaderManager.getInstance(this).restartLoader(1, null, this);
        LoaderManager.getInstance(this).restartLoader(2, null, this);
        LoaderManager.getInstance(this).restartLoader(3, null, this);
        LoaderManager.getInstance(this).restartLoader(4, null, this);
        LoaderManager.getInstance(this).restartLoader(5, null, this);
        LoaderManager.getInstance(this).restartLoader(6, null, this);
        LoaderManager.getInstance(this).restartLoader(7, null, this);
        LoaderManager.getInstance(this).restartLoader(8, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings the silence item up to date with the current row count and online state when the
        // screen returns.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Pairs with the restore in onCreate.
        outState.putString("device_id", mDeviceId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ContentResolver contentResolver = getActivity().getContentResolver();
        ContentValues contentValues = new ContentValues();
        // The six highest-index columns in this device's row are zeroed before the device is asked
        // to report them again.
        contentValues.put("highest_index_fob", 0);
        contentValues.put("highest_index_mob_dev", 0);
        contentValues.put("highest_index_pinger", 0);
        contentValues.put("highest_index_pinpad", 0);
        contentValues.put("highest_index_siren", 0);
        contentValues.put("highest_index_zone", 0);
        Uri uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId);
        // The update targets only this device's row, because the device id is appended to the URI.
        contentResolver.update(uri, contentValues, null, null);
        CommPathChooser.getBestPath(mDeviceId).requestHighestUsedIndices(mDeviceId);

        // The decoration takes section data from the adapter and draws headers with
        // list_item_section_header.
        RecyclerSectionItemDecoration sectionItemDecoration = new RecyclerSectionItemDecoration(R.layout.list_item_section_header, false, (TroublesListAdapter) mAdapter);
        getListView().addItemDecoration(sectionItemDecoration);
        setEmptyText(R.string.no_trouble);
        mSwipe.setEnabled(true);
        // The list stays hidden until the first onLoadFinished, which can be loader 0's result, or
        // until all eight trouble results are in.
        setListShown(false);
        // initLoader reuses a loader that already exists, so a retained fragment gets its existing
        // results back instead of querying again.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        LoaderManager.getInstance(this).initLoader(1, null, this);
        LoaderManager.getInstance(this).initLoader(2, null, this);
        LoaderManager.getInstance(this).initLoader(3, null, this);
        LoaderManager.getInstance(this).initLoader(4, null, this);
        LoaderManager.getInstance(this).initLoader(5, null, this);
        LoaderManager.getInstance(this).initLoader(6, null, this);
        LoaderManager.getInstance(this).initLoader(7, null, this);
        LoaderManager.getInstance(this).initLoader(8, null, this);
    }
}
