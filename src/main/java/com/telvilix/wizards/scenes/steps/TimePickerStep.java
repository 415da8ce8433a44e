/*
 * Asks for an hour and minute in a time-picker dialog and stores them in the shared wizard JSON
 * under configurable keys, "hour" and "minute" by default. The constructor reads the device's time
 * zone once; showStep seeds the picker from the JSON, names that zone in the dialog message, and
 * wires buttons that save the picker values through updateJsonData before notifying the wizard
 * listener. destroyStep dismisses an open dialog.
 */
package com.telvilix.wizards.scenes.steps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TimePickerStep extends WizardStep {
	
	/**
	 * Pattern "z" yields just the short zone name; the formatter is static and shared, so its zone
	 * is set again before each use.
	 */
	private static final SimpleDateFormat sFormatter = new SimpleDateFormat("z", Locale.getDefault());
	
	private final String mHourTag;
	private final String mMinuteTag;
	
	private TimePicker mPicker;
	/**
	 * Kept as GMT when the device row is missing or has an empty timezone.
	 */
	private TimeZone mPanelTimeZone = TimeZone.getTimeZone("GMT");
	private AlertDialog mAlert;
	
	public TimePickerStep(Context context, String deviceId) {
		this(context, deviceId, "hour", "minute");
	}
	
	public TimePickerStep(Context context,
						  String deviceId,
						  String hourTag,
						  String minuteTag) {
		super(context);
		
		mHourTag = hourTag;
		mMinuteTag = minuteTag;
		
		// The device id is appended to the devices URI to address a single row, of which only
		// "timezone" is read.
		final Cursor c = mContext.getContentResolver().query(Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId),
				new String[]{"timezone"},
				null,
				null,
				null);
		if (c != null) {
			if (c.moveToFirst()) {
				
				final String panelTz = c.getString(c.getColumnIndex("timezone"));
				if (!TextUtils.isEmpty(panelTz)) {
					// TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
					mPanelTimeZone = TimeZone.getTimeZone(panelTz);
				}
			}
			c.close();
		}
	}
	
	@Override
	public void destroyStep() {
		if (mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}
	}
	
	@Override
	public void showStep() {
		@SuppressLint("InflateParams")
		final View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_time_picker_input, null, false);
		
		final JSONObject jsonData = Wizard.getJsonData();
		
		// Missing keys default to 0, so a fresh step starts at 00:00.
		final int defaultHour = jsonData.optInt(mHourTag, 0);
		final int defaultMinute = jsonData.optInt(mMinuteTag, 0);
		
		mPicker = v.findViewById(R.id.time_picker);
		// setHour and setMinute exist from API 23; older releases use setCurrentHour and
		// setCurrentMinute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mPicker.setHour(defaultHour);
			mPicker.setMinute(defaultMinute);
		}
		else {
			mPicker.setCurrentHour(defaultHour);
			mPicker.setCurrentMinute(defaultMinute);
		}
		
		int defaultMonth = -1;
		int defaultDayOfMonth = 0;
		
		// The JSON month is 1-based while Calendar months are 0-based, e.g. stored month 3 becomes
		// 2.
		if (jsonData.has("month") && jsonData.has("dayOfMonth")) {
			defaultMonth = jsonData.optInt("month") - 1;
			defaultDayOfMonth = jsonData.optInt("dayOfMonth");
		}
		
		final Calendar cal = Calendar.getInstance(mPanelTimeZone);
		int defaultYear = cal.get(Calendar.YEAR);
		
		// With a stored date the calendar moves to that day in the current year, so the zone name
		// matches that date, such as a daylight-saving name in summer; otherwise the current
		// instant is used.
		if (defaultMonth > -1 && defaultDayOfMonth > 0) {
			
			cal.set(defaultYear, defaultMonth, defaultDayOfMonth, 0, 0, 0);
		}
		
		final Date now = cal.getTime();
		sFormatter.setTimeZone(mPanelTimeZone);
		final String tzName = sFormatter.format(now);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_set_a_time_title);
		// The message carries the zone name, telling the user the time is read in the device's
		// zone, not the phone's.
		builder.setMessage(mContext.getString(R.string.dialog_wizard_time_message, tzName));
		builder.setView(v);
		
		// Previous is added only after an earlier step and saves the picker values before going
		// back.
		if (!mIsFirstStep) {
			builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
				updateJsonData();
				if (mListener != null) {
					mListener.showPreviousWizardStep();
				}
				mAlert = null;
			});
		}
		
		// Cancel leaves the stored hour and minute unchanged.
		builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
			mAlert = null;
			if (mListener != null) {
				mListener.cancelWizard();
			}
		});
		
		// On the last step the positive button completes the wizard; otherwise it advances.
		if (mIsLastStep) {
			builder.setPositiveButton(R.string.finish_wizard, (dialog, which) -> {
				updateJsonData();
				if (mListener != null) {
					mListener.wizardComplete();
				}
				mAlert = null;
			});
		}
		else {
			builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
				updateJsonData();
				if (mListener != null) {
					mListener.showNextWizardStep();
				}
				mAlert = null;
			});
		}
		
		mAlert = builder.create();
		mAlert.show();
	}
	
	@Override
	protected void updateJsonData() {
		final JSONObject jsonData = Wizard.getJsonData();
		try {
			// Same API split as when seeding; TimePicker reports the hour as 0 to 23 even in
			// 12-hour display.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				jsonData.put(mHourTag, mPicker.getHour());
				jsonData.put(mMinuteTag, mPicker.getMinute());
			}
			else {
				jsonData.put(mHourTag, mPicker.getCurrentHour());
				jsonData.put(mMinuteTag, mPicker.getCurrentMinute());
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
