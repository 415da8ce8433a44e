/*
 * Binds one camera row from a cursor to a list item that shows its name, status, live snapshot,
 * motion-detect icon and a stack of today's clips, and launches the live player, clip player,
 * settings and date-filtered clip list. processCursor is the entry point for each bind: it reads
 * the device row, updates the views, queries today's clips in the camera's time zone and starts
 * background tasks for the snapshot, firmware update and clip refresh. These tasks run on the
 * shared executor and read the holder's fields such as mDeviceId, mSerialNumber and mDoorbell.
 * Static maps and sets are shared by every holder to throttle snapshots and firmware updates
 * across rebinds. reset() clears a holder before it is reused so the next bind is treated as a new
 * camera.
 */
package com.telvilix.adapters.viewholders;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.StackView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.ViewCompat;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.CameraSettingsActivity;
import com.telvilix.activities.ClipListActivity;
import com.telvilix.activities.EzVizLivePlayerActivity;
import com.telvilix.activities.VideoPlayerActivity;
import com.telvilix.adapters.ClipStackCursorAdapter;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.VideoClipsTable;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.network.remote.handlers.CameraResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.ImageUtils;
import com.telvilix.widgets.StyledSnackbar;
import com.videogo.openapi.EZGlobalSDK;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * List item holder for a single camera that also listens to its own history date picker, both for
 * the final date choice and, on Android O and later, for each date change.
 */
public class CameraViewHolder extends BaseViewHolder implements DatePickerDialog.OnDateSetListener, DatePicker.OnDateChangedListener {
    private static final String TAG = CameraViewHolder.class.getSimpleName();
    /**
     * Per serial number, the last clip-check time in milliseconds, shared by all holders.
     */
    private static final HashMap<String,Long> sClipCheckTimes = new HashMap<>();
    /**
     * Per serial number, when a live capture last succeeded, shared by all holders so that
     * rebinding the same camera within 30 seconds reuses the cached snapshot instead of fetching
     * again.
     */
    private static final HashMap<String,Long> sLiveCaptureTimes = new HashMap<>();
    /**
     * Device ids that already got a firmware update request during this process, so each device is
     * asked at most once per app session.
     */
    private static final HashSet<String> sUpdateMap = new HashSet<>();
    /**
     * Pixel sizes for the small and enlarged toggle icons, resolved once from resources by the
     * first holder and then reused by all holders.
     */
    private static int s24dpPixels;
    private static int s36dpPixels;
    private final Context mContext;
    private final ThreadPoolExecutor mTaskExecutor;
    /**
     * Single task instances that are reused for every bind; processCursor calls reset() on them
     * before each execute().
     */
    private final UpdateFirmwareTask mUpdateFirmwareTask;
    private final GetCaptureTask mCaptureTask;
    /**
     * Minimum heights for the switcher, chosen in processCursor depending on whether the camera is
     * a doorbell.
     */
    private final int mMinHeightCamera, mMinHeightDoorbell;
    private final ClipStackCursorAdapter mAdapter;
    private final ContentResolver mResolver;
    private final TextView mName, mStatus, mClipLabel;
    private final ViewSwitcher mSwitcher;
    private final ImageButton mPrevious, mNext, mSettings;
    private final StackView mClipStack;
    private final ImageView mFirstView, mLastView, mDetectImage, mLiveCapture;
    /**
     * Running toggle animation; it is kept so the next toggle can cancel it before starting its
     * own.
     */
    private AnimatorSet mAnimatorSet;
    private DatePicker mDatePicker;
    /**
     * Time zone of the bound camera, set in processCursor; it defines "today" for the clip query
     * and the dates used by the history picker.
     */
    private TimeZone mTimeZone;
    /**
     * Clip cursor last handed to the adapter; it is null when a fresh query was closed because it
     * added nothing.
     */
    private Cursor mClips;
    /**
     * Device values filled from the cameras table in processCursor and read by the click handlers
     * and background tasks.
     */
    private String mManuf;
    private String mDeviceId;
    private String mHardwareId;
    private String mSerialNumber;
    private String mKeyCode;
    private boolean mDoorbell;
    private boolean mPrivacyMode;

