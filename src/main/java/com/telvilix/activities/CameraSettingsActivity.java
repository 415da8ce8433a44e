/*
 * Opens the settings screen for one camera, chosen by a device id and a camera type. onCreate sets
 * up the toolbar, restores both values from saved state if present, then hands the launching
 * intent to onNewIntent. onNewIntent fills any still-missing value from the intent, finishes when
 * either value is missing, and otherwise adds the EZViz settings fragment once.
 * onSaveInstanceState writes both values under the same keys as the intent extras, so a recreated
 * activity keeps them without reading the intent again.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.cameras.ezviz.EzVizSettingsFragment;

/**
 * Settings activity for cameras.
 */
public class CameraSettingsActivity extends BaseActivity {

    /**
     * Intent extra: device id
     */
    public static final String EXTRA_DEVICE_ID = "device_id";
    /**
     * Intent extra: camera type
     */
    public static final String EXTRA_CAMERA_TYPE = "camera_type";

    /**
     * Intent extra value EXTRA_CAMERA_TYPE:
     * EZViz camera.
     */
    public static final int EXTRA_CAMERA_TYPE_EZVIZ = 0;

    private String mDeviceId;
    /**
     * -1 marks the type as unset; EXTRA_CAMERA_TYPE_EZVIZ is 0, so 0 cannot serve as the marker.
     */
    private int mCameraType = -1;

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

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_DEVICE_ID))
                mDeviceId = savedInstanceState.getString(EXTRA_DEVICE_ID);
            if (savedInstanceState.containsKey(EXTRA_CAMERA_TYPE))
                mCameraType = savedInstanceState.getInt(EXTRA_CAMERA_TYPE);
        }

        // Show the settings fragment for the launching intent.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Saved or earlier values take priority: the intent is read only while one of the two is
        // unset, so a later intent for another camera is ignored.
        if (TextUtils.isEmpty(mDeviceId) || mCameraType == -1) {
            if (intent == null) {
                finish();
                return;
            }
            // Both extras must be present; with only one, nothing is copied and the check below
            // finishes the activity.
            if (intent.hasExtra(EXTRA_DEVICE_ID) && intent.hasExtra(EXTRA_CAMERA_TYPE)) {
                mDeviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
                mCameraType = intent.getIntExtra(EXTRA_CAMERA_TYPE, -1);
            }
        }

        if (TextUtils.isEmpty(mDeviceId) || mCameraType == -1) {
            finish();
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is added only once, and after recreation the restored fragment stays. A
        // type other than 0, such as 5, finishes the activity.
        if (fragmentManager.findFragmentById(R.id.content_detail) == null) {
            if (mCameraType == EXTRA_CAMERA_TYPE_EZVIZ) {
                EzVizSettingsFragment fragment = new EzVizSettingsFragment();
                fragment.setDeviceId(mDeviceId);

                // commitAllowingStateLoss avoids an exception if this runs after the state has
                // been saved.
                fragmentManager.beginTransaction()
                    .replace(R.id.content_detail, fragment,
                        "camera_settings")
                    .commitAllowingStateLoss();

            } else {
                finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_DEVICE_ID, mDeviceId);
        outState.putInt(EXTRA_CAMERA_TYPE, mCameraType);
        super.onSaveInstanceState(outState);
    }
}
