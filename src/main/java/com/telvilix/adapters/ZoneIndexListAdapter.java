/*
 * Lists the input indices offered by one zone device type and lets the user enroll a sensor on
 * each index that is not yet enrolled. setZoneType fills the row list from ZoneDeviceType,
 * setZoneId queries the zones content provider for the indices already enrolled on that zone, and
 * setSerialNumber supplies the serial sent in the enroll request. An enrolled row shows its name
 * and a disabled green button, while any other row gets an enroll button that opens a naming
 * dialog whose OK or Skip choice starts enrollSensor on the shared executor. One AtomicBoolean
 * allows a single enrollment at a time, and a success reloads the enrolled set and rebinds every
 * row.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.telvilix.R;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.HelixResponse;
import com.telvilix.util.AsyncTask;
import com.telvilix.widgets.StyledSnackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ZoneIndexListAdapter extends RecyclerView.Adapter<ZoneIndexListAdapter.AddZoneViewHolder>
        implements HelixZonesTable {

    private static final String TAG = "ZoneIndexListAdapter";

    private final Context mContext;
    private final String mDeviceId;
    private final InputMethodManager mImm;
    private final LayoutInflater mInflater;

    private final ThreadPoolExecutor mTaskExecutor;
    /**
     * Maps an input index to the display name of the sensor already enrolled there; rebuilt by
     * checkIfSensorAlreadyEnrolled and read in onBindViewHolder to choose between the enrolled and
     * the enroll-now row.
     */
    private final HashMap<Integer, String> mEnrolled = new HashMap<>();
    /**
     * True from onPreExecute until onPostExecute of an enrollment; both showNamingDialog and
     * enrollSensor check it and show a wait snackbar instead of starting a second request.
     */
    private final AtomicBoolean mEnrolling = new AtomicBoolean();
    /**
     * One list row per entry; replaced as a whole by setZoneType.
     */
    private final ArrayList<ZoneDeviceType.InputIndex> mZoneIndices = new ArrayList<>();

    /**
     * Positive button of the naming dialog shown last, captured in its show listener so the text
     * watcher can enable it only while the field holds text.
     */
    private Button mOkButton;
    private String mSerialNumber;
    private long mZoneId;
    private int mZoneType;

    public ZoneIndexListAdapter(Context context, String deviceId,
                                ThreadPoolExecutor taskExecutor) {
        mContext = context;
        mDeviceId = deviceId;
        mImm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mInflater = LayoutInflater.from(context);
        mTaskExecutor = taskExecutor;
    }

    /**
     * Reads rows for this device and the current mZoneId whose input_index is above zero, keyed by
     * that index; an empty name falls back to the unknown-zone string formatted with the index as
     * text, so index 3 gets that string filled with "3". A null cursor leaves the map empty.
     */
    private void checkIfSensorAlreadyEnrolled() {
        // Clearing first means an index that no longer has a row in the table shows as enrollable
        // again.
        mEnrolled.clear();
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(CONTENT_URI, new String[]{"input_index",
                        "name"}, "device_id_fkey = ? AND "
                        + "_id = ? AND input_index > 0",
                new String[]{mDeviceId, String.valueOf(mZoneId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int inputIndex = cursor.getInt(cursor.getColumnIndex(
                            "input_index"));
                    String zoneName = cursor.getString(cursor.getColumnIndex(
                            "name"));
                    String indexString = cursor.getString(cursor.getColumnIndex(
                            "input_index"));
                    if (TextUtils.isEmpty(zoneName)) {
                        zoneName = mContext.getString(R.string.unknown_zone, indexString);
                    }
                    mEnrolled.put(inputIndex, zoneName);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Background work sends the enroll request with the serial number, the row's input index JSON
     * and the row's label text, and on success hands the returned configuration to HelixResponse
     * for storage; the main-thread callbacks drive the button through enrolling, then enrolled or
     * retry.
     */
    private void enrollSensor(final AddZoneViewHolder holder) {
        if (mEnrolling.get()) {
            StyledSnackbar.make(holder.mEnroll, R.string.enrolling_please_wait, Snackbar.LENGTH_LONG)
                    .show();
            return;
        }
        new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The name is whatever the naming dialog put in the row label: the trimmed text
                // after OK, or empty after Skip.
                String name = holder.mZoneName.getText().toString();
                String json = AlulaRequest.enrollSensor(mContext,
                        mDeviceId,
                        mSerialNumber,
                        holder.mInputIndex.getJsonString(),
                        name
                );
                boolean success = false;
                // A null or empty response counts as failure and returns at once, skipping the
                // later pause.
                if (TextUtils.isEmpty(json)) {
                    return false;
                }
                // Success needs a "result" object whose "success" is true; a missing object or
                // flag leaves it false, and an exception is printed while success keeps the value
                // it had already reached.
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject result = jsonObject.optJSONObject("result");
                    if (result != null) {
                        success = result.optBoolean("success");
                    }
                    if (success) {
                        // The response's index and configuration object are passed on so the
                        // zone's stored configuration reflects the new sensor.
                        int index = result.optInt("index");
                        JSONObject data = result.optJSONObject("configuration");
                        HelixResponse.processZoneConfigurations(mContext, mDeviceId, index, data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // pause before reporting the result
                SystemClock.sleep(3000);
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The button stays disabled after a success because the rebind below shows the row
                // as enrolled.
                mEnrolling.set(false);
                holder.mEnroll.setEnabled(!success);
                if (success) {
                    // Reloading mEnrolled before notifyDataSetChanged lets every row, not only
                    // this one, pick up the new enrollment.
                    checkIfSensorAlreadyEnrolled();
                    notifyDataSetChanged();
                } else {
                    holder.mEnroll.setText(R.string.retry);
                    holder.mEnroll.setTextColor(ContextCompat.getColor(mContext, R.color.primary));
                }
            }

            @Override
            protected void onPreExecute() {
                // Set before the background work starts, on the main thread, so a second tap made
                // meanwhile is refused.
                mEnrolling.set(true);
                holder.mEnroll.setEnabled(false);
                holder.mEnroll.setText(R.string.enrolling_sensor);
                holder.mEnroll.setTextColor(ContextCompat
                        .getColor(mContext, R.color.orange_highlight));
            }
        }.execute(true);
    }

    public ZoneDeviceType.InputIndex getItem(int position) {
        return mZoneIndices.get(position);
    }

    @Override
    public int getItemCount() {
        return mZoneIndices.size();
    }

    @Override
    public void onBindViewHolder(AddZoneViewHolder addZoneViewHolder, int position) {
        ZoneDeviceType.InputIndex input = getItem(position);
        // Stored on the holder so enrollSensor can send this input's JSON string.
        addZoneViewHolder.mInputIndex = input;

        addZoneViewHolder.mZoneType.setText(input.getStringResourceId());

        // The byte code is the key because mEnrolled is keyed by the input_index column values.
        boolean enrolled = mEnrolled.containsKey(input.getByteCode());
        // Holders are recycled, so the listener from an earlier binding is removed; enrolled rows
        // must end up without one.
        addZoneViewHolder.mEnroll.setOnClickListener(null);
        if (enrolled) {
            String name = mEnrolled.get(input.getByteCode());
            addZoneViewHolder.mZoneName.setText(name);
            addZoneViewHolder.mZoneName.setVisibility(View.VISIBLE);
            addZoneViewHolder.mEnroll.setEnabled(false);
            addZoneViewHolder.mEnroll.setText(R.string.enrolled);
            addZoneViewHolder.mEnroll.setTextColor(ContextCompat
                    .getColor(mContext, android.R.color.holo_green_light));
        } else {
            addZoneViewHolder.mZoneName.setVisibility(View.GONE);
            // Clearing the name keeps a recycled holder from carrying another row's name into the
            // dialog, which prefills from this view.
            addZoneViewHolder.mZoneName.setText(null);
            addZoneViewHolder.mEnroll.setText(R.string.enroll_now);
            addZoneViewHolder.mEnroll.setEnabled(true);
            addZoneViewHolder.mEnroll.setTextColor(ContextCompat.getColor(mContext, R.color.primary));
            addZoneViewHolder.mEnroll.setOnClickListener(v -> showNamingDialog(addZoneViewHolder));
        }

        // The icon comes from the zone type together with this input's byte code, so inputs of one
        // device can show different icons.
        ZoneDeviceType deviceType = ZoneDeviceType.getFromValue(mZoneType, input.getByteCode());
        int iconResourceId = ZoneDeviceType.getIconResourceId(deviceType, input.getByteCode(), true);
        addZoneViewHolder.mIcon.setImageResource(iconResourceId);
    }

    @Override
    public AddZoneViewHolder onCreateViewHolder( ViewGroup parent, int type) {
        View view = mInflater.inflate(R.layout.list_item_helix_add_zone, parent, false);
        return new AddZoneViewHolder(view);
    }

    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    /**
     * Reloads the enrolled set at once using this id and the device id from the constructor;
     * rebinding is left to the caller.
     */
    public void setZoneId(long zoneId) {
        mZoneId = zoneId;
        checkIfSensorAlreadyEnrolled();
    }

    /**
     * The type is resolved with input index -1; an UNKNOWN type leaves the list empty. The adapter
     * is not notified here.
     */
    public void setZoneType(int zoneType) {
        mZoneIndices.clear();
        mZoneType = zoneType;
        ZoneDeviceType zoneDeviceType = ZoneDeviceType.getFromValue(mZoneType, -1);
        if (zoneDeviceType != ZoneDeviceType.UNKNOWN) {
            mZoneIndices.addAll(zoneDeviceType.getInputIndices());
        }
    }

    /**
     * OK trims the text into the row label and enrolls, Skip clears the label and enrolls, Cancel
     * only closes; all three hide the soft keyboard.
     */
    private void showNamingDialog(final AddZoneViewHolder holder) {
        if (mEnrolling.get()) {
            StyledSnackbar.make(holder.mEnroll, R.string.enrolling_please_wait,
                    Snackbar.LENGTH_LONG).show();
            return;
        }
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_zone_input, null);
        final TextInputEditText editText = view.findViewById(R.id.text_input_box);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // mOkButton is assigned in the show listener below, before any typing can reach
                // this watcher.
                mOkButton.setEnabled(s.length() > 0);
            }
        });

        // show input field dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        builder.setTitle(R.string.dialog_name_zone_title);
        builder.setNeutralButton(R.string.app_intro_skip_button, (dialog, which) -> {
            holder.mZoneName.setText(null);
            holder.mZoneName.setVisibility(View.VISIBLE);
            enrollSensor(holder);
            mImm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> mImm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS));
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String newZoneName = editText.getText().toString();
            holder.mZoneName.setText(newZoneName.trim());
            holder.mZoneName.setVisibility(View.VISIBLE);
            enrollSensor(holder);
            mImm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        });
        AlertDialog dialog = builder.create();
        // The positive button exists only once the dialog is shown; it is disabled first, and the
        // prefill that follows fires the watcher, so a non-empty prefilled name enables it again.
        dialog.setOnShowListener(dialog1 -> {
            mOkButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            mOkButton.setEnabled(false);
            editText.setText(holder.mZoneName.getText());
        });
        dialog.show();
    }


    /**
     * Caches the row's views and the input bound at the last onBindViewHolder.
     */
    static class AddZoneViewHolder extends RecyclerView.ViewHolder {

        public final ImageView mIcon;
        public final TextView mZoneType;
        public final TextView mZoneName;
        public final Button mEnroll;

        /**
         * Rewritten on every bind and read by enrollSensor to build the request.
         */
        public ZoneDeviceType.InputIndex mInputIndex;

        public AddZoneViewHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.zone_icon);
            mZoneType = itemView.findViewById(R.id.zone_type);
            mZoneName = itemView.findViewById(R.id.zone_name);
            mEnroll = itemView.findViewById(R.id.enroll);
        }
    }
}
