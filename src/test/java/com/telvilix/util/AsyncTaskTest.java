/*
 * Runs the app's own AsyncTask under Robolectric. A Task records its callbacks in a shared event
 * list and uses three latches, so the test can hold the background step, release it and know when
 * it has ended. The test then pumps the paused main looper until the callbacks posted to it are
 * delivered. One test checks that pre- and post-execute run on the main thread with the doubled
 * result. The other checks that cancelling during the background step reports onCancelled instead
 * of onPostExecute.
 */
package com.telvilix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskTest {

    private final List<String> mEvents = new ArrayList<>();

    /**
     * mStarted fires once doInBackground is entered, and mRelease holds it for up to 5 s. mDone is
     * counted down in the finally block, so it fires on the normal path and on the interrupted
     * path alike.
     */
    private class Task extends AsyncTask<Integer, Void, Integer> {
        final CountDownLatch mStarted = new CountDownLatch(1);
        final CountDownLatch mRelease = new CountDownLatch(1);
        final CountDownLatch mDone = new CountDownLatch(1);

        @Override
        protected void onPreExecute() {
            mEvents.add("pre:" + (Looper.myLooper() == Looper.getMainLooper()));
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            mStarted.countDown();
            try {
                mRelease.await(5, TimeUnit.SECONDS);
                return params[0] * 2;
            } catch (InterruptedException e) {
                return null;
            } finally {
                mDone.countDown();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            mEvents.add("post:" + result + ":" + (Looper.myLooper() == Looper.getMainLooper()));
        }

        @Override
        protected void onCancelled(Integer result) {
            mEvents.add("cancelled");
        }
    }

    @Test
    public void deliversTheResultOnTheMainThread() throws Exception {
        Task task = new Task();
        // 21 reaches doInBackground as params[0] and is doubled to the 42 the assertion expects.
        task.execute(true, 21);
        task.mRelease.countDown();
        assertTrue(task.mDone.await(5, TimeUnit.SECONDS));
        // Results from the worker are only delivered when the paused main looper is idled. The
        // loop polls up to 50 times at 20 ms, about 1 s, and stops as soon as both events are in.
        for (int i = 0; i < 50 && mEvents.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("pre:true", "post:42:true"), mEvents);
    }

    @Test
    public void aCancelledTaskReportsCancelInsteadOfItsResult() throws Exception {
        Task task = new Task();
        task.execute(true, 1);
        assertTrue(task.mStarted.await(5, TimeUnit.SECONDS));
        // Whether or not cancel breaks the await, counting down mRelease right after lets
        // doInBackground finish, so mDone always fires.
        assertTrue(task.cancel(true));
        task.mRelease.countDown();
        assertTrue(task.mDone.await(5, TimeUnit.SECONDS));
        // A fixed 20 rounds with no early exit, because the test must also show that no post event
        // arrives later.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(task.isCancelled());
        assertEquals(List.of("pre:true", "cancelled"), mEvents);
        assertFalse(mEvents.stream().anyMatch(e -> e.startsWith("post")));
    }
}
