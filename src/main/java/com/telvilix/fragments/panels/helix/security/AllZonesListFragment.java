/*
 * Shows the zone list from ZonesListFragment and redraws its rows whenever the "use_celsius"
 * preference changes. It registers itself as a preference listener when its view is created and
 * unregisters in onDestroy.
 */
package com.telvilix.fragments.panels.helix.security;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.telvilix.util.Persistence;

/**
 * The list that displays all the zones for a HelixHome.
 *
 */
public class AllZonesListFragment extends ZonesListFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onDestroy() {
        Persistence.unregisterListener(getActivity(), this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("use_celsius")) {
            // Only the way rows are displayed changes, so the rows are rebound rather than the
            // zone data being reloaded.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Persistence.registerListener(getActivity(), this);
        super.onViewCreated(view, savedInstanceState);
    }
}
