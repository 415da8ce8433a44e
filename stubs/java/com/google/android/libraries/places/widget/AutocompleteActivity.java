// Part of the stand-in for the Places SDK's Autocomplete widget, written for this app (not the
// library itself). A plain form built in code (no resources, no network search): the user types
// an address and its coordinates, and the activity returns RESULT_OK with the Place as
// Autocomplete.EXTRA_PLACE, or RESULT_CANCELED. It has to be declared in the app's manifest.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SDK's activity searches Places online and can also finish with RESULT_ERROR. This one only
 * takes typed values, ignores the mode and field list in its Intent, and returns only RESULT_OK or
 * RESULT_CANCELED.
 */
public class AutocompleteActivity extends Activity {
    private static final String[] LABELS = {
            "Street", "City", "State / region", "Postal code", "Country"
    };
    private static final String[] TYPES = {
            "route", "locality", "administrative_area_level_1", "postal_code", "country"
    };

    private final EditText[] mParts = new EditText[LABELS.length];
    private EditText mLatitude;
    private EditText mLongitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Search a place");
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad, pad, pad);
        for (int i = 0; i < LABELS.length; i++) {
            mParts[i] = field(form, LABELS[i], InputType.TYPE_CLASS_TEXT);
        }
        int number = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        mLatitude = field(form, "Latitude", number);
        mLongitude = field(form, "Longitude", number);

        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> submit());
        buttons.addView(cancel);
        buttons.addView(ok);
        form.addView(buttons);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
    }

    private EditText field(LinearLayout parent, String hint, int inputType) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setInputType(inputType);
        edit.setSingleLine(true);
        parent.addView(edit, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return edit;
    }

    private void submit() {
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(mLatitude.getText().toString().trim());
            lng = Double.parseDouble(mLongitude.getText().toString().trim());
        } catch (NumberFormatException e) {
            mLatitude.setError("Enter latitude and longitude");
            return;
        }
        if (lat < -90 || lat > 90 || lng < -180 || lng > 180) {
            mLatitude.setError("Out of range");
            return;
        }
        List<AddressComponent> parts = new ArrayList<>();
        StringBuilder address = new StringBuilder();
        for (int i = 0; i < mParts.length; i++) {
            String value = mParts[i].getText().toString().trim();
            if (!value.isEmpty()) {
                parts.add(new AddressComponent(value, value, Collections.singletonList(TYPES[i])));
                if (address.length() > 0) {
                    address.append(", ");
                }
                address.append(value);
            }
        }
        String text = address.toString();
        // The name and the address are both the comma-joined typed parts, and no place ID is set.
        // The SDK instead returns the place's own name and only the fields that were requested.
        Place place = new Place(text, text, new LatLng(lat, lng), AddressComponents.newInstance(parts));
        Intent result = new Intent();
        result.putExtra(Autocomplete.EXTRA_PLACE, place);
        setResult(RESULT_OK, result);
        finish();
    }
}
