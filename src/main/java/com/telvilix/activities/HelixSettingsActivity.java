/*
 * Opens the settings fragment for one device, given by the literal extra key EXTRA_DEVICE_ID.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.panels.helix.HelixSettingsFragment;

public class HelixSettingsActivity extends BaseHelixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing())
            return;

        // No layout or toolbar is set here, so the action bar and R.id.main_frame must already
        // exist once super.onCreate returns.
        final ActionBar actionBar = getSupportActionBar();
        //noinspection ConstantConditions
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setSubtitle(R.string.action_settings);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only on first creation; a restored fragment is kept.
        if (fragmentManager.findFragmentById(R.id.main_frame) == null) {
            Intent intent = getIntent();
            // Without the extra, nothing is added and the activity stays open. If the extra is
            // present but empty, the activity finishes.
            if (intent != null && intent.hasExtra("EXTRA_DEVICE_ID")) {
                mDeviceId = intent.getStringExtra("EXTRA_DEVICE_ID");
                if (TextUtils.isEmpty(mDeviceId)) {
                    finish();
                    return;
                }

                HelixSettingsFragment fragment = new HelixSettingsFragment();
                fragment.setDeviceId(mDeviceId);

                fragmentManager.beginTransaction()
                    .replace(R.id.main_frame, fragment,
                        "settings")
                    .commitAllowingStateLoss();
            }
        }
    }
}
