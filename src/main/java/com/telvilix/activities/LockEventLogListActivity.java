/*
 * Shows the event log list for one device node. onCreate sets up the toolbar. On first creation
 * only, it reads the device id and node id from the intent and places the log fragment in the
 * content_lock_log_list container of activity_lock_log_list.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.panels.helix.devices.LockEventLogListFragment;

public class LockEventLogListActivity extends BaseActivity {

    /**
     * Intent extra: device id
     */
    public static final String EXTRA_DEVICE_ID = "device_id";

    /**
     * Intent extra: node id
     */
    public static final String EXTRA_NODE_ID = "node_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing())
            return;

        setContentView(R.layout.activity_lock_log_list);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        //noinspection ConstantConditions
        actionBar.setDisplayHomeAsUpEnabled(true);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        LockEventLogListFragment fragment =
            (LockEventLogListFragment)fragmentManager.findFragmentById(R.id.content_lock_log_list);
        // After recreation the restored fragment is kept and the intent is not read.
        if (fragment == null) {
            Intent intent = getIntent();
            String deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
            int nodeId = intent.getIntExtra(EXTRA_NODE_ID, 0);

            // A missing or empty device id, or a node id of 0 or less (0 when the extra is
            // absent), returns early. Nothing is shown and the activity is not finished.
            if (TextUtils.isEmpty(deviceId) || nodeId <= 0) {
                return;
            }

            fragment = new LockEventLogListFragment();
            fragment.setDeviceId(deviceId);
            fragment.setNodeId(nodeId);

            fragmentManager.beginTransaction()
                .replace(R.id.content_lock_log_list, fragment,
                    "lock_log")
                .commitAllowingStateLoss();
        }
    }
}
