/*
 * Shows a status fragment for the device named by the EXTRA_DEVICE_ID extra, inside the device
 * detail layout. A fragment already in the container, such as one restored after recreation, is
 * reused; otherwise one is created. The activity finishes when the id is empty or no fragment can
 * be built.
 */
package com.telvilix.activities;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.panels.LegacyStatusFragment;

public class VirtualKeypadActivity extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The base class may already have finished the activity, in which case no layout is set.
		if (isFinishing())
		{
			return;
		}

		setContentView(R.layout.activity_device_detail);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		final FragmentManager   fragmentManager = getSupportFragmentManager();
		// Picks up a fragment the fragment manager restored into the container, so it is not
		// created twice.
		LegacyStatusFragment fragment = (LegacyStatusFragment) fragmentManager.findFragmentById(
				R.id.content_detail);

		final String deviceId = getIntent().getStringExtra("EXTRA_DEVICE_ID");

		if (TextUtils.isEmpty(deviceId))
		{
			finish();
		}
		else
		{
			if (fragment == null)
			{
				fragment = LegacyStatusFragment.getInstance(this, deviceId);
			}

			// getInstance can return null, which closes the screen instead of showing an empty
			// container.
			if (fragment == null)
			{
				finish();
			}
			else
			{
				// commitAllowingStateLoss lets the replace proceed even if instance state has
				// already been saved.
				fragmentManager.beginTransaction()
				               .replace(R.id.content_detail, fragment, "vkp")
				               .commitAllowingStateLoss();
			}
		}
	}
}
