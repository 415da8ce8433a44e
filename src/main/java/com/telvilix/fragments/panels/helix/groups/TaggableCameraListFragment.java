/*
 * Shows cameras from DevicesTable as one tab of the tagging pager; setOptions only fills the query
 * fields, and TaggableListFragment runs the query and shows the list.
 */
package com.telvilix.fragments.panels.helix.groups;

import android.os.Bundle;
import android.view.View;

import com.telvilix.R;
import com.telvilix.content.DevicesTable;

public class TaggableCameraListFragment extends TaggableListFragment {

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    setEmptyText(R.string.no_cameras);
  }

  @Override
  void setOptions() {
    mUri = DevicesTable.CONTENT_URI;
    mProjection = new String[]{"_id", "device_id",
        "name AS " + ITEM_NAME_COLUMN, "tags"};
    // The selection is a fixed literal with no arguments, and suspended = 0 leaves out suspended
    // rows.
    mSelection = "program_id = 4096 AND suspended" +
        " = 0";
    mSelectionArgs = null;
    mSort = "name";
  }
}
