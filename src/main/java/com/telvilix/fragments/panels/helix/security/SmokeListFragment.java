package com.telvilix.fragments.panels.helix.security;

import com.telvilix.R;
import com.telvilix.enums.helix.ZoneDeviceType;

/**
 * The list that displays only the fire, smoke and CO zones for a Helix.
 *
 */
public class SmokeListFragment extends ZonesListFragment {

    @Override
    protected void setZoneTypeFilter() {
        setEmptyText(R.string.no_fire_smoke_co);
        // The same types that ZonesPagerFragment groups under the fire/smoke/CO tab.
        mZoneFilter = new String[] {
                ZoneDeviceType.SMOKE.getJsonString(),
                ZoneDeviceType.HEAT_SENSOR.getJsonString(),
                ZoneDeviceType.CO.getJsonString(),
                ZoneDeviceType.EI_CO.getJsonString()};
    }
}
