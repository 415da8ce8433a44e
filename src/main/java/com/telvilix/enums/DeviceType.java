/*
 * Classifies a device as a DeviceType, either from its stored record or from two integers, and
 * answers family questions about the result. The Context overload reads program_id and auto_cfg
 * for one device and passes them to the integer overload. That overload checks program_id first
 * and falls back to the low byte of auto_cfg. The static predicates build on isCamera and
 * isHelixFamily.
 */
package com.telvilix.enums;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.helix.Displayable;

/**
 * Enum for Device type. Non-helix devices are identified by their auto_cfg value.
 */
public enum DeviceType implements Displayable {
    CINCH("device.keypad", R.string.cinch),
    CLARE_D3("device.keypad", R.string.clair_d3),
    CONCORD("device.keypad", R.string.concord),
    DSC("device.keypad", R.string.dsc),
    GATEWAY("device.keypad", R.string.gateway),
    NETWORX("device.keypad", R.string.networx),
    CONNECT_PLUS("device.helix", R.string.connect_plus),
    HONEYWELL("device.keypad", R.string.hw),
    SIMON("device.keypad", R.string.simon_xt),
    USIG("device.keypad", R.string.dialer_capture),
    CAMERA("device.camera", R.string.camera),
    BAT_CONNECT("device.helix", R.string.bat_connect),
    BAT_FIRE("device.helix", R.string.fire),
    SIMON_CONNECT("device.helix", R.string.connect_xt);

    private final String mChannelName;
    private final int mStringResourceId;

    DeviceType(String channelName, int resId) {
        mChannelName = channelName;
        mStringResourceId = resId;
    }

    public static DeviceType determineDeviceType(Context context, String deviceUuid) {
        Cursor c = context.getContentResolver().query(
                Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceUuid),
                new String[]{"program_id", "auto_cfg"},
                null, null, null);

        // Both default to 0, so a missing cursor or an empty result reaches the integer overload
        // as (0, 0), which falls to getTypeFromAutoCfg(0) and yields HONEYWELL rather than null.
        int type = 0;
        int subtype = 0;

        if (null != c) {
            if (c.moveToFirst()) {
                type = c.getInt(c.getColumnIndex("program_id"));
                subtype = c.getInt(c.getColumnIndex("auto_cfg"));
            }
            c.close();
        }

        return determineDeviceType(type, subtype);
    }

    public static DeviceType determineDeviceType(int programId, int autoCfg) {
        // Only these five program ids decide the type directly; any other id, including 0, ignores
        // programId and is classified by autoCfg alone.
        switch (programId) {
            case 32:
                return CONNECT_PLUS;

            case 33:
                return SIMON_CONNECT;

            case 34:
                return BAT_CONNECT;

            case 35:
                return BAT_FIRE;

            case 4096:
                return CAMERA;

            default:
                return getTypeFromAutoCfg(autoCfg);
        }
    }

    // Only the low byte of auto_cfg identifies the device type.
    public static DeviceType getTypeFromAutoCfg(int autoCfg) {
        // Masking with 0x00ff drops all higher bits, so autoCfg 0x0105 becomes 5 and returns
        // NETWORX; unlisted low bytes such as 10, or anything above 15, return null.
        switch (autoCfg & 0x00ff) {
            case 0:
            case 2:
            case 1:
            case 3:
                return HONEYWELL;

            case 4:
            case 6:
            case 7:
                return DSC;

            case 5:
                return NETWORX;

            case 8:
                return USIG;

            case 9:
                return CONCORD;

            case 11:
                return GATEWAY;

            case 12:
                return SIMON;

            case 13:
                return CINCH;

            case 14:
                return CONNECT_PLUS;

            case 15:
                return CLARE_D3;

            default:
                return null;
        }
    }

    public static boolean isCamera(DeviceType type) {
        return type == CAMERA;
    }

    public static boolean isHelixFamily(DeviceType deviceType) {
        // Null, as returned for an unmatched auto_cfg, yields false; the check also keeps the
        // switch below from dereferencing null.
        if (null == deviceType) {
            return false;
        }

        // Only these three constants return true; every other constant, BAT_FIRE included, returns
        // false.
        switch (deviceType) {
            case CONNECT_PLUS:
            case SIMON_CONNECT:
            case BAT_CONNECT:
                return true;

            default:
                return false;
        }
    }

    public static boolean isLegacyDevice(DeviceType deviceType) {
        // Anything that is neither a camera nor in the helix family counts as legacy, so null and
        // BAT_FIRE both return true.
        return !isCamera(deviceType) && !isHelixFamily(deviceType);
    }

    public static boolean isSecurityDevice(DeviceType deviceType) {
        return !isCamera(deviceType);
    }

    public String getChannelName() {
        return mChannelName;
    }

    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }
}
