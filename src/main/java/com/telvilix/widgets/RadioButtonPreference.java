/*
 * A checkbox preference shown with a radio-button widget, which a click can check but never
 * uncheck; it also holds a group name that callers set and read.
 */
package com.telvilix.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

import com.telvilix.R;

public class RadioButtonPreference extends CheckBoxPreference {
    private String mGroupName;

    public RadioButtonPreference(Context context) {
        this(context, null);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_radiobutton);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWidgetLayoutResource(R.layout.preference_widget_radiobutton);
    }

    public String getGroupName() {
        return mGroupName;
    }

    public void setGroupName(String group) {
        mGroupName = group;
    }

    @Override
    public void onClick() {
        // A click on an already checked button is ignored, so the button leaves the checked state
        // only through other code.
        if (isChecked())
            return;

        super.onClick();
    }
}
