/*
 * Drives the long-press popup menu for one zone of an alarm panel. handleLongClick reads the
 * zone's row from the zones content provider, decides which menu items are shown, enabled and
 * checked, and stores the zone's index, name, tags and option values in fields. onMenuItemClick
 * then acts on that stored zone: it writes the change to the local provider and sends a request
 * over the path picked by CommPathChooser, or calls Demo in demo mode. Rename, delete and
 * notification setup go through dialogs or a notification wizard, whose result returns through
 * wizardComplete. setOnline and setArmingLevel must be called before a long press, because the
 * bypass item is judged from those fields.
 */
package com.telvilix.fragments.panels.helix.security;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.materialchips.ChipsInput;
import com.materialchips.model.Chip;
import com.materialchips.model.ChipInterface;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.NotificationsTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.EventType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.enums.helix.PushNoticeType;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.enums.igm.ZoneTextToken;
import com.telvilix.fragments.panels.helix.groups.GroupPickerDialogFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.HelixUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Demo;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardCompleteListener;
import com.telvilix.wizards.notifications.NotificationWizardFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one device. It keeps per-selection state between the popup callback and the
 * notification wizard callback, since both act on the zone chosen by the last long press.
 */
public class ZoneClickHandler implements PopupMenu.OnMenuItemClickListener, WizardCompleteListener
{
    private static final String TAG = ZoneClickHandler.class.getSimpleName();

    private final Context mContext;
    private final String mDeviceId;
    private final FragmentManager mFragMan;
    /**
     * Looked up once per device. Its master-user flag and permissions decide whether the rename,
     * chime and bypass items are offered.
     */
    private final HelixUser mHelixUser;
    private final ContentResolver mResolver;

    /**
     * Holds only the most recently created dialog from the delete or rename methods, so destroy
     * can dismiss it.
     */
    private AlertDialog mAlert;
    /**
     * Read in handleLongClick and null when no zone row was found. For Simon Connect panels it is
     * a "^"-separated string of token values.
     */
    private String mSelectedZoneName;
    /**
     * JSON array text of the zone's tags, set to "[]" when the column is empty, and passed
     * unchanged to the group picker.
     */
    private String mSelectedZoneTags;
    /**
     * Runs the network calls and provider writes that must not block the UI thread; destroy shuts
     * it down.
     */
    private ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();
    /**
     * Set from the long-pressed item id. Every action taken after the menu closes targets this
     * index.
     */
    private int mSelectedZoneIndex;
    /**
     * Held while the notification wizard is running and cleared when it completes or is cancelled.
     */
    private Wizard mWizard;
    /**
     * Defaults to false until setOnline is called, and while false the bypass item is never
     * enabled.
     */
    private boolean mOnline;
    /**
     * Null until setArmingLevel is called, in which case every LEVEL_1 comparison in
     * handleLongClick is false.
     */
    private ArmingLevel mArmingLevel;
    /**
     * Full option set of the selected zone, rebuilt only for zone types that support chime. The
     * chime handlers change one key and send the whole object back.
     */
    private JSONObject mZoneValues;
    /**
     * Set on each long press and used as the snackbar anchor in wizardComplete.
     */
    private View mView;

    public ZoneClickHandler(Context c, FragmentManager fragMan, String deviceId)
    {
        mContext = c;
        mDeviceId = deviceId;
        mFragMan = fragMan;
        mHelixUser = HelixUser.getUser(c, deviceId);
        mResolver = c.getContentResolver();
    }

