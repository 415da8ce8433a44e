package com.telvilix.wizards.scenes.steps;

import android.content.Context;

import com.telvilix.R;

/**
 * Wizard step that sets a relative humidity, 0 to 100 %, with a number picker. It is written into
 * the shared wizard JSON under "humidity".
 */
public class HumiditySettingStep extends PercentSettingStep {

    public HumiditySettingStep(Context context) {
        super(context, "humidity", 50, R.string.dialog_wizard_humidity_setting_title);
    }
}
