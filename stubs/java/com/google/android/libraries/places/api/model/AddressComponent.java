// Stand-in for the Places SDK's AddressComponent, written for this app (not the library itself):
// one part of an address with its long name, short name and types (e.g. "locality", "country").
package com.google.android.libraries.places.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AddressComponent {
    private final String mName;
    private final String mShortName;
    private final List<String> mTypes;

    public AddressComponent(String name, String shortName, List<String> types) {
        mName = name;
        mShortName = shortName == null ? name : shortName;
        mTypes = Collections.unmodifiableList(new ArrayList<>(types == null ? Collections.<String>emptyList() : types));
    }

    public String getName() {
        return mName;
    }

    public String getShortName() {
        return mShortName;
    }

    public List<String> getTypes() {
        return mTypes;
    }

    @Override
    public String toString() {
        return mName + " " + mTypes;
    }
}
