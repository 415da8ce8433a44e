/*
 * Hosts one scene-member picker screen chosen from the launching intent. A trigger, condition or
 * action picker fragment is built with the device and scene ids and placed in the detail
 * container. On recreation the fragment manager has already restored the fragment, so only the
 * toolbar title is set again from the fragment's type.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.panels.helix.scenes.BaseSceneMemberPickerFragment;
import com.telvilix.fragments.panels.helix.scenes.SceneActionPickerFragment;
import com.telvilix.fragments.panels.helix.scenes.SceneConditionPickerFragment;
import com.telvilix.fragments.panels.helix.scenes.SceneTriggerPickerFragment;

public class SceneMemberPickerActivity extends BaseActivity {
    public static final String EXTRA_PICKER_TYPE = "picker_type";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops setup when the base class has already started finishing the activity during its
        // own onCreate.
        if (isFinishing()) return;
        setContentView(R.layout.activity_device_detail);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentManager fragmentManager = getSupportFragmentManager();
        BaseSceneMemberPickerFragment sceneDetailsFragment =
                (BaseSceneMemberPickerFragment) fragmentManager.findFragmentById(R.id.content_detail);
        // A non-null result means the activity was recreated and the earlier picker was restored,
        // so no new one is created.
        if (sceneDetailsFragment == null) {
            Intent intent = getIntent();
            // All three extras are required; if any is missing, no picker is added and the
            // container stays empty.
            if (intent != null &&
                    intent.hasExtra("EXTRA_DEVICE_ID") &&
                            intent.hasExtra("EXTRA_SCENE_ID") &&
                            intent.hasExtra(EXTRA_PICKER_TYPE)){
                String deviceId = intent.getStringExtra("EXTRA_DEVICE_ID");
                // -1 marks a missing scene id and is rejected by the check below.
                int sceneId = intent.getIntExtra("EXTRA_SCENE_ID", -1);
                BaseSceneMemberPickerFragment memberPickerFragment;
                String pickerType = intent.getStringExtra(EXTRA_PICKER_TYPE);
                if (TextUtils.isEmpty(deviceId) || sceneId == -1 || TextUtils.isEmpty(pickerType)) {
                    finish();
                    return;
                }
                // The match ignores case, so "Triggers" also selects triggers; any type other than
                // triggers or conditions falls through to the action picker.
                if (pickerType.equalsIgnoreCase("triggers")){
                    memberPickerFragment = new SceneTriggerPickerFragment();
                    getSupportActionBar().setTitle(R.string.scene_trigger_picker_title);
                } else if (pickerType.equalsIgnoreCase("conditions")){
                    memberPickerFragment = new SceneConditionPickerFragment();
                    getSupportActionBar().setTitle(R.string.scene_conditions_picker_title);
                }else {
                    memberPickerFragment = new SceneActionPickerFragment();
                    getSupportActionBar().setTitle(R.string.scene_action_picker_title);
                }
                memberPickerFragment.setDeviceId(deviceId);
                memberPickerFragment.setSceneId(sceneId);

                // commitAllowingStateLoss lets the commit go through even after state has been
                // saved, at the risk that the transaction is not kept.
                fragmentManager.beginTransaction()
                        .replace(R.id.content_detail, memberPickerFragment, "member_picker")
                        .commitAllowingStateLoss();
            }
        }else{
            // The title is not saved with the activity, so it is worked out again from the
            // restored fragment's class.
            if (sceneDetailsFragment instanceof SceneTriggerPickerFragment){
                getSupportActionBar().setTitle(R.string.scene_trigger_picker_title);
            }else if (sceneDetailsFragment instanceof SceneConditionPickerFragment){
                getSupportActionBar().setTitle(R.string.scene_conditions_picker_title);
            }else{
                getSupportActionBar().setTitle(R.string.scene_action_picker_title);
            }
        }
    }
}
