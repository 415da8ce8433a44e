/*
 * Edits the JSON array of tag strings stored on one content provider row and keeps a local copy of
 * it. Callers set the row's URI, which picks the id column, then the item id and, for most tables,
 * the device id, and seed the current tags with setTags. addTag and removeTag build a new array
 * and hand it to updateTags, which writes it and adopts it locally only when the update touched a
 * row. No write happens until a URI that matches a pattern has been set.
 */
package com.telvilix.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class TagHandler {
    private static final int CAMERA = 100;
    private static final int GROUP = 200;
    private static final int HELIX_ZONE = 300;
    private static final int SCENE = 400;
    private static final int ZWAVE_DEVICE = 500;

    /**
     * Maps each content URI to the table kind that picks the id column and the selection; zone
     * URIs match only with two extra segments, the literal deviceId and one more value.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI("ca.vmedia.protect.android.SYSTEM_CONTENT", "devices", CAMERA);
        sUriMatcher.addURI("ca.vmedia.protect.android.SYSTEM_CONTENT", "helix_scenes", SCENE);
        sUriMatcher.addURI("ca.vmedia.protect.android.SYSTEM_CONTENT", "helix_zones/deviceId/*", HELIX_ZONE);
        sUriMatcher.addURI("ca.vmedia.protect.android.SYSTEM_CONTENT", "zwave_devices", ZWAVE_DEVICE);
        sUriMatcher.addURI("ca.vmedia.protect.android.SYSTEM_CONTENT", "tags", GROUP);
    }

    private Context mContext;
    private String mDeviceId;
    private String mItemId;
    private String mItemIdColumnName;
    private Uri mItemUri;
    /**
     * Starts as an empty array so addTag and removeTag can parse it before any setTags call.
     */
    private String mTags = "[]";

    public TagHandler(Context ctx) {
        mContext = ctx;
    }

    /**
     * Appends without checking for duplicates, so adding an existing tag stores it twice. If the
     * stored string fails to parse, the error is printed and nothing is written.
     */
    public void addTag(String tag) {
        try {
            JSONArray tags = new JSONArray(mTags);
            tags.put(tag);

            updateTags(tags);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Zone rows are keyed by zone_index, scene rows by alt_id and the rest by _id. A URI that
     * matches no pattern assigns nothing here and keeps any earlier column name.
     */
    private void findIdColumnName() {
        switch (sUriMatcher.match(mItemUri)) {
            case CAMERA:
            case GROUP: {
                mItemIdColumnName = "_id";
                break;
            }
            case HELIX_ZONE: {
                mItemIdColumnName = "zone_index";
                break;
            }
            case SCENE: {
                mItemIdColumnName = "alt_id";
                break;
            }
            case ZWAVE_DEVICE: {
                mItemIdColumnName = "_id";
                break;
            }
        }
    }

    public String getTags() {
        return mTags;
    }

    /**
     * Compares each array entry as a string; an empty tag, an empty stored string or one that
     * fails to parse all answer false.
     */
    public boolean isTaggedWith(String tag) {
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(mTags)) {
            return false;
        }

        try {
            JSONArray tags = new JSONArray(mTags);

            for (int i = 0; i < tags.length(); i++) {
                if (tag.equals(tags.optString(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Rebuilds the array without any entry equal to the tag, so all duplicates go at once. A tag
     * that is not present still causes a write of the same content.
     */
    public void removeTag(String tag) {
        try {
            JSONArray tags = new JSONArray(mTags);
            JSONArray replacementTags = new JSONArray();

            for (int i = 0; i < tags.length(); i++) {
                String stored = tags.getString(i);

                if (!stored.equals(tag)) {
                    replacementTags.put(stored);
                }
            }

            updateTags(replacementTags);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDeviceId(String id) {
        mDeviceId = id;
    }

    public void setItemId(String id) {
        mItemId = id;
    }

    public void setItemUri(Uri uri) {
        mItemUri = uri;

        findIdColumnName();
    }

    /**
     * Checks only for the outer brackets after trimming and does not validate the content, so a
     * malformed array surfaces later as a parse failure. Empty input keeps the current value.
     */
    public void setTags(String jsonTags) {
        if (TextUtils.isEmpty(jsonTags)) {
            return;
        }

        jsonTags = jsonTags.trim();

        if (!jsonTags.startsWith("[") || !jsonTags.endsWith("]")) {
            return;
        }

        mTags = jsonTags;
    }

    /**
     * Rows are selected by id and, for everything except camera and zone URIs, by device id as
     * well. The local copy changes only when the provider reports at least one updated row, so an
     * update that matches nothing leaves getTags returning the old array.
     */
    private void updateTags(JSONArray tags) {
        if (TextUtils.isEmpty(mItemIdColumnName) || mItemUri == null) {
            return;
        }

        String where;
        String[] whereWrapped;

        switch (sUriMatcher.match(mItemUri)) {
            case CAMERA:
            case HELIX_ZONE: {
                where = mItemIdColumnName + " = ?";
                whereWrapped = new String[] {
                    mItemId
                };
                break;
            }
            case GROUP: {
                // Exact match on the item id, scoped to the device.
                where = "device_id_fkey = ? AND " +
                    mItemIdColumnName + " = ?";
                // Only the row of the device whose id equals mItemId gets these tags.
                whereWrapped = new String[] {
                    mDeviceId,
                    mItemId
                };
                break;
            }
            default: {
                // Other types are scoped to their device.
                where = "device_id_fkey = ? AND " + mItemIdColumnName + " = ?";
                whereWrapped = new String[] {
                    mDeviceId,
                    mItemId
                };
                break;
            }
        }

        ContentValues row = new ContentValues();
        row.put("tags", tags.toString());

        int changes = mContext.getContentResolver().update(mItemUri, row, where, whereWrapped);

        if (changes > 0) {
            mTags = tags.toString();
        }
    }
}
