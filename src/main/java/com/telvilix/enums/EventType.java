/*
 * Names event categories; toString returns the lowercase label, so string concatenation yields
 * "zwave" rather than "ZWAVE".
 */
package com.telvilix.enums;

public enum EventType {
    CAMERA("camera"),
    DEVICE("device"),
    DOORBELL("doorbell"),
    SCENE("scene"),
    SECURITY("security"),
    ZONE("zone"),
    ZWAVE("zwave");

    private final String mName;

    EventType(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
