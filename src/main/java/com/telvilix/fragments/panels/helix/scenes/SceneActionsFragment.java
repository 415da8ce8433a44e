/*
 * Shows the actions that belong to one Helix scene and lets the user delete them or open the
 * picker to add one. Loader 0 reads the scene's action_ids JSON list and turns it into a quoted
 * SQL list, then restarts loader 1, which loads those action rows into the cursor adapter; loader
 * 2 tracks whether the device is online. A row click remembers the action id and opens a popup
 * menu handled by this fragment. The confirmation dialog calls deleteSceneMember only while
 * online; in demo mode that method edits the local tables, otherwise it asks the device to delete
 * the action.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.SceneMemberPickerActivity;
import com.telvilix.adapters.ActionsCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.network.common.CommPathChooser;

import org.json.JSONArray;
import org.json.JSONException;

public class SceneActionsFragment extends BaseSceneMembersFragment {
    private static final String TAG = "SceneActionsFragment";

    @Override
    protected void createAdapter() {
        mAdapter = new ActionsCursorAdapter(getActivity(), mDeviceId, this);
    }

    @Override
    public void deleteSceneMember() {
        // Demo mode edits the local tables directly: the scene's action_ids list is rewritten
        // without the selected id, then the action row itself is deleted.
        if (App.sDemoMode) {
            ContentResolver resolver = getActivity().getContentResolver();
            String[] scenesCols = new String[]{"action_ids"};
            String scenesWhere = "device_id_fkey = ? AND _id = ?";
            String[] scenesWhereArgs = new String[]{mDeviceId, String.valueOf(mSceneId)};

            Cursor c = resolver.query(HelixScenesTable.CONTENT_URI, scenesCols, scenesWhere, scenesWhereArgs, null);
            // Starts empty, so when the scene row exists, a blank list or one that fails to parse
            // as an array is written back as [].
            JSONArray actions_ids = new JSONArray();
            if (c != null) {
                if (c.moveToFirst()) {
                    String actionIds = c.getString(c.getColumnIndex("action_ids"));
                    if (!TextUtils.isEmpty(actionIds)) {
                        try {
                            JSONArray originalActionIds = new JSONArray(actionIds);
                            // E.g. with [3,5,8] and selected id 5 the list becomes [3,8]; every
                            // copy of the id is dropped.
                            for (int i = 0; i < originalActionIds.length(); i++) {
                                int currentId = originalActionIds.getInt(i);
                                if (currentId != mSelectedMemberId) { // We only keep the IDs that are not the one we wanna delete
                                    actions_ids.put(currentId);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    ContentValues newValues = new ContentValues();
                    newValues.put("action_ids", actions_ids.toString());
                    resolver.update(HelixScenesTable.CONTENT_URI, newValues, scenesWhere,
                            new String[]{mDeviceId, String.valueOf(mSceneId)});
                }
                c.close();
            }

            String actionsWhere = "device_id_fkey = ? AND _id = ?";
            // Runs even when the scene row was not found; it removes only this device's action
            // with the selected id.
            resolver.delete(HelixSceneActionsTable.CONTENT_URI, actionsWhere, new String[]{mDeviceId, String.valueOf(mSelectedMemberId)});

        } else {
            // The device request takes an array of ids; here it holds just the selected one.
            JSONArray actions_ids = new JSONArray();
            actions_ids.put(mSelectedMemberId);
            CommPathChooser.getBestPath(mDeviceId).requestLocalSceneDeleteActions(mDeviceId, mSceneId, actions_ids);
            // Shows progress while waiting for the device; the list itself is not changed here.
            showProgress();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) { // Helix: scene info
            return new CursorLoader(getActivity(), HelixScenesTable.CONTENT_URI,
                    new String[]{"action_ids"}, "device_id_fkey = ? AND _id = ?",
                    new String[]{mDeviceId, String.valueOf(mSceneId)}, null);

        } else if (id == 1) { // Helix: action info (action list)
            // mSceneMembersList is spliced into the SQL text rather than passed as an argument, so
            // it must already be the quoted list built when loader 0 finishes; rows come back
            // ordered by _id.
            return new CursorLoader(getActivity(), HelixSceneActionsTable.CONTENT_URI, null, "device_id_fkey = ? AND " +
                    "_id IN (" + mSceneMembersList + ")", new String[]{mDeviceId}, "_id");

        } else {
            // Any other id reads the online column of this device's row through its own URI.
            Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId);
            return new CursorLoader(getActivity(), uri, new String[]{"online"}, null, null, null);
        }
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // The cursor row id is the action _id, kept for deleteSceneMember.
        mSelectedMemberId = (int) id;
        // Anchors the popup to the row's options view; this fragment receives the menu clicks.
        PopupMenu popup = new PopupMenu(getActivity(), view.findViewById(R.id.scene_member_options));
        popup.inflate(R.menu.scene_member_menu);
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        int loaderId = cursorLoader.getId();
        if (loaderId == 0) { // Helix: scene info
            if (cursor != null && cursor.moveToFirst()) {
                String idsList = cursor.getString(cursor.getColumnIndex("action_ids"));
                try {
                    // The round trip through JSONArray normalises the text, e.g. "[3,5]" becomes
                    // "'3', '5'" after the three replacements, ready for loader 1's IN clause.
                    mSceneMembersList = new JSONArray(idsList).toString();
                    mSceneMembersList = mSceneMembersList.replace("[", "\'");
                    mSceneMembersList = mSceneMembersList.replace("]", "\'");
                    mSceneMembersList = mSceneMembersList.replace(",", "\', \'");

                } catch (JSONException e) {
                    e.printStackTrace();
                    mSceneMembersList = ""; // no actions...
                }
            } else {
                mSceneMembersList = ""; // no actions...
            }

            // Restarted, not initialised, so the action query picks up the new id list each time
            // the scene row changes.
            LoaderManager.getInstance(this).restartLoader(1, null, this);

        } else if (loaderId == 1) {
            ((ActionsCursorAdapter) mAdapter).swapCursor(cursor);
            setListShown(true);
            // Stops the pull-to-refresh spinner once the list has data.
            mSwipe.setRefreshing(false);
            updateEmptyStatus();

        } else if (loaderId == 2) {
            // False for a missing cursor or row, so the online checks block device requests in
            // that case.
            mOnline = cursor != null && cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex("online")) == 1;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        if (cursorLoader.getId() == 1) { // Helix: action info (action list)
            ((ActionsCursorAdapter) mAdapter).swapCursor(null);
        }
    }

    @Override
    public void onRefresh() {
        // When offline, only the spinner is stopped; neither the reset nor the base refresh runs.
        if (!isConnectedAndOnline(mDeviceId, mOnline)) {
            mSwipe.setRefreshing(false);
            return;
        }
        ContentValues values = new ContentValues();
        // Resets the stored highest scene-action index to 0 for this device, written through the
        // no-notice URI, before the base refresh runs.
        values.put("highest_index_scene_action", 0);
        getActivity().getContentResolver().update(HelixesTable.CONTENT_URI_NO_NOTICE, values,
                "device_id_fkey = ?", new String[]{mDeviceId});

        super.onRefresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_actions);

        // On wizard resume the saved action's popup is reopened by replaying the click with its
        // id.
        if (mSelectedMemberId > -1 && mWizardStepResume > -1) {
            onItemClick(new View(getActivity()), 0, mSelectedMemberId);
        }

        // Opens the picker in actions mode for this device and scene; its result comes back under
        // PICKER_REQUEST_CODE.
        mAddButton.setOnClickListener(v -> {
            Intent addActionIntent = new Intent(getActivity(), SceneMemberPickerActivity.class);
            addActionIntent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
            addActionIntent.putExtra("EXTRA_SCENE_ID", mSceneId);
            addActionIntent.putExtra("picker_type", "actions");
            startActivityForResult(addActionIntent, PICKER_REQUEST_CODE);
        });
    }

    @Override
    void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_delete_action_title);
        builder.setMessage(R.string.dialog_delete_action_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete,
                (dialog, which) -> {
                    // Online is checked again at confirm time; if the device went offline, the
                    // dialog just closes without deleting.
                    if (isConnectedAndOnline(mDeviceId, mOnline)) {
                        deleteSceneMember();
                    }
                });
        builder.show();
    }
}
