/*
 * Shows the system events pager for one device under a tabbed toolbar, and exposes the toolbar's
 * tab strip through getTabs.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.telvilix.R;
import com.telvilix.fragments.panels.helix.security.EventsPagerFragment;

public class SystemEventsActivity extends BaseActivity {
    private TabLayout mTabs;

    public TabLayout getTabs() {
        // Returns null until onCreate has assigned the tab view.
        return mTabs;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        setContentView(R.layout.activity_tabbed_title);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mTabs = findViewById(R.id.item_tabs);
        FragmentManager fragmentManager = getSupportFragmentManager();
        EventsPagerFragment eventsPagerFragment =
                (EventsPagerFragment) fragmentManager.findFragmentById(R.id.content_detail);
        // Only a missing fragment is created; a restored one keeps its own state.
        if (eventsPagerFragment == null) {
            Intent fromIntent = getIntent();
            // Prefixing an empty string always gives a non-null value; an absent extra becomes the
            // text "null".
            String deviceId = ""+fromIntent.getStringExtra("EXTRA_DEVICE_ID");
            eventsPagerFragment = new EventsPagerFragment();
            eventsPagerFragment.setDeviceId(deviceId);
            fragmentManager.beginTransaction()
                    .replace(R.id.content_detail, eventsPagerFragment, "system_events")
                    .commitAllowingStateLoss();
        }
    }
}
