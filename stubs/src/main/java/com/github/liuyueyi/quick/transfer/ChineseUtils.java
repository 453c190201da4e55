/*
 * Stand-in for quick-transfer's ChineseUtils (com.github.liuyueyi:quick-transfer-core), which no
 * registry here serves: Simplified/Traditional Chinese conversion on ICU's transliterators.
 */
package com.github.liuyueyi.quick.transfer;

import android.icu.text.Transliterator;

public class ChineseUtils {
    private static Transliterator sS2T;
    private static Transliterator sT2S;

    /** Simplified to Traditional Chinese. */
    public static synchronized String s2t(String text) {
        if (text == null || text.isEmpty())
            return text;
        if (sS2T == null)
            sS2T = Transliterator.getInstance("Simplified-Traditional");
        return sS2T.transliterate(text);
    }

    /** Traditional to Simplified Chinese. */
    public static synchronized String t2s(String text) {
        if (text == null || text.isEmpty())
            return text;
        if (sT2S == null)
            sT2S = Transliterator.getInstance("Traditional-Simplified");
        return sT2S.transliterate(text);
    }
}
