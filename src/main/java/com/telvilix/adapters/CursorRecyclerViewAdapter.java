/*
 * Base RecyclerView adapter that serves rows from a Cursor. It moves the cursor to each position
 * before handing it to the subclass's cursor-based bind method. A registered DataSetObserver keeps
 * a validity flag in step with the cursor: while the data is invalid the adapter reports zero
 * items. Stable ids come from the cursor's "_id" column. A swap is skipped when the new cursor
 * matches the current one in identity and content.
 */
package com.telvilix.adapters;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerViewAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T>
{
	public static final String TAG = "CursorRecyclerViewAdapter";

	private boolean mDataValid;
	private int mRowIdColumn;
	private Cursor mCursor;
	private final MyDataSetObserver mDataSetObserver;

	public CursorRecyclerViewAdapter()
	{
		mDataSetObserver = new MyDataSetObserver();
		setHasStableIds(true);
	}

	/**
	 * Compares row by row and column by column as strings. Null and empty values count as equal to
	 * each other. Both cursors are left positioned on the last row compared.
	 */
	public boolean areContentsTheSame(Cursor cursor1, Cursor cursor2)
	{
		int count1 = cursor1.getCount();
		int count2 = cursor2.getCount();
		if (count1 != count2)
		{
			return false;
		}
		for(int i = 0; i < cursor1.getCount(); ++i)
		{
			cursor1.moveToPosition(i);
			cursor2.moveToPosition(i);
			for(int j = 0; j < cursor1.getColumnCount(); ++j)
			{
				String value1 = cursor1.getString(j);
				String value2 = cursor2.getString(j);
				if(!TextUtils.isEmpty(value1) || !TextUtils.isEmpty(value2))
				{
					if(TextUtils.isEmpty(value1))
					{
						return false;
					}
					if(TextUtils.isEmpty(value2))
					{
						return false;
					}
					if (!value1.equals(value2))
					{
						return false;
					}
				}
			}
		}
		return true;
	}

	public boolean areItemsTheSame(Cursor cursor1, Cursor cursor2)
	{
		// Relies on whatever equals the cursor class defines, so two separately queried cursors
		// with identical rows are normally not treated as the same items.
		return cursor1.equals(cursor2);
	}

	public abstract void onBindViewHolder(T holder, Cursor cursor);

	/**
	 * Closes the old cursor only when the swap really happened; when the swap is skipped,
	 * swapCursor returns null and nothing is closed.
	 */
	public void changeCursor(Cursor cursor)
	{
		Cursor old = swapCursor(cursor);
		if (old != null)
		{
			old.close();
		}
	}

	private class MyDataSetObserver extends DataSetObserver
	{
		@Override
		public void onChanged()
		{
			mDataValid = true;
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated()
		{
			// Invalidation clears the flag and refreshes the list, so it then shows zero items.
			mDataValid = false;
			notifyDataSetChanged();
		}
	}

	public Cursor getCursor()
	{
		return mCursor;
	}

	@Override
	public int getItemCount()
	{
		if (mDataValid && mCursor != null)
		{
			return mCursor.getCount();
		}
		else
		{
			return 0;
		}
	}

	@Override
	public long getItemId(int position)
	{
		// Ids come from the "_id" column index cached by swapCursor; if the cursor cannot reach
		// the position, the id is 0.
		if (mDataValid && mCursor.moveToPosition(position))
		{
			return mCursor.getLong(mRowIdColumn);
		}
		else
		{
			return 0;
		}
	}

	public boolean isEmpty()
	{
		return getItemCount() == 0;
	}

	@Override
	public void onBindViewHolder(T viewHolder, int position)
	{
		if (!mDataValid)
		{
			throw new IllegalStateException("this should only be called when the cursor is invalid");
		}
		if (!mCursor.moveToPosition(position))
		{
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}
		onBindViewHolder(viewHolder, mCursor);
	}

	/**
	 * Unlike swapCursor, this registers no observer, looks up no "_id" column and sends no
	 * notification, so the caller must refresh the list.
	 */
	void setCursor(Cursor cursor)
	{
		mCursor = cursor;
		mDataValid = cursor != null;
	}

	/**
	 * Returns the cursor it replaced so the caller can close it, or null when the swap was
	 * skipped. A non-null new cursor must have an "_id" column, or getColumnIndexOrThrow throws
	 * after the cursor has already been stored.
	 */
	public Cursor swapCursor(Cursor newCursor)
	{
		if (mCursor != null && newCursor != null && areItemsTheSame(mCursor, newCursor) && areContentsTheSame(mCursor, newCursor))
		{
			return null;
		}
		if (mCursor != null)
		{
			// Detaches from the old cursor so that its later changes or invalidation no longer
			// refresh this adapter.
			mCursor.unregisterDataSetObserver(mDataSetObserver);
		}
		Cursor oldCursor = mCursor;
		mCursor = newCursor;
		if (newCursor != null)
		{
			mCursor.registerDataSetObserver(mDataSetObserver);
			mRowIdColumn = mCursor.getColumnIndexOrThrow("_id");
			mDataValid = true;
		}
		notifyDataSetChanged();
		return oldCursor;
	}
}
