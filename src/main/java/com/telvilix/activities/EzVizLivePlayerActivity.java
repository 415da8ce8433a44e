/*
 * Plays one camera's live stream through the SDK's EZPlayer on a SurfaceView, and offers
 * snapshots, local recording, pan-tilt control, two-way talk and video level choice. On a fresh
 * start onPostCreate sends the launch intent to onNewIntent, which reads the camera extras, builds
 * the player, refreshes the device row through initData and restarts loader 0. onLoadFinished
 * copies the row into capability fields and schedules mReconnectRunner, which goes maybeResume,
 * startPlaying, maybeValidateUser and finally startRealPlay. Player events come back through
 * handleMessage, and network changes go through handleNetworkChange, which stops playback and
 * schedules another attempt. mStatus, mShouldRestart and mOnline are the shared state that decides
 * whether any attempt actually starts the stream.
 */
package com.telvilix.activities;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.hikvision.wifi.configuration.BaseUtil;
import com.hikvision.wifi.configuration.DeviceDiscoveryListener;
import com.hikvision.wifi.configuration.DeviceInfo;
import com.hikvision.wifi.configuration.OneStepWifiConfigurationManager;
import com.otaliastudios.zoom.ZoomLayout;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.CamerasTable;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.HandledRunnable;
import com.telvilix.util.NotificationUtils;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.StyledSnackbar;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;

