/*
 * Builds a Wizard whose steps collect the values for one scene trigger or action, choosing those
 * steps from the member's value type. getWizardSteps first installs the caller's JSON object
 * through Wizard's static setter and only then calls buildSteps, because one case writes into that
 * shared object while the steps are being built. buildSteps appends step objects in a fixed order
 * per type. Some cases read device tables first: the thermostat cases request missing
 * supported-mode reports, and the sound case checks for panel sirens. getZwaveDeviceType narrows
 * the Z-Wave picker, and several types only show a long toast and add no steps.
 */
package com.telvilix.wizards.scenes;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Toast;

import com.telvilix.content.HelixSirensTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.SceneAction;
import com.telvilix.enums.helix.SceneMember;
import com.telvilix.enums.helix.SceneMemberValueType;
import com.telvilix.enums.helix.SceneTrigger;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.scenes.steps.AlarmTypePickerStep;
import com.telvilix.wizards.scenes.steps.ArmingLevelPickerStep;
import com.telvilix.wizards.scenes.steps.ArmingOptionsPickerStep;
import com.telvilix.wizards.scenes.steps.BatteryLevelSettingStep;
import com.telvilix.wizards.scenes.steps.DatePickerStep;
import com.telvilix.wizards.scenes.steps.HumiditySettingStep;
import com.telvilix.wizards.scenes.steps.KeyFobButtonPickerStep;
import com.telvilix.wizards.scenes.steps.KeyFobPickerStep;
import com.telvilix.wizards.scenes.steps.LockOperationPickerStep;
import com.telvilix.wizards.scenes.steps.MobDevButtonPickerStep;
import com.telvilix.wizards.scenes.steps.MobileDevicePickerStep;
import com.telvilix.wizards.scenes.steps.MomentaryStatePickerStep;
import com.telvilix.wizards.scenes.steps.MonthDayPickerStep;
import com.telvilix.wizards.scenes.steps.PinPadPickerStep;
import com.telvilix.wizards.scenes.steps.RestoreIdStep;
import com.telvilix.wizards.scenes.steps.SceneNumberPickerStep;
import com.telvilix.wizards.scenes.steps.SirenTypePickerStep;
import com.telvilix.wizards.scenes.steps.SoundTypePickerStep;
import com.telvilix.wizards.scenes.steps.SunriseSunsetOffsetPickerStep;
import com.telvilix.wizards.scenes.steps.SwitchLevelPercentChangeStep;
import com.telvilix.wizards.scenes.steps.SwitchSettingStep;
import com.telvilix.wizards.scenes.steps.SystemTroublePickerStep;
import com.telvilix.wizards.scenes.steps.TemperatureSettingStep;
import com.telvilix.wizards.scenes.steps.ThermostatFanModePickerStep;
import com.telvilix.wizards.scenes.steps.ThermostatModePickerStep;
import com.telvilix.wizards.scenes.steps.TimeOffsetPickerStep;
import com.telvilix.wizards.scenes.steps.TimePickerStep;
import com.telvilix.wizards.scenes.steps.UserPickerStep;
import com.telvilix.wizards.scenes.steps.WeekdayPickerStep;
import com.telvilix.wizards.scenes.steps.ZonePickerStep;
import com.telvilix.wizards.scenes.steps.ZwaveDevicePickerStep;

import org.json.JSONObject;

/**
 * Holds only static members; the private constructor at the end keeps it from being instantiated.
 */
public class SceneWizardFactory {

    /**
     * Starts the wizard from an empty JSONObject, so a value exists in the JSON data only if a
     * step or the ZW_SW_ON_OFF_TIMED case puts it there.
     */
    public static Wizard getWizardSteps(Context context, String accountNumber, int valueSize, SceneMember sceneMember) {
        return getWizardSteps(context, accountNumber, valueSize, sceneMember, new JSONObject());
    }

    /**
     * The JSON object is handed to Wizard through a static setter, not stored on this instance.
     * Every wizard therefore reads and writes the object set by the most recent call. It must be
     * set before buildSteps runs, since ZW_SW_ON_OFF_TIMED writes into it during building.
     */
    public static Wizard getWizardSteps(Context context, String accountNumber, int valueSize, SceneMember sceneMember, JSONObject jsonData) {
        Wizard myWizard = new Wizard();
        Wizard.setJsonData(jsonData);
        buildSteps(context, accountNumber, valueSize, sceneMember, myWizard);

        return myWizard;
    }

