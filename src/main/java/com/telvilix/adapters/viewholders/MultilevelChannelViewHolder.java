/*
 * Extends the binary channel row with a level slider for one channel of a multi-channel node.
 * sendCommands adds a delayed level poll addressed to mChannelId. setListeners wires the on/off
 * switch and the slider to switchMultilevelSet commands for that channel, or to the demo model.
 * setupUI positions the slider from pending desired state or the last basicReport and then lets
 * the parent bind the rest. The slider runs 0 to 100 while device levels run 0 to 99, and each
 * direction converts between the two scales.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;

import com.appyvet.materialrangebar.RangeBar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.util.Demo;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MultilevelChannelViewHolder extends BinaryChannelViewHolder {

    private final RangeBar mLevelBar;

    private final String mAdjusting;

    public MultilevelChannelViewHolder(View view, OnItemClickListener onItemClickListener, OnItemLongClickListener onItemLongClickListener) {
        super(view, onItemClickListener, onItemLongClickListener);

        // Set after the parent constructor, so the inherited code that reads mBinary treats this
        // row as multilevel.
        mBinary = false;
        mLevelBar = view.findViewById(R.id.switch_level_bar);

        mAdjusting = mContext.getString(R.string.adjusting);
    }

    @Override
    void sendCommands() throws Exception {
        super.sendCommands();
        final String deviceId = mDeviceId;
        final int nodeId = mNodeId;
        final int channelId = mChannelId;

        // Polled only on the first issue of the switch key for this request id, and delayed 125 ms
        // more than the previous scheduled request through the shared mMultiplier.
        if (sMarshaller.isFirstIssue(mCommandRequestId, "switch")) {
            App.sScheduledExecutor.schedule(() -> {
                CommPathChooser.getBestPath(deviceId).requestZwaveMultiChannelCommand(
                        deviceId,
                        nodeId,
                        channelId,
                        "switchMultilevelGetState",
                        null);
            }, ++mMultiplier * 125L, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    void setListeners() {
        mState.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Switching on records a desired level of 99 but sends 255. Switching off records and
            // sends 0 and drops the pin to 0 at once.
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
                // Addressed to this row's channel, like the state poll in sendCommands.
                try {
                    CommPathChooser.getBestPath(mDeviceId).requestZwaveMultiChannelCommand(mDeviceId, mNodeId, mChannelId,
                            "switchMultilevelSet", new JSONObject().put("value", (isChecked) ? 255 : 0));
                } catch (JSONException e) {
                    // Reached only if building the value fails; nothing is sent, but the desired
                    // state stays recorded.
                    e.printStackTrace();
                }
            }
        });

        mLevelBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                //do nothing
            }

            @Override
            public void onTouchEnded(RangeBar rangeBar) {
                // The right pin value, 0..100, is scaled to the device range 0..99 and rounded: 50
                // gives 50, 100 gives 99 and 1 gives 1.
                int value = Integer.parseInt(rangeBar.getRightPinValue());
                value = Math.round((value / 100f) * 99);

                mStatus.setText(mAdjusting);
                mBusy.setVisibility(View.VISIBLE);

                setDesiredState(value);

                if (App.sDemoMode) {
                    Demo.updateLightState(mContext, mNodeId, value);
                } else {
                    try {
                        CommPathChooser.getBestPath(mDeviceId).requestZwaveMultiChannelCommand(mDeviceId, mNodeId, mChannelId,
                                "switchMultilevelSet", new JSONObject().put("value", value));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onTouchStarted(RangeBar rangeBar) {
                //do nothing
            }
        });
    }

    @Override
    void setupUI() throws Exception {

        mLevelBar.setEnabled(isReady());

        // Detached so that positioning the pin from data is not treated as user input;
        // setListeners installs it again.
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
            // A missing currentUnknown counts as unknown, so the pin goes to 0.
            boolean currentUnknown = payload.optBoolean("currentUnknown", true);
            if (currentUnknown) {
                mLevelBar.setSeekPinByValue(0);
            } else {
                // While a level is pending, the pin stays where the user left it and only the
                // spinner shows.
                if (desired) {
                    mBusy.setVisibility(View.VISIBLE);
                } else {
                    mBusy.setVisibility(View.INVISIBLE);
                    int currentValue = payload.optInt("currentValue", 0);
                    // Device levels above 99 are capped and then scaled to the slider: 99 gives
                    // 100 and 50 gives round(50.5) = 51.
                    currentValue = Math.min(currentValue, 99);
                    currentValue = Math.round(((float) currentValue * 100) / 99);
                    mLevelBar.setSeekPinByValue(currentValue);
                }
            }
        } else {
            mLevelBar.setSeekPinByValue(0);
        }

        // The parent binding runs last, after the slider has been positioned.
        super.setupUI();
    }
}
