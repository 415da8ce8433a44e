/*
 * Handles the group list's clicks and its popup menu. A plain click opens GroupItemListActivity
 * for a group's tag, and a long click shows a popup whose items lead to rename, modify or delete.
 * The caller must set the selected group id and name before a long click, because the menu
 * compares that id with the Favorites tag id looked up in the constructor. Adding and renaming
 * write to the tags table on the calling thread. Deleting runs on a private thread pool, removing
 * the tag row and then stripping the tag from zones, Z-Wave devices and scenes through TagHandler.
 */
package com.telvilix.fragments.panels.helix.groups;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;
import com.telvilix.R;
import com.telvilix.activities.GroupItemListActivity;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.TagsTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.TagHandler;

import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Provides various callbacks to create, modify or delete groups. Deleting a group removes the
 * group from the device and removes the group tag from all members of the group.
 */
public class GroupClickHandler implements PopupMenu.OnMenuItemClickListener {
    
    private final Context           mContext;
    private final ContentResolver   mResolver;
    private final String            mDeviceId;
    private final FragmentManager   mFragMan;
    
    /**
     * Holds only the most recently created dialog, since each show method overwrites it, so
     * destroy can dismiss only that one.
     */
    private AlertDialog             	mAlert;
    /**
     * Read by handleLongClick, modifyGroup, the delete confirmation and rename; handleLongClick
     * calls equals on it, so it must be set before a long click.
     */
    private String                  	mSelectedGroupId;
    private String                  	mSelectedGroupName;
    private String                		mFavoriteTagId;
    /**
     * Runs group deletions off the calling thread; destroy shuts it down.
     */
    private ThreadPoolExecutor 			mTaskExecutor = AsyncTask.newCachedThreadPool();

    
    GroupClickHandler(Context context, FragmentManager fm, String deviceId) {
        mContext  = context;
        mDeviceId = deviceId;
        mFragMan  = fm;
        mResolver = mContext.getContentResolver();
        
        // Get the ID of the 'Favorites' tag, as this is a special case when dealing with 
        // renaming / deleting tags.
        Cursor c = mResolver.query(TagsTable.CONTENT_URI,
                new String[] { "_id" },
                "device_id_fkey = ? AND tag_name = ?",
                new String[] { deviceId, context.getString(R.string.favorites)},
                null);
        // The random UUID is the fallback when no Favorites row exists for this device, so no real
        // group id matches it and rename and delete stay visible for every group.
        mFavoriteTagId = UUID.randomUUID().toString();
        if(c != null) {
            if(c.moveToFirst()) {
                // If several rows match, only the first row's id is kept.
                mFavoriteTagId = c.getString(c.getColumnIndex("_id"));
            }
            c.close();
        }
    }

