/*
 * Shows a tabbed pager whose page count comes from the tab-title string array that onCreate loads
 * before the adapter is attached. Page 0 shows a UsersFragment and every later position a
 * SystemListFragment. A TabLayoutMediator labels each tab from the same array, but the tab strip
 * itself is set to GONE, so paging is by swipe only.
 */
package com.telvilix.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.telvilix.R;
import com.telvilix.fragments.SystemListFragment;
import com.telvilix.fragments.UsersFragment;

import java.util.HashMap;

public class ManageAccessActivity extends BaseActivity {
	
	/**
	 * Builds pages on demand for the ViewPager2 and sizes the pager from mTabTitles, so that array
	 * must be loaded before the adapter is set on the pager.
	 */
	private class AddUserPagerAdapter extends FragmentStateAdapter {
		/**
		 * Records the latest fragment built per page position; each createFragment call builds a
		 * new instance, as FragmentStateAdapter requires.
		 */
		private final HashMap<Integer, DialogFragment> mFragments = new HashMap<>();
		
		public AddUserPagerAdapter(FragmentActivity activity) {
			super(activity);
		}
		
		@Override
		public Fragment createFragment(int position) {
			DialogFragment o = null;
			if (o == null) {
				// Any position other than 0 falls to the default branch, so with three titles,
				// positions 1 and 2 both get a SystemListFragment.
				switch (position) {
				case 0:
					o = new UsersFragment();
					break;
				default:
					o = new SystemListFragment();
					break;
				}
				
				mFragments.put(position, o);
			}
			return o;
		}
		
		@Override
		public int getItemCount() {
			return mTabTitles.length;
		}
	}
	
	/**
	 * Filled in onCreate before the pager is built; both getItemCount and the tab labeller read
	 * it.
	 */
	private String[] mTabTitles;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stops setup when the base class has already chosen to close this activity during its own
		// onCreate.
		if (isFinishing()) {
			return;
		}
		
		setContentView(R.layout.activity_tabbed_pager);
		
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Resources res = getResources();
		mTabTitles = res.getStringArray(R.array.manage_users_tab_titles);
		
		AddUserPagerAdapter adapter = new AddUserPagerAdapter(this);
		ViewPager2 pager = findViewById(R.id.view_pager);
		pager.setAdapter(adapter);
		
		TabLayout tabs = findViewById(R.id.pager_tabs);
		// The mediator below still names each tab, even though the strip is hidden here.
		tabs.setVisibility(View.GONE);
		new TabLayoutMediator(tabs, pager, (tab, position) -> {
			tab.setText(mTabTitles[position]);
		}).attach();
	}
}
