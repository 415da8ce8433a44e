/*
 * Lets the user pick a scene member for a device, then runs a step-by-step wizard to collect that
 * member's settings. After the view is created, loaders 0 to 2 read the device's online row, its
 * helix rows and its Z-Wave rows. onItemClick builds a wizard from mSelectedMember, trims it for
 * condition members, and either shows its steps or completes at once. wizardComplete nests the
 * collected JSON under "data" in mMemberJson. The static Wizard JSON data is saved and restored
 * with the step index, so a recreated fragment can resume mid-wizard.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.enums.helix.SceneMember;
import com.telvilix.enums.helix.SceneMemberValueType;
import com.telvilix.enums.helix.SceneTrigger;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardCompleteListener;
import com.telvilix.wizards.scenes.SceneWizardFactory;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseSceneMemberPickerFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        WizardCompleteListener
{
    private static final String TAG = "SceneMemberPicker";
    /**
     * Member record being built; wizardComplete adds the collected settings to it under the "data"
     * key.
     */
    JSONObject mMemberJson;
    SubPanelType mPanelType;

    boolean mOnline;
    int mSceneId;
    /**
     * Restored from saved state, and saved again only while a wizard is open.
     */
    String mSelectedMemberType;
    SceneMember mSelectedMember;
    DeviceType mDeviceType;

    private Wizard mWizard;
    /**
     * Step to reopen after recreation; -1 means none was saved, so onItemClick shows the next step
     * instead.
     */
    int mWizardStepResume = -1;

    /**
     * Only key-switch sub-panels report false, and a CONNECT_PLUS device reports true before the
     * panel type is checked at all. Relies on mDeviceType and mPanelType, which onViewCreated
     * fills in.
     */
    boolean isSubPanelKnown()
    {
        if (mDeviceType == DeviceType.CONNECT_PLUS)
        {
            return true;
        }

        //Key panels not supported
        if (SubPanelType.isKeySwitch(mPanelType))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Adjusts a freshly built wizard for condition members. Sunrise and sunset conditions get a
     * default offset of "before", 0 hours and 0 minutes, and lose all their steps. A Z-Wave lock
     * condition gets all three operation flags set to true and loses only its final step: with 3
     * steps, index 2 is removed. The values go into the static Wizard data. Requires
     * mSelectedMember and mWizard to be set, which onItemClick does first.
     */
    private void makeConditionMods()
    {
        SceneMemberValueType type = mSelectedMember.getSceneMemberValueType();
        JSONObject data = Wizard.getJsonData();

        if (type == SceneMemberValueType.TIME_SUNRISE || type == SceneMemberValueType.TIME_SUNSET)
        {
            try
            {
                data.put("offset", "before");
                data.put("hour", 0);
                data.put("minute", 0);
            }
            catch (Exception e) {e.printStackTrace();}

            //Remove wizard steps
            mWizard.clearWizardSteps();
        }
        else if (type == SceneMemberValueType.ZW_LOCK)
        {
            //Make sure when the lock status is chosen that it checks all the trigger types
            try
            {
                data.put("manualOperated", true);
                data.put("remoteOperated", true);
                data.put("keypadOperated", true);
            }
            catch (Exception e) {e.printStackTrace();}

            //Remove the last wizard step
            mWizard.removeWizardStep(mWizard.getWizardStepCount() - 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only present after recreation; each key is read only if it was saved, so absent ones
        // keep their field defaults.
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

            if (savedInstanceState.containsKey("selected_type"))
            {
                mSelectedMemberType = savedInstanceState.getString("selected_type");
            }

            if (savedInstanceState.containsKey("wizard_data"))
            {
                String data = savedInstanceState.getString("wizard_data");

                // An empty saved string becomes "{}" so the JSONObject constructor gets valid
                // input and the wizard data starts with no entries; a parse failure leaves the
                // static data as it was.
                if (TextUtils.isEmpty(data))
                {
                    data = "{}";
                }

                try
                {
                    Wizard.setJsonData(new JSONObject(data));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Retaining the instance keeps these fields, including an open wizard, across
        // configuration changes; the Bundle path covers full recreation.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Loader ids: 0 reads the device's "online" column through its id appended to the URI, 1
        // reads every helix row for the device, 2 reads its Z-Wave command and type columns, and
        // any other id reads the device's scene ids. onViewCreated starts only 0 to 2.
        if (id == 0)
        {
            return new CursorLoader(getActivity(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    new String[] { "online" },
                    null, null, null);
        }
        else if (id == 1)
        {
            return new CursorLoader(getActivity(), HelixesTable.CONTENT_URI, null, "device_id_fkey = ?",
                    new String[] { mDeviceId }, null);
        }
        else if (id == 2)
        {
            return new CursorLoader(getActivity(), ZWaveDevicesTable.CONTENT_URI,
                    new String[]{ "command_data", "generic_type", "specific_type" },
                    "device_id_fkey = ?", new String[]{ mDeviceId }, null);
        }
        else
        {
            return new CursorLoader(getActivity(), HelixScenesTable.CONTENT_URI, new String[]{ "_id" },
                    "device_id_fkey = ?", new String[]{ mDeviceId }, null);
        }
    }

    @Override
    public void onDestroy()
    {
        // Lets the wizard release what it holds before the fragment goes away.
        if (mWizard != null)
        {
            mWizard.destroy();
            mWizard = null;
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(View view, int position, long id)
    {
        // A fresh JSON object on every click; the same object is passed to wizardComplete when the
        // wizard has no steps to show.
        JSONObject json = new JSONObject();
        mWizard = SceneWizardFactory.getWizardSteps(getActivity(), mDeviceId, mSceneId, mSelectedMember, json);

        //Do Condition mods
        if (this instanceof SceneConditionPickerFragment)
        {
            makeConditionMods();
        }

        //Start at the next wizard step or resume at the saved one
        if (mWizard.hasWizardSteps())
        {
            mWizard.setWizardCompleteListener(this);

            // A saved step index is used once and then reset to -1, so later clicks go through
            // showNextWizardStep.
            if (mWizardStepResume == -1)
            {
                mWizard.showNextWizardStep();
            }
            else
            {
                mWizard.showWizardStep(mWizardStepResume);
                mWizardStepResume = -1;
            }
        }
        else
        {
            // With no steps to show, completion runs immediately with the json given to the
            // factory.
            wizardComplete(json);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("device_id", mDeviceId);
        outState.putInt("scene_id", mSceneId);

        // Wizard fields are written only while a wizard is open. wizardComplete and
        // wizardCancelled both null mWizard, so a finished or cancelled wizard is never resumed.
        if (mWizard != null)
        {
            outState.putInt("wizard_step", mWizard.getCurrentWizardStepIndex());
            outState.putString("selected_type", mSelectedMemberType);
            outState.putString("wizard_data", Wizard.getJsonData().toString());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mSwipe.setEnabled(false);
        // Device and panel type are resolved here because isSubPanelKnown reads both.
        mDeviceType = DeviceType.determineDeviceType(getActivity(), mDeviceId);
        mPanelType = SubPanelType.determineSubPanelType(getActivity(), mDeviceId);
        LoaderManager.getInstance(this).initLoader(0, null, this);
        LoaderManager.getInstance(this).initLoader(1, null, this);
        LoaderManager.getInstance(this).initLoader(2, null, this);
    }

    public void setSceneId(int id)
    {
        mSceneId = id;
    }

    @Override
    public void wizardCancelled()
    {
        // Dropping the reference stops onSaveInstanceState from saving wizard progress.
        mWizard = null;
    }

    @Override
    public void wizardComplete(JSONObject json)
    {
        try
        {
            // An empty result leaves mMemberJson untouched; otherwise the json, with any level
            // added below, is nested under "data".
            if (json.length() > 0)
            {
                //Timed switch triggers need a level
                if (mSelectedMember == SceneTrigger.ZW_SWITCH_ON_TIMED)
                {
                    json.put("level", 0);
                }
                else if (mSelectedMember == SceneTrigger.ZW_SWITCH_OFF_TIMED)
                {
                    json.put("level", 1);
                }

                mMemberJson.put("data", json);
            }
        }
        catch (JSONException j) {j.printStackTrace();}

        // Cleared even if a put failed, so the finished wizard is never saved for resumption.
        mWizard = null;
    }
}
