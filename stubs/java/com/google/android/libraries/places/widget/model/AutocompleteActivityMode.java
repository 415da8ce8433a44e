// Stand-in for the Places SDK's AutocompleteActivityMode, written for this app (not the library itself).
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    FULLSCREEN,
    OVERLAY
}
