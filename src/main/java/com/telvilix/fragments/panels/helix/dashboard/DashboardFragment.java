/*
 * Dashboard for a panel. On view creation it inserts a tags row for this device, named with the
 * localized favorites string, and then makes sure a favorites list fragment sits in the favorites
 * container, creating a DashboardItemListFragment when none is found. When loader 0 finishes, the
 * base class handles the data first. The favorites list adapter then receives the current mOnline
 * flag and is redrawn, so its items follow the connection state.
 */
package com.telvilix.fragments.panels.helix.dashboard;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.content.TagsTable;
import com.telvilix.fragments.panels.PanelFragment;
import com.telvilix.fragments.panels.helix.groups.GroupItemListFragment;

import java.util.UUID;

public class DashboardFragment extends PanelFragment
{
    private GroupItemListFragment mFavorites;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_helix_dashboard, container, false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        super.onLoadFinished(loader, data);
        // Only loader 0 refreshes the favorites adapter; results from other loaders are left to
        // the base class.
        if(loader.getId() == 0)
        {
            // The favorites list is null until onViewCreated has run, so a load that finishes
            // earlier skips the adapter update.
            if(mFavorites != null)
            {
                mFavorites.getAdapter().setOnline(mOnline);
                mFavorites.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Insert the favorites tag for this device.
        ContentValues default_tag = new ContentValues();
        // A new random UUID is generated as the key on every call, so this row never collides on
        // _id.
        default_tag.put("_id", UUID.randomUUID().toString());
        default_tag.put("device_id_fkey", mDeviceId);
        default_tag.put("tag_name", getString(R.string.favorites));
        default_tag.put("sort", 0);
        getActivity().getContentResolver().insert(TagsTable.CONTENT_URI, default_tag);
        // A favorites fragment already attached, for example one restored by the fragment manager,
        // is reused instead of creating a second one.
        mFavorites = (GroupItemListFragment) mFragMan.findFragmentById(R.id.favorites);
        if(mFavorites == null)
        {
            mFavorites = new DashboardItemListFragment();
            // The device id is set before the transaction is committed, so the new list is bound
            // to this panel when it starts.
            mFavorites.setDeviceId(mDeviceId);
            mFragMan.beginTransaction().replace(R.id.favorites,
                                                        mFavorites).commitAllowingStateLoss();
            // Asks the activity to rebuild its options menu after the fragment swap.
            getActivity().invalidateOptionsMenu();
        }


    }
}
