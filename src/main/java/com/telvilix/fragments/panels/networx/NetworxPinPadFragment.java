/*
 * Networx keypad that adds five function keys, and an LED for each, to the inherited digit pad. A
 * digit tap appends to mUserPin and any other key clears it; in every case one matching virtual
 * keystroke is sent at once through the path CommPathChooser.getBestPath picks for mDeviceId. No
 * loader drives the LEDs here: they change only when processPanelStatus is handed a status row,
 * which NetworxStatusFragment does for its attached pin pad. Every view is null until
 * onViewCreated looks it up, so the view must exist before configureButtons or processPanelStatus
 * is called.
 */
package com.telvilix.fragments.panels.networx;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.telvilix.R;
import com.telvilix.enums.VirtualKeyStroke;
import com.telvilix.fragments.panels.PinPadFragment;
import com.telvilix.network.common.CommPathChooser;

/**
 * Networx specific implementation of user keypad
 */
public class NetworxPinPadFragment extends PinPadFragment {

    /**
     * Function key views. Each one clears the entry and sends its own keystroke when tapped.
     */
    private View mButtonBypass;
    private View mButtonCancel;
    private View mButtonChime;
    private View mButtonExit;
    private View mButtonStay;
    private View mButtonStar;
    private View mButtonPound;
    /**
     * LED indicators for the function keys. They are set only from panel status columns and never
     * by a tap in this class.
     */
    private RadioButton mLedBypass;
    private RadioButton mLedCancel;
    private RadioButton mLedChime;
    private RadioButton mLedExit;
    private RadioButton mLedStay;

    /**
     * Utility method to enable/disable all the buttons
     */
    @Override
    public void configureButtons(boolean enabled) {
        // After the superclass call, enables or disables the five function keys plus star and
        // pound. The LED radio buttons are left unchanged.
        super.configureButtons(enabled);
        mButtonBypass.setEnabled(enabled);
        mButtonCancel.setEnabled(enabled);
        mButtonChime.setEnabled(enabled);
        mButtonExit.setEnabled(enabled);
        mButtonStay.setEnabled(enabled);
        mButtonStar.setEnabled(enabled);
        mButtonPound.setEnabled(enabled);
    }

    /**
     * On click handle for Networx keypad
     *
     * @param v - Clicked view
     */
    @Override
    public void onClick(View v) {
        // super.onClick handles every tap first. The branches below add the Networx behaviour, and
        // an unmatched id gets nothing more.
        super.onClick(v);
        if (v.getId() == R.id.buttonStay) {
            // Each function key clears mUserPin before sending its keystroke, so a half-typed code
            // disappears from view when, say, Stay is pressed.
            mUserPin.setText(null);
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.STAY);
        } else if (v.getId() == R.id.buttonBypass) {
            mUserPin.setText(null);
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.BYPASS);
        } else if (v.getId() == R.id.buttonExit) {
            mUserPin.setText(null);
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.EXIT);
        } else if (v.getId() == R.id.buttonCancel) {
            mUserPin.setText(null);
            // The Cancel button sends the DISARM keystroke.
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.DISARM);
        } else if (v.getId() == R.id.buttonChime) {
            mUserPin.setText(null);
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.CHIME);
        } else if (v.getId() == R.id.button0) {
            // Digits add to the entry: pressing 4, 5, 6 shows "456" and sends FOUR, FIVE and SIX
            // as three separate requests.
            mUserPin.append("0");
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.ZERO);
        } else if (v.getId() == R.id.button1) {
            mUserPin.append("1");
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.ONE);
        } else if (v.getId() == R.id.button2) {
            mUserPin.append("2");
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.TWO);
        } else if (v.getId() == R.id.button3) {
            mUserPin.append("3");
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.THREE);
        } else if (v.getId() == R.id.button4) {
            mUserPin.append("4");
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.FOUR);
        } else if (v.getId() == R.id.button5) {
            mUserPin.append("5");
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.FIVE);
        } else if (v.getId() == R.id.button6) {
            mUserPin.append("6");
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.SIX);
        } else if (v.getId() == R.id.button7) {
            mUserPin.append("7");
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.SEVEN);
        } else if (v.getId() == R.id.button8) {
            mUserPin.append("8");
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.EIGHT);
        } else if (v.getId() == R.id.button9) {
            mUserPin.append("9");
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.NINE);
        } else if (v.getId() == R.id.buttonStar) {
            // Star and pound send STAR and POUND here, and like the function keys they clear the
            // entry.
            mUserPin.setText(null);
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.STAR);
        } else if (v.getId() == R.id.buttonPound) {
            mUserPin.setText(null);
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.POUND);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the Networx pin pad layout without attaching it, leaving attachment to the
        // fragment system.
        return inflater.inflate(R.layout.fragment_networx_pin_pad, container, false);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs the inherited setup, then looks up the Networx views and registers this fragment as
        // the click listener for the seven extra keys.
        super.onViewCreated(view, savedInstanceState);
        mButtonBypass = view.findViewById(R.id.buttonBypass);
        mButtonCancel = view.findViewById(R.id.buttonCancel);
        mButtonChime = view.findViewById(R.id.buttonChime);
        mButtonExit = view.findViewById(R.id.buttonExit);
        mButtonStay = view.findViewById(R.id.buttonStay);
        // The LED views are looked up but given no click listener.
        mLedBypass = view.findViewById(R.id.ledBypass);
        mLedCancel = view.findViewById(R.id.ledCancel);
        mLedChime = view.findViewById(R.id.ledChime);
        mLedExit = view.findViewById(R.id.ledExit);
        mLedStay = view.findViewById(R.id.ledStay);
        mButtonStar = view.findViewById(R.id.buttonStar);
        mButtonPound = view.findViewById(R.id.buttonPound);
        mButtonBypass.setOnClickListener(this);
        mButtonCancel.setOnClickListener(this);
        mButtonChime.setOnClickListener(this);
        mButtonExit.setOnClickListener(this);
        mButtonStay.setOnClickListener(this);
        mButtonStar.setOnClickListener(this);
        mButtonPound.setOnClickListener(this);
        // Starts with an empty entry each time the view is created.
        mUserPin.setText(null);
    }

    /**
     * Package-private and not an override, so only code in this package can call it, such as
     * NetworxStatusFragment forwarding its status cursor. It reads the current row and checks each
     * LED only when its column holds exactly 1; for example, led_chime 1 and led_stay 0 light
     * Chime and leave Stay unchecked. onViewCreated must already have set the LED fields.
     */
    void processPanelStatus(Cursor cursor) {
        boolean ledChime = (cursor.getInt(cursor.getColumnIndex("led_chime")) == 1);
        mLedChime.setChecked(ledChime);
        boolean ledBypass = (cursor.getInt(cursor.getColumnIndex("led_bypass")) == 1);
        mLedBypass.setChecked(ledBypass);
        boolean ledExit = (cursor.getInt(cursor.getColumnIndex("led_exit")) == 1);
        mLedExit.setChecked(ledExit);
        boolean ledCancel = (cursor.getInt(cursor.getColumnIndex("led_cancel")) == 1);
        mLedCancel.setChecked(ledCancel);
        boolean ledStay = (cursor.getInt(cursor.getColumnIndex("led_stay")) == 1);
        mLedStay.setChecked(ledStay);
    }
}
