/*
 * Status panel for a Networx device: it shows armed, ready, fire and power lights and offers up
 * and down keys. Once the view exists, it starts loader 0 with this fragment as the callback. Each
 * status row that then reaches processPanelStatus sets the four lights and is forwarded to the
 * attached pin pad, if there is one, so both fragments show the same row. The keys and lights are
 * enabled only while the inherited socket is connected.
 */
package com.telvilix.fragments.panels.networx;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.loader.app.LoaderManager;

import com.telvilix.R;
import com.telvilix.enums.VirtualKeyStroke;
import com.telvilix.fragments.panels.LegacyStatusFragment;
import com.telvilix.network.common.CommPathChooser;

public class NetworxStatusFragment extends LegacyStatusFragment implements View.OnClickListener {
    private View mButtonUp;
    private View mButtonDown;
    private RadioButton mArmed;
    private RadioButton mFire;
    private RadioButton mPower;
    private RadioButton mReady;

    /**
     * All six views follow the socket state: onSocketConnected enables them and
     * onSocketDisconnected disables them, each after the superclass call.
     */
    private void configureButton(boolean enable) {
        mButtonUp.setEnabled(enable);
        mButtonDown.setEnabled(enable);
        mArmed.setEnabled(enable);
        mFire.setEnabled(enable);
        mPower.setEnabled(enable);
        mReady.setEnabled(enable);
    }

    /**
     * On click handle for Networx keypad
     *
     * @param view - Clicked view
     */
    @Override
    public void onClick(View view) {
        // No superclass handler is called here. Up and Down each send a single keystroke, and any
        // other id is ignored.
        if (view.getId() == R.id.buttonUp) {
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.UP);
        } else if (view.getId() == R.id.buttonDown) {
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.DOWN);
        }
    }


    /**
     * @inheritDoc
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_networx_status, container, false);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onSocketConnected() {
        super.onSocketConnected();
        configureButton(true);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onSocketDisconnected() {
        super.onSocketDisconnected();
        configureButton(false);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mButtonDown = view.findViewById(R.id.buttonDown);
        mButtonUp = view.findViewById(R.id.buttonUp);
        mButtonDown.setOnClickListener(this);
        mButtonUp.setOnClickListener(this);
        mArmed = view.findViewById(R.id.buttonArmedLed);
        mReady = view.findViewById(R.id.buttonReadyLed);
        mFire = view.findViewById(R.id.buttonFireLed);
        mPower = view.findViewById(R.id.buttonPowerLed);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    protected void processPanelStatus(Cursor cursor) {
        super.processPanelStatus(cursor);
        // A light is checked only when its column is exactly 1; any other value leaves it
        // unchecked.
        boolean armed = cursor.getInt(cursor.getColumnIndex("led_armed")) == 1;
        mArmed.setChecked(armed);
        boolean ready = cursor.getInt(cursor.getColumnIndex("led_ready")) == 1;
        mReady.setChecked(ready);
        boolean fire = cursor.getInt(cursor.getColumnIndex("led_fire")) == 1;
        mFire.setChecked(fire);
        boolean power = cursor.getInt(cursor.getColumnIndex("led_power")) == 1;
        mPower.setChecked(power);
        // The same cursor row is passed on to the pin pad. mPinPadFrag must be a
        // NetworxPinPadFragment here, or the cast throws ClassCastException.
        if (mPinPadFrag != null) {
            NetworxPinPadFragment frag = (NetworxPinPadFragment) mPinPadFrag;
            frag.processPanelStatus(cursor);
        }
    }
}
