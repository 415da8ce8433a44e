package com.telvilix.fragments.panels.helix.security;

import com.telvilix.R;
import com.telvilix.enums.helix.ZoneDeviceType;

/**
 * The list that displays the zones of no other category (generic, panic, repeater and unknown
 * sensors) for a Helix.
 *
 */
public class OtherListFragment extends ZonesListFragment {

    @Override
    protected void setZoneTypeFilter() {
        setEmptyText(R.string.no_other_zones);
        // The same types that ZonesPagerFragment groups under the other tab.
        mZoneFilter = new String[] {
                ZoneDeviceType.GENERIC.getJsonString(),
                ZoneDeviceType.UNKNOWN.getJsonString(),
                ZoneDeviceType.REPEATER.getJsonString(),
                ZoneDeviceType.PENDANT_PANIC.getJsonString()};
    }
}
