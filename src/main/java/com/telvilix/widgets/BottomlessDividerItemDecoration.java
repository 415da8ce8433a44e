/*
 * Keeps a RecyclerView's dividers between rows but leaves none after the adapter's final item,
 * both in the space set aside and in the drawing. getItemOffsets and onDraw share isLast, so a row
 * with no gap also gets no line. onDraw redraws the dividers itself and reads mOrientation, which
 * the constructor and setOrientation keep in step with the superclass. mBounds is reused for every
 * row.
 */
package com.telvilix.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A DividerItemDecoration that leaves out the divider after the last item, so a list inside a
 * card does not end in a line.
 */
public class BottomlessDividerItemDecoration extends DividerItemDecoration {

    private final Rect mBounds = new Rect();
    private int mOrientation;

    /**
     * @param orientation DividerItemDecoration.VERTICAL or DividerItemDecoration.HORIZONTAL
     */
    public BottomlessDividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
        mOrientation = orientation;
    }

    /**
     * With 5 items, only position 4 matches; a missing adapter or a row with no adapter position
     * is also treated as last, so it gets neither gap nor line.
     */
    private static boolean isLast(View view, RecyclerView parent) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        int position = parent.getChildAdapterPosition(view);
        return adapter == null || position == RecyclerView.NO_POSITION
                || position == adapter.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
            @NonNull RecyclerView.State state) {
        if (isLast(view, parent)) {
            // All four offsets become 0, so no space is left below the last row.
            outRect.setEmpty();
            return;
        }
        super.getItemOffsets(outRect, view, parent, state);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        Drawable divider = getDrawable();
        if (parent.getLayoutManager() == null || divider == null) {
            return;
        }

        c.save();
        int childCount = parent.getChildCount();
        if (mOrientation == VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (isLast(child, parent)) {
                    continue;
                }
                parent.getDecoratedBoundsWithMargins(child, mBounds);
                // Adding the translation makes the line follow a row during item animations: a
                // bottom of 200 with translationY 12.4 gives 212, and a divider 2 high spans 210
                // to 212.
                int bottom = mBounds.bottom + Math.round(child.getTranslationY());
                int top = bottom - divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (isLast(child, parent)) {
                    continue;
                }
                parent.getLayoutManager().getDecoratedBoundsWithMargins(child, mBounds);
                int right = mBounds.right + Math.round(child.getTranslationX());
                int left = right - divider.getIntrinsicWidth();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
        c.restore();
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        // Without this, onDraw would keep drawing for the old orientation while the superclass
        // reserves space for the new one.
        mOrientation = orientation;
    }
}