    /**
     * Constructor
     *
     * @param view             the parent view
     * @param executor         for asynchronous tasks
     * @param longClickHandler handler for onItemLongClick events
     */
    public CameraViewHolder(View view, OnItemLongClickListener longClickHandler, ThreadPoolExecutor executor) {
        super(view, null, longClickHandler);
        mContext = view.getContext();

        // Zero means the static sizes were never resolved, so only the first constructed holder
        // reads them from resources.
        if (s24dpPixels == 0 || s36dpPixels == 0) {
            s24dpPixels = mContext.getResources().getDimensionPixelSize(R.dimen.normal_size);
            s36dpPixels = mContext.getResources().getDimensionPixelSize(R.dimen.scaled_size);
        }

        mTaskExecutor = executor;
        mUpdateFirmwareTask = new UpdateFirmwareTask();
        mMinHeightCamera = mContext.getResources().getDimensionPixelSize(R.dimen.min_height_camera);
        mMinHeightDoorbell = mContext.getResources().getDimensionPixelSize(R.dimen.min_height_doorbell);
        mResolver = mContext.getContentResolver();

        mName = view.findViewById(R.id.name);
        mCaptureTask = new GetCaptureTask();

        ImageButton historyButton = view.findViewById(R.id.history);
        historyButton.setOnClickListener(v -> {
            if (App.sDemoMode) {
                StyledSnackbar.make(view, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
                return;
            }

            // Defaults the picker to today's date in the camera's own time zone rather than the
            // phone's.
            final Calendar today = Calendar.getInstance(mTimeZone);
            DatePickerDialog datePicker = new DatePickerDialog(mContext, this,
                    today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));

            mDatePicker = datePicker.getDatePicker();

            // The per-change listener is only attached on Android O and later; there each change
            // triggers a clip count lookup through onDateChanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mDatePicker.setOnDateChangedListener(this);
            }

            // Sets the limit 24 hours past the current moment, so the following calendar day can
            // still be selected.
            mDatePicker.setMaxDate(today.getTimeInMillis() + 86400000L);
            datePicker.show();
        });

        mSettings = view.findViewById(R.id.settings);
        // Only the account owner gets a visible and clickable settings button; for other users it
        // is removed from layout and processCursor skips tinting it.
        if (AccountUser.getUser(mContext).isAccountOwner()) {
            mSettings.setOnClickListener(v -> {
                // Settings open only after a bind has supplied both a device id and a
                // manufacturer.
                if (!TextUtils.isEmpty(mDeviceId) && !TextUtils.isEmpty(mManuf)) {
                    Intent settings = new Intent(mContext, CameraSettingsActivity.class);
                    settings.putExtra("device_id", mDeviceId);
                    settings.putExtra("camera_type", getCameraType());
                    mContext.startActivity(settings);
                }
            });

            mSettings.setVisibility(View.VISIBLE);
        } else {
            mSettings.setVisibility(View.GONE);
        }

        mDetectImage = view.findViewById(R.id.motion_icon);
        mSwitcher = view.findViewById(R.id.switcher);
        // Fades between the live snapshot child (0) and the clip stack child (1) when the toggle
        // icons switch them.
        mSwitcher.setInAnimation(mContext, android.R.anim.fade_in);
        mSwitcher.setOutAnimation(mContext, android.R.anim.fade_out);

