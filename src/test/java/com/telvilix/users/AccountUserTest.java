/*
 * Stores four users in the users table through the content resolver, then reads them back with
 * AccountUser.getUser. Owner status must follow either the type value or the alternate type name,
 * only owners may rename panels, and an id with no stored row must give a non-owner with no API
 * id.
 */
package com.telvilix.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.telvilix.TestApp;
import com.telvilix.content.UsersTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = TestApp.class)
public class AccountUserTest {

    /**
     * Inserts one users-table row keyed by api_id. The user name is built from the id, and every
     * row gets the same parent id, which the owner loop reads back through getParentId.
     */
    private static void store(Context context, String id, int type, String alt) {
        ContentValues values = new ContentValues();
        values.put("api_id", id);
        values.put("user", "name-" + id);
        values.put("user_type", type);
        values.put("user_type_alt", alt);
        values.put("parent_id", "owner-id");
        context.getContentResolver().insert(UsersTable.CONTENT_URI, values);
    }

    @Test
    public void ownerByTypeFlagOrTypeNameAndOnlyOwnersRenamePanels() {
        Context context = RuntimeEnvironment.getApplication();
        // Two owners and two non-owners. "flag" has type 0x21 and no alternate name, so only its
        // type can make it an owner. "name" has a type shared with the sub-users, so only its
        // alternate name "User" can. "sub" and "pin" carry "subuser" and must stay non-owners.
        store(context, "flag", 0x21, null);
        store(context, "name", 64, "User");
        store(context, "sub", 64, "subuser");
        store(context, "pin", 320, "subuser");

        for (String owner : new String[]{"flag", "name"}) {
            AccountUser user = AccountUser.getUser(context, owner);
            assertTrue(owner, user.isAccountOwner());
            assertTrue(owner, user.getPermissions().canRenamePanel());
            assertEquals("owner-id", user.getParentId());
        }
        for (String sub : new String[]{"sub", "pin"}) {
            AccountUser user = AccountUser.getUser(context, sub);
            assertFalse(sub, user.isAccountOwner());
            assertFalse(sub, user.getPermissions().canRenamePanel());
        }

        // No row exists for this id, yet getUser still returns an object, because the next lines
        // call methods on it.
        AccountUser unknown = AccountUser.getUser(context, "nobody");
        assertFalse(unknown.isAccountOwner());
        assertNull(unknown.getApiUserId());
    }
}
