// Stand-in for the Places SDK's AddressComponents, written for this app (not the library itself):
// the list of parts of a place's address.
package com.google.android.libraries.places.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AddressComponents {
    private final List<AddressComponent> mComponents;

    private AddressComponents(List<AddressComponent> components) {
        mComponents = Collections.unmodifiableList(new ArrayList<>(components));
    }

    public static AddressComponents newInstance(List<AddressComponent> components) {
        return new AddressComponents(components == null ? Collections.<AddressComponent>emptyList() : components);
    }

    public List<AddressComponent> asList() {
        return mComponents;
    }

    /** The first component having the type, or null. */
    public AddressComponent findByType(String type) {
        for (AddressComponent c : mComponents) {
            if (c.getTypes().contains(type)) {
                return c;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return mComponents.toString();
    }
}
