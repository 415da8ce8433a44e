/*
 * Lists devices that are not switches, locks or thermostats, and redraws its rows when the
 * temperature-unit preference changes.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.util.Persistence;

public class OtherListFragment extends DevicesListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 excludes a device if either generic_type or specific_type contains switch, lock
        // or thermostat, and orders by friendly_name; other loader ids fall through to the base
        // class.
        if (id == 0)
            return new CursorLoader(getActivity(), mUri, null,
                    "device_id_fkey = ? AND "
                            + "generic_type NOT LIKE '%switch%' AND "
                            + "specific_type NOT LIKE '%switch%' AND "
                            + "generic_type NOT LIKE '%lock%' AND "
                            + "specific_type NOT LIKE '%lock%' AND "
                            + "generic_type NOT LIKE '%thermostat%' AND "
                            + "specific_type NOT LIKE '%thermostat%'",
                    new String[]{mDeviceId}, "friendly_name");
        return super.onCreateLoader(id, args);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onViewCreated so the listener does not outlive the
        // fragment.
        Persistence.unregisterListener(getActivity(), this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change to use_celsius redraws every row so temperatures show in the new unit; other
        // keys are ignored.
        if (key.equals("use_celsius"))
            mAdapter.notifyDataSetChanged();
    }

    @UiThread
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Registered before the base view setup; onDestroy removes it.
        Persistence.registerListener(getActivity(), this);
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_other_devices);
    }

    @Override
    protected void setDeviceListOptions() {
        // No type pattern is set because the loader's own selection does the filtering.
        mDeviceFilter = null;
        mUri = ZWaveDevicesTable.CONTENT_URI_OTHER;
    }
}
