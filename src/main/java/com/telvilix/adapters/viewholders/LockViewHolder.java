/*
 * Renders one door lock row and drives it. setupUI takes the lock mode from pending desired state
 * before reported state, sets status text, icon, switch and spinner, shows a battery bar, and then
 * installs the switch listener. Toggling the switch records a desired secured or unsecured mode
 * through setDesiredState and sends the change either to the demo model or over the path
 * CommPathChooser picks for the device. sendCommands schedules lock mode, log-capacity and
 * user-capacity queries on the shared executor, each delayed by the shared mMultiplier.
 */
package com.telvilix.adapters.viewholders;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.handlers.ZWaveResponse;
import com.telvilix.util.Demo;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class LockViewHolder extends BaseDeviceViewHolder {

    private final ProgressBar mBatteryLevel;
    private final ConstraintLayout mBatteryWrapper;
    private final ImageView mIcon;
    private final TextView mStatus;
    private final SwitchCompat mState;
    private final TextView mName;
    private final ProgressBar mBusy;

    /**
     * Labels are resolved once per holder, so each binding reuses them instead of reading
     * resources again.
     */
    private final String mJammed, mLock, mLocked, mLocking, mUnlocked, mUnlocking;

    public LockViewHolder(View view, OnItemClickListener onItemClickListener, OnItemLongClickListener onItemLongClickListener) {
        super(view, onItemClickListener, onItemLongClickListener);

        mJammed = mContext.getString(R.string.jammed);
        mLock = mContext.getString(R.string.lock);
        mLocked = mContext.getString(R.string.locked);
        mLocking = mContext.getString(R.string.locking);
        mUnlocked = mContext.getString(R.string.unlocked);
        mUnlocking = mContext.getString(R.string.unlocking);

        mBatteryLevel = view.findViewById(R.id.battery_level);
        mBatteryWrapper = view.findViewById(R.id.battery_wrapper);
        mIcon = view.findViewById(R.id.lock_icon);
        mStatus = view.findViewById(R.id.status);
        mState = view.findViewById(R.id.state);
        mName = view.findViewById(R.id.name);
        mBusy = view.findViewById(R.id.busy_spinner);
    }

    @Override
    public void reset() {
        super.reset();
        // Shows the refreshing label until the next setupUI replaces it with real state.
        mStatus.setText(mRefreshing);
    }

    @Override
    void sendCommands() throws Exception {
        super.sendCommands();
        // The ids are copied into locals so the delayed lambdas use the ids as they were at
        // scheduling, not whatever the holder's fields hold when the lambdas run.
        final String deviceId = mDeviceId;
        final int nodeId = mNodeId;

        // Each query is scheduled only when sMarshaller reports it as the first issue of this key
        // for mCommandRequestId. ++mMultiplier raises the shared counter before it is used, so
        // successive requests are spaced 125 ms apart: a counter at 2 schedules the next request
        // at 375 ms.
        if (sMarshaller.isFirstIssue(mCommandRequestId, "lockState")) {
            App.sScheduledExecutor.schedule(() -> {
                CommPathChooser.getBestPath(deviceId).requestZwaveDoorLockMode(deviceId, nodeId);
            }, ++mMultiplier * 125L, TimeUnit.MILLISECONDS);
        }

        // Log capacity is requested only when the device lists doorLockLogging and the static data
        // does not yet hold its supported-records report, so a known answer is not asked for
        // again.
        if (hasCommandClass("doorLockLogging") &&
                !mStaticStateData.has("doorLockLoggingRecordsSupportedReport") &&
                sMarshaller.isFirstIssue(mCommandRequestId, "lockLog")) {
            App.sScheduledExecutor.schedule(() -> {
                CommPathChooser.getBestPath(deviceId).requestZwaveDoorLockLogMaxCount(deviceId, nodeId);
            }, ++mMultiplier * 125L, TimeUnit.MILLISECONDS);
        }

        // The same rule applies to the user-code count, keyed on usersNumberReport.
        if (hasCommandClass("userCode") &&
                !mStaticStateData.has("usersNumberReport") &&
                sMarshaller.isFirstIssue(mCommandRequestId, "userCodes")) {
            App.sScheduledExecutor.schedule(() -> {
                CommPathChooser.getBestPath(deviceId).requestZwaveDoorLockUserMaxCount(deviceId, nodeId);
            }, ++mMultiplier * 125L, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Builds a doorLockOperationReport shaped like a device report, {commandClass, command,
     * data:{currentDoorLockMode}}, and hands it over as compound desired state, which setupUI
     * later reads back first.
     */
    @Override
    <T> void setDesiredState(T value) {
        JSONObject obj = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            obj.put("commandClass", "doorLock");
            obj.put("command", "doorLockOperationReport");
            // true maps to secured and false to unsecured. A value that is not a Boolean throws
            // ClassCastException, which the JSONException handler does not catch.
            data.put("currentDoorLockMode", ((Boolean) value) ? "secured" : "unsecured");
            obj.put("data", data);
            ZWaveResponse.processCompoundDesiredState(mContext, mDeviceId, mNodeId, 0, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    void setListeners() {
        // Feedback is shown before the command leaves: the status turns to locking or unlocking
        // and the spinner appears. The spinner is hidden again once setupUI runs without any
        // desired state.
        mState.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                mStatus.setText(mLocking);
            } else {
                mStatus.setText(mUnlocking);
            }
            mBusy.setVisibility(View.VISIBLE);

            // Recorded before sending, so a rebind during the round trip shows the pending mode
            // rather than the stale report.
            setDesiredState(isChecked);

            if (App.sDemoMode) {
                Demo.updateLockState(mContext, mNodeId, isChecked);
            } else {
                CommPathChooser.getBestPath(mDeviceId).requestZwaveDoorLockModeChange(mDeviceId, mNodeId, isChecked);
            }
        });
    }

    @Override
    void setupUI() throws Exception {

        if (TextUtils.isEmpty(mDeviceName)) {
            mDeviceName = mLock + " " + mNodeId;
        }
        mName.setText(mDeviceName);

        mState.setEnabled(isReady());
        mState.setVisibility(View.VISIBLE);

        // Detached before the setChecked calls below, because restoring the switch from data would
        // otherwise fire the listener and send a lock command. setListeners at the end attaches it
        // again.
        mState.setOnCheckedChangeListener(null);
        JSONObject payload = null;
        boolean desired = false;
        // Pending desired state wins over the reported one, and desired marks that the row is
        // still waiting for the lock to confirm.
        if (mDesiredStateData.has("doorLockOperationReport")) {
            payload = mDesiredStateData.optJSONObject("doorLockOperationReport");
            desired = true;
        } else if (mStateData.has("doorLockOperationReport")) {
            payload = mStateData.optJSONObject("doorLockOperationReport");
        }
        if (payload != null) {
            String currentDoorLockMode = payload.optString("currentDoorLockMode");
            // A report without a mode unchecks and hides the switch and leaves the status at
            // refreshing or not responding.
            if (TextUtils.isEmpty(currentDoorLockMode)) {
                mStatus.setText((isResponding()) ? mRefreshing : mNotResponding);
                mState.setChecked(false);
                mState.setVisibility(View.GONE);
            } else {
                // While a change is pending, the switch stays disabled and the icon keeps its last
                // confirmed image.
                mState.setEnabled(isReady() && !desired);
                if (desired) {
                    mBusy.setVisibility(View.VISIBLE);
                } else {
                    mBusy.setVisibility(View.INVISIBLE);
                }
                if (currentDoorLockMode.equalsIgnoreCase("secured")) {
                    mStatus.setText((isResponding()) ? ((desired) ? mLocking : mLocked) : mNotResponding);
                    if (!desired) {
                        mIcon.setImageResource(R.drawable.lock_locked);
                    }
                    mState.setChecked(true);
                } else if (currentDoorLockMode.equalsIgnoreCase("unsecured")) {
                    mStatus.setText((isResponding()) ? ((desired) ? mUnlocking : mUnlocked) : mNotResponding);
                    if (!desired) {
                        mIcon.setImageResource(R.drawable.lock_unlocked);
                    }
                    mState.setChecked(false);
                } else if (currentDoorLockMode.equalsIgnoreCase("jammed")) {
                    mStatus.setText((isResponding()) ? mJammed : mNotResponding);
                }
            }
        } else {
            mStatus.setText((isResponding()) ? mRefreshing : mNotResponding);
            mIcon.setImageResource(R.drawable.lock_unlocked);
            mState.setChecked(false);
        }

        if (mStateData.has("batteryReport")) {
            mBatteryWrapper.setVisibility(View.VISIBLE);
            // These are the defaults for a device that is not responding: level 5 on the red
            // drawable.
            int batteryLevel = 5;
            Drawable backgroundDrawable = ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_red);
            if (isResponding()) {
                JSONObject json = mStateData.optJSONObject("batteryReport");
                // A missing level reads as 50 and so draws green. A reading of 255 becomes 15, and
                // the value is then clamped to 0..100. Below 20 is red, below 50 is orange and the
                // rest is green, so 35 draws orange and 80 draws green.
                batteryLevel = json.optInt("batteryLevel", 50);
                batteryLevel = (batteryLevel == 255) ? 15 : batteryLevel;
                batteryLevel = Math.max(0, Math.min(batteryLevel, 100));
                backgroundDrawable = (batteryLevel < 20) ?
                        ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_red) :
                        (batteryLevel < 50) ?
                                ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_orange) :
                                ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_green);
            }
            mBatteryLevel.setProgressDrawable(backgroundDrawable);
            mBatteryLevel.setProgress(batteryLevel);
        } else {
            mBatteryWrapper.setVisibility(View.GONE);
        }

        // Attached last, so that none of the programmatic setChecked calls above reach it.
        setListeners();
    }
}
