/*
 * Keeps the inherited device list in step with the temperature-unit preference: it registers for
 * preference changes once its view exists, unregisters when destroyed, and redraws the list
 * whenever the "use_celsius" key changes.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.telvilix.util.Persistence;

public class AllDevicesListFragment extends DevicesListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onDestroy() {
        Persistence.unregisterListener(getActivity(), this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("use_celsius")) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        Persistence.registerListener(getActivity(), this);
        super.onViewCreated(v, savedInstanceState);
    }
}
