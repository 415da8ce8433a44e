/*
 * Embeds the system list as a normal fragment and opens ManageSystemActivity for the tapped
 * system. It reuses the parent's search box, loader switching and visibility rules but supplies
 * its own queries. These list every non-suspended system, grouped by program_id and then by name.
 */
package com.telvilix.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.activities.ManageSystemActivity;
import com.telvilix.adapters.SystemsCursorAdapter;
import com.telvilix.content.DevicesTable;

public class SystemListFragment extends SystemListDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the fragment out of dialog mode, so onCreateDialog is not run and mIsDialog stays
        // false.
        setShowsDialog(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Unlike the parent's queries, neither query here excludes mDeviceId or program_id 4096.
        // maybeSearch starts loader 1 only with non-empty terms, which gives a pattern such as
        // "%12:ab%" for a partial MAC.
        if (id == 0)
            return new CursorLoader(getActivity(),
                    DevicesTable.CONTENT_URI,
                    new String[]{"_id", "device_id", "name", "mac", "online", "program_id"},
                    "suspended = 0",
                    null,
                    "program_id, " +
                            "name");
        else {
            String pattern = "%" + mSearchTerms + "%";
            return new CursorLoader(getContext(),
                    CONTENT_URI,
                    new String[]{"_id", "device_id", "name", "mac", "online", "program_id"},
                    "suspended = 0" + " AND" + " (" +
                            "device_id LIKE ?" + " OR " +
                            "mac LIKE ?" + " OR " +
                            "ip_address LIKE ?" + " OR " +
                            "name LIKE ?" + ")",
                    new String[]{pattern, pattern, pattern, pattern},
                    "program_id, " +
                            "name");
        }
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        Cursor c = ((SystemsCursorAdapter) mAdapter).getCursor();
        c.moveToPosition(position);

        String deviceId = c.getString(c.getColumnIndex("device_id"));
        String systemName = c.getString(c.getColumnIndex("name"));

        Intent intent = new Intent(getActivity(), ManageSystemActivity.class);
        intent.putExtra("EXTRA_DEVICE_ID", deviceId);
        intent.putExtra("system_name", systemName);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds the visible rows on return, for example from ManageSystemActivity, without
        // re-querying.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((SystemsCursorAdapter) mAdapter).setShowMissingPins(true);
    }
}
