/*
 * Lists thermostat devices and redraws them whenever the use_celsius preference changes.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.telvilix.R;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.util.Persistence;

public class ThermostatsListFragment extends DevicesListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onDestroy() {
        // Removes the listener added in onViewCreated.
        Persistence.unregisterListener(getActivity(), this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Redraws rows so shown temperatures follow the new unit; other keys are ignored.
        if (key.equals("use_celsius"))
            mAdapter.notifyDataSetChanged();
    }

    @UiThread
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Registered before the base view setup and removed in onDestroy.
        Persistence.registerListener(getActivity(), this);
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_thermostats);
    }

    @Override
    protected void setDeviceListOptions() {
        // The % wildcards match "thermostat" anywhere in the type text.
        mDeviceFilter = "%thermostat%";
        mUri = ZWaveDevicesTable.CONTENT_URI_THERMOSTATS;
    }
}
