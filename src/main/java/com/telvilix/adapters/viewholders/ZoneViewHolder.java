/*
 * Holds the views for one zone row. The options icon reports a tap as a long click on the whole
 * row, and the base class gets no listeners of its own.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.util.HandledRunnable;

public final class ZoneViewHolder extends BaseViewHolder {

    public final ImageView mIcon;
    public final TextView mState;
    public final TextView mState2;
    public final TextView mZoneName;
    /**
     * These fields are mutable and public, so the binding code can replace them for each row.
     */
    public String mDeviceId;
    public int mZoneIndex;
    public ImageView mZoneOptions;
    public HandledRunnable mMomentaryRunnable;

    public ZoneViewHolder(View itemView, OnItemClickListener listener, OnItemLongClickListener longClickListener) {
        super(itemView, null, null);

        mIcon = itemView.findViewById(R.id.zone_icon);
        mState = itemView.findViewById(R.id.zone_state);
        mState2 = itemView.findViewById(R.id.zone_state_2);
        mZoneName = itemView.findViewById(R.id.zone_name);

        mZoneOptions = itemView.findViewById(R.id.zone_options);
        // The options tap is forwarded only when both listeners are non-null; the click listener
        // is never invoked here, it only has to be present.
        mZoneOptions.setOnClickListener(v -> {
            if (listener != null && longClickListener != null) {
                longClickListener.onItemLongClick(itemView, getAdapterPosition(), getItemId());
            }
        });
    }
}
