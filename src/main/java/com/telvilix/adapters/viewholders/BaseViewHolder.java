/*
 * A base row holder that wires optional click and long-click listeners to the whole item view.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

class BaseViewHolder extends RecyclerView.ViewHolder
{
    BaseViewHolder(View view, OnItemClickListener clickListener, OnItemLongClickListener longClickListener)
    {
        super(view);

        if (clickListener != null)
        {
            // Position and id are read at click time, not bind time, so they follow the row after
            // it moves. A null listener leaves the view without a handler.
            view.setOnClickListener(v -> clickListener.onItemClick(view, getAdapterPosition(), getItemId()));
        }

        if (longClickListener != null)
        {
            view.setOnLongClickListener(v -> longClickListener.onItemLongClick(view, getAdapterPosition(),
                getItemId()));
        }
    }
}
