// Stand-in for the EZVIZ open SDK's EZGlobalSDK, written for this app (not the SDK itself).
// It plays the camera cloud and the cameras in memory: no network call is made. Every serial it
// is asked about becomes a camera that is online, with settings kept here so later calls agree.
// Capture URLs point at the stand-in cloud on this machine (see setCloudBaseUrl).
package com.videogo.openapi;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZDeviceVersion;
import com.videogo.openapi.bean.EZProbeDeviceInfoResult;
import com.videogo.openapi.bean.EZStorageStatus;
import com.videogo.openapi.bean.EZVideoQualityInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EZGlobalSDK {
    /** Default base URL of the stand-in cloud that serves the capture pictures. */
    public static final String DEFAULT_CLOUD_BASE_URL = "http://127.0.0.1:8443";

    /** Stand-in error codes. */
    public static final int ERROR_BAD_PARAMETER = 400;
    public static final int ERROR_NOT_REGISTERED = 404;
    public static final int ERROR_DEVICE_OFFLINE = 503;
    public static final int ERROR_NOT_SUPPORTED = 501;

    /** How far a storage format gets between two status reads: the card reports 50 %, then done. */
    static final int FORMAT_STEP = 50;
    /** Delay between two Wi-Fi configuration reports; registration is the third. */
    static final long CONFIG_STEP_MS = 1000L;

    private static volatile String sCloudBaseUrl = DEFAULT_CLOUD_BASE_URL;
    /** Per serial: the firmware the camera runs and the newest build offered to it (see setFirmware). */
    private static final Map<String, String[]> sFirmware = new java.util.concurrent.ConcurrentHashMap<>();
    private static volatile EZGlobalSDK sInstance;
    private static volatile boolean sP2PEnabled;

    private final Context mContext;
    private final String mAppKey;
    private volatile String mAccessToken;
    private final Map<String, Device> mDevices = new HashMap<>();
    private final List<EZPlayer> mPlayers = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Object mConfigToken = new Object();

    private EZGlobalSDK(Context context, String appKey) {
        mContext = context;
        mAppKey = appKey;
    }

    // ---- set-up -------------------------------------------------------------------------------

    /** Creates the instance that getInstance() returns. Calling it again keeps the first one. */
    public static synchronized boolean initLib(Application application, String appKey) {
        if (sInstance == null) {
            sInstance = new EZGlobalSDK(application, appKey);
        }
        return true;
    }

    /** Drops the instance; getInstance() returns null until initLib runs again. */
    public static synchronized void finiLib() {
        EZGlobalSDK sdk = sInstance;
        if (sdk != null) {
            sdk.stopConfigWiFi();
        }
        sInstance = null;
    }

    /** Null before initLib. */
    public static EZGlobalSDK getInstance() {
        return sInstance;
    }

    public static void enableP2P(boolean enable) {
        sP2PEnabled = enable;
    }

    public static boolean isP2PEnabled() {
        return sP2PEnabled;
    }

    public static void setCloudBaseUrl(String baseUrl) {
        sCloudBaseUrl = TextUtils.isEmpty(baseUrl) ? DEFAULT_CLOUD_BASE_URL : baseUrl;
    }

    public static String getCloudBaseUrl() {
        return sCloudBaseUrl;
    }

    /** The account's cloud tells which firmware a camera runs and which build it is offered. */
    public static void setFirmware(String serial, String running, String newest) {
        sFirmware.put(serial, new String[]{running, newest});
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    // ---- cloud calls --------------------------------------------------------------------------

    /** URL of a fresh picture of the camera on the stand-in cloud: BASE/captures/SERIAL.jpg. */
    public String captureCamera(String serial, int cameraNo) throws BaseException {
        Device d = onlineDevice(serial);
        synchronized (mDevices) {
            d.captures++;
        }
        String base = sCloudBaseUrl;
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/captures/" + Uri.encode(serial) + ".jpg";
    }

    public boolean controlPTZ(String serial, int cameraNo, EZConstants.EZPTZCommand command,
                              EZConstants.EZPTZAction action, int speed) throws BaseException {
        Device d;
        try {
            d = onlineDevice(serial);
            if (!d.supportPtz) {
                throw new BaseException("pan and tilt not supported", ERROR_NOT_SUPPORTED);
            }
        } catch (BaseException e) {
            notifyPlayers(serial, EZPlayer.MSG_PTZ_FAIL);
            throw e;
        }
        synchronized (mDevices) {
            d.ptzMoving = action == EZConstants.EZPTZAction.EZPTZActionSTART ? command : null;
        }
        return true;
    }

    public boolean setVideoLevel(String serial, int cameraNo, int videoLevel) throws BaseException {
        Device d = onlineDevice(serial);
        synchronized (mDevices) {
            if (!d.qualities.contains(videoLevel)) {
                throw new BaseException("unsupported video level " + videoLevel, ERROR_BAD_PARAMETER);
            }
            d.videoLevel = videoLevel;
        }
        return true;
    }

    public EZPlayer createPlayer(String serial, int cameraNo) {
        EZPlayer player = new EZPlayer(this, serial, cameraNo);
        synchronized (mPlayers) {
            mPlayers.add(player);
        }
        return player;
    }

    public EZDeviceInfo getDeviceInfo(String serial) throws BaseException {
        Device d = device(serial);
        synchronized (mDevices) {
            List<EZVideoQualityInfo> qualities = new ArrayList<>();
            for (int level : d.qualities) {
                qualities.add(new EZVideoQualityInfo(level));
            }
            EZCameraInfo camera = new EZCameraInfo(EZConstants.EZVideoLevel.fromLevel(d.videoLevel), qualities);
            return new EZDeviceInfo(serial, d.online ? 1 : 2, d.name, d.version, d.category,
                    d.supportAudio, d.supportPtz, d.supportMirror, d.talk, d.supportUpgrade, d.supportZoom,
                    Collections.singletonList(camera));
        }
    }

    public boolean setDeviceName(String serial, String name) throws BaseException {
        if (TextUtils.isEmpty(name)) {
            throw new BaseException("empty device name", ERROR_BAD_PARAMETER);
        }
        Device d = device(serial);
        synchronized (mDevices) {
            d.name = name;
        }
        return true;
    }

    public EZDeviceVersion getDeviceVersion(String serial) throws BaseException {
        Device d = device(serial);
        String[] firmware = sFirmware.get(serial);
        if (firmware != null) {
            return new EZDeviceVersion(firmware[0], "", firmware[0].equals(firmware[1]) ? 0 : 1, 0);
        }
        synchronized (mDevices) {
            return new EZDeviceVersion(d.version, "", 0, 0);
        }
    }

    /** Starts formatting storage 0; getStorageStatus then reports status 3 with the progress. */
    public boolean formatStorage(String serial, int storageIndex) throws BaseException {
        Device d = onlineDevice(serial);
        if (storageIndex != 0) {
            throw new BaseException("no storage " + storageIndex, ERROR_BAD_PARAMETER);
        }
        synchronized (mDevices) {
            d.formatRate = 0;
        }
        return true;
    }

    public List<EZStorageStatus> getStorageStatus(String serial) throws BaseException {
        Device d = onlineDevice(serial);
        synchronized (mDevices) {
            int status = EZStorageStatus.STATUS_NORMAL;
            int rate = 0;
            if (d.formatRate >= 0) {
                d.formatRate += FORMAT_STEP;
                if (d.formatRate < 100) {
                    status = EZStorageStatus.STATUS_FORMATTING;
                    rate = d.formatRate;
                } else {
                    d.formatRate = -1;
                }
            }
            List<EZStorageStatus> list = new ArrayList<>();
            list.add(new EZStorageStatus(0, status, rate));
            return list;
        }
    }

    /** Tells whether the camera is registered on the cloud (no exception) or not yet. */
    public EZProbeDeviceInfoResult probeDeviceInfo(String serial, String deviceType) {
        try {
            Device d = device(serial);
            synchronized (mDevices) {
                if (SystemClock.uptimeMillis() < d.registeredAt) {
                    return new EZProbeDeviceInfoResult(
                            new BaseException("device not registered yet", ERROR_NOT_REGISTERED));
                }
            }
            return new EZProbeDeviceInfoResult(null);
        } catch (BaseException e) {
            return new EZProbeDeviceInfoResult(e);
        }
    }

    /**
     * Pretends the camera joins the Wi-Fi network and registers: the callback gets CONNECTING,
     * CONNECTED and then DEVICE_PLATFORM_REGISTED, one second apart, on the main thread.
     */
    public void startConfigWifi(Context context, final String serial, String ssid, String password,
                                final EZOpenSDKListener.EZStartConfigWifiCallback callback) {
        final Device d;
        try {
            d = device(serial);
        } catch (BaseException e) {
            return;
        }
        synchronized (mDevices) {
            d.wifiSsid = ssid;
            d.registeredAt = SystemClock.uptimeMillis() + 3 * CONFIG_STEP_MS;
        }
        if (callback == null) {
            return;
        }
        EZConstants.EZWifiConfigStatus[] steps = EZConstants.EZWifiConfigStatus.values();
        for (int i = 0; i < steps.length; i++) {
            final EZConstants.EZWifiConfigStatus status = steps[i];
            mMainHandler.postAtTime(() -> callback.onStartConfigWifiCallback(serial, status),
                    mConfigToken, SystemClock.uptimeMillis() + (i + 1) * CONFIG_STEP_MS);
        }
    }

    /** Stops the reports of startConfigWifi that are still pending. */
    public void stopConfigWiFi() {
        mMainHandler.removeCallbacksAndMessages(mConfigToken);
    }

    // ---- stand-in state -----------------------------------------------------------------------

    /** One camera of the stand-in cloud. Guarded by mDevices. */
    static final class Device {
        String name;
        boolean online = true;
        String version = "V5.3.0 build 200101";
        String category = "IPC";
        boolean supportAudio = true;
        boolean supportPtz = true;
        boolean supportMirror = true;
        EZConstants.EZTalkbackCapability talk = EZConstants.EZTalkbackCapability.EZTalkbackFullDuplex;
        boolean supportUpgrade = true;
        boolean supportZoom = false;
        List<Integer> qualities = new ArrayList<>(java.util.Arrays.asList(0, 1, 2));
        int videoLevel = 1;
        /** Percent formatted, -1 when no format runs. */
        int formatRate = -1;
        long registeredAt;
        String wifiSsid;
        EZConstants.EZPTZCommand ptzMoving;
        int captures;
    }

    Device device(String serial) throws BaseException {
        if (TextUtils.isEmpty(serial)) {
            throw new BaseException("missing device serial", ERROR_BAD_PARAMETER);
        }
        synchronized (mDevices) {
            Device d = mDevices.get(serial);
            if (d == null) {
                d = new Device();
                d.name = serial;
                mDevices.put(serial, d);
            }
            return d;
        }
    }

    private Device onlineDevice(String serial) throws BaseException {
        Device d = device(serial);
        synchronized (mDevices) {
            if (!d.online) {
                throw new BaseException("device offline", ERROR_DEVICE_OFFLINE);
            }
        }
        return d;
    }

    /** Whether the camera is online; used by the player. */
    boolean isOnline(String serial) {
        try {
            Device d = device(serial);
            synchronized (mDevices) {
                return d.online;
            }
        } catch (BaseException e) {
            return false;
        }
    }

    /** Talkback support of the camera; used by the player. */
    EZConstants.EZTalkbackCapability talkCapability(String serial) {
        try {
            Device d = device(serial);
            synchronized (mDevices) {
                return d.talk;
            }
        } catch (BaseException e) {
            return EZConstants.EZTalkbackCapability.EZTalkbackNoSupport;
        }
    }

    /** The direction the camera is panning or tilting in; null when it stands still. */
    public EZConstants.EZPTZCommand ptzMoving(String serial) {
        try {
            Device d = device(serial);
            synchronized (mDevices) {
                return d.ptzMoving;
            }
        } catch (BaseException e) {
            return null;
        }
    }

    /** The Wi-Fi network the camera was last told to join; null when none. */
    public String wifiSsid(String serial) {
        try {
            Device d = device(serial);
            synchronized (mDevices) {
                return d.wifiSsid;
            }
        } catch (BaseException e) {
            return null;
        }
    }

    /** The camera's players that are not released yet. */
    public List<EZPlayer> players(String serial) {
        List<EZPlayer> players = new ArrayList<>();
        synchronized (mPlayers) {
            for (EZPlayer p : mPlayers) {
                if (TextUtils.equals(p.getSerial(), serial)) {
                    players.add(p);
                }
            }
        }
        return players;
    }

    /** Current stream level of the camera; used by the player. */
    public int videoLevel(String serial) {
        try {
            Device d = device(serial);
            synchronized (mDevices) {
                return d.videoLevel;
            }
        } catch (BaseException e) {
            return 0;
        }
    }

    /** Name of the camera; used by the player to label its pictures. */
    String deviceName(String serial) {
        try {
            Device d = device(serial);
            synchronized (mDevices) {
                return d.name;
            }
        } catch (BaseException e) {
            return serial;
        }
    }

    void removePlayer(EZPlayer player) {
        synchronized (mPlayers) {
            mPlayers.remove(player);
        }
    }

    private void notifyPlayers(String serial, int what) {
        List<EZPlayer> players;
        synchronized (mPlayers) {
            players = new ArrayList<>(mPlayers);
        }
        for (EZPlayer p : players) {
            if (TextUtils.equals(p.getSerial(), serial)) {
                p.report(what);
            }
        }
    }
}
