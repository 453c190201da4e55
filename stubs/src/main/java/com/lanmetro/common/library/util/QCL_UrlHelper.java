// Stand-in for the maker's common library (com.lanmetro.common.library): links to the maker's help pages (not available).
package com.lanmetro.common.library.util;

/**
 * Links to the maker's help pages. The maker's site is not part of this build, so there are no
 * links (empty text).
 */
public class QCL_UrlHelper {
    public static final QCL_UrlHelper INSTANCE = new QCL_UrlHelper();

    public String getBiometricAuthLoginWhatsNewsLink() {
        return "";
    }

    public String getQidBiometricLoginFAQLink() {
        return "";
    }
}
