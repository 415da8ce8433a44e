/*
 * Supplies the three ViewPager2 pages for one scene: triggers, conditions and actions. Each page
 * fragment is built when createFragment is called and gets the device id and scene id through its
 * setters right after construction. The most recent fragment for each position is stored in a map.
 */
package com.telvilix.adapters;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.telvilix.fragments.panels.helix.scenes.SceneActionsFragment;
import com.telvilix.fragments.panels.helix.scenes.SceneConditionsFragment;
import com.telvilix.fragments.panels.helix.scenes.SceneTriggersFragment;

import java.util.HashMap;

public class SceneViewPagerAdapter extends FragmentStateAdapter {

    private final String mDeviceId;
    private final int mSceneId;
    /**
     * Keyed by page position; an entry is replaced each time createFragment runs again for that
     * position.
     */
    private final HashMap<Integer, Fragment> mFragments =
            new HashMap<>();

    public SceneViewPagerAdapter(Fragment fragment, String deviceId, int sceneId) {
        super(fragment);
        mDeviceId = deviceId;
        mSceneId = sceneId;
    }

    @Override
    public Fragment createFragment(int position) {
        // A new fragment is built for each request, with its device and scene ids set.
        // The latest instance for each position is recorded in mFragments.
        Fragment fragment = null;
        if (fragment == null) {
            // Position 0 is triggers, 1 is conditions and 2 is actions. getItemCount returns 3, so
            // the default case is reached only for an out-of-range position.
            switch (position) {
                case 0:
                    // Triggers
                    fragment = new SceneTriggersFragment();
                    SceneTriggersFragment triggersFragment =
                            (SceneTriggersFragment) fragment;
                    triggersFragment.setDeviceId(mDeviceId);
                    triggersFragment.setSceneId(mSceneId);
                    break;
                case 1:
                    // Conditions
                    fragment = new SceneConditionsFragment();
                    SceneConditionsFragment conditionsFragment =
                            (SceneConditionsFragment) fragment;
                    conditionsFragment.setDeviceId(mDeviceId);
                    conditionsFragment.setSceneId(mSceneId);
                    break;
                case 2:
                    // Actions
                    fragment = new SceneActionsFragment();
                    SceneActionsFragment actionsFragment =
                            (SceneActionsFragment) fragment;
                    actionsFragment.setDeviceId(mDeviceId);
                    actionsFragment.setSceneId(mSceneId);
                    break;
                default:
                    // A bare Fragment is returned for out-of-range positions, so no device or
                    // scene id is set on it.
                    fragment = new Fragment();
                    break;
            }
            mFragments.put(position, fragment);
        }
        return fragment;
    }

    @Override
    public int getItemCount() {
        // Has to match the three page cases in createFragment; a larger value would show empty
        // default pages.
        return 3;
    }
}
