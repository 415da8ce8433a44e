/*
 * Exercises the Z-Wave side of the local protocol: the encoding of a binary switch command, the
 * storage of battery reports, a PRACK reply handled through processResponse, and the JSON name of
 * one CommandStatus. Link is a Connection whose network methods do nothing. It hands
 * processResponse a current command and records the wait passed to startPrackTimeoutClock.
 */
package com.telvilix.network.local.protocols;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.telvilix.content.DevicesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.helix.CommandStatus;
import com.telvilix.network.local.Connection;
import com.telvilix.network.local.handlers.ZWaveResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

/** Z-Wave commands and replies on the local link: switch values, the gateway's PRACK wait, status names, battery levels. */
@RunWith(RobolectricTestRunner.class)
public class HelixProtocolZwaveTest {

    /** A link that only records the wait a PRACK asks for. */
    private static class Link extends Connection {
        ByteBuffer mCurrent;
        /**
         * Starts at -1, so a stored 30 shows the clock was really started.
         */
        short mPrackSeconds = -1;

        @Override protected void reconnect() { }
        @Override public void receive(Context context, ByteBuffer response) { }
        @Override public void send(ByteBuffer data) { }
        /**
         * Returns whatever the test put in mCurrent, here a command carrying sequence 7.
         */
        @Override public ByteBuffer getCurrentCommand() { return mCurrent; }
        @Override public void startPrackTimeoutClock(short seconds) { mPrackSeconds = seconds; }
    }

    @Test
    public void channelSwitchOffSendsZeroAndOnSendsFull() throws Exception {
        byte[] on = HelixProtocol.assembleRequestZwaveMultiChannelCommand((byte) 2, (byte) 5, "switchBinarySet",
                new JSONObject().put("targetValue", "on")).array();
        byte[] off = HelixProtocol.assembleRequestZwaveMultiChannelCommand((byte) 2, (byte) 5, "switchBinarySet",
                new JSONObject().put("targetValue", "off")).array();
        // Finds the first byte where the two encodings differ; stopping at length - 1 keeps i
        // inside on even if no byte differs.
        int i = 0;
        while (i < on.length - 1 && on[i] == off[i]) {
            i++;
        }
        assertEquals((byte) 0xFF, on[i]);
        assertEquals(0, off[i]);
    }

    @Test
    public void batteryLevelsAboveAHundredAreClampedButTheLowWarningIsKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues hub = new ContentValues();
        hub.put("device_id", "hub");
        context.getContentResolver().insert(DevicesTable.CONTENT_URI, hub);
        ContentValues lock = new ContentValues();
        // An _id of 5 matches the node byte in the reports below.
        lock.put("_id", 5);
        lock.put("device_id_fkey", "hub");
        lock.put("generic_type", "entryControl");
        lock.put("specific_type", "doorLock");
        context.getContentResolver().insert(ZWaveDevicesTable.CONTENT_URI, lock);
        // stored[0] holds the level read after the report of 120, and stored[1] the level read
        // after the report of 0xFF.
        int[] stored = new int[2];
        for (int i = 0; i < 2; i++) {
            // Length, command, status "data", node 5, level.
            ZWaveResponse.processZwaveBatteryLevelState(context, "hub",
                    ByteBuffer.wrap(new byte[] {5, 0, 1, 5, (byte) (i == 0 ? 120 : 0xFF)}));
            try (Cursor c = context.getContentResolver().query(ZWaveDevicesTable.CONTENT_URI, new String[] {"state_data"},
                    "device_id_fkey = ? AND _id = ?", new String[] {"hub", "5"}, null)) {
                c.moveToFirst();
                stored[i] = new JSONObject(c.getString(0)).getJSONObject("batteryReport").getInt("batteryLevel");
            }
        }
        // 120 is stored as 100, while 0xFF, which is -1 as a Java byte, reads back as 255 without
        // being clamped.
        assertEquals(100, stored[0]);
        assertEquals(255, stored[1]);
    }

    @Test
    public void prackWaitIsReadFromThePayload() throws Exception {
        Link link = new Link();
        // A short 0 followed by an int 7 places the sequence at bytes 2 to 5, the same place where
        // the PRACK below carries it.
        link.mCurrent = ByteBuffer.allocate(12).putShort((short) 0).putInt(7);
        // Header, sequence 7, reserved byte, PRACK reply, one payload byte: wait 30 s.
        ByteBuffer prack = ByteBuffer.allocate(13).put((byte) 0).put((byte) 0).putInt(7).put((byte) 0).put((byte) 2)
                .putShort((short) 1).put((byte) 30);
        // Eleven bytes are written into thirteen, which leaves two at the end before addCrc is
        // called.
        HelixProtocol.addCrc(prack);
        HelixProtocol.processResponse(RuntimeEnvironment.getApplication(), prack, link);
        assertEquals(30, link.mPrackSeconds);
    }

    @Test
    public void s2LearnStatusKeepsItsOwnName() {
        // Turns the status into its JSON string and back; the same constant must come out.
        assertEquals(CommandStatus.IN_PROGRESS_S2_LEARN,
                CommandStatus.getFromValue(CommandStatus.IN_PROGRESS_S2_LEARN.getJsonString()));
    }
}
