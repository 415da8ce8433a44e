/*
 * Shows a binary switch device as a row, with the channel list from BaseMultiChanDeviceViewHolder
 * below it. setupUI first lets the parent show or hide the channels. It then draws the switch from
 * a pending desired state if there is one, and otherwise from the last reported state. Toggling
 * records a desired basic report with channel id 0 and then either updates demo data or sends the
 * state change. After that it refreshes the channel rows shortly. sendCommands schedules staggered
 * one-time requests for the switch state, and for devices with switchColor, for either the
 * supported-color report or a read of each supported component.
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
import com.telvilix.enums.helix.ColorComponent;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.handlers.ZWaveResponse;
import com.telvilix.util.Demo;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class BinarySwitchViewHolder extends BaseMultiChanDeviceViewHolder
{
    private final ImageView mIcon;
    private final TextView mName;
    final TextView mStatus;
    final SwitchCompat mState;
    final ProgressBar mBusy;

    final String mTurningOn, mTurningOff;

    private final String mLight, mOn, mOff;

    /**
     * Package-visible and not final, so it can be cleared to skip the switch-state poll in
     * sendCommands.
     */
    boolean mBinary = true;

    public BinarySwitchViewHolder(View view, OnItemClickListener clickListener, OnItemLongClickListener longClickListener)
    {
        super(view, clickListener, longClickListener);

        mIcon = view.findViewById(R.id.light_icon);
        mStatus = view.findViewById(R.id.status);
        mState = view.findViewById(R.id.state);
        mName = view.findViewById(R.id.name);
        mBusy = view.findViewById(R.id.busy_spinner);

        mLight = mContext.getString(R.string.light);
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
        // The ids are copied into locals for the delayed tasks. Each task bumps mMultiplier, so
        // requests issued in one call run 125 ms apart.
        final String deviceId = mDeviceId;
        final int nodeId = mNodeId;

        if (mBinary && sMarshaller.isFirstIssue(mCommandRequestId, "switch"))
        {
            App.sScheduledExecutor.schedule(() ->
            {
                CommPathChooser.getBestPath(deviceId).requestZwaveSwitchBinaryState(deviceId, nodeId);
            }, 125L * ++mMultiplier, TimeUnit.MILLISECONDS);
        }

        // Color reads need the supported-color report first. Without it, only that report is
        // requested; once it is stored, each supported component is read instead.
        if (hasCommandClass("switchColor"))
        {
            if (!mStaticStateData.has("switchColorSupportedReport"))
            {
                if (sMarshaller.isFirstIssue(mCommandRequestId, "supportedColors"))
                {
                    App.sScheduledExecutor.schedule(() ->
                    {
                        CommPathChooser.getBestPath(deviceId).requestZwaveSwitchColorSupported(deviceId, nodeId);
                    }, 125L * ++mMultiplier, TimeUnit.MILLISECONDS);
                }
            } else
            {
                // The switchColorGet key limits this to one batch per request id, however many
                // components are read.
                if (sMarshaller.isFirstIssue(mCommandRequestId, "switchColorGet"))
                {
                    JSONObject data = mStaticStateData.optJSONObject("switchColorSupportedReport");

                    if (data != null)
                    {
                        // Each key whose value is true and that maps to a ColorComponent gets its
                        // own request. With two such components and mMultiplier at 1, the requests
                        // run at 250 and 375 ms. Keys that do not map are skipped, and an
                        // exception on one key is printed without stopping the loop.
                        Iterator<String> iterator = data.keys();

                        while (iterator.hasNext())
                        {
                            String key = iterator.next();

                            try
                            {
                                if (data.optBoolean(key, false))
                                {
                                    final ColorComponent fromValue = ColorComponent.getFromValue(key);

                                    if (fromValue != null)
                                    {
                                        App.sScheduledExecutor.schedule(() ->
                                        {
                                            CommPathChooser.getBestPath(deviceId)
                                                .requestZwaveSwitchColor(deviceId, nodeId, fromValue);
                                        }, 125L * ++mMultiplier, TimeUnit.MILLISECONDS);
                                    }
                                }
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    <T> void setDesiredState(T value)
    {
        // Builds a packet shaped like a basic report, marked as known, with the given value.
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

            // Channel id 0 is passed here, unlike the channel row, which passes its own channel
            // id.
            ZWaveResponse.processCompoundDesiredState(mContext, mDeviceId, mNodeId, 0, packet);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    void setListeners()
    {
        // The status text and the spinner update at once, before the device answers.
        mState.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if (isChecked)
            {
                mStatus.setText(mTurningOn);
            } else
            {
                mStatus.setText(mTurningOff);
            }

            mBusy.setVisibility(View.VISIBLE);

            setDesiredState(isChecked ? 1 : 0);

            // In demo mode the change goes to local demo data and no command is sent.
            if (App.sDemoMode)
            {
                Demo.updateLightState(mContext, mNodeId, isChecked ? 1 : 0);
            } else
            {
                CommPathChooser.getBestPath(mDeviceId)
                    .requestZwaveSwitchBinaryStateChange(mDeviceId, mNodeId, isChecked);
            }

            // In either case, the channel rows refresh 250 ms later through requeryChannels.
            requeryChannels();
        });
    }

    @Override
    void setupUI() throws Exception
    {
        // Runs first so the channel section is shown or hidden before the switch is drawn.
        super.setupUI();

        if (TextUtils.isEmpty(mDeviceName))
        {
            // An unnamed device gets the light label plus its node id: node 5 gives the label
            // followed by " 5".
            mDeviceName = mLight + " " + mNodeId;
        }

        mName.setText(mDeviceName);

        mState.setEnabled(isReady());

        final boolean hasDesired;
        final JSONObject state;

        // The listener is detached so the setChecked calls below send nothing. setListeners
        // re-attaches it at the end.
        mState.setOnCheckedChangeListener(null);

        // A pending desired state wins over the report and marks the row as busy.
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
            // A missing currentUnknown counts as unknown, so the switch shows off.
            if (state.optBoolean("currentUnknown", true))
            {
                mState.setChecked(false);
                mStatus.setText(isResponding() ? mRefreshing : mNotResponding);
                mIcon.setImageResource(R.drawable.light_off);
            } else
            {
                // The switch stays locked while a change is pending.
                mState.setEnabled(isReady() && !hasDesired);

                if (hasDesired)
                {
                    mBusy.setVisibility(View.VISIBLE);
                } else
                {
                    mBusy.setVisibility(View.INVISIBLE);
                }

                // Any positive value counts as on: 99 or 255 shows on, and 0 shows off.
                if (state.optInt("currentValue", 0) > 0)
                {
                    // Not responding wins. Otherwise a pending change shows turning on, and a
                    // confirmed one shows on.
                    mStatus.setText(isResponding() ?
                        hasDesired ? mTurningOn : mOn : mNotResponding);

                    // The icon follows the confirmed state only.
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
            // With no report yet, the row shows off and waits for data.
            mStatus.setText(isResponding() ? mRefreshing : mNotResponding);
            mIcon.setImageResource(R.drawable.light_off);
            mState.setChecked(false);
        }

        setListeners();
    }
}
