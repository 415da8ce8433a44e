/*
 * Handles taps and long-presses on one Z-Wave node row of a hub. A tap opens the device detail
 * screen with a mapped detail code. A long-press reads the hub's controller flags and the node's
 * row to decide which popup items show, and caches the node id, name and tags. The menu items read
 * that cache to rename the node, pick groups, remove a failed node with its scene references,
 * broadcast a replace request, or run a notification wizard whose result creates or toggles lock
 * notifications. Server requests and provider writes from the notification and delete flows go to
 * a private thread pool that destroy() shuts down.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputEditText;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.DeviceDetailActivity;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.NotificationsTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.EventType;
import com.telvilix.enums.helix.GenericType;
import com.telvilix.enums.helix.PushNoticeType;
import com.telvilix.fragments.panels.helix.groups.GroupPickerDialogFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.HelixUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardCompleteListener;
import com.telvilix.wizards.notifications.NotificationWizardFactory;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own popup-menu and wizard listener, so the selection fields set during a
 * long-press are the state that the later menu and wizard callbacks act on.
 */
public class DeviceClickHandler implements PopupMenu.OnMenuItemClickListener, WizardCompleteListener {
    private static final String TAG = DeviceClickHandler.class.getSimpleName();
    private final Context mContext;
    private final String mDeviceId;
    private final FragmentManager mFragMan;
    /**
     * Created per handler in the constructor; createNotification, enableNotification and the
     * delete confirmation queue their work here.
     */
    private final ThreadPoolExecutor mTaskExecutor;
    private final ContentResolver mResolver;
    private final View mView;

    /**
     * Holds only the most recently built rename or delete dialog, which destroy() dismisses;
     * opening one replaces the reference to the other.
     */
    private AlertDialog mAlert;
    /**
     * Set while a notification wizard is in progress and cleared when it completes or is
     * cancelled.
     */
    private Wizard mWizard;
    private String mSelectedDeviceName;
    private String mSelectedDeviceTags;
    /**
     * Node id cached by handleLongClick or setSelectedNodeId; background tasks read this field
     * when they run, not when they are queued.
     */
    private int mSelectedNodeId;

    public DeviceClickHandler(Context context, FragmentManager fm, String deviceId, View view) {
        mTaskExecutor = AsyncTask.newCachedThreadPool();
        mContext = context;
        mDeviceId = deviceId;
        mFragMan = fm;
        mResolver = mContext.getContentResolver();
        mView = view;
    }

