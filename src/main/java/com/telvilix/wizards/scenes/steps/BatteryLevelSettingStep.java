package com.telvilix.wizards.scenes.steps;

import android.content.Context;

import com.telvilix.R;

/**
 * Wizard step that sets the battery level, 0 to 100 %, below which a Z-Wave battery counts as low.
 * It is written into the shared wizard JSON under "level".
 */
public class BatteryLevelSettingStep extends PercentSettingStep {

    public BatteryLevelSettingStep(Context context) {
        super(context, "level", 20, R.string.dialog_wizard_battery_level_title);
    }
}
