/*
 * Runs a device panel screen that drives Z-Wave operations for the device in mDeviceId. A
 * broadcast receiver, registered from onStart to onStop, turns matching ACTION_ZWAVE_* events into
 * state changes, snackbars and dialogs. An add, remove, learn or confirmed replace sets
 * mZwaveState, and startWizard starts a timeout monitor. A complete, failed or cancelled event
 * resets the state to Z_NONE and stops the monitor. The monitor runs once a second on
 * App.sScheduledExecutor under the activity's lock, and on timeout it broadcasts
 * ACTION_ZWAVE_FAILED back to the same receiver. The class also drives the app bar, the tabs and
 * the security frame.
 */
package com.telvilix.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.fragments.panels.StatusFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.commands.HelixRequest;
import com.telvilix.util.Features;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class BaseHelixActivity extends BaseActivity
{

    /** Z-Wave operation states. */
    private static final int Z_NONE = -1;
    /**
     * Every state but Z_NONE means an operation is running, and the state picks the title of the
     * result dialog and the text of the progress snackbar.
     */
    private static final int Z_REMOVING = 0;
    private static final int Z_ADDING = 1;
    private static final int Z_REPLACING = 2;
    private static final int Z_JOINING_NETWORK = 3;
    private static final int Z_LEAVE_NETWORK = 4;
    private static final int Z_LEARN_CLASSIC = 5;

    /**
     * Latest pass of mProgressMonitor on the shared executor; it is written only while the
     * activity's lock is held, by startMonitoringProgress and by the monitor itself.
     */
    private Future<?> mFuture;
    /**
     * Wall-clock start, in milliseconds, of the current timeout window; each
     * startMonitoringProgress call resets it, so every progress event restarts the count.
     */
    private long mStartTime;
    /**
     * Length of the window in milliseconds, such as 60000 for most steps or 240000 for the CSA key
     * step.
     */
    private long mTimeoutLimit;

    /**
     * Each pass runs on an executor thread and schedules the next one 1000 ms later while a
     * snackbar is showing. With a 60000 ms limit started at t, passes run near t, t+1000, and so
     * on; the first one past t+60000 sends the failure broadcast, which the receiver handles on
     * the main thread. Once mSnackbar is null, no further pass is scheduled.
     */
    private final Runnable mProgressMonitor = new Runnable() {
        @Override
        public void run() {
            // Same lock as the synchronized start and stop methods, so a pass cannot reschedule
            // itself while another thread swaps or cancels mFuture.
            synchronized (BaseHelixActivity.this) {
                // A pass whose future was cancelled while it waited for the lock ends here.
                if (Thread.interrupted()) {
                    return;
                }
                if (mSnackbar != null) {
                    long elapsed = System.currentTimeMillis() - mStartTime;
                    // The failure broadcast only reaches mReceiver while the activity is started,
                    // because the receiver is unregistered in onStop.
                    if (elapsed > mTimeoutLimit) {
                        Intent intent = new Intent("ACTION_ZWAVE_FAILED");
                        intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
                        mBroadcastMan.sendBroadcast(intent);
                    } else {
                        mFuture = App.sScheduledExecutor.schedule(this, 1000, TimeUnit.MILLISECONDS);
                    }
                }
            }
        }
    };

    /**
     * The dialog currently kept by the activity. Each new dialog overwrites it, and most event
     * handlers dismiss the old one first; onDestroy dismisses whatever remains.
     */
    @Nullable
    private AlertDialog mAlert;
    /**
     * Positive button of the S2 key input dialog, captured in that dialog's show listener so the
     * text watcher can enable it.
     */
    private Button mButton;

    /** Reference to the AppBarLayout. */
    @NonNull
    AppBarLayout mAppBar;

    @UiThread @NonNull
    public TabLayout getTabs() {
        return mTabs;
    }

    @NonNull
    TabLayout mTabs;

    /** ID of the device whose panel is currently displayed. */
    @Nullable String mDeviceId;

    /** Type of the device whose panel is currently displayed. */
    @Nullable DeviceType mDeviceType;

    /** Sub-panel type of the device whose panel is currently displayed. */
    @Nullable SubPanelType mPanelType;

    /** True if the AppBarLayout is fully expanded; false otherwise. */
    boolean mIsAppBarFullyExpanded;

    /** True if the AppBarLayout is fully expanded; false otherwise. */
    @UiThread
    public boolean isAppBarFullyExpanded() {
        return mIsAppBarFullyExpanded;
    }

    private IntentFilter mIntentFilter;

    /**
     * Volatile because the monitor reads it on an executor thread. While it is non-null, the
     * monitor keeps rescheduling itself, and the optimize branch will not open a second snackbar.
     */
    private volatile Snackbar mSnackbar;

    /**
     * Written on the main thread by the receiver, by dialog buttons and by the snackbar's cancel
     * action.
     */
    private int mZwaveState = Z_NONE;

    /**
     * Returns one of the Z_ constants, with -1 when no operation is running.
     */
    public int getZwaveState() {
        return mZwaveState;
    }

    /**
     * The five digits the user typed in the S2 key input dialog; showAddingS2Dsk puts them in
     * front of the rest of the key it later receives.
     */
    private String mDeviceDsk;

    /**
     * All branches run on the main thread. Most of the in-progress and result branches return
     * early when mZwaveState is Z_NONE, so a late or repeated event after an operation ended
     * changes nothing. The replace and optimize branches instead require Z_NONE.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (TextUtils.isEmpty(action)) {
                return;
            }

            final String deviceId = intent.getStringExtra("EXTRA_DEVICE_ID");

            // Events for another Helix.
            if (TextUtils.isEmpty(deviceId) || !deviceId.equals(mDeviceId)) {
                return;
            }

            // The state is set before startWizard so the rebuilt options menu and later events see
            // the new operation.
            if (action.equals("ACTION_ZWAVE_ADD_NODE")) {
                mZwaveState = Z_ADDING;
                startWizard(deviceId);
                // The add request goes out from the executor thread 125 ms after the snackbar and
                // monitor are started, so the network call runs off the main thread.
                App.sScheduledExecutor.schedule(() -> {
                    CommPathChooser.getBestPath(deviceId).requestZwaveAddDevice(deviceId);
                }, 125L, TimeUnit.MILLISECONDS);
            } else if (action.equals("ACTION_ZWAVE_REMOVE_NODE")) {
                mZwaveState = Z_REMOVING;
                startWizard(deviceId);
                App.sScheduledExecutor.schedule(() -> {
                    CommPathChooser.getBestPath(deviceId).requestZwaveRemoveDevice(deviceId);
                }, 125L, TimeUnit.MILLISECONDS);
            } else if (action.equals("ACTION_ZWAVE_LEARN_NWI")) {
                mZwaveState = Z_JOINING_NETWORK;
                startWizard(deviceId);
            } else if (action.equals("ACTION_ZWAVE_LEARN_NWE")) {
                mZwaveState = Z_LEAVE_NETWORK;
                startWizard(deviceId);
            } else if (action.equals("ACTION_ZWAVE_LEARN_CLASSIC")) {
                mZwaveState = Z_LEARN_CLASSIC;
                startWizard(deviceId);
            } else if (action.equals("ACTION_ZWAVE_CANCELLED")) {
                if (mSnackbar != null) {
                    mSnackbar.dismiss();
                    mSnackbar = null;
                }

                mZwaveState = Z_NONE;
                invalidateOptionsMenu();
                stopMonitoringProgress();
            } else if (action.equals("ACTION_ZWAVE_COMPLETE")) {
                if (mZwaveState == Z_NONE) {
                    return;
                }

                // The node id defaults to 0 when absent. Names are requested only for ids above 1
                // and only after an add, and the request covers the one-node range from nodeId to
                // nodeId.
                int nodeId = intent.getIntExtra("EXTRA_NODE_ID", 0);
                if ((nodeId > 1) && (mZwaveState == Z_ADDING)) {
                    CommPathChooser.getBestPath(deviceId).requestZwaveDeviceNames(deviceId, nodeId, nodeId);
                }

                if (mAlert != null) {
                    mAlert.dismiss();
                    mAlert = null;
                }

                // The title is chosen from mZwaveState before the state is reset below, so this
                // order must be kept.
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseHelixActivity.this);
                if (mZwaveState == Z_REMOVING) {
                    builder.setTitle(R.string.dialog_zwave_remove_device_title);
                } else if (mZwaveState == Z_ADDING) {
                    builder.setTitle(R.string.dialog_zwave_add_device_title);
                } else if (mZwaveState == Z_REPLACING) {
                    builder.setTitle(R.string.dialog_replace_failed_node_confirm_title);
                } else if (mZwaveState == Z_JOINING_NETWORK) {
                    builder.setTitle("Join Network");
                } else if (mZwaveState == Z_LEAVE_NETWORK) {
                    builder.setTitle("Leave Network");
                } else if (mZwaveState == Z_LEARN_CLASSIC) {
                    builder.setTitle("Modify Network");
                }
                builder.setMessage(R.string.dialog_zwave_success_msg);
                builder.setPositiveButton(android.R.string.ok, null);
                mAlert = builder.create();
                mAlert.show();

                if (mSnackbar != null) {
                    mSnackbar.dismiss();
                    mSnackbar = null;
                }

                // Resetting to Z_NONE makes any later result events for this operation return
                // early.
                mZwaveState = Z_NONE;
                invalidateOptionsMenu();
                stopMonitoringProgress();
            } else if (action.equals("ACTION_ZWAVE_FAILED")) {
                // A timeout broadcast that arrives after the operation already ended is ignored
                // here.
                if (mZwaveState == Z_NONE) {
                    return;
                }

                if (mAlert != null) {
                    mAlert.dismiss();
                    mAlert = null;
                }

                // Same title choice as the success dialog, with the failure message instead.
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseHelixActivity.this);
                if (mZwaveState == Z_REMOVING) {
                    builder.setTitle(R.string.dialog_zwave_remove_device_title);
                } else if (mZwaveState == Z_ADDING) {
                    builder.setTitle(R.string.dialog_zwave_add_device_title);
                } else if (mZwaveState == Z_REPLACING) {
                    builder.setTitle(R.string.dialog_replace_failed_node_confirm_title);
                } else if (mZwaveState == Z_JOINING_NETWORK) {
                    builder.setTitle("Join Network");
                } else if (mZwaveState == Z_LEAVE_NETWORK) {
                    builder.setTitle("Leave Network");
                } else if (mZwaveState == Z_LEARN_CLASSIC) {
                    builder.setTitle("Modify Network");
                }
                builder.setMessage(R.string.dialog_zwave_failed_msg);
                builder.setPositiveButton(android.R.string.ok, null);
                mAlert = builder.create();
                mAlert.show();

                if (mSnackbar != null) {
                    mSnackbar.dismiss();
                    mSnackbar = null;
                }

                mZwaveState = Z_NONE;
                invalidateOptionsMenu();
                stopMonitoringProgress();
            } else if (action.equals("ACTION_ZWAVE_WAITING_S2_DSK")) {
                if (mZwaveState == Z_NONE) {
                    return;
                }
                // A key length of 0 or less, or a missing extra, cancels the whole operation on
                // the device and resets local state, without any dialog.
                int dskLen = intent.getIntExtra("dskLen", 0);
                if (dskLen > 0) {
                    // When "mode" is true the device supplies its key to show (CSA), with a 240 s
                    // window; otherwise the user must type five digits within 60 s.
                    boolean csa = intent.getBooleanExtra("mode", false);
                    if (csa) {
                        String dskIns = intent.getStringExtra("dsk");
                        showCSADialog(deviceId, dskIns);
                    } else {
                        showS2DskInputDialog(deviceId);
                    }
                    startMonitoringProgress(csa ? 240 * 1000L : 60 * 1000L);
                } else {
                    if (mSnackbar != null) {
                        mSnackbar.dismiss();
                        mSnackbar = null;
                    }

                    mZwaveState = Z_NONE;
                    CommPathChooser.getBestPath(mDeviceId).requestZwaveCancelOperation(deviceId);
                    invalidateOptionsMenu();
                    stopMonitoringProgress();
                }
            } else if (action.equals("ACTION_ZWAVE_IN_PROG_S2_LEARN")) {
                if (mZwaveState == Z_NONE) {
                    return;
                }

                if (mAlert != null) {
                    mAlert.dismiss();
                    mAlert = null;
                }

                // The key is read from the stored s2_dsk column of this device's row in
                // HelixesTable, as a JSON array of byte values.
                Cursor cursor = getContentResolver().query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId),
                        new String[]{ "s2_dsk" }, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String dskJson = cursor.getString(cursor.getColumnIndex("s2_dsk"));
                        if (!TextUtils.isEmpty(dskJson)) {
                            try {
                                JSONArray dskArr = new JSONArray(dskJson);
                                if (dskArr.length() > 0) {
                                    StringBuilder builder = new StringBuilder();
                                    // Each pair of bytes becomes one five-digit decimal group
                                    for (long i = 0 ; i < dskArr.length() ; i += 2) {
                                        if (builder.length() > 0) {
                                            builder.append("-");
                                        }
                                        String data1Str = String.format("%02X", dskArr.optInt((int) i) & 0xFF);
                                        String data2Str = String.format("%02X", dskArr.optInt((int) i + 1) & 0xFF);
                                        int dec = Integer.parseInt(data1Str + data2Str, 16);
                                        builder.append(String.format("%05d", dec));
                                    }
                                    // The first group always starts at index 0, so both spans
                                    // cover its five characters, which are shown in bold and
                                    // underlined.
                                    String[] sections = builder.toString().split("-");
                                    SpannableStringBuilder span = new SpannableStringBuilder(builder);
                                    StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                                    UnderlineSpan underlineSpan = new UnderlineSpan();
                                    span.setSpan(styleSpan, builder.indexOf(sections[0]),
                                            builder.indexOf(sections[0]) + sections[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    span.setSpan(underlineSpan, builder.indexOf(sections[0]),
                                            builder.indexOf(sections[0]) + sections[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    showS2LearnDsk(deviceId, span);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The cursor is closed whether or not a row or a key was found.
                    cursor.close();
                }
            } else if (action.equals("ACTION_ZWAVE_IN_PROG_S2_DSK")) {
                if (mZwaveState == Z_NONE) {
                    return;
                }

                if (mAlert != null) {
                    mAlert.dismiss();
                    mAlert = null;
                }

                int dskLen = intent.getIntExtra("dskLen", 0);
                if (dskLen > 0) {
                    // The received part of the key is shown after the digits the user typed
                    // earlier (mDeviceDsk).
                    String dskIns = intent.getStringExtra("dsk");
                    showAddingS2Dsk(deviceId, dskIns);
                } else {
                    if (mSnackbar != null) {
                        mSnackbar.dismiss();
                        mSnackbar = null;
                    }

                    mZwaveState = Z_NONE;
                    CommPathChooser.getBestPath(mDeviceId).requestZwaveCancelOperation(deviceId);
                    invalidateOptionsMenu();
                    stopMonitoringProgress();
                }
            } else if (action.equals("ACTION_ZWAVE_IN_PROG_S0_WARN")) {
                if (mZwaveState == Z_NONE) {
                    return;
                }

                // The warning dialog replaces mAlert without dismissing an earlier one, and the
                // operation's state is left unchanged.
                showS0WarningDialog();
            } else if (action.equals("ACTION_ZWAVE_IN_PROG")) {
                if (mZwaveState == Z_NONE) {
                    return;
                }

                // Snackbar text changes only while a wizard snackbar exists, and each event
                // restarts the 60 s window, so the timeout counts from the latest progress event.
                if (mSnackbar != null) {
                    if (mZwaveState == Z_REMOVING) {
                        mSnackbar.setText(getString(R.string.dialog_zwave_removing_device_msg));
                    } else if (mZwaveState == Z_ADDING) {
                        mSnackbar.setText(getString(R.string.dialog_zwave_adding_device_msg));
                    } else if (mZwaveState == Z_REPLACING) {
                        mSnackbar.setText(getString(R.string.dialog_replace_failed_node_confirm_replacing));
                    } else if (mZwaveState == Z_JOINING_NETWORK) {
                        mSnackbar.setText("Joining network");
                    } else if (mZwaveState == Z_LEAVE_NETWORK) {
                        mSnackbar.setText("Leaving network");
                    } else if (mZwaveState == Z_LEARN_CLASSIC) {
                        mSnackbar.setText("Modifying network");
                    }
                    startMonitoringProgress(60 * 1000L);
                }
            } else if (action.equals("ACTION_ZWAVE_WAITING")) {
                if (mZwaveState == Z_NONE) {
                    return;
                }

                if (mSnackbar != null) {
                    // Remove and leave share the exclusion text; add, replace and join share the
                    // inclusion text.
                    if ((mZwaveState == Z_REMOVING) || (mZwaveState == Z_LEAVE_NETWORK)) {
                        mSnackbar.setText(getString(R.string.dialog_zwave_follow_exclusion_instructions_msg));
                    } else if ((mZwaveState == Z_ADDING) || (mZwaveState == Z_REPLACING) ||
                            (mZwaveState == Z_JOINING_NETWORK)) {
                        mSnackbar.setText(getString(R.string.dialog_zwave_follow_include_instructions_msg));
                    } else if (mZwaveState == Z_LEARN_CLASSIC) {
                        mSnackbar.setText("CLASSIC");
                    }
                    startMonitoringProgress(60 * 1000L);
                }
            } else if (action.equals("ACTION_ZWAVE_REPLACE_NODE")) {
                if (mZwaveState != Z_NONE) {
                    return;
                }

                // A missing node id is passed on as -1. The replace does not start until the user
                // confirms the dialog.
                int failedId = intent.getIntExtra("EXTRA_NODE_ID", -1);
                showReplaceConfirmDialog(deviceId, failedId);
            } else if (action.equals("ACTION_ZWAVE_RESET_COMPLETE")) {
                // Shown in any state and not stored in mSnackbar, so it does not affect the
                // monitor.
                StyledSnackbar.make(mAppBar, R.string.toast_zwave_reset_complete, Snackbar.LENGTH_LONG).show();
            } else if (action.equals("ACTION_ZWAVE_OPTIMIZE_IN_PROG")) {
                if (mZwaveState != Z_NONE) {
                    return;
                }

                // An existing snackbar, whether from the wizard or from an earlier optimize event,
                // is left in place.
                if (mSnackbar != null) {
                    return;
                }

                // Stored in mSnackbar so the matching complete event can dismiss it. No monitor is
                // started for optimize.
                mSnackbar = StyledSnackbar.make(mAppBar, R.string.toast_zwave_optimize_in_prog, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.show();
            } else if (action.equals("ACTION_ZWAVE_OPTIMIZE_COMPLETE")) {
                if (mZwaveState != Z_NONE) {
                    return;
                }

                // Dismisses the optimize snackbar before showing the short completion message.
                if (mSnackbar != null) {
                    mSnackbar.dismiss();
                    mSnackbar = null;
                }

                StyledSnackbar.make(mAppBar, R.string.toast_zwave_optimize_complete, Snackbar.LENGTH_LONG).show();
            } else if (action.equals("ACTION_INSUFFICIENT_RESOURCES")) {
                // Cannot be dismissed by tapping outside or pressing back, and is not kept in
                // mAlert.
                new AlertDialog.Builder(BaseHelixActivity.this)
                        .setCancelable(false)
                        .setTitle(R.string.insufficient_resources_title)
                        .setMessage(R.string.insufficient_resources_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    };

    @MainThread
    public void setTopColors(@ColorInt int background, @ColorInt int statusBar) {
        // getSupportActionBar needs the toolbar set in onCreate, so this may only be called after
        // onCreate.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(background));
        getWindow().setStatusBarColor(statusBar);
    }

    /**
     * Determines whether {@link #mDeviceType} and {@link #mPanelType} have been set and provide
     * enough information to show the security frame
     *
     * @return True if the security frame can be shown; false if not
     */
    private boolean isSubPanelKnown() {
        if (mDeviceType == null) {
            return false;
        } else if (mPanelType == null) {
            return false;
        }

        return true;
    }

    /**
     * Turns off nested scrolling on the panel's content while locked, so its scrolls are not
     * passed up to the parent layout and the app bar stays as it is. The content is a
     * NestedScrollView with id scroller or, failing that, a RecyclerView with id list; anything
     * else is left as it is.
     */
    public void lockSecurityFrame(boolean locked) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_frame);
        // Nothing happens while no fragment or fragment view exists yet in main_frame.
        if (fragment == null) {
            return;
        }

        View root = fragment.getView();
        if (root == null) {
            return;
        }

        View nestedScrollingTarget = root.findViewById(R.id.scroller);
        if (nestedScrollingTarget instanceof NestedScrollView) {
            ViewCompat.setNestedScrollingEnabled(nestedScrollingTarget, !locked);
        } else {
            nestedScrollingTarget = root.findViewById(R.id.list);
            if (nestedScrollingTarget instanceof RecyclerView) {
                ViewCompat.setNestedScrollingEnabled(nestedScrollingTarget, !locked);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops setup when the base class has already chosen to finish.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.app_bar_main);

        // The filter names each action the receiver handles; an action left out here would never
        // reach mReceiver.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("ACTION_ZWAVE_CANCELLED");
        mIntentFilter.addAction("ACTION_ZWAVE_COMPLETE");
        mIntentFilter.addAction("ACTION_ZWAVE_FAILED");
        mIntentFilter.addAction("ACTION_ZWAVE_IN_PROG");
        mIntentFilter.addAction("ACTION_ZWAVE_IN_PROG_S2_DSK");
        mIntentFilter.addAction("ACTION_ZWAVE_IN_PROG_S2_LEARN");
        mIntentFilter.addAction("ACTION_ZWAVE_IN_PROG_S0_WARN");
        mIntentFilter.addAction("ACTION_ZWAVE_WAITING");
        mIntentFilter.addAction("ACTION_ZWAVE_WAITING_S2_DSK");
        mIntentFilter.addAction("ACTION_ZWAVE_ADD_NODE");
        mIntentFilter.addAction("ACTION_ZWAVE_LEARN_CLASSIC");
        mIntentFilter.addAction("ACTION_ZWAVE_LEARN_NWI");
        mIntentFilter.addAction("ACTION_ZWAVE_LEARN_NWE");
        mIntentFilter.addAction("ACTION_ZWAVE_REMOVE_NODE");
        mIntentFilter.addAction("ACTION_ZWAVE_REPLACE_NODE");
        mIntentFilter.addAction("ACTION_ZWAVE_OPTIMIZE_COMPLETE");
        mIntentFilter.addAction("ACTION_ZWAVE_OPTIMIZE_IN_PROG");
        mIntentFilter.addAction("ACTION_ZWAVE_RESET_COMPLETE");
        mIntentFilter.addAction("ACTION_INSUFFICIENT_RESOURCES");

        mAppBar = findViewById(R.id.appBar);
        // An offset of 0 means no part of the app bar is scrolled away, so only then does the flag
        // read as fully expanded.
        mAppBar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
            mIsAppBarFullyExpanded = (verticalOffset == 0);
        });
        // Must follow the mAppBar assignment, since setSecurityFrameVisible expands or collapses
        // it.
        setSecurityFrameVisible(false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mTabs = findViewById(R.id.main_tabs);
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed first.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isFinishing()) {
            return;
        }

        // Registration follows the visible lifetime, so events sent while the activity is stopped,
        // including a timeout failure, are not handled.
        mBroadcastMan.registerReceiver(mReceiver, mIntentFilter);
    }

    @Override
    protected void onStop() {
        mBroadcastMan.unregisterReceiver(mReceiver);

        super.onStop();
    }

    /**
     * Forces the collapse state of the app bar, which shows/hides the security frame.
     *
     * @param visible True to show the security frame; it is also shown while in alarm.
     */
    public void setSecurityFrameVisible(boolean visible) {
        // An alarm forces the frame on. Then the device type and sub panel must both be set, and
        // the feature check for the device must allow it. For example, a request to hide while in
        // alarm still shows the frame if those checks pass, but an unknown sub panel always hides
        // it.
        visible = visible | StatusFragment.sInAlarm;
        visible = visible & isSubPanelKnown() & Features.getInstance().showSecurity(mDeviceId);

        View frame = findViewById(R.id.security_frame);
        if (visible) {
            frame.setVisibility(View.VISIBLE);
        } else {
            frame.setVisibility(View.GONE);
        }

        // Expanding or collapsing the app bar is animated; afterward nested scrolling is locked
        // only while in alarm, so the frame stays in place until the alarm clears.
        mAppBar.setExpanded(visible, true);
        lockSecurityFrame(StatusFragment.sInAlarm);
    }

    private void showAddingS2Dsk(String deviceId, String s2Dsk) {
        // For typed digits "12345" and a received part "67890-11111", the text becomes
        // "12345-67890-11111", and the typed group is shown in bold and underlined.
        String fullDsk = mDeviceDsk + "-" + s2Dsk;
        SpannableStringBuilder span = new SpannableStringBuilder(fullDsk);
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        span.setSpan(styleSpan, fullDsk.indexOf(mDeviceDsk),
                fullDsk.indexOf(mDeviceDsk) + mDeviceDsk.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(underlineSpan, fullDsk.indexOf(mDeviceDsk),
                fullDsk.indexOf(mDeviceDsk) + mDeviceDsk.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        View root = LayoutInflater.from(BaseHelixActivity.this).inflate(R.layout.dialog_zwave_s2dsk_key, null);
        TextView addingKey = root.findViewById(R.id.dsk_string);
        addingKey.setText(span);

        AlertDialog.Builder builder = new AlertDialog.Builder(BaseHelixActivity.this);
        builder.setTitle(R.string.dialog_adding_secure_device_title);
        builder.setView(root);
        // The dialog cannot be dismissed with back or an outside tap; OK only closes it, and
        // Cancel sends a cancel request to the device.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel,
                (dialog, which) -> CommPathChooser.getBestPath(mDeviceId).requestZwaveCancelOperation(deviceId));
        mAlert = builder.create();
        mAlert.show();
    }

    private void showCSADialog(String deviceId, String s2Dsk) {
        View root = LayoutInflater.from(BaseHelixActivity.this).inflate(R.layout.dialog_zwave_s2dsk_key, null);
        TextView dskString = root.findViewById(R.id.dsk_string);
        dskString.setText(s2Dsk);
        TextView instructions = root.findViewById(R.id.instructions);
        instructions.setVisibility(View.VISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(BaseHelixActivity.this);
        builder.setTitle(R.string.controller_security_key);
        builder.setView(root);
        builder.setPositiveButton(android.R.string.ok, null);
        // Cancel resets the local state and stops the timeout before it asks the device to cancel.
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            if (mSnackbar != null) {
                mSnackbar.dismiss();
            }
            mSnackbar =  null;

            mZwaveState = Z_NONE;
            stopMonitoringProgress();
            CommPathChooser.getBestPath(mDeviceId).requestZwaveCancelOperation(deviceId);
        });
        mAlert = builder.create();
        mAlert.show();
    }

    private void showReplaceConfirmDialog(String deviceId, int failedId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseHelixActivity.this);
        builder.setTitle(R.string.dialog_replace_failed_node_confirm_title);
        builder.setMessage(R.string.dialog_replace_failed_node_confirm_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        // mZwaveState becomes Z_REPLACING only on confirmation, and the replace request is sent at
        // once from the main thread, unlike the delayed add and remove requests.
        builder.setPositiveButton(R.string.dialog_replace_failed_node_confirm_replace, (dialog, which) -> {
            mZwaveState = Z_REPLACING;
            startWizard(deviceId);
            CommPathChooser.getBestPath(deviceId).requestZwaveReplaceFailedNode(deviceId, failedId);
        });
        mAlert = builder.create();
        mAlert.show();
    }

    private void showS0WarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseHelixActivity.this);
        builder.setTitle(R.string.device_security_s0_title);
        builder.setMessage(R.string.device_security_s0_message);
        builder.setPositiveButton(android.R.string.ok, null);
        mAlert = builder.create();
        mAlert.show();
    }

    private void showS2DskInputDialog(String deviceId) {
        View root = LayoutInflater.from(BaseHelixActivity.this).inflate(R.layout.dialog_zwave_s2dsk_input, null);
        TextInputEditText inputBox = root.findViewById(R.id.text_input_box);
        inputBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // OK stays disabled until the box holds exactly five characters.
                mButton.setEnabled((s.length() == 5));
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(BaseHelixActivity.this);
        builder.setView(root);
        builder.setTitle(R.string.device_security_key);
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            CommPathChooser.getBestPath(mDeviceId).requestZwaveCancelOperation(deviceId);
            if (mSnackbar != null) {
                mSnackbar.dismiss();
            }
            mSnackbar = null;

            mZwaveState = Z_NONE;
            invalidateOptionsMenu();
        });
        // The typed digits are kept in mDeviceDsk for the later key display, sent with
        // HelixRequest, and the 60 s timeout is restarted while the device works.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            mDeviceDsk = inputBox.getText().toString();
            HelixRequest.requestZwaveAddDeviceS2Dsk(deviceId, mDeviceDsk);
            startMonitoringProgress(60 * 1000L);
        });

        mAlert = builder.create();
        // The positive button exists only once the dialog is shown, so it is captured and disabled
        // in the show listener.
        mAlert.setOnShowListener(dialog -> {
            mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
            mButton.setEnabled(false);
        });
        // Skips showing the dialog when the activity is finishing.
        if (isFinishing()) {
            return;
        }
        mAlert.show();
    }

    private void showS2LearnDsk(String deviceId, SpannableStringBuilder span) {
        View root = LayoutInflater.from(BaseHelixActivity.this).inflate(R.layout.dialog_zwave_s2dsk_key, null);
        TextView dskString = root.findViewById(R.id.dsk_string);
        dskString.setText(span);
        TextView instructions = root.findViewById(R.id.instructions);
        instructions.setVisibility(View.VISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(BaseHelixActivity.this);
        builder.setTitle(R.string.controller_security_key);
        builder.setView(root);
        builder.setPositiveButton(android.R.string.ok, null);
        // Same cancel steps as the CSA dialog: local reset, stopping the monitor, then the cancel
        // request to the device.
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            if (mSnackbar != null) {
                mSnackbar.dismiss();
            }
            mSnackbar =  null;

            mZwaveState = Z_NONE;
            stopMonitoringProgress();
            CommPathChooser.getBestPath(mDeviceId).requestZwaveCancelOperation(deviceId);
        });
        mAlert = builder.create();
        mAlert.show();
    }

    /**
     * Stops any earlier chain first, so at most one timeout chain is tracked; the first pass runs
     * at once with a delay of 0.
     */
    private synchronized void startMonitoringProgress(long timeout) {
        stopMonitoringProgress();

        mTimeoutLimit = timeout;
        mStartTime = System.currentTimeMillis();
        mFuture = App.sScheduledExecutor.schedule(mProgressMonitor, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Sets up the indefinite snackbar whose presence keeps the monitor running, and starts a 60 s
     * window. Callers set mZwaveState before calling.
     */
    private void startWizard(String deviceId) {
        mSnackbar = StyledSnackbar.make(mAppBar,
                R.string.dialog_zwave_initializing_msg, Snackbar.LENGTH_INDEFINITE);
        // The snackbar's cancel action sends the cancel request, clears local state and rebuilds
        // the menu.
        mSnackbar.setAction(android.R.string.cancel, v -> {
            CommPathChooser.getBestPath(mDeviceId).requestZwaveCancelOperation(deviceId);
            mSnackbar = null;

            mZwaveState = Z_NONE;
            invalidateOptionsMenu();
        });
        mSnackbar.show();
        // Rebuilds the options menu now that an operation has begun.
        invalidateOptionsMenu();

        startMonitoringProgress(60 * 1000L);
    }

    /**
     * Cancelling mFuture stops a pass already scheduled, and purge drops the cancelled task from
     * the queue. remove() covers a pass queued without a future that has not run yet.
     */
    private synchronized void stopMonitoringProgress() {
        if (mFuture != null) {
            // Cancelling with interruption lets a pass that is waiting on the lock see the
            // interrupt and return without rescheduling.
            mFuture.cancel(true);
            mFuture = null;

            App.sScheduledExecutor.purge();
        }

        App.sScheduledExecutor.remove(mProgressMonitor);
    }
}
