/*
 * Serves one shared SQLite database to other components through the ContentProvider interface,
 * with each URI path under AUTHORITY naming a table. A URI passes through sUriMatcher to get a
 * match code, and getTableName turns that code into a table name. For a single-row URI, query,
 * update and delete replace the caller's selection with one keyed on the last path segment. For
 * the zone and clip paths they instead put device and zone conditions ahead of the caller's
 * selection. The database is opened once through getDatabase and kept in the static sDb for every
 * instance; onCreate starts that open early. Each write notifies observers of the same URI, and
 * query ties its cursor to that URI, unless the URI string contains "no_notice".
 */
package com.telvilix.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.App;

import java.util.List;

public class AppContentProvider extends ContentProvider {
    /**
     * Match codes come in pairs: a collection code that is a multiple of 100 and its single-row
     * code one above it, such as ACTIONS 100 and ACTION 101. CAMERA_CLIPS 302 and HELIX_ID_ZONES
     * 1302 are extra filtered forms. UriMatcher returns these codes and every switch below
     * branches on them, so each code must stay distinct.
     */
    private static final int ACTION = 101;
    private static final int ACTIONS = 100;
    /**
     * Only URIs with exactly this authority can match; any other authority gives -1, getTableName
     * returns null, and the callers that check for that do nothing.
     */
    public static final String AUTHORITY = "ca.vmedia.protect.android.SYSTEM_CONTENT";
    private static final int CAMERA = 201;
    private static final int CAMERAS = 200;
    private static final int CAMERA_CLIPS = 302;
    private static final int CLIP = 301;
    private static final int CLIPS = 300;
    private static final int DEALER_BRAND = 401;
    private static final int DEALER_BRANDS = 400;
    private static final int DEVICE = 501;
    private static final int DEVICES = 500;
    private static final int DEVICE_USER = 601;
    private static final int DEVICE_USERS = 600;
    private static final int HELIX = 701;
    private static final int HELIXES = 700;
    private static final int HELIX_ID_ZONES = 1302;
    private static final int HELIX_KEY_FOB = 801;
    private static final int HELIX_KEY_FOBS = 800;
    private static final int HELIX_MOB_DEV = 901;
    private static final int HELIX_MOB_DEVS = 900;
    private static final int HELIX_PIN_PAD = 1001;
    private static final int HELIX_PIN_PADS = 1000;
    private static final int HELIX_SIREN = 1101;
    private static final int HELIX_SIRENS = 1100;
    private static final int HELIX_USER = 1201;
    private static final int HELIX_USERS = 1200;
    private static final int HELIX_ZONE = 1301;
    private static final int HELIX_ZONES = 1300;
    private static final int IP_DEVICE = 1401;
    private static final int IP_DEVICES = 1400;
    private static final int LOCK_EVENT = 1501;
    private static final int LOCK_EVENTS = 1500;
    private static final int MAC_DEVICE = 1601;
    private static final int MAC_DEVICES = 1600;
    private static final int NOTIFICATION = 1701;
    private static final int NOTIFICATIONS = 1700;
    private static final int SCENE = 1801;
    private static final int SCENES = 1800;
    private static final int TAG = 1901;
    private static final int TAGS = 1900;
    private static final int TRIGGER = 2001;
    private static final int TRIGGERS = 2000;
    private static final int USER = 2101;
    private static final int USERS = 2100;
    private static final int ZWAVE_DEVICES = 2200;
    private static final int ZWAVE_DEVICE_USER_CODES = 2300;
    private static final int ZWAVE_MULTICHANNEL_INFOS = 2400;
    /**
     * Shared by all instances of the provider. It is written only inside getDatabase's lock, and
     * volatile lets getRawDatabase read it without the lock. That read gives null until the first
     * open finishes.
     */
    private static volatile SQLiteDatabase sDb;
    /**
     * -1 is the code for the root node, so a URI that matches no pattern returns -1 and falls to
     * the default branch of every switch.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(-1);

    static {
        // On each level, literal segments such as no_notice and deviceId are added before the *
        // wildcard of the same parent. UriMatcher tries sibling patterns in the order they were
        // added, so the literal wins: cameras/no_notice gives CAMERAS, not CAMERA. Under
        // helix_scene_actions the # pattern comes first, but # only accepts digits, so no_notice
        // still reaches its own entry.
        sUriMatcher.addURI(AUTHORITY, "helix_scene_actions", ACTIONS);
        sUriMatcher.addURI(AUTHORITY, "helix_scene_actions/#", ACTION);
        sUriMatcher.addURI(AUTHORITY, "cameras", CAMERAS);
        sUriMatcher.addURI(AUTHORITY, "cameras/no_notice", CAMERAS);
        sUriMatcher.addURI(AUTHORITY, "cameras/no_notice/#", CAMERA);
        sUriMatcher.addURI(AUTHORITY, "cameras/no_notice/*", CAMERA);
        sUriMatcher.addURI(AUTHORITY, "cameras/#", CAMERA);
        sUriMatcher.addURI(AUTHORITY, "cameras/*", CAMERA);
        sUriMatcher.addURI(AUTHORITY, "video_clips", CLIPS);
        sUriMatcher.addURI(AUTHORITY, "video_clips/deviceId/*", CAMERA_CLIPS);
        sUriMatcher.addURI(AUTHORITY, "video_clips/*", CLIP);
        sUriMatcher.addURI(AUTHORITY, "helix_scene_actions/no_notice", ACTIONS);
        sUriMatcher.addURI(AUTHORITY, "branding", DEALER_BRANDS);
        sUriMatcher.addURI(AUTHORITY, "branding/#", DEALER_BRAND);
        sUriMatcher.addURI(AUTHORITY, "branding/*", DEALER_BRAND);
        sUriMatcher.addURI(AUTHORITY, "devices", DEVICES);
        sUriMatcher.addURI(AUTHORITY, "devices/no_notice", DEVICES);
        sUriMatcher.addURI(AUTHORITY, "devices/no_notice/#", DEVICE);
        sUriMatcher.addURI(AUTHORITY, "devices/no_notice/*", DEVICE);
        sUriMatcher.addURI(AUTHORITY, "devices/#", DEVICE);
        sUriMatcher.addURI(AUTHORITY, "devices/*", DEVICE);
        sUriMatcher.addURI(AUTHORITY, "device_users", DEVICE_USERS);
        sUriMatcher.addURI(AUTHORITY, "device_users/*", DEVICE_USER);
        sUriMatcher.addURI(AUTHORITY, "helixes", HELIXES);
        sUriMatcher.addURI(AUTHORITY, "helixes/no_notice", HELIXES);
        sUriMatcher.addURI(AUTHORITY, "helixes/no_notice/#", HELIX);
        sUriMatcher.addURI(AUTHORITY, "helixes/no_notice/*", HELIX);
        sUriMatcher.addURI(AUTHORITY, "helixes/#", HELIX);
        sUriMatcher.addURI(AUTHORITY, "helixes/*", HELIX);
        sUriMatcher.addURI(AUTHORITY, "helix_key_fobs", HELIX_KEY_FOBS);
        sUriMatcher.addURI(AUTHORITY, "helix_key_fobs/*", HELIX_KEY_FOB);
        sUriMatcher.addURI(AUTHORITY, "helix_mobile_devices", HELIX_MOB_DEVS);
        sUriMatcher.addURI(AUTHORITY, "helix_mobile_devices/*", HELIX_MOB_DEV);
        sUriMatcher.addURI(AUTHORITY, "helix_pin_pads", HELIX_PIN_PADS);
        sUriMatcher.addURI(AUTHORITY, "helix_pin_pads/*", HELIX_PIN_PAD);
        sUriMatcher.addURI(AUTHORITY, "helix_sirens", HELIX_SIRENS);
        sUriMatcher.addURI(AUTHORITY, "helix_sirens/*", HELIX_SIREN);
        sUriMatcher.addURI(AUTHORITY, "helix_users", HELIX_USERS);
        sUriMatcher.addURI(AUTHORITY, "helix_users/no_notice", HELIX_USERS);
        sUriMatcher.addURI(AUTHORITY, "helix_users/*", HELIX_USER);
        sUriMatcher.addURI(AUTHORITY, "helix_zones", HELIX_ZONES);
        sUriMatcher.addURI(AUTHORITY, "helix_zones/no_notice", HELIX_ZONES);
        sUriMatcher.addURI(AUTHORITY, "helix_zones/deviceId/*/zoneIndex/#", HELIX_ZONE);
        sUriMatcher.addURI(AUTHORITY, "helix_zones/deviceId/*", HELIX_ID_ZONES);
        sUriMatcher.addURI(AUTHORITY, "ip_devices", IP_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "ip_devices/*", IP_DEVICE);
        sUriMatcher.addURI(AUTHORITY, "lock_event_logs", LOCK_EVENTS);
        sUriMatcher.addURI(AUTHORITY, "lock_event_logs/#", LOCK_EVENT);
        sUriMatcher.addURI(AUTHORITY, "mac_devices", MAC_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "mac_devices/*", MAC_DEVICE);
        sUriMatcher.addURI(AUTHORITY, "notifications", NOTIFICATIONS);
        sUriMatcher.addURI(AUTHORITY, "notifications/#", NOTIFICATION);
        sUriMatcher.addURI(AUTHORITY, "helix_scenes", SCENES);
        sUriMatcher.addURI(AUTHORITY, "helix_scenes/no_notice", SCENES);
        sUriMatcher.addURI(AUTHORITY, "helix_scenes/#", SCENE);
        sUriMatcher.addURI(AUTHORITY, "tags", TAGS);
        sUriMatcher.addURI(AUTHORITY, "tags/*", TAG);
        sUriMatcher.addURI(AUTHORITY, "helix_scene_triggers", TRIGGERS);
        sUriMatcher.addURI(AUTHORITY, "helix_scene_triggers/no_notice", TRIGGERS);
        sUriMatcher.addURI(AUTHORITY, "helix_scene_triggers/#", TRIGGER);
        sUriMatcher.addURI(AUTHORITY, "users", USERS);
        sUriMatcher.addURI(AUTHORITY, "users/#", USER);
        sUriMatcher.addURI(AUTHORITY, "zwave_devices", ZWAVE_DEVICES);
        // Each zwave_devices sub-path gives the same code and the same table with no added filter;
        // only the URI used for notifications differs.
        sUriMatcher.addURI(AUTHORITY, "zwave_devices/other", ZWAVE_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "zwave_devices/lights", ZWAVE_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "zwave_devices/locks", ZWAVE_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "zwave_devices/thermostats", ZWAVE_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "zwave_devices/no_notice", ZWAVE_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "zwave_device_user_codes", ZWAVE_DEVICE_USER_CODES);
        sUriMatcher.addURI(AUTHORITY, "zwave_multichannel_info", ZWAVE_MULTICHANNEL_INFOS);
    }

    /**
     * Gives callers direct access to the cached database, skipping URI matching and notifications.
     * It returns null if getDatabase has not run yet.
     */
    public static SQLiteDatabase getRawDatabase() {
        return sDb;
    }

    /**
     * Inserts every ContentValues into the table resolved from the URI inside one transaction, so
     * the rows commit together when endTransaction runs.
     */
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        // Notification is sent once for the whole batch, not once per row.
        boolean sendNotifications = false;
        SQLiteDatabase database = getDatabase();
        String tableName = getTableName(uri);
        database.beginTransaction();
        int count = 0;
        try {
            // An empty array runs no inserts, commits an empty transaction, returns 0 and sends no
            // notification.
            int length = valuesArray.length;
            boolean hasInsertions = false;
            for (int i = 0; i < length; i++) {
                // SQLiteDatabase.insert returns -1 on failure rather than throwing, so a failed
                // row is skipped and not counted while the rest of the batch goes on. For example,
                // three rows where the second fails give a count of 2.
                if (database.insert(tableName, null, valuesArray[i]) > -1) {
                    count++;
                    hasInsertions = true;
                }
            }
            // This is reached only if no insert threw. If one threw, the finally block ends the
            // transaction without this mark and every row in the batch is rolled back.
            database.setTransactionSuccessful();
            // Requires at least one inserted row and no "no_notice" in the URI.
            if (shouldNotify(uri) && hasInsertions) {
                sendNotifications = true;
            }
            if (sendNotifications) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return count;
        } finally {
            // Commits if the transaction was marked successful, and otherwise rolls back.
            database.endTransaction();
        }
    }

    /**
     * Deletes rows from the table resolved from the URI and returns the number of rows removed.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        // An unmatched URI deletes nothing and returns 0 without opening the database.
        if (TextUtils.isEmpty(tableName)) {
            return 0;
        }
        switch (sUriMatcher.match(uri)) {
            case ACTION:
            case CLIP:
            case DEVICE_USER:
            case HELIX_KEY_FOB:
            case HELIX_MOB_DEV:
            case HELIX_PIN_PAD:
            case HELIX_SIREN:
            case HELIX_USER:
            case LOCK_EVENT:
            case NOTIFICATION:
            case SCENE:
            case TAG:
            case TRIGGER:
            case USER:
                // Single-row URIs drop the caller's selection and arguments completely:
                // notifications/7 always becomes "_id = ?" with argument "7".
                selectionArgs = new String[]{uri.getLastPathSegment()};
                selection = "_id = ?";
                break;
            case CAMERA:
                // The last segment is tried against three columns. For example, cameras/42 removes
                // a row whose _id, device_id_fkey or serial_number is 42.
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment(), uri.getLastPathSegment()};
                selection = "_id = ? OR device_id_fkey = ? OR serial_number = ?";
                break;
            case CAMERA_CLIPS:
                // The caller's selection is wrapped in parentheses, so an OR inside it cannot
                // widen the filter beyond this device.
                StringBuilder sb = new StringBuilder();
                sb.append("device_id_fkey = ?");
                if (!TextUtils.isEmpty(selection)) {
                    sb.append(" AND (");
                    sb.append(selection);
                    sb.append(")");
                }
                selection = sb.toString();
                // The device argument goes first because its placeholder comes first. For
                // video_clips/deviceId/abc with selection "x > ?" and arguments {"5"}, the result
                // is "device_id_fkey = ? AND (x > ?)" with {"abc", "5"}.
                if (selectionArgs == null) {
                    selectionArgs = new String[]{uri.getLastPathSegment()};
                    break;
                } else {
                    String[] clipArgs = new String[(selectionArgs.length + 1)];
                    clipArgs[0] = uri.getLastPathSegment();
                    System.arraycopy(selectionArgs, 0, clipArgs, 1, selectionArgs.length);
                    selectionArgs = clipArgs;
                    break;
                }
            case DEALER_BRAND:
                // Lets a brand be named either by row id or by dealer_id, using the same segment
                // for both placeholders.
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                selection = "_id = ? OR dealer_id = ?";
                break;
            case DEVICE:
                // Lets a device be named either by row id or by its device_id value.
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                selection = "_id = ? OR device_id = ?";
                break;
            case HELIX:
                // Here the segment is compared with the row id and with device_id_fkey.
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                selection = "_id = ? OR device_id_fkey = ?";
                break;
            // The URI has the form helix_zones/deviceId/{device}/zoneIndex/{index}, so the device
            // is three segments from the end and the zone index is the last segment.
            case HELIX_ZONE:
                StringBuilder sb2 = new StringBuilder();
                sb2.append("device_id_fkey = ? AND zone_index = ?");
                if (!TextUtils.isEmpty(selection)) {
                    sb2.append(" AND (");
                    sb2.append(selection);
                    sb2.append(")");
                }
                selection = sb2.toString();
                List<String> pathSegments = uri.getPathSegments();
                if (selectionArgs == null) {
                    // For helix_zones/deviceId/d1/zoneIndex/3 the segments are [helix_zones,
                    // deviceId, d1, zoneIndex, 3]. Size 5 minus 3 gives index 2, which is "d1", so
                    // the arguments are {"d1", "3"}.
                    selectionArgs = new String[]{pathSegments.get(pathSegments.size() - 3), uri.getLastPathSegment()};
                    break;
                } else {
                    // Two slots are added ahead of the caller's arguments so that they line up
                    // with the two leading placeholders.
                    String[] zoneArgs = new String[(selectionArgs.length + 2)];
                    zoneArgs[0] = pathSegments.get(pathSegments.size() - 3);
                    zoneArgs[1] = uri.getLastPathSegment();
                    System.arraycopy(selectionArgs, 0, zoneArgs, 2, selectionArgs.length);
                    selectionArgs = zoneArgs;
                    break;
                }
            // Filters all zones of one device. Any selection from the caller narrows this further.
            case HELIX_ID_ZONES:
                StringBuilder sb3 = new StringBuilder();
                sb3.append("device_id_fkey = ?");
                if (!TextUtils.isEmpty(selection)) {
                    sb3.append(" AND (");
                    sb3.append(selection);
                    sb3.append(")");
                }
                selection = sb3.toString();
                if (selectionArgs == null) {
                    selectionArgs = new String[]{uri.getLastPathSegment()};
                    break;
                } else {
                    String[] deviceZoneArgs = new String[(selectionArgs.length + 1)];
                    deviceZoneArgs[0] = uri.getLastPathSegment();
                    System.arraycopy(selectionArgs, 0, deviceZoneArgs, 1, selectionArgs.length);
                    selectionArgs = deviceZoneArgs;
                    break;
                }
            // Matches the segment against the row id or against the stored ipAddress text.
            case IP_DEVICE:
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                selection = "_id = ? OR ipAddress = ?";
                break;
            // Matches the segment against the row id or against the stored macAddress text.
            case MAC_DEVICE:
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                selection = "_id = ? OR macAddress = ?";
                break;
            default:
                break;
        }
        // On collection URIs the caller's selection is passed through unchanged. A null selection
        // there removes every row of the table.
        int delete = getDatabase().delete(tableName, selection, selectionArgs);
        // Notifies whenever "no_notice" is absent, even if no row was deleted.
        if (shouldNotify(uri)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return delete;
    }

    /**
     * Opens the database on the first call and returns the cached handle after that.
     */
    private SQLiteDatabase getDatabase() {
        // Locking on the helper class makes concurrent first calls, such as the onCreate task and
        // an early query, open the database only once.
        synchronized (DatabaseHelper.class) {
            if (sDb == null) {
                // Uses the context of whichever instance gets here first; later instances reuse
                // the same handle.
                sDb = new DatabaseHelper(getContext()).getWritableDatabase();
            }
            return sDb;
        }
    }

    /**
     * Turns a match code into its table name, with the single-row and collection codes of one
     * resource sharing a table. Returns null for -1 or any code not listed.
     */
    private String getTableName(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case NOTIFICATION:
            case NOTIFICATIONS:
                return "notifications";
            case TAG:
            case TAGS:
                return "tags";
            case USER:
            case USERS:
                return "users";
            case HELIX_USER:
            case HELIX_USERS:
                return "helix_users";
            case CAMERA:
            case CAMERAS:
                return "cameras";
            case HELIX_ZONE:
            case HELIX_ID_ZONES:
            case HELIX_ZONES:
                return "helix_zones";
            case CLIP:
            case CAMERA_CLIPS:
            case CLIPS:
                return "video_clips";
            case SCENE:
            case SCENES:
                return "helix_scenes";
            case TRIGGER:
            case TRIGGERS:
                return "helix_scene_triggers";
            case MAC_DEVICE:
            case MAC_DEVICES:
                return "mac_devices";
            case IP_DEVICE:
            case IP_DEVICES:
                return "ip_devices";
            case LOCK_EVENT:
            case LOCK_EVENTS:
                return "lock_event_logs";
            case DEALER_BRAND:
            case DEALER_BRANDS:
                return "branding";
            case DEVICE_USER:
            case DEVICE_USERS:
                return "device_users";
            case HELIX_PIN_PAD:
            case HELIX_PIN_PADS:
                return "helix_pin_pads";
            case HELIX_KEY_FOB:
            case HELIX_KEY_FOBS:
                return "helix_key_fobs";
            case DEVICE:
            case DEVICES:
                return "devices";
            case HELIX:
            case HELIXES:
                return "helixes";
            case HELIX_SIREN:
            case HELIX_SIRENS:
                return "helix_sirens";
            case HELIX_MOB_DEV:
            case HELIX_MOB_DEVS:
                return "helix_mobile_devices";
            // The zwave codes have no single-row forms, so their URIs always act on the whole
            // table unless the caller passes a selection.
            case ZWAVE_DEVICE_USER_CODES:
                return "zwave_device_user_codes";
            case ZWAVE_DEVICES:
                return "zwave_devices";
            case ZWAVE_MULTICHANNEL_INFOS:
                return "zwave_multichannel_info";
            case ACTION:
            case ACTIONS:
                return "helix_scene_actions";
            default:
                return null;
        }
    }

    /**
     * Returns null for every URI, so callers get no MIME type from this provider.
     */
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts one row and returns the URI with the new row id appended, or null if nothing was
     * inserted.
     */
    public Uri insert(Uri uri, ContentValues values) {
        // Null or empty values return null before the table is resolved or the database is
        // touched.
        if (values == null || values.size() == 0) {
            return null;
        }
        String tableName = getTableName(uri);
        if (TextUtils.isEmpty(tableName)) {
            return null;
        }
        long insert = getDatabase().insert(tableName, null, values);
        // Insert gives -1 on failure, and a result of 0 is also treated here as no insert.
        if (insert <= 0) {
            return null;
        }
        if (shouldNotify(uri)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        // For example, an insert into .../notifications that gets id 17 returns
        // .../notifications/17, which matches NOTIFICATION. A no_notice URI such as
        // devices/no_notice gives devices/no_notice/17, which still matches DEVICE.
        return ContentUris.withAppendedId(uri, insert);
    }

    /**
     * Hands getDatabase to App.sMainExecutor so the open is not done inside onCreate, then reports
     * success at once. A request that arrives first opens the database itself under the same lock.
     */
    public boolean onCreate() {
        App.sMainExecutor.execute(() -> getDatabase());
        return true;
    }

    /**
     * Runs a query on the resolved table or, for the IP and MAC codes, on a join of the two
     * address tables.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String tableName = getTableName(uri);
        // An unmatched URI returns a null cursor instead of throwing.
        if (TextUtils.isEmpty(tableName)) {
            return null;
        }
        // The selection is rewritten the same way as in delete, except for the IP and MAC codes,
        // which query a join.
        switch (sUriMatcher.match(uri)) {
            case ACTION:
            case CLIP:
            case DEVICE_USER:
            case HELIX_KEY_FOB:
            case HELIX_MOB_DEV:
            case HELIX_PIN_PAD:
            case HELIX_SIREN:
            case HELIX_USER:
            case LOCK_EVENT:
            case NOTIFICATION:
            case SCENE:
            case TAG:
            case TRIGGER:
            case USER:
                // Any selection or arguments the caller passed for a single row are dropped.
                selectionArgs = new String[]{uri.getLastPathSegment()};
                selection = "_id = ?";
                break;
            // A value that matches several cameras across the three columns returns all of them.
            case CAMERA:
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment(), uri.getLastPathSegment()};
                selection = "_id = ? OR device_id_fkey = ? OR serial_number = ?";
                break;
            case CAMERA_CLIPS:
                StringBuilder sb = new StringBuilder();
                sb.append("device_id_fkey = ?");
                if (!TextUtils.isEmpty(selection)) {
                    sb.append(" AND (");
                    sb.append(selection);
                    sb.append(")");
                }
                selection = sb.toString();
                if (selectionArgs == null) {
                    selectionArgs = new String[]{uri.getLastPathSegment()};
                    break;
                } else {
                    String[] clipArgs = new String[(selectionArgs.length + 1)];
                    clipArgs[0] = uri.getLastPathSegment();
                    System.arraycopy(selectionArgs, 0, clipArgs, 1, selectionArgs.length);
                    selectionArgs = clipArgs;
                    break;
                }
            case DEALER_BRAND:
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                selection = "_id = ? OR dealer_id = ?";
                break;
            case DEVICE:
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                selection = "_id = ? OR device_id = ?";
                break;
            case HELIX:
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                selection = "_id = ? OR device_id_fkey = ?";
                break;
            // The zone path is parsed as in delete, with the device taken from three segments
            // before the end.
            case HELIX_ZONE:
                StringBuilder sb2 = new StringBuilder();
                sb2.append("device_id_fkey = ? AND zone_index = ?");
                if (!TextUtils.isEmpty(selection)) {
                    sb2.append(" AND (");
                    sb2.append(selection);
                    sb2.append(")");
                }
                selection = sb2.toString();
                List<String> pathSegments = uri.getPathSegments();
                if (selectionArgs == null) {
                    selectionArgs = new String[]{pathSegments.get(pathSegments.size() - 3), uri.getLastPathSegment()};
                    break;
                } else {
                    String[] zoneArgs = new String[(selectionArgs.length + 2)];
                    zoneArgs[0] = pathSegments.get(pathSegments.size() - 3);
                    zoneArgs[1] = uri.getLastPathSegment();
                    System.arraycopy(selectionArgs, 0, zoneArgs, 2, selectionArgs.length);
                    selectionArgs = zoneArgs;
                    break;
                }
            case HELIX_ID_ZONES:
                StringBuilder sb3 = new StringBuilder();
                sb3.append("device_id_fkey = ?");
                if (!TextUtils.isEmpty(selection)) {
                    sb3.append(" AND (");
                    sb3.append(selection);
                    sb3.append(")");
                }
                selection = sb3.toString();
                if (selectionArgs == null) {
                    selectionArgs = new String[]{uri.getLastPathSegment()};
                    break;
                } else {
                    String[] deviceZoneArgs = new String[(selectionArgs.length + 1)];
                    deviceZoneArgs[0] = uri.getLastPathSegment();
                    System.arraycopy(selectionArgs, 0, deviceZoneArgs, 1, selectionArgs.length);
                    selectionArgs = deviceZoneArgs;
                    break;
                }
            case IP_DEVICE:
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                // Columns carry table prefixes because both joined tables have an _id column,
                // which would otherwise be ambiguous.
                selection = "B._id = ? OR B.ipAddress = ?";
                // falls through to use the joined projection and table
            case IP_DEVICES:
                // The caller's projection is always replaced. The aliases give the joined cursor
                // plain column names, and A._id is also exposed as macId so the MAC row can be
                // reached from an IP row.
                projection = new String[]{"B._id AS _id", "B.ipAddress AS ipAddress", "A.macAddress AS macAddress", "A.lastSeen AS lastSeen", "A.description AS description", "A.location AS location", "A.manufacturer AS manufacturer", "A.name AS name", "A.services AS services", "A._id AS macId"};
                // The LEFT OUTER JOIN keeps IP rows that have no matching MAC row; those rows get
                // null for every A column.
                tableName = "ip_devices AS B LEFT OUTER JOIN mac_devices AS A ON A.macAddress = B.macAddress_fkey";
                break;
            case MAC_DEVICE:
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                // Uses the same join as the collection case, with the row id and macAddress taken
                // from table A.
                selection = "A._id = ? OR A.macAddress = ?";
                // falls through to use the joined projection and table
            case MAC_DEVICES:
                projection = new String[]{"A._id AS _id", "B.ipAddress AS ipAddress", "A.macAddress AS macAddress", "A.lastSeen AS lastSeen", "A.description AS description", "A.location AS location", "A.manufacturer AS manufacturer", "A.name AS name", "A.services AS services", "A._id AS macId"};
                // Here the MAC table is on the left, so a MAC row with no IP rows still appears
                // with a null ipAddress. A MAC row referenced by several IP rows appears once for
                // each of them.
                tableName = "mac_devices AS A LEFT OUTER JOIN ip_devices AS B ON A.macAddress = B.macAddress_fkey";
                break;
            default:
                break;
        }
        // No GROUP BY or HAVING is applied, and sortOrder is passed through unchanged.
        Cursor query = getDatabase().query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor is registered on the request URI, so a later notifyChange on that URI tells
        // its observers that the data changed.
        if (shouldNotify(uri)) {
            query.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return query;
    }

    /**
     * Checks the whole URI string, including query parameters and id segments, so "no_notice"
     * anywhere in it turns off notification.
     */
    private boolean shouldNotify(Uri uri) {
        return !uri.toString().contains("no_notice");
    }

    /**
     * Updates rows in the resolved table and returns how many changed.
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Null or empty values return 0 before the URI is resolved.
        if (values == null || values.size() == 0) {
            return 0;
        }
        String tableName = getTableName(uri);
        if (TextUtils.isEmpty(tableName)) {
            return 0;
        }
        // The selection is rewritten exactly as in delete. Single-row URIs ignore the caller's
        // selection, and zone and clip paths put their keys ahead of it.
        switch (sUriMatcher.match(uri)) {
            case ACTION:
            case CLIP:
            case DEVICE_USER:
            case HELIX_KEY_FOB:
            case HELIX_MOB_DEV:
            case HELIX_PIN_PAD:
            case HELIX_SIREN:
            case HELIX_USER:
            case LOCK_EVENT:
            case NOTIFICATION:
            case SCENE:
            case TAG:
            case TRIGGER:
            case USER:
                selectionArgs = new String[]{uri.getLastPathSegment()};
                selection = "_id = ?";
                break;
            case CAMERA:
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment(), uri.getLastPathSegment()};
                selection = "_id = ? OR device_id_fkey = ? OR serial_number = ?";
                break;
            // For video_clips/deviceId/abc with a null selection and null arguments, the update
            // uses "device_id_fkey = ?" with {"abc"}.
            case CAMERA_CLIPS:
                StringBuilder sb = new StringBuilder();
                sb.append("device_id_fkey = ?");
                if (!TextUtils.isEmpty(selection)) {
                    sb.append(" AND (");
                    sb.append(selection);
                    sb.append(")");
                }
                selection = sb.toString();
                if (selectionArgs == null) {
                    selectionArgs = new String[]{uri.getLastPathSegment()};
                    break;
                } else {
                    String[] clipArgs = new String[(selectionArgs.length + 1)];
                    clipArgs[0] = uri.getLastPathSegment();
                    System.arraycopy(selectionArgs, 0, clipArgs, 1, selectionArgs.length);
                    selectionArgs = clipArgs;
                    break;
                }
            case DEALER_BRAND:
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                selection = "_id = ? OR dealer_id = ?";
                break;
            case DEVICE:
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                selection = "_id = ? OR device_id = ?";
                break;
            case HELIX:
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                selection = "_id = ? OR device_id_fkey = ?";
                break;
            // The zone index is taken from the last segment and the device from three segments
            // before it.
            case HELIX_ZONE:
                StringBuilder sb2 = new StringBuilder();
                sb2.append("device_id_fkey = ? AND zone_index = ?");
                if (!TextUtils.isEmpty(selection)) {
                    sb2.append(" AND (");
                    sb2.append(selection);
                    sb2.append(")");
                }
                selection = sb2.toString();
                List<String> pathSegments = uri.getPathSegments();
                if (selectionArgs == null) {
                    selectionArgs = new String[]{pathSegments.get(pathSegments.size() - 3), uri.getLastPathSegment()};
                    break;
                } else {
                    String[] zoneArgs = new String[(selectionArgs.length + 2)];
                    zoneArgs[0] = pathSegments.get(pathSegments.size() - 3);
                    zoneArgs[1] = uri.getLastPathSegment();
                    System.arraycopy(selectionArgs, 0, zoneArgs, 2, selectionArgs.length);
                    selectionArgs = zoneArgs;
                    break;
                }
            case HELIX_ID_ZONES:
                StringBuilder sb3 = new StringBuilder();
                sb3.append("device_id_fkey = ?");
                if (!TextUtils.isEmpty(selection)) {
                    sb3.append(" AND (");
                    sb3.append(selection);
                    sb3.append(")");
                }
                selection = sb3.toString();
                if (selectionArgs == null) {
                    selectionArgs = new String[]{uri.getLastPathSegment()};
                    break;
                } else {
                    String[] deviceZoneArgs = new String[(selectionArgs.length + 1)];
                    deviceZoneArgs[0] = uri.getLastPathSegment();
                    System.arraycopy(selectionArgs, 0, deviceZoneArgs, 1, selectionArgs.length);
                    selectionArgs = deviceZoneArgs;
                    break;
                }
            // No table prefixes are used here, because update runs on the plain ip_devices table
            // and not on the join that query uses.
            case IP_DEVICE:
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                selection = "_id = ? OR ipAddress = ?";
                break;
            case MAC_DEVICE:
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                selection = "_id = ? OR macAddress = ?";
                break;
            default:
                break;
        }
        int update = getDatabase().update(tableName, values, selection, selectionArgs);
        // Unlike delete, update notifies only when at least one row changed.
        if (update > 0 && shouldNotify(uri)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return update;
    }
}
