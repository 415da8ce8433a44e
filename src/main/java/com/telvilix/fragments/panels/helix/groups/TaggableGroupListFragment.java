/*
 * Lists the other groups of the same device so they can be tagged into the current group; the
 * selection leaves out the row whose _id equals mTagId.
 */
package com.telvilix.fragments.panels.helix.groups;

import android.os.Bundle;
import android.view.View;

import com.telvilix.R;
import com.telvilix.content.TagsTable;

public class TaggableGroupListFragment extends TaggableListFragment {
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    setEmptyText(R.string.no_groups);
  }

  @Override
  void setOptions() {
    mUri = TagsTable.CONTENT_URI;
    mProjection = new String[]{"_id",
        "device_id_fkey", "tag_name AS " +
        ITEM_NAME_COLUMN, "tags"};
    mSelection = "device_id_fkey = ? AND " +
        "_id != ?";
    // Both mDeviceId and mTagId are read here, so setTagId must be called before the view is
    // created.
    mSelectionArgs = new String[]{mDeviceId, mTagId};
    mSort = "tag_name";
  }
}
