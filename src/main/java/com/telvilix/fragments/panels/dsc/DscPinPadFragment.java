/*
 * Adds the DSC-specific keys to the shared pin pad and forwards every key press to the panel as a
 * virtual keystroke. After the base class sets up the view, eight extra buttons are looked up and
 * all of them route their clicks to this fragment's onClick. Each press goes out through the path
 * that CommPathChooser picks for mDeviceId, tagged with mDeviceType. Digit keys echo their digit
 * into the inherited mUserPin field, while every non-digit key clears it. configureButtons makes
 * the extra keys follow the online flag along with whatever the base class toggles.
 */
package com.telvilix.fragments.panels.dsc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.enums.VirtualKeyStroke;
import com.telvilix.fragments.panels.PinPadFragment;
import com.telvilix.network.common.CommPathChooser;

public class DscPinPadFragment extends PinPadFragment
{
    private View mButtonLeft;
    private View mButtonRight;
    private View mButtonAway;
    private View mButtonStay;
    private View mButtonChime;
    private View mButtonExit;
    private View mButtonStar;
    private View mButtonPound;

    @Override
    public void configureButtons(boolean online)
    {
        // The base class handles its own buttons first. Only the eight keys declared here are
        // switched afterwards, so offline they cannot send keystrokes.
        super.configureButtons(online);
        mButtonLeft.setEnabled(online);
        mButtonRight.setEnabled(online);
        mButtonAway.setEnabled(online);
        mButtonStay.setEnabled(online);
        mButtonChime.setEnabled(online);
        mButtonExit.setEnabled(online);
        mButtonStar.setEnabled(online);
        mButtonPound.setEnabled(online);
    }

    @Override
    public void onClick(View view)
    {
        // The base handler runs before the key-specific branch. Ids not listed in the switch fall
        // through with no keystroke sent from here.
        super.onClick(view);
        switch (view.getId())
        {
            case R.id.buttonLeft:
                // A navigation or command key ends any PIN entry in progress, so the echoed digits
                // are cleared before the keystroke is sent.
                mUserPin.setText(null);
                // The path is looked up again on every press rather than cached. Each keystroke
                // therefore uses whichever path getBestPath returns at that moment.
                CommPathChooser.getBestPath(mDeviceId)
                               .requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.LEFT);
                break;
            case R.id.buttonRight:
                mUserPin.setText(null);
                CommPathChooser.getBestPath(mDeviceId)
                               .requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.RIGHT);
                break;
            case R.id.buttonAway:
                mUserPin.setText(null);
                CommPathChooser.getBestPath(mDeviceId)
                               .requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.AWAY);
                break;
            case R.id.buttonStay:
                mUserPin.setText(null);
                CommPathChooser.getBestPath(mDeviceId)
                               .requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.STAY);
                break;
            case R.id.buttonChime:
                mUserPin.setText(null);
                CommPathChooser.getBestPath(mDeviceId)
                               .requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.CHIME);
                break;
            case R.id.buttonExit:
                mUserPin.setText(null);
                CommPathChooser.getBestPath(mDeviceId)
                               .requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.EXIT);
                break;
            case R.id.button0:
                // Digits build up a visible PIN, so pressing 1, 2, 3 shows "123". Each digit is
                // still sent to the panel one keystroke at a time.
                mUserPin.append("0");
                CommPathChooser.getBestPath(mDeviceId)
                               .requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.ZERO);
                break;
            case R.id.button1:
                mUserPin.append("1");
                CommPathChooser.getBestPath(mDeviceId)
                               .requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.ONE);
                break;
            case R.id.button2:
                mUserPin.append("2");
                CommPathChooser.getBestPath(mDeviceId)
                               .requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.TWO);
                break;
            case R.id.button3:
                mUserPin.append("3");
                CommPathChooser.getBestPath(mDeviceId)
                               .requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.THREE);
                break;
            case R.id.button4:
                mUserPin.append("4");
                CommPathChooser.getBestPath(mDeviceId)
                               .requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.FOUR);
                break;
            case R.id.button5:
                mUserPin.append("5");
                CommPathChooser.getBestPath(mDeviceId)
                               .requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.FIVE);
                break;
            case R.id.button6:
                mUserPin.append("6");
                CommPathChooser.getBestPath(mDeviceId)
                               .requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.SIX);
                break;
            case R.id.button7:
                mUserPin.append("7");
                CommPathChooser.getBestPath(mDeviceId)
                               .requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.SEVEN);
                break;
            case R.id.button8:
                mUserPin.append("8");
                CommPathChooser.getBestPath(mDeviceId)
                               .requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.EIGHT);
                break;
            case R.id.button9:
                mUserPin.append("9");
                CommPathChooser.getBestPath(mDeviceId)
                               .requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.NINE);
                break;
            case R.id.buttonStar:
                // Star and pound also reset the echoed PIN, the same as the other non-digit keys.
                mUserPin.setText(null);
                CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.STAR);
                break;
            case R.id.buttonPound:
                mUserPin.setText(null);
                CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.POUND);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout passed here must contain all eight button ids looked up in onViewCreated.
        // Otherwise findViewById returns null and the listener calls fail.
        return inflater.inflate(R.layout.fragment_dsc_pin_pad, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The base setup runs first, and the inherited mUserPin is used only after it.
        super.onViewCreated(view, savedInstanceState);
        mButtonLeft = view.findViewById(R.id.buttonLeft);
        mButtonRight = view.findViewById(R.id.buttonRight);
        mButtonAway = view.findViewById(R.id.buttonAway);
        mButtonStay = view.findViewById(R.id.buttonStay);
        mButtonChime = view.findViewById(R.id.buttonChime);
        mButtonExit = view.findViewById(R.id.buttonExit);
        mButtonStar = view.findViewById(R.id.buttonStar);
        mButtonPound = view.findViewById(R.id.buttonPound);

        // All extra keys share this fragment as their single listener, and onClick tells them
        // apart by view id.
        mButtonLeft.setOnClickListener(this);
        mButtonRight.setOnClickListener(this);
        mButtonAway.setOnClickListener(this);
        mButtonStay.setOnClickListener(this);
        mButtonChime.setOnClickListener(this);
        mButtonExit.setOnClickListener(this);
        mButtonStar.setOnClickListener(this);
        mButtonPound.setOnClickListener(this);

        // The pin pad starts empty each time the view is created.
        mUserPin.setText(null);
    }
}
