package com.telvilix.testing;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock as on a device for the app's worker threads: their SystemClock.sleep blocks the thread for that
 * long and leaves the clock alone. Robolectric's own sleep moves the one simulated clock forward at once, so a
 * worker that polls with sleep (the sync's wait for the camera SDK, left running by an earlier test) races the
 * clock and every timed screen element (a snackbar's LENGTH_LONG) ends in the step it appears in. On the main
 * thread sleep still advances the clock, as Robolectric does.
 */
@Implements(SystemClock.class)
public class WorkerSleepBlocks extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        if (Looper.getMainLooper().isCurrentThread()) {
            ShadowPausedSystemClock.sleep(ms);
            return;
        }
        // as SystemClock.sleep: an interrupt does not cut the sleep short and is kept for the caller
        long end = System.nanoTime() + ms * 1_000_000L;
        boolean interrupted = false;
        long left;
        while ((left = end - System.nanoTime()) > 0) {
            try {
                Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
