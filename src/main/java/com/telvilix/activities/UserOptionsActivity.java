/*
 * Hosts the user options fragment for a device, a user and a parent id. The ids are kept in
 * fields, written to the saved state, and read back on recreation. Intent extras fill in any id
 * that is still empty.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.UserOptionsFragment;

public class UserOptionsActivity extends BaseActivity {
    private String mDeviceId, mUserId, mParentId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        setContentView(R.layout.activity_device_detail);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentManager fragmentManager = getSupportFragmentManager();
        UserOptionsFragment fragment =
                (UserOptionsFragment) fragmentManager.findFragmentById(R.id.content_detail);
        // Saved values come first; each key is read only if present, so a missing key leaves the
        // field null.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("deviceId"))
                mDeviceId = savedInstanceState.getString("deviceId");
            if (savedInstanceState.containsKey("userId"))
                mUserId = savedInstanceState.getString("userId");
            if (savedInstanceState.containsKey("parentId"))
                mParentId = savedInstanceState.getString("parentId");
        }
        Intent intent = getIntent();
        // An id restored as null or empty is filled again from the intent, so a value passed at
        // launch is still used after recreation.
        if (TextUtils.isEmpty(mDeviceId))
            mDeviceId = intent.getStringExtra("deviceId");
        if (TextUtils.isEmpty(mUserId))
            mUserId = intent.getStringExtra("userId");
        if (TextUtils.isEmpty(mParentId))
            mParentId = intent.getStringExtra("parentId");
        // The fields are handed only to a new fragment; a restored fragment does not receive them
        // again.
        if (fragment == null) {
            fragment = new UserOptionsFragment();
            fragment.setDeviceId(mDeviceId);
            fragment.setUserId(mUserId);
            fragment.setParentId(mParentId);
            fragmentManager.beginTransaction()
                    .replace(R.id.content_detail, fragment, "user_options")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match the ones read in onCreate; a null id is stored as null and then filled
        // from the intent on recreation.
        outState.putString("deviceId", mDeviceId);
        outState.putString("userId", mUserId);
        outState.putString("parentId", mParentId);
        super.onSaveInstanceState(outState);
    }
}
