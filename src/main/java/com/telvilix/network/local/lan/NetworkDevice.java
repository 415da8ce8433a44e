/*
 * Holds what is known about one host on the local network: its fixed IP address, descriptive
 * fields, a normalized MAC address and the network-service-discovery records found on it. Services
 * live in a concurrent map keyed by trimmed service name, so a later record with the same name
 * replaces the earlier one. toString renders the whole object as indented JSON and turns empty
 * values into JSON null. equals and hashCode cover every field, last-seen time and services
 * included, and both follow the canEqual pattern. The class extends Observable but does not itself
 * call setChanged or notifyObservers.
 */
package com.telvilix.network.local.lan;

import android.net.nsd.NsdServiceInfo;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class NetworkDevice extends Observable {

    /**
     * Key names used in the JSON built by toString.
     */
    protected interface JSONKeys {
        String DESCRIPTION = "description";
        String HOST = "host";
        String IP_ADDRESS = "ipAddress";
        String LAST_SEEN = "lastSeen";
        String LOCATION = "location";
        String MAC_ADDRESS = "macAddress";
        String MANUFACTURER = "manufacturer";
        String NAME = "name";
        String PORT = "port";
        String SERVICES = "services";
        String THIS_DEVICE = "thisDevice";
        String TXT_RECORD = "txtRecord";
        String TYPE = "type";
    }

    /**
     * ConcurrentHashMap lets addService run while the getServices view or toString iterates,
     * without ConcurrentModificationException.
     */
    private final ConcurrentHashMap<String, NsdServiceInfo> mServices = new ConcurrentHashMap<>();

    /**
     * Final and set only by the constructor; it is one of the fields equals and hashCode compare.
     */
    private final String mIpAddress;
    private String mDescription;
    private String mLocation;
    private String mManufacturer;
    private String mMacAddress;
    private String mName;
    private boolean mIsThisDevice;
    /**
     * Milliseconds since the epoch as passed to setLastSeen; 0 until set.
     */
    private long mLastSeen;

    /**
     * Package-private, so only code in this package creates instances; every other field starts
     * null, false or 0.
     */
    NetworkDevice(String ipAddress) {
        mIpAddress = ipAddress;
    }

    protected void addService(NsdServiceInfo info) {
        // Trimming makes "Printer " and "Printer" one key; a null service name throws
        // NullPointerException here.
        mServices.put(info.getServiceName().trim(), info);
    }

    public String getDescription() {
        return mDescription;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public Date getLastSeen() {
        // Builds a new Date on each call, so callers cannot alter the stored time; before
        // setLastSeen the result is the epoch.
        return new Date(mLastSeen);
    }

    public String getLocation() {
        return mLocation;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public String getName() {
        return mName;
    }

    public Collection<NsdServiceInfo> getServices() {
        // Returns the map's live values view, so later addService calls show up in it and in its
        // size.
        return mServices.values();
    }

    public boolean hasMac() {
        return !TextUtils.isEmpty(mMacAddress);
    }

    public boolean isBroadcastMac() {
        // Compares with the upper-case colon form setMacAddress produces; case is ignored and a
        // null MAC gives false.
        return "FF:FF:FF:FF:FF:FF".equalsIgnoreCase(mMacAddress);
    }

    public boolean isThisDevice() {
        return mIsThisDevice;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    protected void setLastSeen(long lastSeen) {
        mLastSeen = lastSeen;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public void setMacAddress(String macAddress) {
        // Null or empty input leaves the stored MAC unchanged.
        if (!TextUtils.isEmpty(macAddress)) {
            // Strips separators and any other non-hex character; "0:1b:2c:3d:4e:5f" becomes
            // "01b2c3d4e5f".
            macAddress = macAddress.replaceAll("[^a-fA-F0-9]", "");
            // Parsing only serves the all-zero check; it throws NumberFormatException when no hex
            // digits remain or the value exceeds Long.MAX_VALUE.
            long mac = Long.parseLong(macAddress, 16);
            // An all-zero MAC is ignored and the previous value kept.
            if (mac == 0) {
                return;
            }
            // Left-pads short values to twelve digits, so the 11-digit example becomes
            // "001b2c3d4e5f".
            if (macAddress.length() < 12) {
                StringBuilder sb = new StringBuilder(macAddress);
                while (sb.length() < 12) {
                    sb.insert(0, "0");
                }
                macAddress = sb.toString();
            }
            StringBuilder sb = new StringBuilder();
            // Joins digit pairs with colons, giving "00:1B:2C:3D:4E:5F" after upper-casing; with
            // an odd number of digits above twelve, the last digit is not emitted.
            for (int i = 0; i < macAddress.length() - 1; i += 2) {
                if (sb.length() > 0) {
                    sb.append(":");
                }
                sb.append(macAddress.substring(i, i + 2));
            }
            mMacAddress = sb.toString().toUpperCase();
        }
    }

    public void setManufacturer(String manufacturer) {
        mManufacturer = manufacturer;
    }

    public void setName(String name) {
        mName = name;
    }

    protected void setThisDevice(boolean isThisDevice) {
        mIsThisDevice = isThisDevice;
    }

    @Override
    public String toString() {
        // Any exception while building, including one from a service's getters, falls back to
        // Object's identity string.
        JSONObject out = new JSONObject();
        try {
            final int indentSpaces = 2;
            out.put(JSONKeys.IP_ADDRESS, mIpAddress);
            // thisDevice appears only when true; its absence means false.
            if (mIsThisDevice) {
                out.put(JSONKeys.THIS_DEVICE, true);
            }
            // Empty and null strings both serialize as JSON null, so readers see one missing-value
            // form.
            if (TextUtils.isEmpty(mName)) {
                out.putOpt(JSONKeys.NAME, JSONObject.NULL);
            } else {
                out.putOpt(JSONKeys.NAME, mName);
            }
            if (TextUtils.isEmpty(mDescription)) {
                out.putOpt(JSONKeys.DESCRIPTION, JSONObject.NULL);
            } else {
                out.putOpt(JSONKeys.DESCRIPTION, mDescription);
            }
            if (TextUtils.isEmpty(mLocation)) {
                out.putOpt(JSONKeys.LOCATION, JSONObject.NULL);
            } else {
                out.putOpt(JSONKeys.LOCATION, mLocation);
            }
            // lastSeen is always written as a number, 0 when never set.
            out.putOpt(JSONKeys.LAST_SEEN, mLastSeen);
            if (TextUtils.isEmpty(mMacAddress)) {
                out.putOpt(JSONKeys.MAC_ADDRESS, JSONObject.NULL);
            } else {
                out.putOpt(JSONKeys.MAC_ADDRESS, mMacAddress);
            }
            if (TextUtils.isEmpty(mManufacturer)) {
                out.putOpt(JSONKeys.MANUFACTURER, JSONObject.NULL);
            } else {
                out.putOpt(JSONKeys.MANUFACTURER, mManufacturer);
            }
            // No services serializes as null rather than an empty array.
            if (getServices().size() == 0) {
                out.putOpt(JSONKeys.SERVICES, JSONObject.NULL);
            } else {
                JSONArray services = new JSONArray();
                // The array is attached before it is filled; it is the same object, so the entries
                // added below appear in the output.
                out.putOpt(JSONKeys.SERVICES, services);
                for (NsdServiceInfo service : getServices()) {
                    JSONObject serviceObj = new JSONObject();
                    serviceObj.put(JSONKeys.NAME, service.getServiceName());
                    serviceObj.put(JSONKeys.TYPE, service.getServiceType());
                    serviceObj.put(JSONKeys.HOST, service.getHost());
                    serviceObj.put(JSONKeys.PORT, service.getPort());
                    Map<String, byte[]> attributes = service.getAttributes();
                    if (attributes != null && !attributes.isEmpty()) {
                        JSONObject attr = new JSONObject();
                        // TXT keys are trimmed and blank ones skipped; two raw keys that trim to
                        // the same text collapse into one, and the one iterated later wins.
                        for (String rawKey : attributes.keySet()) {
                            String key = rawKey.trim();
                            if (TextUtils.isEmpty(key)) {
                                continue;
                            }
                            try {
                                byte[] raw = attributes.get(rawKey);
                                if (raw == null) {
                                    attr.put(key, JSONObject.NULL);
                                    continue;
                                }
                                // Decoded with the platform default charset; an empty value
                                // becomes null, like a missing one.
                                String value = new String(raw);
                                if (TextUtils.isEmpty(value)) {
                                    attr.put(key, JSONObject.NULL);
                                    continue;
                                }
                                attr.put(key, value);
                            } catch (Exception e) {
                                e.printStackTrace();
                                attr.put(key, JSONObject.NULL);
                            }
                        }
                        serviceObj.put(JSONKeys.TXT_RECORD, attr);
                    } else {
                        serviceObj.put(JSONKeys.TXT_RECORD, JSONObject.NULL);
                    }
                    services.put(serviceObj);
                }
            }
            // Two-space indentation.
            return out.toString(indentSpaces);
        } catch (Exception e) {
            e.printStackTrace();
            return super.toString();
        }
    }

    /**
     * Subclasses can override this to refuse equality with plain NetworkDevice instances, keeping
     * equals symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof NetworkDevice;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof NetworkDevice)) return false;
        final NetworkDevice other = (NetworkDevice) o;
        // Asks the other object as well, so a subclass that narrows canEqual is unequal to this
        // class in both directions.
        if (!other.canEqual(this)) return false;
        if (this.mIsThisDevice != other.mIsThisDevice) return false;
        // Last-seen time takes part, so the same device seen at two different times is unequal.
        if (this.mLastSeen != other.mLastSeen) return false;
        {
            final Object ipAddress = this.mIpAddress;
            final Object otherIpAddress = other.mIpAddress;
            if (ipAddress == null ? otherIpAddress != null : !ipAddress.equals(otherIpAddress))
                return false;
        }
        {
            // Services compare by map content: the same names mapped to equal NsdServiceInfo
            // values.
            final Object services = this.mServices;
            final Object otherServices = other.mServices;
            if (services == null ? otherServices != null : !services.equals(otherServices))
                return false;
        }
        {
            final Object description = this.mDescription;
            final Object otherDescription = other.mDescription;
            if (description == null ? otherDescription != null : !description.equals(otherDescription))
                return false;
        }
        {
            final Object location = this.mLocation;
            final Object otherLocation = other.mLocation;
            if (location == null ? otherLocation != null : !location.equals(otherLocation))
                return false;
        }
        {
            final Object macAddress = this.mMacAddress;
            final Object otherMacAddress = other.mMacAddress;
            if (macAddress == null ? otherMacAddress != null : !macAddress.equals(otherMacAddress))
                return false;
        }
        {
            final Object manufacturer = this.mManufacturer;
            final Object otherManufacturer = other.mManufacturer;
            if (manufacturer == null ? otherManufacturer != null : !manufacturer.equals(otherManufacturer))
                return false;
        }
        {
            final Object name = this.mName;
            final Object otherName = other.mName;
            if (name == null ? otherName != null : !name.equals(otherName))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes exactly the fields equals compares, so equal objects get equal hashes; changing
        // any of them after the object is used as a hash key changes its hash.
        final int PRIME = 59;
        int result = 1;
        // Fixed constants stand for true and false, and 43 stands for a null field.
        result = result * PRIME + (this.mIsThisDevice ? 79 : 97);
        final long lastSeen = this.mLastSeen;
        // Folds the high 32 bits into the low 32, as Long.hashCode does.
        result = result * PRIME + (int) (lastSeen >>> 32 ^ lastSeen);
        final Object ipAddress = this.mIpAddress;
        result = result * PRIME + (ipAddress == null ? 43 : ipAddress.hashCode());
        final Object services = this.mServices;
        result = result * PRIME + (services == null ? 43 : services.hashCode());
        final Object description = this.mDescription;
        result = result * PRIME + (description == null ? 43 : description.hashCode());
        final Object location = this.mLocation;
        result = result * PRIME + (location == null ? 43 : location.hashCode());
        final Object macAddress = this.mMacAddress;
        result = result * PRIME + (macAddress == null ? 43 : macAddress.hashCode());
        final Object manufacturer = this.mManufacturer;
        result = result * PRIME + (manufacturer == null ? 43 : manufacturer.hashCode());
        final Object name = this.mName;
        result = result * PRIME + (name == null ? 43 : name.hashCode());
        return result;
    }
}
