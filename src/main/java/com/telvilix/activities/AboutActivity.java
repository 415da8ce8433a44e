package com.telvilix.activities;

import android.os.Bundle;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.telvilix.R;
import com.telvilix.adapters.AboutViewPagerAdapter;

/**
 * The about pages of AboutViewPagerAdapter (app and libraries, licence agreement, privacy policy),
 * one tab each.
 */
public class AboutActivity extends BaseActivity {
	
	private String[] mTabTitles;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (isFinishing()) {
			return;
		}
		
		setContentView(R.layout.activity_tabbed_pager);
		
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setSubtitle(R.string.about);
		
		// One title per page of AboutViewPagerAdapter, in the same order.
		mTabTitles = getResources().getStringArray(R.array.about_tab_titles);
		
		ViewPager2 pager = findViewById(R.id.view_pager);
		pager.setAdapter(new AboutViewPagerAdapter(this));
		
		TabLayout tabs = findViewById(R.id.pager_tabs);
		new TabLayoutMediator(tabs, pager, (tab, position) -> {
			tab.setText(mTabTitles[position]);
		}).attach();
	}
}
