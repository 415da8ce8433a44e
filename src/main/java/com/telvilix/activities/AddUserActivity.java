package com.telvilix.activities;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.HybridUserFragment;
import com.telvilix.fragments.NewUserFragment;

/**
 * Adds a user. With a device id in "EXTRA_DEVICE_ID" the new user can also be given access to that
 * system (HybridUserFragment); without one only an account user is created (NewUserFragment). Both
 * fragments finish this activity once the user is added.
 */
public class AddUserActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (isFinishing()) {
			return;
		}
		
		setContentView(R.layout.activity_device_detail);
		
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setSubtitle(R.string.add_user_title);
		
		final String deviceId = getIntent().getStringExtra("EXTRA_DEVICE_ID");
		
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.content_detail);
		if (fragment == null) {
			if (TextUtils.isEmpty(deviceId)) {
				fragment = new NewUserFragment();
			} else {
				HybridUserFragment hybridFragment = new HybridUserFragment();
				hybridFragment.setDeviceId(deviceId);
				fragment = hybridFragment;
			}
			fm.beginTransaction().replace(R.id.content_detail, fragment, "add_user").commitAllowingStateLoss();
		} else if (fragment instanceof HybridUserFragment) {
			// HybridUserFragment does not save its device id, so a restored one is given it again
			// here. Its view, which reads the id, is only created once this activity starts.
			((HybridUserFragment) fragment).setDeviceId(deviceId);
		}
	}
}
