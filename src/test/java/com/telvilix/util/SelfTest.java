/*
 * Inflates Self from objects shaped like {data: {id, attributes: {parentId, uType, ...}}} and
 * checks owner and allowed-type decisions from id, parent id and uType. A later inflate lacking
 * attributes or data must leave the earlier user intact. The last test covers obscureUsername on a
 * long name, a two-character name and an empty one.
 */
package com.telvilix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvilix.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = TestApp.class)
public class SelfTest {

    /**
     * userType and dealerId are fixed filler values; only id, parentId and uType vary between the
     * cases.
     */
    private static Self self(String id, String parentId, int uType) throws Exception {
        Self self = new Self();
        self.inflate(new JSONObject().put("data", new JSONObject().put("id", id).put("attributes",
                new JSONObject().put("parentId", parentId).put("uType", uType).put("userType", "x").put("dealerId", "d"))));
        return self;
    }

    @Test
    public void ownerSubUserAndKeypadOnlyUserTypes() throws Exception {
        // The id equals the parent id, and the test expects an owner.
        Self owner = self("o", "o", 32);
        assertTrue(owner.isOwner());
        assertTrue(owner.isAllowedType());

        Self sub = self("s", "o", 64);
        assertFalse(sub.isOwner());
        assertTrue(sub.isAllowedType());

        // A PIN-only user (0x100 set) may not use the app
        Self keypad = self("k", "o", 320);
        assertFalse(keypad.isOwner());
        assertFalse(keypad.isAllowedType());

        // No parent never makes an owner, even with no id either
        assertFalse(self("", "", 32).isOwner());
    }

    @Test
    public void answerWithoutAttributesKeepsTheUser() throws Exception {
        Self owner = self("o", "o", 32);
        // Two answers, one with data but no attributes and one with nothing at all, must both
        // leave the stored id and owner status untouched.
        owner.inflate(new JSONObject().put("data", new JSONObject().put("id", "other")));
        owner.inflate(new JSONObject());
        assertEquals("o", owner.getUserId());
        assertTrue(owner.isOwner());
    }

    @Test
    public void obscuredUsernameShowsTwoCharacters() {
        // The first two characters stay and three bullets follow. A two-character name stays as it
        // is, and an empty name gives null.
        assertEquals("ow•••", Self.obscureUsername("owner"));
        assertEquals("ab", Self.obscureUsername("ab"));
        assertNull(Self.obscureUsername(""));
    }
}
