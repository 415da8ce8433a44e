/*
 * Shows the members of one helix scene for a device and lets the user delete an entry or toggle
 * whether a trigger ignores conditions. Refreshing asks the device's best communication path for
 * its highest used indices and shows an indefinite "updating" snackbar. The snackbar is cleared
 * when an ACTION_SCENE_LOADING_COMPLETE broadcast for this device arrives, or by a timed runner if
 * it never does. The receiver is registered in onStart and unregistered in onStop, where any
 * snackbar and wizard are also torn down. Device id, scene id and, while a wizard is open, its
 * step, selected member and static Wizard data survive recreation.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.loader.app.LoaderManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.BaseSceneMemberCursorAdapter;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.wizards.Wizard;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseSceneMembersFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        PopupMenu.OnMenuItemClickListener
{
    static final String TAG = "SceneMembersFragment";
    /**
     * Request code that onActivityResult matches to refresh after the picker returns RESULT_OK.
     */
    public static final int PICKER_REQUEST_CODE = 1001;

    /**
     * Both ids default to -1; mSelectedMemberId is the trigger _id that the popup menu actions
     * work on.
     */
    int mSceneId = -1;
    String mSceneMembersList = "";
    int mSelectedMemberId = -1;

    Wizard mWizard;
    boolean mOnline;
    /**
     * Step index restored from saved state; -1 means none was saved.
     */
    int mWizardStepResume = -1;

    private Snackbar mSnackbar;
    protected FloatingActionButton mAddButton;

    /**
     * Timeout path: if the snackbar stays up for the delay set in showProgress with no completion
     * broadcast, this closes it and stops the swipe spinner.
     */
    private final HandledRunnable mDismissRunner = new HandledRunnable()
    {
        @Override
        public void run()
        {
            if (mSnackbar != null)
            {
                mSnackbar.dismiss();
                mSnackbar = null;
            }

            mSwipe.setRefreshing(false);
        }
    };

    /**
     * Filtered in onStart to ACTION_SCENE_LOADING_COMPLETE. Broadcasts with no action, no device
     * id or another device's id are ignored; a match clears the snackbar and spinner just as the
     * timeout runner does.
     */
    final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (TextUtils.isEmpty(intent.getAction()))
            {
                return;
            }

            String id = intent.getStringExtra("EXTRA_DEVICE_ID");

            if (TextUtils.isEmpty(id) || !id.equals(mDeviceId))
            {
                return;
            }

            if (mSnackbar != null)
            {
                mSnackbar.dismiss();
                mSnackbar = null;
            }

            mSwipe.setRefreshing(false);
        }
    };

    abstract void deleteSceneMember();

    abstract void showDeleteConfirmDialog();

    /**
     * Writes the selected trigger's ignore_conditions flag locally (true means unconditional),
     * then zeroes the helix's highest scene and trigger indices through the no-notice URI, and
     * sends the flag change to the panel. mSelectedMemberId must hold a real trigger id, because
     * it is the _id matched by the update.
     */
    private void makeUnconditional(boolean state)
    {
        ContentValues values = new ContentValues();
        values.put("ignore_conditions", state);

        ContentResolver resolver = getActivity().getContentResolver();

        resolver.update(HelixSceneTriggersTable.CONTENT_URI, values,
                "device_id_fkey = ? AND _id = ?",
                new String[] { mDeviceId, String.valueOf(mSelectedMemberId) });

        // The ContentValues object is reused, so it must be cleared, or ignore_conditions would
        // also be written to the helix row.
        values.clear();
        values.put("highest_index_scene", 0);
        values.put("highest_index_scene_trigger", 0);

        resolver.update(HelixesTable.CONTENT_URI_NO_NOTICE, values, "device_id_fkey = ?", new String[] { mDeviceId });
        CommPathChooser.getBestPath(mDeviceId).requestModifySceneTriggerFlags(mDeviceId, mSceneId, mSelectedMemberId, state);

        //Refresh the list
        Runnable r = () -> new Handler(Looper.getMainLooper()).post(() ->
        {
            // The delayed task can fire after the fragment is detached; the refresh is skipped
            // then.
            if (isAdded())
                onRefresh();
        });

        // The shared executor waits 2000 ms, then posts the refresh to the main thread. This
        // gives the panel time to apply the flag change.
        App.sScheduledExecutor.schedule(r, 2000L, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // In demo mode, picker results never trigger a refresh.
        if (App.sDemoMode)
        {
            return;
        }

        if (requestCode == PICKER_REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                onRefresh();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Embedded in the layout instead of being shown as a dialog.
        setShowsDialog(false);

        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("device_id"))
            {
                mDeviceId = savedInstanceState.getString("device_id");
            }

            if (savedInstanceState.containsKey("scene_id"))
            {
                mSceneId = savedInstanceState.getInt("scene_id");
            }

            if (savedInstanceState.containsKey("wizard_step"))
            {
                mWizardStepResume = savedInstanceState.getInt("wizard_step");
            }

            if (savedInstanceState.containsKey("selected_id"))
            {
                mSelectedMemberId = savedInstanceState.getInt("selected_id");
            }

            if (savedInstanceState.containsKey("wizard_data"))
            {
                String data = savedInstanceState.getString("wizard_data");

                try
                {
                    // A parse failure leaves the static Wizard data unchanged.
                    Wizard.setJsonData(new JSONObject(data));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Retained across configuration changes, so fields persist without going through the
        // Bundle.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_scene_member_list, container, false);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        // Each menu id maps to one action; unknown ids are still reported as handled by returning
        // true.
        int id = menuItem.getItemId();

        if (id == R.id.delete_item)
        {
            showDeleteConfirmDialog();
        }
        else if (id == R.id.make_unconditional)
        {
            makeUnconditional(true);
        }
        else if (id == R.id.make_conditional)
        {
            makeUnconditional(false);
        }

        return true;
    }

    @Override
    public void onRefresh()
    {
        // The progress snackbar is later hidden by the completion broadcast or by the timeout
        // runner.
        CommPathChooser.getBestPath(mDeviceId).requestHighestUsedIndices(mDeviceId);
        showProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("device_id", mDeviceId);
        outState.putInt("scene_id", mSceneId);

        // Wizard state is saved only while one is open, matching the optional keys read in
        // onCreate.
        if (mWizard != null)
        {
            outState.putInt("wizard_step", mWizard.getCurrentWizardStepIndex());
            outState.putInt("selected_id", mSelectedMemberId);
            outState.putString("wizard_data", Wizard.getJsonData().toString());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSocketConnected()
    {
        // Both connection callbacks restart loader 0, so its query runs again after every
        // connectivity change.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    protected void onSocketDisconnected()
    {
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        IntentFilter filter = new IntentFilter("ACTION_SCENE_LOADING_COMPLETE");
        mBroadcastMan.registerReceiver(mReceiver, filter);

        // Whichever callback applies, loader 0 is restarted; loader 2 is then restarted
        // regardless.
        if (CommPathChooser.getBestPath(mDeviceId).isConnected())
        {
            onSocketConnected();
        }
        else
        {
            onSocketDisconnected();
        }

        LoaderManager.getInstance(this).restartLoader(2, null, this);
    }

    @Override
    public void onStop()
    {
        if (mSnackbar != null)
        {
            mSnackbar.dismiss();
            mSnackbar = null;
        }

        // The wizard is destroyed on every stop, so an open wizard does not survive leaving the
        // screen.
        if (mWizard != null)
        {
            mWizard.destroy();
            mWizard = null;
        }

        // Pairs with the registration in onStart.
        mBroadcastMan.unregisterReceiver(mReceiver);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The cast requires mAdapter to be a BaseSceneMemberCursorAdapter, which supplies the
        // section headers.
        RecyclerSectionItemDecoration decoration = new RecyclerSectionItemDecoration(R.layout.list_item_section_header,
                false, (BaseSceneMemberCursorAdapter) mAdapter);

        getListView().addItemDecoration(decoration);
        mSwipe.setEnabled(true);
        // The list stays hidden until data is shown.
        setListShown(false);
        mAddButton = view.findViewById(R.id.floating_add);
    }

    public void setSceneId(int id)
    {
        mSceneId = id;
    }

    void showProgress()
    {
        // Dismissing first keeps at most one progress snackbar at a time; the old one's dismissal
        // callback cancels its pending timeout.
        if (mSnackbar != null)
        {
            mSnackbar.dismiss();
            mSnackbar = null;
        }

        mSnackbar = StyledSnackbar.make(mSwipe, R.string.dialog_updating_scenes_title, Snackbar.LENGTH_INDEFINITE);
        mSnackbar.addCallback(new Snackbar.Callback()
        {
            @Override
            public void onDismissed(Snackbar snackbar, int event)
            {
                mDismissRunner.cancel();
            }

            @Override
            public void onShown(Snackbar snackbar)
            {
                // The timeout is armed with a 10000 delay only once the snackbar is on screen. Any
                // dismissal cancels it, whether from the receiver, the runner itself, onStop or a
                // newer showProgress.
                mDismissRunner.executeSingular(10000L);
            }
        });
        mSnackbar.show();
    }
}
