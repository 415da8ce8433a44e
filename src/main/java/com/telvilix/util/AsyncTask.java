package com.telvilix.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background task in the shape of android.os.AsyncTask, but run on an executor the caller owns.
 *
 * The boolean passed to execute says where the callbacks run. With true, onPreExecute,
 * onProgressUpdate, onPostExecute and onCancelled are delivered on the main thread through a
 * main-looper handler, so they may touch views. With false they run on the thread that happens to
 * be at hand (the caller for onPreExecute, the worker for the rest), for tasks that only do
 * background work. doInBackground itself never sees the flag.
 *
 * A task runs once. Further execute calls are ignored until reset() re-arms it, which lets a
 * holder keep one task object and run it again.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Used by tasks built without an executor of their own.
     */
    private static final ThreadPoolExecutor sDefaultExecutor = newCachedThreadPool();

    private final ThreadPoolExecutor mExecutor;
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private final AtomicBoolean mStarted = new AtomicBoolean();
    private final AtomicBoolean mInvoked = new AtomicBoolean();
    private final AtomicBoolean mFinished = new AtomicBoolean();
    /**
     * Bumped by reset(), so a run that is still going on cannot deliver into the next one.
     */
    private final AtomicInteger mGeneration = new AtomicInteger();

    private volatile boolean mOnMainThread = true;
    private volatile Future<?> mFuture;

    public AsyncTask() {
        this(sDefaultExecutor);
    }

    public AsyncTask(ThreadPoolExecutor executor) {
        mExecutor = executor;
    }

    /**
     * Like Executors.newCachedThreadPool, but typed as a ThreadPoolExecutor: threads are made as
     * needed and die after 60 s idle.
     */
    public static ThreadPoolExecutor newCachedThreadPool() {
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
    }

    /**
     * One thread, unbounded queue: tasks run one at a time in the order they were executed.
     */
    public static ThreadPoolExecutor newSingleThreadExecutor() {
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Asks the task to stop. A task that is still queued never runs doInBackground; a running one
     * finishes it, and its result goes to onCancelled instead of onPostExecute. Either way
     * onCancelled is delivered once. A task that was never executed keeps the flag, and its next
     * run ends in onCancelled. A finished task is left alone.
     *
     * @return false if the task had already been cancelled or had finished
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        if (mFinished.get() || !mCancelled.compareAndSet(false, true)) {
            return false;
        }

        Future<?> future = mFuture;
        if (future != null) {
            future.cancel(mayInterruptIfRunning);
            // Still queued: the worker will never run, so the cancellation is reported from here.
            if (mInvoked.compareAndSet(false, true)) {
                final int generation = mGeneration.get();
                post(() -> finish(null, generation));
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    protected abstract Result doInBackground(Params... params);

    /**
     * Same as execute(true, params): the callbacks run on the main thread.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        return execute(mExecutor, true, params);
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(boolean onMainThread, Params... params) {
        return execute(mExecutor, onMainThread, params);
    }

    /**
     * Runs this once on the given executor instead of the task's own.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(final ThreadPoolExecutor executor,
            boolean onMainThread, final Params... params) {
        if (!mStarted.compareAndSet(false, true)) {
            return this;
        }
        mOnMainThread = onMainThread;
        final int generation = mGeneration.get();

        if (onMainThread && Looper.myLooper() != Looper.getMainLooper()) {
            // onPreExecute must run before doInBackground starts, so the work is queued from the
            // main thread right after it.
            sHandler.post(() -> start(executor, params, generation));
        } else {
            start(executor, params, generation);
        }
        return this;
    }

    private void finish(Result result, int generation) {
        if (generation != mGeneration.get() || !mFinished.compareAndSet(false, true)) {
            return;
        }
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    protected void onCancelled() {
    }

    /**
     * Runs instead of onPostExecute once the task was cancelled. The result is null when
     * doInBackground never ran or threw.
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onPostExecute(Result result) {
    }

    protected void onPreExecute() {
    }

    @SuppressWarnings({"unchecked"})
    protected void onProgressUpdate(Progress... values) {
    }

    private void post(Runnable runnable) {
        if (mOnMainThread) {
            sHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Called from doInBackground. Dropped once the task is cancelled.
     */
    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        if (isCancelled()) {
            return;
        }
        final int generation = mGeneration.get();
        post(() -> {
            if (generation == mGeneration.get() && !isCancelled()) {
                onProgressUpdate(values);
            }
        });
    }

    /**
     * Re-arms a task that was executed before, so execute runs it again. A run still going on
     * delivers nothing once this was called.
     */
    public void reset() {
        mGeneration.incrementAndGet();
        mFuture = null;
        mCancelled.set(false);
        mInvoked.set(false);
        mFinished.set(false);
        mStarted.set(false);
    }

    private void start(ThreadPoolExecutor executor, final Params[] params, final int generation) {
        // A reset between execute and this posted start dropped the run.
        if (generation != mGeneration.get()) {
            return;
        }

        onPreExecute();

        mFuture = executor.submit(() -> {
            if (generation != mGeneration.get() || !mInvoked.compareAndSet(false, true)) {
                return;
            }

            Result result = null;
            try {
                result = doInBackground(params);
            } catch (RuntimeException e) {
                // A failed run ends like a cancelled one, so its onPostExecute never sees a result
                // that was not produced.
                e.printStackTrace();
                mCancelled.set(true);
            }

            final Result delivered = result;
            post(() -> finish(delivered, generation));
        });
    }
}
