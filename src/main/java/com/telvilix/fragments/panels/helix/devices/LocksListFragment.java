/*
 * Lists only the lock devices, with its own empty-list text.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.telvilix.R;
import com.telvilix.content.ZWaveDevicesTable;

public class LocksListFragment extends DevicesListFragment {
    @UiThread
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_locks);
    }

    @Override
    protected void setDeviceListOptions() {
        // The % wildcards match "lock" anywhere in the type text; the URI points at the lock rows.
        mDeviceFilter = "%lock%";
        mUri = ZWaveDevicesTable.CONTENT_URI_LOCKS;
    }
}