    /**
     * Creates a zone push notification for the selected zone on the server. The task reads
     * mSelectedZoneIndex when it runs, not when it is queued. An empty response stores nothing;
     * any parse or insert error is only printed.
     */
    private void createNotification(final JSONObject config)
    {
        mTaskExecutor.execute(() -> {
            String response = AlulaRequest.createNotification(mDeviceId, mSelectedZoneIndex, config, PushNoticeType.ZONES);
            if (TextUtils.isEmpty(response))
                return;

            try
            {
                // The server's "data" object is mirrored into a local row: its id becomes _id, its
                // type becomes event_type, and the zoneStatus object is stored as the event JSON
                // that the notifications item reads back later.
                JSONObject object = new JSONObject(response).getJSONObject("data");
                JSONObject attributes = object.getJSONObject("attributes");
                ContentValues values = new ContentValues();

                values.put("device_id_fkey", attributes.getString("deviceId"));
                values.put("device_type_id", attributes.getInt("zoneIndex"));
                values.put("event_type", object.getString("type"));
                values.put("event", attributes.getJSONObject("zoneStatus").toString());
                values.put("_id", object.getString("id"));
                values.put("push_enabled", attributes.getBoolean("pushEnabled"));

                mResolver.insert(NotificationsTable.CONTENT_URI, values);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
    }

    /**
     * After shutdown, tasks already queued still run, but the executor accepts no new ones. Call
     * this once, when the handler is no longer used.
     */
    public void destroy()
    {
        mTaskExecutor.shutdown();
        if (mAlert != null)
        {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    /**
     * The local push_enabled flag changes only after the server returns a non-empty response, so a
     * failed request leaves the stored row as it was.
     */
    private void enableNotification(final String id, final boolean pushEnabled)
    {
        mTaskExecutor.execute(() -> {
            String response = AlulaRequest.enableNotification(id, pushEnabled, PushNoticeType.ZONES);
            if (TextUtils.isEmpty(response))
                return;

            ContentValues values = new ContentValues();
            values.put("push_enabled", pushEnabled);
            mResolver.update(NotificationsTable.CONTENT_URI, values, "_id = ?",
                    new String[]{ id });
        });
    }

    /**
     * itemId is the zone index, and v must contain R.id.zone_options to anchor the popup.
     * allowChime gates both the enabled and the checked state of the chime items. If the zone row
     * is missing, the menu still shows with only the generic enables, and the name stays null.
     */
    public void handleLongClick(boolean allowChime, View v, long itemId)
    {
        mView = v;
        DeviceType deviceType = DeviceType.determineDeviceType(mContext, mDeviceId);
        boolean connectPlus = deviceType == DeviceType.CONNECT_PLUS;
        boolean simonConnect = deviceType == DeviceType.SIMON_CONNECT;
        boolean batConnect = deviceType == DeviceType.BAT_CONNECT;
        // Connectivity is sampled once here; the enabled states do not change if the link drops
        // while the menu is open.
        boolean connected = CommPathChooser.getBestPath(mDeviceId).isConnected();

        mSelectedZoneIndex = (int) itemId;
        PopupMenu popup = new PopupMenu(mContext, v.findViewById(R.id.zone_options));
        popup.inflate(R.menu.zone_popup_menu);
        popup.setOnMenuItemClickListener(this);

        Menu menu = popup.getMenu();
        menu.findItem(R.id.rename_zone).setEnabled(connected);
        // Rename is visible only to master users, and enabled only while connected.
        menu.findItem(R.id.rename_zone).setVisible(mHelixUser.isMasterUser());
        menu.findItem(R.id.chime_on_close).setEnabled(connected && allowChime && mHelixUser.isMasterUser());
        menu.findItem(R.id.chime_on_open).setEnabled(connected && allowChime && mHelixUser.isMasterUser());
        menu.findItem(R.id.demo_toggle).setVisible(App.sDemoMode);

        // The remove item is hidden for every zone here.
        menu.findItem(R.id.remove).setVisible(false);
        boolean showGroups = mContext.getResources().getBoolean(R.bool.show_groups);

        menu.findItem(R.id.groups).setVisible(showGroups);

        mSelectedZoneName = null;
        // Builds a path of the form <zones URI>/<deviceId>/zoneIndex/<index>, for example
        // …/zoneIndex/5. The same path is rebuilt for every later update and delete.
        Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(
                HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId), "zoneIndex"), String.valueOf(itemId));
        Cursor cursor = mResolver.query(uri, null, null, null, null);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                // Flag columns are stored as integers, where 1 means true.
                boolean bypassed = cursor.getInt(cursor.getColumnIndex("bypassed")) == 1;

                mSelectedZoneName = cursor.getString(cursor.getColumnIndex("name"));
                boolean hasChimeClose = cursor.getInt(cursor.getColumnIndex("chime_close")) == 1;
                boolean hasChimeOpen = cursor.getInt(cursor.getColumnIndex("chime_open")) == 1;
                String deviceTypeString = cursor.getString(cursor.getColumnIndex("device_type"));
                int inputIndex = cursor.getInt(cursor.getColumnIndex("input_index"));
                boolean isOpen = cursor.getInt(cursor.getColumnIndex("open")) == 1;
                boolean isAlarm = cursor.getInt(cursor.getColumnIndex("alarm")) == 1;
                boolean isMomentaryOpen = cursor.getInt(cursor.getColumnIndex("momentary_open")) == 1;
                int desiredBypassed = cursor.getInt(cursor.getColumnIndex("desired_bypassed"));

                // A pending bypass request takes precedence over the reported state
                boolean bypassValue = !bypassed;
                // A desired_bypassed of -1 means no pending request. bypassValue true means "not
                // bypassed". For example, bypassed=0 with desired=1 gives false, so the item shows
                // checked. bypassed=1 with desired=0 gives true, so it shows unchecked.
                if (desiredBypassed > -1)
                    bypassValue = desiredBypassed == 0;

                // Base rule for every device type. It is always false for Simon Connect, so the
                // BAT/Simon branch below can never enable bypass for Simon.
                boolean enableBypass = !simonConnect && connected && mOnline && mHelixUser.getPermissions().canBypassZones();
                boolean bypassAllowed = cursor.getInt(cursor.getColumnIndex("bypass_allowed")) == 1;

                if (connectPlus)
                {
                    // Connect Plus needs bypass_allowed. At LEVEL_1 either direction is allowed.
                    // At any other level the item is enabled only when the zone is currently
                    // bypassed (bypassValue false), closed, not in alarm and not momentarily open,
                    // so only un-bypassing a quiet zone is offered.
                    enableBypass &= bypassAllowed &&
                            (mArmingLevel == ArmingLevel.LEVEL_1 ||
                                    !(bypassValue || isOpen || isAlarm || isMomentaryOpen));
                }
                else if (batConnect || simonConnect)
                {
                    // At LEVEL_1 these panels may only bypass a zone that is not already bypassed,
                    // never un-bypass it. HW_VISTA subpanels also require the zone's
                    // bypass_allowed flag.
                    enableBypass &= (mArmingLevel == ArmingLevel.LEVEL_1) && bypassValue;
                    if (SubPanelType.determineSubPanelType(mContext, mDeviceId) == SubPanelType.HW_VISTA)
                        enableBypass &= bypassAllowed;
                }

                menu.findItem(R.id.bypassed).setEnabled(enableBypass);
                // Checked means bypassed or pending bypass, the opposite of bypassValue.
                menu.findItem(R.id.bypassed).setChecked(!bypassValue);

                String tags = cursor.getString(cursor.getColumnIndex("tags"));
                mSelectedZoneTags = TextUtils.isEmpty(tags) ? "[]" : tags;

                // The type is resolved from both the device type string and the input index read
                // from the row.
                ZoneDeviceType zoneDeviceType = ZoneDeviceType.getFromValue(deviceTypeString, inputIndex);
                boolean supportsChime;
                boolean isPir;

                // Sets chime support and whether the open chime is retitled for motion. Types not
                // listed fall into default and get both chime items hidden.
                switch (zoneDeviceType)
                {
                    case TILT:
                    case DWS:
                    case OUTDOOR_DWS:
                    case MICRO:
                    case EIGHT_ZONE:
                        supportsChime = true;
                        isPir = false;
                        break;

                    case PIR:
                    case INDOOR_PIR:
                    case OUTDOOR_PIR:
                    case OPTEX_360_PIR:
                        supportsChime = true;
                        isPir = true;
                        break;

                    // Repeaters also lose the notification and bypass items, then fall through to
                    // hide both chime items.
                    case REPEATER:
                        menu.findItem(R.id.notifications).setVisible(false);
                        menu.findItem(R.id.bypassed).setVisible(false);
                        // fall through
                    default:
                        supportsChime = false;
                        isPir = false;
                        menu.findItem(R.id.chime_on_close).setVisible(false);
                        menu.findItem(R.id.chime_on_open).setVisible(false);
                        break;
                }

                // Even chime-capable zones show the chime items only on Connect Plus. PIR zones
                // get only the open chime, retitled for motion, and chime_on_close keeps its
                // inflated visibility.
                if (supportsChime)
                {
                    menu.findItem(R.id.chime_on_open).setVisible(connectPlus);
                    menu.findItem(R.id.chime_on_open).setChecked(hasChimeOpen && allowChime);

                    if (isPir)
                        menu.findItem(R.id.chime_on_open).setTitle(R.string.zone_chime_on_motion);
                    else
                    {
                        menu.findItem(R.id.chime_on_close).setVisible(connectPlus);
                        menu.findItem(R.id.chime_on_close).setChecked(hasChimeClose && allowChime);
                    }

                    // Keys are the camelCase names that requestZoneOptionsUpdate receives. A JSON
                    // error stops filling at the failing key, and the partly filled object is
                    // kept.
                    mZoneValues = new JSONObject();

                    try
                    {
                        mZoneValues.put("alarmReportDelayEnabled", cursor.getInt(cursor.getColumnIndex("alarm_report_delay_enabled")) == 1);
                        mZoneValues.put("alarmType", cursor.getString(cursor.getColumnIndex("alarm_type")));
                        mZoneValues.put("autoBypassEnabled", cursor.getInt(cursor.getColumnIndex("auto_bypass_enabled")) == 1);
                        mZoneValues.put("bypassAllowed", cursor.getInt(cursor.getColumnIndex("bypass_allowed")) == 1);
                        mZoneValues.put("chimeClose", hasChimeClose);
                        mZoneValues.put("chimeOpen", hasChimeOpen);
                        mZoneValues.put("crossZoningEnabled", cursor.getInt(cursor.getColumnIndex("cross_zoning_enabled")) == 1);
                        mZoneValues.put("entryDelayType", cursor.getString(cursor.getColumnIndex("entry_delay_type")));
                        mZoneValues.put("fireAlarmVerify", cursor.getInt(cursor.getColumnIndex("fire_alarm_verify")) == 1);
                        mZoneValues.put("followerZone", cursor.getInt(cursor.getColumnIndex("follower_zone")) == 1);
                        mZoneValues.put("lowBatteryDetectionEnabled", cursor.getInt(cursor.getColumnIndex("low_battery_detect_enabled")) == 1);
                        mZoneValues.put("restoralReportNeeded", cursor.getInt(cursor.getColumnIndex("restoral_report_needed")) == 1);
                        mZoneValues.put("sirenType", cursor.getString(cursor.getColumnIndex("siren_type")));
                        mZoneValues.put("supervisionType", cursor.getString(cursor.getColumnIndex("supervision_type")));
                        mZoneValues.put("swingerBypassThreshold", cursor.getInt(cursor.getColumnIndex("swinger_bypass_threshold")));
                        mZoneValues.put("tamperAlarm", cursor.getInt(cursor.getColumnIndex("tamper_alarm")) == 1);
                        mZoneValues.put("tamperDetectionEnabled", cursor.getInt(cursor.getColumnIndex("tamper_detection_enabled")) == 1);
                        mZoneValues.put("zoneInactive", cursor.getInt(cursor.getColumnIndex("zone_inactive")) == 1);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // The cursor is closed before the popup shows. All needed values are already copied
            // into fields or menu state.
            cursor.close();
        }

        popup.show();
    }

    /**
     * Handles one wizard status entry. With no id and push on, a new notification is created. With
     * no id and push off, nothing happens. With an id, the existing notification's push flag is
     * set either way.
     */
    private void handleNotificationChange(final JSONObject config)
    {
        String id = config.optString("id");
        boolean pushEnabled = config.optBoolean("pushEnabled");

        // Strips the bookkeeping keys so that only the event config is posted. This changes the
        // caller's object.
        config.remove("id");
        config.remove("pushEnabled");

        if (TextUtils.isEmpty(id))
        {
            if (pushEnabled)
                createNotification(config);
        }
        else
            enableNotification(id, pushEnabled);
    }

    /**
     * Returns true for handled items. The remove and demo_toggle branches return false after
     * acting.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.bypassed) {
            // Popup menus do not toggle checkable items themselves, so the check mark is flipped
            // here. The new checked state becomes the requested bypass value.
            item.setChecked(!item.isChecked());

            ContentValues values = new ContentValues();
            values.put("bypassed", item.isChecked());

            Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(
                    HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId), "zoneIndex"),
                    String.valueOf(mSelectedZoneIndex));
            // The local row is written before the request goes out, in both demo and live mode.
            mResolver.update(uri, values, null, null);

            if (App.sDemoMode)
                Demo.updateZoneBypass(mResolver, mSelectedZoneIndex, item.isChecked());
            else
            {
                CommPathChooser.getBestPath(mDeviceId)
                        .requestZoneBypass(mDeviceId, mSelectedZoneIndex, item.isChecked(),
                                mHelixUser.getUserNumber());
            }

            return true;
        } else if (itemId == R.id.rename_zone) {
            // Simon Connect zone names are token sequences, so they need the chip editor instead
            // of free text.
            DeviceType deviceType = DeviceType.determineDeviceType(mContext, mDeviceId);
            if (deviceType == DeviceType.SIMON_CONNECT)
                showIGMRenameDialog();
            else
                showSimpleRenameDialog();
            return true;
        } else if (itemId == R.id.groups) {
            GroupPickerDialogFragment fragment = new GroupPickerDialogFragment();
            fragment.setDeviceId(mDeviceId);
            fragment.setTags(mSelectedZoneTags);
            fragment.setItemId(mSelectedZoneIndex);
            // The group picker gets a different URI shape, <zones URI>/deviceId/<id>, plus the
            // stored tag array text.
            fragment.setUri(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI, "deviceId/" + mDeviceId));
            fragment.show(mFragMan, "group_picker_dialog");
            return true;
        } else if (itemId == R.id.notifications) {
            // Builds {"statuses":[…]} from the stored notifications for this zone. Each entry is
            // the stored event JSON plus its id and pushEnabled, and entries whose event has no
            // name are skipped.
            JSONObject eventDetails = new JSONObject();
            JSONArray events = new JSONArray();
            JSONObject event;

            try {
                eventDetails.put("statuses", events);

                Cursor cursor = mResolver.query(NotificationsTable.CONTENT_URI,
                        new String[]{"_id", "event", "push_enabled"},
                        "event_type = ? AND device_id_fkey = ? AND device_type_id = ?",
                        new String[]{"events-notifications-zones", mDeviceId,
                                String.valueOf(mSelectedZoneIndex)}, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            String id = cursor.getString(cursor.getColumnIndex("_id"));
                            String item2 = cursor.getString(cursor.getColumnIndex("event"));
                            boolean pushEnabled = cursor.getInt(cursor.getColumnIndex("push_enabled")) == 1;

                            event = new JSONObject(item2);
                            if (!TextUtils.isEmpty(event.optString("name"))) {
                                event.put("id", id);
                                event.put("pushEnabled", pushEnabled);
                                events.put(event);
                            }
                        } while (cursor.moveToNext());
                    }

                    cursor.close();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The wizard data is set statically, after the steps are built and before the first
            // one shows. With no steps, wizardComplete() is called directly without this listener
            // being set.
            mWizard = NotificationWizardFactory.getWizardSteps(mContext, mDeviceId, EventType.ZONE,
                    mSelectedZoneIndex);

            Wizard.setJsonData(eventDetails);
            if (mWizard.hasWizardSteps()) {
                mWizard.setWizardCompleteListener(this);
                mWizard.showNextWizardStep();
            } else
                mWizard.wizardComplete();

            return true;
        } else if (itemId == R.id.remove) {
            // Opens the delete confirmation. The deletion itself happens in its OK handler.
            showDeleteConfirmation();
        } else if (itemId == R.id.chime_on_close) {
                // Same pattern for both chime items: flip the check, write the local flag, then
                // send the whole option set with the one key changed.
                item.setChecked(!item.isChecked());

                ContentValues values = new ContentValues();
                values.put("chime_close", item.isChecked());

                Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(
                        HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId), "zoneIndex"),
                        String.valueOf(mSelectedZoneIndex));
                mResolver.update(uri, values, null, null);

                try {
                    mZoneValues.put("chimeClose", item.isChecked());
                    CommPathChooser.getBestPath(mDeviceId).requestZoneOptionsUpdate(mDeviceId,
                            mSelectedZoneIndex, mZoneValues);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return true;
            } else if (itemId == R.id.chime_on_open) {
                // The open-chime key also carries the motion chime for PIR zones, since they reuse
                // this item.
                item.setChecked(!item.isChecked());

                ContentValues values = new ContentValues();
                values.put("chime_open", item.isChecked());

                Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(
                        HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId), "zoneIndex"),
                        String.valueOf(mSelectedZoneIndex));
                mResolver.update(uri, values, null, null);

                try {
                    mZoneValues.put("chimeOpen", item.isChecked());
                    CommPathChooser.getBestPath(mDeviceId).requestZoneOptionsUpdate(mDeviceId,
                            mSelectedZoneIndex, mZoneValues);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return true;
            } else if (itemId == R.id.demo_toggle)
                Demo.toggleZone(mResolver, mSelectedZoneIndex);

        return false;
    }

    /**
     * Must be set before handleLongClick for bypass enablement to reflect the current level.
     */
    public void setArmingLevel(ArmingLevel level) { mArmingLevel = level; }

    /**
     * Must be set before handleLongClick; while it is false, bypass is disabled.
     */
    public void setOnline(boolean online) { mOnline = online; }

    /**
     * Deletion runs only after OK, on the background pool. The local row is removed only when
     * unenrollSensor returns true. If the row is missing, sensorId stays 0 and the device type
     * stays null.
     */
    private void showDeleteConfirmation()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(R.string.dialog_delete_zone_title);
        builder.setMessage(R.string.dialog_delete_zone_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialog, id) ->
                mTaskExecutor.execute(() -> {
                    Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(
                            HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId), "zoneIndex"),
                            String.valueOf(mSelectedZoneIndex));
                    Cursor cursor = mResolver.query(uri, new String[]{"_id",
                            "device_type",
                            "input_index"}, null, null, null);
                    int sensorId = 0;
                    int inputIndex = -1;
                    String deviceType = null;

                    if (cursor != null)
                    {
                        if (cursor.moveToFirst())
                        {
                            sensorId = cursor.getInt(cursor.getColumnIndex("_id"));
                            inputIndex = cursor.getInt(cursor.getColumnIndex("input_index"));
                            deviceType = cursor.getString(cursor.getColumnIndex("device_type"));
                        }

                        cursor.close();
                    }

                    String inputIndexString = null;
                    // Resolved with input index -1 because only the type's list of input indices
                    // is needed here.
                    ZoneDeviceType zoneDeviceType = ZoneDeviceType.getFromValue(deviceType, -1);

                    // An input index is sent only for types with more than one input and a byte
                    // code the type recognizes; otherwise it is null.
                    if (zoneDeviceType != null &&
                            zoneDeviceType.getInputIndices().size() > 1)
                    {
                        ZoneDeviceType.InputIndex index = zoneDeviceType.getInputIndexByByteCode(inputIndex);

                        if (index != null)
                            inputIndexString = index.getJsonString();
                    }

                    // Formats the row id as eight upper-case hex digits; for example, 255 becomes
                    // "000000FF".
                    String sensorIdString = String.format("%08X", sensorId);

                    if (AlulaRequest.unenrollSensor(mDeviceId, sensorIdString, inputIndexString))
                        mResolver.delete(uri, null, null);
                }));

        mAlert = builder.create();
        mAlert.show();
    }

