/*
 * Supplies three pages to a ViewPager2: an about-and-libraries screen built by LibsBuilder, then
 * two web pages for the EULA and the privacy policy. Any other position gets an empty Fragment.
 */
package com.telvilix.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.mikepenz.aboutlibraries.LibsBuilder;
import com.telvilix.R;
import com.telvilix.fragments.WebViewFragment;

import java.util.HashMap;

public class AboutViewPagerAdapter extends FragmentStateAdapter {
	/**
	 * Fragments are kept by position; each request creates a new instance.
	 */
	private final HashMap<Integer, Fragment> mFragments = new HashMap<>();
	private final Context mContext;

	public AboutViewPagerAdapter(@NonNull final FragmentActivity activity) {
		super(activity);
		mContext = activity;
	}

	@NonNull
	@Override
	public Fragment createFragment(final int position) {
		Fragment fragment;

		switch (position) {
			case 0: {
				fragment = new LibsBuilder()
					.withAboutAppName(mContext.getString(R.string.app_name))
					.withAboutIconShown(true)
					.withAboutVersionShown(true)
					.withLicenseShown(true)
					.withLicenseDialog(true)
					.withFields(R.string.class.getFields())
					.supportFragment();
				break;
			}
			case 1: {
				fragment = new WebViewFragment();
				((WebViewFragment) fragment).setUrl(mContext.getString(R.string.eula_url));
				break;
			}
			case 2: {
				fragment = new WebViewFragment();
				((WebViewFragment) fragment).setUrl(mContext.getString(R.string.privacy_policy_url));
				break;
			}
			default: {
				fragment = new Fragment();
			}
		}

		// A repeated request for the same position replaces the stored fragment.
		mFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public int getItemCount() {
		// The count is fixed at three, matching the cases above.
		return 3;
	}
}
