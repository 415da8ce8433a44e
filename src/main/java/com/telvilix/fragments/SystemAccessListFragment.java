/*
 * Lists the active systems so one account user's access to each can be managed, and opens user
 * options for the chosen system. Loader 0 reads non-suspended devices ordered by program_id then
 * name, and feeds the adapter. Loader 1 reads all device user rows, and each time it finishes it
 * restarts loader 0, so changes in access records rebuild the list. A swipe runs RefreshTask on a
 * single-thread executor shared with the adapter, then restarts both loaders.
 */
package com.telvilix.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.UserOptionsActivity;
import com.telvilix.adapters.SystemsAccessCursorAdapter;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Features;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Provides users access to managing other user's system access.
 */
public class SystemAccessListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private static final String TAG = "SystemAccessList";

    /**
     * Id of the user whose access is shown; it is set through setUserId, handed to the adapter in
     * createAdapter, and kept in the saved state under userId.
     */
    protected String mUserId;
    /**
     * One worker thread, shared by the adapter and RefreshTask, so their jobs run one after
     * another; it is shut down in onDestroy.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();

    @Override
    protected void createAdapter()
    {
        mAdapter = new SystemsAccessCursorAdapter(getActivity(), this, mUserId, mTaskExecutor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("userId"))
                mUserId = savedInstanceState.getString("userId");
        }

        // Retaining the instance keeps mUserId and the executor through configuration changes; the
        // saved bundle restores mUserId when the fragment is rebuilt from state instead.
        setRetainInstance(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Loader id 0 is the list shown; any other id watches device users only so that its
        // results trigger a reload of 0.
        if (id == 0)
            return new CursorLoader(getActivity(), DevicesTable.CONTENT_URI, null, "suspended = 0", null, "program_id, name");
        else
            return new CursorLoader(getActivity(), DeviceUsersTable.CONTENT_URI, null, null, null, null);
    }

    @Override
    public void onDestroy()
    {
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onItemClick(View view, int position, long id)
    {
        Cursor cursor = ((SystemsAccessCursorAdapter)mAdapter).getCursor();
        cursor.moveToPosition(position);

        String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));

        // Only systems for which DeviceType.isHelixFamily holds open the options screen; clicks on
        // other systems are ignored.
        if (!DeviceType.isHelixFamily(DeviceType.determineDeviceType(getActivity(), deviceId)))
            return;

        AccountUser user = AccountUser.getUser(getActivity(), mUserId);
        Intent intent = new Intent(getActivity(), UserOptionsActivity.class);
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("userId", mUserId);
        // The parent id comes from the viewed user's own record, looked up by mUserId.
        intent.putExtra("parentId", user.getParentId());
        startActivity(intent);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        if (loader.getId() == 0)
        {
            ((SystemsAccessCursorAdapter)mAdapter).swapCursor(data);
            setListShown(true);
            updateEmptyStatus();
        }
        else
        {
            // Device user data changed, so the system list is queried again; the cursor from
            // loader 1 is not used itself.
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Only loader 0's cursor is held by the adapter, so only its reset releases one.
        if (loader.getId() == 0)
            ((SystemsAccessCursorAdapter)mAdapter).swapCursor(null);
    }

    @Override
    public void onRefresh()
    {
        // The swipe spinner stops at once; the snackbar shows progress instead.
        setRefreshing(false);

        if (!App.isConnected(getActivity()))
        {
            Toast.makeText(getActivity(), R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
            return;
        }

        new RefreshTask().execute(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("userId", mUserId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Restarting loader 1 on every start also restarts loader 0 when it finishes, so returning
        // from the options screen shows fresh access data.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        RecyclerSectionItemDecoration sectionItemDecoration = new RecyclerSectionItemDecoration(R.layout.list_item_section_header, false, (SystemsAccessCursorAdapter)mAdapter);
        getListView().addItemDecoration(sectionItemDecoration);
        setSwipeEnabled(true);
        setListShown(false);
    }

    /**
     * Set the user ID.
     *
     * @param userId    The user ID.
     */
    public void setUserId(String userId)
    {
        mUserId = userId;
    }

    /**
     * This task refreshes the systems and the user access records.
     */
    private final class RefreshTask extends AsyncTask<Void, String, Void>
    {
        private Snackbar mSnackbar;

        RefreshTask()
        {
            super(mTaskExecutor);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            final ContentResolver cr = getActivity().getContentResolver();

            // The message reaches the snackbar through onProgressUpdate.
            publishProgress(getString(R.string.getting_systems));

            // Mark all systems active and clear the cached user records
            ContentValues values = new ContentValues();
            values.put("suspended", false);
            values.put("online", true);
            // The no_notice form of each URI is used for these bulk writes; with no selection,
            // every row is touched.
            cr.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, "no_notice"), values, null, null);

            cr.delete(Uri.withAppendedPath(DeviceUsersTable.CONTENT_URI, "no_notice"), null, null);
            cr.delete(Uri.withAppendedPath(HelixUsersTable.CONTENT_URI, "no_notice"), null, null);

            // Feature data is updated last, after the local tables are reset.
            Features.getInstance().update();
            return null;
        }

        @Override
        protected void onCancelled(Void result)
        {
            if (mSnackbar != null)
            {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Reuses onCancelled to dismiss the snackbar, then restarts both loaders; loader 1
            // finishing restarts loader 0 once more.
            onCancelled(result);
            LoaderManager.getInstance(SystemAccessListFragment.this).restartLoader(0, null, SystemAccessListFragment.this);
            LoaderManager.getInstance(SystemAccessListFragment.this).restartLoader(1, null, SystemAccessListFragment.this);
        }

        @Override
        protected void onPreExecute()
        {
            mSnackbar = StyledSnackbar.make(mSwipe, R.string.querying_account, Snackbar.LENGTH_INDEFINITE);
            // The cancel action asks the task to stop and reloads both loaders at once from
            // whatever the tables hold.
            mSnackbar.setAction(android.R.string.cancel, (view)->
            {
                cancel(true);
                LoaderManager.getInstance(SystemAccessListFragment.this).restartLoader(0, null, SystemAccessListFragment.this);
                LoaderManager.getInstance(SystemAccessListFragment.this).restartLoader(1, null, SystemAccessListFragment.this);
            });
            mSnackbar.show();
        }

        @Override
        protected void onProgressUpdate(String... progress)
        {
            // Only the first progress string is shown; each call replaces the snackbar text.
            mSnackbar.setText(progress[0]);
        }
    }
}
