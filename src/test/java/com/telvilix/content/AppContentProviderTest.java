/*
 * Drives the app's content provider through the resolver only. A device is inserted, read and
 * renamed through both forms of its item URI, then deleted, and a dependent device_users row goes
 * with it. A second test writes through a no_notice URI and checks which writes notify observers.
 * The two helpers read one column of the first row or count rows, and each closes its cursor.
 */
package com.telvilix.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppContentProviderTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void insertsQueriesUpdatesAndDeletesThroughItsUris() {
        ContentValues device = new ContentValues();
        device.put("device_id", "panel-1");
        device.put("name", "Home");
        Uri inserted = mResolver.insert(DevicesTable.CONTENT_URI, device);
        // The returned URI is the table URI with one path segment appended, and it serves as an
        // item URI below.
        assertEquals(DevicesTable.CONTENT_URI.buildUpon().appendPath(inserted.getLastPathSegment()).build(), inserted);

        // an item URI matches the row id or the device id
        Uri byDeviceId = Uri.withAppendedPath(DevicesTable.CONTENT_URI, "panel-1");
        // The device_id URI and the URI returned by insert both resolve to the same row.
        assertEquals("Home", name(byDeviceId));
        assertEquals("Home", name(inserted));

        ContentValues rename = new ContentValues();
        rename.put("name", "Cottage");
        // An update through the device-id URI changes exactly one row, and the change shows
        // through the row-id URI.
        assertEquals(1, mResolver.update(byDeviceId, rename, null, null));
        assertEquals("Cottage", name(inserted));

        // a child row follows its device through the foreign key
        ContentValues user = new ContentValues();
        user.put("user", "owner");
        user.put("api_id", "user-1");
        Uri userUri = mResolver.insert(UsersTable.CONTENT_URI, user);
        ContentValues access = new ContentValues();
        access.put("_id", "access-1");
        access.put("device_id_fkey", "panel-1");
        access.put("user_id_fkey", "user-1");
        // The access row points at panel-1 and user-1 through its two foreign key columns.
        mResolver.insert(Uri.parse("content://" + AppContentProvider.AUTHORITY + "/device_users"), access);

        // The returned count covers only the device row; the access row is removed with it through
        // its foreign key, as the next count shows.
        assertEquals(1, mResolver.delete(byDeviceId, null, null));
        assertEquals(0, count(DevicesTable.CONTENT_URI));
        assertEquals(0, count(Uri.parse("content://" + AppContentProvider.AUTHORITY + "/device_users")));
        // Once its access row is gone, the user row can be deleted through the URI returned at
        // insert.
        assertEquals(1, mResolver.delete(userUri, null, null));
        assertEquals(0, count(UsersTable.CONTENT_URI));
    }

    @Test
    public void noNoticeUrisWriteWithoutNotifyingObservers() {
        ContentValues device = new ContentValues();
        device.put("device_id", "panel-2");
        // The no_notice segment after the table path makes the insert store the row without
        // posting a change under /devices.
        mResolver.insert(Uri.withAppendedPath(DevicesTable.CONTENT_URI, "no_notice"), device);
        assertFalse(shadowOf(mResolver).getNotifiedUris().stream()
                .anyMatch(n -> n.uri.getPath().startsWith("/devices")));
        assertEquals(1, count(DevicesTable.CONTENT_URI));

        ContentValues rename = new ContentValues();
        rename.put("name", "Shop");
        // A normal item update does notify; the check matches any path starting with /devices.
        mResolver.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, "panel-2"), rename, null, null);
        assertTrue(shadowOf(mResolver).getNotifiedUris().stream()
                .anyMatch(n -> n.uri.getPath().startsWith("/devices")));
    }

    private String name(Uri uri) {
        // Asking for only the name column puts it at index 0. assertTrue fails the test before an
        // empty cursor is read.
        try (Cursor cursor = mResolver.query(uri, new String[]{"name"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    private int count(Uri uri) {
        try (Cursor cursor = mResolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
