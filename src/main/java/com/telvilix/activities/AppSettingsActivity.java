package com.telvilix.activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.AppSettingsFragment;

/**
 * App-wide settings, shown from the drawer when no system is selected.
 */
public class AppSettingsActivity extends BaseActivity {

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
        // The fragment is added only when none exists, so a restored one is kept.
        if (fragmentManager.findFragmentById(R.id.main_frame) == null) {
            fragmentManager.beginTransaction()
                .replace(R.id.main_frame, new AppSettingsFragment(), "settings")
                .commitAllowingStateLoss();
        }
    }
}
