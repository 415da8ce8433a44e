/*
 * Shows a list of channels from a cursor, choosing one of four row layouts by searching the
 * joined, lowercased generic_type and specific_type columns for known substrings.
 * onCreateViewHolder inflates the layout that matches the view type returned by getItemViewType.
 * Each holder that gets bound is kept in a set until it is recycled, so forceRefresh can reset
 * every live holder before it asks for a full rebind. The online flag is passed to each holder
 * when it is bound.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.BaseChannelViewHolder;
import com.telvilix.adapters.viewholders.BinaryChannelViewHolder;
import com.telvilix.adapters.viewholders.MultilevelChannelViewHolder;
import com.telvilix.adapters.viewholders.SensorChannelViewHolder;
import com.telvilix.adapters.viewholders.UnknownChannelViewHolder;

import java.util.HashSet;

public class MultiChannelCursorAdapter extends CursorRecyclerViewAdapter<BaseChannelViewHolder> {
    /**
     * View-type codes that getItemViewType returns and onCreateViewHolder switches on; any other
     * value gets the unknown-channel layout.
     */
    private static final int ITEM_TYPE_BINARY_LIGHT = 1;
    private static final int ITEM_TYPE_DIMMER_LIGHT = 2;
    private static final int ITEM_TYPE_SENSOR = 3;
    private static final int ITEM_TYPE_UNKNOWN = 4;

    private final LayoutInflater mInflater;
    /**
     * Holders that are bound and not yet recycled; forceRefresh resets each of these.
     */
    private final HashSet<BaseChannelViewHolder> mViewHolderSet = new HashSet<>();

    /**
     * Copied into a holder only when that holder is bound; setOnline does not notify, so a new
     * value shows only after the next rebind.
     */
    private boolean mOnline;

    public MultiChannelCursorAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Force a refresh of the items
     */
    public void forceRefresh() {
        // Holders are reset before notifyDataSetChanged, so the rebind that follows starts from a
        // cleared holder.
        for (BaseChannelViewHolder holder : mViewHolderSet) {
            holder.reset();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        int itemType;

        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        // Either column can be null, and string concatenation turns null into "null", so the
        // joined value is empty only when both columns are empty strings.
        String genericType = cursor.getString(cursor.getColumnIndex("generic_type"));
        String specificType = cursor.getString(cursor.getColumnIndex("specific_type"));

        // Combine both and then lowercase it so the contains work
        String type = genericType + specificType;
        if (!TextUtils.isEmpty(type)) {
            type = type.toLowerCase();
            // Matching runs across the join, and the checks run in order: "Switch" + "Multilevel"
            // gives "switchmultilevel", a dimmer. A value that contains both switch names is also
            // a dimmer, because the multi check comes first.
            if (type.contains("switchmulti")) {
                itemType = ITEM_TYPE_DIMMER_LIGHT;
            } else if (type.contains("switchbinary")) {
                itemType = ITEM_TYPE_BINARY_LIGHT;
            } else if (type.contains("sensor")) {
                itemType = ITEM_TYPE_SENSOR;
            } else {
                itemType = ITEM_TYPE_UNKNOWN;
            }
        } else {
            itemType = ITEM_TYPE_UNKNOWN;
        }

        return itemType;
    }

    @Override
    public void onBindViewHolder(BaseChannelViewHolder holder, int position) {
        // The holder is recorded after the base bind, so forceRefresh can reach it until
        // onViewRecycled removes it.
        super.onBindViewHolder(holder, position);
        // Add the holder to the set
        mViewHolderSet.add(holder);
    }

    @Override
    public void onBindViewHolder(BaseChannelViewHolder holder, Cursor cursor) {
        // The online flag is set before processCursor so the holder can use it while it fills the
        // row.
        holder.setOnline(mOnline);

        // A failure inside processCursor is only printed and does not stop the list from binding;
        // the row keeps whatever state it had before.
        try {
            holder.processCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public BaseChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseChannelViewHolder holder;

        if (viewType == ITEM_TYPE_BINARY_LIGHT) {
            View v = mInflater.inflate(R.layout.list_item_binary_channel, parent, false);
            holder = new BinaryChannelViewHolder(v, null, null);
        } else if (viewType == ITEM_TYPE_DIMMER_LIGHT) {
            View v = mInflater.inflate(R.layout.list_item_dimmer_channel, parent, false);
            holder = new MultilevelChannelViewHolder(v, null, null);
        } else if (viewType == ITEM_TYPE_SENSOR) {
            View v = mInflater.inflate(R.layout.list_item_sensor_channel, parent, false);
            holder = new SensorChannelViewHolder(v, null);
        } else {
            View v = mInflater.inflate(R.layout.list_item_unknown_channel, parent, false);
            holder = new UnknownChannelViewHolder(v, null);
        }
        return holder;
    }

    @Override
    public void onViewRecycled(BaseChannelViewHolder holder) {
        super.onViewRecycled(holder);

        // Remove the view holder
        mViewHolderSet.remove(holder);
    }

    public void setOnline(boolean online) {
        mOnline = online;
    }
}
