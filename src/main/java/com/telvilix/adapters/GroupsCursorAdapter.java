/*
 * Binds tag groups to rows showing the group name and how many items across several tables carry
 * that tag. Counting runs one query per taggable table on every bind and sums the row counts.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.CustomGroupViewHolder;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

import java.util.HashMap;

public class GroupsCursorAdapter extends CursorRecyclerViewAdapter<CustomGroupViewHolder> {
    /**
     * Maps each taggable table's content URI to the column that scopes its rows; only the first
     * entry of each array is read.
     */
    private static final HashMap<Uri, String[]> sTaggableTables = new HashMap<>();
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final OnItemClickListener mListener;
    private final OnItemLongClickListener mLongListener;
    private final ContentResolver mResolver;

    static {
        sTaggableTables.put(DevicesTable.CONTENT_URI, new String[]{"program_id"});
        sTaggableTables.put(HelixZonesTable.CONTENT_URI, new String[]{"device_id_fkey"});
        sTaggableTables.put(ZWaveDevicesTable.CONTENT_URI, new String[]{"device_id_fkey"});
        sTaggableTables.put(HelixScenesTable.CONTENT_URI, new String[]{"device_id_fkey"});
    }

    public GroupsCursorAdapter(Context context, OnItemClickListener listener, OnItemLongClickListener longListener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        mLongListener = longListener;
        mResolver = context.getContentResolver();
    }

    private int getGroupItemCount(String deviceId, String tagId) {
        int count = 0;

        for (Uri taggableTable : sTaggableTables.keySet()) {
            final String[] foreignKeyColumns = sTaggableTables.get(taggableTable);
            final Cursor cursor;

            // Identity comparison works here because the map keys are the same
            // DevicesTable.CONTENT_URI object put in the static block.
            if (taggableTable == DevicesTable.CONTENT_URI) {
                // Devices are matched on program ID 4096 rather than on the device ID.
                cursor = mResolver.query(taggableTable, new String[]{"_id"}, foreignKeyColumns[0]+" = 4096 AND tags LIKE ?", new String[]{"%" + tagId + "%"}, null);
            } else {
                // The tag id is matched as a substring of the tags column, through LIKE with % on
                // both sides.
                cursor = mResolver.query(taggableTable, new String[]{"_id"}, foreignKeyColumns[0]+" = ? AND tags LIKE ?", new String[]{deviceId, "%" + tagId + "%"}, null);
            }

            // A null cursor adds nothing, and each non-null cursor is closed once counted.
            // Example: two matching devices, three zones and nothing else give 5.
            if (cursor != null) {
                count += cursor.getCount();

                cursor.close();
            }
        }

        return count;
    }

    @Override
    public void onBindViewHolder(CustomGroupViewHolder holder, Cursor cursor) {
        holder.mGroupName.setText(cursor.getString(cursor.getColumnIndex("tag_name")));

        final String tagId = cursor.getString(cursor.getColumnIndex("_id"));
        // The group row must carry device_id_fkey, which scopes the count for every table except
        // devices.
        final String deviceId = cursor.getString(cursor.getColumnIndex("device_id_fkey"));
        final int itemCount = getGroupItemCount(deviceId, tagId);

        // The count both selects the plural form and fills its format argument.
        final String itemsString = mContext.getResources().getQuantityString(R.plurals.items, itemCount, itemCount);

        holder.mItemCount.setText(itemsString);
    }

    @Override
    public CustomGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = mInflater.inflate(R.layout.list_item_group, parent, false);

        return new CustomGroupViewHolder(view, mListener, mLongListener);
    }
}
