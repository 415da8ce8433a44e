/*
 * Lets the user choose a month and day of the current year, as seen in the panel's time zone, and
 * stores them in the shared wizard JSON. The constructor reads the device's time zone. showStep
 * builds a date picker bounded to January 1 through December 31 of that year, preselecting a prior
 * choice or today. The next and finish buttons call updateJsonData before passing control to the
 * listener. The JSON keeps months 1-based, while the picker and Calendar use 0-based months.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DatePickerStep extends WizardStep {

    /**
     * Used when the device row has no time zone; TimeZone.getTimeZone also yields GMT for an ID it
     * does not recognise.
     */
    private TimeZone mPanelTimeZone = TimeZone.getTimeZone("GMT");
    private AlertDialog mAlert;
    private DatePicker mPicker;

    public DatePickerStep(Context context, String deviceId) {
        super(context);

        final ContentResolver cr = mContext.getContentResolver();
        final Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId);
        final String[] projection = {"timezone"};
        final Cursor cursor = cr.query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final String time_zone = cursor.getString(cursor.getColumnIndex("timezone"));
                if (!TextUtils.isEmpty(time_zone)) {
                    mPanelTimeZone = TimeZone.getTimeZone(time_zone);
                }
            }
            cursor.close();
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
        final View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_date_picker_input, null, false);

        final Calendar calendar = Calendar.getInstance();
        // Using the panel's zone makes today's date and year follow the panel's clock rather than
        // the phone's.
        calendar.setTimeZone(mPanelTimeZone);

        final JSONObject json = Wizard.getJsonData();
        final int month = json.optInt("month", -1);
        final int day = json.optInt("dayOfMonth", calendar.get(Calendar.DATE));
        // A stored month of 3 becomes picker month 2 (March); with no stored month the current
        // month is used.
        final int monthValue = month != -1 ? month - 1 : calendar.get(Calendar.MONTH);
        final int yearValue = calendar.get(Calendar.YEAR);
        // clear() zeroes every field, including milliseconds, which the set calls below would
        // otherwise keep from the current time.
        calendar.clear();

        mPicker = layout.findViewById(R.id.date_picker);

        calendar.set(yearValue, Calendar.JANUARY, 1, 0, 0, 0);
        mPicker.setMinDate(calendar.getTimeInMillis());

        // The min and max dates keep the picker inside a single year, since no year is saved.
        calendar.set(yearValue, Calendar.DECEMBER, 31, 23, 59, 59);
        mPicker.setMaxDate(calendar.getTimeInMillis());

        mPicker.init(yearValue, monthValue, day, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_select_date_title);
        builder.setView(layout);

        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
                if (mListener != null) {
                    mListener.showPreviousWizardStep();
                }
                mAlert = null;
            });
        }

        builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
            mAlert = null;
            if (mListener != null) {
                mListener.cancelWizard();
            }
        });

        if (mIsLastStep) {
            builder.setPositiveButton(R.string.finish_wizard, (dialog, which) -> {
                updateJsonData();
                if (mListener != null) {
                    mListener.wizardComplete();
                }
                mAlert = null;
            });
        } else {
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
        final JSONObject json = Wizard.getJsonData();
        try {
            // Picker month 11 (December) is stored as 12, matching the 1-based read in showStep;
            // mPicker is set by showStep before any button can call this.
            json.put("month", mPicker.getMonth() + 1);
            json.put("dayOfMonth", mPicker.getDayOfMonth());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
