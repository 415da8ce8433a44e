package com.telvilix.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.telvilix.App;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the Android system for the app under Robolectric: it starts the activities the app asks
 * for, keeps the back stack, moves finished activities out and lets the main looper and the clock run.
 */
public class AppHost {
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    /** Activities started for a result, and the activity each hands its result to. */
    private final Map<Activity, Activity> mCallers = new HashMap<>();

    /** Launches an activity the way the launcher or another app would. */
    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), activityClass);
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        push(controller);
        return controller.get();
    }

    public Activity current() {
        return mStack.isEmpty() ? null : mStack.peek().get();
    }

    /** Lets the app run for the given time, as a user who waits. */
    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Lets the app run until the condition holds; false if it did not within the time. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs until an activity of the class is on top; false if none came. */
    public boolean runUntilShown(Class<? extends Activity> activityClass, long millis) {
        return runUntil(() -> activityClass.isInstance(current()), millis);
    }

    /** The user presses back. */
    public void back() {
        current().onBackPressed();
        step();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            Activity caller = current();
            ShadowActivity.IntentForResult forResult = caller == null ? null : shadowOf(caller).peekNextStartedActivityForResult();
            start(next);
            if (forResult != null && forResult.intent.filterEquals(next) && current() != caller) {
                shadowOf(caller).getNextStartedActivityForResult();
                mCallers.put(current(), caller);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A screen that finished under another one (as it started that one, or later) ends.
        for (Iterator<ActivityController<? extends Activity>> below = mStack.iterator(); below.hasNext(); ) {
            ActivityController<? extends Activity> controller = below.next();
            if (controller != mStack.peek() && controller.get().isFinishing()) {
                below.remove();
                end(controller);
            }
        }
        while (!mStack.isEmpty() && mStack.peek().get().isFinishing()) {
            ActivityController<? extends Activity> finished = mStack.pop();
            pause(finished);
            Activity done = finished.get();
            Activity caller = mCallers.remove(done);
            if (!mStack.isEmpty()) {
                if (caller == mStack.peek().get()) {
                    // A screen started for a result hands it back to the one that asked, as the system does.
                    shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
                // restart() also starts it, as onRestart is followed by onStart
                mStack.peek().restart().resume().visible();
            }
            end(finished);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        if (intent.getComponent() == null) {
            return; // not one of the app's screens (a browser, the store, settings)
        }
        try {
            Class<? extends Activity> activityClass =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!mStack.isEmpty()) {
                    end(mStack.pop());
                }
            }
            push(Robolectric.buildActivity(activityClass, intent));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen below pauses, the new one comes up, then the one below stops (step() ends it if it finished). */
    private void push(ActivityController<? extends Activity> controller) {
        ActivityController<? extends Activity> below = mStack.peek();
        if (below != null) {
            pause(below);
        }
        mStack.push(controller);
        controller.setup();
        if (below != null) {
            stop(below);
        }
    }

    /** The texts the user sees on the current screen, in layout order. */
    public List<String> visibleTexts() {
        return current() == null ? new ArrayList<>() : texts(current().getWindow().getDecorView());
    }

    /** The trimmed, non-blank texts of the visible text views in the view's tree. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** The first view of the type in the view's tree. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The root views of every window shown (activities, dialogs, popups), the newest last. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(global));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Hands an intent to the screen on top, as Android does for a single-top activity (a notification tap). */
    public void newIntent(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), current().getClass());
        mStack.peek().newIntent(intent);
        step();
    }

    /** The screen on top is made anew, as Android does when the device is turned. */
    public void rotate() {
        mStack.peek().recreate();
        step();
    }

    /**
     * The process ends: every activity is destroyed, top first, the app's general background work (a sync under
     * way) ends, and what they queued on the main looper runs, so that none of it reaches the next test's process.
     */
    public void closeAll() {
        while (!mStack.isEmpty()) {
            ActivityController<? extends Activity> controller = mStack.pop();
            if (!controller.get().isDestroyed()) {
                end(controller);
            }
        }
        runUntil(() -> App.sMainExecutor.getActiveCount() == 0 && App.sMainExecutor.getQueue().isEmpty(), 20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the current screen into a PNG file. */
    public void screenshot(String path) throws IOException {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The user presses home: every screen of the app that is started stops, and the app is in the background. */
    public void home() {
        for (ActivityController<? extends Activity> controller : mStack) {
            stop(controller);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pause(ActivityController<? extends Activity> controller) {
        if (controller.get().isResumed()) {
            controller.pause();
        }
    }

    /** Pauses the screen if it is in front, and stops it if it is started. */
    private static void stop(ActivityController<? extends Activity> controller) {
        pause(controller);
        if (!ReflectionHelpers.<Boolean>getField(controller.get(), "mStopped")) {
            controller.stop();
        }
    }

    private static void end(ActivityController<? extends Activity> controller) {
        stop(controller);
        controller.destroy();
    }

    /** The user comes back to the app: the screen on top starts and resumes again. */
    public void returnToApp() {
        mStack.peek().restart().resume().visible();
        step();
    }

    /**
     * The unique work of that name as WorkManager holds it, once the app has queued it (null if it did not
     * within the time).
     */
    public WorkSpec queuedWork(String uniqueName, long millis) {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        ExecutorService database = Executors.newSingleThreadExecutor();
        WorkSpec[] found = new WorkSpec[1];
        try {
            runUntil(() -> {
                try {
                    found[0] = database.submit(() -> {
                        for (WorkInfo info : workManager.getWorkInfosForUniqueWork(uniqueName).get()) {
                            if (info.getState() == WorkInfo.State.ENQUEUED) {
                                return workManager.getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString());
                            }
                        }
                        return null;
                    }).get();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return found[0] != null;
            }, millis);
        } finally {
            database.shutdown();
        }
        return found[0];
    }

    /**
     * Runs queued work now, as WorkManager does once its delay and constraints are met: the worker class
     * made by the app's worker factory, with the request's input and attempt count.
     */
    public ListenableWorker.Result runWork(WorkSpec work) throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        androidx.work.Configuration configuration = workManager.getConfiguration();
        WorkerParameters parameters = new WorkerParameters(UUID.fromString(work.id), work.input, new ArrayList<>(),
                new WorkerParameters.RuntimeExtras(), work.runAttemptCount, work.getGeneration(),
                configuration.getExecutor(), workManager.getWorkTaskExecutor(), configuration.getWorkerFactory(),
                null, null);
        ListenableWorker worker = configuration.getWorkerFactory().createWorkerWithDefaultFallback(
                RuntimeEnvironment.getApplication(), work.workerClassName, parameters);
        java.util.concurrent.Future<ListenableWorker.Result> result = worker.startWork();
        runUntil(result::isDone, 60000);
        return result.get();
    }
}
