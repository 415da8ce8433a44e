package com.telvilix.network.remote.commands;

import com.telvilix.enums.VirtualKeyStroke;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests on the "device.keypad" channel of legacy panels, which the cloud drives through their
 * keypad bus. The panel answers with keypad events (display lines and lights) on the same
 * channel.
 */
public class KeypadRequest extends AlulaRequest {
    private static final String TAG = "KeypadRequest";

    static final String CHANNEL_DEVICE_KEYPAD = "device.keypad";

    /**
     * Presses the keys in order. Legacy panels take the legacy key codes ("1", "*", "s" for stay
     * and so on), sent as {"keys": ["1", "2", "3", "4"]} with the command "keyPress".
     */
    public static void requestSendKeyPress(String deviceId, VirtualKeyStroke... keys) {
        JSONArray codes = new JSONArray();
        if (keys != null) {
            for (VirtualKeyStroke key : keys) {
                if (key != null) {
                    codes.put(key.getLegacyCode());
                }
            }
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("keys", codes);
            sendSocketRequest("keyPress", deviceId, CHANNEL_DEVICE_KEYPAD, payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