public class EzVizLivePlayerActivity extends BasePlayerActivity
        implements
        View.OnClickListener,
        SurfaceHolder.Callback,
        Handler.Callback,
        LoaderManager.LoaderCallbacks<Cursor>,
        PopupMenu.OnMenuItemClickListener,
        DeviceDiscoveryListener,
        Toolbar.OnMenuItemClickListener,
        View.OnTouchListener {

    private static final String TAG = "EzVizLivePlayerActivity";
    /**
     * Formats elapsed recording milliseconds for the timer label; for example 75,000 ms is shown
     * as "01:15".
     */
    private static final SimpleDateFormat sTimeFormatter = new SimpleDateFormat("mm:ss");
    static {
        // The timer shows elapsed time, so no zone offset may be applied
        sTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Maps a position in the camera's "video_capability" JSON array to the level value stored
     * there, so [0, 2] gives {0→0, 1→2}. It is filled in onLoadFinished, read by the level dialog
     * and by handlePlaySuccess, and being static it is shared by every instance of this activity.
     */
    private static final HashMap<Integer, Integer> sVidCapMap = new HashMap<>();
    /**
     * Cleared in onCreate and set in onBackPressed just before the activity goes back.
     */
    public static volatile boolean sExiting = false;
    /**
     * Started in maybeValidateUser right before startRealPlay and stopped when message 102
     * arrives, so it spans the time from the play request to the success message.
     */
    private final Trace mLiveStartTrace = FirebasePerformance.getInstance().newTrace("live_view_delay");
    /**
     * Elapsed milliseconds of the current recording, reset to 0 in startRecording and raised by
     * 1000 on each timer tick.
     */
    private final AtomicLong mRecordTime = new AtomicLong();
    /**
     * Runs every background job in this activity (SDK calls, file moves, provider updates) and is
     * shut down in onDestroy.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();
    /**
     * One reusable discovery window on the local network. onPreExecute starts Bonjour with this
     * activity as listener, the background step only waits, and both a normal finish and a cancel
     * stop Bonjour. Callers cancel and reset it before each execute.
     */
    private final AsyncTask<Void, Void, Void> mDiscoverTask = new AsyncTask<Void, Void, Void>(mTaskExecutor) {
        @Override
        protected Void doInBackground(Void... voids) {
            // Sets the longest time discovery stays open, 7,500 ms, unless onDeviceFound cancels
            // it sooner.
            SystemClock.sleep(7500);
            return null;
        }

        @Override
        protected void onCancelled() {
            mOneStepMan.stopBonjour();
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // Reuses onCancelled so a window that ends on time stops Bonjour in the same way as a
            // cancelled one.
            onCancelled();
        }

        @Override
        protected void onPreExecute() {
            mOneStepMan.startBonjour(EzVizLivePlayerActivity.this);
        }
    };
    /**
     * Drives the recording timer label once a second while mIsRecording is set; startRecording
     * starts it and stopRecording cancels it.
     */
    private final HandledRunnable mRecordRunner = new HandledRunnable() {
        @Override
        public void run() {
            // getAndAdd returns the old value before adding, so the first tick shows "00:00", the
            // next "00:01", and so on.
            mRecordTimer.setText(sTimeFormatter.format(new Date(mRecordTime.getAndAdd(1000))));
            executeDelayed(1000);
        }
    };
    private final HandledRunnable mFlowRunner = new HandledRunnable() {
        @Override
        public void run() {
            // Once onDestroy has released the player and nulled it, the runner returns before
            // queuing itself again, so the sampling loop ends.
            if (mEZPlayer == null) {
                return;
            }
            long flow = mEZPlayer.getStreamFlow();
            // The stream flow counter only grows while a stream lives, so the rate is the
            // difference from the last sample. It is clamped at zero so a smaller reading never
            // shows a negative rate. The difference covers 2.5 s, so it is scaled to one second.
            // For example, 250,000 followed by 262,500 shows "5.00 kb/s ".
            long bytesSec = Math.max(flow - mStreamFlow, 0) * 1000 / 2500;
            // Keeps this reading as the base for the next 2.5 s difference.
            mStreamFlow = flow;
            String text = String.format("%.2f kb/s ", bytesSec / 1000F);
            mFlowRate.setText(text);
            executeDelayed(2500);
        }
    };
    /**
     * Retries playback if the device has a connection and the stream is neither starting (1) nor
     * playing (3). It is scheduled with a 1,500 ms delay from onLoadFinished and
     * handleNetworkChange, and is run directly by the play button.
     */
    private final HandledRunnable mReconnectRunner = new HandledRunnable() {
        @Override
        public void run() {
            // With no connection it does nothing; a later network callback schedules another try.
            if (!App.isConnected(EzVizLivePlayerActivity.this)) {
                return;
            }
            if (mStatus != 1 && mStatus != 3) {
                maybeResume();
                // On a LAN the same task object is cancelled and reset before it runs again, which
                // reopens the discovery window so onDeviceFound can turn P2P on.
                if (App.isOnLAN(EzVizLivePlayerActivity.this)) {
                    mDiscoverTask.cancel(true);
                    mDiscoverTask.reset();
                    mDiscoverTask.execute(true);
                }
            }
        }
    };
    private ConnectivityManager mConnMan;
    private AnimationDrawable mTalkDrawable;
    private AudioManager mAudioMan;
    private BottomSheetBehavior mPanTiltBehavior;
    private BottomSheetBehavior mTalkBehavior;
    private ImageButton mCapture;
    private ImageButton mPlayToggle;
    private ImageButton mSoundToggle;
    private ImageButton mPanTilt;
    private ImageButton mFlipImage;
    private ImageButton mMirrorImage;
    private RelativeLayout mTalkButtonWrapper;
    private Button mVideoLevelBtn;
    private Button mTalkButton;
    private ImageButton mRecord;
    private TextView mFlowRate;
    private TextView mPlayerStatus;
    private TextView mRecordTimer;
    private ImageButton mTalkListen;
    private LinearLayout mPanTiltSheet;
    private LinearLayout mTalkSheet;
    /**
     * Last cumulative stream flow reading from the player, used by mFlowRunner to compute the
     * rate.
     */
    private long mStreamFlow;
    private SurfaceHolder mHolder;
    private EZPlayer mEZPlayer;
    private EZDeviceInfo mDeviceInfo;
    private ZoomLayout mZoomLayout;
    private TableLayout mPtzWrapper;
    private EZConstants.EZTalkbackCapability mTalkbackCapability;
    /**
     * Path of the clip being recorded in the app's media directory. It is set on a worker thread
     * when recording starts and read on the main thread when recording stops, so the file can be
     * moved.
     */
    private String mLocalFile;
    // Playback state: 0, 2 and 4 may start playing; 1 is starting, 3 is playing
    private int mStatus;
    /**
     * Current level value, which also indexes R.array.video_level for the button label. The level
     * dialog changes it before the choice is applied.
     */
    private int mVideoLevel;
    private boolean mSupportsListen;
    private boolean mSupportsMirror;
    private boolean mSupportsPTZ;
    private volatile boolean mIsRecording;
    /**
     * Whether the user wants to hear the stream. It is saved across recreation, and
     * configureSoundToggle reads it to open or close the player's sound.
     */
    private volatile boolean mListening;
    private volatile boolean mMicOn;
    private OurNetworkCallback mNetworkCallback;
    private OneStepWifiConfigurationManager mOneStepMan;
    /**
     * The button whose click was waiting for a permission, so onRequestPermissionsResult can
     * replay it.
     */
    private View mClickedView;
    /**
     * Starts as true so the first play attempt is not blocked before the row or initData has
     * reported the camera state.
     */
    private volatile boolean mOnline = true;
    /**
     * The user's play/stop intent. Automatic resumes only happen while it is true, the play button
     * flips it, and it is saved across recreation.
     */
    private volatile boolean mShouldRestart = true;

    /**
     * Inflates the views, wires the bottom sheets and talk controls, and restores the two saved
     * flags. Playback does not start here; onPostCreate and the loader start it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears the static flag, because an earlier instance may have left it set on back press.
        sExiting = false;

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_ezviz_live_player);

        mAudioMan = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mConnMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        mPlayerArea = findViewById(R.id.player_area);
        mZoomLayout = findViewById(R.id.zoomer);
        mPlayerView = findViewById(R.id.player);
        // The holder is only handed to the player later, in setupPlayer, once a player exists.
        mHolder = mPlayerView.getHolder();

        mPlayerStatus = findViewById(R.id.player_status);
        mRecordTimer = findViewById(R.id.record_timer);
        mPlayerOptions = findViewById(R.id.player_options);

        mPlayToggle = findViewById(R.id.player_toggle);
        mSoundToggle = findViewById(R.id.sound_toggle);
        mFlipImage = findViewById(R.id.flipImage);
        mMirrorImage = findViewById(R.id.mirrorImage);

        mFlowRate = findViewById(R.id.flow_rate);
        mVideoLevelBtn = findViewById(R.id.video_level);

        mControlsArea = findViewById(R.id.controls_area);
        mPanTilt = findViewById(R.id.pan_tilt);
        // Stays hidden until onLoadFinished reads PTZ support from the camera row.
        mPanTilt.setVisibility(View.GONE);
        mTalkListen = findViewById(R.id.talk_listen);
        mCapture = findViewById(R.id.capture);
        mRecord = findViewById(R.id.record);

        mPanTiltSheet = findViewById(R.id.pan_tilt_control);
        mPanTiltBehavior = BottomSheetBehavior.from(mPanTiltSheet);
        // A peek height of 0 means a collapsed sheet shows nothing; stopPlaying and setupUI then
        // hide the sheets outright.
        mPanTiltBehavior.setPeekHeight(0);
        mTalkSheet = findViewById(R.id.talk_control);
        mTalkBehavior = BottomSheetBehavior.from(mTalkSheet);
        mTalkBehavior.setPeekHeight(0);

        // One callback serves both sheets, so closing or hiding either one, the pan-tilt sheet
        // included, turns talk off and stops voice talk. Only full duplex turns talk on as soon as
        // the sheet expands; half duplex waits for a press on the talk button in onTouch.
        BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(@NonNull View sheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(@NonNull View sheet, int state) {
                if (mEZPlayer == null) {
                    return;
                }
                if (state == BottomSheetBehavior.STATE_EXPANDED) {
                    if (mTalkbackCapability == EZConstants.EZTalkbackCapability.EZTalkbackFullDuplex) {
                        mTalkDrawable.start();
                        mEZPlayer.setVoiceTalkStatus(true);
                    }
                } else if (state == BottomSheetBehavior.STATE_COLLAPSED) {
                    // Forces the peek back to 0 in case the sheet was given a peek while it was
                    // open.
                    BottomSheetBehavior.from(sheet).setPeekHeight(0);
                    mTalkDrawable.stop();
                    mTalkDrawable.selectDrawable(0);
                    mEZPlayer.setVoiceTalkStatus(false);
                    mEZPlayer.stopVoiceTalk();
                    // Talk was started after closeSound in onClick, so the sound button and the
                    // player's sound are reapplied from the current flags.
                    configureSoundToggle();
                } else if (state == BottomSheetBehavior.STATE_HIDDEN) {
                    mTalkDrawable.stop();
                    mTalkDrawable.selectDrawable(0);
                    mEZPlayer.setVoiceTalkStatus(false);
                    mEZPlayer.stopVoiceTalk();
                    configureSoundToggle();
                }
            }
        };

        mPanTiltBehavior.addBottomSheetCallback(sheetCallback);
        mTalkBehavior.addBottomSheetCallback(sheetCallback);

        Toolbar bar = findViewById(R.id.ptzbar);
        // Both sheet toolbars use the same menu, whose close item hides both sheets in
        // onMenuItemClick.
        bar.inflateMenu(R.menu.bottom_sheet_bar_menu);
        bar.setOnMenuItemClickListener(this);

        mPtzWrapper = findViewById(R.id.ptz_wrapper);
        // Pan buttons use touch rather than click, so pressing starts movement and lifting stops
        // it.
        findViewById(R.id.pan_down).setOnTouchListener(this);
        findViewById(R.id.pan_left).setOnTouchListener(this);
        findViewById(R.id.pan_right).setOnTouchListener(this);
        findViewById(R.id.pan_up).setOnTouchListener(this);

        bar = findViewById(R.id.talkbar);
        bar.inflateMenu(R.menu.bottom_sheet_bar_menu);
        bar.setOnMenuItemClickListener(this);

        mTalkButtonWrapper = findViewById(R.id.talk_btn_wrapper);
        mTalkButton = findViewById(R.id.talk_btn);
        // The talk button's background must be an AnimationDrawable; it is animated while talk is
        // active and reset to frame 0 when talk stops.
        mTalkDrawable = (AnimationDrawable) mTalkButton.getBackground();

        String ip = BaseUtil.getMaskIpAddress(this);
        // The manager is used only to start and stop Bonjour discovery for mDiscoverTask.
        mOneStepMan = new OneStepWifiConfigurationManager(this, ip);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("listening")) {
                mListening = savedInstanceState.getBoolean("listening");
            }
            if (savedInstanceState.containsKey("restart")) {
                mShouldRestart = savedInstanceState.getBoolean("restart");
            }

            // mCameraName is an inherited field here, and the title shows it until the loader sets
            // the name from the row.
            getSupportActionBar().setTitle(mCameraName);
        }
    }

    /**
     * Derives the sound button and the player's sound from the player, mMicOn, mSupportsListen,
     * mListening and mStatus. Without a player it only disables the button. The branches below set
     * enabled again after the first setEnabled call, so the final state is enabled exactly when
     * mMicOn is set and status is 3. Sound opens only when listening is also supported and wanted.
     */
    private void configureSoundToggle() {
        if (mEZPlayer == null) {
            mSoundToggle.setImageResource(R.drawable.volume_off);
            mSoundToggle.setEnabled(false);
            return;
        }
        mSoundToggle.setEnabled(mSupportsListen && mMicOn && mStatus == 3);
        if (mMicOn && mStatus == 3) {
            if (mSupportsListen) {
                if (mListening) {
                    mSoundToggle.setImageResource(R.drawable.volume_high);
                    mSoundToggle.setEnabled(true);
                    mEZPlayer.openSound();
                } else {
                    mSoundToggle.setImageResource(R.drawable.volume_off);
                    mSoundToggle.setEnabled(true);
                    mEZPlayer.closeSound();
                }
            } else {
                mSoundToggle.setImageResource(R.drawable.volume_off);
                mSoundToggle.setEnabled(true);
                // Without listen support the wish to listen is cleared, so a tap, which flips
                // mListening, returns here to false.
                mListening = false;
                mEZPlayer.closeSound();
            }
        } else {
            mSoundToggle.setImageResource(R.drawable.volume_off);
            mSoundToggle.setEnabled(false);
            mEZPlayer.closeSound();
        }
    }

    /**
     * Both the rationale dialog and the direct request use request code 100, the only code
     * onRequestPermissionsResult replays.
     */
    private void maybeGetMicrophonePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            showMicrophonePermissionRationale();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
        }
    }

    /**
     * Skips when finishing, when the user has stopped playback, or when it is already playing;
     * status 1 is not excluded here, but mReconnectRunner filters it out first.
     */
    private void maybeResume() {
        if (isFinishing() || !mShouldRestart || mStatus == 3) {
            return;
        }
        startPlaying();
    }

    /**
     * Gate before playback: when validation is required it shows biometrics or a password dialog,
     * and userValidated comes back through maybeResume. Otherwise it starts real play only from
     * states 0, 2 or 4, so a repeat call while starting or playing does not restart the stream.
     * The toggle icon becomes stop either way.
     */
    @Override
    void maybeValidateUser() {
        if (Persistence.isValidationRequired(this)) {
            if (mBiometricCapable) {
                useBiometrics();
            } else {
                showPasswordDialog(false);
            }
        } else {
            Persistence.saveBackgroundTime(this, Persistence.TWO_WEEKS_FROM_START);
            if ((mStatus == 0 || mStatus == 4 || mStatus == 2) && mEZPlayer != null) {
                mStatus = 1;
                // The trace is started before startRealPlay so its span includes the request
                // itself; the attributes are attached after.
                mLiveStartTrace.start();
                mEZPlayer.startRealPlay();
                mLiveStartTrace.putAttribute("device_id", mDeviceId);
                mLiveStartTrace.putAttribute("serial_number", mSerialNumber);
            }
            mPlayToggle.setImageResource(R.drawable.exo_icon_stop);
        }
    }

    // Move the file to public directories
    private File moveFile(File original, String type) {
        // Builds <public dir of type>/<app name>/<camera name>/<same file name>; for example a
        // clip with DIRECTORY_MOVIES ends up under Movies/<app name>/<camera name>/.
        File publicDirectory = Environment.getExternalStoragePublicDirectory(type);
        File appDirectory = new File(publicDirectory, getString(R.string.app_name));
        File dstDirectory = new File(appDirectory, mCameraName);
        dstDirectory.mkdirs();

        File newLocation = new File(dstDirectory, original.getName());
        // renameTo only reports success as a boolean, so a failed move returns null and the caller
        // shows it as a save failure.
        boolean result = original.renameTo(newLocation);
        return result ? newLocation : null;
    }

    @Override
    public void onBackPressed() {
        // Set before super so the flag is already true while the activity goes back.
        sExiting = true;
        super.onBackPressed();
    }

    /**
     * Sends one PTZ command on the executor, off the main thread. An SDK exception is only
     * printed; the pan failure snackbar comes from message 124 in handleMessage instead.
     */
    private void sendPan(final EZConstants.EZPTZCommand cmd, final EZConstants.EZPTZAction act) {
        mTaskExecutor.execute(() -> {
            try {
                EZGlobalSDK.getInstance().controlPTZ(mSerialNumber, 1, cmd, act, 1);
            } catch (BaseException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Applies mVideoLevel on the camera on a worker thread, and after a successful SDK call writes
     * it to every camera row with this serial. On failure the loader is restarted, so mVideoLevel
     * and the button label go back to the stored value.
     */
    private void setVideoLevel() {
        new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean success = false;
                EZGlobalSDK client = EZGlobalSDK.getInstance();
                try {
                    success = client.setVideoLevel(mSerialNumber, 1, mVideoLevel);
                } catch (BaseException e) {
                    e.printStackTrace();
                }
                if (success) {
                    ContentValues values = new ContentValues();
                    values.put("video_level", mVideoLevel);
                    EzVizLivePlayerActivity context = EzVizLivePlayerActivity.this;
                    context.getContentResolver().update(
                            CamerasTable.CONTENT_URI,
                            values,
                            "serial_number = ?",
                            new String[]{mSerialNumber}
                    );
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (!success) {
                    LoaderManager.getInstance(EzVizLivePlayerActivity.this).restartLoader(0, null, EzVizLivePlayerActivity.this);
                }
            }
        }.execute(true);
    }

    /**
     * Makes sure the SDK is set up, creates the player only on the first call, and sends its
     * messages to handleMessage through a Handler built on this activity. Every call stops current
     * playback and applies mKeyCode as the verify code.
     */
    private void setupPlayer() {
        if (EZGlobalSDK.getInstance() == null) {
            App.initEzViz();
        }

        if (mEZPlayer == null) {
            mEZPlayer = EZGlobalSDK.getInstance().createPlayer(mSerialNumber, 1);
            mEZPlayer.setHandler(new Handler(this));

            // Now that we have a player created, we can initialize the surface
            mEZPlayer.setSurfaceHold(mHolder);
            // Add a callback so that we know when the surface dies
            mHolder.addCallback(this);
        }

        // Playback is stopped before the verify code changes, so a stream never runs under an old
        // code.
        stopPlaying();
        mEZPlayer.setPlayVerifyCode(mKeyCode);
    }

    /**
     * Sizes the player from the orientation and mAspect, taken as height divided by width, then
     * runs a short zoom settle animation. In portrait a non-4:3 camera fills the width, so 1080 px
     * at 0.5625 gives 1080×607.
     */
    @Override
    void setupUI() {
        mPanTiltBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mTalkBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        int height = mPlayerOptions.getHeight();

        int pWidth, pHeight;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            show();

            // For 4:3 the height is what is left after the status bar, action bar, sheet peek and
            // options bar. With density 3, a 2340 px screen, a 72 px status bar, a 168 px action
            // bar and a 144 px options bar, the peek is max(480+168, 648) = 648, the height 1308
            // and the width 1308 / 1.333 ≈ 981.
            if (mAspect == 4 / 3F) {
                int bottomSheetPeek = (int) (160f * dm.density);
                int del = (int) (2 * 108f * dm.density);
                bottomSheetPeek = Math.max(bottomSheetPeek + mActionBarHeight, del);
                pHeight = dm.heightPixels - mStatusBarHeight - mActionBarHeight - bottomSheetPeek - height;
                pWidth = (int) (pHeight / mAspect);
            } else {
                pWidth = dm.widthPixels;
                pHeight = (int) (pWidth * mAspect);
            }

            mControlsArea.setVisibility(View.VISIBLE);
        } else {
            hide();

            // INVARIANT: width is never bigger than the screen width on rotate
            pHeight = dm.heightPixels - height;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                pHeight += mStatusBarHeight;
            }
            pWidth = (int) (pHeight / mAspect);
            // Clamps to the screen width and then lowers the width one pixel at a time until the
            // height fits; on a 1280×1080 screen at 0.5625 the first pass gives 1280×720 and
            // stops.
            if (pWidth > dm.widthPixels) {
                // progressively shave pixels off height until we fit the width
                pWidth = dm.widthPixels;
                while (true) {
                    pHeight = (int) (pWidth * mAspect);
                    if (pHeight <= dm.heightPixels - height) {
                        break;
                    }
                    pWidth--;
                }
            }

            mControlsArea.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mPlayerArea.getLayoutParams();
        // The outer area spans the full screen width, while the zoom layout and the surface get
        // the computed size, centred inside it by the layout.
        lp.width = dm.widthPixels;
        lp.height = pHeight;

        RelativeLayout.LayoutParams zoomParams =
                (RelativeLayout.LayoutParams) mZoomLayout.getLayoutParams();
        zoomParams.width = pWidth;
        zoomParams.height = pHeight;

        FrameLayout.LayoutParams svParams = (FrameLayout.LayoutParams) mPlayerView.getLayoutParams();
        svParams.width = pWidth;
        svParams.height = pHeight;

        mPlayerArea.requestLayout();

        // Start zoomed out, then animate to the resting zoom and lock it as the minimum
        if (mAspect == 4 / 3F) {
            mZoomLayout.setMinZoom(0.75F, 0);
            mZoomLayout.zoomTo(0.75F, false);
            new HandledRunnable() {
                @Override
                public void run() {
                    mZoomLayout.zoomTo(1.25F, true);
                }
            }.executeDelayed(500);
            new HandledRunnable() {
                @Override
                public void run() {
                    mZoomLayout.setMinZoom(1.25F, 0);
                }
            }.executeDelayed(1000);
        } else {
            mZoomLayout.setMinZoom(0.9F, 0);
            mZoomLayout.zoomTo(0.9F, false);
            new HandledRunnable() {
                @Override
                public void run() {
                    mZoomLayout.zoomTo(1F, true);
                }
            }.executeDelayed(500);
            new HandledRunnable() {
                @Override
                public void run() {
                    mZoomLayout.setMinZoom(1F, 0);
                }
            }.executeDelayed(1000);
        }
    }

    /**
     * Shown when the system advises a rationale; OK asks again with code 100, and Cancel just
     * closes, so nothing is replayed.
     */
    private void showMicrophonePermissionRationale() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setCancelable(false);
        b.setTitle(R.string.dialog_microphone_permission_title);
        b.setMessage(R.string.dialog_microphone_permission_msg);
        b.setNegativeButton(android.R.string.cancel, null);
        b.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
        });
        mAlert = b.create();
        mAlert.show();
    }

    /**
     * Lists the camera's supported levels in array order, labelled through R.array.video_level,
     * and pre-checks the entry whose value equals mVideoLevel, or none (-1). With {0→0, 1→2} and
     * level 2 the choices are labels 0 and 2, with the second checked. OK applies the choice,
     * Cancel reloads the stored level, and closing the dialog reruns setupUI.
     */
    private void showVideoLevelDialog() {
        Resources res = getResources();
        String[] levels = res.getStringArray(R.array.video_level);
        CharSequence[] choices = new CharSequence[sVidCapMap.size()];
        for (int i = 0; i < sVidCapMap.size(); i++) {
            choices[i] = levels[sVidCapMap.get(i)];
        }
        int checked = -1;
        for (Map.Entry<Integer, Integer> entry : sVidCapMap.entrySet()) {
            if (entry.getValue() == mVideoLevel) {
                checked = entry.getKey();
                break;
            }
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setCancelable(false);
        b.setTitle(R.string.dialog_select_video_level_title);
        b.setSingleChoiceItems(choices, checked, (dialog, which) -> {
            // A tap only changes the field; nothing reaches the camera until OK, which is why
            // Cancel must reload the row.
            mVideoLevel = sVidCapMap.get(which);
        });
        b.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        });
        b.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            setVideoLevel();
        });
        b.setOnCancelListener(dialog -> {
            setupUI();
        });
        b.setOnDismissListener(dialog -> {
            setupUI();
        });
        mAlert = b.create();
        mAlert.show();
    }

    /**
     * Shows a message and returns when there is no connection or the camera is offline, otherwise
     * shows "connecting" and goes through validation. mShouldRestart is set last so later
     * automatic retries stay enabled.
     */
    private void startPlaying() {
        if (!App.isConnected(this)) {
            StyledSnackbar.make(mPlayerView, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
            return;
        }

        if (!mOnline) {
            // stopPlaying hides the status label, so the offline text is set after it.
            stopPlaying();
            mPlayerStatus.setText(R.string.offline);
            mPlayerStatus.setVisibility(View.VISIBLE);
            return;
        }

        mPlayerStatus.setText(R.string.connecting);
        mPlayerStatus.setVisibility(View.VISIBLE);

        maybeValidateUser();

        mShouldRestart = true;
    }

    /**
     * The pressed icon is set even on a repeat call, but the timer and snackbar start only once;
     * it runs only after startLocalRecordWithFile has reported success.
     */
    private void startRecording() {
        mRecord.setImageResource(R.drawable.ic_btn_record_pressed);
        if (mIsRecording) {
            return;
        }
        mRecordTime.set(0);
        mIsRecording = true;
        mRecordRunner.execute();
        mRecordTimer.setVisibility(View.VISIBLE);
        StyledSnackbar.make(mPlayerView, R.string.recording_started, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Returns the screen to the stopped state: a running or starting stream moves to status 2,
     * controls and sheets are closed, and flow sampling stops.
     */
    private void stopPlaying() {
        // Cancels a pending retry so a user stop is not undone by a queued reconnect.
        mReconnectRunner.cancel();

        // Local recording ends before stopRealPlay stops the stream it records.
        stopRecording();

        mPlayerStatus.setVisibility(View.GONE);

        if ((mStatus == 1 || mStatus == 3) && mEZPlayer != null) {
            mStatus = 2;
            mEZPlayer.stopRealPlay();
        }

        // Runs after the status change, so the sound button sees a non-playing state, closes sound
        // and disables itself.
        configureSoundToggle();

        mPlayToggle.setImageResource(R.drawable.exo_icon_play);
        mPanTilt.setEnabled(false);
        mFlipImage.setEnabled(false);
        mMirrorImage.setEnabled(false);
        mTalkListen.setEnabled(false);
        mCapture.setEnabled(false);
        mRecord.setEnabled(false);

        mPanTiltBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mTalkBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        mFlowRunner.cancel();
        mFlowRate.setText("0.00 kb/s");
    }

    /**
     * Calls stopLocalRecord whenever a player exists, even without a recording, and clears the
     * record icon. The timer reset and snackbar happen only when a recording was active.
     */
    private void stopRecording() {
        if (mEZPlayer != null) {
            mEZPlayer.stopLocalRecord();
        }
        mRecord.setImageDrawable(null);
        if (!mIsRecording) {
            return;
        }
        mRecordRunner.cancel();
        mRecordTimer.setVisibility(View.GONE);
        mIsRecording = false;
        StyledSnackbar.make(mPlayerView, R.string.recording_stopped, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mEZPlayer != null) {
            // Re-attaches a new surface after recreation; surfaceDestroyed detaches it so the
            // player stops holding the old one.
            mEZPlayer.setSurfaceHold(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mEZPlayer != null) {
            mEZPlayer.setSurfaceHold(null);
        }
    }

    @Override
    void userValidated() {
        super.userValidated();
        maybeResume();
    }

    /**
     * Handles every button. Nothing runs without a connection. Actions that need a permission
     * store the button in mClickedView and ask first, and file work runs on the executor with the
     * result shown in a snackbar.
     */
    @Override
    public void onClick(View view) {
        if (!App.isConnected(this)) {
            StyledSnackbar.make(mPlayerView, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
            return;
        }

        int id = view.getId();
        if (id == R.id.player_toggle) {
            // Stop clears mShouldRestart so reconnects and resumes leave playback alone; play sets
            // it and runs the reconnect check at once.
            if (mShouldRestart) {
                mShouldRestart = false;
                stopPlaying();
            } else {
                mShouldRestart = true;
                mReconnectRunner.execute();
            }
        } else if (id == R.id.sound_toggle) {
            mListening = !mListening;
            configureSoundToggle();
        } else if (id == R.id.video_level) {
            showVideoLevelDialog();
        } else if (id == R.id.pan_tilt) {
            // The sheet is given the controls area's height so it covers exactly the controls
            // while open.
            CoordinatorLayout.LayoutParams lp =
                    new CoordinatorLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            mControlsArea.getHeight()
                    );
            lp.setBehavior(mPanTiltBehavior);
            mPanTiltSheet.setLayoutParams(lp);
            mPanTiltBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else if (id == R.id.flipImage) {
            StyledSnackbar.make(mFlipImage, R.string.flip_image, Snackbar.LENGTH_LONG).show();
            mTaskExecutor.execute(() -> {
                CameraRequest.flipImage(mDeviceId);
            });
        } else if (id == R.id.mirrorImage) {
            mTaskExecutor.execute(() -> {
                CameraRequest.mirrorImage(mDeviceId);
            });
        } else if (id == R.id.talk_listen) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                mClickedView = mTalkListen;
                maybeGetMicrophonePermission();
            } else {
                // Sound is closed before talk starts; the talk sheet opens only when message 113
                // arrives, and closing it reapplies the sound settings.
                mEZPlayer.closeSound();
                mEZPlayer.startVoiceTalk();
                StyledSnackbar.make(mPlayerView, R.string.start_voice_session, Snackbar.LENGTH_SHORT).show();
            }
        } else if (id == R.id.capture) {
            // Before Android 11 writing to public storage needs the storage permission
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mClickedView = mCapture;
                maybeGetSdCardPermission();
            } else {
                // Saves a snapshot to Pictures/<app name>/<camera name>/<timestamp>.jpg. A
                // capturePicture result of 0 counts as success, and the media scanner then
                // supplies the URI for the view action. A null URI or any other result offers a
                // retry that clicks capture again.
                new AsyncTask<Void, Void, Integer>(mTaskExecutor) {
                    // Set on the worker thread and read in onPostExecute, so the scanner receives
                    // the same path that was captured.
                    private File mFile;

                    @Override
                    protected Integer doInBackground(Void... voids) {
                        String name = sFormatter.format(new Date()) + ".jpg";

                        mFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        mFile = new File(mFile, getString(R.string.app_name));
                        mFile = new File(mFile, mCameraName);
                        mFile.mkdirs();
                        mFile = new File(mFile, name);

                        return mEZPlayer.capturePicture(mFile.getPath());
                    }

                    @Override
                    protected void onPostExecute(Integer integer) {
                        if (integer != null && integer == 0) {
                            MediaScannerConnection.scanFile(
                                    EzVizLivePlayerActivity.this,
                                    new String[] {mFile.getPath()},
                                    new String[] { "image/jpeg" },
                                    (path, uri) -> {
                                        Snackbar snackbar;
                                        if (uri == null) {
                                            snackbar = StyledSnackbar.make(mPlayerView, R.string.capture_failed_to_save, Snackbar.LENGTH_INDEFINITE);
                                            snackbar.setAction(R.string.retry, v -> {
                                                mCapture.performClick();
                                            });
                                        } else {
                                            snackbar = StyledSnackbar.make(mPlayerView, R.string.image_capture_success, Snackbar.LENGTH_LONG);
                                            snackbar.setAction(R.string.view_image, v -> {
                                                Intent img = new Intent(Intent.ACTION_VIEW);
                                                img.setDataAndType(uri, "image/jpeg");
                                                img.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                img = Intent.createChooser(img, getString(R.string.view_image));
                                                startActivity(img);
                                            });
                                        }
                                        snackbar.show();
                                    }
                            );
                        } else {
                            Snackbar snackbar = StyledSnackbar.make(mPlayerView, R.string.capture_failed, Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction(R.string.retry, v -> mCapture.performClick());
                            snackbar.show();
                        }
                    }
                }.execute(true);
            }
        } else if (id == R.id.record) {
            if (mIsRecording) {
                // Stopping the recording first ends the file before it is moved.
                stopRecording();
                // Wait for the recording to be finalized before moving it
                File recorded = new File(mLocalFile);
                // Moves the finished clip from the app's media directory to Movies/<app
                // name>/<camera name>/. A missing source, a failed rename or a missing target
                // yields null, which shows a retry that clicks record again.
                new AsyncTask<Void, Void, File>(mTaskExecutor) {
                    @Override
                    protected File doInBackground(Void... voids) {
                        // Waits 3,000 ms before moving the clip so the recorder can finish
                        // writing it.
                        SystemClock.sleep(3000);
                        File f = null;
                        if (recorded.exists()) {
                            f = moveFile(recorded, Environment.DIRECTORY_MOVIES);
                            if (f == null || !f.exists()) {
                                f = null;
                            }
                        }
                        return f;
                    }

                    @Override
                    protected void onPostExecute(File file) {
                        if (file == null) {
                            Snackbar snackbar = StyledSnackbar.make(mPlayerView, R.string.recording_failed_to_save, Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction(R.string.retry, v -> mRecord.performClick());
                            snackbar.show();
                        } else {
                            MediaScannerConnection.scanFile(
                                    EzVizLivePlayerActivity.this,
                                    new String[] {file.getPath()},
                                    new String[] {"video/mp4"},
                                    (path, uri) -> {
                                        Snackbar snackbar;
                                        if (uri == null) {
                                            snackbar = StyledSnackbar.make(mPlayerView, R.string.recording_failed_to_save, Snackbar.LENGTH_INDEFINITE);
                                            snackbar.setAction(R.string.retry, v -> mRecord.performClick());
                                        } else {
                                            snackbar = StyledSnackbar.make(mPlayerView, R.string.video_capture_success, Snackbar.LENGTH_INDEFINITE);
                                            snackbar.setAction(R.string.view_clip, v -> {
                                                Intent clip = new Intent(Intent.ACTION_VIEW);
                                                clip.setDataAndType(uri, "video/mp4");
                                                clip.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                clip = Intent.createChooser(clip, getString(R.string.view_clip));
                                                startActivity(clip);
                                            });
                                        }
                                        snackbar.show();
                                    }
                            );
                        }
                    }
                }.execute(true);
            } else {
                // Before Android 11 writing to public storage needs the storage permission
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    mClickedView = mRecord;
                    maybeGetSdCardPermission();
                } else {
                    // Starts a local recording into the app's first external media directory,
                    // named by timestamp; the player's return value decides between startRecording
                    // and a retry snackbar.
                    new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
                        @Override
                        protected Boolean doInBackground(Void... voids) {
                            String name = sFormatter.format(new Date()) + ".mp4";
                            // Recording goes to the app's own media directory first; the clip is
                            // moved to public Movies only when it stops.
                            File dir = getExternalMediaDirs()[0];
                            dir.mkdirs();
                            File retval = new File(dir, name);
                            mLocalFile = retval.getPath();
                            return mEZPlayer.startLocalRecordWithFile(mLocalFile);
                        }

                        @Override
                        protected void onPostExecute(Boolean started) {
                            if (started) {
                                startRecording();
                            } else {
                                Snackbar snackbar = StyledSnackbar.make(mPlayerView, R.string.recording_failed, Snackbar.LENGTH_INDEFINITE);
                                snackbar.setAction(R.string.retry, v -> mRecord.performClick());
                                snackbar.show();
                            }
                        }
                    }.execute(true);
                }
            }
        }
    }

    /**
     * Loader 0 returns the single camera row whose serial is appended to the content URI.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this,
                Uri.withAppendedPath(CamerasTable.CONTENT_URI, mSerialNumber),
                null, null, null, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.live_view_menu, menu);
        return true;
    }

    /**
     * Stops taking new background work, restores normal audio for doorbells in case talk left it
     * in call mode, ends discovery, releases the player and turns P2P off.
     */
    @Override
    public void onDestroy() {
        // shutdown rejects new tasks but lets already queued ones finish.
        mTaskExecutor.shutdown();

        if (mAudioMan != null && CameraUtils.isDoorbell(mHardwareId)) {
            mAudioMan.setMode(AudioManager.MODE_NORMAL);
            mAudioMan.setSpeakerphoneOn(false);
        }

        mDiscoverTask.cancel(true);

        if (mEZPlayer != null) {
            mEZPlayer.release();
            // Nulling the player makes mFlowRunner, configureSoundToggle and the sheet callback
            // treat the player as gone.
            mEZPlayer = null;
        }

        EZGlobalSDK.enableP2P(false);

        super.onDestroy();
    }

    /**
     * Reacts only to the camera with our serial: it turns P2P on and cancels discovery, whose
     * onCancelled stops Bonjour.
     */
    @Override
    public void onDeviceFound(DeviceInfo info) {
        String serialnumber = info.getSerialNo();
        if (!TextUtils.isEmpty(mSerialNumber) && (mSerialNumber.equals(serialnumber))) {
            new HandledRunnable() {
                @Override
                public void run() {
                    EZGlobalSDK.enableP2P(true);
                }
            }.execute();

            mDiscoverTask.cancel(true);
        }
    }

    @Override
    public void onDeviceLost(DeviceInfo deviceInfo) {
    }

    @Override
    public void onError(String s, int i) {
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The close item hides both sheets; the shared sheet callback then ends any voice talk.
        if (menuItem.getItemId() == R.id.close) {
            mPanTiltBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            mTalkBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        }
        return false;
    }

    /**
     * Copies the camera row into fields and views, where 1 means true for each flag column, and
     * finishes the activity if the camera is in sleep mode. Talk capability 1 maps to full duplex,
     * 3 to half duplex and anything else to no support. Visibility and sound updates run even
     * without a row, using the previous values.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            boolean sleeping = 1 == cursor.getInt(cursor.getColumnIndex("sleep_mode"));
            if (sleeping) {
                finish();
                return;
            }

            mOnline = 1 == cursor.getInt(cursor.getColumnIndex("online"));
            mSupportsListen = 1 == cursor.getInt(cursor.getColumnIndex("supports_listen"));
            mMicOn = 1 == cursor.getInt(cursor.getColumnIndex("microphone"));
            mSupportsPTZ = 1 == cursor.getInt(cursor.getColumnIndex("supports_ptz"));
            mSupportsMirror = 1 == cursor.getInt(cursor.getColumnIndex("supports_mirror"));

            mCameraName = cursor.getString(cursor.getColumnIndex("name"));
            if (!isFinishing()) {
                getSupportActionBar().setTitle(mCameraName);
            }

            int capability = cursor.getInt(cursor.getColumnIndex("talk_capability"));
            switch (capability) {
                case 1:
                    mTalkbackCapability = EZConstants.EZTalkbackCapability.EZTalkbackFullDuplex;
                    break;
                case 3:
                    mTalkbackCapability = EZConstants.EZTalkbackCapability.EZTalkbackHalfDuplex;
                    break;
                default:
                    mTalkbackCapability = EZConstants.EZTalkbackCapability.EZTalkbackNoSupport;
                    break;
            }

            // The map is static, so it is cleared before refilling or entries from another camera
            // would remain; if the JSON fails to parse it stays empty, giving an empty level
            // dialog and no automatic level change.
            sVidCapMap.clear();
            try {
                JSONArray opts = new JSONArray(cursor.getString(cursor.getColumnIndex("video_capability")));
                for (int i = 0; i < opts.length(); i++) {
                    sVidCapMap.put(i, opts.getInt(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mVideoLevel = cursor.getInt(cursor.getColumnIndex("video_level"));
            String[] levels = getResources().getStringArray(R.array.video_level);
            // The level value indexes the label array, so level 2 shows the third string of
            // R.array.video_level.
            mVideoLevelBtn.setText(levels[mVideoLevel]);
        }

        if (mTalkbackCapability == EZConstants.EZTalkbackCapability.EZTalkbackFullDuplex
            || mTalkbackCapability == EZConstants.EZTalkbackCapability.EZTalkbackHalfDuplex) {
            mTalkListen.setVisibility(View.VISIBLE);
        } else {
            mTalkListen.setVisibility(View.GONE);
        }

        if (mSupportsPTZ) {
            mPanTilt.setVisibility(View.VISIBLE);
        } else {
            mPanTilt.setVisibility(View.GONE);
        }

        if (mSupportsMirror) {
            mFlipImage.setVisibility(View.VISIBLE);
            mMirrorImage.setVisibility(View.GONE);
        } else {
            mFlipImage.setVisibility(View.GONE);
            mMirrorImage.setVisibility(View.GONE);
        }

        configureSoundToggle();

        Toolbar toolbar = findViewById(R.id.talkbar);
        if (mTalkbackCapability == EZConstants.EZTalkbackCapability.EZTalkbackHalfDuplex) {
            toolbar.setSubtitle(R.string.half_duplex);
            // Half duplex needs push-to-talk, so the talk button and its wrapper send presses to
            // onTouch.
            mTalkButtonWrapper.setOnTouchListener(this);
            mTalkButton.setOnTouchListener(this);
        } else {
            toolbar.setSubtitle(null);
        }

        // Each load ends by scheduling a reconnect check 1,500 ms later, so a refresh after
        // onResume or onNewIntent restarts playback if it is not running.
        mReconnectRunner.executeSingular(1500);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Takes the camera to show from the intent extras, where a missing key keeps the current
     * value, except the hardware id, which becomes null. A new serial resets listening, zoom scale
     * and the restart flag. It then clears this device's notifications, rebuilds the player,
     * resets P2P and discovery, refreshes the device state and restarts the loader. An empty
     * device id finishes the activity.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            String lastSerial = extras.getString("extra_camera_serial_number", mSerialNumber);
            // An empty serial returns early, before the player, the data refresh and the loader.
            if (TextUtils.isEmpty(lastSerial)) {
                return;
            }

            if (!lastSerial.equals(mSerialNumber)) {
                mListening = false;
                mCurrentScale = 1f;
                mShouldRestart = true;
            }

            mCameraName = extras.getString("extra_camera_name", mCameraName);
            mSerialNumber = lastSerial;
            mKeyCode = extras.getString("extra_camera_key_code", mKeyCode);
            mDeviceId = extras.getString("extra_device_id", mDeviceId);
            mHardwareId = extras.getString("extra_hardware_id");
            mAspect = CameraUtils.getAspect(mHardwareId);

            NotificationManagerCompat notifications = NotificationManagerCompat.from(this);
            // Both cancels use the device id as tag, so only this camera's video and doorbell
            // notices are removed.
            notifications.cancel(mDeviceId, R.string.notif_channel_group_id_video);
            notifications.cancel(mDeviceId, R.string.notif_channel_group_id_doorbell);
            NotificationUtils.maybeDismissSummaryNotice(this);

            getSupportActionBar().setTitle(mCameraName);
        }

        if (TextUtils.isEmpty(mDeviceId)) {
            finish();
            return;
        }

        stopPlaying();

        setupPlayer();

        // P2P stays off until discovery finds this camera again on the local network.
        EZGlobalSDK.enableP2P(false);
        mDiscoverTask.cancel(true);
        mDiscoverTask.reset();

        if (App.isConnected(this)) {
            initData();
        }

        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            Intent camera = new Intent(this, CameraSettingsActivity.class);
            camera.putExtra("device_id", mDeviceId);
            camera.putExtra("camera_type", 0);
            startActivity(camera);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * On a fresh start the launch intent goes through onNewIntent; after recreation only the
     * player and data are set up again, and onResume restarts the loader.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (savedInstanceState == null) {
            // This fires the loader if applicable
            onNewIntent(getIntent());
        }
        else {
            NotificationUtils.maybeDismissSummaryNotice(this);
            if (TextUtils.isEmpty(mDeviceId)) {
                finish();
                return;
            }

            setupPlayer();

            if (App.isConnected(this)) {
                initData();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        AccountUser user = AccountUser.getUser(this);

        MenuItem settings = menu.findItem(R.id.settings);
        // Camera settings are offered only to the account owner.
        settings.setVisible(user.isAccountOwner());

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the player's messages through the Handler built in setupPlayer and ignores them
     * once finishing. 102 ends the start trace and enables the controls, 103 reports failure, 113
     * opens the talk sheet (with in-call speaker audio for doorbells), 114 offers a talk retry,
     * 115 restores normal audio for doorbells, and 124 reports a pan failure. It always returns
     * false.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (isFinishing()) {
            return false;
        }
        switch (message.what) {
            case 102:
                mLiveStartTrace.stop();
                handlePlaySuccess();
                break;
            case 103:
                handlePlayFail();
                break;
            case 113:
                // Voice talk started
                CoordinatorLayout.LayoutParams lp =
                        new CoordinatorLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                mControlsArea.getHeight()
                        );
                lp.setBehavior(mTalkBehavior);
                mTalkSheet.setLayoutParams(lp);
                mTalkBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                if (CameraUtils.isDoorbell(mHardwareId)) {
                    mAudioMan.setMode(AudioManager.MODE_IN_CALL);
                    mAudioMan.setSpeakerphoneOn(true);
                }
                break;
            case 114:
                Snackbar snackbar = StyledSnackbar.make(mPlayerView, R.string.voice_session_failed, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.retry, view -> mTalkListen.performClick());
                snackbar.show();
                break;
            case 115:
                if (CameraUtils.isDoorbell(mHardwareId)) {
                    mAudioMan.setMode(AudioManager.MODE_NORMAL);
                    mAudioMan.setSpeakerphoneOn(false);
                }
                break;
            case 124:
                StyledSnackbar.make(mPlayerView, R.string.pan_tilt_fail, Snackbar.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only code 100 with the first permission granted replays the stored click; the stored
        // view is cleared either way.
        if (requestCode == 100
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onClick(mClickedView);
        }
        mClickedView = null;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume reloads the camera row, and the load schedules a reconnect check.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // These two keys are the ones onCreate restores.
        outState.putBoolean("listening", mListening);
        outState.putBoolean("restart", mShouldRestart);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (isFinishing()) {
            return;
        }

        // Unregisters any callback left from before so only one is ever registered.
        if (mNetworkCallback != null) {
            mConnMan.unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }

        // Watches networks with internet access over cellular, Wi-Fi or Ethernet; each gain or
        // loss resets playback.
        NetworkRequest.Builder request = new NetworkRequest.Builder();
        request.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        request.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        request.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        mNetworkCallback = new OurNetworkCallback();
        mConnMan.registerNetworkCallback(request.build(), mNetworkCallback);
    }

    @Override
    public void onStop() {
        // Stops the stream without clearing mShouldRestart, so a later load after returning
        // resumes it.
        stopPlaying();

        if (mNetworkCallback != null) {
            mConnMan.unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }

        super.onStop();
    }

    /**
     * Pan buttons send START on press and STOP on release, with a matching pad image; the talk
     * button keeps half-duplex talk on while held. It returns true for these views so the release
     * event is still delivered after the press.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!App.isConnected(this)) {
            StyledSnackbar.make(mPlayerView, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
            return super.onTouchEvent(event);
        }

        int id = view.getId();
        if (id == R.id.pan_up) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mPtzWrapper.setBackgroundResource(R.drawable.ptz_up);
                sendPan(
                        EZConstants.EZPTZCommand.EZPTZCommandUp,
                        EZConstants.EZPTZAction.EZPTZActionSTART
                );
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                mPtzWrapper.setBackgroundResource(R.drawable.ptz_normal);
                sendPan(
                        EZConstants.EZPTZCommand.EZPTZCommandUp,
                        EZConstants.EZPTZAction.EZPTZActionSTOP
                );
            }
            return true;
        } else if (id == R.id.pan_left) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mPtzWrapper.setBackgroundResource(R.drawable.ptz_left);
                sendPan(
                        EZConstants.EZPTZCommand.EZPTZCommandLeft,
                        EZConstants.EZPTZAction.EZPTZActionSTART
                );
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                mPtzWrapper.setBackgroundResource(R.drawable.ptz_normal);
                sendPan(
                        EZConstants.EZPTZCommand.EZPTZCommandLeft,
                        EZConstants.EZPTZAction.EZPTZActionSTOP
                );
            }
            return true;
        } else if (id == R.id.pan_right) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mPtzWrapper.setBackgroundResource(R.drawable.ptz_right);
                sendPan(
                        EZConstants.EZPTZCommand.EZPTZCommandRight,
                        EZConstants.EZPTZAction.EZPTZActionSTART
                );
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                mPtzWrapper.setBackgroundResource(R.drawable.ptz_normal);
                sendPan(
                        EZConstants.EZPTZCommand.EZPTZCommandRight,
                        EZConstants.EZPTZAction.EZPTZActionSTOP
                );
            }
            return true;
        } else if (id == R.id.pan_down) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mPtzWrapper.setBackgroundResource(R.drawable.ptz_down);
                sendPan(
                        EZConstants.EZPTZCommand.EZPTZCommandDown,
                        EZConstants.EZPTZAction.EZPTZActionSTART
                );
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                mPtzWrapper.setBackgroundResource(R.drawable.ptz_normal);
                sendPan(
                        EZConstants.EZPTZCommand.EZPTZCommandDown,
                        EZConstants.EZPTZAction.EZPTZActionSTOP
                );
            }
            return true;
        } else if (id == R.id.talk_btn || id == R.id.talk_btn_wrapper) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mTalkDrawable.start();
                mEZPlayer.setVoiceTalkStatus(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                mTalkDrawable.stop();
                mTalkDrawable.selectDrawable(0);
                mEZPlayer.setVoiceTalkStatus(false);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void handleNetworkChange() {
        // The discovery task is cancelled and reset so a later reconnect on a LAN can run it again
        // on the new network.
        mDiscoverTask.cancel(true);
        mDiscoverTask.reset();

        stopPlaying();
        EZGlobalSDK.enableP2P(false);

        // The "connecting" label and stop icon only appear when the user still wants playback; the
        // scheduled retry follows either way.
        if (mShouldRestart) {
            mPlayerStatus.setText(R.string.connecting);
            mPlayerStatus.setVisibility(View.VISIBLE);
            mPlayToggle.setImageResource(R.drawable.exo_icon_stop);
        }
        mReconnectRunner.executeSingular(1500);
    }

    /**
     * stopPlaying moves a starting stream to status 2, so the next reconnect check may try again.
     */
    private void handlePlayFail() {
        mPlayerStatus.setVisibility(View.VISIBLE);
        mPlayerStatus.setText(R.string.connection_failed);

        stopPlaying();
    }

    /**
     * Marks the stream as playing, enables the controls and turns sound on by default, then tunes
     * the level, with index 0 of sVidCapMap as the automatic cap. With {0→1, 1→2}, a metered
     * network lowers level 2 to 1 and shows a notice, while an unmetered one raises level 1 to 2.
     */
    private void handlePlaySuccess() {
        mFlowRunner.execute();
        mStatus = 3;
        mPlayerStatus.setVisibility(View.GONE);
        mVideoLevelBtn.setEnabled(true);
        mPanTilt.setEnabled(true);
        mFlipImage.setEnabled(true);
        mMirrorImage.setEnabled(true);
        mTalkListen.setEnabled(true);
        mCapture.setEnabled(true);
        mRecord.setEnabled(true);

        // Each successful start turns listening on, whatever value was saved earlier.
        mListening = true;
        mEZPlayer.openSound();
        configureSoundToggle();

        HashMap<Integer, Integer> capability = sVidCapMap;
        Integer autoCap = capability.get(0);
        if (autoCap == null) {
            return;
        }
        if (App.isOnMeteredConnection(this)) {
            if (mVideoLevel > autoCap) {
                mVideoLevel = autoCap;
                setVideoLevel();

                StyledSnackbar.make(mPlayerView, R.string.metered_network, Snackbar.LENGTH_LONG).show();
            }
        } else if (mVideoLevel == autoCap && capability.get(1) != null) {
            mVideoLevel = capability.get(1);
            setVideoLevel();
        }
    }

    /**
     * On the executor it fetches the device, marks it online when its status is 1, reads the first
     * camera's level, and writes both to the row for this serial. If no device info comes back,
     * mOnline is already false when the exception is caught and printed, and the row is not
     * updated.
     */
    private void initData() {
        mTaskExecutor.execute(() -> {
            try {
                EZGlobalSDK client = EZGlobalSDK.getInstance();
                mDeviceInfo = client.getDeviceInfo(mSerialNumber);

                mOnline = mDeviceInfo != null && mDeviceInfo.getStatus() == 1;
                EZCameraInfo cameraInfo = mDeviceInfo.getCameraInfoList().get(0);
                mVideoLevel = cameraInfo.getVideoLevel().getVideoLevel();

                ContentValues values = new ContentValues();
                values.put("online", mOnline);
                values.put("video_level", mVideoLevel);
                getContentResolver().update(
                        Uri.withAppendedPath(CamerasTable.CONTENT_URI, mSerialNumber), values, null, null
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * A gain and a loss of a matching network lead to the same reset through handleNetworkChange.
     */
    private class OurNetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(@NonNull Network network) {
            new HandledRunnable() {
                @Override
                public void run() {
                    handleNetworkChange();
                }
            }.execute();
        }

        @Override
        public void onLost(@NonNull Network network) {
            new HandledRunnable() {
                @Override
                public void run() {
                    handleNetworkChange();
                }
            }.execute();
        }
    }
}
