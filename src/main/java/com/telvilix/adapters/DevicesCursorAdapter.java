/*
 * Binds rows of a device cursor to RecyclerView rows, choosing one of seven view types from the
 * cursor's generic and specific type text and inflating a matching layout and holder for each.
 * Every bound holder is tracked in a set until it is recycled, so forceRefresh can reset all
 * holders on screen before a full rebind. The online flag is shared by all rows: setOnline stores
 * it and rebinds everything, and each bind pushes it into the holder before the holder reads its
 * cursor row.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.BarrierOperatorViewHolder;
import com.telvilix.adapters.viewholders.BaseDeviceViewHolder;
import com.telvilix.adapters.viewholders.BinarySwitchViewHolder;
import com.telvilix.adapters.viewholders.LockViewHolder;
import com.telvilix.adapters.viewholders.MultilevelSwitchViewHolder;
import com.telvilix.adapters.viewholders.SensorViewHolder;
import com.telvilix.adapters.viewholders.ThermostatViewHolder;
import com.telvilix.adapters.viewholders.UnknownDeviceViewHolder;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

import java.util.HashSet;

public class DevicesCursorAdapter extends CursorRecyclerViewAdapter<BaseDeviceViewHolder> {
    public static final int ITEM_TYPE_BARRIER = 1;
    public static final int ITEM_TYPE_BINARY_LIGHT = 2;
    public static final int ITEM_TYPE_DIMMER_LIGHT = 3;
    public static final int ITEM_TYPE_LOCK = 4;
    public static final int ITEM_TYPE_THERMOSTAT = 5;
    public static final int ITEM_TYPE_SENSOR = 6;
    private static final int ITEM_TYPE_UNKNOWN = 7;
    private final LayoutInflater mInflater;
    private final OnItemClickListener mListener;
    private final OnItemLongClickListener mLongListener;
    /**
     * Holds each holder from bind until recycle; because it is a set, a holder bound many times is
     * stored once.
     */
    private final HashSet<BaseDeviceViewHolder> mViewHolderSet = new HashSet<>();
    /**
     * Copied into each holder only at bind time, so a change shows only after a rebind.
     */
    private boolean mOnline;

    public DevicesCursorAdapter(Context context, OnItemClickListener listener, OnItemLongClickListener longListener) {
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        mLongListener = longListener;
    }

    public void forceRefresh() {
        for (BaseDeviceViewHolder holder : mViewHolderSet) {
            // reset runs on every tracked holder before notifyDataSetChanged, so the rebind starts
            // from reset holders.
            holder.reset();
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        final Cursor cursor = getCursor();
        // Moves the shared cursor as a side effect; GroupItemsCursorAdapter reads this position
        // back when it creates device holders.
        cursor.moveToPosition(position);

        final String generic = cursor.getString(cursor.getColumnIndex("generic_type"));
        final String specific = cursor.getString(cursor.getColumnIndex("specific_type"));
        final String type = generic + specific;

        if (TextUtils.isEmpty(type)) {
            return ITEM_TYPE_UNKNOWN;
        } else {
            final String lowercaseType = type.toLowerCase();

            if (lowercaseType.contains("barrier")) {
                return ITEM_TYPE_BARRIER;
            } else if (lowercaseType.contains("switchmulti")) {
                return ITEM_TYPE_DIMMER_LIGHT;
            } else if (lowercaseType.contains("switchbinary")) {
                return ITEM_TYPE_BINARY_LIGHT;
            } else if (lowercaseType.contains("lock")) {
                return ITEM_TYPE_LOCK;
            } else if (lowercaseType.contains("sensor")) {
                return ITEM_TYPE_SENSOR;
            } else if (lowercaseType.contains("thermostat")) {
                return ITEM_TYPE_THERMOSTAT;
            }

            // Text that matches none of the keywords falls back to the unknown type.
            return ITEM_TYPE_UNKNOWN;
        }
    }

    HashSet<BaseDeviceViewHolder> getViewHolderSet() {
        return mViewHolderSet;
    }

    @Override
    public void onBindViewHolder(BaseDeviceViewHolder holder, Cursor cursor) {
        // The online flag is set before processCursor so the holder already has it while reading
        // the row.
        holder.setOnline(mOnline);

        // Any exception thrown while the holder reads the row is printed and not rethrown, so the
        // bind call returns normally.
        try {
            holder.processCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(BaseDeviceViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Registered after the base binding, so forceRefresh reaches every holder that is
        // currently bound.
        mViewHolderSet.add(holder);
    }

    @Override
    public BaseDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (viewType == ITEM_TYPE_BARRIER) {
            view = mInflater.inflate(R.layout.list_item_garage_door, parent, false);
            return new BarrierOperatorViewHolder(view, mListener, mLongListener);
        } else if (viewType == ITEM_TYPE_BINARY_LIGHT) {
            view = mInflater.inflate(R.layout.list_item_binary_light, parent, false);
            return new BinarySwitchViewHolder(view, mListener, mLongListener);
        } else if (viewType == ITEM_TYPE_DIMMER_LIGHT) {
            view = mInflater.inflate(R.layout.list_item_dimmer_light, parent, false);
            return new MultilevelSwitchViewHolder(view, mListener, mLongListener);
        } else if (viewType == ITEM_TYPE_LOCK) {
            view = mInflater.inflate(R.layout.list_item_lock, parent, false);
            return new LockViewHolder(view, mListener, mLongListener);
        } else if (viewType == ITEM_TYPE_SENSOR) {
            view = mInflater.inflate(R.layout.list_item_sensor, parent, false);
            // Sensor holders get only the long-click listener, as do unknown ones below.
            return new SensorViewHolder(view, mLongListener);
        } else if (viewType == ITEM_TYPE_THERMOSTAT) {
            view = mInflater.inflate(R.layout.list_item_thermostat, parent, false);
            return new ThermostatViewHolder(view, mListener, mLongListener);
        } else {
            // Unknown types reuse the binary light layout but get their own holder class.
            view = mInflater.inflate(R.layout.list_item_binary_light, parent, false);

            return new UnknownDeviceViewHolder(view, mLongListener);
        }
    }

    @Override
    public void onViewRecycled(BaseDeviceViewHolder holder) {
        super.onViewRecycled(holder);

        // Dropped from the set so forceRefresh no longer resets a holder that has gone back to the
        // pool.
        mViewHolderSet.remove(holder);
    }

    public void setOnline(boolean online) {
        mOnline = online;

        // Rebinding every row pushes the new flag into each holder through onBindViewHolder.
        notifyDataSetChanged();
    }
}
