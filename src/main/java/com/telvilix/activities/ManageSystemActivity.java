/*
 * Shows the user-access list for one device, whose id comes from the EXTRA_DEVICE_ID extra and
 * whose name from the system_name extra and becomes the toolbar title. The list fragment is
 * created and handed the device id only when the detail container is empty. After recreation, the
 * fragment that the FragmentManager restored is kept as it is.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.UserAccessListFragment;

public class ManageSystemActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Skips layout and fragment setup when the base class is already finishing this activity.
		if (isFinishing()) {
			return;
		}
		
		setContentView(R.layout.activity_device_detail);
		
		setSupportActionBar(findViewById(R.id.toolbar));
		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();
		final String deviceId = intent.getStringExtra("EXTRA_DEVICE_ID");
		
		supportActionBar.setTitle(intent.getStringExtra("system_name"));
		supportActionBar.setSubtitle(R.string.user_access);
		
		FragmentManager fm = getSupportFragmentManager();
		UserAccessListFragment fragment = (UserAccessListFragment) fm.findFragmentById(R.id.content_detail);
		// A restored fragment is reused, so setDeviceId runs only on a fresh instance.
		if (fragment == null) {
			fragment = new UserAccessListFragment();
			fragment.setDeviceId(deviceId);
			fm.beginTransaction().replace(R.id.content_detail, fragment, "user_access").commitAllowingStateLoss();
		}
	}
}
