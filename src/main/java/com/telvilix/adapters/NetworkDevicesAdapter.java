/*
 * Binds network-device rows from a cursor into a single layout and hands the click listener to
 * each holder. The name and last-seen lines are hidden and cleared when they have no value. Item
 * ids come from the macId column only on releases older than Android 11.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.NetworkDeviceViewHolder;
import com.telvilix.listeners.OnItemClickListener;

import java.util.Date;

public class NetworkDevicesAdapter extends CursorRecyclerViewAdapter<NetworkDeviceViewHolder> {

    private final LayoutInflater mInflater;
    private final OnItemClickListener mListener;

    public NetworkDevicesAdapter(Context context, OnItemClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    @Override
    public long getItemId(int position) {
        // On API 30 and newer the base class id is used; on older releases the id is the macId
        // column read as a long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return super.getItemId(position);
        }

        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return cursor.getLong(cursor.getColumnIndex("macId"));
    }

    @Override
    public void onBindViewHolder(NetworkDeviceViewHolder holder, Cursor cursor) {
        String text = cursor.getString(cursor.getColumnIndex("name"));
        // The text is also cleared when the view is hidden, so a recycled holder cannot show the
        // previous row's name.
        if (TextUtils.isEmpty(text)) {
            holder.mName.setVisibility(View.GONE);
            holder.mName.setText(null);
        } else {
            holder.mName.setText(text);
            holder.mName.setVisibility(View.VISIBLE);
        }

        String macAddress = cursor.getString(cursor.getColumnIndex("macAddress"));
        holder.mIpAddress.setText(cursor.getString(cursor.getColumnIndex("ipAddress")));
        holder.mMacAddress.setText(macAddress);
        holder.mManufacturer.setText(cursor.getString(cursor.getColumnIndex("manufacturer")));
        holder.mDescription.setText(cursor.getString(cursor.getColumnIndex("description")));
        long lastSeen = cursor.getLong(cursor.getColumnIndex("lastSeen"));

        // Last seen is shown only when there is a MAC address and a nonzero time. The time is read
        // as epoch milliseconds, and Date.toString formats it in the default time zone.
        if (TextUtils.isEmpty(macAddress) || lastSeen == 0) {
            holder.mLastSeen.setVisibility(View.GONE);
            holder.mLastSeen.setText(null);
        } else {
            holder.mLastSeen.setText(new Date(lastSeen).toString());
            holder.mLastSeen.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public NetworkDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.list_item_network_device, parent, false);
        return new NetworkDeviceViewHolder(v, mListener);
    }
}
