/*
 * Holds the views for one row of a system list with an access switch, and forwards a row tap to
 * the listener only while that switch is checked.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;

public final class SystemAccessViewHolder extends RecyclerView.ViewHolder {

    public final ImageView mIcon;
    public final TextView mName;
    public final TextView mMac;
    public final SwitchCompat mAccess;
    /**
     * Unlike the views, these ids are mutable, so they can change whenever the holder is rebound
     * to another row.
     */
    public String mDeviceId;
    public String mDeviceUserApiId;

    public SystemAccessViewHolder(View itemView, OnItemClickListener listener) {
        super(itemView);

        mIcon = itemView.findViewById(R.id.nav_icon);
        mName = itemView.findViewById(R.id.system_name);
        mMac = itemView.findViewById(R.id.system_mac);
        mAccess = itemView.findViewById(R.id.access);
        if (listener != null) {
            itemView.setOnClickListener(v -> {
                // Taps on rows whose access switch is off are ignored and never reach the
                // listener.
                if (mAccess.isChecked()) {
                    listener.onItemClick(itemView, getAdapterPosition(), getItemId());
                }
            });
        }
    }
}
