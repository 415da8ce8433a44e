/*
 * Supplies the zone-list pages of a ViewPager2, one page per entry of the title resource id list
 * and in its order. createFragment maps each title id to a ZonesListFragment subclass, uses the
 * all-zones fragment for any other id, gives it the device id and records it in mFragments under
 * that id.
 */
package com.telvilix.adapters;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.telvilix.R;
import com.telvilix.fragments.panels.helix.security.AllZonesListFragment;
import com.telvilix.fragments.panels.helix.security.AttentionListFragment;
import com.telvilix.fragments.panels.helix.security.DwsListFragment;
import com.telvilix.fragments.panels.helix.security.EnvironmentListFragment;
import com.telvilix.fragments.panels.helix.security.MotionListFragment;
import com.telvilix.fragments.panels.helix.security.OtherListFragment;
import com.telvilix.fragments.panels.helix.security.SmokeListFragment;
import com.telvilix.fragments.panels.helix.security.ZonesListFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class ZonesViewPagerAdapter extends FragmentStateAdapter {

    /**
     * Stored as given, so getItemCount follows any later change the caller makes to this list.
     */
    private final ArrayList<Integer> mTitleResIds;
    /**
     * Holds the most recently created fragment for each title id.
     */
    private final HashMap<Integer, ZonesListFragment> mFragments = new HashMap<>();
    private final String mDeviceId;

    public ZonesViewPagerAdapter(Fragment fragment, String deviceId,
                                 ArrayList<Integer> titleResIds) {
        super(fragment);
        mDeviceId = deviceId;
        mTitleResIds = titleResIds;
    }

    @Override
    public Fragment createFragment(int position) {
        // The page's title id alone picks the fragment class; ids with no case fall to the
        // default.
        int titleResId = mTitleResIds.get(position);
        ZonesListFragment fragment = null;
        if (fragment == null) {
            switch (titleResId) {
                case R.string.attention_zones:
                    fragment = new AttentionListFragment();
                    break;
                case R.string.door_window:
                    fragment = new DwsListFragment();
                    break;
                case R.string.environment:
                    fragment = new EnvironmentListFragment();
                    break;
                case R.string.fire_smoke_co:
                    fragment = new SmokeListFragment();
                    break;
                case R.string.motion:
                    fragment = new MotionListFragment();
                    break;
                case R.string.other:
                    fragment = new OtherListFragment();
                    break;
                default:
                    fragment = new AllZonesListFragment();
                    break;
            }
            fragment.setDeviceId(mDeviceId);
            // A page created again for the same title replaces the earlier entry, so the map keeps
            // the newest fragment per title.
            mFragments.put(titleResId, fragment);
        }
        return fragment;
    }

    @Override
    public int getItemCount() {
        return mTitleResIds.size();
    }
}
