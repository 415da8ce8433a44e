/*
 * Asks for a day of the month through a DatePicker pinned to a single 28-day February, so only the
 * day is meaningful, and saves it as dayOfMonth in the shared wizard JSON. The constructor reads
 * the panel's time zone from the devices table and falls back to GMT. showStep uses that zone only
 * to choose today's day as the default when nothing is saved. Next and Finish write the picker's
 * day before notifying the listener, while Previous and Cancel leave the saved value untouched.
 */
package com.telvilix.wizards.scenes.steps;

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

public class MonthDayPickerStep extends WizardStep {
    private AlertDialog mAlert;
    private DatePicker mPicker;
    /**
     * GMT unless the device row holds a non-empty timezone. TimeZone.getTimeZone also returns GMT
     * for IDs it does not recognise.
     */
    private TimeZone mPanelTimeZone;

    public MonthDayPickerStep(Context ctx, String deviceId) {
        super(ctx);
        mPanelTimeZone = TimeZone.getTimeZone("GMT");
        // The device's row is addressed by appending its id to the table URI. Only the timezone
        // column is read, and the cursor is closed straight away.
        Cursor cursor = mContext.getContentResolver()
            .query(Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId),
                    new String[]{"timezone"},
                    null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String panelTimeZone = cursor.getString(
                    cursor.getColumnIndex("timezone"));
                if (!TextUtils.isEmpty(panelTimeZone)) {
                    mPanelTimeZone = TimeZone.getTimeZone(panelTimeZone);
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

        // only allow 28 days
        final int END_YEAR = 2015;
        final int END_MONTH = 1;   // February
        final int END_DAY = 28;

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.dialog_month_day_picker_input, null, false);
        // Hides the DatePicker's header, which is looked up by its platform resource name, leaving
        // the dialog to show only the days of the fixed month.
        View datePickerHeader = view.findViewById(mContext.getResources().getIdentifier
            ("android:id/date_picker_header", null, null));
        datePickerHeader.setVisibility(View.GONE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(mPanelTimeZone);
        JSONObject data = Wizard.getJsonData();
        // Defaults to today's day in the panel's zone and is capped at 28 to fit the fixed
        // February. For example, a saved or current day of 31 becomes 28.
        int day = Math.min(data.optInt("dayOfMonth", calendar.get(Calendar.DAY_OF_MONTH)),
            28);

        // Strip Day, Hour, Minute and Second
        calendar.clear();
        // The picker reads its limits in the default time zone.
        calendar.setTimeZone(TimeZone.getDefault());

        mPicker = view.findViewById(R.id.date_picker);
        // clear() zeroed the milliseconds, so the range is exactly Feb 1 00:00:00 to Feb 28
        // 23:59:59 in the default zone.
        calendar.set(END_YEAR, END_MONTH, 1, 0, 0, 0);
        mPicker.setMinDate(calendar.getTimeInMillis());
        calendar.set(END_YEAR, END_MONTH, END_DAY, 23, 59, 59);
        mPicker.setMaxDate(calendar.getTimeInMillis());
        // No change listener is set. The day is read back from the picker in updateJsonData
        // instead.
        mPicker.init(END_YEAR, END_MONTH, day, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_select_monthday_title);
        builder.setView(view);

        // Previous does not call updateJsonData, so a day changed here is not saved when going
        // back.
        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, (dialogInterface, i) -> {
                if (mListener != null) {
                    mListener.showPreviousWizardStep();
                }
                mAlert = null;
            });
        }

        builder.setNeutralButton(android.R.string.cancel, (dialogInterface, i) -> {
            mAlert = null;
            if (mListener != null) {
                mListener.cancelWizard();
            }
        });

        if (mIsLastStep) {
            builder.setPositiveButton(R.string.finish_wizard, (dialogInterface, i) -> {
                updateJsonData();

                if (mListener != null) {
                    mListener.wizardComplete();
                }
                mAlert = null;
            });
        } else {
            builder.setPositiveButton(R.string.next_step, (dialogInterface, i) -> {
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
        final JSONObject data = Wizard.getJsonData();
        try {
            // Only the day is stored. The fixed year and month are never written.
            data.put("dayOfMonth", mPicker.getDayOfMonth());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
