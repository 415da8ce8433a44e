/*
 * On newer Android versions, asks the system for the camera's access point through a
 * WifiNetworkSpecifier request instead of saved Wi-Fi entries. startAPConfigWifiWithSsid builds
 * the request and registers the network callback. handleCameraConnection posts mConfigRunner,
 * which needs mNetwork, binds the process to it, logs in and sends the home network credentials.
 * On success the runner schedules a stop and platform status polling. On a failed login it retries
 * every ten seconds until mStopped is set, and stopAPConfigWifiWithSsid unregisters the callback
 * and unbinds the process.
 */
package com.telvilix.fragments.cameras.ezviz;

import android.content.Context;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.SystemClock;

import com.telvilix.App;
import com.telvilix.util.HandledRunnable;
import com.videogo.openapi.EZOpenSDKListener;

class WifiConfiguratorV29 extends WifiConfigurator {

    private static final String TAG = "WifiConfiguratorV29";

    WifiConfiguratorV29(Context context, EZOpenSDKListener.EZStartConfigWifiCallback handler) {
        super(context, handler);
    }

    @Override
    void handleCameraConnection() {
        App.sMainExecutor.execute(mConfigRunner);
    }

    private final Runnable mConfigRunner = new Runnable() {
        public void run() {
            // Without a camera network there is nothing to bind to, so the runner exits.
            if (mNetwork == null)
                return;

            // Routes the camera login and configuration traffic over the camera network, which
            // offers no internet.
            mConnMan.bindProcessToNetwork(mNetwork);

            if (loginToCamera()) {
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
                mConnMan.bindProcessToNetwork(null);
            } else {
                if (!mStopped) {
                    SystemClock.sleep(10000L);
                    App.sMainExecutor.execute(this);
                }
            }
        }
    };

    @Override
    void startAPConfigWifiWithSsid(String brandName, String ssid, String password, String serial, String verifyCode) {
        stopAPConfigWifiWithSsid();
        mStopped = false;
        mBrand = brandName;
        // Any brand name containing ALULA in any letter case becomes ALULA, and every other name
        // becomes EZVIZ.
        if (brandName.toUpperCase().contains("ALULA"))
            mBrand = "ALULA";
        else
            mBrand = "EZVIZ";
        mSSID = ssid;
        mPassword = password;
        mSerial = serial;
        mVerifyCode = verifyCode;

        mLoginId = -1;

        // The specifier takes the SSID and passphrase without quotes, for example EZVIZ_D12345.
        NetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                .setSsid(mBrand + "_" + mSerial)
                .setWpa2Passphrase(mBrand + "_" + mVerifyCode)
                .build();

        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();

        if (mCameraNetworkCallback != null)
            mConnMan.unregisterNetworkCallback(mCameraNetworkCallback);

        mCameraNetworkCallback = new CameraNetworkCallback();

        mConnMan.requestNetwork(request, mCameraNetworkCallback);
    }

    @Override
    void stopAPConfigWifiWithSsid() {
        mStopped = true;

        App.sMainExecutor.remove(mConfigRunner);

        // Unregistering the callback also releases the network request made in
        // startAPConfigWifiWithSsid.
        if (mCameraNetworkCallback != null) {
            mConnMan.unregisterNetworkCallback(mCameraNetworkCallback);
            mCameraNetworkCallback = null;
        }

        mConnMan.bindProcessToNetwork(null);
    }
}
