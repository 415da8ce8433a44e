// Stand-in for the range bar library's RangeBar, written for this app (not the library itself).
// A View drawn in code: a horizontal line of ticks from tickStart to tickEnd (step tickInterval),
// optionally coloured per tick, with a left and a right pin (range mode) or only a right pin
// (seek mode, entered by setSeekPinByValue). Touching moves the nearest pin (the right one in
// seek mode) and reports onTouchStarted / onRangeChangeListener / onTouchEnded. Pin labels go
// through the formatter and then the pin text formatter.
// In XML, attributes named tickStart, tickEnd, tickInterval, rangeBar (optionally prefixed
// "mrb_", any namespace) are read if the app declares them.
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the pins as tick indices derived from tickStart, tickEnd and tickInterval, and the
 * tick-range setters re-fit them through clampPins. When setSeekPinByValue or setRangePinsByValue
 * left a remembered value, clampPins re-derives the index from that value; otherwise it clamps the
 * old index. A tick-colour list can stretch the bar's end to one tick per colour unless an end was
 * set explicitly. The programmatic pin setters notify any listener on every call, while touch
 * moves notify only when an index actually changes and drop any remembered values. Drawing maps
 * indices to x positions between the padded edges, each inset by two pin radii, and touch maps x
 * back to the nearest index the same way.
 */
