/*
 * Panel screen that inflates the fire layout and passes the panel's device id to the event log
 * fragment embedded in that layout.
 */
package com.telvilix.fragments.panels.helix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.fragments.panels.EventLogListFragment;
import com.telvilix.fragments.panels.PanelFragment;

public class BatFirePanelFragment extends PanelFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_bat_fire, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The event log is found in mFragMan after the base setup. The cast requires the layout's
        // event_log fragment to be an EventLogListFragment.
        EventLogListFragment eventLog = (EventLogListFragment) mFragMan.findFragmentById(R.id.event_log);
        eventLog.setDeviceId(mDeviceId);

    }
}
