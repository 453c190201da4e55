package com.zendavel.qvr.pairing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One server read from a pairing link ({@code surv://}, {@code survs://} or one entry of a
 * {@code survms://} list): its name, address, SSL flag and the credentials the link carries, if any.
 */
public final class PairingServer {

    private final String mName;
    private final String mHost;
    private final int mPort;
    private final boolean mSsl;
    private final String mUsername;
    private final String mPassword;

    public PairingServer(@NonNull String name, @NonNull String host, int port, boolean ssl,
                         @Nullable String username, @Nullable String password) {
        mName = name;
        mHost = host;
        mPort = port;
        mSsl = ssl;
        mUsername = username;
        mPassword = password;
    }

    /** The display name the link gives ("" when none). */
    @NonNull
    public String getName() {
        return mName;
    }

    @NonNull
    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public boolean isSsl() {
        return mSsl;
    }

    /** The user name, or null when the link carries no credentials. */
    @Nullable
    public String getUsername() {
        return mUsername;
    }

    /** The password, or null when the link gives none. */
    @Nullable
    public String getPassword() {
        return mPassword;
    }

    /** Whether the link carries credentials (a user name, possibly without a password). */
    public boolean hasCredentials() {
        return mUsername != null;
    }
}
