/*
 * Shows and controls one Z-Wave light: an on/off toggle, a dimming level bar for multilevel
 * switches, and white-temperature and RGB pickers when the device reports those color components.
 * The base class drives the lifecycle. processCursor decides whether the switch is multilevel,
 * sendCommands queues state queries spaced 125 ms apart through the shared mMultiplier counter,
 * and setupUI renders from the desired and reported state JSON before calling setListeners. Each
 * user action first records an optimistic desired state through
 * ZWaveResponse.processCompoundDesiredState, then sends the command over the path CommPathChooser
 * picks, or through Demo in demo mode. Picker changes are debounced through mFuture on the shared
 * scheduled executor, and each color send schedules a re-read of the components 3 s later.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.appyvet.materialrangebar.RangeBar;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.BaseDeviceViewHolder;
import com.telvilix.enums.helix.ColorComponent;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.handlers.ZWaveResponse;
import com.telvilix.util.Demo;

import java.util.Iterator;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightDetailFragment extends BaseDeviceDetailFragment
{
    private static final String TAG = "LightDetailFragment";
    private Button mColor;
    /**
     * Opaque white until setupUI reads a color report; the picker opens on this value and
     * sendColorChange uses only its low 24 bits.
     */
    private int mSelectedColor = 0xffffffff;
    private boolean mSupportsCool;
    private boolean mSupportsWarm;
    private boolean mSupportsRGB;
    /**
     * Warm share of the white mix on a 0 to 100 scale: 0 sends full cold white and 100 full warm
     * white. It is set from the seek bar or derived in setupUI.
     */
    private int mSelectedTemp;
    private ProgressBar mBusy;
    /**
     * The one pending debounced send, shared by both pickers; each new change cancels it and
     * schedules a fresh one.
     */
    private Future<?> mFuture;
    /**
     * True once a change has been scheduled while the current picker dialog is open; it decides
     * what the cancel and confirm buttons do.
     */
    private boolean mSent;
    private String mLight;
    private String mDimmer;
    private RangeBar mLevelBar;
    private boolean mIsMultiLevel;
    private String mOn;
    private String mOff;
    private String mTurningOn;
    private String mTurningOff;
    private Button mTemperature;
    /**
     * Fixed runnables, so the same task object is rescheduled on every debounce.
     */
    private final Runnable mTemperatureRunner = () -> sendTemperatureChange();
    private final Runnable mColorRunner = () -> sendColorChange();

    /**
     * Enables or disables the toggle, level bar and color button together; the temperature button
     * is not touched here.
     */
    @Override
    void configureButtons(boolean enabled)
    {
        mState.setEnabled(enabled);
        mLevelBar.setEnabled(enabled);
        mColor.setEnabled(enabled);
    }

    /**
     * Queries the current value of each component marked true in the static supported report. Keys
     * ColorComponent does not recognise are skipped. Each request waits a further 125 ms through
     * the shared mMultiplier, so with the counter at 2 on entry, three supported components are
     * queried at 375, 500 and 625 ms.
     */
    private void getColorInfo()
    {
        JSONObject colorInfo = mStaticStateData.optJSONObject("switchColorSupportedReport");
        if (colorInfo != null)
        {
            for (final Iterator<String> i = colorInfo.keys(); i.hasNext(); )
            {
                final String key = i.next();
                try
                {
                    if (colorInfo.optBoolean(key, false))
                    {
                        final ColorComponent colorComponent = ColorComponent.getFromValue(key);
                        if (colorComponent == null)
                            continue;

                        App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveSwitchColor(mDeviceId,
                                mNodeId, colorComponent), 125 * ++mMultiplier, TimeUnit.MILLISECONDS);
                    }
                }
                catch (Exception e)
                {
                    // A failure on one key is only printed, and the loop goes on to the next key.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_light_detail, container, false);
    }

    /**
     * Strings and views are all assigned before super.onViewCreated is called.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        mLight = getString(R.string.light);
        mDimmer = getString(R.string.dimmer);
        mOn = getString(R.string.on);
        mOff = getString(R.string.off);
        mTurningOff = getString(R.string.turning_off);
        mTurningOn = getString(R.string.turning_on);
        mColor = view.findViewById(R.id.color);
        mIcon = view.findViewById(R.id.light_icon);
        mState = view.findViewById(R.id.state);
        mStatus = view.findViewById(R.id.status);
        mLevelBar = view.findViewById(R.id.switch_level_bar);
        mTemperature = view.findViewById(R.id.temperature);
        mBusy = view.findViewById(R.id.busy_spinner);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Each wheel move replaces the pending send with one 2.5 s out, so only a color held still for
     * 2.5 s is sent. Cancel restores the color from when the dialog opened and drops a send still
     * waiting. Confirm sends only when nothing was scheduled during the dialog; otherwise the live
     * path has already covered it.
     */
    private void openColorPicker()
    {
        mSent = false;
        final int initialColor = mSelectedColor;
        ColorPickerDialogBuilder.with(getActivity())
                .setTitle(R.string.color_picker_title)
                .initialColor(mSelectedColor)
                .density(12)
                .showLightnessSlider(true)
                .showAlphaSlider(false)
                .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                .setOnColorChangedListener(selectedColor ->
                {
                    mSelectedColor = selectedColor;
                    if (mFuture != null)
                    {
                        mFuture.cancel(true);
                        mFuture = null;
                        // purge removes the cancelled task from the executor's queue instead of
                        // leaving it there until its delay runs out.
                        App.sScheduledExecutor.purge();
                    }
                    mFuture = App.sScheduledExecutor.schedule(mColorRunner, 2500, TimeUnit.MILLISECONDS);
                    mSent = true;
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) ->
                {
                    if (mSent)
                    {
                        // Only the local selection is restored; a send whose 2.5 s delay has
                        // already passed is not reversed.
                        mSelectedColor = initialColor;
                        if (mFuture != null)
                        {
                            mFuture.cancel(true);
                            mFuture = null;
                            App.sScheduledExecutor.purge();
                        }
                    }
                })
                .setPositiveButton(R.string.set_color, (dialog, selectedColor, allColors) ->
                {
                    if (!mSent)
                    {
                        mSelectedColor = selectedColor;
                        if (mFuture != null)
                        {
                            mFuture.cancel(true);
                            mFuture = null;
                            App.sScheduledExecutor.purge();
                        }
                        mFuture = App.sScheduledExecutor.schedule(mColorRunner, 2500, TimeUnit.MILLISECONDS);
                    }
                })
                .build()
                .show();
    }

    /**
     * Uses the same debounce as the color picker, but schedules on touch release instead of on
     * every change. mSelectedTemp follows only user-driven progress, so the setProgress call on
     * open does not count as a change. Cancel always restores the opening temperature.
     */
    private void openTemperaturePicker()
    {
        mSent = false;
        final int initialTemp = mSelectedTemp;
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.white_temp_slider, null);
        final SeekBar tempSlider = dialogView.findViewById(R.id.temperature);
        tempSlider.setProgress(mSelectedTemp);
        tempSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser)
                    mSelectedTemp = progress;
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar)
            {
                if (mFuture != null)
                {
                    mFuture.cancel(true);
                    mFuture = null;
                    App.sScheduledExecutor.purge();
                }
                mFuture = App.sScheduledExecutor.schedule(mTemperatureRunner, 2500, TimeUnit.MILLISECONDS);
                mSent = true;
            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setTitle(R.string.white_temperature_picker_title)
                .setNegativeButton(android.R.string.cancel, (dialog, which) ->
                {
                    mSelectedTemp = initialTemp;
                    if (mSent && mFuture != null)
                    {
                        mFuture.cancel(true);
                        mFuture = null;
                        App.sScheduledExecutor.purge();
                    }
                })
                .setPositiveButton(R.string.set_temp, (dialog, which) ->
                {
                    // Confirm copies no value because onProgressChanged has already stored it;
                    // when nothing was dragged, the current temperature is sent.
                    if (!mSent)
                    {
                        if (mFuture != null)
                        {
                            mFuture.cancel(true);
                            mFuture = null;
                            App.sScheduledExecutor.purge();
                        }
                        mFuture = App.sScheduledExecutor.schedule(mTemperatureRunner, 2500, TimeUnit.MILLISECONDS);
                    }
                })
                .show();
    }

    @Override
    void processCursor(Cursor cursor) throws Exception
    {
        // A dimmer is detected when the lowercased concatenation of the generic and specific types
        // contains "switchmulti". That choice sets the level bar's visibility, the default name
        // and which switch commands are used. When both columns are empty strings, the method
        // returns without calling super.
        final String genericType = cursor.getString(cursor.getColumnIndex("generic_type"));
        final String specificType = cursor.getString(cursor.getColumnIndex("specific_type"));
        final String commandClass = genericType + specificType;
        if (TextUtils.isEmpty(commandClass))
            return;

        mIsMultiLevel = commandClass.toLowerCase().contains("switchmulti");
        super.processCursor(cursor);
    }

    @Override public void reset()
    {
        super.reset();
        // After the base reset, the status line shows the refreshing text.
        mStatus.setText(mRefreshing);
    }

    /**
     * Sends the RGB mix from mSelectedColor and sets any supported cold or warm white to 0, so
     * only the RGB mix is lit. The same values go into a flat switchColorReport message, which is
     * recorded as the desired state. Example: 0xFFFF8000 gives red 255, green 128 and blue 0, and
     * the alpha byte is ignored.
     */
    private void sendColorChange()
    {
        final JSONObject colorChange = new JSONObject();
        final JSONArray colorComponent = new JSONArray();
        final JSONObject message = new JSONObject();
        try
        {
            message.put("commandClass", "switchColor");
            message.put("command", "switchColorReport");
            final JSONObject data = new JSONObject();

            if (mSupportsCool)
            {
                final JSONObject coolComp = new JSONObject();
                coolComp.put("coldWhite", 0);
                data.put("coldWhite", 0);
                colorComponent.put(coolComp);
            }

            if (mSupportsWarm)
            {
                final JSONObject warmComp = new JSONObject();
                warmComp.put("warmWhite", 0);
                data.put("warmWhite", 0);
                colorComponent.put(warmComp);
            }

            final JSONObject redComp = new JSONObject();
            final JSONObject greenComp = new JSONObject();
            final JSONObject blueComp = new JSONObject();

            final int red = (mSelectedColor & 0xff0000) >>> 16;
            redComp.put("red", red);
            data.put("red", red);

            final int green = (mSelectedColor & 0x00ff00) >>> 8;
            greenComp.put("green", green);
            data.put("green", green);

            final int blue = (mSelectedColor & 0x0000ff);
            blueComp.put("blue", blue);
            data.put("blue", blue);

            // The command array holds each component as its own single-key object, while data
            // keeps them all in one object for the desired-state message.
            colorComponent.put(redComp);
            colorComponent.put(greenComp);
            colorComponent.put(blueComp);
            colorChange.put("colorComponent", colorComponent);
            final JSONObject duration = new JSONObject();
            duration.put("instantly", true);
            colorChange.put("duration", duration);

            CommPathChooser.getBestPath(mDeviceId).requestZwaveSwitchColorChange(mDeviceId, mNodeId, colorChange);

            message.put("data", data);
            ZWaveResponse.processCompoundDesiredState(getActivity(), mDeviceId, mNodeId, 0, message);

            // The actual component values are queried again 3 s after the change is sent.
            App.sScheduledExecutor.schedule(this::getColorInfo, 3000, TimeUnit.MILLISECONDS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * After the base commands, queues the switch state query (multilevel or binary) and the color
     * queries. Each is sent only on the first issue for mCommandRequestId and its key, as
     * sMarshaller.isFirstIssue decides. Without a stored supported report, it asks which colors
     * the device has; once that report exists, it reads each supported component's value instead.
     */
    @Override
    void sendCommands() throws Exception
    {
        super.sendCommands();
        if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "switch"))
        {
            if (mIsMultiLevel)
                App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveSwitchMultilevelState(mDeviceId,
                        mNodeId), 125 * ++mMultiplier, TimeUnit.MILLISECONDS);
            else
                App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveSwitchBinaryState(mDeviceId, mNodeId),
                        125 * ++mMultiplier, TimeUnit.MILLISECONDS);
        }

        if (hasCommandClass("switchColor"))
        {
            if (!mStaticStateData.has("switchColorSupportedReport"))
            {
                if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "supportedColors"))
                    App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveSwitchColorSupported(mDeviceId,
                            mNodeId), 125 * ++mMultiplier, TimeUnit.MILLISECONDS);
            }
            else
            {
                if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "switchColorGet"))
                    getColorInfo();
            }
        }
    }

    /**
     * Splits 255 between cold and warm white by mSelectedTemp, using integer division. Example: 40
     * gives cold 255*60/100 = 153 and warm 255*40/100 = 102; 0 gives 255 and 0, and 100 gives 0
     * and 255. RGB is left out. The desired-state record and the 3 s re-read follow as for color.
     */
    private void sendTemperatureChange()
    {
        final JSONObject colorChange = new JSONObject();
        final JSONArray colorComponent = new JSONArray();
        final JSONObject message = new JSONObject();
        try
        {
            message.put("commandClass", "switchColor");
            message.put("command", "switchColorReport");
            final JSONObject data = new JSONObject();

            final JSONObject coolComp = new JSONObject();
            final JSONObject warmComp = new JSONObject();
            int temp = 255 * (100 - mSelectedTemp) / 100;
            coolComp.put("coldWhite", temp);
            data.put("coldWhite", temp);
            temp = 255 * mSelectedTemp / 100;
            warmComp.put("warmWhite", temp);
            data.put("warmWhite", temp);

            colorComponent.put(coolComp);
            colorComponent.put(warmComp);
            colorChange.put("colorComponent", colorComponent);
            final JSONObject duration = new JSONObject();
            duration.put("instantly", true);
            colorChange.put("duration", duration);

            CommPathChooser.getBestPath(mDeviceId).requestZwaveSwitchColorChange(mDeviceId, mNodeId, colorChange);

            message.put("data", data);
            ZWaveResponse.processCompoundDesiredState(getActivity(), mDeviceId, mNodeId, 0, message);

            App.sScheduledExecutor.schedule(this::getColorInfo, 3000, TimeUnit.MILLISECONDS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Records the requested value as a basic report with currentUnknown false, the same shape
     * setupUI reads from mDesiredStateData. In setListeners it is called ahead of each switch
     * command.
     */
    @Override
    <T> void setDesiredState(T value)
    {
        final JSONObject message = new JSONObject();
        final JSONObject data = new JSONObject();
        try
        {
            message.put("commandClass", "basic");
            message.put("command", "basicReport");
            data.put("currentUnknown", false);
            data.put("currentValue", value);
            message.put("data", data);
            ZWaveResponse.processCompoundDesiredState(getActivity(), mDeviceId, mNodeId, 0, message);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The click handlers depend on the support flags computed in setupUI, which calls this method
     * only after setting them.
     */
    @Override
    void setListeners()
    {
        mState.setOnCheckedChangeListener((v, checked) ->
        {
            final int level;
            if (checked)
            {
                // The toggle requests 255 for on and 0 for off; binary switches are sent a boolean
                // instead.
                level = 255;
                mStatus.setText(mTurningOn);
            }
            else
            {
                level = 0;
                mStatus.setText(mTurningOff);
            }

            mBusy.setVisibility(View.VISIBLE);
            setDesiredState(level);
            if (mIsMultiLevel)
            {
                // In demo mode, 255 & 0x63 gives 99 and 0 stays 0, which matches the 99 cap used
                // by the level bar and setupUI.
                if (App.sDemoMode)
                    Demo.updateLightState(getActivity(), mNodeId, level & 0x63);
                else
                    CommPathChooser.getBestPath(mDeviceId).requestZwaveSwitchMultilevelStateChange(mDeviceId, mNodeId, level);
            }
            else
            {
                if (App.sDemoMode)
                    Demo.updateLightState(getActivity(), mNodeId, checked ? 1 : 0);
                else
                    CommPathChooser.getBestPath(mDeviceId).requestZwaveSwitchBinaryStateChange(mDeviceId, mNodeId, checked);
            }
        });

        mLevelBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener()
        {
            @Override public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue)
            {
            }

            @Override public void onTouchStarted(RangeBar rangeBar)
            {
            }

            @Override public void onTouchEnded(RangeBar rangeBar)
            {
                final String pinValue = rangeBar.getRightPinValue();
                // Scales the bar's 0 to 100 value to 0 to 99. Examples: 100 gives 99, 50 gives
                // 49.5 and rounds to 50, and 1 gives 0.99 and rounds to 1.
                final int level = Math.round((float) Integer.parseInt(pinValue) / 100.0F * 99.0F);
                mBusy.setVisibility(View.VISIBLE);
                setDesiredState(level);
                if (App.sDemoMode)
                    Demo.updateLightState(getActivity(), mNodeId, level);
                else
                    CommPathChooser.getBestPath(mDeviceId).requestZwaveSwitchMultilevelStateChange(mDeviceId, mNodeId, level);
            }
        });

        // The temperature button opens a picker only when cold or warm white is supported; the
        // color button opens one only when all of red, green and blue are supported.
        if (!(mSupportsCool || mSupportsWarm))
        {
            mTemperature.setOnClickListener(null);
        }
        else
        {
            mTemperature.setOnClickListener(v -> openTemperaturePicker());
        }
        if (mSupportsRGB)
        {
            mColor.setOnClickListener(v -> openColorPicker());
        }
        else
            mColor.setOnClickListener(null);
    }

    /**
     * Renders the name, status, toggle, level bar, icon and the picker buttons from the state
     * JSON, then reattaches the listeners.
     */
    @Override
    void setupUI() throws Exception
    {
        if (TextUtils.isEmpty(mDeviceName))
        {
            // With no stored name, the default name is the dimmer or light label followed by the
            // node id.
            if (mIsMultiLevel)
                mDeviceName = mDimmer + " " + mNodeId;
            else
                mDeviceName = mLight + " " + mNodeId;
        }

        final ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setTitle(mDeviceName);

        if (isResponding())
            mStatus.setText(mRefreshing);
        else
            mStatus.setText(mNotResponding);

        mState.setEnabled(isReady());
        // Listeners are removed before the setChecked and setSeekPinByValue calls below, so
        // rendering does not fire commands; setListeners reattaches them at the end.
        mState.setOnCheckedChangeListener(null);
        mLevelBar.setEnabled(isReady());
        mLevelBar.setOnRangeBarChangeListener(null);
        mColor.setEnabled(isReady());
        mColor.setOnClickListener(null);
        if (mIsMultiLevel)
            mLevelBar.setVisibility(View.VISIBLE);
        else
            mLevelBar.setVisibility(View.GONE);

        final JSONObject basicReport;
        final boolean isPending;
        // A desired basicReport means a change is still pending. It is shown instead of the
        // reported state, with the toggle disabled and the spinner visible.
        if (mDesiredStateData.has("basicReport"))
        {
            isPending = true;
            basicReport = mDesiredStateData.optJSONObject("basicReport");
        }
        else
        {
            isPending = false;
            if (mStateData.has("basicReport"))
                basicReport = mStateData.optJSONObject("basicReport");
            else
                basicReport = null;
        }

        if (basicReport != null)
        {
            // A missing currentUnknown counts as unknown, which is shown as off with a zero level.
            if (basicReport.optBoolean("currentUnknown", true))
            {
                mState.setChecked(false);
                if (isResponding())
                    mStatus.setText(mRefreshing);
                else
                    mStatus.setText(mNotResponding);
                mIcon.setImageResource(R.drawable.light_off);
                mLevelBar.setSeekPinByValue(0F);
            }
            else
            {
                mState.setEnabled(isReady() && !isPending);
                if (isPending)
                    mBusy.setVisibility(View.VISIBLE);
                else
                    mBusy.setVisibility(View.INVISIBLE);

                int value = basicReport.optInt("currentValue", 0);
                // Any value above 0 counts as on, so a dimmed light shows the toggle checked.
                if (value > 0)
                {
                    if (isResponding())
                        mStatus.setText(isPending ? mTurningOn : mOn);
                    else
                        mStatus.setText(mNotResponding);
                    // The icon changes only once the state is no longer pending; while a change is
                    // pending it keeps its previous image.
                    if (!isPending)
                        mIcon.setImageResource(R.drawable.light_on);
                    mState.setChecked(true);
                }
                else
                {
                    if (isResponding())
                        mStatus.setText(isPending ? mTurningOff : mOff);
                    else
                        mStatus.setText(mNotResponding);
                    if (!isPending)
                        mIcon.setImageResource(R.drawable.light_off);
                    mState.setChecked(false);
                }

                if (mIsMultiLevel && !isPending)
                {
                    // Reverses the bar scaling after clamping to 99. Example: an on-value of 255
                    // becomes 99, then 100; a stored 50 becomes 50.5, then 51.
                    value = Math.min(value, 99);
                    value = Math.round((float) value * 100.0F / 99.0F);
                    mLevelBar.setSeekPinByValue(value);
                }
            }
        }
        else
        {
            if (isResponding())
                mStatus.setText(mRefreshing);
            else
                mStatus.setText(mNotResponding);
            mIcon.setImageResource(R.drawable.light_off);
            mState.setChecked(false);
            mLevelBar.setSeekPinByValue(0F);
        }

        final JSONObject colorsSupported = mStaticStateData.optJSONObject("switchColorSupportedReport");
        if (colorsSupported == null)
        {
            mSupportsCool = false;
            mSupportsWarm = false;
            mSupportsRGB = false;
        }
        else
        {
            mSupportsCool = colorsSupported.optBoolean("coldWhite");
            mSupportsWarm = colorsSupported.optBoolean("warmWhite");
            // RGB counts only when red, green and blue are all true; a missing key reads as false.
            mSupportsRGB = colorsSupported.optBoolean("red") && colorsSupported.optBoolean("green") && colorsSupported.optBoolean("blue");
        }

        // A desired color report is shown in preference to the reported one.
        JSONObject colorReport = mDesiredStateData.optJSONObject("switchColorReport");
        if (colorReport == null)
            colorReport = mStateData.optJSONObject("switchColorReport");
        if (colorReport != null)
        {
            if (mSupportsCool || mSupportsWarm)
            {
                // Inverts sendTemperatureChange. Example: warm 102 gives 100*102/255 = 40, and
                // cold 153 gives 100*(255-153)/255 = 40. With both supported the two are averaged
                // to 40; with only one, that one is used.
                int warmVal = 0;
                if (mSupportsWarm)
                    warmVal = 100 * colorReport.optInt("warmWhite") / 255;
                int coolVal = 0;
                if (mSupportsCool)
                    coolVal = 100 * (255 - colorReport.optInt("coldWhite")) / 255;
                if (mSupportsCool && mSupportsWarm)
                    mSelectedTemp = (coolVal + warmVal) / 2;
                else if (mSupportsWarm)
                    mSelectedTemp = warmVal;
                else if (mSupportsCool)
                    mSelectedTemp = coolVal;
                mTemperature.setVisibility(View.VISIBLE);
            }
            else
                mTemperature.setVisibility(View.GONE);

            if (mSupportsRGB)
            {
                // Builds an opaque ARGB int: subtracting 0x1000000 from red << 16 wraps the top
                // byte to 0xff. Example: red 255, green 128 and blue 0 give 0xFFFF8000, which
                // sendColorChange splits back apart.
                mSelectedColor = colorReport.optInt("red") << 16;
                mSelectedColor -= 16777216;
                mSelectedColor += colorReport.optInt("green") << 8;
                mSelectedColor += colorReport.optInt("blue");
                mColor.setVisibility(View.VISIBLE);
            }
            else
                mColor.setVisibility(View.GONE);
        }
        else
        {
            // With no color report, both picker buttons are hidden even when the colors are
            // supported.
            mTemperature.setVisibility(View.GONE);
            mColor.setVisibility(View.GONE);
        }

        // Listeners are attached last, after the support flags they depend on have been set.
        setListeners();
    }
}
