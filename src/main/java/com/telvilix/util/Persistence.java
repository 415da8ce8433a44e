/*
 * Wraps the app's default SharedPreferences in static getters and setters, with the preferences
 * object and a single editor created lazily on first use and shared by every call. Each save or
 * delete stages changes on that shared editor and commits synchronously, returning whether the
 * write succeeded. Credentials, tokens and camera Wi-Fi passwords pass through EncryptionManager
 * on the way in and out. Many settings are stored per user by appending "_" and the saved user API
 * id to the key, falling back to the bare key when no id is saved, so saving or clearing that id
 * changes which entries those methods read and write. Inheritance flags per serial number live
 * only in memory.
 */
package com.telvilix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.telvilix.R;
import com.telvilix.network.common.CommPath;
import com.telvilix.network.remote.SharedHttpClient;

import java.util.HashMap;
import java.util.Locale;

public class Persistence {

    /**
     * Fixed once at class load: load time plus 14 days, 1,209,600,000 ms, computed in long
     * arithmetic.
     */
    public static final long TWO_WEEKS_FROM_START = System.currentTimeMillis() + (long) 1000 * 60 * 60 * 24 * 14;

    private static final String ACCESS_TOKEN_KEY = "access_token";
    private static final String BIOMETRIC_DECLINED_KEY = "biometric_declined";
    private static final String BIOMETRIC_TOKEN_KEY = "biometric_token";
    private static final String FCM_TOKEN_KEY = "fcm_token";
    private static final String REFRESH_TOKEN_KEY = "refresh_token";
    private static final String TOKEN_EXPIRES_KEY = "token_expires";
    private static final String TOKENS_KEY = "tokens";
    private static final String USERNAME_KEY = "username";

    private static final String CAMERA_WIFI_PW_KEY = "camera_wifi_pw";
    private static final String DEVICE_ID_KEY = "device_id";
    private static final String EZVIZ_ACCESS_TOKEN_KEY = "ezviz_access_token";
    private static final String EZVIZ_TOKEN_EXPIRES_KEY = "ezviz_expire_time";
    private static final String PASSWORD_KEY = "password";
    private static final String USER_API_ID_KEY = "user_api_id";

    private static final String BACKGROUND_TIME_KEY = "background_time";
    private static final String DASHBOARD_INIT_KEY = "dashboard_init";
    private static final String ENCRYPTION_KEY_KEY = "encryption_key";
    private static final String LAST_SYNC_TIME_KEY = "last_sync_time";
    private static final String NOTIF_COUNT_KEY = "notif_count";
    private static final String REVIEW_CHECK_TIME_KEY = "review_check_time";
    private static final String SHOULD_SUGGEST_KEY = "should_suggest";
    private static final String SHOWCASE_KEY = "show_case";
    private static final String VALIDATION_REQUIRED_KEY = "validation_required";

    public static final String BACKGROUND_DURATION_KEY = "background_duration";
    public static final String USE_CELSIUS_KEY = "use_celsius";
    public static final String VALIDATE_ON_DISARM_KEY = "validate_on_disarm";
    public static final String VALIDATE_ON_RESUME_KEY = "validate_on_resume";

    /**
     * Shared by every save and delete, so any change staged but not yet committed is written by
     * whichever commit runs next.
     */
    private static SharedPreferences.Editor sEditor;
    /**
     * Held only in memory and keyed by serial number, so it is empty again after the process
     * restarts.
     */
    private static final HashMap<String, Boolean> sInheritance = new HashMap<>();
    private static SharedPreferences sPrefs;

    /**
     * The cached HTTP token is discarded and its cache rewritten before the stored entries go.
     * Removing the user API id makes later per-user reads fall back to the bare keys; per-user
     * entries already written stay in place.
     */
    public static boolean clearCredentials(Context context) {
        Token token = SharedHttpClient.getInstance().getToken();
        token.discard();
        token.saveToCache(context);

        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(EZVIZ_ACCESS_TOKEN_KEY);
        editor.remove(EZVIZ_TOKEN_EXPIRES_KEY);
        editor.remove(PASSWORD_KEY);
        editor.remove(USER_API_ID_KEY);

        CommPath.clearLastSyncTimes();

        return editor.commit();
    }

