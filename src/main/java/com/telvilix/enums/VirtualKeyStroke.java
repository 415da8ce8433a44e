/*
 * Lists keypad keys, each carrying a JSON name, a legacy code and a byte code. Several constants
 * share values, such as STAR and STAR_10 with JSON "*" and byte code 10, or UP and UP_RIGHT with
 * byte code 15. None of the three fields therefore picks out one constant on its own.
 */
package com.telvilix.enums;

public enum VirtualKeyStroke {
    ZERO("0", "0", 0),
    ONE("1", "1", 1),
    TWO("2", "2", 2),
    THREE("3", "3", 3),
    FOUR("4", "4", 4),
    FIVE("5", "5", 5),
    SIX("6", "6", 6),
    SEVEN("7", "7", 7),
    EIGHT("8", "8", 8),
    NINE("9", "9", 9),
    STAR("*", "*", 10),
    POUND("#", "#", 11),
    STAR_10("*", "10", 10),
    POUND_11("#", "11", 11),
    BYPASS("bypass", "b", 12),
    RIGHT("rightArrow", ">", 13),
    LEFT("leftArrow", "<", 14),
    UP("upArrow", "u", 15),
    DOWN("downArrow", "d", 16),
    UP_RIGHT("upArrow", ">", 15),
    DOWN_LEFT("downArrow", "<", 16),
    STAY_J("stay", "J", 18),
    AWAY_K("away", "K", 19),
    DISARM("cancel", "L", 20),
    BUTTON_C("functionCConcord", "M", 21),
    BUTTON_D("exit", "N", 22),
    EXIT("exit", "e", 17),
    STAY("stay", "s", 18),
    AWAY("away", "a", 19),
    CHIME("chime", "c", 23),
    TOGGLE("toggle", "11", 25)
    ;

    private int mByteCode;
    private String mJsonString;
    private String mLegacyCode;

    VirtualKeyStroke(String jsonString, String legacyCode, int byteCode) {
        this.mByteCode = byteCode;
        this.mJsonString = jsonString;
        this.mLegacyCode = legacyCode;
    }

    public int getByteCode() {
        return mByteCode;
    }

    /**
     * The fields are not final and each constant is a single shared instance, so a setter call
     * changes the value every later reader of that constant sees.
     */
    public void setByteCode(int byteCode) {
        this.mByteCode = byteCode;
    }

    public String getJsonString() {
        return mJsonString;
    }

    public void setJsonString(String jsonString) {
        this.mJsonString = jsonString;
    }

    public String getLegacyCode() {
        return mLegacyCode;
    }

    public void setLegacyCode(String legacyCode) {
        mLegacyCode = legacyCode;
    }
}