    /**
     * Offers every ZoneTextToken as a chip, sorted by localized label, and preloads chips parsed
     * from the current "^"-separated name. Parts that getFromValueString does not recognize are
     * dropped. mSelectedZoneName must be non-null here.
     */
    private void showIGMRenameDialog()
    {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_igm_zone_name, null);
        ZoneTextToken[] tokens = ZoneTextToken.values();
        // Sorts by the localized string, so the order follows the device language rather than enum
        // order.
        Arrays.sort(tokens, (lhs, rhs) -> mContext.getString(lhs.getStringResourceId())
                .compareTo(mContext.getString(rhs.getStringResourceId())));

        ArrayList<ChipInterface> chips = new ArrayList<>();

        for (ZoneTextToken token : tokens)
        {
            chips.add(new Chip(token, mContext.getString(token.getStringResourceId()), null));
        }

        ChipsInput input = view.findViewById(R.id.zone_name);
        input.setScrollingEnabled(true);
        input.setFilterableList(chips);
        input.setChipValidator((oldChip, newChip) -> false);

        String[] splitZoneNames = mSelectedZoneName.split("\\^");

        for (String name : splitZoneNames)
        {
            ZoneTextToken token = ZoneTextToken.getFromValueString(name);

            if (token != null)
                input.addChip(new Chip(token, mContext.getString(token.getStringResourceId()), null));
        }

