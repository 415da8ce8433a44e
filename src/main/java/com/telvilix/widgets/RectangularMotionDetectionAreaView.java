/*
 * Draws a selectable grid of motion-detection areas: mColumns by mRows base cells, merged into
 * blocks of mGroupFactor by mGroupFactor, each of which becomes one tappable area. buildPaths lays
 * out the block rectangles and the CLEAR gap lines between them, onDraw paints them, and each tap
 * toggles one block. getAreaMask and setAreaMask translate between blocks and a JSONArray of one
 * bitmask per base row, so stored masks keep base-cell resolution whatever the group factor.
 * onSizeChanged uses that pair to carry states across a rebuild.
 */
package com.telvilix.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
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
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;

public class RectangularMotionDetectionAreaView extends View {
    private static final String TAG = "RectangularMotionDetectionAreaView";

    /**
     * Blocks keyed blockRow * (mColumns / mGroupFactor) + blockColumn, row-major from the
     * top-left.
     */
    private final HashMap<Integer, MotionDetectionArea> mAreas = new HashMap<>();
    private final ArrayList<Path> mGaps = new ArrayList<>();
    private int mColumns;
    private int mRows;
    private int mGroupFactor;
    private int mEnabledColor;
    private int mDisabledColor;
    private Paint mEnabledPainter;
    private Paint mDisabledPainter;
    private Paint mGapPainter;

    public RectangularMotionDetectionAreaView(final Context context) {
        super(context);
        init();
    }

