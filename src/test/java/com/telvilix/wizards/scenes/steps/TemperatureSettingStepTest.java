/*
 * Runs TemperatureSettingStep under Robolectric with Celsius turned on. Each show() builds a new
 * step, opens its dialog and looks up the temperature NumberPicker. pick() selects a displayed
 * label, calls updateJsonData and reads the stored double back from Wizard's JSON. Between calls,
 * that JSON is the only state, so a fresh step must rebuild its label from the stored Fahrenheit
 * value.
 */
package com.telvilix.wizards.scenes.steps;

import static org.junit.Assert.assertEquals;

import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;

import com.telvilix.R;
import com.telvilix.util.Persistence;
import com.telvilix.wizards.Wizard;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** A Celsius user's setpoint and offset steps: saved in Fahrenheit, shown back in Celsius. */
@RunWith(RobolectricTestRunner.class)
public class TemperatureSettingStepTest {
    private final AppCompatActivity mActivity = Robolectric.setupActivity(AppCompatActivity.class);
    private TemperatureSettingStep mStep;
    private NumberPicker mPicker;

    private void show(String tag) {
        mStep = new TemperatureSettingStep(mActivity, tag);
        mStep.showStep();
        mPicker = ShadowDialog.getLatestDialog().findViewById(R.id.temperature);
    }

    private String shown() {
        return mPicker.getDisplayedValues()[mPicker.getValue()];
    }

    private double pick(String tag, String value) throws Exception {
        mPicker.setValue(Arrays.asList(mPicker.getDisplayedValues()).indexOf(value));
        mStep.updateJsonData();
        return Wizard.getJsonData().getDouble(tag);
    }

    @Test
    public void celsiusSetpointsAndOffsetsAreSavedInFahrenheitAndShownBack() throws Exception {
        Persistence.saveUseCelsius(mActivity, true);
        // Starts from empty wizard data, so nothing from another test decides the first label
        // shown.
        Wizard.setJsonData(new JSONObject());

        show("temperature");
        assertEquals("22.0", shown());
        // A setpoint converts with the offset: 21.5 * 1.8 + 32 = 70.7.
        assertEquals(70.7, pick("temperature", "21.5"), 0.001);
        show("temperature");
        assertEquals("21.5", shown());

        show("coolOffset");
        assertEquals(0.0, pick("coolOffset", "0.0"), 0.001);
        // An offset is a difference, so only the scale applies: 1.5 * 1.8 = 2.7, and 0.0 stays
        // 0.0.
        assertEquals(2.7, pick("coolOffset", "1.5"), 0.001);
        show("coolOffset");
        assertEquals("1.5", shown());
    }
}
