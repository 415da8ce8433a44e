// Stand-in for the Places SDK's Autocomplete widget, written for this app (not the library itself).
// IntentBuilder builds an Intent for the stand-in AutocompleteActivity (a form, no network
// search); getPlaceFromIntent reads the place a result Intent carries, either as the Parcelable
// extra EXTRA_PLACE or as plain extras (EXTRA_NAME, EXTRA_ADDRESS, EXTRA_LATITUDE and
// EXTRA_LONGITUDE as doubles, and one String extra per address type in ADDRESS_TYPES).
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Autocomplete {
    public static final String EXTRA_PLACE = "places.standin.PLACE";
    public static final String EXTRA_MODE = "places.standin.MODE";
    public static final String EXTRA_FIELDS = "places.standin.FIELDS";
    public static final String EXTRA_NAME = "places.standin.NAME";
    public static final String EXTRA_ADDRESS = "places.standin.ADDRESS";
    public static final String EXTRA_LATITUDE = "places.standin.LATITUDE";
    public static final String EXTRA_LONGITUDE = "places.standin.LONGITUDE";

    /** Address types read from plain extras; the extra key is the type itself. */
    public static final String[] ADDRESS_TYPES = {
            "street_number", "route", "locality", "administrative_area_level_1", "postal_code", "country"
    };

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        if (intent == null) {
            return new Place(null, null, null, null);
        }
        intent.setExtrasClassLoader(Place.class.getClassLoader());
        Place place = intent.getParcelableExtra(EXTRA_PLACE);
        if (place != null) {
            return place;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return new Place(null, null, null, null);
        }
        LatLng latLng = null;
        if (extras.containsKey(EXTRA_LATITUDE) && extras.containsKey(EXTRA_LONGITUDE)) {
            latLng = new LatLng(extras.getDouble(EXTRA_LATITUDE), extras.getDouble(EXTRA_LONGITUDE));
        }
        List<AddressComponent> parts = new ArrayList<>();
        for (String type : ADDRESS_TYPES) {
            String value = extras.getString(type);
            if (value != null && !value.isEmpty()) {
                parts.add(new AddressComponent(value, value, Collections.singletonList(type)));
            }
        }
        return new Place(extras.getString(EXTRA_NAME), extras.getString(EXTRA_ADDRESS), latLng,
                AddressComponents.newInstance(parts));
    }

    /** Builds the Intent that opens the stand-in autocomplete form. */
    public static class IntentBuilder {
        private final AutocompleteActivityMode mMode;
        private final List<Place.Field> mFields;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            mMode = mode;
            mFields = new ArrayList<>(fields);
        }

        public Intent build(Context context) {
            Intent intent = new Intent(context, AutocompleteActivity.class);
            intent.putExtra(EXTRA_MODE, mMode.name());
            ArrayList<String> names = new ArrayList<>();
            for (Place.Field f : mFields) {
                names.add(f.name());
            }
            intent.putStringArrayListExtra(EXTRA_FIELDS, names);
            return intent;
        }
    }
}
