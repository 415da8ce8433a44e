/*
 * Checks how CameraResponse.handleClips fills the video clips table. One test runs a cloud server
 * seeded from seed.json with a page size of two, logs in, and stores the camera devices and then
 * the clips across all pages. The other hands handleClips JSON text directly, to show which clips
 * are dropped and that bad input leaves the table as it was. clips() renders the table as text for
 * whole-table comparisons.
 */
package com.telvilix.network.remote.handlers;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.database.Cursor;

import com.telvilix.cloud.StandInCloud;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.VideoClipsTable;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.util.Persistence;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Scanner;

/** Clip parsing and paging: what CameraResponse.handleClips stores from the clip pages. */
@RunWith(RobolectricTestRunner.class)
public class CameraResponseTest {
    static final String CAMERA = "5d0c3a10-0000-4000-8000-0000000000c1";
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    private StandInCloud mCloud;

    @After
    public void tearDown() {
        SharedWebSocket.getInstance().shutdown();
        // mCloud stays null in the test that never starts a server, so only a started server is
        // stopped.
        if (mCloud != null) {
            mCloud.stop();
        }
    }

    /**
     * Each row becomes one line of id, device, event type, length and url; order is passed
     * straight to the query, and null leaves the order to the provider.
     */
    private String clips(String order) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = mResolver.query(VideoClipsTable.CONTENT_URI, new String[]{"_id", "device_id_fkey", "event_type", "length", "url"},
                null, null, order)) {
            while (c.moveToNext()) {
                out.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2)).append(' ')
                        .append(c.getInt(3)).append(' ').append(c.getString(4)).append('\n');
            }
        }
        return out.toString();
    }

    @Test
    public void everyPageIsFollowedAndStored() throws Exception {
        // The cloud pages its lists two items at a time.
        String seed;
        try (InputStream in = StandInCloud.class.getResourceAsStream("/com/telvilix/cloud/seed.json")) {
            // With the \A delimiter the Scanner returns the whole resource as a single token.
            seed = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
        // A page size of two spreads the four expected clips over two pages, so the later clips
        // appear only if the next link is followed.
        mCloud = StandInCloud.start(0, new JSONObject(seed).put("maxPageSize", 2).toString());
        Persistence.saveEnvironment(RuntimeEnvironment.getApplication(), mCloud.getBaseUrl());
        SharedHttpClient.getInstance().init(RuntimeEnvironment.getApplication());
        SharedHttpClient.getInstance().getToken().processJSONObject(new JSONObject(AlulaRequest.login("owner", "owner-pass-1")));

        // The camera devices are stored before the clips that refer to them.
        AlulaResponse.handleDevices(RuntimeEnvironment.getApplication(), AlulaRequest.getCameraDevices());
        CameraResponse.handleClips(mResolver, CameraRequest.getVideoClips(CAMERA, new Date(0), new Date()));

        // Rows are sorted newest first by start_time, so clip-1 has the latest start.
        assertEquals(CAMERA + "-clip-1 " + CAMERA + " motion 12 media/clips/" + CAMERA + "-clip-1.mp4\n"
                + CAMERA + "-clip-2 " + CAMERA + " doorbell 20 media/clips/" + CAMERA + "-clip-2.mp4\n"
                + CAMERA + "-clip-3 " + CAMERA + " motion 10 media/clips/" + CAMERA + "-clip-3.mp4\n"
                + CAMERA + "-clip-4 " + CAMERA + " motion 14 media/clips/" + CAMERA + "-clip-4.mp4\n", clips("start_time DESC"));
    }

    @Test
    public void clipsWithoutAUsableUrlAreSkippedAndANullNextEndsThePaging() {
        ContentValues device = new ContentValues();
        device.put("device_id", "d");
        device.put("name", "Yard");
        device.put("program_id", 4096);
        mResolver.insert(Uri.withAppendedPath(DevicesTable.CONTENT_URI, "d"), device);
        // Clip a has an empty url and clip b has one starting with undefined, so only c is stored;
        // its 9.5 length reads back as 10.
        CameraResponse.handleClips(mResolver, "{\"data\": ["
                + "{\"id\": \"a\", \"url\": \"\", \"startTime\": 3},"
                + "{\"id\": \"b\", \"url\": \"undefined/b.mp4\", \"startTime\": 2},"
                + "{\"id\": \"c\", \"url\": \"media/c.mp4\", \"startTime\": 1, \"length\": 9.5, \"device\": {\"id\": \"d\"}, \"event\": {\"type\": \"motion\"}}"
                + "], \"links\": {\"next\": \"null\"}}");
        assertEquals("c d motion 10 media/c.mp4\n", clips(null));
        // Text that is not JSON, and an empty string, both leave the stored clip untouched.
        CameraResponse.handleClips(mResolver, "not json");
        CameraResponse.handleClips(mResolver, "");
        assertEquals("c d motion 10 media/c.mp4\n", clips(null));
    }
}
