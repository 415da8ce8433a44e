/*
 * Lets the user pick one action type to add to a Helix scene, then records it. Loader results
 * switch action categories on or off in the enum adapter, based on panel features, the node types
 * present and the scene count. A click stores the chosen type in a small JSON object that
 * wizardComplete later uses. In demo mode the action is written straight into the local scene and
 * action tables; otherwise it is requested through the chosen communication path, and only while
 * the device is connected and online.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.ActionsEnumAdapter;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.SceneAction;
import com.telvilix.enums.helix.SceneMember;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.util.Features;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneActionPickerFragment extends BaseSceneMemberPickerFragment {
    private static final String TAG = "SceneActionPickerFragment";

    @Override
    protected void createAdapter() {
        mAdapter = new ActionsEnumAdapter(getActivity(), this, mDeviceId);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // The adapter puts the member on each row view's tag; onViewCreated relies on the same
        // contract when it replays a click with a bare View.
        mSelectedMember = (SceneMember) view.getTag();
        mSelectedMemberType = mSelectedMember.getJsonString();
        // A fresh object per click, so only the latest choice survives; wizardComplete reads
        // sceneActionType back from it.
        mMemberJson = new JSONObject();
        try {
            mMemberJson.put("sceneActionType", mSelectedMemberType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Called last so the selection fields are already set when the base class handles the
        // click.
        super.onItemClick(view, position, id);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();
        ActionsEnumAdapter adapter = (ActionsEnumAdapter) mAdapter;
        // A null, closed or empty cursor falls to the else branch, which turns that loader's
        // categories off instead of keeping old flags.
        if (data != null && !data.isClosed() && data.moveToFirst()) {
            String specificType, genericType, overallType;
            if (loaderId == 0) { // Helix - general status
                mOnline = data.getInt(data.getColumnIndex("online")) == 1;

            } else if (loaderId == 1) { // Helix - device info
                // Security needs both a known sub-panel and the security feature; sound needs a
                // CONNECT_PLUS device plus the security feature; video and voice are off in both
                // branches.
                boolean hasSubPanels = isSubPanelKnown();
                boolean hasSecurity = Features.getInstance().showSecurity(mDeviceId);
                adapter.setHasSecurity(hasSubPanels && hasSecurity);
                adapter.setHasSound(mDeviceType == DeviceType.CONNECT_PLUS && hasSecurity);
                adapter.setHasVideo(false);
                adapter.setHasVoice(false);
                adapter.notifyDatasetChanged();

            } else if (loaderId == 2) { // Helix - node info (device list)
                boolean hasBarrier = false, hasDimmer = false, hasLock = false, hasSwitch = false, hasThermostat = false;
                // Scans every node row; flags only go from false to true, so one matching node is
                // enough to show a category.
                do {
                    specificType = data.getString(data.getColumnIndex("specific_type"));
                    genericType = data.getString(data.getColumnIndex("generic_type"));
                    // For example generic "Switch" and specific "Multilevel" give
                    // "switchmultilevel", which counts as both dimmer and switch.
                    overallType = genericType + specificType;
                    if (!TextUtils.isEmpty(overallType)) { // Make sure it's not an empty string
                        overallType = overallType.toLowerCase();
                        if (overallType.contains("barrier")) {
                            hasBarrier = true;
                        } else if (overallType.contains("switchmulti")) {
                            hasDimmer = true;
                            hasSwitch = true;
                        } else if (overallType.contains("switch")) {
                            hasSwitch = true;
                        } else if (overallType.contains("lock")) {
                            hasLock = true;
                        } else if (overallType.contains("thermostat")) {
                            hasThermostat = true;
                        }
                    }
                } while (data.moveToNext());
                boolean hasHomeAutomation = Features.getInstance().showHomeAutomation(mDeviceId);
                adapter.setHasBarrier(hasBarrier && hasHomeAutomation);
                adapter.setHasDimmer(hasDimmer && hasHomeAutomation);
                adapter.setHasLock(hasLock && hasHomeAutomation);
                adapter.setHasSwitch(hasSwitch && hasHomeAutomation);
                adapter.setHasTStat(hasThermostat && hasHomeAutomation);
                // setHasZwave turns on when any node category was found, again gated by the home
                // automation feature.
                adapter.setHasZwave((hasBarrier || hasDimmer || hasLock || hasSwitch || hasThermostat) && hasHomeAutomation);
                adapter.notifyDatasetChanged();

            } else if (loaderId == 3) { // Helix - scene info
                // Scenes are offered only when the cursor holds more than one row; a count of 1
                // hides them.
                adapter.setHasScenes(data.getCount() > 1);
                adapter.notifyDatasetChanged();
            }

            // Only reached when there is data; the empty branch does not refresh the empty-state
            // view.
            updateEmptyStatus();
        } else {
            if (loaderId == 0) { // Helix - general status
                mOnline = false;

            } else if (loaderId == 1) { // Helix - device info
                adapter.setHasSecurity(false);
                adapter.setHasSound(false);
                adapter.setHasVideo(false);
                adapter.setHasVoice(false);
                adapter.notifyDatasetChanged();

            } else if (loaderId == 2) { // Helix - node info (device list)
                adapter.setHasBarrier(false);
                adapter.setHasDimmer(false);
                adapter.setHasLock(false);
                adapter.setHasSwitch(false);
                adapter.setHasTStat(false);
                adapter.setHasZwave(false);
                adapter.notifyDatasetChanged();
            } else if (loaderId == 3) { // Helix - scene info
                adapter.setHasScenes(false);
                adapter.notifyDatasetChanged();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // restartLoader rather than initLoader, so device info is queried again each time the
        // fragment starts.
        LoaderManager.getInstance(this).restartLoader(1, null, this); // Helix: device info

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_actions);

        // When resuming a wizard with a saved action type, the earlier choice is replayed through
        // onItemClick using a throwaway View whose tag carries the SceneAction.
        if (!TextUtils.isEmpty(mSelectedMemberType) && mWizardStepResume > -1) {
            SceneAction action = SceneAction.getFromValue(mSelectedMemberType);
            View v = new View(getActivity());
            v.setTag(action);
            onItemClick(v, 0, -1);
        }

        // initLoader reuses an existing loader's result across recreation instead of querying
        // again.
        LoaderManager.getInstance(this).initLoader(3, null, this); // Helix: scene info
    }

    @Override
    public void wizardComplete(JSONObject responses) {
        super.wizardComplete(responses);

        // Demo mode contacts no device; the new action row and the scene's id list are edited
        // locally.
        if (App.sDemoMode) {
            ContentResolver resolver = getActivity().getContentResolver();
            String[] scenesCols = new String[]{"action_ids"};
            String scenesWhere = "device_id_fkey = ? AND _id = ?";
            String[] scenesWhereArgs = new String[]{mDeviceId, String.valueOf(mSceneId)};

            Cursor c = resolver.query(HelixScenesTable.CONTENT_URI, scenesCols, scenesWhere, scenesWhereArgs, null);
            // Stays null if the scene row is missing, or its action_ids text is empty or fails to
            // parse.
            JSONArray actions_ids = null;
            if (c != null) {
                if (c.moveToFirst()) {
                    String actionIds = c.getString(c.getColumnIndex("action_ids"));
                    if (!TextUtils.isEmpty(actionIds)) {
                        try {
                            actions_ids = new JSONArray(actionIds);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                c.close();
            }

            // With no list to append to, nothing is inserted and the method ends before setting a
            // result or finishing the activity.
            if (actions_ids == null) return;

            // The aggregate projection returns the highest action id across this device's actions,
            // not just this scene's.
            String[] actionsCols = new String[]{"MAX(_id) AS _id"};
            String actionsWhere = "device_id_fkey = ?";
            String[] actionsWhereArgs = new String[]{mDeviceId};
            int actionId = -1;
            c = resolver.query(HelixSceneActionsTable.CONTENT_URI, actionsCols, actionsWhere, actionsWhereArgs, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    actionId = c.getInt(c.getColumnIndex("_id"));
                }
                c.close();
            }

            ContentValues values = new ContentValues();
            // The new id is one above the maximum, e.g. 7 becomes 8; when no row comes back, -1
            // becomes 0.
            values.put("_id", ++actionId);
            values.put("device_id_fkey", mDeviceId);
            values.put("action_type", mMemberJson.optString("sceneActionType"));
            if (responses == null) {
                // A null responses object is stored as SQL NULL in action_data.
                values.putNull("action_data");
            } else {
                values.put("action_data", responses.toString());
            }
            Uri  actionAdded = resolver.insert(HelixSceneActionsTable.CONTENT_URI, values);
            // When the insert reports no new row, the scene's list is left as it was, so it gains
            // no id without a row behind it.
            if (actionAdded == null)
                return;

            // Appended only after a successful insert, e.g. [3,5] becomes [3,5,8].
            actions_ids.put(actionId);
            values.clear();
            values.put("action_ids", actions_ids.toString());

            resolver.update(HelixScenesTable.CONTENT_URI, values, scenesWhere, new String[]{mDeviceId, String.valueOf(mSceneId)});

        } else {
            // Outside demo mode the request goes out only while connected and online; otherwise
            // nothing is sent, yet the activity still finishes with RESULT_OK below.
            if (isConnectedAndOnline(mDeviceId, mOnline)) {
                CommPathChooser.getBestPath(mDeviceId).requestLocalSceneAddAction(mDeviceId, mSceneId, mMemberJson);
            }
        }

        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }
}
