/*
 * Binds each row of a zones cursor to a list item showing the zone name, an icon tinted by state,
 * a comma-joined status line and an optional second line from device data. Every bind resolves the
 * panel's device and subpanel types from the row's device id, reads the state flags from the row,
 * and derives alarm, open and attention states that pick the colors and texts. A momentary-open
 * row schedules a runnable on the holder that clears the flag through the content resolver after
 * 15 seconds, and a row without the flag cancels any pending one. Clicks go to the listeners
 * handed to each ZoneViewHolder.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.ZoneViewHolder;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.enums.igm.ZoneTextToken;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.util.HandledRunnable;

public class ZonesCursorAdapter extends CursorRecyclerViewAdapter<ZoneViewHolder> {

    private final Context mContext;
    private final ContentResolver mResolver;
    private final LayoutInflater mInflater;
    private final OnItemClickListener mListener;
    private final OnItemLongClickListener mLongListener;

    /**
     * Resolved once here and reused: orange marks open or attention zones, red marks zones in
     * alarm.
     */
    private final int mOrange;
    private final int mRed;

    public ZonesCursorAdapter(Context context, OnItemClickListener listener,
                              OnItemLongClickListener longListener) {
        mContext = context;
        mListener = listener;
        mLongListener = longListener;
        mInflater = LayoutInflater.from(context);
        mResolver = context.getContentResolver();
        mOrange = ContextCompat.getColor(mContext, R.color.orange_highlight);
        mRed = ContextCompat.getColor(mContext, R.color.alarm_color);
    }

    /**
     * The row's zone_index serves as item id; with no cursor or a position it cannot move to, -1
     * is returned.
     */
    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(cursor.getColumnIndex("zone_index"));
        } else {
            return -1;
        }
    }

    @Override
    public void onBindViewHolder(final ZoneViewHolder holder, Cursor cursor) {
        // The values this holder showed before are kept so zoneChanged can tell a recycled holder
        // now showing another zone from a rebind of the same zone.
        String boundDeviceId = holder.mDeviceId;
        int boundZoneIndex = holder.mZoneIndex;
        holder.mDeviceId = cursor.getString(cursor
                .getColumnIndex("device_id_fkey"));
        DeviceType deviceType = DeviceType.determineDeviceType(mContext, holder.mDeviceId);
        // Simon Connect panels take a different path for the zone name and for the icon and
        // detection text.
        boolean isSimon = deviceType == DeviceType.SIMON_CONNECT;
        SubPanelType subPanelType = SubPanelType.determineSubPanelType(mContext, holder.mDeviceId);

        holder.mZoneIndex = cursor.getInt(cursor
                .getColumnIndex("zone_index"));
        boolean zoneChanged = !TextUtils.equals(boundDeviceId, holder.mDeviceId)
                || boundZoneIndex != holder.mZoneIndex;
        if (SubPanelType.isKeySwitch(subPanelType)) {
            // key switch panels get no zone options
            holder.mZoneOptions.setVisibility(View.GONE);
        } else {
            holder.mZoneOptions.setVisibility(View.VISIBLE);
        }
        String zoneName = cursor.getString(cursor
                .getColumnIndex("name"));
        // for Simon Connect, look up the zone name
        if (isSimon) {
            zoneName = ZoneTextToken.getZoneName(mContext, zoneName);
        }
        // fallback to Unknown Zone # if name column is empty
        if (TextUtils.isEmpty(zoneName)) {
            zoneName = mContext.getString(R.string.unknown_zone, String.valueOf(holder.mZoneIndex));
        }
        holder.mZoneName.setText(zoneName);

        // Each flag column counts as set only when it holds exactly 1.
        boolean zoneOpen = cursor.getInt(cursor.getColumnIndex(
                "open")) == 1;
        boolean zoneAlarm = cursor.getInt(cursor.getColumnIndex(
                "alarm")) == 1;
        boolean zoneMomentaryOpen = cursor.getInt(cursor.getColumnIndex(
                "momentary_open")) == 1;
        // Momentary open counts as open for the icon, tint and detection text, and it hides the
        // temperature statuses.
        boolean isOpen = zoneOpen || zoneMomentaryOpen;
        boolean isAcFail = cursor.getInt(cursor.getColumnIndex(
                "ac_fail")) == 1;
        boolean isTempLow = cursor.getInt(cursor.getColumnIndex(
                "low_temp")) == 1;
        boolean isTempHigh = cursor.getInt(cursor.getColumnIndex(
                "high_temp")) == 1;
        boolean isTampered = cursor.getInt(cursor.getColumnIndex(
                "tamper")) == 1;
        boolean isLowBatt = cursor.getInt(cursor.getColumnIndex(
                "low_battery_trouble")) == 1;
        boolean isEol = cursor.getInt(cursor.getColumnIndex(
                "sensor_eol_trouble")) == 1;
        boolean isTrouble = cursor.getInt(cursor.getColumnIndex(
                "general_trouble")) == 1;
        boolean isMalf = cursor.getInt(cursor.getColumnIndex(
                "sensor_malfunction_trouble")) == 1;
        boolean isSuperv = cursor.getInt(cursor.getColumnIndex(
                "supervisory_trouble")) == 1;
        boolean isProtesting = cursor.getInt(cursor.getColumnIndex(
                "protesting")) == 1;
        boolean isBypassed = cursor.getInt(cursor.getColumnIndex(
                "bypassed")) == 1;

        // Any one of these flags tints the icon orange; bypassed and alarm are not among them.
        boolean hasAttention = isAcFail || isTampered || isLowBatt || isEol
                || isTrouble || isMalf || isSuperv || isProtesting || isTempLow || isTempHigh;

        String deviceData = cursor.getString(cursor
                .getColumnIndex("device_data"));
        int inputIndex = cursor.getInt(cursor
                .getColumnIndex("input_index"));
        int deviceDataState = cursor.getInt(cursor
                .getColumnIndex("device_type_data"));

        // start/stop momentary open runnable as needed
        if (zoneMomentaryOpen) {
            // start delayed runnable
            if (holder.mMomentaryRunnable == null || zoneChanged) {
                // Fires once after 15 seconds and clears momentary_open for the zone. While the
                // flag stays set, rebinding the same zone keeps the pending timer rather than
                // restarting it. The runnable uses the device id and zone index captured when it
                // was scheduled.
                final String deviceId = holder.mDeviceId;
                final int zoneIndex = holder.mZoneIndex;
                holder.mMomentaryRunnable = new HandledRunnable() {
                    @Override
                    public void run() {
                        ContentValues values = new ContentValues();
                        values.put("momentary_open", false);
                        // Builds zones-by-device / device id / "zoneIndex" / index, so zone 7 of
                        // device "abc" ends in abc/zoneIndex/7.
                        Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES,
                                deviceId);
                        uri = Uri.withAppendedPath(uri, "zoneIndex");
                        uri = Uri.withAppendedPath(uri, String.valueOf(zoneIndex));
                        mResolver.update(uri, values, null, null);
                        // The field is cleared only while it still holds this runnable, so a newer
                        // runnable scheduled by a later bind is kept.
                        if (holder.mMomentaryRunnable == this) {
                            holder.mMomentaryRunnable = null;
                        }
                    }
                };
                holder.mMomentaryRunnable.executeDelayed(15000L);
            }
        } else {
            // cancel existing runnable
            if (holder.mMomentaryRunnable != null) {
                holder.mMomentaryRunnable.cancel();
                holder.mMomentaryRunnable = null;
            }
        }

        // update the zone's appearance
        int textColor = zoneAlarm ? mRed
                : ContextCompat.getColor(mContext, R.color.primary_text);
        holder.mZoneName.setTextColor(textColor);

        String zoneDeviceString = cursor.getString(cursor
                .getColumnIndex("device_type"));
        ZoneDeviceType zoneDeviceType = ZoneDeviceType.getFromValue(zoneDeviceString, inputIndex);

        int resourceId = ZoneDeviceType.getIconResourceId(zoneDeviceType, inputIndex, isOpen,
                isSimon);
        holder.mIcon.setImageResource(resourceId);
        // Red wins for alarm, then orange for attention or open, else the primary color: an open
        // zone with low battery is orange, an alarmed and tampered zone is red.
        int tintColor = zoneAlarm ? mRed : hasAttention ? mOrange
                : isOpen ? mOrange : ContextCompat.getColor(mContext, R.color.primary);
        // mutate gives this view its own drawable state, so the tint does not spread to other
        // views sharing the same icon resource.
        Drawable drawable = holder.mIcon.getDrawable().mutate();
        DrawableCompat.setTint(drawable, tintColor);

        // append all statuses
        int stringResOpenClose = zoneDeviceType
                .getDetectionStringResourceId(inputIndex, isOpen, isSimon);
        StringBuilder builder;
        // A detection resource of 0 means the type has no open or closed text, so the line starts
        // with the online string.
        if (stringResOpenClose == 0) {
            builder = new StringBuilder(mContext.getString(R.string.online));
        } else {
            builder = new StringBuilder(mContext.getString(stringResOpenClose));
        }
        // Each status is appended in this fixed order after ", ", so an open zone that is bypassed
        // with low battery reads detection text, bypassed, low battery.
        if (isBypassed) {
            builder.append(", ").append(mContext.getString(R.string.zone_bypassed));
        }
        if (isTampered) {
            builder.append(", ").append(mContext.getString(R.string.zone_tampered));
        }
        if (isLowBatt) {
            builder.append(", ").append(mContext.getString(R.string.zone_low_batt));
        }
        if (isAcFail) {
            builder.append(", ").append(mContext.getString(R.string.zone_ac_fail));
        }
        // Temperature statuses appear only while the zone is not open.
        if (isTempLow && !isOpen) {
            builder.append(", ").append(mContext.getString(R.string.zone_low_temp_detected));
        }
        if (isTempHigh && !isOpen) {
            builder.append(", ").append(mContext.getString(R.string.zone_hi_temp_detected));
        }
        if (isEol) {
            builder.append(", ").append(mContext.getString(R.string.zone_eol));
        }
        if (isTrouble) {
            builder.append(", ").append(mContext.getString(R.string.zone_general_trouble));
        }
        if (isMalf) {
            builder.append(", ").append(mContext.getString(R.string.zone_malf));
        }
        if (isSuperv) {
            builder.append(", ").append(mContext.getString(R.string.zone_superv));
        }
        if (isProtesting) {
            builder.append(", ").append(mContext.getString(R.string.zone_protest));
        }
        holder.mState.setText(builder.toString());

        String optionalStatus = zoneDeviceType
                .getDeviceDataString(mContext, deviceData, deviceDataState);
        // An empty result hides and clears the second line so a recycled holder shows no stale
        // text.
        if (TextUtils.isEmpty(optionalStatus)) {
            holder.mState2.setVisibility(View.GONE);
            holder.mState2.setText(null);
        } else {
            holder.mState2.setText(optionalStatus);
            holder.mState2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public ZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_item_helix_zone, parent, false);
        // Each holder gets both listeners, so click handling lives in ZoneViewHolder.
        return new ZoneViewHolder(view, mListener, mLongListener);
    }
}
