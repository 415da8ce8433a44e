/*
 * Turns a cursor of scene triggers into sectioned rows, separating triggers that ignore conditions
 * from those that depend on them. The constructor reads the device's latitude and longitude and,
 * when a row exists, computes today's sunrise and sunset in the panel time zone. getSceneMember
 * maps each row onto the view holder. isSection and getSectionHeader walk the same cursor to place
 * headers, and both rely on setHasConditions having been called.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.helix.SceneTrigger;
import com.telvilix.listeners.OnItemClickListener;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TriggersCursorAdapter extends BaseSceneMemberCursorAdapter {

    /**
     * False until setHasConditions is called; while false, position 0 is the only section and its
     * header is always the plain trigger header.
     */
    private boolean mHasConditions;
    /**
     * Stays null when no location row is found for the device.
     */
    Calendar mSunrise;
    Calendar mSunset;

    public TriggersCursorAdapter(Context context, String deviceId, OnItemClickListener listener) {
        super(context, deviceId, listener);
        // Only the first matching row is read; a null cursor or an empty result leaves mSunrise
        // and mSunset null.
        Cursor cursor = mResolver.query(HelixesTable.CONTENT_URI,
                new String[]{
                        "latitude",
                        "longitude"},
                "device_id_fkey = ?",
                new String[]{mDeviceId},
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                Location location = new Location(latitude, longitude);
                SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(location, mPanelTimeZone);
                // Both calendars start at the current time in the panel time zone, so the computed
                // times are for today's date there.
                mSunrise = Calendar.getInstance(mPanelTimeZone);
                mSunset = Calendar.getInstance(mPanelTimeZone);
                mSunrise = calculator.getOfficialSunriseCalendarForDate(mSunrise);
                mSunset = calculator.getOfficialSunsetCalendarForDate(mSunset);
            }
            cursor.close();
        }
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(cursor.getColumnIndex("_id"));
        }
        // -1 marks a position the cursor cannot reach.
        return -1;
    }

    @Override
    void getSceneMember(SceneMemberViewHolder viewHolder, Cursor cursor) {
        String trigger = cursor.getString(cursor.getColumnIndex("trigger_type"));
        viewHolder.mSceneMember = SceneTrigger.getFromValue(trigger);
        viewHolder.mUnconditional = cursor.getInt(cursor.getColumnIndex("ignore_conditions")) == 1;
        viewHolder.mMemberData = cursor.getString(cursor.getColumnIndex("trigger_data"));

        // a level of 0 or 1 maps to the matching "_fake" trigger
        if (viewHolder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_ABOVE_TIMED || viewHolder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_BELOW_TIMED) {
            try {
                JSONObject json = new JSONObject(viewHolder.mMemberData);
                // A missing level gives -1, which keeps the original trigger. For example, level 1
                // on ZW_SWITCH_LEVEL_ABOVE_TIMED looks up that trigger's value with "_fake"
                // appended.
                int level = json.optInt("level", -1);
                if (level == 0 || level == 1) {
                    viewHolder.mSceneMember = SceneTrigger.getFromValue(trigger + "_fake");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs after the level check, so every holder ends with non-empty member data.
        if (TextUtils.isEmpty(viewHolder.mMemberData)) {
            viewHolder.mMemberData = "{}";
        }
    }

    @Override
    public CharSequence getSectionHeader(int sectionIndex) {

        Cursor cursor = getCursor();
        // sectionIndex is used as a cursor position; a header at a row that ignores conditions
        // always gets the plain trigger header.
        if (cursor != null && cursor.moveToPosition(sectionIndex)) {
            boolean unconditional = cursor.getInt(cursor.getColumnIndex("ignore_conditions")) == 1;
            if (unconditional) {
                return mContext.getString(R.string.trigger_header);
            }
        }

        if (mHasConditions) {
            return mContext.getString(R.string.trigger_conditional_header);
        }

        return mContext.getString(R.string.trigger_header);
    }

    @Override
    public boolean isSection(int position) {

        // Position 0 always starts a section, whatever the flags.
        if (position == 0) {
            return true;
        }

        if (!mHasConditions) {
            return false;
        }

        Cursor cursor = getCursor();
        // A new section starts where ignore_conditions differs from the previous row; for example,
        // flags 1, 1, 0 make position 2 a section. The cursor is left on position - 1 afterwards.
        if (cursor != null && cursor.moveToPosition(position)) {

            int ignoreConditions = cursor.getInt(cursor.getColumnIndex("ignore_conditions"));

            cursor.moveToPosition(position - 1);
            int previousIgnoreConditions = cursor.getInt(cursor.getColumnIndex("ignore_conditions"));

            return ignoreConditions != previousIgnoreConditions;
        }
        return false;
    }

    public void setHasConditions(boolean hasConditions) {
        mHasConditions = hasConditions;
    }
}
