/*
 * Lists lights by giving DevicesListFragment a "%switch%" device filter and the lights content
 * URI, and shows a no-lights message when the list is empty.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.os.Bundle;
import android.view.View;

import com.telvilix.R;
import com.telvilix.content.ZWaveDevicesTable;

public class LightsListFragment extends DevicesListFragment
{
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_lights);
    }

    @Override
    protected void setDeviceListOptions()
    {
        mDeviceFilter = "%switch%";
        mUri = ZWaveDevicesTable.CONTENT_URI_LIGHTS;
    }
}
