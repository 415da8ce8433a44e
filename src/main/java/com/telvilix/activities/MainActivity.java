/*
 * Hosts the signed-in main screen, made of a navigation drawer, a toolbar and a main frame plus a
 * security frame, and fills them from the selected device's type and the features Features
 * reports. onCreate requires a stored user id and onPostCreate sends the launch intent through
 * onNewIntent. From there syncOrShowLayout either runs SyncTask, which pulls user, dealer and
 * device data from the server into the content-provider tables, or goes straight to presentLayout
 * once synced. presentLayout reads the chosen device from DevicesTable, swaps fragments and then
 * rebuilds the drawer menu, whose warning dots come from several database checks. mDeviceId,
 * mDeviceName, mSynced and mSyncing are shared between these steps and the background tasks, which
 * all run on one thread pool that onDestroy shuts down. Play in-app update checks run alongside,
 * and UpdateStateListener calls back into completeUpdate when a download is ready.
 */
package com.telvilix.activities;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.BrandingTable;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.UsersTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.fragments.LoadingFragment;
import com.telvilix.fragments.NoDevicesFragment;
import com.telvilix.fragments.OnBackPressedListener;
import com.telvilix.fragments.SystemListDialogFragment;
import com.telvilix.fragments.cameras.CameraListFragment;
import com.telvilix.fragments.network.NetworkDeviceListFragment;
import com.telvilix.fragments.panels.PanelFragment;
import com.telvilix.fragments.panels.StatusFragment;
import com.telvilix.fragments.panels.helix.devices.DevicesPagerFragment;
import com.telvilix.fragments.panels.helix.groups.GroupsFragment;
import com.telvilix.fragments.panels.helix.scenes.SceneListFragment;
import com.telvilix.fragments.panels.helix.security.HelixStatusFragment;
import com.telvilix.fragments.panels.helix.security.ZonesPagerFragment;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Demo;
import com.telvilix.util.Features;
import com.telvilix.util.HandledRunnable;
import com.telvilix.util.ImageUtils;
import com.telvilix.util.NotificationUtils;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.workers.CameraNetworkScanWorker;
import com.telvilix.workers.CameraStatusWorker;
import com.telvilix.workers.FcmRegistrationWorker;
import com.telvilix.workers.NotificationRetrievalWorker;
import com.telvilix.workers.UserPreferencesWorker;
import com.videogo.openapi.EZGlobalSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * The activity is its own drawer-item, click, cursor-loader, system-picker and sync-complete
 * listener. onCreate wires it with 'this' to the navigation view, the header row and the loader.
 * onClick wires it to the picker dialog, and syncOrShowLayout hands it to Features.updateAsync.
 */
public class MainActivity extends BaseHelixActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, SystemListDialogFragment.OnSystemSelectedListener, Features.OnSyncCompleteListener {

    private final static String TAG = "MainActivity";

    // Request codes for Intents to return results to the Activity.
    private static final int APP_UPDATE_CODE = 101;
    /**
     * Only passed to the Play services error dialog in onStart. onActivityResult checks
     * APP_UPDATE_CODE alone, so a result carrying this code just goes on to the superclass.
     */
    private static final int PLAY_SERVICES_REQUEST_CODE = 102;

    // UI elements.
    private DrawerLayout mDrawer;
    /**
     * Built in onCreate with its own drawer indicator disabled. adjustNavMenu swaps its home icon
     * between the plain menu icon and the dotted one.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationView mNavigationView;
    /**
     * Drawer header text that shows the selected device's name. adjustNavMenu only sets it when a
     * name is known.
     */
    private TextView mCurrentSystem;
    /**
     * Drawer header logo. UpdateBrandingImage sets it to the dealer logo, or to the default
     * horizontal logo when no image comes back.
     */
    private ImageView mBrandingLogo;
    /**
     * Header row that opens the system picker. Its first visibility comes from mHideSystemsPicker
     * in onCreate, and after that from showSystemPicker together with mSynced.
     */
    private LinearLayout mSystemWrapper;
    /**
     * Progress bar for SyncTask: created in onPreExecute, retitled in onProgressUpdate, then
     * dismissed and set to null when the task ends, so a later sync starts with a fresh bar.
     */
    private Snackbar mSnackbar;

    /**
     * One cached pool shared by SyncTask, UpdateBrandingImage and the camera SDK token wait loop.
     * onDestroy shuts it down, and a ThreadPoolExecutor accepts no new tasks after shutdown.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();

    /**
     * Looked up from the stored user API id in onCreate. Its account-owner flag gates the network
     * item, Manage Access, and the PIN and camera timezone checks.
     */
    private AccountUser mAccountUser;

    /**
     * Dealer id from the last server user record, written by SyncTask or onSyncComplete. It keys
     * the branding loader and is kept across recreation through onSaveInstanceState.
     */
    private String mDealerId;
    /**
     * Filled by determinePanelInfo or findRecentSecurityPanel and used for the toolbar title and
     * the drawer header. A query that finds no row leaves the old value in place.
     */
    private String mDeviceName;

    /**
     * Time in milliseconds of the first press of an exit pair. A second back press within 2000 ms
     * of it leaves the activity.
     */
    private long mBackPressedTime;

    /**
     * Read only in onCreate to set the picker row's first visibility. It is saved and restored
     * with the instance state.
     */
    private boolean mHideSystemsPicker = true;
    /**
     * Set by SyncTask to whether dealer branding returned a logo name, and carried across
     * recreation in the saved state.
     */
    private boolean mShowDealerInfo;
    /**
     * These flags come from boolean resources read once in onCreate and gate drawer items.
     * mShowNetwork also needs the account owner, and mShowNotifications comes from Remote Config
     * instead.
     */
    private boolean mShowGroups;
    private boolean mShowScenes;
    private boolean mShowManageUsers;
    private boolean mShowNetwork;
    private boolean mShowNotifications;

    /**
     * True from SyncTask.onPreExecute until the task ends either way. The Sync Now action ignores
     * taps while it is set, so that menu never starts two syncs at once.
     */
    private boolean mSyncing;
    /**
     * Starts true when the UI needs no cloud sync or in demo mode; otherwise it takes the SyncTask
     * result. While false, most drawer items stay hidden and syncOrShowLayout runs a sync instead
     * of showing the layout.
     */
    private boolean mSynced;

    /**
     * Package-private so UpdateStateListener can unregister itself. checkForUpdate creates it
     * lazily, and onCreate calls checkForUpdate before onStart first reads it.
     */
    AppUpdateManager mAppUpdateMan;