        input.addChipsListener(new ChipsInput.ChipsListener()
        {
            @Override
            public void onChipAdded(ChipInterface chipInterface, int lettersCount)
            {
                if ((lettersCount == 1) && (((ZoneTextToken)chipInterface.getId()) == ZoneTextToken.SPACE))
                {
                    // A name may not start with a space
                    input.removeChip(chipInterface);
                    return;
                }
                else if (lettersCount > 16)
                {
                    // An over-long entry shows a snackbar and removes the chip that was just
                    // added.
                    StyledSnackbar.make(input, R.string.token_length_limit, Snackbar.LENGTH_LONG).show();
                    input.removeChip(chipInterface);
                }
                else
                {
                    // Rebuilds the full name from all selected chips and applies validateIGMName's
                    // spacing. If the result exceeds 40 characters, the new chip is removed again;
                    // the added spacers count toward that limit.
                    ArrayList<ChipInterface> list = new ArrayList<>(input.getSelectedChipList());
                    String[] splitText = new String[list.size()];

                    for (int i = 0; i < list.size(); i++)
                    {
                        splitText[i] = ((ZoneTextToken) list.get(i).getId()).getValueString();
                    }

                    String name = TextUtils.join("^", splitText);

                    if (validateIGMName(name).length() > 40)
                    {
                        StyledSnackbar.make(input, R.string.token_length_limit, Snackbar.LENGTH_LONG).show();
                        input.removeChip(chipInterface);
                    }
                }

                // Keeps the newest chip in view. It is skipped only by the leading-space early
                // return.
                input.fullScroll(View.FOCUS_DOWN);
            }

            @Override
            public void onChipRemoved(ChipInterface chipInterface, int lettersCount)
            {
                // Do nothing here
            }

            @Override
            public void onTextChanged(CharSequence text)
            {
                // Do nothing here
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setView(view);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_rename_zone_title);
        builder.setNegativeButton(android.R.string.cancel, null);
        // Builds the name the same way as the chip listener, sends the rename, writes the name
        // locally, then asks the panel for the zone's name again 3000 ms later on the shared
        // scheduler.
        builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
            List<? extends ChipInterface> list = input.getSelectedChipList();
            String[] splitText = new String[list.size()];

            for (int i = 0; i < list.size(); i++)
            {
                splitText[i] = ((ZoneTextToken) list.get(i).getId()).getValueString();
            }

            String name = TextUtils.join("^", splitText);
            name = validateIGMName(name);

            CommPathChooser.getBestPath(mDeviceId)
                    .requestZoneRename(mDeviceId, mSelectedZoneIndex, name);

            ContentValues values = new ContentValues();
            values.put("name", name);
            Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(
                    HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId), "zoneIndex"),
                    String.valueOf(mSelectedZoneIndex));

