package com.telvilix.enums.helix;

import com.telvilix.R;

import java.util.HashMap;

/**
 * Buttons of a mobile device, each with the string sent for it and an optional string resource
 * for its text.
 */
public enum MobDevButton {
    /**
     * Digit and symbol buttons send their own character and carry -1 instead of a string resource
     * id.
     */
    ZERO("0", -1),
    ONE("1", -1),
    TWO("2", -1),
    THREE("3", -1),
    FOUR("4", -1),
    FIVE("5", -1),
    SIX("6", -1),
    SEVEN("7", -1),
    EIGHT("8", -1),
    NINE("9", -1),
    POUND("#", -1),
    STAR("*", -1),
    ANY("any", R.string.keyfob_any),
    ARM_INSTANT("instantArm", R.string.mobdev_arm_instant),
    ARM_NIGHT("armNight", R.string.mobdev_arm_night),
    ARM_SILENT("silentArm", R.string.mobdev_arm_silent),
    AUX_PANIC("auxiliaryPanicAlarm", R.string.mobdev_aux_panic),
    CANCEL("cancelPendingAction", R.string.mobdev_cancel),
    CHIME_TOGGLE("chimeToggle", R.string.mobdev_chime_toggle),
    FIRE("firePanicAlarm", R.string.mobdev_fire_panic),
    FORCE_ARM("forceArm", R.string.mobdev_force_arm),
    POLICE("policePanicAlarm", R.string.mobdev_police_panic),
    SILENCE_BEEPS("silenceTroubleBeeps", R.string.mobdev_silence_beeps),
    STATUS_EXIT("statusExit", R.string.mobdev_status_exit),
    VIEW_STATUS("viewStatus", R.string.mobdev_view_status);

    /**
     * Keyed by the sent string, so lookups are exact and case-sensitive. It is filled in the
     * static block because an enum constructor cannot touch a non-constant static field.
     */
    private static final HashMap<String, MobDevButton> sValueMap = new HashMap<>();

    private String mValueString;
    private int mStringResourceId;

    static {
        sValueMap.put(ZERO.getValueString(), ZERO);
        sValueMap.put(ONE.getValueString(), ONE);
        sValueMap.put(TWO.getValueString(), TWO);
        sValueMap.put(THREE.getValueString(), THREE);
        sValueMap.put(FOUR.getValueString(), FOUR);
        sValueMap.put(FIVE.getValueString(), FIVE);
        sValueMap.put(SIX.getValueString(), SIX);
        sValueMap.put(SEVEN.getValueString(), SEVEN);
        sValueMap.put(EIGHT.getValueString(), EIGHT);
        sValueMap.put(NINE.getValueString(), NINE);
        sValueMap.put(POUND.getValueString(), POUND);
        sValueMap.put(STAR.getValueString(), STAR);
        sValueMap.put(ANY.getValueString(), ANY);
        sValueMap.put(ARM_INSTANT.getValueString(), ARM_INSTANT);
        sValueMap.put(ARM_NIGHT.getValueString(), ARM_NIGHT);
        sValueMap.put(ARM_SILENT.getValueString(), ARM_SILENT);
        sValueMap.put(AUX_PANIC.getValueString(), AUX_PANIC);
        sValueMap.put(CANCEL.getValueString(), CANCEL);
        sValueMap.put(CHIME_TOGGLE.getValueString(), CHIME_TOGGLE);
        sValueMap.put(FIRE.getValueString(), FIRE);
        sValueMap.put(FORCE_ARM.getValueString(), FORCE_ARM);
        sValueMap.put(POLICE.getValueString(), POLICE);
        sValueMap.put(SILENCE_BEEPS.getValueString(), SILENCE_BEEPS);
        sValueMap.put(STATUS_EXIT.getValueString(), STATUS_EXIT);
        sValueMap.put(VIEW_STATUS.getValueString(), VIEW_STATUS);
    }

    /**
     * Allows for the retrieval of an enum by its value when passed as a String
     *
     * @param value - String that will look up the proper Enum. If null or blank, then null is
     *              returned
     * @return The enum value, or null if not found
     */
    public static MobDevButton getFromValueString(String value) {
        // No null or empty key is ever stored, so null, "" and any unknown string all give null.
        return sValueMap.get(value);
    }

    MobDevButton(String value, int stringResourceId) {
        mValueString = value;
        mStringResourceId = stringResourceId;
    }

    /**
     * Returns -1 for the digit, pound and star buttons, so check for it before resolving the text.
     */
    public int getStringResourceId() {
        return mStringResourceId;
    }

    /**
     * @return String value of the button
     */
    public String getValueString() {
        return mValueString;
    }

}
