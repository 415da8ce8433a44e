package com.telvilix.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.R;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.StyledSnackbar;

/**
 * Abstract fragment class that listens for local socket broadcasts.
 */
public abstract class SocketAwareFragment extends DialogFragment
{
    private static final String TAG = "SocketAwareFragment";

    protected LocalBroadcastManager mBroadcastMan;
    protected String mDeviceId;

    /**
     * Decides from the socket's state at run time, not from the broadcast that triggered it. It
     * does nothing while the fragment is not visible.
     */
    private final HandledRunnable mSocketRunner = new HandledRunnable()
    {
        @Override
        public void run()
        {
            if (!isVisible())
                return;

            if (SharedWebSocket.getInstance().isConnected())
                onSocketConnected();
            else
                onSocketDisconnected();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are ignored while hidden or while the activity is finishing. onResume
            // catches up with the current state instead.
            if (!isVisible())
                return;

            FragmentActivity parent = getActivity();

            if (parent == null || parent.isFinishing())
                return;

            String action = intent.getAction();

            if (TextUtils.isEmpty(action))
                return;

            if (action.equals("ACTION_SOCKET_CONNECTED") ||
                action.equals("ACTION_SOCKET_DISCONNECTED") ||
                action.equals("ACTION_SOCKET_SUBSCRIBED"))
            {
                handleSocketChange();
            }
        }
    };

    /**
     * Gets the device ID.
     *
     * @return  The device ID.
     */
    public String getDeviceId()
    {
        return mDeviceId;
    }

    /**
     * Handle a change in socket status broadcast.
     */
    private void handleSocketChange()
    {
        // All three socket actions go through the same runner.
        mSocketRunner.executeSingular(1000L);
    }

    /**
     * Determines if the device's best communication path is connected, and if the device is online.
     *
     * @param deviceId  The device identifier.
     * @param online    Whether the device is online.
     *
     * @return  True if the communication path is connected and the device is online; false otherwise.
     */
    protected boolean isConnectedAndOnline(String deviceId, boolean online)
    {
        // The path is checked first, so when both checks fail the user sees the not-connected
        // message rather than the offline one.
        if (!CommPathChooser.getBestPath(deviceId).isConnected())
        {
            StyledSnackbar.make(getView(), R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
            return false;
        }

        if (!online)
        {
            StyledSnackbar.make(getView(), R.string.system_offline, Snackbar.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Called when the shared socket is connected.
     */
    protected abstract void onSocketConnected();

    /**
     * Called when the shared socket is not connected.
     */
    protected abstract void onSocketDisconnected();

    @Override
    public void onResume()
    {
        super.onResume();
        // Broadcasts sent while stopped are missed because the receiver is unregistered in onStop.
        // Run once here to sync with the current socket state.
        getActivity().runOnUiThread(mSocketRunner);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_SOCKET_CONNECTED");
        intentFilter.addAction("ACTION_SOCKET_DISCONNECTED");
        intentFilter.addAction("ACTION_SOCKET_SUBSCRIBED");
        // mBroadcastMan is set in onViewCreated, which runs before onStart. A subclass that
        // overrides onViewCreated must call super, or this line throws.
        mBroadcastMan.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onStop()
    {
        // Paired with the registration in onStart.
        mBroadcastMan.unregisterReceiver(mReceiver);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        mBroadcastMan = LocalBroadcastManager.getInstance(getActivity());
    }

    /**
     * Manually set the device ID.
     *
     * @param deviceId  The new device ID.
     */
    public void setDeviceId(String deviceId)
    {
        mDeviceId = deviceId;
    }
}
