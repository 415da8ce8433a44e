/*
 * Binds a cursor of trouble rows for one device into a RecyclerView list, and groups the rows into
 * sections by their item_type column. That column holds a string resource id, which serves as both
 * the view type and the section header text. onBindViewHolder dispatches on that type to a
 * per-kind builder, which reads 0/1 flag columns and joins the matching localized labels with ",
 * ". On panel rows the fire label becomes a bold clickable span that opens a reset confirmation,
 * and confirming sends a sensor reset. The mSnackbar field carries that reset across later binds
 * and the delayed mSnackRunner, which report success or failure.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.igm.ZoneTextToken;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;

/**
 * Implements SectionCallback so a RecyclerSectionItemDecoration can ask which positions start a
 * section and what header text to draw there.
 */
public class TroublesListAdapter extends CursorRecyclerViewAdapter implements RecyclerSectionItemDecoration.SectionCallback
{
    /**
     * Source of localized strings, the content resolver and the confirmation dialog.
     */
    private final Context mContext;

    private final LayoutInflater mInflater;

    private final ContentResolver mResolver;

    /**
     * Device whose communication path is chosen and whose sensors are reset in sendCommand.
     */
    private final String mDeviceId;

    /**
     * Resolved once in the constructor; only SIMON_CONNECT changes how zone names are produced in
     * onBindViewHolder.
     */
    private final DeviceType mDeviceType;

    /**
     * Non-null only while a reset request awaits its outcome. Whichever of the success branch in
     * getSystemTroubles or mSnackRunner sees it first shows the result and sets it to null, so the
     * other one does nothing. Volatile makes each write visible to any thread that reads the field
     * later.
     */
    private volatile Snackbar mSnackbar;

    /**
     * Failure path of a reset, handed a delay of 30000L by sendCommand.
     */
    private final HandledRunnable mSnackRunner = new HandledRunnable()
    {
        @Override
        public void run()
        {
            // When a bind without the fire flag has already reported success, the field is null
            // here and no failure message appears.
            if(mSnackbar != null)
            {
                // Reuses the indefinite "resetting" snackbar instead of creating a new one,
                // changing its text and adding a retry action that calls sendCommand again with
                // the tapped view.
                mSnackbar.setText(R.string.smoke_detector_reset_failed);
                mSnackbar.setAction(R.string.retry, (v) -> sendCommand(v));
                mSnackbar.show();
                // Clearing the field stops a later bind from also reporting success for this
                // attempt.
                mSnackbar = null;
            }
        }
    };

    public TroublesListAdapter(Context context, String deviceId)
    {
        mContext = context;
        mInflater = LayoutInflater.from(context);

        mResolver = mContext.getContentResolver();

        mDeviceId = deviceId;
        mDeviceType = DeviceType.determineDeviceType(context, deviceId);
    }

    /**
     * Moves the adapter's cursor to the position and reads item_type, so the cursor's row changes
     * as a side effect. The returned value is a string resource id, for example
     * R.string.zones_panel_header. There is no null or range check here, unlike isSection.
     */
    @Override
    public int getItemViewType(int position)
    {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return cursor.getInt(cursor.getColumnIndex("item_type"));
    }

    /**
     * Marks a row as a section start when its item_type differs from the row above. For example,
     * with types panel, zone, zone, positions 0 and 1 are sections and 2 is not. It returns false
     * when the cursor is null or the position can't be reached.
     */
    @Override
    public boolean isSection(int position)
    {
        //always display first list item as section
        if(position == 0)
        {
            return true;
        }

        Cursor cursor = getCursor();
        if(cursor != null && cursor.moveToPosition(position))
        {
            int type = cursor.getInt(cursor.getColumnIndex("item_type"));
            // Leaves the cursor on the previous row; other readers reposition through
            // getItemViewType or the position passed to them before reading.
            cursor.moveToPosition(position - 1);
            return type != cursor.getInt(cursor.getColumnIndex("item_type"));
        }

        return false;
    }

    /**
     * Turns the type value straight into text, which works only because item_type is a string
     * resource id.
     */
    @Override
    public CharSequence getSectionHeader(int position)
    {
        return mContext.getString(getItemViewType(position));
    }