    public static boolean deleteBiometricToken(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(BIOMETRIC_TOKEN_KEY);
        editor.remove(BIOMETRIC_DECLINED_KEY);
        return editor.commit();
    }

    public static boolean deleteEncryptionKey(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(ENCRYPTION_KEY_KEY);
        return editor.commit();
    }

    public static boolean deleteFcmToken(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(FCM_TOKEN_KEY);
        return editor.commit();
    }

    /**
     * Removes the three separately stored token fields only; the combined entry read by getTokens
     * is left untouched.
     */
    public static boolean deleteOldTokenData(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(ACCESS_TOKEN_KEY);
        editor.remove(TOKEN_EXPIRES_KEY);
        editor.remove(REFRESH_TOKEN_KEY);
        return editor.commit();
    }

    public static boolean deleteUseApiId(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(USER_API_ID_KEY);
        return editor.commit();
    }

    public static boolean deleteUsername(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(USERNAME_KEY);
        return editor.commit();
    }

    public static String getAccessToken(Context context) {
        return EncryptionManager.decrypt(getPrefs(context).getString(ACCESS_TOKEN_KEY, null));
    }

    /**
     * Defaults to 60; isValidationRequired multiplies the value by 1000, so it is treated as
     * seconds.
     */
    public static int getBackgroundDuration(Context context) {
        String userId = getUserApiId(context);
        if (TextUtils.isEmpty(userId)) {
            return getPrefs(context).getInt(BACKGROUND_DURATION_KEY, 60);
        } else {
            return getPrefs(context).getInt(BACKGROUND_DURATION_KEY + "_" + userId, 60);
        }
    }

    public static String getBiometricToken(Context context) {
        return getPrefs(context).getString(BIOMETRIC_TOKEN_KEY, null);
    }

    /**
     * Keyed by camera name alone, not per user, so every user on the device reads the same entry.
     */
    public static String getCameraWifiPassword(Context context, String cameraName) {
        return EncryptionManager.decrypt(getPrefs(context).getString(CAMERA_WIFI_PW_KEY + "_" + cameraName, null));
    }

    public static String getDeviceId(Context context) {
        return getPrefs(context).getString(DEVICE_ID_KEY, null);
    }

    /**
     * Locked on the Editor class so concurrent first calls still end up with one editor.
     */
    private static SharedPreferences.Editor getEditor(Context context) {
        synchronized (SharedPreferences.Editor.class) {
            if (sEditor == null) {
                sEditor = getPrefs(context).edit();
            }

            return sEditor;
        }
    }

    /**
     * ENVIRONMENT_KEY is declared further down, which a static final constant allows.
     */
    public static String getEnvironment(Context context) {
        return getPrefs(context).getString(ENVIRONMENT_KEY, null);
    }

    private static final String EULA_ACCEPTED_KEY = "eula_accepted";

    public static boolean getEulaAccepted(Context context) {
        String userId = getUserApiId(context);
        if (TextUtils.isEmpty(userId)) {
            return getPrefs(context).getBoolean(EULA_ACCEPTED_KEY, false);
        } else {
            return getPrefs(context).getBoolean(EULA_ACCEPTED_KEY + "_" + userId, false);
        }
    }

    public static String getEzVizAccessToken(Context context) {
        return EncryptionManager.decrypt(getPrefs(context).getString(EZVIZ_ACCESS_TOKEN_KEY, null));
    }

    /**
     * A missing entry reads as 0, so isEzVizTokenExpired reports true until an expiry is saved.
     */
    private static long getEzVizTokenExpiration(Context context) {
        return getPrefs(context).getLong(EZVIZ_TOKEN_EXPIRES_KEY, 0);
    }

