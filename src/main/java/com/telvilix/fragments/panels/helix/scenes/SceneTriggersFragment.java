/*
 * Lists one scene's triggers and lets the user add, change or delete them. The loaders form a
 * chain: id 0 reads the scene's trigger_ids and turns them into a quoted SQL list, then restarts
 * id 1, which lists those triggers with not_trigger = 0; id 1 then restarts id 3, which checks for
 * any conditional trigger, and id 2 reads the device's online flag on its own. A row click opens a
 * popup menu whose conditional items follow mHasConditions. Deleting edits the local tables in
 * demo mode; otherwise it sends a delete request and reloads the list after three seconds.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.SceneMemberPickerActivity;
import com.telvilix.adapters.TriggersCursorAdapter;
import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.util.HandledRunnable;

import org.json.JSONArray;
import org.json.JSONException;

public class SceneTriggersFragment extends BaseSceneMembersFragment {

    private static final String TAG = SceneTriggersFragment.class.getSimpleName();

    /**
     * Set from loader 3: true when at least one trigger of the scene is conditional. It decides
     * whether the make-conditional and make-unconditional menu items may appear.
     */
    private boolean mHasConditions;

    @Override
    protected void createAdapter() {
        mAdapter = new TriggersCursorAdapter(getActivity(), mDeviceId, this);
    }

    @Override
    public void deleteSceneMember() {
        if (App.sDemoMode) {
            ContentResolver cr = getActivity().getContentResolver();
            // The array is rebuilt with every id except the selected one; for example, [2,5,9]
            // with 5 selected becomes [2,9].
            JSONArray triggerArray = new JSONArray();
            Cursor scenes = cr.query(HelixScenesTable.CONTENT_URI, new String[] { "trigger_ids" }, "device_id_fkey = ? AND _id = ?", new String[] { mDeviceId, String.valueOf(mSceneId) }, null);
            if (scenes != null) {
                if (scenes.moveToFirst()) {
                    String triggerString = scenes.getString(scenes.getColumnIndex("trigger_ids"));
                    if (!TextUtils.isEmpty(triggerString)) {
                        try {
                            JSONArray tempArray = new JSONArray(triggerString);
                            for (int i = 0; i < tempArray.length(); ++i) {
                                int triggerId = tempArray.getInt(i);
                                if (triggerId != mSelectedMemberId) {
                                    triggerArray.put(triggerId);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The scene row is updated whenever it exists, writing "[]" when it had no
                    // trigger ids.
                    ContentValues values = new ContentValues();
                    values.put("trigger_ids", triggerArray.toString());

                    cr.update(HelixScenesTable.CONTENT_URI, values, "device_id_fkey = ? AND _id = ?", new String[] { mDeviceId, String.valueOf(mSceneId) });
                }

                scenes.close();
            }

            // The trigger row is deleted even when no matching scene row was found.
            cr.delete(HelixSceneTriggersTable.CONTENT_URI,"device_id_fkey = ? AND _id = ?", new String[] { mDeviceId, String.valueOf(mSelectedMemberId) });
        } else {
            JSONArray array = new JSONArray();
            array.put(mSelectedMemberId);
            // The panel request takes an array, so the single selected id is wrapped in a
            // one-element array.
            CommPathChooser.getBestPath(mDeviceId).requestLocalSceneDeleteTriggers(mDeviceId, mSceneId, array);
            // The panel is given three seconds before the list is reloaded, and the isAdded check
            // skips the refresh if the fragment has since been detached.
            new HandledRunnable() {
                @Override
                public void run() {
                    // Reload the triggers after a delay
                    if (SceneTriggersFragment.this.isAdded()) {
                        SceneTriggersFragment.this.onRefresh();
                    }
                }
            }.executeDelayed(3000L);

            showProgress();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            return new CursorLoader(getActivity(), HelixScenesTable.CONTENT_URI, new String[] { "trigger_ids" }, "device_id_fkey = ? AND _id = ?",
                    new String[] { mDeviceId, String.valueOf(mSceneId) }, null);
        } else if (id == 1) {
            // mSceneMembersList from loader 0 is spliced straight into the IN clause; rows marked
            // not_trigger are left out, and triggers with ignore_conditions come first, each group
            // in _id order.
            String selection = "device_id_fkey = ? AND _id IN (" + mSceneMembersList + ") AND not_trigger = 0";

            return new CursorLoader(getActivity(), HelixSceneTriggersTable.CONTENT_URI, null, selection, new String[] { mDeviceId }, "ignore_conditions DESC, _id");
        } else if (id == 2) {
            return new CursorLoader(getActivity(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), new String[] { "online" }, null, null, null);
        } else {
            String selection = "device_id_fkey = ? AND _id IN ("
                    + mSceneMembersList + ") AND conditional = 1";

            // "LIMIT 1" rides on the sort order so at most one row returns, which is enough to
            // tell whether any conditional trigger exists.
            return new CursorLoader(getActivity(), HelixSceneTriggersTable.CONTENT_URI, null, selection, new String[] { mDeviceId }, "_id LIMIT 1");
        }
    }

    @Override
    public void onItemClick(View v, int position, long id) {
        // The adapter passes the trigger row's _id, which deleteSceneMember and the menu actions
        // use later.
        mSelectedMemberId = (int)id;

        SceneMemberViewHolder holder = (SceneMemberViewHolder)v.getTag();
        PopupMenu popup = new PopupMenu(getActivity(), v.findViewById(R.id.scene_member_options));
        popup.inflate(R.menu.scene_member_menu);
        Menu menu = popup.getMenu();

        MenuItem makeConditional = menu.findItem(R.id.make_conditional);
        // Both conditional items stay hidden unless the scene has conditions; otherwise only the
        // one that changes the row's current state is shown.
        makeConditional.setVisible(holder.mUnconditional && mHasConditions);

        MenuItem makeUnconditional = menu.findItem(R.id.make_unconditional);
        makeUnconditional.setVisible(!holder.mUnconditional && mHasConditions);

        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();

        if (id == 0) {
            if (data != null && data.moveToFirst()) {
                String triggerString = data.getString(data.getColumnIndex("trigger_ids"));

                try {
                    // The JSON array text becomes a quoted list: [3,7] gives "[3,7]", then
                    // "'3,7'", then "'3', '7'"; an empty array gives "''".
                    mSceneMembersList = new JSONArray(triggerString).toString().replace("[", "'").replace("]", "'").replace(",", "', '");
                } catch (JSONException e) {
                    e.printStackTrace();
                    mSceneMembersList = "";
                }
            } else {
                mSceneMembersList = "";
            }

            // Loader 1 depends on the new mSceneMembersList, so it is restarted rather than
            // reused.
            LoaderManager.getInstance(this).restartLoader(1, null, this);
        } else if (id == 1) {
            TriggersCursorAdapter adapter = (TriggersCursorAdapter)mAdapter;
            adapter.swapCursor(data);

            setListShown(true);
            mSwipe.setRefreshing(false);
            updateEmptyStatus();

            // The conditions check runs after each list load, so it sees the current member list.
            LoaderManager.getInstance(this).restartLoader(3, null, this);
        } else if (id == 2) {
            mOnline = (data != null) && data.moveToFirst() && (data.getInt(data.getColumnIndex("online")) == 1);
        } else if (id == 3) {
            // If the value has not changed, the method returns early and the adapter is not
            // refreshed again.
            boolean hasConditions = (data != null) && (data.getCount() != 0);
            if (mHasConditions == hasConditions) {
                return;
            }

            mHasConditions = hasConditions;
            TriggersCursorAdapter adapter = (TriggersCursorAdapter)mAdapter;
            adapter.setHasConditions(hasConditions);

            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();

        // Only loader 1's cursor is held by the adapter, so only it has to be released here.
        if (id == 1) {
            ((TriggersCursorAdapter)mAdapter).swapCursor(null);
        }
    }

    @Override
    public void onRefresh() {
        // When the device is offline, the spinner is stopped and no refresh runs.
        if (!isConnectedAndOnline(mDeviceId, mOnline)) {
            mSwipe.setRefreshing(false);
            return;
        }

        ContentValues values = new ContentValues();
        // The panel's highest_index_scene_trigger is set to 0 through the no-notice URI before the
        // base refresh runs.
        values.put("highest_index_scene_trigger", 0);
        getActivity().getContentResolver().update(HelixesTable.CONTENT_URI_NO_NOTICE, values, "device_id_fkey = ?", new String[] { mDeviceId });

        super.onRefresh();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restarting loaders 0 and 2 on every start reloads the online flag and, through the
        // chain, the trigger list and the conditions check.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        LoaderManager.getInstance(this).restartLoader(2, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(R.string.no_triggers);

        // When a wizard is resumed with a member already selected, its popup menu is opened again
        // for that member id.
        if ((mSelectedMemberId > -1) && (mWizardStepResume > -1)) {
            View v = new View(getActivity());
            onItemClick(v, 0, mSelectedMemberId);
        }

        // The picker is told to list triggers for this device and scene, and its result returns
        // under PICKER_REQUEST_CODE.
        mAddButton.setOnClickListener(v-> startActivityForResult(new Intent(getActivity(),
                SceneMemberPickerActivity.class)
                .putExtra("EXTRA_DEVICE_ID", mDeviceId)
                .putExtra("EXTRA_SCENE_ID", mSceneId)
                .putExtra("picker_type", "triggers"), PICKER_REQUEST_CODE));
    }

    @Override
    void showDeleteConfirmDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.dialog_delete_trigger_title);
        alertDialogBuilder.setMessage(R.string.dialog_delete_trigger_msg);
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
        // The online check is repeated when the user confirms, so nothing is deleted if the device
        // went offline while the dialog was open.
        alertDialogBuilder.setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete, (dialog, which) -> {
            if (SceneTriggersFragment.this.isConnectedAndOnline(SceneTriggersFragment.this.mDeviceId, SceneTriggersFragment.this.mOnline)) {
                deleteSceneMember();
            }
        });

        alertDialogBuilder.show();
    }

}
