/*
 * Binds one thermostat's state to a list row and lets the user change its setpoint. setupUI reads
 * the mode, operating-state, setpoint, air-temperature and battery reports, taking each from the
 * desired-state map before the reported-state map, and converts every temperature to the scale the
 * user chose. In single-setpoint modes the arrow buttons step mTarget, and mPendingRunnable sends
 * the change three seconds after the last tap. In AUTO and AWAY the buttons open a two-picker
 * dialog that sends heating and cooling changes at once. Both paths record the expected value
 * through setDesiredState, and sendCommands queues staggered refresh queries, each gated per
 * request id by sMarshaller.
 */
package com.telvilix.adapters.viewholders;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.enums.helix.TemperatureScale;
import com.telvilix.enums.helix.ThermostatMode;
import com.telvilix.enums.helix.ThermostatSetpointType;
import com.telvilix.enums.helix.ThermostatState;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.handlers.ZWaveResponse;
import com.telvilix.util.Demo;
import com.telvilix.util.Persistence;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row holder for a thermostat. Most fields below are rebuilt by setupUI on every bind, while
 * mTarget and mFuture carry the user's edit between button taps and the delayed send.
 */
public final class ThermostatViewHolder extends BaseDeviceViewHolder
{
    private final TextView mName;
    private final ImageView mDecrease;
    private final ImageView mIncrease;
    private final TextView mActual;
    private final TextView mSetpoint;
    private final TextView mMode;
    private final TextView mState;
    private final ProgressBar mBusy;
    private final ProgressBar mBatteryLevel;
    private final ConstraintLayout mBatteryWrapper;

    /**
     * Localized word used with the node id as the fallback name when the device has no name.
     */
    private final String mThermostat;
    private final String mAdjusting;

    /**
     * Scale used for display and for outgoing setpoint commands. setupUI sets it from mUseC, so it
     * is CELSIUS exactly when mUseC is true.
     */
    private TemperatureScale mScale;
    /**
     * Mode parsed from the latest mode report, or null when there is no report or its mode text is
     * empty. It decides whether the arrow buttons step one setpoint or open the dual-setpoint
     * dialog.
     */
    private ThermostatMode mTstatMode;
    /**
     * Setpoint type for the current single-setpoint mode. setupUI sets it only on some branches,
     * and changeSetpoint does nothing while it is null.
     */
    private ThermostatSetpointType mSetpointType;

    /**
     * Chooses half-degree steps and one decimal for Celsius, and whole-degree steps and integers
     * for Fahrenheit.
     */
    private boolean mUseC;
    /**
     * Value being edited or last sent, in mScale units. It is rounded to a multiple of 0.5 for
     * Celsius or to a whole number for Fahrenheit wherever it is written.
     */
    private double mTarget;

    /**
     * Setpoint report keyed by the setpoint type's JSON string. It is kept after setupUI so that
     * showSetpointsDialog can seed its pickers from it.
     */
    private JSONObject mSetpointReportData;

    /**
     * Reads mSetpointType, mTarget and mScale when it runs rather than when it is scheduled, so
     * taps made before the delay ends go out as one command carrying the latest value.
     */
    private final Runnable mPendingRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // In demo mode the change is applied to the local demo data and no device request is
            // made.
            if (App.sDemoMode)
            {
                Demo.updateThermostatSetpoint(mContext, mNodeId, mSetpointType,
                        mTarget, mScale);
                return;
            }

            CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpointChange(mDeviceId, mNodeId, mSetpointType, mTarget, mScale);
        }
    };
    /**
     * Handle to the scheduled setpoint send. It is cancelled both by reset and by each new call to
     * scheduleSetpointCommand.
     */
    private Future<?> mFuture;

    /**
     * Looks up every child view once and loads the two strings once, so later binds only update
     * these views.
     */
    public ThermostatViewHolder(View view, OnItemClickListener clickListener, OnItemLongClickListener longClickListener)
    {
        super(view, clickListener, longClickListener);

        mBatteryLevel = view.findViewById(R.id.battery_level);
        mBatteryWrapper = view.findViewById(R.id.battery_wrapper);
        mName = view.findViewById(R.id.name);
        mIncrease = view.findViewById(R.id.buttonUp);
        mDecrease = view.findViewById(R.id.buttonDown);
        mActual = view.findViewById(R.id.actual);
        mSetpoint = view.findViewById(R.id.setpoint);
        mMode = view.findViewById(R.id.mode);
        mState = view.findViewById(R.id.state);
        mBusy = view.findViewById(R.id.busy_spinner);

        mThermostat = mContext.getString(R.string.thermostat);
        mAdjusting = mContext.getString(R.string.adjusting);
    }

    /**
     * Direction is ignored in AUTO and AWAY, because those modes have two setpoints and open the
     * dialog instead. Otherwise mTarget moves one step and is re-snapped to the grid. Example:
     * Celsius 21.5 plus 0.5 gives 22.0, shown as "22.0"; Fahrenheit 71 minus 1 gives 70, shown as
     * "70".
     */
    private void changeSetpoint(boolean increase)
    {
        if (mTstatMode == ThermostatMode.AUTO ||
            mTstatMode == ThermostatMode.AWAY)
        {
            showSetpointsDialog(mTstatMode);
        }
        else
        {
            // With no setpoint type known for the mode, there is no setpoint to step.
            if (mSetpointType == null)
                return;

            double delta = mUseC ? 0.5 : 1.0;

            if (increase)
                mTarget += delta;
            else
                mTarget -= delta;

            if (mUseC)
            {
                // Re-snapping removes any off-grid fraction. Example: 21.3 plus 0.5 is 21.8,
                // Math.round(43.6) is 44, and 44 / 2.0 gives 22.0.
                mTarget = (double) Math.round(mTarget * 2.0) / 2.0;
                // String.format uses the default locale, so the decimal separator can be a comma.
                // parseTemperature reads such text back with the same locale.
                mSetpoint.setText(String.format("%2.1f", mTarget));
            }
            else
            {
                mTarget = (double) Math.round(mTarget);
                mSetpoint.setText(String.valueOf((int) mTarget));
            }

            // The spinner shows until a later bind finds no desired-state report. Passing null to
            // setDesiredState makes it fall back to mSetpointType.
            mBusy.setVisibility(View.VISIBLE);
            setDesiredState(null);
            // The command is debounced, not sent right away, so several taps produce one request.
            scheduleSetpointCommand();
        }
    }

    /**
     * Cancels any pending setpoint send, so an edit made in the last three seconds is dropped when
     * the row is reset.
     */
    @Override
    public void reset()
    {
        super.reset();

        mMode.setText(mRefreshing);

        if (mFuture != null)
        {
            mFuture.cancel(true);
            mFuture = null;

            // purge removes the cancelled task from the executor's queue so it is not kept until
            // its delay expires.
            App.sScheduledExecutor.purge();
        }
    }

    /**
     * Each call cancels the previous send and starts a fresh 3000 ms delay. Example: taps at 0 s,
     * 1 s and 2 s produce a single command at about 5 s.
     */
    private void scheduleSetpointCommand()
    {
        if (mFuture != null)
        {
            mFuture.cancel(true);
            mFuture = null;

            App.sScheduledExecutor.purge();
        }

        mFuture = App.sScheduledExecutor.schedule(mPendingRunnable, 3000, TimeUnit.MILLISECONDS);
    }

    /**
     * Queues refresh queries for this node. Each query is gated by sMarshaller.isFirstIssue with
     * mCommandRequestId and its own key. Delays are 125 ms times the pre-incremented mMultiplier,
     * so queued queries are spaced 125 ms apart after whatever super.sendCommands already queued.
     */
    @Override
    void sendCommands() throws Exception
    {
        super.sendCommands();
        // The id and node are copied into finals so each delayed lambda targets this device even
        // if the holder's fields change before it runs.
        final String deviceId = mDeviceId;
        final int nodeId = mNodeId;

        if (sMarshaller.isFirstIssue(mCommandRequestId, "mode"))
        {
            App.sScheduledExecutor.schedule(() ->
            {
                CommPathChooser.getBestPath(deviceId).requestZwaveThermostatMode(deviceId, nodeId);
            }, 125 * ++mMultiplier, TimeUnit.MILLISECONDS);
        }

        if (sMarshaller.isFirstIssue(mCommandRequestId, "airTemp"))
        {
            App.sScheduledExecutor.schedule(() ->
            {
                CommPathChooser.getBestPath(deviceId).requestZwaveThermostatCurrentAirTemp(deviceId, nodeId);
            }, 125 * ++mMultiplier, TimeUnit.MILLISECONDS);
        }

        // Operating state is queried only when the node lists that command class.
        if (hasCommandClass("thermostatOperatingState") && sMarshaller.isFirstIssue(mCommandRequestId, "operatingState"))
        {
            App.sScheduledExecutor.schedule(() ->
            {
                CommPathChooser.getBestPath(deviceId).requestZwaveThermostatOperatingState(deviceId, nodeId);
            }, 125 * ++mMultiplier, TimeUnit.MILLISECONDS);
        }

        if (sMarshaller.isFirstIssue(mCommandRequestId, "fanMode"))
        {
            App.sScheduledExecutor.schedule(() ->
            {
                CommPathChooser.getBestPath(deviceId).requestZwaveThermostatFanMode(deviceId, nodeId);
            }, 125 * ++mMultiplier, TimeUnit.MILLISECONDS);
        }

        // Fan state is likewise queried only when the node lists that command class.
        if (hasCommandClass("thermostatFanState") && sMarshaller.isFirstIssue(mCommandRequestId, "fanState"))
        {
            App.sScheduledExecutor.schedule(() ->
            {
                CommPathChooser.getBestPath(deviceId).requestZwaveThermostatFanState(deviceId, nodeId);
            }, 125 * ++mMultiplier, TimeUnit.MILLISECONDS);
        }

        // The supported-mode and supported-fan-mode lists are static, so they are queried only
        // while mStaticStateData lacks them.
        if (!mStaticStateData.has("thermostatModeSupportedReport") && sMarshaller.isFirstIssue(mCommandRequestId, "supportedModes"))
        {
            App.sScheduledExecutor.schedule(() ->
            {
                CommPathChooser.getBestPath(deviceId).requestZwaveThermostatModeSupported(deviceId, nodeId);
            }, 125 * ++mMultiplier, TimeUnit.MILLISECONDS);
        }

        if (!mStaticStateData.has("thermostatFanModeSupportedReport") && sMarshaller.isFirstIssue(mCommandRequestId, "supportedFanModes"))
        {
            App.sScheduledExecutor.schedule(() ->
            {
                CommPathChooser.getBestPath(deviceId).requestZwaveThermostatFanModeSupported(deviceId, nodeId);
            }, 125 * ++mMultiplier, TimeUnit.MILLISECONDS);
        }

        // Once the supported-setpoints report is known, each supported type is read. Otherwise the
        // supported list is requested first.
        if (mStaticStateData.has("thermostatSetpointSupportedReport"))
        {
            if (sMarshaller.isFirstIssue(mCommandRequestId, "setpoints"))
            {
                JSONObject report = mStaticStateData.optJSONObject("thermostatSetpointSupportedReport");
                if (report != null)
                {
                    Iterator<String> iterator = report.keys();

                    // isReady() is checked on every pass, so the loop stops queuing as soon as the
                    // holder is no longer ready.
                    while (iterator.hasNext() && isReady())
                    {
                        String key = iterator.next();
                        ThermostatSetpointType type = ThermostatSetpointType.getFromValue(key);

                        // Skips keys that map to no known setpoint type and types the report marks
                        // false or gives as a non-boolean.
                        if (type == null || !report.optBoolean(key, false))
                            continue;

                        // type is declared inside the loop, so each lambda captures its own
                        // setpoint type.
                        App.sScheduledExecutor.schedule(() ->
                        {
                            CommPathChooser.getBestPath(deviceId).requestZwaveThermostatSetpoint(deviceId, nodeId, type);
                        }, 125 * ++mMultiplier, TimeUnit.MILLISECONDS);
                    }
                }
            }
        }
        else
        {
            if (sMarshaller.isFirstIssue(mCommandRequestId, "supportedSetpoints"))
            {
                App.sScheduledExecutor.schedule(() ->
                {
                    CommPathChooser.getBestPath(deviceId).requestZwaveThermostatSetpointSupported(deviceId, nodeId);
                }, 125 * ++mMultiplier, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Records an expected setpoint report so the pending change can be shown before the device
     * confirms it. The result has the form
     * {"commandClass":"thermostatSetpoint","command":"thermostatSetpointReport","data":{type:{"scale":…,"value":…}}}.
     * data picks the setpoint type when it is one; otherwise mSetpointType is used. mTarget is
     * rounded again as a side effect.
     */
    @Override
    <T> void setDesiredState(T data)
    {
        JSONObject root = new JSONObject();
        JSONObject payload = new JSONObject();
        JSONObject value = new JSONObject();

        try
        {
            // Relies on setupUI having set mScale.
            value.put("scale", mScale.getJsonString());

            if (mUseC)
            {
                mTarget = (double) Math.round(mTarget * 2.0) / 2.0;
                value.put("value", mTarget);
            }
            else
            {
                mTarget = (double) Math.round(mTarget);
                // Fahrenheit is stored as an integer, so the JSON holds 70 rather than 70.0.
                value.put("value", (int) mTarget);
            }

            // The chosen type must be non-null. changeSetpoint returns before this point when
            // mSetpointType is null, and the dialog passes an explicit type.
            ThermostatSetpointType type = data instanceof ThermostatSetpointType ? (ThermostatSetpointType) data : mSetpointType;
            payload.put(type.getJsonString(), value);

            root.put("commandClass", "thermostatSetpoint");
            root.put("command", "thermostatSetpointReport");
            root.put("data", payload);

            ZWaveResponse.processCompoundDesiredState(mContext, mDeviceId, mNodeId, 0, root);
        }
        catch (JSONException e)
        {
            // On a JSON error nothing is recorded; the command send done by callers is not
            // affected.
            e.printStackTrace();
        }
    }

    /**
     * setupUI hides both buttons and clears their listeners first, then calls this only on certain
     * branches. Until then the buttons stay hidden and unresponsive. They are shown whenever this
     * runs but enabled only when the holder is ready.
     */
    @Override
    void setListeners()
    {
        mIncrease.setOnClickListener((view) -> changeSetpoint(true));
        mDecrease.setOnClickListener((view) -> changeSetpoint(false));

        mDecrease.setVisibility(View.VISIBLE);
        mIncrease.setVisibility(View.VISIBLE);

        mDecrease.setEnabled(isReady());
        mIncrease.setEnabled(isReady());
    }

    @Override
    void setupUI() throws Exception
    {
        // The scale preference is read on every bind, so a change applies the next time the row is
        // bound.
        mUseC = Persistence.getUseCelsius(mContext);

        if (mUseC)
            mScale = TemperatureScale.CELSIUS;
        else
            mScale = TemperatureScale.FAHRENHEIT;

        // Example: an unnamed node 7 is shown as mThermostat followed by " 7".
        if (TextUtils.isEmpty(mDeviceName))
            mDeviceName = mThermostat + " " + mNodeId;

        mName.setText(mDeviceName);

        mDecrease.setEnabled(isReady());
        mIncrease.setEnabled(isReady());

        mBusy.setVisibility(View.GONE);
        mState.setText(null);
        mActual.setText("--");
        mSetpoint.setText("--");

        // Buttons start hidden with no listeners; setListeners restores them only once there is
        // something they can adjust.
        mDecrease.setVisibility(View.INVISIBLE);
        mIncrease.setVisibility(View.INVISIBLE);

        mIncrease.setOnClickListener(null);
        mDecrease.setOnClickListener(null);

        mTstatMode = null;
        // isRefreshing only ever turns true here. Once any of the three reports comes from the
        // desired-state map, the spinner stays visible for the rest of this bind.
        boolean isRefreshing = false;

        JSONObject modeReport = null;

        // A desired-state report takes precedence over the reported one and marks the row as
        // refreshing.
        if (mDesiredStateData.has("thermostatModeReport"))
        {
            modeReport = mDesiredStateData.optJSONObject("thermostatModeReport");
            isRefreshing = true;
        }
        else if (mStateData.has("thermostatModeReport"))
        {
            modeReport = mStateData.optJSONObject("thermostatModeReport");
        }

        if (isRefreshing)
            mBusy.setVisibility(View.VISIBLE);

        if (modeReport != null)
        {
            String modeValue = modeReport.optString("mode");

            if (!TextUtils.isEmpty(modeValue))
            {
                mTstatMode = ThermostatMode.getFromValue(modeValue);
                String modeName = mContext.getString(mTstatMode.getStringResourceId());

                // When the device is not responding, the not-responding text replaces the mode
                // name.
                mMode.setText(isResponding() ? modeName : mNotResponding);
            }
        }
        else
        {
            mMode.setText(isResponding() ? mRefreshing : mNotResponding);
        }

        JSONObject opStateReport = null;

        if (mDesiredStateData.has("thermostatOperatingStateReport"))
        {
            opStateReport = mDesiredStateData.optJSONObject("thermostatOperatingStateReport");
            isRefreshing = true;
        }
        else if (mStateData.has("thermostatOperatingStateReport"))
        {
            opStateReport = mStateData.optJSONObject("thermostatOperatingStateReport");
        }

        if (isRefreshing)
            mBusy.setVisibility(View.VISIBLE);

        if (opStateReport != null)
        {
            String stateValue = opStateReport.optString("operatingState");
            // This reads the mode label's current text, so the operating state is hidden while the
            // label still shows the refreshing placeholder.
            String modeValue = mMode.getText().toString();

            if (!TextUtils.isEmpty(stateValue) && !mRefreshing.equals(modeValue) && isResponding())
            {
                ThermostatState tstatState = ThermostatState.getFromValue(stateValue);

                if (tstatState == null)
                    mState.setText(null);
                else
                    mState.setText(tstatState.getStringResourceId());
            }
            else
            {
                mState.setText(null);
            }
        }
        else
        {
            // With no operating-state report, the label shows the refreshing or not-responding
            // text.
            mState.setText(isResponding() ? mRefreshing : mNotResponding);
        }

        // mSetpointReportData is cleared first, so if neither map has a setpoint report, no
        // previous value is kept.
        mSetpointReportData = null;
        if (mDesiredStateData.has("thermostatSetpointReport"))
        {
            mSetpointReportData = mDesiredStateData.optJSONObject("thermostatSetpointReport");
            isRefreshing = true;
        }
        else if (mStateData.has("thermostatSetpointReport"))
        {
            mSetpointReportData = mStateData.optJSONObject("thermostatSetpointReport");
        }

        // Final spinner decision: visible if any of the three reports came from desired state,
        // otherwise hidden.
        if (isRefreshing)
            mBusy.setVisibility(View.VISIBLE);
        else
            mBusy.setVisibility(View.GONE);

        if (mSetpointReportData != null)
        {
            // With no mode or mode OFF there is no active setpoint, so "--" is shown and the
            // buttons stay hidden.
            if (mTstatMode == null || mTstatMode == ThermostatMode.OFF)
            {
                mSetpoint.setText("--");
            }
            else
            {
                // AUTO and AWAY show two setpoints, cooling above heating, each taken from its own
                // mode-specific setpoint type.
                if (mTstatMode == ThermostatMode.AUTO || mTstatMode == ThermostatMode.AWAY)
                {
                    double currentHeatingTarget = 0;
                    double currentCoolingTarget = 0;

                    JSONObject heatingData;
                    JSONObject coolingData;

                    if (mTstatMode == ThermostatMode.AUTO)
                    {
                        heatingData = mSetpointReportData.optJSONObject(ThermostatSetpointType.HEATING.getJsonString());
                        coolingData = mSetpointReportData.optJSONObject(ThermostatSetpointType.COOLING.getJsonString());
                    }
                    else
                    {
                        heatingData = mSetpointReportData.optJSONObject(ThermostatSetpointType.AWAY_HEATNG.getJsonString());
                        coolingData = mSetpointReportData.optJSONObject(ThermostatSetpointType.AWAY_COOLING.getJsonString());
                    }

                    // Both setpoints must be present; otherwise the setpoint view is hidden.
                    if (heatingData != null && coolingData != null)
                    {
                        // The -40 default together with the > -40 test treats missing values, and
                        // values at or below -40, as absent.
                        double heatingValue = heatingData.optDouble("value", -40);
                        TemperatureScale heatingScale = TemperatureScale.getFromValue(heatingData.optString("scale"));

                        double coolingValue = coolingData.optDouble("value", -40);
                        TemperatureScale coolingScale = TemperatureScale.getFromValue(coolingData.optString("scale"));

                        if (heatingValue > -40 && coolingValue > -40 && heatingScale != null && coolingScale != null)
                        {
                            // Each value is converted only when its own scale differs from mScale.
                            // Example: 68 °F shown in Celsius is (68 − 32) / 1.8 = 20.0; 21 °C
                            // shown in Fahrenheit is 21 × 1.8 + 32 = 69.8, which rounds to 70.
                            if (mScale == TemperatureScale.CELSIUS)
                            {
                                if (heatingScale == TemperatureScale.FAHRENHEIT)
                                    heatingValue = (heatingValue - 32.0) / 1.8;

                                if (coolingScale == TemperatureScale.FAHRENHEIT)
                                    coolingValue = (coolingValue - 32.0) / 1.8;
                            }
                            else
                            {
                                if (heatingScale == TemperatureScale.CELSIUS)
                                    heatingValue = heatingValue * 1.8 + 32.0;

                                if (coolingScale == TemperatureScale.CELSIUS)
                                    coolingValue = coolingValue * 1.8 + 32.0;
                            }

                            if (mUseC)
                            {
                                currentCoolingTarget = (double) Math.round(coolingValue * 2.0) / 2.0;
                                currentHeatingTarget = (double) Math.round(heatingValue * 2.0) / 2.0;

                                mSetpoint.setText(String.format("%2.1f", currentCoolingTarget));
                                mSetpoint.append("\n");
                                mSetpoint.append(String.format("%2.1f", currentHeatingTarget));
                            }
                            else
                            {
                                currentCoolingTarget = (double) Math.round(coolingValue);
                                currentHeatingTarget = (double) Math.round(heatingValue);

                                mSetpoint.setText(String.valueOf((int) currentCoolingTarget));
                                mSetpoint.append("\n");
                                mSetpoint.append(String.valueOf((int) currentHeatingTarget));
                            }

                            mSetpoint.setVisibility(View.VISIBLE);
                            // In these modes the enabled buttons open showSetpointsDialog.
                            setListeners();
                        }
                        else
                        {
                            mSetpoint.setVisibility(View.INVISIBLE);
                        }
                    }
                    else
                    {
                        mSetpoint.setVisibility(View.INVISIBLE);
                    }
                }
                else
                {
                    // Maps the single-setpoint mode to the setpoint type it uses. That type is
                    // kept in mSetpointType for changeSetpoint and setDesiredState.
                    mSetpointType = ThermostatSetpointType.getSetpointTypeForMode(mTstatMode);

                    if (mSetpointType == null)
                    {
                        mSetpoint.setVisibility(View.INVISIBLE);
                        setListeners();
                    }
                    else
                    {
                        JSONObject setpointData = mSetpointReportData.optJSONObject(mSetpointType.getJsonString());

                        // Only the listed modes show a single setpoint; any other mode hides the
                        // view.
                        switch (mTstatMode)
                        {
                            case AUTO_CHANGEOVER:
                            case COOL:
                            case ENERGY_SAVE_COOL:
                            case HEAT:
                            case ENERGY_SAVE_HEAT:
                            case AUX_HEAT:
                            case FURNACE:
                            case DRY_AIR:
                            case MOIST_AIR:
                            case FULL_POWER:
                                mSetpoint.setVisibility(View.VISIBLE);

                                if (setpointData != null)
                                {
                                    double value = setpointData.optDouble("value", -40);
                                    TemperatureScale scale = TemperatureScale.getFromValue(setpointData.optString("scale"));

                                    // A valid value is converted, rounded and shown, and then
                                    // stored in mTarget so the next arrow tap starts from the
                                    // displayed value. Example: 22 °C shown in Fahrenheit is 71.6,
                                    // which rounds to 72, and mTarget becomes 72.
                                    if (value > -40 && scale != null)
                                    {
                                        double targetValue = 0;

                                        if (mUseC)
                                        {
                                            if (scale == TemperatureScale.FAHRENHEIT)
                                                value = (value - 32.0) / 1.8;

                                            targetValue = (double) Math.round(value * 2.0) / 2.0;
                                            mSetpoint.setText(String.format("%2.1f", targetValue));
                                        }
                                        else
                                        {
                                            if (scale == TemperatureScale.CELSIUS)
                                                value = value * 1.8 + 32.0;

                                            targetValue = (double) Math.round(value);
                                            mSetpoint.setText(String.valueOf((int) targetValue));
                                        }

                                        mTarget = targetValue;
                                        setListeners();
                                    }
                                    else
                                    {
                                        mSetpoint.setText("--");

                                        // If the stored setpoint is unusable, it is fetched again
                                        // once per request id, and only while the holder is ready.
                                        if (isReady() && sMarshaller.isFirstIssue(mCommandRequestId, "setpoint"))
                                        {
                                            final String deviceId = mDeviceId;
                                            final int nodeId = mNodeId;
                                            final ThermostatSetpointType setpointType = mSetpointType;
                                            App.sScheduledExecutor.schedule(() ->
                                            {
                                                CommPathChooser.getBestPath(deviceId).requestZwaveThermostatSetpoint(deviceId, nodeId, setpointType);
                                            }, 125 * ++mMultiplier, TimeUnit.MILLISECONDS);
                                        }
                                    }
                                }
                                else
                                {
                                    // The same fetch is made when the report has no entry for this
                                    // setpoint type.
                                    mSetpoint.setText("--");

                                    if (isReady() && sMarshaller.isFirstIssue(mCommandRequestId, "setpoint"))
                                    {
                                        final String deviceId = mDeviceId;
                                        final int nodeId = mNodeId;
                                        final ThermostatSetpointType setpointType = mSetpointType;
                                        App.sScheduledExecutor.schedule(() ->
                                        {
                                            CommPathChooser.getBestPath(deviceId).requestZwaveThermostatSetpoint(deviceId, nodeId, setpointType);
                                        }, 125 * ++mMultiplier, TimeUnit.MILLISECONDS);
                                    }
                                }

                                break;

                            default:
                                mSetpoint.setVisibility(View.INVISIBLE);
                                break;
                        }
                    }
                }
            }
        }
        else
        {
            // With no setpoint report at all but a known mode, the setpoint for that mode's type
            // is requested.
            if (mTstatMode != null)
            {
                mSetpointType = ThermostatSetpointType.getSetpointTypeForMode(mTstatMode);

                if (mSetpointType != null && isReady() && sMarshaller.isFirstIssue(mCommandRequestId, "setpoint"))
                {
                    final String deviceId = mDeviceId;
                    final int nodeId = mNodeId;
                    final ThermostatSetpointType setpointType = mSetpointType;
                    App.sScheduledExecutor.schedule(() ->
                    {
                        CommPathChooser.getBestPath(deviceId).requestZwaveThermostatSetpoint(deviceId, nodeId, setpointType);
                    }, 125 * ++mMultiplier, TimeUnit.MILLISECONDS);
                }
            }
        }

        // Air temperature comes only from the reported state, never from the desired state, and is
        // shown only while the device responds. Example in Celsius: 71 °F gives (71 − 32) / 1.8 ≈
        // 21.67, Math.round(43.33) is 43, so 21.5 is shown.
        if (isResponding() && mStateData.has("sensorMultilevelReport"))
        {
            JSONObject sensorReport = mStateData.optJSONObject("sensorMultilevelReport");
            JSONObject tempData = sensorReport.optJSONObject("temperature");

            if (tempData != null)
            {
                double tempValue = tempData.optDouble("sensorValue", -40);
                TemperatureScale scale = TemperatureScale.getFromValue(tempData.optString("scale"));

                if (tempValue > -40 && scale != null)
                {
                    double actualTemp = 0;

                    if (mUseC)
                    {
                        if (scale == TemperatureScale.FAHRENHEIT)
                            actualTemp = (tempValue - 32.0) / 1.8;
                        else
                            actualTemp = tempValue;

                        actualTemp = (double) Math.round(actualTemp * 2.0) / 2.0;
                        mActual.setText(String.format("%2.1f", actualTemp));
                    }
                    else
                    {
                        if (scale == TemperatureScale.CELSIUS)
                            actualTemp = tempValue * 1.8 + 32.0;
                        else
                            actualTemp = tempValue;

                        actualTemp = (double) Math.round(actualTemp);
                        mActual.setText(String.valueOf((int) actualTemp));
                    }
                }
                else
                {
                    mActual.setText("--");
                }
            }
        }
        else
        {
            mActual.setText("--");
        }

        // The battery gauge appears only when a battery report exists.
        if (mStateData.has("batteryReport"))
        {
            mBatteryWrapper.setVisibility(View.VISIBLE);

            Drawable drawable;
            int value;

            if (isResponding())
            {
                JSONObject report = mStateData.optJSONObject("batteryReport");
                // A missing level reads as 50. A level of 255 becomes 15, and the result is
                // clamped to 0–100.
                value = report.optInt("batteryLevel", 50);

                if (value == 255)
                    value = 15;

                value = Math.max(0, Math.min(value, 100));

                // Below 20 is red, 20 to 49 is orange, and 50 or more is green. Example: 255
                // becomes 15, which is shown red.
                if (value < 20)
                {
                    drawable = ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_red);
                }
                else if (value < 50)
                {
                    drawable = ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_orange);
                }
                else
                {
                    drawable = ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_green);
                }
            }
            else
            {
                // A non-responding device shows a red gauge at 5 regardless of the report.
                drawable = ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_red);
                value = 5;
            }

            mBatteryLevel.setProgressDrawable(drawable);
            mBatteryLevel.setProgress(value);
        }
        else
        {
            mBatteryWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Lets the user pick heating and cooling setpoints for AUTO or AWAY. Pickers start at the
     * reported values converted to the display scale, or at 20/22 °C or 68/72 °F when there is no
     * report. On OK, each setpoint whose selection changed is recorded as desired state and sent
     * at once, without the debounce.
     */
    private void showSetpointsDialog(ThermostatMode mode)
    {
        double heatingTarget = 0;
        double coolingTarget = 0;

        if (mScale == TemperatureScale.CELSIUS)
        {
            heatingTarget = 20;
            coolingTarget = 22;
        }
        else
        {
            heatingTarget = 68;
            coolingTarget = 72;
        }

        if (mSetpointReportData != null)
        {
            JSONObject heatingData = null;
            JSONObject coolingData = null;

            if (mode == ThermostatMode.AUTO)
            {
                heatingData = mSetpointReportData.optJSONObject(ThermostatSetpointType.HEATING.getJsonString());
                coolingData = mSetpointReportData.optJSONObject(ThermostatSetpointType.COOLING.getJsonString());
            }
            else if (mode == ThermostatMode.AWAY)
            {
                heatingData = mSetpointReportData.optJSONObject(ThermostatSetpointType.AWAY_HEATNG.getJsonString());
                coolingData = mSetpointReportData.optJSONObject(ThermostatSetpointType.AWAY_COOLING.getJsonString());
            }

            if (heatingData != null)
            {
                // Here a missing value defaults to 0, and it is converted only when its scale is
                // known and differs from the display scale.
                double heatValue = heatingData.optDouble("value", 0);
                TemperatureScale scale = TemperatureScale.getFromValue(heatingData.optString("scale"));

                if (mUseC)
                {
                    if (scale == TemperatureScale.FAHRENHEIT)
                        heatingTarget = (heatValue - 32.0) / 1.8;
                    else
                        heatingTarget = heatValue;

                    heatingTarget = (double) Math.round(heatingTarget * 2.0) / 2.0;
                }
                else
                {
                    if (scale == TemperatureScale.CELSIUS)
                        heatingTarget = heatValue * 1.8 + 32.0;
                    else
                        heatingTarget = heatValue;

                    heatingTarget = (double) Math.round(heatingTarget);
                }
            }

            if (coolingData != null)
            {
                double coolValue = coolingData.optDouble("value", 0);
                TemperatureScale scale = TemperatureScale.getFromValue(coolingData.optString("scale"));

                if (mUseC)
                {
                    if (scale == TemperatureScale.FAHRENHEIT)
                        coolingTarget = (coolValue - 32.0) / 1.8;
                    else
                        coolingTarget = coolValue;

                    coolingTarget = (double) Math.round(coolingTarget * 2.0) / 2.0;
                }
                else
                {
                    if (scale == TemperatureScale.CELSIUS)
                        coolingTarget = coolValue * 1.8 + 32.0;
                    else
                        coolingTarget = coolValue;

                    coolingTarget = (double) Math.round(coolingTarget);
                }
            }
        }

        View contentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_setpoints_input, null, false);
        NumberPicker coolingPicker = contentView.findViewById(R.id.cooling);
        NumberPicker heatingPicker = contentView.findViewById(R.id.heating);

        List<String> temperatureValues = new ArrayList<>();
        String hStr, cStr;

        // Both pickers share one descending list, so index 0 is the warmest. Celsius runs from
        // 35.0 down to -4.0 in 0.5 steps (i / 2.0 for i from 70 to -8, 79 entries); Fahrenheit
        // runs from 95 down to 40 (56 entries).
        if (mUseC)
        {
            for (int i = 70; i >= -8; i--)
            {
                double value = (double) i / 2.0;
                temperatureValues.add(String.format("%2.1f", value));
            }

            // The targets are formatted exactly like the list entries so that indexOf can find
            // them.
            hStr = String.format("%2.1f", heatingTarget);
            cStr = String.format("%2.1f", coolingTarget);
        }
        else
        {
            for (int i = 95; i >= 40; i--)
            {
                temperatureValues.add(String.valueOf(i));
            }

            hStr = String.valueOf((int) heatingTarget);
            cStr = String.valueOf((int) coolingTarget);
        }

        String heatTarget = hStr;
        String coolTarget = cStr;

        String[] temperatures = temperatureValues.toArray(new String[0]);

        coolingPicker.setDisplayedValues(temperatures);
        coolingPicker.setMaxValue(temperatures.length - 1);
        coolingPicker.setValue(temperatureValues.indexOf(coolTarget));
        coolingPicker.setWrapSelectorWheel(false);

        heatingPicker.setDisplayedValues(temperatures);
        heatingPicker.setMaxValue(temperatures.length - 1);
        heatingPicker.setValue(temperatureValues.indexOf(heatTarget));
        heatingPicker.setWrapSelectorWheel(false);

        // Keeps cooling at least 2 °C or 4 °F above heating by pushing heating down. Example in
        // Fahrenheit: with heating at 68, choosing cooling 70 gives 70 − 68 = 2 < 4, so heating
        // moves to 66. A value below the list's range falls back to the last index, which is the
        // coldest entry.
        coolingPicker.setOnValueChangedListener((np, oV, nV) ->
        {
            double newCooling = parseTemperature(temperatureValues.get(nV));
            double currentHeating = parseTemperature(temperatureValues.get(heatingPicker.getValue()));

            double delta = mUseC ? 2 : 4;

            if (newCooling - currentHeating < delta)
            {
                double newHeating = newCooling - delta;
                int index = mUseC ? temperatureValues.indexOf(String.format("%2.1f", newHeating)) :
                                    temperatureValues.indexOf(String.valueOf((int) newHeating));
                heatingPicker.setValue(index < 0 ? heatingPicker.getMaxValue() : index);
            }
        });

        // The mirror rule pushes cooling up when heating gets too close. Example in Celsius: with
        // cooling at 24.0, choosing heating 23.0 gives a difference of 1 < 2, so cooling moves to
        // 25.0.
        heatingPicker.setOnValueChangedListener((np, oV, nV) ->
        {
            double newHeating = parseTemperature(temperatureValues.get(nV));
            double currentCooling = parseTemperature(temperatureValues.get(coolingPicker.getValue()));

            double delta = mUseC ? 2 : 4;

            if (currentCooling - newHeating < delta)
            {
                double newCooling = newHeating + delta;
                coolingPicker.setValue(mUseC ? temperatureValues.indexOf(String.format("%2.1f", newCooling)) :
                                               temperatureValues.indexOf(String.valueOf((int) newCooling)));
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.dialog_manage_setpoints_title);
        builder.setView(contentView);
        // The dialog closes only through OK or Cancel; Cancel changes nothing.
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, null);

        if (mUseC)
        {
            builder.setPositiveButton(android.R.string.ok, (dlg, button) ->
            {
                // Starts from mSetpointType, but changeSetpoint opens the dialog only in AUTO or
                // AWAY, so each branch below replaces it with the mode-specific heating or cooling
                // type.
                ThermostatSetpointType setpoint = mSetpointType;

                // Only a setpoint whose selection differs from the initial text is sent. If both
                // changed, two commands go out, and mTarget ends as the cooling value.
                if (!temperatures[heatingPicker.getValue()].equals(heatTarget))
                {
                    mTarget = parseTemperature(temperatures[heatingPicker.getValue()]);

                    if (mode == ThermostatMode.AUTO)
                        setpoint = ThermostatSetpointType.HEATING;
                    else if (mode == ThermostatMode.AWAY)
                        setpoint = ThermostatSetpointType.AWAY_HEATNG;

                    // The label keeps setupUI's layout, with cooling on the first line and heating
                    // on the second.
                    mSetpoint.setText(String.format("%2.1f", parseTemperature(cStr)));
                    mSetpoint.append("\n");
                    mSetpoint.append(String.format("%2.1f", mTarget));

                    mBusy.setVisibility(View.VISIBLE);

                    setDesiredState(setpoint);

                    if (App.sDemoMode)
                        Demo.updateThermostatSetpoint(mContext, mNodeId, setpoint, mTarget, mScale);
                    else
                        CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpointChange(mDeviceId, mNodeId, setpoint, mTarget, mScale);
                }

                if (!temperatures[coolingPicker.getValue()].equals(coolTarget))
                {
                    mTarget = parseTemperature(temperatures[coolingPicker.getValue()]);

                    if (mode == ThermostatMode.AUTO)
                        setpoint = ThermostatSetpointType.COOLING;
                    else if (mode == ThermostatMode.AWAY)
                        setpoint = ThermostatSetpointType.AWAY_COOLING;

                    mSetpoint.setText(String.format("%2.1f", mTarget));
                    mSetpoint.append("\n");
                    mSetpoint.append(String.format("%2.1f", parseTemperature(hStr)));

                    mBusy.setVisibility(View.VISIBLE);

                    setDesiredState(setpoint);

                    if (App.sDemoMode)
                        Demo.updateThermostatSetpoint(mContext, mNodeId, setpoint, mTarget, mScale);
                    else
                        CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpointChange(mDeviceId, mNodeId, setpoint, mTarget, mScale);
                }
            });
        }
        else
        {
            builder.setPositiveButton(android.R.string.ok, (dlg, button) ->
            {
                ThermostatSetpointType setpoint = mSetpointType;

                if (!temperatures[heatingPicker.getValue()].equals(heatTarget))
                {
                    // Fahrenheit entries are plain integers, so Integer.parseInt reads them.
                    mTarget = Integer.parseInt(temperatures[heatingPicker.getValue()]);

                    if (mode == ThermostatMode.AUTO)
                        setpoint = ThermostatSetpointType.HEATING;
                    else if (mode == ThermostatMode.AWAY)
                        setpoint = ThermostatSetpointType.AWAY_HEATNG;

                    mSetpoint.setText(String.valueOf(Integer.parseInt(cStr)));
                    mSetpoint.append("\n");
                    mSetpoint.append(String.valueOf((int) mTarget));

                    mBusy.setVisibility(View.VISIBLE);

                    setDesiredState(setpoint);

                    if (App.sDemoMode)
                        Demo.updateThermostatSetpoint(mContext, mNodeId, setpoint, mTarget, mScale);
                    else
                        CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpointChange(mDeviceId, mNodeId, setpoint, mTarget, mScale);
                }

                if (!temperatures[coolingPicker.getValue()].equals(coolTarget))
                {
                    mTarget = Integer.parseInt(temperatures[coolingPicker.getValue()]);

                    if (mode == ThermostatMode.AUTO)
                        setpoint = ThermostatSetpointType.COOLING;
                    else if (mode == ThermostatMode.AWAY)
                        setpoint = ThermostatSetpointType.AWAY_COOLING;

                    mSetpoint.setText(String.valueOf((int) mTarget));
                    mSetpoint.append("\n");
                    mSetpoint.append(String.valueOf(Integer.parseInt(hStr)));

                    mBusy.setVisibility(View.VISIBLE);

                    setDesiredState(setpoint);

                    if (App.sDemoMode)
                        Demo.updateThermostatSetpoint(mContext, mNodeId, setpoint, mTarget, mScale);
                    else
                        CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpointChange(mDeviceId, mNodeId, setpoint, mTarget, mScale);
                }
            });
        }

        builder.show();
    }

    /**
     * Parses with the default-locale NumberFormat so it reads text written by String.format in
     * that locale. Example: "21.5" gives 21.5, and in a comma-decimal locale "21,5" gives the same
     * value. A ParseException is rethrown as the unchecked NumberFormatException, so the lambdas
     * need not declare it.
     */
    private static double parseTemperature(String text)
    {
        try
        {
            return NumberFormat.getInstance().parse(text).doubleValue();
        }
        catch (ParseException e)
        {
            throw new NumberFormatException(text);
        }
    }
}
