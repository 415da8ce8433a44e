/*
 * Shows the door-lock event log for one device and Z-Wave node, newest first, and fills it on a
 * background task that asks the device for records one at a time. The task reads the lock's record
 * capacity from stored static-state JSON, requests record 0, and waits on mLatch until
 * onLoadFinished stores the first row's record_number in mFirstIndex. It then walks backwards
 * through record numbers with a one-second gap, pausing after every 20 on mScrollLatch until the
 * scroll listener sees the list's bottom. Loader 1 keeps mOnline current, and each lock
 * notification broadcast requests record 0 again.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.LockEventLogCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.LockEventLogTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class LockEventLogListFragment extends CustomListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Set only while the task waits for the newest record, and counted down by onLoadFinished;
     * volatile because the worker writes it and the UI thread reads it.
     */
    private volatile CountDownLatch mLatch;
    /**
     * Non-null only while the task pauses after a batch of 20; the scroll listener and onDestroy
     * release it.
     */
    private volatile CountDownLatch mScrollLatch;
    /**
     * record_number of the newest stored row, or -1 until onLoadFinished sets it for the current
     * run.
     */
    private final AtomicInteger mFirstIndex = new AtomicInteger(-1);
    /**
     * First index of the last run that was not cancelled; the backward walk stops on reaching it,
     * so later runs do not walk the whole log again.
     */
    private final AtomicInteger mLastFirstIndex = new AtomicInteger();
    private int mNodeId;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each notification asks the device again for record 0, the newest entry.
            CommPathChooser.getBestPath(mDeviceId).requestZwaveDoorLockLog(mDeviceId, mNodeId, 0);
        }
    };
    /**
     * Treated as online until loader 1 reports otherwise; onRefresh and the task's loop both read
     * it.
     */
    private boolean mOnline = true;

    private final RecyclerView.OnScrollListener mScroller = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            //Check if we are on the bottom of the list
            int maxPosition = mLayoutManager.getItemCount() - 1;
            int lastPosition = mLayoutManager.findLastCompletelyVisibleItemPositions(null)[0];
            // On an empty list maxPosition is -1, the same value as NO_POSITION, so the second
            // test keeps an empty list from releasing the pause.
            if (lastPosition == maxPosition && lastPosition != RecyclerView.NO_POSITION) {
                // Notify task to make the next request
                if (mScrollLatch != null)
                    mScrollLatch.countDown();
            }
        }
    };
    private ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();
    private GetLockEventLogTask mTask;

    @Override
    protected void createAdapter() {
        mAdapter = new LockEventLogCursorAdapter(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("device_id"))
                mDeviceId = savedInstanceState.getString("device_id");
            if (savedInstanceState.containsKey("node_id"))
                mNodeId = savedInstanceState.getInt("node_id");
        }
        // Keeps this instance, with its task, executor and latches, across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 returns log rows for this device and node, newest first by timestamp_sort; any
        // other id returns the online column of the device's own row.
        if (id == 0) {
            return new CursorLoader(getActivity(), LockEventLogTable.CONTENT_URI, null,
                    "device_id_fkey = ? AND zwave_node_id_fkey = ?",
                    new String[]{mDeviceId, String.valueOf(mNodeId)}, "timestamp_sort DESC");
        } else {
            return new CursorLoader(getActivity(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    new String[]{"online"}, null, null, null);
        }
    }

    @Override
    public void onDestroy() {
        // Both latches are counted down so a worker blocked in await returns; mScrollLatch.await
        // has no timeout and would otherwise wait forever.
        if (mTask != null)
            mTask.cancel(true);
        mTaskExecutor.shutdown();
        if (mLatch != null)
            mLatch.countDown();

        if (mScrollLatch != null)
            mScrollLatch.countDown();

        super.onDestroy();
    }

    @Override
    protected void onSocketConnected() {
        onRefresh();
    }

    @Override
    protected void onSocketDisconnected() {
        // Do nothing
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int loaderId = loader.getId();
        if (loaderId == 0) {
            ((LockEventLogCursorAdapter) mAdapter).swapCursor(cursor);

            setListShown(true);
            mSwipe.setRefreshing(false);
            updateEmptyStatus();

            if (mAdapter.getItemCount() > 0) {
                // Only while the task waits: the first row, the newest, supplies the starting
                // record number before the task is woken. An empty result leaves the task waiting
                // until its 15-second timeout.
                if (mLatch != null) {
                    if (cursor.moveToFirst()) {
                        mFirstIndex.set(cursor.getInt(cursor.getColumnIndex("record_number")));
                    }
                    mLatch.countDown();
                }
            }
        } else if (loaderId == 1) {
            // Retrieve Helix online status
            mOnline = cursor != null && cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndex("online")) == 1;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == 0)
            ((LockEventLogCursorAdapter) mAdapter).swapCursor(null);
    }

    @Override
    public void onRefresh() {
        // The spinner is cleared at once because progress shows in a snackbar; nothing starts
        // while offline, in demo mode, or while a task already exists.
        mSwipe.setRefreshing(false);
        if (!isConnectedAndOnline(mDeviceId, mOnline))
            return;

        if (!App.sDemoMode && mTask == null) {
            mTask = new GetLockEventLogTask(mTaskExecutor);
            mTask.execute(true);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("device_id", mDeviceId);
        outState.putInt("node_id", mNodeId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        // Registered here and removed in onStop, so notifications trigger requests only between
        // the two.
        mBroadcastMan.registerReceiver(mReceiver, new IntentFilter("ACTION_ZWAVE_DOORLOCK_NOTIFICATION"));
        super.onStart();

        // Send request
        new HandledRunnable() {
            @Override
            public void run() {
                // Runs one second after start; isAdded guards against the fragment having been
                // detached in the meantime.
                if (isAdded())
                    onRefresh();
            }
        }.executeDelayed(1000);
    }

    @Override
    public void onStop() {
        mBroadcastMan.unregisterReceiver(mReceiver);
        super.onStop();
    }

    @UiThread
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no saved state the whole log table is emptied, so the list shows only records
        // fetched from now on.
        getListView().addOnScrollListener(mScroller);
        // Clear log table on first load
        if (savedInstanceState == null)
            getActivity().getContentResolver().delete(LockEventLogTable.CONTENT_URI, null, null);

        setEmptyText(R.string.no_events);
        mSwipe.setEnabled(true);
        setListShown(false);

        // Loader 1 supplies mOnline and loader 0 feeds the adapter.
        LoaderManager.getInstance(this).initLoader(1, null, this);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Loader 0's query and the task both read this; without the call it stays 0 unless restored
     * from saved state.
     */
    public void setNodeId(int nodeId) {
        this.mNodeId = nodeId;
    }

    /**
     * Runs one retrieval pass; mSnackbar shows page progress and a cancel action.
     */
    private final class GetLockEventLogTask extends AsyncTask<Void, Integer, Void> {
        private Snackbar mSnackbar;

        GetLockEventLogTask(ThreadPoolExecutor executor) {
            super(executor);
        }

        @WorkerThread
        @Override
        protected Void doInBackground(Void... args) {

            // Stays 0 if the row, the JSON or the key is missing; then the loop body never runs
            // and only record 0 is requested.
            int lockLogCount = 0;

            // Retrieve maxRecordsStored from Static State
            Cursor cursor = getActivity().getContentResolver().query(ZWaveDevicesTable.CONTENT_URI,
                    new String[]{"static_state_data"},
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{mDeviceId, String.valueOf(mNodeId)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String staticJsonStr = cursor.getString(cursor.getColumnIndex("static_state_data"));
                    if (!TextUtils.isEmpty(staticJsonStr)) {
                        try {
                            JSONObject json = new JSONObject(staticJsonStr);

                            JSONObject doorLockLoggingObj = json.optJSONObject("doorLockLoggingRecordsSupportedReport");
                            if (doorLockLoggingObj != null) {
                                lockLogCount = doorLockLoggingObj.optInt("maxRecordsStored", 0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                cursor.close();
            }

            // Reset before the request so a value from an earlier run is not taken as this run's
            // start.
            mFirstIndex.set(-1);
            // Get most recent records first
            CommPathChooser.getBestPath(mDeviceId).requestZwaveDoorLockLog(mDeviceId, mNodeId, 0);
            // Sleep until latch releases or 15 seconds pass
            mLatch = new CountDownLatch(1);
            try {
                // Returns on countdown or after 15 seconds; after a timeout with no rows
                // mFirstIndex is still -1 and the walk is skipped.
                mLatch.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // -1 tells onProgressUpdate to dismiss the snackbar.
                publishProgress(-1);
                e.printStackTrace();
            }
            mLatch = null;

            if (mFirstIndex.get() > -1 && !isCancelled()) {
                // Go back through the lock logs starting below the first index
                int index = mFirstIndex.get();
                int page = 1;
                // Example: lockLogCount 5 and first index 2 request 1, 5, 4, 3 for i = 1 to 4,
                // wrapping from 0 to lockLogCount, so with record 0 there are five requests. The
                // loop also ends once the index last requested equals the previous run's first
                // index.
                for (int i = 1; i < lockLogCount && mLastFirstIndex.get() != index; i++) {
                    // Stops early on cancel, a lost connection, or the device going offline.
                    if (isCancelled() || !CommPathChooser.getBestPath(mDeviceId).isConnected() || !mOnline)
                        break;

                    if (--index == 0) index = lockLogCount;

                    CommPathChooser.getBestPath(mDeviceId).requestZwaveDoorLockLog(mDeviceId, mNodeId, index);
                    // Publish progress
                    int itemStartNo = (page * 20) - 19;
                    final int itemEndNo = Math.min(page * 20, lockLogCount);

                    if (isCancelled()) {
                        break;
                    }

                    // Order is start, end, total, and requests made so far, matching
                    // onProgressUpdate.
                    publishProgress(itemStartNo, itemEndNo, lockLogCount, i + 1);

                    SystemClock.sleep(1000);
                    // Wait for the user to scroll to the bottom after every 20 records
                    if ((i + 1) % 20 == 0) {
                        mScrollLatch = new CountDownLatch(1);
                        try {
                            // The snackbar is hidden during the pause, and the next progress
                            // update shows it again.
                            publishProgress(-1);
                            mScrollLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        page++;
                        mScrollLatch = null;
                    }
                }
            }

            // Only a pass that was not cancelled stores its first index as the stopping point for
            // the next run.
            if (!isCancelled())
                mLastFirstIndex.set(mFirstIndex.get());

            return null;
        }

        @UiThread
        @Override
        protected void onCancelled() {
            // Clearing mTask lets onRefresh start a new task.
            mTask = null;
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
        }

        @UiThread
        @Override
        protected void onPostExecute(Void aVoid) {
            // Normal completion needs the same cleanup as cancellation.
            onCancelled();
        }

        @UiThread
        @Override
        protected void onPreExecute() {
            mSnackbar = StyledSnackbar.make(mSwipe,
                    R.string.prog_dialog_retrieving_logs_title, Snackbar.LENGTH_INDEFINITE);
            // The cancel button hides the snackbar and cancels the task.
            mSnackbar.setAction(android.R.string.cancel, v -> {
                mSnackbar.dismiss();
                cancel(true);
            });
            mSnackbar.show();
        }

        @UiThread
        @Override
        protected void onProgressUpdate(Integer... values) {
            // values is either {-1} or {start, end, total, done}.
            if (values[0] == -1 || isCancelled()) {
                mSnackbar.dismiss();
            } else {
                int pageStart = values[0];
                int pageEnd = values[1];
                int max = values[2];
                int at = values[3];

                String text = getResources().getString(R.string.prog_dialog_retrieving_logs_progress, pageStart, pageEnd, max, at);
                mSnackbar.setText(text);
                mSnackbar.show();
            }
        }
    }
}
