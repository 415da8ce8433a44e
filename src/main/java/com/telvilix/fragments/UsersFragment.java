/*
 * Shows the signed-in account's sub-users in a sectioned list, lets the user filter them by name,
 * open one to manage it, or delete one from a long-press menu. Two cursor loaders feed the
 * adapter: the full list and a filtered list, switched by maybeSearch as the search text changes.
 * Refresh and delete calls to the service run as tasks on one shared single-thread executor, so
 * they run one at a time in submission order. Both tasks show their progress in mSnackbar, which
 * is the shared handle that the task callbacks and onDestroyView dismiss.
 */
package com.telvilix.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.AddUserActivity;
import com.telvilix.activities.ManageUserActivity;
import com.telvilix.adapters.UsersCursorAdapter;
import com.telvilix.content.UsersTable;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.util.AsyncTask;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Serves as its own loader callback, click target, adapter item listener and popup menu listener,
 * so each callback branches on a loader id, view id or menu id.
 */
public class UsersFragment extends CustomListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, OnItemClickListener,
        OnItemLongClickListener, PopupMenu.OnMenuItemClickListener {

    private static final int DEBUG_COUNT = 3;
    /**
     * Row count at or above which the search field is shown over the full list.
     */
    private static final int PROD_COUNT = 15;
    private static final String TAG = "UsersFragment";

    TextInputLayout mSearchWrapper;

    /**
     * Threshold compared against the full list's row count in onLoadFinished; onCreate sets it to
     * PROD_COUNT.
     */
    private int mCount;
    private String mSearchTerms;
    /**
     * Set on each long press and read when the delete is confirmed, so it names the row whose menu
     * was opened last.
     */
    private String mSelectedUserId;
    private Snackbar mSnackbar;
    /**
     * Single-thread executor, so a refresh and a delete never call the service at the same time.
     */
    final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();

    @Override
    protected void createAdapter() {
        mAdapter = new UsersCursorAdapter(getActivity(), this, this);
    }

    /**
     * Loader 0 is the full list and loader 1 is the filtered list. Restarting re-runs the query
     * with the current mSearchTerms. The other loader is destroyed, or it would reload on the next
     * change to the table and swap its own list back in.
     */
    private void maybeSearch() {
        if (TextUtils.isEmpty(mSearchTerms)) {
            LoaderManager.getInstance(this).destroyLoader(1);
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
        else {
            LoaderManager.getInstance(this).destroyLoader(0);
            LoaderManager.getInstance(this).restartLoader(1, null, this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_user) {
            startActivity(new Intent(getActivity(), AddUserActivity.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setShowsDialog(false);
        setRetainInstance(true);
        mCount = PROD_COUNT;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0, or any load while the search text is empty, gets the full query; both queries
        // show only rows under the current user that have updated = 1.
        if (id == 0 || TextUtils.isEmpty(mSearchTerms)) {
            return new CursorLoader(getActivity(), UsersTable.CONTENT_URI, null,
                    "parent_id = ? AND updated = 1",
                    new String[] { App.sSelf.getUserId() },
                    "user_type_alt DESC, user_type ASC, last_name, first_name");
        }

        // The term is wrapped for a substring match, e.g. "ann" becomes "%ann%", which matches
        // "Joanne" in any of the three name columns.
        final String pattern = "%" + mSearchTerms + "%";
        return new CursorLoader(getActivity(), UsersTable.CONTENT_URI, null,
                "parent_id = ? AND updated = 1 AND (user LIKE ? OR first_name LIKE ? OR last_name LIKE ?)",
                new String[] { App.sSelf.getUserId(), pattern, pattern, pattern },
                "user_type_alt DESC, user_type ASC, last_name, first_name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_users, container, false);
    }

    @Override
    public void onDestroy() {
        // No further tasks start on this executor.
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Any indefinite snackbar attached to mSwipe is removed with the view.
        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onItemClick(View v, int position, long id) {
        // The position comes from the adapter, so it indexes the cursor that adapter currently
        // holds.
        final Cursor cursor = ((UsersCursorAdapter)mAdapter).getCursor();
        cursor.moveToPosition(position);

        final Intent intent = new Intent(getActivity(), ManageUserActivity.class);
        String title = cursor.getString(cursor.getColumnIndex("first_name"));
        final String last = cursor.getString(cursor.getColumnIndex("last_name"));
        final String user = cursor.getString(cursor.getColumnIndex("user"));

        // An empty first name becomes null, so the join below is skipped and the fallback picks
        // the user name.
        if (TextUtils.isEmpty(title)) {
            title = null;
        }
        // The full name is used only when both parts are present, e.g. "Ann" and "Lee" give "Ann
        // Lee", while "Ann" with no last name stays "Ann".
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(last)) {
            title = title + " " + last;
        }

        // Fall back to the user name when there is no first name
        final String name = !TextUtils.isEmpty(title) ? title : user;
        intent.putExtra("title", name.trim());

        intent.putExtra("userId", cursor.getString(cursor.getColumnIndex("api_id")));
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(View v, int position, long id) {
        final Cursor cursor = ((UsersCursorAdapter)mAdapter).getCursor();

        cursor.moveToPosition(position);
        // The id is stored before the self check, so a press on one's own row still overwrites the
        // previous selection.
        mSelectedUserId = cursor.getString(cursor.getColumnIndex("api_id"));

        // Don't allow user to delete self.
        if (App.sSelf.getUserId().equals(mSelectedUserId)) {
            return true;
        }

        // The popup is anchored to the row's name view rather than the whole row.
        final PopupMenu popup = new PopupMenu(getActivity(), v.findViewById(R.id.name));
        popup.inflate(R.menu.subuser_menu);
        popup.setOnMenuItemClickListener(this);
        popup.show();

        return true;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((UsersCursorAdapter)mAdapter).swapCursor(data);

        if (loader.getId() == 0) {
            // With mCount 15, a full list of 14 rows hides the search field and one of 15 shows
            // it; a null cursor hides it too.
            if (data == null || data.getCount() < mCount) {
                mSearchWrapper.setVisibility(View.GONE);
            }
            else if (data.getCount() >= mCount) {
                mSearchWrapper.setVisibility(View.VISIBLE);
            }
        }
        else  {
            // While filtering, the field stays visible whatever the result count, so the user can
            // still edit or clear the terms.
            mSearchWrapper.setVisibility(View.VISIBLE);
        }

        // Reveals the list that onViewCreated hid, and ends any swipe spinner.
        setListShown(true);
        mSwipe.setRefreshing(false);
        updateEmptyStatus();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((UsersCursorAdapter)mAdapter).swapCursor(null);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.delete_user) {
            showDeleteConfirmDialog();
            return true;
        }

        return false;
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped at once, because the refresh reports its progress in a
        // snackbar instead.
        setRefreshing(false);

        if (App.isConnected(getActivity())) {
            new RefreshTask().execute(true);
        }
        else {
            StyledSnackbar.make(mSwipe, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts the first load, and on each return re-runs whichever query fits the current
        // search text.
        maybeSearch();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSearchWrapper = view.findViewById(R.id.search_wrapper);

        final CustomEditText searchBar = view.findViewById(R.id.search_terms);
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-runs the search; an emptied field switches back to the full list.
                mSearchTerms = s.toString();
                maybeSearch();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // Section headers are drawn from the same adapter that supplies the rows.
        final RecyclerSectionItemDecoration sectionItemDecoration = new RecyclerSectionItemDecoration(
                R.layout.list_item_section_header, false, (UsersCursorAdapter)mAdapter);
        getListView().addItemDecoration(sectionItemDecoration);

        // Pull-to-refresh is off in demo mode.
        mSwipe.setEnabled(!App.sDemoMode);
        // The list stays hidden until onLoadFinished first delivers a cursor.
        setListShown(false);
        view.<FloatingActionButton>findViewById(R.id.add_user).setOnClickListener(this);
        setEmptyText(R.string.no_subusers);
    }

    private void showDeleteConfirmDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_delete_user_confirm_title);
        builder.setMessage(R.string.dialog_delete_user_confirm_msg);
        builder.setNegativeButton(android.R.string.cancel, null);

        builder.setPositiveButton(R.string.dialog_delete_user_btn, (dialog, which) -> {
            // In demo mode the row is only removed from the local table, with no service call.
            if (App.sDemoMode) {
                getActivity().getContentResolver().delete(UsersTable.CONTENT_URI,
                        "api_id = ?", new String[] { mSelectedUserId });
            }
            else if (App.isConnected(getActivity())) {
                new DeleteUserTask(mTaskExecutor).execute(true);
            }
            else {
                StyledSnackbar.make(mSwipe, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
            }
        });

        builder.show();
    }

    private final class DeleteUserTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Captures the selection when the task is built, so a later long press cannot change which
         * user this task deletes.
         */
        private final String mUserId = mSelectedUserId;

        public DeleteUserTask(ThreadPoolExecutor executor) {
            super(executor);
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            return AlulaRequest.deleteUser(mUserId);
        }

        @Override
        protected void onCancelled(Boolean result) {
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Reuses the cancel path to dismiss the progress snackbar before the result is
            // handled.
            onCancelled(result);

            if (result) {
                // The local row is removed only after the service reports success; otherwise it
                // stays and a toast explains.
                getActivity().getContentResolver().delete(UsersTable.CONTENT_URI,
                        "api_id = ?", new String[] { mUserId });
            }
            else {
                Toast.makeText(getActivity(), R.string.toast_user_not_deleted, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            mSnackbar = StyledSnackbar.make(mSwipe, R.string.dialog_deleting_user, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();
        }
    }

    private final class RefreshTask extends AsyncTask<Void, String, Void> {

        public RefreshTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Void doInBackground(Void... params) {
            final ContentResolver resolver = getActivity().getContentResolver();
            // Clear the updated flags
            final ContentValues values = new ContentValues();
            values.put("updated", 0);
            // Every user row's updated flag is cleared through the "no_notice" path, and both
            // queries show only rows with updated = 1.
            resolver.update(Uri.withAppendedPath(UsersTable.CONTENT_URI, "no_notice"), values, null, null);

            // Publish progress
            publishProgress(getString(R.string.getting_user_info));

            // Get users
            AlulaResponse.handleAccountUsers(resolver, AlulaRequest.getAccountUsers());

            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismisses the snackbar, then reloads the full list from the refreshed table.
            onCancelled(result);
            // Loader 0 is restarted even if loader 1 was filtering, so the full list is shown
            // after a refresh.
            LoaderManager.getInstance(UsersFragment.this).restartLoader(0, null, UsersFragment.this);
        }

        @Override
        protected void onPreExecute() {
            mSnackbar = StyledSnackbar.make(mSwipe, R.string.querying_account, Snackbar.LENGTH_INDEFINITE);
            // The cancel action stops the task and reloads the full list right away instead of
            // waiting for the task to finish.
            mSnackbar.setAction(android.R.string.cancel, v -> {
                cancel(true);
                LoaderManager.getInstance(UsersFragment.this).restartLoader(0, null, UsersFragment.this);
            });
            mSnackbar.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // The snackbar may already be dismissed and nulled if the view was destroyed during
            // the refresh.
            if (mSnackbar != null) {
                mSnackbar.setText(values[0]);
            }
        }
    }
}
