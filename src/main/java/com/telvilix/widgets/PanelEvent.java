package com.telvilix.widgets;

import android.text.TextUtils;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One entry of a panel's event log, filled from the "attributes" of a JSON:API item:
 * {"dateEntered": "2024-05-01T13:45:10.000Z", "eventDescription": "Armed Away", "partition": 1,
 * "userZoneType": "user", "userZoneNumber": 3, "userZoneAlias": "John"}. The demo data in
 * R.raw.demo_events uses the same names.
 */
public class PanelEvent {
    /**
     * ISO 8601 in UTC, tried in order; the first is what the server sends.
     */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd HH:mm:ss"
    };

    private String mDateString;
    private Date mDateEntered;
    private String mEventDescription;
    private int mPartition;
    private String mUserZoneAlias;
    private int mUserZoneNumber;
    private String mUserZoneType;

    public PanelEvent() {
    }

    /**
     * Parses the date text, or reads it as epoch milliseconds when it is all digits. Text that
     * fits neither gives the epoch, so the list can still format it.
     */
    private static Date parseDate(String text) {
        if (TextUtils.isEmpty(text)) {
            return new Date(0);
        }

        if (TextUtils.isDigitsOnly(text)) {
            try {
                return new Date(Long.parseLong(text));
            } catch (NumberFormatException e) {
                return new Date(0);
            }
        }

        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // Try the next pattern.
            }
        }

        return new Date(0);
    }

    /**
     * Never null; see parseDate.
     */
    public Date getDateEntered() {
        return mDateEntered;
    }

    /**
     * The date exactly as the server sent it. The event log passes it back as the paging bound,
     * so it must not be reformatted.
     */
    public String getDateString() {
        return mDateString;
    }

    public String getEventDescription() {
        return mEventDescription;
    }

    public int getPartition() {
        return mPartition;
    }

    /**
     * A JSON null comes back as the text "null", which the list treats as no alias.
     */
    public String getUserZoneAlias() {
        return mUserZoneAlias;
    }

    public int getUserZoneNumber() {
        return mUserZoneNumber;
    }

    /**
     * "user", "zone" or another kind of source; empty when the event has none.
     */
    public String getUserZoneType() {
        return mUserZoneType;
    }

    /**
     * @param id the item's JSON:API id. The log is shown in server order and never looked up by
     *           id, so it is not kept.
     */
    public void inflate(String id, JSONObject attributes) {
        mDateString = attributes.optString("dateEntered");
        mDateEntered = parseDate(mDateString);
        mEventDescription = attributes.optString("eventDescription");
        mPartition = attributes.optInt("partition");
        mUserZoneAlias = attributes.optString("userZoneAlias");
        mUserZoneNumber = attributes.optInt("userZoneNumber");
        mUserZoneType = attributes.isNull("userZoneType") ? "" : attributes.optString("userZoneType");
    }
}
