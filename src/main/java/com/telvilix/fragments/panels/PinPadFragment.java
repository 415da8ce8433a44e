/*
 * Base class for the ten-digit PIN keypad shown inside a panel status screen. When the view is
 * created, the digit views are looked up and given this fragment as their click listener. onClick
 * only gives haptic feedback and leaves digit handling to subclasses. setOnline enables the digits
 * only while the device is online and its best communication path is connected, and a socket
 * disconnect disables them. The haptic setting and the device type are read again on each resume.
 */
package com.telvilix.fragments.panels;

import android.os.Bundle;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.enums.DeviceType;
import com.telvilix.fragments.SocketAwareFragment;
import com.telvilix.network.common.CommPathChooser;

public abstract class PinPadFragment extends SocketAwareFragment
        implements View.OnClickListener {

    protected View mButton0;

    protected View mButton1;

    protected View mButton2;

    protected View mButton3;

    protected View mButton4;

    protected View mButton5;

    protected View mButton6;

    protected View mButton7;

    protected View mButton8;

    protected View mButton9;

    protected DeviceType mDeviceType;

    protected boolean mOnline;

    protected TextView mUserPin;

    private boolean mIsVibrateOnTouchEnabled;

    /**
     * Works only after onViewCreated, since mUserPin is assigned there.
     */
    public void clearUserPin() {
        mUserPin.setText(null);
    }

    /**
     * Applies one state to all ten digits. Other keypad views are left to subclasses, for example
     * through configureChildren.
     */
    public void configureButtons(boolean enable) {
        mButton0.setEnabled(enable);
        mButton1.setEnabled(enable);
        mButton2.setEnabled(enable);
        mButton3.setEnabled(enable);
        mButton4.setEnabled(enable);
        mButton5.setEnabled(enable);
        mButton6.setEnabled(enable);
        mButton7.setEnabled(enable);
        mButton8.setEnabled(enable);
        mButton9.setEnabled(enable);
    }

    /**
     * Only direct children change state; nested groups inside them are not walked.
     */
    protected void configureChildren(View v, boolean enable) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                child.setEnabled(enable);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Feedback depends on the system haptic setting as read at the last resume.
        if (mIsVibrateOnTouchEnabled) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null
                && savedInstanceState.containsKey("device_id")) {
            mDeviceId = savedInstanceState
                    .getString("device_id");
        }

        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A missing setting defaults to 1, so feedback stays on unless the system setting is
        // explicitly 0.
        mIsVibrateOnTouchEnabled = Settings.System.getInt(
                getActivity().getContentResolver(),
                    Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0;
        mDeviceType = DeviceType.determineDeviceType(getActivity(), mDeviceId);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putString("device_id", mDeviceId);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onSocketConnected() {
        // On connect, the online flag alone decides whether the digits are enabled.
        configureButtons(mOnline);
    }

    @Override
    public void onSocketDisconnected() {
        configureButtons(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mButton0 = view.findViewById(R.id.button0);
        mButton1 = view.findViewById(R.id.button1);
        mButton2 = view.findViewById(R.id.button2);
        mButton3 = view.findViewById(R.id.button3);
        mButton4 = view.findViewById(R.id.button4);
        mButton5 = view.findViewById(R.id.button5);
        mButton6 = view.findViewById(R.id.button6);
        mButton7 = view.findViewById(R.id.button7);
        mButton8 = view.findViewById(R.id.button8);
        mButton9 = view.findViewById(R.id.button9);

        mUserPin = view.findViewById(R.id.userpin);

        mButton0.setOnClickListener(this);
        mButton1.setOnClickListener(this);
        mButton2.setOnClickListener(this);
        mButton3.setOnClickListener(this);
        mButton4.setOnClickListener(this);
        mButton5.setOnClickListener(this);
        mButton6.setOnClickListener(this);
        mButton7.setOnClickListener(this);
        mButton8.setOnClickListener(this);
        mButton9.setOnClickListener(this);

        // Starts with an empty PIN each time the view is built.
        mUserPin.setText(null);

        // The views are looked up before the superclass call, so they are already set when the
        // superclass code runs.
        super.onViewCreated(view, savedInstanceState);
    }

    public void setOnline(boolean online) {
        mOnline = online;
        // Both conditions must hold. For example, a panel that is online but has no connected path
        // keeps its digits disabled.
        configureButtons(CommPathChooser.getBestPath(mDeviceId)
                .isConnected() && mOnline);
    }

}
