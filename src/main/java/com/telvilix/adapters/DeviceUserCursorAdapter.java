/*
 * Lists a device's user codes from a cursor, one row per user, with each row showing the user
 * index and the code. Item ids come from the "user_id" column instead of the base class's "_id"
 * lookup. Because swapCursor still requires "_id", a cursor given to it needs both columns. A
 * click on a row is passed to the listener with the row view, its adapter position and its id.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;

public class DeviceUserCursorAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder>
{
	private final Context mContext;
	private final LayoutInflater mInflater;
	private final OnItemClickListener mListener;

	public DeviceUserCursorAdapter(Context context, OnItemClickListener listener)
	{
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mListener = listener;
	}

	@Override
	public long getItemId(int position)
	{
		// Reads the base class's cursor directly. Positions the cursor cannot reach get the id -1.
		Cursor cursor = getCursor();
		if (cursor.moveToPosition(position))
		{
			return cursor.getLong(cursor.getColumnIndex("user_id"));
		}
		else
		{
			return -1;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor)
	{
		UserViewHolder viewHolder = (UserViewHolder) holder;

		// The index and code are put into string resources, so their layout and wording come from
		// the resource text.
		int id = cursor.getInt(cursor.getColumnIndex("user_id"));
		String index = mContext.getString(R.string.user_index, id);
		viewHolder.mUserId.setText(index);

		String code = cursor.getString(cursor.getColumnIndex("user_code"));
		String userCode = mContext.getString(R.string.user_code, code);
		viewHolder.mUserCode.setText(userCode);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = mInflater.inflate(R.layout.list_item_device_user, parent, false);
		return new UserViewHolder(view);
	}

	private final class UserViewHolder extends RecyclerView.ViewHolder
	{
		final TextView mUserId;
		final TextView mUserCode;

		UserViewHolder(View view)
		{
			super(view);
			mUserId = view.findViewById(R.id.userId);
			mUserCode = view.findViewById(R.id.userCode);
			if(mListener != null)
			{
				// The position and id are read when the click happens, not when the holder is
				// created, so they follow the row's current binding.
				view.setOnClickListener(v -> mListener.onItemClick(view, getAdapterPosition(), getItemId()));
			}
		}
	}

}
