/*
 * Sends two keypad display events for keypad-1 through KeypadResponse.processEvent and reads the
 * device row after each one.
 */
package com.telvilix.network.remote.handlers;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.telvilix.content.DevicesTable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A legacy keypad's display event: the two lines and the LEDs. */
@RunWith(RobolectricTestRunner.class)
public class KeypadResponseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void display(JSONObject data) throws Exception {
        // Every event is wrapped with deviceId keypad-1, which is the row the assertions read.
        KeypadResponse.processEvent(context, new JSONObject().put("deviceId", "keypad-1").put("data", data));
    }

    private String device(String column) {
        try (Cursor c = context.getContentResolver().query(Uri.withAppendedPath(DevicesTable.CONTENT_URI, "keypad-1"),
                new String[]{column}, null, null, null)) {
            // With no row, this returns null instead of throwing.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void linesAndLightsReplaceThePreviousDisplay() throws Exception {
        ContentValues device = new ContentValues();
        device.put("device_id", "keypad-1");
        context.getContentResolver().insert(DevicesTable.CONTENT_URI, device);

        // The lights array lists the LEDs that are on; led_ready is not listed here, so it reads
        // back as 0.
        display(new JSONObject().put("line1", "ARMED ***STAY***").put("line2", "DSC")
                .put("lights", new JSONArray().put("power").put("armed").put("stay")));
        assertEquals("ARMED ***STAY***", device("lcd_top"));
        assertEquals("DSC", device("lcd_bottom"));
        assertEquals("1", device("led_armed"));
        assertEquals("1", device("led_stay"));
        assertEquals("0", device("led_ready"));

        // Lights not listed go out; lines not sent stay as they were.
        display(new JSONObject().put("lights", new JSONArray().put("ready")));
        // armed and stay were on after the first event and now read 0, while ready reads 1.
        assertEquals("0", device("led_armed"));
        assertEquals("0", device("led_stay"));
        assertEquals("1", device("led_ready"));
        assertEquals("ARMED ***STAY***", device("lcd_top"));
    }
}