        mStatus = view.findViewById(R.id.camera_status);
        mLiveCapture = view.findViewById(R.id.live_capture);
        mLiveCapture.setOnClickListener(v -> {
            if (App.sDemoMode) {
                StyledSnackbar.make(view, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
                return;
            }

            // Privacy mode comes from the sleep_mode column read in processCursor and blocks
            // opening the live player.
            if (mPrivacyMode) {
                StyledSnackbar.make(view, R.string.live_view_not_available_privacy, Snackbar.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(mContext, EzVizLivePlayerActivity.class);
            intent.putExtra("extra_camera_name", mName.getText());
            intent.putExtra("extra_camera_serial_number", mSerialNumber);
            intent.putExtra("extra_camera_key_code", mKeyCode);
            intent.putExtra("extra_device_id", mDeviceId);
            intent.putExtra("extra_doorbell", mDoorbell);
            intent.putExtra("extra_hardware_id", mHardwareId);
            mContext.startActivity(intent);
        });

        mAdapter = new ClipStackCursorAdapter(mContext, null, mTaskExecutor);
        mClipStack = view.findViewById(R.id.clip_stack);
        // Nested scrolling is turned off so the stack does not take part in the parent list's
        // nested scrolling.
        ViewCompat.setNestedScrollingEnabled(mClipStack, false);
        mClipStack.setAdapter(mAdapter);
        mClipStack.setOnItemClickListener((parent, view1, position, id) -> {
            if (App.sDemoMode) {
                StyledSnackbar.make(view, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
                return;
            }

            Cursor cursor = mAdapter.getCursor();

            if (cursor == null) {
                return;
            }

            // Moves the adapter's cursor to the tapped row so CameraUtils.getClipUrl reads that
            // clip's values.
            cursor.moveToPosition(position);
            String uri = CameraUtils.getClipUrl(mContext, cursor);

            // A clip URL with no scheme is treated as a relative path and prefixed with a base
            // address, then mapped to the current environment before being handed to the player.
            if (!uri.contains("://")) {
                uri = "https://content.media.example/" + uri;
            }
            uri = SharedHttpClient.mapToEnvironment(uri);

            Intent intent = new Intent(mContext, VideoPlayerActivity.class);
            intent.putExtra("extra_camera_name", mName.getText());
            intent.putExtra("extra_camera_serial_number", mSerialNumber);
            intent.putExtra("extra_device_id", mDeviceId);
            intent.putExtra("extra_video_url", uri);
            intent.putExtra("extra_camera_key_code", mKeyCode);
            intent.putExtra("extra_doorbell", mDoorbell);
            intent.putExtra("extra_hardware_id", mHardwareId);
            mContext.startActivity(intent);
        });

        mPrevious = view.findViewById(R.id.prev_clip);
        mNext = view.findViewById(R.id.next_clip);
        // After each step through the stack, setButtons hides whichever arrow would move past the
        // first or last clip.
        mPrevious.setOnClickListener(v -> {
            mClipStack.showPrevious();
            setButtons();
        });
        mNext.setOnClickListener(v -> {
            mClipStack.showNext();
            setButtons();
        });

        mClipLabel = view.findViewById(R.id.clip_label);

        // Setup the toggle button for switching between the live view and clips view
        mFirstView = view.findViewById(R.id.view_one);
        mLastView = view.findViewById(R.id.view_two);

        // Starts on the live snapshot: its icon is disabled and enlarged while the clips icon is
        // enabled and small, matching switcher child 0.
        mFirstView.setEnabled(false);
        mLastView.setEnabled(true);
        animateImages(mFirstView, mLastView);

        mFirstView.setOnClickListener(v -> {
            // Child 0 is the live snapshot view, child 1 the clip stack; disabling the tapped icon
            // marks it as the active one.
            mSwitcher.setDisplayedChild(0);
            mFirstView.setEnabled(false);
            mLastView.setEnabled(true);
            animateImages(mFirstView, mLastView);
        });
        mLastView.setOnClickListener(v -> {
            // In demo mode the clip view cannot be opened, so the switcher stays on the live
            // snapshot.
            if (App.sDemoMode) {
                StyledSnackbar.make(view, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
                return;
            }

            mSwitcher.setDisplayedChild(1);
            mFirstView.setEnabled(true);
            mLastView.setEnabled(false);
            animateImages(mLastView, mFirstView);
        });
    }

    /**
     * Animate the switcher images
     *
     * @param incoming incoming image
     * @param outgoing outgoing image
     */
    private void animateImages(ImageView incoming, ImageView outgoing) {
        // Cancels an unfinished toggle animation so two sets never animate the same icons at once.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }

        // The first argument grows to the 36dp size and the second shrinks to the 24dp size, both
        // over 250 ms with an anticipate curve that briefly pulls back before moving.
        ObjectAnimator outgoingAnim = ViewPropertyObjectAnimator.animate(incoming)
                .height(s36dpPixels)
                .width(s36dpPixels)
                .setDuration(250)
                .setInterpolator(new AnticipateInterpolator())
                .get();

        ObjectAnimator incomingAnim = ViewPropertyObjectAnimator.animate(outgoing)
                .height(s24dpPixels)
                .width(s24dpPixels)
                .setDuration(250)
                .setInterpolator(new AnticipateInterpolator())
                .get();

        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.play(outgoingAnim).with(incomingAnim);
        mAnimatorSet.start();
    }

    /**
     * Gets the camera type
     *
     * @return camera type: 0 for Hikvision camera or -1 otherwise
     */
    private int getCameraType() {
        // Only a manufacturer equal to "hikvision" ignoring case, such as "HikVision", gives 0; a
        // null or empty value, or any other name, gives -1.
        if (TextUtils.isEmpty(mManuf)) {
            return -1;
        } else if (mManuf.equalsIgnoreCase("hikvision")) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
        // clear() zeroes every field, so the first set gives local midnight of the chosen day and
        // the second gives the next midnight; Calendar's default lenient mode rolls day + 1 past
        // the month end, e.g. January 31 to February 1.
        final Calendar cal = Calendar.getInstance(mTimeZone);
        cal.clear();
        cal.set(year, month, day);
        long startDate = cal.getTimeInMillis();
        cal.set(year, month, day + 1);
        long endDate = cal.getTimeInMillis();
        // Counts that day's clips in the background and shows the result in a snackbar over the
        // picker.
        new DateClipCountTask().execute(true, startDate, endDate);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        final Calendar cal = Calendar.getInstance(mTimeZone);
        // Builds midnight of the chosen date in the camera's zone, with milliseconds cleared, so
        // the clip list receives an exact start-of-day timestamp together with the zone id.
        cal.set(year, month, day, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Intent intent = new Intent(mContext, ClipListActivity.class);
        intent.putExtra("date", cal.getTimeInMillis());
        intent.putExtra("deviceId", mDeviceId);
        intent.putExtra("serial_number", mSerialNumber);
        intent.putExtra("timezone", mTimeZone.getID());
        mContext.startActivity(intent);
    }

    public void processCursor(Cursor cursor) {
        final String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));

        // A differing device id, including the null left by reset(), counts as a new camera, which
        // resets the view and forces the adapter cursor swap below.
        final boolean newCamera = !deviceId.equals(mDeviceId);
        if (newCamera) {
            // Reset the display because it's a new camera
            mFirstView.performClick();
            mCaptureTask.cancel(true);
            mLiveCapture.setImageDrawable(null);
        }

        mDeviceId = deviceId;
        mName.setText(cursor.getString(cursor.getColumnIndex("name")));
        // Doorbell state is cleared before the lookup so it stays false when the device row is
        // missing.
        mDoorbell = false;

        String timezoneOffset = "";
        String timezoneId = null;
        boolean online = false;
        boolean autoUpdate = false;
        boolean updateAvailable = false;
        boolean sdCardStatus = false;
        boolean privacyModeEnabled = false;
        boolean detectEnabled = false;
        String detectArea;

        // Reads the device row for this id; when the row is missing, every local flag keeps its
        // default of false or empty.
        final Cursor deviceCursor = mResolver.query(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), new String[]{"serial_number", "key_code", "timezone_offset", "timezone_id", "manuf", "hardware_id", "online", "auto_update", "sleep_mode", "update_available", "sdcard_status", "detect_enabled", "detect_sensitivity", "detect_area"}, null, null, null);

        if (deviceCursor != null) {
            if (deviceCursor.moveToFirst()) {
                online = deviceCursor.getInt(deviceCursor.getColumnIndex("online")) == 1;
                autoUpdate = deviceCursor.getInt(deviceCursor.getColumnIndex("auto_update")) == 1;

                mManuf = deviceCursor.getString(deviceCursor.getColumnIndex("manuf"));
                mSerialNumber = deviceCursor.getString(deviceCursor.getColumnIndex("serial_number"));
                mKeyCode = deviceCursor.getString(deviceCursor.getColumnIndex("key_code"));
                mHardwareId = deviceCursor.getString(deviceCursor.getColumnIndex("hardware_id"));
                // Only doorbells that CameraUtils does not report as the newer type are handled as
                // doorbells for layout, image choice and detection rules.
                mDoorbell = CameraUtils.isDoorbell(mHardwareId) && !CameraUtils.isNewDoorbell(mHardwareId);

                // Check for privacy mode
                privacyModeEnabled = deviceCursor.getInt(deviceCursor.getColumnIndex("sleep_mode")) == 1;
                mPrivacyMode = privacyModeEnabled;

                // Privacy mode overrides online status for cameras only; a doorbell in privacy
                // mode still goes through the online or offline branches.
                if (privacyModeEnabled && !mDoorbell) {
                    mStatus.setTextColor(Color.WHITE);
                    mStatus.setAllCaps(true);
                    mStatus.setText(R.string.pref_privacy_mode);
                    mLiveCapture.setImageResource(R.drawable.privacy_16_9);
                } else if (online) {
                    // Get the thumbnail
                    mStatus.setText(null);
                    // The reused capture task is reset and run for every online bind; its
                    // 30-second throttle decides whether a new network capture happens.
                    mCaptureTask.reset();
                    mCaptureTask.execute(true);
                } else {
                    mLiveCapture.setImageDrawable(null);
                    mStatus.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text));
                    mStatus.setAllCaps(false);
                    mStatus.setText(R.string.offline);
                }

                timezoneOffset = deviceCursor.getString(deviceCursor.getColumnIndex("timezone_offset"));
                timezoneId = deviceCursor.getString(deviceCursor.getColumnIndex("timezone_id"));
                updateAvailable = deviceCursor.getInt(deviceCursor.getColumnIndex("update_available")) == 1;

                final int sdcardStatus = deviceCursor.getInt(deviceCursor.getColumnIndex("sdcard_status"));
                // Status values 1, 2 and 4 count as an SD card condition that highlights the
                // settings icon; any other value, such as 0 or 3, does not.
                sdCardStatus = sdcardStatus == 1 || sdcardStatus == 2 || sdcardStatus == 4;

                detectEnabled = deviceCursor.getInt(deviceCursor.getColumnIndex("detect_enabled")) == 1;

                // Check sensitivity (not for doorbells)
                if (!mDoorbell) {
                    // For cameras, detection counts as enabled only when sensitivity is above zero
                    // as well.
                    detectEnabled &= deviceCursor.getInt(deviceCursor.getColumnIndex("detect_sensitivity")) > 0;
                }

                // Hardware without detection areas gets "[1]", one active block, so the area check
                // below leaves detectEnabled unchanged.
                if (!TextUtils.isEmpty(mHardwareId) && CameraUtils.supportsDetectionArea(mHardwareId)) {
                    detectArea = deviceCursor.getString(deviceCursor.getColumnIndex("detect_area"));
                } else {
                    detectArea = "[1]";
                }

                // The area is a JSON array of block flags; the sum stops at the first positive
                // value, e.g. "[0,0,1,0]" stops at index 2 with 1 and keeps detection on, while
                // "[0,0]" sums to 0 and turns it off; an unparsable string leaves detectEnabled as
                // it was.
                if (!TextUtils.isEmpty(detectArea)) {
                    try {
                        JSONArray array = new JSONArray(detectArea);
                        int activeBlocks = 0;

                        for (int i = 0; i < array.length(); i++) {
                            activeBlocks += array.optInt(i);

                            if (activeBlocks > 0) {
                                // Break out early if we find at least 1 active block
                                break;
                            }
                        }

                        detectEnabled &= activeBlocks > 0;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Closed only when the query returned a cursor; a null result skips all device-based
            // updates.
            deviceCursor.close();
        }

        // A firmware update is requested only when one is available and auto update is on; the
        // task itself skips devices already in sUpdateMap.
        if (updateAvailable && autoUpdate) {
            mUpdateFirmwareTask.reset();
            mUpdateFirmwareTask.execute(true);
        }

        if (mSettings.getVisibility() == View.VISIBLE) {
            Drawable settings = ContextCompat.getDrawable(mContext, R.drawable.settings);
            // mutate() gives this drawable its own state, so the color filter does not tint other
            // users of the same settings resource.
            settings.mutate();
            mSettings.setImageDrawable(null);

            // Orange marks an online camera that needs attention: an update waiting without auto
            // update, a flagged SD card status, or no time zone id; anything else uses the primary
            // color.
            if (online && ((updateAvailable && !autoUpdate) || sdCardStatus || TextUtils.isEmpty(timezoneId))) {
                settings.setColorFilter(ContextCompat.getColor(mContext, R.color.orange_highlight), PorterDuff.Mode.SRC_IN);
            } else {
                settings.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_IN);
            }

            mSettings.setImageDrawable(settings);
        }

        // The motion icon is on only when detection is enabled, the camera is online and privacy
        // mode is off.
        if (detectEnabled && online && !mPrivacyMode) {
            mDetectImage.setImageResource(R.drawable.motion_on);
        } else {
            mDetectImage.setImageResource(R.drawable.motion_off);
        }

        if (mDoorbell) {
            mSwitcher.setMinimumHeight(mMinHeightDoorbell);
        } else {
            mSwitcher.setMinimumHeight(mMinHeightCamera);
        }

        // Requests a layout pass so the new minimum height is applied.
        mSwitcher.requestLayout();
        mAdapter.setDBCam(mDoorbell);

        // Without a zone id the stored offset builds a GMT zone, e.g. "+08:00" gives "GMT+08:00".
        if (TextUtils.isEmpty(timezoneId)) {
            mTimeZone = TimeZone.getTimeZone("GMT" + timezoneOffset);
        } else {
            mTimeZone = TimeZone.getTimeZone(timezoneId);
        }

        mAdapter.setTimeZone(mTimeZone);
        final Calendar today = Calendar.getInstance(mTimeZone);

        // Set to the start of the day
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
        today.set(Calendar.MILLISECOND, 0);
        long startTime = today.getTimeInMillis();

        mClips = mResolver.query(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI_CAMERA_CLIPS, mDeviceId), null, "start_time >= ? AND start_time < ?", new String[]{String.valueOf(startTime), String.valueOf(startTime + 86400000L)}, "start_time DESC");

        if (mClips != null) {
            final int count = mClips.getCount();

            // The cursor is swapped when the camera changed or the row count differs. Otherwise
            // the new result is closed, and the adapter keeps its current cursor.
            if (newCamera || count != mAdapter.getCount()) {
                mAdapter.changeCursor(mClips);
            } else {
                mClips.close();
                mClips = null;
            }
        }

        // An empty adapter hides the stack and both arrows and shows the no-clips label; otherwise
        // the label shows the count and the arrows follow the current stack position.
        if (mAdapter.getCount() == 0) {
            mClipStack.setVisibility(View.GONE);
            mPrevious.setVisibility(View.GONE);
            mNext.setVisibility(View.GONE);
            mClipLabel.setText(R.string.no_clips_today);
        } else {
            mClipStack.setVisibility(View.VISIBLE);
            mPrevious.setVisibility(View.VISIBLE);
            mNext.setVisibility(View.VISIBLE);
            mClipLabel.setText(mContext.getString(R.string.todays_clips, mAdapter.getCount()));
            setButtons();
        }

        // Refreshes the last 24 hours of clips from the server for the device and serial passed
        // here.
        GetClipsTask task = new GetClipsTask();
        task.execute(false, mDeviceId, mSerialNumber);
    }

    /**
     * Clears a holder before reuse: stops the snapshot task, closes the held clip cursor and
     * clears the device id, then returns to the live view so the next processCursor treats its
     * camera as new.
     */
    public void reset() {
        mLiveCapture.setImageDrawable(null);
        mCaptureTask.cancel(true);

        if (mClips != null) {
            mClips.close();
            mClips = null;
        }

        mDeviceId = null;
        mSwitcher.setDisplayedChild(0);
        mFirstView.setEnabled(false);
        mLastView.setEnabled(true);
        animateImages(mFirstView, mLastView);
        mStatus.setText(null);
    }

    private void setButtons() {
        // INVISIBLE keeps the arrow's space; e.g. with 3 clips, position 0 hides only previous and
        // position 2 hides only next.
        int displayChild = mClipStack.getDisplayedChild();

        if (displayChild > 0) {
            mPrevious.setVisibility(View.VISIBLE);
        } else {
            mPrevious.setVisibility(View.INVISIBLE);
        }

        if (displayChild < mAdapter.getCount() - 1) {
            mNext.setVisibility(View.VISIBLE);
        } else {
            mNext.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Background task to update the firmware on the specified camera. Only tries to update the
     * firmware once per device per session of the app.
     */
    private final class UpdateFirmwareTask extends AsyncTask<Void, Void, Void> {
        public UpdateFirmwareTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Marks the device before sending the request, so later binds skip it even if the
            // request fails.
            if (sUpdateMap.contains(mDeviceId)) {
                return null;
            }

            sUpdateMap.add(mDeviceId);
            CameraRequest.updateFirmware(mDeviceId);

            // Clearing update_available in the local table stops later binds from starting this
            // task again and from highlighting settings for a waiting update.
            ContentValues values = new ContentValues();
            values.put("update_available", 0);
            mContext.getContentResolver().update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
            return null;
        }
    }

    private final class GetClipsTask extends AsyncTask<String, Void, Void> {
        public GetClipsTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Void doInBackground(String... params) {
            // In demo mode no server request is made.
            if (App.sDemoMode) {
                return null;
            }

            final String deviceId = params[0];
            final String serial = params[1];

            // The window is the 24 hours up to now, e.g. a run at 18:00 asks for clips from 18:00
            // the previous day.
            final Calendar today = Calendar.getInstance(mTimeZone);
            final long endTime = today.getTimeInMillis();
            final long startTime = endTime - 86400000L;

            Long lastClipCheck = sClipCheckTimes.get(serial);

            if (lastClipCheck == null) {
                lastClipCheck = 0L;
            }

            // Remember the check time as six hours before now
            long lastCheckTime = endTime - 21600000L;
            Math.max(startTime, lastClipCheck);
            // Stores the time six hours before now under this serial in the map shared by all
            // holders.
            sClipCheckTimes.put(serial, lastCheckTime);
            final String response = CameraRequest.getVideoClips(deviceId, new Date(startTime), new Date(endTime));
            // Fetched clips go into the content provider through CameraResponse.handleClips; this
            // task changes no views.
            CameraResponse.handleClips(mResolver, response);
            return null;
        }
    }

    private final class GetCaptureTask extends AsyncTask<Void, Drawable, Drawable> {
        public GetCaptureTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            // The fallback image is the last snapshot cached for this device, or the not-available
            // image for a doorbell or camera when none is cached.
            final CacheableBitmapDrawable wrapper = App.sBitmapLruCache.get(mDeviceId);
            Bitmap bitmap;

            if (wrapper != null) {
                bitmap = wrapper.getBitmap();
            } else if (mDoorbell) {
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.not_available_db);
            } else {
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.not_available);
            }

            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), bitmap);
            // Corners are rounded to 1/16 of the shorter side, e.g. 640x360 gives a 22.5 px
            // radius.
            drawable.setCornerRadius(Math.min(bitmap.getWidth(), bitmap.getHeight()) / 16.0f);

            Bitmap live = null;
            long now = System.currentTimeMillis();

            // Check to see when was the last time we got a live capture
            Long lastCaptureTime = sLiveCaptureTimes.get(mSerialNumber);

            if (lastCaptureTime == null) {
                lastCaptureTime = 0L;
            }

            // If it's been at least 30 seconds since the last capture, check for a new capture
            if (lastCaptureTime + 30000 <= now && !App.sDemoMode) {
                // Shows the cached or placeholder image right away, while the network capture is
                // still running.
                publishProgress(drawable);

                try {
                    live = CameraRequest.getLiveCapture(mContext, mDeviceId, mDoorbell);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // When the first capture request fails or returns nothing, it falls back to the
                // EZVIZ SDK capture URL and downloads that image.
                if (live == null) {
                    try {
                        String url = EZGlobalSDK.getInstance().captureCamera(mSerialNumber, 1);
                        live = ImageUtils.getImageFromUrl(mContext, url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (live == null) {
                    // After both attempts fail, the placeholder is returned, and no capture time
                    // is stored, so the next bind tries again.
                    return drawable;
                } else {
                    if (mDoorbell) {
                        // Doorbell captures are zoomed and cropped by ImageUtils before being
                        // cached and shown.
                        live = ImageUtils.zoomAndCrop(live);
                    }
                }

                if (!TextUtils.isEmpty(mDeviceId) && live != null) {
                    // Caches the new snapshot under the device id and records the capture time
                    // under the serial, so later binds within 30 seconds reuse it.
                    App.sBitmapLruCache.put(mDeviceId, live);
                    sLiveCaptureTimes.put(mSerialNumber, now);
                    drawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), live);
                    drawable.setCornerRadius(Math.min(live.getWidth(), live.getHeight()) / 16.0f);
                    final Drawable current = mLiveCapture.getDrawable();

                    // When an image is already displayed, a two-layer transition drawable fades
                    // from it to the new capture; without one, the new capture is shown directly.
                    if (current == null) {
                        return drawable;
                    } else {
                        Drawable[] layers = new Drawable[]{current, drawable};
                        return new TransitionDrawable(layers);
                    }
                }
            }

            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            // Privacy mode is checked again at the end, so a camera in privacy mode shows the
            // privacy image instead of the capture.
            mStatus.setText(null);

            if (mPrivacyMode && !mDoorbell) {
                mStatus.setTextColor(Color.WHITE);
                mStatus.setAllCaps(true);
                mStatus.setText(R.string.pref_privacy_mode);
                mLiveCapture.setImageResource(R.drawable.privacy_16_9);
            } else {
                mLiveCapture.setImageDrawable(result);

                if (result instanceof TransitionDrawable) {
                    TransitionDrawable transition = (TransitionDrawable) result;
                    // Fades from the previous image to the new capture over 500 ms.
                    transition.startTransition(500);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Drawable... values) {
            // The early placeholder from publishProgress follows the same privacy rule as the
            // final image.
            if (mPrivacyMode && !mDoorbell) {
                mStatus.setTextColor(Color.WHITE);
                mStatus.setAllCaps(true);
                mStatus.setText(R.string.pref_privacy_mode);
                mLiveCapture.setImageResource(R.drawable.privacy_16_9);
            } else {
                mLiveCapture.setImageDrawable(values[0]);
            }
        }
    }

    /**
     * AsyncTask to show the number of clips for the given date range.
     */
    private final class DateClipCountTask extends AsyncTask<Long, Void, String> {
        public DateClipCountTask() {
            super(mTaskExecutor);
        }

        @Override
        protected String doInBackground(Long... params) {
            // Stores the day's clips locally through CameraResponse.handleClips, then reads
            // metaData.totalHits from the same response for the count.
            final String response = CameraRequest.getVideoClips(mDeviceId, new Date(params[0]), new Date(params[1]));
            CameraResponse.handleClips(mResolver, response);
            String message;
            int count = 0;

            // An empty response becomes "{}", so getJSONObject throws, the exception is caught and
            // the count stays 0, which gives the no-clips message.
            final String body = TextUtils.isEmpty(response) ? "{}" : response;

            try {
                final JSONObject json = new JSONObject(body);
                final JSONObject metaData = json.getJSONObject("metaData");
                count = metaData.optInt("totalHits");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (count > 0) {
                // The plural resource chooses the count wording, e.g. a count of 1 or 5 is
                // formatted into the found-clips message.
                final String clips = mContext.getResources().getQuantityString(R.plurals.clips, count, count);
                message = mContext.getString(R.string.some_clips_found_for_date, clips);
            } else {
                message = mContext.getString(R.string.no_clips_found_for_date);
            }

            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            // The snackbar is attached to the date picker, so the result appears over the open
            // dialog.
            StyledSnackbar.make(mDatePicker, message, Snackbar.LENGTH_SHORT).show();
        }
    }
}
