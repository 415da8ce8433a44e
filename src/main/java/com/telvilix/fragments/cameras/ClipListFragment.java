/*
 * Shows one day's video clips for a single device. When the view is created, a background task
 * fetches clip pages from the remote service on the fragment's own thread pool, gathers the usable
 * rows into a shared list and bulk-inserts them into the clips content table. Two loaders then
 * read the device name (loader 0, for the action bar title and date subtitle) and the clips in
 * range (loader 1, newest first, fed to the adapter). setDate, setSerialNumber and setTimeZone
 * must be called before the view is created, because the adapter, formatter and queries read those
 * fields.
 */
package com.telvilix.fragments.cameras;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.adapters.ClipCursorAdapter;
import com.telvilix.adapters.CursorRecyclerViewAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.VideoClipsTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.util.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClipListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private final static String TAG = "ClipListFragment";
    /**
     * Static and shared by every instance; onViewCreated sets its time zone, so all instances
     * format with the zone set most recently.
     */
    private final static SimpleDateFormat sFormatter = new SimpleDateFormat("EEEE, MMMM dd, yyyy");

    /**
     * Number of responses handled in the current fetch; it is reset to 0 at fetch start and
     * checked by maybeUpdateTable.
     */
    private int mPage;
    private long mRangeEnd;
    private long mRangeStart;
    private String mSerialNumber;
    private TimeZone mTimeZone;
    /**
     * Outstanding page requests: incremented before each request is issued and decremented in
     * maybeUpdateTable once that response has been handled.
     */
    private final AtomicInteger mLatch = new AtomicInteger();
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();
    /**
     * Written from several pool threads, since later pages are parsed on the executor.
     */
    private final Vector<ContentValues> mValuesList = new Vector<>();

    private class GetClipsThread extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            mPage = 0;
            final ContentResolver resolver = getActivity().getContentResolver();
            // Counts the first request before it is made so that its own handling brings the
            // counter back to zero.
            mLatch.getAndAdd(1);
            handleClips(resolver, CameraRequest.getVideoClips(mDeviceId, new Date(mRangeStart), new Date(mRangeEnd)));
            return null;
        }

        /**
         * Handles one page response. An empty result only decrements the counter; otherwise it
         * parses the rows, schedules the next page if there is one, and then decrements.
         */
        private void handleClips(final ContentResolver resolver, final String clipResult)
        {
            if (TextUtils.isEmpty(clipResult))
            {
                maybeUpdateTable(resolver);
                return;
            }

            ++mPage;

            try
            {
                final JSONObject json = new JSONObject(clipResult);
                final JSONArray results = json.optJSONArray("data");

                // If "data" is missing, results is null and length() throws; the catch below
                // absorbs it and the counter is still decremented.
                for (int i = 0; i < results.length(); ++i)
                {
                    final JSONObject object = results.optJSONObject(i);
                    final JSONObject device = object.optJSONObject("device");
                    final String url = object.optString("url");

                    // Clips with no URL, or with one beginning "undefined", are skipped entirely.
                    if (!TextUtils.isEmpty(url) && !url.startsWith("undefined"))
                    {
                        final JSONObject event = object.optJSONObject("event");
                        final ContentValues values = new ContentValues();

                        // Falls back to this fragment's device id when the clip carries no nested
                        // device object.
                        values.put("device_id_fkey", device != null ? device.optString("id") : mDeviceId);
                        values.put("_id", object.optString("id"));
                        values.put("start_time", object.optLong("startTime"));
                        values.put("end_time", object.optLong("endTime"));
                        values.put("event_type", event != null ? event.optString("type") : "");
                        // The length is rounded to a whole number, for example 12.6 becomes 13.
                        values.put("length", Math.round(object.optDouble("length")));
                        values.put("size", object.optLong("size"));
                        values.put("url", url);
                        values.put("gif", object.optString("gif"));
                        values.put("thumb", object.optString("thumb"));
                        values.put("mediumUrl", object.optString("mediumUrl"));
                        values.put("resolution", object.optString("resolution"));

                        mValuesList.add(values);
                    }
                }

                final JSONObject links = json.optJSONObject("links");

                if (links != null)
                {
                    final String nextLink = links.optString("next");

                    // A JSON null next link can come back from optString as the text "null", so
                    // that text also means there is no further page.
                    if (!TextUtils.isEmpty(nextLink) && !nextLink.equalsIgnoreCase("null"))
                    {
                        final String url = "https://api.service.example/video" + nextLink;
                        // Incremented before the next request is scheduled, so the counter cannot
                        // reach zero while that page is still pending.
                        mLatch.getAndAdd(1);
                        mTaskExecutor.execute(() -> {
                            final String result = AlulaRequest.handleNextLink(url);
                            handleClips(resolver, result);
                        });
                    }
                }
            }

            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Reached even after a parse failure, so every response decrements the counter exactly
            // once.
            maybeUpdateTable(resolver);
        }
    }

    @Override
    protected void createAdapter()
    {
        mAdapter = new ClipCursorAdapter(getActivity(), mDeviceId, mSerialNumber,
                mTimeZone, mTaskExecutor);
    }

    /**
     * Trace: one page moves the latch 1→0 and inserts. With two pages, the first response raises
     * the latch to 2, then lowers it to 1; mPage is 1, so it inserts. The second response lowers
     * it to 0 and inserts the whole list again.
     */
    private void maybeUpdateTable(final ContentResolver resolver)
    {
        mLatch.getAndAdd(-1);

        if (mLatch.get() == 0 || mPage == 1)
        {
            // Copies the collected rows for bulkInsert; the list is never cleared, so it keeps
            // growing across calls.
            final ContentValues[] array = new ContentValues[mValuesList.size()];
            mValuesList.toArray(array);
            resolver.bulkInsert(VideoClipsTable.CONTENT_URI, array);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        final Loader<Cursor> loader;

        // Loader 0 reads only the device's name row; any other id queries the clips.
        if (id == 0)
        {
            // Device name
            loader = new CursorLoader(getActivity(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    new String[]{"name"}, null, null, null);
        }

        else
        {
            // Both range bounds are inclusive and concatenated into the selection; only the device
            // id is bound as an argument.
            loader = new CursorLoader(getActivity(), VideoClipsTable.CONTENT_URI, null,
                    "device_id_fkey = ? AND start_time >= " + mRangeStart + " AND start_time <= "
                            + mRangeEnd, new String[]{mDeviceId}, "start_time DESC");
        }

        return loader;
    }

    @Override
    public void onDestroy()
    {
        // Stops the pool from accepting new page tasks; tasks already queued still run.
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Only the clips loader owns the adapter's cursor, so resetting loader 0 leaves the list
        // untouched.
        if (loader.getId() == 1)
        {
            ((CursorRecyclerViewAdapter) mAdapter).swapCursor(null);
            setListShown(true);
            updateEmptyStatus();
            mSwipe.setRefreshing(false);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        if (loader.getId() == 0)
        {
            if (data != null && data.moveToFirst())
            {
                final String name = data.getString(data.getColumnIndex("name"));
                ((ClipCursorAdapter) mAdapter).setDeviceName(name);
                final String title = getString(R.string.camera_clips, name);
                // Holds the range start as an instant; sFormatter then renders it in the camera's
                // time zone for the subtitle.
                final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                calendar.setTimeInMillis(mRangeStart);
                final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                actionBar.setTitle(title);
                actionBar.setSubtitle(sFormatter.format(calendar.getTime()));
            }
        }

        else
        {
            ((CursorRecyclerViewAdapter) mAdapter).swapCursor(data);
            setListShown(true);
            updateEmptyStatus();
            mSwipe.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh()
    {
        mSwipe.setRefreshing(true);
        // Re-runs only the local clips query; it does not fetch from the service again.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        sFormatter.setTimeZone(mTimeZone);
        mSwipe.setEnabled(true);
        setListShown(false);
        setEmptyText(R.string.no_clips_for_date);
        // The fetch runs on the fragment's pool while both loaders start right away on whatever
        // the tables already hold.
        new GetClipsThread().execute(mTaskExecutor, true);
        LoaderManager.getInstance(this).initLoader(0, null, this);
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    public void setDate(long startTimestamp)
    {
        mRangeStart = startTimestamp;
        // The range covers one day from the given start; for example, a start of 0 gives an end of
        // 86,400,000.
        mRangeEnd = startTimestamp + DateUtils.DAY_IN_MILLIS;
    }

    public void setSerialNumber(String serialNumber)
    {
        mSerialNumber = serialNumber;
    }

    public void setTimeZone(TimeZone timeZone)
    {
        mTimeZone = timeZone;
    }
}
