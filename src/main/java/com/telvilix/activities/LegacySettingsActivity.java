/*
 * Opens the legacy settings fragment for one device in the app_bar_main layout, with an up button
 * and the action_settings subtitle in the toolbar.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.panels.LegacySettingsFragment;

public class LegacySettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing())
            return;

        setContentView(R.layout.app_bar_main);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        //noinspection ConstantConditions
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setSubtitle(R.string.action_settings);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only runs on first creation; after recreation the restored fragment in main_frame is
        // kept.
        if (fragmentManager.findFragmentById(R.id.main_frame) == null) {
            Intent intent = getIntent();
            // The key is the literal string EXTRA_DEVICE_ID, not a shared constant. If it is
            // absent, the screen stays open with no fragment. If its value is empty, the activity
            // finishes before any fragment is built.
            if (intent != null && intent.hasExtra("EXTRA_DEVICE_ID")) {
                String deviceId = intent.getStringExtra("EXTRA_DEVICE_ID");
                if (TextUtils.isEmpty(deviceId)) {
                    finish();
                    return;
                }

                LegacySettingsFragment fragment = new LegacySettingsFragment();
                fragment.setDeviceId(deviceId);

                fragmentManager.beginTransaction()
                    .replace(R.id.main_frame, fragment, "settings")
                    .commitAllowingStateLoss();
            }
        }
    }
}
