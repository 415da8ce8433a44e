package com.telvilix.enums.helix;

/**
 * A value that has a label for the user.
 */
public interface Displayable {
    /**
     * @return string resource id of the label
     */
    int getStringResourceId();
}
