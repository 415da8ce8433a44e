package com.telvilix.fragments;

/**
 * Implemented by fragments that want a say in the back press of the activity hosting them.
 */
public interface OnBackPressedListener {
    /**
     * @return true if the fragment consumed the press, false to let the activity handle it
     */
    boolean onBackPressed();
}
