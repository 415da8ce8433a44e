// Stand-in cloud (test code, never shipped): a plain stand-in helix panel behind the
// "device.helix" channel. requestMfd is answered with sendMfd built from the panel's state;
// writeMfd and the direct commands (PIN arming, scenes, smoke reset, virtual keypad) change that
// state and send the resulting status; refused requests get the "nak" reasons the app knows.
// sendLocalZwave commands change and report the Z-Wave devices. Shapes follow the app's
// remote HelixResponse / ZWaveResponse handlers.
package com.telvilix.cloud;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HelixPanel {
    private static final String HELIX = "device.helix";
    private static final int LOCK_RECORDS = 30;
    private static final String[] LEVEL_FLAGS = {"disarm", "stay", "night", "away", "allOff", "level6", "level7", "level8"};
    private static final String[] OPTION_KEYS = {"alarmReportDelayEnabled", "alarmType", "bypassAllowed", "chimeClose", "chimeOpen",
            "restoralReportNeeded", "sirenType", "supervisionType"};

    private final CloudState.Device mDevice;
    private final JSONObject mDefinition;
    private final JSONObject mVersions;
    private JSONObject mTimeOptions;
    private JSONObject mLocation;
    private final JSONObject mExpansion;
    private final JSONArray mDuressPin;
    private final String[] mLevelNames = new String[8];
    private final Map<String, String> mEnrollable = new LinkedHashMap<>();

    private int mArmingLevel = 1;
    private boolean mArmSilent;
    private boolean mNoDelay;
    private boolean mChime;
    private boolean mTroubleBeeps = true;
    private boolean mAcFailure;
    private String mAlarmType = "No Alarm";
    private String mAlarmMemory = "No Alarm";
    private int mConfigVersion = 1;
    private int mStatusVersion = 1;

    /** zone index -> {config, status} */
    private final TreeMap<Integer, JSONObject[]> mZones = new TreeMap<>();
    /** user number -> helix user in the REST shape (id, userId, number, pin, fobNumber, allowLevelN, auth...) */
    private final TreeMap<Integer, JSONObject> mUsers = new TreeMap<>();
    private final List<JSONObject> mKeyfobs = new ArrayList<>();
    /** Scenes, triggers and actions are indexed by position, as the app stores them. */
    private final List<JSONObject> mScenes = new ArrayList<>();
    private final List<JSONObject> mTriggers = new ArrayList<>();
    private final List<JSONObject> mActions = new ArrayList<>();
    private int mNextSceneId = 1;
    private int mSceneDepth;
    private final TreeMap<Integer, JSONObject> mNodes = new TreeMap<>();
    private final StringBuilder mKeypadDigits = new StringBuilder();
    private int mKeypadPending;
    private String mInclusion;
    private int[] mS2Dsk;

    HelixPanel(CloudState.Device device, JSONObject seed) throws JSONException {
        mDevice = device;
        mDefinition = seed.getJSONObject("panelDefinition");
        mVersions = seed.optJSONObject("gatewayVersions");
        mTimeOptions = seed.optJSONObject("timeOptions");
        mLocation = seed.optJSONObject("location");
        mExpansion = seed.optJSONObject("expansionSlot3ModuleInfo");
        mDuressPin = seed.optJSONArray("duressPin");
        JSONArray names = seed.optJSONArray("armingLevelNames");
        for (int i = 0; i < 8; i++) {
            // Levels the panel does not name are sent as "", which the app skips.
            mLevelNames[i] = names != null && i < names.length() ? names.getString(i) : "";
        }
        JSONObject enrollable = seed.optJSONObject("enrollableSensors");
        for (Iterator<String> it = enrollable == null ? new ArrayList<String>().iterator() : enrollable.keys(); it.hasNext(); ) {
            String serial = it.next();
            mEnrollable.put(serial.toUpperCase(), enrollable.getString(serial));
        }
        for (JSONObject user : CloudState.list(seed.optJSONArray("users"))) {
            JSONObject helixUser = newUser(user.optString("userId"), user.getInt("number"), user.optString("displayName"), user.optString("pin", null));
            helixUser.put("fobNumber", user.optInt("fobNumber"));
            for (String flag : new String[]{"authMaster", "authBypassZones", "authEditUserCredentials"}) {
                helixUser.put(flag, user.optBoolean(flag));
            }
            JSONArray levels = user.optJSONArray("levels");
            for (int level = 1; level <= 8; level++) {
                helixUser.put("allowLevel" + level, contains(levels, level));
            }
            mUsers.put(user.getInt("number"), helixUser);
        }
        List<JSONObject> zones = CloudState.list(seed.optJSONArray("zones"));
        for (int index = 0; index < zones.size(); index++) {
            mZones.put(index, newZone(zones.get(index)));
        }
        mKeyfobs.addAll(CloudState.list(seed.optJSONArray("keyfobs")));
        for (JSONObject scene : CloudState.list(seed.optJSONArray("scenes"))) {
            JSONObject stored = new JSONObject().put("id", scene.optInt("id", mNextSceneId)).put("name", scene.optString("name"))
                    .put("active", scene.optBoolean("active", true)).put("triggerIndexes", new JSONArray()).put("actionIndexes", new JSONArray());
            mNextSceneId = Math.max(mNextSceneId, stored.getInt("id") + 1);
            mScenes.add(stored);
            for (JSONObject trigger : CloudState.list(scene.optJSONArray("triggers"))) {
                stored.getJSONArray("triggerIndexes").put(addTrigger(trigger));
            }
            for (JSONObject action : CloudState.list(scene.optJSONArray("actions"))) {
                stored.getJSONArray("actionIndexes").put(addAction(action));
            }
        }
        for (JSONObject node : CloudState.list(seed.optJSONArray("zwave"))) {
            if (!node.has("userCodes")) {
                node.put("userCodes", new JSONObject());
            }
            mNodes.put(node.getInt("nodeId"), node);
        }
        device.log(System.currentTimeMillis() - 2 * 3_600_000L, "Disarmed", "user", userName(1), 1);
    }

    // ---------------------------------------------------------------------------------------
    // Public state for tests
    // ---------------------------------------------------------------------------------------

    public int getArmingLevel() {
        synchronized (mDevice.owner()) {
            return mArmingLevel;
        }
    }

    public int getZoneCount() {
        synchronized (mDevice.owner()) {
            return mZones.size();
        }
    }

    public JSONObject getZoneStatus(int index) {
        synchronized (mDevice.owner()) {
            JSONObject[] zone = mZones.get(index);
            return zone == null ? null : zone[1];
        }
    }

    /** The panel status as the panel reports it (arming level, chime, trouble beeps, alarm...). */
    public JSONObject getPanelStatus() throws JSONException {
        synchronized (mDevice.owner()) {
            return panelStatus();
        }
    }

    /** A zone's configuration (name, type, options such as chimeOpen). */
    public JSONObject getZoneConfiguration(int index) {
        synchronized (mDevice.owner()) {
            JSONObject[] zone = mZones.get(index);
            return zone == null ? null : zone[0];
        }
    }

    /** The panel's location coordinates {latitude, longitude} and time options {timeZoneOffsetFromGmt, daylightSavingEna}. */
    public JSONObject getLocation() {
        synchronized (mDevice.owner()) {
            return mLocation;
        }
    }

    public JSONObject getTimeOptions() {
        synchronized (mDevice.owner()) {
            return mTimeOptions;
        }
    }

    public JSONObject getNode(int nodeId) {
        synchronized (mDevice.owner()) {
            return mNodes.get(nodeId);
        }
    }

    /**
     * The next device put into inclusion joins with S2 security: the panel then waits for the first
     * five-digit group of its 16-byte DSK (the PIN printed on the device) before it adds the node.
     */
    public void nextInclusionS2(int[] dsk) {
        synchronized (mDevice.owner()) {
            mS2Dsk = dsk;
        }
    }

    /** A Z-Wave device stops answering (a dead battery, out of range) or answers again. */
    public void setNodeOnline(int nodeId, boolean online) throws JSONException {
        synchronized (mDevice.owner()) {
            mNodes.get(nodeId).getJSONObject("state").put("online", online);
        }
    }

    public int getSceneCount() {
        synchronized (mDevice.owner()) {
            return mScenes.size();
        }
    }

    /** A copy of the scene at the list index (id, name, active, triggerIndexes, actionIndexes), or null. */
    public JSONObject getScene(int index) throws JSONException {
        synchronized (mDevice.owner()) {
            return index < 0 || index >= mScenes.size() ? null : new JSONObject(mScenes.get(index).toString());
        }
    }

    /** A copy of the scene trigger at the panel index, or null. */
    public JSONObject getSceneTrigger(int index) throws JSONException {
        synchronized (mDevice.owner()) {
            return index < 0 || index >= mTriggers.size() ? null : new JSONObject(mTriggers.get(index).toString());
        }
    }

    /** A copy of the scene action at the panel index, or null. */
    public JSONObject getSceneAction(int index) throws JSONException {
        synchronized (mDevice.owner()) {
            return index < 0 || index >= mActions.size() ? null : new JSONObject(mActions.get(index).toString());
        }
    }

    /** The panel loses or gets back mains power, as a power cut would cause. */
    public void setAcFailure(boolean failure) throws JSONException {
        synchronized (mDevice.owner()) {
            mAcFailure = failure;
            sendMfd(read("panelStatus", 0, 0));
        }
    }

    /** A sensor reports open or closed, as a person walking through the door would cause. */
    public void setZoneOpen(int index, boolean open) throws JSONException {
        synchronized (mDevice.owner()) {
            JSONObject[] zone = mZones.get(index);
            if (zone == null) {
                return;
            }
            zone[1].put("open", open);
            if (open && isActive(zone, mArmingLevel) && !zone[1].optBoolean("bypassed")) {
                zone[1].put("alarm", true).put("alarmMemory", true);
                mAlarmType = zone[0].optString("alarmType", "Intrusion");
                mAlarmMemory = mAlarmType;
                mDevice.log("Alarm: " + zone[0].optString("zoneName"), "zone", zone[0].optString("zoneName"), index);
            }
            sendMfd(read("zoneStatus", index, index), read("panelStatus", 0, 0));
            fireTriggers(open ? "zoneOpen" : "zoneClose", "zoneNumber", index);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Commands from the socket
    // ---------------------------------------------------------------------------------------

    void command(String cmd, Object payload) throws JSONException {
        JSONObject object = payload instanceof JSONObject ? (JSONObject) payload : null;
        List<JSONObject> requests = payload instanceof JSONArray ? CloudState.list((JSONArray) payload) : new ArrayList<>();
        switch (cmd) {
            case "requestMfd": {
                JSONArray answer = new JSONArray();
                for (JSONObject request : requests) {
                    String name = request.optString("name");
                    int first = request.optInt("indexFirst", 0);
                    int last = request.has("indexLast") ? request.optInt("indexLast") : (request.has("indexFirst") ? first : 255);
                    JSONObject item = read(name, first, last);
                    if (item != null) {
                        answer.put(item);
                    }
                }
                if (answer.length() > 0) {
                    mDevice.publish(HELIX, "sendMfd", answer);
                }
                break;
            }
            case "writeMfd":
                for (JSONObject request : requests) {
                    write(request.optString("name"), request);
                }
                break;
            case "changeArmingLevelUsingCode":
                armWithCode(object);
                break;
            case "manualSceneTrigger":
                if (object != null) {
                    runScene(object.optInt("sceneIndex", -1));
                }
                break;
            case "smokeReset":
                for (Map.Entry<Integer, JSONObject[]> zone : mZones.entrySet()) {
                    zone.getValue()[1].put("alarm", false);
                }
                mAlarmType = "No Alarm";
                mDevice.log("Sensor reset", "system", "Panel", 0);
                sendMfd(read("zoneStatus", 0, 255), read("panelStatus", 0, 0));
                break;
            case "resetActions":
                mDevice.log("Reset: " + (object == null ? "" : object.optString("control")), "system", "Panel", 0);
                sendMfd(read("panelStatus", 0, 0));
                break;
            case "virtualKeypadInput":
                virtualKeypad(object == null ? null : object.optJSONArray("keypadKeyCodes"));
                break;
            case "virtualKeypadOutput":
                virtualKeypad(null);
                break;
            case "sendLocalZwave":
                for (JSONObject request : requests) {
                    zwave(request.optString("cmd"), request.optInt("nodeId"), request.optJSONObject("data"));
                }
                break;
            default:
                nak("Invalid Command");
        }
    }

    // ---------------------------------------------------------------------------------------
    // MFD reads
    // ---------------------------------------------------------------------------------------

    /** One sendMfd element: {name, value} or {name, items: [{index, value}]}; null for unknown names. */
    JSONObject read(String name, int first, int last) throws JSONException {
        JSONObject out = new JSONObject().put("name", name);
        JSONArray items = new JSONArray();
        switch (name) {
            case "panelStatus":
                return out.put("value", panelStatus());
            case "panelDefinition":
                return out.put("value", mDefinition);
            case "gatewayVersions":
                return out.put("value", mVersions == null ? new JSONObject() : mVersions);
            case "highestUsedIndexes":
                return out.put("value", new JSONObject().put("fobIndex", mKeyfobs.size()).put("mobileDeviceIndex", 0)
                        .put("localSceneIndex", mScenes.size()).put("localSceneActionIndex", mActions.size())
                        .put("localSceneTriggerIndex", mTriggers.size())
                        .put("userIndex", mUsers.isEmpty() ? 0 : mUsers.lastKey() + 1)
                        .put("zoneIndex", mZones.isEmpty() ? 0 : mZones.lastKey() + 1).put("pinpadIndex", 0).put("pingerIndex", 0)
                        .put("wirelessSirenIndex", 0).put("zwaveNameIndex", mNodes.isEmpty() ? 0 : mNodes.lastKey() + 1));
            case "expansionSlot3ModuleInfo":
                return out.put("value", mExpansion == null ? new JSONObject().put("deviceType", "none") : mExpansion);
            case "timeOptions":
                return out.put("value", mTimeOptions == null ? new JSONObject() : mTimeOptions);
            case "locationCoordinates":
                return out.put("value", mLocation == null ? new JSONObject() : mLocation);
            case "duressPin":
                return out.put("value", new JSONObject().put("keypadKeyCodes", mDuressPin == null ? new JSONArray() : mDuressPin));
            case "wifiCreds1":
            case "wifiCreds2":
                return out.put("value", new JSONObject().put("ssid", "").put("security", "none"));
            case "armingLevelName":
                for (int i = Math.max(first, 0); i <= Math.min(last, 7); i++) {
                    items.put(item(i, mLevelNames[i]));
                }
                break;
            case "armingOptionsSupportedByArmingLevel":
                for (int i = Math.max(first, 0); i <= Math.min(last, 7); i++) {
                    boolean arming = i > 0 && i < 4;
                    items.put(item(i, new JSONObject().put("armSilent", arming).put("noEntryDelay", arming).put("forceArm", arming)));
                }
                break;
            case "zoneConfiguration":
            case "zoneOptions":
            case "zoneStatus":
                for (int i = first; i <= last && i <= (mZones.isEmpty() ? -1 : mZones.lastKey()); i++) {
                    JSONObject[] zone = mZones.get(i);
                    if (name.equals("zoneConfiguration")) {
                        items.put(item(i, zone == null ? new JSONObject().put("id", 0) : zone[0]));
                    } else if (zone != null) {
                        items.put(item(i, name.equals("zoneStatus") ? zone[1] : pick(zone[0], OPTION_KEYS)));
                    }
                }
                break;
            case "userConfigurationAll":
                for (JSONObject user : mUsers.subMap(first, true, last, true).values()) {
                    items.put(item(user.getInt("number"), userConfiguration(user)));
                }
                break;
            case "fobId":
            case "keyfobStatus":
                for (int i = first; i <= last && i < mKeyfobs.size(); i++) {
                    items.put(item(i, name.equals("fobId") ? mKeyfobs.get(i)
                            : new JSONObject().put("lowBattery", false).put("signalLevel", 4).put("supFail", false).put("tamper", false)));
                }
                break;
            case "localScenesId":
            case "localSceneTriggers":
            case "localSceneActions": {
                List<JSONObject> list = name.equals("localScenesId") ? mScenes : name.equals("localSceneTriggers") ? mTriggers : mActions;
                for (int i = first; i <= last && i < list.size(); i++) {
                    items.put(item(i, list.get(i)));
                }
                break;
            }
            case "zwaveDeviceNames":
                for (JSONObject node : mNodes.subMap(first, true, last, true).values()) {
                    items.put(item(node.getInt("nodeId"), node.optString("name")));
                }
                break;
            case "mobileDeviceConfig":
            case "mobileDeviceName":
            case "mobileDeviceStatus":
            case "mobileDeviceVersions":
            case "wirelessPinpadConfig":
            case "wirelessPinpadStatus":
            case "wirelessSirenConfig":
            case "wirelessSirenStatus":
                // This panel has none of these devices.
                break;
            default:
                return null;
        }
        return out.put("items", items);
    }

    private JSONObject panelStatus() throws JSONException {
        boolean open = false, bypassed = false, lowBattery = false, tamper = false, alarm = false, fire = false;
        for (JSONObject[] zone : mZones.values()) {
            // A smoke or heat detector that went off stays latched until a sensor reset.
            fire |= zone[1].optBoolean("alarm") && "Fire".equals(zone[0].optString("alarmType"));
            open |= zone[1].optBoolean("open") && !zone[1].optBoolean("bypassed");
            bypassed |= zone[1].optBoolean("bypassed");
            lowBattery |= zone[1].optBoolean("lowBatteryTrouble");
            tamper |= zone[1].optBoolean("tamper");
            alarm |= zone[1].optBoolean("alarm");
        }
        return new JSONObject().put("armingLevel", mArmingLevel).put("armingSilent", mArmSilent).put("armingWithNoDelay", mNoDelay)
                .put("armingProtest", false).put("alarmType", mAlarmType).put("alarmTypeMemory", mAlarmMemory)
                .put("configurationDataVersion", mConfigVersion).put("statusVersion", mStatusVersion++)
                .put("chimeModeEnabled", mChime).put("openZones", open).put("bypassedZones", bypassed)
                .put("lowBatteryZones", lowBattery).put("tamperZones", tamper).put("zoneAlarm", alarm)
                .put("troubleZones", lowBattery || tamper).put("troubleBeepsActive", mTroubleBeeps && (lowBattery || tamper))
                .put("inEntryDelay", false).put("inExitDelay", false).put("entryExitDelayTimer", 0)
                .put("acFailure", mAcFailure).put("fireTrouble", fire).put("lowBattery", false).put("serverCommFail", false).put("csCommFail", false);
    }

    private static JSONObject userConfiguration(JSONObject user) throws JSONException {
        JSONObject out = new JSONObject().put("userName", user.optString("displayName")).put("displayName", user.optString("displayName"))
                .put("userFobNumber", user.optInt("fobNumber")).put("bypassZones", user.optBoolean("authBypassZones"))
                .put("editUserCredentials", user.optBoolean("authEditUserCredentials")).put("dealer", user.optBoolean("authDealer"))
                .put("installer", user.optBoolean("authInstaller")).put("master", user.optBoolean("authMaster"))
                .put("systemTest", user.optBoolean("authSystemTest")).put("userPassword", "");
        for (int level = 1; level <= 8; level++) {
            out.put(LEVEL_FLAGS[level - 1], user.optBoolean("allowLevel" + level));
        }
        JSONArray pin = new JSONArray();
        for (char c : user.optString("pin").toCharArray()) {
            pin.put(String.valueOf(c));
        }
        return out.put("userPin", pin);
    }

    // ---------------------------------------------------------------------------------------
    // MFD writes
    // ---------------------------------------------------------------------------------------

    private void write(String name, JSONObject request) throws JSONException {
        JSONObject value = request.optJSONObject("value");
        List<JSONObject> items = CloudState.list(request.optJSONArray("items"));
        switch (name) {
            case "armingLevel":
            case "forceArm":
                if (value != null) {
                    arm(value.optInt("armingLevelValue", 1), value.optInt("userNumber", -1), name.equals("forceArm"),
                            value.optBoolean("armSilent"), value.optBoolean("noEntryDelay"));
                }
                break;
            case "chimeToggle":
                mChime = request.optInt("value") == 1 || request.optBoolean("value");
                mDevice.log(mChime ? "Chime on" : "Chime off", "system", "Panel", 0);
                sendMfd(read("panelStatus", 0, 0));
                break;
            case "silenceTroubleBeeps":
                mTroubleBeeps = false;
                sendMfd(read("panelStatus", 0, 0));
                break;
            case "zoneBypass":
            case "zoneUnbypass":
                for (JSONObject item : items) {
                    bypass(item.optInt("index", -1), name.equals("zoneBypass"), item.optJSONObject("value"));
                }
                break;
            case "zoneName":
            case "zoneOptions":
                for (JSONObject item : items) {
                    JSONObject[] zone = mZones.get(item.optInt("index", -1));
                    if (zone == null) {
                        continue;
                    }
                    if (name.equals("zoneName")) {
                        zone[0].put("zoneName", item.optString("value"));
                    } else if (item.optJSONObject("value") != null) {
                        JSONObject options = item.getJSONObject("value");
                        for (Iterator<String> it = options.keys(); it.hasNext(); ) {
                            String key = it.next();
                            zone[0].put(key, options.get(key));
                        }
                    }
                    configChanged(read(name.equals("zoneName") ? "zoneConfiguration" : "zoneOptions", item.optInt("index"), item.optInt("index")));
                }
                break;
            case "timeOptions":
                mTimeOptions = value;
                sendMfd(read("timeOptions", 0, 0));
                break;
            case "locationCoordinates":
                mLocation = value;
                sendMfd(read("locationCoordinates", 0, 0));
                break;
            case "zwaveDeviceNames":
                for (JSONObject item : items) {
                    JSONObject node = mNodes.get(item.optInt("index"));
                    if (node != null) {
                        node.put("name", item.optString("value"));
                        sendMfd(read("zwaveDeviceNames", node.getInt("nodeId"), node.getInt("nodeId")));
                    }
                }
                break;
            case "localScenesId":
            case "localSceneNames":
            case "addActionsToLocalScene":
            case "addTriggersToLocalScene":
            case "removeActionsFromScene":
            case "removeTriggersFromScene":
            case "modifySceneTriggerFlags":
                writeScenes(name, value, items);
                break;
            default:
                nak("Invalid Command");
        }
    }

    private void configChanged(JSONObject... mfd) throws JSONException {
        mConfigVersion++;
        JSONObject[] all = new JSONObject[mfd.length + 1];
        System.arraycopy(mfd, 0, all, 0, mfd.length);
        all[mfd.length] = read("panelStatus", 0, 0);
        sendMfd(all);
    }

    // ---------------------------------------------------------------------------------------
    // Arming and bypass
    // ---------------------------------------------------------------------------------------

    private void armWithCode(JSONObject request) throws JSONException {
        if (request == null) {
            return;
        }
        StringBuilder pin = new StringBuilder();
        JSONArray keys = request.optJSONArray("pin");
        for (int i = 0; keys != null && i < keys.length(); i++) {
            pin.append(keys.optString(i));
        }
        if (mDuressPin != null && pin.toString().equals(join(mDuressPin))) {
            mDevice.log("Duress code used", "user", "Duress", 0);
            arm(1, -1, true, false, false);
            return;
        }
        JSONObject user = userByPin(pin.toString());
        if (user == null) {
            mDevice.log("Invalid access code", "system", "Panel", 0);
            nak("Invalid Access Code");
            return;
        }
        arm(request.optInt("armingLevelValue", 1), user.getInt("number"), false,
                request.optBoolean("armSilent"), request.optBoolean("noEntryDelay"));
    }

    /** userNumber -1 means the panel itself (scenes, duress): no user check. */
    private void arm(int level, int userNumber, boolean force, boolean silent, boolean noDelay) throws JSONException {
        JSONObject user = userNumber < 0 ? null : mUsers.get(userNumber);
        if (userNumber >= 0 && (user == null || !(user.optBoolean("authMaster") || user.optBoolean("allowLevel" + level)))) {
            nak("Invalid User Number");
            return;
        }
        List<Integer> changedZones = new ArrayList<>();
        if (level > 1) {
            List<String> protest = new ArrayList<>();
            for (Map.Entry<Integer, JSONObject[]> zone : mZones.entrySet()) {
                JSONObject[] z = zone.getValue();
                if (z[1].optBoolean("open") && !z[1].optBoolean("bypassed") && isActive(z, level)) {
                    protest.add(z[0].optString("zoneName"));
                    if (force || userNumber < 0) {
                        z[1].put("bypassed", true);
                        changedZones.add(zone.getKey());
                    }
                }
            }
            if (!protest.isEmpty() && !force && userNumber >= 0) {
                sendMfd(new JSONObject().put("name", "protestReasons").put("value", new JSONObject().put("reasons", new JSONArray(protest))));
                nak("Protest Open Zones");
                return;
            }
        } else {
            // Disarming clears bypasses, alarms and the alarm state.
            for (Map.Entry<Integer, JSONObject[]> zone : mZones.entrySet()) {
                JSONObject status = zone.getValue()[1];
                if (status.optBoolean("bypassed") || status.optBoolean("alarm")) {
                    status.put("bypassed", false).put("alarm", false);
                    changedZones.add(zone.getKey());
                }
            }
            mAlarmType = "No Alarm";
        }
        mArmingLevel = level;
        mArmSilent = silent;
        mNoDelay = noDelay;
        String who = user == null ? "Panel" : userName(userNumber);
        mDevice.log(level == 1 ? "Disarmed" : "Armed " + levelName(level), user == null ? "system" : "user", who, Math.max(userNumber, 0));
        List<JSONObject> mfd = new ArrayList<>();
        for (int index : changedZones) {
            mfd.add(read("zoneStatus", index, index));
        }
        mfd.add(read("panelStatus", 0, 0));
        sendMfd(mfd.toArray(new JSONObject[0]));
        fireTriggers("sysArmingLevel", "armingLevelValue", level);
    }

    private void bypass(int index, boolean bypass, JSONObject value) throws JSONException {
        JSONObject[] zone = mZones.get(index);
        JSONObject user = value == null ? null : mUsers.get(value.optInt("userNumber", -1));
        if (user == null) {
            nak("Invalid User Number");
        } else if (!user.optBoolean("authBypassZones") && !user.optBoolean("authMaster")) {
            nak("Bypass Not Allowed");
        } else if (zone == null || !zone[0].optBoolean("bypassAllowed", true)) {
            nak("Zone Bypass Failed");
        } else {
            zone[1].put("bypassed", bypass);
            mDevice.log((bypass ? "Bypassed " : "Unbypassed ") + zone[0].optString("zoneName"), "zone", zone[0].optString("zoneName"), index);
            sendMfd(read("zoneStatus", index, index), read("panelStatus", 0, 0));
        }
    }

    private static boolean isActive(JSONObject[] zone, int level) {
        return zone[0].optBoolean("activeLevel" + (level - 1)) || zone[0].optBoolean("activeLevel0");
    }

    // ---------------------------------------------------------------------------------------
    // Scenes
    // ---------------------------------------------------------------------------------------

    private void writeScenes(String name, JSONObject value, List<JSONObject> items) throws JSONException {
        List<JSONObject> touched = new ArrayList<>();
        switch (name) {
            case "localScenesId":
                for (JSONObject item : items) {
                    int index = item.optInt("index", -1);
                    JSONObject scene = item.optJSONObject("value");
                    if (scene == null) {
                        continue;
                    }
                    if (scene.optBoolean("remove")) {
                        if (index >= 0 && index < mScenes.size()) {
                            JSONObject removed = mScenes.get(index);
                            removeMembers(mTriggers, "triggerIndexes", toList(removed.optJSONArray("triggerIndexes")));
                            removeMembers(mActions, "actionIndexes", toList(removed.optJSONArray("actionIndexes")));
                            mScenes.remove(removed);
                            mDevice.log("Scene deleted: " + removed.optString("name"), "system", "Panel", 0);
                        }
                    } else if (index == 254 || index >= mScenes.size()) {
                        mScenes.add(new JSONObject().put("id", mNextSceneId++).put("name", scene.optString("name"))
                                .put("active", scene.optBoolean("active")).put("triggerIndexes", new JSONArray()).put("actionIndexes", new JSONArray()));
                        touched.add(read("localScenesId", mScenes.size() - 1, mScenes.size() - 1));
                    } else {
                        JSONObject stored = mScenes.get(index);
                        stored.put("active", scene.optBoolean("active", stored.optBoolean("active")));
                        if (scene.has("name")) {
                            stored.put("name", scene.optString("name"));
                        }
                        // The app sends the lists it holds; indexes the panel does not have are dropped.
                        if (scene.optJSONArray("triggerIndexes") != null) {
                            stored.put("triggerIndexes", existing(scene.getJSONArray("triggerIndexes"), mTriggers.size()));
                        }
                        if (scene.optJSONArray("actionIndexes") != null) {
                            stored.put("actionIndexes", existing(scene.getJSONArray("actionIndexes"), mActions.size()));
                        }
                        touched.add(read("localScenesId", index, index));
                    }
                }
                break;
            case "localSceneNames":
                for (JSONObject item : items) {
                    int index = item.optInt("index", -1);
                    if (index >= 0 && index < mScenes.size()) {
                        mScenes.get(index).put("name", item.optString("value"));
                        touched.add(read("localScenesId", index, index));
                    }
                }
                break;
            case "addActionsToLocalScene":
            case "addTriggersToLocalScene": {
                boolean actions = name.equals("addActionsToLocalScene");
                int index = value == null ? -1 : value.optInt("sceneIndex", -1);
                if (index < 0 || index >= mScenes.size()) {
                    nak("Invalid Index");
                    return;
                }
                for (JSONObject member : CloudState.list(value.optJSONArray(actions ? "actions" : "triggers"))) {
                    int memberIndex = actions ? addAction(member) : addTrigger(member);
                    mScenes.get(index).getJSONArray(actions ? "actionIndexes" : "triggerIndexes").put(memberIndex);
                    touched.add(read(actions ? "localSceneActions" : "localSceneTriggers", memberIndex, memberIndex));
                }
                touched.add(read("localScenesId", index, index));
                break;
            }
            case "removeActionsFromScene":
            case "removeTriggersFromScene": {
                boolean actions = name.equals("removeActionsFromScene");
                if (value != null) {
                    removeMembers(actions ? mActions : mTriggers, actions ? "actionIndexes" : "triggerIndexes", toList(value.optJSONArray("indexes")));
                }
                break;
            }
            case "modifySceneTriggerFlags": {
                int index = value == null ? -1 : value.optInt("triggerIndex", -1);
                if (index >= 0 && index < mTriggers.size()) {
                    mTriggers.get(index).put("conditional", value.optBoolean("conditional"))
                            .put("ignoreConditions", value.optBoolean("ignoreConditions"));
                    touched.add(read("localSceneTriggers", index, index));
                }
                break;
            }
            default:
                break;
        }
        configChanged(touched.toArray(new JSONObject[0]));
    }

    private int addTrigger(JSONObject trigger) throws JSONException {
        mTriggers.add(new JSONObject().put("sceneTriggerType", trigger.optString("sceneTriggerType"))
                .put("notTrigger", trigger.optBoolean("notTrigger")).put("conditional", trigger.optBoolean("conditional"))
                .put("ignoreConditions", trigger.optBoolean("ignoreConditions"))
                .put("data", trigger.optJSONObject("data") == null ? new JSONObject() : trigger.getJSONObject("data")));
        return mTriggers.size() - 1;
    }

    private int addAction(JSONObject action) throws JSONException {
        mActions.add(new JSONObject().put("sceneActionType", action.optString("sceneActionType"))
                .put("data", action.optJSONObject("data") == null ? new JSONObject() : action.getJSONObject("data")));
        return mActions.size() - 1;
    }

    /**
     * Deletes members by index and closes the gaps: later members move down, and every scene's
     * index list is renumbered to match.
     */
    private void removeMembers(List<JSONObject> members, String listName, List<Integer> indexes) throws JSONException {
        List<JSONObject> gone = new ArrayList<>();
        for (int index : indexes) {
            if (index >= 0 && index < members.size()) {
                gone.add(members.get(index));
            }
        }
        List<JSONObject> before = new ArrayList<>(members);
        members.removeAll(gone);
        for (JSONObject scene : mScenes) {
            JSONArray renumbered = new JSONArray();
            for (int old : toList(scene.optJSONArray(listName))) {
                int now = old >= 0 && old < before.size() ? members.indexOf(before.get(old)) : -1;
                if (now >= 0) {
                    renumbered.put(now);
                }
            }
            scene.put(listName, renumbered);
        }
    }

    private void runScene(int index) throws JSONException {
        if (index < 0 || index >= mScenes.size() || mSceneDepth > 3) {
            return;
        }
        mSceneDepth++;
        try {
            JSONObject scene = mScenes.get(index);
            mDevice.log("Scene ran: " + scene.optString("name"), "scene", scene.optString("name"), index);
            for (int actionIndex : toList(scene.optJSONArray("actionIndexes"))) {
                if (actionIndex < 0 || actionIndex >= mActions.size()) {
                    continue;
                }
                JSONObject action = mActions.get(actionIndex);
                JSONObject data = action.optJSONObject("data") == null ? new JSONObject() : action.getJSONObject("data");
                int node = data.optInt("nodeId");
                switch (action.optString("sceneActionType")) {
                    case "sysArmingLevel":
                        arm(data.optInt("armingLevelValue", 1), -1, true, data.optBoolean("armSilent"), data.optBoolean("noEntryDelay"));
                        break;
                    case "sysTriggerAnotherScene":
                        runScene(data.optInt("sceneIndex", data.optInt("sceneNumber", -1)));
                        break;
                    case "zwOn":
                    case "zwOff":
                    case "zwSwitchToggle":
                    case "zwSwitchLevel": {
                        JSONObject n = mNodes.get(node);
                        if (n != null) {
                            int current = n.getJSONObject("state").optInt("switch");
                            String type = action.optString("sceneActionType");
                            int level = type.equals("zwOn") ? 255 : type.equals("zwOff") ? 0
                                    : type.equals("zwSwitchToggle") ? (current > 0 ? 0 : 255) : data.optInt("level");
                            setSwitch(n, level);
                        }
                        break;
                    }
                    case "zwAllOn":
                    case "zwAllOff":
                        for (JSONObject n : mNodes.values()) {
                            if (n.getJSONObject("state").has("switch")) {
                                setSwitch(n, action.optString("sceneActionType").equals("zwAllOn") ? 255 : 0);
                            }
                        }
                        break;
                    case "zwLock":
                    case "zwUnlock":
                        zwave("doorLockSet", node, new JSONObject().put("doorLockMode",
                                action.optString("sceneActionType").equals("zwLock") ? "secured" : "unsecured"));
                        break;
                    case "zwGarageOpen":
                    case "zwGarageClose":
                        zwave("garageDoorSet", node, new JSONObject().put("targetValue",
                                action.optString("sceneActionType").equals("zwGarageOpen") ? "open" : "close"));
                        break;
                    case "zwThermostatMode":
                        zwave("thermostatModeSet", node, new JSONObject().put("mode", data.optString("mode")));
                        break;
                    case "zwThermostatSetpointHeat":
                    case "zwThermostatSetpointCool":
                        zwave("thermostatSetpointSet", node, new JSONObject().put("setpointType",
                                action.optString("sceneActionType").endsWith("Heat") ? "heating1" : "cooling1").put("value", data.optDouble("temperature")));
                        break;
                    default:
                        // Sounds and the like have nothing to show in this stand-in.
                        break;
                }
            }
        } finally {
            mSceneDepth--;
        }
    }

    /** Runs the active scenes with a trigger of this type whose data[key] equals value. */
    private void fireTriggers(String type, String key, int value) throws JSONException {
        for (int i = 0; i < mScenes.size(); i++) {
            JSONObject scene = mScenes.get(i);
            if (!scene.optBoolean("active")) {
                continue;
            }
            for (int triggerIndex : toList(scene.optJSONArray("triggerIndexes"))) {
                JSONObject trigger = triggerIndex >= 0 && triggerIndex < mTriggers.size() ? mTriggers.get(triggerIndex) : null;
                if (trigger != null && type.equals(trigger.optString("sceneTriggerType"))
                        && trigger.optJSONObject("data") != null && trigger.getJSONObject("data").optInt(key, -1) == value) {
                    runScene(i);
                    break;
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Virtual keypad
    // ---------------------------------------------------------------------------------------

    /** Digits collect into a code; "stay" / "away" choose the level the code arms; a code alone toggles. */
    private void virtualKeypad(JSONArray keys) throws JSONException {
        for (int i = 0; keys != null && i < keys.length(); i++) {
            String key = keys.optString(i);
            if (key.length() == 1 && Character.isDigit(key.charAt(0))) {
                mKeypadDigits.append(key);
                if (mKeypadDigits.length() == 4) {
                    JSONObject user = userByPin(mKeypadDigits.toString());
                    mKeypadDigits.setLength(0);
                    if (user == null) {
                        nak("Invalid Access Code");
                    } else {
                        int level = mKeypadPending > 0 ? mKeypadPending : (mArmingLevel == 1 ? 4 : 1);
                        arm(level, user.getInt("number"), false, false, false);
                    }
                    mKeypadPending = 0;
                }
            } else if (key.equals("stay") || key.equals("away")) {
                mKeypadPending = key.equals("stay") ? 2 : 4;
            } else if (key.equals("chime")) {
                write("chimeToggle", new JSONObject().put("value", mChime ? 0 : 1));
            } else {
                mKeypadDigits.setLength(0);
                mKeypadPending = 0;
            }
        }
        boolean ready = true;
        for (JSONObject[] zone : mZones.values()) {
            ready &= !(zone[1].optBoolean("open") && !zone[1].optBoolean("bypassed"));
        }
        String line1 = mArmingLevel == 1 ? "DISARMED" : "ARMED " + levelName(mArmingLevel).toUpperCase();
        String line2 = mKeypadDigits.length() > 0 ? "Code: " + "****".substring(0, mKeypadDigits.length())
                : (mArmingLevel == 1 ? (ready ? "Ready to Arm" : "Not Ready") : "");
        mDevice.publish(HELIX, "virtualKeypadOutput", new JSONObject().put("ready", ready && mArmingLevel == 1)
                .put("armed", mArmingLevel > 1).put("power", true).put("chime", mChime).put("stay", mArmingLevel == 2)
                .put("bypass", panelStatus().optBoolean("bypassedZones")).put("display", line1 + "\r\n" + line2));
    }

    // ---------------------------------------------------------------------------------------
    // Z-Wave
    // ---------------------------------------------------------------------------------------

    private void zwave(String cmd, int nodeId, JSONObject data) throws JSONException {
        JSONObject in = data == null ? new JSONObject() : data;
        JSONObject node = mNodes.get(nodeId);
        JSONObject state = node == null ? null : node.getJSONObject("state");
        switch (cmd) {
            case "nodeList": {
                JSONArray ids = new JSONArray().put(1);
                for (int id : mNodes.keySet()) {
                    ids.put(id);
                }
                zwaveReply(cmd, "data", 0, new JSONObject().put("nodeIds", ids));
                return;
            }
            case "getNetworkInfo":
                zwaveReply(cmd, "data", 0, new JSONObject().put("controllerNodeId", 1).put("sucNodeId", 1).put("isSecondary", false)
                        .put("otherNetwork", false).put("sucPresent", true).put("isPrimary", true).put("isSuc", true).put("noNodes", mNodes.isEmpty()));
                return;
            case "getS2Dsk": {
                JSONArray dsk = new JSONArray();
                for (int i = 0; i < 16; i++) {
                    dsk.put((i * 37 + 11) % 256);
                }
                zwaveReply(cmd, "data", 0, new JSONObject().put("dsk", dsk));
                return;
            }
            case "addDevice": {
                zwaveReply(cmd, "waiting", 0, null);
                if (mS2Dsk != null) {
                    // An S2 device: the PIN comes back in addDeviceS2Dsk.
                    zwaveReply(cmd, "waitingS2Dsk", 0, new JSONObject().put("dskLen", mS2Dsk.length).put("mode", false));
                    return;
                }
                include(cmd, newSwitch(false));
                return;
            }
            case "addDeviceS2Dsk": {
                JSONArray pin = in.optJSONArray("dsk");
                int[] dsk = mS2Dsk;
                if (dsk == null) {
                    return;
                }
                mS2Dsk = null;
                if (pin == null || pin.length() < 2 || (pin.optInt(0) & 0xFF) != dsk[0] || (pin.optInt(1) & 0xFF) != dsk[1]) {
                    zwaveReply("addDevice", "failed", 0, null);
                    return;
                }
                include("addDevice", newSwitch(true));
                return;
            }
            case "removeDevice": {
                zwaveReply(cmd, "waiting", 0, null);
                if (mNodes.isEmpty()) {
                    zwaveReply(cmd, "failed", 0, null);
                    return;
                }
                int id = mNodes.lastKey();
                mNodes.remove(id);
                mDevice.log("Z-Wave device removed", "zwave", "Node " + id, id);
                zwaveReply(cmd, "complete", id, null);
                return;
            }
            case "removeFailedNode":
                mNodes.remove(nodeId);
                zwaveReply(cmd, "complete", nodeId, null);
                return;
            case "cancelControllerCmd":
                zwaveReply("addDevice", "canceled", 0, null);
                return;
            case "optimizeSingle":
                // The panel works out new routes for the node: its signal is good again.
                zwaveReply(cmd, "inProgress", nodeId, null);
                if (node != null) {
                    state.put("health", 9);
                }
                zwaveReply(cmd, "complete", nodeId, null);
                return;
            case "replaceFailedNode":
                // A failed node is replaced by the next device put into inclusion, under the same node id.
                if (node == null || state.optBoolean("online", true)) {
                    zwaveReply(cmd, "failed", nodeId, null);
                    return;
                }
                zwaveReply(cmd, "waiting", nodeId, null);
                zwaveReply(cmd, "inProgress", nodeId, null);
                state.put("online", true).put("health", 9);
                mDevice.log("Z-Wave device replaced: " + node.optString("name"), "zwave", node.optString("name"), nodeId);
                zwaveReply(cmd, "complete", nodeId, protocolInfo(node).put("supportedCommandClasses", node.getJSONArray("classes")));
                return;
            case "softReset":
            case "hardReset":
            case "optimizeNetwork":
                if (cmd.equals("hardReset")) {
                    mNodes.clear();
                }
                zwaveReply(cmd, "complete", nodeId, null);
                return;
            case "controllerLearnModeClassic":
            case "controllerLearnModeNwi":
            case "controllerLearnModeNwe":
                zwaveReply(cmd, "failed", 0, null);
                return;
            default:
                break;
        }
        if (node == null) {
            if (nodeId > 1) {
                zwaveReply(cmd, "data", nodeId, new JSONObject().put("errorType", "nodeNotFound"));
            }
            return;
        }
        switch (cmd) {
            case "getProtocolInfo":
                zwaveReply(cmd, "data", nodeId, protocolInfo(node));
                break;
            case "getNodeCmdClasses":
                zwaveReply(cmd, "data", nodeId, new JSONObject().put("supportedCommandClasses", node.getJSONArray("classes")));
                break;
            case "checkOnlineStatus":
            case "getLastKnownOnlineStatus":
                zwaveReply(cmd, "data", nodeId, new JSONObject().put("online", state.optBoolean("online", true))
                        .put("sleeping", false).put("lastNetworkHealthScore", state.optInt("health", 9)));
                break;
            case "switchBinarySet":
                setSwitch(node, "on".equals(in.optString("targetValue")) ? 255 : 0);
                break;
            case "switchMultilevelSet":
            case "basicSet":
                setSwitch(node, Math.max(0, Math.min(99, in.optInt("value", in.optInt("targetValue")))));
                break;
            case "switchBinaryGetState":
            case "switchMultilevelGetState":
            case "basicGetState":
                zwaveReply(cmd, "data", nodeId, switchData(node));
                break;
            case "doorLockSet":
                state.put("lock", in.optString("doorLockMode", "secured"));
                lockRecord(node, state.optString("lock").equals("secured") ? "rfLockOperation" : "rfUnlockOperation", 0);
                mDevice.log(state.optString("lock").equals("secured") ? "Locked" : "Unlocked", "zwave", node.optString("name"), nodeId);
                zwaveReply(cmd, "data", nodeId, new JSONObject().put("currentDoorLockMode", state.optString("lock")));
                break;
            case "doorLockGetState":
                zwaveReply(cmd, "data", nodeId, new JSONObject().put("currentDoorLockMode", state.optString("lock", "secured")));
                break;
            case "doorLockUserCodeSet":
            case "doorLockUserCodeGet": {
                String slot = String.valueOf(in.optInt("userIdentifier"));
                JSONObject codes = node.getJSONObject("userCodes");
                if (cmd.equals("doorLockUserCodeSet")) {
                    if ("occupied".equals(in.optString("userIdStatus"))) {
                        codes.put(slot, in.optString("userCode"));
                    } else {
                        codes.remove(slot);
                    }
                }
                JSONObject report = new JSONObject().put("userIdentifier", in.optInt("userIdentifier"))
                        .put("userIdStatus", codes.has(slot) ? "occupied" : "availableNotSet");
                if (codes.has(slot)) {
                    report.put("userCode", codes.getString(slot));
                }
                zwaveReply(cmd, "data", nodeId, report);
                break;
            }
            case "garageDoorSet":
                state.put("barrier", "open".equals(in.optString("targetValue")) ? "open" : "closed");
                mDevice.log("Garage door " + state.optString("barrier"), "zwave", node.optString("name"), nodeId);
                zwaveReply(cmd, "data", nodeId, new JSONObject().put("state", state.optString("barrier")));
                break;
            case "garageDoorGetState":
                zwaveReply(cmd, "data", nodeId, new JSONObject().put("state", state.optString("barrier", "closed")));
                break;
            case "thermostatModeSet":
                state.put("mode", in.optString("mode", state.optString("mode")));
                state.put("operatingState", state.optString("mode").equals("off") ? "idle"
                        : state.optString("mode").equals("cool") ? "cooling" : "heating");
                zwaveReply(cmd, "data", nodeId, new JSONObject().put("mode", state.optString("mode")));
                zwaveReply("thermostatStateGetState", "data", nodeId, new JSONObject().put("operatingState", state.optString("operatingState")));
                break;
            case "thermostatModeGetState":
                zwaveReply(cmd, "data", nodeId, new JSONObject().put("mode", state.optString("mode")));
                break;
            case "thermostatStateGetState":
                zwaveReply(cmd, "data", nodeId, new JSONObject().put("operatingState", state.optString("operatingState", "idle")));
                break;
            case "thermostatFanModeSet":
                state.put("fanMode", in.optString("fanMode", state.optString("fanMode")));
                zwaveReply(cmd, "data", nodeId, new JSONObject().put("fanMode", state.optString("fanMode")).put("off", false));
                break;
            case "thermostatFanModeGetState":
                zwaveReply(cmd, "data", nodeId, new JSONObject().put("fanMode", state.optString("fanMode")).put("off", false));
                break;
            case "thermostatFanStateGetState":
                zwaveReply(cmd, "data", nodeId, new JSONObject().put("fanState", state.optString("fanState", "idle")));
                break;
            case "thermostatSetpointSet":
            case "thermostatSetpointGet": {
                String type = in.optString("setpointType", "heating1");
                JSONObject setpoints = state.optJSONObject("setpoints") == null ? new JSONObject() : state.getJSONObject("setpoints");
                if (cmd.equals("thermostatSetpointSet")) {
                    // The thermostat keeps its own scale; a value sent in the other one is converted.
                    double value = in.optDouble("value");
                    String scale = state.optString("scale", "celcius");
                    if (in.has("scale") && !in.optString("scale").equals(scale)) {
                        value = scale.equals("celcius") ? Math.round((value - 32) / 1.8 * 2) / 2.0 : Math.round(value * 1.8 + 32);
                    }
                    setpoints.put(type, value);
                    state.put("setpoints", setpoints);
                }
                if (setpoints.has(type)) {
                    zwaveReply(cmd, "data", nodeId, new JSONObject().put("setpointType", type).put("value", setpoints.getDouble(type))
                            .put("scale", state.optString("scale", "celcius")));
                }
                break;
            }
            case "thermostatModeSupportedGet":
            case "thermostatFanSupportedGet":
            case "thermostatSetpointSupportedGet": {
                JSONObject supported = new JSONObject();
                if (cmd.equals("thermostatSetpointSupportedGet")) {
                    JSONObject setpoints = state.optJSONObject("setpoints");
                    for (Iterator<String> it = setpoints == null ? new ArrayList<String>().iterator() : setpoints.keys(); it.hasNext(); ) {
                        supported.put(it.next(), true);
                    }
                } else {
                    for (int i : range(state.optJSONArray(cmd.equals("thermostatModeSupportedGet") ? "modes" : "fanModes"))) {
                        supported.put(state.getJSONArray(cmd.equals("thermostatModeSupportedGet") ? "modes" : "fanModes").getString(i), true);
                    }
                }
                zwaveReply(cmd, "data", nodeId, supported);
                break;
            }
            case "temperatureGetState":
                zwaveReply(cmd, "data", nodeId, new JSONObject().put("sensorType", "temperature")
                        .put("sensorValue", state.optDouble("temperature", 20)).put("scale", state.optString("scale", "celcius")));
                break;
            case "batteryGetState":
                zwaveReply(cmd, "data", nodeId, new JSONObject().put("batteryLevel", state.optInt("battery", 100)));
                break;
            case "generalGetValue":
                generalGet(node, in.optString("commandClass"), in.optString("command"), in.optJSONObject("data"));
                break;
            case "generalSetValue":
                generalSet(node, in.optString("command"), in.optJSONObject("data"));
                break;
            default:
                // Commands this stand-in does not model get no answer, like a sleeping node.
                break;
        }
    }

    private void generalGet(JSONObject node, String commandClass, String command, JSONObject data) throws JSONException {
        JSONObject state = node.getJSONObject("state");
        JSONObject sensors = state.optJSONObject("sensors");
        switch (command) {
            case "sensorMultilevelGet":
                for (Iterator<String> it = sensors == null ? new ArrayList<String>().iterator() : sensors.keys(); it.hasNext(); ) {
                    String type = it.next();
                    if (data == null || !data.has("sensorType") || data.optString("sensorType").equals(type)) {
                        JSONObject reading = new JSONObject(sensors.getJSONObject(type).toString()).put("sensorType", type);
                        generalReply(node, commandClass, "sensorMultilevelReport", reading);
                    }
                }
                break;
            case "sensorMultilevelSupportedGetSensor": {
                JSONObject supported = new JSONObject();
                for (Iterator<String> it = sensors == null ? new ArrayList<String>().iterator() : sensors.keys(); it.hasNext(); ) {
                    supported.put(it.next(), true);
                }
                generalReply(node, commandClass, "sensorMultilevelSupportedSensorReport", supported);
                break;
            }
            case "sensorMultilevelSupportedGetScale": {
                String type = data == null ? "" : data.optString("sensorType");
                if (sensors != null && sensors.has(type)) {
                    generalReply(node, commandClass, "sensorMultilevelSupportedScaleReport",
                            new JSONObject().put("sensorType", type).put(sensors.getJSONObject(type).optString("scale"), true));
                }
                break;
            }
            case "usersNumberGet":
                generalReply(node, commandClass, "usersNumberReport", new JSONObject().put("supportedUsers", node.optInt("maxUsers", 10)));
                break;
            case "doorLockLoggingRecordsSupportedGet":
                generalReply(node, commandClass, "doorLockLoggingRecordsSupportedReport", new JSONObject().put("maxRecordsStored", LOCK_RECORDS));
                break;
            case "recordGet": {
                // Record 0 is the most recent one; records are numbered 1..LOCK_RECORDS, oldest overwritten.
                JSONArray log = node.optJSONArray("log");
                int number = data == null ? 0 : data.optInt("recordNumber");
                if (number == 0 && log != null && log.length() > 0) {
                    number = log.getJSONObject(log.length() - 1).getInt("recordNumber");
                }
                for (int i = 0; log != null && i < log.length(); i++) {
                    if (log.getJSONObject(i).getInt("recordNumber") == number) {
                        generalReply(node, commandClass, "recordReport", log.getJSONObject(i));
                    }
                }
                break;
            }
            case "switchColorSupportedGet": {
                JSONObject supported = new JSONObject();
                for (Iterator<String> it = colors(state).keys(); it.hasNext(); ) {
                    supported.put(it.next(), true);
                }
                generalReply(node, commandClass, "switchColorSupportedReport", supported);
                break;
            }
            case "switchColorGet": {
                String component = data == null ? "" : data.optString("colorComponentId");
                if (colors(state).has(component)) {
                    generalReply(node, commandClass, "switchColorReport",
                            new JSONObject().put("colorComponentId", component).put("currentValue", colors(state).getInt(component)));
                }
                break;
            }
            case "barrierOperatorGet":
                generalReply(node, commandClass, "barrierOperatorReport", new JSONObject().put("state", state.optString("barrier", "closed")));
                break;
            default:
                break;
        }
    }

    private void generalSet(JSONObject node, String command, JSONObject data) throws JSONException {
        JSONObject in = data == null ? new JSONObject() : data;
        int nodeId = node.getInt("nodeId");
        if (command.equals("barrierOperatorSet")) {
            String target = in.optString("targetValue", in.optString("state"));
            zwave("garageDoorSet", nodeId, new JSONObject().put("targetValue", target.startsWith("open") ? "open" : "close"));
        } else if (command.equals("basicSet")) {
            setSwitch(node, in.optInt("value"));
        } else if (command.equals("switchColorSet")) {
            // colorComponent: [{red: 255}, {green: 0}, ...]; each component set reports its new value.
            JSONObject colors = colors(node.getJSONObject("state"));
            for (JSONObject component : CloudState.list(in.optJSONArray("colorComponent"))) {
                for (Iterator<String> it = component.keys(); it.hasNext(); ) {
                    String id = it.next();
                    if (colors.has(id)) {
                        colors.put(id, Math.max(0, Math.min(255, component.getInt(id))));
                        generalReply(node, "switchColor", "switchColorReport", new JSONObject().put("colorComponentId", id).put("currentValue", colors.getInt(id)));
                    }
                }
            }
        }
        zwaveReply("generalSetValue", "complete", nodeId, null);
    }

    /** The colour components the light has, by id (red, green, blue, warmWhite, coldWhite) -> 0..255. */
    private static JSONObject colors(JSONObject state) {
        return state.optJSONObject("colors") == null ? new JSONObject() : state.optJSONObject("colors");
    }

    /** The lock's own event log, as the lock keeps it (its clock in UTC). */
    private static void lockRecord(JSONObject node, String eventType, int user) throws JSONException {
        if (!node.getJSONArray("classes").toString().contains("\"doorLockLogging\"")) {
            return;
        }
        JSONArray log = node.optJSONArray("log") == null ? new JSONArray() : node.getJSONArray("log");
        int number = log.length() == 0 ? 1 : log.getJSONObject(log.length() - 1).getInt("recordNumber") % LOCK_RECORDS + 1;
        if (log.length() == LOCK_RECORDS) {
            log.remove(0);
        }
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC);
        log.put(new JSONObject().put("recordNumber", number).put("eventType", eventType).put("userIdentifier", user)
                .put("year", now.getYear()).put("month", now.getMonthValue()).put("day", now.getDayOfMonth())
                .put("hourLocalTime", now.getHour()).put("minuteLocalTime", now.getMinute()).put("secondLocalTime", now.getSecond()));
        node.put("log", log);
    }

    /** The binary switch put into inclusion, under the lowest free node id; an S2 one also speaks security2. */
    private JSONObject newSwitch(boolean s2) throws JSONException {
        int id = 2;
        while (mNodes.containsKey(id)) {
            id++;
        }
        JSONArray classes = new JSONArray().put("basic").put("switchBinary");
        if (s2) {
            classes.put("security2");
        }
        return new JSONObject().put("nodeId", id).put("name", "Switch " + id).put("basic", "routingSlave")
                .put("generic", "binarySwitch").put("specific", "powerSwitchBinary").put("classes", classes.put("version"))
                .put("state", new JSONObject().put("switch", 0)).put("userCodes", new JSONObject());
    }

    private void include(String cmd, JSONObject added) throws JSONException {
        int id = added.getInt("nodeId");
        zwaveReply(cmd, "inProgress", 0, null);
        mNodes.put(id, added);
        mDevice.log("Z-Wave device added: " + added.optString("name"), "zwave", added.optString("name"), id);
        zwaveReply(cmd, "complete", id, protocolInfo(added).put("supportedCommandClasses", added.getJSONArray("classes")));
        sendMfd(read("zwaveDeviceNames", id, id));
    }

    private void setSwitch(JSONObject node, int level) throws JSONException {
        node.getJSONObject("state").put("switch", level);
        String generic = node.optString("generic");
        zwaveReply(generic.contains("multilevel") || generic.contains("Multilevel") ? "switchMultilevelSet" : "switchBinarySet",
                "data", node.getInt("nodeId"), switchData(node));
    }

    private static JSONObject switchData(JSONObject node) throws JSONException {
        int level = node.getJSONObject("state").optInt("switch");
        String generic = node.optString("generic").toLowerCase();
        return new JSONObject().put("currentValue", generic.contains("multilevel") ? String.valueOf(level) : (level > 0 ? "on" : "off"));
    }

    private static JSONObject protocolInfo(JSONObject node) throws JSONException {
        return new JSONObject().put("basicDeviceType", node.optString("basic")).put("genericDeviceType", node.optString("generic"))
                .put("specificDeviceType", node.optString("specific"));
    }

    private void zwaveReply(String cmd, String status, int nodeId, JSONObject data) throws JSONException {
        JSONObject reply = new JSONObject().put("cmd", cmd).put("status", status).put("nodeId", nodeId).put("channelNumber", 0);
        if (data != null) {
            reply.put("data", data);
        }
        mDevice.publish(HELIX, "sendLocalZwave", new JSONArray().put(reply));
    }

    private void generalReply(JSONObject node, String commandClass, String command, JSONObject data) throws JSONException {
        zwaveReply("generalGetValue", "data", node.getInt("nodeId"),
                new JSONObject().put("commandClass", commandClass).put("command", command).put("data", data));
    }

    // ---------------------------------------------------------------------------------------
    // Users and sensors (used by the REST side)
    // ---------------------------------------------------------------------------------------

    List<JSONObject> users() {
        return new ArrayList<>(mUsers.values());
    }

    /** The panel user of an account user (its PIN, fob, levels and auth* options), or null. */
    public JSONObject getUser(String userId) {
        synchronized (mDevice.owner()) {
            return userFor(userId);
        }
    }

    JSONObject userFor(String userId) {
        for (JSONObject user : mUsers.values()) {
            if (user.optString("userId").equals(userId)) {
                return user;
            }
        }
        return null;
    }

    JSONObject userById(String helixUserId) {
        for (JSONObject user : mUsers.values()) {
            if (user.optString("id").equals(helixUserId)) {
                return user;
            }
        }
        return null;
    }

    JSONObject addUser(String userId, String displayName, String pin) throws JSONException {
        int number = 1;
        while (mUsers.containsKey(number)) {
            number++;
        }
        JSONObject user = newUser(userId, number, displayName, pin);
        user.put("allowLevel1", true).put("allowLevel2", true).put("allowLevel4", true);
        mUsers.put(number, user);
        configChanged(read("userConfigurationAll", number, number));
        return user;
    }

    void removeUserOf(String userId) throws JSONException {
        JSONObject user = userFor(userId);
        if (user != null) {
            mUsers.remove(user.getInt("number"));
            configChanged();
        }
    }

    /** Applies fobNumber, pin, allowLevel1..8 and auth* options; false when the PIN is refused. */
    boolean updateUser(JSONObject user, JSONObject options) throws JSONException {
        if (options.has("pin") && !isPinFree(options.optString("pin"), user.getInt("number"))) {
            return false;
        }
        for (Iterator<String> it = options.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.equals("pin") || key.equals("fobNumber") || key.startsWith("allowLevel") || key.startsWith("auth")) {
                user.put(key, options.get(key));
            }
        }
        configChanged(read("userConfigurationAll", user.getInt("number"), user.getInt("number")));
        return true;
    }

    /** Digits only, 4 to maxAccessCodeLength long, and no other user (or the duress code) has it. */
    boolean isPinFree(String pin, int exceptNumber) {
        if (pin == null || !pin.matches("[0-9]{4," + mDefinition.optInt("maxAccessCodeLength", 6) + "}")) {
            return false;
        }
        if (mDuressPin != null && pin.equals(join(mDuressPin))) {
            return false;
        }
        JSONObject owner = userByPin(pin);
        return owner == null || owner.optInt("number") == exceptNumber;
    }

    /** Enrolls a known sensor into the first free zone. */
    JSONObject enroll(String serialNumber, String inputIndex, String name) throws JSONException {
        String serial = serialNumber == null ? "" : serialNumber.trim().toUpperCase();
        String deviceType = mEnrollable.get(serial);
        int zoneId = serial.matches("[0-9A-F]{1,8}") ? (int) Long.parseLong(serial, 16) : 0;
        for (JSONObject[] zone : mZones.values()) {
            if (zone[0].optInt("id") == zoneId) {
                deviceType = null;
            }
        }
        if (deviceType == null) {
            return new JSONObject().put("success", false).put("reason", "unknown or already enrolled sensor");
        }
        int index = 0;
        while (mZones.containsKey(index)) {
            index++;
        }
        JSONObject seed = new JSONObject().put("id", zoneId).put("zoneName", name == null || name.isEmpty() ? "Zone " + (index + 1) : name)
                .put("deviceType", deviceType).put("inputIndex", inputIndexCode(inputIndex)).put("alarmType",
                        deviceType.equals("Smoke") ? "Fire" : "Intrusion").put("entryDelayType", "none")
                .put("activeLevels", deviceType.equals("Smoke") ? new JSONArray().put(0).put(1).put(2).put(3) : new JSONArray().put(1).put(2).put(3));
        JSONObject[] zone = newZone(seed);
        mZones.put(index, zone);
        mDevice.log("Sensor enrolled: " + zone[0].optString("zoneName"), "zone", zone[0].optString("zoneName"), index);
        configChanged(read("zoneConfiguration", index, index), read("zoneStatus", index, index));
        return new JSONObject().put("success", true).put("index", index).put("configuration", zone[0]);
    }

    boolean unenroll(int zoneId) throws JSONException {
        for (Map.Entry<Integer, JSONObject[]> zone : mZones.entrySet()) {
            if (zone.getValue()[0].optInt("id") == zoneId) {
                int index = zone.getKey();
                mZones.remove(index);
                mDevice.log("Sensor removed: " + zone.getValue()[0].optString("zoneName"), "zone", zone.getValue()[0].optString("zoneName"), index);
                configChanged(new JSONObject().put("name", "zoneConfiguration").put("items",
                        new JSONArray().put(item(index, new JSONObject().put("id", 0)))));
                return true;
            }
        }
        return false;
    }

    boolean hasZone(int index) {
        return mZones.containsKey(index);
    }

    boolean hasNode(int nodeId) {
        return mNodes.containsKey(nodeId);
    }

    int maxCodeLength() {
        return mDefinition.optInt("maxAccessCodeLength", 6);
    }

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    private JSONObject newUser(String userId, int number, String displayName, String pin) throws JSONException {
        JSONObject user = new JSONObject().put("id", "hu-" + UUID.randomUUID()).put("userId", userId).put("number", number)
                .put("displayName", displayName == null ? "" : displayName.trim()).put("fobNumber", 0)
                .put("authBypassZones", false).put("authEditUserCredentials", false).put("authDealer", false)
                .put("authInstaller", false).put("authMaster", false).put("authSystemTest", false).put("pin", pin == null ? "" : pin);
        for (int level = 1; level <= 8; level++) {
            user.put("allowLevel" + level, false);
        }
        return user;
    }

    private static JSONObject[] newZone(JSONObject seed) throws JSONException {
        JSONObject config = new JSONObject().put("id", seed.getInt("id")).put("zoneName", seed.optString("zoneName"))
                .put("deviceType", seed.optString("deviceType", "DWS")).put("inputIndex", seed.optInt("inputIndex"))
                .put("alarmType", seed.optString("alarmType", "Intrusion")).put("entryDelayType", seed.optString("entryDelayType", "none"))
                .put("bypassAllowed", seed.optBoolean("bypassAllowed", true)).put("chimeOpen", seed.optBoolean("chimeOpen"))
                .put("chimeClose", false).put("sirenType", "indoor").put("supervisionType", "standard")
                .put("alarmReportDelayEnabled", false).put("autoBypassEnabled", false).put("crossZoningEnabled", false)
                .put("fireAlarmVerify", false).put("followerZone", false).put("lowBatteryDetectionEnabled", true).put("reportCode", 0)
                .put("restoralReportNeeded", true).put("swingerBypassThreshold", 2).put("tamperAlarm", false)
                .put("tamperDetectionEnabled", true).put("zoneInactive", false).put("zoneSource", 1);
        JSONArray levels = seed.optJSONArray("activeLevels");
        for (int level = 0; level < 8; level++) {
            config.put("activeLevel" + level, contains(levels, level));
        }
        JSONObject status = new JSONObject().put("open", seed.optBoolean("open")).put("bypassed", false).put("alarm", false)
                .put("alarmMemory", false).put("lowBatteryTrouble", seed.optBoolean("lowBatteryTrouble")).put("tamper", false)
                .put("generalTrouble", false).put("supervisoryTrouble", false).put("signalLevel", 4)
                .put("data", seed.optString("data", "{}"));
        return new JSONObject[]{config, status};
    }

    private static int inputIndexCode(String name) {
        if (name == null) {
            return 0x20;
        }
        switch (name) {
            case "External Input 1":
            case "External Input":
                return 0x80;
            case "External Input 2":
                return 0x10;
            case "Motion":
            case "Panic":
                return 0x100;
            default:
                return 0x20;
        }
    }

    private JSONObject userByPin(String pin) {
        for (JSONObject user : mUsers.values()) {
            if (!user.optString("pin").isEmpty() && user.optString("pin").equals(pin)) {
                return user;
            }
        }
        return null;
    }

    private String levelName(int level) {
        String name = level >= 1 && level <= 8 ? mLevelNames[level - 1] : "";
        return name.isEmpty() ? "level " + level : name;
    }

    private String userName(int number) {
        JSONObject user = mUsers.get(number);
        return user == null ? "User " + number : user.optString("displayName", "User " + number);
    }

    private void sendMfd(JSONObject... items) throws JSONException {
        JSONArray payload = new JSONArray();
        for (JSONObject item : items) {
            if (item != null) {
                payload.put(item);
            }
        }
        mDevice.publish(HELIX, "sendMfd", payload);
    }

    private void nak(String reason) throws JSONException {
        mDevice.publish(HELIX, "nak", new JSONObject().put("nakReasons", new JSONArray().put(new JSONObject().put("reason", reason))));
    }

    private static JSONObject item(int index, Object value) throws JSONException {
        return new JSONObject().put("index", index).put("value", value);
    }

    private static JSONObject pick(JSONObject from, String[] keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : keys) {
            out.putOpt(key, from.opt(key));
        }
        return out;
    }

    private static boolean contains(JSONArray array, int value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optInt(i, -1) == value) {
                return true;
            }
        }
        return false;
    }

    private static List<Integer> toList(JSONArray array) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            out.add(array.optInt(i, -1));
        }
        return out;
    }

    private static List<Integer> range(JSONArray array) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            out.add(i);
        }
        return out;
    }

    private static JSONArray existing(JSONArray indexes, int size) {
        JSONArray out = new JSONArray();
        for (int index : toList(indexes)) {
            if (index >= 0 && index < size) {
                out.put(index);
            }
        }
        return out;
    }

    private static String join(JSONArray keys) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; keys != null && i < keys.length(); i++) {
            out.append(keys.optString(i));
        }
        return out.toString();
    }
}
