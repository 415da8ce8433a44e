/*
 * Joins a camera's own Wi-Fi access point through a saved WifiConfiguration, then hands the camera
 * the home network's SSID and password. startAPConfigWifiWithSsid records the network the phone
 * was on, disconnects, adds or updates the camera entry, and registers a connectivity broadcast
 * receiver and a network request before enabling that entry. When the camera connection is
 * reported, handleCameraConnection drops both listeners and posts mConfigRunner, which binds the
 * process to the camera network, logs in and sends the credentials. After a failed login the
 * runner retries every ten seconds until stopped, and stopAPConfigWifiWithSsid removes the camera
 * entry and undoes the listeners and binding.
 */
package com.telvilix.fragments.cameras.ezviz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.util.HandledRunnable;
import com.videogo.openapi.EZOpenSDKListener;

import java.util.List;

class WifiConfiguratorV22 extends WifiConfigurator {

    private static final String TAG = "WifiConfiguratorV22";

    /**
     * Connectivity receiver; it is non-null only between startAPConfigWifiWithSsid and the first
     * handled connection or a stop.
     */
    private BroadcastReceiver mReceiver;
    private final WifiManager mWifiManager;
    /**
     * Connection info captured when the camera connection is handled. mConfigRunner does nothing
     * while it is null, and stopAPConfigWifiWithSsid removes the network it names.
     */
    private WifiInfo mWifiInfo;

    /**
     * Id of the network that was active before setup. It stays -1 when there is nothing to restore
     * in reconnectToOriginal.
     */
    private int mOriginalNetId = -1;

