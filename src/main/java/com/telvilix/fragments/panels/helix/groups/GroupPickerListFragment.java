/*
 * Lists all tags of one device, ordered by their sort column and then by name, in a
 * GroupPickerCursorAdapter that also receives an item id, that item's tags and a URI. The hosting
 * dialog sets these fields before the fragment is added, because createAdapter reads them.
 */
package com.telvilix.fragments.panels.helix.groups;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.adapters.CursorRecyclerViewAdapter;
import com.telvilix.adapters.GroupPickerCursorAdapter;
import com.telvilix.content.TagsTable;
import com.telvilix.fragments.CustomListFragment;

public class GroupPickerListFragment extends CustomListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    protected Uri mUri;
    /**
     * Set directly by GroupPickerDialogFragment before this fragment is added.
     */
    String mTags;
    long mItemId;

    @Override
    protected void createAdapter() {
        // The adapter receives the tags, item id and URI once at construction; reassigning these
        // fields later does not change what it holds.
        mAdapter =
                new GroupPickerCursorAdapter(getActivity(), mDeviceId, mTags, mItemId,
                        mUri);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // The null projection loads every column of each tag row for the adapter.
        return new CursorLoader(getActivity(),
                TagsTable.CONTENT_URI,
                null,
                "device_id_fkey = ?",
                new String[]{
                        mDeviceId
                },
                "sort, tag_name");
    }

    @Override
    public void onLoadFinished(final Loader loader, final Cursor data) {
        ((CursorRecyclerViewAdapter) mAdapter).swapCursor(data);
        // The list is shown once any result arrives, empty or not.
        setListShown(true);
        updateEmptyStatus();
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        ((CursorRecyclerViewAdapter) mAdapter).swapCursor(null);
        setListShown(true);
        updateEmptyStatus();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_groups);
        // The list stays hidden until the single loader, id 0, first delivers.
        setListShown(false);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }
}
