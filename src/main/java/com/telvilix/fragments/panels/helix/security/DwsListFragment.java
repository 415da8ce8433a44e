package com.telvilix.fragments.panels.helix.security;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.enums.helix.ZoneDeviceType;

import java.util.Arrays;

/**
 * The list that displays only the door and window zones (contacts, tilt, glass break and 8 zone
 * sensors) for a Helix.
 *
 */
public class DwsListFragment extends ZonesListFragment {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only loader 0 is replaced here; any other id is built by the parent list.
        if (id == 0) {
            StringBuilder selection = new StringBuilder();
            for (int i = 0; i < mZoneFilter.length; i++) {
                selection.append("device_type = ? OR ");
            }
            // A PIR's external input (0x80) is reported as a door/window zone, so ZonesPagerFragment
            // counts it in this tab. MotionListFragment leaves it out.
            selection.append("(device_type = ? AND input_index = 128)");
            String[] selectionArgs = Arrays.copyOf(mZoneFilter, mZoneFilter.length + 1);
            selectionArgs[mZoneFilter.length] = ZoneDeviceType.PIR.getJsonString();

            Uri zonesUri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
            return new CursorLoader(getActivity(), zonesUri, null, selection.toString(),
                    selectionArgs, "name, zone_index");
        }

        return super.onCreateLoader(id, args);
    }

    @Override
    protected void setZoneTypeFilter() {
        setEmptyText(R.string.no_door_window);
        // The same types that ZonesPagerFragment groups under the door/window tab.
        mZoneFilter = new String[] {
                ZoneDeviceType.MICRO.getJsonString(),
                ZoneDeviceType.EIGHT_ZONE.getJsonString(),
                ZoneDeviceType.TILT.getJsonString(),
                ZoneDeviceType.DWS.getJsonString(),
                ZoneDeviceType.OUTDOOR_DWS.getJsonString(),
                ZoneDeviceType.GLASS_BREAK.getJsonString(),
                ZoneDeviceType.GLASS_BREAK_LP.getJsonString()};
    }
}
