/*
 * Shows and controls the arming state of one security panel, identified by mDeviceId, and turns
 * taps on four level buttons into arm, disarm and force-arm requests sent over the best path from
 * CommPathChooser. Cursor loaders with ids 0 to 6 read the device, panel and zone rows, and
 * onLoadFinished reacts to each one. The panel row is drawn by processPanelStatus, which also
 * starts the exit and entry countdown and the alarm colouring. Troubles, open zones and alarm
 * zones go as strings into one shared queue that mInfoRunner rotates through the info row.
 * Broadcasts about refused codes and open zones open the matching dialogs.
 */
package com.telvilix.fragments.panels.helix.security;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.BaseHelixActivity;
import com.telvilix.activities.DealerInfoActivity;
import com.telvilix.activities.HelixSettingsActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.activities.SystemEventsActivity;
import com.telvilix.activities.VirtualKeypadActivity;
import com.telvilix.adapters.ProtestingZonesCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.enums.helix.AlarmType;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.enums.helix.BussType;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.enums.igm.ZoneTextToken;
import com.telvilix.fragments.panels.StatusFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.users.HelixUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Demo;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.HandledRunnable;
import com.telvilix.util.Persistence;
import com.telvilix.util.Self;
import com.telvilix.util.SimpleReviewManager;
import com.telvilix.widgets.StyledSnackbar;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements OnPinEntryListener so the pin pad opened by showPinpad can hand the typed PIN back to
 * onPinEntered. The single onClick serves the four level buttons, the two arming option toggles
 * and the info row.
 */
public class HelixStatusFragment extends StatusFragment implements View.OnClickListener, HelixPinPadFragment.OnPinEntryListener
{
    /**
     * Set the first time an alarm moves the app to the security screen, so later panel rows during
     * the same alarm do not navigate again. checkForAlarms clears it once a row reports no alarm.
     */
    public static final AtomicBoolean sAlreadyNavigated = new AtomicBoolean();

    private ImageView mAlarmIcon;
    private LinearLayout mAlarmRow;
    private TextView mAlarmType;
    private AlertDialog mAlert;
    private boolean mArmNoEntryDelay;
    private boolean mArmSilent;
    private LinearLayout mArmingLevelsWrapper;
    /**
     * Last arming_protest flag seen. On SIMON_CONNECT a change of this flag makes
     * processPanelStatus reload the countdown even while the timer is running.
     */
    private boolean mArmingProtest;
    private boolean mBiometricCapable;
    private BiometricPrompt mBiometricPrompt;
    private boolean mBypassNotAllowed;
    /**
     * Level reported by the latest panel row, while mRequestedArmLevel holds the level last asked
     * for. Both start null and are seeded from the first row. While they differ,
     * setButtonsForArmLevel shows only the pulsing level 1 button.
     */
    private ArmingLevel mCurrentArmingLevel;
    private TextView mDelayStatus;
    private ImageButton mDelayToggle;
    /**
     * True once a disarm has gone out, so the first panel row that reads LEVEL_1 can offer the
     * review prompt a single time and then reset this flag.
     */
    private boolean mDisarmSent;
    /**
     * Pending run of mOptionsResetRunner. Each path that schedules a new one cancels the old one
     * first, so at most one reset is waiting. It is also cancelled when the panel falls back to
     * LEVEL_1.
     */
    private Future<?> mFuture;
    /**
     * Whether mInfoRunner is taken to be scheduled. Callers check it before starting the runner so
     * that two rotation chains do not run at once.
     */
    private boolean mHasInfoRunner;
    private boolean mInEntryDelay;
    private boolean mInExitDelay;
    private TextView mInfoLine;
    private View mInfoRow;
    private HandledRunnable mInfoRowRunner;
    private ImageButton mLevel1Button;
    private TextView mLevel1Text;
    private LinearLayout mLevel1Wrapper;
    private ImageButton mLevel2Button;
    private TextView mLevel2Text;
    private LinearLayout mLevel2Wrapper;
    private ImageButton mLevel3Button;
    private TextView mLevel3Text;
    private LinearLayout mLevel3Wrapper;
    private ImageButton mLevel4Button;
    private TextView mLevel4Text;
    private LinearLayout mLevel4Wrapper;
    private SubPanelType mPanelType;
    private ProtestingZonesCursorAdapter mProtestAdapter;
    /**
     * Set by loader 6: false while any unbypassed zone is open, otherwise true only if the link is
     * connected and the device is online. Only the LEVEL_1 text in processPanelStatus reads it.
     */
    private boolean mReadyToArm;
    private ArmingLevel mRequestedArmLevel;
    private ContentResolver mResolver;
    private Animation mShrinkPulse;
    private TextView mSoundStatus;
    private ImageButton mSoundToggle;
    /**
     * Guards startTimer so that only one countdown chain runs. While it is true,
     * processPanelStatus does not overwrite mTimeRemaining with the stored delay_timer value.
     */
    private boolean mTimerRunning;
    /**
     * Force-arm dialog, kept apart from mAlert so that both can be open at once. Every place that
     * dismisses it also drops mProtestAdapter, which feeds its list.
     */
    private volatile AlertDialog mZoneAlert;
    
    /**
     * Lines rotated through the info row. Trouble lines contain the text of the trouble template.
     * Open-zone lines are wrapped in "\0" at both ends, and alarm lines start with "\2" and end
     * with "\3". Each loader uses these marks to remove only its own lines through the iterator.
     */
    private final ConcurrentLinkedQueue<String> mInfoQueue = new ConcurrentLinkedQueue<>();
    
    /**
     * True while the shrink pulse plays on the level 1 button. getAndSet in setButtonsForArmLevel
     * lets repeated calls start the animation only once.
     */
    private final AtomicBoolean mShrinkPulseAnimating = new AtomicBoolean();
    /**
     * Runs the background part of verifyPermissions. onDestroy shuts it down.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();
    /**
     * Seconds left in the current exit or entry delay. It is loaded from the delay_timer column
     * and counted down once per tick by mDelayTimerRunner.
     */
    private final AtomicInteger mTimeRemaining = new AtomicInteger();
    /**
     * Starts at NONE so that isKeySwitch and the menu code have a value before the first panel row
     * is read.
     */
    private BussType mBussType = BussType.NONE;

    /**
     * Rotates mInfoQueue through the info row, one line each pass, and schedules the next pass
     * 2500 later. setInfoText(null) hides the row when the queue is empty.
     */
    private final HandledRunnable mInfoRunner = new HandledRunnable()
    {
        @Override
        public void run()
        {
            String info;

            // Empty queue: passes null, which makes setInfoText hide the row.
            if (mInfoQueue.isEmpty())
            {
                info = null;
            }
            else if (mInfoQueue.size() == 1)
            {
                // With a single line it is peeked rather than polled, so the line stays queued and
                // is shown again on every pass.
                info = mInfoQueue.peek();
            }
            else
            {
                // With several lines the head is taken off and put back at the tail. For the queue
                // [A, B, C], A is shown and the queue becomes [B, C, A]. An empty string is taken
                // off but never put back.
                info = mInfoQueue.poll();

                if (!TextUtils.isEmpty(info))
                {
                    mInfoQueue.add(info);
                }
            }

            setInfoText(info);

            // The result of executeDelayed is stored, so the flag goes false if the next pass
            // could not be scheduled.
            mHasInfoRunner = executeDelayed(2500);
        }
    };
    
