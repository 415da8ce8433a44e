/*
 * Shows a multi-channel endpoint of an unrecognized kind as a name and a status line. It queues a
 * single basicGet for its channel through the multi-channel command. Like the other device
 * holders, it has no click handling and ignores any desired state.
 */
package com.telvilix.adapters.viewholders;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;

import java.util.concurrent.TimeUnit;

public class UnknownChannelViewHolder extends BaseChannelViewHolder {

    private final String mOk;
    private final TextView mStatus;
    private final TextView mName;

    /**
     * Passes no click listener to the base class; long clicks go to the given listener.
     */
    public UnknownChannelViewHolder(View itemView, OnItemLongClickListener listener) {
        super(itemView, null, listener);

        mStatus = itemView.findViewById(R.id.status);
        mName = itemView.findViewById(R.id.name);

        mOk = mContext.getString(R.string.online);
    }

    @Override
    public void reset() {
        // After the base reset, the status shows the refreshing text until setupUI runs again.
        super.reset();
        mStatus.setText(mRefreshing);
    }

    @Override
    void sendCommands() throws Exception {
        super.sendCommands();
        final String deviceId = mDeviceId;
        final int nodeId = mNodeId;
        // The three ids are copied into locals so the delayed lambda sends to the channel bound
        // now.
        final int channelId = mChannelId;
        // The basicGet is queued at most once per gate pass, delayed by the next 125 ms step of
        // mMultiplier.
        if (sMarshaller.isFirstIssue(mCommandRequestId, "basic")) {
            App.sScheduledExecutor.schedule(() -> {
                CommPathChooser.getBestPath(deviceId).requestZwaveMultiChannelCommand(deviceId, nodeId, channelId, "basicGet", null);
            }, ++mMultiplier * 125L, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    void setupUI() throws Exception {
        if (TextUtils.isEmpty(mDeviceName)) {
            // The fallback name is the channel label plus the channel id, stored back into
            // mDeviceName so later binds keep it.
            mDeviceName = mChannel + " " + mChannelId;
        }

        mName.setText(mDeviceName);

        // The status is derived only from isResponding; this holder reads no state values.
        mStatus.setText(isResponding() ? mOk : mNotResponding);
    }

    @Override
    void setListeners() {
    }

    @Override
    <T> void setDesiredState(T desiredState) {
    }
}