    /**
     * Call when the owner is torn down; shutdown lets deletes already submitted finish rather than
     * interrupting them.
     */
    public void destroy() {
    	mTaskExecutor.shutdown();
        if(mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    /**
     * Uses only the arguments, not the selected group fields.
     */
    public void handleClick(String tagId, String tagName) {
        Intent intent = new Intent(mContext, GroupItemListActivity.class);
        intent.putExtra("extra_device_id", mDeviceId);
        intent.putExtra("extra_tag_id", tagId);
        intent.putExtra("tag_name", tagName);
        mContext.startActivity(intent);
    }

    private void handleDeleteGroup(final String tagId) {
        // Delete the tag from all helix zones, scenes, and z-wave devices.
    	mTaskExecutor.execute(() -> {
            TagHandler handler = new TagHandler(mContext);
            handler.setDeviceId(mDeviceId);
            // The tag row itself is deleted first, before any members are scanned.
            Uri delUri = Uri.withAppendedPath(TagsTable.CONTENT_URI, tagId);
            mResolver.delete(delUri, null, null);
            Cursor c;
            // The SQL filter only narrows the rows to those whose tags text contains the id
            // anywhere, e.g. id "abc" gives "%abc%"; each matching row's tags string is then
            // handed to TagHandler with the id to remove.
            String tagPattern = "%" + tagId + "%";

            // Delete from Helix zones.
            // The URI is scoped to the device, so unlike the other two queries no device_id_fkey
            // clause is needed.
            Uri zoneUri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
            // One TagHandler is reused for all three tables, so its item URI is reset before each
            // loop, and per row the item id and current tags are set before removeTag.
            handler.setItemUri(zoneUri);
            c = mResolver.query(zoneUri, new String[] {
                            "zone_index",
                            "tags" },
                    "tags LIKE ?",
                    new String[] { tagPattern }, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        // Zones are keyed by zone_index, Z-Wave devices by _id and scenes by
                        // alt_id; each is read as a long and passed on as a string.
                        long zoneId = c.getLong(c.getColumnIndex("zone_index"));
                        String tags = c.getString(c.getColumnIndex("tags"));
                        handler.setItemId(String.valueOf(zoneId));
                        handler.setTags(tags);
                        handler.removeTag(tagId);
                    } while (c.moveToNext());
                }
                c.close();
            }

            // Delete from Z-Wave devices.
            handler.setItemUri(ZWaveDevicesTable.CONTENT_URI);
            c = mResolver.query(ZWaveDevicesTable.CONTENT_URI,
                    new String[] {
                            "_id",
                            "tags" },
                    "device_id_fkey = ? AND tags LIKE ?",
                    new String[] { mDeviceId, tagPattern },
                    null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        // Despite the variable name, this holds the Z-Wave device's _id.
                        long zoneId = c.getLong(c.getColumnIndex("_id"));
                        String tags = c.getString(c.getColumnIndex("tags"));
                        handler.setItemId(String.valueOf(zoneId));
                        handler.setTags(tags);
                        handler.removeTag(tagId);
                    } while (c.moveToNext());
                }
                c.close();
            }

            // Delete from Helix scenes.
            handler.setItemUri(HelixScenesTable.CONTENT_URI);
            c = mResolver.query(HelixScenesTable.CONTENT_URI,
                    new String[] {
                            "alt_id",
                            "tags" },
                    "device_id_fkey = ? AND tags LIKE ?",
                    new String[] { mDeviceId, tagPattern },
                    null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        long zoneId = c.getLong(c.getColumnIndex("alt_id"));
                        String tags = c.getString(c.getColumnIndex("tags"));
                        handler.setItemId(String.valueOf(zoneId));
                        handler.setTags(tags);
                        handler.removeTag(tagId);
                    } while (c.moveToNext());
                }
                c.close();
            }
        });
    }

    /**
     * Returns true so the long click is consumed; the popup anchors on the row's group_name view.
     */
    public boolean handleLongClick(View v) {
        PopupMenu popupMenu = new PopupMenu(mContext, v.findViewById(R.id.group_name));
        popupMenu.inflate(R.menu.group_popup_menu);
        popupMenu.setOnMenuItemClickListener(this);
        
        // For the Favorites tag, rename and delete are hidden, leaving the other menu items such
        // as modify.
        boolean show = !mSelectedGroupId.equals(mFavoriteTagId);
        Menu menu = popupMenu.getMenu();
        MenuItem renameItem = menu.findItem(R.id.rename_group);
        renameItem.setVisible(show);
        MenuItem deleteItem = menu.findItem(R.id.delete_group);
        deleteItem.setVisible(show);
        popupMenu.show();
        return true;
    }

    /**
     * Opens TaggableDialogFragment for the current selection, using the group name as its title.
     */
    public void modifyGroup() {
        TaggableDialogFragment dialog = new TaggableDialogFragment();
        dialog.setDeviceId(mDeviceId);
        dialog.setTagId(mSelectedGroupId);
        dialog.setTitle(mSelectedGroupName);
        dialog.show(mFragMan, "modify_group");
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Unrecognized item ids return false so the event is not consumed here.
        int itemId = item.getItemId();
        if (itemId == R.id.rename_group) {
            showRenameDialog();
            return true;
        }
        if (itemId == R.id.modify_group) {
            modifyGroup();
            return true;
        }
        if (itemId == R.id.delete_group) {
            showDeleteConfirmDialog();
            return true;
        }
        return false;
    }

    /**
     * Must be called before handleLongClick.
     */
    public void setSelectedGroupId(String groupId) {
        mSelectedGroupId = groupId;
    }
    
    public void setSelectedGroupName(String groupName) {
        mSelectedGroupName = groupName;
    }

    void showAddDialog() {
        // Prompt the user for the group name, get the name they tell us.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View content = inflater.inflate(R.layout.dialog_group_input, null);
        final TextInputEditText input = content.findViewById(R.id.text_input_box);

        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setView(content);
        dialog.setTitle(R.string.dialog_add_group_title);
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
            String name = input.getText().toString();
            // The second check rejects input that is only whitespace, e.g. "   ".
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(name.trim())) {
                String possibleTag = name.trim();
                // Example: "  <Kitchen>  " trims to "<Kitchen>" and becomes "Kitchen"; input like
                // "%%" becomes empty and is dropped by the next check.
                possibleTag = possibleTag.replace("\"", "").replace("<", "")
                        .replace(">", "").replace("^", "").replace("%", "");  // strip invalid group characters
                if (TextUtils.isEmpty(possibleTag.trim())) {
                    return;
                }
                // A new group gets a random UUID as its id and is tied to this device through
                // device_id_fkey.
                String id = UUID.randomUUID().toString();
                ContentValues values = new ContentValues();
                values.put("device_id_fkey", mDeviceId);
                values.put("_id", id);
                values.put("tag_name", possibleTag);
                // The insert runs on the thread that delivers the dialog's button click.
                mResolver.insert(TagsTable.CONTENT_URI, values);
            }
        });
        mAlert = dialog.create();
        mAlert.show();
    }

    public void showDeleteConfirmDialog() {
        // Prompt the user to confirm that they want to delete the group, and delete it if they do.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(R.string.dialog_delete_group_title);
        alertDialog.setMessage(R.string.dialog_delete_group_msg);
        alertDialog.setNegativeButton(android.R.string.cancel, null);
        // The lambda reads mSelectedGroupId when the button is pressed, not when the dialog is
        // built.
        alertDialog.setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete, (dialogInterface, i)
                -> handleDeleteGroup(mSelectedGroupId));
        mAlert = alertDialog.create();
        mAlert.show();
    }

    private void showRenameDialog() {
        // Prompt the user for the group name, get the name they tell us.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View content = inflater.inflate(R.layout.dialog_group_input, null);
        final TextInputEditText input = content.findViewById(R.id.text_input_box);
        // Pre-fills the current name so the user can edit it.
        if(!TextUtils.isEmpty(mSelectedGroupName)) {
            input.setText(mSelectedGroupName);
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setView(content);
        dialog.setTitle(R.string.dialog_rename_group_title);
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
            String name = input.getText().toString();
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(name.trim())) {
                String possibleTag = name.trim();
                // This check compares the trimmed name before characters are stripped, so
                // "Kitchen<" against a current "Kitchen" passes here, strips to "Kitchen" and
                // still issues an update with the same name.
                if(!TextUtils.isEmpty(mSelectedGroupName) && possibleTag.equals(mSelectedGroupName)) {
                    return;
                }
                possibleTag = possibleTag.replace("\"", "").replace("<", "")
                        .replace(">", "").replace("^", "").replace("%", "");  // strip invalid group characters
                if (TextUtils.isEmpty(possibleTag.trim())) {
                    return;
                }
                // The field is updated before the write, so later dialogs and modifyGroup use the
                // new name.
                mSelectedGroupName = possibleTag;

                // Update the tag name.
                ContentValues values = new ContentValues();
                values.put("tag_name", mSelectedGroupName);
                Uri updateUri = Uri.withAppendedPath(TagsTable.CONTENT_URI, mSelectedGroupId);
                // The row is addressed by appending the group id to the URI, so no selection is
                // passed.
                mResolver.update(updateUri, values, null, null);
            }
        });
        mAlert = dialog.create();
        mAlert.show();
    }
}
