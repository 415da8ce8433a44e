/*
 * Shows the panel's ready, armed, trouble and power indicators as radio buttons that are checked
 * from panel status rows. onViewCreated binds the four buttons, hides the indicator row for legacy
 * device types, and starts loader 0 with this fragment as callback. processPanelStatus then copies
 * the led_* columns of each status row into the buttons. Socket connect and disconnect events
 * enable or disable all four buttons after the base class has handled the event.
 */
package com.telvilix.fragments.panels.dsc;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.loader.app.LoaderManager;

import com.telvilix.R;
import com.telvilix.enums.DeviceType;
import com.telvilix.fragments.panels.LegacyStatusFragment;

public class DscStatusFragment extends LegacyStatusFragment
{
    private RadioButton mReady;
    private RadioButton mArmed;
    private RadioButton mTrouble;
    private RadioButton mPower;

    /**
     * The four indicators are always enabled or disabled together, following the socket state.
     */
    private void configureButton(boolean enabled)
    {
        mReady.setEnabled(enabled);
        mArmed.setEnabled(enabled);
        mTrouble.setEnabled(enabled);
        mPower.setEnabled(enabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_dsc_status, container, false);
    }

    @Override
    protected void onSocketConnected()
    {
        super.onSocketConnected();
        configureButton(true);
    }

    @Override
    protected void onSocketDisconnected()
    {
        super.onSocketDisconnected();
        configureButton(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mReady = view.findViewById(R.id.buttonReadyLed);
        mArmed = view.findViewById(R.id.buttonArmedLed);
        mTrouble = view.findViewById(R.id.buttonTroubleLed);
        mPower = view.findViewById(R.id.buttonPowerLed);

        LinearLayout led_row = view.findViewById(R.id.led_row);
        // The device type is resolved from mDeviceId each time the view is created. Legacy types
        // get no indicator row, and all other types show it.
        DeviceType deviceType = DeviceType.determineDeviceType(getActivity(), mDeviceId);
        if(DeviceType.isLegacyDevice(deviceType))
        {
            led_row.setVisibility(View.GONE);
        }
        else
        {
            led_row.setVisibility(View.VISIBLE);
        }

        // Loader 0 is started with this fragment as callbacks; status rows then come back to
        // processPanelStatus through the base class.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    protected void processPanelStatus(Cursor cursor)
    {
        // Reads the cursor's current row after the base class has handled it.
        super.processPanelStatus(cursor);

        // Only the stored value 1 counts as lit. A 0, or any other integer, leaves the indicator
        // unchecked.
        boolean led_ready = cursor.getInt(cursor.getColumnIndex("led_ready")) == 1;
        mReady.setChecked(led_ready);

        boolean led_armed = cursor.getInt(cursor.getColumnIndex("led_armed")) == 1;
        mArmed.setChecked(led_armed);

        boolean led_trouble = cursor.getInt(cursor.getColumnIndex("led_trouble")) == 1;
        mTrouble.setChecked(led_trouble);

        boolean led_power = cursor.getInt(cursor.getColumnIndex("led_power")) == 1;
        mPower.setChecked(led_power);
    }
}
