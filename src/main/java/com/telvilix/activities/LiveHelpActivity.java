package com.telvilix.activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.WebViewFragment;

/**
 * Shows the live help page (R.string.live_help_url). MainActivity hides the drawer item when that
 * string is empty.
 */
public class LiveHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing())
            return;

        setContentView(R.layout.activity_device_detail);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        //noinspection ConstantConditions
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setSubtitle(R.string.live_help);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the restored fragment keeps its URL, so one is added only on first
        // creation.
        if (fragmentManager.findFragmentById(R.id.content_detail) == null) {
            WebViewFragment fragment = new WebViewFragment();
            fragment.setUrl(getString(R.string.live_help_url));

            fragmentManager.beginTransaction()
                .replace(R.id.content_detail, fragment, "live_help")
                .commitAllowingStateLoss();
        }
    }
}
