/*
 * Binds rows of a content-provider cursor to checkable list rows, so that one tag can be added to
 * or removed from each item. The constructor fixes the tag, the device and the source URI. On each
 * bind, the URI is matched against the static table to choose a fallback name and whether zone
 * names are rewritten. A single TagHandler is shared by all rows: each bind loads that row's id
 * and tags into it to work out the check state, and each click reloads the clicked row's values
 * before changing the tag.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.igm.ZoneTextToken;
import com.telvilix.util.TagHandler;

public class TaggableCursorAdapter extends CursorRecyclerViewAdapter {

    /**
     * Maps each supported content URI to a list kind. Only the zone path takes a trailing segment,
     * which matches any device id. An unmatched URI gives NO_MATCH, and getAlternateName then
     * returns null.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int GROUP = 200;
    private static final int HELIX_ZONE = 300;
    private static final int SCENE = 400;
    private static final int ZWAVE_DEVICE = 500;
    private static final int CAMERA = 100;

    static {
        sUriMatcher.addURI("ca.vmedia.protect.android.SYSTEM_CONTENT", "devices", CAMERA);
        sUriMatcher.addURI("ca.vmedia.protect.android.SYSTEM_CONTENT", "helix_scenes", SCENE);
        sUriMatcher.addURI("ca.vmedia.protect.android.SYSTEM_CONTENT", "helix_zones/deviceId/*", HELIX_ZONE);
        sUriMatcher.addURI("ca.vmedia.protect.android.SYSTEM_CONTENT", "zwave_devices", ZWAVE_DEVICE);
        sUriMatcher.addURI("ca.vmedia.protect.android.SYSTEM_CONTENT", "tags", GROUP);
    }

    /**
     * Shared by every row, so its item id and tags describe only the row most recently bound or
     * clicked.
     */
    private final TagHandler mTagHandler;
    private final LayoutInflater mInflater;
    private final DeviceType mDeviceType;
    private final Context mContext;
    private final String mTagId;
    private final Uri mUri;

    public TaggableCursorAdapter(Context context, String deviceId, String tagId, Uri uri) {
        mContext = context;
        mDeviceType = DeviceType.determineDeviceType(context, deviceId);
        mInflater = LayoutInflater.from(context);
        mTagId = tagId;
        mUri = uri;

        mTagHandler = new TagHandler(context);
        mTagHandler.setDeviceId(deviceId);
        mTagHandler.setItemUri(uri);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        return new TaggableViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        TaggableViewHolder viewHolder = (TaggableViewHolder) holder;

        viewHolder.mItemId = cursor.getString(cursor.getColumnIndex("_id"));
        viewHolder.mTags = cursor.getString(cursor.getColumnIndex("tags"));
        // An empty tags column is an empty JSON array, as the click handlers pass it on; the shared
        // handler ignores empty tags and would keep the row bound before.
        if (TextUtils.isEmpty(viewHolder.mTags)) {
            viewHolder.mTags = "[]";
        }

        mTagHandler.setItemId(viewHolder.mItemId);
        mTagHandler.setTags(viewHolder.mTags);

        String text = cursor.getString(cursor.getColumnIndex("item_name"));
        if (TextUtils.isEmpty(text)) {
            // A blank name falls back to an "unknown" resource string filled with the row id; for
            // example, an unnamed scene with id 7 shows the unknown_scene text formatted with "7".
            text = getAlternateName(viewHolder.mItemId);
        } else if (sUriMatcher.match(mUri) == HELIX_ZONE && mDeviceType == DeviceType.SIMON_CONNECT) {
            text = ZoneTextToken.getZoneName(mContext, text);
        }

        viewHolder.mCheckedTextView.setText(text);
        // The check mark comes from the tags just loaded into the shared handler, so it reflects
        // this row only while no other row has been bound since.
        viewHolder.mCheckedTextView.setChecked(mTagHandler.isTaggedWith(mTagId));
    }

    /**
     * Returns null for a URI outside the table, which leaves the row's text empty.
     */
    private String getAlternateName(String id) {
        switch (sUriMatcher.match(mUri)) {
            case CAMERA:
                return mContext.getString(R.string.unknown_camera, id);
            case SCENE:
                return mContext.getString(R.string.unknown_scene, id);
            case HELIX_ZONE:
                return mContext.getString(R.string.unknown_zone, id);
            case ZWAVE_DEVICE:
                return mContext.getString(R.string.unknown_device, id);
            case GROUP:
                return mContext.getString(R.string.unknown_group, id);
            default:
                return null;
        }
    }

    /**
     * Holds the bound row's id and tags so that a click acts on this row even after other rows
     * have been bound into the shared handler.
     */
    private class TaggableViewHolder extends RecyclerView.ViewHolder {
        private final CheckedTextView mCheckedTextView;

        String mItemId;
        String mTags;

        TaggableViewHolder(View view) {
            super(view);
            mCheckedTextView = view.findViewById(android.R.id.text1);
            // Reloads this row's values into the shared handler first, because later binds
            // overwrite them. The current check state sets the direction: a checked row loses the
            // tag and an unchecked row gains it. The view's check mark is not toggled here.
            mCheckedTextView.setOnClickListener(v -> {
                mTagHandler.setItemId(mItemId);
                mTagHandler.setTags(mTags);
                if (mCheckedTextView.isChecked()) {
                    mTagHandler.removeTag(mTagId);
                } else {
                    mTagHandler.addTag(mTagId);
                }
            });
        }

    }
}
