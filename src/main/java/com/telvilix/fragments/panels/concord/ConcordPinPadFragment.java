/*
 * Pin pad for Concord panels that sends one virtual keystroke per button press over
 * CommPathChooser's best path for the device. It adds Away, Stay, Disarm, C, D, star and pound
 * keys to the digit keys bound by PinPadFragment. configureButtons enables or disables all of them
 * together, and mUserPin echoes the typed digits locally. Command keys clear that echo.
 */
package com.telvilix.fragments.panels.concord;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvilix.R;
import com.telvilix.enums.VirtualKeyStroke;
import com.telvilix.fragments.panels.PinPadFragment;
import com.telvilix.network.common.CommPathChooser;

public class ConcordPinPadFragment extends PinPadFragment {
	private View mButtonAway;
	private View mButtonC;
	private View mButtonD;
	private View mButtonDisarm;
	private View mButtonStay;
	private View mButtonStar;
	private View mButtonPound;

	/**
	 * Besides enabling the extra keys, it applies the same state to the children of the digit,
	 * star and pound buttons. Star and pound therefore get both setEnabled and configureChildren.
	 */
	@Override
	public void configureButtons(final boolean enable) {
		super.configureButtons(enable);
		mButtonAway.setEnabled(enable);
		mButtonC.setEnabled(enable);
		mButtonD.setEnabled(enable);
		mButtonDisarm.setEnabled(enable);
		mButtonStay.setEnabled(enable);
		mButtonStar.setEnabled(enable);
		mButtonPound.setEnabled(enable);
		configureChildren(mButton0, enable);
		configureChildren(mButton1, enable);
		configureChildren(mButton2, enable);
		configureChildren(mButton3, enable);
		configureChildren(mButton4, enable);
		configureChildren(mButton5, enable);
		configureChildren(mButton6, enable);
		configureChildren(mButton7, enable);
		configureChildren(mButton8, enable);
		configureChildren(mButton9, enable);
		configureChildren(mButtonPound, enable);
		configureChildren(mButtonStar, enable);
	}

    /**
     * The parent's handler runs first for every click; ids that none of the branches match send
     * nothing from this class. The best path is looked up on each press, so each keystroke goes
     * over whichever path is current. For example, pressing 1, 2, 3, 4 and then Away shows "1234"
     * and then clears it. In total it sends five keystrokes: ONE, TWO, THREE, FOUR and AWAY_K.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        final int id = view.getId();
        if (id == R.id.buttonStay) {
				mUserPin.setText(null);
                CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.STAY_J);
        } else if (id == R.id.buttonAway) {
				mUserPin.setText(null);
                CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.AWAY_K);
        } else if (id == R.id.buttonDisarm) {
				mUserPin.setText(null);
                CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.DISARM);
        } else if (id == R.id.buttonC) {
				mUserPin.setText(null);
                CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.BUTTON_C);
        } else if (id == R.id.buttonD) {
				mUserPin.setText(null);
                CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.BUTTON_D);
        } else if (id == R.id.button0) {
				// Digits only grow the local echo; the panel receives the digit itself as a
				// separate keystroke.
				mUserPin.append("0");
                CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.ZERO);
        } else if (id == R.id.button1) {
				mUserPin.append("1");
                CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.ONE);
        } else if (id == R.id.button2) {
				mUserPin.append("2");
                CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.TWO);
        } else if (id == R.id.button3) {
				mUserPin.append("3");
                CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.THREE);
        } else if (id == R.id.button4) {
				mUserPin.append("4");
                CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.FOUR);
        } else if (id == R.id.button5) {
				mUserPin.append("5");
                CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.FIVE);
        } else if (id == R.id.button6) {
				mUserPin.append("6");
                CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.SIX);
        } else if (id == R.id.button7) {
				mUserPin.append("7");
                CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.SEVEN);
        } else if (id == R.id.button8) {
				mUserPin.append("8");
                CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.EIGHT);
        } else if (id == R.id.button9) {
				mUserPin.append("9");
                CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.NINE);
        } else if (id == R.id.buttonStar) {
				// Star and pound clear the echo in the same way as the command keys.
				mUserPin.setText(null);
                CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.STAR);
        } else if (id == R.id.buttonPound) {
				mUserPin.setText(null);
                CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.POUND);
        }
    }

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_concord_pin_pad, container, false);
	}

	@Override
	public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
		// mUserPin is used below, so it is available once the parent's onViewCreated has run.
		super.onViewCreated(view, savedInstanceState);
		mButtonAway = view.findViewById(R.id.buttonAway);
		mButtonC = view.findViewById(R.id.buttonC);
		mButtonD = view.findViewById(R.id.buttonD);
		mButtonDisarm = view.findViewById(R.id.buttonDisarm);
		mButtonStay = view.findViewById(R.id.buttonStay);
		mButtonStar = view.findViewById(R.id.buttonStar);
		mButtonPound = view.findViewById(R.id.buttonPound);
		mButtonAway.setOnClickListener(this);
		mButtonC.setOnClickListener(this);
		mButtonD.setOnClickListener(this);
		mButtonDisarm.setOnClickListener(this);
		mButtonStay.setOnClickListener(this);
		mButtonStar.setOnClickListener(this);
		mButtonPound.setOnClickListener(this);
		// Starts each new view with an empty echo.
		mUserPin.setText(null);
	}
}
