/*
 * Lists Helix scenes from a cursor, with a name, an on/off switch and a summary of trigger,
 * condition and action counts for each row. The switch shows the pending desired_active value when
 * it differs from active. Conditions are counted by querying the trigger table for conditional
 * rows among the scene's trigger ids. Toggling writes desired_active. In demo mode, active is set
 * 2.5 s later. Otherwise a modify request goes out over the best comm path, and the scene is
 * requested again 3 s later. setHelixUser rebinds every row, while setOnline applies only from the
 * next bind.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.SceneViewHolder;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.users.HelixUser;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class ScenesCursorAdapter extends CursorRecyclerViewAdapter<SceneViewHolder> {

    private final LayoutInflater mInflater;
    private final Context mContext;
    private final OnItemClickListener mListener;
    private final OnItemLongClickListener mLongListener;

    /**
     * The state labels are loaded once in the constructor and reused on every bind.
     */
    private final String mActive;
    private final String mInactive;
    private final String mActivating;
    private final String mDeactivating;

    private final ContentResolver mResolver;
    private final Resources mResources;

    private boolean mOnline;
    /**
     * Null until setHelixUser is called; while it is null, no switch is enabled.
     */
    private HelixUser mUser;

    public ScenesCursorAdapter(Context context, OnItemClickListener listener,
                               OnItemLongClickListener longListener) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mListener = listener;
        mLongListener = longListener;
        mActive = mContext.getString(R.string.zone_active);
        mActivating = mContext.getString(R.string.activating);
        mDeactivating = mContext.getString(R.string.deactivating);
        mInactive = mContext.getString(R.string.inactive);
        mResolver = mContext.getContentResolver();
        mResources = mContext.getResources();
    }

    /**
     * Builds one placeholder per id, with the device id in args[0]. For example, "[4,9]" gives "IN
     * (?, ?)" with the args device, "4", "9". Any parse or query failure returns 0.
     */
    private int getConditionsCount(String deviceId, String triggerIds) {
        int count = 0;
        try {
            // Count the conditional triggers among the given ids
            JSONArray ids = new JSONArray(triggerIds);
            StringBuilder where = new StringBuilder();
            String[] args = new String[ids.length() + 1];
            args[0] = deviceId;
            for (int i = 0; i < ids.length(); i++) {
                if (i > 0) {
                    where.append(", ");
                }
                where.append('?');
                args[i + 1] = ids.optString(i);
            }
            Cursor cursor = mResolver.query(HelixSceneTriggersTable.CONTENT_URI,
                    null, "device_id_fkey = ? AND _id IN (" + where + ") AND conditional = 1",
                    args, null);

            if (cursor != null) {
                // Only the row count is used; no columns are read.
                count = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 when there is no cursor or the position cannot be reached.
        long id = -1;
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            id = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        return id;
    }

    @Override
    public void onBindViewHolder(SceneViewHolder holder, Cursor cursor) {
        holder.mSceneId = cursor.getInt(cursor.getColumnIndex("_id"));
        holder.mSceneAltId = cursor.getInt(cursor.getColumnIndex("alt_id"));

        String name = cursor.getString(cursor.getColumnIndex("scene_name"));
        if (TextUtils.isEmpty(name)) {
            // An unnamed scene with id 12 gets the unknown_scene string formatted with "12".
            name = mContext.getString(R.string.unknown_scene, String.valueOf(holder.mSceneId));
        }
        holder.mName.setText(name);

        boolean isActive = cursor.getInt(cursor.getColumnIndex("active")) == 1;
        int desiredActive = cursor.getInt(cursor.getColumnIndex("desired_active"));
        // == binds tighter than ^, so a nonnegative desired_active that differs from active wins.
        // For example, active 0 with desired 1 shows as active.
        if (desiredActive > -1 && desiredActive == 1 ^ isActive) {
            isActive = desiredActive == 1;
        }

        holder.mDeviceId = cursor.getString(cursor.getColumnIndex("device_id_fkey"));
        holder.mSceneName = cursor.getString(cursor.getColumnIndex("scene_name"));
        String triggerIds = cursor.getString(cursor.getColumnIndex("trigger_ids"));
        String actionIds = cursor.getString(cursor.getColumnIndex("action_ids"));
        int actionCount = 0;
        int triggerCount = 0;

        // Empty id strings become "[]" so that parsing gives zero counts and getConditionsCount
        // still gets a valid array.
        if (TextUtils.isEmpty(triggerIds)) {
            triggerIds = "[]";
        }
        if (TextUtils.isEmpty(actionIds)) {
            actionIds = "[]";
        }

        if (isActive) {
            holder.mState.setText(mActive);
        } else {
            holder.mState.setText(mInactive);
        }

        // If parsing fails, the trigger and action counts stay at 0.
        try {
            holder.mTriggers = new JSONArray(triggerIds);
            holder.mActions = new JSONArray(actionIds);
            triggerCount = holder.mTriggers.length();
            actionCount = holder.mActions.length();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int conditionCount = getConditionsCount(holder.mDeviceId, triggerIds);
        // Conditional triggers are shown only as conditions. For example, 5 trigger ids with 2
        // conditional give 3 triggers and 2 conditions.
        triggerCount -= conditionCount;

        // Three lines, each using the plural form chosen by its own count.
        String detail = mResources.getQuantityString(R.plurals.triggers, triggerCount, triggerCount) + "\n"
                + mResources.getQuantityString(R.plurals.conditions, conditionCount, conditionCount) + "\n"
                + mResources.getQuantityString(R.plurals.actions, actionCount, actionCount);
        holder.mDetail.setText(detail);

        // The old listener is removed first, so setting the checked state for this row cannot fire
        // a write left over from a recycled row.
        holder.mState.setOnCheckedChangeListener(null);
        holder.mState.setChecked(isActive);

        // Only allow changes when connected, online and signed in as a master user
        boolean enabled = CommPathChooser.getBestPath(holder.mDeviceId).isConnected() && mUser != null &&
                mUser.isMasterUser() && mOnline;
        holder.mState.setEnabled(enabled);

        // The activating or deactivating label stays until the next bind sets active or inactive
        // from the cursor.
        holder.mState.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                holder.mState.setText(mActivating);
            } else {
                holder.mState.setText(mDeactivating);
            }

            ContentValues values = new ContentValues();
            values.put("desired_active", isChecked);
            ContentResolver resolver = mContext.getContentResolver();
            // Device and scene ids are captured at click time, so the delayed tasks still target
            // this scene even if the holder is rebound meanwhile.
            String deviceId = holder.mDeviceId;
            int sceneId = holder.mSceneId;

            if (App.sDemoMode) {
                // The same ContentValues is changed on the executor thread 2500 ms later, with
                // active set to the chosen state as well.
                App.sScheduledExecutor.schedule(() -> {
                    values.put("active", isChecked);
                    resolver.update(HelixScenesTable.CONTENT_URI, values,
                            "device_id_fkey = ? AND _id = ?",
                            new String[]{deviceId, String.valueOf(sceneId)});
                }, 2500, TimeUnit.MILLISECONDS);
            } else {
                values.put("desired_active", isChecked);
                resolver.update(Uri.withAppendedPath(HelixScenesTable.CONTENT_URI, "no_notice"),
                        values,
                        "device_id_fkey = ? AND _id = ?",
                        new String[]{holder.mDeviceId, String.valueOf(holder.mSceneId)});

                CommPathChooser.getBestPath(holder.mDeviceId)
                        .requestLocalSceneModify(holder.mDeviceId, holder.mSceneId, isChecked,
                                holder.mSceneName, holder.mTriggers, holder.mActions);

                // Request the scene again after a delay
                App.sScheduledExecutor.schedule(() -> {
                    // Requests this one scene again 3000 ms after the modify request, with the
                    // same id as both start and end.
                    CommPathChooser.getBestPath(deviceId)
                            .requestLocalScenes(deviceId, sceneId, sceneId);
                }, 3000, TimeUnit.MILLISECONDS);
            }
        });

        // No triggers or actions
        if (triggerCount == 0 || actionCount == 0) {
            // Toggle it off before disabling
            if (isActive) {
                // performClick toggles the switch and fires the listener above, so an active scene
                // sends its deactivate write before the switch is disabled.
                holder.mState.performClick();
            }
            holder.mState.setEnabled(false);
        }
    }

    @Override
    public SceneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.list_item_scene, parent, false);
        return new SceneViewHolder(v, mListener, mLongListener);
    }

    public void setHelixUser(HelixUser user) {
        mUser = user;
        // Rebinds every row so the enabled state of each switch reflects the new user.
        notifyDataSetChanged();
    }

    public void setOnline(boolean online) {
        // Does not notify; rows pick up the new value only when they are next bound.
        mOnline = online;
    }
}
