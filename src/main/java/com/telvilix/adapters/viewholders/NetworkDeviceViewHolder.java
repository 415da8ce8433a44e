package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;

/**
 * Row for one device found on the local network. NetworkDevicesAdapter fills the views; a click
 * goes to the listener through BaseViewHolder.
 */
public final class NetworkDeviceViewHolder extends BaseViewHolder {

    public final TextView mName;
    public final TextView mDescription;
    public final TextView mManufacturer;
    public final TextView mIpAddress;
    public final TextView mMacAddress;
    public final TextView mLastSeen;

    public NetworkDeviceViewHolder(View itemView, OnItemClickListener listener) {
        super(itemView, listener, null);

        mName = itemView.findViewById(R.id.device_name);
        mDescription = itemView.findViewById(R.id.device_description);
        mManufacturer = itemView.findViewById(R.id.device_manufacturer);
        mIpAddress = itemView.findViewById(R.id.device_ip_address);
        mMacAddress = itemView.findViewById(R.id.device_mac_address);
        mLastSeen = itemView.findViewById(R.id.last_seen);
    }
}
