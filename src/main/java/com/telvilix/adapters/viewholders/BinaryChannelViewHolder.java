/*
 * Shows one binary-switch channel of a multi-channel device as a row with a name, status text,
 * icon, switch and busy spinner. setupUI draws from a pending desired state when there is one, and
 * otherwise from the last reported state. The switch's listener is detached while setupUI sets the
 * switch. Flipping the switch records the new value as this channel's desired state and sends a
 * switchBinarySet command for the channel. sendCommands polls the channel's state once per request
 * id.
 */
package com.telvilix.adapters.viewholders;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.handlers.ZWaveResponse;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class BinaryChannelViewHolder extends BaseChannelViewHolder
{
    private final ImageView mIcon;
    private final TextView mName;
    final TextView mStatus;
    final SwitchCompat mState;
    final ProgressBar mBusy;

    final String mTurningOn, mTurningOff;

    private final String mOn, mOff;

    /**
     * Package-visible and not final, so it can be cleared to skip the state poll in sendCommands.
     */
    boolean mBinary = true;

    public BinaryChannelViewHolder(View view, OnItemClickListener clickListener, OnItemLongClickListener longClickListener)
    {
        super(view, clickListener, longClickListener);

        mIcon = view.findViewById(R.id.light_icon);
        mStatus = view.findViewById(R.id.status);
        mState = view.findViewById(R.id.state);
        mName = view.findViewById(R.id.name);
        mBusy = view.findViewById(R.id.busy_spinner);

        mOn = mContext.getString(R.string.on);
        mOff = mContext.getString(R.string.off);

        mTurningOff = mContext.getString(R.string.turning_off);
        mTurningOn = mContext.getString(R.string.turning_on);
    }

    @Override
    public void reset()
    {
        super.reset();
        mStatus.setText(mRefreshing);
    }

    @Override
    void sendCommands() throws Exception
    {
        super.sendCommands();
        // The ids are copied into locals so the delayed task sends for the channel bound now. The
        // delay grows with mMultiplier: 250 ms when it was 1 before this call.
        final String deviceId = mDeviceId;
        final int nodeId = mNodeId;
        final int channelId = mChannelId;

        if (mBinary && sMarshaller.isFirstIssue(mCommandRequestId, "switch"))
        {
            App.sScheduledExecutor.schedule(() ->
            {
                CommPathChooser.getBestPath(deviceId)
                    .requestZwaveMultiChannelCommand(deviceId, nodeId, channelId, "switchBinaryGetState", null);
            }, 125L * ++mMultiplier, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    <T> void setDesiredState(T value)
    {
        // Builds a packet shaped like a basic report, marked as known, with the given value, and
        // hands it to ZWaveResponse along with this channel's id.
        JSONObject packet = new JSONObject();
        JSONObject data = new JSONObject();

        try
        {
            // Report
            packet.put("commandClass", "basic");
            packet.put("command", "basicReport");

            // Data packets
            data.put("currentUnknown", false);
            data.put("currentValue", value);

            // Attach the data to the packet
            packet.put("data", data);

            ZWaveResponse.processCompoundDesiredState(mContext, mDeviceId, mNodeId, mChannelId, packet);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    void setListeners()
    {
        // The status text changes at once, before the device answers. The desired value (1 or 0)
        // is recorded before the command carrying targetValue on or off is sent over the best
        // available path.
        mState.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if (isChecked)
            {
                mStatus.setText(mTurningOn);
            } else
            {
                mStatus.setText(mTurningOff);
            }

            setDesiredState(isChecked ? 1 : 0);

            JSONObject msg = new JSONObject();

            try
            {
                msg.put("targetValue", isChecked ? "on" : "off");

                CommPathChooser.getBestPath(mDeviceId)
                    .requestZwaveMultiChannelCommand(mDeviceId, mNodeId, mChannelId, "switchBinarySet", msg);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        });
    }

    @Override
    void setupUI() throws Exception
    {
        // An unnamed channel gets the channel label plus its channel id: channel id 2 gives the
        // label followed by " 2".
        if (TextUtils.isEmpty(mDeviceName))
        {
            mDeviceName = mChannel + " " + mChannelId;
        }

        mName.setText(mDeviceName);

        mState.setEnabled(isReady());

        final boolean hasDesired;
        final JSONObject state;

        // The listener is detached so the setChecked calls below send no command. setListeners
        // re-attaches it at the end.
        mState.setOnCheckedChangeListener(null);

        // A pending desired state wins over the reported one and marks the row as busy.
        if (mDesiredStateData.has("basicReport"))
        {
            state = mDesiredStateData.optJSONObject("basicReport");
            hasDesired = true;
        } else if (mStateData.has("basicReport"))
        {
            state = mStateData.optJSONObject("basicReport");
            hasDesired = false;
        } else
        {
            state = null;
            hasDesired = false;
        }

        if (state != null)
        {
            // A missing currentUnknown counts as unknown, so the switch shows off and the status
            // shows refreshing or not responding.
            if (state.optBoolean("currentUnknown", true))
            {
                mState.setChecked(false);
                mStatus.setText(isResponding() ? mRefreshing : mNotResponding);
                mIcon.setImageResource(R.drawable.light_off);
            } else
            {
                // The switch stays locked while a desired state is pending.
                mState.setEnabled(isReady() && !hasDesired);

                if (hasDesired)
                {
                    mBusy.setVisibility(View.VISIBLE);
                } else
                {
                    mBusy.setVisibility(View.INVISIBLE);
                }

                // Any positive value counts as on: 99 shows on and 0 shows off.
                if (state.optInt("currentValue", 0) > 0)
                {
                    // Not responding overrides everything. Otherwise a pending change shows
                    // turning on, and a confirmed one shows on.
                    mStatus.setText(isResponding() ?
                        hasDesired ? mTurningOn : mOn : mNotResponding);

                    // The icon changes only once the state is confirmed, not while it is pending.
                    if (!hasDesired)
                    {
                        mIcon.setImageResource(R.drawable.light_on);
                    }

                    mState.setChecked(true);
                } else
                {
                    mStatus.setText(isResponding() ?
                        hasDesired ? mTurningOff : mOff : mNotResponding);

                    if (!hasDesired)
                    {
                        mIcon.setImageResource(R.drawable.light_off);
                    }

                    mState.setChecked(false);

                }
            }
        } else
        {
            // With no report at all, the row shows off and waits for data.
            mStatus.setText(isResponding() ? mRefreshing : mNotResponding);
            mIcon.setImageResource(R.drawable.light_off);
            mState.setChecked(false);
        }

        setListeners();
    }
}
