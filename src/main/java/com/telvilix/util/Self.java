/*
 * Holds the signed-in user's identity: inflate fills it from a response whose data object carries
 * an id and an attributes object, or the setters fill it one field at a time, and it travels
 * between components as a Parcelable. The role and ownership checks read only fields that inflate
 * also sets. writeToParcel and the Parcel constructor move the same five fields in the same order.
 */
package com.telvilix.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public class Self implements Parcelable {
    private String mDealerId;
    private String mParentId;
    private String mUserId;
    private String mUserType;
    private int mUserTypeInt;

    public Self() {
    }

    /**
     * Keeps the first two characters and replaces every later one with a bullet, so "alice"
     * becomes "al•••". Names of one or two characters come back unchanged, and null or empty input
     * gives null.
     */
    public static String obscureUsername(String username) {
        if (TextUtils.isEmpty(username)) {
            return null;
        }

        StringBuilder sb = new StringBuilder(username);

        for (int i = 2; i < username.length(); i++) {
            sb.setCharAt(i, '•');
        }

        return sb.toString();
    }

    public String getDealerId() {
        return mDealerId;
    }

    public String getParentId() {
        return mParentId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUserType() {
        return mUserType;
    }

    public int getUserTypeInt() {
        return mUserTypeInt;
    }

    /**
     * Leaves every field untouched unless both data and its attributes object exist. Once they do,
     * each missing string key becomes an empty string and a missing uType becomes 0.
     */
    public void inflate(JSONObject json) {
        JSONObject data = json.optJSONObject("data");

        if (data == null) {
            return;
        }

        JSONObject attributes = data.optJSONObject("attributes");

        if (attributes == null) {
            return;
        }

        mUserId = data.optString("id");
        mDealerId = attributes.optString("dealerId");
        mParentId = attributes.optString("parentId");
        mUserType = attributes.optString("userType");
        mUserTypeInt = attributes.optInt("uType");
    }

    /**
     * True for any type value up to and including 96, which also covers the 0 left by a missing
     * uType.
     */
    public boolean isAllowedType() {
        return mUserTypeInt <= 96;
    }

    /**
     * The user counts as owner only when it is its own parent; an empty parent id never matches,
     * even against an empty user id.
     */
    public boolean isOwner() {
        return !TextUtils.isEmpty(mParentId) && mParentId.equals(mUserId);
    }

    public void setDealerId(String dealerId) {
        mDealerId = dealerId;
    }

    public void setParentId(String parentId) {
        mParentId = parentId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setUserType(String userType) {
        mUserType = userType;
    }

    public void setUserTypeInt(int userTypeInt) {
        mUserTypeInt = userTypeInt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order must match the Parcel constructor's reads exactly, or values land in the
        // wrong fields.
        parcel.writeString(mDealerId);
        parcel.writeString(mParentId);
        parcel.writeString(mUserId);
        parcel.writeString(mUserType);
        parcel.writeInt(mUserTypeInt);
    }

    protected Self(Parcel in) {
        mDealerId = in.readString();
        mParentId = in.readString();
        mUserId = in.readString();
        mUserType = in.readString();
        mUserTypeInt = in.readInt();
    }

    public static final Creator<Self> CREATOR = new Creator<Self>() {
        @Override
        public Self createFromParcel(Parcel in) {
            return new Self(in);
        }

        @Override
        public Self[] newArray(int size) {
            return new Self[size];
        }
    };
}
