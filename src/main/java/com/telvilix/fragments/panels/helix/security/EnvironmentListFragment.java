/*
 * Shows only home-disaster, flood and temperature zones by filling mZoneFilter with those three
 * types' JSON strings for the base ZonesListFragment. Like the all-zones list, it registers as a
 * preference listener when its view is created and unregisters in onDestroy. A change to
 * "use_celsius" rebinds the rows without reloading them.
 */
package com.telvilix.fragments.panels.helix.security;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.telvilix.R;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.util.Persistence;

/**
 * The list that displays only the environment zones (home disaster, flood and temperature) for a HelixHome.
 *
 */
public class EnvironmentListFragment extends ZonesListFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onDestroy() {
        Persistence.unregisterListener(getActivity(), this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("use_celsius")) {
            // Only the display depends on this preference, so the existing rows are rebound
            // instead of re-queried.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Persistence.registerListener(getActivity(), this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void setZoneTypeFilter() {
        setEmptyText(R.string.no_environment);
        // The filter holds type strings in their JSON form, which are the same values the zone
        // type is compared against.
        mZoneFilter = new String[] {
                ZoneDeviceType.HOME_DISASTER.getJsonString(),
                ZoneDeviceType.FLOOD_SENSOR.getJsonString(),
                ZoneDeviceType.TEMPERATURE.getJsonString()};
    }
}