    /**
     * Fills the shared row layout according to the row's type. The movement method is reset first
     * because views are recycled: a view that showed a panel row would otherwise keep link
     * handling on a row without links.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor)
    {
        TroubleViewHolder viewHolder = (TroubleViewHolder) holder;
        viewHolder.mTrouble.setMovementMethod(null);
        // Stays null for a type matched by no branch, so the trouble text is cleared by
        // setText(null) below.
        CharSequence trouble = null;
        // getItemViewType moves the cursor to its own current position, so the reads below still
        // come from this row.
        int type = getItemViewType(cursor.getPosition());
        if (type == R.string.troubles_panel_header)
        {
            // Panel rows show the device's MAC, looked up in the devices table through the row's
            // device_id_fkey. If the query returns null or no row, mac stays "" and the hardware
            // id is formatted with an empty value.
            String deviceId = cursor.getString(cursor.getColumnIndex("device_id_fkey"));
            Uri deviceUri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId);
            Cursor deviceCursor = mResolver.query(deviceUri, new String[]{"mac"},
                    null, null, null);
            String mac = "";
            if (deviceCursor != null)
            {
                if (deviceCursor.moveToFirst())
                {
                    mac = deviceCursor.getString(deviceCursor.getColumnIndex("mac"));
                }

                // The lookup cursor is closed here because it is separate from the adapter's
                // cursor and nothing else owns it.
                deviceCursor.close();
            }

            viewHolder.mHardwareId.setText(mContext.getString(R.string.hardware_id, mac));
            // A ClickableSpan receives taps only when the TextView has LinkMovementMethod, which
            // the fire label built next needs.
            viewHolder.mTrouble.setMovementMethod(LinkMovementMethod.getInstance());
            // Passes the TextView so a success snackbar in getSystemTroubles has a view to anchor
            // to.
            trouble = getSystemTroubles(viewHolder.mTrouble, cursor);
        }
        else if (type == R.string.pingers_panel_header || type == R.string.phones_panel_header || type == R.string.sirens_mob_panel_header)
        {
            // Non-zone device rows show their _id column as the hardware id.
            String name = cursor.getString(cursor.getColumnIndex("_id"));
            viewHolder.mHardwareId.setText(mContext.getString(R.string.hardware_id, name));
            trouble = getMobileDeviceTrouble(cursor);
        }
        else if (type == R.string.key_fobs_panel_header)
        {
            String name = cursor.getString(cursor.getColumnIndex("_id"));
            viewHolder.mHardwareId.setText(mContext.getString(R.string.hardware_id, name));
            trouble = getKeyfobTrouble(cursor);
        }
        else if (type == R.string.pinpad_header)
        {
            String name = cursor.getString(cursor.getColumnIndex("_id"));
            viewHolder.mHardwareId.setText(mContext.getString(R.string.hardware_id, name));
            trouble = getPinpadTrouble(cursor);
        }
        else if (type == R.string.sirens_sens_panel_header)
        {
            String name = cursor.getString(cursor.getColumnIndex("_id"));
            viewHolder.mHardwareId.setText(mContext.getString(R.string.hardware_id, name));
            trouble = getSirenTrouble(cursor);
        }
        else if (type == R.string.zones_panel_header)
        {
            // Zones show a name rather than a hardware id. For SIMON_CONNECT the stored name is
            // passed through ZoneTextToken.getZoneName first. If the result is empty,
            // zone_name_default is formatted with zone_index, for example index 3.
            String name = cursor.getString(cursor.getColumnIndex("name"));

            if(mDeviceType == DeviceType.SIMON_CONNECT)
            {
                name = ZoneTextToken.getZoneName(mContext, name);
            }

            //if its still empty set the default value
            if(TextUtils.isEmpty(name))
            {
                int index = cursor.getInt(cursor.getColumnIndex("zone_index"));
                name = mContext.getString(R.string.zone_name_default, index);
            }

            viewHolder.mHardwareId.setText(name);
            trouble = getZoneTrouble(cursor);
        }

        viewHolder.mTrouble.setText(trouble);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // One layout serves every view type; the type only decides how the two text views are
        // filled.
        View itemView = mInflater.inflate(R.layout.list_item_helix_trouble,
                parent, false);
        return new TroubleViewHolder(itemView);
    }

    /**
     * Runs each time the user confirms a reset or taps retry. It picks a path, requests the reset,
     * and stores a new indefinite snackbar in mSnackbar before scheduling mSnackRunner. The runner
     * checks that field, so setting it first lets a timeout find the pending attempt.
     */
    private void sendCommand(View view)
    {
        CommPathChooser.getBestPath(mDeviceId).requestSensorReset(mDeviceId);

        mSnackbar = StyledSnackbar.make(view, R.string.resetting_smoke_detectors, Snackbar.LENGTH_INDEFINITE);
        mSnackbar.show();
        mSnackRunner.executeSingular(30000L);
    }

