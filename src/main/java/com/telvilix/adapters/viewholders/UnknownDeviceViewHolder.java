/*
 * Shows a device of an unrecognized kind with a fixed remote icon, a name and a status line, with
 * its on/off switch hidden. Binding fills in a fallback name built from the node id when none is
 * set. Polling queues one basic get-state request through the best communication path after a
 * delay of 125 ms per queued request.
 */
package com.telvilix.adapters.viewholders;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;

import java.util.concurrent.TimeUnit;

public class UnknownDeviceViewHolder extends BaseDeviceViewHolder {

    private final String mOk;
    private final ImageView mIcon;
    private final TextView mStatus;
    private final TextView mName;

    public UnknownDeviceViewHolder(View itemView, OnItemLongClickListener listener) {
        super(itemView, null, listener);

        mIcon = itemView.findViewById(R.id.light_icon);
        mStatus = itemView.findViewById(R.id.status);
        // The switch is looked up only so it can be hidden; no field keeps it.
        SwitchCompat state = itemView.findViewById(R.id.state);
        mName = itemView.findViewById(R.id.name);

        mOk = mContext.getString(R.string.online);

        state.setVisibility(View.GONE);
    }

    @Override
    public void reset() {
        super.reset();
        // After the base reset, the status shows the refreshing text until the next setupUI.
        mStatus.setText(mRefreshing);
    }

    @Override
    void setupUI() throws Exception {
        if (TextUtils.isEmpty(mDeviceName)) {
            // The node id is placed into the unknown_device format string, and the result is kept
            // in mDeviceName for later binds.
            mDeviceName = mContext.getString(R.string.unknown_device, String.valueOf(mNodeId));
        }

        // The icon is the same for every unknown device, whatever its state.
        mIcon.setImageResource(R.drawable.remote);
        mName.setText(mDeviceName);

        mStatus.setText(isResponding() ? mOk : mNotResponding);
    }

    @Override
    void setListeners() {
    }

    @Override
    <T> void setDesiredState(T desiredState) {
    }

    @Override
    void sendCommands() throws Exception {
        super.sendCommands();
        final String deviceId = mDeviceId;
        // Copies the ids so the delayed lambda targets the device bound at scheduling time.
        final int nodeId = mNodeId;
        // The request is queued only when the "basic" gate passes, delayed by the next 125 ms step
        // of mMultiplier.
        if (sMarshaller.isFirstIssue(mCommandRequestId, "basic")) {
            App.sScheduledExecutor.schedule(() -> {
                CommPathChooser.getBestPath(deviceId).requestZwaveBasicGetState(deviceId, nodeId);
            }, ++mMultiplier * 125L, TimeUnit.MILLISECONDS);
        }
    }

}
