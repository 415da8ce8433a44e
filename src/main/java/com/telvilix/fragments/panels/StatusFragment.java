/*
 * Shows a device's two-line panel display and tracks whether that device is reachable. The loader
 * reads the device row from DevicesTable for mDeviceId, and onLoadFinished decides online from the
 * row's online flag and the connectivity of CommPathChooser's best path for the device. On a
 * change in that state it fires onSocketConnected or onSocketDisconnected, which subclasses
 * extend, and then either copies the display text into the two TextViews or shows the offline
 * message. mLine1 and mLine2 are bound in onViewCreated and must exist before any load result
 * arrives.
 */
package com.telvilix.fragments.panels;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.fragments.SocketAwareFragment;
import com.telvilix.network.common.CommPathChooser;

public abstract class StatusFragment extends SocketAwareFragment
		implements LoaderManager.LoaderCallbacks<Cursor> {
	
	public static boolean sInAlarm;
	
	/**
	 * Resolved from mDeviceId once the view exists.
	 */
	protected DeviceType mDeviceType;
	protected TextView mLine1;
	/**
	 * Last display text written by processPanelStatus, so it may be null when the column is null.
	 */
	protected String mPreviousLine1 = "";
	protected TextView mLine2;
	protected String mPreviousLine2 = "";
	/**
	 * Online state from the previous load result, used to detect transitions.
	 */
	protected boolean mOnline;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the id written by onSaveInstanceState under the same "device_id" key.
		if (savedInstanceState != null && savedInstanceState.containsKey("device_id")) {
			mDeviceId = savedInstanceState.getString("device_id");
		}
		// Retaining the instance keeps the fields across configuration changes; the bundle covers
		// re-creation.
		setRetainInstance(true);
	}
	
	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		return new CursorLoader(getActivity(),
				Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), null, null, null, null);
	}
	
	@Override
	public void onLoadFinished(@NonNull final Loader<Cursor> loader, @Nullable final Cursor cursor) {
		// Short-circuits: with no cursor or no first row, online is false and no path is looked
		// up. For example, a row with online set to 1 and a connected best path, arriving while
		// mOnline is false, calls onSocketConnected and then processPanelStatus.
		boolean online = cursor != null && cursor.moveToFirst()
				&& cursor.getInt(cursor.getColumnIndex("online")) == 1
				&& CommPathChooser.getBestPath(mDeviceId).isConnected();
		// mOnline is still updated when the view is hidden, so a transition that happened while
		// hidden is not replayed once the view is shown.
		if (isVisible()) {
			if (online && !mOnline) {
				onSocketConnected();
			} else if (!online && mOnline) {
				onSocketDisconnected();
			}
			if (online) {
				processPanelStatus(cursor);
			} else {
				showOffline();
			}
		}
		mOnline = online;
	}
	
	@Override
	public void onLoaderReset(@NonNull final Loader<Cursor> loader) {
		// Nothing to do here
	}
	
	@Override
	public void onSaveInstanceState(@NonNull final Bundle outState) {
		outState.putString("device_id", mDeviceId);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onSocketDisconnected() {
		mLine1.setText(null);
		mLine2.setText(R.string.connecting_to_system);
	}
	
	@Override
	public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mLine1 = view.findViewById(R.id.line_1);
		mLine2 = view.findViewById(R.id.line_2);
		mDeviceType = DeviceType.determineDeviceType(getActivity(), mDeviceId);
	}
	protected void processPanelStatus(@NonNull final Cursor cursor) {
		final String topLine = cursor.getString(cursor.getColumnIndex("lcd_top"));
		// TextUtils.isEmpty covers both null and "", so either value clears the line.
		if (TextUtils.isEmpty(topLine)) {
			mLine1.setText(null);
		} else {
			mLine1.setText(topLine);
		}
		final String bottomLine = cursor.getString(cursor.getColumnIndex("lcd_bottom"));
		if (TextUtils.isEmpty(bottomLine)) {
			mLine2.setText(null);
		} else {
			mLine2.setText(bottomLine);
		}
		mPreviousLine1 = topLine;
		mPreviousLine2 = bottomLine;
	}
	
	public void showOffline() {
		// Runs the disconnect hook so subclass overrides react as well, then replaces its
		// "connecting" text with the offline text.
		onSocketDisconnected();
		mLine1.setText(null);
		mLine2.setText(R.string.system_offline);
	}
}
