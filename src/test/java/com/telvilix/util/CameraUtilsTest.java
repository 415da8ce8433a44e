/*
 * Pins CameraUtils' lookups keyed by model or hardware string: doorbell kind, aspect ratio,
 * motion-grid size, feature support, which clip stream to play for the screen size, and the
 * firmware build check. It runs under Robolectric because getClipUrl reads the application's
 * display metrics.
 */
package com.telvilix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {

    @Test
    public void doorbellKindsDecideAspectGridAndFeatures() {
        // Old doorbell (the seed camera), new doorbell, plain camera, unknown.
        assertTrue(CameraUtils.isDoorbell("RE703"));
        assertFalse(CameraUtils.isNewDoorbell("RE703"));
        // 4f / 3f is a float division, so the comparison uses a small tolerance. The exact ratios
        // further on use a tolerance of 0.
        assertEquals(4f / 3f, CameraUtils.getAspect("RE703"), 0.0001f);
        assertFalse(CameraUtils.supportsPrivacyMode("RE703"));

        assertTrue(CameraUtils.isDoorbell("CS-DB1C-A0"));
        assertTrue(CameraUtils.isNewDoorbell("CS-DB1C-A0"));
        assertEquals(1f, CameraUtils.getAspect("CS-DB1C-A0"), 0f);
        // A new doorbell gets 14 grid rows, against 18 for the plain camera below.
        assertEquals(14, CameraUtils.getAreaRows("CAM-DB-HS2X"));
        assertTrue(CameraUtils.supportsHumanShape("CAM-DB-HS2X"));

        assertFalse(CameraUtils.isDoorbell("RE700"));
        // The lower-case model still matches, so this check ignores case.
        assertTrue(CameraUtils.isAlulaCam("re700"));
        assertEquals(0.5625f, CameraUtils.getAspect("RE700"), 0f);
        assertEquals(18, CameraUtils.getAreaRows("RE700"));
        assertEquals(22, CameraUtils.getAreaColumns("RE700"));
        assertTrue(CameraUtils.supportsPrivacyMode("RE700"));

        // Empty and null models fall back to the plain camera's values: aspect 0.5625 and 18 rows.
        assertFalse(CameraUtils.isAlulaCam(""));
        assertEquals(0.5625f, CameraUtils.getAspect(null), 0f);
        assertEquals(18, CameraUtils.getAreaRows(null));
    }

    @Test
    public void detectionAreaSupportByHardwarePrefix() {
        assertTrue(CameraUtils.supportsDetectionArea("RE700"));
        // Hardware strings starting "CS-CV" are not supported, and null gives false instead of
        // throwing.
        assertFalse(CameraUtils.supportsDetectionArea("CS-CV206-A0-1B2W"));
        assertFalse(CameraUtils.supportsDetectionArea("CS-CV310-A0"));
        assertFalse(CameraUtils.supportsDetectionArea(null));
    }

    @Test
    public void clipUrlTakesTheMediumStreamOnlyWhenLargerThanTheScreen() {
        Context context = RuntimeEnvironment.getApplication();
        android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screen = dm.widthPixels * dm.heightPixels;
        // The medium stream "m" is chosen only when its pixel count exceeds the screen's. For
        // example, width x (height + 1) is one row bigger and picks "m", while exactly width x
        // height keeps "u".
        assertEquals("m", CameraUtils.getClipUrl(context, "u", "m", dm.widthPixels + "x" + (dm.heightPixels + 1)));
        assertEquals("u", CameraUtils.getClipUrl(context, "u", "m", dm.widthPixels + "x" + dm.heightPixels));
        assertTrue(screen > 0);
        // A size without an 'x', an empty medium URL or a null size all fall back to the default
        // URL "u".
        assertEquals("u", CameraUtils.getClipUrl(context, "u", "m", "1920"));
        assertEquals("u", CameraUtils.getClipUrl(context, "u", "", "1920x1080"));
        assertEquals("u", CameraUtils.getClipUrl(context, "u", "m", null));
    }

    @Test
    public void customFirmwareFromTheBuildDate() {
        // The later build number counts as custom firmware and the earlier one does not. An empty
        // version string gives false.
        assertTrue(CameraUtils.hasCustomFirmware("V5.2.4 build 200909"));
        assertFalse(CameraUtils.hasCustomFirmware("V5.2.4 build 200417"));
        assertFalse(CameraUtils.hasCustomFirmware(""));
    }
}
