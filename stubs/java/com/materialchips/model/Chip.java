// Stand-in for the chips input library's Chip, written for this app (not the library itself).
package com.materialchips.model;

public class Chip implements ChipInterface {
    private final Object mId;
    private final String mLabel;
    private final String mInfo;

    public Chip(Object id, String label, String info) {
        mId = id;
        mLabel = label;
        mInfo = info;
    }

    public Chip(String label, String info) {
        this(null, label, info);
    }

    @Override
    public Object getId() {
        return mId;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getInfo() {
        return mInfo;
    }

    @Override
    public String toString() {
        return mLabel;
    }
}
