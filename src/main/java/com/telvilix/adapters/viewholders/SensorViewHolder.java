/*
 * Renders a row for a sensor device and polls that device for fresh data. setupUI reads the JSON
 * in mStateData to draw a colored battery bar and a newline-joined list of readings, converting
 * temperatures to the unit saved in Persistence. sendCommands walks mStaticStateData to decide
 * which requests to queue: supported sensor types first, then supported scales per type, then
 * readings per type and scale, followed by binary sensor and binary switch requests. Each request
 * is scheduled on App.sScheduledExecutor with a delay that grows by 125 ms per request through the
 * shared mMultiplier counter, and each kind of request is gated by sMarshaller.isFirstIssue for
 * the current mCommandRequestId.
 */
package com.telvilix.adapters.viewholders;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.enums.helix.SensorScale;
import com.telvilix.enums.helix.SensorType;
import com.telvilix.enums.helix.TemperatureScale;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.util.Persistence;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SensorViewHolder extends BaseDeviceViewHolder {

    /**
     * mOk is the status text shown while the device responds; mSensor is the prefix for the
     * fallback name when the device has none.
     */
    private final String mOk;
    private final String mSensor;
    private final ProgressBar mBatteryLevel;
    private final TextView mSensorData;
    private final TextView mStatus;
    private final TextView mName;
    private final ConstraintLayout mBatteryWrapper;

    /**
     * No click listener is passed to the base class, only the long-click one; both strings are
     * resolved once here rather than on every bind.
     */
    public SensorViewHolder(View itemView, OnItemLongClickListener listener) {
        super(itemView, null, listener);

        mBatteryLevel = itemView.findViewById(R.id.battery_level);
        mBatteryWrapper = itemView.findViewById(R.id.battery_wrapper);
        mSensorData = itemView.findViewById(R.id.sensor_data);
        mStatus = itemView.findViewById(R.id.status);
        mName = itemView.findViewById(R.id.name);
        mOk = mContext.getString(R.string.online);
        mSensor = mContext.getString(R.string.sensor);
    }

    @Override
    void setupUI() throws Exception {
        // The unit preference is read on every bind, so a changed setting shows on the next
        // refresh.
        boolean isCelsius = Persistence.getUseCelsius(mContext);

        // The fallback is written back into mDeviceName, e.g. "<sensor> 7" for node 7, so later
        // binds keep it.
        if (TextUtils.isEmpty(mDeviceName)) {
            mDeviceName = mSensor + " " + mNodeId;
        }

        mName.setText(mDeviceName);

        // The bar is shown only when the device has the battery command class and a batteryReport
        // exists; otherwise the wrapper is hidden below.
        if (hasCommandClass("battery") && mStateData.has("batteryReport")) {
            mBatteryWrapper.setVisibility(View.VISIBLE);

            int percentage = 0;
            Drawable d;
            // A non-responding device always shows a red bar at 5%, whatever its last report said.
            if (!isResponding()) {
                d = ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_red);
                percentage = 5;
            } else {
                JSONObject batteryReport = mStateData.optJSONObject("batteryReport");
                // A missing level defaults to 50, which lands in the green band.
                percentage = batteryReport.optInt("batteryLevel", 50);
                // 255 is mapped to 15 so it falls in the red band instead of being clamped to 100.
                if (percentage == 255 /* Battery low */) {
                    percentage = 15;
                }
                // Bound percentage between 0 and 100
                percentage = Math.max(0, Math.min(percentage, 100));

                // Bands after clamping: 0 to 19 red, 20 to 49 orange, 50 to 100 green; for example
                // 35 gives orange.
                if (percentage < 20) {
                    d = ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_red);
                } else if (percentage < 50) {
                    d = ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_orange);
                } else {
                    d = ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_green);
                }
            }
            mBatteryLevel.setProgressDrawable(d);
            mBatteryLevel.setProgress(percentage);
        } else {
            mBatteryWrapper.setVisibility(View.GONE);
        }

        // Collects one line per displayable reading; stays empty, and clears the text view, when
        // there are none.
        StringBuilder sensorReportBuilder = new StringBuilder();
        String sensorData = "";
        if (mStateData.has("sensorMultilevelReport")) {
            JSONObject sensorMultilevelReport = mStateData.optJSONObject("sensorMultilevelReport");
            if (sensorMultilevelReport != null) {
                Iterator<String> keys = sensorMultilevelReport.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each key of sensorMultilevelReport names a sensor type, and its value is an
                    // object with sensorValue and scale.
                    SensorType sensorType = SensorType.getFromValue(key);

                    JSONObject sensorReading = sensorMultilevelReport.optJSONObject(key);
                    if (sensorReading == null) {
                        continue;
                    }
                    double sensorValue = sensorReading.optDouble("sensorValue");
                    String scaleString = sensorReading.optString("scale");

                    SensorScale scale = SensorScale.getFromValue(scaleString);
                    // A resource id of 0 means the scale has no localized label, so the raw scale
                    // string from the JSON is kept.
                    int resId = scale.getStringResourceId();
                    if (resId != 0) {
                        scaleString = mContext.getString(resId);
                    }

                    // Reset for each reading so that a temperature in a scale neither branch
                    // handles yields no line rather than repeating the previous reading's text.
                    sensorData = null;
                    switch (sensorType) {
                        case TEMPERATURE:
                            if (isCelsius) {
                                if (scale == SensorScale.FAHRENHEIT) {
                                    // The variable holds the Celsius value despite its name: 71.6
                                    // °F gives (71.6 - 32) / 1.8 = 22.0.
                                    double fahrenheit = ((sensorValue - 32) / 1.8);
                                    // Rounds to the nearest half degree: 22.3 becomes round(44.6)
                                    // / 2 = 45 / 2 = 22.5.
                                    fahrenheit = ((double)Math.round(fahrenheit * 2) /2);
                                    String fStr = String.format("%2.1f", fahrenheit);
                                    sensorData = mContext.getString(TemperatureScale.CELSIUS.getStringResourceId(), fStr);
                                } else if (scale == SensorScale.CELSIUS) {
                                    // Celsius input gets the same half-degree rounding, e.g. 21.2
                                    // becomes round(42.4) / 2 = 21.0.
                                    String cStr = String.format("%2.1f", (double)Math.round(sensorValue * 2) / 2);
                                    sensorData = mContext.getString(TemperatureScale.CELSIUS.getStringResourceId(), cStr);
                                }
                            } else if (scale == SensorScale.CELSIUS) {
                                // Rounds to a half degree before converting, then the cast
                                // truncates: 21.3 becomes 21.5, then 1.8 * 21.5 + 32 = 70.7, shown
                                // as 70.
                                double celsius = ((double)Math.round(sensorValue * 2) /2);
                                double fahrenheit = 1.8 * celsius + 32;
                                String fStr = String.valueOf((int)fahrenheit);
                                sensorData = mContext.getString(TemperatureScale.FAHRENHEIT.getStringResourceId(), fStr);
                            } else if (scale == SensorScale.FAHRENHEIT) {
                                // Fahrenheit input is shown as-is but truncated, so 72.9 is shown
                                // as 72.
                                sensorData = mContext.getString(TemperatureScale.FAHRENHEIT.getStringResourceId(), String.valueOf((int)sensorValue));
                            }
                            break;
                        default:
                            // Non-temperature readings are truncated to an int and followed by the
                            // scale text, e.g. 45.8 gives "45 " plus the scale label.
                            sensorData = (int)sensorValue + " " + scaleString;
                            break;
                    }

                    // The newline is added only between lines, so the text has no leading or
                    // trailing break.
                    if (!TextUtils.isEmpty(sensorData)) {
                        if (sensorReportBuilder.length() > 0) {
                            sensorReportBuilder.append("\n");
                        }
                        // The trimmed value is placed into the sensor type's own format string.
                        String readingString = mContext.getString(sensorType.getStringResourceId(), sensorData.trim());
                        sensorReportBuilder.append(readingString);
                    }
                }
            }

            // Once a multilevel report exists the status is online or not responding; before that
            // a responding device shows the refreshing text.
            mStatus.setText(isResponding() ? mOk : mNotResponding);
        } else {
            mStatus.setText(isResponding() ? mRefreshing : mNotResponding);
        }

        mSensorData.setText(sensorReportBuilder.toString());
    }

    @Override
    void setListeners() {
    }

    @Override
    <T> void setDesiredState(T desiredState) {
    }

    @Override
    void sendCommands() throws Exception {
        // The base class requests are queued first.
        super.sendCommands();
        // Copies the ids into locals so each scheduled lambda uses the values current at
        // scheduling time.
        final String deviceId = mDeviceId;
        final int nodeId = mNodeId;

        if (hasCommandClass("sensorMultilevel")) {
            // The outer branch runs once the supported sensor types are known; the else at the end
            // asks for them.
            if (mStaticStateData.has("sensorMultilevelSupportedSensorReport")) {
                JSONObject supportedSensorReport = mStaticStateData.optJSONObject("sensorMultilevelSupportedSensorReport");
                if (supportedSensorReport != null) {
                    // When the supported scales are also known, a reading is requested for each
                    // type with an explicit scale.
                    if (mStaticStateData.has("sensorMultilevelSupportedScaleReport")) {
                        // One gate covers the whole loop, so either every supported type is
                        // requested in this pass or none is.
                        if (sMarshaller.isFirstIssue(mCommandRequestId, "sensorMultiReadings")) {
                            for (Iterator<String> it = supportedSensorReport.keys(); it.hasNext();) {
                                String sensorTypeString = it.next();
                                try {
                                    // Only types flagged true in the supported report are
                                    // requested.
                                    if (supportedSensorReport.optBoolean(sensorTypeString, false)) {
                                        final SensorType sensorType = SensorType.getFromValue(sensorTypeString);

                                        JSONObject supportedScales = mStaticStateData.optJSONObject("sensorMultilevelSupportedScaleReport");

                                        if (supportedScales == null) {
                                            continue;
                                        }

                                        // The scale report holds one object per sensor type, keyed
                                        // by that type's JSON string.
                                        supportedScales = supportedScales.optJSONObject(sensorType.getJsonString());

                                        if (supportedScales == null) {
                                            continue;
                                        }

                                        SensorScale s = null;
                                        // Picks the first scale flagged true in key order; if none
                                        // is true, finalScale stays null and the reading is still
                                        // scheduled.
                                        for (Iterator<String> it2 = supportedScales.keys(); it2.hasNext();) {
                                            String scaleString = it2.next();
                                            if (supportedScales.optBoolean(scaleString, false)) {
                                                s = SensorScale.getFromValue(scaleString);
                                                break;
                                            }
                                        }
                                        final SensorScale finalScale = s;

                                        // Pre-increment makes the delays step by 125 ms: with
                                        // mMultiplier at 2, this request runs at 375 ms and the
                                        // next at 500 ms.
                                        App.sScheduledExecutor.schedule(() -> {
                                            CommPathChooser.getBestPath(deviceId).requestZwaveSensorMultilevelReading(deviceId, nodeId, sensorType, finalScale);
                                        }, ++mMultiplier * 125L, TimeUnit.MILLISECONDS);
                                    }
                                } catch (Exception e) {
                                    // A failure for one sensor type is printed and the loop moves
                                    // on to the next key.
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (sMarshaller.isFirstIssue(mCommandRequestId, "supportedMultiScales")) {
                        // Scales are not yet known, so the supported scales are requested for each
                        // type flagged true.
                        for (Iterator<String> it = supportedSensorReport.keys(); it.hasNext();) {
                            String sensorTypeString = it.next();
                            try {
                                if (supportedSensorReport.optBoolean(sensorTypeString, false)) {
                                    final SensorType sensorType = SensorType.getFromValue(sensorTypeString);
                                    App.sScheduledExecutor.schedule(() -> {
                                        CommPathChooser.getBestPath(deviceId).requestZwaveSensorMultilevelSupportedScales(deviceId, nodeId, sensorType);
                                    }, ++mMultiplier * 125L, TimeUnit.MILLISECONDS);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (sMarshaller.isFirstIssue(mCommandRequestId, "sensorMultiReadings")) {
                        // Reached only when the supportedMultiScales gate returns false; it then
                        // requests readings per type without naming a scale.
                        for (Iterator<String> it = supportedSensorReport.keys(); it.hasNext();) {
                            String sensorTypeString = it.next();
                            try {
                                if (supportedSensorReport.optBoolean(sensorTypeString, false)) {
                                    final SensorType sensorType = SensorType.getFromValue(sensorTypeString);
                                    App.sScheduledExecutor.schedule(() -> {
                                        CommPathChooser.getBestPath(deviceId).requestZwaveSensorMultilevelReading(deviceId, nodeId, sensorType);
                                    }, ++mMultiplier * 125L, TimeUnit.MILLISECONDS);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                // Supported types are still unknown, so in the same pass it asks for them and also
                // for a plain reading.
                if (sMarshaller.isFirstIssue(mCommandRequestId, "supportedMultiSensors")) {
                    App.sScheduledExecutor.schedule(() -> {
                        CommPathChooser.getBestPath(deviceId).requestZwaveSensorMultilevelSupportedSensors(deviceId, nodeId);
                    }, ++mMultiplier * 125L, TimeUnit.MILLISECONDS);
                }
                if (sMarshaller.isFirstIssue(mCommandRequestId, "sensorMultiReading")) {
                    App.sScheduledExecutor.schedule(() -> {
                        CommPathChooser.getBestPath(deviceId).requestZwaveSensorMultilevelReading(deviceId, nodeId);
                    }, ++mMultiplier * 125L, TimeUnit.MILLISECONDS);
                }
            }

            // This check and the switchBinary one sit inside the sensorMultilevel block, so they
            // run only for devices that also have sensorMultilevel.
            if (hasCommandClass("sensorBinary")) {
                if (mStaticStateData.has("sensorBinarySupportedSensorReport")) {
                    JSONObject supportedSensorReport = mStaticStateData.optJSONObject("sensorBinarySupportedSensorReport");
                    // Follows the same pattern as the multilevel path: once the supported binary
                    // types are known, a reading is requested per type flagged true.
                    if (supportedSensorReport != null && sMarshaller.isFirstIssue(mCommandRequestId, "sensorBinaryReadings")) {
                        for (Iterator<String> it = supportedSensorReport.keys(); it.hasNext();) {
                            String sensorTypeString = it.next();
                            try {
                                if (supportedSensorReport.optBoolean(sensorTypeString, false)) {
                                    final SensorType sensorType = SensorType.getFromValue(sensorTypeString);
                                    App.sScheduledExecutor.schedule(() -> {
                                        CommPathChooser.getBestPath(deviceId).requestZwaveSensorBinaryReading(deviceId, nodeId, sensorType);
                                    }, ++mMultiplier * 125L, TimeUnit.MILLISECONDS);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Without a supported-sensor report, it requests the supported binary sensors
                    // together with a plain binary reading.
                    if (sMarshaller.isFirstIssue(mCommandRequestId, "supportedBinarySensors")) {
                        App.sScheduledExecutor.schedule(() -> {
                            CommPathChooser.getBestPath(deviceId).requestZwaveSensorBinarySupportedSensors(deviceId, nodeId);
                        }, ++mMultiplier * 125L, TimeUnit.MILLISECONDS);
                    }
                    if (sMarshaller.isFirstIssue(mCommandRequestId, "sensorBinaryReading")) {
                        App.sScheduledExecutor.schedule(() -> {
                            CommPathChooser.getBestPath(deviceId).requestZwaveSensorBinaryReading(deviceId, nodeId);
                        }, ++mMultiplier * 125L, TimeUnit.MILLISECONDS);
                    }
                }
            }

            if (hasCommandClass("switchBinary")) {
                // The binary switch state is requested under its own "switch" gate, with the next
                // delay step.
                if (sMarshaller.isFirstIssue(mCommandRequestId, "switch")) {
                    App.sScheduledExecutor.schedule(() -> {
                        CommPathChooser.getBestPath(deviceId).requestZwaveSwitchBinaryState(deviceId, nodeId);
                    }, ++mMultiplier * 125L, TimeUnit.MILLISECONDS);
                }
            }
        }
    }
}
