/*
 * Binds scene member rows from a cursor into list items that show an icon, a name and a readable
 * detail line built from the member's JSON data. onCreateViewHolder inflates each row, and
 * onBindViewHolder first lets the subclass fill the holder through getSceneMember, then sets the
 * icon and name and calls buildMemberDetail. That method switches on the member's value type,
 * reads the JSON fields and resolves referenced scenes, key fobs, pinpads, mobile devices, users,
 * zones and Z-Wave nodes through ContentResolver queries limited to one device id. The panel time
 * zone and the Celsius preference are read once in the constructor and used by every later bind.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.AlarmType;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.enums.helix.ArmingOptions;
import com.telvilix.enums.helix.KeyFobButton;
import com.telvilix.enums.helix.MobDevButton;
import com.telvilix.enums.helix.SceneAction;
import com.telvilix.enums.helix.SceneMemberValueType;
import com.telvilix.enums.helix.SceneTrigger;
import com.telvilix.enums.helix.SirenType;
import com.telvilix.enums.helix.SoundType;
import com.telvilix.enums.helix.ThermostatFanMode;
import com.telvilix.enums.helix.ThermostatMode;
import com.telvilix.enums.helix.Weekday;
import com.telvilix.enums.igm.ZoneTextToken;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.users.HelixUser;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.RecyclerSectionItemDecoration;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for scene member lists: subclasses supply getSceneMember, which decodes one cursor
 * row into the holder, and this class turns the decoded member into text. It is constructed for a
 * single device id, and every lookup it makes is filtered by that id, so one adapter never mixes
 * data from two panels.
 */
public abstract class BaseSceneMemberCursorAdapter extends CursorRecyclerViewAdapter<SceneMemberViewHolder> implements RecyclerSectionItemDecoration.SectionCallback {

    /**
     * Package-private so subclasses can use the same context, resources, resolver and device id
     * when they decode rows in getSceneMember.
     */
    final Context mContext;
    final Resources mResources;
    final ContentResolver mResolver;
    /**
     * Device id of the panel whose scenes are shown; it is passed as the device_id_fkey selection
     * argument in every lookup query, and an empty value makes getZoneName and getZwaveNodeName
     * return an empty string at once.
     */
    final String mDeviceId;

    private final LayoutInflater mInflater;

    private final OnItemClickListener mListener;
    /**
     * User record for this device, read once in the constructor; buildMemberDetail consults it
     * only to decide whether the per-row options view is shown.
     */
    private final HelixUser mHelixUser;

    /**
     * These three formats are static, so every adapter instance shares them; that is why
     * buildMemberDetail sets their time zone to this adapter's panel zone on each call before it
     * formats anything. Their patterns follow the device locale at class load, and the trailing
     * "z" appends the zone name.
     */
    private static final SimpleDateFormat sDailyFormat = new SimpleDateFormat("h:mm a z", Locale.getDefault());
    private static final SimpleDateFormat sWeeklyFormat = new SimpleDateFormat("EEEE, h:mm a z", Locale.getDefault());
    private static final SimpleDateFormat sYearlyFormat = new SimpleDateFormat("MMMM d, h:mm a z", Locale.getDefault());

    /**
     * Panel time zone used for all schedule times. It stays GMT unless the constructor finds a
     * non-empty "timezone" value in the device row.
     */
    TimeZone mPanelTimeZone = TimeZone.getTimeZone("GMT");
    /**
     * Celsius preference captured once at construction; a later change to the setting only shows
     * up in a newly created adapter.
     */
    private final boolean mUseC;

    /**
     * Stores the context-derived helpers and loads the user for the device, then queries the
     * device row for its time zone and reads the temperature unit preference. All of this happens
     * before any row is bound, so buildMemberDetail can rely on mPanelTimeZone and mUseC being
     * set.
     */
    BaseSceneMemberCursorAdapter(Context context, String deviceId, OnItemClickListener listener) {

        mContext = context;
        mDeviceId = deviceId;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        mResolver = context.getContentResolver();
        mResources = context.getResources();
        mHelixUser = HelixUser.getUser(context, deviceId);

        // Looks up the single device row by appending the device id to the devices content URI,
        // projecting only the "timezone" column.
        Cursor timezoneCursor = mResolver.query(Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId),
                new String[] {"timezone"}, null, null, null);
        if (timezoneCursor != null) {
            if (timezoneCursor.moveToFirst()) {
                String timezoneId = timezoneCursor.getString(timezoneCursor.getColumnIndex("timezone"));
                // An empty or null zone id keeps the GMT default. A non-empty id that Java does
                // not recognise also resolves to GMT, because TimeZone.getTimeZone falls back to
                // GMT for unknown ids.
                if (!TextUtils.isEmpty(timezoneId)) {
                    mPanelTimeZone = TimeZone.getTimeZone(timezoneId);
                }
            }
            timezoneCursor.close();
        }

