// Stand-in cloud (test code, never shipped): a legacy panel reached through its keypad bus. Key
// presses on "device.keypad" drive a small disarm / arm-stay / arm-away state machine, and every
// change is sent back as a keypad event with the two display lines and the lit LEDs.
package com.telvilix.cloud;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LegacyKeypad {
    private final CloudState.Device mDevice;
    private final String mBrand;
    private final Set<String> mCodes = new HashSet<>();
    /** "disarmed", "stay" or "away". */
    private String mArmed = "disarmed";
    private boolean mChime;
    /** What a complete code will do: "stay", "away" or null (toggle armed / disarmed). */
    private String mPending;
    private final StringBuilder mDigits = new StringBuilder();
    private String mMessage;

    LegacyKeypad(CloudState.Device device, JSONObject seed) {
        mDevice = device;
        mBrand = seed.optString("brand", "Panel");
        JSONArray codes = seed.optJSONArray("codes");
        for (int i = 0; codes != null && i < codes.length(); i++) {
            mCodes.add(codes.optString(i));
        }
    }

    public String getArmed() {
        return mArmed;
    }

    /** {"keys": [legacy key codes]} with cmd "keyPress"; anything else just re-sends the display. */
    void command(String cmd, JSONObject payload) {
        JSONArray keys = payload == null ? null : payload.optJSONArray("keys");
        if ("keyPress".equals(cmd) && keys != null) {
            for (int i = 0; i < keys.length(); i++) {
                press(keys.optString(i));
            }
        }
        publishDisplay();
    }

    private void press(String key) {
        mMessage = null;
        if (key.length() == 1 && Character.isDigit(key.charAt(0))) {
            mDigits.append(key);
            if (mDigits.length() == 4) {
                submit(mDigits.toString());
                mDigits.setLength(0);
            }
            return;
        }
        mDigits.setLength(0);
        switch (key) {
            case "s":
            case "J":
                mPending = "stay";
                mMessage = "Code to arm STAY";
                break;
            case "a":
            case "K":
                mPending = "away";
                mMessage = "Code to arm AWAY";
                break;
            case "L":
                mPending = "disarmed";
                mMessage = "Code to disarm";
                break;
            case "c":
                mChime = !mChime;
                mMessage = mChime ? "CHIME ON" : "CHIME OFF";
                mDevice.log(mChime ? "Chime on" : "Chime off", "keypad", mBrand, 0);
                break;
            case "11":
                // A dialer capture's one arm / disarm key; on the other keypads "11" is "#".
                if ("Dialer capture".equals(mBrand)) {
                    mArmed = "disarmed".equals(mArmed) ? "away" : "disarmed";
                    mDevice.log("disarmed".equals(mArmed) ? "Disarmed" : "Armed away", "keypad", mBrand, 0);
                }
                mPending = null;
                break;
            default:
                // "*", "#", arrows, bypass and function keys clear the entry.
                mPending = null;
                break;
        }
    }

    private void submit(String code) {
        if (!mCodes.contains(code)) {
            mMessage = "INVALID CODE";
            mDevice.log("Invalid code entered", "keypad", mBrand, 0);
            return;
        }
        String target = mPending != null ? mPending : ("disarmed".equals(mArmed) ? "away" : "disarmed");
        mPending = null;
        if (!target.equals(mArmed)) {
            mArmed = target;
            mDevice.log("disarmed".equals(target) ? "Disarmed" : "Armed " + target, "user", "User 1", 1);
        }
    }

    void publishDisplay() {
        try {
            String line1;
            String line2;
            JSONArray lights = new JSONArray().put("power");
            if ("disarmed".equals(mArmed)) {
                line1 = "****DISARMED****";
                line2 = "  Ready to Arm  ";
                lights.put("ready");
            } else {
                line1 = "ARMED ***" + mArmed.toUpperCase() + "***";
                line2 = mBrand;
                lights.put("armed");
                if ("stay".equals(mArmed)) {
                    lights.put("stay");
                }
            }
            if (mChime) {
                lights.put("chime");
            }
            if (mDigits.length() > 0) {
                line2 = "Code: " + "****".substring(0, mDigits.length());
            } else if (mMessage != null) {
                line2 = mMessage;
            }
            JSONObject data = new JSONObject().put("line1", line1).put("line2", line2).put("lights", lights);
            if (mDevice.cloud() != null) {
                mDevice.cloud().publish("device.keypad", mDevice.id, new JSONObject().put("data", data));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
