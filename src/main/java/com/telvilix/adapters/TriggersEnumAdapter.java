/*
 * Lists the scene triggers a device may offer and reports which member filters apply to it.
 * buildList walks the SceneTrigger enum in declaration order and keeps the entries whose
 * isTrigger() is true, dropping ACCESS_CODE for one device type. getItem casts entries back from
 * the shared member list. isEnabled answers each filter from boolean flags set through the
 * setters, so callers set them before filters are checked; the barrier, dimmer, lock, switch and
 * thermostat flags are inherited.
 */
package com.telvilix.adapters;

import android.content.Context;

import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.SceneMemberFilter;
import com.telvilix.enums.helix.SceneTrigger;
import com.telvilix.listeners.OnItemClickListener;

public class TriggersEnumAdapter extends BaseSceneMemberAdapter {

    /**
     * Every flag is false until its setter runs, so each matching filter reports disabled by
     * default.
     */
    private boolean mHasAudio;
    private boolean mHasBattery;
    private boolean mHasFob;
    private boolean mHasHelipad;
    private boolean mHasHelitouch;
    private boolean mHasPinger;
    private boolean mHasPinpad;
    private boolean mHasPosition;
    private boolean mHasSecurity;
    private boolean mHasSensor;
    private boolean mHasZone;
    private boolean mHasZoneDws;
    private boolean mHasZoneMotion;
    private boolean mHasZoneTemp;
    private boolean mHasZwave;

    public TriggersEnumAdapter(Context context, OnItemClickListener listener, String deviceId) {
        super(context, listener, deviceId);
    }

    @Override
    void buildList() {
        // Appends to mMembers without clearing it, so each call adds the qualifying triggers
        // again.
        for (SceneTrigger trigger : SceneTrigger.values()) {

            // access code triggers are skipped for Simon Connect panels
            if (mDeviceType == DeviceType.SIMON_CONNECT && trigger == SceneTrigger.ACCESS_CODE) {
                continue;
            }

            if (trigger.isTrigger()) {
                mMembers.add(trigger);
            }
        }
    }

    @Override
    public SceneTrigger getItem(int position) {
        // The cast holds for entries added by buildList here, which are all SceneTrigger values.
        return (SceneTrigger) mMembers.get(position);
    }

    @Override
    boolean isEnabled(SceneMemberFilter filter) {
        // ALL is always enabled; a filter with no case here falls through to false.
        switch (filter) {
            case ALL:
                return true;
            case AUDIO:
                return mHasAudio;
            case BATTERY:
                return mHasBattery;
            case BARRIER:
                return mHasBarrier;
            case DIMMER:
                return mHasDimmer;
            case LOCK:
                return mHasLock;
            case FOB:
                return mHasFob;
            case SWITCH:
                return mHasSwitch;
            case T_STAT:
                return mHasTStat;
            case HELIPAD:
                return mHasHelipad;
            case HELITOUCH:
                return mHasHelitouch;
            case PINGER:
                return mHasPinger;
            case PINPAD:
                return mHasPinpad;
            case POSITION:
                return mHasPosition;
            case SECURITY:
                return mHasSecurity;
            case SENSOR:
                return mHasSensor;
            case ZONE:
                return mHasZone;
            case ZONE_MOTION:
                return mHasZoneMotion;
            case ZONE_OPEN_CLOSE:
                return mHasZoneDws;
            case ZONE_TEMP:
                return mHasZoneTemp;
            case ZWAVE_ALL:
                return mHasZwave;
        }
        return false;
    }

    /**
     * Each setter only stores its flag; nothing is rebuilt or notified, so the list changes only
     * when isEnabled is next called.
     */
    public void setHasAudio(boolean hasAudio) {
        mHasAudio = hasAudio;
    }

    public void setHasBattery(boolean hasBattery) {
        mHasBattery = hasBattery;
    }

    public void setHasFob(boolean hasFob) {
        mHasFob = hasFob;
    }

    public void setHasHelipad(boolean hasHelipad) {
        mHasHelipad = hasHelipad;
    }

    public void setHasHelitouch(boolean hasHelitouch) {
        mHasHelitouch = hasHelitouch;
    }

    public void setHasPinger(boolean hasPinger) {
        mHasPinger = hasPinger;
    }

    public void setHasPinpad(boolean hasPinpad) {
        mHasPinpad = hasPinpad;
    }

    public void setHasPosition(boolean hasPosition) {
        mHasPosition = hasPosition;
    }

    public void setHasSecurity(boolean hasSecurity) {
        mHasSecurity = hasSecurity;
    }

    public void setHasSensor(boolean hasSensor) {
        mHasSensor = hasSensor;
    }

    public void setHasZone(boolean hasZone) {
        mHasZone = hasZone;
    }

    public void setHasZoneDws(boolean hasZoneDws) {
        mHasZoneDws = hasZoneDws;
    }

    public void setHasZoneMotion(boolean hasZoneMotion) {
        mHasZoneMotion = hasZoneMotion;
    }

    public void setHasZoneTemp(boolean hasZoneTemp) {
        mHasZoneTemp = hasZoneTemp;
    }

    public void setHasZwave(boolean hasZwave) {
        mHasZwave = hasZwave;
    }
}
