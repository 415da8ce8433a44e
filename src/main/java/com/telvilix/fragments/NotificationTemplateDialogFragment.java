/*
 * Applies one set of email and push choices to the security notifications of every system at once.
 * The user sets check boxes in a non-cancelable bottom sheet. Apply turns them into a JSON
 * template keyed by event and rewrites every existing security notification row with it, keeping
 * each row's stored SMS choices. It then inserts a row carrying the template for each active
 * system that had none. Cancel closes the sheet without writing, and onViewCreated must run before
 * applyTemplate because it binds the check boxes the template reads.
 */
package com.telvilix.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.NotificationsTable;
import com.telvilix.enums.EventType;
import com.telvilix.enums.NotificationEvent;

import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Implementing NotificationsTable makes the bare CONTENT_URI below refer to the notifications
 * table, while device queries name DevicesTable explicitly.
 */
public class NotificationTemplateDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener, NotificationsTable
{
    /**
     * Email and push check boxes for the five event groups shown; they are bound in onViewCreated
     * and only read in applyTemplate, so they stay null until the view exists.
     */
    private CheckBox mCbAlarmsEmail;
    private CheckBox mCbAlarmsPush;
    private CheckBox mCbArmingEmail;
    private CheckBox mCbArmingPush;
    private CheckBox mCbBypassesEmail;
    private CheckBox mCbBypassesPush;
    private CheckBox mCbSupervisionEmail;
    private CheckBox mCbSupervisionPush;
    private CheckBox mCbTroublesEmail;
    private CheckBox mCbTroublesPush;

    public static NotificationTemplateDialogFragment newInstance()
    {
        return new NotificationTemplateDialogFragment();
    }

    /**
     * Builds the template, rewrites existing security rows, inserts rows for systems lacking one,
     * then notifies observers of the devices URI. Any exception, such as a JSON error or a null
     * activity, is printed and skips the remaining steps, but the sheet is dismissed in every
     * case.
     */
    private void applyTemplate()
    {
        try
        {
            JSONObject jSecurity = new JSONObject();

            // Hidden events get no key at all, so they never enter the template or any row written
            // from it.
            for (NotificationEvent e : NotificationEvent.values())
            {
                if (e.shouldHide())
                    continue;

                JSONObject jChoices = new JSONObject();
                // SMS starts false for every event; when existing rows are rewritten, each row's
                // stored value replaces it in that row's copy.
                jChoices.put("sms", false);

                switch (e)
                {
                    case ALARMS:
                    {
                        jChoices.put("email", mCbAlarmsEmail.isChecked());
                        jChoices.put("push", mCbAlarmsPush.isChecked());
                        break;
                    }
                    case ARM_DISARM:
                    {
                        jChoices.put("email", mCbArmingEmail.isChecked());
                        jChoices.put("push", mCbArmingPush.isChecked());
                        break;
                    }
                    case BYPASSES:
                    {
                        jChoices.put("email", mCbBypassesEmail.isChecked());
                        jChoices.put("push", mCbBypassesPush.isChecked());
                        break;
                    }
                    case SUPERVISORY:
                    {
                        jChoices.put("email", mCbSupervisionEmail.isChecked());
                        jChoices.put("push", mCbSupervisionPush.isChecked());
                        break;
                    }
                    case TROUBLES:
                    {
                        jChoices.put("email", mCbTroublesEmail.isChecked());
                        jChoices.put("push", mCbTroublesPush.isChecked());
                        break;
                    }
                    // An event not listed above still gets an entry, holding only sms = false with
                    // no email or push keys.
                    default:
                        break;
                }

                jSecurity.put(e.getJsonString(), jChoices);
            }

            // update existing notifications
            ContentResolver cr = getActivity().getContentResolver();
            // Only security rows are read; the device ids gathered here decide which systems later
            // get a new row instead of an update.
            Cursor cursor = cr.query(CONTENT_URI, new String[] { "_id", "device_id_fkey", "event" }, "event_type = ?", new String[] { EventType.SECURITY.toString() }, null);
            HashSet<String> deviceIds = new HashSet<>();

            if (cursor != null)
            {
                try
                {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        String id = cursor.getString(cursor.getColumnIndex("_id"));
                        deviceIds.add(cursor.getString(cursor.getColumnIndex("device_id_fkey")));
                        // The stored choices come from the event column, while the result is
                        // written to desired_event, so the SMS flags carried over are those of the
                        // stored event.
                        String desired = cursor.getString(cursor.getColumnIndex("event"));
                        JSONObject jRecord = new JSONObject(desired);
                        JSONObject jRow = new JSONObject(jSecurity.toString());
                        Iterator<String> keys = jRecord.keys();

                        // keep the old SMS values for existing notifications
                        while (keys.hasNext())
                        {
                            String key = keys.next();
                            JSONObject jEvent = jRecord.getJSONObject(key);
                            // optBoolean gives false when the stored entry has no sms key.
                            // Example: a stored entry for key K with sms true, plus a template
                            // entry for K, yields email and push from the check boxes and sms
                            // true.
                            boolean sms = jEvent.optBoolean("sms");
                            // Stored keys missing from the template (for example a hidden event)
                            // are skipped.
                            JSONObject jSecurityEvent = jRow.optJSONObject(key);
                            if (jSecurityEvent != null)
                                jSecurityEvent.put("sms", sms);
                        }

                        ContentValues values = new ContentValues();
                        // jRow is a fresh copy of the template for this row, so it holds only
                        // this row's SMS values.
                        values.put("desired_event", jRow.toString());
                        // Each row is updated by its _id while the query cursor is still open.
                        cr.update(CONTENT_URI, values, "_id = ?", new String[] { id });
                    } while (cursor.moveToNext());
                }

                }
                finally
                {
                    cursor.close();
                }
            }

