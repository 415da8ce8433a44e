/*
 * Lists a scene's conditions, meaning its trigger rows flagged conditional, reusing the parent
 * trigger list with its own adapter, loader query, empty text, add picker and delete dialog.
 * Loader id 1 and its results are handled here, and any other loader id is passed to the parent.
 * Tapping a row records it and opens a member menu, with this fragment as the menu listener.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.activities.SceneMemberPickerActivity;
import com.telvilix.adapters.ConditionsCursorAdapter;
import com.telvilix.content.HelixSceneTriggersTable;

public class SceneConditionsFragment extends SceneTriggersFragment {

    private static final String TAG = "SceneConditionsFragment";

    @Override
    protected void createAdapter() {
        mAdapter = new ConditionsCursorAdapter(getActivity(), mDeviceId, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // mSceneMembersList is inserted directly into the SQL text, so it must already be a
        // comma-separated list of ids; only rows with conditional = 1 are returned, ordered by
        // _id.
        if (id == 1) {
            return new CursorLoader(getActivity(),
                    HelixSceneTriggersTable.CONTENT_URI,
                    null,
                    "device_id_fkey = ? AND _id IN (" + mSceneMembersList + ")" +
                            " AND conditional = 1",
                    new String[]{mDeviceId},
                    "_id");
        } else {
            return super.onCreateLoader(id, args);
        }
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // The member id is recorded before the menu opens, so the menu's actions, including
        // delete, act on this row.
        mSelectedMemberId = (int) id;
        PopupMenu popup = new PopupMenu(getActivity(), view.findViewById(R.id.scene_member_options));
        popup.inflate(R.menu.scene_member_menu);
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // After the cursor is swapped in, the list is shown, the refresh spinner stops and the
        // empty state is updated.
        if (loader.getId() == 1) {
            ((ConditionsCursorAdapter) mAdapter).swapCursor(data);
            setListShown(true);
            mSwipe.setRefreshing(false);
            updateEmptyStatus();
        } else {
            super.onLoadFinished(loader, data);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        setEmptyText(R.string.no_conditions);
        mAddButton.setOnClickListener(view1 -> {
            // Open the picker to choose a condition to add
            Intent intent = new Intent(getActivity(), SceneMemberPickerActivity.class);
            intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
            intent.putExtra("EXTRA_SCENE_ID", mSceneId);
            // "conditions" sets the picker's mode; PICKER_REQUEST_CODE marks the picker's result.
            intent.putExtra("picker_type", "conditions");
            startActivityForResult(intent, PICKER_REQUEST_CODE);
        });
    }

    @Override
    void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_delete_condition_title);
        builder.setMessage(R.string.dialog_delete_condition_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete, (dialog, id) -> {
            // If the device is not connected and online, confirming does nothing.
            if (isConnectedAndOnline(mDeviceId, mOnline)) {
                deleteSceneMember();
            }
        });
        builder.show();
    }
}
