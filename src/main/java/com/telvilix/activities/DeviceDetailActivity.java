/*
 * Shows a detail screen for one device, picking the fragment from the EXTRA_DETAIL value of the
 * launching intent. onCreate sets up the layout and tracks whether the app bar is fully expanded.
 * On first creation it reads the device id, node id and detail kind, builds the matching fragment,
 * gives it both ids and places it in the detail container. An unknown detail kind finishes the
 * activity before any transaction. After recreation the restored fragment is kept and the intent
 * is not read again.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.AppBarLayout;
import com.telvilix.R;
import com.telvilix.fragments.panels.helix.devices.BaseDeviceDetailFragment;
import com.telvilix.fragments.panels.helix.devices.GarageDoorDetailFragment;
import com.telvilix.fragments.panels.helix.devices.LightDetailFragment;
import com.telvilix.fragments.panels.helix.devices.LockDetailFragment;
import com.telvilix.fragments.panels.helix.devices.ThermostatDetailFragment;

public class DeviceDetailActivity extends BaseHelixActivity {

    /**
     * Intent extra: device id
     */
    public static final String EXTRA_DEVICE_ID = "extra_device_id";

    /**
     * Intent extra: node id
     */
    public static final String EXTRA_NODE_ID = "extra_node_id";

    /**
     * Intent extra: which detail do we want to show
     */
    public static final String EXTRA_DETAIL = "extra_detail";

    /**
     * Intent extra value EXTRA_DETAIL: garage door
     */
    public static final int EXTRA_DETAIL_GARAGE_DOOR = 1;

    /**
     * Intent extra value EXTRA_DETAIL: light
     */
    public static final int EXTRA_DETAIL_LIGHT = 2;

    /**
     * Intent extra value EXTRA_DETAIL: lock
     */
    public static final int EXTRA_DETAIL_LOCK = 3;

    /**
     * Intent extra value EXTRA_DETAIL: sensor
     */
    public static final int EXTRA_DETAIL_SENSOR = 4;

    /**
     * Intent extra value EXTRA_DETAIL: thermostat
     */
    public static final int EXTRA_DETAIL_THERMOSTAT = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing())
            return;

        setContentView(R.layout.activity_device_detail);

        mAppBar = findViewById(R.id.appBar);
        // The offset is 0 only when the app bar is fully open; any scroll, such as an offset of
        // -120 pixels, clears the flag.
        mAppBar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener)
            (appBarLayout, verticalOffset) -> mIsAppBarFullyExpanded = verticalOffset == 0);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        //noinspection ConstantConditions
        actionBar.setDisplayHomeAsUpEnabled(true);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Skipped when a fragment was restored, so the intent and the switch below run only on
        // first creation.
        if (fragmentManager.findFragmentById(R.id.content_detail) == null) {
            BaseDeviceDetailFragment fragment = null;

            Intent intent = getIntent();
            // A missing extra gives 0, which matches no constant and falls to the default branch.
            int detail = intent.getIntExtra(EXTRA_DETAIL, 0);
            // Appending an empty string keeps mDeviceId non-null even without the extra.
            mDeviceId = intent.getStringExtra(EXTRA_DEVICE_ID) + "";
            // The node id is passed on unchecked; 0 is used when the extra is absent.
            int nodeId = intent.getIntExtra(EXTRA_NODE_ID, 0);
            switch (detail) {
            // Returning here skips the transaction below, which would otherwise receive a fragment
            // that is still null.
            default:
                finish();
                return;
            case EXTRA_DETAIL_GARAGE_DOOR:
                fragment = new GarageDoorDetailFragment();
                ((GarageDoorDetailFragment)fragment).setDeviceId(mDeviceId);
                ((GarageDoorDetailFragment)fragment).setNodeId(nodeId);
                break;
            case EXTRA_DETAIL_LIGHT:
                fragment = new LightDetailFragment();
                ((LightDetailFragment)fragment).setDeviceId(mDeviceId);
                ((LightDetailFragment)fragment).setNodeId(nodeId);
                break;
            case EXTRA_DETAIL_LOCK:
                fragment = new LockDetailFragment();
                ((LockDetailFragment)fragment).setDeviceId(mDeviceId);
                ((LockDetailFragment)fragment).setNodeId(nodeId);
                break;
            case EXTRA_DETAIL_SENSOR:
                fragment = new ThermostatDetailFragment();
                ((ThermostatDetailFragment)fragment).setDeviceId(mDeviceId);
                ((ThermostatDetailFragment)fragment).setNodeId(nodeId);
                break;
            case EXTRA_DETAIL_THERMOSTAT:
                fragment = new ThermostatDetailFragment();
                ((ThermostatDetailFragment)fragment).setDeviceId(mDeviceId);
                ((ThermostatDetailFragment)fragment).setNodeId(nodeId);
                break;
            }

            // The tag device_detail lets the fragment be found by tag. commitAllowingStateLoss
            // avoids an exception if state was already saved.
            fragmentManager.beginTransaction()
                .replace(R.id.content_detail, fragment, "device_detail")
                .commitAllowingStateLoss();
        }
    }
}
