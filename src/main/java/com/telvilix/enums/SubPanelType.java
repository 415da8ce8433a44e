/*
 * Identifies the panel type behind a helix device in three encodings: an integer byte code, a JSON
 * name and a display string resource. determineSubPanelType reads the sub_panel_type text for one
 * device from the helixes content provider and resolves it through the String overload of
 * getFromValue. The int overload serves byte codes, and isKeySwitch groups the unidentified cases.
 */
package com.telvilix.enums;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.R;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.helix.Displayable;
import com.telvilix.enums.helix.Mapable;

public enum SubPanelType implements Mapable, Displayable {
    UNKNOWN(0, "No Panel Detected", R.string.unknown_type),
    SIMON_XT(1, "SimonXT", R.string.simon_xt),
    HW_VISTA(2, "HW", R.string.hw_vista),
    DSC(3, "DSC", R.string.dsc),
    CONCORD(4, "GE Concord", R.string.concord),
    NETWORX(5, "Networx", R.string.networx),
    HELIX(6, "Helix Panel", R.string.connect_plus),
    GURU(8, "Guru Panel", R.string.guru),
    NAPCO(9, "Napco", R.string.napco),
    PARADOX(10, "Paradox", R.string.paradox),
    NAPCO_800(11, "Napco 800", R.string.napco_800),
    TEXECOM(12, "Texecom", R.string.texecom),
    CLAIR_D3(13, "Clair D3 Panel", R.string.clair_d3),
    DIALER_CAPTURE(14, "Dialer Capture Panel, unknown panel type", R.string.dialer_capture);

    private final int mByteCode;
    private final String mJsonString;
    private final int mStringResourceId;

    SubPanelType(int byteCode, String jsonName, int stringId) {
        mByteCode = byteCode;
        mJsonString = jsonName;
        mStringResourceId = stringId;
    }

    public static SubPanelType determineSubPanelType(Context context, String deviceUuid) {

        // An empty id returns UNKNOWN before any query, so no URI is built from it.
        if (TextUtils.isEmpty(deviceUuid)) {
            return UNKNOWN;
        }

        ContentResolver contentResolver = context.getContentResolver();

        // Get the cursor to the helix
        Uri cameraQuery = Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceUuid);

        String[] projection = {"sub_panel_type"};

        // Make the query.
        String panelType = null;
        Cursor c = contentResolver.query(cameraQuery, projection, null, null, null);
        if (null != c) {
            if (c.moveToFirst()) {
                // The column is read as text, so the panel is matched below by its JSON name
                // rather than by byte code.
                panelType = c.getString(c.getColumnIndex("sub_panel_type"));
            }
            c.close();
        }

        // A missing cursor or an empty result leaves panelType null, which the String overload
        // turns into UNKNOWN.
        return SubPanelType.getFromValue(panelType);
    }

    public static SubPanelType getFromValue(int byteCode) {
        // No constant uses byte code 7, so 7, 0, negatives and anything above 14 all fall to
        // default and return UNKNOWN.
        switch (byteCode) {
            case 1:
                return SIMON_XT;

            case 2:
                return HW_VISTA;

            case 3:
                return DSC;

            case 4:
                return CONCORD;

            case 5:
                return NETWORX;

            case 6:
                return HELIX;

            case 8:
                return GURU;

            case 9:
                return NAPCO;

            case 10:
                return PARADOX;

            case 11:
                return NAPCO_800;

            case 12:
                return TEXECOM;

            case 13:
                return CLAIR_D3;

            case 14:
                return DIALER_CAPTURE;

            default:
                return UNKNOWN;

        }
    }

    public static SubPanelType getFromValue(String value) {

        if (TextUtils.isEmpty(value)) {
            return UNKNOWN;
        }

        // Names must match exactly, including case and spacing; for example "Helix panel" returns
        // UNKNOWN.
        switch (value) {
            case "SimonXT":
                return SIMON_XT;

            case "HW":
                return HW_VISTA;

            case "DSC":
                return DSC;

            case "GE Concord":
                return CONCORD;

            case "Networx":
                return NETWORX;

            case "Helix Panel":
                return HELIX;

            case "Guru Panel":
                return GURU;

            case "Napco":
                return NAPCO;

            case "Paradox":
                return PARADOX;

            case "Napco 800":
                return NAPCO_800;

            case "Texecom":
                return TEXECOM;

            case "Clair D3 Panel":
                return CLAIR_D3;

            case "Dialer Capture Panel, unknown panel type":
                // Both variants of the dialer capture name are accepted.
            case "Dialer Capture Panel":
                // getJsonString on the result always gives the longer name, so the short form does
                // not round-trip.
                return DIALER_CAPTURE;

            case "No Panel Detected":
            default:
                return UNKNOWN;
        }
    }

    public static boolean isKeySwitch(SubPanelType type) {
        // A null type returns false, since null equals neither constant.
        return type == DIALER_CAPTURE || type == UNKNOWN;
    }

    @Override
    public int getByteCode() {
        // This is the value the int overload of getFromValue accepts, so every constant
        // round-trips through it, UNKNOWN by way of the default branch.
        return mByteCode;
    }

    @Override
    public String getJsonString() {
        // Every JSON name, the long dialer capture one and "No Panel Detected" included, maps back
        // to its own constant through the String overload.
        return mJsonString;
    }

    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }
}
