// Stand-in for the chips input library's ChipInterface, written for this app (not the library itself).
package com.materialchips.model;

public interface ChipInterface {
    Object getId();

    String getLabel();

    String getInfo();
}