            // Walks every template entry and sets sms to false, so the rows inserted next carry no
            // SMS choice.
            Iterator<String> iterator = jSecurity.keys();

            while (iterator.hasNext())
            {
                JSONObject jEvent = jSecurity.getJSONObject(iterator.next());
                jEvent.put("sms", false);
            }

            // create new records for all other system devices
            cursor = cr.query(DevicesTable.CONTENT_URI, new String[] { "device_id" }, "suspended = 0 AND program_id != 4096", null, null);

            // The filter matches the one in the notifications list: systems that are not suspended
            // and whose program_id is not 4096.
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));

                        // Systems that already had a security row were rewritten above and are
                        // skipped here, so no second row is added for them. If the first query
                        // returned no cursor, the set is empty and every listed system gets a new
                        // row.
                        if (deviceIds.contains(deviceId))
                            continue;

                        ContentValues values = new ContentValues();
                        // New rows get a random UUID string as _id, device_type_id 0 and is_new
                        // set, with event_type marking them as security notifications.
                        values.put("_id", UUID.randomUUID().toString());
                        values.put("device_id_fkey", deviceId);
                        values.put("device_type_id", 0);
                        values.put("desired_event", jSecurity.toString());
                        values.put("is_new", true);
                        values.put("event_type", EventType.SECURITY.toString());
                        cr.insert(CONTENT_URI, values);
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            // Signals observers of the devices URI, such as a loader on the device list, rather
            // than the notifications URI.
            cr.notifyChange(DevicesTable.CONTENT_URI, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        dismiss();
    }

    @Override
    public void onClick(View v)
    {
        // Cancel closes without writing; Apply dismisses on its own once the writes finish or
        // fail.
        int id = v.getId();

        if (id == R.id.cancel)
            dismiss();
        else if (id == R.id.apply)
            applyTemplate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflating through a clone bound to an AppTheme wrapper styles the sheet's views with
        // that theme.
        Context context = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        LayoutInflater localInflater = inflater.cloneInContext(context);
        return localInflater.inflate(R.layout.fragment_notification_template, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // With cancel disabled, back presses and outside taps don't close the sheet; only the two
        // buttons do.
        setCancelable(false);

        ((TextView)view.findViewById(R.id.system_name)).setText(R.string.settings_all);

        // Each section reuses a row layout with event_type, email and push ids, so lookups are
        // made inside each section's container to keep the shared ids apart.
        View llAlarms = view.findViewById(R.id.alarms);
        TextView tvEvent = llAlarms.findViewById(R.id.event_type);
        tvEvent.setText(NotificationEvent.ALARMS.getStringResourceId());
        mCbAlarmsEmail = llAlarms.findViewById(R.id.email);
        mCbAlarmsPush = llAlarms.findViewById(R.id.push);
        // Only alarms and arming have push preset here; the other boxes keep whatever state the
        // layout gives them.
        mCbAlarmsPush.setChecked(true);

        View llArming = view.findViewById(R.id.arming);
        tvEvent = llArming.findViewById(R.id.event_type);
        tvEvent.setText(NotificationEvent.ARM_DISARM.getStringResourceId());
        mCbArmingEmail = llArming.findViewById(R.id.email);
        mCbArmingPush = llArming.findViewById(R.id.push);
        mCbArmingPush.setChecked(true);

        View llBypasses = view.findViewById(R.id.bypasses);
        tvEvent = llBypasses.findViewById(R.id.event_type);
        tvEvent.setText(NotificationEvent.BYPASSES.getStringResourceId());
        mCbBypassesEmail = llBypasses.findViewById(R.id.email);
        mCbBypassesPush = llBypasses.findViewById(R.id.push);

        View llSupervisory = view.findViewById(R.id.supervisory);
        tvEvent = llSupervisory.findViewById(R.id.event_type);
        tvEvent.setText(NotificationEvent.SUPERVISORY.getStringResourceId());
        mCbSupervisionEmail = llSupervisory.findViewById(R.id.email);
        mCbSupervisionPush = llSupervisory.findViewById(R.id.push);

        View llTroubles = view.findViewById(R.id.troubles);
        tvEvent = llTroubles.findViewById(R.id.event_type);
        tvEvent.setText(NotificationEvent.TROUBLES.getStringResourceId());
        mCbTroublesEmail = llTroubles.findViewById(R.id.email);
        mCbTroublesPush = llTroubles.findViewById(R.id.push);

        Button btnCancel = view.findViewById(R.id.cancel);
        btnCancel.setOnClickListener(this);
        Button btnOK = view.findViewById(R.id.apply);
        btnOK.setOnClickListener(this);
    }
}