public class RangeBar extends View {
    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);

        void onTouchStarted(RangeBar rangeBar);

        void onTouchEnded(RangeBar rangeBar);
    }

    public interface PinTextFormatter {
        String getText(String value);
    }

    private static final int BAR_COLOR = Color.rgb(189, 189, 189);
    private static final int ACTIVE_COLOR = Color.rgb(0, 150, 136);

    private final float mDensity;
    private final Paint mLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPin = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mTickStart = 0;
    private float mTickEnd = 100;
    private float mTickInterval = 1;
    private boolean mEndSet;
    private boolean mRangeMode = true;
    private int mLeftIndex;
    private int mRightIndex;
    private List<Integer> mTickColors = new ArrayList<>();
    private IRangeBarFormatter mFormatter;
    private PinTextFormatter mPinTextFormatter;
    private OnRangeBarChangeListener mListener;
    private boolean mDraggingLeft;
    // Values last asked for by setSeekPinByValue / setRangePinsByValue; kept so that a later change
    // of the bar's range puts the pins back on them.
    private float mWantedLeft = Float.NaN;
    private float mWantedRight = Float.NaN;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDensity = context.getResources().getDisplayMetrics().density;
        mLine.setStrokeWidth(3 * mDensity);
        mLine.setStrokeCap(Paint.Cap.ROUND);
        mText.setTextSize(12 * mDensity);
        mText.setTextAlign(Paint.Align.CENTER);
        mText.setColor(Color.DKGRAY);
        if (attrs != null) {
            readAttributes(attrs);
        }
        mRightIndex = getTickCount() - 1;
    }

    private void readAttributes(AttributeSet attrs) {
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if (name == null) {
                continue;
            }
            if (name.startsWith("mrb_")) {
                name = name.substring(4);
            }
            String value = attrs.getAttributeValue(i);
            try {
                switch (name) {
                    case "tickStart":
                        mTickStart = Float.parseFloat(value);
                        break;
                    case "tickEnd":
                        mTickEnd = Float.parseFloat(value);
                        mEndSet = true;
                        break;
                    case "tickInterval":
                        mTickInterval = Math.max(Float.MIN_VALUE, Float.parseFloat(value));
                        break;
                    case "rangeBar":
                        mRangeMode = Boolean.parseBoolean(value);
                        break;
                    default:
                        break;
                }
            } catch (NumberFormatException | NullPointerException ignored) {
                // A reference or an unparsable value keeps the default.
            }
        }
    }

    // ---- configuration --------------------------------------------------------------------------

    public void setTickStart(float tickStart) {
        mTickStart = tickStart;
        clampPins();
    }

    public void setTickEnd(float tickEnd) {
        mTickEnd = tickEnd;
        mEndSet = true;
        clampPins();
    }

    public void setTickInterval(float tickInterval) {
        if (tickInterval > 0) {
            mTickInterval = tickInterval;
            clampPins();
        }
    }

    public int getTickCount() {
        return Math.max(1, (int) Math.floor((mTickEnd - mTickStart) / mTickInterval + 1e-6) + 1);
    }

    /**
     * One colour per tick. When the bar's end was not configured and the list has another length,
     * the bar gets one tick per colour.
     */
    public void setTickColors(ArrayList<Integer> colors) {
        mTickColors = colors == null ? new ArrayList<>() : new ArrayList<>(colors);
        if (!mEndSet && mTickColors.size() > 1 && mTickColors.size() != getTickCount()) {
            mTickEnd = mTickStart + (mTickColors.size() - 1) * mTickInterval;
            clampPins();
        }
        invalidate();
    }

    public void setFormatter(IRangeBarFormatter formatter) {
        mFormatter = formatter;
        invalidate();
    }

    public void setPinTextFormatter(PinTextFormatter formatter) {
        mPinTextFormatter = formatter;
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    // ---- pins -----------------------------------------------------------------------------------

    /** Seek mode: one pin, set to the tick nearest to value. */
    public void setSeekPinByValue(float value) {
        mRangeMode = false;
        mWantedLeft = Float.NaN;
        mWantedRight = value;
        mLeftIndex = 0;
        mRightIndex = indexOf(value);
        invalidate();
        notifyChange();
    }

    /** Range mode: both pins, the left one never after the right one. */
    public void setRangePinsByValue(float leftValue, float rightValue) {
        mRangeMode = true;
        mWantedLeft = Math.min(leftValue, rightValue);
        mWantedRight = Math.max(leftValue, rightValue);
        int left = indexOf(leftValue);
        int right = indexOf(rightValue);
        mLeftIndex = Math.min(left, right);
        mRightIndex = Math.max(left, right);
        invalidate();
        notifyChange();
    }

    public void setRangePinsByIndices(int leftIndex, int rightIndex) {
        mRangeMode = true;
        mWantedLeft = Float.NaN;
        mWantedRight = Float.NaN;
        mLeftIndex = clampIndex(Math.min(leftIndex, rightIndex));
        mRightIndex = clampIndex(Math.max(leftIndex, rightIndex));
        invalidate();
        notifyChange();
    }

    public int getLeftIndex() {
        return mLeftIndex;
    }

    public int getRightIndex() {
        return mRightIndex;
    }

    public String getLeftPinValue() {
        return valueText(mLeftIndex);
    }

    public String getRightPinValue() {
        return valueText(mRightIndex);
    }

    public boolean isRangeBar() {
        return mRangeMode;
    }

    private int indexOf(float value) {
        return clampIndex(Math.round((value - mTickStart) / mTickInterval));
    }

    private int clampIndex(int index) {
        return Math.max(0, Math.min(getTickCount() - 1, index));
    }

    private void clampPins() {
        mLeftIndex = Float.isNaN(mWantedLeft) ? clampIndex(mLeftIndex) : indexOf(mWantedLeft);
        mRightIndex = Float.isNaN(mWantedRight) ? clampIndex(mRightIndex) : indexOf(mWantedRight);
        invalidate();
    }

    /** The raw value of a tick, without a ".0" for whole numbers (so it parses as an int). */
    private String valueText(int index) {
        float value = mTickStart + index * mTickInterval;
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    private String pinLabel(int index) {
        String text = valueText(index);
        if (mFormatter != null) {
            text = mFormatter.format(text);
        }
        if (mPinTextFormatter != null) {
            text = mPinTextFormatter.getText(text);
        }
        return text;
    }

    private void notifyChange() {
        if (mListener != null) {
            mListener.onRangeChangeListener(this, mLeftIndex, mRightIndex, getLeftPinValue(), getRightPinValue());
        }
    }

    // ---- drawing and touch ----------------------------------------------------------------------

    private float pinRadius() {
        return 8 * mDensity;
    }

    private float barLeft() {
        return getPaddingLeft() + 2 * pinRadius();
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - 2 * pinRadius();
    }

    private float xOf(int index) {
        int last = getTickCount() - 1;
        return last == 0 ? barLeft() : barLeft() + (barRight() - barLeft()) * index / last;
    }

    private int indexAt(float x) {
        int last = getTickCount() - 1;
        float width = barRight() - barLeft();
        if (last == 0 || width <= 0) {
            return 0;
        }
        return clampIndex(Math.round((x - barLeft()) / width * last));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (200 * mDensity) : MeasureSpec.getSize(widthMeasureSpec);
        int wanted = (int) (56 * mDensity) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() - getPaddingBottom() - 2 * pinRadius();
        int count = getTickCount();
        boolean enabled = isEnabled();
        // The line, coloured per tick when colours are given.
        if (mTickColors.size() >= count && count > 1) {
            for (int i = 0; i < count - 1; i++) {
                mLine.setColor(mTickColors.get(i));
                canvas.drawLine(xOf(i), y, xOf(i + 1), y, mLine);
            }
        } else {
            mLine.setColor(BAR_COLOR);
            canvas.drawLine(barLeft(), y, barRight(), y, mLine);
            mLine.setColor(enabled ? ACTIVE_COLOR : BAR_COLOR);
            canvas.drawLine(xOf(mRangeMode ? mLeftIndex : 0), y, xOf(mRightIndex), y, mLine);
        }
        mPin.setColor(enabled ? ACTIVE_COLOR : Color.GRAY);
        if (mRangeMode) {
            drawPin(canvas, mLeftIndex, y);
        }
        drawPin(canvas, mRightIndex, y);
    }

    private void drawPin(Canvas canvas, int index, float y) {
        float x = xOf(index);
        canvas.drawCircle(x, y, pinRadius(), mPin);
        String label = pinLabel(index);
        if (label != null) {
            canvas.drawText(label, x, y - 2 * pinRadius(), mText);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int index = indexAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                mDraggingLeft = mRangeMode
                        && Math.abs(index - mLeftIndex) < Math.abs(index - mRightIndex);
                if (mListener != null) {
                    mListener.onTouchStarted(this);
                }
                movePin(index);
                return true;
            case MotionEvent.ACTION_MOVE:
                movePin(index);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    movePin(index);
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (mListener != null) {
                    mListener.onTouchEnded(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void movePin(int index) {
        // A pin moved by hand is no longer tied to a requested value.
        mWantedLeft = Float.NaN;
        mWantedRight = Float.NaN;
        int left = mLeftIndex;
        int right = mRightIndex;
        if (mDraggingLeft) {
            mLeftIndex = Math.min(index, mRightIndex);
        } else {
            mRightIndex = mRangeMode ? Math.max(index, mLeftIndex) : index;
        }
        if (left != mLeftIndex || right != mRightIndex) {
            invalidate();
            notifyChange();
        }
    }
}
