/*
 * Lets the user edit a camera's grid-based motion-detection mask over a snapshot of the camera and
 * send it to the device. The grid's rows, columns and grouping come from CameraUtils, keyed by
 * mHardwareId. The snapshot is taken from App.sBitmapLruCache by device id. Loader 0 supplies the
 * title and loader 1 supplies the stored mask, which becomes the baseline in mDetectMask. Grid
 * taps, select-all and clear-all all go through configureButtons, which sets mNewDetectMask and
 * the Save/Cancel state. Save sends mNewDetectMask to the camera and, on success, writes the same
 * text to the provider. Refresh re-fetches camera info.
 */
package com.telvilix.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.network.remote.handlers.CameraResponse;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.RectangularMotionDetectionAreaView;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class RectangularMotionDetectAreaActivity extends BaseActivity
		implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	private final ThreadPoolExecutor mTaskExecutor = AsyncTask
			.newCachedThreadPool();

	/**
	 * Shows the rounded snapshot, or nothing when the cache has no bitmap for this device.
	 */
	private ImageView mLiveCapture;
	private Button mSave;
	private Button mCancel;
	private String mDeviceId;
	/**
	 * Selects the grid geometry and the minimum row count a stored mask must meet; it is kept
	 * across recreation next to mDeviceId.
	 */
	private String mHardwareId;
	private JSONArray mDetectMask = new JSONArray();
	private JSONArray mNewDetectMask = new JSONArray();
	private RectangularMotionDetectionAreaView mDetectArea;

	/**
	 * Copies the view's mask into mNewDetectMask and enables both buttons only when its JSON text
	 * differs from the stored baseline. For example, if select-all produces exactly the stored
	 * text, the buttons stay off.
	 */
	private void configureButtons() {
		mNewDetectMask = mDetectArea.getAreaMask();
		boolean visible = !mDetectMask.toString().equals(mNewDetectMask.toString());
		mSave.setEnabled(visible);
		mCancel.setEnabled(visible);
	}

	/**
	 * Builds the snapshot drawable on a background thread. The corner radius is min(width, height)
	 * / 16, so a 640x360 bitmap gets 22.5 px corners. A cache miss returns null, and
	 * setImageDrawable(null) leaves the view empty.
	 */
	private void getSnapshot() {
		new AsyncTask<Void, Void, RoundedBitmapDrawable>(mTaskExecutor) {
			@Override
			protected RoundedBitmapDrawable doInBackground(Void... params) {
				CacheableBitmapDrawable drawable = App.sBitmapLruCache
						.get(mDeviceId);
				if (drawable != null) {
					Bitmap bitmap = drawable.getBitmap();
					RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory
							.create(getResources(), bitmap);
					roundedBitmapDrawable.setCornerRadius(Math.min(
							bitmap.getWidth(), bitmap.getHeight()) / 16f);
					return roundedBitmapDrawable;
				}
				return null;
			}

			@Override
			protected void onPostExecute(RoundedBitmapDrawable result) {
				mLiveCapture.setImageDrawable(result);
			}
		}.execute(true);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.options_cancel) {
			// Restarting loader 1 reloads the stored mask into the grid, which discards unsaved
			// edits.
			getSupportLoaderManager().restartLoader(1, null, this);
			mSave.setEnabled(false);
			mCancel.setEnabled(false);
		} else if (id == R.id.options_select_all) {
			// Select-all and clear-all change the grid directly, so the dirty state must be
			// recomputed afterwards.
			mDetectArea.selectAll();
			configureButtons();
		} else if (id == R.id.options_clear_all) {
			mDetectArea.clear();
			configureButtons();
		} else if (id == R.id.options_save) {
			if (App.isConnected(this)) {
				// Disabled before the save so a repeated tap cannot start a second request;
				// onPostExecute restores them only on failure.
				mSave.setEnabled(false);
				mCancel.setEnabled(false);
				saveDetectionArea();
			} else
				StyledSnackbar
						.make(mSave, R.string.toast_no_network,
								Snackbar.LENGTH_LONG).show();
		} else if (id == R.id.refresh) {
			refreshDetectionArea();
		} else if (id == R.id.detect_area) {
			configureButtons();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing())
			return;

		setContentView(R.layout.activity_rectangular_motion_detect_area);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setSubtitle(getString(R.string.pref_camera_motion_detection_area));

		if (savedInstanceState != null) {
			// The hardware id is read back only when "device_id" is present; otherwise both ids
			// stay null.
			if (savedInstanceState.containsKey("device_id")) {
				mDeviceId = savedInstanceState.getString("device_id");
				mHardwareId = savedInstanceState.getString("hardware_id");
			}
		} else {
			Intent intent = getIntent();
			mDeviceId = intent.getStringExtra("EXTRA_DEVICE_ID");
			mHardwareId = intent.getStringExtra("hardwareId");
		}

		mLiveCapture = findViewById(R.id.live_capture);
		// The snapshot is requested before the grid is configured; the two do not depend on each
		// other.
		getSnapshot();
		mDetectArea = findViewById(R.id.detect_area);
		// The grid shape must be set from the hardware id before loader 1 delivers a mask, because
		// onLoadFinished checks the mask against the same row count.
		mDetectArea.setRows(CameraUtils.getAreaRows(mHardwareId));
		mDetectArea.setColumns(CameraUtils.getAreaColumns(mHardwareId));
		mDetectArea.setGroupFactor(CameraUtils.getAreaGrouping(mHardwareId));
		mDetectArea.setOnClickListener(this);
		mCancel = findViewById(R.id.options_cancel);
		mSave = findViewById(R.id.options_save);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Id 0 queries the device name; every other id queries the camera's mask column.
		if (id == 0)
			return new CursorLoader(this, Uri.withAppendedPath(
					DevicesTable.CONTENT_URI, mDeviceId),
					new String[] { "name" }, null, null,
					null);
		else
			return new CursorLoader(this, Uri.withAppendedPath(
					CamerasTable.CONTENT_URI, mDeviceId),
					new String[] { "detect_area" }, null,
					null, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.motion_area_menu, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		mTaskExecutor.shutdown();
		super.onDestroy();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		int id = loader.getId();
		if (id == 0) {
			if ((c != null) && c.moveToFirst()) {
				String name = c.getString(c
						.getColumnIndex("name"));
				getSupportActionBar().setTitle(name);
			}
		} else if (id == 1) {
			if ((c != null) && c.moveToFirst()) {
				String mask = c.getString(c
						.getColumnIndex("detect_area"));
				if (!TextUtils.isEmpty(mask))
					try {
						mDetectMask = new JSONArray(mask);
						// A stored mask with fewer entries than the grid has rows is replaced by
						// an empty array. For example, a 4-entry array for a 6-row grid is
						// discarded. Malformed JSON leaves mDetectMask unchanged.
						if (mDetectMask.length() < CameraUtils.getAreaRows(mHardwareId))
							mDetectMask = new JSONArray("[]");
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
			// The view receives the baseline even when nothing was read, which is the initial
			// empty array on first load.
			mDetectArea.setAreaMask(mDetectMask);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			refreshDetectionArea();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isFinishing())
			return;

		// Loader 1 starts through a 100 ms delayed HandledRunnable, after loader 0 is initialised.
		getSupportLoaderManager().initLoader(0, null, this);
		HandledRunnable runnable = new HandledRunnable() {
			@Override
			public void run() {
				getSupportLoaderManager().initLoader(1, null,
						RectangularMotionDetectAreaActivity.this);
			}
		};
		runnable.executeDelayed(100);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Both ids are needed on recreation: the device id for the queries and the hardware id for
		// the grid shape.
		outState.putString("device_id", mDeviceId);
		outState.putString("hardware_id", mHardwareId);

		super.onSaveInstanceState(outState);
	}

	private void refreshDetectionArea() {
		new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
			private Snackbar mSnackbar;

			@Override
			protected Boolean doInBackground(Void... params) {
				// Demo mode skips the network and reports success.
				if (App.sDemoMode)
					return true;

				String results = CameraRequest.getInfo(mDeviceId);
				return CameraResponse.handleCamera(
						RectangularMotionDetectAreaActivity.this, mDeviceId,
						results);
			}

			@Override
			protected void onCancelled() {
				if (mSnackbar != null) {
					mSnackbar.dismiss();
					mSnackbar = null;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				onCancelled();
				if (result) {
					StyledSnackbar
							.make(mSave, R.string.refresh_motion_area_success,
									Snackbar.LENGTH_LONG).show();
					mSave.setEnabled(false);
					mCancel.setEnabled(false);
				} else {
					// The failure snackbar stays until dismissed, and its Retry action starts a
					// new refresh task.
					mSnackbar = StyledSnackbar
							.make(mSave, R.string.refresh_motion_area_failed,
									Snackbar.LENGTH_INDEFINITE);
					mSnackbar.setAction(R.string.retry,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									refreshDetectionArea();
								}
							});
					mSnackbar.show();
				}
			}

			@Override
			protected void onPreExecute() {
				if (mSnackbar != null) {
					mSnackbar.dismiss();
					mSnackbar = null;
				}
				mSnackbar = StyledSnackbar.make(mSave, R.string.refreshing,
						Snackbar.LENGTH_INDEFINITE);
				mSnackbar.show();
			}
		}.execute(true);
	}

	private void saveDetectionArea() {
		new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

			@Override
			protected Boolean doInBackground(Void... params) {
				if (App.sDemoMode)
					return true;

				// The raw mask from the view is sent, and the same object is stored below, so the
				// camera and the local row get identical text.
				boolean success = CameraRequest.adjustRectangularMotionDetectionArea(
						mDeviceId, mNewDetectMask);
				if (success) {
					ContentValues values = new ContentValues();
					values.put("detect_area",
							mNewDetectMask.toString());
					getContentResolver().update(
							Uri.withAppendedPath(CamerasTable.CONTENT_URI,
									mDeviceId), values, null, null);
				}
				return success;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// The task's onCancelled runs first; this anonymous task does not override it.
				onCancelled();
				// After success both buttons stay off. After failure they are re-enabled, and an
				// error snackbar appears unless the activity is finishing.
				mSave.setEnabled(!result);
				mCancel.setEnabled(!result);
				if (!result && !isFinishing()) {
					StyledSnackbar
							.make(mSave, R.string.adjust_motion_detect_area_failed,
									Snackbar.LENGTH_LONG).show();
				}
			}
		}.execute(true);
	}
}
