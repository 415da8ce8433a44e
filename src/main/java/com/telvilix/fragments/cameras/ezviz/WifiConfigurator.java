/*
 * Base for the access-point Wi-Fi configurators, which the setup fragment picks by API level.
 * Subclasses start and stop AP configuration and react to the camera network through
 * CameraNetworkCallback's handleCameraConnection. Shared helpers log into the camera with
 * HCNetSDK, write the target SSID and password, and log out. A query chain on the app's scheduled
 * executor probes the cloud every 5 seconds and posts a registration report to the listener once
 * the probe succeeds. reconnectToOriginal requests an internet-capable network and drops that
 * request once one is available.
 */
package com.telvilix.fragments.cameras.ezviz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.text.TextUtils;

import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_DEVICEINFO_V30;
import com.hikvision.netsdk.NET_DVR_WIFI_CFG;
import com.telvilix.App;
import com.telvilix.util.HandledRunnable;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.EZOpenSDKListener;
import com.videogo.openapi.bean.EZProbeDeviceInfoResult;

import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

abstract class WifiConfigurator
{

  private static final String TAG = "WifiConfigurator";
  /**
   * Reads mFuture under the lock before probing. After a failed probe it reschedules itself only
   * if mFuture is still that same future, so a stop or restart during the probe ends this chain.
   */
  private final Runnable mQueryRunner = new Runnable()
  {
    @Override
    public void run()
    {
      Future<?> current;
      synchronized (WifiConfigurator.this)
      {
        current = mFuture;
      }
      EZProbeDeviceInfoResult probeDeviceInfoResult = EZGlobalSDK.getInstance().probeDeviceInfo(mSerial, null);
      // No exception, or that specific error code, counts as registered.
      boolean b = probeDeviceInfoResult.getBaseException() == null
          || probeDeviceInfoResult.getBaseException().getErrorCode() == 120020;
      if (b)
      {
        // The report is posted through HandledRunnable rather than made on the executor thread.
        new HandledRunnable()
        {
          @Override
          public void run()
          {
            mConfigListener.onStartConfigWifiCallback(mSerial, EZConstants.EZWifiConfigStatus.DEVICE_PLATFORM_REGISTED);
          }
        }.execute();
      }
      else
        synchronized (WifiConfigurator.this)
        {
          // Only the chain that is still current may reschedule.
          if (current != null && mFuture == current)
            mFuture = App.sScheduledExecutor.schedule(this, 5000, TimeUnit.MILLISECONDS);
        }
    }
  };
  private OriginalNetworkCallback mOriginalNetworkCallback;
  private Future<?>               mFuture;
  volatile boolean           mStopped;
  String                     mBrand;
  String                     mSerial;
  String                     mVerifyCode;
  String                     mSSID;
  String                     mPassword;
  Network                    mNetwork;
  CameraNetworkCallback      mCameraNetworkCallback;
  final ConnectivityManager                                        mConnMan;
  final Context                                                    mContext;
  /**
   * Holds the HCNetSDK login handle: non-negative after a successful login and -1 after logout.
   */
  int                   mLoginId;
  final EZOpenSDKListener.EZStartConfigWifiCallback                mConfigListener;

  WifiConfigurator(Context context, EZOpenSDKListener.EZStartConfigWifiCallback configListener)
  {
    mContext = context;
    mConfigListener = configListener;
    mConnMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  /**
   * Requires a prior successful loginToCamera. It reads the current Wi-Fi config, then overwrites
   * the SSID and security fields and writes it back. Zero-filling first clears bytes left over
   * from a longer previous value. The SSID and key bytes must fit the SDK arrays.
   */
  boolean configureCamera(byte[] ssid, String pwd)
  {
    NET_DVR_WIFI_CFG getWifiCfg = new NET_DVR_WIFI_CFG();
    if (!HCNetSDK.getInstance().NET_DVR_GetDVRConfig(mLoginId, 307, 0xFFFFFFFF, getWifiCfg))
      return false;

    getWifiCfg.dwMode = 0;
    Arrays.fill(getWifiCfg.sEssid, (byte)0);
    System.arraycopy(ssid, 0, getWifiCfg.sEssid, 0, ssid.length);
    // An empty or null password selects security 0; otherwise security 4 with the key bytes is
    // used.
    if (TextUtils.isEmpty(pwd))
      getWifiCfg.dwSecurity = 0;
    else
    {
      getWifiCfg.dwSecurity = 4;
      // The key is encoded in the platform default charset.
      byte[] pk = pwd.getBytes();
      Arrays.fill(getWifiCfg.wpa_psk.sKeyInfo, (byte)0);
      System.arraycopy(pk, 0, getWifiCfg.wpa_psk.sKeyInfo, 0, pk.length);
    }

    return HCNetSDK.getInstance().NET_DVR_SetDVRConfig(mLoginId, 306, 0xFFFFFFFF, getWifiCfg);
  }

  abstract void handleCameraConnection();

  boolean loginToCamera()
  {
    NET_DVR_DEVICEINFO_V30 deviceinfoV30 = new NET_DVR_DEVICEINFO_V30();
    mLoginId = HCNetSDK.getInstance().NET_DVR_Login_V30("192.168.8.1",
                                                        8000,
                                                        "admin",
                                                        mVerifyCode,
                                                        deviceinfoV30);
    return mLoginId >= 0;
  }

  void logoutOfCamera()
  {
    HCNetSDK.getInstance().NET_DVR_Logout_V30(mLoginId);
    mLoginId = -1;
  }

  /**
   * Each call registers a new OriginalNetworkCallback, which unregisters itself on its first
   * available network.
   */
  void reconnectToOriginal()
  {
    NetworkRequest request = new NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build();
    mOriginalNetworkCallback = new OriginalNetworkCallback();
    mConnMan.requestNetwork(request, mOriginalNetworkCallback);
  }

  abstract void startAPConfigWifiWithSsid(String brand,
                                          String ssid,
                                          String password,
                                          String serial,
                                          String verifyCode);

  /**
   * Cancels any earlier chain before scheduling, so only one query chain is tracked at a time.
   */
  synchronized void startQueryDeviceStatusFromPlatform(long delayMillis)
  {
    stopQueryDeviceStatusFromPlatform();
    mFuture = App.sScheduledExecutor.schedule(mQueryRunner, delayMillis, TimeUnit.MILLISECONDS);
  }

  abstract void stopAPConfigWifiWithSsid();

  synchronized void stopQueryDeviceStatusFromPlatform()
  {
    if (mFuture != null)
    {
      // `cancel(true)` may interrupt a probe that is running; clearing mFuture stops that chain
      // from rescheduling.
      mFuture.cancel(true);
      mFuture = null;
    }
  }

  class CameraNetworkCallback extends ConnectivityManager.NetworkCallback
  {

    @Override
    public void onAvailable(Network network)
    {
      mNetwork = network;
      handleCameraConnection();
    }

    @Override
    public void onLost(Network network)
    {
      // Losing the camera network clears mNetwork and stops AP configuration.
      mNetwork = null;
      stopAPConfigWifiWithSsid();
    }
  }

  class OriginalNetworkCallback extends ConnectivityManager.NetworkCallback
  {

    @Override
    public void onAvailable(Network network)
    {
      // Unregistering releases the network request once it is satisfied.
      mConnMan.unregisterNetworkCallback(mOriginalNetworkCallback);
      mOriginalNetworkCallback = null;
    }
  }
}
