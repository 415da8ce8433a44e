/*
 * Extends the binary switch row with a dimmer level slider that controls a whole node.
 * sendCommands schedules a multilevel state query. setListeners sends on/off or level changes
 * through requestZwaveSwitchMultilevelStateChange or the demo model, and calls requeryChannels
 * after each one. setupUI fills in a default name, positions the slider from pending desired state
 * or the reported basicReport, and then hands over to the parent.
 */
package com.telvilix.adapters.viewholders;

import android.text.TextUtils;
import android.view.View;

import com.appyvet.materialrangebar.RangeBar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.util.Demo;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MultilevelSwitchViewHolder extends BinarySwitchViewHolder {

    private final RangeBar mLevelBar;

    private final String mDimmer, mAdjusting;

    public MultilevelSwitchViewHolder(View view, OnItemClickListener onItemClickListener, OnItemLongClickListener onItemLongClickListener) {
        super(view, onItemClickListener, onItemLongClickListener);

        // Set after the parent constructor, so the inherited code that reads mBinary treats this
        // row as multilevel.
        mBinary = false;

        mDimmer = mContext.getString(R.string.dimmer);
        mLevelBar = view.findViewById(R.id.switch_level_bar);

        mAdjusting = mContext.getString(R.string.adjusting);
    }

    @Override
    void sendCommands() throws Exception {
        super.sendCommands();
        final String deviceId = mDeviceId;
        final int nodeId = mNodeId;

        // Queried only on the first issue of the switch key for this request id, and spaced 125 ms
        // after the previous scheduled request through the shared mMultiplier.
        if (sMarshaller.isFirstIssue(mCommandRequestId, "switch")) {
            App.sScheduledExecutor.schedule(() -> {
                CommPathChooser.getBestPath(deviceId).requestZwaveSwitchMultilevelState(deviceId, nodeId);
            }, ++mMultiplier * 125L, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    void setListeners() {
        mState.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Switching on records a desired level of 99 but sends 255. Switching off records and
            // sends 0 and resets the pin to 0 immediately.
            int value = 0;
            if (isChecked) {
                mStatus.setText(mTurningOn);
                value = 99;
            } else {
                mStatus.setText(mTurningOff);
                mLevelBar.setSeekPinByValue(0);
            }

            setDesiredState(value);

            if (App.sDemoMode) {
                Demo.updateLightState(mContext, mNodeId, value);
            } else {
                CommPathChooser.getBestPath(mDeviceId).requestZwaveSwitchMultilevelStateChange(mDeviceId, mNodeId, (isChecked) ? 255 : 0);
            }

            // Runs after every toggle, in demo mode as well.
            requeryChannels();
        });

        mLevelBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                //do nothing
            }

            @Override
            public void onTouchEnded(RangeBar rangeBar) {
                // The 0..100 pin value is rescaled to 0..99: 30 gives round(29.7) = 30 and 75
                // gives round(74.25) = 74.
                int value = Integer.parseInt(rangeBar.getRightPinValue());
                value = Math.round((value / 100f) * 99);

                mStatus.setText(mAdjusting);
                mBusy.setVisibility(View.VISIBLE);

                setDesiredState(value);

                if (App.sDemoMode) {
                    Demo.updateLightState(mContext, mNodeId, value);
                } else {
                    CommPathChooser.getBestPath(mDeviceId).requestZwaveSwitchMultilevelStateChange(mDeviceId, mNodeId, value);
                }

                requeryChannels();
            }

            @Override
            public void onTouchStarted(RangeBar rangeBar) {
                //do nothing
            }
        });
    }

    @Override
    void setupUI() throws Exception {

        // The default name is the dimmer label plus the node id, set before super.setupUI so the
        // parent receives a non-empty name.
        if (TextUtils.isEmpty(mDeviceName)) {
            mDeviceName = mDimmer + " " + mNodeId;
        }

        mLevelBar.setEnabled(isReady());

        // Detached so that setting the pin from data is not taken as user input; setListeners
        // attaches it again.
        mLevelBar.setOnRangeBarChangeListener(null);
        JSONObject payload = null;
        boolean desired = false;
        if (mDesiredStateData.has("basicReport")) {
            payload = mDesiredStateData.optJSONObject("basicReport");
            desired = true;
        } else if (mStateData.has("basicReport")) {
            payload = mStateData.optJSONObject("basicReport");
        }
        if (payload != null) {
            // A missing currentUnknown counts as unknown and puts the pin at 0.
            boolean currentUnknown = payload.optBoolean("currentUnknown", true);
            if (currentUnknown) {
                mLevelBar.setSeekPinByValue(0);
            } else {
                if (desired) {
                    mBusy.setVisibility(View.VISIBLE);
                } else {
                    mBusy.setVisibility(View.INVISIBLE);
                    int currentValue = payload.optInt("currentValue", 0);
                    // Levels are capped at 99 and then scaled up to the slider range: 98 gives
                    // round(98.99) = 99 and 99 gives 100.
                    currentValue = Math.min(currentValue, 99);
                    currentValue = Math.round(((float) currentValue * 100) / 99);
                    mLevelBar.setSeekPinByValue(currentValue);
                }
            }
        } else {
            mLevelBar.setSeekPinByValue(0);
        }

        super.setupUI();
    }
}
