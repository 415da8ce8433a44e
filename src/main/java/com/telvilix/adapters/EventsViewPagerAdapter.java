/*
 * Feeds a two-tab ViewPager2 with a troubles list at position 0 and an event log at position 1,
 * each given the adapter's device id.
 */
package com.telvilix.adapters;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.telvilix.fragments.panels.EventLogListFragment;
import com.telvilix.fragments.panels.helix.security.TroublesListFragment;

import java.util.HashMap;

public class EventsViewPagerAdapter extends FragmentStateAdapter {
    private final String mDeviceId;
    private final HashMap<Integer, Fragment> mFragments = new HashMap<>();

    public EventsViewPagerAdapter(Fragment fragment, String deviceId) {
        super(fragment);

        mDeviceId = deviceId;
    }

    @Override
    public Fragment createFragment(int position) {
        // A new fragment is created on every call; the latest one is recorded per position, and
        // the device id is set when the fragment is created.
        Fragment tabFragment = null;

        if (tabFragment == null) {
            switch (position) {
                case 0:
                    tabFragment = new TroublesListFragment();
                    ((TroublesListFragment) tabFragment).setDeviceId(mDeviceId);
                    break;
                case 1:
                    tabFragment = new EventLogListFragment();
                    ((EventLogListFragment) tabFragment).setDeviceId(mDeviceId);

                    break;
                default:
                    // With the count fixed at two, the pager requests only positions 0 and 1, so
                    // this plain fragment serves only positions outside that range.
                    tabFragment = new Fragment();
                    break;
            }

            mFragments.put(position, tabFragment);
        }

        return tabFragment;
    }

    @Override
    public int getItemCount() {
        // The tab count is fixed and must stay in step with the cases in createFragment.
        return 2;
    }
}
