/*
 * Builds a pager of tag-assignment lists, with one page per item kind the device offers, in the
 * fixed order cameras, zones, devices, scenes, groups. The constructor picks the pages once from
 * feature switches and resource flags and stores them as string resource ids. Those ids serve both
 * as page titles through getTitles and as keys for choosing the fragment class in createFragment.
 * Each newly created fragment gets the device id and tag id before it is returned.
 */
package com.telvilix.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.telvilix.R;
import com.telvilix.enums.SubPanelType;
import com.telvilix.fragments.panels.helix.groups.TaggableCameraListFragment;
import com.telvilix.fragments.panels.helix.groups.TaggableDeviceListFragment;
import com.telvilix.fragments.panels.helix.groups.TaggableGroupListFragment;
import com.telvilix.fragments.panels.helix.groups.TaggableListFragment;
import com.telvilix.fragments.panels.helix.groups.TaggableSceneListFragment;
import com.telvilix.fragments.panels.helix.groups.TaggableZoneListFragment;
import com.telvilix.util.Features;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaggableViewPagerAdapter extends FragmentStateAdapter {

    /**
     * Cache of created fragments, consulted before a new one is built in createFragment.
     */
    private final HashMap<Integer, TaggableListFragment> mFragments = new HashMap<>();
    private final HashMap<CharSequence, Integer> mTitleMap = new HashMap<>();
    private final String mDeviceId;
    private final String mTagId;
    private final int[] mTitles;

    public TaggableViewPagerAdapter(Fragment fragment, String deviceId, String tagId) {
        super(fragment);
        Context context = fragment.getActivity();

        mDeviceId = deviceId;
        mTagId = tagId;
        SubPanelType panelType = SubPanelType.determineSubPanelType(context, deviceId);

        // find which pages are shown and determine how many pages we have
        List<Integer> titles = new ArrayList<>();
        if (Features.getInstance().showCameras()) {
            titles.add(R.string.cameras);
        }

        // Security and home automation also gate the scenes and groups pages; the zones page
        // additionally needs a panel type that is not a key switch.
        boolean hasSecurity = Features.getInstance().showSecurity(mDeviceId);
        if (hasSecurity && !SubPanelType.isKeySwitch(panelType)) {
            titles.add(R.string.zones);
        }

        boolean hasHomeAutomation = Features.getInstance().showHomeAutomation(mDeviceId);
        if (hasHomeAutomation) {
            titles.add(R.string.devices);
        }

        // For example, a device with only home automation and both resource flags on gets devices,
        // scenes and groups, plus cameras if that feature is shown.
        if (context.getResources().getBoolean(R.bool.show_scenes) && (hasSecurity || hasHomeAutomation)) {
            titles.add(R.string.scenes);
        }

        if (context.getResources().getBoolean(R.bool.show_groups)) {
            if (hasSecurity || hasHomeAutomation) {
                titles.add(R.string.groups);
            }
        }

        // Copied into a primitive array, so the page count and order stay fixed for the adapter's
        // lifetime.
        mTitles = new int[titles.size()];
        for (int i = 0; i < mTitles.length; i++) {
            mTitles[i] = titles.get(i);
        }
    }

    @Override
    public TaggableListFragment createFragment(int position) {
        // position indexes mTitles directly, so it must be below getItemCount().
        int title = mTitles[position];

        TaggableListFragment fragment = mFragments.get(title);
        if (fragment == null) {
            // The fragment class is chosen from the title id rather than the position, so only the
            // constructor decides page order.
            switch (title) {
                case R.string.cameras:
                    fragment = new TaggableCameraListFragment();
                    break;
                case R.string.zones:
                    fragment = new TaggableZoneListFragment();
                    break;
                case R.string.devices:
                    fragment = new TaggableDeviceListFragment();
                    break;
                case R.string.groups:
                    fragment = new TaggableGroupListFragment();
                    break;
                case R.string.scenes:
                    fragment = new TaggableSceneListFragment();
                    break;
            }

            // Device and tag ids are set only on new fragments; a cached fragment is returned as
            // it is.
            fragment.setDeviceId(mDeviceId);
            fragment.setTagId(mTagId);
            mFragments.put(position, fragment);
        }
        return fragment;
    }

    @Override
    public int getItemCount() {
        return mTitles.length;
    }

    /**
     * Returns the internal array itself, so callers see the pages' order, and any write to it
     * changes what createFragment builds.
     */
    public int[] getTitles() {
        return mTitles;
    }
}
