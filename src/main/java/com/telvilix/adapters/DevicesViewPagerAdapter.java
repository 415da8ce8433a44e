/*
 * Supplies ViewPager2 with one device-list fragment per tab, where the tab's string resource id
 * picks the fragment class and every fragment is given the same device id. The list of title ids
 * fixes both the number and the order of tabs.
 */
package com.telvilix.adapters;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.telvilix.R;
import com.telvilix.fragments.panels.helix.devices.AllDevicesListFragment;
import com.telvilix.fragments.panels.helix.devices.DevicesListFragment;
import com.telvilix.fragments.panels.helix.devices.LightsListFragment;
import com.telvilix.fragments.panels.helix.devices.LocksListFragment;
import com.telvilix.fragments.panels.helix.devices.OtherListFragment;
import com.telvilix.fragments.panels.helix.devices.ThermostatsListFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class DevicesViewPagerAdapter extends FragmentStateAdapter {
    private final String mDeviceId;
    private final ArrayList<Integer> mTitleResIds;
    /**
     * The latest fragment built for each title id is kept here; asking for a tab again builds a new instance.
     * setDeviceId runs on each fragment as it is built.
     */
    private final HashMap<Integer, DevicesListFragment> mFragments = new HashMap<>();

    public DevicesViewPagerAdapter(Fragment fragment, String deviceId, ArrayList<Integer> titleResIds) {
        super(fragment);

        mDeviceId = deviceId;
        mTitleResIds = titleResIds;
    }

    @Override
    public Fragment createFragment(int position) {
        // The position indexes straight into the title list, so it must be below getItemCount.
        // Lights, locks, other and thermostats ids each get their own list class, and any other id
        // gets AllDevicesListFragment.
        final int titleResId = mTitleResIds.get(position);
        DevicesListFragment tabFragment = null;

        if (tabFragment == null) {
            switch (titleResId) {
                case R.string.lights:
                    tabFragment = new LightsListFragment();

                    break;
                case R.string.locks:
                    tabFragment = new LocksListFragment();

                    break;
                case R.string.other:
                    tabFragment = new OtherListFragment();

                    break;
                case R.string.thermostats:
                    tabFragment = new ThermostatsListFragment();

                    break;
                default:
                    tabFragment = new AllDevicesListFragment();

                    break;
            }

            // The device id is set before the fragment is handed back to the pager, so it is in
            // place before the fragment is attached.
            tabFragment.setDeviceId(mDeviceId);
            mFragments.put(titleResId, tabFragment);
        }

        return tabFragment;
    }

    @Override
    public int getItemCount() {
        // One tab per title id; an empty list gives an empty pager.
        return mTitleResIds.size();
    }
}