    /**
     * Turns the silent and no-delay arming options back off in the stored panel row. It is
     * scheduled 30000 ms after either option is turned on, and it is run at once when the panel
     * returns to LEVEL_1.
     */
    private final Runnable mOptionsResetRunner = new Runnable()
    {
        @Override
        public void run()
        {
            final ContentValues values = new ContentValues();
            // A boxed Boolean, so that ContentValues.put uses its Boolean overload for both
            // columns.
            final Boolean value = false;
            
            values.put("arming_silent", value);
            values.put("arming_no_delay", value);
            // Writes through the same row URI that loader 1 reads. The click handlers use the
            // no_notice path instead.
            mResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId), values, null, null);
        }
    };
    
    /**
     * Counts the exit or entry delay down once per tick. It shows the time left on the second line
     * and stores it in delay_timer. startTimer starts it and stopTimer cancels it.
     */
    private final HandledRunnable mDelayTimerRunner = new HandledRunnable()
    {
        @Override
        public void run()
        {
            // getAndDecrement checks the old value. From 3 the ticks show 2, 1 and 0. The fourth
            // tick reads 0, leaves mTimeRemaining at -1 and takes the stop branch.
            if (mTimeRemaining.getAndDecrement() > 0)
            {
                // The text is only updated while the fragment is visible. The count and the stored
                // value keep going even when it is not.
                if (isVisible())
                {
                    final String time = getFormattedTimeRemaining();
                    String message = null;
                    
                    if (mInExitDelay)
                    {
                        message = getString(R.string.exit_delay_time, time);
                    }
                    else if (mInEntryDelay)
                    {
                        message = getString(R.string.entry_delay_time, time);
                    }
                    
                    if (!TextUtils.isEmpty(message))
                    {
                        mLine2.setText(message);
                    }
                }

                final ContentValues values = new ContentValues();

                // The remaining count is written to the row through the NO_NOTICE URI, so a
                // fragment rebuilt mid-delay can resume from delay_timer.
                values.put("delay_timer", mTimeRemaining.get());
                mResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI_NO_NOTICE, mDeviceId), values, null, null);
                executeDelayed(1000);
            }
            else
            {
                if (isVisible())
                {
                    mLine2.setText(null);
                }
                
                // Clearing the flag lets the next panel row reload mTimeRemaining and start a new
                // countdown.
                mTimerRunning = false;
                
                if (App.sDemoMode)
                {
                    // Demo mode has no panel to end the delay, so the arming sequence is completed
                    // locally.
                    Demo.completeArmingSequence(mResolver);
                }
            }
        }
    };
    
    /**
     * Handles panel replies that this screen must act on. onStart registers it for four actions
     * and onStop unregisters it.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String deviceId = intent.getStringExtra("EXTRA_DEVICE_ID");

            // Only broadcasts carrying this fragment's device id are handled. Broadcasts with no
            // action or no id are ignored.
            if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(deviceId) && deviceId.equals(mDeviceId))
            {
                if (action.equals("ACTION_INVALID_ACCESS_CODE"))
                {
                    // Restarts the info rotation that was cancelled when the request was sent,
                    // unless it already runs.
                    if (!mHasInfoRunner)
                    {
                        mHasInfoRunner = mInfoRunner.executeSingular(500);
                    }
    
                    // Reloads the panel row so the status lines redraw from stored state after the
                    // refused command.
                    LoaderManager.getInstance(HelixStatusFragment.this).restartLoader(1, null, HelixStatusFragment.this);
                    showInvalidAccessCode();
                }
                else if (action.equals("ACTION_PROTEST_OPEN_ZONES"))
                {
                    // A disarm request is never met with the force-arm dialog. Only arm requests
                    // offer to force past open zones.
                    if (mRequestedArmLevel != ArmingLevel.LEVEL_1)
                    {
                        showForceArmDialog();
                    }
                }
                else if (action.equals("ACTION_INVALID_USER_NUMBER"))
                {
                    if (!mHasInfoRunner)
                    {
                        mHasInfoRunner = mInfoRunner.executeSingular(500);
                    }
    
                    LoaderManager.getInstance(HelixStatusFragment.this).restartLoader(1, null, HelixStatusFragment.this);
                    showInvalidUserNumber();
                }
                else if (action.equals("ACTION_BYPASS_NOT_ALLOWED"))
                {
                    showBypassNotAllowed();
                }
            }
        }
    };

    /**
     * Sets each of the four buttons' icon and label from ArmingLevel. It is called after
     * configureForPanel, so the names given by the panel are used.
     */
    private void adjustArmingButtons()
    {
        mLevel1Button.setImageResource(ArmingLevel.LEVEL_1.getIconResourceId());
        mLevel1Text.setText(ArmingLevel.LEVEL_1.getButtonStringResourceId());
        mLevel2Button.setImageResource(ArmingLevel.LEVEL_2.getIconResourceId());
        mLevel2Text.setText(ArmingLevel.LEVEL_2.getButtonStringResourceId());
        mLevel3Button.setImageResource(ArmingLevel.LEVEL_3.getIconResourceId());
        mLevel3Text.setText(ArmingLevel.LEVEL_3.getButtonStringResourceId());
        mLevel4Button.setImageResource(ArmingLevel.LEVEL_4.getIconResourceId());
        mLevel4Text.setText(ArmingLevel.LEVEL_4.getButtonStringResourceId());
    }

    private void adjustArmingOptions()
    {
        mDelayToggle.setVisibility(View.GONE);
        mSoundToggle.setVisibility(View.GONE);

        for (ArmingLevel level : ArmingLevel.values())
        {
            if (!level.shouldHide())
            {
                if (mDelayToggle.getVisibility() == View.VISIBLE || mSoundToggle.getVisibility() == View.VISIBLE)
                {
                    break;
                }
                else
                {
                    if (level.allowsNoDelay())
                    {
                        mDelayToggle.setVisibility(View.VISIBLE);
                    }
                    
                    if (level.allowsArmSilent())
                    {
                        mSoundToggle.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
    
    /**
     * Reads alarm_type from the panel row. It sets the shared sInAlarm flag, swaps the zone
     * loaders and recolours the screen for either state. The activity's security frame is locked
     * while an alarm is active.
     */
    private void checkForAlarms(Cursor cursor)
    {
        int alarmColor;
        int alarmSysBarColor;
        final BaseHelixActivity activity = (BaseHelixActivity) getActivity();
        final AlarmType alarmType = AlarmType.getFromValue(cursor.getString(cursor.getColumnIndex("alarm_type")));
    
        sInAlarm = (alarmType != AlarmType.NO_ALARM);
    
        if (sInAlarm)
        {
            // During an alarm, loader 4 (open zones) gives way to loader 5 (zones in alarm for the
            // current level). The alarm-free branch does the reverse.
            LoaderManager.getInstance(this).destroyLoader(4);
            LoaderManager.getInstance(this).restartLoader(5, null, this);
            
            mAlarmRow.setVisibility(View.VISIBLE);
    
            alarmColor = getResources().getColor(R.color.alarm_color);
            alarmSysBarColor = getResources().getColor(R.color.alarm_color_sys_bar);
    
            // Makes sure the security frame is shown while in alarm. The lock at the end then
            // keeps it that way.
            activity.setSecurityFrameVisible(true);
    
            // An alarm type missing from these cases keeps whatever icon was set before.
            switch (alarmType)
            {
                case AUXILIARY:
                    mAlarmIcon.setImageResource(R.drawable.ic_alarm_auxiliary);
                    break;
                
                case CARBON_MONO:
                    mAlarmIcon.setImageResource(R.drawable.ic_alarm_carbon_monoxide);
                    break;
                
                case FIRE:
                    mAlarmIcon.setImageResource(R.drawable.ic_alarm_fire);
                    break;
                
                case HI_TEMP:
                    mAlarmIcon.setImageResource(R.drawable.ic_alarm_hi_temp);
                    break;
                
                case INTRUSION:
                    mAlarmIcon.setImageResource(R.drawable.ic_alarm_intruder);
                    break;
                
                case LOW_TEMP:
                    mAlarmIcon.setImageResource(R.drawable.ic_alarm_low_temp);
                    break;
                
                case PANIC:
                    mAlarmIcon.setImageResource(R.drawable.ic_alarm_panic);
                    break;
                
                case SILENT:
                    mAlarmIcon.setImageResource(R.drawable.ic_alarm_silent_panic);
                    break;
                    
                case TAMPER:
                    mAlarmIcon.setImageResource(R.drawable.ic_alarm_panel_tamper);
                    break;
                    
                case WATER_LEVEL:
                    mAlarmIcon.setImageResource(R.drawable.ic_alarm_water_leak);
                    break;
            }
            
            mAlarmType.setText(alarmType.getStringResourceId());
            mLine2.setText(R.string.disarm_to_silence);

            // The countdown is stopped in alarm because the second line now reads the disarm hint.
            // maybeShowZones then opens the security screen once per alarm.
            stopTimer();
            maybeShowZones();
        }
        else
        {
            LoaderManager.getInstance(this).restartLoader(4, null, this);
            LoaderManager.getInstance(this).destroyLoader(5);
            
            mAlarmRow.setVisibility(View.GONE);
            // Rearms the one-time navigation for the next alarm.
            sAlreadyNavigated.set(false);
    
            alarmColor = getResources().getColor(R.color.primary);
            alarmSysBarColor = getResources().getColor(android.R.color.transparent);
        }
    
        activity.setTopColors(alarmColor, alarmSysBarColor);
        // Tints the level icons red in alarm and primary otherwise. It also reapplies the toggle
        // colours through setToggle.
        setIconColors(alarmColor);

        activity.lockSecurityFrame(sInAlarm);
    }
    
    /**
     * Wipes the stored alarm and alarm-memory columns for the panel and its zones, but only when
     * the link is down. A connected panel supplies fresh alarm state itself. It uses the
     * activity's resolver because it runs before mResolver is assigned in onViewCreated.
     */
    private void clearAlarms()
    {
        if (!CommPathChooser.getBestPath(mDeviceId).isConnected())
        {
            final ContentResolver resolver = getActivity().getContentResolver();
            final ContentValues values = new ContentValues();

            values.putNull("alarm_type");
            values.putNull("alarm_type_memory");
            resolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId), values, null, null);
    
            values.clear();
            values.putNull("alarm");
            values.putNull("alarm_memory");
            resolver.update(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId), values, null, null);
        }
    }
    
    private void clearAnimations()
    {
        mLevel1Button.clearAnimation();
        mLevel2Button.clearAnimation();
        mLevel3Button.clearAnimation();
        mLevel4Button.clearAnimation();
    }

    /**
     * Enables or greys every arming control. The request is honoured only if the device is online
     * and the link is connected, so configureButtons(true) on an offline device still disables
     * everything.
     */
    private void configureButtons(boolean enable)
    {
        enable = (mOnline && enable && CommPathChooser.getBestPath(mDeviceId).isConnected());
        
        mSoundToggle.setEnabled(enable);
        mDelayToggle.setEnabled(enable);
        
        mLevel1Button.setEnabled(enable);
        mLevel2Button.setEnabled(enable);
        mLevel3Button.setEnabled(enable);
        mLevel4Button.setEnabled(enable);
        
        setToggle(mLevel1Button, !enable);
        setToggle(mLevel2Button, !enable);
        setToggle(mLevel3Button, !enable);
        setToggle(mLevel4Button, !enable);
        
        mLevel1Text.setEnabled(enable);
        mLevel2Text.setEnabled(enable);
        mLevel3Text.setEnabled(enable);
        mLevel4Text.setEnabled(enable);

        // A toggle shows its active colour only while enabled and while its option is on.
        // Otherwise setToggle greys it.
        setToggle(mSoundToggle, !enable || !mArmSilent);
        setToggle(mDelayToggle, !enable || !mArmNoEntryDelay);
    }
    
    /**
     * Plays the fade-out animation on a status label. The label is made visible when the animation
     * starts and invisible when it ends, so it flashes its new text and then hides. The listener
     * removes itself at the end.
     */
    private void fadeOut(View view)
    {
        final Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        
        fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                view.setVisibility(View.INVISIBLE);
                fadeOut.setAnimationListener(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
                
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
                view.setVisibility(View.VISIBLE);
            }
        });
        
        view.startAnimation(fadeOut);
    }
    
    private String getFormattedTimeRemaining()
    {
        String time;
        final int seconds = mTimeRemaining.get();

        // Below one minute the raw second count is shown, such as "45". From 60 on, the value is
        // split into whole minutes and two-digit seconds, so 90 seconds gives 1:30.
        if (seconds < 60)
        {
            time = String.valueOf(seconds);
        }
        else
        {
            time = String.format("%d:%02d", seconds / 60, seconds % 60);
        }
        
        return time;
    }
    
    /**
     * Rebuilds the trouble lines of mInfoQueue from the panel row. It first removes every line
     * that contains the trouble template text, then adds one line for each trouble column equal to
     * 1. Zone-related troubles are merged into one line.
     */
    private void getTroubles(Cursor cursor)
    {
        // The trouble template filled with an empty argument. Any queued line containing this text
        // is treated as a trouble line, here and in setInfoText and onClick.
        final String queueTrouble = getString(R.string.trouble, "");

        // remove every previous trouble entry from the queue
        final Iterator<String> iterator = mInfoQueue.iterator();

        while (iterator.hasNext())
        {
            if (iterator.next().contains(queueTrouble))
            {
                iterator.remove();
            }
        }

        final boolean coverTamper = cursor.getInt(cursor.getColumnIndex("alarm_panel_cover_tamper")) == 1;
        final boolean wallTamper = cursor.getInt(cursor.getColumnIndex("alarm_panel_wall_tamper")) == 1;
        final boolean batteryMissing = cursor.getInt(cursor.getColumnIndex("battery_missing")) == 1;
        final boolean lowBattery = cursor.getInt(cursor.getColumnIndex("low_battery")) == 1;
        final boolean fire = cursor.getInt(cursor.getColumnIndex("fire_trouble")) == 1;
        final boolean helipad = cursor.getInt(cursor.getColumnIndex("helipad_trouble")) == 1;
        final boolean pinpad = cursor.getInt(cursor.getColumnIndex("pinpad_trouble")) == 1;
        final boolean ethernet = cursor.getInt(cursor.getColumnIndex("onboard_ethernet_trouble")) == 1;
        final boolean localSecurityApp = cursor.getInt(cursor.getColumnIndex("local_security_app_device_trouble")) == 1;
        final boolean siren = cursor.getInt(cursor.getColumnIndex("siren_trouble")) == 1;
        final boolean expSlot1 = cursor.getInt(cursor.getColumnIndex("expansion_slot_1_trouble")) == 1;
        final boolean expSlot2 = cursor.getInt(cursor.getColumnIndex("expansion_slot_2_trouble")) == 1;
        final boolean expSlot3 = cursor.getInt(cursor.getColumnIndex("expansion_slot_3_trouble")) == 1;
        final boolean acFailure = cursor.getInt(cursor.getColumnIndex("ac_failure")) == 1;
        final boolean commFailureCS = cursor.getInt(cursor.getColumnIndex("cs_comm_fail")) == 1;
        final boolean commFailureServer = cursor.getInt(cursor.getColumnIndex("server_comm_fail")) == 1;
        final boolean keyfob = cursor.getInt(cursor.getColumnIndex("keyfob_trouble")) == 1;
        final boolean zones = cursor.getInt(cursor.getColumnIndex("trouble_zones")) == 1;
        final boolean lowBatteryZones = cursor.getInt(cursor.getColumnIndex("low_battery_zones")) == 1;
        final boolean supervisoryZones = cursor.getInt(cursor.getColumnIndex("supervisory_zones")) == 1;
        final boolean tamperZones = cursor.getInt(cursor.getColumnIndex("tamper_zones")) == 1;
        final boolean kpLockout = cursor.getInt(cursor.getColumnIndex("keypad_lockout")) == 1;
        final boolean kpTamper = cursor.getInt(cursor.getColumnIndex("keypad_tamper")) == 1;

        // Collects the zone trouble kinds into one bracketed list. For zones and tamperZones set,
        // it builds "(" + zones + ", " + tamper + ")". The trouble label and a space are then put
        // in front.
        final StringBuilder troubleZones = new StringBuilder();

        if (zones)
        {
            troubleZones.append("(");
            troubleZones.append(getString(R.string.zones));
        }

        if (supervisoryZones)
        {
            // A non-empty builder means an earlier kind already opened the bracket, so a comma
            // separator is added instead of a second "(".
            if (troubleZones.length() > 0)
            {
                troubleZones.append(", ");
            }
            else
            {
                troubleZones.append("(");
            }

            troubleZones.append(getString(R.string.trouble_zone_supervisory));
        }

        if (lowBatteryZones)
        {
            if (troubleZones.length() > 0)
            {
                troubleZones.append(", ");
            }
            else
            {
                troubleZones.append("(");
            }

            troubleZones.append(getString(R.string.trouble_zone_low_battery));
        }

        if (tamperZones)
        {
            if (troubleZones.length() > 0)
            {
                troubleZones.append(", ");
            }
            else
            {
                troubleZones.append("(");
            }

            troubleZones.append(getString(R.string.trouble_zone_tamper));
        }

        if (troubleZones.length() > 0)
        {
            troubleZones.append(")");
            troubleZones.insert(0, " ");
            troubleZones.insert(0, getString(R.string.trouble, getString(R.string.trouble_zones)));
            mInfoQueue.add(troubleZones.toString());
        }

        if (acFailure)
        {
            mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_ac_failure)));
        }

        if (kpLockout)
        {
            mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_keypads_locked_out)));
        }

        if (kpTamper)
        {
            mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_keystroke_tamper)));
        }

        if (commFailureCS)
        {
            mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_cs_comm_failure)));
        }

        if (commFailureServer)
        {
            mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_server_comm_failure)));
        }

        if (coverTamper)
        {
            mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_alarm_panel_cover_tamper)));
        }

        if (wallTamper)
        {
            mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_alarm_panel_wall_tamper)));
        }

        // A missing battery is reported instead of, never together with, a low battery.
        if (batteryMissing)
        {
            mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_alarm_panel_battery_missing)));
        }
        else if (lowBattery)
        {
            mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_alarm_panel_battery_low)));
        }

        if (fire)
        {
            mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_fire)));
        }

        if (helipad)
        {
            mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_helipad)));
        }

        if (keyfob)
        {
            mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_keyfob)));
        }

        if (pinpad)
        {
            mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_pinpad)));
        }

        if (ethernet)
        {
            mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_onboard_ethernet)));
        }

        if (localSecurityApp)
        {
            mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_local_security_app_device)));
        }
        
        if (siren)
        {
            mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_siren)));
        }

        if (expSlot1)
        {
            mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_exp_slot_1)));
        }

        if (expSlot2)
        {
            mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_exp_slot_2)));
        }

        if (expSlot3)
        {
            mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_exp_slot_3)));
        }
    }
    
    /**
     * True only for BAT_CONNECT devices whose sub panel type is a key switch or whose buss type
     * includes key switch control. Key switch panels get two levels and the generic armed and
     * arming texts.
     */
    private boolean isKeySwitch()
    {
        return (mDeviceType == DeviceType.BAT_CONNECT
            && (SubPanelType.isKeySwitch(mPanelType) || mBussType == BussType.KEY_SWITCH_ONLY
            || mBussType == BussType.VIRTUAL_KEYPAD_AND_KEY_SWITCH
            || mBussType == BussType.ALL));
    }

    /**
     * Opens the security screen through the main activity's navigation menu, at most once per
     * alarm. getAndSet leaves the flag set so later calls return at once until checkForAlarms
     * clears it.
     */
    private void maybeShowZones()
    {
        if (sAlreadyNavigated.getAndSet(true))
        {
            return;
        }

        final MainActivity activity = (MainActivity)getActivity();

        // Skipped when the fragment is detached or the activity is closing. The flag stays set
        // anyway, so no navigation happens for the rest of this alarm.
        if (activity != null && !activity.isFinishing())
        {
            activity.onNavigationItemSelected(activity.getNavigationMenu().findItem(R.id.security));
        }
    }

    @Override
    public void onClick(View v)
    {
        final int id = v.getId();
        final HelixUser user = HelixUser.getUser(getActivity(), mDeviceId);

        if (id == R.id.sound_toggle)
        {
            // The flipped silent option is shown on the toggle and as a short fading label, and
            // written to the panel row through the no_notice path with a device_id_fkey filter.
            mArmSilent = !mArmSilent;
            setToggle(mSoundToggle, !mArmSilent);
            
            if (mArmSilent)
            {
                mSoundStatus.setText(R.string.silently);
            }
            else
            {
                mSoundStatus.setText(R.string.audibly);
            }
            
            fadeOut(mSoundStatus);
            StyledSnackbar.make(mSoundToggle, R.string.arming_options_changed, Snackbar.LENGTH_SHORT).show();
            
            final ContentValues values = new ContentValues();

            values.put("arming_silent", mArmSilent);
            mResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, "no_notice"), values, "device_id_fkey = ?", new String[] { mDeviceId });

            // Any pending option reset is cancelled, and purge drops it from the shared executor's
            // queue. A new reset is scheduled 30000 ms out only when silent was turned on. Turning
            // it off leaves no timer.
            if (mFuture != null)
            {
                mFuture.cancel(true);
                mFuture = null;
                App.sScheduledExecutor.purge();
            }
            
            if (mArmSilent)
            {
                mFuture = App.sScheduledExecutor.schedule(mOptionsResetRunner, 30000, TimeUnit.MILLISECONDS);
            }
        }
        else if (id == R.id.delay_toggle)
        {
            // The no-delay option can only be flipped while the panel is disarmed. At other levels
            // the label still flashes its current state, but nothing is stored or changed.
            if (mCurrentArmingLevel == ArmingLevel.LEVEL_1)
            {
                mArmNoEntryDelay = !mArmNoEntryDelay;
                setToggle(mDelayToggle, !mArmNoEntryDelay);
            }
            
            if (mArmNoEntryDelay)
            {
                mDelayStatus.setText(R.string.without_delay);
            }
            else
            {
                mDelayStatus.setText(R.string.entry_delay);
            }
            
            fadeOut(mDelayStatus);

            if (mCurrentArmingLevel == ArmingLevel.LEVEL_1)
            {
                StyledSnackbar.make(mDelayToggle, R.string.arming_options_changed, Snackbar.LENGTH_SHORT).show();
                
                ContentValues values = new ContentValues();
    
                values.put("arming_no_delay", mArmNoEntryDelay);
                mResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, "no_notice"), values, "device_id_fkey = ?", new String[] { mDeviceId });
            }

            if (mFuture != null)
            {
                mFuture.cancel(true);
                mFuture = null;
                App.sScheduledExecutor.purge();
            }

            if (mArmNoEntryDelay)
            {
                mFuture = App.sScheduledExecutor.schedule(mOptionsResetRunner, 30000, TimeUnit.MILLISECONDS);
            }
        }
        else if (id == R.id.level2Button)
        {
            if (!user.getPermissions().canArmLevel2())
            {
                // Each arm button checks its own permission first. A refusal opens a dialog whose
                // verify button refreshes the stored permissions.
                showNoPermission(getString(R.string.dialog_arming_permission_denied_msg, getString(ArmingLevel.LEVEL_2.getButtonStringResourceId())));
            }
            else
            {
                // mBypassNotAllowed comes from loader 3. While it is set, the dialog is shown
                // instead of sending the arm request, and that dialog also sends a disarm.
                if (mBypassNotAllowed)
                {
                    showArmingNotAllowedDialog();
                }
                else
                {
                    sendArmingCommand(ArmingLevel.LEVEL_2);
                }
            }
        }
        else if (id == R.id.level4Button)
        {
            if (!user.getPermissions().canArmLevel4())
            {
                showNoPermission(getString(R.string.dialog_arming_permission_denied_msg, getString(ArmingLevel.LEVEL_4.getButtonStringResourceId())));
            }
            else
            {
                if (mBypassNotAllowed)
                {
                    showArmingNotAllowedDialog();
                }
                else
                {
                    sendArmingCommand(ArmingLevel.LEVEL_4);
                }
            }
        }
        else if (id == R.id.level3Button)
        {
            if (!user.getPermissions().canArmLevel3())
            {
                showNoPermission(getString(R.string.dialog_arming_permission_denied_msg, getString(ArmingLevel.LEVEL_3.getButtonStringResourceId())));
            }
            else
            {
                if (mBypassNotAllowed)
                {
                    showArmingNotAllowedDialog();
                }
                else
                {
                    sendArmingCommand(ArmingLevel.LEVEL_3);
                }
            }
        }
        else if (id == R.id.level1Button)
        {
            if (!user.getPermissions().canArmLevel1())
            {
                showNoPermission(getString(R.string.dialog_permission_denied_disarm_msg));
            }
            else
            {
                // With validation on, disarm goes through biometrics if available, else a password
                // prompt for key switch panels, else the pin pad. Each path ends in
                // sendArmingCommand(LEVEL_1) or in onPinEntered.
                final boolean requiresAuth = Persistence.getValidateOnDisarm(getActivity());

                if (requiresAuth)
                {
                    if (mBiometricCapable)
                    {
                        useBiometrics();
                    }
                    else if (SubPanelType.isKeySwitch(mPanelType))
                    {
                        showPasswordDialog(false);
                    }
                    else
                    {
                        showPinpad();
                    }
                }
                else
                {
                    sendArmingCommand(ArmingLevel.LEVEL_1);
                }
            }
        }
        else if (id == R.id.infoTextRow)
        {
            final String info = mInfoLine.getText().toString();
            final String trouble = getString(R.string.trouble, "");

            // A trouble line that is not about a zone opens the system events screen. Anything
            // else, including zone lines and an empty row, opens the security screen.
            if (!info.contains(getString(R.string.zone)) && info.contains(trouble))
            {
                final Intent intent = new Intent(getActivity(), SystemEventsActivity.class);

                intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
                startActivity(intent);
            }
            else
            {
                ((MainActivity)getActivity()).openSecurityScreen();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Builds the cursor loaders. Id 0 reads the device's online flag, id 1 the whole panel row,
     * and ids 2 to 6 query the device's zones with different filters.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        if (id == 0)
        {
            return new CursorLoader(getActivity(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), new String[] { "online" }, null, null, null);
        }
        else if (id == 1)
        {
            return new CursorLoader(getActivity(), Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId), null, null, null, null);
        }
        else if (id == 2)
        {
            final Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
            
            // Id 2 fills the force-arm dialog list. CONNECT_PLUS lists protesting zones, other
            // devices list open zones, both sorted by name and then zone_index.
            if (mDeviceType == DeviceType.CONNECT_PLUS)
            {
                return new CursorLoader(getActivity(), uri, new String[] { "_id", "name" }, "protesting = 1", null, "name , zone_index");
            }
            else
            {
                return new CursorLoader(getActivity(), uri, new String[] { "_id", "name" }, "open = 1", null, "name , zone_index");
            }
        }
        else if (id == 3)
        {
            final Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
            // Id 3 finds open, unbypassed zones active in the requested level. The level's byte
            // code minus one picks the column, so a byte code of 3 reads active_level_2.
            // mRequestedArmLevel must be set before this loader starts.
            final String column = "active_level_" + (mRequestedArmLevel.getByteCode() - 1);
    
            return new CursorLoader(getActivity(), uri, new String[] { "_id", "bypass_allowed" }, "open = 1 AND bypassed = 0 AND " + column + " = 1", null, null);
        }
        else if (id == 4)
        {
            final Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
            
            // Id 4 lists zones that are open or were momentarily open, for the info row.
            return new CursorLoader(getActivity(), uri, new String[] { "name", "device_type", "input_index", "bypassed" }, "open = 1 OR momentary_open = 1", null, "name , zone_index");
        }
        else if (id == 5)
        {
            final Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
            // Id 5 lists unbypassed zones in alarm that are active in the current level. It uses
            // the same byte code minus one column rule as id 3.
            final String column = "active_level_" + (mCurrentArmingLevel.getByteCode() - 1);
    
            return new CursorLoader(getActivity(), uri, new String[] { "name" }, "bypassed = 0 AND alarm = 1 AND " + column + " = 1", null, "name , zone_index");
        }
        else
        {
            final Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
            
            // Every other id, in practice 6, lists unbypassed open zones. Any row at all makes the
            // panel not ready to arm.
            return new CursorLoader(getActivity(), uri, new String[] { "zone_index" }, "bypassed = 0 AND open = 1", null, null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.helix_status_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_helix_status, container, false);
    }

    @Override
    public void onDestroy()
    {
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Routes each finished load by loader id. A lost link sends everything through
     * onSocketDisconnected instead. A cursor with a first row and an empty or null cursor are
     * handled in separate branches.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        if (!CommPathChooser.getBestPath(mDeviceId).isConnected())
        {
            onSocketDisconnected();
            return;
        }
        
        final int id = loader.getId();
        
        if (cursor != null && cursor.moveToFirst())
        {
            if (id == 0)
            {
                // Loader 0 gates the rest. Online starts loaders 1, 2, 4 and 6. Offline destroys
                // loaders 1 to 6 and shows the offline state.
                mOnline = (cursor.getInt(cursor.getColumnIndex("online")) == 1);

                if (mOnline)
                {
                    LoaderManager.getInstance(this).restartLoader(1, null, this);
                    LoaderManager.getInstance(this).restartLoader(2, null, this);
                    LoaderManager.getInstance(this).restartLoader(4, null, this);
                    LoaderManager.getInstance(this).restartLoader(6, null, this);
                }
                else
                {
                    LoaderManager.getInstance(this).destroyLoader(1);
                    LoaderManager.getInstance(this).destroyLoader(2);
                    LoaderManager.getInstance(this).destroyLoader(3);
                    LoaderManager.getInstance(this).destroyLoader(4);
                    LoaderManager.getInstance(this).destroyLoader(5);
                    LoaderManager.getInstance(this).destroyLoader(6);
                    showOffline();
                }
                
                configureButtons(mOnline);
            }
            else if (id == 1)
            {
                String levelNames;
                String levelOptions;
                mPanelType = SubPanelType.getFromValue(cursor.getString(cursor.getColumnIndex("sub_panel_type")));
                mPanelType = SubPanelType.determineSubPanelType(getActivity(), mDeviceId);
                mBussType = BussType.getFromValue(cursor.getString(cursor.getColumnIndex("buss_type")));

                // Makes onPrepareOptionsMenu run again with the buss type just read.
                getActivity().invalidateOptionsMenu();

                if (isKeySwitch())
                {
                    // key switch panels only have disarm and arm
                    mSoundToggle.setVisibility(View.GONE);
                    mDelayToggle.setVisibility(View.GONE);
                    // Key switch panels ignore the stored names and always get two levels, disarm
                    // and arm, with no arming options.
                    levelNames = "[{\"level\":1,\"name\":\"disarm\"},{\"level\":2,\"name\":\"arm\"}]";
                    levelOptions = null;
                }
                else if (mBussType == BussType.VIRTUAL_KEYPAD_ONLY)
                {
                    mSoundToggle.setVisibility(View.GONE);
                    mDelayToggle.setVisibility(View.GONE);
                    // Virtual-keypad-only panels get no names, which hides the level buttons in
                    // favour of the keypad hint.
                    levelNames = null;
                    levelOptions = null;
                }
                else
                {
                    levelNames = cursor.getString(cursor.getColumnIndex("arming_level_names"));
                    levelOptions = cursor.getString(cursor.getColumnIndex("arming_level_options"));
    
                    // Which option toggles show depends on the sub panel type: delay only, sound
                    // only, or both.
                    if (mPanelType == SubPanelType.HW_VISTA || mPanelType == SubPanelType.DSC)
                    {
                        mDelayToggle.setVisibility(View.VISIBLE);
                        mSoundToggle.setVisibility(View.GONE);
                    }
                    else if (mPanelType == SubPanelType.NETWORX)
                    {
                        mDelayToggle.setVisibility(View.GONE);
                        mSoundToggle.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mDelayToggle.setVisibility(View.VISIBLE);
                        mSoundToggle.setVisibility(View.VISIBLE);
                    }

                    // With no stored names, the panel is asked for them. The level buttons stay
                    // hidden until a later row carries them.
                    if (TextUtils.isEmpty(levelNames) || levelNames.equals("[]"))
                    {
                        CommPathChooser.getBestPath(mDeviceId).requestArmingLevelNames(mDeviceId, 0, 7);
                    }
                }
    
                if (mBussType != BussType.VIRTUAL_KEYPAD_ONLY && !TextUtils.isEmpty(levelNames) && !levelNames.equals("[]"))
                {
                    // ArmingLevel is configured from the panel's names and options before the
                    // buttons read their icons and labels from it.
                    ArmingLevel.configureForPanel(levelNames);
                    ArmingLevel.setAvailableOptions(levelOptions);
                    adjustArmingButtons();
                    mArmingLevelsWrapper.setVisibility(View.VISIBLE);
                }
                else
                {
                    mArmingLevelsWrapper.setVisibility(View.GONE);
                }
                
                processPanelStatus(cursor);
            }
            else if (id == 2)
            {
                if (mProtestAdapter != null)
                {
                    mProtestAdapter.swapCursor(cursor);
                }
            }
            else if (id == 3)
            {
                // Scans the open zones active in the requested level and stops at the first one
                // with bypass_allowed 0. The flag only counts on CONNECT_PLUS, so on other devices
                // it always ends false.
                mBypassNotAllowed = false;

                do
                {
                    mBypassNotAllowed = (cursor.getInt(cursor.getColumnIndex("bypass_allowed")) == 0);

                    if (mBypassNotAllowed)
                    {
                        break;
                    }
                }
                while (cursor.moveToNext());

                mBypassNotAllowed &= (mDeviceType == DeviceType.CONNECT_PLUS);

                // Once no blocking zone remains, an open dialog in mAlert is closed. That may be
                // the not-allowed notice or any other dialog held there.
                if (!mBypassNotAllowed && mAlert != null)
                {
                    mAlert.dismiss();
                    mAlert = null;
                }

                // Reloads the panel row so the status redraws after the bypass check.
                LoaderManager.getInstance(this).restartLoader(1, null, this);
            }
            else if (id == 4 && !sInAlarm)
            {
                // remove all previous zones from info row so new ones can be shown
                final Iterator<String> iterator = mInfoQueue.iterator();

                while (iterator.hasNext())
                {
                    final String info = iterator.next();

                    // Loader 4 runs only outside alarm. It drops every queued open-zone line and
                    // rebuilds one per zone. The "\0" wrapping lets later passes find these lines
                    // again.
                    if (info.startsWith("\0") && info.endsWith("\0"))
                    {
                        iterator.remove();
                    }
                }

                // SIMON_CONNECT zone names go through ZoneTextToken before use, and the detection
                // text asks for that device's wording.
                final boolean isVirtualCS = (mDeviceType == DeviceType.SIMON_CONNECT);

                do
                {
                    final String deviceTypeString = cursor.getString(cursor.getColumnIndex("device_type"));
                    final int index = cursor.getInt(cursor.getColumnIndex("input_index"));
                    final ZoneDeviceType type = ZoneDeviceType.getFromValue(deviceTypeString, index);
                    String name = cursor.getString(cursor.getColumnIndex("name"));

                    if (isVirtualCS)
                    {
                        name = ZoneTextToken.getZoneName(getActivity(), name);
                    }

                    if (!TextUtils.isEmpty(name))
                    {
                        final int message = type.getDetectionStringResourceId(index, true, isVirtualCS);
                        String messageText = (name + " - " + getString(message));

                        if (cursor.getInt(cursor.getColumnIndex("bypassed")) == 1)
                        {
                            // A bypassed zone keeps its line, wrapped in the bypassed template.
                            messageText = getString(R.string.zone_open_bypassed, messageText);
                        }

                        mInfoQueue.add("\0" + messageText + "\0");
                    }
                }
                while (cursor.moveToNext());
            }
            else if (id == 5 && sInAlarm)
            {
                // While in alarm, the queue is cleared completely and rebuilt from alarm zones
                // only. That drops trouble and zone lines too. The rotation is then restarted
                // after 500.
                if (mHasInfoRunner)
                {
                    mInfoRunner.cancel();
                    mHasInfoRunner = false;
                }

                mInfoQueue.clear();
                mLine1.setText(null);

                if (mInfoLine.getVisibility() == View.VISIBLE)
                {
                    // only cancel the current info if it's for troubles!
                    final Drawable drawable = mInfoLine.getBackground();

                    // The row is hidden only if its background is the yellow trouble highlight, so
                    // an alarm line already on show is not blanked.
                    if (drawable instanceof ColorDrawable)
                    {
                        final int yellow = getResources().getColor(R.color.yellow_highlight);

                        if (((ColorDrawable)drawable).getColor() == yellow)
                        {
                            setInfoText(null);
                        }
                    }
                }

                do
                {
                    String name = cursor.getString(cursor.getColumnIndex("name"));

                    if (mDeviceType == DeviceType.SIMON_CONNECT)
                    {
                        name = ZoneTextToken.getZoneName(getActivity(), name);
                    }

                    if (!TextUtils.isEmpty(name))
                    {
                        // The first named zone in alarm, in name order, becomes the first status
                        // line.
                        if (TextUtils.isEmpty(mLine1.getText()))
                        {
                            mLine1.setText(name);
                        }

                        final String message = getString(R.string.zone_name_alarm, name);

                        mInfoQueue.add("\2" + message + "\3");
                    }
                }
                while (cursor.moveToNext());

                mHasInfoRunner = mInfoRunner.executeSingular(500);
            }
            else if (id == 6)
            {
                // A row from loader 6 means an unbypassed zone is open. Loaders 1 and 2 are
                // restarted so the status text and dialog list redraw.
                mReadyToArm = false;
                LoaderManager.getInstance(this).restartLoader(1, null, this);
                LoaderManager.getInstance(this).restartLoader(2, null, this);
            }
        }
        else 
        {
            if (id == 0)
            {
                // No device row counts as offline, with the same teardown as an offline flag.
                mOnline = false;
                LoaderManager.getInstance(this).destroyLoader(1);
                LoaderManager.getInstance(this).destroyLoader(2);
                LoaderManager.getInstance(this).destroyLoader(3);
                LoaderManager.getInstance(this).destroyLoader(4);
                LoaderManager.getInstance(this).destroyLoader(5);
                LoaderManager.getInstance(this).destroyLoader(6);
                showOffline();
            }
            else if (id == 3)
            {
                mBypassNotAllowed = false;
            }
            else if (id == 4)
            {
                // remove all zones if there aren't any
                final Iterator<String> iterator = mInfoQueue.iterator();

                while (iterator.hasNext())
                {
                    final String info = iterator.next();

                    // No open zones left, so every "\0"-wrapped line is removed. An empty loader 4
                    // result does not depend on the alarm state, unlike the row branch.
                    if (info.startsWith("\0") && info.endsWith("\0"))
                    {
                        iterator.remove();
                    }
                }
            }
            else if (id == 5)
            {
                // remove all alarms from info row if there aren't any
                final Iterator<String> iterator = mInfoQueue.iterator();

                while (iterator.hasNext())
                {
                    final String info = iterator.next();

                    if (info.startsWith("\2") && info.endsWith("\3"))
                    {
                        iterator.remove();
                    }
                }
            }
            else if (id == 6)
            {
                // No open unbypassed zones, so the panel counts as ready only while connected and
                // online.
                mReadyToArm = (CommPathChooser.getBestPath(mDeviceId).isConnected() && mOnline);
                LoaderManager.getInstance(this).restartLoader(1, null, this);
                LoaderManager.getInstance(this).restartLoader(2, null, this);
            }
        }
    }

    /**
     * When a loader is reset, its adapter cursor is dropped (id 2) or its tagged lines are removed
     * from the info queue (ids 4 and 5).
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        final int id = loader.getId();
        
        if (id == 2)
        {
            if (mProtestAdapter != null)
            {
                mProtestAdapter.swapCursor(null);
            }
        }
        else if (id == 4)
        {
            // remove all zones from info row
            final Iterator<String> iterator = mInfoQueue.iterator();

            while (iterator.hasNext())
            {
                final String info = iterator.next();

                if (info.startsWith("\0") && info.endsWith("\0"))
                {
                    iterator.remove();
                }
            }
        }
        else if (id == 5)
        {
            // remove all alarms from info row
            final Iterator<String> iterator = mInfoQueue.iterator();

            while (iterator.hasNext())
            {
                final String info = iterator.next();

                if (info.startsWith("\2") && info.endsWith("\3"))
                {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        final HelixUser user = HelixUser.getUser(getActivity(), mDeviceId);

        if (id == R.id.silence_trouble)
        {
            // The silence request and its snackbar happen only while connected and online. The
            // item is consumed either way.
            if (isConnectedAndOnline(mDeviceId, mOnline))
            {
                CommPathChooser.getBestPath(mDeviceId).requestSilenceTroubleBeeps(mDeviceId, user.getUserNumber());
                StyledSnackbar.make(mInfoLine, R.string.toast_troubles_silenced, Snackbar.LENGTH_LONG).show();
            }
            
            return true;
        }
        else if (id == R.id.keypad)
        {
            final Intent intent = new Intent(getActivity(), VirtualKeypadActivity.class);
            
            intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
            startActivity(intent);

            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause()
    {
        // A pending biometric prompt and any dialog in mAlert are dropped on pause, so they do not
        // outlive the visible screen.
        if (mBiometricPrompt != null)
        {
            mBiometricPrompt.cancelAuthentication();
            mBiometricPrompt = null;
        }

        if (mAlert != null)
        {
            mAlert.dismiss();
            mAlert = null;
        }
        
        super.onPause();
    }

    /**
     * Handles the PIN from the pin pad as a disarm. It stops the info rotation, sets LEVEL_1 as
     * requested and shows the disarming text.
     */
    @Override
    public void onPinEntered(String pin)
    {
        mInfoRunner.cancel();
        mHasInfoRunner = false;
        
        mRequestedArmLevel = ArmingLevel.LEVEL_1;
        mLine1.setText(R.string.disarming);
        
        mDisarmSent = false;
        
        if (App.sDemoMode)
        {
            final HelixUser user = HelixUser.getUser(getActivity(), mDeviceId, true);

            // Demo mode checks the PIN against the stored demo user's PIN and sets the level
            // locally, showing the invalid-code dialog on mismatch. mDisarmSent stays false there.
            if (pin.equals(user.getUserPIN()))
            {
                Demo.setArmingLevel(getActivity().getContentResolver(), ArmingLevel.LEVEL_1);
            }
            else
            {
                showInvalidAccessCode();
            }
        }
        else
        {
            // In live mode, the buttons switch to the disarm layout before the reply arrives, and
            // the current silent and no-delay options go with the PIN.
            mDisarmSent = true;
            setButtonsForArmLevel(ArmingLevel.LEVEL_1);
            CommPathChooser.getBestPath(mDeviceId).requestDisarmWithPin(mDeviceId, mArmSilent, mArmNoEntryDelay, pin);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        menu.findItem(R.id.keypad).setVisible(mDeviceType == DeviceType.BAT_CONNECT && mBussType == BussType.FULL_CONTROL_AND_VIRTUAL_KEYPAD ||
                                              mBussType == BussType.VIRTUAL_KEYPAD_AND_KEY_SWITCH || mBussType == BussType.VIRTUAL_KEYPAD_ONLY || mBussType == BussType.ALL);
    }

    @Override
    protected void onSocketConnected()
    {
        // Does nothing while the fragment is not visible. Otherwise loader 0 restarts the whole
        // loader chain and the rotation starts 500 later.
        if (!isVisible())
        {
            return;
        }

        LoaderManager.getInstance(this).restartLoader(0, null, this);
        configureButtons(true);
        mHasInfoRunner = mInfoRunner.executeSingular(500);
    }

    @Override
    protected void onSocketDisconnected()
    {
        // Loaders 1 to 6 are destroyed so no stale zone or panel data is drawn. Loader 0 stays, so
        // its result can rebuild the chain later.
        LoaderManager.getInstance(this).destroyLoader(1);
        LoaderManager.getInstance(this).destroyLoader(2);
        LoaderManager.getInstance(this).destroyLoader(3);
        LoaderManager.getInstance(this).destroyLoader(4);
        LoaderManager.getInstance(this).destroyLoader(5);
        LoaderManager.getInstance(this).destroyLoader(6);

        super.onSocketDisconnected();

        if (mBiometricPrompt != null)
        {
            mBiometricPrompt.cancelAuthentication();
            mBiometricPrompt = null;
        }

        if (mAlert != null)
        {
            mAlert.dismiss();
            mAlert = null;
        }

        // The force-arm dialog and its adapter are dropped together, as in onStop and
        // processPanelStatus.
        if (mZoneAlert != null)
        {
            mZoneAlert.dismiss();
            mProtestAdapter = null;
            mZoneAlert = null;
        }

        // The info rotation stops and the queue is emptied, so no stale trouble, zone or alarm
        // lines show while disconnected.
        mInfoRunner.cancel();
        mHasInfoRunner = false;
        mInfoQueue.clear();
        setInfoText(null);

        // Restores the non-alarm colours, hides the alarm row, greys the controls and stops the
        // level button pulse.
        final int primary = getResources().getColor(R.color.primary);
        final int noColor = getResources().getColor(android.R.color.transparent);

        ((BaseHelixActivity)getActivity()).setTopColors(primary, noColor);
        setIconColors(primary);

        mAlarmRow.setVisibility(View.GONE);
        configureButtons(false);
        clearAnimations();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        final IntentFilter filter = new IntentFilter();

        filter.addAction("ACTION_BYPASS_NOT_ALLOWED");
        filter.addAction("ACTION_INVALID_ACCESS_CODE");
        filter.addAction("ACTION_INVALID_USER_NUMBER");
        filter.addAction("ACTION_PROTEST_OPEN_ZONES");
        // Registers for the four panel replies that mReceiver handles. The panel row is then
        // reloaded so the screen starts from stored state.
        mBroadcastMan.registerReceiver(mReceiver, filter);
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    @Override
    public void onStop()
    {
        // The force-arm dialog is closed on stop, so it is rebuilt from fresh data if the panel
        // protests again.
        if (mZoneAlert != null)
        {
            mZoneAlert.dismiss();
            mProtestAdapter = null;
            mZoneAlert = null;
        }

        if (mBroadcastMan != null)
        {
            mBroadcastMan.unregisterReceiver(mReceiver);
        }

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Runs before the views are bound, so it must not touch any of the view fields assigned
        // below.
        clearAlarms();
        super.onViewCreated(view, savedInstanceState);

        mShrinkPulse = AnimationUtils.loadAnimation(getActivity(), R.anim.shrink_pulse);
        mResolver = getActivity().getContentResolver();
        mAlarmRow = view.findViewById(R.id.alarm_status_row);
        mAlarmIcon = view.findViewById(R.id.alarm_icon);
        mAlarmType = view.findViewById(R.id.alarm_type);
        mSoundToggle = view.findViewById(R.id.sound_toggle);
        mSoundToggle.setOnClickListener(this);
        mSoundStatus = view.findViewById(R.id.sound_status);
        mDelayToggle = view.findViewById(R.id.delay_toggle);
        mDelayToggle.setOnClickListener(this);
        mDelayStatus = view.findViewById(R.id.delay_status);
        mArmingLevelsWrapper = view.findViewById(R.id.arming_levels_wrapper);
        mLevel1Wrapper = view.findViewById(R.id.level1_wrapper);
        mLevel1Button = view.findViewById(R.id.level1Button);
        mLevel1Text = view.findViewById(R.id.level1Text);
        mLevel2Wrapper = view.findViewById(R.id.level2_wrapper);
        mLevel2Button = view.findViewById(R.id.level2Button);
        mLevel2Text = view.findViewById(R.id.level2Text);
        mLevel3Wrapper = view.findViewById(R.id.level3_wrapper);
        mLevel3Button = view.findViewById(R.id.level3Button);
        mLevel3Text = view.findViewById(R.id.level3Text);
        mLevel4Wrapper = view.findViewById(R.id.level4_wrapper);
        mLevel4Button = view.findViewById(R.id.level4Button);
        mLevel4Text = view.findViewById(R.id.level4Text);
        
        mLevel1Button.setOnClickListener(this);
        mLevel2Button.setOnClickListener(this);
        mLevel3Button.setOnClickListener(this);
        mLevel4Button.setOnClickListener(this);

        mInfoRow = view.findViewById(R.id.infoTextRow);
        mInfoLine = view.findViewById(R.id.infoTextView);
        mInfoRow.setOnClickListener(this);
        
        // Biometric disarm is offered only on API 23 and up, and only if weak biometrics can
        // authenticate; the prompt accepts biometrics only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Biometric disarm is offered only on API 23 and up, and only if weak biometrics can
            // authenticate. The prompt accepts biometrics only.
            mBiometricCapable = (BiometricManager.from(getActivity()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS);
        }

        // The current link state picks the first setup path: connected starts the loaders,
        // disconnected draws the offline state.
        if (CommPathChooser.getBestPath(mDeviceId).isConnected())
        {
            onSocketConnected();
        }
        else
        {
            onSocketDisconnected();
        }
    }
    
    /**
     * Renders one panel row. It updates levels, delay flags and options, handles alarms, queues
     * troubles and sets both status lines. Text for a level reads "arming" during exit delay and
     * "armed" otherwise. Delays with time left also show the countdown and start the timer.
     */
    @Override
    protected void processPanelStatus(Cursor cursor)
    {
        ArmingLevel level = ArmingLevel.getFromValue(cursor.getInt(cursor.getColumnIndex("arming_level")));
        
        if (mCurrentArmingLevel == null)
        {
            mCurrentArmingLevel = level;
        }

        if (mRequestedArmLevel == null)
        {
            mRequestedArmLevel = level;
        }
        
        // A move from any armed level to LEVEL_1 cancels the pending option reset and clears both
        // options at once on the main executor.
        if (mCurrentArmingLevel != ArmingLevel.LEVEL_1 && level == ArmingLevel.LEVEL_1)
        {
            if (mFuture != null)
            {
                mFuture.cancel(true);
                mFuture = null;
                App.sScheduledExecutor.purge();
            }

            App.sMainExecutor.execute(mOptionsResetRunner);
        }
        
        mCurrentArmingLevel = level;
        
        mInExitDelay = (cursor.getInt(cursor.getColumnIndex("in_exit_delay")) == 1);
        mInEntryDelay = (cursor.getInt(cursor.getColumnIndex("in_entry_delay")) == 1);
        mArmNoEntryDelay = (cursor.getInt(cursor.getColumnIndex("arming_no_delay")) == 1);
        mArmSilent = (cursor.getInt(cursor.getColumnIndex("arming_silent")) == 1);

        if (mInEntryDelay || mInExitDelay)
        {
            ((BaseHelixActivity) getActivity()).setSecurityFrameVisible(true);
        }

        final boolean protest = (cursor.getInt(cursor.getColumnIndex("arming_protest")) == 1);

        // The stored countdown is loaded only while no timer runs, so a running count is not reset
        // by each row. SIMON_CONNECT is the exception: there a flip of arming_protest reloads it.
        if (!mTimerRunning || (mDeviceType == DeviceType.SIMON_CONNECT && protest != mArmingProtest))
        {
            mTimeRemaining.set(cursor.getInt(cursor.getColumnIndex("delay_timer")));
        }

        mArmingProtest = protest;

        // The info rotation restarts only once the panel reaches the requested level, so the
        // "arming" or "disarming" text set by sendArmingCommand stays until then.
        if (mCurrentArmingLevel == mRequestedArmLevel && !mHasInfoRunner)
        {
            mHasInfoRunner = mInfoRunner.executeSingular(500);
        }
        
        checkForAlarms(cursor);
        setButtonsForArmLevel(level);
        
        // In alarm, checkForAlarms has already set the lines and the alarm queue. Returning here
        // keeps troubles and level text from replacing them.
        if (sInAlarm)
        {
            return;
        }

        if (mDisarmSent && mCurrentArmingLevel == ArmingLevel.LEVEL_1)
        {
            SimpleReviewManager.maybePromptForReview(getActivity());
            mDisarmSent = false;
        }

        getTroubles(cursor);

        // The force-arm dialog is closed once arming started an exit delay or the requested level
        // was reached.
        if (mInExitDelay || mCurrentArmingLevel == mRequestedArmLevel)
        {
            if (mZoneAlert != null)
            {
                mZoneAlert.dismiss();
                mProtestAdapter = null;
                mZoneAlert = null;
            }
        }

        String line1;
        String line2 = null;
        
        // Virtual-keypad-only panels get a single hint line, and no countdown is started or
        // stopped here.
        if (mBussType == BussType.VIRTUAL_KEYPAD_ONLY)
        {
            line1 = getString(R.string.use_vkp);
        }
        else
        {
            final String time = getFormattedTimeRemaining();

            switch (mCurrentArmingLevel)
            {
                case LEVEL_1:
                    line1 = getString(R.string.disarmed);

                    // The countdown runs only when time is left. A delay with 0 seconds shows the
                    // plain delay text without a timer. With no delay at all, the timer stops and
                    // a disarmed panel may show ready to arm.
                    if (mInExitDelay && mTimeRemaining.get() > 0)
                    {
                        line2 = getString(R.string.exit_delay_time, time);
                        startTimer();
                    }
                    else if (mInEntryDelay && mTimeRemaining.get() > 0)
                    {
                        line2 = getString(R.string.entry_delay_time, time);
                        startTimer();
                    }
                    else if (mInExitDelay)
                    {
                        line2 = getString(R.string.exit_delay);
                    }
                    else if (mInEntryDelay)
                    {
                        line2 = getString(R.string.entry_delay);
                    }
                    else
                    {
                        stopTimer();
                        
                        if (mReadyToArm)
                        {
                            line2 = getString(R.string.ready_to_arm);
                        }
                    }
                    break;
                    
                case LEVEL_2:

                    if (mInExitDelay && mTimeRemaining.get() > 0)
                    {
                        // Key switch panels show only the generic arming or armed text, with no
                        // second line.
                        if (isKeySwitch())
                        {
                            line1 = getString(R.string.arming);
                        }
                        else
                        {
                            line1 = getString(R.string.arming_stay);
                            line2 = getString(R.string.exit_delay_time, time);
                        }
                        
                        startTimer();
                    }
                    else if (mInEntryDelay && mTimeRemaining.get() > 0)
                    {
                        if (isKeySwitch())
                        {
                            line1 = getString(R.string.armed);
                        }
                        else
                        {
                            line1 = getString(R.string.armed_stay);
                            line2 = getString(R.string.entry_delay_time, time);
                        }
                        
                        startTimer();
                    }
                    else if (mInExitDelay)
                    {
                        if (isKeySwitch())
                        {
                            line1 = getString(R.string.arming);
                        }
                        else
                        {
                            line1 = getString(R.string.arming_stay);
                            line2 = getString(R.string.exit_delay);
                        }
                    }
                    else if (mInEntryDelay)
                    {
                        if (isKeySwitch())
                        {
                            line1 = getString(R.string.armed);
                        }
                        else
                        {
                            line1 = getString(R.string.armed_stay);
                            line2 = getString(R.string.entry_delay);
                        }
                    }
                    else
                    {
                        stopTimer();
                        line1 = (isKeySwitch() ? getString(R.string.armed) : getString(R.string.armed_stay));
                    }
                    break;
                    
                case LEVEL_3:

                    if (mInExitDelay && mTimeRemaining.get() > 0)
                    {
                        if (isKeySwitch())
                        {
                            line1 = getString(R.string.arming);
                        }
                        else
                        {
                            // Level 3 reads "motion" on SIMON_CONNECT and "night" on other
                            // devices.
                            line1 = (mDeviceType == DeviceType.SIMON_CONNECT ? getString(R.string.arming_motion) : getString(R.string.arming_night));
                            line2 = getString(R.string.exit_delay_time, time);
                        }
                        
                        startTimer();
                    }
                    else if (mInEntryDelay && mTimeRemaining.get() > 0)
                    {
                        if (isKeySwitch())
                        {
                            line1 = getString(R.string.armed);
                        }
                        else
                        {
                            line1 = (mDeviceType == DeviceType.SIMON_CONNECT ? getString(R.string.armed_motion) : getString(R.string.armed_night));
                            line2 = getString(R.string.entry_delay_time, time);
                        }
                        
                        startTimer();
                    }
                    else if (mInExitDelay)
                    {
                        if (isKeySwitch())
                        {
                            line1 = getString(R.string.arming);
                        }
                        else
                        {
                            line1 = (mDeviceType == DeviceType.SIMON_CONNECT ? getString(R.string.arming_motion) : getString(R.string.arming_night));
                            line2 = getString(R.string.exit_delay);
                        }
                    }
                    else if (mInEntryDelay)
                    {
                        if (isKeySwitch())
                        {
                            line1 = getString(R.string.armed);
                        }
                        else
                        {
                            line1 = (mDeviceType == DeviceType.SIMON_CONNECT ? getString(R.string.armed_motion) : getString(R.string.armed_night));
                            line2 = getString(R.string.entry_delay);
                        }
                    }
                    else
                    {
                        stopTimer();
                        line1 = (isKeySwitch() ? getString(R.string.armed) : (mDeviceType == DeviceType.SIMON_CONNECT ? getString(R.string.armed_motion) : getString(R.string.armed_night)));
                    }
                    break;

                case LEVEL_4:
                    
                    if (mInExitDelay && mTimeRemaining.get() > 0)
                    {
                        if (isKeySwitch())
                        {
                            line1 = getString(R.string.arming);
                        }
                        else
                        {
                            line1 = getString(R.string.arming_away);
                            line2 = getString(R.string.exit_delay_time, time);
                        }
                        
                        startTimer();
                    }
                    else if (mInEntryDelay && mTimeRemaining.get() > 0)
                    {
                        if (isKeySwitch())
                        {
                            line1 = getString(R.string.armed);
                        }
                        else
                        {
                            line1 = getString(R.string.armed_away);
                            line2 = getString(R.string.entry_delay_time, time);
                        }
                        
                        startTimer();
                    }
                    else if (mInExitDelay)
                    {
                        if (isKeySwitch())
                        {
                            line1 = getString(R.string.arming);
                        }
                        else
                        {
                            line1 = getString(R.string.arming_away);
                            line2 = getString(R.string.exit_delay);
                        }
                    }
                    else if (mInEntryDelay)
                    {
                        if (isKeySwitch())
                        {
                            line1 = getString(R.string.armed);
                        }
                        else
                        {
                            line1 = getString(R.string.armed_away);
                            line2 = getString(R.string.entry_delay);
                        }
                    }
                    else
                    {
                        stopTimer();
                        line1 = (isKeySwitch() ? getString(R.string.armed) : getString(R.string.armed_away));
                    }
                    break;

                case LEVEL_5:
                    
                    if (mInExitDelay && mTimeRemaining.get() > 0)
                    {
                        if (isKeySwitch())
                        {
                            line1 = getString(R.string.arming);
                        }
                        else
                        {
                            line1 = getString(R.string.arming_all_off);
                            line2 = getString(R.string.exit_delay_time, time);
                        }
                        
                        startTimer();
                    }
                    else if (mInEntryDelay && mTimeRemaining.get() > 0)
                    {
                        if (isKeySwitch())
                        {
                            line1 = getString(R.string.armed);
                        }
                        else
                        {
                            line1 = getString(R.string.all_off);
                            line2 = getString(R.string.entry_delay_time, time);
                        }
                        
                        startTimer();
                    }
                    else if (mInExitDelay)
                    {
                        if (isKeySwitch())
                        {
                            line1 = getString(R.string.arming);
                        }
                        else
                        {
                            line1 = getString(R.string.arming_all_off);
                            line2 = getString(R.string.exit_delay);
                        }
                    }
                    else if (mInEntryDelay)
                    {
                        if (isKeySwitch())
                        {
                            line1 = getString(R.string.armed);
                        }
                        else
                        {
                            line1 = getString(R.string.all_off);
                            line2 = getString(R.string.entry_delay);
                        }
                    }
                    else
                    {
                        stopTimer();
                        line1 = (isKeySwitch() ? getString(R.string.armed) : getString(R.string.all_off));
                    }
                    break;
                    
                default:

                    if (mInExitDelay && mTimeRemaining.get() > 0)
                    {
                        if (isKeySwitch())
                        {
                            line1 = getString(R.string.arming);
                        }
                        else
                        {
                            // Levels without a fixed name show their byte code. For a byte code of
                            // 7 the text is the arming or armed template filled with 7.
                            line1 = getString(R.string.arming_level, mCurrentArmingLevel.getByteCode());
                            line2 = getString(R.string.exit_delay_time, time);
                        }
                        
                        startTimer();
                    }
                    else if (mInEntryDelay && mTimeRemaining.get() > 0)
                    {
                        if (isKeySwitch())
                        {
                            line1 = getString(R.string.armed);
                        }
                        else
                        {
                            line1 = getString(R.string.armed_level, mCurrentArmingLevel.getByteCode());
                            line2 = getString(R.string.entry_delay_time, time);
                        }
                        
                        startTimer();
                    }
                    else if (mInExitDelay)
                    {
                        if (isKeySwitch())
                        {
                            line1 = getString(R.string.arming);
                        }
                        else
                        {
                            line1 = getString(R.string.arming_level, mCurrentArmingLevel.getByteCode());
                            line2 = getString(R.string.exit_delay);
                        }
                    }
                    else if (mInEntryDelay)
                    {
                        if (isKeySwitch())
                        {
                            line1 = getString(R.string.armed);
                        }
                        else
                        {
                            line1 = getString(R.string.armed_level, mCurrentArmingLevel.getByteCode());
                            line2 = getString(R.string.entry_delay);
                        }
                    }
                    else
                    {
                        line1 = (isKeySwitch() ? getString(R.string.armed) : getString(R.string.armed_level, mCurrentArmingLevel.getByteCode()));
                        stopTimer();
                    }
                    break;
            }
        }
        
        mLine1.setText(line1);
        mLine2.setText(line2);
    }

    /**
     * Records the requested level and starts loader 3 for the bypass check. It shows the
     * in-progress text and sends the request, or sets the level locally in demo mode. The info
     * rotation stops until processPanelStatus sees the requested level arrive.
     */
    private void sendArmingCommand(ArmingLevel level)
    {
        mRequestedArmLevel = level;
        // Must follow the assignment above, because loader 3 builds its active_level column from
        // mRequestedArmLevel.
        LoaderManager.getInstance(this).restartLoader(3, null, this);
        mInfoRunner.cancel();
        mHasInfoRunner = false;
        mDisarmSent = false;

        if (mRequestedArmLevel == ArmingLevel.LEVEL_1)
        {
            mLine1.setText(R.string.disarming);
            mDisarmSent = true;
        }
        else if (isKeySwitch())
        {
            mLine1.setText(R.string.arming);
        }
        else if (mRequestedArmLevel == ArmingLevel.LEVEL_2)
        {
            mLine1.setText(R.string.arming_stay);
        }
        else if (mRequestedArmLevel == ArmingLevel.LEVEL_3)
        {
            if (mDeviceType == DeviceType.SIMON_CONNECT)
            {
                mLine1.setText(R.string.arming_motion);
            }
            else
            {
                mLine1.setText(R.string.arming_night);
            }
        }
        else if (mRequestedArmLevel == ArmingLevel.LEVEL_4)
        {
            mLine1.setText(R.string.arming_away);
        }
        else if (mRequestedArmLevel == ArmingLevel.LEVEL_5)
        {
            mLine1.setText(R.string.arming_all_off);
        }
        else
        {
            final String message = getString(R.string.arming_level, mRequestedArmLevel.getByteCode());

            mLine1.setText(message);
        }
        
        mLine2.setText(null);

        if (App.sDemoMode)
        {
            Demo.setArmingLevel(mResolver, mRequestedArmLevel);
        }
        else
        {
            final HelixUser user = HelixUser.getUser(getActivity(), mDeviceId);
            
            // The request carries the current silent and no-delay options and the stored user's
            // number.
            CommPathChooser.getBestPath(mDeviceId).requestSetArmingLevel(mDeviceId, mRequestedArmLevel, mArmSilent, mArmNoEntryDelay, user.getUserNumber());
        }
        
        setButtonsForArmLevel(mRequestedArmLevel);
    }
    
    /**
     * Picks which level buttons show. During alarm, any delay, or a pending arm request, only the
     * pulsing level 1 button is shown. At a settled armed level, level 1 shows without the pulse.
     * When disarmed, levels 2 to 4 show unless their level is hidden.
     */
    private void setButtonsForArmLevel(ArmingLevel level)
    {
        // A pending disarm does not count as pending here, so a disarm request at once shows the
        // arm buttons.
        if (sInAlarm || mInEntryDelay || mInExitDelay || (level != mCurrentArmingLevel && level != ArmingLevel.LEVEL_1))
        {
            mLevel2Wrapper.setVisibility(View.GONE);
            mLevel3Wrapper.setVisibility(View.GONE);
            mLevel4Wrapper.setVisibility(View.GONE);

            if (!mShrinkPulseAnimating.getAndSet(true))
            {
                mLevel1Button.startAnimation(mShrinkPulse);
            }
            
            mLevel1Wrapper.setVisibility(View.VISIBLE);
        }
        else if (level != ArmingLevel.LEVEL_1)
        {
            mLevel1Button.clearAnimation();
            mShrinkPulseAnimating.set(false);

            mLevel2Wrapper.setVisibility(View.GONE);
            mLevel3Wrapper.setVisibility(View.GONE);
            mLevel4Wrapper.setVisibility(View.GONE);
            mLevel1Wrapper.setVisibility(View.VISIBLE);
        }
        else
        {
            mLevel1Button.clearAnimation();
            mShrinkPulseAnimating.set(false);

            mLevel1Wrapper.setVisibility(View.GONE);
            
            if (ArmingLevel.LEVEL_2.shouldHide())
            {
                mLevel2Wrapper.setVisibility(View.GONE);
            }
            else
            {
                mLevel2Wrapper.setVisibility(View.VISIBLE);
            }
            
            if (ArmingLevel.LEVEL_3.shouldHide())
            {
                mLevel3Wrapper.setVisibility(View.GONE);
            }
            else
            {
                mLevel3Wrapper.setVisibility(View.VISIBLE);
            }

            if (ArmingLevel.LEVEL_4.shouldHide())
            {
                mLevel4Wrapper.setVisibility(View.GONE);
            }
            else
            {
                mLevel4Wrapper.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setIconColors(int color)
    {
        final Drawable level1Icon = mLevel1Button.getDrawable();

        if (level1Icon != null)
        {
            DrawableCompat.setTint(level1Icon, color);
        }
        
        final Drawable level2Icon = mLevel2Button.getDrawable();

        if (level2Icon != null)
        {
            DrawableCompat.setTint(level2Icon, color);
        }
        
        final Drawable level3Icon = mLevel3Button.getDrawable();

        if (level3Icon != null)
        {
            DrawableCompat.setTint(level3Icon, color);
        }

        final Drawable level4Icon = mLevel4Button.getDrawable();

        if (level4Icon != null)
        {
            DrawableCompat.setTint(level4Icon, color);
        }
        
        // Recomputes the toggle tints from their enabled state, because setToggle picks its
        // inactive colour from sInAlarm.
        setToggle(mSoundToggle, !mSoundToggle.isEnabled() || !mArmSilent);
        setToggle(mDelayToggle, !mDelayToggle.isEnabled() || !mArmNoEntryDelay);
    }

    /**
     * Shows a line in the info row, or hides the row for empty input, 500 after the call. It runs
     * only while the app bar is fully expanded. Any earlier pending change is cancelled even when
     * nothing new is scheduled.
     */
    private void setInfoText(final String info)
    {
        if (mInfoRowRunner != null)
        {
            mInfoRowRunner.cancel();
        }

        final FragmentActivity activity = getActivity();
        final boolean showInfo = (activity != null ? ((BaseHelixActivity)activity).isAppBarFullyExpanded() : false);

        if (showInfo)
        {
            if (TextUtils.isEmpty(info))
            {
                mInfoRowRunner = new HandledRunnable()
                {
                    @Override
                    public void run()
                    {
                        mInfoRow.setVisibility(View.GONE);
                        mInfoLine.setText(null);
                    }
                };
            }
            else
            {
                final int textColor;
                final int bgColor;

                // Outside alarm, the row gets the yellow highlight whenever any queued line is a
                // trouble, even if the line shown is a zone. In alarm it is white on the alarm
                // colour.
                if (!sInAlarm)
                {
                    textColor = getResources().getColor(android.R.color.secondary_text_light);
                    boolean hasTroubles = false;

                    final String troubleNormalFormat = getString(R.string.trouble, "");

                    for (String infoOther : mInfoQueue)
                    {
                        if (infoOther.contains(troubleNormalFormat))
                        {
                            hasTroubles = true;
                            break;
                        }
                    }

                    if (hasTroubles)
                    {
                        bgColor = getResources().getColor(R.color.yellow_highlight);
                    }
                    else
                    {
                        bgColor = getResources().getColor(android.R.color.transparent);
                    }
                }
                else
                {
                    textColor = Color.WHITE;
                    bgColor = getResources().getColor(R.color.alarm_color);
                }

                final int grey = getResources().getColor(R.color.grey_600);
                final Drawable[] iconDrawables = mInfoLine.getCompoundDrawables();

                for (Drawable drawable : iconDrawables)
                {
                    if (drawable != null)
                    {
                        DrawableCompat.setTint(drawable, grey | textColor);
                    }
                }

                mInfoRowRunner = new HandledRunnable()
                {
                    @Override
                    public void run()
                    {
                        mInfoLine.setText(info);
                        mInfoLine.setTextColor(textColor);
                        mInfoLine.setBackgroundColor(bgColor);
                        mInfoRow.setVisibility(View.VISIBLE);
                    }
                };
            }

            mInfoRowRunner.executeSingular(500);
        }
    }

    /**
     * Tints a button's icon: the divider colour when active is true, otherwise the alarm colour in
     * alarm or the primary colour. It returns early when detached or when the button has no
     * drawable.
     */
    private void setToggle(ImageButton button, final boolean active)
    {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        final Drawable drawable = button.getDrawable();
        if (drawable == null) return;

        // mutate gives this button its own drawable state, so the tint does not spread to other
        // users of the same drawable resource.
        drawable.mutate();

        final int newColor;

        if (active)
        {
            newColor = ContextCompat.getColor(activity, R.color.divider);
        }
        else
        {
            if (sInAlarm)
            {
                newColor = ContextCompat.getColor(activity, R.color.alarm_color);
            }
            else
            {
                newColor = ContextCompat.getColor(activity, R.color.primary);
            }
        }

        final HandledRunnable runnable = new HandledRunnable()
        {
            @Override
            public void run()
            {
                DrawableCompat.setTint(drawable, newColor);
            }
        };

        runnable.execute();
    }

    /**
     * Sends a disarm at once, then tells the user that arming is not allowed. Cancel only clears
     * the dialog reference.
     */
    private void showArmingNotAllowedDialog()
    {
        sendArmingCommand(ArmingLevel.LEVEL_1);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_non_bypassable_zones_open_title);
        builder.setMessage(R.string.force_arm_not_allowed);
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> mAlert = null);

        mAlert = builder.create();
        mAlert.show();
    }

    /**
     * Notice for the bypass-not-allowed broadcast. Unlike the dialog above, the disarm is sent
     * only when OK is pressed.
     */
    private void showBypassNotAllowed()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_non_bypassable_zones_open_title);
        builder.setCancelable(false);
        builder.setMessage(R.string.force_arm_not_allowed);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) ->
        {
            sendArmingCommand(ArmingLevel.LEVEL_1);
            mAlert = null;
        });

        mAlert = builder.create();
        mAlert.show();
    }

    /**
     * Lists the open zones that blocked arming and offers to force arm at the requested level.
     * Cancel sends a disarm instead. The list comes from loader 2 through mProtestAdapter.
     */
    private void showForceArmDialog()
    {
        // A dialog already on screen is kept, so repeated protest broadcasts do not stack dialogs.
        if (mZoneAlert != null && mZoneAlert.isShowing())
        {
            return;
        }

        final HelixUser user = HelixUser.getUser(getActivity(), mDeviceId);

        mProtestAdapter = new ProtestingZonesCursorAdapter(getActivity(), mDeviceId, null);
        LoaderManager.getInstance(this).restartLoader(2, null, this);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_non_bypassed_zones_open_title);
        builder.setCancelable(false);
        builder.setAdapter(mProtestAdapter, null);
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) ->
        {
            sendArmingCommand(ArmingLevel.LEVEL_1);
            mProtestAdapter = null;
            mZoneAlert = null;
        });
        builder.setPositiveButton(R.string.force_arm, (dialog, which) ->
        {
            mProtestAdapter = null;
            mZoneAlert = null;

            CommPathChooser.getBestPath(mDeviceId).requestForceArm(mDeviceId, mRequestedArmLevel, user.getUserNumber());
        });

        mZoneAlert = builder.create();
        // Force arm is enabled only for users allowed to bypass zones. Others get a snackbar and a
        // disabled button, leaving only cancel.
        mZoneAlert.setOnShowListener((dialog) -> 
        {
            if (user.getPermissions().canBypassZones())
            {
                mZoneAlert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
            else
            {
                mZoneAlert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                StyledSnackbar.make(mInfoLine, R.string.toast_no_auth_force_arm, Snackbar.LENGTH_LONG).show();
            }
        });
        
        // The dialog is built even when the activity is closing but only shown if it is not, and
        // the reference stays set either way.
        if (getActivity() != null && !getActivity().isFinishing())
        {
            mZoneAlert.show();
        }
    }

    private void showInvalidAccessCode()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_invalid_access_code_title);
        builder.setMessage(R.string.dialog_invalid_access_code_msg);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, null);
        mAlert = builder.create();
        mAlert.show();
    }

    private void showInvalidUserNumber()
    {
        // The account username is put into the message, and the positive button opens the dealer
        // info screen.
        final String username = AccountUser.getUser(getActivity()).getUsername();
        final String message = getString(R.string.dialog_invalid_user_msg, username);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_invalid_user_title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.contact_dealer, (dialog, which) ->
        {
            startActivity(new Intent(getActivity(), DealerInfoActivity.class));
        });

        mAlert = builder.create();
        mAlert.show();
    }
    
    private void showNoPermission(String message)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_permission_denied_title);
        builder.setMessage(message);
        // Verify refreshes the panel users and their permissions from the server. The user can
        // then tap the level button again.
        builder.setPositiveButton(R.string.verify, (dialog, which) -> verifyPermissions());
        builder.setNegativeButton(android.R.string.cancel, null);

        mAlert = builder.create();
        mAlert.show();
    }

    /**
     * Disarm check for key switch panels: asks for the account password stored in the biometric
     * token. The token must decrypt to exactly two parts split on "||". Otherwise the method
     * returns and no prompt appears.
     */
    private void showPasswordDialog(boolean showError)
    {
        final String token = EncryptionManager.decrypt(Persistence.getBiometricToken(getActivity()));

        if (TextUtils.isEmpty(token))
        {
            return;
        }

        final String[] array = TextUtils.split(token, "\\|\\|");

        if (array.length != 2)
        {
            return;
        }

        final String email = array[0];
        final String password = array[1];
        final View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_resume_password, null);
        final TextInputEditText emailView = promptView.findViewById(R.id.username);
        final TextInputEditText passwordView = promptView.findViewById(R.id.password);
        final TextView reminder = promptView.findViewById(R.id.reminder);

        final String turnThisOff = getString(R.string.biometric_turn_this_off);

        // clickable span that opens the panel settings
        final ClickableSpan clickable = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                final Intent intent = new Intent(getActivity(), HelixSettingsActivity.class);

                intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
                startActivity(intent);
            }
        };

        final SpannableString string = new SpannableString(turnThisOff);
        string.setSpan(clickable, 0, turnThisOff.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        reminder.setText(string);
        reminder.setMovementMethod(LinkMovementMethod.getInstance()); // make it clickable
        reminder.setVisibility(View.VISIBLE);

        // The email is shown obscured and cannot be edited, so only the password is entered.
        emailView.setText(Self.obscureUsername(email));
        emailView.setEnabled(false);

        if (App.sDemoMode)
        {
            passwordView.setText("demo1234");
        }

        if (showError)
        {
            passwordView.setError(getString(R.string.error_incorrect_login));
        }
        else
        {
            passwordView.setError(null);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(promptView);
        builder.setCancelable(false);
        builder.setTitle(R.string.app_login_to_continue_title);

        // Offers to switch back to biometrics from the password prompt when the device supports
        // them.
        if (mBiometricCapable)
        {
            builder.setNeutralButton(R.string.biometric_login_title, (dialog, which) ->
            {
                useBiometrics();
            });
        }

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) ->
        {
            // The typed password is compared with the stored one. A match disarms, a mismatch
            // reopens this dialog with the error set.
            if (password.equals(passwordView.getText().toString()))
            {
                sendArmingCommand(ArmingLevel.LEVEL_1);
            }
            else
            {
                showPasswordDialog(true);
            }
        });

        mAlert = builder.create();
        mAlert.setOnShowListener(dialog ->
        {
            // focus the password field
            passwordView.requestFocus();
        });

        mAlert.show();
    }

    /**
     * Opens the pin pad as a child dialog fragment. The entered PIN comes back through
     * onPinEntered.
     */
    private void showPinpad()
    {
        final HelixPinPadFragment fragment = new HelixPinPadFragment();

        fragment.setListener(this);
        fragment.setDeviceId(mDeviceId);
        fragment.show(getChildFragmentManager(), "pin_entry");
    }

    /**
     * Starts the countdown unless one is already running. The flag is set before the first tick,
     * so a tick that ends the count can clear it.
     */
    private void startTimer()
    {
        if (mTimerRunning)
        {
            return;
        }
        
        mTimerRunning = true;
        mDelayTimerRunner.execute();
    }

    private void stopTimer()
    {
        mDelayTimerRunner.cancel();
        mTimerRunning = false;
    }
    
    /**
     * Runs a biometric check on the main thread and disarms on success. Cancellation ends quietly.
     * Any other error, including the negative button, falls back to the password prompt for key
     * switch panels or to the pin pad.
     */
    private void useBiometrics()
    {
        final Executor executor = ContextCompat.getMainExecutor(getActivity());
        
        mBiometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback()
        {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString)
            {
                super.onAuthenticationError(errorCode, errString);

                if (errorCode == BiometricPrompt.ERROR_CANCELED)
                {
                    return;
                }

                if (SubPanelType.isKeySwitch(mPanelType))
                {
                    showPasswordDialog(false);
                }
                else
                {
                    showPinpad();
                }
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result)
            {
                super.onAuthenticationSucceeded(result);
                sendArmingCommand(ArmingLevel.LEVEL_1);
            }
        });

        final BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_disarm_title))
                .setSubtitle(getString(R.string.biometric_disarm_prompt));

        // The negative button is labelled for the fallback that onAuthenticationError will
        // actually open.
        if (SubPanelType.isKeySwitch(mPanelType))
        {
            promptBuilder.setNegativeButtonText(getString(R.string.biometric_login_use_credentials));
        }
        else
        {
            promptBuilder.setNegativeButtonText(getString(R.string.biometric_disarm_use_pin));
        }

        mBiometricPrompt.authenticate(promptBuilder.build());
    }
    
    /**
     * Fetches the panel's user list on mTaskExecutor and stores it through AlulaResponse, which
     * refreshes the permissions checked by onClick. Snackbars report the start and the result.
     * Demo mode skips it.
     */
    private void verifyPermissions()
    {
        if (App.sDemoMode)
        {
            return;
        }
        
        new AsyncTask<Void, Void, Boolean>(mTaskExecutor)
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                final String response = AlulaRequest.getHelixUsers(mDeviceId);
                
                // An empty response counts as failure and nothing is stored.
                if (TextUtils.isEmpty(response))
                {
                    return false;
                }
                else
                {
                    final ContentResolver resolver = getActivity().getContentResolver();
                    
                    AlulaResponse.handleHelixUsers(resolver, mDeviceId, response, false);
                    return true;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean)
            {
                if (aBoolean)
                {
                    StyledSnackbar.make(mInfoRow, R.string.permissions_verified, Snackbar.LENGTH_LONG).show();
                }
                else
                {
                    StyledSnackbar.make(mInfoRow, R.string.permissions_verify_failed, Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            protected void onPreExecute()
            {
                StyledSnackbar.make(mInfoRow, R.string.verifying_permissions, Snackbar.LENGTH_LONG).show();
            }
        }.execute(true);
    }
}
