/*
 * Builds the zone tabs for one panel. Loader 2 reads each zone's device type and input index,
 * determineTabs groups them into categories, and setupView turns the category list into a
 * ViewPager2 adapter with tabs in the host activity's TabLayout. Loaders 0 and 1 track the
 * device's online flag and the panel's chime setting, which drive the chime menu item. Loader
 * results schedule view and menu updates through the HandledRunnable fields instead of running
 * them inline. The chime item writes the new setting to the local panel row and, outside demo
 * mode, also sends it to the panel.
 */
package com.telvilix.fragments.panels.helix.security;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.BaseHelixActivity;
import com.telvilix.activities.SystemEventsActivity;
import com.telvilix.adapters.ZonesViewPagerAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.fragments.SocketAwareFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.users.HelixUser;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.StyledSnackbar;

import java.util.ArrayList;
import java.util.HashSet;

@SuppressWarnings("deprecation")
public class ZonesPagerFragment extends SocketAwareFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, HelixZonesTable {
	private static final String TAG = "ZonesPagerFragment";

	private final HandledRunnable mMenuRunner = new HandledRunnable() {

		@Override
		public void run() {
			getActivity().invalidateOptionsMenu();
		}
	};
	private final HandledRunnable mViewRunner = new HandledRunnable() {

		@Override
		public void run() {
			setupView();
		}
	};
	private ViewPager2 mPager;
	private TabLayout mTabs;
	private int mCurrentPage;
	private TextView mNoZones;
	private Cursor mCursor;
	private boolean mOnline, mChimesEnabled;
	private DeviceType mDeviceType;
	private HelixUser mHelixUser;
	private AlertDialog mAlert;
	/**
	 * Holds the categories found on the previous pass; determineTabs compares against it to skip a
	 * rebuild when nothing changed.
	 */
	private HashSet<Integer> mPreviousIds = new HashSet<>();
	private TabLayoutMediator mMediator;

	/**
	 * Maps each zone's ZoneDeviceType to one category string id and ignores types with no case. It
	 * then orders the tabs: the attention tab first, the all-zones tab only when there are two or
	 * more categories, and then the categories in a fixed order. For example, {motion,
	 * door/window} gives [attention, all, door/window, motion], while {other} alone gives
	 * [attention, other]. It returns null when the category set equals the previous one, and an
	 * empty list when no zone maps to a category.
	 */
	private ArrayList<Integer> determineTabs() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		HashSet<Integer> set = new HashSet<Integer>();
		// A closed or missing cursor counts as no zones, so the set stays empty.
		if (mCursor != null && !mCursor.isClosed() && mCursor.moveToFirst()) {
			do {
				String deviceTypeString = mCursor
						.getString(mCursor.getColumnIndex("device_type"));
				int inputIndex = mCursor.getInt(mCursor.getColumnIndex("input_index"));
				ZoneDeviceType deviceType = ZoneDeviceType.getFromValue(deviceTypeString, inputIndex);
				switch (deviceType) {
				case GENERIC:
				case UNKNOWN:
				case REPEATER:
				case PENDANT_PANIC:
					set.add(R.string.other);
					break;

				case FLOOD_SENSOR:
				case HOME_DISASTER:
				case TEMPERATURE:
					set.add(R.string.environment);
					break;

				case INDOOR_PIR:
				case OUTDOOR_PIR:
				case PIR:
				case OPTEX_360_PIR:
					set.add(R.string.motion);
					break;

				case SMOKE:
				case HEAT_SENSOR:
				case CO:
				case EI_CO:
					set.add(R.string.fire_smoke_co);
					break;

				case MICRO:
				case EIGHT_ZONE:
				case TILT:
				case DWS:
				case OUTDOOR_DWS:
				case GLASS_BREAK:
				case GLASS_BREAK_LP:
					set.add(R.string.door_window);
					break;
				default:
					break;

				}
			} while (mCursor.moveToNext());
		}

		// Unchanged categories: no need to rebuild the tabs
		if (mPreviousIds.equals(set) && set.equals(mPreviousIds)) {
			// This includes two empty sets in a row, which setupView treats as empty only when the
			// pager has no pages.
			return null;
		}

