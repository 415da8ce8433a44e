/*
 * Lists every scene of one device from the scenes content provider, ordered by name then id, and
 * tracks whether that device is online through a second loader on the devices table. Loader 0
 * feeds the ScenesCursorAdapter, and loader 1 sets mOnline. mOnline gates long presses, adding and
 * refreshing through isConnectedAndOnline. Pull to refresh zeroes the device's stored highest
 * scene, scene-action and scene-trigger indices and asks the panel for them. The
 * scene-loading-complete broadcast then clears the progress and spinner and reloads the list.
 * Taps, long presses and adds are handed to a SceneClickHandler created in onViewCreated.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.ScenesCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.fragments.panels.StatusFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.users.HelixUser;
import com.telvilix.util.Persistence;

public class SceneListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * A RESULT_OK reply for this code shows progress, which the loading-complete broadcast later
     * dismisses.
     */
    private static final int DETAIL_REQUEST_CODE = 1001;

    private SceneClickHandler mClickHandler;
    /**
     * False until loader 1 delivers a device row whose online column is 1.
     */
    private boolean mOnline;
    /**
     * Recomputed by calculateTarget right before the showcase is built.
     */
    private PointTarget mTarget;

    /**
     * Registered in onStart and unregistered in onStop; each broadcast ends the progress and
     * refresh spinner and reloads loader 0.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            mClickHandler.dismissProgress();

            setRefreshing(false);

            LoaderManager.getInstance(SceneListFragment.this).restartLoader(0, null, SceneListFragment.this);

        }
    };

    @Override
    protected void calculateTarget() {
        // The top buttons of the screen are under the status bar.
        final int statusBarHeight = getStatusBarHeight();

        final Resources resources = getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();

        final TypedValue typedValue = new TypedValue();
        final Activity activity = getActivity();
        Theme theme = activity.getTheme();
        // If actionBarSize cannot be resolved, the height counts as 0 and the target lies on the
        // bottom edge of the status bar.
        boolean couldResolve = theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
        final int actionBarHeight;
        if (couldResolve) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, metrics);
        } else {
            actionBarHeight = 0;
        }

        final int width = metrics.widthPixels;

        final int buttonSize = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        // Worked example: width 1080, density 3 and buttonSize 48 give padding 36 and x = 1080 -
        // 48 - 18 = 1014; a status bar of 72 and an action bar of 168 give y = 72 + 84 = 156.
        final int padding = (int)(12 * metrics.density);
        final int x = width - buttonSize - (padding / 2);
        final int y = statusBarHeight + (actionBarHeight / 2);
        mTarget = new PointTarget(x, y);
    }

    @Override
    protected void createAdapter() {
        mAdapter = new ScenesCursorAdapter(getActivity(), this, this);
    }

    @Override
    protected void maybeDisplayShowcase() {

        // Skips both the stored check and the showcase once this instance has seen it.
        if (mHasBeenShowcased)
            return;

        // Key under which the seen state of this showcase is persisted.
        final long showcaseId = 2131361889L;
        mHasBeenShowcased = Persistence.hasBeenShowcased(getActivity(), showcaseId);

        if (!mHasBeenShowcased) {

            // The flag is saved before the showcase is shown, and the field takes whatever the
            // save returns.
            mHasBeenShowcased = Persistence.saveShowcaseId(getActivity(), showcaseId, true);

            calculateTarget();
            new ShowcaseView.Builder(getActivity()).setTarget(mTarget).setContentTitle(
                    R.string.add_a_scene).setContentText(R.string.add_a_scene_description).hideOnTouchOutside()
                    .withMaterialShowcase().blockAllTouches().setStyle(R.style.CustomShowcaseTheme).build().show();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Progress is shown only outside demo mode, for this request code with RESULT_OK.
        if (!App.sDemoMode && requestCode == DETAIL_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            mClickHandler.showProgress();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("device_id")) {
                mDeviceId = savedInstanceState.getString("device_id");
            }
        }
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {

        // Loader 0 reads all scene columns for this device, sorted by name then _id. Any other id,
        // 1 here, appends mDeviceId to the devices URI and reads only online.
        if (id == 0) {
            return new CursorLoader(
                    getActivity(),
                    HelixScenesTable.CONTENT_URI,
                    null,
                    "device_id_fkey = ?",
                    new String[]{mDeviceId},
                    "scene_name, _id"
            );
        } else {
            return new CursorLoader(
                    getActivity(),
                    Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    new String[]{"online"},
                    null,
                    null,
                    null
            );
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.helix_scenes_menu, menu);
    }

    @Override
    public void onItemClick(final View view, final int position, final long id) {
        isConnectedAndOnline(mDeviceId, mOnline);
        mClickHandler.handleClick(id);
    }

    @Override
    public boolean onItemLongClick(final View view, final int position, final long id) {

        // Returning true while offline consumes the long press so nothing else acts on it.
        if (!isConnectedAndOnline(mDeviceId, mOnline)) return true;

        return mClickHandler.handleLongClick(view, id);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> cl, final Cursor c) {

        final int id = cl.getId();

        if (id == 0) {

            ((ScenesCursorAdapter) mAdapter).swapCursor(c);

            // Shows the list that onViewCreated hid, stops the spinner and updates the empty
            // state.
            setListShown(true);
            setRefreshing(false);
            updateEmptyStatus(true);

        } else if (id == 1) {

            // Reset before reading so a missing device row or empty cursor counts as offline.
            mOnline = false;

            if (c != null && c.moveToFirst()) {
                final int isOnline = c.getInt(c.getColumnIndex("online"));
                // Only the value 1 means online; 0 or any other value means offline.
                mOnline = isOnline == 1;
            }

            ((ScenesCursorAdapter) mAdapter).setOnline(mOnline);
            // Rows redraw with the new online state even when the scene cursor is unchanged.
            mAdapter.notifyDataSetChanged();

        }
    }


    @Override
    public void onLoaderReset(final Loader<Cursor> cl) {
        // Only loader 0's cursor is held by the adapter, so only it is released here.
        if (cl.getId() == 0) {
            ((ScenesCursorAdapter) mAdapter).swapCursor(null);
            updateEmptyStatus();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        if (item.getItemId() == R.id.add_scene) {

            // Only add while connected and online
            if (isConnectedAndOnline(mDeviceId, mOnline)) {

                mClickHandler.showAddDialog();
            }

            // The add click is consumed even when offline, so it does not fall through to the
            // default handling.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        HelixUser user = HelixUser.getUser(getActivity(), mDeviceId);

        MenuItem addItem = menu.findItem(R.id.add_scene);
        // Only master users see the add item.
        addItem.setVisible(user.isMasterUser());

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRefresh() {

        // The spinner is cleared at once; when the refresh goes ahead, the progress from
        // showProgress takes its place.
        setRefreshing(false);

        // No reset or request is made while offline or in demo mode.
        if (!isConnectedAndOnline(mDeviceId, mOnline) || App.sDemoMode) return;

        mClickHandler.showProgress();

        // Reset the highest used indices
        ContentValues values = new ContentValues(3);
        values.put("highest_index_scene", 0);
        values.put("highest_index_scene_action", 0);
        values.put("highest_index_scene_trigger", 0);

        // The three counters are zeroed in this device's helix row before the panel is asked for
        // its current values.
        getActivity().getContentResolver().update(
                HelixesTable.CONTENT_URI_NO_NOTICE,
                values,
                "device_id_fkey = ?",
                new String[]{mDeviceId}
        );


        // Request the highest used indices from the panel
        CommPathChooser.getBestPath(mDeviceId).requestHighestUsedIndices(mDeviceId);

    }

    @Override
    public void onResume() {
        super.onResume();

        // The user is fetched on every resume, so the adapter reflects the current permissions.
        HelixUser user = HelixUser.getUser(getActivity(), mDeviceId);
        ((ScenesCursorAdapter) mAdapter).setHelixUser(user);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("device_id", mDeviceId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSocketConnected() {
        // Both connection states restart loader 0 to re-read the scene list.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    protected void onSocketDisconnected() {
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        final IntentFilter filter = new IntentFilter("ACTION_SCENE_LOADING_COMPLETE");
        mBroadcastMan.registerReceiver(mReceiver, filter);
    }

    @Override
    public void onStop() {
        mClickHandler.destroy();
        mBroadcastMan.unregisterReceiver(mReceiver);
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Nested scrolling follows the alarm flag as it stands when the view is created.
        getListView().setNestedScrollingEnabled(!StatusFragment.sInAlarm);

        // Given the swipe layout instead of a root view.
        mClickHandler = new SceneClickHandler(getActivity(), getChildFragmentManager(), mDeviceId, mSwipe);

        setSupportsAdding(true);
        setAddButtonText(R.string.dialog_add_scene_title);
        // Uses the same online gate as the add menu item.
        setAddButtonClickListener(v -> {

            // Only add while connected and online
            if (isConnectedAndOnline(mDeviceId, mOnline)) {
                mClickHandler.showAddDialog();
            }
        });

        mSwipe.setEnabled(true);
        setEmptyText(R.string.no_scenes);

        // Only the online loader is started here; loader 0 runs through restartLoader in the
        // connection callbacks.
        LoaderManager.getInstance(this).initLoader(1, null, this);

        // Hidden until loader 0 finishes, when onLoadFinished shows it.
        setListShown(false);
    }
}