    /**
     * Appends the steps for the member's value type to myWizard and returns nothing. When a type
     * has several steps, they are added in the order written in its case. The Z-Wave picker always
     * comes first, ahead of the setting steps that follow it.
     */
    private static void buildSteps(Context context, String accountNumber, int valueSize, SceneMember sceneMember, Wizard myWizard) {
        SceneMemberValueType type = sceneMember.getSceneMemberValueType();

        // A member without a value type yields a wizard with no steps, and unlike the
        // notImplemented cases it shows no toast.
        if (type == null) {
            return;
        }

        // Anything that is not a SceneTrigger counts as an action here. The flag is handed to
        // every Z-Wave device picker so it knows which side of a scene it serves.
        final boolean isTrigger = sceneMember instanceof SceneTrigger;

        switch (type) {
            case SCENE_NUMBER:
                myWizard.addWizardStep(new SceneNumberPickerStep(context, accountNumber, valueSize));
                break;
            case ZONE_NUMBER:
                // Passes null instead of a zone type list, unlike the other zone cases, which pass
                // explicit type lists.
                myWizard.addWizardStep(new ZonePickerStep(context, accountNumber, null));
                break;
            case ZONE_MOTION:
                myWizard.addWizardStep(new ZonePickerStep(context, accountNumber, new String[] {
                        ZoneDeviceType.PIR.getJsonString(), ZoneDeviceType.OPTEX_360_PIR.getJsonString(), ZoneDeviceType.INDOOR_PIR.getJsonString(), ZoneDeviceType.OUTDOOR_PIR.getJsonString()
                }));
                break;
            case ZONE_OPEN_CLOSE:
                myWizard.addWizardStep(new ZonePickerStep(context, accountNumber, new String[] {
                        ZoneDeviceType.MICRO.getJsonString(), ZoneDeviceType.DWS.getJsonString(), ZoneDeviceType.OUTDOOR_DWS.getJsonString(), ZoneDeviceType.EIGHT_ZONE.getJsonString(), ZoneDeviceType.GLASS_BREAK.getJsonString(), ZoneDeviceType.TILT.getJsonString()
                }));
                break;
            case ZONE_HUMID:
                // Only temperature zones are offered. The setting step is a TemperatureSettingStep
                // given "humidity" as its key, whereas ZW_HUMID uses HumiditySettingStep.
                myWizard.addWizardStep(new ZonePickerStep(context, accountNumber, new String[] {ZoneDeviceType.TEMPERATURE.getJsonString()}));
                myWizard.addWizardStep(new TemperatureSettingStep(context, "humidity"));
                break;
            case ZONE_TEMP:
                myWizard.addWizardStep(new ZonePickerStep(context, accountNumber, new String[] {ZoneDeviceType.TEMPERATURE.getJsonString(), ZoneDeviceType.FLOOD_SENSOR.getJsonString(), ZoneDeviceType.HOME_DISASTER.getJsonString()}));
                myWizard.addWizardStep(new TemperatureSettingStep(context, "temperature"));
                break;
            case ZW_NODE_ID:
                // For members not listed in getZwaveDeviceType this is null, the same value the
                // ZW_TEMP, ZW_HUMID and ZW_BATT_LO pickers receive.
                final String[] zwaveDevType = getZwaveDeviceType(sceneMember);
                myWizard.addWizardStep(new ZwaveDevicePickerStep(context, accountNumber, zwaveDevType, isTrigger));
                break;
            case ZW_LOCK:
                myWizard.addWizardStep(new ZwaveDevicePickerStep(context, accountNumber, new String[] {"lock"}, isTrigger));
                myWizard.addWizardStep(new LockOperationPickerStep(context, accountNumber));
                break;
            case ZW_SW_LVL:
                myWizard.addWizardStep(new ZwaveDevicePickerStep(context, accountNumber, new String[] {"switchMulti"}, isTrigger));
                myWizard.addWizardStep(new SwitchSettingStep(context));
                break;
            case ZW_SW_ON_OFF_TIMED:
                // These triggers are sent as the dimmer's timed level triggers: "on" is above level
                // 0 and "off" is below level 1. No step asks for the level, so it is set here.
                try {
                    // ZW_SWITCH_ON_TIMED gets level 0; any other member carrying this value type
                    // gets 1. put replaces a level already present in the JSON data passed to
                    // getWizardSteps.
                    Wizard.getJsonData().put("level", sceneMember == SceneTrigger.ZW_SWITCH_ON_TIMED ? 0 : 1);
                } catch (Exception e) {
                    // A failed put is only printed; the picker and offset steps are still added,
                    // just without the level.
                    e.printStackTrace();
                }
                myWizard.addWizardStep(new ZwaveDevicePickerStep(context, accountNumber, new String[] {"switch"}, isTrigger));
                myWizard.addWizardStep(new TimeOffsetPickerStep(context));
                break;
            case ZW_SW_LVL_TIMED:
                myWizard.addWizardStep(new ZwaveDevicePickerStep(context, accountNumber, new String[] {"switchMulti"}, isTrigger));
                myWizard.addWizardStep(new SwitchSettingStep(context));
                myWizard.addWizardStep(new TimeOffsetPickerStep(context));
                break;
            case ZW_SW_LVL_CHANGE:
                myWizard.addWizardStep(new ZwaveDevicePickerStep(context, accountNumber, new String[] {"switchMulti"}, isTrigger));
                myWizard.addWizardStep(new SwitchLevelPercentChangeStep(context));
                break;
            case ZW_ALARM:
                notImplemented(context);
                break;
            case ZW_TSTAT_MODE:
                // Reads every thermostat row of this account, keeping only its row id and the
                // stored static state JSON.
                final Cursor thermCursor = context.getContentResolver().query(ZWaveDevicesTable.CONTENT_URI_THERMOSTATS, new String[] {"_id", "static_state_data"}, "device_id_fkey = ?", new String[] {accountNumber}, null);
                if (thermCursor != null) {
                    if (thermCursor.moveToFirst()) {
                        do {
                            String staticState = thermCursor.getString(thermCursor.getColumnIndex("static_state_data"));
                            // A null or empty state is treated as an empty object, so has()
                            // returns false and the supported-modes request is sent for that
                            // thermostat.
                            if (TextUtils.isEmpty(staticState)) {
                                staticState = "{}";
                            }
                            try {
                                // A state string that is not valid JSON throws here. The catch
                                // below then skips only this thermostat, and the loop moves on to
                                // the next row.
                                boolean respReceived = new JSONObject(staticState).has("thermostatModeSupportedReport");
                                if (!respReceived) {
                                    int id = thermCursor.getInt(thermCursor.getColumnIndex("_id"));
                                    // The request is only issued here; the steps below are added
                                    // right after the loop whether or not any report has come
                                    // back.
                                    CommPathChooser.getBestPath(accountNumber).requestZwaveThermostatModeSupported(accountNumber, id);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } while (thermCursor.moveToNext());
                    }
                    // The cursor is closed after the loop, and also when moveToFirst found no
                    // rows.
                    thermCursor.close();
                }
                myWizard.addWizardStep(new ZwaveDevicePickerStep(context, accountNumber, new String[] {"thermostat"}, isTrigger));
                myWizard.addWizardStep(new ThermostatModePickerStep(context, accountNumber));
                break;
            // Follows the same pattern as ZW_TSTAT_MODE, but checks for the fan-mode report key
            // and sends the fan-mode request instead.
            case ZW_TSTAT_FAN_MODE:
                final Cursor thermFanCursor = context.getContentResolver().query(ZWaveDevicesTable.CONTENT_URI_THERMOSTATS, new String[]{"_id", "static_state_data"}, "device_id_fkey = ?", new String[]{accountNumber}, null);
                if (thermFanCursor != null) {
                    if (thermFanCursor.moveToFirst()) {
                        do {
                            String staticState = thermFanCursor.getString(thermFanCursor.getColumnIndex("static_state_data"));
                            if (TextUtils.isEmpty(staticState)) {
                                staticState = "{}";
                            }
                            try {
                                // A thermostat whose stored state already has this key gets no new
                                // request. Example: a state of "{}" lacks the key, so the request
                                // is sent.
                                boolean respReceived = new JSONObject(staticState).has("thermostatFanModeSupportedReport");
                                if (!respReceived) {
                                    int id = thermFanCursor.getInt(thermFanCursor.getColumnIndex("_id"));
                                    CommPathChooser.getBestPath(accountNumber).requestZwaveThermostatFanModeSupported(accountNumber, id);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } while (thermFanCursor.moveToNext());
                    }
                    thermFanCursor.close();
                }
                myWizard.addWizardStep(new ZwaveDevicePickerStep(context, accountNumber, new String[]{"thermostat"}, isTrigger));
                myWizard.addWizardStep(new ThermostatFanModePickerStep(context, accountNumber));
                break;
            case ZW_TEMP:
                final ZwaveDevicePickerStep tempPicker = new ZwaveDevicePickerStep(context, accountNumber, null, isTrigger);
                // Passes no type list and narrows the picker with a SQL fragment. It keeps devices
                // whose command_data mentions sensorMultilevel and does not mention meter, so a
                // device listing both is left out.
                tempPicker.setAdditionalFilter("command_data LIKE '%sensorMultilevel%' AND command_data NOT LIKE '%meter%'");
                myWizard.addWizardStep(tempPicker);
                myWizard.addWizardStep(new TemperatureSettingStep(context, "temperature"));
                break;
            case ZW_HUMID:
                final ZwaveDevicePickerStep humPicker = new ZwaveDevicePickerStep(context, accountNumber, null, isTrigger);
                // Uses the same filter as ZW_TEMP; only the setting step that follows differs.
                humPicker.setAdditionalFilter("command_data LIKE '%sensorMultilevel%' AND command_data NOT LIKE '%meter%'");
                myWizard.addWizardStep(humPicker);
                myWizard.addWizardStep(new HumiditySettingStep(context));
                break;
            case ZW_TSTAT_SETBACK:
                // Shows one thermostat picker and then six temperature steps, each writing a
                // different key: cool offset, minimum and maximum, then the heat trio. A
                // RestoreIdStep in SETTER mode comes last. ZW_TSTAT_RESTORE uses only that step,
                // in GETTER mode.
                myWizard.addWizardStep(new ZwaveDevicePickerStep(context, accountNumber, new String[] {"thermostat"}, isTrigger));
                myWizard.addWizardStep(new TemperatureSettingStep(context, "coolOffset"));
                myWizard.addWizardStep(new TemperatureSettingStep(context, "coolMinimum"));
                myWizard.addWizardStep(new TemperatureSettingStep(context, "coolMaximum"));
                myWizard.addWizardStep(new TemperatureSettingStep(context, "heatOffset"));
                myWizard.addWizardStep(new TemperatureSettingStep(context, "heatMinimum"));
                myWizard.addWizardStep(new TemperatureSettingStep(context, "heatMaximum"));
                myWizard.addWizardStep(new RestoreIdStep(context, accountNumber, RestoreIdStep.Mode.SETTER));
                break;
            case ZW_TSTAT_RESTORE:
                myWizard.addWizardStep(new RestoreIdStep(context, accountNumber, RestoreIdStep.Mode.GETTER));
                break;
            case KEYFOB:
                myWizard.addWizardStep(new KeyFobPickerStep(context, accountNumber));
                myWizard.addWizardStep(new KeyFobButtonPickerStep(context));
                break;
            case PINPAD:
                // The pin pad uses the same button step as the HELIPAD device below, while
                // HELITOUCH gets only its device picker.
                myWizard.addWizardStep(new PinPadPickerStep(context, accountNumber));
                myWizard.addWizardStep(new MobDevButtonPickerStep(context));
                break;
            case HELIPAD:
                myWizard.addWizardStep(new MobileDevicePickerStep(context, accountNumber, "helipad"));
                myWizard.addWizardStep(new MobDevButtonPickerStep(context));
                break;
            case HELITOUCH:
                myWizard.addWizardStep(new MobileDevicePickerStep(context, accountNumber, "helitouch"));
                break;
            case ZW_SWITCH_MOM:
                // Unlike ZW_SW_ON_OFF_TIMED, which filters on "switch", this picker filters on
                // "switchBinary".
                myWizard.addWizardStep(new ZwaveDevicePickerStep(context, accountNumber, new String[]{"switchBinary"}, isTrigger));
                myWizard.addWizardStep(new MomentaryStatePickerStep(context));
                break;
            case ZW_SCENE_ACTIVATE:
                notImplemented(context);
                break;
            case ZW_BATT_LO:
                final ZwaveDevicePickerStep batPicker = new ZwaveDevicePickerStep(context, accountNumber, null, isTrigger);
                // Lists only devices whose command_data mentions battery. The battery level step
                // then sets the threshold.
                batPicker.setAdditionalFilter("command_data LIKE '%battery%'");
                myWizard.addWizardStep(batPicker);
                myWizard.addWizardStep(new BatteryLevelSettingStep(context));
                break;
            case ACCESS_CODE:
                myWizard.addWizardStep(new UserPickerStep(context, accountNumber));
                break;
            case CAMERA_NUMBER:
                notImplemented(context);
                break;
            case AUDIO_PATTERN:
                notImplemented(context);
                break;
            case AUDIO_VOLUME:
                notImplemented(context);
                break;
            case ALARM_TYPE:
                myWizard.addWizardStep(new AlarmTypePickerStep(context, accountNumber));
                break;
            case ARM_LEVEL:
                // The boolean passed here equals isTrigger. The options step is added only for
                // actions, so a trigger gets a single step.
                myWizard.addWizardStep(new ArmingLevelPickerStep(context, accountNumber, sceneMember instanceof SceneTrigger));

                if (!(sceneMember instanceof SceneTrigger)) {
                    myWizard.addWizardStep(new ArmingOptionsPickerStep(context));
                }
                break;
            case SOUND_TYPE:
                // Show the siren step only if it is an Connect+ panel with sirens

                boolean hasPanelSiren;
                // hasPanelSiren ends up true only for a CONNECT_PLUS panel whose query returns at
                // least one row. Every other path, including a null cursor, sets it to false.
                final DeviceType dt = DeviceType.determineDeviceType(context, accountNumber);
                if (dt == DeviceType.CONNECT_PLUS) {
                    // Counts this account's siren rows with _id from 13000000 up to but not
                    // including 14000000. A row with _id 13000005 counts; one with 14000000 does
                    // not.
                    final Cursor c = context.getContentResolver().query(HelixSirensTable.CONTENT_URI, null, "device_id_fkey = ? AND _id >= 13000000 AND _id < 14000000", new String[] {accountNumber}, null);

                    if (c != null) {
                        hasPanelSiren = c.getCount() > 0;
                        c.close();
                    } else {
                        hasPanelSiren = false;
                    }
                } else {
                    hasPanelSiren = false;
                }

                // The sound step is told whether a panel siren exists. The siren type step is
                // added after it only when one does.
                myWizard.addWizardStep(new SoundTypePickerStep(context, hasPanelSiren));
                if (hasPanelSiren) {
                    myWizard.addWizardStep(new SirenTypePickerStep(context));
                }
                break;
            case SYS_TROUBLE:
                // The flag is true only when the member's byte code equals 81; any other code
                // passes false.
                myWizard.addWizardStep(new SystemTroublePickerStep(context, sceneMember.getByteCode() == 81));
                break;
            case ZONE_INACTIVE:
                // Offers the widest zone list in this method, eighteen zone types, followed by a
                // time offset step.
                myWizard.addWizardStep(new ZonePickerStep(context, accountNumber, new String[]{
                        ZoneDeviceType.DWS.getJsonString(), ZoneDeviceType.MICRO.getJsonString(), ZoneDeviceType.PIR.getJsonString(), ZoneDeviceType.PENDANT_PANIC.getJsonString(),
                        ZoneDeviceType.TILT.getJsonString(), ZoneDeviceType.SMOKE.getJsonString(), ZoneDeviceType.CO.getJsonString(),
                        ZoneDeviceType.GLASS_BREAK.getJsonString(), ZoneDeviceType.HOME_DISASTER.getJsonString(), ZoneDeviceType.TEMPERATURE.getJsonString(), ZoneDeviceType.FLOOD_SENSOR.getJsonString(),
                        ZoneDeviceType.OUTDOOR_PIR.getJsonString(), ZoneDeviceType.OPTEX_360_PIR.getJsonString(),ZoneDeviceType.EI_CO.getJsonString(), ZoneDeviceType.INDOOR_PIR.getJsonString(),
                        ZoneDeviceType.OUTDOOR_DWS.getJsonString(), ZoneDeviceType.HEAT_SENSOR.getJsonString(), ZoneDeviceType.EIGHT_ZONE.getJsonString()
                }));
                myWizard.addWizardStep(new TimeOffsetPickerStep(context));
                break;
            case TIME_BEFORE_SUNRISE:
            case TIME_AFTER_SUNRISE:
            case TIME_SUNRISE:
            case TIME_BEFORE_SUNSET:
            case TIME_AFTER_SUNSET:
            case TIME_SUNSET:
                // All six sun cases get the same two steps. The member's own type, not the steps,
                // decides sunrise or sunset and before or after.
                myWizard.addWizardStep(new SunriseSunsetOffsetPickerStep(context));
                myWizard.addWizardStep(new TimeOffsetPickerStep(context));
                break;
            case TIME_YEARLY:
                // With no break here, a yearly trigger gets a date step followed by the same
                // single time step as TIME. A break added here, or another case label inserted
                // before TIME, would drop or change that time step.
                myWizard.addWizardStep(new DatePickerStep(context, accountNumber));
                // falls through to add the time step as well
            case TIME:
            case TIME_BEFORE:
            case TIME_AFTER:
            case TIME_DAILY:
                myWizard.addWizardStep(new TimePickerStep(context, accountNumber));
                break;
            case TIME_MONTHLY:
                // Monthly and weekly each add their own day step before the time step. Yearly gets
                // its date step through the fall-through instead.
                myWizard.addWizardStep(new MonthDayPickerStep(context, accountNumber));
                myWizard.addWizardStep(new TimePickerStep(context, accountNumber));
                break;
            case TIME_WEEKLY:
                myWizard.addWizardStep(new WeekdayPickerStep(context));
                myWizard.addWizardStep(new TimePickerStep(context, accountNumber));
                break;
            case TIME_FRAME:
                // Two time steps with explicit key pairs store the start and end under separate
                // keys. The shorter constructor used by the other time cases is not given these
                // key names.
                myWizard.addWizardStep(new TimePickerStep(context, accountNumber, "startHour", "startMinute"));
                myWizard.addWizardStep(new TimePickerStep(context, accountNumber, "endHour", "endMinute"));
                break;
            case PINGER_NUMBER:
                notImplemented(context);
                break;
            case TIME_INTERVAL:
                notImplemented(context);
                break;
            // Types not listed here add no steps and show nothing, unlike the cases that call
            // notImplemented.
            default:
                break;
        }
    }

    /**
     * @param sceneMember either SceneTrigger or SceneAction
     * @return a Z-Wave device type.
     */
    private static String[] getZwaveDeviceType(SceneMember sceneMember) {
        // Returns null when no case matches, so the picker receives no type list. Switch, lock and
        // barrier members each get a one-element array. Lock members appear only on the action
        // side. Any member that is not a SceneTrigger is cast to SceneAction, so another
        // SceneMember implementation would throw ClassCastException here.
        String[] devType = null;

        if (sceneMember instanceof SceneTrigger) {
            switch ((SceneTrigger) sceneMember) {
                case ZW_SWITCH_ON:
                case ZW_SWITCH_OFF:
                case ZW_SWITCH_TOGGLE:
                    devType = new String[] {"switch"};
                    break;
                case ZW_BARRIER_OPEN:
                case ZW_BARRIER_CLOSE:
                    devType = new String[] {"barrier"};
                    break;
                default:
                    break;
            }
        } else {
            switch ((SceneAction) sceneMember) {
                case ZW_SWITCH_ON:
                case ZW_SWITCH_OFF:
                case ZW_SWITCH_TOGGLE:
                    devType = new String[] {"switch"};
                    break;
                case ZW_LOCK_LOCK:
                case ZW_LOCK_UNLOCK:
                    devType = new String[] {"lock"};
                    break;
                case ZW_BARRIER_OPEN:
                case ZW_BARRIER_CLOSE:
                    devType = new String[] {"barrier"};
                    break;
                default:
                    break;
            }
        }

        return devType;
    }

    private static void notImplemented(Context context) {
        // Shows a long toast through the given context and adds no step. A wizard built for such a
        // type therefore comes back with no steps.
        Toast.makeText(context, "Not implemented yet", Toast.LENGTH_LONG).show();
    }

    /**
     * The empty private constructor leaves the static methods as the only way to use this class.
     */
    private SceneWizardFactory() {
        // Forbidden being instantiated.
    }
}
