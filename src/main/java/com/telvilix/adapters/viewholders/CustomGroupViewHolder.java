/*
 * Holds the name and item-count text views of a custom group row for the binding code to fill.
 * Click and long-click handling comes from BaseViewHolder.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

public final class CustomGroupViewHolder extends BaseViewHolder
{
    public final TextView mGroupName;
    public final TextView mItemCount;

    public CustomGroupViewHolder(View view, OnItemClickListener clickListener, OnItemLongClickListener longClickListener)
    {
        super(view, clickListener, longClickListener);

        mGroupName = view.findViewById(R.id.group_name);
        mItemCount = view.findViewById(R.id.devices_count);
    }
}