    WifiConfiguratorV22(Context context, EZOpenSDKListener.EZStartConfigWifiCallback handler) {
        super(context, handler);
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private int configureWifiInfo() {
        // WifiConfiguration expects SSID and key wrapped in double quotes. For example, brand
        // EZVIZ and serial D12345 give "EZVIZ_D12345", with the quotes included.
        String SSID = "\"" + mBrand + "_" + mSerial + "\"";
        String PRE_SHARED_KEY = "\"" + mBrand + "_" + mVerifyCode + "\"";

        // Reuse an existing configuration for the camera's access point, if any
        WifiConfiguration cameraInfo = null;
        if (mWifiManager != null) {
            List<WifiConfiguration> wifis = mWifiManager.getConfiguredNetworks();
            for (WifiConfiguration wifi : wifis) {
                if (wifi.SSID.equals(SSID)) {
                    cameraInfo = wifi;
                    break;
                }
            }
        }

        if (cameraInfo == null)
            cameraInfo = new WifiConfiguration();

        //reset to defaults, just to be sure.
        cameraInfo.allowedAuthAlgorithms.clear();
        cameraInfo.allowedGroupCiphers.clear();
        cameraInfo.allowedKeyManagement.clear();
        cameraInfo.allowedPairwiseCiphers.clear();
        cameraInfo.allowedProtocols.clear();

        cameraInfo.SSID = SSID;
        cameraInfo.preSharedKey = PRE_SHARED_KEY;
        // Marking the SSID hidden makes the system probe for it by name, even when the camera does
        // not broadcast it.
        cameraInfo.hiddenSSID = true;

        // Both TKIP and CCMP are allowed for group and pairwise ciphers, so a WPA-PSK access point
        // using either one can be joined.
        cameraInfo.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        cameraInfo.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        cameraInfo.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        cameraInfo.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

        cameraInfo.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        cameraInfo.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

        cameraInfo.status = WifiConfiguration.Status.ENABLED;

        // A reused configuration already has a network id and is saved with updateNetwork rather
        // than added again. A new one starts at -1 and takes its id from addNetwork. If the update
        // fails (from API 23 for a configuration another app created) the stored id is still used.
        int networkId = cameraInfo.networkId;
        if (networkId == -1)
            networkId = mWifiManager.addNetwork(cameraInfo);
        else
            mWifiManager.updateNetwork(cameraInfo);
        return networkId;
    }

    private Network findWifiNetwork() {
        // Returns the first network with Wi-Fi transport, or null when there is none. The result
        // becomes mNetwork, which the runner binds to.
        for (Network network : mConnMan.getAllNetworks()) {
            NetworkCapabilities caps = mConnMan.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                return network;
        }
        return null;
    }

    private class CameraConnectionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (TextUtils.isEmpty(action))
                return;

            if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
                return;

            WifiInfo info = mWifiManager.getConnectionInfo();
            // getSSID reports the name in quotes, so they are stripped before the name is
            // compared.
            String SSID = info.getSSID().replace("\"", "");

            // The empty value and the two placeholder values checked here mean the SSID is not
            // known yet. The suffix test matches whatever brand prefix was used; for example,
            // ALULA_D12345 ends with _D12345.
            if (!TextUtils.isEmpty(SSID) && !SSID.equals("<unknown ssid>") && !SSID.equals("02:00:00:00:00:00") && SSID.endsWith("_" + mSerial)) {
                mNetwork = findWifiNetwork();
                handleCameraConnection();
            }
        }
    }

    @Override
    synchronized void handleCameraConnection() {
        // Synchronized, and returns early once both listeners are cleared. A second connection
        // report after the first is handled therefore does not post the runner again.
        if (mCameraNetworkCallback == null && mReceiver == null)
            return;
        if (mCameraNetworkCallback != null) {
            mConnMan.unregisterNetworkCallback(mCameraNetworkCallback);
            mCameraNetworkCallback = null;
        }
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // Captured before the runner is posted, because mConfigRunner exits immediately while
        // mWifiInfo is null.
        mWifiInfo = mWifiManager.getConnectionInfo();

        App.sMainExecutor.execute(mConfigRunner);
    }

    @Override
    void reconnectToOriginal() {
        // Reconnects the network recorded in startAPConfigWifiWithSsid only if one was recorded
        // there.
        if (mOriginalNetId > -1)
            mWifiManager.enableNetwork(mOriginalNetId, true);

        super.reconnectToOriginal();
    }


    private final Runnable mConfigRunner = new Runnable() {
        public void run() {
            if (mWifiInfo == null)
                return;
            // Binding the process routes the camera login and configuration traffic over the
            // camera network. That network is requested without the internet capability.
            if (mNetwork != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mConnMan.bindProcessToNetwork(mNetwork);
            }

            if (loginToCamera()) {

                // The stop is handed to a HandledRunnable rather than called inline. Platform
                // status polling starts only after the camera has accepted the credentials.
                if (configureCamera(mSSID.getBytes(), mPassword)) {
                    new HandledRunnable() {
                        @Override
                        public void run() {
                            stopAPConfigWifiWithSsid();
                        }
                    }.execute();

                    startQueryDeviceStatusFromPlatform(30000L);
                }

                // Logout and unbinding happen whether or not configureCamera succeeded.
                logoutOfCamera();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mConnMan.bindProcessToNetwork(null);
                }
            } else {
                // mStopped is set by stopAPConfigWifiWithSsid, which ends the ten-second login
                // retry loop.
                if (!mStopped) {
                    SystemClock.sleep(10000L);
                    App.sMainExecutor.execute(this);
                }
            }
        }
    };

    @Override
    void startAPConfigWifiWithSsid(String brandName, String ssid, String password, String serial, String verifyCode) {
        // Clears any previous attempt, including its listeners and its saved camera entry, before
        // new state is set.
        stopAPConfigWifiWithSsid();
        mStopped = false;
        // Any name containing ALULA in any letter case becomes ALULA, and every other name becomes
        // EZVIZ. For example, "Alula Hub" gives ALULA.
        mBrand = brandName.toUpperCase();
        if (mBrand.contains("ALULA"))
            mBrand = "ALULA";
        else
            mBrand = "EZVIZ";

        mSSID = ssid;
        mPassword = password;
        mSerial = serial;
        mVerifyCode = verifyCode;
        mLoginId = -1;

        NetworkInfo netInfo = mConnMan.getActiveNetworkInfo();

        if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiInfo wInfo = mWifiManager.getConnectionInfo();

            String info = wInfo.getSSID();
            // The current network is recorded as the original only when its SSID contains neither
            // the brand nor the serial. A rerun while still on the camera access point therefore
            // does not record the camera as the network to restore.
            if (!info.contains(mBrand) && !info.contains(mSerial))
                mOriginalNetId = wInfo.getNetworkId();

            mWifiManager.disconnect();
        }

        if (mCameraNetworkCallback != null) {
            mConnMan.unregisterNetworkCallback(mCameraNetworkCallback);
        }

        mCameraNetworkCallback = new CameraNetworkCallback();

        if (mReceiver != null)
            mContext.unregisterReceiver(mReceiver);

        mReceiver = new CameraConnectionReceiver();

        // Removing the internet capability lets the request match the camera access point, which
        // offers no internet.
        NetworkRequest request = new NetworkRequest.Builder()
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        int netId = configureWifiInfo();

        // The receiver and the network request are registered before enableNetwork, so the
        // resulting connection event is not missed.
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mConnMan.requestNetwork(request, mCameraNetworkCallback);

        mWifiManager.enableNetwork(netId, true);
    }


    @Override
    void stopAPConfigWifiWithSsid() {
        // Set first, so a runner that is sleeping between login retries does not post itself
        // again.
        mStopped = true;

        if (mWifiInfo != null) {
            mWifiManager.disconnect();
            mWifiManager.removeNetwork(mWifiInfo.getNetworkId());
            mWifiInfo = null;
        }

        // Drops a runner still queued on the main executor.
        App.sMainExecutor.remove(mConfigRunner);

        if (mCameraNetworkCallback != null) {
            mConnMan.unregisterNetworkCallback(mCameraNetworkCallback);
            mCameraNetworkCallback = null;
        }

        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        // The process is unbound only when a camera network had been found.
        if (mNetwork != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mConnMan.bindProcessToNetwork(null);
        }
        mNetwork = null;
    }
}
