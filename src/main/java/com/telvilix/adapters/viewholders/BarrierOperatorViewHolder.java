/*
 * Binds a garage-door device row to a list item: a switch whose checked state means open, a status
 * line, an icon and a busy spinner. The base class parses the row and calls sendCommands, which
 * adds one spaced door-state request, and then setupUI, which shows either a pending desired state
 * or the reported state. Flipping the switch records the wanted state through setDesiredState and
 * then sends an open or close request, or updates the demo data in demo mode. setupUI detaches the
 * switch listener before it sets the checked state and reattaches it at the end, so only user taps
 * send commands.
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
import com.telvilix.util.Demo;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class BarrierOperatorViewHolder extends BaseDeviceViewHolder
{
    private final ImageView mIcon;
    private final SwitchCompat mState;
    private final TextView mStatus;
    private final TextView mName;
    private final ProgressBar mBusy;
    private final String mController;

    /**
     * Localized status texts, loaded once here so that setupUI and the switch listener don't look
     * them up on every bind.
     */
    private final String mOpen;
    private final String mClosed;
    private final String mStopped;
    private final String mClosing;
    private final String mOpening;

    public BarrierOperatorViewHolder(View itemView, OnItemClickListener itemClickListener, OnItemLongClickListener itemLongClickListener)
    {
        super(itemView, itemClickListener, itemLongClickListener);
        mIcon = itemView.findViewById(R.id.garage_icon);
        mStatus = itemView.findViewById(R.id.status);
        mState = itemView.findViewById(R.id.state);
        mName = itemView.findViewById(R.id.name);
        mBusy = itemView.findViewById(R.id.busy_spinner);
        // Prefix for the fallback name: a device with no friendly name shows as this text, a space
        // and the node id.
        mController = mContext.getString(R.string.door_controller);

        mOpen = mContext.getString(R.string.open);
        mClosed = mContext.getString(R.string.closed);
        mStopped = mContext.getString(R.string.stopped);
        mClosing = mContext.getString(R.string.closing);
        mOpening = mContext.getString(R.string.opening);
    }

    @Override
    public void reset()
    {
        super.reset();
        // After the base clears the delay count and the issued-request tags, the status shows the
        // refreshing text until the next bind fills in real data.
        mStatus.setText(mRefreshing);
    }

    @Override
    void sendCommands() throws Exception
    {
        // The base requests are scheduled first, so the door-state request takes the next delay
        // slot. If the base scheduled two requests at 125 and 250 ms, this one goes at 375 ms.
        super.sendCommands();
        // The lambda captures these copies, so a later rebind of this holder to another device
        // cannot redirect the delayed request.
        final String deviceId = mDeviceId;
        final int nodeId = mNodeId;
        if (sMarshaller.isFirstIssue(mCommandRequestId, "doorState"))
        {
            App.sScheduledExecutor.schedule(() ->
                CommPathChooser.getBestPath(deviceId).requestZwaveGarageDoorState(deviceId, nodeId),
                ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    <T> void setDesiredState(T value)
    {
        JSONObject desiredState = new JSONObject();
        JSONObject data = new JSONObject();
        try
        {
            desiredState.put("commandClass", "barrierOperator");
            desiredState.put("command", "barrierOperatorReport");
            // The value must be a Boolean: true records open and false records closed. Any other
            // type throws a ClassCastException, which the JSONException handler does not catch.
            data.put("state", (Boolean) value ? "open" : "closed");
            desiredState.put("data", data);
            ZWaveResponse.processCompoundDesiredState(mContext, mDeviceId, mNodeId, 0, desiredState);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    void setListeners()
    {
        // This runs only for user taps, because setupUI clears the listener before it calls
        // setChecked. The status text and spinner change at once, and the desired state is
        // recorded before the request goes out, so the next setupUI treats the door as moving.
        mState.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if (isChecked)
            {
                mStatus.setText(mOpening);
            }
            else
            {
                mStatus.setText(mClosing);
            }
            mBusy.setVisibility(View.VISIBLE);
            setDesiredState(isChecked);

            if (App.sDemoMode)
            {
                Demo.updateGarageDoorState(mContext, mNodeId, isChecked);
            }
            else
            {
                CommPathChooser.getBestPath(mDeviceId).requestZwaveGarageDoorStateChange(mDeviceId, mNodeId, isChecked);
            }
        });
    }

    @Override
    void setupUI()
    {
        // default name if none given
        if (TextUtils.isEmpty(mDeviceName))
        {
            mDeviceName = mController + " " + mNodeId;
        }
        mName.setText(mDeviceName);

        // This default applies when no door state is known. It is replaced below once a report or
        // desired state is found.
        mState.setEnabled(isReady());
        // Detach the listener so that the setChecked calls below show the state without sending a
        // door command. setListeners at the end reattaches it.
        mState.setOnCheckedChangeListener(null);
        JSONObject doorState = null;

        boolean isMoving;
        if (mDesiredStateData.has("barrierOperatorReport"))
        {
            // a pending desired state takes precedence and counts as the door being in transit
            doorState = mDesiredStateData.optJSONObject("barrierOperatorReport");
            isMoving = true;
        }
        else
        {
            // no desired state pending, use the current state
            if (mStateData.has("barrierOperatorReport"))
            {
                doorState = mStateData.optJSONObject("barrierOperatorReport");
            }
            isMoving = false;
        }

        String status;
        if (doorState != null)
        {
            // the switch is disabled while the door is opening or closing
            status = doorState.optString("state");
            // optString returns an empty string for a missing key, so a report without a state
            // falls through to the empty-status branch below.
            boolean shouldBeMoving = (status != null && ("opening".equals(status) || "closing".equals(status)));
            isMoving = isMoving || shouldBeMoving;

            // A moving door locks the switch. For example, a reported state of closing disables
            // the switch even when no desired state is pending.
            mState.setEnabled(isReady() && !isMoving);

            if (isMoving)
            {
                mBusy.setVisibility(View.VISIBLE);
            }
            else
            {
                mBusy.setVisibility(View.INVISIBLE);
            }

            if (TextUtils.isEmpty(status))
            {
                mState.setChecked(false);
                mStatus.setText(isResponding() ? mRefreshing : mNotResponding);
                mIcon.setImageResource(R.drawable.garage_unknown);
            }
            else if (isMoving)
            {
                // let the user know the door is in transit
                mIcon.setImageResource(R.drawable.garage_unknown);
                // For a pending desired state of open or closed, neither branch matches. The
                // status keeps the opening or closing text that the switch listener set, and the
                // switch keeps its position.
                if ("opening".equals(status))
                {
                    mStatus.setText(isResponding() ? mOpening : mNotResponding);
                }
                else if ("closing".equals(status))
                {
                    mStatus.setText(isResponding() ? mClosing : mNotResponding);
                }
            }
            else
            {
                if (status.equals("open"))
                {
                    mState.setChecked(true);
                    mStatus.setText(isResponding() ? mOpen : mNotResponding);
                    mIcon.setImageResource(R.drawable.garage_open);
                }
                else if (status.equals("stopped"))
                {
                    mState.setChecked(false);
                    mStatus.setText(isResponding() ? mStopped : mNotResponding);
                    mIcon.setImageResource(R.drawable.garage_unknown);
                }
                else
                {
                    // Any other non-empty state, not only closed, is shown as closed.
                    mState.setChecked(false);
                    mStatus.setText(isResponding() ? mClosed : mNotResponding);
                    mIcon.setImageResource(R.drawable.garage_closed);
                }
            }
        }
        else
        {
            // With no report yet, the item shows unchecked and refreshing, or not responding when
            // the node is unreachable.
            mState.setChecked(false);
            mStatus.setText(isResponding() ? mRefreshing : mNotResponding);
            mIcon.setImageResource(R.drawable.garage_unknown);
        }

        setListeners();
    }
}
