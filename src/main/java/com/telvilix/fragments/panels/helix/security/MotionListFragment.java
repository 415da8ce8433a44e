package com.telvilix.fragments.panels.helix.security;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.enums.helix.ZoneDeviceType;

/**
 * The list that displays only the motion zones for a Helix.
 *
 */
public class MotionListFragment extends ZonesListFragment {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only loader 0 is replaced here; any other id is built by the parent list.
        if (id == 0) {
            // mZoneFilter starts with PIR. A PIR's external input (0x80) is reported as a
            // door/window zone, so it is listed by DwsListFragment instead of here.
            StringBuilder selection = new StringBuilder("(device_type = ? AND input_index != 128)");
            for (int i = 1; i < mZoneFilter.length; i++) {
                selection.append(" OR device_type = ?");
            }

            Uri zonesUri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
            return new CursorLoader(getActivity(), zonesUri, null, selection.toString(),
                    mZoneFilter, "name, zone_index");
        }

        return super.onCreateLoader(id, args);
    }

    @Override
    protected void setZoneTypeFilter() {
        setEmptyText(R.string.no_motion);
        // The same types that ZonesPagerFragment groups under the motion tab. PIR must stay first,
        // because onCreateLoader gives it its own clause.
        mZoneFilter = new String[] {
                ZoneDeviceType.PIR.getJsonString(),
                ZoneDeviceType.INDOOR_PIR.getJsonString(),
                ZoneDeviceType.OUTDOOR_PIR.getJsonString(),
                ZoneDeviceType.OPTEX_360_PIR.getJsonString()};
    }
}
