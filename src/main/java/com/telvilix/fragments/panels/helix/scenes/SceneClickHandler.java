/*
 * Responds to taps and long presses on a device's scene items. A tap opens the scene's detail
 * screen. A long press reads the scene's row from the scenes content provider, records its id, alt
 * id, name and tags, and shows a popup menu whose items depend on that row and on whether the user
 * is a master user. The chosen menu item then acts on that recorded selection. In demo mode, add,
 * rename and delete only write to the local provider; otherwise a request goes over the best comm
 * path when it is connected, and a snackbar is shown when it is not.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.SceneDetailActivity;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.enums.EventType;
import com.telvilix.fragments.panels.helix.groups.GroupPickerDialogFragment;
import com.telvilix.network.common.CommPath;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.users.HelixUser;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardCompleteListener;
import com.telvilix.wizards.notifications.NotificationWizardFactory;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles click events on a scene.
 * Also, handles displaying menu for long click.
 */
public class SceneClickHandler implements PopupMenu.OnMenuItemClickListener, WizardCompleteListener {

    private final Context mContext;
    private final ContentResolver mResolver;
    private final String mDeviceId;
    private final FragmentManager mFragMan;
    private final View mView;
    /**
     * Selection state read by the menu actions and dialogs: handleLongClick fills it from the
     * pressed scene's row, or callers set it through the setters, and it keeps its value until the
     * next selection.
     */
    private int mSelectedSceneId;
    private int mSelectedSceneAltId;
    private String mSelectedSceneName;
    private String mSelectedSceneTags;
    private Wizard mWizard;

    /**
     * The progress snackbar being shown, or null; showProgress replaces it, and both
     * dismissProgress and mDismissRunner clear it.
     */
    private Snackbar mProgress;
    /**
     * Holds only the most recently created dialog, so destroy dismisses that one alone.
     */
    private AlertDialog mAlert;
    /**
     * Started by the timer in showProgress's onShown callback; it dismisses the progress snackbar
     * unless onDismissed cancelled it first.
     */
    private final HandledRunnable mDismissRunner = new HandledRunnable() {
        @Override
        public void run() {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }
    };

    public SceneClickHandler(Context context, FragmentManager manager,
                             String deviceId, View view) {
        mContext = context;
        mDeviceId = deviceId;
        mFragMan = manager;
        mResolver = context.getContentResolver();
        mView = view;
    }

    public void destroy() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    public void dismissProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * The adapter's long id is narrowed to int to match the int scene ids used throughout this
     * class.
     */
    public void handleClick(long id) {
        Intent intent = new Intent(mContext, SceneDetailActivity.class);
        intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
        intent.putExtra("EXTRA_SCENE_ID", (int) id);
        mContext.startActivity(intent);
    }

