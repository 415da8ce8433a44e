package com.telvilix.widgets;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a section header above every row that starts a section. The rows themselves are shifted
 * down by the header's height, so the header sits in the gap and is never drawn over a row.
 *
 * The header layout is inflated once and reused for every header. Its title goes into the root
 * view when that is a TextView, otherwise into the first TextView inside it.
 */
public class RecyclerSectionItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by adapters that group their rows into sections.
     */
    public interface SectionCallback {
        /**
         * @return true if the row at this adapter position is the first of a section
         */
        boolean isSection(int position);

        /**
         * @return the title of the section the row at this adapter position belongs to
         */
        CharSequence getSectionHeader(int position);
    }

    private final int mHeaderLayout;
    private final boolean mSticky;
    private final SectionCallback mCallback;

    private View mHeaderView;
    private TextView mHeaderText;

    /**
     * @param headerLayout layout of one header
     * @param sticky       when true, the header of the section at the top of the list stays
     *                     pinned to the top while its rows scroll under it
     * @param callback     tells which rows start a section and what their titles are
     */
    public RecyclerSectionItemDecoration(@LayoutRes int headerLayout, boolean sticky,
            @NonNull SectionCallback callback) {
        mHeaderLayout = headerLayout;
        mSticky = sticky;
        mCallback = callback;
    }

    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
            @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && mCallback.isSection(position)) {
            View header = getHeaderView(parent);
            measureHeader(header, parent);
            outRect.top = header.getMeasuredHeight();
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        View header = getHeaderView(parent);

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }

            // The first visible row carries the pinned header even when it is not a section
            // start.
            boolean pinned = mSticky && i == 0;
            if (!pinned && !mCallback.isSection(position)) {
                continue;
            }

            if (mHeaderText != null) {
                mHeaderText.setText(mCallback.getSectionHeader(position));
            }
            // The text changed, so the header is measured and laid out again before drawing.
            measureHeader(header, parent);
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

            int top = child.getTop() - header.getMeasuredHeight();
            if (pinned) {
                top = Math.max(0, top);
            }

            c.save();
            c.translate(parent.getPaddingLeft(), top);
            header.draw(c);
            c.restore();
        }
    }

    private View getHeaderView(RecyclerView parent) {
        if (mHeaderView == null) {
            mHeaderView = LayoutInflater.from(parent.getContext()).inflate(mHeaderLayout, parent, false);
            mHeaderText = findTextView(mHeaderView);
        }
        return mHeaderView;
    }

    /**
     * The header spans the list's inner width. Before the list has been laid out its width is 0,
     * and the header is then measured at its own width.
     */
    private void measureHeader(View header, RecyclerView parent) {
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        int widthSpec = width > 0
                ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        ViewGroup.LayoutParams lp = header.getLayoutParams();
        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, 0,
                lp == null ? ViewGroup.LayoutParams.MATCH_PARENT : lp.width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, 0,
                lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height);

        header.measure(childWidth, childHeight);
    }
}
