/*
 * Shows one Z-Wave door lock as a detail screen: a switch for locked or unlocked, a status line,
 * an icon, a battery gauge, and bottom navigation to user codes and the event log. sendCommands
 * schedules staggered state queries, each issued once per command request. setupUI redraws the
 * screen from the desired and reported state JSON, and it can trigger a one-time sync of the
 * lock's clock and time offset. The two sync flags are shared between setupUI and the sync
 * helpers, and reset clears them. Stored time reports are cleared from the content provider's
 * state_data column so that a stale report is not acted on.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.DeviceUserListActivity;
import com.telvilix.activities.LockEventLogListActivity;
import com.telvilix.adapters.viewholders.BaseDeviceViewHolder;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.handlers.ZWaveResponse;
import com.telvilix.users.HelixUser;
import com.telvilix.util.Demo;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class LockDetailFragment extends BaseDeviceDetailFragment
  implements BottomNavigationView.OnNavigationItemSelectedListener
{
    // Strings
    private String mLocking;
    private String mUnlocking;
    private String mJammed;
    private String mLocked;
    private String mUnlocked;
    private String mLock;

    // GUI elements
    private ConstraintLayout mBatteryWrapper;
    private ProgressBar mBatteryLevel;
    private TextView mBatteryLevelText;
    private BottomNavigationView mBottomNav;
    private ProgressBar mBusy;

    // Internal members
    private final AtomicBoolean mSupportsTime = new AtomicBoolean();
    private final AtomicBoolean mSupportsTimeParameters = new AtomicBoolean();
    /**
     * The synced flags let each sync run at most once until reset clears them.
     */
    private final AtomicBoolean mTimeOffsetSynced = new AtomicBoolean();
    private final AtomicBoolean mTimeParamsSynced = new AtomicBoolean();

    @Override
    void configureButtons(boolean enabled) {mState.setEnabled(enabled);}

    /**
     * Reads the lock's reported UTC date and time and asks the lock to resync if its clock is far
     * from the phone's.
     */
    private void maybeSyncLockTimeParameters(JSONObject data) {
        // Returns early when the best path is not connected while isOnline() is true.
        if (!CommPathChooser.getBestPath(mDeviceId).isConnected() && isOnline()) return;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // clear() zeroes every field, milliseconds included, so only the reported fields count
        // towards the time.
        cal.clear();
        cal.set(Calendar.YEAR, data.optInt("year"));
        // Calendar months are zero-based, so a reported month of 3 becomes index 2, which is
        // March.
        cal.set(Calendar.MONTH, data.optInt("month") - 1);
        cal.set(Calendar.DAY_OF_MONTH, data.optInt("day"));
        cal.set(Calendar.HOUR_OF_DAY, data.optInt("hourUtc"));
        cal.set(Calendar.MINUTE, data.optInt("minuteUtc"));
        cal.set(Calendar.SECOND, data.optInt("secondUtc"));

        // Positive when the lock is behind the phone. For example, a lock reading 12:00:00 while
        // the phone reads 12:15:00 gives 900000 ms.
        long diff = System.currentTimeMillis() - cal.getTimeInMillis();

        // Sync only once, and only when the lock clock is more than ten minutes off
        if (!mTimeParamsSynced.getAndSet(true) && Math.abs(diff) > 10 * 60 * 1000) {
            // The delay grows with each scheduled request. If mMultiplier is 2, it becomes 3 and
            // the request waits 375 ms, which spaces it after earlier queries.
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveTimeParametersSync(mDeviceId, mNodeId),
                    ++mMultiplier * 125, TimeUnit.MILLISECONDS);
        }

        // The handled report is dropped from the stored state_data, whether or not a sync was
        // sent.
        removeCompoundStateElement(getActivity(), mDeviceId, mNodeId, "timeParametersReport");
    }

    /**
     * Requests a time-offset sync when the lock reports a nonzero hour or minute offset, at most
     * once until reset().
     */
    private void maybeSyncTimeOffset(JSONObject data) {
        if (!CommPathChooser.getBestPath(mDeviceId).isConnected() && isOnline()) return;
        int hourOffset = data.optInt("hourTzo");
        int minuteOffset = data.optInt("minuteTzo");

        // A report with a zero offset leaves everything untouched, and that includes the stored
        // report, which is removed only inside this branch.
        if (hourOffset != 0 || minuteOffset != 0) {
            if (!mTimeOffsetSynced.getAndSet(true)) {
                App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveTimeOffsetSync(mDeviceId, mNodeId),
                        ++mMultiplier * 125, TimeUnit.MILLISECONDS);
            }

            removeCompoundStateElement(getActivity(), mDeviceId, mNodeId, "timeOffsetReport");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {return inflater.inflate(R.layout.fragment_lock_detail, container, false);}

    /**
     * Opens the user-code list or the event-log list for this device and node. It does nothing
     * when the device is not both connected and online.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        boolean result = false;
        if (!isConnectedAndOnline(mDeviceId, isOnline()))
            return false;

        switch (item.getItemId()) {
            case R.id.manage_codes:
                Intent intent = new Intent(getActivity(), DeviceUserListActivity.class);
                intent.putExtra("device_id", mDeviceId);
                intent.putExtra("node_id", mNodeId);
                startActivity(intent);
                break;
            case R.id.view_logs:
                intent = new Intent(getActivity(), LockEventLogListActivity.class);
                intent.putExtra("device_id", mDeviceId);
                intent.putExtra("node_id", mNodeId);
                startActivity(intent);
                break;
        }

        // Always false, so the tapped item is never shown as selected. This matches the items
        // being made uncheckable in onViewCreated.
        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.notifications).setVisible(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Strings are read once here so that setupUI and the switch listener can reuse them.
        mJammed = getString(R.string.jammed);
        mLock = getString(R.string.lock);
        mLocked = getString(R.string.locked);
        mLocking = getString(R.string.locking);
        mUnlocked = getString(R.string.unlocked);
        mUnlocking = getString(R.string.unlocking);

        mIcon = view.findViewById(R.id.lock_icon);
        mState = view.findViewById(R.id.state);
        mStatus = view.findViewById(R.id.status);
        mBatteryLevel = view.findViewById(R.id.battery_level);
        mBatteryLevelText = view.findViewById(R.id.batt_level);
        mBatteryWrapper = view.findViewById(R.id.battery_wrapper);
        mBottomNav = view.findViewById(R.id.bottom_navigation);
        mBottomNav.setOnNavigationItemSelectedListener(this);
        // Both items are unchecked and made uncheckable, so the bottom bar acts as two action
        // buttons instead of tabs.
        mBottomNav.getMenu().getItem(0).setChecked(false);
        mBottomNav.getMenu().getItem(1).setChecked(false);
        mBottomNav.getMenu().getItem(0).setCheckable(false);
        mBottomNav.getMenu().getItem(1).setCheckable(false);
        mBusy = view.findViewById(R.id.busy_spinner);
        // Time reports stored before this screen opened are discarded, so that only fresh reports
        // from this session can trigger a sync.
        removeCompoundStateElement(getActivity(), mDeviceId, mNodeId, "timeParametersReport");
        removeCompoundStateElement(getActivity(), mDeviceId, mNodeId, "timeOffsetReport");
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Removes one top-level key from the state_data JSON of the row matching the device id and
     * node id, then writes the JSON back.
     */
    private void removeCompoundStateElement(Context context, String deviceId, int nodeId, String element)
    {
        ContentResolver resolver = context.getContentResolver();

        Uri uri = Uri.withAppendedPath(ZWaveDevicesTable.CONTENT_URI, String.valueOf(nodeId));
        Cursor cursor = resolver.query(uri,
                new String[] {"state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[] {deviceId, String.valueOf(nodeId)}, null);

        // A null cursor or a missing row means no update. An empty stored value starts from an
        // empty object, so the write-back still happens.
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("state_data");
                String data = cursor.getString(index);
                JSONObject json;

                try {
                    if (TextUtils.isEmpty(data))
                        json = new JSONObject();
                    else
                        json = new JSONObject(data);

                    // An empty key name skips the update entirely.
                    if (!(TextUtils.isEmpty(element))) {
                        json.remove(element);
                        ContentValues values = new ContentValues();
                        values.put("state_data", json.toString());
                        resolver.update(uri, values, "device_id_fkey = ? AND _id = ?",
                                new String[] {deviceId, String.valueOf(nodeId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            cursor.close();
        }
    }

    @Override
    void reset()
    {
        super.reset();
        // Clearing the flags lets the next time reports trigger a sync again.
        mTimeOffsetSynced.set(false);
        mTimeParamsSynced.set(false);
        mStatus.setText(mRefreshing);
    }

    @Override
    void sendCommands() throws Exception
    {
        super.sendCommands();
        // isFirstIssue is keyed by the current request id and a tag, so each query is scheduled
        // once per command request even if sendCommands runs again.
        if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "lockState"))
        {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveDoorLockMode(mDeviceId, mNodeId),
                    ++mMultiplier * 125, TimeUnit.MILLISECONDS);
        }
        
        if (hasCommandClass("battery"))
        {
            if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "battery"))
            {
                App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveBatteryLevelState(mDeviceId, mNodeId),
                        ++mMultiplier * 125, TimeUnit.MILLISECONDS);
            }
        }

        // The log record count and the user count are queried only while mStaticStateData lacks
        // their reports.
        if (hasCommandClass("doorLockLogging") && !mStaticStateData.has("doorLockLoggingRecordsSupportedReport"))
        {
            if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "lockLog"))
            {
                App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveDoorLockLogMaxCount(mDeviceId, mNodeId),
                        ++mMultiplier * 125, TimeUnit.MILLISECONDS);
            }
        }

        if (hasCommandClass("userCode") && !mStaticStateData.has("usersNumberReport"))
        {
            if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "userCodes"))
            {
                App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveDoorLockUserMaxCount(mDeviceId, mNodeId),
                        ++mMultiplier * 125, TimeUnit.MILLISECONDS);
            }
        }

        if (hasCommandClass("timeParameters")) {
            if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "timeParams")) {
                // Support is recorded only when the query is issued, so setupUI ignores time
                // reports for locks never asked.
                mSupportsTimeParameters.set(true);
                App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveTimeParameters(mDeviceId, mNodeId),
                        ++mMultiplier * 125, TimeUnit.MILLISECONDS);
            }
        }

        if (hasCommandClass("time")) {
            if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "timeOffset")) {
                mSupportsTime.set(true);
                App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveTimeOffset(mDeviceId, mNodeId),
                        ++mMultiplier * 125, TimeUnit.MILLISECONDS);
            }
        }

    }

    /**
     * Records the requested mode in the same doorLockOperationReport shape the lock reports, on
     * endpoint 0, so setupUI can show it as pending. The state must be a Boolean: true gives
     * "secured", false gives "unsecured".
     */
    @Override
    <T> void setDesiredState(T state)
    {
        JSONObject endpointState = new JSONObject();
        JSONObject endpointData = new JSONObject();

        try {
            endpointState.put("commandClass", "doorLock");
            endpointState.put("command", "doorLockOperationReport");
            endpointData.put("currentDoorLockMode", ((Boolean) state) ? "secured" : "unsecured");
            endpointState.put("data", endpointData);
            ZWaveResponse.processCompoundDesiredState(getActivity(), mDeviceId, mNodeId, 0, endpointState);
        }
        catch (JSONException e) {e.printStackTrace();}
    }

    @Override
    void setListeners()
    {
        // The status text and spinner update before the request goes out. setDesiredState stores
        // the pending mode first, so a redraw shows "locking" or "unlocking" until the lock
        // reports back.
        mState.setOnCheckedChangeListener((switch_button, isChecked) -> {
            if (isChecked) {
                mStatus.setText(mLocking);
            }
            else
                mStatus.setText(mUnlocking);

            mBusy.setVisibility(View.VISIBLE);
            setDesiredState(isChecked);
            // In demo mode the change goes to Demo instead of the network path.
            if (App.sDemoMode)
                Demo.updateLockState(getActivity(), mNodeId, isChecked);
            else
                CommPathChooser.getBestPath(mDeviceId).requestZwaveDoorLockModeChange(mDeviceId, mNodeId, isChecked);
        });
    }

    /**
     * Rebuilds the whole screen from the current state and then reattaches the switch listener.
     */
    @Override
    void setupUI() throws Exception
    {
        if (TextUtils.isEmpty(mDeviceName))
            mDeviceName = mLock + ' ' + mNodeId;

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mDeviceName);
        mStatus.setText((isResponding()) ? mRefreshing : mNotResponding);
        mState.setEnabled(isReady());
        // The listener is detached while the switch is set from data, so programmatic setChecked
        // calls do not send lock commands. setListeners() at the end restores it.
        mState.setOnCheckedChangeListener(null);
        JSONObject stateData = null;
        boolean control;
        boolean reporting;

        reporting = hasCommandClass("doorLockLogging");
        control = hasCommandClass("userCode");

        Menu menu = mBottomNav.getMenu();
        menu.findItem(R.id.manage_codes).setEnabled(control);
        menu.findItem(R.id.manage_codes).setVisible(control);
        menu.findItem(R.id.view_logs).setEnabled(reporting);
        menu.findItem(R.id.view_logs).setVisible(reporting);
        HelixUser user = HelixUser.getUser(getActivity(), mDeviceId);

        // The bottom bar appears only for a master user on a lock supporting logging or user
        // codes.
        if (!(reporting || control) || !user.isMasterUser()) {
            mBottomNav.setEnabled(false);
            mBottomNav.setVisibility(View.GONE);
        }
        else {
            mBottomNav.setEnabled(true);
            mBottomNav.setVisibility(View.VISIBLE);
        }

        mState.setChecked(false);
        boolean gettingState = false;

        // A pending desired state takes priority over the last reported state. While it is
        // pending, the switch is disabled and the spinner is shown.
        if (mDesiredStateData.has("doorLockOperationReport")) {
            gettingState = true;
            stateData = mDesiredStateData.optJSONObject("doorLockOperationReport");
        }
        else if (mStateData.has("doorLockOperationReport"))
            stateData = mStateData.optJSONObject("doorLockOperationReport");

        if (null != stateData) {
            String lockMode = stateData.optString("currentDoorLockMode");

            // A report without a mode shows the refreshing or not-responding text and an unlocked,
            // unchecked switch.
            if (TextUtils.isEmpty(lockMode)) {
                mStatus.setText((isResponding()) ? mRefreshing : mNotResponding);
                mIcon.setImageResource(R.drawable.lock_unlocked);
                mState.setChecked(false);
            }
            else {
                mState.setEnabled(isReady() && !gettingState);
                if (gettingState)
                    mBusy.setVisibility(View.VISIBLE);
                else
                    mBusy.setVisibility(View.INVISIBLE);

                if (lockMode.equalsIgnoreCase("secured")) {
                    mStatus.setText((isResponding())
                            ? ((gettingState) ? mLocking : mLocked) : mNotResponding);
                    // While a change is pending, the icon keeps its previous image and only the
                    // text shows the transition.
                    if (!gettingState)
                        mIcon.setImageResource(R.drawable.lock_locked);
                    mState.setChecked(true);
                }
                else if (lockMode.equalsIgnoreCase("unsecured")) {
                    mStatus.setText((isResponding())
                            ? ((gettingState) ? mUnlocking : mUnlocked) : mNotResponding);
                    if (!gettingState)
                        mIcon.setImageResource(R.drawable.lock_unlocked);
                    mState.setChecked(false);
                }
                else if (lockMode.equalsIgnoreCase("jammed")) {
                    mStatus.setText((isResponding()) ? mJammed : mNotResponding);
                }
            }
        }

        // Each sync runs only when the query was sent this session, its flag is still clear, and
        // the report has arrived.
        if (!mTimeParamsSynced.get() && mSupportsTimeParameters.get() && mStateData.has("timeParametersReport"))
            maybeSyncLockTimeParameters(mStateData.optJSONObject("timeParametersReport"));

        if (!mTimeOffsetSynced.get() && mSupportsTime.get() && mStateData.has("timeOffsetReport"))
            maybeSyncTimeOffset(mStateData.optJSONObject("timeOffsetReport"));

        if (mStateData.has("batteryReport"))
        {
            mBatteryWrapper.setVisibility(View.VISIBLE);
            int batLevel;
            Drawable progDrawable;

            if (isResponding()) {
                // A missing level defaults to 50. The value 255 is shown as 15, which lands in the
                // red band. The result is then clamped to 0 to 100, so 130 becomes 100.
                batLevel = mStateData.optJSONObject("batteryReport").optInt("batteryLevel", 50);
                batLevel = (batLevel == 255) ? 15 : batLevel;
                batLevel = Math.max(0, Math.min(batLevel, 100));
                // Colour bands: below 20 is red, 20 to 49 is orange, and 50 or above is green. For
                // example, 35 is orange.
                if (batLevel < 20)
                    progDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_red);
                else if (batLevel < 50)
                    progDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_orange);
                else
                    progDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_green);

                mBatteryLevelText.setVisibility(View.VISIBLE);
            } else {
                batLevel = 5;
                progDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_red);
                mBatteryLevelText.setVisibility(View.INVISIBLE);
            }

            mBatteryLevel.setProgressDrawable(progDrawable);
            mBatteryLevel.setProgress(batLevel);
            String text = String.valueOf(batLevel) + "%";
            mBatteryLevelText.setText(text);
        }
        else
            mBatteryWrapper.setVisibility(View.GONE);

        // Reattached last, so the listener sees only user changes made after the redraw.
        setListeners();
    }
}
