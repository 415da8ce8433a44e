/*
 * Shows one scene of one device: a cursor loader reads the scene's name, alt id, action list and
 * tags from the scenes content provider. Those values set the action bar title and decide which
 * menu items are visible. The fragment also hosts the scene's pages in a ViewPager2 linked to the
 * activity's tabs. Loader 0 is restarted on every start, on connection callbacks and on each
 * scene-loading-complete broadcast, so the screen follows the stored row. Menu selections go to a
 * SceneClickHandler built in onViewCreated, after it is given the current scene's fields.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.telvilix.R;
import com.telvilix.activities.SceneDetailActivity;
import com.telvilix.adapters.SceneViewPagerAdapter;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.fragments.SocketAwareFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.users.HelixUser;

import org.json.JSONArray;
import org.json.JSONException;

public class SceneDetailFragment extends SocketAwareFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Registered in onStart and unregistered in onStop; each scene-loading-complete broadcast
     * hides the handler's progress and reloads the scene row.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // The handler exists here because onViewCreated runs before onStart registers this
            // receiver.
            mSceneClickHandler.dismissProgress();

            // restartLoader, not initLoader, so a fresh query runs even when loader 0 already
            // holds a cursor.
            LoaderManager.getInstance(SceneDetailFragment.this).restartLoader(0, null, SceneDetailFragment.this);

        }
    };
    /**
     * Set through setSceneId or restored from the saved bundle; it is bound as the _id in the
     * query.
     */
    protected int mSceneId;
    private int mSceneAltId;
    private String mSceneName;
    /**
     * Stays false until a loaded row holds a non-empty JSON array; it gates the perform_now item.
     */
    private boolean mHasActions;
    private String mSceneTags;
    private SceneClickHandler mSceneClickHandler;
    private TabLayoutMediator mMediator;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("device_id")) {
                mDeviceId = savedInstanceState.getString("device_id");
            }
            if (savedInstanceState.containsKey("scene_id")) {
                mSceneId = savedInstanceState.getInt("scene_id");
            }
        }
        // The retained instance keeps these fields when the activity is recreated for a
        // configuration change.
        setRetainInstance(true);
        setHasOptionsMenu(true);

    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Matches the row by device foreign key and _id, both bound as strings; onLoadFinished
        // reads only the first row.
        return new CursorLoader(
                getActivity(),
                HelixScenesTable.CONTENT_URI,
                new String[]{"scene_name", "alt_id", "action_ids", "tags"},
                "device_id_fkey = ? AND _id = ?",
                new String[]{ mDeviceId, String.valueOf(mSceneId) },
                null
        );
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {

        inflater.inflate(R.menu.scene_menu, menu);
    }

    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_scene_detail, container, false);

    }

    @Override
    public void onLoadFinished(final Loader cl, final Cursor c) {

        // An empty or null cursor leaves the previous title, fields and menu as they were.
        if (c != null && c.moveToFirst()) {

            mSceneName = c.getString(c.getColumnIndex("scene_name"));
            mSceneAltId = c.getInt(c.getColumnIndex("alt_id"));
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(mSceneName);

            String actionsJsonArray = c.getString(c.getColumnIndex("action_ids"));
            // A null or empty column is treated as an empty array, so mHasActions becomes false
            // instead of a parse error.
            if (TextUtils.isEmpty(actionsJsonArray))
                actionsJsonArray = "[]";
            try {
                // For example "[3,7]" has length 2 and gives true, while "[]" gives false;
                // malformed JSON is only logged and mHasActions keeps its earlier value.
                JSONArray array = new JSONArray(actionsJsonArray);
                mHasActions = array.length() > 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mSceneTags = c.getString(c.getColumnIndex("tags"));
            // Triggers onPrepareOptionsMenu so item visibility reflects the values just loaded.
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onDestroyView() {
        // The TabLayout belongs to the activity and outlives this view, so the mediator is
        // detached and dropped with the pager.
        if (mMediator != null) {
            mMediator.detach();
            mMediator = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onLoaderReset(final Loader cl) {

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {

        // Give our scene click handler context
        mSceneClickHandler.setSelectedSceneId(mSceneId);
        mSceneClickHandler.setSelectedSceneName(mSceneName);
        mSceneClickHandler.setSelectedSceneTags(mSceneTags);
        mSceneClickHandler.setSelectedSceneAltId(mSceneAltId);

        // The handler gets the item first; if it does not consume it, the default handling runs.
        return mSceneClickHandler.onMenuItemClick(item) || super.onOptionsItemSelected(item);
    }


    @Override
    public void onPrepareOptionsMenu(@NonNull final Menu menu) {
        // perform_now needs both actions and a master user, rename and delete need a master user,
        // and notifications stays hidden for every user.
        HelixUser user = HelixUser.getUser(getActivity(), mDeviceId);

        final MenuItem performItem = menu.findItem(R.id.perform_now);
        performItem.setVisible(mHasActions && user.isMasterUser());

        final MenuItem renameItem = menu.findItem(R.id.rename_scene);
        renameItem.setVisible(user.isMasterUser());

        final MenuItem deleteItem = menu.findItem(R.id.delete_scene);
        deleteItem.setVisible(user.isMasterUser());

        final MenuItem notificationsItem = menu.findItem(R.id.notifications);
        user.isMasterUser();
        notificationsItem.setVisible(false);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {

        // Read back in onCreate to rebuild the query after recreation.
        outState.putString("device_id", mDeviceId);
        outState.putInt("scene_id", mSceneId);

        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onSocketConnected() {
        // Both connection states reload the scene row from local storage the same way.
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

        // Picks a branch from the current state of the best comm path, so loader 0 is restarted
        // once on each start.
        final boolean connected = CommPathChooser.getBestPath(mDeviceId).isConnected();
        if (connected) {
            onSocketConnected();
        } else {
            onSocketDisconnected();
        }
    }

    @Override
    public void onStop() {

        mBroadcastMan.unregisterReceiver(mReceiver);

        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ViewPager2 viewPager = view.findViewById(R.id.scene_detail_pager);
        final SceneViewPagerAdapter sceneViewPagerAdapter = new SceneViewPagerAdapter(this, mDeviceId, mSceneId);
        viewPager.setAdapter(sceneViewPagerAdapter);
        // Keeps every other page alive; with 3 pages the limit is 2.
        viewPager.setOffscreenPageLimit(sceneViewPagerAdapter.getItemCount()-1);

        // The cast requires this fragment to be hosted by SceneDetailActivity, which owns the
        // tabs.
        final TabLayout tabLayout = ((SceneDetailActivity)getActivity()).getTabs();
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        final String[] titles = getResources().getStringArray(R.array.scene_tab_titles);
        // Titles are indexed by page position, so the string array needs at least as many entries
        // as the adapter has pages.
        mMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(titles[position]));
        mMediator.attach();

        ((SceneDetailActivity)getActivity()).getTabs().setVisibility(View.VISIBLE);

        // Built after the pager so menu clicks and broadcasts have a handler; it is given the
        // child fragment manager and this fragment's root view.
        mSceneClickHandler = new SceneClickHandler(getActivity(), getChildFragmentManager(), mDeviceId, getView());
    }

    /**
     * Takes effect at the next onViewCreated, which builds the pager adapter, and at the next
     * loader restart.
     */
    public void setSceneId(final int sceneId){
        mSceneId = sceneId;
    }

}