    /**
     * Always returns true, so the long click is consumed even when the query returns no cursor and
     * no menu is shown.
     */
    public boolean handleLongClick(View view, long id) {
        HelixUser user = HelixUser.getUser(mContext, mDeviceId);

        PopupMenu popup = new PopupMenu(mContext, view.findViewById(R.id.name));
        popup.inflate(R.menu.scene_menu);
        popup.setOnMenuItemClickListener(this);
        Menu menu = popup.getMenu();

        boolean show = mContext.getResources().getBoolean(R.bool.show_groups);
        menu.findItem(R.id.groups).setVisible(show);

        MenuItem item = menu.findItem(R.id.notifications);
        user.isMasterUser();
        item.setVisible(false);

        // The id is stored before the query, so it is set even if no row matches. The name is
        // cleared so a missing row leaves no old name for the rename dialog, while alt id and tags
        // keep their earlier values.
        mSelectedSceneId = (int) id;
        mSelectedSceneName = null;
        Cursor cursor = mResolver.query(HelixScenesTable.CONTENT_URI,
                new String[]{"scene_name", "action_ids", "tags", "alt_id"},
                "device_id_fkey = ? AND " + BaseColumns._ID + " = ?",
                new String[]{mDeviceId, String.valueOf(mSelectedSceneId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mSelectedSceneAltId = cursor.getInt(cursor.getColumnIndex("alt_id"));
                mSelectedSceneName = cursor.getString(cursor.getColumnIndex("scene_name"));
                String actionIds = cursor.getString(cursor.getColumnIndex("action_ids"));
                // A null or empty action list counts as no actions, so it hides Perform now
                // instead of failing to parse.
                if (TextUtils.isEmpty(actionIds)) {
                    actionIds = "[]";
                }
                JSONArray actions;
                try {
                    actions = new JSONArray(actionIds);
                    // Perform now appears only for a master user and a scene with at least one
                    // action; for example "[3]" shows it, while "[]" or malformed text hides it.
                    if (actions.length() == 0) {
                        menu.findItem(R.id.perform_now).setVisible(false);
                    } else {
                        menu.findItem(R.id.perform_now).setVisible(user.isMasterUser());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    menu.findItem(R.id.perform_now).setVisible(false);
                }
                // Empty tags become "[]", so the group picker always receives a JSON array string.
                String tags = cursor.getString(cursor.getColumnIndex("tags"));
                if (TextUtils.isEmpty(tags)) {
                    tags = "[]";
                }
                mSelectedSceneTags = tags;
            }
            // Rename and delete depend on the user alone, so they appear even when no row matched.
            menu.findItem(R.id.rename_scene).setVisible(user.isMasterUser());
            menu.findItem(R.id.delete_scene).setVisible(user.isMasterUser());
            cursor.close();
            // The popup is shown whenever the query returned a cursor, even if the cursor had no
            // rows.
            popup.show();
        }

        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.rename_scene) {
            showRenameDialog();
            return true;
        } else if (id == R.id.perform_now) {
            if (App.sDemoMode) {
                StyledSnackbar.make(mView, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            } else {
                // Execution is requested only over a connected path, and no progress snackbar is
                // shown for it.
                CommPath<?> path = CommPathChooser.getBestPath(mDeviceId);
                if (path.isConnected()) {
                    path.requestLocalSceneExecuteNow(mDeviceId, mSelectedSceneId);
                } else {
                    StyledSnackbar.make(mView, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
                }
            }
            return true;
        } else if (id == R.id.groups) {
            GroupPickerDialogFragment dialog = new GroupPickerDialogFragment();
            dialog.setDeviceId(mDeviceId);
            dialog.setTags(mSelectedSceneTags);
            // The picker identifies the scene by its alt id, not its _id, and also receives the
            // scenes table URI and the current tags.
            dialog.setItemId(mSelectedSceneAltId);
            dialog.setUri(HelixScenesTable.CONTENT_URI);
            dialog.show(mFragMan, "group_picker_dialog");
            return true;
        } else if (id == R.id.notifications) {
            mWizard = NotificationWizardFactory.getWizardSteps(mContext, mDeviceId, EventType.SCENE, mSelectedSceneAltId);
            // When the factory yields no steps, completion is triggered at once and this handler
            // is not attached as the wizard's listener.
            if (mWizard.hasWizardSteps()) {
                mWizard.setWizardCompleteListener(this);
                mWizard.showNextWizardStep();
            } else {
                mWizard.wizardComplete();
            }
            return true;
        } else if (id == R.id.delete_scene) {
            showDeleteConfirmDialog();
            return true;
        }
        return false;
    }

    /**
     * This setter and the three that follow set the selection directly, bypassing the query in
     * handleLongClick.
     */
    public void setSelectedSceneAltId(int altId) {
        mSelectedSceneAltId = altId;
    }

    public void setSelectedSceneId(int id) {
        mSelectedSceneId = id;
    }

    public void setSelectedSceneName(String name) {
        mSelectedSceneName = name;
    }

    public void setSelectedSceneTags(String tags) {
        mSelectedSceneTags = tags;
    }

    /**
     * Shows the add scene dialog
     */
    public void showAddDialog() {
        // Input is trimmed, then quotes, <, >, ^ and % are removed, and a name left blank is
        // ignored without notice; for example "  <Movie> 50% " becomes "Movie 50".
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_scene_input, null);
        final TextInputEditText input = dialogView.findViewById(R.id.text_input_box);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(dialogView);
        builder.setTitle(R.string.dialog_add_scene_title);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
            String name = input.getText().toString();
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(name.trim())) {
                name = name.trim();
                // Remove any quotes, greater/less-than, caret or percent signs
                name = name.replace("\"", "").replace("<", "").replace(">", "");
                name = name.replace("^", "").replace("%", "");
                // Checked again after stripping, because a name such as "%%" becomes empty.
                if (TextUtils.isEmpty(name.trim())) {
                    return;
                }
                if (App.sDemoMode) {
                    // Demo Mode
                    Cursor cursor = mResolver.query(HelixScenesTable.CONTENT_URI,
                            new String[]{"MAX(" + BaseColumns._ID + ") AS " + BaseColumns._ID},
                            "device_id_fkey = ?",
                            new String[]{mDeviceId},
                            null);
                    // A demo scene uses the device's highest _id plus one for both _id and alt_id;
                    // for example, a highest id of 7 gives 8, and with no cursor the starting -1
                    // gives 0.
                    int sceneId = -1;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            sceneId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                        }
                        cursor.close();
                    }
                    sceneId++;

                    ContentValues values = new ContentValues();
                    values.put(BaseColumns._ID, sceneId);
                    values.put("alt_id", sceneId);
                    values.put("scene_name", name);
                    values.put("active", false);
                    values.put("device_id_fkey", mDeviceId);
                    mResolver.insert(HelixScenesTable.CONTENT_URI, values);
                } else {
                    if (CommPathChooser.getBestPath(mDeviceId).isConnected()) {
                        // Unlike demo mode, no row is inserted locally here; only the add request
                        // is sent, after progress is shown.
                        showProgress();
                        CommPathChooser.getBestPath(mDeviceId).requestLocalSceneAdd(mDeviceId, name);
                    } else {
                        StyledSnackbar.make(mView, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
        mAlert = builder.create();
        mAlert.show();
    }

    /**
     * Deletes the scene held in mSelectedSceneId once the user confirms.
     */
    private void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.dialog_delete_scene_title);
        builder.setMessage(R.string.dialog_delete_scene_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete, (dialog, id) -> {
            if (App.sDemoMode) {
                // Demo Mode
                mResolver.delete(HelixScenesTable.CONTENT_URI,
                        "device_id_fkey = ? AND " + BaseColumns._ID + " = ?",
                        new String[]{mDeviceId, String.valueOf(mSelectedSceneId)});
            } else {
                // When connected, the local row is deleted right after the request is sent,
                // without waiting for a reply; otherwise nothing changes and a snackbar explains
                // why.
                if (CommPathChooser.getBestPath(mDeviceId).isConnected()) {
                    showProgress();
                    CommPathChooser.getBestPath(mDeviceId).requestLocalSceneDelete(mDeviceId, mSelectedSceneId);
                    mResolver.delete(HelixScenesTable.CONTENT_URI,
                            "device_id_fkey = ? AND " + BaseColumns._ID + " = ?",
                            new String[]{mDeviceId, String.valueOf(mSelectedSceneId)});
                } else {
                    StyledSnackbar.make(mView, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
                }
            }
        });
        mAlert = builder.create();
        mAlert.show();
    }

    /**
     * Replaces any current progress snackbar with a new indefinite one.
     */
    public void showProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        mProgress = StyledSnackbar.make(mView,
                R.string.dialog_updating_scenes_title, Snackbar.LENGTH_INDEFINITE);
        // The dismiss timer starts only once the snackbar is actually on screen, and any
        // dismissal, including dismissProgress, cancels the pending timer.
        mProgress.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                mDismissRunner.cancel();
            }

            @Override
            public void onShown(Snackbar sb) {
                // Auto-dismiss the progress bar after 10 seconds
                mDismissRunner.executeSingular(10 * 1000);
            }
        });
        mProgress.show();
    }

    private void showRenameDialog() {
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_scene_input, null);
        final TextInputEditText input = dialogView.findViewById(R.id.text_input_box);
        // Prefills the field with the current name when one is known.
        if (!TextUtils.isEmpty(mSelectedSceneName)) {
            input.setText(mSelectedSceneName);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(dialogView);
        builder.setTitle(R.string.dialog_rename_scene_title);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
            String name = input.getText().toString();
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(name.trim())) {
                name = name.trim();
                // The no-change check compares the trimmed input before characters are stripped,
                // and it is skipped when no current name is known.
                if (!TextUtils.isEmpty(mSelectedSceneName) && name.equals(mSelectedSceneName)) {
                    // Name was not changed
                    return;
                }

                // Remove any quotes, greater/less-than, caret or percent signs
                name = name.replace("\"", "").replace("<", "").replace(">", "");
                name = name.replace("^", "").replace("%", "");
                if (TextUtils.isEmpty(name.trim())) {
                    return;
                }
                mSelectedSceneName = name;
                if (App.sDemoMode) {
                    // Demo Mode
                    ContentValues values = new ContentValues();
                    values.put("scene_name", mSelectedSceneName);
                    // The row is addressed by appending the scene _id to the table URI rather than
                    // by a selection.
                    mResolver.update(Uri.withAppendedPath(HelixScenesTable.CONTENT_URI, String.valueOf(mSelectedSceneId)),
                            values, null, null);
                } else {
                    // See if we can rename the scene
                    if (CommPathChooser.getBestPath(mDeviceId).isConnected()) {
                        // Set the name locally without waiting for a reply
                        CommPathChooser.getBestPath(mDeviceId).
                                requestLocalSceneRename(mDeviceId, mSelectedSceneId, mSelectedSceneName);

                        ContentValues values = new ContentValues();
                        values.put("scene_name", mSelectedSceneName);
                        // The local row is updated immediately. After 3000 ms, the range from
                        // mSelectedSceneId to mSelectedSceneId is requested again; the lambda
                        // reads the field when it runs, so it uses whichever scene is selected at
                        // that moment.
                        mResolver.update(Uri.withAppendedPath(HelixScenesTable.CONTENT_URI, String.valueOf(mSelectedSceneId)),
                                values, null, null);

                        // Refresh the scene after a short delay
                        App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).
                                        requestLocalScenes(mDeviceId, mSelectedSceneId, mSelectedSceneId),
                                3000,
                                TimeUnit.MILLISECONDS);
                    } else {
                        StyledSnackbar.make(mView, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
        mAlert = builder.create();
        mAlert.show();
    }

    @Override
    public void wizardCancelled() {
        // Cancelling only releases the wizard reference.
        mWizard = null;
    }

    @Override
    public void wizardComplete(JSONObject event) {
        // Only demo mode gives feedback here; otherwise completion just releases the wizard.
        mWizard = null;

        if (App.sDemoMode) {
            StyledSnackbar.make(mView, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
        }
    }
}