    /**
     * Builds the panel row's text from the panel flag columns in a fixed order: fire, AC, central
     * station comm, keypad lockout, keystroke tamper, keyfob, server comm, cover and wall tamper,
     * battery missing and low, onboard ethernet, local security app device, and expansion slots 1
     * to 3. Only a column value of exactly 1 counts as a trouble.
     */
    private CharSequence getSystemTroubles(View view, Cursor cursor)
    {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        boolean panelCoverTrouble = cursor.getInt(cursor.getColumnIndex("alarm_panel_cover_tamper")) == 1;
        boolean panelWallTrouble = cursor.getInt(cursor.getColumnIndex("alarm_panel_wall_tamper")) == 1;

        boolean panelBatteryMissing = cursor.getInt(cursor.getColumnIndex("battery_missing")) == 1;
        boolean panelBatteryLow = cursor.getInt(cursor.getColumnIndex("low_battery")) == 1;

        boolean onboardEthernetTrouble = cursor.getInt(cursor.getColumnIndex("onboard_ethernet_trouble")) == 1;

        boolean localSecurityAppDeviceTrouble = cursor.getInt(cursor.getColumnIndex("local_security_app_device_trouble")) == 1;

        boolean slot1Trouble = cursor.getInt(cursor.getColumnIndex("expansion_slot_1_trouble")) == 1;
        boolean slot2Trouble = cursor.getInt(cursor.getColumnIndex("expansion_slot_2_trouble")) == 1;
        boolean slot3Trouble = cursor.getInt(cursor.getColumnIndex("expansion_slot_3_trouble")) == 1;

        boolean fire = cursor.getInt(cursor.getColumnIndex("fire_trouble")) == 1;
        boolean acTrouble = cursor.getInt(cursor.getColumnIndex("ac_failure")) == 1;
        boolean commFailure = cursor.getInt(cursor.getColumnIndex("cs_comm_fail")) == 1;
        boolean serverCommFailure = cursor.getInt(cursor.getColumnIndex("server_comm_fail")) == 1;
        boolean keypadsLockedOut = cursor.getInt(cursor.getColumnIndex("keypad_lockout")) == 1;
        boolean keystrokeTamper = cursor.getInt(cursor.getColumnIndex("keypad_tamper")) == 1;
        boolean keyfobTrouble = cursor.getInt(cursor.getColumnIndex("keyfob_trouble")) == 1;

        // Fire is appended first, so when present its label always begins at index 0 of the text.
        if (fire)
        {
            builder.append(mContext.getString(R.string.trouble_fire));
        }
        else
        {
            //Reset successful
            if (mSnackbar != null)
            {
                mSnackbar = StyledSnackbar.make(view, R.string.smoke_detector_reset_successful, Snackbar.LENGTH_LONG);
                mSnackbar.show();
                mSnackbar = null;
            }
        }

        // Each later flag adds ", " only when text already exists, so there is never a leading
        // comma. For example, AC and keyfob alone produce the AC label, a comma, then the keyfob
        // label.
        if (acTrouble)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_ac_failure));
        }

        if (commFailure)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_cs_comm_failure));
        }

        if (keypadsLockedOut)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_keypads_locked_out));
        }

        if (keystrokeTamper)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_keystroke_tamper));
        }

        if (keyfobTrouble)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_keyfob));
        }

        if (serverCommFailure)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_server_comm_failure));
        }

        if (panelCoverTrouble)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_alarm_panel_cover_tamper));
        }

        if(panelWallTrouble)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_alarm_panel_wall_tamper));
        }

        if(panelBatteryMissing)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_alarm_panel_battery_missing));
        }

        if(panelBatteryLow)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_alarm_panel_battery_low));
        }

        if(onboardEthernetTrouble)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_onboard_ethernet));
        }

        if(localSecurityAppDeviceTrouble)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_local_security_app_device));
        }

        if(slot1Trouble)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_exp_slot_1));
        }

        if(slot2Trouble)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_exp_slot_2));
        }

        if(slot3Trouble)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_exp_slot_3));
        }

        // Highlight the 'Fire Trouble' text, and add a click listener to show the reset
        // smoke detector confirmation.
        if (fire)
        {
            // Tapping the span opens showResetConfirm, passing the tapped TextView, which later
            // anchors the reset snackbars.
            ClickableSpan clickSpan = new ClickableSpan()
            {
                @Override
                public void onClick(@NonNull View widget)
                {
                    showResetConfirm(widget);
                }
            };

            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);

            // Finds the fire label in the plain text, which gives start 0 because fire was
            // appended first. Bold and click spans then cover the range from 0 to the label's
            // length.
            CharSequence armText = builder.toString();
            CharSequence fireText = mContext.getString(R.string.trouble_fire);
            int start = armText.toString().indexOf(fireText.toString());
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the label outside the
            // span.
            builder.setSpan(clickSpan, start, start + fireText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(styleSpan, start, start + fireText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Returns the SpannableStringBuilder itself so the TextView receives the click and bold
        // spans.
        return builder;
    }

    /**
     * Mobile devices use ac_fail, seq_sync, low_batt, superv_fail, key_tamper and tamper, and map
     * seq_sync to the shared sequence-sync label. Returns plain text with no spans.
     */
    private CharSequence getMobileDeviceTrouble(Cursor cursor)
    {
        StringBuilder builder = new StringBuilder();
        boolean acTrouble = cursor.getInt(cursor.getColumnIndex("ac_fail")) == 1;
        boolean commFailure = cursor.getInt(cursor.getColumnIndex("seq_sync")) == 1;
        boolean lowBatTrouble = cursor.getInt(cursor.getColumnIndex("low_batt")) == 1 ;
        boolean supervFailure = cursor.getInt(cursor.getColumnIndex("superv_fail")) == 1 ;
        boolean keystrokeTamper = cursor.getInt(cursor.getColumnIndex("key_tamper")) == 1 ;
        boolean zoneTamper = cursor.getInt(cursor.getColumnIndex("tamper")) == 1;

        if (acTrouble)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_ac_failure));
        }

        if (commFailure)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_seq_sync));
        }

        if (lowBatTrouble)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_zone_low_battery));
        }

        if (supervFailure)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_zone_supervisory));
        }

        if (keystrokeTamper)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_keystroke_tamper));
        }

        if (zoneTamper)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_zone_tamper));
        }

        return builder;
    }

    /**
     * Zone troubles start with the general trouble label. It needs no separator check because the
     * builder is always empty at that point.
     */
    private CharSequence getZoneTrouble(Cursor cursor)
    {
        StringBuilder builder = new StringBuilder();
        boolean zoneGeneral = cursor.getInt(cursor.getColumnIndex("general_trouble")) == 1;
        boolean zoneLowBattery = cursor.getInt(cursor.getColumnIndex("low_battery_trouble")) == 1;
        boolean zoneEol = cursor.getInt(cursor.getColumnIndex("sensor_eol_trouble")) == 1;
        boolean zoneMalf = cursor.getInt(cursor.getColumnIndex("sensor_malfunction_trouble")) == 1;
        boolean zoneSupFail = cursor.getInt(cursor.getColumnIndex("supervisory_trouble")) == 1;
        // Reads the same tamper column name used by the device builders, so its label text matches
        // theirs.
        boolean zoneTamper = cursor.getInt(cursor.getColumnIndex("tamper")) == 1;

        if (zoneGeneral)
        {
            builder.append(mContext.getString(R.string.zone_general_trouble));
        }

        if (zoneLowBattery)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_zone_low_battery));
        }

        if (zoneEol)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.zone_eol));
        }

        if (zoneMalf)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.zone_malf));
        }

        if (zoneSupFail)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_zone_supervisory));
        }

        if (zoneTamper)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_zone_tamper));
        }

        return builder;
    }

    /**
     * Same shape as the mobile device builder, except the sequence-sync flag comes from
     * pin_pad_seq_sync and there is no keystroke tamper flag.
     */
    private CharSequence getPinpadTrouble(Cursor cursor)
    {
        StringBuilder builder = new StringBuilder();
        boolean acTrouble = cursor.getInt(cursor.getColumnIndex("ac_fail")) == 1;
        boolean commFailure = cursor.getInt(cursor.getColumnIndex("pin_pad_seq_sync")) == 1;
        boolean lowBatTrouble = cursor.getInt(cursor.getColumnIndex("low_batt")) == 1;
        boolean supervFailure = cursor.getInt(cursor.getColumnIndex("superv_fail")) == 1;
        boolean zoneTamper = cursor.getInt(cursor.getColumnIndex("tamper")) == 1;

        if (acTrouble)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_ac_failure));
        }

        if (commFailure)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_seq_sync));
        }

        if (lowBatTrouble)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_zone_low_battery));
        }

        if (supervFailure)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_zone_supervisory));
        }

        if (zoneTamper)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_zone_tamper));
        }

        return builder;
    }

    /**
     * Same flags as the pinpad builder, but the sequence-sync flag comes from fob_seq_sync.
     */
    private CharSequence getKeyfobTrouble(Cursor cursor)
    {
        StringBuilder builder = new StringBuilder();
        boolean acTrouble = cursor.getInt(cursor.getColumnIndex("ac_fail")) == 1;
        boolean commFailure = cursor.getInt(cursor.getColumnIndex("fob_seq_sync")) == 1;
        boolean lowBatTrouble = cursor.getInt(cursor.getColumnIndex("low_batt")) == 1;
        boolean supervFailure = cursor.getInt(cursor.getColumnIndex("superv_fail")) == 1;
        boolean zoneTamper = cursor.getInt(cursor.getColumnIndex("tamper")) == 1;

        if (acTrouble)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_ac_failure));
        }

        if (commFailure)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_seq_sync));
        }

        if (lowBatTrouble)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_zone_low_battery));
        }

        if (supervFailure)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_zone_supervisory));
        }

        if (zoneTamper)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_zone_tamper));
        }

        return builder;
    }

    /**
     * Sirens have two columns for sequence sync and two for supervision. Each pair is merged so
     * the label appears once even when both columns are 1.
     */
    private CharSequence getSirenTrouble(Cursor cursor)
    {
        StringBuilder builder = new StringBuilder();
        boolean acTrouble = cursor.getInt(cursor.getColumnIndex("ac_fail")) == 1;
        boolean commFailure = cursor.getInt(cursor.getColumnIndex("panel_seq_sync")) == 1;
        boolean commFailure2 = cursor.getInt(cursor.getColumnIndex("siren_seq_sync")) == 1;
        boolean lowBatTrouble = cursor.getInt(cursor.getColumnIndex("low_batt")) == 1;
        boolean supervFailure = cursor.getInt(cursor.getColumnIndex("receiver_sup_fail")) == 1;
        boolean supervFailure1 = cursor.getInt(cursor.getColumnIndex("superv_fail")) == 1;
        boolean zoneTamper = cursor.getInt(cursor.getColumnIndex("tamper")) == 1;

        if (acTrouble)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_ac_failure));
        }

        // Either sequence-sync column alone, panel or siren, is enough to add the label.
        if (commFailure || commFailure2)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_seq_sync));
        }

        if (lowBatTrouble)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_zone_low_battery));
        }

        // Combines receiver_sup_fail with the device's own superv_fail into the one supervisory
        // label.
        if (supervFailure || supervFailure1)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_zone_supervisory));
        }

        if (zoneTamper)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(mContext.getString(R.string.trouble_zone_tamper));
        }

        return builder;
    }

    /**
     * Asks the user before sending a reset. The dialog can't be cancelled from outside, so only a
     * button closes it. Cancel does nothing, and Reset calls sendCommand with the view that was
     * tapped.
     */
    private void showResetConfirm(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.smoke_detector_reset);
        builder.setMessage(R.string.smoke_detector_reset_message);
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.reset, (dialog, which) -> sendCommand(view));
        builder.show();
    }

    /**
     * Holds the two text views found once per inflated row, so binding does no view lookups.
     */
    private static final class TroubleViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Shows a MAC, an _id or a zone name, depending on the row type.
         */
        final TextView mHardwareId;

        /**
         * Shows the joined trouble labels; for panel rows it may hold the clickable fire span.
         */
        final TextView mTrouble;

        TroubleViewHolder(View view)
        {
            super(view);

            mHardwareId = view.findViewById(R.id.hardware_id);
            mTrouble = view.findViewById(R.id.trouble);
        }
    }
}