    public static String getFcmToken(Context context) {
        return getPrefs(context).getString(FCM_TOKEN_KEY, null);
    }

    /**
     * 0 when never saved, which makes shouldUISyncWithCloud return true.
     */
    public static long getLastSyncTime(Context context) {
        return getPrefs(context).getLong(LAST_SYNC_TIME_KEY, 0);
    }

    static int getNotifCount(Context context) {
        String userId = getUserApiId(context);
        if (TextUtils.isEmpty(userId)) {
            return getPrefs(context).getInt(NOTIF_COUNT_KEY, 0);
        } else {
            return getPrefs(context).getInt(NOTIF_COUNT_KEY + "_" + userId, 0);
        }
    }

    /**
     * The Context from the first call is the one used to fetch the default preferences; later
     * contexts are ignored once the instance is cached.
     */
    private static SharedPreferences getPrefs(Context context) {
        synchronized (SharedPreferences.class) {
            if (sPrefs == null) {
                sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            }

            return sPrefs;
        }
    }

    public static String getRefreshToken(Context context) {
        return EncryptionManager.decrypt(getPrefs(context).getString(REFRESH_TOKEN_KEY, null));
    }

    /**
     * The first read stamps and saves the current time, so the review clock starts at the first
     * call rather than at install.
     */
    public static long getReviewCheckTime(Context context) {
        long check_time = getPrefs(context).getLong(REVIEW_CHECK_TIME_KEY, 0);
        if (check_time == 0) {
            check_time = System.currentTimeMillis();
            saveReviewCheckTime(context, check_time);
        }
        return check_time;
    }

    public static boolean getShouldSuggest(Context context) {
        String userId = getUserApiId(context);
        if (TextUtils.isEmpty(userId)) {
            return getPrefs(context).getBoolean(SHOULD_SUGGEST_KEY, true);
        } else {
            return getPrefs(context).getBoolean(SHOULD_SUGGEST_KEY + "_" + userId, true);
        }
    }

    public static long getTokenExpiration(Context context) {
        return getPrefs(context).getLong(TOKEN_EXPIRES_KEY, 0);
    }

    /**
     * Returns "{}" when nothing is stored, the stored value is empty, or decryption yields an
     * empty result, so callers always get an object-shaped string.
     */
    public static String getTokens(Context context) {
        String tokens = getPrefs(context).getString(TOKENS_KEY, null);
        if (TextUtils.isEmpty(tokens)) {
            return "{}";
        } else {
            String cleartext = EncryptionManager.decrypt(tokens);
            if (TextUtils.isEmpty(cleartext)) {
                return "{}";
            } else {
                return cleartext;
            }
        }
    }

    /**
     * The English-units resource flag wins over the metric one when both are set. Without either,
     * the default follows the locale: a US country code gives false and any other, including an
     * empty code, gives true, unless a value has been saved.
     */
    public static boolean getUseCelsius(Context context) {
        String countryCode = Locale.getDefault().getCountry();

        if (context.getResources().getBoolean(R.bool.force_english_units)) {
            return false;
        }

        if (context.getResources().getBoolean(R.bool.force_metric_units)) {
            return true;
        }

        boolean default_value;
        if (!TextUtils.isEmpty(countryCode) && countryCode.equalsIgnoreCase("us")) {
            default_value = false;
        } else {
            default_value = true;
        }
        return getPrefs(context).getBoolean(USE_CELSIUS_KEY, default_value);
    }

    public static String getUserApiId(Context context) {
        return getPrefs(context).getString(USER_API_ID_KEY, null);
    }

    public static String getUsername(Context context) {
        return EncryptionManager.decrypt(getPrefs(context).getString(USERNAME_KEY, null));
    }

    public static boolean getValidateOnDisarm(Context context) {
        String userId = getUserApiId(context);
        if (TextUtils.isEmpty(userId)) {
            return getPrefs(context).getBoolean(VALIDATE_ON_DISARM_KEY, true);
        } else {
            return getPrefs(context).getBoolean(VALIDATE_ON_DISARM_KEY + "_" + userId, true);
        }
    }

