/*
 * Lists everything tagged with one group id on one panel device (cameras, zones, Z-Wave devices,
 * scenes and nested groups), each from its own cursor loader, shown as sections of a single merged
 * list. Loaders 0 and 1 track the device's online flag and arming level and push them into the
 * adapter and the zone handler. Loaders 2 to 6 produce the item cursors, which are held in a map
 * until all five have arrived and are then merged in a fixed order. Taps and long presses are
 * routed by each row's item type to a matching click handler; the handlers are built in
 * onViewCreated and released in onDestroy, and the options menu acts on the current group through
 * the group handler.
 */
package com.telvilix.fragments.panels.helix.groups;

import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.adapters.GroupItemsCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.TagsTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.fragments.cameras.CameraClickHandler;
import com.telvilix.fragments.panels.StatusFragment;
import com.telvilix.fragments.panels.helix.devices.DeviceClickHandler;
import com.telvilix.fragments.panels.helix.scenes.SceneClickHandler;
import com.telvilix.fragments.panels.helix.security.ZoneClickHandler;
import com.telvilix.users.HelixUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Features;
import com.telvilix.widgets.RecyclerSectionItemDecoration;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

public class GroupItemListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Alias of the constant column each item query adds; its value is the section's string
     * resource id, and the click handlers compare the adapter's view type against these same
     * resource ids.
     */
    public static final String ITEM_TYPE_COLUMN_NAME = "item_type";
    /**
     * Id of the device's favorites tag, looked up in onViewCreated; onPrepareOptionsMenu uses it
     * to hide delete for that group.
     */
    private String mFavoriteTagId;
    protected GroupClickHandler mGroupClickHandler;
    /**
     * Executor handed to the adapter and shut down in onDestroy.
     */
    protected final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();
    private CameraClickHandler mCameraClickHandler;
    private DeviceClickHandler mDeviceClickHandler;
    private SceneClickHandler mSceneClickHandler;
    private ZoneClickHandler mZoneClickHandler;
    /**
     * Latest online flag from loader 0; it stays false until that loader reports a row.
     */
    private boolean mOnline;
    /**
     * Item cursors keyed by loader id 2 to 6; loaders 0 and 1 never store here, so a size of 5
     * means every item query has delivered.
     */
    private final HashMap<Integer, Cursor> mCursors = new HashMap<>();
    protected String mGroupName;
    /**
     * Starts as a random UUID and is replaced by setTagId or by saved state; every item query
     * filters on it.
     */
    protected String mTagId = UUID.randomUUID().toString();
    /**
     * True once setTagId has run, so onCreate keeps that id instead of the saved one.
     */
    private boolean mTagIdSet;

    @Override
    protected void createAdapter() {
        /* Create adapter */
        mAdapter = new GroupItemsCursorAdapter(getActivity(), this, this, mTaskExecutor);
        final HelixUser helixUser = HelixUser.getUser(getActivity(), mDeviceId);
        getAdapter().setHelixUser(helixUser);
    }

    public GroupItemsCursorAdapter getAdapter() {
        return (GroupItemsCursorAdapter) mAdapter;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forces a single column again after a configuration change, matching onViewCreated.
        mLayoutManager.setSpanCount(1);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Setup menu. */
        setHasOptionsMenu(true);

        // On first creation the fields come from the setters, so there is nothing to restore.
        if (savedInstanceState == null) {
            // Do nothing.
            return;
        }

        // Saved values fill in only the fields that the setters left empty.
        if (TextUtils.isEmpty(mDeviceId) && savedInstanceState.containsKey("deviceId")) {
            mDeviceId = savedInstanceState.getString("deviceId");
        }
        if (TextUtils.isEmpty(mGroupName) && savedInstanceState.containsKey("groupName")) {
            mGroupName = savedInstanceState.getString("groupName");
        }
        // mTagId starts as a random UUID, so the saved tagId is restored unless setTagId set a
        // non-empty id.
        if ((!mTagIdSet || TextUtils.isEmpty(mTagId)) && savedInstanceState.containsKey("tagId")) {
            mTagId = savedInstanceState.getString("tagId");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Loader 0 reads only the online column of this device's row.
        if (id == 0) {
            return new CursorLoader(getActivity(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), new String[]{
                    "online",
            }, null, null, null);
        } else if (id == 1) {
            // Loader 1 reads the arming level from this device's panel row.
            return new CursorLoader(getActivity(), Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId), new String[]{
                    "arming_level",
            }, null, null, null);
        } else if (id == 2) {
            // Cameras are devices with program_id 4096 that are not suspended and whose tags
            // contain the group id as a substring; for example, a tags value holding "b2" anywhere
            // matches group id "b2".
            String where = "program_id = 4096 AND suspended = 0 AND tags LIKE '%" + mTagId + "%'";
            String sortOrder = "name";
            // Each item query selects _id, then the section's resource id as a quoted literal
            // under item_type, then all columns, so every cursor carries its own section marker
            // through the merge.
            return new CursorLoader(getActivity(), DevicesTable.CONTENT_URI, new String[]{
                    "_id",
                    "'" + R.string.cameras + "' AS " + ITEM_TYPE_COLUMN_NAME,
                    "*"
            }, where, null, sortOrder);
        } else if (id == 3) {
            String where = "tags LIKE '%" + mTagId + "%'";
            String sortOrder = "name";
            // Zones are queried through the per-device zone URI, so only the tag filter goes in
            // the where clause.
            Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
            return new CursorLoader(getActivity(), uri, new String[]{
                    "_id",
                    "'" + R.string.zones + "' AS " + ITEM_TYPE_COLUMN_NAME,
                    "*"
            }, where, null, sortOrder);
        } else if (id == 4) {
            // Z-Wave devices are limited to this panel by the bound device id argument.
            String where = "device_id_fkey = ? AND tags LIKE '%" + mTagId + "%'";
            String sortOrder = "friendly_name";
            return new CursorLoader(getActivity(), ZWaveDevicesTable.CONTENT_URI, new String[]{
                    "_id",
                    "'" + R.string.devices + "' AS " + ITEM_TYPE_COLUMN_NAME,
                    "*"
            }, where, new String[]{mDeviceId}, sortOrder);
        } else if (id == 5) {
            String where = "device_id_fkey = ? AND tags LIKE '%" + mTagId + "%'";
            String sortOrder = "scene_name";
            return new CursorLoader(getActivity(), HelixScenesTable.CONTENT_URI, new String[]{
                    "_id",
                    "'" + R.string.scenes + "' AS " + ITEM_TYPE_COLUMN_NAME,
                    "*"
            }, where, new String[]{mDeviceId}, sortOrder);
        } else {
            // Any other id, which onRefresh only uses as 6, loads tags (nested groups) whose own
            // tags contain this group id.
            String where = "device_id_fkey = ? AND tags LIKE '%" + mTagId + "%'";
            String sortOrder = "tag_name";
            return new CursorLoader(getActivity(), TagsTable.CONTENT_URI, new String[]{
                    "_id",
                    "'" + R.string.groups + "' AS " + ITEM_TYPE_COLUMN_NAME,
                    "*"
            }, where, new String[]{mDeviceId}, sortOrder);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.group_popup_menu, menu);
    }

    @Override
    public void onDestroy() {
        // Each handler released here was created in onViewCreated; the executor is stopped first,
        // before the parent teardown.
        mTaskExecutor.shutdown();
        mCameraClickHandler.destroy();
        mDeviceClickHandler.destroy();
        mSceneClickHandler.destroy();
        mZoneClickHandler.destroy();
        mGroupClickHandler.destroy();
        super.onDestroy();
    }

    @Override
    public void onItemClick(final View v, final int position, final long id) {
        isConnectedAndOnline(mDeviceId, mOnline);
        final GroupItemsCursorAdapter adapter = (GroupItemsCursorAdapter) mAdapter;
        // The stable id and view type at this position pick the handler; the view type is one of
        // the section resource ids set by the item queries.
        long itemId = adapter.getItemId(position);
        int itemType = adapter.getItemViewType(position);
        if (itemType == R.string.cameras) {
            mCameraClickHandler.handleLongClick(v, itemId);
        } else if (itemType == R.string.devices) {
            // Z-Wave rows ask the nested devices adapter for a finer view type, which the device
            // handler uses to choose its action.
            int actualType = adapter.getDevicesAdapter().getItemViewType(position);
            mDeviceClickHandler.handleClick(actualType, itemId);
        } else if (itemType == R.string.groups) {
            final Cursor cursor = adapter.getCursor();
            final String tagId = cursor
                    .getString(cursor.getColumnIndex("_id"));
            final String tagName = cursor
                    .getString(cursor.getColumnIndex("tag_name"));
            // Group rows pass the tag's id and name so the handler can open that group.
            mGroupClickHandler.handleClick(tagId, tagName);
        } else if (itemType == R.string.scenes) {
            mSceneClickHandler.handleClick(itemId);
        }
    }

    @Override
    public boolean onItemLongClick(final View v, final int position, final long id) {
        isConnectedAndOnline(mDeviceId, mOnline);
        final GroupItemsCursorAdapter adapter = (GroupItemsCursorAdapter) mAdapter;
        // Long presses use the same section dispatch; each recognised type consumes the event and
        // returns true, and any other type falls through to false.
        final int itemType = adapter.getItemViewType(position);
        if (itemType == R.string.cameras) {
            mCameraClickHandler.handleLongClick(v, id);
            return true;
        } else if (itemType == R.string.devices) {
            mDeviceClickHandler.handleLongClick(v, id);
            return true;
        } else if (itemType == R.string.groups) {
            mGroupClickHandler.handleLongClick(v);
            return true;
        } else if (itemType == R.string.scenes) {
            mSceneClickHandler.handleLongClick(v, id);
            return true;
        } else if (itemType == R.string.zones) {
            boolean chimeModeEnabled = false;
            // Zones need the panel's chime mode, read synchronously; it stays false when the query
            // returns null or no row.
            final Cursor cursor = getActivity().getContentResolver().query(
                    Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
                    new String[]{
                            "chime_mode_enabled"
                    }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    chimeModeEnabled =
                            cursor.getInt(cursor.getColumnIndex("chime_mode_enabled"))
                                    == 1;
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
            mZoneClickHandler.handleLongClick(chimeModeEnabled, v, id);
            return true;
        }
        return false;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> cursorLoader, final Cursor cursor) {
        int id = cursorLoader.getId();
        // A missing or empty result counts as offline for the adapter and the zone handler, while
        // mOnline keeps its previous value in that case.
        if (id == 0) {
            if (cursor != null && cursor.moveToFirst()) {
                mOnline = cursor.getInt(cursor.getColumnIndex("online")) == 1;
                getAdapter().setOnline(mOnline);
                mZoneClickHandler.setOnline(mOnline);
            } else {
                getAdapter().setOnline(false);
                mZoneClickHandler.setOnline(false);
            }
            mAdapter.notifyDataSetChanged();
        } else if (id == 1) {
            // The arming level is updated only when a row exists; the list is redrawn either way.
            if (cursor != null && cursor.moveToFirst()) {
                final ArmingLevel armingLevel = ArmingLevel.getFromValue(cursor.getInt(cursor
                        .getColumnIndex("arming_level")));
                mZoneClickHandler.setArmingLevel(armingLevel);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            // put returns the cursor this same loader delivered earlier, if any.
            Cursor oldCursor = mCursors.put(id, cursor);
            // An old cursor is closed here only while the adapter holds no cursor; once a merge is
            // shown, the old cursor may still be part of it.
            if (oldCursor != null && getAdapter().getCursor() == null) {
                oldCursor.close();
            }
            // Waits until all five item loaders have delivered; after that, each new delivery
            // rebuilds the merge from the latest five.
            if (mCursors.size() < 5) {
                return;
            }
            // Array order sets the section order in the list: cameras, zones, Z-Wave devices,
            // scenes, then groups.
            Cursor[] cursors = new Cursor[]{
                    mCursors.get(2), // Devices
                    mCursors.get(3), // Zones
                    mCursors.get(4), // Z-Wave devices
                    mCursors.get(5), // Scenes
                    mCursors.get(6) // Groups
            };
            Cursor mergeCursor = new MergeCursor(cursors);
            getAdapter().swapCursor(mergeCursor);
            updateEmptyStatus(true);
            setRefreshing(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // For every non-null cursor in mCursors
        for (Cursor cursor : mCursors.values()) {
            // Ignore null cursors
            if (cursor == null) {
                continue;
            }
            cursor.close();
        }
        // Clearing the map means the merge is rebuilt only after all five item loaders deliver
        // again.
        mCursors.clear();
        getAdapter().swapCursor(null);
        updateEmptyStatus();
        setRefreshing(false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The selection is set to this screen's group before each menu action, because the same
        // handler also serves taps on nested group rows.
        mGroupClickHandler.setSelectedGroupId(mTagId);
        mGroupClickHandler.setSelectedGroupName(mGroupName);
        if (mGroupClickHandler.onMenuItemClick(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {

        final boolean showGroups = getResources().getBoolean(R.bool.show_groups);
        // Delete is offered only when groups are enabled and this is not the favorites group; if
        // mTagId equals mFavoriteTagId, delete hides while modify can still show.
        final boolean showGroupsConfig = showGroups && !mTagId.equals(mFavoriteTagId);
        final boolean showSecurity = Features.getInstance().showSecurity(mDeviceId);
        final boolean showHomeAutomation = Features.getInstance().showHomeAutomation(mDeviceId);
        final boolean showCameras = Features.getInstance().showCameras();
        final MenuItem rename = menu.findItem(R.id.rename_group);
        // Rename is always hidden on this screen.
        rename.setVisible(false);
        final MenuItem modify = menu.findItem(R.id.modify_group);
        // Modify needs groups plus at least one of security, home automation or cameras, whereas
        // delete does not count cameras.
        modify.setVisible(showGroups && (showSecurity || showHomeAutomation || showCameras));
        final MenuItem delete = menu.findItem(R.id.delete_group);
        delete.setVisible(showGroupsConfig && (showSecurity || showHomeAutomation));
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRefresh() {
        ((GroupItemsCursorAdapter) mAdapter).forceRefresh();
        // Only the five item loaders restart; the online and arming loaders keep running from
        // onViewCreated.
        LoaderManager.getInstance(this).restartLoader(2, null, this);
        LoaderManager.getInstance(this).restartLoader(3, null, this);
        LoaderManager.getInstance(this).restartLoader(4, null, this);
        LoaderManager.getInstance(this).restartLoader(5, null, this);
        LoaderManager.getInstance(this).restartLoader(6, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The item loaders are first started here rather than in onViewCreated, and they restart
        // on every resume so the list reloads on return.
        onRefresh();
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // These keys match the ones read back in onCreate.
        outState.putString("deviceId", mDeviceId);
        outState.putString("groupName", mGroupName);
        outState.putString("tagId", mTagId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLayoutManager.setSpanCount(1);

        final Cursor favoritesCursor = getActivity().getContentResolver().query(
                TagsTable.CONTENT_URI,
                new String[]{
                        "_id",
                },
                "device_id_fkey = ? AND tag_name = ?",
                new String[]{
                        mDeviceId, getString(R.string.favorites)
                },
                null);

        // When no favorites tag is found, a random id is kept, so the favorites check in
        // onPrepareOptionsMenu does not hide delete.
        mFavoriteTagId = UUID.randomUUID().toString();
        if (favoritesCursor != null) {
            // If several tags share the favorites name, the first returned row wins.
            if (favoritesCursor.moveToFirst()) {
                mFavoriteTagId = favoritesCursor.getString(favoritesCursor
                        .getColumnIndex("_id"));
            }
            favoritesCursor.close();
        }
        mCameraClickHandler =
                new CameraClickHandler(getActivity(), getChildFragmentManager(),
                        mDeviceId, mSwipe);
        mGroupClickHandler =
                new GroupClickHandler(getActivity(), getChildFragmentManager(), mDeviceId);
        mDeviceClickHandler =
                new DeviceClickHandler(getActivity(), getChildFragmentManager(), mDeviceId,
                        mSwipe);
        mZoneClickHandler =
                new ZoneClickHandler(getActivity(), getChildFragmentManager(), mDeviceId);
        mSceneClickHandler = new SceneClickHandler(getActivity(), getChildFragmentManager(), mDeviceId, mSwipe);

        // Add section headers.
        RecyclerSectionItemDecoration sectionDecoration =
                new RecyclerSectionItemDecoration(R.layout.list_item_section_header, false,
                        getAdapter());
        RecyclerView list = getListView();
        list.addItemDecoration(sectionDecoration);
        // Nested scrolling is turned off while an alarm is active.
        list.setNestedScrollingEnabled(!StatusFragment.sInAlarm);
        mSwipe.setEnabled(true);
        // The status loaders start only after every handler is built, because their results go
        // straight to mZoneClickHandler.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    public void setGroupName(String ss) {
        mGroupName = ss;
    }

    public void setTagId(String ss) {
        // Also sets mTagIdSet so that a later restore in onCreate does not overwrite this id.
        mTagId = ss;
        mTagIdSet = true;
    }
}
