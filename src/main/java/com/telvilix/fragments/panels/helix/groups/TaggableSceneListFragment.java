package com.telvilix.fragments.panels.helix.groups;

import android.os.Bundle;
import android.view.View;

import com.telvilix.R;
import com.telvilix.content.HelixScenesTable;

public class TaggableSceneListFragment extends TaggableListFragment {
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    setEmptyText(R.string.no_scenes);
  }

  @Override
  void setOptions() {
    mUri = HelixScenesTable.CONTENT_URI;
    // alt_id is aliased to _id, so scenes are identified by alt_id, not by row id.
    mProjection = new String[]{"alt_id" +
        " AS _id", "scene_name" +
        " AS " + ITEM_NAME_COLUMN, "tags"};
    mSelection = "device_id_fkey = ?";
    mSelectionArgs = new String[]{mDeviceId};
    mSort = "scene_name";
  }
}