    /**
     * Posts the condition to the server as a lock push notice. It then stores the returned record
     * locally. An empty response stores nothing, and any parse or insert failure is printed and
     * dropped.
     */
    private void createNotification(final JSONObject conditionJson) {
        mTaskExecutor.execute(() -> {
            String serverResp = AlulaRequest.createNotification(mDeviceId, mSelectedNodeId, conditionJson,
                    PushNoticeType.LOCKS);
            if (TextUtils.isEmpty(serverResp)) {
                return;
            }
            try {
                JSONObject respJson = new JSONObject(serverResp);
                JSONObject dataJson = respJson.getJSONObject("data");
                JSONObject attributesJson = dataJson.getJSONObject("attributes");
                ContentValues cv = new ContentValues();
                cv.put("device_id_fkey", attributesJson.getString("deviceId"));
                cv.put("device_type_id", attributesJson.getInt("nodeId"));
                cv.put("event_type", dataJson.getString("type"));
                cv.put("event", conditionJson.toString());
                // The local row uses the server's data.id as its key, so a later
                // enableNotification can match it with "_id = ?".
                cv.put("_id", dataJson.getString("id"));
                cv.put("push_enabled", attributesJson.getBoolean("pushEnabled"));
                mResolver.insert(NotificationsTable.CONTENT_URI, cv);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void destroy() {
        // shutdown() lets already queued tasks finish but accepts no new ones.
        mTaskExecutor.shutdown();
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    /**
     * Sends the enable or disable request, then sets the local push_enabled column to match; the
     * request's result is not read before the update.
     */
    private void enableNotification(String id, boolean enable) {
        new AsyncTask<Void, Void, Void>(mTaskExecutor) {
            @Override
            protected Void doInBackground(Void... params) {
                AlulaRequest.enableNotification(id, enable, PushNoticeType.LOCKS);
                ContentValues cv = new ContentValues();
                cv.put("push_enabled", enable);
                mResolver.update(NotificationsTable.CONTENT_URI, cv, "_id = ?", new String[]{id});
                return null;
            }
        }.execute((Void) null);
    }

    /**
     * Maps the caller's detail code to the extra_detail value: 1→1, 2 or 3→2, 4→3, and 5 or 6→5.
     * Any other code, such as 0 or 7, returns without starting an activity. The index is narrowed
     * to an int node id.
     */
    public void handleClick(int detail, long index) {
        Intent deviceDetailIntent = new Intent(mContext, DeviceDetailActivity.class);
        deviceDetailIntent.putExtra("extra_device_id", mDeviceId);
        deviceDetailIntent.putExtra("extra_node_id", (int) index);
        if (detail == 1) {
            deviceDetailIntent.putExtra("extra_detail", 1);
        } else if (detail == 2 || detail == 3) {
            deviceDetailIntent.putExtra("extra_detail", 2);
        } else if (detail == 4) {
            deviceDetailIntent.putExtra("extra_detail", 3);
        } else if (detail == 6) {
            deviceDetailIntent.putExtra("extra_detail", 5);
        } else if (detail == 5) {
            deviceDetailIntent.putExtra("extra_detail", 5);
        } else {
            return;
        }
        mContext.startActivity(deviceDetailIntent);
    }

    public boolean handleLongClick(View v, long index) {
        boolean isAcquired = false;
        HelixUser userObj = HelixUser.getUser(mContext, mDeviceId);
        // The popup is anchored on the row's name view.
        PopupMenu dialog = new PopupMenu(mContext, v.findViewById(R.id.name));
        dialog.inflate(R.menu.device_popup_menu);
        dialog.setOnMenuItemClickListener(this);
        Menu menu = dialog.getMenu();
        // Notifications stay hidden unless the node row is found and its generic type is entry
        // control.
        menu.findItem(R.id.notifications).setVisible(false);
        MenuItem menuItem = menu.findItem(R.id.groups);
        menuItem.setVisible(mContext.getResources().getBoolean(R.bool.show_groups));
        // The name is reset before the lookups, so a missing node row leaves the rename box empty;
        // the tags are not reset and keep their previous value in that case.
        mSelectedNodeId = (int) index;
        mSelectedDeviceName = null;
        boolean isZwaveSuc = false;
        boolean isZwaveSucPresent = false;
        boolean isZwavePrimary = false;

        // Reads the hub's own row. isAcquired becomes true if any one of primary, SUC or
        // SUC-present is 1; with no row it stays false.
        Cursor cursor = mResolver.query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
                new String[]{"zwave_primary", "zwave_suc", "zwave_suc_present"},
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                isZwavePrimary = cursor.getInt(cursor.getColumnIndex("zwave_primary")) == 1;
                isZwaveSuc = cursor.getInt(cursor.getColumnIndex("zwave_suc")) == 1;
                isZwaveSucPresent = cursor.getInt(cursor.getColumnIndex("zwave_suc_present")) == 1;
                isAcquired = isZwavePrimary || isZwaveSuc || isZwaveSucPresent;
            }
            cursor.close();
            cursor = null;
        }

        boolean isOutOfRange = false;
        boolean isOnline = false;
        cursor = mResolver.query(ZWaveDevicesTable.CONTENT_URI,
                new String[]{"_id", "friendly_name",
                        "generic_type", "specific_type",
                        "state_data", "error_data",
                        "tags"},
                "device_id_fkey = ? AND _id = ?",
                new String[]{mDeviceId, String.valueOf(mSelectedNodeId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String errorData = cursor.getString(cursor.getColumnIndex("error_data"));
                // Out of range is a case-insensitive substring match on error_data.
                if (!TextUtils.isEmpty(errorData)) {
                    isOutOfRange = errorData.toLowerCase().contains("nodeoutofrange");
                }

                String stateData = cursor.getString(cursor.getColumnIndex("state_data"));
                // An empty state_data leaves isOnline false, so the node counts as offline. A
                // state JSON without onlineStatusReport throws and is treated as online, as is a
                // report lacking the "online" key.
                if (!TextUtils.isEmpty(stateData)) {
                    try {
                        JSONObject stateJson = new JSONObject(stateData);
                        JSONObject onlineJson = stateJson.getJSONObject("onlineStatusReport");
                        isOnline = onlineJson.optBoolean("online", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        isOnline = true;
                    }
                }

                mSelectedDeviceName = cursor.getString(cursor.getColumnIndex("friendly_name"));

                // Delete and replace appear only for a failing node (out of range or offline), a
                // master user and an acquired hub; for example, an online node with no error data
                // hides both.
                if ((isOutOfRange || !isOnline) && userObj.isMasterUser() && isAcquired) {
                    menu.findItem(R.id.delete_device).setVisible(true);
                    menu.findItem(R.id.replace_device).setVisible(true);
                } else {
                    menu.findItem(R.id.delete_device).setVisible(false);
                    menu.findItem(R.id.replace_device).setVisible(false);
                }

                mSelectedDeviceTags = cursor.getString(cursor.getColumnIndex("tags"));
                // An empty tags value becomes "[]" so the group picker always receives a JSON
                // array string.
                if (TextUtils.isEmpty(mSelectedDeviceTags)) {
                    mSelectedDeviceTags = "[]";
                }

                GenericType dev = GenericType.getFromValue(cursor.getString(cursor
                        .getColumnIndex("generic_type")));
                menu.findItem(R.id.notifications).setVisible(dev == GenericType.ENTRY_CONTROL);
            }
            cursor.close();
            cursor = null;
            // The menu is shown whenever the node query returns a cursor, even with no matching
            // row; the long-press is reported as consumed either way.
            dialog.show();
        }
        return true;
    }

    /**
     * Removes the helper keys id and pushEnabled before the rest is sent as the condition. With no
     * id, the entry is new and is created only if enabled, so a new disabled entry does nothing;
     * with an id, only its enabled state is changed.
     */
    private void handleNotificationChange(JSONObject condition) {
        String id = condition.optString("id");
        boolean isEnabled = condition.optBoolean("pushEnabled");
        condition.remove("id");
        condition.remove("pushEnabled");
        if (TextUtils.isEmpty(id)) {
            if (isEnabled) {
                createNotification(condition);
            }
        } else {
            enableNotification(id, isEnabled);
        }
    }

    /**
     * Returns true for the five handled items and false for any other, leaving it to other
     * handlers.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        Context c;
        Intent i;
        if (itemId == R.id.rename_device) {
            showRenameDialog();
            return true;
        } else if (itemId == R.id.groups) {
            GroupPickerDialogFragment dialog = new GroupPickerDialogFragment();
            dialog.setDeviceId(mDeviceId);
            dialog.setTags(mSelectedDeviceTags);
            dialog.setItemId(mSelectedNodeId);
            dialog.setUri(ZWaveDevicesTable.CONTENT_URI);
            dialog.show(mFragMan, "group_picker_dialog");
            return true;
        } else if (itemId == R.id.delete_device) {
            showDeleteConfirmDialog();
            return true;
        } else if (itemId == R.id.notifications) {
            // Seeds the wizard with {"statuses":[...]} built from this hub and node's stored lock
            // notifications. Each stored event with a non-empty name gets the id and pushEnabled
            // keys that handleNotificationChange later strips. A JSON error stops the scan, but
            // the wizard still opens with the entries collected so far.
            JSONObject config = new JSONObject();
            JSONArray statuses = new JSONArray();
            try {
                config.put("statuses", statuses);
                Cursor notifications = mResolver.query(
                        NotificationsTable.CONTENT_URI,
                        new String[]{"_id", "event", "push_enabled"},
                        "event_type = ? AND device_id_fkey = ? AND device_type_id = ?",
                        new String[]{"events-notifications-locks", mDeviceId,
                                String.valueOf(mSelectedNodeId)}, null
                );
                if (notifications != null) {
                    if (notifications.moveToFirst()) {
                        do {
                            String id = notifications.getString(notifications.getColumnIndex("_id"));
                            String condition = notifications.getString(notifications.getColumnIndex("event"));
                            boolean isOn = notifications.getInt(notifications
                                    .getColumnIndex("push_enabled")) == 1;
                            JSONObject json = new JSONObject(condition);
                            String name = json.optString("name");
                            if (!TextUtils.isEmpty(name)) {
                                json.put("id", id);
                                json.put("pushEnabled", isOn);
                                statuses.put(json);
                            }
                        } while (notifications.moveToNext());
                    }

                    notifications.close();
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            mWizard = NotificationWizardFactory.getWizardSteps(mContext, mDeviceId, EventType.ZWAVE,
                    mSelectedNodeId);
            // The data is set on Wizard statically after the steps are built and before any step
            // is shown.
            Wizard.setJsonData(config);
            // With no steps, the wizard is completed at once instead of showing a step.
            if (mWizard.hasWizardSteps()) {
                mWizard.setWizardCompleteListener(this);
                mWizard.showNextWizardStep();
            } else {
                mWizard.wizardComplete();
            }
            return true;
        } else if (itemId == R.id.replace_device) {
            // The replace request goes out as a local broadcast carrying the hub and node ids.
            i = new Intent("ACTION_ZWAVE_REPLACE_NODE");
            i.putExtra("EXTRA_DEVICE_ID", mDeviceId);
            i.putExtra("EXTRA_NODE_ID", mSelectedNodeId);
            c = mContext;
            LocalBroadcastManager.getInstance(c).sendBroadcast(i);
            return true;
        }

        return false;
    }

    /**
     * These package-private setters let a caller prime the selection without going through
     * handleLongClick.
     */
    void setSelectedDeviceName(String selectedDeviceName) {
        mSelectedDeviceName = selectedDeviceName;
    }

    void setSelectedDeviceTags(String selectedDeviceTags) {
        mSelectedDeviceTags = selectedDeviceTags;
    }

    void setSelectedNodeId(int selectedNodeId) {
        mSelectedNodeId = selectedNodeId;
    }

    /**
     * On confirm, a pooled task asks the hub to remove the failed node. It then looks up this
     * hub's Z-Wave scene triggers and actions whose data names the node and deletes them in one
     * request per table. For node 5, '"nodeId":5,' matches the GLOB, but '"nodeId":52,' does not,
     * because the next character must be a non-digit.
     */
    private void showDeleteConfirmDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(mContext);
        b.setTitle(R.string.dialog_delete_failed_node_confirm_title);
        b.setMessage(R.string.dialog_delete_failed_node_confirm_msg);
        b.setNegativeButton(android.R.string.cancel, null);
        b.setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete, (dialog, which) ->
                mTaskExecutor.execute(() -> {
                    CommPathChooser.getBestPath(mDeviceId).requestZwaveRemoveFailedDevice(mDeviceId, mSelectedNodeId);

                    // Scene triggers and actions that reference the removed node
                    Cursor cursor = mResolver.query(HelixSceneTriggersTable.CONTENT_URI,
                            new String[]{"_id"},
                            "device_id_fkey= ? AND trigger_type LIKE 'zw%' AND trigger_data GLOB '*\"nodeId\":"
                                    + mSelectedNodeId + "[^0-9]*'",
                            new String[]{mDeviceId}, null);
                    if (cursor != null) {
                        JSONArray triggerIds = new JSONArray();
                        if (cursor.moveToFirst()) {
                            do {
                                triggerIds.put(cursor.getInt(cursor.getColumnIndex("_id")));
                            } while (cursor.moveToNext());

                        }
                        cursor.close();
                        cursor = null;
                        // No delete request is sent when no trigger references the node; the same
                        // holds for actions.
                        if (triggerIds.length() > 0) {
                            CommPathChooser.getBestPath(mDeviceId)
                                    .requestLocalSceneDeleteTriggers(mDeviceId, 255, triggerIds);
                        }
                    }

                    cursor = mResolver.query(HelixSceneActionsTable.CONTENT_URI,
                            new String[]{"_id"},
                            "device_id_fkey= ? AND action_type LIKE 'zw%' AND action_data GLOB '*\"nodeId\":"
                                    + mSelectedNodeId + "[^0-9]*'",
                            new String[]{mDeviceId}, null);
                    if (cursor != null) {
                        JSONArray actionIds = new JSONArray();
                        if (cursor.moveToFirst()) {
                            do {
                                actionIds.put(cursor.getInt(cursor.getColumnIndex("_id")));
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        if (actionIds.length() > 0) {
                            CommPathChooser.getBestPath(mDeviceId).requestLocalSceneDeleteActions(mDeviceId, 255, actionIds);
                        }
                    }
                })
        );
        mAlert = b.create();
        mAlert.show();
    }

    /**
     * The box is prefilled with the cached name. Cancel asks the hub for this node's name again,
     * passing the node id as both arguments.
     */
    private void showRenameDialog() {
        View inputView = LayoutInflater.from(mContext).inflate(R.layout.dialog_zwave_node_input, null);
        final TextInputEditText inputBox = inputView.findViewById(R.id.text_input_box);
        if (!TextUtils.isEmpty(mSelectedDeviceName)) {
            inputBox.setText(mSelectedDeviceName);
        }
        AlertDialog.Builder b = new AlertDialog.Builder(mContext);
        b.setView(inputView);
        b.setTitle(R.string.dialog_rename_device_title);
        b.setNegativeButton(android.R.string.cancel, (dialog, which) -> CommPathChooser.getBestPath(mDeviceId)
                .requestZwaveDeviceNames(mDeviceId, mSelectedNodeId, mSelectedNodeId));
        b.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String name = inputBox.getText().toString();
            if (TextUtils.isEmpty(name)) {
                return;
            }

            // A name that is blank or all whitespace is ignored.
            name = name.trim();
            if (TextUtils.isEmpty(name)) {
                return;
            }

            // Not changing anything
            if (!TextUtils.isEmpty(mSelectedDeviceName) && name.equals(mSelectedDeviceName)) {
                return;
            }

            // Strip quotes, angle brackets, carets and percent signs
            name = name.replace("\"", "");
            name = name.replace("<", "");
            name = name.replace(">", "");
            name = name.replace("^", "");
            name = name.replace("%", "");
            if (TextUtils.isEmpty(name.trim())) {
                return;
            }

            // The hub rename is requested, then the local friendly_name is written at once on the
            // dialog's thread rather than on the pool.
            CommPathChooser.getBestPath(mDeviceId).requestZwaveRenameDevice(mDeviceId, mSelectedNodeId, name);
            ContentValues cv = new ContentValues();
            cv.put("friendly_name", name);
            mResolver
                    .update(ZWaveDevicesTable.CONTENT_URI, cv, "device_id_fkey = ? AND _id = ?",
                            new String[]{mDeviceId, String.valueOf(mSelectedNodeId)});
        });
        mAlert = b.create();
        mAlert.show();
    }

    @Override
    public void wizardCancelled() {
        mWizard = null;
    }

    @Override
    public void wizardComplete(final JSONObject condition) {
        mWizard = null;
        // In demo mode, a snackbar is shown and the wizard result is discarded.
        if (App.sDemoMode) {
            StyledSnackbar.make(mView, R.string.toast_not_available_in_demo, 0).show();
            return;
        }
        JSONArray conditionJsonArr = condition.optJSONArray("statuses");
        if (conditionJsonArr == null || conditionJsonArr.length() == 0) {
            return;
        }
        int size = conditionJsonArr.length();
        // Each non-null status entry is handled in order with a 250 ms sleep after it, so five
        // entries block the calling thread for about 1.25 s while their requests are spaced apart
        // on the pool.
        for (int i = 0; i < size; i++) {
            JSONObject conditionJson = conditionJsonArr.optJSONObject(i);
            if (conditionJson != null) {
                handleNotificationChange(conditionJson);
                SystemClock.sleep(250);
            }
        }
    }
}
