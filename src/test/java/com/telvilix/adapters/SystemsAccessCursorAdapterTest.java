/*
 * Each test starts with a small account in the content provider: an owner with user_type 32, two
 * sub-users with user_type 64, and one device named Home whose panel has room for two users. Sam
 * has an access grant and the owner already holds one panel user slot. The row helper signs in as
 * one user, binds the Home device row through the adapter for another user, and returns the view
 * holder. The tests then read the access switch's checked, enabled and label state from it.
 */
package com.telvilix.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import com.telvilix.R;
import com.telvilix.TestApp;
import com.telvilix.adapters.viewholders.SystemAccessViewHolder;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.UsersTable;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Persistence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Who may grant or deny a user's access to a system, and when a full panel refuses one more user. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = TestApp.class)
public class SystemsAccessCursorAdapterTest {
    /**
     * The view holder inflates themed views, so the application context is wrapped in the app
     * theme.
     */
    private final Context mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    private final ContentResolver mResolver = mContext.getContentResolver();

    /**
     * Each user gets "owner" as its parent, so the owner's row sits above the other two.
     */
    private void user(String id, int type, String alt) {
        ContentValues values = new ContentValues();
        values.put("api_id", id);
        values.put("user", "name-" + id);
        values.put("user_type", type);
        values.put("user_type_alt", alt);
        values.put("parent_id", "owner");
        mResolver.insert(UsersTable.CONTENT_URI, values);
    }

    /**
     * Adds a panel user slot on the "helix" device; each row counts toward that panel's max_users.
     */
    private void helixUser(String id, String userId, int number) {
        ContentValues values = new ContentValues();
        values.put("user_number", number);
        values.put("_id", id);
        values.put("api_user_id", userId);
        values.put("device_id_fkey", "helix");
        values.put("pin", "x");
        mResolver.insert(HelixUsersTable.CONTENT_URI, values);
    }

    @Before
    public void setUp() {
        user("owner", 32, "user");
        user("sam", 64, "subuser");
        user("ann", 64, "subuser");
        ContentValues device = new ContentValues();
        device.put("device_id", "helix");
        device.put("name", "Home");
        device.put("program_id", 32);
        device.put("suspended", 0);
        mResolver.insert(DevicesTable.CONTENT_URI, device);
        ContentValues helix = new ContentValues();
        helix.put("device_id_fkey", "helix");
        // With the owner in one slot, one slot stays free until a second panel user is added.
        helix.put("max_users", 2);
        mResolver.insert(HelixesTable.CONTENT_URI, helix);
        ContentValues access = new ContentValues();
        access.put("_id", "grant-sam");
        access.put("device_id_fkey", "helix");
        access.put("user_id_fkey", "sam");
        mResolver.insert(DeviceUsersTable.CONTENT_URI, access);
        // The owner takes slot 1, leaving one of the two slots free.
        helixUser("h-owner", "owner", 1);
    }

    /** The Home row as the given signed-in user sees it for the shown user. */
    private SystemAccessViewHolder row(String signedIn, String shown) {
        // Saved before the adapter is built, so the row is bound as this signed-in user sees it.
        Persistence.saveUserApiId(mContext, signedIn);
        SystemsAccessCursorAdapter adapter = new SystemsAccessCursorAdapter(mContext, null, shown,
                AsyncTask.newSingleThreadExecutor());
        SystemAccessViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(mContext), 0);
        // Only the Home device row is queried, and the cursor is moved onto it before binding,
        // since binding reads the current row.
        Cursor cursor = mResolver.query(DevicesTable.CONTENT_URI, null, "device_id = ?", new String[]{"helix"}, null);
        cursor.moveToFirst();
        adapter.onBindViewHolder(holder, cursor);
        cursor.close();
        return holder;
    }

    @Test
    public void ownerAlwaysHasAccessAndOnlyTheOwnerChangesOthers() {
        // The owner viewing their own row: the switch is on but locked, so the owner's access
        // cannot be turned off.
        SystemAccessViewHolder owner = row("owner", "owner");
        assertTrue(owner.mAccess.isChecked());
        assertFalse(owner.mAccess.isEnabled());

        // The owner viewing sam: a grant row exists, so the switch is on, can be changed, and
        // carries that grant's id.
        SystemAccessViewHolder sam = row("owner", "sam");
        assertTrue(sam.mAccess.isChecked());
        assertTrue(sam.mAccess.isEnabled());
        assertEquals("grant-sam", sam.mDeviceUserApiId);
        assertEquals(mContext.getString(R.string.granted), sam.mAccess.getText().toString());

        // Signed in as sam and viewing ann: the switch is off and locked, because a sub-user
        // cannot change another user's access.
        SystemAccessViewHolder asSam = row("sam", "ann");
        assertFalse(asSam.mAccess.isChecked());
        assertFalse(asSam.mAccess.isEnabled());
        assertEquals(mContext.getString(R.string.denied), asSam.mAccess.getText().toString());
    }

    @Test
    public void deniedUserCanBeGrantedOnlyWhileThePanelHasAFreeUserSlot() {
        // One slot is still free, so the owner may grant ann.
        assertTrue(row("owner", "ann").mAccess.isEnabled());
        // Sam takes slot 2, so both slots of max_users 2 are used and ann can no longer be
        // granted.
        helixUser("h-sam", "sam", 2);
        SystemAccessViewHolder full = row("owner", "ann");
        assertFalse(full.mAccess.isChecked());
        assertFalse(full.mAccess.isEnabled());
    }
}