            mContext.getContentResolver().update(uri, values, null, null);

            App.sScheduledExecutor.schedule(
                    () -> CommPathChooser.getBestPath(mDeviceId)
                            .requestZoneName(mDeviceId, mSelectedZoneIndex),
                    3000, TimeUnit.MILLISECONDS);
        });

        mAlert = builder.create();
        // The size is applied after show(), making the dialog window fill the screen in both
        // directions.
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Gives the chip input focus once the dialog is visible.
        mAlert.setOnShowListener(dialog -> input.requestFocus());

        mAlert.show();
        mAlert.getWindow().setAttributes(wmlp);
    }

    /**
     * Free-text rename for non-Simon panels, prefilled with the current name. On OK the text is
     * trimmed; blank or unchanged names send nothing. For example, "  Door " becomes "Door", and
     * if that equals the current name the dialog just closes.
     */
    private void showSimpleRenameDialog()
    {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_zone_input, null);
        TextInputEditText text = view.findViewById(R.id.text_input_box);
        if (!TextUtils.isEmpty(mSelectedZoneName))
            text.setText(mSelectedZoneName);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setView(view);
        builder.setTitle(R.string.dialog_rename_zone_title);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
            String name = text.getText().toString();
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim()))
                return;
            else
                name = name.trim();

            if (!TextUtils.isEmpty(mSelectedZoneName) && name.equals(mSelectedZoneName))
                return;

            ContentValues values = new ContentValues();
            values.put("name", name);
            Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(
                    HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId), "zoneIndex"),
                    String.valueOf(mSelectedZoneIndex));

            // Local name first, then the rename request, then a name re-request after 3000 ms, the
            // same sequence the token dialog uses.
            mResolver.update(uri, values, null, null);

            CommPathChooser.getBestPath(mDeviceId)
                    .requestZoneRename(mDeviceId, mSelectedZoneIndex, name);
            App.sScheduledExecutor.schedule(
                    () -> CommPathChooser.getBestPath(mDeviceId)
                            .requestZoneName(mDeviceId, mSelectedZoneIndex),
                    3000, TimeUnit.MILLISECONDS);
        });

        mAlert = builder.create();
        mAlert.show();
    }

    /**
     * Inserts a space token after each multi-character token that is not already followed by one.
     * For example, "AB^C" becomes "AB^ ^C", while "AB^ ^C" is unchanged. The last token is never
     * checked, so "C^AB" stays as it is, and trailing empty parts are dropped by split.
     */
    private String validateIGMName(String name)
    {
        String[] splitText = name.split("\\^");

        // Multi-character tokens must be followed by a space token
        for (int i = 0; i < splitText.length-1; i++)
        {
            if (splitText[i].length() > 1)
            {
                if (!splitText[i + 1].equals(" "))
                    splitText[i] = splitText[i] + "^ ";
            }
        }

        return TextUtils.join("^", splitText);
    }

    /**
     * Forgets the wizard, so nothing further is sent.
     */
    @Override
    public void wizardCancelled() { mWizard = null; }

    /**
     * In demo mode only a snackbar is shown. Otherwise each status object goes through
     * handleNotificationChange, with a 250 ms pause on the calling thread after each one, so the
     * background requests are queued at least that far apart. A missing or empty statuses array
     * does nothing.
     */
    @Override
    public void wizardComplete(JSONObject config)
    {
        mWizard = null;

        if (App.sDemoMode)
            StyledSnackbar.make(mView, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
        else
        {
            JSONArray jsonArray = config.optJSONArray("statuses");

            if (jsonArray == null || jsonArray.length() == 0)
                return;

            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.optJSONObject(i);

                if (jsonObject != null)
                {
                    handleNotificationChange(jsonObject);
                    SystemClock.sleep(250);
                }
            }
        }
    }
}