    public static boolean getValidateOnResume(Context context) {
        String userId = getUserApiId(context);
        if (TextUtils.isEmpty(userId)) {
            return getPrefs(context).getBoolean(VALIDATE_ON_RESUME_KEY, false);
        } else {
            return getPrefs(context).getBoolean(VALIDATE_ON_RESUME_KEY + "_" + userId, false);
        }
    }

    /**
     * Keyed by showcase id only, shared across users.
     */
    public static boolean hasBeenShowcased(Context context, long id) {
        return getPrefs(context).getBoolean(SHOWCASE_KEY + "_" + id, false);
    }

    public static boolean isBiometricDeclined(Context context) {
        return getPrefs(context).getBoolean(BIOMETRIC_DECLINED_KEY, false);
    }

    /**
     * The serial number is always part of the key; the user id is appended after it when one is
     * saved, e.g. dashboard_init_SN1_42.
     */
    public static boolean isDashboardInitialized(Context context, String serialNumber) {
        String userId = getUserApiId(context);
        if (TextUtils.isEmpty(userId)) {
            return getPrefs(context).getBoolean(DASHBOARD_INIT_KEY + "_" + serialNumber, false);
        } else {
            return getPrefs(context).getBoolean(DASHBOARD_INIT_KEY + "_" + serialNumber + "_" + userId, false);
        }
    }

    public static boolean isEzVizTokenExpired(Context context) {
        long exp = getEzVizTokenExpiration(context);
        return System.currentTimeMillis() > exp;
    }

    /**
     * A serial number never set reads as false.
     */
    public static boolean isInherited(String serialNumber) {
        Boolean inherit = sInheritance.get(serialNumber);
        return inherit != null && inherit;
    }

    /**
     * Validation on resume being off short-circuits everything, including a stored true flag.
     */
    public static boolean isValidationRequired(Context context) {
        String userId = getUserApiId(context);
        if (!getValidateOnResume(context)) {
            return false;
        }

        boolean isRequired;
        if (TextUtils.isEmpty(userId)) {
            isRequired = getPrefs(context).getBoolean(VALIDATION_REQUIRED_KEY, false);
        } else {
            isRequired = getPrefs(context).getBoolean(VALIDATION_REQUIRED_KEY + "_" + userId, false);
        }

        if (!isRequired) {
            // If it is required, we already know.
            //
            // Otherwise it is required once the app has been in the background
            // longer than the configured duration.
            long curTime = System.currentTimeMillis();
            // A missing background time defaults to now, giving 0 elapsed, so nothing is required
            // before the first background save. With a duration of 60 and a background time 90 s
            // ago, 90,000 > 60,000 makes it required.
            long backgroundTime = getPrefs(context).getLong(BACKGROUND_TIME_KEY, curTime);
            isRequired = curTime - backgroundTime > getBackgroundDuration(context) * 1000;
            if (!isRequired) {
                // Only false is written back here; a true result from elapsed time is returned but
                // not stored.
                saveValidationRequired(context, isRequired);
            }
        }
        return isRequired;
    }

    private static final String ONBOARDING_SHOWN_KEY = "onboarding_shown";

    public static boolean onBoardingShown(Context context) {
        return getPrefs(context).getBoolean(ONBOARDING_SHOWN_KEY, false);
    }

    /**
     * Registered on the cached preferences instance, so it hears changes made through any method
     * here.
     */
    public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPrefs(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static boolean saveBackgroundDuration(Context context, int value) {
        String userId = getUserApiId(context);
        SharedPreferences.Editor editor = getEditor(context);
        if (TextUtils.isEmpty(userId)) {
            editor.putInt(BACKGROUND_DURATION_KEY, value);
        } else {
            editor.putInt(BACKGROUND_DURATION_KEY + "_" + userId, value);
        }
        return editor.commit();
    }

    public static boolean saveBackgroundTime(Context context) {
        return saveBackgroundTime(context, System.currentTimeMillis());
    }

    public static boolean saveBackgroundTime(Context context, long time) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(BACKGROUND_TIME_KEY, time);
        return editor.commit();
    }

