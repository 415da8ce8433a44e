/*
 * Lets the user type or scan an eight-digit hex serial number and, once exactly eight digits are
 * present, turns it into a zone id and zone type that drive the ZoneIndexListAdapter. All input
 * paths end at the edit text: typing, a barcode scan result, a restored instance state in
 * onResume, and a configuration change. Each of these passes through the input filters and then
 * the text watcher, which either clears the list or calls handleSerialNumber. While the activity
 * is started, a local broadcast receiver shows a blocking dialog when an insufficient-resources
 * broadcast names this activity's device id.
 */
package com.telvilix.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.telvilix.R;
import com.telvilix.adapters.ZoneIndexListAdapter;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.util.AsyncTask;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

public class ZoneEnrollActivity extends BaseActivity implements View.OnClickListener, HelixZonesTable {
	/**
	 * Matches one or more hex digits. The input filter applies it to one character at a time, so
	 * it works as a single-character hex test.
	 */
	private static final Pattern sPattern = Pattern.compile("^\\p{XDigit}+$");
	private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();
	/**
	 * Registered in onStart and unregistered in onStop, so the dialog can only appear while the
	 * activity is visible.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (TextUtils.isEmpty(action))
				return;

			if (action.equals("ACTION_INSUFFICIENT_RESOURCES")) {
				final String deviceId = intent.getStringExtra("EXTRA_DEVICE_ID");
				// Broadcasts without a device id, or for a different device, are ignored.
				if (TextUtils.isEmpty(deviceId) || !deviceId.equals(mDeviceId))
					return;

				new AlertDialog.Builder(ZoneEnrollActivity.this)
					.setCancelable(false)
					.setTitle(R.string.insufficient_resources_title)
					.setMessage(R.string.insufficient_resources_message)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			}
		}
	};
	private ZoneIndexListAdapter mAdapter;
	private String mDeviceId;
	private String mSerialNumber;
	private InputMethodManager mImm;
	private StaggeredGridLayoutManager mLayoutManager;
	private TextInputEditText mEditText;
	private TextView mHeaderText;

	private void handleSerialNumber() {
		// The input is at most eight hex digits, so it always fits the mask. For example,
		// "1A002B3C" gives zoneId 0x1A002B3C. The type below comes from casting to int before the
		// unsigned shift: that gives 0x1A = 26, and "FF000001" gives 255 with no sign extension.
		final long zoneId = Long.parseLong(mSerialNumber, 16) & 0x00000000ffffffffL;
		// The top byte of the serial number encodes the zone device type
		final int zoneType = (int) zoneId >>> 24;

		// A type that resolves to UNKNOWN shows an error and clears the list; the later notify
		// still runs so the grid empties.
		if (ZoneDeviceType.getFromValue(zoneType, -1) == ZoneDeviceType.UNKNOWN) {
			StyledSnackbar.make(mEditText, R.string.invalid_serial_number, 0).show();
			hideList();
		}
		else {
			mAdapter.setZoneId(zoneId);
			mAdapter.setZoneType(zoneType);
			mAdapter.setSerialNumber(mSerialNumber);
			mHeaderText.setVisibility(View.VISIBLE);

			mImm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Resets the adapter to its empty markers (id 0, type 255, no serial) without notifying it;
	 * callers must call notifyDataSetChanged themselves.
	 */
	private void hideList() {
		mAdapter.setZoneId(0L);
		mAdapter.setZoneType(255);
		mAdapter.setSerialNumber(null);
		mHeaderText.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed scan is ignored.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
			case IntentIntegrator.REQUEST_CODE: {
				final IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
				if (scanResult == null || scanResult.getContents() == null)
					break;

				final String result = scanResult.getContents();
				if (TextUtils.isEmpty(result)) {
					StyledSnackbar.make(mEditText, R.string.invalid_serial_number, 0).show();
					break;
				}

				final String barcode = result.trim();
				if (TextUtils.isEmpty(barcode)) {
					StyledSnackbar.make(mEditText, R.string.invalid_serial_number, 0).show();
					break;
				}

				// Setting the text runs the input filters, so the barcode is reduced to upper-case
				// hex and cut to eight characters. The text watcher then decides whether to parse
				// it.
				mEditText.setText(barcode);
				break;
			}
		}
	}

	@Override
	public void onClick(final View view) {
		final int viewId = view.getId();
		if (viewId == R.id.scan_barcode)
			startScanner();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-reads the column count for the new configuration and re-applies the serial so the
		// grid is rebuilt.
		final int columns = getResources().getInteger(R.integer.columns);
		mLayoutManager.setSpanCount(columns);
		mEditText.setText(mSerialNumber);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base activity may already have finished it; skipping setup avoids touching views
		// that were never inflated.
		if (isFinishing())
			return;

		setContentView(R.layout.activity_zone_enroll);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The device id both filters broadcasts and is handed to the adapter.
		mDeviceId = getIntent().getStringExtra("EXTRA_DEVICE_ID");
		mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mEditText = findViewById(R.id.text_input_box);
		mHeaderText = findViewById(R.id.header_text);
		// The adapter shares this activity's executor, which is shut down in onDestroy.
		mAdapter = new ZoneIndexListAdapter(this, mDeviceId, mTaskExecutor);
		final int columns = getResources().getInteger(R.integer.columns);
		mLayoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
		final DefaultItemAnimator animator = new DefaultItemAnimator();
		animator.setAddDuration(500);
		animator.setRemoveDuration(500);

		final RecyclerView recyclerView = findViewById(R.id.list);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(animator);
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(mAdapter);
		recyclerView.setVerticalScrollBarEnabled(true);
		recyclerView.setHorizontalScrollBarEnabled(false);

		// Keeps only hex digits and upper-cases them
		final InputFilter inputFilter = (source, sourceStart, sourceEnd, dest, destStart, destEnd) -> {
			// Rebuilds the inserted text from hex characters only, then upper-cases it. Typing
			// "a-1" inserts "A1".
			final StringBuilder builder = new StringBuilder();
			for(int i = sourceStart; i < sourceEnd; i++)
				if (sPattern.matcher(String.valueOf(source.charAt(i))).matches())
					builder.append(source.charAt(i));

			return builder.toString().toUpperCase();
		};

		// The hex filter runs before the eight-character length limit, so discarded characters do
		// not count toward the limit.
		mEditText.setFilters(new InputFilter[] { inputFilter, new InputFilter.LengthFilter(8) });
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				// Any length other than eight clears the list, so a partial serial never leaves a
				// stale zone shown.
				if (s.length() != 8) {
					hideList();
					mAdapter.notifyDataSetChanged();
					return;
				}

				mSerialNumber = s.toString();
				handleSerialNumber();
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}
		});

		// Only stores the serial; onResume writes it into the field, which triggers parsing.
		if (savedInstanceState != null && savedInstanceState.containsKey("serial_number"))
			mSerialNumber = savedInstanceState.getString("serial_number");
	}

	@Override
	protected void onDestroy() {
		// Stops the shared executor after the activity is done, so the adapter cannot submit new
		// work through it.
		mTaskExecutor.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applies the saved serial; with no serial the field is cleared.
		mEditText.setText(mSerialNumber);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// The serial is kept only as the last eight-digit value accepted by the watcher.
		outState.putString("serial_number", mSerialNumber);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		final IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_INSUFFICIENT_RESOURCES");
		mBroadcastMan.registerReceiver(mReceiver, filter);
	}

	@Override
	public void onStop() {
		mBroadcastMan.unregisterReceiver(mReceiver);
		super.onStop();
	}

	private void startScanner() {
		final IntentIntegrator integrator = new IntentIntegrator(this);
		// Accepts only Code 128 barcodes, uses camera 0, and gives up after 20 seconds.
		integrator.setDesiredBarcodeFormats(IntentIntegrator.CODE_128);
		integrator.setOrientationLocked(false);
		integrator.setPrompt(getString(R.string.scan_sensor_barcode));
		integrator.setCameraId(0);
		integrator.setTimeout(20000);
		integrator.setBeepEnabled(false);
		integrator.initiateScan();
	}
}
