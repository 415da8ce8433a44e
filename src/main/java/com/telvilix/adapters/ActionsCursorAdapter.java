/*
 * Cursor-backed list of a scene's actions. It reads each row's action type and data into the
 * shared view holder and shows one section header at the top.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.enums.helix.SceneAction;
import com.telvilix.listeners.OnItemClickListener;

public class ActionsCursorAdapter extends BaseSceneMemberCursorAdapter {

	public ActionsCursorAdapter(final Context context, final String deviceId, final OnItemClickListener listener) {
		super(context, deviceId, listener);
	}

	@Override
	public long getItemId(final int position) {
		// Returns -1 when there is no cursor or the position is past its end; otherwise returns
		// the row's _id.
		final Cursor cursor = getCursor();
		if (cursor == null)
			return -1;

		if (cursor.moveToPosition(position))
			return cursor.getLong(cursor.getColumnIndex("_id"));
		else
			return -1;
	}

	@Override
	void getSceneMember(final SceneMemberViewHolder holder, final Cursor cursor) {
		holder.mSceneMember = SceneAction.getFromValue(cursor.getString(cursor.getColumnIndex("action_type")));
		holder.mMemberData = cursor.getString(cursor.getColumnIndex("action_data"));
		// Missing or empty action data becomes an empty JSON object text, so later readers always
		// get an object.
		if (TextUtils.isEmpty(holder.mMemberData))
			holder.mMemberData = "{}";
	}

	@Override
	public CharSequence getSectionHeader(final int position) {
		return mContext.getString(R.string.actions_header);
	}

	@Override
	public boolean isSection(final int position) {
		// Only the first row starts a section, and its header is always the actions label.
		return position == 0;
	}
}
