// Stand-in for the colour picker library's ColorPickerDialogBuilder, written for this app (not the
// library itself). Builds an AlertDialog holding a ColorPickerView and, if asked, SeekBars for
// lightness and alpha; the positive button hands the chosen colour to the listener.
package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorChangedListener;

public class ColorPickerDialogBuilder {
    private final Context mContext;
    private final AlertDialog.Builder mBuilder;
    private final ColorPickerView mPicker;
    private boolean mLightnessSlider = true;
    private boolean mAlphaSlider;
    private int mInitialColor = Color.WHITE;

    private ColorPickerDialogBuilder(Context context) {
        mContext = context;
        mBuilder = new AlertDialog.Builder(context);
        mPicker = new ColorPickerView(context);
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(int titleRes) {
        mBuilder.setTitle(titleRes);
        return this;
    }

    public ColorPickerDialogBuilder setTitle(String title) {
        mBuilder.setTitle(title);
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int color) {
        mInitialColor = color;
        return this;
    }

    public ColorPickerDialogBuilder density(int density) {
        mPicker.setDensity(density);
        return this;
    }

    public ColorPickerDialogBuilder showLightnessSlider(boolean show) {
        mLightnessSlider = show;
        return this;
    }

    public ColorPickerDialogBuilder showAlphaSlider(boolean show) {
        mAlphaSlider = show;
        return this;
    }

    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE type) {
        mPicker.setRenderer(type);
        return this;
    }

    public ColorPickerDialogBuilder setOnColorChangedListener(OnColorChangedListener listener) {
        mPicker.addOnColorChangedListener(listener);
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(int textRes, ColorPickerClickListener listener) {
        return setPositiveButton(mContext.getText(textRes), listener);
    }

    public ColorPickerDialogBuilder setPositiveButton(CharSequence text, final ColorPickerClickListener listener) {
        mBuilder.setPositiveButton(text, (dialog, which) -> {
            if (listener != null) {
                int color = mPicker.getSelectedColor();
                listener.onClick(dialog, color, new Integer[]{color});
            }
        });
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
        mBuilder.setNegativeButton(textRes, listener);
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        mBuilder.setNegativeButton(text, listener);
        return this;
    }

    /** The picker's view of the dialog; useful to drive it directly. */
    public ColorPickerView getColorPickerView() {
        return mPicker;
    }

    public AlertDialog build() {
        mPicker.setInitialColor(mInitialColor);
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * mContext.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, 0);
        layout.addView(mPicker, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (mLightnessSlider) {
            // A plain SeekBar stands in here for the library's own lightness slider view.
            SeekBar lightness = new SeekBar(mContext);
            lightness.setMax(100);
            lightness.setProgress(Math.round(mPicker.getLightness() * 100));
            lightness.setOnSeekBarChangeListener(new Slider() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        mPicker.setLightness(progress / 100f);
                    }
                }
            });
            layout.addView(lightness);
        }
        if (mAlphaSlider) {
            // A plain SeekBar also stands in for the library's own alpha slider view.
            SeekBar alpha = new SeekBar(mContext);
            alpha.setMax(255);
            alpha.setProgress(Color.alpha(mInitialColor));
            alpha.setOnSeekBarChangeListener(new Slider() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        mPicker.setAlphaValue(progress / 255f);
                    }
                }
            });
            layout.addView(alpha);
        }
        mBuilder.setView(layout);
        return mBuilder.create();
    }

    private abstract static class Slider implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
