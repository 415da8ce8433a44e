/*
 * Shows the scene trigger types a panel device can offer, and saves the one the user picks.
 * Loaders 3, 4 and 5 query this device's mobile device types, pinpads and zones; other ids go to
 * the base class's onCreateLoader. onLoadFinished handles ids 0 to 5 and turns each result into
 * capability flags on the TriggersEnumAdapter, mostly gated by Features checks, then refreshes the
 * list. A click stores the chosen type in mMemberJson before the base picker takes over.
 * wizardComplete adds the conditional flags and then either writes the trigger into local tables
 * in demo mode or sends it through CommPathChooser, and finally closes the activity with
 * RESULT_OK.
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
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.TriggersEnumAdapter;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.SceneMember;
import com.telvilix.enums.helix.SceneTrigger;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.util.Features;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneTriggerPickerFragment extends BaseSceneMemberPickerFragment {

    private static final String TAG = SceneTriggerPickerFragment.class.getSimpleName();

    @Override
    protected void createAdapter() {
        mAdapter = new TriggersEnumAdapter(getActivity(), this, mDeviceId);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // DISTINCT returns each mobile device type for this device once, which is all the id 3
        // branch of onLoadFinished needs to set the helipad and helitouch flags.
        if (id == 3) {
            return new CursorLoader(getActivity(), HelixMobileDevicesTable.CONTENT_URI, new String[] { "DISTINCT mob_dev_type" }, "device_id_fkey = ?", new String[] { mDeviceId }, null);
        } else if (id == 4) {
            // Only _id is selected because the result is used only to check whether any pinpad row
            // exists for the device.
            return new CursorLoader(getActivity(), HelixPinpadsTable.CONTENT_URI, new String[] { "_id" }, "device_id_fkey = ?", new String[] {
                mDeviceId
            }, null);
        } else if (id == 5) {
            // The device id is appended to the device-zones URI rather than passed as a selection,
            // and device_type plus input_index are the two values ZoneDeviceType.getFromValue
            // needs to classify each zone.
            Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
            return new CursorLoader(getActivity(), uri, new String[] { "device_type", "input_index" }, null, null, null);
        } else {
            // Any other id, including those handled as 0, 1 and 2 below, is created by the base
            // class.
            return super.onCreateLoader(id, args);
        }
    }

    @Override
    public void onItemClick(View v, int position, long id) {
        // The view's tag carries the SceneMember enum, either from the adapter's row or from the
        // synthetic view built in onViewCreated when a wizard resumes.
        mSelectedMember = (SceneMember)v.getTag();
        mSelectedMemberType = mSelectedMember.getJsonString();
        // For the two timed switch triggers, every "_fake" substring is removed from the type
        // string that is stored, while mSelectedMember keeps the enum value itself.
        if (mSelectedMember == SceneTrigger.ZW_SWITCH_ON_TIMED || mSelectedMember == SceneTrigger.ZW_SWITCH_OFF_TIMED) {
            mSelectedMemberType = mSelectedMemberType.replace("_fake", "");
        }
        // A fresh object on each click drops any fields left from an earlier selection, so only
        // sceneTriggerType is set before the wizard fills in the rest.
        mMemberJson = new JSONObject();
        try {
            mMemberJson.put("sceneTriggerType", mSelectedMemberType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The base class is called last so it sees the selection fields already updated.
        super.onItemClick(v, position, id);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        int id = loader.getId();
        TriggersEnumAdapter adapter = (TriggersEnumAdapter)mAdapter;

        // A null, closed or empty cursor goes to the else branch below, which clears the flags
        // that belong to that loader id.
        if (data != null && !data.isClosed() && data.moveToFirst()) {
            if (id == 0) {

                mOnline = data.getInt(data.getColumnIndex("online")) == 1;

            } else if (id == 1) {

                boolean hasKeyFob = (data.getInt(data.getColumnIndex("highest_index_fob")) > 0);
                boolean hasPinger = (data.getInt(data.getColumnIndex("highest_index_pinger")) > 0);
                boolean hasSecurity = isSubPanelKnown();
                double latitude = data.getDouble(data.getColumnIndex("latitude"));
                double longitude = data.getDouble(data.getColumnIndex("longitude"));
                // Coordinates count as a real location only when the latitude is nonzero and
                // within ±85 and the longitude is nonzero and within ±180; for example 0,0 fails,
                // and so does a latitude of 89.
                boolean hasLocation = (latitude != 0) && (latitude >= -85) && (latitude <= 85);
                hasLocation = hasLocation && ((longitude != 0) && (longitude >= -180) && (longitude <= 180));
                boolean supportsSecurityFeatures = Features.getInstance().showSecurity(mDeviceId);

                // The audio trigger is switched off whatever the data holds.
                adapter.setHasAudio(false);
                // The key fob trigger also needs a CONNECT_PLUS panel, while the pinger and
                // security triggers need only their data and the security feature.
                adapter.setHasFob(hasKeyFob && (mDeviceType == DeviceType.CONNECT_PLUS) && supportsSecurityFeatures);
                adapter.setHasPinger(hasPinger && supportsSecurityFeatures);
                adapter.setHasPosition(hasLocation && Features.getInstance().showHomeAutomation(mDeviceId));
                adapter.setHasSecurity(hasSecurity && supportsSecurityFeatures);

                adapter.notifyDatasetChanged();

            } else if (id == 2) {

                // The flags build up across all rows, so a single node of a kind is enough to
                // offer its trigger category.
                boolean hasBarrier = false;
                boolean hasBattery = false;
                boolean hasDim = false;
                boolean hasLock = false;
                boolean hasSensor = false;
                boolean hasSwitch = false;
                boolean hasTStat = false;

                do {
                    String specificType = data.getString(data.getColumnIndex("specific_type"));
                    String genericType = data.getString(data.getColumnIndex("generic_type"));
                    String commandData = data.getString(data.getColumnIndex("command_data"));

                    String fullType = genericType + specificType;
                    if (!TextUtils.isEmpty(fullType)) {
                        fullType = fullType.toLowerCase();
                        // The order of the checks matters: "switchmulti" is tested before
                        // "switch", which would also match it, so a type such as
                        // "switchmultilevel" sets both switch and dimmer. A type matching an
                        // earlier word, such as "barrier", is not tested against the later words.
                        if (fullType.contains("barrier")) {
                            hasBarrier = true;
                        } else if (fullType.contains("switchmulti")) {
                            hasSwitch = true;
                            hasDim = true;
                        } else if (fullType.contains("switch")) {
                            hasSwitch = true;
                        } else if (fullType.contains("lock")) {
                            hasLock = true;
                        } else if (fullType.contains("thermostat")) {
                            hasTStat = true;
                        }

                        // Battery and sensor are detected only when command_data is non-empty; a
                        // type containing "sensor" counts only inside this check.
                        if (!TextUtils.isEmpty(commandData)) {
                            commandData = commandData.toLowerCase();
                            if (commandData.contains("battery")) {
                                hasBattery = true;
                            }
                            if (commandData.contains("sensor") || fullType.contains("sensor")) {
                                hasSensor = true;
                            }
                        }
                    }
                } while (data.moveToNext());

                boolean supportsHomeAutomation = Features.getInstance().showHomeAutomation(mDeviceId);
                adapter.setHasBarrier(hasBarrier && supportsHomeAutomation);
                adapter.setHasBattery(hasBattery && supportsHomeAutomation);
                adapter.setHasDimmer(hasDim && supportsHomeAutomation);
                adapter.setHasLock(hasLock && supportsHomeAutomation);
                adapter.setHasSensor(hasSensor && supportsHomeAutomation);
                adapter.setHasSwitch(hasSwitch && supportsHomeAutomation);
                adapter.setHasTStat(hasTStat && supportsHomeAutomation);
                // The Z-Wave category follows barrier, dimmer, lock, switch and thermostat nodes,
                // but not battery or sensor alone.
                adapter.setHasZwave((hasBarrier || hasDim || hasLock || hasSwitch || hasTStat) && supportsHomeAutomation);

                adapter.notifyDatasetChanged();

            } else if (id == 3) {

                boolean hasHelipad = false;
                boolean hasHelitouch = false;

                do {
                    String mobDeviceType = data.getString(data.getColumnIndex("mob_dev_type"));
                    if (!TextUtils.isEmpty(mobDeviceType)) {
                        if (mobDeviceType.equalsIgnoreCase("helipad")) {
                            hasHelipad = true;
                        } else if (mobDeviceType.equalsIgnoreCase("helitouch")) {
                            hasHelitouch = true;
                        }
                    }
                } while (data.moveToNext());

                boolean supportsSecurityFeatures = Features.getInstance().showSecurity(mDeviceId);
                // A CONNECT_PLUS panel offers both helipad and helitouch triggers even when no
                // such mobile device is stored, but both still need the security feature.
                adapter.setHasHelipad((hasHelipad || (mDeviceType == DeviceType.CONNECT_PLUS)) && supportsSecurityFeatures);
                adapter.setHasHelitouch((hasHelitouch || (mDeviceType == DeviceType.CONNECT_PLUS)) && supportsSecurityFeatures);

                adapter.notifyDatasetChanged();

            } else if (id == 4) {

                // Unlike the other categories, the pinpad flag is not gated by a Features check.
                boolean hasPinpad = (data.getCount() > 0) || (mDeviceType == DeviceType.CONNECT_PLUS);
                adapter.setHasPinpad(hasPinpad);

                adapter.notifyDatasetChanged();

            } else if (id == 5) {

                // The zone trigger needs at least one zone row, a known sub panel and the security
                // feature.
                boolean hasZones = (data.getCount() > 0);
                hasZones = hasZones && isSubPanelKnown();
                boolean supportsSecurityFeatures = Features.getInstance().showSecurity(mDeviceId);

                adapter.setHasZone(hasZones && supportsSecurityFeatures);

                // Zone category flags are cleared here and set again inside this loop, so a
                // category with no matching zone is not offered.
                adapter.setHasZoneDws(false);
                adapter.setHasZoneMotion(false);
                adapter.setHasZoneTemp(false);
                do {
                    String type = data.getString(data.getColumnIndex("device_type"));
                    int index = data.getInt(data.getColumnIndex("input_index"));

                    // Zones whose type and input index map to no ZoneDeviceType are skipped.
                    ZoneDeviceType zoneType = ZoneDeviceType.getFromValue(type, index);
                    if (zoneType != null) {
                        switch (zoneType) {
                            // The door/window group needs a known sub panel, the
                            // flood/disaster/temperature group needs a CONNECT_PLUS panel, and the
                            // motion group is offered on any panel except BAT_CONNECT; all three
                            // also need the security feature.
                            case DWS:
                            case EIGHT_ZONE:
                            case MICRO:
                            case OUTDOOR_DWS:
                                adapter.setHasZoneDws(isSubPanelKnown() && supportsSecurityFeatures);
                                break;

                            case FLOOD_SENSOR:
                            case HOME_DISASTER:
                            case TEMPERATURE:
                                adapter.setHasZoneTemp((mDeviceType == DeviceType.CONNECT_PLUS) && supportsSecurityFeatures);
                                break;

                            case INDOOR_PIR:
                            case OUTDOOR_PIR:
                            case OPTEX_360_PIR:
                            case PIR:
                                adapter.setHasZoneMotion((mDeviceType != DeviceType.BAT_CONNECT) && supportsSecurityFeatures);
                                break;

                            default:
                                break;
                        }
                    }
                } while (data.moveToNext());

                adapter.notifyDatasetChanged();
            }

            // The empty status is refreshed only after a result that had rows.
            updateEmptyStatus();
        } else {
            // Each loader id clears only its own flags, so the flags set by a load for one id are
            // not affected by an empty result for another id.
            if (id == 0) {

                mOnline = false;

            } else if (id == 1) {

                adapter.setHasAudio(false);
                adapter.setHasFob(false);
                adapter.setHasPinger(false);
                adapter.setHasPosition(false);
                adapter.setHasSecurity(false);

                adapter.notifyDatasetChanged();

            } else if (id == 2) {

                adapter.setHasBarrier(false);
                adapter.setHasBattery(false);
                adapter.setHasDimmer(false);
                adapter.setHasLock(false);
                adapter.setHasSensor(false);
                adapter.setHasSwitch(false);
                adapter.setHasTStat(false);
                adapter.setHasZwave(false);

                adapter.notifyDatasetChanged();

            } else if (id == 3) {

                adapter.setHasHelipad(false);
                adapter.setHasHelitouch(false);

                adapter.notifyDatasetChanged();

            } else if (id == 4) {

                adapter.setHasPinpad(false);

                adapter.notifyDatasetChanged();

            } else if (id == 5) {

                adapter.setHasZone(false);
                adapter.setHasZoneDws(false);
                adapter.setHasZoneMotion(false);
                adapter.setHasZoneTemp(false);

                adapter.notifyDatasetChanged();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loader 1 is restarted on every onStart so the panel values are read fresh each time,
        // while loaders 3 to 5 use initLoader in onViewCreated and keep results they already have.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(R.string.no_triggers);

        LoaderManager.getInstance(this).initLoader(3, null, this);
        LoaderManager.getInstance(this).initLoader(4, null, this);
        LoaderManager.getInstance(this).initLoader(5, null, this);

        // When a trigger type was already chosen and a wizard step is to be resumed, the selection
        // is replayed through onItemClick with a plain View tagged with the matching enum; this
        // class's onItemClick reads only the tag, not the position or id.
        if (!TextUtils.isEmpty(mSelectedMemberType) && (mWizardStepResume > -1)) {
            SceneTrigger trigger = SceneTrigger.getFromValue(mSelectedMemberType);
            View triggerView = new View(getActivity());
            triggerView.setTag(trigger);
            onItemClick(triggerView, 0, -1);
        }
    }

    @Override
    public void wizardComplete(final JSONObject wizardJson) {
        super.wizardComplete(wizardJson);

        // A SceneConditionPickerFragment instance marks the member as notTrigger and conditional,
        // while this class itself marks both false.
        boolean isCondtional = this instanceof SceneConditionPickerFragment;
        try {
            mMemberJson.put("notTrigger", isCondtional);
            mMemberJson.put("conditional", isCondtional);
            mMemberJson.put("ignoreConditions", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // In demo mode the trigger is written into local tables instead of being sent to the
        // panel.
        if (App.sDemoMode) {
            ContentResolver cr = getActivity().getContentResolver();
            JSONArray triggerArray = null;
            Cursor scenes = cr.query(HelixScenesTable.CONTENT_URI, new String[] { "trigger_ids" }, "device_id_fkey = ? AND _id = ?", new String[] { mDeviceId,String.valueOf(mSceneId) }, null);
            if (scenes != null) {
                if (scenes.moveToFirst()) {
                    String triggerString = scenes.getString(scenes.getColumnIndex("trigger_ids"));
                    if (!TextUtils.isEmpty(triggerString)) {
                        try {
                            triggerArray = new JSONArray(triggerString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                scenes.close();
            }

            // If the scene has no trigger_ids or they do not parse, the method returns before
            // setResult and finish, so nothing is written and the picker stays open.
            if (triggerArray == null) {
                return;
            }

            // The new id is one more than the largest trigger _id for this device; for example, a
            // maximum of 7 gives 8, and with no cursor at all -1 becomes 0.
            int triggerId = -1;

            Cursor triggers = cr.query(HelixSceneTriggersTable.CONTENT_URI, new String[] { "MAX(_id) AS _id" }, "device_id_fkey = ?", new String[] { mDeviceId }, null);
            if (triggers != null) {
                if (triggers.moveToFirst()) {
                    triggerId = triggers.getInt(triggers.getColumnIndex("_id"));
                }
                triggers.close();
            }

            ContentValues values = new ContentValues();
            triggerId++;

            values.put("_id", triggerId);
            values.put("device_id_fkey", mDeviceId);
            values.put("not_trigger", isCondtional);
            values.put("conditional", isCondtional);
            values.put("trigger_type", mMemberJson.optString("sceneTriggerType"));
            values.put("trigger_data", wizardJson.toString());

            // If the insert returns no URI, the scene's trigger list is left unchanged and the
            // activity is not finished.
            Uri uri = cr.insert(HelixSceneTriggersTable.CONTENT_URI, values);
            if (uri == null) {
                return;
            }

            // The new id is appended to the scene's JSON list, so [3,5] becomes [3,5,8] before the
            // scene row is updated.
            triggerArray.put(triggerId);
            values.clear();
            values.put("trigger_ids", triggerArray.toString());

            cr.update(HelixScenesTable.CONTENT_URI, values, "device_id_fkey = ? AND _id = ?", new String[] { mDeviceId, String.valueOf(mSceneId) });
        } else {
            // Outside demo mode the request is sent only when the device is connected and online,
            // but the activity finishes either way.
            if (isConnectedAndOnline(mDeviceId, mOnline)) {
                CommPathChooser.getBestPath(mDeviceId).requestLocalSceneAddTrigger(mDeviceId, mSceneId, mMemberJson);
            }
        }

        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

}
