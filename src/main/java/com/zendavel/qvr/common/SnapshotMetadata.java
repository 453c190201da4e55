package com.zendavel.qvr.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Assembles the metadata (EXIF tags + a small XMP packet) written into a
 * snapshot file.
 *
 * What ends up in the map:
 *  - Software + DateTimeOriginal: passed through unchanged when non-empty.
 *  - ImageDescription + UserComment: the summary line reduced to printable
 *    US-ASCII (the '|' separator removed from the names); both always equal.
 *  - Xmp: an XMP packet with the full summary as dc:description and every
 *    name/face as dc:subject entries.
 *
 * The face names are capped at {@link #MAX_FACE_NAMES}.
 */
public final class SnapshotMetadata {
    private SnapshotMetadata() {}

    /**
     * The cap applies after de-duplication, so the first 32 distinct trimmed face names are kept,
     * in input order.
     */
    private static final int MAX_FACE_NAMES = 32;
    private static final String SEPARATOR = " | ";
    private static final String FACE_PREFIX = "Faces: ";

    private static final String XMP_HEAD = "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
            + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">"
            + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
            + "<rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">";
    private static final String XMP_TAIL = "</rdf:Description></rdf:RDF></x:xmpmeta>" + "<?xpacket end=\"w\"?>";

    /**
     * @return the metadata map; it holds only Software / DateTimeOriginal
     *         (or nothing) when there are no names or faces to summarise.
     */
    public static Map<String, String> build(String software, String eventName, String videoTag, String dateTimeOriginal,
                                            List<String> faceNames) {
        // Names are trimmed and de-duplicated in the order software, event, video tag, so a
        // non-empty software value also shows up in the summary and in dc:subject.
        List<String> names = clean(software, eventName, videoTag);
        List<String> faces = clean(faceNames);
        if (faces.size() > MAX_FACE_NAMES) faces = new ArrayList<>(faces.subList(0, MAX_FACE_NAMES));

        Map<String, String> map = new HashMap<>();
        // Stored as given, untrimmed; a whitespace-only value still lands here even though clean()
        // drops it from the summary.
        if (software != null && !software.isEmpty()) map.put("Software", software);
        if (dateTimeOriginal != null && !dateTimeOriginal.isEmpty()) {
            map.put("DateTimeOriginal", dateTimeOriginal);
        }

        String summary = summarise(names, faces);
        // The summary is empty only when both names and faces are empty after cleaning.
        if (summary.isEmpty()) return map; // timestamp-only map

        /* ImageDescription + UserComment get an ASCII-only variant of the
         * summary; they are left out when nothing survives the filtering. */
        String legacySummary = summarise(toAscii(names), toAscii(faces));
        if (!legacySummary.isEmpty()) {
            map.put("ImageDescription", legacySummary);
            map.put("UserComment", legacySummary);
        }

        /* The XMP block holds the FULL strings (dc:description = summary,
         * dc:subject = every name/face, unfiltered). */
        List<String> subjects = new ArrayList<>(names);
        // Names and faces are de-duplicated separately, so a value present in both lists appears
        // twice in dc:subject.
        subjects.addAll(faces);
        map.put("Xmp", xmpPacket(summary, subjects));
        return map;
    }

    /** "Cam A | Cam B | Faces: A, B" */
    static String summarise(List<String> names, List<String> faces) {
        // Both lists empty gives ""; with no names, the face part stands alone with no leading
        // separator.
        String out = join(names, SEPARATOR);
        if (!faces.isEmpty()) {
            String aiPart = FACE_PREFIX + join(faces, ", ");
            out = out.isEmpty() ? aiPart : out + SEPARATOR + aiPart;
        }
        return out;
    }

    /** Keeps only the printable US-ASCII chars (0x20-0x7E) other than the
     *  '|' separator of each name, trimmed; names left empty are dropped. */
    static List<String> toAscii(List<String> names) {
        List<String> out = new ArrayList<>(names.size());
        for (String name : names) {
            StringBuilder sb = new StringBuilder(name.length());
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                // DEL (0x7f) and control characters are dropped. Removing '|' keeps the " | "
                // separator unambiguous in the ASCII summary.
                if (c >= 0x20 && c < 0x7f && c != '|') sb.append(c);
            }
            // Trim after filtering, because removing characters can expose spaces: "Cam |" becomes
            // "Cam ", then "Cam".
            String ascii = sb.toString().trim();
            if (!ascii.isEmpty()) out.add(ascii);
        }
        return out;
    }

    static String xmpPacket(String summary, List<String> subjects) {
        StringBuilder sb = new StringBuilder();
        sb.append(XMP_HEAD);
        sb.append("<dc:description><rdf:Alt><rdf:li xml:lang=\"x-default\">")
                .append(escape(summary))
                .append("</rdf:li></rdf:Alt></dc:description>");
        // Within build() this branch always runs, because a non-empty summary implies at least one
        // name or face.
        if (!subjects.isEmpty()) {
            sb.append("<dc:subject><rdf:Bag>");
            for (String s : subjects) sb.append("<rdf:li>").append(escape(s)).append("</rdf:li>");
            sb.append("</rdf:Bag></dc:subject>");
        }
        sb.append(XMP_TAIL);
        return sb.toString();
    }

    /** XML-escape text; every code point outside printable ASCII becomes a
     *  hexadecimal character reference. */
    static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        // This walks code points, not chars, so a surrogate pair becomes one reference: U+1F600
        // gives "&#x1f600;", not two references.
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            switch (cp) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default:
                    if (cp >= 0x20 && cp < 0x7f) {
                        out.appendCodePoint(cp);
                    } else {
                        // Integer.toHexString gives lowercase hex with no padding, for example tab
                        // gives "&#x9;".
                        out.append("&#x").append(Integer.toHexString(cp)).append(';');
                    }
                    break;
            }
        }
        return out.toString();
    }

    private static List<String> clean(String... values) {
        // A null array only arrives on an explicit null argument; null elements are skipped by the
        // collection overload.
        return clean(values == null ? null : Arrays.asList(values));
    }

    private static List<String> clean(Collection<String> values) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        if (values != null) {
            for (String v : values) {
                if (v == null) continue;
                v = v.trim();
                if (!v.isEmpty()) set.add(v);
            }
        }
        return new ArrayList<>(set);
    }

    private static String join(List<String> parts, String sep) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) sb.append(sep);
            sb.append(part);
        }
        return sb.toString();
    }
}
