// Stand-in for the chips input library's ChipsInput, written for this app (not the library
// itself). A ScrollView built in code holding the chips (in rows that wrap), an EditText after
// them, and under it the entries of the filterable list whose label contains the typed text.
// Tapping an entry adds it as a chip, tapping a chip removes it, and Delete in an empty text
// field removes the last chip. A ChipValidator that says a new chip equals a chip already
// selected stops the add. Listeners hear every add and removal with the new number of chips,
// and every text change.
package com.materialchips;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.materialchips.model.ChipInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChipsInput extends ScrollView {
    public interface ChipsListener {
        void onChipAdded(ChipInterface chip, int newSize);

        void onChipRemoved(ChipInterface chip, int newSize);

        void onTextChanged(CharSequence text);
    }

    /** Tells whether two chips count as the same one (then the second is not added). */
    public interface ChipValidator {
        boolean areEquals(ChipInterface chip1, ChipInterface chip2);
    }

    private static final int MAX_SUGGESTIONS = 20;

    private final float mDensity;
    private final FlowLayout mChipArea;
    private final EditText mEditText;
    private final LinearLayout mSuggestions;
    private final List<ChipInterface> mSelected = new ArrayList<>();
    private final List<View> mChipViews = new ArrayList<>();
    private final List<ChipsListener> mListeners = new ArrayList<>();
    private List<? extends ChipInterface> mFilterable = new ArrayList<>();
    private ChipValidator mValidator;
    private boolean mScrollingEnabled = true;

    public ChipsInput(Context context) {
        this(context, null);
    }

    /**
     * Only the attributes that ScrollView itself reads are used here; the library's widget also
     * reads its own XML attributes, such as the hint and the chip colours, which this stub
     * ignores.
     */
    public ChipsInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        setFillViewport(true);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        mChipArea = new FlowLayout(context, (int) (4 * mDensity));
        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        mEditText.setMinWidth((int) (80 * mDensity));
        mEditText.setBackground(null);
        mChipArea.addView(mEditText);
        mSuggestions = new LinearLayout(context);
        mSuggestions.setOrientation(LinearLayout.VERTICAL);
        content.addView(mChipArea, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(mSuggestions, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showSuggestions(s.toString());
                for (ChipsListener l : new ArrayList<>(mListeners)) {
                    l.onTextChanged(s);
                }
            }
        });
        mEditText.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                    && mEditText.getText().length() == 0 && !mSelected.isEmpty()) {
                removeChip(mSelected.get(mSelected.size() - 1));
                return true;
            }
            return false;
        });
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mScrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mScrollingEnabled ? super.onTouchEvent(ev) : false;
    }

    public void setFilterableList(List<? extends ChipInterface> list) {
        mFilterable = list == null ? new ArrayList<ChipInterface>() : new ArrayList<>(list);
        showSuggestions(mEditText.getText().toString());
    }

    public List<? extends ChipInterface> getFilterableList() {
        return mFilterable;
    }

    public void setChipValidator(ChipValidator validator) {
        mValidator = validator;
    }

    public void addChipsListener(ChipsListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public EditText getEditText() {
        return mEditText;
    }

    public List<? extends ChipInterface> getSelectedChipList() {
        return new ArrayList<>(mSelected);
    }

    /**
     * This is the only way to add a chip here; the library also offers addChip overloads that take
     * an id, an icon, a label and info, and it can remove a chip by id or by label.
     */
    public void addChip(ChipInterface chip) {
        if (chip == null) {
            return;
        }
        if (mValidator != null) {
            for (ChipInterface existing : mSelected) {
                if (mValidator.areEquals(existing, chip)) {
                    return;
                }
            }
        }
        mSelected.add(chip);
        View view = chipView(chip);
        mChipViews.add(view);
        // Chips stay before the text field.
        mChipArea.addView(view, mChipArea.getChildCount() - 1);
        for (ChipsListener l : new ArrayList<>(mListeners)) {
            l.onChipAdded(chip, mSelected.size());
        }
    }

    /** Removes the chip; when the same chip was added more than once, its last occurrence. */
    public void removeChip(ChipInterface chip) {
        removeAt(mSelected.lastIndexOf(chip));
    }

    private void removeAt(int index) {
        if (index < 0 || index >= mSelected.size()) {
            return;
        }
        ChipInterface chip = mSelected.remove(index);
        mChipArea.removeView(mChipViews.remove(index));
        for (ChipsListener l : new ArrayList<>(mListeners)) {
            l.onChipRemoved(chip, mSelected.size());
        }
    }

    /**
     * Each chip shows only its label and a cross. The avatar and the info that ChipInterface
     * carries are never shown, unlike the library's chip view, which can show an avatar icon.
     */
    private View chipView(final ChipInterface chip) {
        TextView view = new TextView(getContext());
        view.setText(chip.getLabel() + "  \u2715");
        view.setTextColor(Color.BLACK);
        int h = (int) (10 * mDensity);
        int v = (int) (4 * mDensity);
        view.setPadding(h, v, h, v);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(224, 224, 224));
        background.setCornerRadius(16 * mDensity);
        view.setBackground(background);
        view.setOnClickListener(x -> removeAt(mChipViews.indexOf(x)));
        return view;
    }

    private void showSuggestions(String text) {
        mSuggestions.removeAllViews();
        String query = text.trim().toLowerCase(Locale.getDefault());
        if (query.isEmpty()) {
            return;
        }
        int shown = 0;
        for (final ChipInterface chip : mFilterable) {
            String label = chip.getLabel() == null ? "" : chip.getLabel();
            if (!label.toLowerCase(Locale.getDefault()).contains(query)) {
                continue;
            }
            TextView row = new TextView(getContext());
            row.setText(label);
            int pad = (int) (8 * mDensity);
            row.setPadding(pad, pad, pad, pad);
            row.setOnClickListener(x -> {
                mEditText.setText("");
                addChip(chip);
            });
            mSuggestions.addView(row);
            if (++shown >= MAX_SUGGESTIONS) {
                break;
            }
        }
    }

    /** Lays its children out in rows, wrapping to a new row when one is full. */
    private static final class FlowLayout extends ViewGroup {
        private final int mGap;

        FlowLayout(Context context, int gap) {
            super(context);
            mGap = gap;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
            int inner = maxWidth == Integer.MAX_VALUE ? Integer.MAX_VALUE : maxWidth - getPaddingLeft() - getPaddingRight();
            int x = 0;
            int y = 0;
            int rowHeight = 0;
            int widest = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                child.measure(MeasureSpec.makeMeasureSpec(inner == Integer.MAX_VALUE ? 0 : inner,
                                inner == Integer.MAX_VALUE ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int w = child.getMeasuredWidth();
                if (x > 0 && x + w > inner) {
                    x = 0;
                    y += rowHeight + mGap;
                    rowHeight = 0;
                }
                x += w + mGap;
                widest = Math.max(widest, x);
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
            int width = maxWidth == Integer.MAX_VALUE ? widest + getPaddingLeft() + getPaddingRight() : maxWidth;
            setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int inner = r - l - getPaddingLeft() - getPaddingRight();
            int x = 0;
            int y = 0;
            int rowHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                if (x > 0 && x + w > inner) {
                    x = 0;
                    y += rowHeight + mGap;
                    rowHeight = 0;
                }
                child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
                x += w + mGap;
                rowHeight = Math.max(rowHeight, h);
            }
        }
    }
}
