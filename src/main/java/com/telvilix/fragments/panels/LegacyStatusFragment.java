/*
 * Shows the keypad status screen for a legacy panel and keeps it in step with a child
 * PinPadFragment. getInstance picks the brand-specific subclass from the device's sub-panel type.
 * Load results, socket events and offline state are passed on to the pin pad. The two LCD lines
 * from each status row are displayed and compared with the previous ones, so a partly entered PIN
 * is cleared when the display changes. For Bat Connect devices, the virtual keypad output is
 * switched on when the socket connects and off when the fragment is destroyed.
 */
package com.telvilix.fragments.panels;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;

import androidx.loader.content.Loader;

import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.telvilix.R;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.fragments.panels.concord.ConcordStatusFragment;
import com.telvilix.fragments.panels.dsc.DscStatusFragment;
import com.telvilix.fragments.panels.honeywell.HoneywellStatusFragment;
import com.telvilix.fragments.panels.networx.NetworxStatusFragment;
import com.telvilix.network.common.CommPath;
import com.telvilix.network.common.CommPathChooser;

public class LegacyStatusFragment extends StatusFragment {

    private static final long DURATION = 300L;

    /**
     * There is no default branch, so any sub-panel type other than the four handled returns null
     * and callers receive no fragment.
     */
    public static LegacyStatusFragment getInstance(Context context, String deviceId) {
        SubPanelType subPanelType = SubPanelType.determineSubPanelType(context, deviceId);

        LegacyStatusFragment frag = null;

        switch (subPanelType) {
            case HW_VISTA:
                frag = new HoneywellStatusFragment();
                break;
            case DSC:
                frag = new DscStatusFragment();
                break;
            case CONCORD:
                frag = new ConcordStatusFragment();
                break;
            case NETWORX:
                frag = new NetworxStatusFragment();
                break;
        }

        if (frag != null) {
            frag.setDeviceId(deviceId);
        }

        return frag;
    }

    protected PinPadFragment mPinPadFrag;

    /**
     * Enable or disable Virtual KeyPad Output message for Bat Connect. Do nothing
     * if it is not a Bat Connect.
     * @param enable Whether to enable or disable.
     */
    private void maybeEnableVKPOutput(boolean enable) {
        //if we're not a bat, return
        if (mDeviceType != DeviceType.BAT_CONNECT) {
            return;
        }
        CommPath<?> connectionPath =
                CommPathChooser.getBestPath(mDeviceId);
        // With no connected path nothing is sent, so disabling the output on destroy after a
        // disconnect is skipped.
        if (!connectionPath.isConnected()) {
            return;
        }
        connectionPath.requestVirtualKeypadOutputEnable(mDeviceId, enable);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Uses the same navigation direction as the settings screen, but over 300 ms.
        return MoveAnimation.create(LegacyPanelFragment.sNavAnimationDirection, enter, DURATION);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        maybeEnableVKPOutput(false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        if (mPinPadFrag != null) {
            // Forwards the online flag set by the base load, so the pin pad can decide whether its
            // digits are enabled.
            mPinPadFrag.setOnline(mOnline);
        }
    }

    @Override
    protected void onSocketConnected() {
        if (mPinPadFrag != null) {
            mPinPadFrag.onSocketConnected();
        }
        // Requested on every connect, so the output is enabled again after a reconnect.
        maybeEnableVKPOutput(true);
    }

    @Override
    protected void onSocketDisconnected() {
        super.onSocketDisconnected();

        if (mPinPadFrag != null) {
            mPinPadFrag.onSocketDisconnected();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looked up after the base view exists. The cast assumes the fragment at R.id.pin_pad is a
        // PinPadFragment subclass.
        mPinPadFrag = (PinPadFragment) getChildFragmentManager().
                findFragmentById(R.id.pin_pad);
        if (mPinPadFrag != null) {
            mPinPadFrag.setDeviceId(mDeviceId);
        }
    }

    @Override
    protected void processPanelStatus(Cursor data) {
        String line1 = data.getString(data.getColumnIndex("lcd_top"));
        if (TextUtils.isEmpty(line1)) {
            mLine1.setText(null);
        } else {
            mLine1.setText(line1);
        }

        String line2 = data.getString(data.getColumnIndex("lcd_bottom"));
        if (TextUtils.isEmpty(line2)) {
            mLine2.setText(null);
        } else {
            mLine2.setText(line2);
        }

        // The entered PIN is cleared when either line changes text, ignoring case, and only when
        // both the old and the new line are non-null. For example, READY to ready keeps the PIN,
        // while READY to ARMED clears it.
        if (line1 != null && mPreviousLine1 != null
                && !mPreviousLine1.equalsIgnoreCase(line1)){
            mPinPadFrag.clearUserPin();
        }

        if (line2 != null && mPreviousLine2 != null
                && !mPreviousLine2.equalsIgnoreCase(line2)) {
            mPinPadFrag.clearUserPin();
        }

        // Stored as read, including null, so a null line skips the change check on the next row.
        mPreviousLine1 = line1;
        mPreviousLine2 = line2;
    }

    @Override
    public void showOffline() {
        super.showOffline();

        if (mPinPadFrag != null) {
            //reset pin on disconnect
            mPinPadFrag.clearUserPin();
        }
    }
}
