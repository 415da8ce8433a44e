/*
 * Lists tags as checkable rows and toggles whether one item carries each tag, with a TagHandler
 * holding the item's current tags along with its id, device id and content URI. Check marks are
 * drawn from the handler's state rather than from the view's own toggle.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.util.TagHandler;

public class GroupPickerCursorAdapter extends CursorRecyclerViewAdapter {
    private final LayoutInflater mInflater;
    private final TagHandler mTagHandler;

    public GroupPickerCursorAdapter(Context context, String deviceId, String initialTags, long itemId, Uri itemUri) {
        mInflater = LayoutInflater.from(context);
        mTagHandler = new TagHandler(context);
        mTagHandler.setTags(initialTags);
        // The item id is stored as text.
        mTagHandler.setItemId(String.valueOf(itemId));
        mTagHandler.setDeviceId(deviceId);
        mTagHandler.setItemUri(itemUri);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        final GroupViewHolder groupViewHolder = (GroupViewHolder) holder;

        groupViewHolder.mCheckedTextView.setText(cursor.getString(cursor.getColumnIndex("tag_name")));
        groupViewHolder.mTagId = cursor.getString(cursor.getColumnIndex("_id"));
        // The tag id stored on the holder is what the click listener later acts on, so it refers
        // to the row last bound to that holder.
        groupViewHolder.mCheckedTextView.setChecked(mTagHandler.isTaggedWith(groupViewHolder.mTagId));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);

        return new GroupViewHolder(view);
    }

    /**
     * Non-static so the click listener can reach the adapter's TagHandler and
     * notifyDataSetChanged.
     */
    private class GroupViewHolder extends RecyclerView.ViewHolder {
        private final CheckedTextView mCheckedTextView;
        String mTagId;

        GroupViewHolder(View itemView) {
            super(itemView);

            mCheckedTextView = itemView.findViewById(android.R.id.text1);
            mCheckedTextView.setOnClickListener(view -> {
                // The current check state decides the action: a checked row removes the tag and an
                // unchecked row adds it.
                if (mCheckedTextView.isChecked()) {
                    mTagHandler.removeTag(mTagId);
                } else {
                    mTagHandler.addTag(mTagId);
                }

                // A full rebind redraws every check mark from isTaggedWith.
                notifyDataSetChanged();
            });
        }
    }
}
