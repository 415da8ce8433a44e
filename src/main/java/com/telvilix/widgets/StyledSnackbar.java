package com.telvilix.widgets;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.R;

/**
 * Snackbar whose message is drawn in R.color.snackbar_text_color. The colour is carried by a span
 * on the text, so a later setText must apply the span again to keep it.
 */
public final class StyledSnackbar {

    private StyledSnackbar() {
    }

    public static Snackbar make(@NonNull View view, @StringRes int resId, int duration) {
        return make(view, view.getResources().getText(resId), duration);
    }

    public static Snackbar make(@NonNull View view, CharSequence text, int duration) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text == null ? "" : text);
        ForegroundColorSpan color = new ForegroundColorSpan(
                ContextCompat.getColor(view.getContext(), R.color.snackbar_text_color));
        ssb.setSpan(color, 0, ssb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return Snackbar.make(view, ssb, duration);
    }
}
