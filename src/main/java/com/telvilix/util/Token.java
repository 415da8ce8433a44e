/*
 * Holds an access token, a refresh token and an expiry time measured on the
 * SystemClock.elapsedRealtime clock. processJSONObject fills the fields from a server payload or a
 * cached one. loadFromCache reads the stored copy through it, or migrates a separately stored
 * refresh token, and saveToCache writes the getAsJSON form back. isExpired compares the expiry
 * with the current elapsed time, discard forces that check to pass, and equality compares all
 * three fields.
 */
package com.telvilix.util;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Token implements Parcelable {
    private static final String TAG = Token.class.getSimpleName();

    private String mAccessToken;
    private long mExpiration;
    private String mRefreshToken;

    public Token() {
    }

    /**
     * Afterwards the token is expired whenever elapsed time is above zero and isRefreshable is
     * false; the random access token stops the old value from being returned.
     */
    public void discard() {
        // Setting the expiration to 0 ensures this token will expire immediately in situations when
        // its expiration date matters, for whatever reason, before it's discarded.
        mAccessToken = UUID.randomUUID().toString();
        mExpiration = 0;
        mRefreshToken = null;
    }

    /**
     * An empty access token yields a fresh random UUID on each call and never stores it, so two
     * calls can differ and the serialized JSON never holds an empty token.
     */
    public String getAccessToken() {
        if (TextUtils.isEmpty(mAccessToken)) {
            return UUID.randomUUID().toString();
        }

        return mAccessToken;
    }

    public JSONObject getAsJSON() throws JSONException {
        JSONObject obj = new JSONObject();

        obj.putOpt(JSONKeys.ACCESS_TOKEN, getAccessToken());
        obj.putOpt(JSONKeys.EXPIRES_AT, getExpiration());
        obj.putOpt(JSONKeys.REFRESH_TOKEN, getRefreshToken());

        return obj;
    }

    public long getExpiration() {
        return mExpiration;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public synchronized boolean isExpired() {
        return SystemClock.elapsedRealtime() > mExpiration;
    }

    public boolean isRefreshable() {
        return !TextUtils.isEmpty(mRefreshToken);
    }

    /**
     * Any failure, such as stored text that is not a JSON object, is printed and leaves the fields
     * as they were. With no cached access token and no old refresh token, nothing changes either.
     */
    public void loadFromCache(Context ctx) {
        String tokenData = Persistence.getTokens(ctx);

        try {
            JSONObject data = new JSONObject(tokenData);

            // Without cached token data, migrate a separately stored refresh token into it.
            if (!data.has(JSONKeys.ACCESS_TOKEN)) {
                String refreshToken = Persistence.getRefreshToken(ctx);

                // The migrated entry gets a random access token and expiry 0, so it starts out
                // expired and its first use must go through a refresh with the old refresh token.
                if (!TextUtils.isEmpty(refreshToken)) {
                    data.putOpt(JSONKeys.ACCESS_TOKEN, UUID.randomUUID().toString());
                    data.putOpt(JSONKeys.EXPIRES_AT, 0);
                    data.putOpt(JSONKeys.REFRESH_TOKEN, refreshToken);

                    processJSONObject(data);
                    saveToCache(ctx);

                    // Nuke the old token data.
                    Persistence.deleteOldTokenData(ctx);
                }
            } else {
                processJSONObject(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Processes a valid JSON tokens payload and updates the local fields.
     * @param json Token Payload
     */
    public void processJSONObject(JSONObject json) {
        setAccessToken(json.optString(JSONKeys.ACCESS_TOKEN, UUID.randomUUID().toString()));

        if (json.has(JSONKeys.EXPIRES_IN)) {
            // Artificially shorten the token's lifespan by a bit, to ensure the expiration is
            // handled by Token and not the server.
            long elapsed = SystemClock.elapsedRealtime();
            // expires_in is read as seconds; keeping 90 percent and converting to milliseconds
            // turns 3600 into 3,240,000, so the token expires 54 minutes from now on the elapsed
            // clock.
            int expiresIn = (int) (json.optInt(JSONKeys.EXPIRES_IN) * 0.9 * 1000);

            setExpiration(elapsed + expiresIn);
        } else {
            // Cached payloads carry the absolute expires_at written by getAsJSON. With neither key
            // present, the expiry becomes 0 and the token counts as expired.
            setExpiration(json.optLong(JSONKeys.EXPIRES_AT));
        }

        // A missing refresh token becomes an empty string, which isRefreshable treats as absent.
        setRefreshToken(json.optString(JSONKeys.REFRESH_TOKEN));
    }

    /**
     * If serialization fails, an empty object is saved, and loadFromCache later treats that as
     * having no cached token.
     */
    public void saveToCache(Context ctx) {
        String jsonString;

        try {
            jsonString = getAsJSON().toString();
        } catch (JSONException e) {
            e.printStackTrace();
            jsonString = "{}";
        }

        Persistence.saveTokens(ctx, jsonString);
    }

    private void setAccessToken(String newToken) {
        mAccessToken = newToken;
    }

    public void setExpiration(long expiration) {
        mExpiration = expiration;
    }

    private void setRefreshToken(String newToken) {
        mRefreshToken = newToken;
    }

    public void setUnrefreshable() {
        mRefreshToken = null;
    }

    @Override
    public String toString() {
        try {
            return getAsJSON().toString(2);
        } catch (Exception e) {
            e.printStackTrace();
            return super.toString();
        }
    }

    /**
     * expires_in is only ever read, because getAsJSON writes the other three keys; a cached token
     * therefore always round-trips through expires_at.
     */
    public interface JSONKeys {
        String ACCESS_TOKEN = "access_token";
        String EXPIRES_AT = "expires_at";
        String EXPIRES_IN = "expires_in";
        String REFRESH_TOKEN = "refresh_token";
    }

    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    protected Token(Parcel in) {
        mAccessToken = in.readString();
        mExpiration = in.readLong();
        mRefreshToken = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAccessToken);
        dest.writeLong(mExpiration);
        dest.writeString(mRefreshToken);
    }

    public static final Parcelable.Creator<Token> CREATOR = new Parcelable.Creator<Token>() {
        @Override
        public Token createFromParcel(Parcel in) {
            return new Token(in);
        }

        @Override
        public Token[] newArray(int size) {
            return new Token[size];
        }
    };

    /**
     * Lets a subclass refuse equality with a plain Token; equals checks it from the other object's
     * side, so the relation stays symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof Token;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Token)) {
            return false;
        }
        Token o = (Token)other;
        if (!o.canEqual(this)) {
            return false;
        }

        if (mExpiration != o.mExpiration) {
            return false;
        }

        String accessToken = mAccessToken;
        String otherAccessToken = o.mAccessToken;
        if (accessToken == null ? otherAccessToken != null : !accessToken.equals(otherAccessToken)) {
            return false;
        }

        String refreshToken = mRefreshToken;
        String otherRefreshToken = o.mRefreshToken;

        if (refreshToken == null ? otherRefreshToken != null : !refreshToken.equals(otherRefreshToken)) {
            return false;
        }
        return true;
    }

    /**
     * Combines the same three fields that equals compares, folding the long's two halves together
     * with XOR and using 43 for a null string, so equal tokens hash alike.
     */
    @Override
    public int hashCode() {
        int result = 1;
        long expiration = mExpiration;
        result = result * 59 + (int)(expiration >>> 32 ^ expiration);
        String accessToken = mAccessToken;
        result = result * 59 + (accessToken == null ? 43 : accessToken.hashCode());
        String refreshToken = mRefreshToken;
        result = result * 59 + (refreshToken == null ? 43 : refreshToken.hashCode());
        return result;
    }
}
