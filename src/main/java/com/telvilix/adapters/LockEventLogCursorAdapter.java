/*
 * Shows lock events from a cursor, one row per event with its description and timestamp text.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;

public class LockEventLogCursorAdapter extends CursorRecyclerViewAdapter {
    private final LayoutInflater mInflater;

    public LockEventLogCursorAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        final EventViewHolder eventHolder = (EventViewHolder) holder;
        // The summary is set before the user id is appended to it.
        final String eventDesc = cursor.getString(cursor.getColumnIndex("event_desc"));

        eventHolder.mEventSummary.setText(eventDesc);
        eventHolder.mEventDate.setText(cursor.getString(cursor.getColumnIndex("timestamp")));

        final int userId = cursor.getInt(cursor.getColumnIndex("user_id"));

        // Only positive user ids are shown; for example, a description "Unlocked" with user 3
        // reads "Unlocked (3)", while user 0 leaves it unchanged.
        if (userId > 0) {
            eventHolder.mEventSummary.append(" (" + userId + ")");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = mInflater.inflate(R.layout.list_item_lock_event, parent, false);

        return new EventViewHolder(view);
    }

    /**
     * Static because it needs nothing from the adapter; it keeps the two text views found once per
     * row.
     */
    private static class EventViewHolder extends RecyclerView.ViewHolder {
        final TextView mEventDate;
        final TextView mEventSummary;

        EventViewHolder(View itemView) {
            super(itemView);

            mEventSummary = itemView.findViewById(R.id.eventSummary);
            mEventDate = itemView.findViewById(R.id.eventDate);
        }
    }
}
