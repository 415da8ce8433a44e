/*
 * Binds one device row of a notification settings list to ten checkboxes, email and push for five
 * event kinds, and writes each change back to the notifications content provider. processCursor
 * resets the holder, loads the device's security notification row, and fills both the checkboxes
 * and the per-event NotificationOptions map from its JSON. It attaches the listeners only after
 * that. Each later toggle updates the map, serializes every option into desired_event, inserts or
 * updates the row, and then hands the devices URI notification to mUpdateRunner. Listeners must
 * stay detached while processCursor sets checkbox state, or the binding itself would write to the
 * table.
 */
package com.telvilix.adapters.viewholders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.NotificationsTable;
import com.telvilix.enums.EventType;
import com.telvilix.enums.NotificationEvent;
import com.telvilix.util.HandledRunnable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationViewHolder extends BaseViewHolder implements CompoundButton.OnCheckedChangeListener {
    private final TextView mDeviceName;
    private final CheckBox mCbAlarmsEmail, mCbAlarmsPush,
            mCbArmingEmail, mCbArmingPush,
            mCbBypassesEmail, mCbBypassesPush,
            mCbSupervisionEmail, mCbSupervisionPush,
            mCbTroublesEmail, mCbTroublesPush;
    private final ContentResolver mResolver;
    /**
     * Holds one options object per event whose shouldHide() is false, keyed by its JSON string.
     * The key set is fixed in the constructor and updateTable writes every entry, so each save
     * carries all visible events, not just the one toggled.
     */
    private final HashMap<String, NotificationOptions> mNotifications = new HashMap<>();
    /**
     * Posts a change on the devices URI rather than the notifications URI; onCheckedChanged runs
     * it through executeSingular after each table write.
     */
    private final HandledRunnable mUpdateRunner = new HandledRunnable() {
        @Override
        public void run() {
            mResolver.notifyChange(DevicesTable.CONTENT_URI, null);
        }
    };
    /**
     * mNotifId holds the _id of the loaded notifications row, or null when the device has none
     * yet; updateTable inserts when it is null or empty and updates otherwise.
     */
    private String mDeviceId, mNotifId;

    public NotificationViewHolder(View v) {
        super(v, null, null);
        mResolver = v.getContext().getContentResolver();
        // Hidden events get no entry, so their checkbox handlers in onCheckedChanged find null and
        // return without saving.
        for (NotificationEvent evt : NotificationEvent.values()){
            if (evt.shouldHide()){
                continue;
            }
            NotificationOptions options = new NotificationOptions();
            options.setType(evt.getJsonString());
            mNotifications.put(evt.getJsonString(), options);
        }
        mDeviceName = v.findViewById(R.id.system_name);
        // All five rows reuse the same child ids, so each row view is looked up first to tell its
        // email and push boxes apart from the other rows'.
        View row = v.findViewById(R.id.alarms);
        ((TextView) row.findViewById(R.id.event_type)).setText(NotificationEvent.ALARMS.getStringResourceId());
        mCbAlarmsEmail = row.findViewById(R.id.email);
        mCbAlarmsPush = row.findViewById(R.id.push);
        row = v.findViewById(R.id.arming);
        ((TextView) row.findViewById(R.id.event_type)).setText(NotificationEvent.ARM_DISARM.getStringResourceId());
        mCbArmingEmail = row.findViewById(R.id.email);
        mCbArmingPush = row.findViewById(R.id.push);
        row = v.findViewById(R.id.bypasses);
        ((TextView) row.findViewById(R.id.event_type)).setText(NotificationEvent.BYPASSES.getStringResourceId());
        mCbBypassesEmail = row.findViewById(R.id.email);
        mCbBypassesPush = row.findViewById(R.id.push);
        row = v.findViewById(R.id.supervisory);
        ((TextView) row.findViewById(R.id.event_type)).setText(NotificationEvent.SUPERVISORY.getStringResourceId());
        mCbSupervisionEmail = row.findViewById(R.id.email);
        mCbSupervisionPush = row.findViewById(R.id.push);
        row = v.findViewById(R.id.troubles);
        ((TextView) row.findViewById(R.id.event_type)).setText(NotificationEvent.TROUBLES.getStringResourceId());
        mCbTroublesEmail = row.findViewById(R.id.email);
        mCbTroublesPush = row.findViewById(R.id.push);
    }

    /**
     * Unchecks all ten boxes. Every call comes after initView has removed the listeners, so it
     * triggers no saves.
     */
    private void initCheckboxes() {
        mCbAlarmsEmail.setChecked(false);
        mCbAlarmsPush.setChecked(false);
        mCbArmingEmail.setChecked(false);
        mCbArmingPush.setChecked(false);
        mCbBypassesEmail.setChecked(false);
        mCbBypassesPush.setChecked(false);
        mCbSupervisionEmail.setChecked(false);
        mCbSupervisionPush.setChecked(false);
        mCbTroublesEmail.setChecked(false);
        mCbTroublesPush.setChecked(false);
    }

    /**
     * Prepares the holder for a new bind. Listeners come off first so the setChecked calls that
     * follow do not reach onCheckedChanged and write stale state. mNotifId and every option, sms
     * included, are cleared so values from the previously bound device cannot carry over.
     */
    private void initView() {
        mNotifId = null;
        mCbAlarmsEmail.setOnCheckedChangeListener(null);
        mCbAlarmsPush.setOnCheckedChangeListener(null);
        mCbArmingEmail.setOnCheckedChangeListener(null);
        mCbArmingPush.setOnCheckedChangeListener(null);
        mCbBypassesEmail.setOnCheckedChangeListener(null);
        mCbBypassesPush.setOnCheckedChangeListener(null);
        mCbSupervisionEmail.setOnCheckedChangeListener(null);
        mCbSupervisionPush.setOnCheckedChangeListener(null);
        mCbTroublesEmail.setOnCheckedChangeListener(null);
        mCbTroublesPush.setOnCheckedChangeListener(null);
        for (NotificationOptions option : mNotifications.values()){
            option.setPushEnabled(false);
            option.setEmailEnabled(false);
            option.setSmsEnabled(false);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (compoundButton.equals(mCbAlarmsEmail)){
            NotificationOptions options = mNotifications.get(NotificationEvent.ALARMS.getJsonString());
            if (options == null){
                return;
            }
            options.setEmailEnabled(b);
        } else if (compoundButton.equals(mCbAlarmsPush)){
            NotificationOptions options = mNotifications.get(NotificationEvent.ALARMS.getJsonString());
            if (options == null){
                return;
            }
            options.setPushEnabled(b);
        } else if (compoundButton.equals(mCbArmingEmail)){
            NotificationOptions options = mNotifications.get(NotificationEvent.ARM_DISARM.getJsonString());
            if (options == null){
                return;
            }
            options.setEmailEnabled(b);
        } else if (compoundButton.equals(mCbArmingPush)){
            NotificationOptions options = mNotifications.get(NotificationEvent.ARM_DISARM.getJsonString());
            if (options == null){
                return;
            }
            options.setPushEnabled(b);
        } else if (compoundButton.equals(mCbBypassesEmail)){
            NotificationOptions options = mNotifications.get(NotificationEvent.BYPASSES.getJsonString());
            if (options == null){
                return;
            }
            options.setEmailEnabled(b);
        } else if (compoundButton.equals(mCbBypassesPush)){
            NotificationOptions options = mNotifications.get(NotificationEvent.BYPASSES.getJsonString());
            if (options == null){
                return;
            }
            options.setPushEnabled(b);
        } else if (compoundButton.equals(mCbSupervisionEmail)){
            NotificationOptions options = mNotifications.get(NotificationEvent.SUPERVISORY.getJsonString());
            if (options == null){
                return;
            }
            options.setEmailEnabled(b);
        } else if (compoundButton.equals(mCbSupervisionPush)){
            NotificationOptions options = mNotifications.get(NotificationEvent.SUPERVISORY.getJsonString());
            if (options == null){
                return;
            }
            options.setPushEnabled(b);
        } else if (compoundButton.equals(mCbTroublesEmail)){
            NotificationOptions options = mNotifications.get(NotificationEvent.TROUBLES.getJsonString());
            if (options == null){
                return;
            }
            options.setEmailEnabled(b);
        } else if (compoundButton.equals(mCbTroublesPush)){
            NotificationOptions options = mNotifications.get(NotificationEvent.TROUBLES.getJsonString());
            if (options == null){
                return;
            }
            options.setPushEnabled(b);
        }
        // The row is written first, and the devices notification is requested only afterwards.
        updateTable();
        mUpdateRunner.executeSingular(500L);
    }

    /**
     * Expects the cursor positioned on a device row with name and device_id columns. Only the
     * first notifications row matching the device and the SECURITY event type is read. With no
     * such row, or a null cursor, all boxes stay unchecked and mNotifId stays null, so the first
     * toggle inserts a row.
     */
    public void processCursor(Cursor cursor) {
        initView();
        mDeviceName.setText(cursor.getString(cursor.getColumnIndex("name")));
        mDeviceId = cursor.getString(cursor.getColumnIndex("device_id"));
        Cursor c = mResolver.query(NotificationsTable.CONTENT_URI,
                new String[] {
                        "_id",
                        "event",
                        "desired_event",
                        "is_new"
                }, "device_id_fkey = ? AND event_type = ?", new String[] {
                mDeviceId, EventType.SECURITY.toString()
        }, null);

        if (c != null){
            if (c.moveToFirst()){
                initCheckboxes();
                mNotifId = c.getString(c.getColumnIndex("_id"));

                String eventStr = c.getString(c.getColumnIndex("event"));
                String desiredEventStr = c.getString(c.getColumnIndex("desired_event"));

                try {
                    JSONObject event;
                    // A non-empty desired_event takes precedence over event. TextUtils.isEmpty
                    // treats null and empty alike, so either case falls back to event.
                    if (TextUtils.isEmpty(desiredEventStr)){
                        event = new JSONObject(eventStr);
                    } else {
                        event = new JSONObject(desiredEventStr);
                    }

                    // Each key names an event and maps to an object of flags, for example
                    // {"email":true,"push":false,"sms":true}; a missing flag reads as false
                    // through optBoolean.
                    Iterator<String> evtIds = event.keys();
                    while (evtIds.hasNext()){
                        String currentKey = evtIds.next();
                        NotificationEvent evt = NotificationEvent.getFromValue(currentKey);
                        // Hidden events are skipped entirely, leaving both their checkbox and
                        // their option unchanged.
                        if (evt.shouldHide()){
                            continue;
                        }
                        JSONObject eventOptions = event.getJSONObject(currentKey);
                        switch (evt){
                            case ALARMS:
                                mCbAlarmsEmail.setChecked(eventOptions.optBoolean("email", false));
                                mCbAlarmsPush.setChecked(eventOptions.optBoolean("push", false));
                                break;
                            case ARM_DISARM:
                                mCbArmingEmail.setChecked(eventOptions.optBoolean("email", false));
                                mCbArmingPush.setChecked(eventOptions.optBoolean("push", false));
                                break;
                            case BYPASSES:
                                mCbBypassesEmail.setChecked(eventOptions.optBoolean("email", false));
                                mCbBypassesPush.setChecked(eventOptions.optBoolean("push", false));
                                break;
                            case SUPERVISORY:
                                mCbSupervisionEmail.setChecked(eventOptions.optBoolean("email", false));
                                mCbSupervisionPush.setChecked(eventOptions.optBoolean("push", false));
                                break;
                            case TROUBLES:
                                mCbTroublesEmail.setChecked(eventOptions.optBoolean("email", false));
                                mCbTroublesPush.setChecked(eventOptions.optBoolean("push", false));
                                break;
                        }
                        // The map copy also takes sms, though no box shows it, so updateTable
                        // writes the stored sms flag back instead of resetting it to false.
                        NotificationOptions option = mNotifications.get(currentKey);
                        if (option == null){
                            continue;
                        }
                        option.setType(currentKey);
                        option.setEmailEnabled(eventOptions.optBoolean("email", false));
                        option.setPushEnabled(eventOptions.optBoolean("push", false));
                        option.setSmsEnabled(eventOptions.optBoolean("sms", false));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                initCheckboxes();
            }
            c.close();
        } else {
            initCheckboxes();
        }
        // Listeners go back on only after every box holds its loaded state.
        setChangeListeners();
    }

    private void setChangeListeners() {
        mCbAlarmsEmail.setOnCheckedChangeListener(this);
        mCbAlarmsPush.setOnCheckedChangeListener(this);
        mCbArmingEmail.setOnCheckedChangeListener(this);
        mCbArmingPush.setOnCheckedChangeListener(this);
        mCbBypassesEmail.setOnCheckedChangeListener(this);
        mCbBypassesPush.setOnCheckedChangeListener(this);
        mCbSupervisionEmail.setOnCheckedChangeListener(this);
        mCbSupervisionPush.setOnCheckedChangeListener(this);
        mCbTroublesEmail.setOnCheckedChangeListener(this);
        mCbTroublesPush.setOnCheckedChangeListener(this);
    }

    /**
     * Builds desired_event from every map entry; for example, five visible events give five keys,
     * each holding email, push and sms. If putting one entry fails, the error is printed and that
     * entry is left out while the rest are still written.
     */
    private void updateTable() {
        JSONObject updatedEvent = new JSONObject();
        for (NotificationOptions option : mNotifications.values()){
            try {
                updatedEvent.put(option.getType(), option.getJsonObject());
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        ContentValues updates = new ContentValues();
        updates.put("desired_event", updatedEvent.toString());

        // With no row yet, a full row is inserted under a fresh random UUID. Storing that id in
        // mNotifId makes every later toggle in this bind take the update branch instead of
        // inserting again. An update writes only desired_event, so event and is_new keep their
        // values.
        if (TextUtils.isEmpty(mNotifId)){
            updates.put("device_type_id", 0);
            updates.put("device_id_fkey", mDeviceId);
            mNotifId = UUID.randomUUID().toString();
            updates.put("_id", mNotifId);
            updates.put("is_new", true);
            updates.put("event_type", EventType.SECURITY.toString());
            mResolver.insert(NotificationsTable.CONTENT_URI, updates);
        } else {
            mResolver.update(NotificationsTable.CONTENT_URI,
                    updates, "_id = ?", new String[] {
                    mNotifId
                });
        }
    }

    /**
     * Mutable flags for one event; getJsonObject emits the email, push and sms keys that
     * processCursor reads back.
     */
    public static class NotificationOptions {
        private String mType;
        private boolean mPushEnabled;
        private boolean mEmailEnabled;
        private boolean mSmsEnabled;

        public JSONObject getJsonObject() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("email", isEmailEnabled());
            obj.put("push", isPushEnabled());
            obj.put("sms", isSmsEnabled());
            return obj;
        }

        public String getType() {
            return mType;
        }

        public boolean isEmailEnabled() {
            return mEmailEnabled;
        }

        public boolean isPushEnabled() {
            return mPushEnabled;
        }

        public boolean isSmsEnabled() {
            return mSmsEnabled;
        }

        public void setEmailEnabled(boolean mEmailEnabled) {
            this.mEmailEnabled = mEmailEnabled;
        }

        public void setPushEnabled(boolean mPushEnabled) {
            this.mPushEnabled = mPushEnabled;
        }

        public void setSmsEnabled(boolean mSmsEnabled) {
            this.mSmsEnabled = mSmsEnabled;
        }

        public void setType(String mType) {
            this.mType = mType;
        }
    }
}
