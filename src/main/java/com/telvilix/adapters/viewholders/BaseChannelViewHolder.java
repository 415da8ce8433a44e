/*
 * Base for list items bound to one channel of a multi-channel Z-Wave node rather than to the node
 * itself. processCursor parses a channel row and builds a request id that includes the channel id.
 * It then calls sendCommands when the holder is ready, and setupUI in every case. sendCommands
 * replaces the node-level requests of the base class with channel-addressed ones. It asks for the
 * channel's command classes when none are cached. For multilevel sensors it walks a staged
 * discovery: first the supported sensor types, then their scales, then readings. Which stage runs
 * depends on which reports already sit in the static state data, and each request waits for the
 * next multiple of the shared spacing interval.
 */
package com.telvilix.adapters.viewholders;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.enums.helix.SensorScale;
import com.telvilix.enums.helix.SensorType;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseChannelViewHolder extends BaseDeviceViewHolder
{
    /**
     * Localized channel word, loaded once from resources when the holder is built.
     */
    final String mChannel;
    /**
     * Row id of the channel, read from the _id column. The node id comes from node_id_fkey
     * instead.
     */
    int mChannelId;

    BaseChannelViewHolder(View view,
                          OnItemClickListener clickListener,
                          OnItemLongClickListener longClickListener)
    {
        super(view, clickListener, longClickListener);
        mChannel = view.getContext().getString(R.string.channel);
        // Channels start as responding, because this class's processCursor skips the base
        // online-status check that would otherwise set the flag.
        mResponding.set(true);
    }

    /**
     * Reads the same JSON columns as the base version but does not call it, so the online-status
     * check, the multi-channel flag and the check_online request are all skipped. A null or empty
     * column becomes an empty array or object, so the JSON parsers never receive an empty string.
     */
    @Override
    public void processCursor(Cursor deviceCursor) throws Exception
    {
        // JSON data
        mChannelId = deviceCursor.getInt(deviceCursor.getColumnIndex("_id"));
        String commandDataString = deviceCursor.getString(deviceCursor.getColumnIndex("command_data"));
        String desiredStateDataString = deviceCursor.getString(deviceCursor.getColumnIndex("desired_state_data"));
        mDeviceName = deviceCursor.getString(deviceCursor.getColumnIndex("friendly_name"));
        mDeviceId = deviceCursor.getString(deviceCursor.getColumnIndex("device_id_fkey"));
        String errorDataString = deviceCursor.getString(deviceCursor.getColumnIndex("error_data"));
        mNodeId = deviceCursor.getInt(deviceCursor.getColumnIndex("node_id_fkey"));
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

        // Command request ID
        mCommandRequestId = mDeviceId + "_Node_" + mNodeId + "_Channel_" + mChannelId;
        // A request id such as abc_Node_5_Channel_2 (device abc, node 5, channel 2) keeps this
        // channel's issued-request tags apart from the node's abc_Node_5. Resetting the count
        // makes the first request of this bind go at 125 ms.
        mMultiplier = 0;

        // Set UI and command state
        if (isReady())
        {
            sendCommands();
        }
        setupUI();
    }

    /**
     * Does not call the base version, so a channel gets no name, battery, power-level or
     * last-online requests.
     */
    @Override
    void sendCommands() throws Exception
    {
        // The scheduled lambdas capture these copies, so a rebind before they run doesn't change
        // the target.
        final String deviceId = mDeviceId;
        final int nodeId = mNodeId;
        final int channelId = mChannelId;
        if (mCommandData.length() == 0)
        {
            if (sMarshaller.isFirstIssue(mCommandRequestId, "commands"))
            {
                App.sScheduledExecutor.schedule(() ->
                        CommPathChooser.getBestPath(deviceId)
                                .requestZwaveMultiChannelGetCapabilities(deviceId, nodeId, channelId),
                        ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
            }
        }
        // Discovery is staged across binds. With no supported-sensor report, it asks for that
        // report and for one default reading. Once the types are known but the scales are not, it
        // asks for each type's scales. Once both are known, it reads each type with its first
        // supported scale.
        if (hasCommandClass("sensorMultilevel"))
        {
            if (mStaticStateData.has("sensorMultilevelSupportedSensorReport"))
            {
                JSONObject sensorTypes = mStaticStateData.optJSONObject("sensorMultilevelSupportedSensorReport");
                // A supported-sensor value that is not a JSON object yields null, and then nothing
                // is requested.
                if (sensorTypes != null)
                {
                    if (mStaticStateData.has("sensorMultilevelSupportedScaleReport"))
                    {
                        if (sMarshaller.isFirstIssue(mCommandRequestId, "sensorMultiReadings"))
                        {
                            Iterator<String> sensorTypesKeys = sensorTypes.keys();
                            while(sensorTypesKeys.hasNext())
                            {
                                String sensorTypeKey = sensorTypesKeys.next();
                                // Each key has its own try, so a key that fails to map or
                                // serialize is logged and the loop continues with the next key.
                                try
                                {
                                    // Only types flagged true are read. A report with one key true
                                    // and one false schedules a single request.
                                    if (sensorTypes.optBoolean(sensorTypeKey, false))
                                    {
                                        SensorType sensorType = SensorType.getFromValue(sensorTypeKey);
                                        JSONObject scales = mStaticStateData.optJSONObject("sensorMultilevelSupportedScaleReport");

                                        if (scales == null)
                                            continue;

                                        // The scale report is looked up by the type's JSON string,
                                        // not by the raw report key. A type that is missing from
                                        // it gets no reading.
                                        scales = scales.optJSONObject(sensorType.getJsonString());
                                        if (scales == null)
                                            continue;

                                        // If no scale is flagged true, this stays null and the
                                        // request goes out without a sensorScale field.
                                        SensorScale sensorScale = null;
                                        Iterator<String> scalesKeys = scales.keys();
                                        while (scalesKeys.hasNext())
                                        {
                                            String scalesKey = scalesKeys.next();
                                            // Only the first key flagged true, in the object's key
                                            // order, is used.
                                            if (scales.optBoolean(scalesKey, false))
                                            {
                                                sensorScale = SensorScale.getFromValue(scalesKey);
                                                // grab the first only
                                                break;
                                            }
                                        }

                                        JSONObject data = new JSONObject();
                                        data.put("sensorType", sensorType.getJsonString());
                                        if (sensorScale != null)
                                        {
                                            data.put("sensorScale", sensorScale.getJsonString());
                                        }

                                        // Each reading takes the next delay slot. With no earlier
                                        // request, three flagged types go at 125, 250 and 375 ms.
                                        App.sScheduledExecutor.schedule(() ->
                                                CommPathChooser.getBestPath(deviceId)
                                                        .requestZwaveMultiChannelCommand(deviceId, nodeId, channelId, "sensorMultilevelGet", data),
                                                ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    else
                    {
                        // Scales are requested under this tag. On a later bind, while the scale
                        // report is still missing, the else branch below reads each type without a
                        // scale instead.
                        if (sMarshaller.isFirstIssue(mCommandRequestId, "supportedMultiScales"))
                        {
                            Iterator<String> sensorTypeKeys = sensorTypes.keys();
                            while (sensorTypeKeys.hasNext())
                            {
                                String sensorTypeKey = sensorTypeKeys.next();
                                try
                                {
                                    if (sensorTypes.optBoolean(sensorTypeKey, false))
                                    {
                                        SensorType sensorType = SensorType.getFromValue(sensorTypeKey);
                                        JSONObject data = new JSONObject();
                                        data.put("sensorType", sensorType.getJsonString());

                                        App.sScheduledExecutor.schedule(() ->
                                                CommPathChooser.getBestPath(deviceId)
                                                        .requestZwaveMultiChannelCommand(deviceId, nodeId, channelId, "sensorMultilevelSupportedGetScale", data),
                                                ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                        else
                        {
                            // Unscaled readings serve until the scale report arrives. This branch
                            // shares the sensorMultiReadings tag with the scaled branch above.
                            if (sMarshaller.isFirstIssue(mCommandRequestId, "sensorMultiReadings"))
                            {
                                Iterator<String> sensorTypeKeys = sensorTypes.keys();
                                while (sensorTypeKeys.hasNext())
                                {
                                    String sensorTypeKey = sensorTypeKeys.next();
                                    try
                                    {
                                        if (sensorTypes.optBoolean(sensorTypeKey, false))
                                        {
                                            SensorType sensorType = SensorType.getFromValue(sensorTypeKey);
                                            JSONObject data = new JSONObject();
                                            data.put("sensorType", sensorType.getJsonString());

                                            App.sScheduledExecutor.schedule(() ->
                                                    CommPathChooser.getBestPath(deviceId)
                                                            .requestZwaveMultiChannelCommand(deviceId, nodeId, channelId, "sensorMultilevelGet", data),
                                                    ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // First stage of discovery: ask which sensor types the channel supports.
                if (sMarshaller.isFirstIssue(mCommandRequestId, "supportedMultiSensors"))
                {
                    App.sScheduledExecutor.schedule(() ->
                            CommPathChooser.getBestPath(deviceId)
                                    .requestZwaveMultiChannelCommand(deviceId, nodeId, channelId, "sensorMultilevelSupportedGetSensor", null),
                            ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
                }

                // Also take one reading now, with null data, so that no sensorType is named.
                if (sMarshaller.isFirstIssue(mCommandRequestId, "sensorMultiReading"))
                {
                    App.sScheduledExecutor.schedule(() ->
                            CommPathChooser.getBestPath(deviceId)
                                    .requestZwaveMultiChannelCommand(deviceId, nodeId, channelId, "sensorMultilevelGet", null),
                            ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
                }
            }
        }
    }
}
