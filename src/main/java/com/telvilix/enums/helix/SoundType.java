/*
 * Lists the selectable sounds, each carrying a numeric code, a fixed text key and an Android
 * string resource for display, and converts either the code or the text key back to a constant.
 * The two lookups are hand-written switches, not derived from the constants, so a new constant
 * needs a matching case in both getFromValue methods or it will convert out but come back as null.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

public enum SoundType implements Mapable, Displayable {

    BEEP_1(21, "1 short beep", R.string.sound_type_1_beep),
    BEEP_2(22, "2 short beeps", R.string.sound_type_2_beeps),
    BEEP_3(23, "3 short beeps", R.string.sound_type_3_beeps),
    BEEP_5(24, "5 long beeps", R.string.sound_type_5_beeps),
    DISARM(13, "Arming level Disarm", R.string.sound_type_arm_disarm),
    ARM_AWAY(16, "Arming level Away", R.string.sound_type_arm_away),
    ARM_NIGHT(15, "Arming level Night", R.string.sound_type_arm_night),
    ARM_STAY(14, "Arming level Stay", R.string.sound_type_arm_stay),
    ALL_OFF(17, "Arming level All Off", R.string.sound_type_arm_all_off),
    CHIME_CLOSE(12, "Chime closed", R.string.sound_type_chime_close),
    CHIME_CLOSE_LOUD(26, "Chime Closed Loud", R.string.sound_type_chime_close_loud),
    CHIME_OPEN(11, "Chime open", R.string.sound_type_chime_open),
    CHIME_OPEN_LOUD(25, "Chime Open Loud", R.string.sound_type_chime_open_loud),
    TROUBLE(5, "Trouble beeps", R.string.sound_type_trouble_beeps),
    WARNING(27, "Warning", R.string.sound_type_warning);

    /**
     * Codes are not in declaration order and skip 1-4, 6-10 and 18-20; getFromValue(int) returns
     * null for any value in those gaps.
     */
    private int mByteCode;
    /**
     * Compared exactly, including capitalisation: "Chime closed" and "Chime Closed Loud" differ in
     * case, and the string lookup is case-sensitive.
     */
    private String mJsonString;
    private int mStringResourceId;

    SoundType(int value, String json, int nameId) {
        mByteCode = value;
        mJsonString = json;
        mStringResourceId = nameId;
    }

    @Override
    public int getByteCode() {
        return mByteCode;
    }

    @Override
    public String getJsonString() {
        return mJsonString;
    }

    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }

    /**
     * Every constant's code has a case, so getFromValue(c.getByteCode()) returns c for each
     * constant; for example 24 gives BEEP_5, while 18 falls through to null, which callers must
     * handle.
     */
    public static SoundType getFromValue(int value) {
        switch (value) {
            case 11:
                return SoundType.CHIME_OPEN;
            case 12:
                return SoundType.CHIME_CLOSE;
            case 13:
                return SoundType.DISARM;
            case 14:
                return SoundType.ARM_STAY;
            case 15:
                return SoundType.ARM_NIGHT;
            case 16:
                return SoundType.ARM_AWAY;
            case 17:
                return SoundType.ALL_OFF;
            case 21:
                return SoundType.BEEP_1;
            case 22:
                return SoundType.BEEP_2;
            case 23:
                return SoundType.BEEP_3;
            case 24:
                return SoundType.BEEP_5;
            case 25:
                return SoundType.CHIME_OPEN_LOUD;
            case 26:
                return SoundType.CHIME_CLOSE_LOUD;
            case 27:
                return SoundType.WARNING;
            case 5:
                return SoundType.TROUBLE;
        }
        return null;
    }

    public static SoundType getFromValue(String value) {
        // Needed because switching on a null String throws NullPointerException; TextUtils.isEmpty
        // returns true for both null and "", so both yield null here.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // Matching is exact with no trimming or case folding, so "chime open" or "Warning " return
        // null; each constant's json string has a case, giving the same round trip as the int
        // version.
        switch (value) {
            case "1 short beep":
                return SoundType.BEEP_1;
            case "2 short beeps":
                return SoundType.BEEP_2;
            case "3 short beeps":
                return SoundType.BEEP_3;
            case "5 long beeps":
                return SoundType.BEEP_5;
            case "Arming level Away":
                return SoundType.ARM_AWAY;
            case "Arming level All Off":
                return SoundType.ALL_OFF;
            case "Arming level Disarm":
                return SoundType.DISARM;
            case "Arming level Night":
                return SoundType.ARM_NIGHT;
            case "Arming level Stay":
                return SoundType.ARM_STAY;
            case "Chime Closed Loud":
                return SoundType.CHIME_CLOSE_LOUD;
            case "Chime open":
                return SoundType.CHIME_OPEN;
            case "Chime closed":
                return SoundType.CHIME_CLOSE;
            case "Chime Open Loud":
                return SoundType.CHIME_OPEN_LOUD;
            case "Trouble beeps":
                return SoundType.TROUBLE;
            case "Warning":
                return SoundType.WARNING;
        }
        return null;
    }


}
