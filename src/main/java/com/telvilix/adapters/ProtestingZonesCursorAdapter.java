/*
 * Lists zone names from a cursor in an AdapterView. newView inflates a row and stores a ViewHolder
 * as its tag, and bindView reuses that tag. The device type is worked out once in the constructor,
 * and SIMON_CONNECT devices have each zone name passed through ZoneTextToken.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.telvilix.R;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.igm.ZoneTextToken;

public class ProtestingZonesCursorAdapter extends CursorAdapter {

    private final LayoutInflater mInflater;
    private final DeviceType mDeviceType;

    public ProtestingZonesCursorAdapter(Context context, String deviceId, Cursor c) {
        // Flags 0 register no content observer and request no auto-requery, so data changes show
        // only when a new cursor is supplied.
        super(context, c, 0);
        mInflater = LayoutInflater.from(context);
        // The device type is fixed for the life of the adapter, so the rule for translating names
        // cannot change later.
        mDeviceType = DeviceType.determineDeviceType(context, deviceId);
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        // The cast depends on newView having set this tag; a view inflated anywhere else would
        // fail here.
        ViewHolder holder = (ViewHolder) v.getTag();
        String zoneName = cursor.getString(cursor.getColumnIndex("name"));
        if (mDeviceType == DeviceType.SIMON_CONNECT) {
            zoneName = ZoneTextToken.getZoneName(context, zoneName);
        }
        holder.mZoneName.setText(zoneName);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.list_item_helix_zone_protest, parent, false);
        v.setTag(new ViewHolder(v));

        return v;
    }

    /**
     * Holds the looked-up TextView so bindView does not call findViewById on every bind.
     */
    static class ViewHolder {
        final TextView mZoneName;

        ViewHolder(View v) {
            mZoneName = v.findViewById(R.id.zone_name);
        }
    }
}
