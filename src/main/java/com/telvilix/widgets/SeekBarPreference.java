package com.telvilix.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The slider preference the settings screens declare in their preference XML. All behaviour
 * comes from androidx.preference.SeekBarPreference.
 */
public class SeekBarPreference extends androidx.preference.SeekBarPreference {

    public SeekBarPreference(Context context) {
        super(context);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
