/*
 * Hosts the camera reset step of camera setup. It passes that step the scanned QR text and whether
 * to provision, and makes back clear every step pushed on the back stack at once.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.cameras.ezviz.ResetCameraStep;

public class SetupCameraActivity extends BaseActivity {
    public static final String EXTRA_QRSTRING = "qr_string";
    public static final String EXTRA_DO_PROVISION = "do_provision";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        setContentView(R.layout.activity_device_detail);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The step is built only when the container is empty; after recreation the restored
        // fragment is kept as it is.
        if (fragmentManager.findFragmentById(R.id.content_detail) == null) {
            Intent fromIntent = getIntent();
            String qrString = fromIntent.getStringExtra(EXTRA_QRSTRING);
            // Provisioning is on unless the caller explicitly passes false.
            boolean doProvision = fromIntent.getBooleanExtra(EXTRA_DO_PROVISION, true);
            ResetCameraStep cameraStepFragment = new ResetCameraStep();
            cameraStepFragment.setQrString(qrString);
            cameraStepFragment.setDoProvision(doProvision);
            fragmentManager.beginTransaction()
                    .replace(R.id.content_detail, cameraStepFragment, "camera_step")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // If there are backstack items (back fragments) then popping them until
        // exhaustion. Otherwise, call super to allow the framework to perform
        // the default back action.
        final int backStackSize = fm.getBackStackEntryCount();
        if (backStackSize > 0) {
            while (fm.getBackStackEntryCount() > 0) {
                // The immediate pop runs synchronously, so the entry count drops on each pass and
                // the loop ends. For example, with 3 entries it pops three times and lands back on
                // the first step without leaving the activity.
                fm.popBackStackImmediate();
            }
            return;
        }
        super.onBackPressed();
    }
}
