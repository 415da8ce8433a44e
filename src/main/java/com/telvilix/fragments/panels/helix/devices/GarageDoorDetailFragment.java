/*
 * Shows and drives a Z-Wave garage door controller on a detail screen. onViewCreated caches labels
 * and views before handing off to the base class, and setupUI paints icon, status text, toggle and
 * spinner from a pending desired barrierOperatorReport if one exists, else from the reported one.
 * Flipping the toggle records a desired state, then either updates demo data or asks the best
 * communication path for the change. sendCommands adds a delayed door-state poll on top of the
 * base requests.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.BaseDeviceViewHolder;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.handlers.ZWaveResponse;
import com.telvilix.util.Demo;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GarageDoorDetailFragment extends BaseDeviceDetailFragment
{
    private String mController;
    private String mOpen;
    private String mClosed;
    private String mStopped;
    private String mClosing;
    private String mOpening;

    /**
     * Spinner shown while the door is moving or a requested change is still pending.
     */
    private ProgressBar mBusy;

    @Override
    void configureButtons(boolean enable)
    {
        mState.setEnabled(enable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_garage_door_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Labels are read here, before super.onViewCreated runs, so they are set before setupUI
        // uses them.
        mController = getString(R.string.door_controller);
        mOpen = getString(R.string.open);
        mClosed = getString(R.string.closed);
        mStopped = getString(R.string.stopped);
        mClosing = getString(R.string.closing);
        mOpening = getString(R.string.opening);

        mIcon = view.findViewById(R.id.garage_icon);
        mState = view.findViewById(R.id.state);
        mStatus = view.findViewById(R.id.status);
        mBusy = view.findViewById(R.id.busy_spinner);

        // Called last so the views found above are already assigned when the base class continues.
        super.onViewCreated(view, savedInstanceState);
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

        // Only the first issue of "doorState" under the current request id schedules a poll, so
        // repeated calls do not stack duplicate requests.
        if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "doorState"))
        {
            // The delay grows with each call: if mMultiplier was 1 it becomes 2 and the poll runs
            // after 250 ms, the next after 375 ms, spreading requests apart.
            App.sScheduledExecutor.schedule(() ->
            {
                CommPathChooser.getBestPath(mDeviceId).requestZwaveGarageDoorState(mDeviceId, mNodeId);
            }, ++mMultiplier * 125, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    <T> void setDesiredState(T desiredState)
    {
        JSONObject cmd = new JSONObject();
        JSONObject data = new JSONObject();

        try
        {
            cmd.put("commandClass", "barrierOperator");
            cmd.put("command", "barrierOperatorReport");

            // desiredState must be a Boolean: true is stored as "open", false as "closed"; any
            // other type throws ClassCastException, which the JSONException handler does not
            // catch.
            data.put("state", ((Boolean) desiredState).booleanValue() ? "open" : "closed");
            cmd.put("data", data);

            // The command is shaped like a barrierOperatorReport so setupUI later finds it under
            // mDesiredStateData and treats the door as in transition.
            ZWaveResponse.processCompoundDesiredState(getActivity(), mDeviceId, mNodeId, 0, cmd);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    void setListeners()
    {
        // Status text and spinner change at once, before any reply, so the user sees the request
        // was taken.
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
                Demo.updateGarageDoorState(getActivity(), mNodeId, isChecked);
            }
            else
            {
                CommPathChooser.getBestPath(mDeviceId).requestZwaveGarageDoorStateChange(mDeviceId, mNodeId, isChecked);
            }

        });
    }

    @Override
    void setupUI() throws Exception
    {
        // An empty name falls back to the controller label plus node id, for example "<label> 5".
        if (TextUtils.isEmpty(mDeviceName))
        {
            mDeviceName = mController + " " + mNodeId;
        }

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(mDeviceName);

        mStatus.setText(isResponding() ? mRefreshing : mNotResponding);
        mState.setEnabled(isReady());

        // The listener is detached so the setChecked calls below do not fire it and send a new
        // door command; setListeners at the end attaches it again.
        mState.setOnCheckedChangeListener(null);

        // A pending desired state counts as a door in transition
        boolean inTransition = false;
        JSONObject stateData = null;

        if (mDesiredStateData.has("barrierOperatorReport"))
        {
            stateData = mDesiredStateData.optJSONObject("barrierOperatorReport");
            inTransition = true;
        }
        else if (mStateData.has("barrierOperatorReport"))
        {
            stateData = mStateData.optJSONObject("barrierOperatorReport");
        }

        if (null != stateData)
        {
            String state = stateData.optString("state");
            // A pending desired state, or a reported "opening" or "closing", counts as moving; the
            // toggle is then disabled until a settled state arrives.
            inTransition = inTransition || ("opening".equals(state) || "closing".equals(state));

            mState.setEnabled(isReady() && inTransition == false);

            if (inTransition)
            {
                mBusy.setVisibility(View.VISIBLE);
            }
            else
            {
                mBusy.setVisibility(View.INVISIBLE);
            }

            // An empty state string is shown as unknown, with the toggle off.
            if (TextUtils.isEmpty(state))
            {
                mStatus.setText(isResponding() ? mRefreshing : mNotResponding);
                mIcon.setImageResource(R.drawable.garage_unknown);
                mState.setChecked(false);
            }
            else if (inTransition)
            {
                mIcon.setImageResource(R.drawable.garage_unknown);

                // For a pending request the target value decides the text: "open" from
                // setDesiredState shows the opening label, "closed" the closing one.
                if ("opening".equals(state) || "open".equals(state))
                {
                    mStatus.setText(isResponding() ? mOpening : mNotResponding);
                }
                else
                {
                    mStatus.setText(isResponding() ? mClosing : mNotResponding);
                }
            }
            else if (state.equals("open"))
            {
                mStatus.setText(isResponding() ? mOpen : mNotResponding);
                mIcon.setImageResource(R.drawable.garage_open);
                mState.setChecked(true);
            }
            else if (state.equals("stopped"))
            {
                mStatus.setText(isResponding() ? mStopped : mNotResponding);
                mIcon.setImageResource(R.drawable.garage_unknown);
                mState.setChecked(false);
            }
            else
            {
                // Every other value, including "closed" and any unrecognised string, is shown as
                // closed.
                mStatus.setText(isResponding() ? mClosed : mNotResponding);
                mIcon.setImageResource(R.drawable.garage_closed);
                mState.setChecked(false);
            }
        }
        else
        {
            mStatus.setText(isResponding() ? mRefreshing : mNotResponding);
            mIcon.setImageResource(R.drawable.garage_unknown);
            mState.setChecked(false);
        }

        setListeners();
    }
}
