/*
 * Base for panel screens with a bottom navigation bar, where back first returns to the status tab
 * before it is allowed to leave. Selecting the events tab picks a slide direction from the
 * fragment now in the system frame, then swaps in an EventLogListFragment for this device. Any
 * other item returns false here, and reselecting a tab does nothing.
 */
package com.telvilix.fragments.panels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telvilix.R;
import com.telvilix.fragments.panels.helix.security.ZonesListFragment;

public abstract class LegacyPanelFragment extends PanelFragment implements BottomNavigationView.OnNavigationItemSelectedListener, BottomNavigationView.OnNavigationItemReselectedListener {
    private static final String TAG = LegacyPanelFragment.class.getSimpleName();

    // Direction passed to MoveAnimation when the events list slides in
    public static int sNavAnimationDirection = 3;

    protected BottomNavigationView mBottomNav;
    protected final int mBottomMenuResId;

    public LegacyPanelFragment() {
        mBottomMenuResId = R.menu.system_panel_bottom_menu;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true before the view exists and false on the status tab; from any other tab it
        // switches to status and returns true.
        if (mBottomNav == null) {
            return true;
        }

        if (mBottomNav.getSelectedItemId() == R.id.view_status) {
            return false;
        } else {
            mBottomNav.setSelectedItemId(R.id.view_status);
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_legacy_panel, container, false);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        Fragment frag = mFragMan.findFragmentById(R.id.system_frame);

        if (id == R.id.view_events) {

            // Direction 3 is used when coming from status or zones, and 4 from any other screen.
            if (frag instanceof StatusFragment || frag instanceof ZonesListFragment) {
                sNavAnimationDirection = 3;
            } else {
                sNavAnimationDirection = 4;
            }

            EventLogListFragment fragment = new EventLogListFragment();
            fragment.setDeviceId(mDeviceId);
            mFragMan.beginTransaction()
                    .replace(R.id.system_frame, fragment, "events")
                    .commitAllowingStateLoss();
            return true;
        }

        return false;
    }

    @Override
    public void onNavigationItemReselected(@NonNull MenuItem item) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Bottom navigation bar
        mBottomNav = view.findViewById(R.id.bottom_navigation);
        mBottomNav.inflateMenu(R.menu.system_panel_bottom_menu);
        mBottomNav.setOnNavigationItemSelectedListener(this);
        // Runs after the selection listener is set, so onNavigationItemSelected fires for status,
        // and this class returns false for it.
        mBottomNav.setSelectedItemId(R.id.view_status);
        mBottomNav.setOnNavigationItemReselectedListener(this);
    }
}
