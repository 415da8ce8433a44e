package com.telvilix.fragments.panels.helix.devices;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.BaseDeviceViewHolder;
import com.telvilix.enums.helix.SensorScale;
import com.telvilix.enums.helix.SensorType;
import com.telvilix.enums.helix.TemperatureScale;
import com.telvilix.enums.helix.ThermostatFanMode;
import com.telvilix.enums.helix.ThermostatFanState;
import com.telvilix.enums.helix.ThermostatMode;
import com.telvilix.enums.helix.ThermostatSetpointType;
import com.telvilix.enums.helix.ThermostatState;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.handlers.ZWaveResponse;
import com.telvilix.util.Demo;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.StyledSnackbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as a preference listener in onViewCreated and unregisters in onDestroy, so
 * mUseC and mScale follow the Celsius setting while the fragment exists.
 */
public class ThermostatDetailFragment extends BaseDeviceDetailFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private TextView mActual;
    private TextView mSetpoint;
    private TextView mMode;
    private TextView mState;
    private TextView mFanMode;
    private TextView mFanState;
    private ProgressBar mBusy;
    private Snackbar mNotRespondingSnackbar;

    private ImageView mIncrease;
    private ImageView mDecrease;

    /**
     * The thermostatSetpointReport object last picked by setupUI, desired before reported; setupUI
     * replaces it only when one of the two sources has a report, so otherwise the previous object
     * stays. showSetpointsDialog reads its heating and cooling entries.
     */
    private JSONObject mSetpointReportData;
    private String mThermostat;
    /**
     * Single setpoint in the display scale; set by setupUI from the report, stepped by
     * changeSetpoint, overwritten by the setpoints dialog. The debounced runnable reads it when it
     * fires, so the value sent is whatever it holds 3 s after the last tap.
     */
    private double mTarget;
    /**
     * True when the Celsius preference is on; chooses the 0.5 versus 1 step, half-degree versus
     * whole-degree rounding and the picker lists.
     */
    private boolean mUseC;
    /**
     * Choice in whichever mode dialog is open; both dialogs reset it to -1, and -1 makes their
     * positive button do nothing.
     */
    private int mSelectedIndex;

    /**
     * Handle for the pending debounced setpoint send; cancelled and replaced on each new tap and
     * cancelled by reset.
     */
    private Future<?> mFuture;

    /**
     * Setpoint type for the current single-setpoint mode, from
     * ThermostatSetpointType.getSetpointTypeForMode; null until setupUI finds a mode that has one,
     * and while null the arrow buttons do nothing.
     */
    private ThermostatSetpointType mSetpointType;
    /**
     * setupUI sets it to null at the start of each pass and then fills it from a non-empty mode
     * report.
     */
    private ThermostatMode mTstatMode = ThermostatMode.OFF;
    /**
     * Kept in step with mUseC; sent as the scale of every setpoint command and stored as the scale
     * of desired setpoint reports.
     */
    private TemperatureScale mScale;

    private ConstraintLayout mBatteryWrapper;
    private ProgressBar mBatteryLevel;
    private TextView mBatteryLevelText;

    @SuppressLint("DefaultLocale")
    private void changeSetpoint(boolean up) {
        // These modes carry a heating and a cooling setpoint, which one step can't move, so the
        // dialog edits both.
        if ((mTstatMode == ThermostatMode.AUTO) || (mTstatMode == ThermostatMode.AWAY)) {
            showSetpointsDialog(mTstatMode);
        } else if (mSetpointType != null) {
            double step = mUseC ? 0.5 : 1.;
            if (up) {
                mTarget += step;
            } else {
                mTarget -= step;
            }
            if (mUseC) {
                mTarget = Math.round(mTarget * 2.) / 2.;
                mSetpoint.setText(String.format("%2.1f", mTarget));
            } else {
                mTarget = Math.round(mTarget);
                mSetpoint.setText(String.valueOf((int) mTarget));
            }
            // The spinner stays until a later setupUI pass finds no pending entry in
            // mDesiredStateData.
            mBusy.setVisibility(View.VISIBLE);
            // A null payload keys the entry by mSetpointType. This records the new value as desired
            // state at once, so the screen shows it as pending while the debounced command is still
            // waiting.
            setDesiredState(null);
            // Sending waits for the debounce, so rapid taps produce one command carrying the final
            // value.
            scheduleSetpointCommand();
        }
    }

    @Override
    void configureButtons(boolean enabled) {
        mDecrease.setEnabled(enabled);
        mIncrease.setEnabled(enabled);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.thermostat_action_menu, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_thermostat_detail, container, false);
    }

    @Override
    public void onDestroy() {
        Persistence.unregisterListener(getActivity(), this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Both menu items return true even when the device check fails, so the tap never reaches
        // the base class; the dialog opens only when isConnectedAndOnline returns true.
        if (id == R.id.system_mode) {
            if(isConnectedAndOnline(mDeviceId, isOnline())) {
                showThermostatModeChange();
            }
            return true;
        }
        if (id == R.id.fan_mode) {
            if(isConnectedAndOnline(mDeviceId, isOnline())) {
                showThermostatFanModeChange();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Each item stays disabled until mStaticStateData holds its supported list; sendCommands
        // asks for these lists when they are missing, and the dialogs build their choices from
        // them.
        menu.findItem(R.id.system_mode).setEnabled(mStaticStateData != null && mStaticStateData.has("thermostatModeSupportedReport"));
        menu.findItem(R.id.fan_mode).setEnabled(mStaticStateData != null && mStaticStateData.has("thermostatFanModeSupportedReport"));
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other preference keys are ignored. On a scale change, mScale is recomputed before
        // setupUI redraws, since setupUI converts every shown temperature into mScale.
        if (key.equals("use_celsius")) {
            mUseC = Persistence.getUseCelsius(getActivity());
            mScale = mUseC ? TemperatureScale.CELSIUS : TemperatureScale.FAHRENHEIT;
            try {
                // Exceptions from the redraw are printed rather than thrown back into the
                // preference callback.
                setupUI();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Views and the scale are all assigned before super.onViewCreated, so any base-class step
        // there that reaches setupUI or setListeners finds them set.
        mThermostat = getString(R.string.thermostat);

        mBatteryLevel = view.findViewById(R.id.battery_level);
        mBatteryLevelText = view.findViewById(R.id.batt_level);
        mBatteryWrapper = view.findViewById(R.id.battery_wrapper);

        mIncrease = view.findViewById(R.id.buttonUp);
        mDecrease = view.findViewById(R.id.buttonDown);

        mActual = view.findViewById(R.id.actual);
        mSetpoint = view.findViewById(R.id.setpoint);
        mMode = view.findViewById(R.id.mode);
        mState = view.findViewById(R.id.state);
        mFanMode = view.findViewById(R.id.fanMode);
        mFanState = view.findViewById(R.id.fanState);
        mBusy = view.findViewById(R.id.busy_spinner);

        mUseC = Persistence.getUseCelsius(getActivity());
        if (mUseC) {
            mScale = TemperatureScale.CELSIUS;
        } else {
            mScale = TemperatureScale.FAHRENHEIT;
        }
        Persistence.registerListener(getActivity(), this);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    void reset() {
        // Besides the base reset, this shows the refreshing message and drops any debounced
        // setpoint send that has not yet fired.
        super.reset();
        StyledSnackbar.make(mActual, mRefreshing, Snackbar.LENGTH_LONG).show();
        if (mFuture != null) {
            mFuture.cancel(true);
            mFuture = null;
            // purge removes the cancelled task from the executor's queue instead of leaving it
            // there until its delay ends.
            App.sScheduledExecutor.purge();
        }
    }

    // Debounces setpoint changes so only the last one is sent after a short delay
    private void scheduleSetpointCommand() {
        if (mFuture != null) {
            mFuture.cancel(true);
            mFuture = null;
            App.sScheduledExecutor.purge();
        }
        // Example: taps at 0 s, 1 s and 2 s each cancel the earlier task, so one command goes out
        // at about 5 s carrying mTarget as it stands then.
        mFuture = App.sScheduledExecutor.schedule(mPendingRunnable, 3000, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on the scheduled executor's thread and reads mTarget, mSetpointType and mScale when it
     * fires rather than when it was scheduled.
     */
    private final Runnable mPendingRunnable = new Runnable() {
        @Override
        public void run() {
            if (App.sDemoMode) {
                Demo.updateThermostatSetpoint(getActivity(),  mNodeId, mSetpointType, mTarget, mScale);
            } else {
                CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpointChange(mDeviceId, mNodeId, mSetpointType, mTarget, mScale);
            }
        }
    };

    @Override
    void sendCommands() throws Exception {
        super.sendCommands();
        if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "mode")) {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatMode(mDeviceId, mNodeId), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
        }
        if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "airTemp")) {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatCurrentAirTemp(mDeviceId, mNodeId), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
        }
        // Operating state, fan state and battery are only read when the node lists the matching
        // command class.
        if (hasCommandClass("thermostatOperatingState") && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "operatingState")) {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatOperatingState(mDeviceId, mNodeId), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
        }
        if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "fanMode")) {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatFanMode(mDeviceId, mNodeId), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
        }
        if (hasCommandClass("thermostatFanState") && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "fanState")) {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatFanState(mDeviceId, mNodeId), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
        }
        if (hasCommandClass("battery") && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "battery")){
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveBatteryLevelState(mDeviceId, mNodeId), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
        }
        // The supported lists are asked for only while mStaticStateData lacks them; once stored,
        // the menu items enable and these requests stop.
        if (!mStaticStateData.has("thermostatModeSupportedReport") && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "supportedModes")) {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatModeSupported(mDeviceId, mNodeId), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
        }
        if (!mStaticStateData.has("thermostatFanModeSupportedReport") && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "supportedFanModes")) {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatFanModeSupported(mDeviceId, mNodeId), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
        }
        // With the supported setpoint report present, each setpoint type flagged true is read;
        // otherwise only the supported list is requested, and readings follow on a later pass.
        if (mStaticStateData.has("thermostatSetpointSupportedReport")) {
            if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "setpoints")) {
                JSONObject setpointReport = mStaticStateData.optJSONObject("thermostatSetpointSupportedReport");
                if (setpointReport != null) {
                    Iterator<String> i = setpointReport.keys();
                    // isReady() is checked on every key, so the loop stops scheduling once the
                    // fragment is no longer ready.
                    while (i.hasNext() && isReady()) {
                        String setpoint = i.next();
                        final ThermostatSetpointType t = ThermostatSetpointType.getFromValue(setpoint);
                        // Keys that map to no ThermostatSetpointType, or whose flag is false or
                        // not a boolean, are skipped.
                        if ((t != null) && setpointReport.optBoolean(setpoint, false)) {
                            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpoint(mDeviceId, mNodeId, t), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
                        }
                    }
                }
            }
        } else if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "supportedSetpoints")) {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpointSupported(mDeviceId, mNodeId), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
        }
        // Multilevel sensors go through three stages across passes: fetch the supported sensor
        // types, then each type's supported scales, then readings.
        if (hasCommandClass("sensorMultilevel")) {
            if (mStaticStateData.has("sensorMultilevelSupportedSensorReport")) {
                JSONObject sensorMultilevelReport = mStaticStateData.optJSONObject("sensorMultilevelSupportedSensorReport");
                if (sensorMultilevelReport != null) {
                    if (mStaticStateData.has("sensorMultilevelSupportedScaleReport")) {
                        if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "sensorReadings")) {
                            Iterator<String> i = sensorMultilevelReport.keys();
                            while (i.hasNext()) {
                                String key = i.next();
                                try {
                                    if (sensorMultilevelReport.optBoolean(key, false)) {
                                        final SensorType type = SensorType.getFromValue(key);
                                        JSONObject scaleReport = mStaticStateData.optJSONObject("sensorMultilevelSupportedScaleReport");
                                        if (scaleReport == null) {
                                            continue;
                                        }
                                        // A sensor type absent from the scale report is skipped
                                        // for this pass.
                                        JSONObject scaleJson = scaleReport.optJSONObject(type.getJsonString());
                                        if (scaleJson == null) {
                                            continue;
                                        }
                                        SensorScale tempScale = null;
                                        // The first scale flagged true is used. If none is,
                                        // tempScale stays null and the reading is requested with a
                                        // null scale.
                                        Iterator<String> scales = scaleJson.keys();
                                        while (scales.hasNext()) {
                                            String scale = scales.next();
                                            if (scaleJson.optBoolean(scale, false)) {
                                                tempScale = SensorScale.getFromValue(scale);
                                                break;
                                            }
                                        }
                                        // A temperature scale is swapped for the user's choice.
                                        // Example: the first flagged scale maps to CELSIUS while
                                        // mUseC is false, so FAHRENHEIT is requested instead.
                                        if ((tempScale == SensorScale.CELSIUS) || (tempScale == SensorScale.FAHRENHEIT)) {
                                            tempScale = mUseC ? SensorScale.CELSIUS : SensorScale.FAHRENHEIT;
                                        }
                                        final SensorScale scale = tempScale;
                                        App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveSensorMultilevelReading(mDeviceId, mNodeId, type, scale), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
                                    }
                                } catch (Exception e) {
                                    // An exception for one sensor key is printed and the loop goes
                                    // on to the next key.
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "supportedScales")) {
                            Iterator<String> i = sensorMultilevelReport.keys();
                            while (i.hasNext()) {
                                String key = i.next();
                                try {
                                    if (sensorMultilevelReport.optBoolean(key, false)) {
                                        final SensorType type = SensorType.getFromValue(key);
                                        App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveSensorMultilevelSupportedScales(mDeviceId, mNodeId, type), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                    } else if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "sensorReadings")) {
                        Iterator<String> i = sensorMultilevelReport.keys();
                        while (i.hasNext()) {
                            String key = i.next();
                            try {
                                if (sensorMultilevelReport.optBoolean(key, false)) {
                                    final SensorType type = SensorType.getFromValue(key);
                                    App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveSensorMultilevelReading(mDeviceId, mNodeId, type), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "supportedSensors")) {
                App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveSensorMultilevelSupportedSensors(mDeviceId, mNodeId), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    <T> void setDesiredState(T payload) {
        JSONObject compoundMessage = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject report = new JSONObject();
        try {
            // The value is rounded the same way as on screen before it is stored. Fahrenheit is
            // stored as an integer. The entry is keyed by the payload's setpoint type when one is
            // given, else by mSetpointType, which must then already be set.
            report.put("scale", mScale.getJsonString());
            if (mUseC) {
                mTarget = Math.round(mTarget * 2.) / 2.;
                report.put("value", mTarget);
            } else {
                mTarget = Math.round(mTarget);
                report.put("value", (int)mTarget);
            }

            // The dialog passes HEATING, COOLING or their away types here; the arrow-button path
            // passes null and gets mSetpointType.
            ThermostatSetpointType type = (payload instanceof ThermostatSetpointType) ? (ThermostatSetpointType) payload : mSetpointType;
            data.put(type.getJsonString(), report);
            compoundMessage.put("commandClass", "thermostatSetpoint");
            compoundMessage.put("command", "thermostatSetpointReport");
            compoundMessage.put("data", data);
            ZWaveResponse.processCompoundDesiredState(getActivity(), mDeviceId, mNodeId, 0, compoundMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as setDesiredState, with data.fanMode set to the raw key from the supported fan
     * mode report, so setupUI shows the chosen mode as pending.
     */
    private void setFanModeDesiredState(String mode) {
        JSONObject compoundMessage = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            compoundMessage.put("commandClass", "thermostatFanMode");
            compoundMessage.put("command", "thermostatFanModeReport");
            data.put("fanMode", mode);
            compoundMessage.put("data", data);
            ZWaveResponse.processCompoundDesiredState(getActivity(), mDeviceId, mNodeId, 0, compoundMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    void setListeners() {
        mIncrease.setOnClickListener(view -> changeSetpoint(true));
        mDecrease.setOnClickListener(view -> changeSetpoint(false));

        mDecrease.setVisibility(View.VISIBLE);
        mIncrease.setVisibility(View.VISIBLE);
        mDecrease.setEnabled(isReady());
        mIncrease.setEnabled(isReady());
    }

    /**
     * Records the chosen system mode as a pending thermostatModeReport, using the raw key from the
     * supported mode report.
     */
    private void setModeDesiredState(String mode) {
        JSONObject compoundMessage = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            compoundMessage.put("commandClass", "thermostatMode");
            compoundMessage.put("command", "thermostatModeReport");
            data.put("mode", mode);
            compoundMessage.put("data", data);
            ZWaveResponse.processCompoundDesiredState(getActivity(), mDeviceId, mNodeId, 0, compoundMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    void setupUI() throws Exception {
        if (TextUtils.isEmpty(mDeviceName)) {
            // Without a stored name the title is mThermostat followed by a space and mNodeId.
            mDeviceName = mThermostat + " " + mNodeId;
        }
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(mDeviceName);

        // Mode, state and temperature fields are cleared and the buttons hidden and detached;
        // later branches show only what the current data supports. The fan mode text is not
        // cleared here.
        mMode.setText(null);
        mState.setText(null);
        mActual.setText("--");
        mSetpoint.setText("--");

        mDecrease.setVisibility(View.GONE);
        mIncrease.setVisibility(View.GONE);
        mDecrease.setEnabled(isReady());
        mIncrease.setEnabled(isReady());
        mIncrease.setOnClickListener(null);
        mDecrease.setOnClickListener(null);

        JSONObject report = null;
        boolean isPending = false;

        // A new not-responding message is made only when none is shown or queued, so repeated
        // redraws don't stack them.
        if ((mNotRespondingSnackbar == null) || !mNotRespondingSnackbar.isShownOrQueued()) {
            if (!isResponding()) {
                mNotRespondingSnackbar = StyledSnackbar.make(mActual, mNotResponding, Snackbar.LENGTH_LONG);
                mNotRespondingSnackbar.show();
            }
        }

        mTstatMode = null;
        // A desired report means a command is still in flight, so it is shown instead of the
        // reported one and the pass is marked pending.
        if (mDesiredStateData.has("thermostatModeReport")) {
            report = mDesiredStateData.optJSONObject("thermostatModeReport");
            isPending = true;
        } else if (mStateData.has("thermostatModeReport")) {
            report = mStateData.optJSONObject("thermostatModeReport");
        }

        // isPending only ever becomes true during a pass; the spinner is hidden only after the
        // setpoint section finds nothing pending anywhere.
        if(isPending) {
            mBusy.setVisibility(View.VISIBLE);
        }

        if (report != null) {
            String mode = report.optString("mode");
            if (!TextUtils.isEmpty(mode)) {
                mTstatMode = ThermostatMode.getFromValue(mode);
                String manualMode = getActivity().getString(mTstatMode.getStringResourceId());
                mMode.setText(isResponding() ? manualMode : mNotResponding);
            }
            // Cleared so the operating-state section can't reuse the mode report when neither
            // source has an operating state.
            report = null;
        } else {
            mMode.setText(isResponding() ? mRefreshing : mNotResponding);
        }

        ThermostatState state = null;
        if (mDesiredStateData.has("thermostatOperatingStateReport")) {
            report = mDesiredStateData.optJSONObject("thermostatOperatingStateReport");
            isPending = true;
        } else if (mStateData.has("thermostatOperatingStateReport")) {
            report = mStateData.optJSONObject("thermostatOperatingStateReport");
        }

        if(isPending) {
            mBusy.setVisibility(View.VISIBLE);
        }

        if (report != null) {
            String string = report.optString("operatingState");
            String currentSystemMode = mMode.getText().toString();
            // The operating state is blanked while the mode still shows the refreshing text or the
            // device is not responding, so it never appears without a known mode.
            if (TextUtils.isEmpty(string) || mRefreshing.equals(currentSystemMode) || !isResponding()) {
                mState.setText(null);
            } else {
                state = ThermostatState.getFromValue(string);
                if (state == null) {
                    mState.setText(null);
                } else {
                    mState.setText(state.getStringResourceId());
                }
            }
        } else {
            mState.setText(isResponding() ? mRefreshing : mNotResponding);
        }

        // Cleared so a missing fan mode report falls through to the refreshing or not-responding
        // text.
        report = null;
        if (mDesiredStateData.has("thermostatFanModeReport")) {
            isPending = true;
            report = mDesiredStateData.optJSONObject("thermostatFanModeReport");
        } else if (mStateData.has("thermostatFanModeReport")) {
            report = mStateData.optJSONObject("thermostatFanModeReport");
        }

        if(isPending) {
            mBusy.setVisibility(View.VISIBLE);
        }

        if (report != null) {
            String string = report.optString("fanMode");
            // An empty fanMode leaves the fan mode text as the previous pass set it.
            if (!TextUtils.isEmpty(string)) {
                ThermostatFanMode fanMode = ThermostatFanMode.getFromValue(string);
                if (fanMode == null)
                    mFanMode.setText(null);
                else
                    mFanMode.setText(fanMode.getStringResourceId());
            }
        } else {
            mFanMode.setText(isResponding() ? mRefreshing : mNotResponding);
        }

        // Only replaced when a report exists, so the previous pass's setpoint data is kept when
        // neither source has one.
        if (mDesiredStateData.has("thermostatSetpointReport")) {
            isPending = true;
            mSetpointReportData = mDesiredStateData.optJSONObject("thermostatSetpointReport");
        } else if (mStateData.has("thermostatSetpointReport")) {
            mSetpointReportData = mStateData.optJSONObject("thermostatSetpointReport");
        }

        if(isPending) {
            mBusy.setVisibility(View.VISIBLE);
        } else {
            mBusy.setVisibility(View.GONE);
        }

        // OFF or unknown mode shows "--"; AUTO and AWAY show two stacked values; other modes show
        // the single setpoint for the mode's type.
        if (mSetpointReportData != null) {
            if ((mTstatMode != null) && (mTstatMode != ThermostatMode.OFF)) {
                if ((mTstatMode == ThermostatMode.AUTO) || (mTstatMode == ThermostatMode.AWAY)) {
                    JSONObject heatingData;
                    JSONObject coolingData;
                    if (mTstatMode == ThermostatMode.AUTO) {
                        heatingData = mSetpointReportData.optJSONObject(ThermostatSetpointType.HEATING.getJsonString());
                        coolingData = mSetpointReportData.optJSONObject(ThermostatSetpointType.COOLING.getJsonString());
                    } else {
                        heatingData = mSetpointReportData.optJSONObject(ThermostatSetpointType.AWAY_HEATNG.getJsonString());
                        coolingData = mSetpointReportData.optJSONObject(ThermostatSetpointType.AWAY_COOLING.getJsonString());
                    }
                    if ((heatingData != null) && (coolingData != null)) {
                        // -40 stands in for a missing value, and only values above it are used, so
                        // a stored -40 counts as missing.
                        double lowTemp = heatingData.optDouble("value", -40.);
                        TemperatureScale lowScale = TemperatureScale.getFromValue(heatingData.optString("scale"));
                        double highTemp = coolingData.optDouble("value", -40.);
                        TemperatureScale highScale = TemperatureScale.getFromValue(coolingData.optString("scale"));
                        if ((lowTemp > -40.) && (highTemp > -40.) && (lowScale != null) && (highScale != null)) {
                            // Each value is converted into the display scale on its own. Example:
                            // 68 F to Celsius is (68 - 32) / 1.8 = 20.0; 20 C to Fahrenheit is 20
                            // * 1.8 + 32 = 68.
                            if (mScale == TemperatureScale.CELSIUS) {
                                if (lowScale == TemperatureScale.FAHRENHEIT) {
                                    lowTemp = (lowTemp - 32.) / 1.8;
                                }
                                if (highScale == TemperatureScale.FAHRENHEIT) {
                                    highTemp = (highTemp - 32.) / 1.8;
                                }
                            } else {
                                if (lowScale == TemperatureScale.CELSIUS) {
                                    lowTemp = (lowTemp * 1.8) + 32.;
                                }
                                if (highScale == TemperatureScale.CELSIUS) {
                                    highTemp = (highTemp * 1.8) + 32.;
                                }
                            }
                            // Cooling goes on the first line and heating on the second. Celsius
                            // values are rounded to the nearest half (22.3 becomes round(44.6) =
                            // 45, then 22.5); Fahrenheit values to a whole degree.
                            if(mUseC){
                                double low = Math.round(lowTemp * 2.) / 2.;
                                double high = Math.round(highTemp * 2.) / 2.;
                                mSetpoint.setText(String.format("%2.1f", high));
                                mSetpoint.append("\n");
                                mSetpoint.append(String.format("%2.1f", low));
                            } else {
                                double low = Math.round(lowTemp);
                                double high = Math.round(highTemp);
                                mSetpoint.setText(String.valueOf((int)high));
                                mSetpoint.append("\n");
                                mSetpoint.append(String.valueOf((int)low));
                            }

                            mSetpoint.setVisibility(View.VISIBLE);
                            // Buttons are shown here so that a tap opens the two-setpoint dialog
                            // through changeSetpoint.
                            setListeners();
                        } else {
                            // Hidden when either value is missing or either scale is unknown.
                            mSetpoint.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        mSetpoint.setVisibility(View.INVISIBLE);
                    }
                } else {
                    mSetpointType = ThermostatSetpointType.getSetpointTypeForMode(mTstatMode);
                    if (mSetpointType == null) {
                        mSetpoint.setVisibility(View.INVISIBLE);
                        // With no setpoint type for this mode the value stays hidden, yet the
                        // buttons are attached; changeSetpoint ignores taps while mSetpointType is
                        // null.
                        setListeners();
                    } else {
                        JSONObject data = mSetpointReportData.optJSONObject(mSetpointType.getJsonString());
                        // Only the listed modes show a setpoint; any other mode hides it, wherever
                        // default appears in the switch.
                        switch (mTstatMode) {
                            default:
                                mSetpoint.setVisibility(View.INVISIBLE);
                                break;
                            case AUTO_CHANGEOVER:
                            case COOL:
                            case DRY_AIR:
                            case ENERGY_SAVE_COOL:
                            case ENERGY_SAVE_HEAT:
                            case FULL_POWER:
                            case FURNACE:
                            case HEAT:
                            case AUX_HEAT:
                            case MOIST_AIR:
                                mSetpoint.setVisibility(View.VISIBLE);
                                if (data != null) {
                                    double temper = data.optDouble("value", -40.);
                                    TemperatureScale scale = TemperatureScale.getFromValue(data.optString("scale"));
                                    if ((temper > -40.) && (scale != null)) {
                                        if (mUseC) {
                                            temper = (scale == TemperatureScale.FAHRENHEIT) ? (temper - 32.) / 1.8 : temper;
                                            temper = Math.round(temper * 2.) / 2.;
                                            mSetpoint.setText(String.format("%2.1f", temper));
                                        } else {
                                            temper = (scale == TemperatureScale.CELSIUS) ? (temper * 1.8) + 32. : temper;
                                            temper = Math.round(temper);
                                            mSetpoint.setText(String.valueOf((int) temper));
                                        }
                                        // The converted, rounded value becomes the base for the
                                        // next step. Since changeSetpoint records desired state at
                                        // once, a redraw during the debounce reads the pending
                                        // value back rather than the older reported one.
                                        mTarget = temper;
                                        setListeners();
                                    } else {
                                        mSetpoint.setText("--");
                                        // A missing or unusable value triggers one request for
                                        // this setpoint type under the setpoint key.
                                        if (isReady() && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "setpoint")) {
                                            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpoint(mDeviceId, mNodeId, mSetpointType), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
                                        }
                                    }
                                } else {
                                    mSetpoint.setText("--");
                                    if (isReady() && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "setpoint")) {
                                        App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpoint(mDeviceId, mNodeId, mSetpointType), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
                                    }
                                }
                                break;
                        }
                    }
                }
            } else {
                mSetpoint.setText("--");
            }
        } else {
            // With no setpoint data at all, the mode's setpoint is requested once the mode is
            // known.
            if(mTstatMode != null) {
                mSetpointType = ThermostatSetpointType.getSetpointTypeForMode(mTstatMode);
                if ((mSetpointType != null) && isReady() && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "setpoint")) {
                    App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpoint(mDeviceId, mNodeId, mSetpointType), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
                }
            }
        }

        // The fan state text is taken from the operating state parsed above, which may still be
        // null, not from a fan state report.
        ThermostatFanState fanState = ThermostatFanState.getFanStateForState(state);
        mFanState.setText(fanState.getStringResourceId());

        // The air temperature comes from the temperature entry of the multilevel sensor report,
        // only while responding; it gets the same -40 check and rounding as the setpoints, and
        // "--" otherwise.
        if (isResponding() && mStateData.has("sensorMultilevelReport")) {
            report = mStateData.optJSONObject("sensorMultilevelReport");
            JSONObject sensor = report.optJSONObject("temperature");
            if (sensor != null) {
                double temper = sensor.optDouble("sensorValue", -40.);
                TemperatureScale scale = TemperatureScale.getFromValue(sensor.optString("scale"));
                if ((temper > -40.) && (scale != null)) {
                    if (mUseC) {
                        temper = (scale == TemperatureScale.FAHRENHEIT) ? (temper - 32.) / 1.8 : temper;
                        temper = Math.round(temper * 2.) / 2.;
                        mActual.setText(String.format("%2.1f", temper));
                    } else {
                        temper = (scale == TemperatureScale.CELSIUS) ? (temper * 1.8) + 32. : temper;
                        temper = Math.round(temper);
                        mActual.setText(String.valueOf((int) temper));
                    }
                } else {
                    mActual.setText("--");
                }
            }
        } else {
            mActual.setText("--");
        }

        // A missing batteryLevel defaults to 0x32 (50), a reported 0xFF is shown as 15, and the
        // result is clamped to 0–100. Below 20 is red, 20–49 orange, 50 and up green; 35, for
        // example, is orange. While not responding, a red bar at 5 is shown with the percentage
        // hidden.
        if(mStateData.has("batteryReport")) {
            report = mStateData.optJSONObject("batteryReport");
            mBatteryWrapper.setVisibility(View.VISIBLE);
            Drawable drawable;
            int batteryLevel;
            if(isResponding()) {
                batteryLevel = report.optInt("batteryLevel", 0x32);
                if (batteryLevel == 0xFF) {
                    batteryLevel = 0x0F;
                }
                batteryLevel = Math.max(0, Math.min(batteryLevel, 100));
                if (batteryLevel < 20) {
                    drawable = ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_red);

                } else if (batteryLevel < 50) {
                    drawable = ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_orange);
                } else {
                    drawable = ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_green);
                }
                mBatteryLevelText.setVisibility(View.VISIBLE);
            } else {
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_red);
                batteryLevel = 5;
                mBatteryLevelText.setVisibility(View.INVISIBLE);
            }
            mBatteryLevel.setProgressDrawable(drawable);
            mBatteryLevel.setProgress(batteryLevel);
            mBatteryLevelText.setText(batteryLevel + "%");
        } else {
            mBatteryWrapper.setVisibility(View.GONE);
        }
    }

    private void showSetpointsDialog(ThermostatMode mode) {
        // Both pickers start at 22 C or 72 F when no setpoint data exists. A present entry with no
        // value reads as 0, and an unknown scale is used as is.
        double low = mScale == TemperatureScale.CELSIUS ? 22. : 72.;
        double high = mScale == TemperatureScale.CELSIUS ? 22. : 72.;
        JSONObject heatingData = null;
        JSONObject coolingData = null;
        if (mSetpointReportData != null) {
            if (mode == ThermostatMode.AUTO) {
                heatingData = mSetpointReportData.optJSONObject(ThermostatSetpointType.HEATING.getJsonString());
                coolingData = mSetpointReportData.optJSONObject(ThermostatSetpointType.COOLING.getJsonString());
            } else if (mode == ThermostatMode.AWAY) {
                heatingData = mSetpointReportData.optJSONObject(ThermostatSetpointType.AWAY_HEATNG.getJsonString());
                coolingData = mSetpointReportData.optJSONObject(ThermostatSetpointType.AWAY_COOLING.getJsonString());
            }
            if (heatingData != null) {
                low = heatingData.optDouble("value", 0.);
                TemperatureScale scale = TemperatureScale.getFromValue(heatingData.optString("scale"));
                if (mUseC) {
                    low = (scale == TemperatureScale.FAHRENHEIT) ? (low - 32.) / 1.8 : low;
                    low = Math.round(low * 2.) / 2.;
                } else {
                    low = (scale == TemperatureScale.CELSIUS) ? (low * 1.8) + 32. : low;
                    low = Math.round(low);
                }
            }
            if (coolingData != null) {
                high = coolingData.optDouble("value", 0.);
                TemperatureScale scale = TemperatureScale.getFromValue(coolingData.optString("scale"));
                if (mUseC) {
                    high = (scale == TemperatureScale.FAHRENHEIT) ? (high - 32.) / 1.8 : high;
                    high = Math.round(high * 2.) / 2.;
                } else {
                    high = (scale == TemperatureScale.CELSIUS) ? (high * 1.8) + 32. : high;
                    high = Math.round(high);
                }
            }
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View setpointLayout = inflater.inflate(R.layout.dialog_setpoints_input, null, false);
        NumberPicker npCool = setpointLayout.findViewById(R.id.cooling);
        NumberPicker npHeat = setpointLayout.findViewById(R.id.heating);
        List<String> list = new ArrayList<>();
        String heatDefault;
        String coolDefault;
        if (mUseC) {
            // The Celsius list runs from 35.0 down to 4.0 in half-degree steps (i / 2 for i = 70 …
            // 8, 63 entries); the Fahrenheit list runs from 95 down to 40 (56 entries). Index 0 is
            // the warmest value.
            for (int i = 70; i >= 8; i--) {
                // Locale.US keeps a period as the decimal mark, so defaults built the same way
                // match entries by indexOf and Double.valueOf can parse them back.
                list.add(String.format(Locale.US, "%2.1f", i / 2.));
            }
            heatDefault = String.format(Locale.US, "%2.1f", low);
            coolDefault = String.format(Locale.US, "%2.1f", high);
        } else {
            for (int i = 95; i >= 40; i--) {
                list.add(String.valueOf(i));
            }
            heatDefault = String.valueOf((int)low);
            coolDefault = String.valueOf((int)high);
        }
        String[] heatArr = new String[list.size()];
        heatArr = list.toArray(heatArr);
        // Both pickers show the same strings, so coolArr indexed by either picker's value gives
        // that picker's temperature.
        String[] coolArr = heatArr.clone();
        npCool.setDisplayedValues(coolArr);
        npCool.setMaxValue(coolArr.length - 1);
        npCool.setValue(list.indexOf(coolDefault));
        npCool.setWrapSelectorWheel(false);
        npHeat.setDisplayedValues(heatArr);
        npHeat.setMaxValue(heatArr.length - 1);
        npHeat.setValue(list.indexOf(heatDefault));
        npHeat.setWrapSelectorWheel(false);

        // Keep a minimum gap between the cooling and heating setpoints
        npCool.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Example in Celsius: cooling moved to 21.0 while heating is 20.0; 21 - 20 = 1 is
            // under the 2-degree gap, so heating moves to 19.0. When the lowered value is below
            // the list, heating goes to the last index, the coldest entry. Fahrenheit uses a
            // 4-degree gap.
            double left = Double.valueOf(list.get(newVal));
            double right = Double.valueOf(list.get(npHeat.getValue()));
            double delta = mUseC ? 2. : 4.;
            if (left - right < delta) {
                left -= delta;
                int index = mUseC ? list.indexOf(String.format(Locale.US, "%2.1f", left)) : list.indexOf(String.valueOf((int)left));
                npHeat.setValue(index < 0 ? npHeat.getMaxValue() : index);
            }
        });

        npHeat.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Mirror of the cooling listener: when heating comes within the gap of cooling,
            // cooling is raised to heating plus the gap.
            double left = Double.valueOf(list.get(newVal));
            double right = Double.valueOf(list.get(npCool.getValue()));
            double delta = mUseC ? 2. : 4.;
            if (right - left < delta) {
                left += delta;
                npCool.setValue(mUseC ? list.indexOf(String.format(Locale.US, "%2.1f", left)) : list.indexOf(String.valueOf((int)left)));
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_manage_setpoints_title);
        builder.setView(setpointLayout);
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, null);
        if (mUseC) {
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // The dialog is opened only for AUTO or AWAY, so each branch below replaces
                // mSetpointType with the matching heating or cooling type.
                ThermostatSetpointType type = mSetpointType;
                // Only a picker moved away from its starting value is sent. Each change is stored
                // as desired state and sent at once without the debounce, and the display pairs it
                // with the other side's starting value.
                if (!coolArr[npHeat.getValue()].equals(heatDefault)) {
                    mTarget = Double.parseDouble(coolArr[npHeat.getValue()]);
                    if (mode == ThermostatMode.AUTO) {
                        type = ThermostatSetpointType.HEATING;
                    } else if (mode == ThermostatMode.AWAY) {
                        type = ThermostatSetpointType.AWAY_HEATNG;
                    }
                    mSetpoint.setText(String.format("%2.1f", Double.valueOf(coolDefault)));
                    mSetpoint.append("\n");
                    mSetpoint.append(String.format("%2.1f", mTarget));
                    mBusy.setVisibility(View.VISIBLE);
                    // setDesiredState rounds mTarget and stores it under the given type before the
                    // command reads mTarget.
                    setDesiredState(type);

                    if (App.sDemoMode) {
                        Demo.updateThermostatSetpoint(getActivity(),  mNodeId, type, mTarget, mScale);
                    } else {
                        CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpointChange(mDeviceId, mNodeId, type, mTarget, mScale);
                    }
                }
                if (!coolArr[npCool.getValue()].equals(coolDefault)) {
                    mTarget = Double.parseDouble(coolArr[npCool.getValue()]);
                    if (mode == ThermostatMode.AUTO) {
                        type = ThermostatSetpointType.COOLING;
                    } else if (mode == ThermostatMode.AWAY) {
                        type = ThermostatSetpointType.AWAY_COOLING;
                    }
                    mSetpoint.setText(String.format("%2.1f", Double.valueOf(mTarget)));
                    mSetpoint.append("\n");
                    mSetpoint.append(String.format("%2.1f", Double.valueOf(heatDefault)));
                    mBusy.setVisibility(View.VISIBLE);
                    setDesiredState(type);

                    if (App.sDemoMode) {
                        Demo.updateThermostatSetpoint(getActivity(),  mNodeId, type, mTarget, mScale);
                    } else {
                        CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpointChange(mDeviceId, mNodeId, type, mTarget, mScale);
                    }
                }
            });
        } else {
            // Same flow as the Celsius handler, with whole-degree values parsed as integers.
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                ThermostatSetpointType type = mSetpointType;
                if (!coolArr[npHeat.getValue()].equals(heatDefault)) {
                    mTarget = Integer.parseInt(coolArr[npHeat.getValue()]);
                    if (mode == ThermostatMode.AUTO) {
                        type = ThermostatSetpointType.HEATING;
                    } else if (mode == ThermostatMode.AWAY) {
                        type = ThermostatSetpointType.AWAY_HEATNG;
                    }
                    mSetpoint.setText(String.valueOf(Integer.parseInt(coolDefault)));
                    mSetpoint.append("\n");
                    mSetpoint.append(String.valueOf((int) mTarget));
                    mBusy.setVisibility(View.VISIBLE);
                    setDesiredState(type);

                    if (App.sDemoMode) {
                        Demo.updateThermostatSetpoint(getActivity(),  mNodeId, type, mTarget, mScale);
                    } else {
                        CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpointChange(mDeviceId, mNodeId, type, mTarget, mScale);
                    }
                }
                if (!coolArr[npCool.getValue()].equals(coolDefault)) {
                    mTarget = Integer.parseInt(coolArr[npCool.getValue()]);
                    if (mode == ThermostatMode.AUTO) {
                        type = ThermostatSetpointType.COOLING;
                    } else if (mode == ThermostatMode.AWAY) {
                        type = ThermostatSetpointType.AWAY_COOLING;
                    }
                    mSetpoint.setText(String.valueOf((int) mTarget));
                    mSetpoint.append("\n");
                    mSetpoint.append(String.valueOf(Integer.parseInt(heatDefault)));
                    mBusy.setVisibility(View.VISIBLE);
                    setDesiredState(type);

                    if (App.sDemoMode) {
                        Demo.updateThermostatSetpoint(getActivity(),  mNodeId, type, mTarget, mScale);
                    } else {
                        CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpointChange(mDeviceId, mNodeId, type, mTarget, mScale);
                    }
                }
            });
        }
        builder.show();
    }

    /**
     * The dialog needs the reported fan mode: getJSONObject throws when thermostatFanModeReport is
     * missing, which leaves temp null and returns without showing anything. Choices are the
     * supported-report keys flagged true; when the current mode is not among them, nothing is
     * preselected and OK does nothing until a choice is made.
     */
    private void showThermostatFanModeChange() {
        String current;
        String[] temp = null;
        List<String> list = new ArrayList<>();
        mSelectedIndex = -1;

        try {
            JSONObject fanModeReport = mStateData.getJSONObject("thermostatFanModeReport");
            current = fanModeReport.optString("fanMode");
            JSONObject fanModeData = mStaticStateData.optJSONObject("thermostatFanModeSupportedReport");
            if (fanModeData != null) {
                Iterator<String> i = fanModeData.keys();
                while (i.hasNext()) {
                    String mode = i.next();
                    if (fanModeData.optBoolean(mode, false)) {
                        list.add(mode);
                    }
                }
            }

            if(list.size() > 0) {
                if (!TextUtils.isEmpty(current)) {
                    mSelectedIndex = list.indexOf(current);
                }
                temp = new String[list.size()];
                list.toArray(temp);
            }
        } catch(JSONException e){
            e.printStackTrace();
        }

        final String[] items = temp;

        if ((items == null) || items.length == 0) {
            return;
        }

        // items is a separate array from list, so it gets display labels while list keeps the raw
        // keys that are sent.
        for (int i = 0; i < items.length; i++) {
            items[i] = getString(ThermostatFanMode.getFromValue(items[i]).getStringResourceId());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.set_thermostat_fan_mode);
        builder.setNegativeButton(android.R.string.cancel, null);
        // The chosen mode is stored as pending desired state before the command goes out, so the
        // next redraw shows it with the spinner.
        builder.setPositiveButton(R.string.set_fan_mode, (dialogInterface, which) -> {
            if (mSelectedIndex < 0) {
                return;
            }
            final String mode = list.get(mSelectedIndex);
            mBusy.setVisibility(View.VISIBLE);
            setFanModeDesiredState(mode);
            if (App.sDemoMode) {
                Demo.updateThermostatFanMode(getActivity(),  mNodeId, mode);
            } else {
                ThermostatFanMode t = ThermostatFanMode.getFromValue(mode);
                CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatFanModeChange(mDeviceId, mNodeId, t);
            }
        });
        builder.setSingleChoiceItems(items, mSelectedIndex, (dialogInterface, i) -> mSelectedIndex = i);
        builder.show();
    }

    /**
     * Same flow as the fan mode dialog, over thermostatModeReport and the supported mode report;
     * the reported mode, not a pending one, sets the preselected choice.
     */
    private void showThermostatModeChange() {
        String current;
        String[] temp = null;
        List<String> list = new ArrayList<>();
        mSelectedIndex = -1;

        try {
            JSONObject modeReport = mStateData.getJSONObject("thermostatModeReport");
            current = modeReport.optString("mode");

            JSONObject modeData = mStaticStateData.optJSONObject("thermostatModeSupportedReport");
            if(modeData != null) {
                Iterator<String> i = modeData.keys();
                while (i.hasNext()) {
                    String mode = i.next();
                    if ((modeData.optBoolean(mode, false))) {
                        list.add(mode);
                    }
                }
            }

            if(list.size() > 0) {
                if (!TextUtils.isEmpty(current)) {
                    mSelectedIndex = list.indexOf(current);
                }
                temp = new String[list.size()];
                list.toArray(temp);
            }
        } catch(JSONException e){
            e.printStackTrace();
        }

        final String[] items = temp;
        if ((items == null) || items.length == 0) {
            return;
        }

        for (int i = 0; i < items.length; i++) {
            items[i] = getString(ThermostatMode.getFromValue(items[i]).getStringResourceId());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.set_thermostat_mode);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.set_mode, (dialogInterface, i) -> {
            if (mSelectedIndex < 0) {
                return;
            }
            final String mode = list.get(mSelectedIndex);
            mBusy.setVisibility(View.VISIBLE);
            // A new mode changes which setpoints setupUI shows, and the pending mode report lets
            // the next redraw use it at once.
            setModeDesiredState(mode);
            if (App.sDemoMode) {
                Demo.updateThermostatMode(getActivity(), mNodeId, mode);
            } else {
                ThermostatMode t = ThermostatMode.getFromValue(mode);
                CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatModeChange(mDeviceId, mNodeId, t);
            }
        });
        builder.setSingleChoiceItems(items, mSelectedIndex, (dialogInterface, i) -> mSelectedIndex = i);
        builder.show();
    }
}
