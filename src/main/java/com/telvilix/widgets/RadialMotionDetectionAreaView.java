/*
 * Draws a fan-shaped motion-detection selector: a circular sector of mFovAngle degrees, split into
 * mRadialDivisions rings and mAngularDivisions wedges, whose cells the user taps on and off.
 * buildPaths turns the current width and counts into cell paths keyed by ring and wedge, plus
 * erasing gap strokes and dashed leader arcs, and onDraw paints them in that order. Cell states go
 * in and out as a JSONArray holding one bitmask per ring. getAreaMask and normalize read it, and
 * setAreaMask applies it, holding back a mask that arrives before the cells exist until
 * onSizeChanged has built them.
 */
package com.telvilix.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telvilix.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class RadialMotionDetectionAreaView extends View {
    private static final String TAG = "RadialMotionDetectionAreaView";

    /**
     * Cells keyed ring * mAngularDivisions + wedge. Ring 0 is the outermost and the last ring is
     * the pie slices at the centre, and wedges run clockwise from startAngle. With 4 wedges and 3
     * rings, keys 0-3 are the outer ring and 8-11 the centre.
     */
    private final HashMap<Integer, MotionDetectionArea> mAreas = new HashMap<>();
    /**
     * Ring arcs and radial lines drawn with mGapPainter, whose CLEAR mode erases them out of the
     * filled cells so neighbouring cells look separated.
     */
    private final ArrayList<Path> mGaps = new ArrayList<>();
    /**
     * Dashed arcs from the end of the field of view to the horizontal, one per ring edge; left
     * empty when mFovAngle is 180 or more.
     */
    private final ArrayList<Path> mLeaders = new ArrayList<>();
    private int mEnabledColor;
    private int mDisabledColor;
    private Paint mEnabledPainter;
    private Paint mDisabledPainter;
    private Paint mGapPainter;
    private int mAngularDivisions;
    private float mFovAngle;
    private int mRadialDivisions;
    private Paint mLeaderPaint;
    /**
     * A mask set before the first layout, when no cells exist yet. onSizeChanged applies it once
     * they are built.
     */
    private JSONArray mPendingMask;

    /**
     * One cell: its outline path and whether it is selected; a new cell starts selected.
     */
    public static class MotionDetectionArea {
        private Path mPath;
        private boolean mEnabled = true;

        MotionDetectionArea() {

        }

        Path getPath() {
            return mPath;
        }

        public boolean isEnabled() {
            return mEnabled;
        }

        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
        }

        void setPath(Path path) {
            mPath = path;
        }
    }

    /**
     * Defaults: four wedges over a 180-degree field, three rings, and fixed colours.
     */
    public RadialMotionDetectionAreaView(final Context context) {
        super(context);
        mAngularDivisions = 4;
        mFovAngle = 180.0f;
        mRadialDivisions = 3;
        mDisabledColor = 0xff757575;
        mEnabledColor = 0xff97c6fb;
        init();
    }

    /**
     * Reads the counts, field angle and colours from the styleables by index, falling back to the
     * same defaults as the one-argument constructor. init runs last because the paints copy the
     * colours when they are created.
     */
    public RadialMotionDetectionAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RadialMotionDetectionArea,
                0, 0);
        try {
            mAngularDivisions = typedArray.getInt(0, 4);
            mFovAngle = typedArray.getFloat(1, 180.0f);
            mRadialDivisions = typedArray.getInt(2, 3);
        } finally {
            typedArray.recycle();
        }

        typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MotionDetectionAreaColors, 0, 0);
        try {
            mDisabledColor = typedArray.getColor(0, 0xff757575);
            mEnabledColor = typedArray.getColor(1, 0xff97c6fb);
        } finally {
            typedArray.recycle();
        }

        init();
    }

    /**
     * Rebuilds every cell, gap and leader from the current width, so it must run after layout and
     * after any change to the counts or angle. Each rebuild replaces the cells with new, enabled
     * ones, so earlier states are dropped. Angles follow Android's arcs, where 0 points right and
     * sweeps run clockwise: with a 180-degree field startAngle is 180 and the sector sweeps over
     * the top to 360.
     */
    private void buildPaths() {
        mAreas.clear();
        mGaps.clear();
        mLeaders.clear();

        float width = getWidth() - getPaddingEnd() - getPaddingStart();
        // Gap width scales with the view: 5 px at 416 px wide, 10 px at 832.
        float gapWidth = 5.0f * (width / 416.0f);
        mGapPainter.setStrokeWidth(gapWidth);
        // Leader dashes and the spaces between them are each twice the gap width.
        mLeaderPaint.setPathEffect(new DashPathEffect(new float[] { gapWidth * 2.0f, gapWidth * 2.0f }, 0));

        float halfWidth = width / 2.0f;
        // Half of the unused angle sits on each side, so a 120-degree field gives
        // undefinedFovAngle 30, startAngle 210, and a sector ending at 330.
        float undefinedFovAngle = (180.0f - mFovAngle) / 2.0f;
        float startAngle = 180 + undefinedFovAngle;
        float angularDelta = mFovAngle / mAngularDivisions;

        // Rings are of equal thickness: a 300 px half-width with 3 rings gives 100 px each.
        float radialDelta = halfWidth / mRadialDivisions;
        RectF outerRect = new RectF(0, 0, width, width);

        // Build gaps (arcs)
        for (int i = 0; i < mRadialDivisions - 1; i++) {
            // Inner radius of ring i. outerRect holds the ring's outer circle and becomes the next
            // ring's outer circle at the end of the loop.
            float ltrb = halfWidth - (radialDelta * (i + 1));
            RectF newRect = new RectF(halfWidth - ltrb, halfWidth - ltrb, halfWidth + ltrb, halfWidth + ltrb);

            Path gap = new Path();
            gap.addArc(newRect, startAngle, mFovAngle);
            mGaps.add(gap);

            if (mFovAngle < 180) {
                Path leader = new Path();
                leader.addArc(outerRect, startAngle + mFovAngle, undefinedFovAngle);
                mLeaders.add(leader);
            }

            float sweepStartAngle = startAngle;
            for (int k = 0; k < mAngularDivisions; k++) {
                Path path = new Path();
                // Each cell is an annular sector. The outer arc runs clockwise one wedge, then the
                // inner arc runs back over the same angle, and close() joins the two radial edges.
                path.arcTo(outerRect, sweepStartAngle, angularDelta, true);
                sweepStartAngle += angularDelta;
                path.arcTo(newRect, sweepStartAngle, -angularDelta);
                path.close();

                MotionDetectionArea area = new MotionDetectionArea();
                area.setPath(path);

                mAreas.put((i * mAngularDivisions) + k, area);
            }

            outerRect = newRect;
        }

        // Final path
        {
            // The last ring has no inner circle, so its cells are pie slices drawn from the
            // centre, filling the keys from (mRadialDivisions - 1) * mAngularDivisions upward.
            float sweepStartAngle = startAngle;
            for (int i = 0; i < mAngularDivisions; i++) {
                Path path = new Path();
                path.moveTo(halfWidth, halfWidth);
                path.arcTo(outerRect, sweepStartAngle, angularDelta);

                MotionDetectionArea area = new MotionDetectionArea();
                area.setPath(path);

                mAreas.put(((mRadialDivisions - 1) * mAngularDivisions) + i, area);
                sweepStartAngle += angularDelta;
            }

            // Leader along the edge of the centre slices, which the ring loop does not reach.
            if (mFovAngle < 180) {
                Path leader = new Path();
                leader.addArc(outerRect, startAngle + mFovAngle, undefinedFovAngle);
                mLeaders.add(leader);
            }
        }

        // Sweep lines
        float halfWidthOuter = halfWidth + 10.0f;
        // Radial gap lines sit at each inner wedge boundary, running from the centre slices'
        // radius to 10 px past the outer edge. They cut through every ring except the centre,
        // whose slices stay joined. With 4 wedges over 180 degrees they lie at 225, 270 and 315.
        for (int i = 1; i < mAngularDivisions; i++) {
            int innerX = (int) (Math.cos(Math.PI * (startAngle + (angularDelta * i)) / 180) * radialDelta + halfWidth);
            int innerY = (int) (Math.sin(Math.PI * (startAngle + (angularDelta * i)) / 180) * radialDelta + halfWidth);
            int outerX = (int) (Math.cos(Math.PI * (startAngle + (angularDelta * i)) / 180) * halfWidthOuter
                    + halfWidth);
            int outerY = (int) (Math.sin(Math.PI * (startAngle + (angularDelta * i)) / 180) * halfWidthOuter
                    + halfWidth);

            Path gap = new Path();
            gap.moveTo(innerX, innerY);
            gap.lineTo(outerX, outerY);

            mGaps.add(gap);
        }
    }

    public int getAngularDivisions() {
        return mAngularDivisions;
    }

    /**
     * Packs each ring, outermost first, into an int in which wedge 0 is the most significant of
     * mAngularDivisions bits. With 4 wedges and only wedges 0 and 3 enabled, the ring gives 8 | 1
     * = 9. Every key is looked up, so the cells must already be built.
     */
    public JSONArray getAreaMask() {
        JSONArray ret = new JSONArray();
        int i, j;
        for (i = 0; i < mRadialDivisions; i++) {
            int val = 0;
            for (j = 0; j < mAngularDivisions; j++) {
                MotionDetectionArea area = mAreas.get((i * mAngularDivisions) + j);
                if (area.isEnabled()) {
                    val |= (int) Math.pow(2.0, ((double) (mAngularDivisions - j) - 1.0));
                }
            }

            ret.put(val);
        }

        return ret;
    }

    public int getDisabledColor() {
        return mDisabledColor;
    }

    public int getEnabledColor() {
        return mEnabledColor;
    }

    public float getFovAngle() {
        return mFovAngle;
    }

    public int getRadialDivisions() {
        return mRadialDivisions;
    }

    /**
     * Sets up the four paints. The software layer gives the view an offscreen bitmap, where
     * mGapPainter's CLEAR strokes turn the cells drawn beneath them transparent.
     */
    private void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mEnabledPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        mEnabledPainter.setColor(mEnabledColor);
        mEnabledPainter.setStrokeWidth(1);
        mEnabledPainter.setStyle(Paint.Style.FILL_AND_STROKE);

        mDisabledPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDisabledPainter.setColor(mDisabledColor);
        mDisabledPainter.setStrokeWidth(1);
        mDisabledPainter.setStyle(Paint.Style.FILL_AND_STROKE);

        mGapPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGapPainter.setStyle(Paint.Style.STROKE);
        mGapPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mLeaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLeaderPaint.setStyle((Paint.Style.STROKE));
        mLeaderPaint.setStrokeWidth(1);
        mLeaderPaint.setColor(Color.BLACK);
    }

    /**
     * Expands getAreaMask into one array per ring of mAngularDivisions 0/1 flags, wedge 0 first. A
     * ring value of 9 with 4 wedges becomes [1, 0, 0, 1].
     */
    public JSONArray normalize() {
        JSONArray mask = getAreaMask();
        JSONArray ret = new JSONArray();
        for (int i = 0; i < mask.length(); i++) {
            int val = mask.optInt(i);
            JSONArray temp = new JSONArray();
            for (int j = 0; j < mAngularDivisions; j++) {
                int b = (int) Math.pow(2.0, ((double) (mAngularDivisions - j) - 1.0));
                temp.put((val & b) == b ? 1 : 0);
            }

            ret.put(temp);
        }

        return ret;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (MotionDetectionArea area : mAreas.values()) {
            canvas.drawPath(area.getPath(), area.isEnabled() ? mEnabledPainter : mDisabledPainter);
        }

        for (Path gap : mGaps) {
            canvas.drawPath(gap, mGapPainter);
        }

        for (Path leader : mLeaders) {
            canvas.drawPath(leader, mLeaderPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps both incoming measure modes but asks for a height of half the width's size. For
        // example, 600 px wide gives 300 px tall, enough for the top half of a circle as wide as
        // the view.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec),
                MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) * 0.50), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilds on every size change. The pending mask is cleared once applied, so later
        // resizes start from fresh, enabled cells.
        buildPaths();
        if (mPendingMask != null) {
            setAreaMask(mPendingMask);
            mPendingMask = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A 2 px square around the touch point. A cell is hit only when the square lies
                // wholly inside its path, so a tap that straddles two cells hits neither and
                // returns false.
                RectF touchRect = new RectF(event.getX() - 1, event.getY() - 1, event.getX() + 1, event.getY() + 1);
                Path touchPath = new Path();
                touchPath.moveTo(event.getX(), event.getY());
                touchPath.addRect(touchRect, Path.Direction.CW);
                // First key of the centre slices; with 4 wedges and 3 rings it is 8.
                int innerLimit = (mRadialDivisions - 1) * mAngularDivisions;

                for (int i = 0; i < mAreas.values().size(); i++) {
                    MotionDetectionArea area = mAreas.get(i);
                    if (area == null) {
                        continue;
                    }

                    Path remaining = new Path(touchPath);
                    remaining.op(area.getPath(), Path.Op.DIFFERENCE);
                    if (remaining.isEmpty()) { // touched this area if the difference leaves an empty path
                        // A tap on a centre slice only ever enables it, and it returns without
                        // performClick.
                        if (i >= innerLimit) { // innermost area is clicked - keep it enabled
                            for (int j = innerLimit; j < mAreas.values().size(); j++) {
                                area.setEnabled(true);
                            }
                            invalidate();
                            return true;
                        } else {
                            // Toggle the cell, then keep its wedge contiguous from the centre
                            // outward. Enabling a cell also enables the same wedge in the rings
                            // inside it, and disabling one also disables it in the rings outside.
                            // With 4 wedges and 3 rings, enabling key 1 enables key 5, and
                            // disabling key 5 disables key 1.
                            area.setEnabled(!area.isEnabled());

                            int indexDivisor = i % mAngularDivisions;
                            for (int k = 0; k < innerLimit; k++) {
                                if (k == i || (k % mAngularDivisions) != indexDivisor) {
                                    continue;
                                }

                                MotionDetectionArea mArea = mAreas.get(k);
                                if (area.isEnabled() && k > i) {
                                    mArea.setEnabled(true);
                                } else if (!area.isEnabled() && k < i) {
                                    mArea.setEnabled(false);
                                }
                            }
                        }

                        invalidate();
                        performClick();
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }

    }

    /**
     * This setter and the two geometry setters below rebuild every cell, resetting all of them to
     * enabled.
     */
    public void setAngularDivisions(int divisions) {
        mAngularDivisions = divisions;
        buildPaths();
        invalidate();
    }

    /**
     * Ignores a null mask, or one whose length is not mRadialDivisions. Bit mAngularDivisions - 1
     * - j of ring i's int sets wedge j, the reverse of getAreaMask. A ring whose entry getInt
     * cannot read is logged and keeps its states.
     */
    public void setAreaMask(JSONArray mask) {
        if (mask == null || mask.length() != mRadialDivisions)
            return;
        if (mAreas.isEmpty()) {
            mPendingMask = mask;
            return;
        }

        for (int i = 0; i < mRadialDivisions; i++) {
            try {
                int val = mask.getInt(i);
                for (int j = 0; j < mAngularDivisions; j++) {
                    MotionDetectionArea area = mAreas.get((i * mAngularDivisions) + j);
                    int b = (int) Math.pow(2.0, (mAngularDivisions - j) - 1.0);
                    area.setEnabled((val & b) == b);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        invalidate();
    }

    /**
     * Colour setters update both the field and the paint, so the next draw uses the new colour
     * without rebuilding paths.
     */
    public void setDisabledColor(int color) {
        mDisabledColor = color;
        mDisabledPainter.setColor(color);
        invalidate();
    }

    public void setEnabledColor(int color) {
        mEnabledColor = color;
        mEnabledPainter.setColor(color);
        invalidate();
    }

    public void setFovAngle(int fovAngle) {
        mFovAngle = fovAngle;
        buildPaths();
        invalidate();
    }

    public void setRadialDivisions(int divisions) {
        mRadialDivisions = divisions;
        buildPaths();
        invalidate();
    }
}
