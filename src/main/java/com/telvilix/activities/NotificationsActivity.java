/*
 * Edits notification settings for one device, when EXTRA_DEVICE_ID is given, or for every device.
 * Pending edits live in the desired_event column of the notifications table next to the saved
 * event value. A CursorLoader watches SECURITY rows that have a desired_event, and onLoadFinished
 * rebuilds mChangeMap from every row whose desired value differs from its saved one. That map
 * enables the save item and makes back or up show an abandon prompt. saveChanges sends each entry
 * to the server and finishes; rejectChanges clears the pending values, and it runs on a fresh
 * start and on abandon.
 */
package com.telvilix.activities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.AppContentProvider;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.NotificationsTable;
import com.telvilix.enums.EventType;
import com.telvilix.enums.NotificationEvent;
import com.telvilix.fragments.NotificationTemplateDialogFragment;
import com.telvilix.fragments.NotificationsListFragment;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.widgets.StyledSnackbar;

import java.util.HashMap;

import org.json.JSONObject;

public class NotificationsActivity extends BaseActivity
	implements LoaderManager.LoaderCallbacks<Cursor>, NotificationsTable {
	
	/**
	 * Pending edits keyed by device_id_fkey; if two changed rows share a device, the later cursor
	 * row replaces the earlier one.
	 */
	private final HashMap<String, JSONObject> mChangeMap = new HashMap<>();
	/**
	 * Kept at 1 or more; the template menu item shows only when it exceeds 1.
	 */
	private int                               mDeviceCount;
	private String                            mDeviceId;
	private Snackbar                          mSnackbar;
	private View                              mView;
	
	/**
	 * Returns true when there is nothing pending (desired empty) and false when only current is
	 * empty. Otherwise it compares the email, push and sms flags of each non-hidden
	 * NotificationEvent, treating a missing event object or flag as false. For example, a current
	 * event with email true against a desired event without an email key compares true to false
	 * and returns false. Any parse error also returns false.
	 */
	private boolean compareJson(String currentJson, String desiredJson) {
		if (TextUtils.isEmpty(desiredJson)) {
			return true;
		}
		if (TextUtils.isEmpty(currentJson)) {
			return false;
		}
		
		try {
			JSONObject current = new JSONObject(currentJson);
			JSONObject desired = new JSONObject(desiredJson);
			
			for (NotificationEvent event : NotificationEvent.values()) {
				if (event.shouldHide()) {
					continue;
				}
				String eventString = event.getJsonString();
				
				JSONObject currentEvent = current.optJSONObject(eventString);
				if (currentEvent == null) {
					currentEvent = new JSONObject();
				}
				JSONObject desiredEvent = desired.optJSONObject(eventString);
				if (desiredEvent == null) {
					desiredEvent = new JSONObject();
				}
				
				boolean currentEmail = currentEvent.optBoolean("email");
				boolean desiredEmail = desiredEvent.optBoolean("email");
				if (currentEmail != desiredEmail) {
					return false;
				}
				boolean currentPush = currentEvent.optBoolean("push");
				boolean desiredPush = desiredEvent.optBoolean("push");
				if (currentPush != desiredPush) {
					return false;
				}
				boolean currentSMS = currentEvent.optBoolean("sms");
				boolean desiredSMS = desiredEvent.optBoolean("sms");
				if (currentSMS != desiredSMS) {
					return false;
				}
			}
			
			// The two json objects matched in all regards!
			//
			return true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// Leaves at once only when no edit is pending; otherwise it asks first through the abandon
		// snackbar.
		if (mChangeMap.isEmpty()) {
			super.onBackPressed();
		} else {
			showAbandon();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (isFinishing()) {
			return;
		}
		
		setContentView(R.layout.activity_device_detail);
		mView = findViewById(R.id.content_detail);
		
		ContentResolver contentResolver = getContentResolver();
		
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mDeviceId = getIntent().getStringExtra("EXTRA_DEVICE_ID");
		Cursor cursor;
		
		// With no device id, the query counts all devices that are not suspended and whose
		// program_id is not 4096; with an id, it counts that device's row only if it is not
		// suspended.
		if (TextUtils.isEmpty(mDeviceId)) {
			cursor = contentResolver.query(DevicesTable.CONTENT_URI,
				new String[] { "device_id" },
				"program_id != 4096 AND suspended = 0", null, null);
		} else {
			Uri deviceUri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId);
			cursor = contentResolver.query(deviceUri, new String[] { "device_id" },
				"suspended = 0", null, null);
		}
		if (cursor != null) {
			mDeviceCount = cursor.getCount();
			cursor.close();
		}
		// A null cursor or zero rows still yields 1, which keeps the template item hidden.
		mDeviceCount = Math.max(1, mDeviceCount);
		
		FragmentManager fm = getSupportFragmentManager();
		NotificationsListFragment fragment =
			(NotificationsListFragment) fm.findFragmentById(R.id.content_detail);
		if (fragment == null) {
			fragment = new NotificationsListFragment();
			fragment.setDeviceId(mDeviceId);
			fm.beginTransaction().replace(R.id.content_detail, fragment, "notifications")
				.commitAllowingStateLoss();
		}
		// Clears leftover pending edits only on a fresh start; after recreation the edits in the
		// table are kept, so the user's unsaved changes survive.
		if (savedInstanceState == null) {
			rejectChanges();
		}
		
		// Starts the loader that fills mChangeMap; it reloads whenever the notifications table
		// changes.
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final Uri uri = CONTENT_URI;
		final String[] projection = {
			"_id", "device_id_fkey", "event", "desired_event", "is_new"
		};
		// Both queries take only SECURITY rows that have a desired_event, and a device id further
		// restricts them to that device's rows.
		return TextUtils.isEmpty(mDeviceId)
			? new CursorLoader(this, uri, projection,
			"desired_event IS NOT NULL AND event_type = ?",
			new String[] { EventType.SECURITY.toString() }, null)
			: new CursorLoader(this, uri, projection,
			"desired_event IS NOT NULL AND event_type = ? AND device_id_fkey = ?",
			new String[] { EventType.SECURITY.toString(), mDeviceId }, null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.notifications_menu, menu);
		return true;
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Rebuilt from scratch on every load, so an edit that is set back to match the saved value
		// drops out of the map.
		mChangeMap.clear();
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String id = cursor.getString(cursor.getColumnIndex("_id"));
				String id_fkey = cursor.getString(cursor.getColumnIndex("device_id_fkey"));
				String event = cursor.getString(cursor.getColumnIndex("event"));
				String desiredEvent = cursor.getString(cursor.getColumnIndex("desired_event"));
				int is_new = cursor.getInt(cursor.getColumnIndex("is_new"));
				
				boolean newBool = is_new == 1;
				// Adds a row only when its desired value is present and differs from the saved
				// event; that desired JSON, tagged with the device id, becomes the payload.
				if (!compareJson(event, desiredEvent) && !TextUtils.isEmpty(desiredEvent)) {
					try {
						JSONObject currentEvent = new JSONObject(desiredEvent);
						currentEvent.put("deviceId", id_fkey);
						// New rows get no id, so saveChanges creates notifications for them
						// instead of updating existing ones.
						if (!newBool) {
							currentEvent.put("id", id);
						}
						mChangeMap.put(id_fkey, currentEvent);
					}
					catch (Exception ignore) {
					}
				}
			} while (cursor.moveToNext());
		}
		
		// Refreshes the menu so the enabled state of the save item follows the new map.
		invalidateOptionsMenu();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		
		if (id == R.id.save) {
			saveChanges();
			return true;
		}
		else if (id == R.id.template) {
			NotificationTemplateDialogFragment
				.newInstance()
				.show(getSupportFragmentManager(),
					"notification_template");
			return true;
		}
		else if (id == android.R.id.home) {
			// Up navigation with pending edits shows the abandon prompt instead of leaving; with
			// none it falls through to the default handling.
			if (!mChangeMap.isEmpty()) {
				showAbandon();
				return true;
			}
		}
		
		return super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Offers templates only when more than one device is counted; save is enabled only while
		// edits are pending.
		menu.findItem(R.id.template).setVisible(mDeviceCount > 1);
		menu.findItem(R.id.save).setEnabled(!mChangeMap.isEmpty());
		return super.onPrepareOptionsMenu(menu);
	}
	
	private void rejectChanges() {
		ContentResolver contentResolver = getContentResolver();
		ContentValues contentValues = new ContentValues();
		contentValues.putNull("desired_event");
		
		// Deletes unsaved new rows and nulls desired_event, for all devices or just mDeviceId, so
		// the loader then finds no changes.
		if (TextUtils.isEmpty(mDeviceId)) {
			contentResolver.delete(CONTENT_URI, "is_new = 1", null);
			contentResolver.update(CONTENT_URI, contentValues, null, null);
		} else {
			contentResolver.delete(CONTENT_URI,
				"is_new = 1 AND device_id_fkey = ?",
				new String[] { mDeviceId });
			contentResolver.update(CONTENT_URI, contentValues,
				"device_id_fkey = ?", new String[] { mDeviceId });
		}
	}
	
	private void saveChanges() {
		// Demo mode applies the pending values straight to the local database: desired_event
		// overwrites event where present, new rows become ordinary ones, and the pending column is
		// then cleared.
		if (App.sDemoMode) {
			SQLiteDatabase db = AppContentProvider.getRawDatabase();
			db.execSQL("UPDATE notifications SET event = COALESCE(desired_event, event), is_new = 0 WHERE event_type = '"
				+ EventType.SECURITY.toString() + "'");
			db.execSQL("UPDATE notifications SET desired_event = " + null + " WHERE event_type = '"
				+ EventType.SECURITY.toString() + "'");
			finish();
			return;
		}
		
		// The id and deviceId keys are pulled out and removed on this thread before queuing, so
		// each request sends only the event settings. A successful request is followed by a fresh
		// fetch of that device's notifications, which is passed to handleDeviceNotifications.
		for (final JSONObject current : mChangeMap.values()) {
			if (current.has("id")) {
				final String id = current.optString("id");
				current.remove("id");
				final String deviceId = current.optString("deviceId");
				current.remove("deviceId");
				App.sMainExecutor.execute(
					() -> {
						if (AlulaRequest.updateDeviceNotifications(id, current)) {
							AlulaResponse.handleDeviceNotifications(this,
								AlulaRequest.getDeviceNotifications(deviceId));
						}
					});
			} else if (current.has("deviceId")) {
				final String deviceId = current.optString("deviceId");
				current.remove("deviceId");
				App.sMainExecutor.execute(
					() -> {
						if (AlulaRequest.createDeviceNotifications(deviceId, current)) {
							AlulaResponse.handleDeviceNotifications(this,
								AlulaRequest.getDeviceNotifications(deviceId));
						}
					});
			}
		}
		
		// Finishes right after queuing the requests, without waiting for them to return.
		finish();
	}
	
	private void showAbandon() {
		// Shows at most one abandon snackbar at a time; choosing abandon discards the pending
		// edits and closes the screen.
		if (mSnackbar == null || !mSnackbar.isShownOrQueued()) {
			mSnackbar = StyledSnackbar.make(mView, R.string.abandon_changes, Snackbar.LENGTH_INDEFINITE);
			mSnackbar.setAction(R.string.abandon, v -> {
				rejectChanges();
				finish();
			});
			mSnackbar.show();
		}
	}
}
