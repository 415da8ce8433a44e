/*
 * Creates the database at the current schema and stores a user, a device and a notification. It
 * then marks the database as an older version and reopens it, so the helper's upgrade steps run
 * over real rows. The test checks the version reached, and that rows in the altered tables survive
 * with the added columns readable.
 */
package com.telvilix.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void upgradeFromAStoredOlderVersionKeepsTheRowsOfAlteredTables() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues user = new ContentValues();
        user.put("user", "owner");
        user.put("api_id", "user-1");
        db.insertOrThrow("users", null, user);
        ContentValues device = new ContentValues();
        device.put("device_id", "panel-1");
        db.insertOrThrow("devices", null, device);
        ContentValues notice = new ContentValues();
        notice.put("_id", "n-1");
        notice.put("device_id_fkey", "panel-1");
        notice.put("event_type", "zone");
        notice.put("device_type_id", 1);
        db.insertOrThrow("notifications", null, notice);
        // a database that reached version 59 through steps 41->44 already has the columns 59->61 add
        db.setVersion(59);
        helper.close();

        db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Reaching 61 shows the steps from 59 ran to the end without failing on columns that
        // already exist.
        assertEquals(61, db.getVersion());
        try (Cursor users = db.rawQuery("SELECT user, user_type_alt FROM users", null);
             Cursor notices = db.rawQuery("SELECT _id, desired_event, is_new FROM notifications", null)) {
            assertTrue(users.moveToFirst());
            assertEquals("owner", users.getString(0));
            assertTrue(notices.moveToFirst());
            assertEquals("n-1", notices.getString(0));
            // The row was inserted without is_new, and it reads back as 0 after the upgrade.
            assertEquals(0, notices.getInt(2));
        }
        db.close();
    }
}
