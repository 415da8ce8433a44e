/*
 * Replaces loader 0 of ZonesListFragment with a query for this device's zones that have any
 * bypass, trouble, open, alarm, tamper or protesting flag set, sorted by name. Any other loader id
 * falls through to the base class. setZoneTypeFilter sets only the empty-list message.
 */
package com.telvilix.fragments.panels.helix.security;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.content.HelixZonesTable;

/**
 * The list that displays all the zones for a Helix that are not in the normal state.
 *
 */
public class AttentionListFragment extends ZonesListFragment {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            // Query the zones.
            String[] troubleProjection = null;
            // A zone appears when at least one of these flags equals 1, so a zone that is both
            // open and tampered still appears only once.
            String troubleSelection = "bypassed = 1 OR "
                    + "general_trouble = 1 OR "
                    + "low_battery_trouble = 1 OR "
                    + "sensor_eol_trouble = 1 OR "
                    + "sensor_malfunction_trouble = 1 OR "
                    + "supervisory_trouble = 1  OR "
                    + "open = 1 OR "
                    + "alarm = 1 OR "
                    + "momentary_open = 1 OR "
                    + "tamper = 1 OR "
                    + "protesting = 1";
            // The device id goes into the URI path, not the selection, so the provider limits the
            // rows to this device.
            Uri troubleUri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
            return new CursorLoader(getActivity(), troubleUri, troubleProjection, troubleSelection, mZoneFilter, "name");
        }

        return super.onCreateLoader(id, args);
    }

    @Override
    protected void setZoneTypeFilter() {
        // Only the empty-list text is set here, and mZoneFilter is left as it already is.
        setEmptyText(R.string.no_attention);
    }
}
