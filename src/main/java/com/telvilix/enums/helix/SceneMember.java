package com.telvilix.enums.helix;

/**
 * A scene action or scene trigger, as listed and displayed by the scene screens and wizards.
 */
public interface SceneMember {
    int getByteCode();

    /**
     * @return icon shown when the member is used as a condition
     */
    int getCondIconId();

    /**
     * @return label shown when the member is used as a condition
     */
    int getCondStringId();

    int getIconId();

    String getJsonString();

    /**
     * @return the kind of device or zone this member applies to
     */
    SceneMemberFilter getMemberFilter();

    /**
     * @return the kind of value the member carries, or null when it carries none
     */
    SceneMemberValueType getSceneMemberValueType();

    int getStringId();
}
