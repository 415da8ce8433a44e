/*
 * Binds a cursor of users to list rows and tells a section decoration where the primary-user and
 * sub-user groups start, based on the user_type_alt column. Each bind builds a display name and
 * adds an orange dot when checkForMissingPins reports a gap. It also labels the row keypad-only or
 * remote from a bit in user_type. checkForMissingPins runs content queries for every bound row,
 * and the subclass overrides it while reusing mContext and mResolver.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.UserViewHolder;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.users.AccountUser;
import com.telvilix.widgets.RecyclerSectionItemDecoration;

public class UsersCursorAdapter extends CursorRecyclerViewAdapter<UserViewHolder>
    implements RecyclerSectionItemDecoration.SectionCallback {

  final Context mContext;
  private final LayoutInflater mInflater;
  private final OnItemClickListener mListener;
  private final OnItemLongClickListener mLongListener;
  final ContentResolver mResolver;

  public UsersCursorAdapter(Context context, final OnItemClickListener listener,
      final OnItemLongClickListener longListener) {
    super();
    mContext = context;
    mInflater = LayoutInflater.from(context);
    mListener = listener;
    mLongListener = longListener;
    mResolver = context.getContentResolver();
  }

  /**
   * Checks across all devices. A pin is missing when any helix user row with a NULL pin belongs to
   * a SIMON_CONNECT or BAT_CONNECT panel whose sub-panel is not a key switch; the loop stops at
   * the first hit. For an account owner, access is missing when they have fewer helix user rows
   * than there are unsuspended devices in the listed program ids. Example: 3 such devices and 2
   * rows gives true.
   */
  boolean checkForMissingPins(String userId) {
    boolean missingPin = false;
    Cursor cursor = mResolver
        .query(HelixUsersTable.CONTENT_URI, new String[]{"device_id_fkey"},
               "api_user_id = ? AND pin IS NULL",
               new String[]{userId}, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          final String deviceId = cursor
              .getString(cursor.getColumnIndex("device_id_fkey"));
          final DeviceType deviceType = DeviceType.determineDeviceType(mContext, deviceId);
          if (deviceType == DeviceType.SIMON_CONNECT || deviceType == DeviceType.BAT_CONNECT) {
            final SubPanelType subPanelType = SubPanelType
                .determineSubPanelType(mContext, deviceId);
            if (!SubPanelType.isKeySwitch(subPanelType)) {
              missingPin = true;
              break;
            }
          }
        }
        while (cursor.moveToNext());
      }
      cursor.close();
    }
    // check for users missing access
    boolean missingAccess = false;
    if (AccountUser.getUser(mContext, userId).isAccountOwner()) {
      int numPanels = 0;
      Cursor panels = mResolver.query(DevicesTable.CONTENT_URI,
                                      new String[]{"device_id"},
                                      "program_id IN (32, 33, 34) AND suspended = 0", null, null);
      if (panels != null) {
        numPanels = panels.getCount();
        panels.close();
      }
      int usersGranted = 0;
      Cursor users = mResolver.query(HelixUsersTable.CONTENT_URI,
                                            new String[]{"device_id_fkey"},
                                            "api_user_id = ?",
                                            new String[]{userId}, null);
      if (users != null) {
        usersGranted = users.getCount();
        users.close();
      }
      missingAccess = (usersGranted < numPanels);
    }
    return missingPin || missingAccess;
  }

  /**
   * Uses the _id column as the stable id, or -1 when there is no cursor or the position cannot be
   * reached.
   */
  @Override public long getItemId(int position) {
    Cursor cursor = getCursor();
    if (cursor != null && cursor.moveToPosition(position)) {
      return cursor.getLong(cursor.getColumnIndex("_id"));
    }
    return -1;
  }

  /**
   * A user_type_alt of "user", ignoring case, goes under the primary users header, and any other
   * value, including null, under subusers. The header is empty when the cursor cannot reach the
   * position.
   */
  @Override public CharSequence getSectionHeader(int position) {
    CharSequence header = "";
    Cursor cursor = getCursor();
    if (cursor != null && cursor.moveToPosition(position)) {
      if ("user".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("user_type_alt")))) {
        header = mContext.getString(R.string.primary_users);
      }
      else {
        header = mContext.getString(R.string.subusers);
      }
    }
    return header;
  }

  /**
   * A header starts at position 0 and wherever user_type_alt differs from the row above, so the
   * cursor must be sorted by that column for each group to get one header. Prefixing with "" turns
   * null into "null", so the comparison cannot throw.
   */
  @Override public boolean isSection(int position) {
    if (position == 0) {
      return true;
    }
    boolean isSection = false;
    Cursor cursor = getCursor();
    if (cursor != null && cursor.moveToPosition(position)) {
      String type = "" + cursor.getString(cursor.getColumnIndex("user_type_alt"));
      cursor.moveToPosition(position - 1);
      String type2 = "" + cursor.getString(cursor.getColumnIndex("user_type_alt"));
      isSection = !type.equalsIgnoreCase(type2);
    }
    return isSection;
  }

  /**
   * The name is first and last joined by one space, with empty parts skipped; with neither, the
   * anonymous string is used.
   */
  @Override public void onBindViewHolder(final UserViewHolder holder, Cursor cursor) {
    StringBuilder b = new StringBuilder();
    String first = cursor.getString(cursor.getColumnIndex("first_name"));
    if (!TextUtils.isEmpty(first)) {
      b.append(first);
    }
    String last = cursor.getString(cursor.getColumnIndex("last_name"));
    if (!TextUtils.isEmpty(last)) {
      if (b.length() > 0) {
        b.append(" ");
      }
      b.append(last);
    }
    if (b.length() == 0) {
      b.append(mContext.getString(R.string.anonymous));
    }
    String user = cursor.getString(cursor.getColumnIndex("user"));
    // Stored on the holder so the subclass's bind and access handlers know which user this row
    // shows.
    holder.mUserId = cursor.getString(cursor.getColumnIndex("api_id"));
    // indicate users that have no pin or access
    if (checkForMissingPins(holder.mUserId)) {
      // Two trailing spaces are added: the span replaces the last one with the dot image, and the
      // first keeps a gap after the name.
      final SpannableString s = new SpannableString(b.toString() + "  ");
      ImageSpan imageSpan = new ImageSpan(mContext, R.drawable.orange_circle_12dp,
                                          DynamicDrawableSpan.ALIGN_BASELINE);
      s.setSpan(imageSpan, s.length() - 1, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      holder.mName.setText(s);
    }
    else {
      holder.mName.setText(b.toString());
    }
    // hide subuser's username when this is a keypad-only user
    int options = cursor.getInt(cursor.getColumnIndex("user_type"));
    // Bit 0x100 of user_type selects the keypad-only label; the username view is hidden but its
    // text is still set below.
    if ((options & 0x100) == 0x100) {
      // keypad-only user
      holder.mAccessType.setText(R.string.keypad_only_user);
      holder.mUsername.setVisibility(View.GONE);
    }
    else {
      // remote user
      holder.mAccessType.setText(R.string.remote_user);
      holder.mUsername.setVisibility(View.VISIBLE);
    }
    holder.mUsername.setText(user);
  }

  /**
   * Every row uses the same layout, and each holder gets both listeners.
   */
  @Override public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new UserViewHolder(mInflater.inflate(R.layout.list_item_user, parent, false),
                              mListener, mLongListener);
  }
}
