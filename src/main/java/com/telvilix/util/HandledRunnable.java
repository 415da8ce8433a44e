/*
 * Runs subclasses on the main thread through one Handler shared by every instance; cancel drops
 * this instance's pending posts.
 */
package com.telvilix.util;

import android.os.Handler;
import android.os.Looper;

public abstract class HandledRunnable implements Runnable
{
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public void cancel()
    {
        sHandler.removeCallbacks(this);
    }

    public boolean execute()
    {
        return sHandler.post(this);
    }

    public boolean executeDelayed(long delay)
    {
        return sHandler.postDelayed(this, delay);
    }

    public boolean executeSingular(long delay)
    {
        // Removing this instance's pending posts first means repeated calls keep only the latest
        // delay.
        sHandler.removeCallbacks(this);
        return sHandler.postDelayed(this, delay);
    }
}
