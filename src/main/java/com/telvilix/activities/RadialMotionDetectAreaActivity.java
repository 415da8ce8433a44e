/*
 * Lets the user edit a camera's radial motion-detection mask and send it to the device. Loader 0
 * reads the device name from the local provider for the toolbar title, and loader 1 reads the
 * stored "detect_area" JSON into mDetectMask and passes it to the view. Each tap on the view
 * copies its mask into mNewDetectMask and enables Save and Cancel only while that differs from the
 * stored mask. Save runs on mTaskExecutor, sends the view's normalized area to the camera and, on
 * success, writes mNewDetectMask back to the provider. Cancel reloads loader 1.
 */
package com.telvilix.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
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
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.RadialMotionDetectionAreaView;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;

public class RadialMotionDetectAreaActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	/**
	 * Runs both the refresh and the save tasks, and is shut down in onDestroy.
	 */
	private final ThreadPoolExecutor mTaskExecutor = AsyncTask
			.newCachedThreadPool();

	private Button mSave;
	private Button mCancel;
	private String mDeviceId;
	/**
	 * Baseline mask as last read from the provider; it starts as an empty array, so the view gets
	 * an empty mask when no row or value exists.
	 */
	private JSONArray mDetectMask = new JSONArray();
	/**
	 * Latest mask taken from the view on a tap; this is what gets written to the provider after a
	 * successful save.
	 */
	private JSONArray mNewDetectMask = new JSONArray();
	private RadialMotionDetectionAreaView mDetectArea;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.options_cancel) {
			// Restarting loader 1 runs the query again, so onLoadFinished puts the stored mask
			// back into the view and drops the unsaved edits.
			getSupportLoaderManager().restartLoader(1, null, this);
			mSave.setEnabled(false);
			mCancel.setEnabled(false);
		} else if (id == R.id.options_save) {
			if (App.isConnected(this)) {
				// Both buttons are disabled before the task starts, so a second tap cannot queue
				// another save; onPostExecute re-enables them only on failure.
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
			mNewDetectMask = mDetectArea.getAreaMask();
			// The dirty check compares JSON text. For example, a stored "[1,0]" and a view mask of
			// "[1,0]" leave both buttons disabled, while any difference enables both.
			mSave.setEnabled(!mDetectMask.toString().equals(mNewDetectMask.toString()));
			mCancel.setEnabled(!mDetectMask.toString().equals(mNewDetectMask.toString()));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing())
			return;

		setContentView(R.layout.activity_radial_motion_detect_area);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setSubtitle(getString(R.string.pref_camera_motion_detection_area));

		// Restored state wins over the intent; if the bundle has no "device_id", mDeviceId stays
		// null and both loader URIs are built from it.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("device_id"))
				mDeviceId = savedInstanceState
						.getString("device_id");
		} else {
			Intent intent = getIntent();
			mDeviceId = intent.getStringExtra("EXTRA_DEVICE_ID");
		}

		mDetectArea = findViewById(R.id.detect_area);
		mDetectArea.setOnClickListener(this);
		mCancel = findViewById(R.id.options_cancel);
		mCancel.setOnClickListener(this);
		mSave = findViewById(R.id.options_save);
		mSave.setOnClickListener(this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Any id other than 0 builds the camera mask loader; this class only uses ids 0 and 1.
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
			// When the cursor is empty, the value is empty or the JSON fails to parse, mDetectMask
			// keeps its previous value, and that value is still pushed to the view.
			if ((c != null) && c.moveToFirst()) {
				String mask = c.getString(c
						.getColumnIndex("detect_area"));
				if (!TextUtils.isEmpty(mask))
					try {
						mDetectMask = new JSONArray(mask);
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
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

		// The name loader starts at once, while the mask loader is started through
		// HandledRunnable.executeDelayed(100).
		getSupportLoaderManager().initLoader(0, null, this);
		HandledRunnable runnable = new HandledRunnable() {
			@Override
			public void run() {
				getSupportLoaderManager().initLoader(1, null,
						RadialMotionDetectAreaActivity.this);
			}
		};
		runnable.executeDelayed(100);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saving the id lets onCreate read it back from the bundle when the activity is recreated.
		outState.putString("device_id", mDeviceId);

		super.onSaveInstanceState(outState);
	}

	private void refreshDetectionArea() {
		// Fetches camera info and hands it to CameraResponse.handleCamera, which decides success;
		// in demo mode no request is made and success is reported. This task does not touch the
		// mask view itself.
		new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
			// Holds whichever indefinite snackbar is showing ("refreshing" or the failure prompt),
			// so that it can be dismissed later.
			private Snackbar mSnackbar;

			@Override
			protected Boolean doInBackground(Void... params) {
				if (App.sDemoMode)
					return true;

				String results = CameraRequest.getInfo(mDeviceId);
				return CameraResponse.handleCamera(
						RadialMotionDetectAreaActivity.this, mDeviceId, results);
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
				// Reuses onCancelled to dismiss the progress snackbar before the outcome is shown.
				onCancelled();
				if (result) {
					StyledSnackbar
							.make(mSave, R.string.refresh_motion_area_success,
									Snackbar.LENGTH_LONG).show();
					// A successful refresh treats the screen as having no pending edits, so both
					// buttons are turned off.
					mSave.setEnabled(false);
					mCancel.setEnabled(false);
				} else {
					// On failure, the Retry action calls refreshDetectionArea again, which starts
					// a fresh task with its own snackbar.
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

				// The camera receives mDetectArea.normalize(), while the provider stores
				// mNewDetectMask. Both come from the same view but in different forms.
				boolean success = CameraRequest.adjustRadialMotionDetectionArea(
						mDeviceId,
						mDetectArea.normalize());
				// The local row is updated only after the camera accepts the change, so a failed
				// request leaves the stored mask unchanged.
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
				// After success both buttons stay disabled. After failure both come back on so the
				// user can retry or cancel, and the error snackbar is skipped if the activity is
				// finishing.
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
