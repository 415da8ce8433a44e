package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.SystemViewHolder;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.users.AccountUser;
import com.telvilix.widgets.RecyclerSectionItemDecoration;

/**
 * Lists the signed-in user's systems, with the same program_id sections as the access list. It can
 * mark systems that need PIN attention.
 */
public class SystemsCursorAdapter extends CursorRecyclerViewAdapter<SystemViewHolder> implements RecyclerSectionItemDecoration.SectionCallback {

    private final OnItemClickListener mListener;
    private final LayoutInflater mInflater;
    private final AccountUser mMe;
    private final Context mContext;
    private final ContentResolver mResolver;
    private boolean mShowMissingPins;


    /**
     * Creates the adapter for the systems list
     *
     * @param context  The Context
     * @param listener The item click listener
     */

    public SystemsCursorAdapter(Context context, OnItemClickListener listener) {
        super();
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        mMe = AccountUser.getUser(context);
        mResolver = mContext.getContentResolver();
    }

    /**
     * True when a non-key-switch SIMON_CONNECT or BAT_CONNECT has any helix user without a PIN.
     * For a signed-in account owner, it is also true when the owner has no helix_users row on a
     * Helix-family device.
     */
    private boolean checkForMissingPins(String deviceId) {
        boolean missingPin = false;
        boolean missingUser = false;

        DeviceType deviceType = DeviceType.determineDeviceType(mContext, deviceId);
        if ((deviceType == DeviceType.SIMON_CONNECT) || (deviceType == DeviceType.BAT_CONNECT)) {
            if (!SubPanelType.isKeySwitch(SubPanelType.determineSubPanelType(mContext, deviceId))) {
                // Only NULL pins match IS NULL, so an empty-string pin is not counted here.
                Cursor subCursor = mResolver.query(HelixUsersTable.CONTENT_URI, new String[]{"pin"}, "device_id_fkey = ? AND pin IS NULL", new String[]{deviceId}, null);
                if (null != subCursor) {
                    missingPin = (subCursor.getCount() > 0);
                    subCursor.close();
                }
            }
        }

        if (mMe.isAccountOwner() && DeviceType.isHelixFamily(deviceType)) {
            int rowCount = 0;
            Cursor cursor = mResolver.query(HelixUsersTable.CONTENT_URI, new String[]{"device_id_fkey"}, "api_user_id = ? AND device_id_fkey = ?", new String[]{mMe.getApiUserId(), deviceId}, null);
            if (null != cursor) {
                rowCount = cursor.getCount();
                cursor.close();
            }
            missingUser = (rowCount < 1);
        }

        return missingPin || missingUser;
    }


    @Override
    public CharSequence getSectionHeader(int position) {
        Cursor cursor = getCursor();
        if ((null != cursor) && cursor.moveToPosition(position)) {
            // Exact match on 4096, while isSection tests only bit 0x1000.
            if (cursor.getInt(cursor.getColumnIndex("program_id")) == 4096) {
                return mContext.getString(R.string.cameras);
            }
            return mContext.getString(R.string.security_systems);
        }
        return "";
    }

    @Override
    public boolean isSection(int position) {
        if (position == 0) {
            return true;
        }

        Cursor cursor = getCursor();
        if ((null != cursor) && cursor.moveToPosition(position)) {
            int programType = cursor.getInt(cursor.getColumnIndex("program_id")) & 0x1000;
            // This leaves the shared cursor at position - 1.
            cursor.moveToPosition(position - 1);
            int previousProgramType = cursor.getInt(cursor.getColumnIndex("program_id")) & 0x1000;
            return !(programType == previousProgramType);
        }
        return false;
    }

    /**
     * Binds the view once a {@link SystemViewHolder} is obtained
     *
     * @param viewHolder The SystemViewHolder instance
     * @param cursor     A Cursor (may be a swapped Cursor)
     */

    @Override
    public void onBindViewHolder(final SystemViewHolder viewHolder, final Cursor cursor) {
        // Runs first so the code below can override the icon and, when marking missing PINs, the
        // name.
        viewHolder.processCursor(cursor);

        String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
        DeviceType deviceType = DeviceType.determineDeviceType(mContext, deviceId);
        if (deviceType == DeviceType.CAMERA) {
            viewHolder.mIcon.setImageResource(R.drawable.cctv);
        } else {
            viewHolder.mIcon.setImageResource(R.drawable.alarm_panel_outline);
        }

        // While marking missing PINs, the online indicator is hidden and the name may carry the
        // orange dot. Otherwise mName is left as processCursor set it.
        if (mShowMissingPins) {

            viewHolder.mOnline.setVisibility(View.GONE);
            String deviceName = cursor.getString(cursor.getColumnIndex("name"));
            if (checkForMissingPins(deviceId)) {
                // The two trailing spaces leave one space before the icon, which replaces the last
                // character.
                SpannableString spannableSystemName = new SpannableString(deviceName + "  ");
                spannableSystemName.setSpan(new ImageSpan(mContext, R.drawable.orange_circle_12dp, DynamicDrawableSpan.ALIGN_BASELINE), spannableSystemName.length() - 1, spannableSystemName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.mName.setText(spannableSystemName);
            } else {
                viewHolder.mName.setText(deviceName);
            }
        } else {
            viewHolder.mOnline.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when RecyclerView needs a new {@link SystemViewHolder} of the given type to represent
     * an item.
     * <p/>
     * <p/>
     * The new ViewHolder will be used to display items of the adapter using
     * {@link #onBindViewHolder(SystemViewHolder, Cursor)}. Since it will be re-used to display different
     * items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary {@link android.view.View#findViewById(int)} calls.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new SystemViewHolder that holds a View of the given view type.
     * @see #onBindViewHolder(SystemViewHolder, Cursor)
     */
    @Override
    public SystemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.list_item_system, parent, false);
        return new SystemViewHolder(v, mListener);
    }

    /**
     * Affects only rows bound after this call. Rows already on screen keep their look until they
     * are rebound.
     */
    public void setShowMissingPins(boolean showMissingPins) {
        mShowMissingPins = showMissingPins;
    }
}
