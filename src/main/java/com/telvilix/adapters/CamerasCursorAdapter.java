/*
 * Cursor-backed camera list. Binding and cleanup are delegated to CameraViewHolder, which receives
 * the shared executor. A self-rescheduling runnable redraws the whole list every 30 seconds so
 * captures reload. The adapter starts this refresh in its constructor and acts as a lifecycle
 * observer to cancel it on pause and restart it on resume; those callbacks run only if the adapter
 * is added to a lifecycle.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.CameraViewHolder;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.util.HandledRunnable;

import java.util.concurrent.ThreadPoolExecutor;

public class CamerasCursorAdapter extends CursorRecyclerViewAdapter<CameraViewHolder> implements DefaultLifecycleObserver {
	private final LayoutInflater mInflater;
	private final OnItemLongClickListener mLongListener;
	private final ThreadPoolExecutor mTaskExecutor;
	// Periodically refreshes the list so camera captures are reloaded
	private final HandledRunnable mCaptureRunner = new HandledRunnable() {
		@Override
		public void run() {
			// Redraws every row and then schedules the next run, so the refresh repeats until
			// cancel is called.
			notifyDataSetChanged();
			executeDelayed(30000L);
		}
	};

	public CamerasCursorAdapter(final Context context, final OnItemLongClickListener longListener, final ThreadPoolExecutor taskExecutor) {
		mInflater = LayoutInflater.from(context);
		mLongListener = longListener;
		mTaskExecutor = taskExecutor;
		App.initEzViz();
		// Starts the first refresh 30 seconds after construction, before any lifecycle callback
		// arrives.
		mCaptureRunner.executeSingular(30000L);
	}

	@Override
	public void onBindViewHolder(final CameraViewHolder holder, final Cursor cursor) {
		holder.processCursor(cursor);
	}

	@Override
	public CameraViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final View view = mInflater.inflate(R.layout.list_item_camera, parent, false);
		return new CameraViewHolder(view, mLongListener, mTaskExecutor);
	}

	@Override
	public void onPause(@NonNull final LifecycleOwner owner) {
		// Stops the periodic refresh while paused.
		mCaptureRunner.cancel();
	}

	@Override
	public void onResume(@NonNull final LifecycleOwner owner) {
		mCaptureRunner.executeSingular(30000L);
	}

	@Override
	public void onViewRecycled(final CameraViewHolder holder) {
		// Clears holder state so a recycled view does not show another camera's data.
		holder.reset();
	}
}
