/*
 * Static lookups keyed on a camera's hardware type string. Prefix tests sort models into doorbell,
 * newer-doorbell and no-detection-area groups, and those groups pick the motion-area grid size,
 * the video aspect ratio and which features are offered. getClipUrl picks between a clip's full
 * and medium URL by comparing pixel counts with the screen. Most queries treat an empty type like
 * an ordinary camera, but supportsDetectionArea answers false for it.
 */
package com.telvilix.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.HashSet;

public class CameraUtils
{
    /**
     * These are prefixes, not full ids: isDoorbell matches any type starting with one, so
     * "CS-DB1C-..." counts as a doorbell.
     */
    private final static HashSet<String> sDbHardwareIds;
    private final static HashSet<String> sMotionAreaNotSupportedIds;

    static
    {
        sDbHardwareIds = new HashSet<>();
        sDbHardwareIds.add("CS-CV330");
        sDbHardwareIds.add("CS-DB");
        sDbHardwareIds.add("CAM-DB");
        sDbHardwareIds.add("RE703");

        sMotionAreaNotSupportedIds = new HashSet<>();
        sMotionAreaNotSupportedIds.add("CS-CV206-A");
        sMotionAreaNotSupportedIds.add("CS-CV206-B");
        sMotionAreaNotSupportedIds.add("CS-CV310-A");
    }

    /**
     * Returns 2 for every input, empty and doorbell included.
     */
    public static int getAreaGrouping(String hardwareType)
    {
        if (TextUtils.isEmpty(hardwareType))
            return 2;

        if (isNewDoorbell(hardwareType))
            return 2;
        else
            return 2;
    }

    /**
     * Newer doorbells use 14 rows against 18 for others; with 22 columns that is 308 cells versus
     * 396.
     */
    public static int getAreaRows(String hardwareType)
    {
        if (TextUtils.isEmpty(hardwareType))
            return 18;

        if (isNewDoorbell(hardwareType))
            return 14;
        else
            return 18;
    }

    public static int getAreaColumns(String hardwareType)
    {
        return 22;
    }

    /**
     * Newer doorbells give 1, older doorbells 4/3, and every other or empty type 0.5625 (9/16).
     * Both newer-doorbell prefixes start with a doorbell-set prefix, so they always reach the
     * inner check.
     */
    public static float getAspect(String hardwareType)
    {
        if (TextUtils.isEmpty(hardwareType))
            return 0.5625f;

        if (isDoorbell(hardwareType))
        {
            if (isNewDoorbell(hardwareType))
                return 1;
            else
                return 4f/3f;
        }
        else
            return 0.5625f;
    }

    /**
     * Compares pixel counts, not dimensions: a "1920x1080" clip has 2,073,600 pixels, so on a
     * 1080x2340 screen (2,527,200) the full url is kept, while on 720x1280 (921,600) mediumUrl is
     * returned. Non-numeric parts throw NumberFormatException.
     */
    public static String getClipUrl(Context context, String url,
                                    String mediumUrl, String resolution)
    {
        if (TextUtils.isEmpty(mediumUrl) || TextUtils.isEmpty(resolution))
            return url;

        final String[] parts = resolution.split("x");

        // Anything but exactly one "x" separator, such as "1080p", keeps the full url.
        if (parts.length != 2)
            return url;

        final int vidDim = Integer.parseInt(parts[0]) * Integer.parseInt(parts[1]);

        final DisplayMetrics res = context.getResources().getDisplayMetrics();
        final int screenDim = res.widthPixels * res.heightPixels;

        return vidDim > screenDim ? mediumUrl : url;
    }

    public static String getClipUrl(Context context, Cursor cursor)
    {
        // The caller must already have moved the cursor to a row.
        final String url = cursor.getString(cursor.getColumnIndex("url"));
        final String mediumUrl = cursor.getString(cursor.getColumnIndex("mediumUrl"));

        final String resolution = cursor.getString(cursor.getColumnIndex("resolution"));

        return getClipUrl(context, url, mediumUrl, resolution);
    }

    public static boolean hasCustomFirmware(String firmware)
    {
        if (TextUtils.isEmpty(firmware))
            return false;
        else
        {
            // The build number is the last space-separated token, e.g. "abc 201015" gives 201015,
            // which passes the 200909 check; a non-numeric last token throws
            // NumberFormatException.
            final String[] parts = firmware.split(" ");
            final int result = Integer.parseInt(parts[parts.length - 1]);
            return result >= 200909;
        }
    }

    public static boolean isAlulaCam(String hardwareType)
    {
        if (TextUtils.isEmpty(hardwareType))
            return false;
        else
            return hardwareType.toUpperCase().startsWith("RE7");
    }

    public static boolean isDoorbell(String hardwareType)
    {
        if (TextUtils.isEmpty(hardwareType))
            return false;

        for (String str : sDbHardwareIds)
        {
            if (hardwareType.startsWith(str))
                return true;
        }

        return false;
    }

    public static boolean isNewDoorbell(String hardwareType)
    {
        if (TextUtils.isEmpty(hardwareType))
            return false;
        else
            return hardwareType.startsWith("CAM-DB-HS2") ||
                    hardwareType.startsWith("CS-DB1C");
    }

    public static boolean supportsDetectionArea(String hardwareType)
    {
        if (TextUtils.isEmpty(hardwareType))
            return false;

        // Any type starting with a listed prefix loses the detection area; every other non-empty
        // type supports it.
        for (String str : sMotionAreaNotSupportedIds)
        {
            if (hardwareType.startsWith(str))
                return false;
        }

        return true;
    }

    public static boolean supportsHumanShape(String hardwareType)
    {
        return isNewDoorbell(hardwareType);
    }

    public static boolean supportsPrivacyMode(String hardwareType)
    {
        return !isDoorbell(hardwareType);
    }
}
