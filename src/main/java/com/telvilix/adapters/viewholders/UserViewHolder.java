/*
 * Holds the views for one row of a user list with an access switch. A tap is forwarded only while
 * that switch is checked; a long press is always forwarded. Either listener may be null, in which
 * case that gesture is not wired.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

public final class UserViewHolder extends RecyclerView.ViewHolder {

    public final TextView mName;
    public final TextView mUsername;
    public final TextView mAccessType;
    public final SwitchCompat mAccess;
    /**
     * These ids are mutable, so they can change whenever the holder is rebound to another row.
     */
    public String mUserId;
    public String mDeviceUserApiId;

    public UserViewHolder(View itemView, OnItemClickListener listener, OnItemLongClickListener longClickListener) {
        super(itemView);

        mAccess = itemView.findViewById(R.id.access);
        mAccessType = itemView.findViewById(R.id.access_type);
        mName = itemView.findViewById(R.id.name);
        mUsername = itemView.findViewById(R.id.username);

        if (listener != null) {
            itemView.setOnClickListener(v -> {
                // Taps on users whose access switch is off never reach the listener.
                if (mAccess.isChecked()) {
                    listener.onItemClick(itemView, getAdapterPosition(), getItemId());
                }
            });
        }
        if (longClickListener != null) {
            // The listener's return value becomes the long-click result, so it decides whether the
            // press is consumed.
            itemView.setOnLongClickListener(v -> longClickListener.onItemLongClick(itemView, getAdapterPosition(), getItemId()));
        }
    }
}
