/*
 * Shared base for list items that show one Z-Wave node. processCursor parses a device row's JSON
 * columns, works out whether the node is responding and builds a per-node request id. It then
 * sends the node's status requests, or, when the controller is online but the node is not ready,
 * asks for an online check; setupUI runs last either way. Each request checks the static
 * sMarshaller through isFirstIssue with a tag and the request id, and reset clears that record for
 * the id. Most requests go on App.sScheduledExecutor at growing multiples of
 * COMMAND_SPACING_INTERVAL, so they go out spaced apart. Subclasses supply setupUI, setListeners
 * and setDesiredState and extend sendCommands.
 */
package com.telvilix.adapters.viewholders;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.util.CommandMarshaller;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseDeviceViewHolder extends BaseViewHolder
{
    /**
     * Gap in milliseconds between scheduled requests. The nth request of a bind goes at n times
     * this value, so the third goes at 375 ms.
     */
    static final long COMMAND_SPACING_INTERVAL = 125L;
    /**
     * Static, so all holders, recycled ones included, share one record of issued requests keyed by
     * request id.
     */
    public static final CommandMarshaller sMarshaller = new CommandMarshaller();

    JSONArray mCommandData;

    int mNodeId;
    /**
     * Count of requests scheduled since the last processCursor or reset. Each schedule increments
     * it first, so the first delay is one interval, not zero.
     */
    int mMultiplier;
    JSONObject mStateData;
    JSONObject mErrorData;
    String mDeviceId;
    String mDeviceName;
    String mCommandRequestId;
    JSONObject mDesiredStateData;
    JSONObject mStaticStateData;
    /**
     * Controller online flag, set from outside through setOnline. It is false until then, which
     * keeps isReady false.
     */
    private boolean mOnline;
    /**
     * Set in processCursor from the error data and the online-status report. Subclasses may preset
     * it.
     */
    final AtomicBoolean mResponding = new AtomicBoolean();
    final AtomicBoolean mSupportsMultiChannel = new AtomicBoolean();
    final Context mContext;

    final String mNotResponding;
    final String mRefreshing;

    BaseDeviceViewHolder(View view,
                         OnItemClickListener listener,
                         OnItemLongClickListener longListener)
    {
        super(view, listener, longListener);
        mContext = view.getContext();
        mNotResponding = mContext.getString(R.string.not_responding);
        mRefreshing = mContext.getString(R.string.refreshing);
    }

    /**
     * Compares each cached command class name with the argument, ignoring case. A null or empty
     * array gives false.
     */
    boolean hasCommandClass(String command) throws Exception
    {
        if (null == mCommandData)
        {
            return false;
        }

        for (byte i = 0; i < mCommandData.length(); i++)
        {
            if (mCommandData.getString(i).equalsIgnoreCase(command))
            {
                return true;
            }
        }

        return false;
    }

    boolean isReady()
    {
        // Ready only when all three hold: the controller is online, the node is responding and the
        // chosen communication path is connected.
        return mOnline && mResponding.get() && CommPathChooser.getBestPath(mDeviceId).isConnected();
    }

    boolean isResponding()
    {
        return mResponding.get();
    }

    public void processCursor(Cursor deviceCursor) throws Exception
    {
        // JSON data
        String commandDataString = deviceCursor.getString(deviceCursor.getColumnIndex("command_data"));
        String desiredStateDataString = deviceCursor.getString(deviceCursor.getColumnIndex("desired_state_data"));
        mDeviceId = deviceCursor.getString(deviceCursor.getColumnIndex("device_id_fkey"));
        mDeviceName = deviceCursor.getString(deviceCursor.getColumnIndex("friendly_name"));
        String errorDataString = deviceCursor.getString(deviceCursor.getColumnIndex("error_data"));
        // For node rows, the _id column holds the node id.
        mNodeId = deviceCursor.getInt(deviceCursor.getColumnIndex("_id"));
        String stateDataString = deviceCursor.getString(deviceCursor.getColumnIndex("state_data"));
        String staticStateDataString = deviceCursor.getString(deviceCursor.getColumnIndex("static_state_data"));

        if (TextUtils.isEmpty(commandDataString))
        {
            commandDataString = "[]";
        }
        mCommandData = new JSONArray(commandDataString);

        if (TextUtils.isEmpty(desiredStateDataString))
        {
            desiredStateDataString = "{}";
        }
        mDesiredStateData = new JSONObject(desiredStateDataString);

        if (TextUtils.isEmpty(errorDataString))
        {
            errorDataString = "{}";
        }
        mErrorData = new JSONObject(errorDataString);

        if (TextUtils.isEmpty(stateDataString))
        {
            stateDataString = "{}";
        }
        mStateData = new JSONObject(stateDataString);

        if (TextUtils.isEmpty(staticStateDataString))
        {
            staticStateDataString = "{}";
        }
        mStaticStateData = new JSONObject(staticStateDataString);

        // Responding
        JSONObject onlineStatus;
        // With no onlineStatusReport object, the node is assumed online.
        boolean online = true;
        if (mStateData.has("onlineStatusReport") && (null != (onlineStatus = mStateData.optJSONObject("onlineStatusReport"))))
        {
            // A missing online flag counts as online, and so does a sleeping node:
            // {"online":false,"sleeping":true} gives true, while {"online":false} gives false.
            online = onlineStatus.optBoolean("online", true) || onlineStatus.optBoolean("sleeping", false);
        }
        // If the error data contains nodeoutofrange in any letter case, the node is not
        // responding, whatever the online state.
        mResponding.set(!errorDataString.toLowerCase().contains("nodeoutofrange") && online);
        // Must come after mCommandData is parsed, because hasCommandClass reads it.
        mSupportsMultiChannel.set(hasCommandClass("multiChannel"));

        // Command request ID
        mCommandRequestId = mDeviceId + "_Node_" + mNodeId;
        // The request id has the form abc_Node_5. Resetting the count restarts the delays at one
        // interval for this bind.
        mMultiplier = 0;

        // Set UI and command state
        if (isReady())
        {
            sendCommands();
        }
        else if (mOnline)
        {
            // Check online status while the controller is online but the node is not ready
            if (sMarshaller.isFirstIssue(mCommandRequestId, "check_online"))
            {
                // The check is scheduled with these copies, so it targets this node even after a
                // rebind.
                final String deviceId = mDeviceId;
                final int nodeId = mNodeId;
                App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(deviceId).requestZwaveCheckOnlineStatus(deviceId, nodeId), ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
            }
        }
        // setupUI runs whether or not requests were sent, so the view always reflects the data
        // just parsed.
        setupUI();
    }

    public void reset()
    {
        mMultiplier = 0;
        // Clears this holder's issued-request tags so that the next bind can send them again.
        sMarshaller.resetDeviceCommandStates(mCommandRequestId);
    }

    void sendCommands() throws Exception
    {
        final String deviceId = mDeviceId;
        final int nodeId = mNodeId;
        // Request the device names for the node
        if (sMarshaller.isFirstIssue(mCommandRequestId, "deviceName"))
        {
            // The name request goes out at once rather than on the executor, so it takes no delay
            // slot. The node id is passed twice.
            CommPathChooser.getBestPath(mDeviceId).requestZwaveDeviceNames(mDeviceId, mNodeId, mNodeId);
        }

        // request the list of command classes if no cached info exists
        if (mCommandData.length() == 0)
        {
            if (sMarshaller.isFirstIssue(mCommandRequestId, "commands"))
            {
                App.sScheduledExecutor.schedule(() ->
                                CommPathChooser.getBestPath(deviceId)
                                        .requestZwaveCommandClasses(deviceId, nodeId),
                        ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
            }
        }

        // request the last online status
        if (sMarshaller.isFirstIssue(mCommandRequestId, "last_online_state"))
        {
            App.sScheduledExecutor.schedule(() ->
                            CommPathChooser.getBestPath(deviceId)
                                    .requestZwaveCheckLastOnlineStatus(deviceId, nodeId),
                    ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
        }

        // Battery
        if (hasCommandClass("battery"))
        {
            // Request for the battery level
            if (sMarshaller.isFirstIssue(mCommandRequestId, "battery"))
            {
                App.sScheduledExecutor.schedule(() ->
                        CommPathChooser.getBestPath(deviceId).requestZwaveBatteryLevelState(deviceId, nodeId),
                        ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
            }
        }

        // Powerlevel
        if (hasCommandClass("powerlevel"))
        {
            // Request for the powerlevel
            if (sMarshaller.isFirstIssue(mCommandRequestId, "powerlevel"))
            {
                App.sScheduledExecutor.schedule(() ->
                        CommPathChooser.getBestPath(deviceId).requestZwavePowerLevel(deviceId, nodeId),
                        ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Subclasses fill the views from the parsed JSON fields. This runs at the end of every
     * processCursor.
     */
    abstract void setupUI() throws Exception;
    abstract void setListeners();
    abstract <T> void setDesiredState(T state);

    /**
     * Must be called before processCursor for isReady to see the current controller state.
     */
    public void setOnline(boolean online)
    {
        mOnline = online;
    }
}
