/*
 * Base class for the per-brand panel screens. newInstance maps the device's DeviceType to a
 * concrete fragment, falls back to UnsupportedPanelFragment when the type is unknown or unmatched,
 * and stores the device id and the type's channel name on it. Once the view exists, a loader
 * watches the device's row, and onLoadFinished keeps mOnline in step with its online column. The
 * device id, channel name and alarm flag are saved and restored across recreation.
 * onSocketConnected and onSocketDisconnected are empty hooks for subclasses.
 */
package com.telvilix.fragments.panels;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.fragments.OnBackPressedListener;
import com.telvilix.fragments.panels.concord.ConcordPanelFragment;
import com.telvilix.fragments.panels.dsc.DscPanelFragment;
import com.telvilix.fragments.panels.helix.BatFirePanelFragment;
import com.telvilix.fragments.panels.helix.dashboard.DashboardFragment;
import com.telvilix.fragments.panels.honeywell.HoneywellPanelFragment;
import com.telvilix.fragments.panels.networx.NetworxPanelFragment;
import com.telvilix.fragments.panels.usig.UsigPanelFragment;

public abstract class PanelFragment extends Fragment implements OnBackPressedListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "PanelFragment";

    public static PanelFragment newInstance(Context context, String deviceId) {
        PanelFragment panel = null;
        DeviceType deviceType = DeviceType.determineDeviceType(context, deviceId);
        if (deviceType == null) {
            panel = new UnsupportedPanelFragment();
        } else {
            switch (deviceType) {
                case DSC:
                    panel = new DscPanelFragment();
                    break;
                case NETWORX:
                    panel = new NetworxPanelFragment();
                    break;
                case CONCORD:
                    panel = new ConcordPanelFragment();
                    break;
                case BAT_FIRE:
                    panel = new BatFirePanelFragment();
                    break;
                case CONNECT_PLUS:
                case BAT_CONNECT:
                case SIMON_CONNECT:
                    // Connect Plus, Bat Connect and Simon Connect all get the same dashboard
                    // screen.
                    panel = new DashboardFragment();
                    break;
                case HONEYWELL:
                    panel = new HoneywellPanelFragment();
                    break;
                case USIG:
                    panel = new UsigPanelFragment();
                    break;
                default :
                    panel = new UnsupportedPanelFragment();
            }
        }

        // Set directly on the new instance rather than through arguments. onSaveInstanceState and
        // onCreate carry these values when the fragment is recreated.
        panel.mDeviceId = deviceId;
        // A null device type leaves the channel name null.
        panel.mChannelName = deviceType == null ? null : deviceType.getChannelName();

        return panel;
    }

    protected String mDeviceId;

    protected FragmentManager mFragMan;

    protected boolean mInAlarm;

    protected boolean mOnline;

    protected String mChannelName;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection returns every column of the single device row, so subclasses can read
        // any field in their own load handling.
        return new CursorLoader(getActivity(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                null, null, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_panel, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("device_id")) {
                mDeviceId = savedInstanceState.getString("device_id");
            }
            if (savedInstanceState.containsKey("channel_name")) {
                mChannelName = savedInstanceState.getString("channel_name");
            }
            if (savedInstanceState.containsKey("in_alarm")) {
                mInAlarm = savedInstanceState.getBoolean("in_alarm");
            }
        }
        // Keeps this instance across configuration changes, and with it fields that are not saved
        // in the bundle, such as mOnline.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putString("device_id", mDeviceId);
        state.putString("channel_name", mChannelName);
        state.putBoolean("in_alarm", mInAlarm);
        super.onSaveInstanceState(state);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Child fragment manager kept for subclasses that nest fragments in this view.
        mFragMan = getChildFragmentManager();

        // mDeviceId must be set by this point, because onCreateLoader builds the row URI from it.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A missing row counts as offline, and so does any online value other than 1.
        boolean online = false;
        if (data != null && data.moveToFirst()) {
            int onlineField = data.getInt(data.getColumnIndex("online"));
            online = onlineField == 1;
        }
        mOnline = online;
    }

    public void onSocketConnected() {
    }

    public void onSocketDisconnected() {
    }
}
