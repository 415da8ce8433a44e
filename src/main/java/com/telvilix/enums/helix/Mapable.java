package com.telvilix.enums.helix;

/**
 * A value that has both a panel byte code and a JSON token, so it can be mapped to and from
 * either form.
 */
public interface Mapable {
    int getByteCode();

    String getJsonString();
}
