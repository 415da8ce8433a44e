/*
 * Loads a device's display name and stored coordinates, shows them as a draggable marker on a map
 * inside a non-cancelable dialog, and on Next saves the dropped position back to the device's
 * location row. The constructor queries both content tables. showStep inflates the map layout, and
 * once the dialog shows, the map fragment is found and loads asynchronously, calling onMapReady to
 * place the marker and camera. A finished drag records the new position, which the positive button
 * writes only if one was recorded, possibly also sending it to the panel. Both buttons and
 * destroyStep remove the map fragment.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.libraries.maps.CameraUpdateFactory;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.OnMapReadyCallback;
import com.google.android.libraries.maps.SupportMapFragment;
import com.google.android.libraries.maps.UiSettings;
import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.Marker;
import com.google.android.libraries.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.wizards.WizardStep;

import java.util.concurrent.TimeUnit;

/**
 * Confirm location will use the map as a visual to show the current location of the panel. The user
 * can touch and drag the marker to a new location. The final touch location will be saved as the
 * new location of the panel.
 */
public class ConfirmLocationStep extends WizardStep implements OnMapReadyCallback, GoogleMap.OnMarkerDragListener {

	/**
	 * Original position read in the constructor; it is 0,0 when no location row is found.
	 */
	private final LatLng mLatLng;
	private final FragmentManager mFragMan;
	private final String mDeviceId;
	private final String mName;
	private AlertDialog mAlert;
	private SupportMapFragment mMapFragment;
	/**
	 * Stays null until a drag ends, so pressing Next without moving the marker saves nothing.
	 */
	private LatLng mNewLocation;

	public ConfirmLocationStep(Context context, String deviceId) {
		super(context);
		mDeviceId = deviceId;

		// Grab the location and name of the current device
		final ContentResolver cr = context.getContentResolver();
		// Name
		final Uri name_uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId);
		final String[] name_projection = new String[] {"name"};
		final Cursor name_cursor = cr.query(name_uri, name_projection, null, null, null);
		String name = null;
		if (name_cursor != null) {
			if (name_cursor.moveToFirst()) {
				final int index = name_cursor.getColumnIndex("name");
				name = name_cursor.getString(index);
			}
			name_cursor.close();
		}
		// A missing row or an empty name falls back to a generic panel label, used as the marker
		// title.
		if (TextUtils.isEmpty(name)) {
			mName = mContext.getString(R.string.your_panel);
		} else {
			mName = name;
		}
		// Location
		double latitude = 0;
		double longitude = 0;
		final Uri location_uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId);
		final String[] location_projection = new String[] {"latitude", "longitude"};
		final Cursor location_cursor = cr.query(location_uri, location_projection, null, null, null);
		if (location_cursor != null) {
			if (location_cursor.moveToFirst()) {
				final int latIndex = location_cursor.getColumnIndex("latitude");
				final int longIndex = location_cursor.getColumnIndex("longitude");
				latitude = location_cursor.getDouble(latIndex);
				longitude = location_cursor.getDouble(longIndex);
			}
			location_cursor.close();
		}
		mLatLng = new LatLng(latitude, longitude);

		// The context must be an AppCompatActivity, or this cast fails; its fragment manager owns
		// the map fragment that is found and removed later.
		mFragMan = ((AppCompatActivity) mContext).getSupportFragmentManager();
	}

	@Override
	public void destroyStep() {
		if (mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}
		removeFragment();
	}

	private void removeFragment() {
		// The guard makes removal repeatable, since the cancel button, the next button and
		// destroyStep can all reach here.
		if (mMapFragment == null) {
			return;
		}

		mFragMan.beginTransaction()
				.remove(mMapFragment)
				.commit();
		mMapFragment = null;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		final UiSettings settings = googleMap.getUiSettings();
		settings.setZoomControlsEnabled(true);
		settings.setTiltGesturesEnabled(false);

		googleMap.addMarker(new MarkerOptions()
				.position(mLatLng)
				.title(mName)
				.draggable(true));
		googleMap.setOnMarkerDragListener(this);

		/*
		 * Zoom in to level 20 (or as far as the map can go) so the marker
		 * can be touched and dragged to fine tune the location.
		 */
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 20));
	}

	@Override
	public void onMarkerDragEnd(Marker location) {
		// Each drag end overwrites the last one, so only the final drop is saved.
		mNewLocation = location.getPosition();
		final double distance = SphericalUtil.computeDistanceBetween(mLatLng, mNewLocation);
	}

	@Override
	public void onMarkerDrag(Marker location) {}

	@Override
	public void onMarkerDragStart(Marker location) {}

	@Override
	public void showStep() {
		final View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_location, null, false);

		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_confirm_panel_location_title);
		builder.setView(layout);

		builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
			mAlert = null;
			if (mListener != null) {
				mListener.cancelWizard();
			}
			removeFragment();
		});

		builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
			if (mListener != null) {
				// The location is written only when a listener is set and the marker was moved.
				if (mNewLocation != null) {
					updateLocation();
				}
				mListener.showNextWizardStep();
			}
			mAlert = null;
			removeFragment();
		});

		mAlert = builder.create();
		mAlert.setOnShowListener(dialog -> {
			// The fragment is looked up once the dialog is showing, with its inflated layout
			// attached; getMapAsync later calls onMapReady on this step.
			mMapFragment = (SupportMapFragment) mFragMan.findFragmentById(R.id.map);
			mMapFragment.getMapAsync(ConfirmLocationStep.this);
		});
		mAlert.show();
	}

	/**
	 * Truncate the lat/long values by rounding down to 6 decimal places
	 */
	private void updateLocation() {
		// Example: latitude 12.3456789 gives floor(12345678.9) = 12345678, so 12.345678;
		// -12.3456789 gives floor(-12345678.9) = -12345679, so -12.345679, as floor goes toward
		// negative infinity.
		final double latitude = Math.floor(mNewLocation.latitude * 1e6) / 1e6;
		final double longitude = Math.floor(mNewLocation.longitude * 1e6) / 1e6;

		final ContentValues values = new ContentValues();
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		final Uri uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId);
		final ContentResolver cr = mContext.getContentResolver();
		// The local row is updated first, so the stored coordinates change even when the panel is
		// not connected.
		cr.update(uri, values, null, null);

		if (CommPathChooser.getBestPath(mDeviceId).isConnected()) {
			CommPathChooser.getBestPath(mDeviceId).requestLocationUpdate(mDeviceId, latitude, longitude);
			// After the update is sent, a location request goes out over the shared web socket 10
			// seconds later on the app's scheduled executor.
			App.sScheduledExecutor.schedule(() -> SharedWebSocket.getInstance().requestLocation(mDeviceId), 10000, TimeUnit.MILLISECONDS);
		}
	}

}
