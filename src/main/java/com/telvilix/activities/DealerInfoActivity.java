/*
 * Shows dealer information in a single fragment inside the detail layout, with an up button in the
 * toolbar.
 */
package com.telvilix.activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.BrandingTable;
import com.telvilix.fragments.DealerInfoFragment;
import com.telvilix.util.Demo;

public class DealerInfoActivity extends BaseActivity {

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

        // In demo mode, every branding row is deleted (null selection) and demo dealer info is
        // written again on each creation. This happens before the fragment is created, so the
        // screen shows only the demo data.
        if (App.sDemoMode) {
            getContentResolver().delete(BrandingTable.CONTENT_URI, null, null);
            Demo.createDealerInfo(getContentResolver());
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        DealerInfoFragment fragment =
            (DealerInfoFragment)fragmentManager.findFragmentById(R.id.content_detail);
        // The fragment is added only on first creation; after recreation the restored one is kept.
        if (fragment == null) {
            fragment = new DealerInfoFragment();

            fragmentManager.beginTransaction()
                .replace(R.id.content_detail, fragment, "dealer_info")
                .commitAllowingStateLoss();
        }
    }
}