    public static boolean saveBiometricDeclined(Context context, boolean declined) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(BIOMETRIC_DECLINED_KEY, declined);
        return editor.commit();
    }

    public static boolean saveBiometricToken(Context context, String token) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(BIOMETRIC_TOKEN_KEY, token);
        return editor.commit();
    }

    public static boolean saveCameraWifiPassword(Context context, String cameraName, String wifiPassword) {
        String encrypted = EncryptionManager.encrypt(wifiPassword);

        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(CAMERA_WIFI_PW_KEY + "_" + cameraName, encrypted);
        return editor.commit();
    }

    public static boolean saveDashboardInitialized(Context context, String serialNumber, boolean initialized) {
        String userId = getUserApiId(context);
        SharedPreferences.Editor editor = getEditor(context);
        if (TextUtils.isEmpty(userId)) {
            editor.putBoolean(DASHBOARD_INIT_KEY + "_" + serialNumber, initialized);
        } else {
            editor.putBoolean(DASHBOARD_INIT_KEY + "_" + serialNumber + "_" + userId, initialized);
        }
        return editor.commit();
    }

    public static boolean saveDeviceId(Context context, String deviceId) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(DEVICE_ID_KEY, deviceId);
        return editor.commit();
    }

    private static final String ENVIRONMENT_KEY = "environment";

    public static boolean saveEnvironment(Context context, String environment) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(ENVIRONMENT_KEY, environment);
        return editor.commit();
    }

    public static boolean saveEulaAccepted(Context context, boolean eulaAccepted) {
        String userId = getUserApiId(context);
        SharedPreferences.Editor editor = getEditor(context);
        if (TextUtils.isEmpty(userId)) {
            editor.putBoolean(EULA_ACCEPTED_KEY, eulaAccepted);
        } else {
            editor.putBoolean(EULA_ACCEPTED_KEY + "_" + userId, eulaAccepted);
        }
        return editor.commit();
    }

    public static boolean saveEzVizAccessToken(Context context, String ezVizAccessToken) {
        String encrypted = EncryptionManager.encrypt(ezVizAccessToken);

        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(EZVIZ_ACCESS_TOKEN_KEY, encrypted);
        return editor.commit();
    }

    public static boolean saveEzVizTokenExpiration(Context context, long expires) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(EZVIZ_TOKEN_EXPIRES_KEY, expires);
        return editor.commit();
    }

    /**
     * The device id is the uppercase hex MD5 of the token, 32 characters for the 16-byte hash. It
     * is committed separately and its result ignored; the return value reflects only the token
     * write.
     */
    public static boolean saveFcmToken(Context context, String token) {
        byte[] hash = EncryptionManager.getMD5Hash(token);
        String device_id = RawDataUtils.toHexString(hash);
        saveDeviceId(context, device_id);

        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(FCM_TOKEN_KEY, token);
        return editor.commit();
    }

    public static boolean saveLastSyncTime(Context context, long time) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(LAST_SYNC_TIME_KEY, time);
        return editor.commit();
    }

    public static boolean saveNotifCount(Context context, int count) {
        String userId = getUserApiId(context);
        SharedPreferences.Editor editor = getEditor(context);
        if (TextUtils.isEmpty(userId)) {
            editor.putInt(NOTIF_COUNT_KEY, count);
        } else {
            editor.putInt(NOTIF_COUNT_KEY + "_" + userId, count);
        }
        return editor.commit();
    }

    public static boolean saveOnBoardingShown(Context context, boolean value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(ONBOARDING_SHOWN_KEY, value);
        return editor.commit();
    }

    public static boolean saveReviewCheckTime(Context context, long check_time) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(REVIEW_CHECK_TIME_KEY, check_time);
        return editor.commit();
    }

    public static boolean saveShouldSuggest(Context context, boolean suggest) {
        String userId = getUserApiId(context);
        SharedPreferences.Editor editor = getEditor(context);
        if (TextUtils.isEmpty(userId)) {
            editor.putBoolean(SHOULD_SUGGEST_KEY, suggest);
        } else {
            editor.putBoolean(SHOULD_SUGGEST_KEY + "_" + userId, suggest);
        }
        return editor.commit();
    }

    public static boolean saveShowcaseId(Context context, long id, boolean showcased) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(SHOWCASE_KEY + "_" + id, showcased);
        return editor.commit();
    }

    /**
     * Empty input is stored as "{}", matching what getTokens returns for a missing entry.
     */
    public static boolean saveTokens(Context context, String tokens) {
        String __tokens = TextUtils.isEmpty(tokens) ? "{}" : tokens;
        String encrypted = EncryptionManager.encrypt(__tokens);

        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(TOKENS_KEY, encrypted);
        return editor.commit();
    }

    /**
     * The resource flags override the caller's value with the same precedence as getUseCelsius, so
     * the stored setting always agrees with a forced unit system.
     */
    public static boolean saveUseCelsius(Context context, boolean value) {
        if (context.getResources().getBoolean(R.bool.force_english_units)) {
            value = false;
        } else if (context.getResources().getBoolean(R.bool.force_metric_units)) {
            value = true;
        }

        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(USE_CELSIUS_KEY, value);
        return editor.commit();
    }

    public static boolean saveUserApiId(Context context, String userId) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(USER_API_ID_KEY, userId);
        return editor.commit();
    }

    public static boolean saveUsername(Context context, String username) {
        String encrypted = EncryptionManager.encrypt(username);

        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(USERNAME_KEY, encrypted);
        return editor.commit();
    }

    public static boolean saveValidateOnDisarm(Context context, boolean value) {
        String userId = getUserApiId(context);
        SharedPreferences.Editor editor = getEditor(context);
        if (TextUtils.isEmpty(userId)) {
            editor.putBoolean(VALIDATE_ON_DISARM_KEY, value);
        } else {
            editor.putBoolean(VALIDATE_ON_DISARM_KEY + "_" + userId, value);
        }
        return editor.commit();
    }

    public static boolean saveValidateOnResume(Context context, boolean value) {
        String userId = getUserApiId(context);
        SharedPreferences.Editor editor = getEditor(context);
        if (TextUtils.isEmpty(userId)) {
            editor.putBoolean(VALIDATE_ON_RESUME_KEY, value);
        } else {
            editor.putBoolean(VALIDATE_ON_RESUME_KEY + "_" + userId, value);
        }
        return editor.commit();
    }

    /**
     * Private; the only call shown comes from isValidationRequired, which passes false.
     */
    private static boolean saveValidationRequired(Context context, boolean required) {
        String userId = getUserApiId(context);
        SharedPreferences.Editor editor = getEditor(context);
        if (TextUtils.isEmpty(userId)) {
            editor.putBoolean(VALIDATION_REQUIRED_KEY, required);
        } else {
            editor.putBoolean(VALIDATION_REQUIRED_KEY + "_" + userId, required);
        }
        return editor.commit();
    }

    /**
     * Memory only; isInherited reads it back, and nothing here writes it to preferences.
     */
    public static void setInherited(String serialNumber, boolean inherited) {
        sInheritance.put(serialNumber, inherited);
    }

    /**
     * True once more than 8 hours, 28,800,000 ms, have passed since the last saved sync time, or
     * when none was saved.
     */
    public static boolean shouldUISyncWithCloud(Context context) {
        long curTime = System.currentTimeMillis();
        long lastSyncTime = getLastSyncTime(context);
        return curTime > lastSyncTime + (1000 * 60 * 60 * 8);
    }

    public static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPrefs(context).unregisterOnSharedPreferenceChangeListener(listener);
    }
    
    /**
     * Only static access is intended, so construction is blocked.
     */
    private Persistence() {
        
    }
}
