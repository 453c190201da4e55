// Stand-in for the maker's common library (com.lanmetro.common.library): the password encoding of the login request.
package com.lanmetro.common.library.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encoding of passwords in login requests (and of passwords kept in URLs): Base64 of the UTF-8 text.
 */
public class QCL_PasswordEncode {

    /** The encoded form of a password. */
    public static String ezEncode(String password) {
        if (password == null || password.isEmpty()) {
            return "";
        }
        return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The password of an encoded form; the text itself when it is not encoded. */
    public static String ezDecode(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return "";
        }
        try {
            return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return encoded;
        }
    }
}