    /**
     * Update which menu items based on the type of device
     * currently connected, and its supported features.
     *
     * @param showCameras        Display navigation menu items for cameras.
     * @param showHomeAutomation Display navigation menu items for home automation.
     * @param showSecurity       Display navigation menu items for security.
     */
    private void adjustNavMenu(boolean showCameras, boolean showHomeAutomation, boolean showSecurity) {

        // Each warn flag can only become true when its item is visible and its database check
        // finds a problem. Any true flag puts a dot on the drawer button at the end.
        boolean warnCamera = false;
        boolean warnLocation = false;
        boolean warnPin = false;
        boolean showHelixGroup = false;

        // The picker row needs at least one other unsuspended device outside program_id 4096 and a
        // finished sync, so after a failed sync it stays hidden even with several devices.
        if (showSystemPicker() && mSynced) {
            mSystemWrapper.setVisibility(View.VISIBLE);
        } else {
            mSystemWrapper.setVisibility(View.GONE);
        }

        // The menu is fetched once and reused for every visibility change below.
        Menu menu = mNavigationView.getMenu();

        // Show the Helix menu group for synced Helix family devices with security or home automation.
        if (DeviceType.isHelixFamily(mDeviceType) &&
                (showSecurity || showHomeAutomation) &&
                mSynced) {
            // The Helix group needs all three: a Helix family device, security or home automation
            // support, and a finished sync. Several items below reuse this flag.
            showHelixGroup = true;
        }

        // Change the title at the top of the nav bar.
        if (!TextUtils.isEmpty(mDeviceName)) {
            // An empty name leaves the previous header text in place, for example while
            // findRecentSecurityPanel has found nothing.
            mCurrentSystem.setText(mDeviceName);
        }

        // Checks the item that matches what presentLayout puts in the main frame. Helix gets the
        // dashboard, a legacy panel with security gets the dashboard retitled Security, and
        // otherwise it is Cameras.
        if (DeviceType.isHelixFamily(mDeviceType)) {
            mNavigationView.getMenu().findItem(R.id.dashboard).setChecked(true);
            mNavigationView.getMenu().findItem(R.id.dashboard).setTitle(R.string.dashboard);
        } else if (DeviceType.isLegacyDevice(mDeviceType) && showSecurity){
            mNavigationView.getMenu().findItem(R.id.dashboard).setChecked(true);
            mNavigationView.getMenu().findItem(R.id.dashboard).setTitle(R.string.security);
        }else if (showCameras) {
            mNavigationView.getMenu().findItem(R.id.cameras).setChecked(true);
        }

        // Menu groups.
        menu.setGroupVisible(R.id.helix_group, showHelixGroup);

        // Helix family devices show the dashboard even before a sync. Legacy panels need both
        // security support and a finished sync.
        menu.findItem(R.id.dashboard).setVisible(DeviceType.isHelixFamily(mDeviceType) ||
                (DeviceType.isLegacyDevice(mDeviceType) && showSecurity && mSynced));

        // Individual items.
        menu.findItem(R.id.scenes).setVisible(mShowScenes && showHelixGroup);
        // Home automation, cameras and security each also need a finished sync. Scenes and groups
        // rely on showHelixGroup, which already includes it.
        menu.findItem(R.id.devices).setVisible(showHomeAutomation && showHelixGroup && mSynced);
        menu.findItem(R.id.cameras).setVisible(showCameras && mSynced);
        menu.findItem(R.id.network).setVisible(mShowNetwork);
        menu.findItem(R.id.dealer).setVisible(mSynced);
        menu.findItem(R.id.security).setVisible(showSecurity && showHelixGroup && mSynced);
        menu.findItem(R.id.groups).setVisible(mShowGroups && showHelixGroup);
        menu.findItem(R.id.my_info).setVisible(mShowManageUsers && mSynced);
        // Notifications need cameras or security, a finished sync and the Remote Config flag all
        // at once.
        menu.findItem(R.id.notifications).setVisible((showCameras || showSecurity) && mSynced && mShowNotifications);
        // Events only appear for a selected device without security support, after a sync.
        menu.findItem(R.id.events).setVisible(!showSecurity && !TextUtils.isEmpty(mDeviceId) && mSynced);

        // Manage Access is limited to account owners with manage-users enabled and a finished
        // sync. Its visibility also decides whether the PIN check runs below.
        menu.findItem(R.id.account).setVisible(mAccountUser.isAccountOwner() && mShowManageUsers && mSynced);

        String helpUrl = getString(R.string.live_help_url);
        // Live Help hides itself when its string resource is empty, so a build without a help link
        // simply has no item.
        menu.findItem(R.id.live_help).setVisible(!TextUtils.isEmpty(helpUrl));

        MenuItem accessItem = menu.findItem(R.id.account);
        MenuItem camerasItem = menu.findItem(R.id.cameras);
        MenuItem settingsItem = menu.findItem(R.id.settings);

        // The checks below each query the database, so they run only when at least one of the
        // three items is visible. Otherwise the titles keep whatever they had before.
        if (accessItem.isVisible() || camerasItem.isVisible() || settingsItem.isVisible()) {

            if (accessItem.isVisible()) {
                // Only visible Manage Access triggers the PIN query. For non-owners the check
                // itself returns false at once.
                warnPin = checkForMissingPins();
            }

            if (warnPin) {
                // Two spaces are appended and the last one is replaced by the dot image. For
                // example, a 7-character title becomes 9 characters and the span covers index 8 to
                // 9, leaving one plain space as a gap before the dot.
                SpannableString missingTitle = new SpannableString(getString(R.string.nav_manage_access) + "  ");
                missingTitle.setSpan(new ImageSpan(this, R.drawable.orange_circle_12dp, DynamicDrawableSpan.ALIGN_BASELINE), missingTitle.length() - 1, missingTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                accessItem.setTitle(missingTitle);
            } else {
                // Resetting the plain title removes a dot left from an earlier call once the
                // problem is gone.
                accessItem.setTitle(R.string.nav_manage_access);
            }

            if (camerasItem.isVisible()) {
                // The timezone check only runs while the Cameras item is shown.
                warnCamera = checkForMissingCameraTimezones();
            }

            if (warnCamera) {
                SpannableString missingTitle = new SpannableString(getString(R.string.cameras) + "  ");
                missingTitle.setSpan(new ImageSpan(this, R.drawable.orange_circle_12dp, DynamicDrawableSpan.ALIGN_BASELINE), missingTitle.length() - 1, missingTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                camerasItem.setTitle(missingTitle);
            } else {
                camerasItem.setTitle(R.string.cameras);
            }

            // The location check needs scenes enabled and the Helix group shown, besides a visible
            // Settings item, because checkForMissingLocation only warns when scenes exist.
            if (settingsItem.isVisible() && mShowScenes && showHelixGroup) {
                warnLocation = checkForMissingLocation();
            }

            if (warnLocation) {
                SpannableString missingTitle = new SpannableString(getString(R.string.view_settings) + "  ");
                missingTitle.setSpan(new ImageSpan(this, R.drawable.orange_circle_12dp, DynamicDrawableSpan.ALIGN_BASELINE), missingTitle.length() - 1, missingTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                settingsItem.setTitle(missingTitle);
            } else {
                settingsItem.setTitle(R.string.view_settings);
            }
        }

        // Adjust the drawer indicator (hamburger) data based on state of warnings.
        if (warnPin || warnCamera || warnLocation) {
            // One combined dot on the drawer button tells the user that some item inside the
            // drawer carries a warning.
            mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu_dot);
        } else {
            mDrawerToggle.setHomeAsUpIndicator(R.drawable.menu);
        }
    }

    /**
     * Determine what to display in the title bar.
     *
     * @param showCameras  Indicates a camera is connected.
     * @param showSecurity Indicates a Helix or a legacy panel is connected.
     */
    private void adjustTitleBar(boolean showCameras, boolean showSecurity) {

        // Falls back to the app name while no device name is known.
        if (TextUtils.isEmpty(mDeviceName)) {
            getSupportActionBar().setTitle(R.string.app_name);
        } else {
            getSupportActionBar().setTitle(mDeviceName);
        }

        // Follows the same precedence as presentLayout's fragment choice, so the subtitle names
        // the screen shown. When none applies, the subtitle is cleared.
        if (DeviceType.isHelixFamily(mDeviceType)) {
            getSupportActionBar().setSubtitle(R.string.dashboard);
        } else if (DeviceType.isLegacyDevice(mDeviceType) && showSecurity) {
            getSupportActionBar().setSubtitle(R.string.security);
        } else if (showCameras) {
            getSupportActionBar().setSubtitle(R.string.cameras);
        } else {
            getSupportActionBar().setSubtitle(null);
        }
    }

    /**
     * Queries the database for cameras that are online, yet are missing
     * a timezone.
     * <p>Only checks if the active account user is a top level user.</p>
     *
     * @return <code>true</code> at the first camera without an assigned timezone.
     */
    private boolean checkForMissingCameraTimezones() {

        // Non-owners are never warned about camera timezones.
        if (!mAccountUser.isAccountOwner())
            return false;

        // Stays false unless the second query finds an online camera row with an empty timezone.
        boolean foundCam = false;

        // Get a list of all camera devices that are online and not suspended.
        ContentResolver resolver = getContentResolver();

        String[] projection = new String[]{
                "device_id"
        };

        // Selects online, unsuspended program_id 4096 rows, which the comment above calls the
        // camera devices.
        String where = "program_id = 4096 AND suspended = 0 AND online = 1";

        Cursor cameras = resolver.query(DevicesTable.CONTENT_URI, projection, where, null, null);
        StringBuilder cameraIds = new StringBuilder();
        List<String> cameraIdArgs = new ArrayList<>();

        if (cameras != null) {
            if (cameras.moveToFirst()) {
                do {
                    // Builds one placeholder per id and keeps the ids as bound arguments. For
                    // example, ids A and B give "?, ?" and the array {A, B}, so ids never enter
                    // the SQL text itself.
                    if (cameraIds.length() > 0)
                        cameraIds.append(", ");

                    String camera = cameras.getString(cameras.getColumnIndex("device_id"));
                    cameraIds.append("?");
                    cameraIdArgs.add(camera);
                } while (cameras.moveToNext());
            }
            cameras.close();
        }

        // No matching devices means nothing to check, and returning here also avoids building an
        // empty IN list.
        if (cameraIds.length() == 0) {
            return false;
        }

        projection = new String[]{
                "timezone_id"
        };

        where = "device_id_fkey IN (" + cameraIds.toString() + ") AND online = 1";

        // The same device must also be online in CamerasTable. The first row with an empty or null
        // timezone_id ends the scan with true.
        cameras = resolver.query(CamerasTable.CONTENT_URI, projection, where,
                cameraIdArgs.toArray(new String[0]), null);

        if (cameras != null) {
            if (cameras.moveToFirst()) {
                do {
                    String tzId = cameras.getString(cameras.getColumnIndex("timezone_id"));

                    if (TextUtils.isEmpty(tzId)) {
                        foundCam = true;
                        break;
                    }

                } while (cameras.moveToNext());
            }
            cameras.close();
        }

        return foundCam;
    }

    /**
     * Check When:
     * * There are scenes
     * * The associated device has no valid location.
     *
     * @return <code>true</code> if a scene was found, and the location was missing.
     */
    private boolean checkForMissingLocation() {

        // With no device selected there is nothing to check.
        if (TextUtils.isEmpty(mDeviceId))
            return false;

        ContentResolver resolver = getContentResolver();

        // Check to see if there are scenes first.
        final String[] HELIX_SCENE_PROJECTION = new String[]{
                "_id"
        };

        // Only the row count is used, so only _id is projected.
        Cursor scenes = resolver.query(HelixScenesTable.CONTENT_URI, HELIX_SCENE_PROJECTION, "device_id_fkey = ?", new String[]{mDeviceId}, null);
        int sceneCount = 0;

        if (scenes != null) {
            sceneCount = scenes.getCount();
            scenes.close();
        }

        // A missing location is only reported for a device that has scenes.
        if (sceneCount == 0)
            return false;

        final String[] HELIX_PROJECTION = new String[]{
                "latitude",
                "longitude"
        };

        // Reads the Helix row of the selected device by appending its id to the table URI.
        Uri uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId);
        Cursor locations = resolver.query(uri, HELIX_PROJECTION, null, null, null);
        boolean showLocationMissing = false;

        if (locations != null) {
            if (locations.moveToFirst()) {

                double lat = locations.getDouble(locations.getColumnIndex("latitude"));
                double lng = locations.getDouble(locations.getColumnIndex("longitude"));

                // Zero in either coordinate, or a value outside these bounds, counts as missing.
                // For example, 40.7, -74.0 passes, while a latitude of 86.0 or a longitude of 0.0
                // sets the flag. No row at all leaves the result false.
                if (lat == 0 || lng == 0 || lat < -85 || lat > 85 || lng < -180 || lng > 180) {
                    showLocationMissing = true;
                }
            }
            locations.close();
        }

        return showLocationMissing;
    }

    /**
     * Queries the database for any missing PIN codes.
     * <p>Only checks if the active account user is a top level user.</p>
     *
     * @return Whether a PIN is missing for the account user.
     */
    private boolean checkForMissingPins() {

        // Non-owners are never warned about PINs.
        if (!mAccountUser.isAccountOwner())
            return false;

        ContentResolver resolver = getContentResolver();
        // First pass: a helix-user row without a PIN only counts when its device is a
        // SIMON_CONNECT or BAT_CONNECT whose sub-panel is not a key switch. The first such row
        // stops the loop.
        Cursor helixUsers = resolver.query(HelixUsersTable.CONTENT_URI,
                new String[]{"device_id_fkey"},
                "pin IS NULL", null, null);

        boolean missingPin = false;
        if (helixUsers != null) {
            if (helixUsers.moveToFirst()) {
                do {
                    String deviceId = helixUsers.getString(helixUsers.getColumnIndex("device_id_fkey"));
                    DeviceType type = DeviceType.determineDeviceType(this, deviceId);

                    if (type == DeviceType.SIMON_CONNECT || type == DeviceType.BAT_CONNECT) {
                        if (!SubPanelType.isKeySwitch(SubPanelType.determineSubPanelType(this, deviceId))) {
                            missingPin = true;
                            break;
                        }
                    }
                } while (helixUsers.moveToNext());
            }

            helixUsers.close();
        }


        int helixCount = 0;
        // Second pass counts unsuspended devices with program_id 32, 33 or 34.
        Cursor helixes = resolver.query(DevicesTable.CONTENT_URI,
                new String[]{"device_id"},
                "program_id IN (32, 33, 34) AND suspended = 0",
                null,
                null);

        if (helixes != null) {
            helixCount = helixes.getCount();
            helixes.close();
        }

        int userCountForAccountUser = 0;
        // Third pass counts helix-user rows for the signed-in user. Fewer rows than devices also
        // yields true; for example, 3 devices and 2 rows give 2 < 3.
        helixUsers = resolver.query(HelixUsersTable.CONTENT_URI,
                new String[]{"device_id_fkey"},
                "api_user_id = ?",
                new String[]{mAccountUser.getApiUserId()},
                null);

        if (helixUsers != null) {
            userCountForAccountUser = helixUsers.getCount();
            helixUsers.close();
        }

        return missingPin || userCountForAccountUser < helixCount;
    }

    /**
     * Acquire a {@link AppUpdateManager} and check if there is a newer version available
     * for download on the Play Store.
     */
    private void checkForUpdate() {

        // Reused when the failure Snackbar retries, so the activity keeps one manager and
        // registers listeners on it.
        if (mAppUpdateMan == null) {
            mAppUpdateMan = AppUpdateManagerFactory.create(this);
        }

        // Check if the update is available and allowed.
        mAppUpdateMan.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {

            // Logs the availability code on every check.
            Log.i(TAG, String.valueOf(appUpdateInfo.updateAvailability()));

            // Only a flexible update, downloaded in the background, is started. No update, or an
            // update that only allows the immediate type, does nothing.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    // The listener is registered before the flow starts so that a finished
                    // download reaches completeUpdate. It is removed again if the flow cannot be
                    // started.
                    UpdateStateListener listener = new UpdateStateListener(this);
                    mAppUpdateMan.registerListener(listener);
                    try {
                        // The outcome of the update dialog comes back to onActivityResult with
                        // APP_UPDATE_CODE.
                        mAppUpdateMan.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, APP_UPDATE_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                        mAppUpdateMan.unregisterListener(listener);
                    }
                }
            }
        });
    }

    /**
     * <p>Removes all transactions, and subsequently all on the backstack.</p>
     * <p>
     * Only attempts to clear the stack if there is
     * at least one transaction on the backstack.
     * </p>
     *
     * @return Whether there were transactions on the backstack.
     */
    private boolean clearBackstack() {
        FragmentManager fm = getSupportFragmentManager();

        // Record if there were any backstack transactions.
        boolean hadTransactions = fm.getBackStackEntryCount() > 0;

        // Clear the stack if needed.
        while (fm.getBackStackEntryCount() > 0) {
            // popBackStackImmediate runs each pop before returning, so the count drops on every
            // pass and the loop ends. A deferred popBackStack would leave the count unchanged
            // inside the loop.
            fm.popBackStackImmediate();
        }
        // onBackPressed treats true as the press having been used up.
        return hadTransactions;
    }

    /**
     * The downloaded update is ready for installation.
     * Prompt the user to install it now.
     */
    final void completeUpdate() {
        // Indefinite, so the prompt stays until the user acts. Install asks the update manager to
        // finish installing the downloaded update, which restarts the app.
        Snackbar snackbar = StyledSnackbar.make(mNavigationView,
                R.string.update_ready, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.install, view -> mAppUpdateMan.completeUpdate());
        snackbar.show();
    }

    /**
     * Retrieves device information from the locally stored database if present.
     * Data includes other information that's important,
     * like the device name, type, etc.
     */
    private void determinePanelInfo() {
        // Do nothing if the panel does not exist.
        if (TextUtils.isEmpty(mDeviceId))
            return;

        // One lookup by id gives the name together with the two values that decide the device
        // type.
        String[] projection = new String[]{
                "auto_cfg",
                "program_id",
                "name"
        };
        Cursor cursor = getContentResolver().query(Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                projection, null, null, null);

        // These defaults are used when the row is missing: program 0 and auto_cfg 0x7F go to
        // determineDeviceType as they are, and mDeviceName keeps its old value.
        int autoCfg = 0x7F;
        int programId = 0;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                autoCfg = cursor.getInt(cursor.getColumnIndex("auto_cfg"));
                programId = cursor.getInt((cursor.getColumnIndex("program_id")));
                mDeviceName = cursor.getString(cursor.getColumnIndex("name"));
            }
            cursor.close();
        }

        // The type is always recomputed, even from the defaults. The sub-panel type is looked up
        // separately by device id.
        mDeviceType = DeviceType.determineDeviceType(programId, autoCfg);
        mPanelType = SubPanelType.determineSubPanelType(this, mDeviceId);
    }

    /**
     * Broadcast the user is no longer logged in,
     * then start the login activity after a short delay.
     */
    private void doLogout() {

        // The session ends here: the token is discarded, the username and biometric token are kept.
        Persistence.clearCredentials(this);

        // Tells other listeners in the app that a login is needed before this screen goes away.
        mBroadcastMan.sendBroadcast(new Intent("ACTION_LOGIN_NEEDED"));

        // The login screen opens after 1500 ms. NEW_TASK with CLEAR_TASK wipes the current task,
        // so back cannot return here. Callers also call finish at once.
        new HandledRunnable() {
            @Override
            public void run() {
                Intent logoutIntent = new Intent(MainActivity.this, LoginActivity.class);
                logoutIntent.putExtra("reLogin", true);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(logoutIntent);
            }
        }.executeDelayed(1500);
    }

    /**
     * Determines the most recently accessed non-camera system recorded in the database.
     * If there is none, the device ID is cleared.
     */
    private void findRecentSecurityPanel() {

        // Excludes suspended rows and rows with program_id 4096.
        String where = "suspended = 0 AND program_id != 4096";

        String[] projection = new String[]{
                "device_id",
                "name"
        };

        // LIMIT is appended to the sort clause, so only the most recently accessed device comes
        // back, with ties broken by name. updateAccessedTimestamp keeps 'accessed' current.
        String sort = "accessed DESC, name LIMIT 1";

        Cursor cursor = getContentResolver().query(DevicesTable.CONTENT_URI, projection, where, null, sort);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mDeviceId = cursor.getString(cursor.getColumnIndex("device_id"));
                mDeviceName = cursor.getString(cursor.getColumnIndex("name"));

            } else {
                // No match clears the selection. mDeviceName is not cleared here.
                mDeviceId = null;
            }

            cursor.close();

        } else {
            mDeviceId = null;
        }

        // Asks for the options menu to be rebuilt, so Sync Now visibility is checked again.
        invalidateOptionsMenu();
    }

    /**
     * A simple getter.
     *
     * @return The {@link NavigationView#getMenu} object.
     */
    public Menu getNavigationMenu() {
        // Gives callers outside this class the same live menu that adjustNavMenu changes.
        return mNavigationView.getMenu();
    }

    /**
     * Determine the height of the status bar
     * so that the background of the navigation
     * drawer header can flow underneath it.
     *
     * @return The height, at runtime, in pixels.
     */
    private int getStatusBarHeight() {
        Resources resources = getResources();
        int mStatusBarHeight = 0;
        // Looks up the platform's own status_bar_height dimension by name, so the height follows
        // the device.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            mStatusBarHeight = resources.getDimensionPixelSize(resourceId);
        } else {
            // The fallback is 24 dp on M and later and 25 dp before, scaled by density and rounded
            // up. For example, 25 dp at density 1.5 gives ceil(37.5) = 38 px.
            int fudge = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25;
            mStatusBarHeight = (int) Math.ceil(fudge * resources.getDisplayMetrics().density);
        }
        return mStatusBarHeight;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 1 means the in-app update failed.
        if (requestCode == APP_UPDATE_CODE && resultCode == 1) {
            // Retry reruns checkForUpdate with the same manager. The bar stays until the user
            // acts.
            Snackbar snackbar = StyledSnackbar.make(mNavigationView, R.string.update_failed, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.retry, view -> checkForUpdate());
            snackbar.show();
        }
        // The superclass still gets every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Close the drawer first.
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            // An open drawer only closes; the press does nothing else.
            mDrawer.closeDrawer(GravityCompat.START);
            return;
        }

        FragmentManager fm = getSupportFragmentManager();

        // Clear any on the backstack first.
        if (fm.getBackStackEntryCount() > 0) {
            // Pops one entry per press, so nested screens unwind one step at a time.
            fm.popBackStack();
            return;
        }

        // With a device selected, the fragment in the main frame gets the first say. Without one,
        // the press goes straight to the exit prompt.
        if (!TextUtils.isEmpty(mDeviceId)) {
            // The main frame holds whichever screen the drawer or presentLayout chose last.
            Fragment frag = fm.findFragmentById(R.id.main_frame);

            // Loading and empty screens fall through to the exit prompt.
            if (frag instanceof LoadingFragment || frag instanceof NoDevicesFragment) {
                // Do nothing.
            } else if (!(frag instanceof OnBackPressedListener)) {
                // Return to the launch screen.
                presentLayout();
                // Any screen that does not listen for back, such as the camera or scene list,
                // returns to the device's default layout before exit is offered.
                return;
            } else if (((OnBackPressedListener) frag).onBackPressed()) {
                // A listening fragment that returns true has handled the press itself.
                return;
            } else if (clearBackstack()) {
                // A true result means entries were popped, so the press counts as handled.
                return;
            }
        }

        long timeNow = System.currentTimeMillis();
        // Exit needs two presses within 2000 ms. A first press at t=10,000 shows the hint and
        // stores the time. A second press at 11,500 passes (1,500 ≤ 2,000), while a press at
        // 12,500 starts the pair over.
        if (timeNow - mBackPressedTime > 2000) {
            StyledSnackbar.make(mDrawer, R.string.main_press_back_again, Snackbar.LENGTH_LONG).show();
            mBackPressedTime = timeNow;
            return;
        }

        // Log out the demo user, so that they will be returned to the login screen.
        if (App.sDemoMode) {
            // Logging out demo users sends them back to the login screen instead of just closing.
            doLogout();
        }

        // The superclass handles the second press and leaves the activity.
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Only the header row is wired to this listener.
        if (v.getId() == R.id.system_wrapper) {
            mDrawer.closeDrawers();
            SystemListDialogFragment dialog = new SystemListDialogFragment();
            // The picker gets the current id, and the user's choice comes back through
            // onSystemSelected.
            dialog.setDeviceId(mDeviceId);
            dialog.setOnSystemSelectedListener(this);
            dialog.show(getSupportFragmentManager(), "systems");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the activity is already finishing after the superclass call, no setup runs.
        if (isFinishing()) return;

        setContentView(R.layout.activity_main);

        // No stored user id means no session. The code logs out and finishes before anything reads
        // mAccountUser.
        String userApiId = Persistence.getUserApiId(this);
        if (TextUtils.isEmpty(userApiId)) {
            doLogout();
            finish();
            return;
        }

        mAccountUser = AccountUser.getUser(this, userApiId);
        // Demo mode and builds that don't sync the UI with the cloud start as synced, so
        // syncOrShowLayout skips SyncTask for them.
        mSynced = !Persistence.shouldUISyncWithCloud(this) || App.sDemoMode;
        mShowGroups = getResources().getBoolean(R.bool.show_groups);
        mShowScenes = getResources().getBoolean(R.bool.show_scenes);
        mShowManageUsers = getResources().getBoolean(R.bool.show_manage_users);
        mShowNetwork = getResources().getBoolean(R.bool.show_network) && mAccountUser.isAccountOwner();
        mShowNotifications = FirebaseRemoteConfig.getInstance().getBoolean("show_notifications");

        // Prepare the loading fragment that will remain active until a system is found.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, new LoadingFragment()).commitAllowingStateLoss();

        mAppBar = findViewById(R.id.appBar);
        // Keeps an inherited flag true only while the app bar is fully expanded, that is at offset
        // 0.
        mAppBar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> mIsAppBarFullyExpanded = (verticalOffset == 0));

        // The security frame starts hidden. presentLayout shows it only for Helix devices with
        // security.
        setSecurityFrameVisible(false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mTabs = findViewById(R.id.main_tabs);

        // Set up the sliding navigation drawer.
        mDrawer = findViewById(R.id.drawer_layout);

        // The toolbar is passed so the toggle can take over its navigation button.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            // Read once when the toggle is built. When it is set and a dealer id is known, each
            // drawer open restarts loader 0, which refreshes the logo through onCreateLoader and
            // onLoadFinished.
            final boolean showSubDealer = getResources().getBoolean(R.bool.show_sub_dealer_image);

            @Override
            public void onDrawerOpened(View drawerView) {
                if (showSubDealer && !TextUtils.isEmpty(mDealerId)) {
                    LoaderManager.getInstance(MainActivity.this).restartLoader(0, null, MainActivity.this);
                }
                super.onDrawerOpened(drawerView);
            }
        };

        // The toggle's own hamburger is off. A custom icon and click handler open the drawer,
        // which lets adjustNavMenu swap in the dotted icon.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerToggle.setHomeAsUpIndicator(R.drawable.menu);
        mDrawerToggle.setToolbarNavigationClickListener(v -> mDrawer.openDrawer(GravityCompat.START, true));

        // Registered so the toggle sees open events, including the logo refresh above.
        mDrawer.addDrawerListener(mDrawerToggle);

        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        View headerView = mNavigationView.getHeaderView(0);
        View springCleaning = headerView.findViewById(R.id.top_spacer);
        // The spacer is at least as tall as the status bar, so the header background can run
        // underneath it.
        springCleaning.setMinimumHeight(getStatusBarHeight());

        mSystemWrapper = headerView.findViewById(R.id.system_wrapper);
        mSystemWrapper.setOnClickListener(this);

        mCurrentSystem = headerView.findViewById(R.id.current_system);
        mBrandingLogo = headerView.findViewById(R.id.imageView);

        // Restores dealer, picker and dealer-info state after recreation. Each key is read only if
        // present, so missing keys keep the field defaults.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("dealer_id"))
                mDealerId = savedInstanceState.getString("dealer_id");
            if (savedInstanceState.containsKey("hide_systems"))
                mHideSystemsPicker = savedInstanceState.getBoolean("hide_systems");
            if (savedInstanceState.containsKey("show_dealer"))
                mShowDealerInfo = savedInstanceState.getBoolean("show_dealer");
        }

        // Applies the restored or default picker visibility before the first adjustNavMenu.
        if (mHideSystemsPicker) {
            mSystemWrapper.setVisibility(View.GONE);
        } else {
            mSystemWrapper.setVisibility(View.VISIBLE);
        }

        // Runs here so that mAppUpdateMan exists before onStart reads it.
        checkForUpdate();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Queries the branding row for mDealerId. Only loader 0 exists, so the id and args go
        // unchecked.
        return new CursorLoader(this, Uri.withAppendedPath(BrandingTable.CONTENT_URI, mDealerId),
                new String[]{"logo_url"}, null, null, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only holds the Sync Now action. onPrepareOptionsMenu decides whether it shows.
        getMenuInflater().inflate(R.menu.main_sync_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops the pool from taking new work. Tasks already submitted are still allowed to run.
        mTaskExecutor.shutdown();

        if (App.sDemoMode) {
            // Demo state started in onPostCreate is torn down with the activity.
            Demo.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // This shouldn't normally happen.
        if (data == null)
            return;

        // Only the first row is used. An empty cursor leaves the current logo as it is.
        if (data.moveToFirst()) {

            String logoUrl = data.getString(data.getColumnIndex("logo_url"));
            // The logo is fetched off the main thread on the shared pool.
            new UpdateBrandingImage().execute(true, logoUrl);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        /* UNUSED */
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // The drawer closes first, whatever item was picked.
        mDrawer.closeDrawer(GravityCompat.START);
        Intent intent;

        int id = item.getItemId();

        if (id == R.id.dashboard) {
            // Dashboard rebuilds the device's default layout, back stack clear included.
            presentLayout();

        } else if (id == R.id.events) {
            intent = new Intent(this, SystemEventsActivity.class);
            // The events screen gets the selected device id.
            intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
            startActivity(intent);

        } else if (id == R.id.security) {
            // Checked here as well, because openSecurityScreen also routes through this branch.
            item.setChecked(true);

            FragmentManager fm = getSupportFragmentManager();
            getSupportActionBar().setSubtitle(R.string.security);
            // Each fragment item clears the back stack before replacing, so drawer screens never
            // pile up on each other.
            clearBackstack();

            // Helix devices show the zones pager with the security frame visible. Other devices
            // get the panel fragment with the frame hidden.
            if (DeviceType.isHelixFamily(mDeviceType)) {
                ZonesPagerFragment frag = new ZonesPagerFragment();
                frag.setDeviceId(mDeviceId);
                // commitAllowingStateLoss lets the swap happen even after the state is saved, at
                // the cost of losing it if that state is later restored.
                fm.beginTransaction().replace(R.id.main_frame, frag, "security").commitAllowingStateLoss();
                setSecurityFrameVisible(true);

            } else {
                fm.beginTransaction().replace(R.id.main_frame, PanelFragment
                        .newInstance(this, mDeviceId), "security").commitAllowingStateLoss();
                setSecurityFrameVisible(false);
            }

        } else if (id == R.id.cameras) {
            getSupportActionBar().setSubtitle(R.string.cameras);
            FragmentManager fm = getSupportFragmentManager();
            CameraListFragment frag = new CameraListFragment();
            frag.setDeviceId(mDeviceId);
            clearBackstack();
            fm.beginTransaction().replace(R.id.main_frame, frag, "cameras").commitAllowingStateLoss();

        } else if (id == R.id.scenes) {
            getSupportActionBar().setSubtitle(R.string.scenes);
            FragmentManager fm = getSupportFragmentManager();
            SceneListFragment frag = new SceneListFragment();
            frag.setDeviceId(mDeviceId);
            clearBackstack();
            fm.beginTransaction().replace(R.id.main_frame, frag, "scenes").commitAllowingStateLoss();

        } else if (id == R.id.devices) {
            getSupportActionBar().setSubtitle(R.string.devices);
            FragmentManager fm = getSupportFragmentManager();
            DevicesPagerFragment frag = new DevicesPagerFragment();
            frag.setDeviceId(mDeviceId);
            clearBackstack();
            fm.beginTransaction().replace(R.id.main_frame, frag, "devices").commitAllowingStateLoss();

        } else if (id == R.id.network) {
            getSupportActionBar().setSubtitle(R.string.network);
            FragmentManager fm = getSupportFragmentManager();
            NetworkDeviceListFragment frag = new NetworkDeviceListFragment();
            // The network list is the one fragment item that gets no device id.
            clearBackstack();
            fm.beginTransaction().replace(R.id.main_frame, frag, "network").commitAllowingStateLoss();

        } else if (id == R.id.groups) {
            getSupportActionBar().setSubtitle(R.string.groups);
            FragmentManager fm = getSupportFragmentManager();
            GroupsFragment frag = new GroupsFragment();
            frag.setDeviceId(mDeviceId);
            clearBackstack();
            fm.beginTransaction().replace(R.id.main_frame, frag, "groups").commitAllowingStateLoss();

        } else if (id == R.id.my_info) {
            intent = new Intent(this, AccountProfileActivity.class);
            startActivity(intent);

        } else if (id == R.id.account) {
            // Non-owners are sent to their profile instead. adjustNavMenu normally hides the item
            // for them anyway.
            if (mAccountUser.isAccountOwner()) {
                intent = new Intent(this, ManageAccessActivity.class);
            } else {
                intent = new Intent(this, AccountProfileActivity.class);
            }
            startActivity(intent);

        } else if (id == R.id.dealer) {
            intent = new Intent(this, DealerInfoActivity.class);
            startActivity(intent);

        } else if (id == R.id.live_help) {
            intent = new Intent(this, LiveHelpActivity.class);
            startActivity(intent);

        } else if (id == R.id.notifications) {
            intent = new Intent(this, NotificationsActivity.class);
            startActivity(intent);

        } else if (id == R.id.settings) {
            // With no device selected, the app-wide settings open. Otherwise the settings screen
            // matches the device family and receives its id.
            if (TextUtils.isEmpty(mDeviceId)) {
                intent = new Intent(this, AppSettingsActivity.class);
            } else {
                if (DeviceType.isHelixFamily(mDeviceType)) {
                    intent = new Intent(this, HelixSettingsActivity.class);
                } else {
                    intent = new Intent(this, LegacySettingsActivity.class);
                }
                intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
            }
            startActivity(intent);

        } else if (id == R.id.about) {
            intent = new Intent(this, AboutActivity.class);
            startActivity(intent);

        } else if (id == R.id.logout) {
            // Logs out and closes this screen. The login screen opens 1500 ms later.
            doLogout();
            finish();
        }

        // Returning true shows the tapped item as selected.
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A deviceId extra switches the selection and stamps its access time. This makes
        // findRecentSecurityPanel in syncOrShowLayout pick this same device when its row
        // qualifies.
        String deviceId = intent.getStringExtra("deviceId");
        if (!TextUtils.isEmpty(deviceId)) {
            mDeviceId = deviceId;

            // Log users as having displayed this view.
            updateAccessedTimestamp();
        }

        // Handling the intent also dismisses the summary notification when appropriate.
        NotificationUtils.maybeDismissSummaryNotice(this);

        // Every intent, the launch one included, ends in a sync or a fresh layout.
        syncOrShowLayout();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sync_now) {

            // Demo mode has no server, so the action only shows a notice.
            if (App.sDemoMode) {
                StyledSnackbar.make(mTabs, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
                return true;
            }

            // A second tap during a running sync is swallowed.
            if (mSyncing)
                return true;

            // Offline, the retry dialog appears instead of a sync.
            if (App.isConnected(this)) {
                new SyncTask().execute(true);
            } else {
                showNotConnected();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Set the drawer toggle's desired state.
        mDrawerToggle.syncState();

        String username;
        if (App.sDemoMode) {
            // Demo mode uses a fixed username, so the check below always passes there.
            username = "johndoe";
        } else {
            username = Persistence.getUsername(this);
        }

        // No username ends the session the same way onCreate does for a missing user id.
        if (TextUtils.isEmpty(username)) {
            doLogout();
            finish();
            return;
        } else {
            String userApiId = Persistence.getUserApiId(this);
            // Tags crash and analytics reports with the user API id.
            FirebaseCrashlytics.getInstance().setUserId(userApiId);
            FirebaseAnalytics.getInstance(this).setUserId(userApiId);
        }

        if (App.sDemoMode) {
            // Demo data starts before the intent is handled, so the first layout can use it.
            Demo.start(this);
        }

        // Sends the launch intent through the same path as later ones, which starts the first sync
        // or layout.
        onNewIntent(getIntent());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentById(R.id.main_frame);
        // Sync Now only shows on the panel and camera list screens.
        menu.findItem(R.id.sync_now).setVisible(frag instanceof PanelFragment || frag instanceof CameraListFragment);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // These three keys are the ones onCreate restores.
        outState.putString("dealer_id", mDealerId);
        outState.putBoolean("hide_systems", mHideSystemsPicker);
        outState.putBoolean("show_dealer", mShowDealerInfo);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bail out early.
        if (isFinishing()) return;

        // Rebuilds the drawer on each start, since features, sync state or device data may have
        // changed while the activity was stopped.
        adjustNavMenu(Features.getInstance().showCameras(),
                Features.getInstance().showHomeAutomation(mDeviceId),
                Features.getInstance().showSecurity(mDeviceId));

        // Prompt the user if Play Services are unavailable.
        GoogleApiAvailability playServices = GoogleApiAvailability.getInstance();
        int status = playServices.isGooglePlayServicesAvailable(this);

        // Any result other than success shows Google's own resolution dialog.
        if (status != ConnectionResult.SUCCESS) {
            playServices.getErrorDialog(this, status, PLAY_SERVICES_REQUEST_CODE).show();
        }

        // A flexible update that finished downloading while the app was away is offered for
        // install again on return.
        mAppUpdateMan.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            Log.i(TAG, String.valueOf(appUpdateInfo.updateAvailability()));
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                completeUpdate();
            }
        });
    }

    @Override
    public void onSyncComplete() {
        // Features can report after the activity began finishing, and the views are left alone
        // then.
        if (isFinishing()) return;

        // Takes the dealer id from the last server user record.
        mDealerId = App.sSelf.getDealerId();

        // Rebuilds the drawer with the refreshed feature flags.
        adjustNavMenu(Features.getInstance().showCameras(),
                Features.getInstance().showHomeAutomation(mDeviceId),
                Features.getInstance().showSecurity(mDeviceId));

        // Re-subscribes live updates only on a socket that is already connected.
        if (SharedWebSocket.getInstance().isConnected()) {
            SharedWebSocket.getInstance().subscribeToChannels(this);
        }

        // Records the time of this refresh.
        Persistence.saveLastSyncTime(this, System.currentTimeMillis());
    }

    @Override
    public void onSystemSelected(String deviceId) {
        // An empty choice keeps the current device.
        if (TextUtils.isEmpty(deviceId))
            return;

        // presentLayout then stamps the access time and loads the device's info.
        mDeviceId = deviceId;
        presentLayout();
    }

    /**
     * Programmatically calls {@link NavigationView}'s
     * {@link #onNavigationItemSelected(android.view.MenuItem)}
     * to transition {@link MainActivity} to the security screen.
     */
    public void openSecurityScreen() {
        // Reuses the drawer handler so the security screen is built exactly as a drawer tap would
        // build it.
        MenuItem securityItem = mNavigationView.getMenu().findItem(R.id.security);
        securityItem.setChecked(true);

        onNavigationItemSelected(securityItem);
    }

    /**
     * Transitions to the proper fragment based on
     * the features of the selected device.
     */
    private void presentLayout() {
        // Remove Scene fragments, Camera List fragments, etc. before starting the new fragment.
        clearBackstack();

        // Log users as having displayed this view.
        updateAccessedTimestamp();

        // Load the name and type of the selected device.
        determinePanelInfo();

        // Features answers home automation and security per device id, but cameras for the whole
        // account.
        boolean showCameras = Features.getInstance().showCameras();
        boolean showHomeAutomation = Features.getInstance().showHomeAutomation(mDeviceId);
        boolean showSecurity = Features.getInstance().showSecurity(mDeviceId);

        FragmentManager fm = getSupportFragmentManager();

        // Helix puts the dashboard panel in the main frame and, with security, a status fragment
        // in the security frame. Without security, any old security fragment is removed.
        if (DeviceType.isHelixFamily(mDeviceType)) {
            fm.beginTransaction().replace(R.id.main_frame, PanelFragment
                    .newInstance(this, mDeviceId), "dashboard").commitAllowingStateLoss();

            if (showSecurity) {
                StatusFragment frag = new HelixStatusFragment();
                frag.setDeviceId(mDeviceId);
                fm.beginTransaction().replace(R.id.security_frame, frag, "helix")
                        .commitAllowingStateLoss();
            } else {
                Fragment frag = fm.findFragmentById(R.id.security_frame);
                if (frag != null) {
                    fm.beginTransaction().remove(frag).commitAllowingStateLoss();
                }
            }

            setSecurityFrameVisible(showSecurity);
        } else {
            // Other devices never show the security frame. The choice falls to a legacy panel with
            // security, then the camera list, then the no-devices screen.
            setSecurityFrameVisible(false);

            // Remove if there is an existing security fragment.
            Fragment frag = fm.findFragmentById(R.id.security_frame);
            if (frag != null) {
                fm.beginTransaction().remove(frag).commitAllowingStateLoss();
            }

            if (DeviceType.isLegacyDevice(mDeviceType) && showSecurity) {
                fm.beginTransaction().replace(R.id.main_frame, PanelFragment
                        .newInstance(this, mDeviceId), "dashboard").commitAllowingStateLoss();

            } else if (showCameras) {
                fm.beginTransaction().replace(R.id.main_frame, new CameraListFragment(), "cameras").commitAllowingStateLoss();

            } else {
                fm.beginTransaction().replace(R.id.main_frame, new NoDevicesFragment(), "no_devices").commitAllowingStateLoss();
            }
        }

        // The subtitle follows the same precedence as the fragment chosen above.
        adjustTitleBar(showCameras, showSecurity);

        // The tabs are hidden for every default layout.
        mTabs.setVisibility(View.GONE);

        // The menu comes last, so it reflects the device info loaded above.
        adjustNavMenu(showCameras, showHomeAutomation, showSecurity);
    }

    /**
     * Display a prompt to the user to retry the entire process.
     */
    private void showNotConnected() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The dialog can't be dismissed. Cancel finishes the activity, while Retry reruns
        // syncOrShowLayout, which shows this dialog again if the device is still offline.
        builder.setCancelable(false)
                .setTitle(R.string.dialog_not_connected_title)
                .setMessage(R.string.dialog_not_connected_msg);

        builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> finish());

        builder.setPositiveButton(R.string.retry, (dialogInterface, i) -> syncOrShowLayout());

        builder.show();
    }

    /**
     * Queries the database to determine if other non-camera systems
     * are available, as the picker would only be useful if there were
     * more than one viewable item.
     *
     * @return The desired visibility state of the {@link #mSystemWrapper}.
     */
    private boolean showSystemPicker() {
        // No device ID; no picker.
        if (TextUtils.isEmpty(mDeviceId))
            return false;

        String[] projection = new String[]{"device_id"};

        // Any other unsuspended device outside program_id 4096, besides the current one, makes the
        // picker worth showing.
        String where = "device_id != ? AND suspended = 0 AND program_id != 4096";

        String[] args = new String[]{mDeviceId};

        String sort = "accessed DESC, name";

        Cursor cursor = getContentResolver().query(DevicesTable.CONTENT_URI, projection, where, args, sort);

        boolean show = false;

        if (cursor != null) {
            // Only the count matters, so the sort order has no effect on the result.
            if (cursor.getCount() > 0) {
                show = true;
            }
            cursor.close();
        }

        return show;
    }

    /**
     * Syncs with the cloud if needed and connected,
     * otherwise shows the layout or a not connected prompt.
     */
    private void syncOrShowLayout() {

        // Demo mode counts as connected.
        boolean connected = App.sDemoMode || App.isConnected(this);

        // Connected but not yet synced runs SyncTask, whose end calls findRecentSecurityPanel and
        // presentLayout itself.
        if (connected && !mSynced) {
            new SyncTask().execute(true);

        } else if (!connected) {
            showNotConnected();

        } else {
            // Already synced: features refresh in the background with onSyncComplete following,
            // then the most recent device is picked and its layout shown.
            Features.getInstance().updateAsync(this);
            findRecentSecurityPanel();
            presentLayout();
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.LOGIN, null);
        }
    }

    /**
     * If a panel is currently selected,
     * update the last accessed timestamp in the database.
     */
    private void updateAccessedTimestamp() {
        if (TextUtils.isEmpty(mDeviceId))
            return;

        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();

        // Epoch milliseconds, the value that findRecentSecurityPanel sorts on.
        values.put("accessed", System.currentTimeMillis());

        Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId);
        // Limits the update to unsuspended rows outside program_id 4096, so other rows keep their
        // old timestamp.
        String where = "program_id != 4096 AND suspended = 0";

        resolver.update(uri, values, where, null);
    }

    /**
     * Attempts to load the logo image from the previously retrieved {@link BrandingTable} info.
     */
    private final class UpdateBrandingImage extends AsyncTask<String, Void, CacheableBitmapDrawable> {

        public UpdateBrandingImage() {
            // Runs on the activity's shared pool.
            super(mTaskExecutor);
        }

        @Override
        protected CacheableBitmapDrawable doInBackground(String... params) {
            // params[0] is the image URL. The unchanged value is also the cache key for both put
            // and get.
            String imageUrl = params[0];

            // An empty or literal "null" URL, or a build without sub-dealer images, cancels the
            // task with no result.
            if (TextUtils.isEmpty(imageUrl) || imageUrl.equalsIgnoreCase("null")) {
                cancel(true);
                return null;
            }

            if (!getResources().getBoolean(R.bool.show_sub_dealer_image)) {
                cancel(true);
                return null;
            }

            if (!imageUrl.startsWith("http")) {
                // Relative paths get the branding host prefix before being mapped to the current
                // environment.
                imageUrl = "https://branding.example" + imageUrl;
            }

            Bitmap bmp = ImageUtils.getImageFromUrl(MainActivity.this, SharedHttpClient.mapToEnvironment(imageUrl));
            CacheableBitmapDrawable draw = null;

            // A fresh download replaces the cached copy. A failed download falls back to any
            // earlier cached logo for the same key, and null if there is none.
            if (bmp != null) {
                draw = App.sBitmapLruCache.put(params[0], bmp);
            } else {
                draw = App.sBitmapLruCache.get(params[0]);
            }

            return draw;
        }

        @Override
        protected void onPostExecute(CacheableBitmapDrawable logo) {

            // The result is dropped if the activity is closing.
            if (isFinishing()) return;

            // Clearing first drops the previous drawable before the new one is set.
            mBrandingLogo.setImageDrawable(null);

            if (logo == null) {
                // No logo means the default horizontal logo.
                mBrandingLogo.setImageResource(R.drawable.logo_horizontal);
            } else {
                mBrandingLogo.setImageDrawable(logo);
            }
        }
    }

    /**
     * Runs a query against the server for the logged in user info.
     * After the user info is acquired, retrieves account users,
     * dealer branding and devices, then schedules background work.
     * The task will fail if we do not retrieve some user data.
     */
    private class SyncTask extends AsyncTask<Void, String, Boolean> {

        public SyncTask() {
            // Runs on the same pool as the branding task it starts.
            super(MainActivity.this.mTaskExecutor);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Every return path below stops this trace, so its duration covers the whole sync.
            Trace syncTrace = FirebasePerformance.startTrace("initial_sync_trace");

            // The camera token is only refreshed when cameras are enabled and the stored token has
            // expired. An empty or unparsable reply keeps the old token.
            if (!isCancelled() && Features.getInstance().showCameras() && Persistence.isEzVizTokenExpired(MainActivity.this)) {
                String result = CameraRequest.getEzVizToken();

                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        json = json.optJSONObject("data");
                        if (json != null) {
                            String accessToken = json.optString("accessToken");
                            // Missing fields give an empty token and 0 as the expiry.
                            long expiration = json.optLong("expireTime");
                            Persistence.saveEzVizAccessToken(MainActivity.this, accessToken);
                            Persistence.saveEzVizTokenExpiration(MainActivity.this, expiration);
                        }
                    } catch (JSONException jsonEx) {
                        jsonEx.printStackTrace();
                    }
                }

                // Polls every 500 ms on the pool until the camera SDK instance exists, then hands
                // it the stored token. The loop has no time limit.
                mTaskExecutor.execute(() -> {
                    while (EZGlobalSDK.getInstance() == null) {
                        SystemClock.sleep(500);
                    }
                    EZGlobalSDK.getInstance().setAccessToken(Persistence.getEzVizAccessToken(MainActivity.this));
                });
            }

            ContentResolver resolver = getContentResolver();

            if (!isCancelled()) {
                // A task cancelled here skips the request, so sSelf keeps its earlier value and
                // only a null value aborts.
                App.sSelf = AlulaRequest.getSelf();
            }

            // Without the user record nothing else can run, so the task cancels itself and reports
            // failure.
            if (App.sSelf == null) {
                cancel(true);
                syncTrace.stop();
                return false;
            }

            // Stores the id that onCreate checks on the next launch.
            Persistence.saveUserApiId(MainActivity.this, App.sSelf.getUserId());

            ContentValues cv = new ContentValues();
            // Resets 'updated' to 0 on every user row before the account users are handled.
            cv.put("updated", 0);
            resolver.update(UsersTable.CONTENT_URI, cv, null, null);

            // Each step title replaces the Snackbar text through onProgressUpdate.
            publishProgress(getString(R.string.getting_user_info));

            if (isCancelled()) {
                syncTrace.stop();
                return false;
            }

            String accountUsers = AlulaRequest.getAccountUsers();
            // The account user rows are fetched and stored before the dealer step.
            AlulaResponse.handleAccountUsers(resolver, accountUsers);

            // Written on the worker thread and read later on the main thread by the branding
            // loader.
            mDealerId = App.sSelf.getDealerId();
            mShowDealerInfo = false;

            if (!TextUtils.isEmpty(mDealerId)) {
                publishProgress(getString(R.string.getting_dealer_info));

                if (isCancelled()) {
                    syncTrace.stop();
                    return false;
                }

                String branding = AlulaRequest.getDealerBranding(mDealerId);
                String logoName = AlulaResponse.handleBranding(resolver, branding);
                // Dealer info counts as available only when branding gave a logo name.
                mShowDealerInfo = !TextUtils.isEmpty(logoName);

                if (isCancelled()) {
                    syncTrace.stop();
                    return false;
                }

                if (mShowDealerInfo) {
                    // The logo download starts while the device sync continues.
                    new UpdateBrandingImage().execute(true, logoName);
                }
            }

            publishProgress(getString(R.string.getting_systems));

            // Mark all systems and cameras as online.
            cv.clear();
            // Every device and camera row is set online before the fresh device lists are handled.
            cv.put("online", true);
            resolver.update(DevicesTable.CONTENT_URI, cv, null, null);

            cv.clear();
            cv.put("online", true);
            resolver.update(CamerasTable.CONTENT_URI, cv, null, null);

            // Device-user and helix-user rows are deleted in full before the device lists are
            // fetched again.
            resolver.delete(DeviceUsersTable.CONTENT_URI, null, null);
            resolver.delete(HelixUsersTable.CONTENT_URI, null, null);

            // Clear any previous notification channels, then create the summary as a default.
            NotificationUtils.deleteChannels(MainActivity.this);
            // Re-creating the summary channel after the delete keeps a default channel in place
            // for notifications.
            NotificationUtils.createChannel(MainActivity.this, null,
                    getString(R.string.notif_channel_id_summary),
                    getString(R.string.notif_channel_name_summary),
                    NotificationManager.IMPORTANCE_DEFAULT);

            if (isCancelled()) {
                syncTrace.stop();
                return false;
            }

            // Combine devices from different categories.
            String securityDevices = AlulaRequest.getSecurityDevices();

            // Security devices are stored first, then the camera plan limit and the camera
            // devices.
            AlulaResponse.handleDevices(MainActivity.this, securityDevices);

            // The plan limit is stored before the camera list is handled.
            Features.getInstance().setCameraPlanCount(AlulaRequest.getCameraLimit());
            String cameraDevices = AlulaRequest.getCameraDevices();
            AlulaResponse.handleDevices(MainActivity.this, cameraDevices);

            // Subscribe to live updates if the socket is already connected. Otherwise it is
            // connected now, and its ready message subscribes the channels.
            if (SharedWebSocket.getInstance().isConnected()) {
                SharedWebSocket.getInstance().subscribeToChannels(MainActivity.this);
            } else {
                SharedWebSocket.getInstance().connect(getApplicationContext());
            }

            // Records the time of this sync.
            Persistence.saveLastSyncTime(MainActivity.this, System.currentTimeMillis());

            if (isCancelled()) {
                syncTrace.stop();
                return false;
            }

            // Schedule background work.
            FcmRegistrationWorker.enqueueWork(MainActivity.this);
            // Registration and preference work are queued once per sync.
            UserPreferencesWorker.enqueueWork(MainActivity.this);

            // Schedule work to retrieve data periodically.
            CameraStatusWorker.enqueueWork(MainActivity.this);
            NotificationRetrievalWorker.enqueueWork(MainActivity.this);
            // These workers fetch camera status, notifications and network scans on their own
            // schedules.
            CameraNetworkScanWorker.enqueueWork(MainActivity.this);

            if (isCancelled()) {
                syncTrace.stop();
                return false;
            }

            // Logged here on success, just as syncOrShowLayout logs it when no sync is needed.
            FirebaseAnalytics.getInstance(MainActivity.this).logEvent(FirebaseAnalytics.Event.LOGIN, null);

            syncTrace.stop();
            // Returning true sets mSynced and shows the layout in onCancelled.
            return true;
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            // Both end paths land here: onPostExecute forwards its result, and a null result
            // counts as failure.
            if (aBoolean == null)
                aBoolean = false;

            mSyncing = false;
            // A failed sync leaves mSynced false, so the next intent or retry tries again.
            mSynced = aBoolean;

            // The progress bar goes away whether or not the sync succeeded.
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }

            // Only a successful sync picks a device and shows its layout. A failure leaves the
            // loading screen in place.
            if (aBoolean) {
                findRecentSecurityPanel();
                presentLayout();
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (aBoolean == null)
                aBoolean = false;
            // Success and failure share the one handler in onCancelled.
            onCancelled(aBoolean);
        }

        @Override
        protected void onPreExecute() {
            // Set on the main thread before the background work starts, so Sync Now taps are
            // ignored from the start.
            mSyncing = true;

            // A bar left from an earlier task is dismissed before the new one appears.
            if (mSnackbar != null) {
                mSnackbar.dismiss();
            }

            // The bar stays until the task ends.
            mSnackbar = StyledSnackbar.make(mDrawer, R.string.querying_account, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {

            // If the bar is gone, a new one shows the step text. Otherwise the text is replaced
            // and coloured with snackbar_text_color across its whole length.
            if (mSnackbar == null) {
                mSnackbar = StyledSnackbar.make(mDrawer, values[0], Snackbar.LENGTH_INDEFINITE);
                mSnackbar.show();

            } else {
                ForegroundColorSpan color = new ForegroundColorSpan(ContextCompat.getColor(MainActivity.this, R.color.snackbar_text_color));
                SpannableStringBuilder ssb = new SpannableStringBuilder(values[0]);
                ssb.setSpan(color, 0, ssb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                mSnackbar.setText(ssb);
            }
        }
    }
}