		mPreviousIds = set;
		if (set.size() > 0) {
			ids.add(R.string.attention_zones);
			if (set.size() > 1) {
				ids.add(R.string.all_zones);
			}
			if (set.contains(R.string.door_window)) {
				ids.add(R.string.door_window);
			}
			if (set.contains(R.string.fire_smoke_co)) {
				ids.add(R.string.fire_smoke_co);
			}
			if (set.contains(R.string.motion)) {
				ids.add(R.string.motion);
			}
			if (set.contains(R.string.environment)) {
				ids.add(R.string.environment);
			}
			if (set.contains(R.string.other)) {
				ids.add(R.string.other);
			}
		}

		return ids;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is retained, so fields such as mPreviousIds and mCurrentPage outlive the
		// view; onDestroyView resets the ones tied to it.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == 0) {
			return new CursorLoader(
					getActivity(),
					Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
					new String[] { "online" }, null, null, null);
		} else if (id == 1) {
			return new CursorLoader(
					getActivity(),
					Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
					new String[] { "chime_mode_enabled",
							"max_zones" }, null, null, null);
		} else {
			return new CursorLoader(getActivity(),
					Uri.withAppendedPath(CONTENT_URI_DEVICE_ZONES, mDeviceId),
					new String[] { "device_type", "input_index" }, null,
					null, null);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.helix_security_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_helix_security, container,
				false);
	}

	@Override
	public void onDestroyView() {
		if (mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}
		// The tabs belong to the host activity, so they must be hidden here or they would stay
		// visible after this view is gone.
		mTabs.setVisibility(View.GONE);
		mMenuRunner.cancel();
		mViewRunner.cancel();
		if (mMediator != null) {
			mMediator.detach();
			mMediator = null;
		}
		mCursor = null;
		// Clearing the previous categories makes determineTabs return a full list for the next
		// view, whose pager starts with no adapter. Otherwise an unchanged category set would
		// leave that view showing the empty text.
		mPreviousIds = new HashSet<>();

		super.onDestroyView();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		int id = loader.getId();
		if (id == 0) {
			// A null or empty cursor, or any value other than 1, counts as offline; mOnline gates
			// the chime toggle in onOptionsItemSelected.
			mOnline = cursor != null && cursor.moveToFirst()
					&& cursor.getInt(cursor.getColumnIndex("online")) == 1;
			mMenuRunner.executeSingular(750);
		} else if (id == 1) {
			// The chime flag follows the same rule: no row means disabled, and
			// onPrepareOptionsMenu shows the flag as the item's checked state.
			mChimesEnabled = cursor != null && cursor.moveToFirst()
					&& cursor.getInt(cursor.getColumnIndex("chime_mode_enabled")) == 1;
			mMenuRunner.executeSingular(750);
		} else {
			// Kept for determineTabs and closed in onLoaderReset. The view is
			// rebuilt through mViewRunner, not inline.
			mCursor = cursor;
			mViewRunner.executeSingular(750);
			mMenuRunner.executeSingular(750);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == 2) {
			if (mCursor != null) {
				mCursor.close();
			}
			mCursor = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.events) {
			Intent intent = new Intent(getActivity(),
					SystemEventsActivity.class);
			intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
			startActivity(intent);
			return true;
		} else if (itemId == R.id.zone_chimes) {
			// When the device is not connected and online, the tap is still consumed, but the
			// check state and the setting stay unchanged.
			if (isConnectedAndOnline(mDeviceId, mOnline)) {
				item.setChecked(!item.isChecked());

				mChimesEnabled = item.isChecked();
				updateChimes();
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		boolean connectPlus = mDeviceType == DeviceType.CONNECT_PLUS;

		// The chime item shows only for a user allowed to set chimes on a CONNECT_PLUS device.
		menu.findItem(R.id.zone_chimes).setVisible(
				mHelixUser.getPermissions().canSetChimes() && connectPlus);
		menu.findItem(R.id.zone_chimes).setChecked(mChimesEnabled);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("deviceId", mDeviceId);
		outState.putInt("currentPage", mCurrentPage);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("currentPage")) {
				mCurrentPage = savedInstanceState.getInt("currentPage");
			}
			if (savedInstanceState.containsKey("deviceId")) {
				mDeviceId = savedInstanceState.getString("deviceId");
			}
		}

		// The cast requires a BaseHelixActivity host, whose TabLayout this fragment shares.
		mTabs = ((BaseHelixActivity) getActivity()).getTabs();
		mPager = view.findViewById(R.id.zones_pager);
		mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				mCurrentPage = position;
			}
		});
		mNoZones = view.findViewById(R.id.no_zones);
		// The user and the device type are read before the loaders start; onPrepareOptionsMenu
		// reads both.
		mHelixUser = HelixUser.getUser(getActivity(), mDeviceId);
		mDeviceType = DeviceType.determineDeviceType(getActivity(), mDeviceId);
		LoaderManager.getInstance(this).initLoader(0, null, this);
		LoaderManager.getInstance(this).initLoader(1, null, this);
		LoaderManager.getInstance(this).initLoader(2, null, this);
	}

	/**
	 * Applies the latest category list. A null list keeps the current pages unless there are none,
	 * and an empty list shows the no-zones text. Any other list replaces the adapter and the tab
	 * mediator.
	 */
	private void setupView() {
		RecyclerView.Adapter adapter = mPager.getAdapter();
		ArrayList<Integer> ids = determineTabs();
		if (ids == null) {
			if (adapter == null || adapter.getItemCount() == 0) {
				showEmpty();
			}
			return;
		}
		if (ids.size() > 0) {
			if (adapter != null) {
				// When the tab count changes, or on the first build, the page resets to index 1.
				// That is the all-zones tab when there are two or more categories, and the single
				// category tab otherwise.
				if (ids.size() != adapter.getItemCount()) {
					mCurrentPage = 1;
				}
			} else {
				mCurrentPage = 1;
			}
			ZonesViewPagerAdapter zAdapter = new ZonesViewPagerAdapter(this, mDeviceId, ids);
			mPager.setAdapter(zAdapter);
			mTabs.setTabGravity(TabLayout.GRAVITY_FILL);
			// More than three tabs scroll. For example, five categories give seven tabs in
			// scrollable mode, while one category gives two fixed tabs.
			if (ids.size() > 3) {
				mTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
			} else {
				mTabs.setTabMode(TabLayout.MODE_FIXED);
			}
			// Keeps every other page alive, with a floor of 1: seven tabs give a limit of 6, and
			// two tabs give 1.
			mPager.setOffscreenPageLimit(Math.max(zAdapter.getItemCount() - 1, 1));
			mPager.setCurrentItem(mCurrentPage, true);
			// The old mediator is detached before a new one binds the same TabLayout to the new
			// adapter.
			if (mMediator != null) {
				mMediator.detach();
			}
			mMediator = new TabLayoutMediator(mTabs, mPager, (tab, position) -> {
				tab.setText(ids.get(position));
			});
			mMediator.attach();
			mNoZones.setVisibility(View.GONE);
			mTabs.setVisibility(View.VISIBLE);
			mPager.setVisibility(View.VISIBLE);
			// Jump to the attention tab when any zone needs attention
			Cursor trouble = getActivity().getContentResolver().query(Uri.withAppendedPath(CONTENT_URI_DEVICE_ZONES, mDeviceId), null,
					"bypassed = 1 OR general_trouble = 1 OR low_battery_trouble = 1 OR sensor_eol_trouble = 1 OR sensor_malfunction_trouble = 1 OR supervisory_trouble = 1  OR alarm = 1 OR open = 1 OR momentary_open = 1 OR tamper = 1 OR protesting = 1",
					null, "name");
			if (trouble != null) {
				if (trouble.getCount() > 0) {
					mPager.setCurrentItem(0, true);
				} else {
					mPager.setCurrentItem(mCurrentPage, true);
				}

				trouble.close();
			} else {
				mPager.setCurrentItem(mCurrentPage, true);
			}
		} else {
			showEmpty();
		}
	}

	private void showEmpty() {
		mTabs.setVisibility(View.GONE);
		mPager.setVisibility(View.GONE);
		mNoZones.setVisibility(View.VISIBLE);
	}

	private void updateChimes() {
		ContentValues values = new ContentValues(1);
		// The local panel row is written in every mode; only outside demo mode is the change also
		// sent to the panel.
		values.put("chime_mode_enabled", mChimesEnabled);
		getActivity().getContentResolver().update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId), values, null, null);
		if (!App.sDemoMode) {
			CommPathChooser.getBestPath(mDeviceId).requestSetGlobalChime(mDeviceId, mChimesEnabled);
		}
		StyledSnackbar.make(mPager, mChimesEnabled ? R.string.zone_chimes_enabled : R.string.zone_chimes_disabled, 0).show();
	}

	@Override
	protected void onSocketConnected() {
	}

	@Override
	protected void onSocketDisconnected() {
	}
}
