/*
 * Drives the app's workers under Robolectric through AppHost, which finds queued work specs by tag
 * or unique name and runs them. The first test queues three workers while no screen has started.
 * The two pulls give up, and the preferences worker asks to be retried. The second test watches a
 * camera migration the cloud refuses. Each run ends in success, but it queues the next attempt
 * itself, with an "attempt" number in its input data. The test follows those numbers up to three.
 */
package com.telvilix.workers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.impl.model.WorkSpec;

import com.telvilix.testing.AppHost;
import com.telvilix.testing.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** When the workers stop, retry or queue themselves again. */
@RunWith(RobolectricTestRunner.class)
public class WorkerRulesTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final AppHost mHost = new AppHost();

    @Test
    public void inTheBackgroundThePullsStopAndThePreferencesWait() throws Exception {
        // no screen of the app has been started
        NotificationRetrievalWorker.enqueueWork(mContext);
        UserPreferencesWorker.enqueueWork(mContext);
        ClipRetrievalWorker.enqueueWork(mContext, "clip-1");

        assertEquals(ListenableWorker.Result.failure(), mHost.runWork(mHost.queuedWork(NotificationRetrievalWorker.TAG, 5000)));
        assertEquals(ListenableWorker.Result.failure(), mHost.runWork(mHost.queuedWork("clip-1", 5000)));
        assertEquals(ListenableWorker.Result.retry(), mHost.runWork(mHost.queuedWork(UserPreferencesWorker.TAG, 5000)));
    }

    /**
     * Gives 0 when nothing is queued under the name, and also when the spec has no "attempt"
     * input.
     */
    private int queuedAttempt(String name) {
        WorkSpec work = mHost.queuedWork(name, 5000);
        return work == null ? 0 : work.input.getInt("attempt", 0);
    }

    @Test
    public void aRefusedCameraMigrationIsTriedThreeTimesInAll() throws Exception {
        // nobody is signed in, so the cloud refuses to move the camera
        try (SignedIn session = SignedIn.cloudOnly()) {
            CameraMigrationWorker.enqueueWork(mContext, "camera-1");
            // The migration is queued under a unique name: the tag followed by the camera id.
            String name = CameraMigrationWorker.TAG + "camera-1";
            for (int attempt = 1; attempt <= 3; attempt++) {
                final int expected = attempt;
                // Waits for the spec that the previous run queued, so each pass runs attempt 1,
                // then 2, then 3.
                mHost.runUntil(() -> queuedAttempt(name) == expected, 5000);
                WorkSpec work = mHost.queuedWork(name, 5000);
                assertEquals(attempt, work.input.getInt("attempt", 0));
                // The refusal still gives success, because the worker retries by queuing a new
                // spec rather than by returning retry().
                assertEquals(ListenableWorker.Result.success(), mHost.runWork(work));
            }
            // Lets queued work run for a while longer. The spec found afterwards still carries
            // attempt 3, so the third refusal queued no fourth attempt.
            mHost.run(1000);
            assertEquals(3, queuedAttempt(name));
        }
    }
}
