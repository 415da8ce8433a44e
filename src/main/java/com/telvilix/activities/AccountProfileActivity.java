package com.telvilix.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.UserInfoFragment;

/**
 * The signed-in user's own profile. UserInfoFragment is given no user id, so it loads the user
 * that Persistence holds and also offers the password change.
 */
public class AccountProfileActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (isFinishing()) {
			return;
		}
		
		setContentView(R.layout.activity_device_detail);
		
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setSubtitle(R.string.contact_info);
		
		FragmentManager fm = getSupportFragmentManager();
		// A restored fragment keeps its own state, so a new one is added only when none exists.
		if (fm.findFragmentById(R.id.content_detail) == null) {
			fm.beginTransaction().replace(R.id.content_detail, new UserInfoFragment(), "user_info")
				.commitAllowingStateLoss();
		}
	}
}
