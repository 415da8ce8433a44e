/*
 * Builds each motion-area view by hand with attributes and a fixed layout, then round-trips masks
 * through setAreaMask and getAreaMask. Touches and selectAll or clear are also applied to the
 * grid. The grid shows that a cell is read when any of its bits is set and is written back as the
 * whole 2 x 2 block. The radial view shows that each ring is one value with the first sector as
 * its highest bit. In both views a mask of the wrong length is ignored, and a mask set before the
 * first layout survives it.
 */
package com.telvilix.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.telvilix.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The motion-area encodings of the two area views: one bit mask per row (grid) or per ring (radial). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MotionDetectionAreaViewsTest {
    private final Application mContext = RuntimeEnvironment.getApplication();

    /** The grid as the rectangular area screen lays it out: 22 x 18 in 2 x 2 cells, 40 px each. */
    private RectangularMotionDetectionAreaView grid() {
        // The cell size comes from layout bounds set directly without a measure pass. 440 / 11 =
        // 40 px per cell across, and 360 / 9 = 40 down.
        RectangularMotionDetectionAreaView view = new RectangularMotionDetectionAreaView(mContext,
                Robolectric.buildAttributeSet().addAttribute(R.attr.columns, "22")
                        .addAttribute(R.attr.groupFactor, "2").addAttribute(R.attr.rows, "18").build());
        view.layout(0, 0, 440, 360);
        return view;
    }

    /**
     * Builds a count-long array of zero rows, then applies each pair of values as row index and
     * row value. A later pair for the same row overwrites an earlier one.
     */
    private static JSONArray rows(int count, int... indexAndValue) {
        int[] rows = new int[count];
        for (int i = 0; i < indexAndValue.length; i += 2) {
            rows[indexAndValue[i]] = indexAndValue[i + 1];
        }
        JSONArray array = new JSONArray();
        for (int row : rows) {
            array.put(row);
        }
        return array;
    }

    @Test
    public void gridMaskReadsAnyBitOfACellAndWritesTheWholeCell() throws Exception {
        RectangularMotionDetectionAreaView view = grid();
        // One bit of the leftmost cell of grouped row 1 (raw rows 2-3) and one of the rightmost of the last.
        view.setAreaMask(rows(18, 3, 1 << 21, 17, 1));
        assertEquals(rows(18, 2, 3 << 20, 3, 3 << 20, 16, 3, 17, 3).toString(), view.getAreaMask().toString());

        // A mask of the wrong length changes nothing.
        view.setAreaMask(rows(14));
        assertEquals(rows(18, 2, 3 << 20, 3, 3 << 20, 16, 3, 17, 3).toString(), view.getAreaMask().toString());
    }

    @Test
    public void gridTouchTogglesOneCellAndClearAndSelectAllCoverEveryCell() {
        RectangularMotionDetectionAreaView view = grid();
        view.clear();
        assertEquals(rows(18).toString(), view.getAreaMask().toString());
        // x = 60 falls in 40 to 80, the second cell, so bits 19 and 18 are set (3 << 18). y = 20
        // falls in the first cell row, which is raw rows 0 and 1.
        touch(view, 60, 20); // second cell of the top row
        assertEquals(rows(18, 0, 3 << 18, 1, 3 << 18).toString(), view.getAreaMask().toString());
        // A second touch on the same cell toggles it off again.
        touch(view, 60, 20);
        assertEquals(rows(18).toString(), view.getAreaMask().toString());
        view.selectAll();
        // 0x3FFFFF is 22 set bits, every column of the last row.
        assertEquals(0x3FFFFF, view.getAreaMask().optInt(17));
    }

    @Test
    public void radialMaskHasOneBitPerSectorFirstSectorHighest() throws Exception {
        RadialMotionDetectionAreaView view = new RadialMotionDetectionAreaView(mContext,
                Robolectric.buildAttributeSet().build());
        view.layout(0, 0, 400, 200);
        // normalize shows the mask as four sectors per ring, first sector highest. 9 is binary
        // 1001, giving [1,0,0,1], and 15 is binary 1111, giving four ones.
        view.setAreaMask(new JSONArray("[9,0,15]"));
        assertEquals("[9,0,15]", view.getAreaMask().toString());
        assertEquals("[[1,0,0,1],[0,0,0,0],[1,1,1,1]]", view.normalize().toString());
        // Two rings instead of three: the mask is ignored and the earlier one stays.
        view.setAreaMask(new JSONArray("[0,0]"));
        assertEquals("[9,0,15]", view.getAreaMask().toString());
    }

    @Test
    public void masksSetBeforeTheFirstLayoutSurviveIt() throws Exception {
        RadialMotionDetectionAreaView radial = new RadialMotionDetectionAreaView(mContext,
                Robolectric.buildAttributeSet().build());
        radial.setAreaMask(new JSONArray("[9,0,15]"));
        radial.layout(0, 0, 400, 200);
        assertEquals("[9,0,15]", radial.getAreaMask().toString());

        // The grid screen sets the grid's size, then the stored mask, before the first layout.
        RectangularMotionDetectionAreaView grid = new RectangularMotionDetectionAreaView(mContext,
                Robolectric.buildAttributeSet().addAttribute(R.attr.columns, "22")
                        .addAttribute(R.attr.groupFactor, "2").addAttribute(R.attr.rows, "18").build());
        // setRows comes before setAreaMask, in the order the comment gives, so the 18-row mask is
        // not taken as the wrong length.
        grid.setRows(18);
        grid.setAreaMask(rows(18, 2, 3 << 20, 3, 3 << 20));
        grid.layout(0, 0, 440, 360);
        assertEquals(rows(18, 2, 3 << 20, 3, 3 << 20).toString(), grid.getAreaMask().toString());
    }

    /**
     * Sends only ACTION_DOWN, and that alone is expected to toggle the cell. The event is recycled
     * after use.
     */
    private static void touch(android.view.View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.onTouchEvent(down);
        down.recycle();
    }
}
