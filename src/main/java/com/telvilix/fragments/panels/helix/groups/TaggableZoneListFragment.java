package com.telvilix.fragments.panels.helix.groups;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.telvilix.R;
import com.telvilix.content.HelixZonesTable;

public class TaggableZoneListFragment extends TaggableListFragment {

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    setEmptyText(R.string.no_security_zones);
  }

  @Override
  void setOptions() {
    // The device id travels in the URI path, so no selection is needed. Zones are identified by
    // zone_index, not by row id.
    mUri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES,
        mDeviceId);
    mProjection = new String[]{"zone_index" +
        " AS _id", "name" +
        " AS " + ITEM_NAME_COLUMN, "tags"};
    mSelection = null;
    mSelectionArgs = null;
    mSort = "name";
  }
}
