/*
 * Hosts a ViewPager2 of system-event pages for one device and links it to the TabLayout owned by
 * the enclosing SystemEventsActivity. setDeviceId must be called before onViewCreated, because the
 * pager adapter is built with mDeviceId at that point. When the view is created, a
 * TabLayoutMediator joins tabs and pages and the activity's tabs are shown. When the view is
 * destroyed, the mediator is detached and the tabs are hidden again. The host must be a
 * SystemEventsActivity, or the casts fail.
 */
package com.telvilix.fragments.panels.helix.security;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.telvilix.R;
import com.telvilix.activities.SystemEventsActivity;
import com.telvilix.adapters.EventsViewPagerAdapter;

/**
 * The view pager fragment that shows the system events for a Helix.
 * This class takes care of getting the pager adapter and attaching it to the viewpager.
 */
public class EventsPagerFragment extends Fragment {
    /**
     * Set only through setDeviceId and never saved to a Bundle, so the retained instance is what
     * carries it across configuration changes.
     */
    private String mDeviceId;

    private TabLayoutMediator mMediator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so mDeviceId, when the activity is recreated, because no other
        // path restores the id.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_helix_events, container, false);
    }

    @Override
    public void onDestroyView() {
        if (mMediator != null) {
            // Detaching first unlinks the activity's long-lived TabLayout from the pager whose
            // view is being destroyed.
            mMediator.detach();
            mMediator = null;
        }
        ((SystemEventsActivity) getActivity()).getTabs().setVisibility(View.GONE);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ViewPager2 pager = view.findViewById(R.id.events_pager);
        EventsViewPagerAdapter adapter = new EventsViewPagerAdapter(this, mDeviceId);
        pager.setAdapter(adapter);
        // Setting the limit to the page count keeps every page alive, so switching tabs does not
        // rebuild a page's view.
        pager.setOffscreenPageLimit(adapter.getItemCount());

        TabLayout tabs = ((SystemEventsActivity) getActivity()).getTabs();
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        tabs.setTabMode(TabLayout.MODE_FIXED);
        final String[] titles = getResources().getStringArray(R.array.events_tab_titles);
        // Titles are looked up by page position, so the string array needs at least as many
        // entries as the adapter has pages, or the lookup throws.
        mMediator = new TabLayoutMediator(tabs, pager, (tab, position) -> tab.setText(titles[position]));
        mMediator.attach();

        ((SystemEventsActivity) getActivity()).getTabs().setVisibility(View.VISIBLE);
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }
}
