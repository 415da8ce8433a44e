// Stand-in for the Places SDK's Place, written for this app (not the library itself).
// A picked place: name, address, position (the play-services-maps LatLng) and address parts.
// It is Parcelable so an Intent can carry it (see Autocomplete).
package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Place implements Parcelable {
    /**
     * Only five values here, while the SDK's Place.Field has many more, such as PHONE_NUMBER and
     * RATING.
     */
    public enum Field {
        ID,
        NAME,
        ADDRESS,
        ADDRESS_COMPONENTS,
        LAT_LNG
    }

    private final String mName;
    private final String mAddress;
    private final LatLng mLatLng;
    private final AddressComponents mAddressComponents;

    /**
     * A public constructor here, while in the Places SDK Place is abstract and built with
     * Place.builder(); the SDK's Place also has getId and many other getters that this stub lacks.
     */
    public Place(String name, String address, LatLng latLng, AddressComponents addressComponents) {
        mName = name;
        mAddress = address;
        mLatLng = latLng;
        mAddressComponents = addressComponents;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public AddressComponents getAddressComponents() {
        return mAddressComponents;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mAddress);
        dest.writeInt(mLatLng == null ? 0 : 1);
        if (mLatLng != null) {
            dest.writeDouble(mLatLng.latitude);
            dest.writeDouble(mLatLng.longitude);
        }
        if (mAddressComponents == null) {
            dest.writeInt(-1);
        } else {
            List<AddressComponent> list = mAddressComponents.asList();
            dest.writeInt(list.size());
            for (AddressComponent c : list) {
                dest.writeString(c.getName());
                dest.writeString(c.getShortName());
                dest.writeStringList(c.getTypes());
            }
        }
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            String name = in.readString();
            String address = in.readString();
            LatLng latLng = null;
            if (in.readInt() == 1) {
                double lat = in.readDouble();
                double lng = in.readDouble();
                latLng = new LatLng(lat, lng);
            }
            AddressComponents components = null;
            int count = in.readInt();
            if (count >= 0) {
                List<AddressComponent> list = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    String n = in.readString();
                    String s = in.readString();
                    List<String> types = new ArrayList<>();
                    in.readStringList(types);
                    list.add(new AddressComponent(n, s, types));
                }
                components = AddressComponents.newInstance(list);
            }
            return new Place(name, address, latLng, components);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    @Override
    public String toString() {
        return "Place{" + mName + ", " + mAddress + ", " + mLatLng + ", " + mAddressComponents + "}";
    }
}
