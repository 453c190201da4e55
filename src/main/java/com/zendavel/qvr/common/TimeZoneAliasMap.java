/*
 * Translates legacy or alternate time-zone identifiers into replacement identifiers, using one
 * fixed table built once when the class is initialized. The static initializer fills a local
 * HashMap with alias-to-target pairs grouped by region. It then publishes the map through a
 * read-only wrapper in a single final field, and resolve is the only way callers reach the table.
 * A lookup is one exact, case-sensitive string match, so "US/Eastern" yields "America/New_York"
 * while "us/eastern" yields null. An ID that is not a key, including a target such as
 * "Europe/London", also yields null, so callers must keep their original input as the fallback.
 */
package com.zendavel.qvr.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Map of obsolete/non-canonical time-zone IDs to canonical IANA zone IDs.
 */
public final class TimeZoneAliasMap {

    /**
     * Holds the finished alias table; it is assigned once, at the end of the static block, and
     * nothing else writes to it. The only reference to the backing HashMap is local to the
     * initializer, so the contents cannot change after class initialization and concurrent calls
     * to resolve read it without locking.
     */
    private static final Map<String, String> ALIAS_MAP;

    static {
        // An initial capacity of 256 with HashMap's default load factor of 0.75 gives a resize
        // threshold of 192 entries; going past it only costs a table doubling during startup and
        // does not change lookup results. If a key were put twice, the later put would silently
        // replace the earlier value, so adding an entry for an existing key changes that key's
        // target.
        HashMap<String, String> m = new HashMap<>(256);

        // Africa aliases
        m.put("Africa/Addis_Ababa",  "Africa/Nairobi");
        // Both spellings are listed because matching is exact; dropping either line makes that
        // spelling resolve to null instead of Africa/Nairobi.
        m.put("Africa/Asmara",       "Africa/Nairobi");
        m.put("Africa/Asmera",       "Africa/Nairobi");
        m.put("Africa/Bamako",       "Africa/Abidjan");
        m.put("Africa/Bangui",       "Africa/Lagos");
        m.put("Africa/Banjul",       "Africa/Abidjan");
        m.put("Africa/Blantyre",     "Africa/Maputo");
        m.put("Africa/Brazzaville",  "Africa/Lagos");
        m.put("Africa/Bujumbura",    "Africa/Maputo");
        m.put("Africa/Conakry",      "Africa/Abidjan");
        m.put("Africa/Dakar",        "Africa/Abidjan");
        m.put("Africa/Dar_es_Salaam","Africa/Nairobi");
        m.put("Africa/Djibouti",     "Africa/Nairobi");
        m.put("Africa/Douala",       "Africa/Lagos");
        m.put("Africa/Freetown",     "Africa/Abidjan");
        m.put("Africa/Gaborone",     "Africa/Maputo");
        m.put("Africa/Harare",       "Africa/Maputo");
        m.put("Africa/Kampala",      "Africa/Nairobi");
        m.put("Africa/Kigali",       "Africa/Maputo");
        m.put("Africa/Kinshasa",     "Africa/Lagos");
        m.put("Africa/Libreville",   "Africa/Lagos");
        m.put("Africa/Lome",         "Africa/Abidjan");
        m.put("Africa/Luanda",       "Africa/Lagos");
        m.put("Africa/Lubumbashi",   "Africa/Maputo");
        m.put("Africa/Lusaka",       "Africa/Maputo");
        m.put("Africa/Malabo",       "Africa/Lagos");
        m.put("Africa/Maseru",       "Africa/Johannesburg");
        m.put("Africa/Mbabane",      "Africa/Johannesburg");
        m.put("Africa/Mogadishu",    "Africa/Nairobi");
        m.put("Africa/Niamey",       "Africa/Lagos");
        m.put("Africa/Nouakchott",   "Africa/Abidjan");
        m.put("Africa/Ouagadougou",  "Africa/Abidjan");
        m.put("Africa/Porto-Novo",   "Africa/Lagos");
        m.put("Africa/Sao_Tome",     "Africa/Abidjan");
        m.put("Africa/Timbuktu",     "Africa/Abidjan");

        // America aliases
        m.put("America/Anguilla",            "America/Port_of_Spain");
        m.put("America/Antigua",             "America/Port_of_Spain");
        // Targets may sit one level deeper than their keys, as with the America/Argentina subtree
        // here; the stored value is returned verbatim, so it must be written in full.
        m.put("America/Argentina/ComodRivadavia", "America/Argentina/Catamarca");
        m.put("America/Aruba",               "America/Curacao");
        m.put("America/Atka",                "America/Adak");
        m.put("America/Buenos_Aires",        "America/Argentina/Buenos_Aires");
        m.put("America/Catamarca",           "America/Argentina/Catamarca");
        m.put("America/Cayman",              "America/Panama");
        m.put("America/Coral_Harbour",       "America/Atikokan");
        m.put("America/Cordoba",             "America/Argentina/Cordoba");
        m.put("America/Dominica",            "America/Port_of_Spain");
        m.put("America/Ensenada",            "America/Tijuana");
        m.put("America/Fort_Wayne",          "America/Indiana/Indianapolis");
        m.put("America/Grenada",             "America/Port_of_Spain");
        m.put("America/Guadeloupe",          "America/Port_of_Spain");
        m.put("America/Indianapolis",        "America/Indiana/Indianapolis");
        m.put("America/Jujuy",               "America/Argentina/Jujuy");
        m.put("America/Knox_IN",             "America/Indiana/Knox");
        m.put("America/Kralendijk",          "America/Curacao");
        m.put("America/Louisville",          "America/Kentucky/Louisville");
        m.put("America/Lower_Princes",       "America/Curacao");
        m.put("America/Marigot",             "America/Port_of_Spain");
        m.put("America/Mendoza",             "America/Argentina/Mendoza");
        m.put("America/Montreal",            "America/Toronto");
        m.put("America/Montserrat",          "America/Port_of_Spain");
        m.put("America/Porto_Acre",          "America/Rio_Branco");
        m.put("America/Rosario",             "America/Argentina/Cordoba");
        m.put("America/Santa_Isabel",        "America/Tijuana");
        m.put("America/Shiprock",            "America/Denver");
        m.put("America/St_Barthelemy",       "America/Port_of_Spain");
        m.put("America/St_Kitts",            "America/Port_of_Spain");
        m.put("America/St_Lucia",            "America/Port_of_Spain");
        m.put("America/St_Thomas",           "America/Port_of_Spain");
        m.put("America/St_Vincent",          "America/Port_of_Spain");
        m.put("America/Tortola",             "America/Port_of_Spain");
        m.put("America/Virgin",              "America/Port_of_Spain");
        m.put("America/Yukon",               "America/Whitehorse");

        // Antarctica / Arctic
        m.put("Antarctica/McMurdo",   "Pacific/Auckland");
        m.put("Antarctica/South_Pole","Pacific/Auckland");
        m.put("Arctic/Longyearbyen",  "Europe/Oslo");

        // Asia aliases
        m.put("Asia/Aden",       "Asia/Riyadh");
        m.put("Asia/Ashkhabad",  "Asia/Ashgabat");
        m.put("Asia/Bahrain",    "Asia/Qatar");
        m.put("Asia/Calcutta",   "Asia/Kolkata");
        m.put("Asia/Chongqing",  "Asia/Shanghai");
        m.put("Asia/Chungking",  "Asia/Shanghai");
        m.put("Asia/Dacca",      "Asia/Dhaka");
        m.put("Asia/Harbin",     "Asia/Shanghai");
        m.put("Asia/Israel",     "Asia/Jerusalem");
        // Each call does only one lookup, so a target is never resolved again; if Europe/Istanbul
        // were ever added as a key, resolve("Asia/Istanbul") would still return Europe/Istanbul
        // rather than following the second entry.
        m.put("Asia/Istanbul",   "Europe/Istanbul");
        m.put("Asia/Kashgar",    "Asia/Urumqi");
        m.put("Asia/Katmandu",   "Asia/Kathmandu");
        m.put("Asia/Kuwait",     "Asia/Riyadh");
        m.put("Asia/Macao",      "Asia/Macau");
        m.put("Asia/Muscat",     "Asia/Dubai");
        m.put("Asia/Phnom_Penh", "Asia/Bangkok");
        m.put("Asia/Rangoon",    "Asia/Yangon");
        m.put("Asia/Saigon",     "Asia/Ho_Chi_Minh");
        m.put("Asia/Tel_Aviv",   "Asia/Jerusalem");
        m.put("Asia/Thimbu",     "Asia/Thimphu");
        m.put("Asia/Ujung_Pandang", "Asia/Makassar");
        m.put("Asia/Ulan_Bator", "Asia/Ulaanbaatar");
        m.put("Asia/Vientiane",  "Asia/Bangkok");

        // Atlantic
        m.put("Atlantic/Faeroe",       "Atlantic/Faroe");
        m.put("Atlantic/Jan_Mayen",    "Europe/Oslo");
        m.put("Atlantic/St_Helena",    "Africa/Abidjan");

        // Australia
        m.put("Australia/ACT",         "Australia/Sydney");
        m.put("Australia/Canberra",    "Australia/Sydney");
        m.put("Australia/LHI",         "Australia/Lord_Howe");
        m.put("Australia/North",       "Australia/Darwin");
        m.put("Australia/NSW",         "Australia/Sydney");
        m.put("Australia/Queensland",  "Australia/Brisbane");
        m.put("Australia/South",       "Australia/Adelaide");
        m.put("Australia/Tasmania",    "Australia/Hobart");
        m.put("Australia/Victoria",    "Australia/Melbourne");
        m.put("Australia/West",        "Australia/Perth");
        m.put("Australia/Yancowinna",  "Australia/Broken_Hill");

        // Brazil
        m.put("Brazil/Acre",       "America/Rio_Branco");
        m.put("Brazil/DeNoronha",  "America/Noronha");
        m.put("Brazil/East",       "America/Sao_Paulo");
        m.put("Brazil/West",       "America/Manaus");

        // Canada
        m.put("Canada/Atlantic",     "America/Halifax");
        m.put("Canada/Central",      "America/Winnipeg");
        m.put("Canada/Eastern",      "America/Toronto");
        m.put("Canada/Mountain",     "America/Edmonton");
        m.put("Canada/Newfoundland", "America/St_Johns");
        m.put("Canada/Pacific",      "America/Vancouver");
        m.put("Canada/Saskatchewan", "America/Regina");
        m.put("Canada/Yukon",        "America/Whitehorse");

        // Chile
        m.put("Chile/Continental",   "America/Santiago");
        m.put("Chile/EasterIsland",  "Pacific/Easter");

        // Cuba
        m.put("Cuba",               "America/Havana");

        // Egypt / Eire
        m.put("Egypt",              "Africa/Cairo");
        m.put("Eire",               "Europe/Dublin");

        // Etc aliases
        m.put("Etc/GMT+0",       "Etc/GMT");
        m.put("Etc/GMT0",        "Etc/GMT");
        m.put("Etc/GMT-0",       "Etc/GMT");
        // The escape produces a different character from the ASCII hyphen in the entry above, so
        // the two keys are distinct; input that uses the typographic minus matches only this
        // entry.
        m.put("Etc/GMT\u22120",  "Etc/GMT");   // U+2212 MINUS SIGN variant
        m.put("Etc/Greenwich",   "Etc/GMT");
        m.put("Etc/Universal",   "Etc/UTC");
        m.put("Etc/Zulu",        "Etc/UTC");

        // Europe aliases
        m.put("Europe/Belfast",      "Europe/London");
        m.put("Europe/Bratislava",   "Europe/Prague");
        m.put("Europe/Busingen",     "Europe/Zurich");
        m.put("Europe/Guernsey",     "Europe/London");
        m.put("Europe/Isle_of_Man",  "Europe/London");
        m.put("Europe/Jersey",       "Europe/London");
        m.put("Europe/Ljubljana",    "Europe/Belgrade");
        m.put("Europe/Mariehamn",    "Europe/Helsinki");
        m.put("Europe/Nicosia",      "Asia/Nicosia");
        m.put("Europe/Podgorica",    "Europe/Belgrade");
        m.put("Europe/San_Marino",   "Europe/Rome");
        m.put("Europe/Sarajevo",     "Europe/Belgrade");
        m.put("Europe/Skopje",       "Europe/Belgrade");
        m.put("Europe/Tiraspol",     "Europe/Chisinau");
        m.put("Europe/Vaduz",        "Europe/Zurich");
        m.put("Europe/Vatican",      "Europe/Rome");
        m.put("Europe/Zagreb",       "Europe/Belgrade");

        // GB
        m.put("GB",          "Europe/London");
        m.put("GB-Eire",     "Europe/London");

        // GMT variants
        m.put("GMT",         "Etc/GMT");
        m.put("GMT+0",       "Etc/GMT");
        m.put("GMT0",        "Etc/GMT");
        m.put("GMT-0",       "Etc/GMT");
        m.put("GMT\u22120",  "Etc/GMT");   // U+2212
        m.put("Greenwich",   "Etc/GMT");

        // Hong Kong / Iceland
        m.put("Hongkong",    "Asia/Hong_Kong");
        m.put("Iceland",     "Atlantic/Reykjavik");

        // Indian Ocean
        m.put("Indian/Antananarivo", "Africa/Nairobi");
        m.put("Indian/Comoro",       "Africa/Nairobi");
        m.put("Indian/Mayotte",      "Africa/Nairobi");

        // Other legacy
        m.put("Iran",         "Asia/Tehran");
        m.put("Israel",       "Asia/Jerusalem");
        m.put("Jamaica",      "America/Jamaica");
        m.put("Japan",        "Asia/Tokyo");
        m.put("Kwajalein",    "Pacific/Kwajalein");
        m.put("Libya",        "Africa/Tripoli");

        // Mexico
        m.put("Mexico/BajaNorte", "America/Tijuana");
        m.put("Mexico/BajaSur",   "America/Mazatlan");
        m.put("Mexico/General",   "America/Mexico_City");

        // Navajo / NZ
        m.put("Navajo",       "America/Denver");
        m.put("NZ",           "Pacific/Auckland");
        m.put("NZ-CHAT",      "Pacific/Chatham");

        // Pacific
        m.put("Pacific/Johnston", "Pacific/Honolulu");
        m.put("Pacific/Midway",   "Pacific/Pago_Pago");
        m.put("Pacific/Ponape",   "Pacific/Pohnpei");
        m.put("Pacific/Saipan",   "Pacific/Guam");
        m.put("Pacific/Samoa",    "Pacific/Pago_Pago");
        m.put("Pacific/Truk",     "Pacific/Chuuk");
        m.put("Pacific/Yap",      "Pacific/Chuuk");

        // Country aliases
        m.put("Poland",      "Europe/Warsaw");
        m.put("Portugal",    "Europe/Lisbon");
        m.put("PRC",         "Asia/Shanghai");
        m.put("ROC",         "Asia/Taipei");
        m.put("ROK",         "Asia/Seoul");
        // The key and target differ only by the Asia prefix, so resolve("Singapore") returns
        // "Asia/Singapore", whereas resolve("Asia/Singapore") returns null.
        m.put("Singapore",   "Asia/Singapore");
        m.put("Turkey",      "Europe/Istanbul");

        // UCT / Universal
        m.put("UCT",         "Etc/UTC");
        m.put("Universal",   "Etc/UTC");

        // US aliases
        m.put("US/Alaska",       "America/Anchorage");
        m.put("US/Aleutian",     "America/Adak");
        m.put("US/Arizona",      "America/Phoenix");
        m.put("US/Central",      "America/Chicago");
        m.put("US/Eastern",      "America/New_York");
        // Alias groups cross the section headings: America/Fort_Wayne, America/Indianapolis and
        // this key all end at America/Indiana/Indianapolis, so changing a target means searching
        // every section for it.
        m.put("US/East-Indiana", "America/Indiana/Indianapolis");
        m.put("US/Hawaii",       "Pacific/Honolulu");
        m.put("US/Indiana-Starke","America/Indiana/Knox");
        m.put("US/Michigan",     "America/Detroit");
        m.put("US/Mountain",     "America/Denver");
        m.put("US/Pacific",      "America/Los_Angeles");
        m.put("US/Pacific-New",  "America/Los_Angeles");
        m.put("US/Samoa",        "Pacific/Pago_Pago");

        // Short aliases
        m.put("UTC",         "Etc/UTC");
        m.put("W-SU",        "Europe/Moscow");
        m.put("Zulu",        "Etc/UTC");

        // Wrapping after all puts are done means any attempt to modify the table through ALIAS_MAP
        // throws UnsupportedOperationException, while the entries added above stay readable.
        ALIAS_MAP = Collections.unmodifiableMap(m);
    }

    /** Prevent instantiation — utility class only. */
    private TimeZoneAliasMap() {}

    /**
     * Resolves a (possibly deprecated) time-zone ID to its canonical
     * IANA zone ID.
     *
     * @param key the candidate zone ID; may be {@code null}
     * @return the canonical zone ID if the key is a known alias,
     *         or {@code null} if the key is null, empty or has no alias entry
     */
    public static String resolve(String key) {
        // Null and empty keys return null before the map is consulted, so resolve never throws for
        // them. Otherwise the result is what HashMap.get gives: a target for a listed key or null
        // for anything else. For example, resolve("Asia/Calcutta") returns "Asia/Kolkata",
        // resolve("") returns null, and resolve(" Asia/Calcutta") returns null because surrounding
        // whitespace is not trimmed.
        return (key != null && !key.isEmpty()) ? ALIAS_MAP.get(key) : null;
    }
}
