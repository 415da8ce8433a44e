package com.telvilix.enums.helix;

import com.telvilix.R;
import com.telvilix.wizards.Wizard;

import org.json.JSONObject;

/**
 * The push notices a user can ask for on a zone, a Z-Wave lock or a scene. Each option is one
 * status of the notification config: the status "name" is the JSON string here and "on" is the
 * value. Zones report through their "open" and "momentaryOpen" flags (the same flags the push
 * bodies OPEN_ACTIVE, OPEN_INACTIVE and MOMENTARY_OPEN_ACTIVE stand for), so zone values are
 * Booleans. Locks report their door lock mode, so lock values are the DoorLockMode JSON strings.
 */
public enum PushNoticeOptions {
    SCENE_TRIGGERED("sceneTriggered", true, R.string.when_scene_triggered),
    ZONE_OPEN("open", true, R.string.when_zone_open),
    ZONE_CLOSED("open", false, R.string.when_zone_close),
    ZONE_CO("open", true, R.string.zone_co_detected),
    ZONE_GLASSBREAK("momentaryOpen", true, R.string.glassbreak),
    ZONE_HEAT("open", true, R.string.zone_hi_temp_detected),
    ZONE_HIGH_TEMP("open", true, R.string.when_zone_hi_temp),
    ZONE_LOW_TEMP("open", true, R.string.when_zone_lo_temp),
    ZONE_LEAK("open", true, R.string.zone_water_detected),
    ZONE_MOTION("momentaryOpen", true, R.string.when_zone_motion),
    ZONE_SMOKE("open", true, R.string.zone_smoke_detected),
    ZWAVE_LOCK_LOCKED("doorLockMode", "secured", R.string.when_zwave_lock_locks),
    ZWAVE_LOCK_UNLOCKED("doorLockMode", "unsecured", R.string.when_zwave_lock_unlocks),
    ZWAVE_LOCK_JAMMED("doorLockMode", "jammed", R.string.jammed);

    private final String mJsonString;
    private final Object mValue;
    private final int mStringResourceId;

    /**
     * The stored status this option was matched with, and the wizard data it was read from.
     */
    private JSONObject mJsonObject;
    private JSONObject mWizardData;

    PushNoticeOptions(String jsonString, Object value, int stringResourceId) {
        mJsonString = jsonString;
        mValue = value;
        mStringResourceId = stringResourceId;
    }

    /**
     * The constants are shared by every wizard, so a status kept from an earlier wizard would
     * carry another zone's or lock's notification id. Only a status set while the current wizard
     * data was in place is returned; otherwise this is null and the steps build a new status.
     */
    public JSONObject getJSONObject() {
        if (mWizardData == null || mWizardData != Wizard.getJsonData()) {
            return null;
        }
        return mJsonObject;
    }

    public String getJsonString() {
        return mJsonString;
    }

    public int getStringResourceId() {
        return mStringResourceId;
    }

    /**
     * @return a Boolean for zone and scene options, a String for lock options
     */
    public Object getValue() {
        return mValue;
    }

    public void setJSONObject(JSONObject jsonObject) {
        mJsonObject = jsonObject;
        mWizardData = Wizard.getJsonData();
    }
}
