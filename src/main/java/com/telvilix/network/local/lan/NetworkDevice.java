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

    private final ConcurrentHashMap<String, NsdServiceInfo> mServices = new ConcurrentHashMap<>();

    private final String mIpAddress;
    private String mDescription;
    private String mLocation;
    private String mManufacturer;
    private String mMacAddress;
    private String mName;
    private boolean mIsThisDevice;
    private long mLastSeen;

    NetworkDevice(String ipAddress) {
        mIpAddress = ipAddress;
    }

    protected void addService(NsdServiceInfo info) {
        mServices.put(info.getServiceName().trim(), info);
    }

    public String getDescription() {
        return mDescription;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public Date getLastSeen() {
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
        return mServices.values();
    }

    public boolean hasMac() {
        return !TextUtils.isEmpty(mMacAddress);
    }

    public boolean isBroadcastMac() {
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
        if (!TextUtils.isEmpty(macAddress)) {
            macAddress = macAddress.replaceAll("[^a-fA-F0-9]", "");
            long mac = Long.parseLong(macAddress, 16);
            if (mac == 0) {
                return;
            }
            if (macAddress.length() < 12) {
                StringBuilder sb = new StringBuilder(macAddress);
                while (sb.length() < 12) {
                    sb.insert(0, "0");
                }
                macAddress = sb.toString();
            }
            StringBuilder sb = new StringBuilder();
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
        JSONObject out = new JSONObject();
        try {
            final int indentSpaces = 2;
            out.put(JSONKeys.IP_ADDRESS, mIpAddress);
            if (mIsThisDevice) {
                out.put(JSONKeys.THIS_DEVICE, true);
            }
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
            if (getServices().size() == 0) {
                out.putOpt(JSONKeys.SERVICES, JSONObject.NULL);
            } else {
                JSONArray services = new JSONArray();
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
            return out.toString(indentSpaces);
        } catch (Exception e) {
            e.printStackTrace();
            return super.toString();
        }
    }

    protected boolean canEqual(Object other) {
        return other instanceof NetworkDevice;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof NetworkDevice)) return false;
        final NetworkDevice other = (NetworkDevice) o;
        if (!other.canEqual(this)) return false;
        if (this.mIsThisDevice != other.mIsThisDevice) return false;
        if (this.mLastSeen != other.mLastSeen) return false;
        {
            final Object this$mIpAddress = this.mIpAddress;
            final Object other$mIpAddress = other.mIpAddress;
            if (this$mIpAddress == null ? other$mIpAddress != null : !this$mIpAddress.equals(other$mIpAddress))
                return false;
        }
        {
            final Object this$mServices = this.mServices;
            final Object other$mServices = other.mServices;
            if (this$mServices == null ? other$mServices != null : !this$mServices.equals(other$mServices))
                return false;
        }
        {
            final Object this$mDescription = this.mDescription;
            final Object other$mDescription = other.mDescription;
            if (this$mDescription == null ? other$mDescription != null : !this$mDescription.equals(other$mDescription))
                return false;
        }
        {
            final Object this$mLocation = this.mLocation;
            final Object other$mLocation = other.mLocation;
            if (this$mLocation == null ? other$mLocation != null : !this$mLocation.equals(other$mLocation))
                return false;
        }
        {
            final Object this$mMacAddress = this.mMacAddress;
            final Object other$mMacAddress = other.mMacAddress;
            if (this$mMacAddress == null ? other$mMacAddress != null : !this$mMacAddress.equals(other$mMacAddress))
                return false;
        }
        {
            final Object this$mManufacturer = this.mManufacturer;
            final Object other$mManufacturer = other.mManufacturer;
            if (this$mManufacturer == null ? other$mManufacturer != null : !this$mManufacturer.equals(other$mManufacturer))
                return false;
        }
        {
            final Object this$mName = this.mName;
            final Object other$mName = other.mName;
            if (this$mName == null ? other$mName != null : !this$mName.equals(other$mName))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.mIsThisDevice ? 79 : 97);
        final long $mLastSeen = this.mLastSeen;
        result = result * PRIME + (int) ($mLastSeen >>> 32 ^ $mLastSeen);
        final Object $mIpAddress = this.mIpAddress;
        result = result * PRIME + ($mIpAddress == null ? 43 : $mIpAddress.hashCode());
        final Object $mServices = this.mServices;
        result = result * PRIME + ($mServices == null ? 43 : $mServices.hashCode());
        final Object $mDescription = this.mDescription;
        result = result * PRIME + ($mDescription == null ? 43 : $mDescription.hashCode());
        final Object $mLocation = this.mLocation;
        result = result * PRIME + ($mLocation == null ? 43 : $mLocation.hashCode());
        final Object $mMacAddress = this.mMacAddress;
        result = result * PRIME + ($mMacAddress == null ? 43 : $mMacAddress.hashCode());
        final Object $mManufacturer = this.mManufacturer;
        result = result * PRIME + ($mManufacturer == null ? 43 : $mManufacturer.hashCode());
        final Object $mName = this.mName;
        result = result * PRIME + ($mName == null ? 43 : $mName.hashCode());
        return result;
    }
}
