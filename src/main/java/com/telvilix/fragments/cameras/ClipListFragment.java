package com.telvilix.fragments.cameras;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.network.remote.handlers.CameraResponse;
import com.telvilix.util.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Lists one device's video clips for a single day. A background task downloads every page of clips
 * from the service into VideoClipsTable. Loader 1 shows the stored clips, and loader 0 reads the
 * device name for the title.
 */
public class ClipListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private final static String TAG = "ClipListFragment";
    private final static SimpleDateFormat sFormatter = new SimpleDateFormat("EEEE, MMMM dd, yyyy");

    private long mRangeEnd;
    private long mRangeStart;
    private String mSerialNumber;
    private TimeZone mTimeZone;
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();

    private class GetClipsThread extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            // Every page is stored as it arrives; loader 1 observes the table and shows them.
            final ContentResolver resolver = getActivity().getContentResolver();
            CameraResponse.handleClips(resolver, CameraRequest.getVideoClips(mDeviceId, new Date(mRangeStart), new Date(mRangeEnd)));
            return null;
        }
    }

    @Override
    protected void createAdapter()
    {
        mAdapter = new ClipCursorAdapter(getActivity(), mDeviceId, mSerialNumber,
                mTimeZone, mTaskExecutor);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        final Loader<Cursor> loader;

        if (id == 0)
        {
            // Device name
            loader = new CursorLoader(getActivity(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    new String[]{"name"}, null, null, null);
        }

        else
        {
            // Both range ends are inclusive, and the newest clips come first. The device id is
            // bound as an argument, while the range bounds are concatenated as numbers.
            loader = new CursorLoader(getActivity(), VideoClipsTable.CONTENT_URI, null,
                    "device_id_fkey = ? AND start_time >= " + mRangeStart + " AND start_time <= "
                            + mRangeEnd, new String[]{mDeviceId}, "start_time DESC");
        }

        return loader;
    }

    @Override
    public void onDestroy()
    {
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Only the clip loader's cursor is held by the adapter.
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
                // The calendar's zone does not change the instant. The subtitle's day comes from
                // sFormatter, which uses mTimeZone.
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
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // sFormatter is static, so this zone applies to every instance. setTimeZone must be called
        // before the view is created.
        sFormatter.setTimeZone(mTimeZone);
        mSwipe.setEnabled(true);
        setListShown(false);
        setEmptyText(R.string.no_clips_for_date);
        new GetClipsThread().execute(mTaskExecutor, true);
        LoaderManager.getInstance(this).initLoader(0, null, this);
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    /**
     * The range runs from the start to 24 hours later. A start of 1,000,000 gives an end of
     * 87,400,000. Call this before the view is created.
     */
    public void setDate(long startTimestamp)
    {
        mRangeStart = startTimestamp;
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
