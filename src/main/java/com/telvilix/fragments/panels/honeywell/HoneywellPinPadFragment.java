/*
 * Turns taps on the Honeywell keypad layout into virtual keystrokes for the device named by
 * mDeviceId, and echoes digits into mUserPin. Each tap is sent on its own, at once, through
 * whatever path CommPathChooser.getBestPath returns for that device, so taps are never collected
 * into a full code before sending. The star and pound views are found in onViewCreated, and
 * configureButtons then enables or disables them together with the inherited digit buttons.
 */
package com.telvilix.fragments.panels.honeywell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.enums.VirtualKeyStroke;
import com.telvilix.fragments.panels.PinPadFragment;
import com.telvilix.network.common.CommPathChooser;

/**
 * Honeywell specific implementation of user keypad
 */
public class HoneywellPinPadFragment extends PinPadFragment {

    /**
     * Star key view. It is null until onViewCreated assigns it, so configureButtons must not run
     * before the view exists.
     */
    private View mButtonStar;
    private View mButtonPound;

    /**
     * Utility method to enable/disable all the buttons
     */
    @Override
    public void configureButtons(boolean enabled) {
        // The superclass call runs first. The star and pound views then get the same flag, and
        // each button, star and pound included, is also passed to configureChildren with that
        // flag.
        super.configureButtons(enabled);
        mButtonStar.setEnabled(enabled);
        mButtonPound.setEnabled(enabled);
        configureChildren(mButton0, enabled);
        configureChildren(mButton1, enabled);
        configureChildren(mButton2, enabled);
        configureChildren(mButton3, enabled);
        configureChildren(mButton4, enabled);
        configureChildren(mButton5, enabled);
        configureChildren(mButton6, enabled);
        configureChildren(mButton7, enabled);
        configureChildren(mButton8, enabled);
        configureChildren(mButton9, enabled);
        configureChildren(mButtonPound, enabled);
        configureChildren(mButtonStar, enabled);
    }

    /**
     * On click handle for Honeywell keypad
     *
     * @param v - Clicked view
     */
    @Override
    public void onClick(View v) {
        // super.onClick runs for every tap before the chain below. An id that matches none of the
        // branches gets only that inherited handling.
        super.onClick(v);
        if (v.getId() == R.id.button0) {
            // Digits are appended, so tapping 1 then 2 shows "12" in mUserPin while two separate
            // keystrokes, ONE then TWO, are sent.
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
            // Star and pound clear mUserPin instead of adding a symbol, then send STAR_10 or
            // POUND_11.
            mUserPin.setText(null);
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.STAR_10);
        } else if (v.getId() == R.id.buttonPound) {
            mUserPin.setText(null);
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.POUND_11);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the Honeywell layout without attaching it to the container, and the fragment
        // system attaches the returned view.
        return inflater.inflate(R.layout.fragment_honeywell_pin_pad, container, false);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These are looked up after super.onViewCreated, so the inherited setup has already run.
        // They are the only two keys this class wires up itself.
        mButtonStar = view.findViewById(R.id.buttonStar);
        mButtonPound = view.findViewById(R.id.buttonPound);
        mButtonStar.setOnClickListener(this);
        mButtonPound.setOnClickListener(this);
        // Clears any entry left in mUserPin each time the view is created.
        mUserPin.setText(null);
    }

}
