package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.panels.helix.groups.GroupItemListFragment;

public class GroupItemListActivity extends BaseActivity {

    /**
     * Intent extra: device id
     */
    public static final String EXTRA_DEVICE_ID = "extra_device_id";

    /**
     * Intent extra: tag id
     */
    public static final String EXTRA_TAG_ID = "extra_tag_id";

    /**
     * Intent extra: tag name
     */
    public static final String EXTRA_TAG_NAME = "tag_name";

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

        final FragmentManager fragmentManager = getSupportFragmentManager();
        GroupItemListFragment fragment =
                (GroupItemListFragment) fragmentManager.findFragmentById(R.id.content_detail);

        // The extras are read on every creation; the title is set from them each time, the rest is
        // applied only when a new fragment is built.
        Intent intent = getIntent();
        // Appending "" turns a missing extra into the text "null", so none of these are ever a
        // Java null.
        String deviceId = intent.getStringExtra(EXTRA_DEVICE_ID) + "";
        String name = intent.getStringExtra(EXTRA_TAG_NAME) + "";
        String id = intent.getStringExtra(EXTRA_TAG_ID) + "";

        actionBar.setTitle(name);

        // The fragment is set up only on first creation. After recreation, the restored fragment
        // is kept.
        if (fragment == null) {
            fragment = new GroupItemListFragment();
            fragment.setDeviceId(deviceId);
            fragment.setTagId(id);
            fragment.setGroupName(name);

            fragmentManager.beginTransaction()
                    .replace(R.id.content_detail, fragment,
                            "group_list")
                    .commitAllowingStateLoss();
        }
    }
}