        // Read here rather than per bind, so every temperature in the list uses the same unit.
        mUseC = Persistence.getUseCelsius(context);
    }

    /**
     * Implemented by subclasses to decode the cursor row at its current position into the holder.
     * onBindViewHolder calls it before anything else, so it must at least set holder.mSceneMember
     * and holder.mMemberData, which the rest of binding reads.
     */
    abstract void getSceneMember(SceneMemberViewHolder holder, Cursor cursor);

    /**
     * Builds the detail text for one member from holder.mMemberData, a JSON string, guided by
     * valueType. Each case appends pieces to a StringBuilder. An empty result hides the detail
     * view; otherwise the trimmed text is shown. Missing JSON keys fall back to the
     * optInt/optString/optDouble defaults (0, empty string or the given default), so absent fields
     * usually produce an empty or default piece instead of an exception. The options view is shown
     * or hidden by user rights at the end of every path that does not return early.
     */
    void buildMemberDetail(SceneMemberViewHolder holder, SceneMemberValueType valueType) {
        final JSONObject sceneMemberData;
        String jsonName;
        final int index;
        final StringBuilder detail;
        final Cursor membersCursor;

        // Made visible up front so a recycled row that was hidden for an earlier member starts
        // from a visible state; each exit path below then decides the final visibility.
        holder.mDetail.setVisibility(View.VISIBLE);

        // Unparseable member data clears and hides the detail and returns early, so the options
        // view keeps whatever state the recycled holder last had.
        try {
            sceneMemberData = new JSONObject(holder.mMemberData);
        } catch (JSONException e) {
            e.printStackTrace();
            holder.mDetail.setText(null);
            holder.mDetail.setVisibility(View.GONE);
            return;
        }

        // A member without a value type has nothing to describe, so the detail is cleared and
        // hidden, again before the options view is updated.
        if (valueType == null) {
            holder.mDetail.setText(null);
            holder.mDetail.setVisibility(View.GONE);
            return;
        }

        detail = new StringBuilder();

        // The formats are shared statics, so the zone must be reset to this adapter's panel zone
        // each time before formatting; otherwise another adapter's zone could leak into these
        // times.
        sDailyFormat.setTimeZone(mPanelTimeZone);
        sWeeklyFormat.setTimeZone(mPanelTimeZone);
        sYearlyFormat.setTimeZone(mPanelTimeZone);

        switch (valueType) {
            // Resolves the referenced scene id to its stored scene name for this device; a missing
            // row leaves the detail empty and therefore hidden.
            case SCENE_NUMBER:
                final int sceneId = sceneMemberData.optInt("sceneId");
                final Cursor sceneCursor = mResolver.query(HelixScenesTable.CONTENT_URI,
                        new String[] {"scene_name"},
                        "device_id_fkey = ? AND _id = ?",
                        new String[] {mDeviceId, String.valueOf(sceneId)}, null);
                if (sceneCursor != null) {
                    if (sceneCursor.moveToFirst()) {
                        detail.append(sceneCursor.getString(sceneCursor.getColumnIndex("scene_name")));
                    }
                    sceneCursor.close();
                }
                break;
            // Plain times of day share one path: a Calendar in the panel zone keeps today's date
            // and takes the stored hour and minute. Example: hour 18, minute 5 gives "6:05 PM"
            // plus the zone name. The before and after variants wrap that text in their string
            // resources.
            case TIME_BEFORE:
            case TIME_AFTER:
            case TIME_DAILY:
                final int hour = sceneMemberData.optInt("hour");
                final int minute = sceneMemberData.optInt("minute");
                // Because the date is today's, the zone name printed by "z" reflects today's
                // daylight-saving state in the panel zone.
                final Calendar dailyCal = Calendar.getInstance(mPanelTimeZone);
                dailyCal.set(Calendar.HOUR_OF_DAY, hour);
                dailyCal.set(Calendar.MINUTE, minute);
                String timeText = sDailyFormat.format(dailyCal.getTime());
                if (valueType == SceneMemberValueType.TIME_BEFORE) {
                    timeText = mContext.getString(R.string.before_time, timeText);
                } else if (valueType == SceneMemberValueType.TIME_AFTER) {
                    timeText = mContext.getString(R.string.after_time, timeText);
                }
                detail.append(timeText);
                break;
            // The weekday value is mapped through Weekday and then shifted by one, because
            // Calendar numbers days from SUNDAY = 1; a byte code of 0 therefore lands on Sunday
            // and 1 on Monday.
            case TIME_WEEKLY:
                final String weekdayValue = sceneMemberData.optString("dayOfWeek");
                final int weeklyHour = sceneMemberData.optInt("hour");
                final int weeklyMinute = sceneMemberData.optInt("minute");
                final Weekday weekday = Weekday.getFromValue(weekdayValue);
                final Calendar weeklyCal = Calendar.getInstance(mPanelTimeZone);
                weeklyCal.set(Calendar.DAY_OF_WEEK, weekday.getByteCode() + 1);
                weeklyCal.set(Calendar.HOUR_OF_DAY, weeklyHour);
                weeklyCal.set(Calendar.MINUTE, weeklyMinute);
                detail.append(sWeeklyFormat.format(weeklyCal.getTime()));
                break;
            // Renders the ordinal day through R.array.ordinals and the day_of_month resource, then
            // ", " and the time of day in the daily format.
            case TIME_MONTHLY:
                final int dayOfMonth = sceneMemberData.optInt("dayOfMonth");
                final String[] daysOfMonth = mResources.getStringArray(R.array.ordinals);
                // The ordinals array is indexed directly by the day number, so day 3 reads element
                // 3; the array must have an entry for every day number that can arrive in the
                // data.
                final String ordinal = daysOfMonth[dayOfMonth];
                detail.append(mContext.getString(R.string.day_of_month, ordinal));
                detail.append(", ");
                final int monthlyHour = sceneMemberData.optInt("hour");
                final int monthlyMinute = sceneMemberData.optInt("minute");
                final Calendar monthlyCal = Calendar.getInstance(mPanelTimeZone);

                // Only hour and minute are set, since the day was already written as text above;
                // the Calendar's own date only affects the printed zone name.
                monthlyCal.set(Calendar.HOUR_OF_DAY, monthlyHour);
                monthlyCal.set(Calendar.MINUTE, monthlyMinute);
                detail.append(sDailyFormat.format(monthlyCal.getTime()));

                break;
            // Yearly times format month, day and time, for example month 3, day 14, 9:30 giving
            // something like "March 14, 9:30 AM" plus the zone in the default locale.
            case TIME_YEARLY:
                // The stored month is 1-based while Calendar months are 0-based, so 3 becomes
                // index 2, which is MARCH.
                final int month = sceneMemberData.optInt("month") - 1;
                final int yearlyDayOfMonth = sceneMemberData.optInt("dayOfMonth");
                final int yearlyHour = sceneMemberData.optInt("hour");
                final int yearlyMinute = sceneMemberData.optInt("minute");
                Calendar yearlyCal = Calendar.getInstance(mPanelTimeZone);
                yearlyCal.set(Calendar.YEAR, yearlyCal.get(Calendar.YEAR));
                yearlyCal.set(Calendar.MONTH, month);
                yearlyCal.set(Calendar.DATE, yearlyDayOfMonth);
                yearlyCal.set(Calendar.HOUR_OF_DAY, yearlyHour);
                yearlyCal.set(Calendar.MINUTE, yearlyMinute);
                detail.append(sYearlyFormat.format(yearlyCal.getTime()));
                break;
            // Sun-relative members share one path. The stored hour and minute are an offset, and
            // "offset" says whether it is before or after the sun event. Each type then picks a
            // string family, and inside it the resource is chosen by whether hour and minute are
            // 0, 1 or more, so singular and plural wording comes out right.
            case TIME_BEFORE_SUNRISE:
            case TIME_BEFORE_SUNSET:
            case TIME_AFTER_SUNRISE:
            case TIME_AFTER_SUNSET:
            case TIME_SUNRISE:
            case TIME_SUNSET:
                // Both default to 0 when absent, which means no offset.
                final int offsetHour = sceneMemberData.optInt("hour", 0);
                final int offsetMinute = sceneMemberData.optInt("minute", 0);
                String offset = null;
                // The direction is only read when there is a positive offset. With hour 0 and
                // minute 0, offset stays null and each type falls to its plain wording, such as
                // at_sunrise, even if the JSON carries an "offset" value.
                if (offsetHour > 0 || offsetMinute > 0) {
                    offset = sceneMemberData.optString("offset");
                }
                // The branches for the six sun types have the same shape: null or empty offset
                // gives the plain text, "before" in any letter case gives the before family, and
                // any other non-empty value gives the after family.
                if (valueType == SceneMemberValueType.TIME_BEFORE_SUNRISE) {
                    if (TextUtils.isEmpty(offset)) {
                        detail.append(mContext.getString(R.string.between_midnight_and_sunrise));
                    } else if (offset.equalsIgnoreCase("before")) {
                        // Within a direction, both parts above 1 use the two-argument "other hour
                        // other minute" string; a part equal to 1 uses the "one" form, which drops
                        // that argument. Example: hour 1, minute 30 passes only 30 to the
                        // one_hour_other_minute resource.
                        if (offsetHour > 1 && offsetMinute > 1) {
                            detail.append(mContext.getString(R.string.between_midnight_other_hour_other_minute_before_sunrise, offsetHour, offsetMinute));
                        } else if (offsetHour == 1 && offsetMinute > 1){
                            detail.append(mContext.getString(R.string.between_midnight_one_hour_other_minute_before_sunrise, offsetMinute));
                        } else if (offsetHour > 1 && offsetMinute == 1){
                            detail.append(mContext.getString(R.string.between_midnight_other_hour_one_minute_before_sunrise, offsetHour));
                        } else if (offsetHour == 1 && offsetMinute == 1) {
                            detail.append(mContext.getString(R.string.between_midnight_one_hour_one_minute_before_sunrise));
                        } else if (offsetHour != 0 && offsetMinute == 0) {
                            detail.append(mContext.getResources().getQuantityString(R.plurals.between_midnight_hours_before_sunrise, offsetHour, offsetHour));
                        } else if (offsetHour == 0 && offsetMinute != 0){
                            detail.append(mContext.getResources().getQuantityString(R.plurals.between_midnight_minutes_before_sunrise, offsetMinute, offsetMinute));
                        }
                    } else {
                        // The after-sunrise wording mirrors the before branch above, with the same
                        // hour and minute tests choosing among the same six forms.
                        if (offsetHour > 1 && offsetMinute > 1) {
                            detail.append(mContext.getString(R.string.between_midnight_other_hour_other_minute_after_sunrise, offsetHour, offsetMinute));
                        } else if (offsetHour == 1 && offsetMinute > 1){
                            detail.append(mContext.getString(R.string.between_midnight_one_hour_other_minute_after_sunrise, offsetMinute));
                        } else if (offsetHour > 1 && offsetMinute == 1){
                            detail.append(mContext.getString(R.string.between_midnight_other_hour_one_minute_after_sunrise, offsetHour));
                        } else if (offsetHour == 1 && offsetMinute == 1) {
                            detail.append(mContext.getString(R.string.between_midnight_one_hour_one_minute_after_sunrise));
                        } else if (offsetHour != 0 && offsetMinute == 0) {
                            detail.append(mContext.getResources().getQuantityString(R.plurals.between_midnight_hours_after_sunrise, offsetHour, offsetHour));
                        } else if (offsetHour == 0 && offsetMinute != 0){
                            detail.append(mContext.getResources().getQuantityString(R.plurals.between_midnight_minutes_after_sunrise, offsetMinute, offsetMinute));
                        }
                    }
                } else if (valueType == SceneMemberValueType.TIME_BEFORE_SUNSET) {
                    // Same pattern as sunrise, using the sunset string family for the span from
                    // midnight to sunset.
                    if (TextUtils.isEmpty(offset)) {
                        detail.append(mContext.getString(R.string.between_midnight_and_sunset));
                    } else if (offset.equalsIgnoreCase("before")) {
                        if (offsetHour > 1 && offsetMinute > 1) {
                            detail.append(mContext.getString(R.string.between_midnight_other_hour_other_minute_before_sunset, offsetHour, offsetMinute));
                        } else if (offsetHour == 1 && offsetMinute > 1){
                            detail.append(mContext.getString(R.string.between_midnight_one_hour_other_minute_before_sunset, offsetMinute));
                        } else if (offsetHour > 1 && offsetMinute == 1){
                            detail.append(mContext.getString(R.string.between_midnight_other_hour_one_minute_before_sunset, offsetHour));
                        } else if (offsetHour == 1 && offsetMinute == 1) {
                            detail.append(mContext.getString(R.string.between_midnight_one_hour_one_minute_before_sunset));
                        } else if (offsetHour != 0 && offsetMinute == 0) {
                            detail.append(mContext.getResources().getQuantityString(R.plurals.between_midnight_hours_before_sunset, offsetHour, offsetHour));
                        } else if (offsetHour == 0 && offsetMinute != 0){
                            detail.append(mContext.getResources().getQuantityString(R.plurals.between_midnight_minutes_before_sunset, offsetMinute, offsetMinute));
                        }
                    } else {
                        if (offsetHour > 1 && offsetMinute > 1) {
                            detail.append(mContext.getString(R.string.between_midnight_other_hour_other_minute_after_sunset, offsetHour, offsetMinute));
                        } else if (offsetHour == 1 && offsetMinute > 1){
                            detail.append(mContext.getString(R.string.between_midnight_one_hour_other_minute_after_sunset, offsetMinute));
                        } else if (offsetHour > 1 && offsetMinute == 1){
                            detail.append(mContext.getString(R.string.between_midnight_other_hour_one_minute_after_sunset, offsetHour));
                        } else if (offsetHour == 1 && offsetMinute == 1) {
                            detail.append(mContext.getString(R.string.between_midnight_one_hour_one_minute_after_sunset));
                        } else if (offsetHour != 0 && offsetMinute == 0) {
                            detail.append(mContext.getResources().getQuantityString(R.plurals.between_midnight_hours_after_sunset, offsetHour, offsetHour));
                        } else if (offsetHour == 0 && offsetMinute != 0){
                            detail.append(mContext.getResources().getQuantityString(R.plurals.between_midnight_minutes_after_sunset, offsetMinute, offsetMinute));
                        }
                    }
                } else if (valueType == SceneMemberValueType.TIME_AFTER_SUNRISE) {
                    // For the span from sunrise to midnight the offset shifts the starting point;
                    // the hour and minute tests match the ones used above.
                    if (TextUtils.isEmpty(offset)) {
                        detail.append(mContext.getString(R.string.between_sunrise_and_midnight));
                    } else if (offset.equalsIgnoreCase("before")) {
                        if (offsetHour > 1 && offsetMinute > 1) {
                            detail.append(mContext.getString(R.string.between_other_hour_other_minute_before_sunrise_and_midnight, offsetHour, offsetMinute));
                        } else if (offsetHour == 1 && offsetMinute > 1){
                            detail.append(mContext.getString(R.string.between_one_hour_other_minute_before_sunrise_and_midnight, offsetMinute));
                        } else if (offsetHour > 1 && offsetMinute == 1){
                            detail.append(mContext.getString(R.string.between_other_hour_one_minute_before_sunrise_and_midnight, offsetHour));
                        } else if (offsetHour == 1 && offsetMinute == 1) {
                            detail.append(mContext.getString(R.string.between_one_hour_one_minute_before_sunrise_and_midnight));
                        } else if (offsetHour != 0 && offsetMinute == 0) {
                            detail.append(mContext.getResources().getQuantityString(R.plurals.between_hours_before_sunrise_and_midnight, offsetHour, offsetHour));
                        } else if (offsetHour == 0 && offsetMinute != 0){
                            detail.append(mContext.getResources().getQuantityString(R.plurals.between_minutes_before_sunrise_and_midnight, offsetMinute, offsetMinute));
                        }
                    } else {
                        if (offsetHour > 1 && offsetMinute > 1) {
                            detail.append(mContext.getString(R.string.between_other_hour_other_minute_after_sunrise_and_midnight, offsetHour, offsetMinute));
                        } else if (offsetHour == 1 && offsetMinute > 1){
                            detail.append(mContext.getString(R.string.between_one_hour_other_minute_after_sunrise_and_midnight, offsetMinute));
                        } else if (offsetHour > 1 && offsetMinute == 1){
                            detail.append(mContext.getString(R.string.between_other_hour_one_minute_after_sunrise_and_midnight, offsetHour));
                        } else if (offsetHour == 1 && offsetMinute == 1) {
                            detail.append(mContext.getString(R.string.between_one_hour_one_minute_after_sunrise_and_midnight));
                        } else if (offsetHour != 0 && offsetMinute == 0) {
                            detail.append(mContext.getResources().getQuantityString(R.plurals.between_hours_after_sunrise_and_midnight, offsetHour, offsetHour));
                        } else if (offsetHour == 0 && offsetMinute != 0){
                            detail.append(mContext.getResources().getQuantityString(R.plurals.between_minutes_after_sunrise_and_midnight, offsetMinute, offsetMinute));
                        }
                    }
                } else if (valueType == SceneMemberValueType.TIME_AFTER_SUNSET) {
                    // Span from sunset to midnight, built the same way with the
                    // sunset_and_midnight strings.
                    if (TextUtils.isEmpty(offset)) {
                        detail.append(mContext.getString(R.string.between_sunset_and_midnight));
                    } else if (offset.equalsIgnoreCase("before")) {
                        if (offsetHour > 1 && offsetMinute > 1) {
                            detail.append(mContext.getString(R.string.between_other_hour_other_minute_before_sunset_and_midnight, offsetHour, offsetMinute));
                        } else if (offsetHour == 1 && offsetMinute > 1){
                            detail.append(mContext.getString(R.string.between_one_hour_other_minute_before_sunset_and_midnight, offsetMinute));
                        } else if (offsetHour > 1 && offsetMinute == 1){
                            detail.append(mContext.getString(R.string.between_other_hour_one_minute_before_sunset_and_midnight, offsetHour));
                        } else if (offsetHour == 1 && offsetMinute == 1) {
                            detail.append(mContext.getString(R.string.between_one_hour_one_minute_before_sunset_and_midnight));
                        } else if (offsetHour != 0 && offsetMinute == 0) {
                            detail.append(mContext.getResources().getQuantityString(R.plurals.between_hours_before_sunset_and_midnight, offsetHour, offsetHour));
                        } else if (offsetHour == 0 && offsetMinute != 0){
                            detail.append(mContext.getResources().getQuantityString(R.plurals.between_minutes_before_sunset_and_midnight, offsetMinute, offsetMinute));
                        }
                    } else {
                        if (offsetHour > 1 && offsetMinute > 1) {
                            detail.append(mContext.getString(R.string.between_other_hour_other_minute_after_sunset_and_midnight, offsetHour, offsetMinute));
                        } else if (offsetHour == 1 && offsetMinute > 1){
                            detail.append(mContext.getString(R.string.between_one_hour_other_minute_after_sunset_and_midnight, offsetMinute));
                        } else if (offsetHour > 1 && offsetMinute == 1){
                            detail.append(mContext.getString(R.string.between_other_hour_one_minute_after_sunset_and_midnight, offsetHour));
                        } else if (offsetHour == 1 && offsetMinute == 1) {
                            detail.append(mContext.getString(R.string.between_one_hour_one_minute_after_sunset_and_midnight));
                        } else if (offsetHour != 0 && offsetMinute == 0) {
                            detail.append(mContext.getResources().getQuantityString(R.plurals.between_hours_after_sunset_and_midnight, offsetHour, offsetHour));
                        } else if (offsetHour == 0 && offsetMinute != 0){
                            detail.append(mContext.getResources().getQuantityString(R.plurals.between_minutes_after_sunset_and_midnight, offsetMinute, offsetMinute));
                        }
                    }
                } else if (valueType == SceneMemberValueType.TIME_SUNRISE) {
                    // The "at" forms describe one instant rather than a span; with no offset the
                    // plain at_sunrise text is used.
                    if (TextUtils.isEmpty(offset)) {
                        detail.append(mContext.getString(R.string.at_sunrise));
                    } else if (offset.equalsIgnoreCase("before")) {
                        if (offsetHour > 1 && offsetMinute > 1) {
                            detail.append(mContext.getString(R.string.at_other_hour_other_minute_before_sunrise, offsetHour, offsetMinute));
                        } else if (offsetHour == 1 && offsetMinute > 1){
                            detail.append(mContext.getString(R.string.at_one_hour_other_minute_before_sunrise, offsetMinute));
                        } else if (offsetHour > 1 && offsetMinute == 1){
                            detail.append(mContext.getString(R.string.at_other_hour_one_minute_before_sunrise, offsetHour));
                        } else if (offsetHour == 1 && offsetMinute == 1) {
                            detail.append(mContext.getString(R.string.at_one_hour_one_minute_before_sunrise));
                        } else if (offsetHour != 0 && offsetMinute == 0) {
                            detail.append(mContext.getResources().getQuantityString(R.plurals.at_hours_before_sunrise, offsetHour, offsetHour));
                        } else if (offsetHour == 0 && offsetMinute != 0){
                            detail.append(mContext.getResources().getQuantityString(R.plurals.at_minutes_before_sunrise, offsetMinute, offsetMinute));
                        }
                    } else {
                        if (offsetHour > 1 && offsetMinute > 1) {
                            detail.append(mContext.getString(R.string.at_other_hour_other_minute_after_sunrise, offsetHour, offsetMinute));
                        } else if (offsetHour == 1 && offsetMinute > 1){
                            detail.append(mContext.getString(R.string.at_one_hour_other_minute_after_sunrise, offsetMinute));
                        } else if (offsetHour > 1 && offsetMinute == 1){
                            detail.append(mContext.getString(R.string.at_other_hour_one_minute_after_sunrise, offsetHour));
                        } else if (offsetHour == 1 && offsetMinute == 1) {
                            detail.append(mContext.getString(R.string.at_one_hour_one_minute_after_sunrise));
                        } else if (offsetHour != 0 && offsetMinute == 0) {
                            detail.append(mContext.getResources().getQuantityString(R.plurals.at_hours_after_sunrise, offsetHour, offsetHour));
                        } else if (offsetHour == 0 && offsetMinute != 0){
                            detail.append(mContext.getResources().getQuantityString(R.plurals.at_minutes_after_sunrise, offsetMinute, offsetMinute));
                        }
                    }
                } else if (valueType == SceneMemberValueType.TIME_SUNSET) {
                    // Exact-sunset wording, with the same offset handling as at sunrise.
                    if (TextUtils.isEmpty(offset)) {
                        detail.append(mContext.getString(R.string.at_sunset));
                    } else if (offset.equalsIgnoreCase("before")) {
                        if (offsetHour > 1 && offsetMinute > 1) {
                            detail.append(mContext.getString(R.string.at_other_hour_other_minute_before_sunset, offsetHour, offsetMinute));
                        } else if (offsetHour == 1 && offsetMinute > 1){
                            detail.append(mContext.getString(R.string.at_one_hour_other_minute_before_sunset, offsetMinute));
                        } else if (offsetHour > 1 && offsetMinute == 1){
                            detail.append(mContext.getString(R.string.at_other_hour_one_minute_before_sunset, offsetHour));
                        } else if (offsetHour == 1 && offsetMinute == 1) {
                            detail.append(mContext.getString(R.string.at_one_hour_one_minute_before_sunset));
                        } else if (offsetHour != 0 && offsetMinute == 0) {
                            detail.append(mContext.getResources().getQuantityString(R.plurals.at_hours_before_sunset, offsetHour, offsetHour));
                        } else if (offsetHour == 0 && offsetMinute != 0){
                            detail.append(mContext.getResources().getQuantityString(R.plurals.at_minutes_before_sunset, offsetMinute, offsetMinute));
                        }
                    } else {
                        if (offsetHour > 1 && offsetMinute > 1) {
                            detail.append(mContext.getString(R.string.at_other_hour_other_minute_after_sunset, offsetHour, offsetMinute));
                        } else if (offsetHour == 1 && offsetMinute > 1){
                            detail.append(mContext.getString(R.string.at_one_hour_other_minute_after_sunset, offsetMinute));
                        } else if (offsetHour > 1 && offsetMinute == 1){
                            detail.append(mContext.getString(R.string.at_other_hour_one_minute_after_sunset, offsetHour));
                        } else if (offsetHour == 1 && offsetMinute == 1) {
                            detail.append(mContext.getString(R.string.at_one_hour_one_minute_after_sunset));
                        } else if (offsetHour != 0 && offsetMinute == 0) {
                            detail.append(mContext.getResources().getQuantityString(R.plurals.at_hours_after_sunset, offsetHour, offsetHour));
                        } else if (offsetHour == 0 && offsetMinute != 0){
                            detail.append(mContext.getResources().getQuantityString(R.plurals.at_minutes_after_sunset, offsetMinute, offsetMinute));
                        }
                    }
                }
                break;
            // A time frame formats start and end separately in the daily format and in the panel
            // zone, then joins them through between_times. Example: 22:00 to 06:30 gives "10:00
            // PM" and "6:30 AM" with their zone names.
            case TIME_FRAME:
                final int startHour = sceneMemberData.optInt("startHour");
                final int startMinute = sceneMemberData.optInt("startMinute");
                final Calendar startCal = Calendar.getInstance(mPanelTimeZone);
                startCal.set(Calendar.HOUR_OF_DAY, startHour);
                startCal.set(Calendar.MINUTE, startMinute);
                final String startTime = sDailyFormat.format(startCal.getTime());

                final int endHour = sceneMemberData.optInt("endHour");
                final int endMinute = sceneMemberData.optInt("endMinute");
                final Calendar endCal = Calendar.getInstance(mPanelTimeZone);
                endCal.set(Calendar.HOUR_OF_DAY, endHour);
                endCal.set(Calendar.MINUTE, endMinute);
                final String endTime = sDailyFormat.format(endCal.getTime());

                detail.append(mContext.getString(R.string.between_times, startTime, endTime));
                break;
            // Key fob number 255 stands for any key fob; other numbers look up the fob row with
            // that index for this device and append that row's "_id" column.
            case KEYFOB:
                index = sceneMemberData.optInt("number");
                if (index == 255) {
                    detail.append(mContext.getString(R.string.any_keyfob));
                } else {
                    membersCursor = mResolver.query(HelixKeyFobsTable.CONTENT_URI,
                            new String[] {"_id"},
                            "device_id_fkey = ? AND fob_index = ?",
                            new String[] {mDeviceId, String.valueOf(index)}, null);
                    if (membersCursor != null) {
                        if (membersCursor.moveToFirst()) {
                            detail.append(membersCursor.getString(membersCursor.getColumnIndex("_id")));
                        }
                        membersCursor.close();
                    }
                }
                // The button label is always appended. The ", " separator is added only when the
                // fob part produced text, so an unknown fob index leaves just the button label.
                final String button = sceneMemberData.optString("button");
                final KeyFobButton keyFobButton = KeyFobButton.getFromValue(button);
                if (detail.length() > 0) {
                    detail.append(", ");
                }
                detail.append(mContext.getString(keyFobButton.getStringResourceId()));
                break;
            // Pinpads follow the key fob pattern, but their buttons are decoded through
            // MobDevButton from the raw value string.
            case PINPAD:
                index = sceneMemberData.optInt("number");
                if (index == 255) {
                    detail.append(mContext.getString(R.string.any_pinpad));
                } else {
                    membersCursor = mResolver.query(HelixPinpadsTable.CONTENT_URI,
                            new String[] {"_id"},
                            "device_id_fkey = ? AND pin_pad_index = ?",
                            new String[] {mDeviceId, String.valueOf(index)}, null);
                    if (membersCursor != null) {
                        if (membersCursor.moveToFirst()) {
                            detail.append(membersCursor.getString(membersCursor.getColumnIndex("_id")));
                        }
                        membersCursor.close();
                    }
                }
                final String padButtonValue = sceneMemberData.optString("button");
                final MobDevButton padButton = MobDevButton.getFromValueString(padButtonValue);
                if (detail.length() > 0) {
                    detail.append(", ");
                }
                // A resource id of -1 means the button has no localized label, so its raw value
                // string is shown instead.
                int stringResId = padButton.getStringResourceId();
                if (stringResId != -1) {
                    detail.append(mContext.getString(padButton.getStringResourceId()));
                } else {
                    detail.append(padButton.getValueString());
                }
                break;
            // Mobile devices of this kind are looked up in the mobile devices table by
            // "mob_dev_index", with 255 meaning any device; the button is handled as for pinpads.
            case HELIPAD:
                index = sceneMemberData.optInt("number");
                if (index == 255) {
                    detail.append(mContext.getString(R.string.any_helipad));
                } else {
                    membersCursor = mResolver.query(HelixMobileDevicesTable.CONTENT_URI,
                            new String[] {"_id"},
                            "device_id_fkey = ? AND mob_dev_index = ?",
                            new String[] {mDeviceId, String.valueOf(index)}, null);
                    if (membersCursor != null) {
                        if (membersCursor.moveToFirst()) {
                            detail.append(membersCursor.getString(membersCursor.getColumnIndex("_id")));
                        }
                        membersCursor.close();
                    }
                }
                final String helipadButtonValue = sceneMemberData.optString("button");
                final MobDevButton helipadButton = MobDevButton.getFromValueString(helipadButtonValue);
                if (detail.length() > 0) {
                    detail.append(", ");
                }
                int helipadButtonId = helipadButton.getStringResourceId();
                if (helipadButtonId != -1) {
                    detail.append(mContext.getString(helipadButton.getStringResourceId()));
                } else {
                    detail.append(helipadButton.getValueString());
                }
                break;
            // Uses the same mobile device lookup as the helipad case, but appends no button, so
            // the detail is only the device part.
            case HELITOUCH:
                index = sceneMemberData.optInt("number");
                if (index == 255) {
                    detail.append(mContext.getString(R.string.any_helitouch));
                } else {
                    membersCursor = mResolver.query(HelixMobileDevicesTable.CONTENT_URI,
                            new String[] {"_id"},
                            "device_id_fkey = ? AND mob_dev_index = ?",
                            new String[] {mDeviceId, String.valueOf(index)}, null);
                    if (membersCursor != null) {
                        if (membersCursor.moveToFirst()) {
                            detail.append(membersCursor.getString(membersCursor.getColumnIndex("_id")));
                        }
                        membersCursor.close();
                    }
                }
                break;
            // Shows the localized alarm type only when the "alarmType" string is present and
            // non-empty; otherwise the detail stays empty and is hidden.
            case ALARM_TYPE:
                jsonName = sceneMemberData.optString("alarmType");
                if (!TextUtils.isEmpty(jsonName)) {
                    AlarmType alarmType = AlarmType.getFromValue(jsonName);
                    detail.append(mContext.getString(alarmType.getStringResourceId()));
                }
                break;
            // User number 255 means any user code; otherwise the user row for this device and
            // number is looked up.
            case ACCESS_CODE:
                index = sceneMemberData.optInt("userNumber");
                if (index == 255) {
                    detail.append(mContext.getString(R.string.any_user_code));
                } else {
                    final Cursor keyCodeCursor = mResolver.query(HelixUsersTable.CONTENT_URI,
                            new String[] {"username", "first_name"},
                            "device_id_fkey = ? AND user_number = ?",
                            new String[] {mDeviceId, String.valueOf(index)}, null);
                    if (keyCodeCursor != null) {
                        if (keyCodeCursor.moveToFirst()) {
                            final String userName = keyCodeCursor.getString(keyCodeCursor.getColumnIndex("username"));
                            final String firstName = keyCodeCursor.getString(keyCodeCursor.getColumnIndex("first_name"));
                            // The first name, when present, is added in parentheses after the
                            // username, giving "username (first name)"; without one only the
                            // username is shown.
                            if (!TextUtils.isEmpty(firstName)) {
                                detail.append(userName).append(" (").append(firstName).append(")");
                            } else {
                                detail.append(userName);
                            }
                        }
                        keyCodeCursor.close();
                    }
                }
                break;
            // The arming level is decoded from its numeric value. Actions get the action wording
            // plus options, while triggers and conditions get only the level's plain label.
            case ARM_LEVEL:
                final int lvlValue = sceneMemberData.optInt("armingLevelValue");
                final ArmingLevel armingLevel = ArmingLevel.getFromValue(lvlValue);
                // Option flags default to false when missing, so an action with no options reads
                // as audible and, where the delay part applies, with delay.
                if (holder.mSceneMember instanceof SceneAction) {
                    detail.append(mContext.getString(armingLevel.getActionStringResourceId()));
                    detail.append(" - ");
                    final boolean silent = sceneMemberData.optBoolean(ArmingOptions.ARM_SILENT.getJsonString(), false);
                    if (silent) {
                        detail.append(mContext.getString(R.string.silently));
                    } else {
                        detail.append(mContext.getString(R.string.audibly));
                    }
                    // The entry delay part is added for every level except LEVEL_1.
                    if (armingLevel != ArmingLevel.LEVEL_1) {
                        detail.append(", ");
                        final boolean immediate = sceneMemberData.optBoolean(ArmingOptions.NO_ENTRY_DELAY.getJsonString(), false);
                        if (immediate) {
                            detail.append(mContext.getString(R.string.without_delay));
                        } else {
                            detail.append(mContext.getString(R.string.with_delay));
                        }
                    }
                } else {
                    detail.append(mContext.getString(armingLevel.getStringResourceId()));
                }
                break;
            // The siren type is appended only after a sound type resolves to a non-null value, so
            // a siren value without a recognised sound type is never shown.
            case SOUND_TYPE:
                jsonName = sceneMemberData.optString("soundType");
                if (!TextUtils.isEmpty(jsonName)) {
                    final SoundType soundType = SoundType.getFromValue(jsonName);
                    if (soundType != null) {
                        detail.append(mContext.getString(soundType.getStringResourceId()));
                        jsonName = sceneMemberData.optString("sirenType");
                        if (!TextUtils.isEmpty(jsonName)) {
                            final SirenType sirenType = SirenType.getFromValue(jsonName);
                            detail.append(", ");
                            detail.append(mContext.getString(sirenType.getStringResourceId()));
                        }
                    }
                }
                break;
            // Any mask other than the exact string "or", including a missing one, is shown with
            // the mask_and wording. Each true trouble flag then adds its own line; the final trim
            // only strips the ends, so the inner line breaks remain.
            case SYS_TROUBLE:
                final String systemMask = sceneMemberData.optString("mask", "");
                if ("or".equals(systemMask)) {
                    detail.append(mContext.getString(R.string.mask_or));
                } else {
                    detail.append(mContext.getString(R.string.mask_and));
                }
                if (sceneMemberData.optBoolean("lowBatt")) {
                    detail.append("\n").append(mContext.getString(R.string.trouble_alarm_panel_battery_low));
                }
                if (sceneMemberData.optBoolean("acFail")) {
                    detail.append("\n").append(mContext.getString(R.string.trouble_ac_failure));
                }
                if (sceneMemberData.optBoolean("commFail")) {
                    detail.append("\n").append(mContext.getString(R.string.trouble_comm_failure));
                }
                if (sceneMemberData.optBoolean("cellFail")) {
                    detail.append("\n").append(mContext.getString(R.string.trouble_cell_failure));
                }
                if (sceneMemberData.optBoolean("ethernetFail")) {
                    detail.append("\n").append(mContext.getString(R.string.trouble_onboard_ethernet));
                }
                if (sceneMemberData.optBoolean("wifiFail")) {
                    detail.append("\n").append(mContext.getString(R.string.trouble_wifi_failure));
                }
                if (sceneMemberData.optBoolean("tampered")) {
                    detail.append("\n").append(mContext.getString(R.string.trouble_tamper));
                }
                break;
            // These zone members show only the zone's display name as resolved by getZoneName.
            case ZONE_NUMBER:
            case ZONE_OPEN_CLOSE:
            case ZONE_MOTION:
                detail.append(getZoneName(sceneMemberData));
                break;
            // The zone name goes first. If it is empty the case stops, so a temperature is never
            // shown without a zone.
            case ZONE_TEMP:
                final String name = getZoneName(sceneMemberData);
                detail.append(name);
                if (detail.length() == 0) {
                    break;
                }
                // -40 is used as the missing-value default, and only values strictly above it are
                // shown. Stored temperatures are Fahrenheit.
                final double temperatureValue = sceneMemberData.optDouble("temperature", -40);
                if (temperatureValue > -40) {
                    detail.append(" - ");
                    if (mUseC) {
                        // Converts to Celsius and rounds to the nearest half degree. Example: 72 F
                        // gives (72 - 32) / 1.8 = 22.22; doubled that is 44.44, which rounds to
                        // 44, and halved it is 22.0, printed as "22.0" in the default locale.
                        final double fahrenheitDouble = (temperatureValue - 32)/1.8f;
                        final double celsiusDouble = Math.round(fahrenheitDouble * 2) / 2.0;
                        final String degrees = String.format("%2.1f", celsiusDouble);
                        detail.append(mContext.getString(R.string.degrees_c, degrees));
                    } else {
                        // Fahrenheit is truncated toward zero rather than rounded, so 72.9 shows
                        // as 72.
                        final double fahrenheitDouble = temperatureValue;
                        final int fahrenheitInt = (int) fahrenheitDouble;
                        detail.append(mContext.getString(R.string.degrees_f, String.valueOf(fahrenheitInt)));
                    }
                }
                break;
            // Humidity uses -1 as the missing default and shows only values above it. The raw
            // double is appended, so 45 appears as "45.0%".
            case ZONE_HUMID:
                final String humidZoneName = getZoneName(sceneMemberData);
                detail.append(humidZoneName);
                if (detail.length() == 0) {
                    break;
                }
                final double humidityValue = sceneMemberData.optDouble("humidity", -1);
                if (humidityValue > -1) {
                    detail.append(" - ").append(humidityValue).append("%");
                }
                break;
            // The inactivity duration uses the same hour and minute resource selection as the sun
            // offsets, led by ", ", and is added only when either part is positive. This case
            // appends it even when the zone name is empty.
            case ZONE_INACTIVE:
                final String zoneName = getZoneName(sceneMemberData);
                detail.append(zoneName);

                final int inactiveOffsetHour = sceneMemberData.optInt("hour", 0);
                final int inactiveOffsetMinute = sceneMemberData.optInt("minute", 0);
                if (inactiveOffsetHour > 0 || inactiveOffsetMinute > 0) {
                    detail.append(", ");
                    if (inactiveOffsetHour > 1 && inactiveOffsetMinute > 1) {
                        detail.append(mContext.getString(R.string.inactive_other_hour_other_minute, inactiveOffsetHour, inactiveOffsetMinute));
                    } else if (inactiveOffsetHour == 1 && inactiveOffsetMinute > 1){
                        detail.append(mContext.getString(R.string.inactive_one_hour_other_minute, inactiveOffsetMinute));
                    } else if (inactiveOffsetHour > 1 && inactiveOffsetMinute == 1){
                        detail.append(mContext.getString(R.string.inactive_other_hour_one_minute, inactiveOffsetHour));
                    } else if (inactiveOffsetHour == 1 && inactiveOffsetMinute == 1) {
                        detail.append(mContext.getString(R.string.inactive_one_hour_one_minute));
                    } else if (inactiveOffsetHour != 0 && inactiveOffsetMinute == 0) {
                        detail.append(mContext.getResources().getQuantityString(R.plurals.inactive_hours, inactiveOffsetHour, inactiveOffsetHour));
                    } else if (inactiveOffsetHour == 0 && inactiveOffsetMinute != 0){
                        detail.append(mContext.getResources().getQuantityString(R.plurals.inactive_minutes, inactiveOffsetMinute, inactiveOffsetMinute));
                    }
                }
                break;
            // Shows only the node's display name from getZwaveNodeName.
            case ZW_NODE_ID:
                detail.append(getZwaveNodeName(sceneMemberData));
                break;
            case ZW_LOCK:
                final String lockName = getZwaveNodeName(sceneMemberData);
                detail.append(lockName);
                // condition lists show only the lock name
                if (detail.length() == 0 || this instanceof ConditionsCursorAdapter) {
                    break;
                }
                // Each flag defaults to false when missing. Setting all three means any method
                // applies, so no qualifier is added; otherwise each true flag adds its own ", "
                // label.
                final boolean manualOperated = sceneMemberData.optBoolean("manualOperated");
                final boolean remoteOperated = sceneMemberData.optBoolean("remoteOperated");
                final boolean keypadOperated = sceneMemberData.optBoolean("keypadOperated");
                if (manualOperated && remoteOperated && keypadOperated) {
                    break;
                }
                if (manualOperated) {
                    detail.append(", ");
                    detail.append(mContext.getString(R.string.manually_operated));
                }
                if (remoteOperated) {
                    detail.append(", ");
                    detail.append(mContext.getString(R.string.remotely_operated));
                }
                if (keypadOperated) {
                    detail.append(", ");
                    detail.append(mContext.getString(R.string.keypad_operated));
                }
                break;
            // Works like the zone temperature case, with the same -40 sentinel, Fahrenheit source
            // and half-degree Celsius rounding, but names a Z-Wave node.
            case ZW_TEMP:
                final String zwaveNodeName = getZwaveNodeName(sceneMemberData);
                detail.append(zwaveNodeName);
                if (detail.length() == 0) {
                    break;
                }
                final double zwaveTempValue = sceneMemberData.optDouble("temperature", -40);
                if (zwaveTempValue > -40) {
                    detail.append(" - ");
                    if (mUseC) {
                        final double fahrenheitDouble = (zwaveTempValue - 32)/1.8f;
                        final double celsiusDouble = Math.round(fahrenheitDouble * 2) / 2.0;
                        final String degrees = String.format("%2.1f", celsiusDouble);
                        detail.append(mContext.getString(R.string.degrees_c, degrees));
                    } else {
                        final double fahrenheitDouble = zwaveTempValue;
                        final int fahrenheitInt = (int) fahrenheitDouble;
                        detail.append(mContext.getString(R.string.degrees_f, String.valueOf(fahrenheitInt)));
                    }
                }
                break;
            // Battery level uses -1 as the missing default; a present level is appended as a raw
            // double with a percent sign, for example "15.0%".
            case ZW_BATT_LO:
                final String battLoZwaveName = getZwaveNodeName(sceneMemberData);
                detail.append(battLoZwaveName);
                if (detail.length() == 0) {
                    break;
                }
                final double battLoVal = sceneMemberData.optDouble("level", -1);
                if (battLoVal > -1) {
                    detail.append(" - ").append(battLoVal).append("%");
                }
                break;
            // Same as zone humidity, except the value is cast to int, so 45.7 shows as "45%".
            case ZW_HUMID:
                final String zwaveName = getZwaveNodeName(sceneMemberData);
                detail.append(zwaveName);
                if (detail.length() == 0) {
                    break;
                }
                final double zwaveHumidVal = sceneMemberData.optDouble("humidity", -1);
                if (zwaveHumidVal > -1) {
                    detail.append(" - ").append((int) zwaveHumidVal).append("%");
                }
                break;
            // Only the node name is shown for alarm members; the stored alarm fields are not added
            // to the text.
            case ZW_ALARM:
                final String zwaveAlarmName = getZwaveNodeName(sceneMemberData);
                detail.append(zwaveAlarmName);
                if (detail.length() == 0) {
                    break;
                }
                sceneMemberData.optInt("alarmType");
                sceneMemberData.optInt("alarmLevel");
                sceneMemberData.optInt("alarmDataParameter");
                break;
            // Dimmer levels run 0 to 99, and the same level mapping serves both actions and
            // triggers. Above 99 means restore, exactly 99 is full brightness, 0 is off, and
            // anything else is scaled to a percentage.
            case ZW_SW_LVL:
            case ZW_SW_LVL_TIMED:
                final String zwaveDimmerName = getZwaveNodeName(sceneMemberData);
                detail.append(zwaveDimmerName);
                if (detail.length() == 0) {
                    break;
                }
                if (holder.mSceneMember instanceof SceneAction) {
                    detail.append(", ");

                    final int dimmerLevel = sceneMemberData.optInt("level");
                    if (dimmerLevel > 99) {
                        detail.append(mContext.getString(R.string.restore));
                    } else if (dimmerLevel == 99) {
                        detail.append(mContext.getString(R.string.full_bright));
                    } else if (dimmerLevel == 0) {
                        detail.append(mContext.getString(R.string.off));
                    } else {
                        // Scales the 0-99 range to a percentage and rounds it. Example: level 50
                        // gives 50 * 100 / 99 = 50.505, which rounds to 51 and shows "51%".
                        detail.append(Math.round(dimmerLevel * 100.0f / 99.0f));
                        detail.append("%");
                    }
                } else {
                    detail.append(", ");

                    // Triggers get an "above" or "below" prefix from the exact trigger constant;
                    // other trigger kinds get no prefix before the level.
                    if (holder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_ABOVE
                            || holder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_ABOVE_TIMED) {
                        detail.append(mContext.getString(R.string.above)).append(" ");
                    } else if (holder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_BELOW
                            || holder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_BELOW_TIMED) {
                        detail.append(mContext.getString(R.string.below)).append(" ");
                    }
                    final int dimmerLevel = sceneMemberData.optInt("level");
                    if (dimmerLevel > 99) {
                        detail.append(mContext.getString(R.string.restore));
                    } else if (dimmerLevel == 99) {
                        detail.append(mContext.getString(R.string.full_bright));
                    } else if (dimmerLevel == 0) {
                        detail.append(mContext.getString(R.string.off));
                    } else {
                        detail.append(Math.round(dimmerLevel * 100.0f / 99.0f));
                        detail.append("%");
                    }

                    // Only the timed above and below triggers add a wait duration, using the same
                    // hour and minute resource selection as elsewhere and only when either part is
                    // positive.
                    if (holder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_ABOVE_TIMED
                            || holder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_BELOW_TIMED) {
                        final int zwHour = sceneMemberData.optInt("hour");
                        final int zwMinute = sceneMemberData.optInt("minute");
                        if (zwHour > 0 || zwMinute > 0) {
                            detail.append(", ");
                            if (zwHour > 1 && zwMinute > 1) {
                                detail.append(mContext.getString(R.string.wait_other_hour_other_minute, zwHour, zwMinute));
                            } else if (zwHour == 1 && zwMinute > 1) {
                                detail.append(mContext.getString(R.string.wait_one_hour_other_minute, zwMinute));
                            } else if (zwHour > 1 && zwMinute == 1) {
                                detail.append(mContext.getString(R.string.wait_other_hour_one_minute, zwHour));
                            } else if (zwHour == 1 && zwMinute == 1) {
                                detail.append(mContext.getString(R.string.wait_one_hour_one_minute));
                            } else if (zwHour != 0 && zwMinute == 0) {
                                detail.append(mContext.getResources().getQuantityString(R.plurals.wait_hours, zwHour, zwHour));
                            } else if (zwHour == 0 && zwMinute != 0) {
                                detail.append(mContext.getResources().getQuantityString(R.plurals.wait_minutes, zwMinute, zwMinute));
                            }
                        }
                    }
                }
                break;
            // Shows the node name, then the on or off state derived from "level", then an optional
            // wait duration.
            case ZW_SW_ON_OFF_TIMED:
                final String zwaveOnOffName = getZwaveNodeName(sceneMemberData);
                detail.append(zwaveOnOffName);
                if (detail.length() == 0) {
                    break;
                }
                detail.append(", ");
                final int switchLevel = sceneMemberData.optInt("level");
                if (switchLevel == 0) {
                    detail.append(mContext.getString(R.string.on));
                } else {
                    detail.append(mContext.getString(R.string.off));
                }
                // The wait part appears only when hour or minute is positive; the resource is
                // chosen by whether each part is 0, 1 or more, as in the dimmer trigger case.
                final int zwHour = sceneMemberData.optInt("hour");
                final int zwMinute = sceneMemberData.optInt("minute");
                if (zwHour > 0 || zwMinute > 0) {
                    detail.append(", ");

                    if (zwHour > 1 && zwMinute > 1) {
                        detail.append(mContext.getString(R.string.wait_other_hour_other_minute, zwHour, zwMinute));
                    } else if (zwHour == 1 && zwMinute > 1) {
                        detail.append(mContext.getString(R.string.wait_one_hour_other_minute, zwMinute));
                    } else if (zwHour > 1 && zwMinute == 1) {
                        detail.append(mContext.getString(R.string.wait_other_hour_one_minute, zwHour));
                    } else if (zwHour == 1 && zwMinute == 1) {
                        detail.append(mContext.getString(R.string.wait_one_hour_one_minute));
                    } else if (zwHour != 0 && zwMinute == 0) {
                        detail.append(mContext.getResources().getQuantityString(R.plurals.wait_hours, zwHour, zwHour));
                    } else if (zwHour == 0 && zwMinute != 0) {
                        detail.append(mContext.getResources().getQuantityString(R.plurals.wait_minutes, zwMinute, zwMinute));
                    }
                }
                break;
            // A level change starts on a new line below the node name. Only the exact direction
            // "decrease" counts as a decrease; a missing or other value is treated as an increase.
            case ZW_SW_LVL_CHANGE:
                final String zwaveName1 = getZwaveNodeName(sceneMemberData);
                detail.append(zwaveName1);
                if (detail.length() == 0) {
                    break;
                }
                detail.append("\n");
                // A decrease uses "min" as its limit and an increase uses "max"; both are
                // formatted together with the step size from "change".
                final boolean decrease = "decrease".equals(sceneMemberData.optString("direction", "increase"));
                final int delta = sceneMemberData.optInt("change");
                if (decrease) {
                    int min = sceneMemberData.optInt("min");
                    detail.append(mContext.getString(R.string.decrease_summary, delta, min));
                } else {
                    int max = sceneMemberData.optInt("max");
                    detail.append(mContext.getString(R.string.increase_summary, delta, max));
                }
                break;
            // Activation number defaults to -1, so any value from 0 upward is shown as "scene N".
            case ZW_SCENE_ACTIVATE:
                final String zwSceneActName = getZwaveNodeName(sceneMemberData);
                detail.append(zwSceneActName);
                if (detail.length() == 0) {
                    break;
                }
                final int activationNum = sceneMemberData.optInt("activationNumber", -1);
                if (activationNum > -1) {
                    detail.append(" - ");
                    detail.append(mContext.getString(R.string.scene)).append(" ").append(activationNum);
                }
                break;
            // Starting from the current state takes priority and shows the toggle wording.
            // Otherwise the type string, compared without regard to case, picks momentary on or
            // off.
            case ZW_SWITCH_MOM:
                final String osmName = getZwaveNodeName(sceneMemberData);
                detail.append(osmName);
                if (detail.length() == 0) {
                    break;
                }
                final boolean startFromCurrentState = sceneMemberData.optBoolean("startFromCurrentState");
                final String momType = sceneMemberData.optString("type");
                if (startFromCurrentState) {
                    detail.append(" - ");
                    detail.append(mContext.getString(R.string.relay_momentary_toggle));
                } else if (!TextUtils.isEmpty(momType)) {
                    detail.append(" - ");
                    if (momType.equalsIgnoreCase("lowhighlow")) {
                        detail.append(mContext.getString(R.string.relay_momentary_on));
                    } else if (momType.equalsIgnoreCase("highlowhigh")) {
                        detail.append(mContext.getString(R.string.relay_momentary_off));
                    }
                }
                break;
            // The mode label is added only when a non-empty "mode" string is present; the name
            // lookup runs first and an empty name stops the case.
            case ZW_TSTAT_MODE:
                final String tstatModeName = getZwaveNodeName(sceneMemberData);
                detail.append(tstatModeName);
                if (detail.length() == 0) {
                    break;
                }
                final String modeValue = sceneMemberData.optString("mode");
                if (!TextUtils.isEmpty(modeValue)) {
                    final ThermostatMode thermostatMode = ThermostatMode.getFromValue(modeValue);
                    detail.append(" - ");
                    detail.append(mContext.getString(thermostatMode.getStringResourceId()));
                }
                break;
            // Fan mode text is added only when the mode string decodes to a non-null
            // ThermostatFanMode.
            case ZW_TSTAT_FAN_MODE:
                final String tstatFanName = getZwaveNodeName(sceneMemberData);
                detail.append(tstatFanName);
                if (detail.length() == 0) {
                    break;
                }
                final String fanModeValue = sceneMemberData.optString("mode");
                if (!TextUtils.isEmpty(fanModeValue)) {
                    final ThermostatFanMode thermostatFanMode = ThermostatFanMode.getFromValue(fanModeValue);
                    if (thermostatFanMode != null) {
                        detail.append(" - ");
                        detail.append(mContext.getString(thermostatFanMode.getStringResourceId()));
                    }
                }
                break;
            // Setback and restore members show just the node name.
            case ZW_TSTAT_SETBACK:
                final String tstatSetbackName = getZwaveNodeName(sceneMemberData);
                detail.append(tstatSetbackName);
                break;
            case ZW_TSTAT_RESTORE:
                final String tstatRestoreName = getZwaveNodeName(sceneMemberData);
                detail.append(tstatRestoreName);
                break;
            // Value types with no case here produce an empty detail, which is hidden below.
            default:
                break;
        }

        // The text is trimmed before display, so leading and trailing spaces or line breaks never
        // reach the view.
        if (detail.length() == 0) {
            holder.mDetail.setVisibility(View.GONE);
            holder.mDetail.setText(null);
        } else {
            holder.mDetail.setText(detail.toString().trim());
            holder.mDetail.setVisibility(View.VISIBLE);
        }

        // Only a master user sees the per-row options control.
        if (mHelixUser.isMasterUser()) {
            holder.mOptions.setVisibility(View.VISIBLE);
        } else {
            holder.mOptions.setVisibility(View.GONE);
        }
    }

    /**
     * Classifies a Z-Wave node for its default label and returns 0 for unknown, 1 barrier, 2
     * binary switch, 3 multilevel switch, 4 lock or 5 thermostat. Matching is case-insensitive and
     * looks for substrings; the specific type is tried first and the generic type only when the
     * specific one gave 0.
     */
    private int determineDeviceType(String specificType, String genericType) {

        // Lowercases whichever inputs are present so the substring tests below can be written in
        // lower case.
        if (TextUtils.isEmpty(genericType)) {
            specificType = specificType.toLowerCase();
        } else if (TextUtils.isEmpty(specificType)) {
            genericType = genericType.toLowerCase();
        } else {
            genericType = genericType.toLowerCase();
            specificType = specificType.toLowerCase();
        }

        int deviceType = 0;

        // The order of the tests decides ties: a type containing both "barrier" and "lock" counts
        // as a barrier. Example: "SwitchMultilevel" becomes "switchmultilevel", which contains
        // "switchmulti", so the result is 3.
        if (!TextUtils.isEmpty(specificType)) {
            if (specificType.contains("barrier")) {
                deviceType = 1;
            } else if (specificType.contains("switchbinary")) {
                deviceType = 2;
            } else if (specificType.contains("switchmulti")) {
                deviceType = 3;
            } else if (specificType.contains("lock")) {
                deviceType = 4;
            } else if (specificType.contains("thermostat")) {
                deviceType = 5;
            }
        }

        // Consulted only when the specific type matched nothing, so a recognised specific type
        // always wins over the generic one.
        if (deviceType == 0 && !TextUtils.isEmpty(genericType)) {
            if (genericType.contains("barrier")) {
                deviceType = 1;
            } else if (genericType.contains("switchbinary")) {
                deviceType = 2;
            } else if (genericType.contains("switchmulti")) {
                deviceType = 3;
            } else if (genericType.contains("lock")) {
                deviceType = 4;
            } else if (genericType.contains("thermostat")) {
                deviceType = 5;
            }
        }

        // The caller maps this number to a localized label in getZwaveNodeName.
        return deviceType;
    }

    /**
     * Resolves a member's "zoneNumber" to a display name. It returns "" when there is no device id
     * or no zone number, the any-zone text for 255, and otherwise the stored zone name, falling
     * back to the default "zone N" text.
     */
    private String getZoneName(JSONObject sceneMemberData) {
        if (TextUtils.isEmpty(mDeviceId)) {
            return "";
        }

        // A missing zone number defaults to -1, so absent data returns "" and lets callers skip
        // the rest of their detail.
        final int zoneNum = sceneMemberData.optInt("zoneNumber", -1);
        if (zoneNum < 0) {
            return "";
        }

        if (zoneNum == 255) {
            return mContext.getString(R.string.any_zone);
        }

        // The default name is set before the lookup, so a zone with no stored row still shows as
        // the numbered default.
        String zoneName = mContext.getString(R.string.zone_name_default, zoneNum);

        // The zone is addressed by path segments: the device zones URI, then the device id, then
        // "zoneIndex", then the zone number.
        final Uri zoneNameUri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId), "zoneIndex"), String.valueOf(zoneNum));
        final Cursor zoneCursor = mResolver.query(zoneNameUri, new String[] {"name"}, null, null, null);
        if (zoneCursor != null) {
            if (zoneCursor.moveToFirst()) {
                zoneName = zoneCursor.getString(zoneCursor.getColumnIndex("name"));
                // For SIMON_CONNECT panels the stored name is passed through
                // ZoneTextToken.getZoneName before display.
                DeviceType deviceType = DeviceType.determineDeviceType(mContext, mDeviceId);
                if (deviceType == DeviceType.SIMON_CONNECT) {
                    zoneName = ZoneTextToken.getZoneName(mContext, zoneName);
                }
                // An empty result after the lookup and any token conversion goes back to the
                // numbered default name.
                if (TextUtils.isEmpty(zoneName)) {
                    zoneName = mContext.getString(R.string.zone_name_default, zoneNum);
                }
            }
            zoneCursor.close();
        }

        return zoneName;
    }

    /**
     * Resolves a member's "nodeId" to a display name. It returns "" for no device id, for node ids
     * of 1 or below (including a missing id, read as -1), and when no row exists; 255 gives the
     * any-device text. Otherwise it uses the friendly name or a type label plus the node id, and
     * may add a channel line.
     */
    private String getZwaveNodeName(JSONObject sceneMemberData) {

        if (TextUtils.isEmpty(mDeviceId)) {
            return "";
        }

        final int nodeId = sceneMemberData.optInt("nodeId", -1);
        if (nodeId <= 1) {
            return "";
        }

        if (nodeId == 255) {
            return mContext.getString(R.string.any_zwave_device);
        }

        String deviceName = "";
        boolean multiChannel = false;
        // Selects the node row by this device id and the node id as "_id", reading the name, both
        // type columns and the command data.
        final Cursor cursor = mResolver.query(ZWaveDevicesTable.CONTENT_URI,
                new String[] {
                        "friendly_name", "specific_type", "generic_type", "command_data"
                }, "device_id_fkey = ? AND _id = ?", new String[] {
                mDeviceId, String.valueOf(nodeId)
        }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String commandData = cursor.getString(cursor.getColumnIndex("command_data"));
                // A node counts as multi-channel when its command data text contains "multiChan";
                // that decides whether an endpoint line is added below.
                multiChannel = commandData.contains("multiChan");

                deviceName = cursor.getString(cursor.getColumnIndex("friendly_name"));
                // With no friendly name, the type label and the node id are combined. Example: a
                // dimmer with node id 7 shows as the dimmer label followed by " 7".
                if (TextUtils.isEmpty(deviceName)) {
                    final String genericType = cursor.getString(cursor.getColumnIndex("generic_type"));
                    final String specificType = cursor.getString(cursor.getColumnIndex("specific_type"));
                    int deviceType = determineDeviceType(specificType, genericType);
                    switch (deviceType) {
                        case 1: // Door Controller / Gate Opener
                            deviceName = mContext.getString(R.string.door_controller);
                            break;
                        case 2: // Light switch
                            deviceName = mContext.getString(R.string.light);
                            break;
                        case 3: // Dimmer
                            deviceName = mContext.getString(R.string.dimmer);
                            break;
                        case 4: // Door Lock
                            deviceName = mContext.getString(R.string.lock);
                            break;
                        case 5:
                            deviceName = mContext.getString(R.string.thermostat);
                            break;
                        default:
                            deviceName = mContext.getString(R.string.unknown_type);
                            break;
                    }
                    deviceName += " " + nodeId;
                }

            }
            cursor.close();
        }

        // The channel line is added only when the node is multi-channel and the member data has an
        // "endpoint" key. Endpoint 0 is shown as the main channel and any other number through
        // channel_number.
        if (multiChannel) {
            if (sceneMemberData.has("endpoint")) {
                final String channelName;
                int channel = sceneMemberData.optInt("endpoint");
                if (channel == 0) {
                    channelName = mContext.getString(R.string.main_channel);
                } else {
                    channelName = mContext.getString(R.string.channel_number, channel);
                }


                deviceName += "\n" + channelName;
            }
        }

        return deviceName;
    }

    /**
     * Called for each row with the cursor already at that row's position. The subclass decodes the
     * row first, because the icon, name and detail steps all read holder.mSceneMember.
     */
    @Override
    public void onBindViewHolder(SceneMemberViewHolder holder, Cursor cursor) {
        getSceneMember(holder, cursor);

        // Any failure while binding, such as a null member, is caught and printed, so the row
        // keeps whatever views were already set rather than crashing the list.
        try {
            holder.mIcon.setImageResource(holder.mSceneMember.getIconId());
            holder.mName.setText(holder.mSceneMember.getStringId());
            buildMemberDetail(holder, holder.mSceneMember.getSceneMemberValueType());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every row uses the same layout. Inflating with the parent gives the correct layout params,
     * and attach is false because RecyclerView attaches the view itself; the click listener from
     * the constructor goes to each holder.
     */
    @Override
    public SceneMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = mInflater.inflate(R.layout.list_item_scene_member, parent, false);
        return new SceneMemberViewHolder(itemView, mListener, false);
    }

}
