/*
 * Shows a device's event log as an endlessly scrolling list, fetched from a remote service and
 * kept newest first. Two background tasks share one executor: NextPageTask asks for events older
 * than the last loaded one and appends them, while RecentEventsTask asks for events newer than the
 * first and prepends them. Each task fills mLoaded on the worker and its own mFetched list, then
 * copies mFetched into mEvents, the adapter's list, in onPostExecute. Refresh, resume, view
 * creation, socket connection and scrolling near the end all start tasks. Demo mode skips network
 * loads and takes events from demo data.
 */
package com.telvilix.fragments.panels;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.DeviceEventLogListAdapter;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.listeners.EndlessRecyclerViewScrollListener;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Demo;
import com.telvilix.widgets.PanelEvent;
import com.telvilix.widgets.StyledSnackbar;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLogListFragment extends CustomListFragment {
    /**
     * Length in milliseconds of the slide animation.
     */
    private static final long DURATION = 300;
    private static final String TAG = EventLogListFragment.class.getSimpleName();

    /**
     * Set when a page request returns no data, and passed to the adapter as its end-of-list flag.
     */
    private boolean mNoMore;
    private Snackbar mSnackbar;
    private final ArrayList<PanelEvent> mEvents = new ArrayList<>();
    /**
     * The worker's copy of mEvents, which the tasks read their date bounds from and fill as they
     * fetch; mEvents, the adapter's list, follows it on the main thread in onPostExecute.
     */
    private final ArrayList<PanelEvent> mLoaded = new ArrayList<>();

    /**
     * Both task types run on this pool, one at a time in order, so each reads the bounds the one
     * before left; after shutdown in onDestroy it accepts no new tasks.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();

    @Override
    protected void createAdapter() {
        // The adapter is given mEvents itself, so edits to that list show after
        // notifyDataSetChanged.
        mAdapter = new DeviceEventLogListAdapter(getActivity(), mDeviceId, mEvents);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(false);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("device_id"))
                mDeviceId = savedInstanceState.getString("device_id");
        }

        // The retained instance keeps both event lists and the executor across activity
        // recreation.
        setRetainInstance(true);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Uses the direction LegacyPanelFragment picked just before it swapped this fragment in.
        return MoveAnimation.create(LegacyPanelFragment.sNavAnimationDirection, enter, DURATION);
    }

    @Override
    public void onDestroy() {
        // Tasks already queued still run after shutdown.
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        if (App.sDemoMode) {
            setRefreshing(false);
            return;
        }

        if (App.isConnected(getActivity())) {
            // An empty list loads the first page, shown by its own snackbar; otherwise only newer
            // events are asked for, with the spinner shown until the task ends.
            if (mEvents.size() == 0) {
                new NextPageTask().execute(true);
            } else {
                setRefreshing(true);
                new RecentEventsTask().execute(true);
            }
        } else {
            Toast.makeText(getActivity(), R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
            setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume checks for newer events, or loads the first page if the list is empty.
        onRefresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("device_id", mDeviceId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSocketConnected() {
        // A socket reconnect fetches events newer than the first loaded one.
        new RecentEventsTask().execute(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setSwipeEnabled(true);

        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(getListView().getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Do not load more if using demo mode
                if (App.sDemoMode) {
                    return;
                }
                // Each call asks for the page before the oldest loaded event, and tasks queue in
                // order on the executor.
                new NextPageTask().execute(true);
            }
        };
        getListView().addOnScrollListener(scrollListener);
        getListView().setVerticalScrollBarEnabled(true);

        // Do not load more if using demo mode
        if (App.sDemoMode) {
            return;
        }

        // When nothing is loaded yet, this first task has no date bound in its request.
        new RecentEventsTask().execute(true);
    }

    private class NextPageTask extends AsyncTask<Void, Void, Void> {
        private final ArrayList<PanelEvent> mFetched = new ArrayList<>();

        NextPageTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With nothing loaded, earliest stays null; otherwise the last, oldest event's date is
            // passed as the third argument.
            String earliest = null;

            if (mLoaded.size() > 0) {
                PanelEvent event = mLoaded.get(mLoaded.size() - 1);
                earliest = event.getDateString();
            }

            String response = AlulaRequest.getDeviceEventLog(mDeviceId, null, earliest);

            // An empty response leaves mNoMore unchanged, so later scrolling can retry.
            if (TextUtils.isEmpty(response)) {
                return null;
            }

            try {
                JSONObject json = new JSONObject(response);

                JSONArray array = json.optJSONArray("data");

                if (array == null || array.length() == 0) {
                    // A missing or empty data array marks the end of the log.
                    mNoMore = true;
                    return null;
                }

                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);

                    if (object != null) {
                        // Items without an id get a random UUID, and items without attributes are
                        // skipped.
                        String id = object.optString("id", UUID.randomUUID().toString());
                        JSONObject attributes = object.optJSONObject("attributes");

                        if (attributes != null) {
                            PanelEvent event = new PanelEvent();
                            event.inflate(id, attributes);

                            mFetched.add(event);
                            // The event is added here on the worker so the next queued task reads
                            // the new oldest date.
                            mLoaded.add(event);
                        }
                    }
                }

            } catch (JSONException e) {
                // On a parse error, events parsed before it are kept and still shown.
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on cancellation and, through onPostExecute, on normal completion, removing the
         * loading snackbar either way.
         */
        @Override
        protected void onCancelled(Void result) {
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            onCancelled(result);
            mEvents.addAll(mFetched);
            setListShown(true);

            // The empty text appears only when no events exist at all after the load.
            if (mEvents.size() == 0) {
                setEmptyText(getString(R.string.no_events));
            } else {
                setEmptyText(null);
            }

            ((DeviceEventLogListAdapter) mAdapter).setNoMore(mNoMore || App.sDemoMode);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            // The snackbar appears only for the first load of an empty list; later pages load
            // without it.
            if (mEvents.size() == 0) {
                mSnackbar = StyledSnackbar.make(getListView(), R.string.dialog_retrieving_events_title, BaseTransientBottomBar.LENGTH_INDEFINITE);
                mSnackbar.show();
            }
        }

    }

    private class RecentEventsTask extends AsyncTask<Void, Void, Boolean> {
        private final ArrayList<PanelEvent> mFetched = new ArrayList<>();

        RecentEventsTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (App.sDemoMode) {
                // In demo mode, events go only into mFetched, and the method returns true so the
                // list is redrawn.
                Demo.createPanelEvents(getActivity(), mFetched);
                return true;
            }

            // The first, newest loaded event's date bounds the request; it is null when nothing is
            // loaded.
            String latest = mLoaded.size() > 0 ? mLoaded.get(0).getDateString() : null;
            String response = AlulaRequest.getDeviceEventLog(mDeviceId, latest, null);

            // A false result means nothing new arrived, so onPostExecute skips notifying the
            // adapter.
            if (TextUtils.isEmpty(response)) {
                return false;
            }

            boolean added = false;

            try {
                JSONObject json = new JSONObject(response);

                JSONArray array = json.optJSONArray("data");

                if (array == null || array.length() == 0) {
                    return false;
                }

                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);

                    if (object != null) {
                        String id = object.optString("id", UUID.randomUUID().toString());
                        JSONObject attributes = object.optJSONObject("attributes");

                        if (attributes != null) {
                            PanelEvent event = new PanelEvent();
                            event.inflate(id, attributes);

                            added = true;
                            // Inserting at the count fetched so far (and these at 0 in onPostExecute)
                            // keeps the response's
                            // order ahead of the existing events: with [A, B] present and two new
                            // items r0 and r1, the list becomes [r0, r1, A, B].
                            mLoaded.add(mFetched.size(), event);
                            mFetched.add(event);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return added;
        }

        @Override
        protected void onCancelled(Boolean result) {
            // The spinner is cleared on both cancellation and completion.
            setRefreshing(false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onCancelled(result);
            // Prepending the whole block keeps the fetched order ahead of existing events,
            // matching mLoaded.
            mEvents.addAll(0, mFetched);
            
            if (result) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