    /**
     * Reads the column count (index 0), group factor (index 1) and row count (index 2) from the
     * styleable, each defaulting to 1. init runs after the colours are read because the paints
     * copy them.
     */
    public RectangularMotionDetectionAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.RectangularMotionDetectionArea, 0, 0);
        try {
            mColumns = typedArray.getInt(0, 1);
            mRows = typedArray.getInt(2, 1);
            mGroupFactor = typedArray.getInt(1, 1);
        } finally {
            typedArray.recycle();
        }

        typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.MotionDetectionAreaColors, 0, 0);
        try {
            mDisabledColor = typedArray.getColor(0, 0x80757575);
            mEnabledColor = typedArray.getColor(1, 0x8097c6fb);
        } finally {
            typedArray.recycle();
        }

        init();
    }

    /**
     * Rebuilds every block as a new, enabled area. Block sizes use integer division: 8 columns
     * grouped by 2 give 4 blocks, and a 450 px width gives 112 px each, leaving the last 2 px
     * uncovered. Keys only line up with the masks when mColumns and mRows are multiples of
     * mGroupFactor.
     */
    private void buildPaths() {
        mAreas.clear();
        mGaps.clear();

        int width = getWidth() - getPaddingEnd() - getPaddingStart();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();

        int columns = mColumns / mGroupFactor;
        int rows = mRows / mGroupFactor;

        int xDivisionWidth = width / columns;
        int yDivisionWidth = height / rows;
        // Gap stroke scales with width: 2 px at 448 px wide.
        mGapPainter.setStrokeWidth((width / 448f) * 2.0f);

        // One line at each interior block boundary, spanning the full content height here and the
        // full width below.
        for (int i = 1; i < columns; i++) {
            Path gap = new Path();
            gap.moveTo(i * xDivisionWidth, 0);
            gap.lineTo(i * xDivisionWidth, height);
            mGaps.add(gap);
        }

        for (int i = 1; i < rows; i++) {
            Path gap = new Path();
            gap.moveTo(0, i * yDivisionWidth);
            gap.lineTo(width, i * yDivisionWidth);
            mGaps.add(gap);
        }

        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rows; j++) {
                RectF area = new RectF();

                area.left = i * xDivisionWidth;
                area.top = j * yDivisionWidth;
                area.right = (i + 1) * xDivisionWidth;
                area.bottom = (j + 1) * yDivisionWidth;

                Path path = new Path();
                path.addRect(area, Path.Direction.CW);

                MotionDetectionArea mArea = new MotionDetectionArea();
                mArea.setPath(path);

                // With 4 block columns, block column 1 in block row 2 gets key 9.
                mAreas.put((j * columns) + i, mArea);
            }
        }
    }

    /**
     * Deselects every block; selectAll below does the reverse.
     */
    public void clear() {
        for (MotionDetectionArea area : mAreas.values()) {
            area.setEnabled(false);
        }
        invalidate();
    }

    /**
     * Returns mRows ints, one per base row, with base column 0 as bit mColumns - 1. binmask holds
     * mGroupFactor ones at the top: 8 columns and factor 2 give 128 + 64 = 192. An enabled block
     * shifts binmask right by its first base column and ORs it into each base row it covers. Key 9
     * with 4 blocks per row has x 1 and y 4, so 192 >>> 2 = 48 goes into rows 4 and 5.
     */
    public JSONArray getAreaMask() {
        // build a bitmask for each row
        int[] rows = new int[mRows];

        int binmask = (int) Math.pow(2.0, (double) (mColumns - 1));
        for (int i = 1; i < mGroupFactor; i++) {
            binmask += (int) Math.pow(2.0, (double) (mColumns - 1 - i));
        }

        int numAreas = mColumns / mGroupFactor; // how many areas there are since GroupFactor can change
        Iterator<Map.Entry<Integer, MotionDetectionArea>> iterator = mAreas.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, MotionDetectionArea> set = iterator.next();

            int key = set.getKey();
            int y = key / numAreas * mGroupFactor;
            int x = key % numAreas;

            MotionDetectionArea area = set.getValue();
            if (area.isEnabled()) {
                int xoffset = x * mGroupFactor;
                int enabled = binmask >>> xoffset;
                for (int i = 0; i < mGroupFactor; i++) {
                    // add index to operate on each row in this area
                    rows[(y)+i] |= enabled;
                }
            }
        }

        JSONArray ret = new JSONArray();
        for (int row : rows) {
            ret.put(row);
        }

        return ret;
    }

    /**
     * Turns each block on when any bit for its mGroupFactor by mGroupFactor base cells is set, and
     * off otherwise. A null mask, or one that is not mRows long, changes nothing.
     */
    public void setAreaMask(JSONArray mask) {
        if (mask == null || mask.length() != mRows) {
            return;
        }

        // i and j step through base rows and columns by the group factor, landing on each block's
        // top-left base cell.
        for(int i = 0; i < mRows; i += mGroupFactor) {
            try {
                for(int j = 0; j < mColumns; j += mGroupFactor) {
                    // grouped area is enabled if any of its bits is set
                    boolean enabled = false;

                    // check every row and column covered by this grouped area
                    for(int k = 0; k < mGroupFactor; k++) {
                        int row = mask.getInt(i + k);
                        for (int l = 0; l < mGroupFactor; l++) {
                            // Base column j + l is bit mColumns - 1 - (j + l); with 8 columns, j 2
                            // and l 0 this is 32.
                            int b = (int) Math.pow(2.0, ((double) (mColumns - j - l) - 1.0));
                            if((row & b) == b || enabled) {
                                enabled = true;
                            }
                        }
                    }

                    // map row and column to the grouped area index
                    int key = ((mColumns * i) / (mGroupFactor * mGroupFactor)) + (j / mGroupFactor);
                    // The key works out to block row times blocks per row plus block column. With
                    // 8 columns, factor 2, i 4 and j 2 it is 32 / 4 + 1 = 9, matching buildPaths;
                    // keys not yet built are skipped.
                    MotionDetectionArea area = mAreas.get(key);
                    if(area == null) {
                        continue;
                    }

                    area.setEnabled(enabled);
                }
            } catch(Exception e) {
                // An unreadable entry abandons the rest of that band of base rows; later bands are
                // still applied.
                e.printStackTrace();
            }
        }

        invalidate();
    }

    public int getColumns() {
        return mColumns;
    }

    /**
     * Geometry setters rebuild every block, resetting all of them to enabled.
     */
    public void setColumns(int columns) {
        mColumns = columns;
        buildPaths();
        invalidate();
    }

    public int getDisabledColor() {
        return mDisabledColor;
    }

    public void setDisabledColor(int color) {
        mDisabledColor = color;
        mDisabledPainter.setColor(color);
        invalidate();
    }

    public int getEnabledColor() {
        return mEnabledColor;
    }

    public void setEnabledColor(int color) {
        mEnabledColor = color;
        mEnabledPainter.setColor(color);
        invalidate();
    }

    public int getGroupFactor() {
        return mGroupFactor;
    }

    public void setGroupFactor(int groupfactor) {
        mGroupFactor = groupfactor;
        buildPaths();
        invalidate();
    }

    public int getRows() {
        return mRows;
    }

    public void setRows(int rows) {
        mRows = rows;
        buildPaths();
        invalidate();
    }

    private void init() {
        // The software layer gives the view an offscreen bitmap, where the CLEAR gap strokes turn
        // the block fills beneath them transparent.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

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
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Blocks are drawn before gaps so the CLEAR strokes have fills to erase.
        for (MotionDetectionArea area : mAreas.values()) {
            canvas.drawPath(area.getPath(), area.isEnabled() ? mEnabledPainter : mDisabledPainter);
        }

        for (Path gap : mGaps) {
            canvas.drawPath(gap, mGapPainter);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cells built before the first layout may already hold the stored mask, so it is carried
        // over to the rebuilt cells.
        JSONArray mask = mAreas.isEmpty() ? null : getAreaMask();
        buildPaths();
        // With no earlier blocks the mask is null, so setAreaMask returns at once and the new
        // blocks stay enabled.
        setAreaMask(mask);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A 2 px square around the touch point. Only a block that wholly contains it is
                // toggled, so taps on a border between blocks return false.
                RectF touchRect = new RectF(event.getX() - 1, event.getY() - 1, event.getX() + 1, event.getY() + 1);
                Path touchPath = new Path();
                touchPath.moveTo(event.getX(), event.getY());
                touchPath.addRect(touchRect, Path.Direction.CW);

                for (int i = 0; i < mAreas.values().size(); i++) {
                    MotionDetectionArea area = mAreas.get(i);
                    if (area == null) {
                        continue;
                    }

                    Path remaining = new Path(touchPath);
                    remaining.op(area.getPath(), Path.Op.DIFFERENCE);
                    if (remaining.isEmpty()) { // touched this area if the difference leaves an empty path
                        area.setEnabled(!area.isEnabled());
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
     * Enables every block and redraws.
     */
    public void selectAll() {
        for (MotionDetectionArea area : mAreas.values()) {
            area.setEnabled(true);
        }
        invalidate();
    }

    /**
     * One block: its rectangle path and whether it is selected; a new block starts selected.
     */
    public static class MotionDetectionArea {
        private Path mPath;
        private boolean mEnabled = true;

        MotionDetectionArea() {

        }

        Path getPath() {
            return mPath;
        }

        void setPath(Path path) {
            mPath = path;
        }

        public boolean isEnabled() {
            return mEnabled;
        }

        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
        }
    }
}
