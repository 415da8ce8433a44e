/*
 * Binds notification rows from a cursor into a single layout, leaving all field mapping to the
 * holder's processCursor.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.NotificationViewHolder;

public class NotificationsCursorAdapter extends CursorRecyclerViewAdapter<NotificationViewHolder>{

    private final LayoutInflater mInflater;

    public NotificationsCursorAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, Cursor cursor) {
        // Unlike the channel adapter, this does not catch exceptions thrown by processCursor, so
        // they reach the caller.
        holder.processCursor(cursor);
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.list_item_notification_device, parent, false);
        return new NotificationViewHolder(v);
    }
}
