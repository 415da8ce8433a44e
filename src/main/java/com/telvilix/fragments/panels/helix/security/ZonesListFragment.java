/*
 * Shows one panel's zones as a list fed by three cursor loaders: id 0 loads the zone rows, id 1
 * the panel row with its chime and arming-level columns, and id 2 the device row's online flag.
 * Loader 0 feeds the adapter directly, while loaders 1 and 2 pass their state to the
 * ZoneClickHandler and redraw the list. A refresh resets local zone and panel values and asks the
 * panel for its highest used indices. A broadcast receiver, registered from onStart to onStop,
 * shows a message and refreshes when a bypass for this device fails.
 */
package com.telvilix.fragments.panels.helix.security;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.ZonesCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.widgets.StyledSnackbar;

public class ZonesListFragment extends CustomListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without an action or a device id, or for another device, are dropped, so
			// one panel's bypass failure never touches another panel's list.
			String action = intent.getAction();
			String deviceId = intent.getStringExtra("EXTRA_DEVICE_ID");
			if (TextUtils.isEmpty(action) || TextUtils.isEmpty(deviceId)) {
				return;
			} else if (!deviceId.equals(mDeviceId)) {
				return;
			}
			if (action.equals("ACTION_ZONE_BYPASS_FAILED")) {
				StyledSnackbar.make(getListView(), R.string.zone_bypass_failed,
						0).show();
				// onRefresh may return early when the device is offline or in demo mode; then only
				// the refreshing indicator is cleared.
				onRefresh();
			}
		}
	};
	String[] mZoneFilter;
	private ContentResolver mResolver;
	private ZoneClickHandler mClickHandler;
	private boolean mChimesEnabled;
	private boolean mOnline;

	@Override
	protected void createAdapter() {
		mAdapter = new ZonesCursorAdapter(getActivity(), this, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setShowsDialog(false);
		// Restores the id that onSaveInstanceState writes under the same key.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("device_id")) {
			mDeviceId = savedInstanceState.getString("device_id");
		}

		setRetainInstance(true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == 0) {
			StringBuilder bldr = new StringBuilder();
			String selection;
			String[] args2;
			// Builds one placeholder per filtered type, joined with OR. For example, a filter of
			// two types gives "device_type = ? OR device_type = ?", with the filter array as its
			// arguments. A null or empty filter loads every zone of the device.
			if (mZoneFilter != null && mZoneFilter.length > 0) {
				for (int i = 0; i < mZoneFilter.length; i++) {
					if (i > 0) {
						bldr.append(" OR ");
					}
					bldr.append("device_type = ?");
				}
				selection = bldr.toString();
				args2 = mZoneFilter;
			} else {
				selection = null;
				args2 = null;
			}
			Uri zonesUri = Uri.withAppendedPath(
					HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
			return new CursorLoader(getActivity(), zonesUri, null,
					selection, args2, "name, zone_index");
		} else if (id == 1) {
			return new CursorLoader(
					getActivity(),
					Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
					new String[] { "chime_mode_enabled", "arming_level" },
					null, null, null);
		} else {
			return new CursorLoader(
					getActivity(),
					Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
					new String[] { "online" }, null, null, null);
		}
	}

	@Override
	public boolean onItemLongClick(final View view, int position, long id) {
		mClickHandler.handleLongClick(mChimesEnabled, view, id);

		// Returning true consumes the long press, so it is not also handled as a normal click.
		return true;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		int id = loader.getId();
		if (id == 0) {
			((ZonesCursorAdapter) mAdapter).swapCursor(cursor);
			setListShown(true);
			updateEmptyStatus();
			setRefreshing(false);
		} else if (id == 1) {
			// An empty cursor leaves the arming level and the chime flag as they were.
			if (cursor != null && cursor.moveToFirst()) {
				ArmingLevel level = ArmingLevel.getFromValue(cursor
						.getInt(cursor
								.getColumnIndex("arming_level")));
				mClickHandler.setArmingLevel(level);
				mAdapter.notifyDataSetChanged();

				mChimesEnabled = cursor.getInt(cursor
						.getColumnIndex("chime_mode_enabled")) == 1 ? true
						: false;
				// Rebuilds the host activity's options menu after the chime flag changes.
				getActivity().invalidateOptionsMenu();
			}
		} else if (id == 2) {
			// A null or empty cursor, or any value other than 1, counts as offline.
			mOnline = cursor != null && cursor.moveToFirst()
					&& cursor.getInt(cursor.getColumnIndex("online")) == 1;
			mClickHandler.setOnline(mOnline);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == 0) {
			((ZonesCursorAdapter) mAdapter).swapCursor(null);
		}

		setRefreshing(false);
	}

	@Override
	public void onRefresh() {
		// Offline devices and demo mode send nothing and leave the local rows untouched.
		if (!isConnectedAndOnline(mDeviceId, mOnline) || App.sDemoMode) {
			setRefreshing(false);
			return;
		}

		// Only this panel's zone rows get desired_bypassed -1.
		ContentValues cv = new ContentValues(1);
		cv.put("desired_bypassed", -1);
		mResolver.update(HelixZonesTable.CONTENT_URI_NO_NOTICE, cv,
				"device_id_fkey = ?", new String[] { mDeviceId });

		cv = new ContentValues(1);
		// The panel row's highest_index_zone goes back to 0 before the request below is sent.
		cv.put("highest_index_zone", 0);
		mResolver.update(HelixesTable.CONTENT_URI_NO_NOTICE, cv,
				"device_id_fkey = ?",
				new String[] { mDeviceId });

		setRefreshing(true);
		CommPathChooser.getBestPath(mDeviceId).requestHighestUsedIndices(
				mDeviceId);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("device_id", mDeviceId);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onSocketConnected() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onSocketDisconnected() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();

		IntentFilter filter = new IntentFilter("ACTION_ZONE_BYPASS_FAILED");

		mBroadcastMan.registerReceiver(mReceiver, filter);

		// Both branches only redraw the list, so its rows pick up the connection state as it
		// stands at this start.
		if (CommPathChooser.getBestPath(mDeviceId).isConnected()) {
			onSocketConnected();
		} else {
			onSocketDisconnected();
		}
	}

	@Override
	public void onStop() {
		mClickHandler.destroy();
		mBroadcastMan.unregisterReceiver(mReceiver);

		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mResolver = getActivity().getContentResolver();
		mClickHandler = new ZoneClickHandler(getActivity(),
				getChildFragmentManager(), mDeviceId);
		// Runs before the loaders start, so the empty text, and any zone filter, are in place by
		// the time loader 0 builds its query.
		setZoneTypeFilter();
		mSwipe.setEnabled(true);
		// The list stays hidden until loader 0 delivers its first cursor.
		setListShown(false);
		LoaderManager.getInstance(this).initLoader(0, null, this);
		LoaderManager.getInstance(this).initLoader(1, null, this);
		LoaderManager.getInstance(this).initLoader(2, null, this);
	}

	protected void setZoneTypeFilter() {
		setEmptyText(R.string.no_security_zones);
	}
}
