// Stand-in for the colour picker library's ColorPickerView, written for this app (not the library
// itself). A colour wheel drawn in code: rings of swatches, hue around the centre and saturation
// growing outwards (`density` rings); touching it picks hue and saturation, and setLightness
// sets the value (brightness). Listeners hear every change.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {
    /** Look of the wheel; both draw the same swatch rings here. */
    public enum WHEEL_TYPE {
        FLOWER,
        CIRCLE
    }

    private final Paint mSwatch = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnColorChangedListener> mListeners = new ArrayList<>();
    private final float[] mHsv = {0f, 0f, 1f};
    private int mAlpha = 255;
    private int mDensity = 10;
    private WHEEL_TYPE mWheelType = WHEEL_TYPE.FLOWER;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRing.setStyle(Paint.Style.STROKE);
        mRing.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mRing.setColor(Color.WHITE);
    }

    public void setDensity(int density) {
        mDensity = Math.max(2, density);
        invalidate();
    }

    public void setRenderer(WHEEL_TYPE type) {
        mWheelType = type;
        invalidate();
    }

    public WHEEL_TYPE getWheelType() {
        return mWheelType;
    }

    public void setInitialColor(int color) {
        Color.colorToHSV(color, mHsv);
        mAlpha = Color.alpha(color);
        invalidate();
    }

    /** @param lightness 0..1 */
    public void setLightness(float lightness) {
        mHsv[2] = Math.max(0f, Math.min(1f, lightness));
        invalidate();
        notifyListeners();
    }

    public float getLightness() {
        return mHsv[2];
    }

    /** @param alpha 0..1 */
    public void setAlphaValue(float alpha) {
        mAlpha = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        notifyListeners();
    }

    public int getSelectedColor() {
        return Color.HSVToColor(mAlpha, mHsv);
    }

    public void addOnColorChangedListener(OnColorChangedListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    private void notifyListeners() {
        int color = getSelectedColor();
        for (OnColorChangedListener l : mListeners) {
            l.onColorChanged(color);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = (int) (240 * getResources().getDisplayMetrics().density);
        }
        int height = width;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(width, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f * 0.92f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = radius();
        if (radius <= 0) {
            return;
        }
        float step = radius / mDensity;
        float[] hsv = new float[3];
        hsv[2] = mHsv[2];
        for (int ring = 0; ring < mDensity; ring++) {
            float r = ring * step;
            int count = ring == 0 ? 1 : Math.max(6, Math.round((float) (2 * Math.PI * ring)));
            float swatch = step * (mWheelType == WHEEL_TYPE.CIRCLE ? 0.5f : 0.4f + 0.2f * ring / mDensity);
            for (int i = 0; i < count; i++) {
                double angle = 2 * Math.PI * i / count;
                hsv[0] = (float) Math.toDegrees(angle);
                hsv[1] = ring / (float) (mDensity - 1);
                mSwatch.setColor(Color.HSVToColor(hsv));
                canvas.drawCircle(cx + (float) (r * Math.cos(angle)), cy - (float) (r * Math.sin(angle)), swatch, mSwatch);
            }
        }
        double angle = Math.toRadians(mHsv[0]);
        float r = mHsv[1] * (mDensity - 1) * step;
        float sx = cx + (float) (r * Math.cos(angle));
        float sy = cy - (float) (r * Math.sin(angle));
        mSwatch.setColor(getSelectedColor());
        canvas.drawCircle(sx, sy, step * 0.8f, mSwatch);
        canvas.drawCircle(sx, sy, step * 0.8f, mRing);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP);
        }
        float dx = event.getX() - getWidth() / 2f;
        float dy = getHeight() / 2f - event.getY();
        float maxR = radius() / mDensity * (mDensity - 1);
        double hue = Math.toDegrees(Math.atan2(dy, dx));
        if (hue < 0) {
            hue += 360;
        }
        // Hue and saturation follow the touch point continuously here, while the library snaps the
        // selection to the nearest drawn swatch.
        mHsv[0] = (float) hue;
        mHsv[1] = maxR <= 0 ? 0f : Math.min(1f, (float) Math.hypot(dx, dy) / maxR);
        invalidate();
        notifyListeners();
        return true;
    }
}
