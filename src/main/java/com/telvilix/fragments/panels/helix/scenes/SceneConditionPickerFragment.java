package com.telvilix.fragments.panels.helix.scenes;

import android.os.Bundle;
import android.view.View;

import com.telvilix.R;
import com.telvilix.adapters.ConditionsEnumAdapter;

/**
 * Picks the type of a new scene condition. Conditions are scene triggers that can be tested, so
 * this reuses the trigger picker's flow. SceneTriggerPickerFragment and
 * BaseSceneMemberPickerFragment check for this class to store the member as a condition.
 */
public class SceneConditionPickerFragment extends SceneTriggerPickerFragment {

    @Override
    protected void createAdapter() {
        mAdapter = new ConditionsEnumAdapter(getActivity(), this, mDeviceId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Replaces the trigger picker's empty text.
        setEmptyText(R.string.no_conditions);
    }
}
