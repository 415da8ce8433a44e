/*
 * Shows the Play in-app review flow at most once per 92-day window and never in demo mode.
 * maybePromptForReview is the entry point: it asks shouldCheckForReview, which stamps the check
 * time as soon as it says yes. It then calls checkUserReview, which requests review info, launches
 * the flow and stamps the time again when the flow completes.
 */
package com.telvilix.util;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.telvilix.App;

/**
 * Provides a very basic API to prompt for a Play Store review, and to make sure users aren't
 * prompted too many times.
 */
public class SimpleReviewManager {
    private SimpleReviewManager() {}

    /**
     * If the request for review info fails, nothing is shown, yet the stamp saved by
     * shouldCheckForReview still holds off another attempt for the full window.
     */
    private static void checkUserReview(Activity activity) {
        final ReviewManager reviewManager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> portRequest = reviewManager.requestReviewFlow();

        portRequest.addOnCompleteListener(request -> {
            if (request.isSuccessful()) {
                ReviewInfo reviewInfo = request.getResult();
                Task<Void> portReview = reviewManager.launchReviewFlow(activity, reviewInfo);
                portReview.addOnCompleteListener(review -> {
                    Persistence.saveReviewCheckTime(activity, System.currentTimeMillis());
                });
            }
        });
    }

    public static void maybePromptForReview(Activity activity) {
        if (App.sDemoMode) {
            return;
        }

        if (shouldCheckForReview(activity)) {
            checkUserReview(activity);
        }
    }

    private static boolean shouldCheckForReview(Context ctx) {
        long now = System.currentTimeMillis();
        long lastReviewCheck = Persistence.getReviewCheckTime(ctx);

        // Prompt at most once every 92 days.
        if (lastReviewCheck + (92 * DateUtils.DAY_IN_MILLIS) < now) {
            // Saving before the flow runs means a failed or dismissed flow still counts as this
            // window's prompt; a check stamped on day 10 allows the next one only once the current
            // time passes day 102.
            Persistence.saveReviewCheckTime(ctx, now);
            return true;
        }
        return false;
    }
}
