// Stand-in for the maker's common library (com.lanmetro.common.library): what a server profile and a session share.
package com.lanmetro.common.library.datastruct;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The login method, vlink id and OAuth tokens of a login, which a server profile (QCL_Server) and a
 * session (QCL_Session) both keep; both are parcelled and copied as their JSON text, without their
 * transient fields.
 */
public abstract class QCL_LoginInfo implements Parcelable {
    /** Reads a whole number of an Object value (a profile's metadata) back as the Integer it was, a Long past that. */
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(in -> {
        Number n = ToNumberPolicy.LONG_OR_DOUBLE.readNumber(in);
        return n instanceof Long && n.longValue() == n.intValue() ? (Number) n.intValue() : n;
    }).create();

    private int mLoginMethod = 0;
    private String mVlinkId = "";
    private String mOauthAccessToken = "";
    private String mOauthRefreshToken = "";
    private String mOauthTokenType = "";

    /** 0 user name and password, 2 cloud account. */
    public int getLoginMethod() { return mLoginMethod; }
    public void setLoginMethod(int v) { mLoginMethod = v; }
    public String getVlinkId() { return mVlinkId; }
    public void setVlinkId(String v) { mVlinkId = nz(v); }
    public String getOauth_accessToken() { return mOauthAccessToken; }
    public void setOauth_accessToken(String v) { mOauthAccessToken = nz(v); }
    public String getOauth_refreshToken() { return mOauthRefreshToken; }
    public void setOauth_refreshToken(String v) { mOauthRefreshToken = nz(v); }
    public String getOauth_tokenType() { return mOauthTokenType; }
    public void setOauth_tokenType(String v) { mOauthTokenType = nz(v); }

    /** This object as JSON (without its transient fields). */
    public String toJson() {
        return GSON.toJson(this);
    }

    /** Takes every stored (not transient) field of other, an object of this class. */
    void copyFrom(QCL_LoginInfo other) {
        for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) continue;
                try {
                    f.setAccessible(true);
                    f.set(this, f.get(other));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    static String nz(String v) {
        return v != null ? v : "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Writes toJson's text; each class's CREATOR reads it back. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJson());
    }
}
