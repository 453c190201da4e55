// Stand-in for the maker's common library (com.lanmetro.common.library): reads values out of an XML answer.
package com.lanmetro.common.library.util;

import com.zendavel.qdk.util.HelpUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads tag values of the XML answers of the NAS CGIs.
 */
public class QCL_CommonFunctions {
    private final String mXml;

    public QCL_CommonFunctions(String xml) {
        mXml = xml != null ? xml : "";
    }

    /** Text of the first element named tag (CDATA unwrapped), empty when absent. */
    public String getTagValue(String tag) {
        Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(tag) + ">", Pattern.DOTALL).matcher(mXml);
        if (!m.find()) {
            return "";
        }
        String value = m.group(2).trim();
        if (value.startsWith("<![CDATA[") && value.endsWith("]]>")) {
            return value.substring(9, value.length() - 3);
        }
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /** Whole numbers of the first element named tag, a comma-separated list; entries that are no number are left out. */
    public ArrayList<Integer> getTagIntList(String tag) {
        ArrayList<Integer> values = new ArrayList<>();
        for (String value : getTagValue(tag).split(",")) {
            try {
                values.add(Integer.parseInt(value.trim()));
            } catch (NumberFormatException e) {
                // an empty list or a stray entry
            }
        }
        return values;
    }

    /** Compares dotted versions: positive when v1 is newer than v2, 0 when equal, negative when older. */
    public static int compareVersion(String v1, String v2) {
        return HelpUtil.compareAPPversion(v2, v1);
    }
}
