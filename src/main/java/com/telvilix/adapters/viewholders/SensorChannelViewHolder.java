/*
 * Shows one sensor channel: its name, whether it responds, and one line per sensor reading from
 * the multilevel report in mStateData. setupUI builds those lines. Temperatures are converted to
 * the unit chosen in Persistence and rounded, and other readings are truncated and shown with
 * their scale. Listener setup and desired-state handling do nothing here.
 */
package com.telvilix.adapters.viewholders;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.enums.helix.SensorScale;
import com.telvilix.enums.helix.SensorType;
import com.telvilix.enums.helix.TemperatureScale;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.util.Persistence;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * ViewHolder class for Sensor channels
 */
public class SensorChannelViewHolder extends BaseChannelViewHolder {

    private final TextView mStatus;
    private final TextView mName;
    private final TextView mSensorData;
    private final String mOk;

    public SensorChannelViewHolder(View itemView, final OnItemLongClickListener itemLongClickListener) {
        super(itemView, null, itemLongClickListener);
        mSensorData = itemView.findViewById(R.id.sensor_data);
        mStatus = itemView.findViewById(R.id.status);
        mName = itemView.findViewById(R.id.name);
        mOk = mContext.getString(R.string.online);
    }

    @Override
    public void reset(){
        super.reset();
        // After a reset the status shows the refreshing text until setupUI replaces it.
        mStatus.setText(mRefreshing);
    }

    @Override
    void setupUI() throws Exception {
        TemperatureScale temperatureScale = Persistence.getUseCelsius(mContext) ? TemperatureScale.CELSIUS : TemperatureScale.FAHRENHEIT;
        // A device without a name is shown as the channel followed by its id, and that text is
        // stored in mDeviceName for later calls.
        if (TextUtils.isEmpty(mDeviceName)){
            mDeviceName = mChannel + " " + mChannelId;
        }
        mName.setText(mDeviceName);
        mStatus.setText(isResponding() ? mOk : mNotResponding);
        StringBuilder sensorStringBuilder = new StringBuilder();
        // Without a multilevel report, the status shows refreshing while the device responds, and
        // mSensorData is cleared.
        if (mStateData.has("sensorMultilevelReport")) {
            JSONObject sensorMultilevelReports = mStateData.optJSONObject("sensorMultilevelReport");
            if (sensorMultilevelReports != null){
                Iterator<String> sensorTypes = sensorMultilevelReports.keys();
                while (sensorTypes.hasNext()){
                    String currentSensorType = sensorTypes.next();
                    SensorType thisSensorType = SensorType.getFromValue(currentSensorType);
                    // A sensor type whose value is not a JSON object is skipped and produces no
                    // line.
                    JSONObject sensorReport = sensorMultilevelReports.optJSONObject(currentSensorType);
                    if(sensorReport == null){
                        continue;
                    }
                    // optDouble returns NaN when sensorValue is missing, and both Math.round and
                    // the int cast turn NaN into 0, so the line then shows 0.
                    double sensorReading = sensorReport.optDouble("sensorValue");
                    String sensorScaleStr = sensorReport.optString("scale");
                    SensorScale sensorScale = SensorScale.getFromValue(sensorScaleStr);
                    int scaleResourceId = sensorScale.getStringResourceId();
                    // When the scale has no string resource (id 0), the raw scale text from the
                    // report is shown.
                    String scale = scaleResourceId != 0 ? mContext.getString(scaleResourceId) : sensorScaleStr;
                    String toDisplay;
                    switch (thisSensorType){
                        case TEMPERATURE:
                            // Convert temperature to the user's preferred unit
                            if (temperatureScale == TemperatureScale.CELSIUS){
                                if (sensorScale == SensorScale.FAHRENHEIT){
                                    sensorReading = (sensorReading - 32) / 1.8;
                                }
                            } else {
                                if (sensorScale == SensorScale.CELSIUS){
                                    sensorReading = (sensorReading * 1.8) + 32;
                                }
                            }
                            sensorReading = Math.round(sensorReading);
                            toDisplay = mContext.getString(temperatureScale.getStringResourceId(), (int) sensorReading);
                            break;
                        default:
                            // The cast truncates toward zero, so 45.7 shows as 45 followed by the
                            // scale text.
                            toDisplay = (int) sensorReading + " " + scale;
                            break;
                    }
                    if (!TextUtils.isEmpty(toDisplay)){
                        if (sensorStringBuilder.length() > 0){
                            sensorStringBuilder.append("\n");
                        }
                        // trim drops the trailing space left when the scale text is empty. Lines
                        // after the first are preceded by a newline.
                        sensorStringBuilder.append(mContext.getString(thisSensorType.getStringResourceId(), toDisplay.trim()));
                    }
                }
            }
            // A report with no usable entries leaves mSensorData empty while the status still
            // reads online or not responding.
            mSensorData.setText(sensorStringBuilder.toString());
        } else {
            mStatus.setText(isResponding() ? mRefreshing : mNotResponding);
            mSensorData.setText("");
        }
    }

    @Override
    void setListeners() {

    }

    @Override
    <T> void setDesiredState(T desiredState) {

    }
}
