/*
 * Shows the Z-Wave devices that belong to mDeviceId so they can be tagged, with friendly_name
 * exposed under ITEM_NAME_COLUMN for the shared adapter.
 */
package com.telvilix.fragments.panels.helix.groups;

import android.os.Bundle;
import android.view.View;

import com.telvilix.R;
import com.telvilix.content.ZWaveDevicesTable;

public class TaggableDeviceListFragment extends TaggableListFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(R.string.no_devices);

    }

    @Override
    void setOptions() {
        mUri = ZWaveDevicesTable.CONTENT_URI;
        mProjection = new String[]{"_id AS " +
                "_id",
                "friendly_name AS " +
                        ITEM_NAME_COLUMN, "tags"};
        mSelection = "device_id_fkey = ?";
        // mDeviceId is read when setOptions runs in onViewCreated, so it has to be set before the
        // view is created.
        mSelectionArgs = new String[]{mDeviceId};
        mSort = "friendly_name";

    }
}
