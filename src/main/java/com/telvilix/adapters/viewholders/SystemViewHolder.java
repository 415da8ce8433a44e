package com.telvilix.adapters.viewholders;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;

/**
 * Row for one system in the system picker. The views are public for SystemsCursorAdapter, which
 * sets the icon and may override the name and the online marker after processCursor.
 */
public final class SystemViewHolder extends BaseViewHolder {

    public final ImageView mIcon;
    public final TextView mName;
    public final TextView mMac;
    public final TextView mOnline;

    public SystemViewHolder(View itemView, OnItemClickListener listener) {
        super(itemView, listener, null);

        mIcon = itemView.findViewById(R.id.nav_icon);
        mName = itemView.findViewById(R.id.system_name);
        mMac = itemView.findViewById(R.id.system_mac);
        mOnline = itemView.findViewById(R.id.online);
    }

    /**
     * Fills the name, MAC and online marker from a devices row with the columns "name", "mac" and
     * "online".
     */
    public void processCursor(Cursor cursor) {
        mName.setText(cursor.getString(cursor.getColumnIndex("name")));

        String macAddress = cursor.getString(cursor.getColumnIndex("mac"));
        // Set even when hidden, so a recycled view never shows the previous row's MAC.
        mMac.setText(macAddress);
        mMac.setVisibility(TextUtils.isEmpty(macAddress) ? View.GONE : View.VISIBLE);

        // The adapter decides whether the marker is shown, so only its text follows the row.
        boolean online = cursor.getInt(cursor.getColumnIndex("online")) == 1;
        mOnline.setText(online ? R.string.online : R.string.offline);
    }
}
