/*
 * Turns a JSON text into a read-only object that holds the domain, address and port strings, an
 * IPv6 flag and an optional nested Data block, which carries a DDNS list and an IP list. fromJson
 * calls readData, which calls readDdns and readIp for each list entry. Every field lookup goes
 * through value, which tries the exact key first and then any key that differs only in case. It
 * also maps JSON null to Java null. The string, integer, object and array helpers then convert
 * each value or throw JSONException when its type does not fit.
 */
package com.zendavel.qvr.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDomainIPList {

    private String status;
    private String mycloudnas_hn;
    private String ddns_hn_list;
    private String ddns_hn;
    private String external_ip;
    private String local_ip;
    private String host_ip;
    private String local_ip_list;
    private String local_ipv6_list;
    private String port;
    private String sslPort;
    private String extPort;
    private String extSslPort;
    /**
     * Holds 0 when the key is missing, null or a blank string, so 0 cannot tell "disabled" apart
     * from "not sent".
     */
    private int ipv6Enable;
    /**
     * Stays null unless the root has a "data" object.
     */
    private Data data;

    /**
     * Throws JSONException if the text is not a JSON object or if any field has a type its helper
     * rejects, so a single bad field fails the whole parse.
     */
    public static GetDomainIPList fromJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        GetDomainIPList result = new GetDomainIPList();

        result.status = string(root, "status");
        result.mycloudnas_hn = string(root, "mycloudnas_hn");
        result.ddns_hn_list = string(root, "ddns_hn_list");
        result.ddns_hn = string(root, "ddns_hn");
        result.external_ip = string(root, "external_ip");
        result.local_ip = string(root, "local_ip");
        result.host_ip = string(root, "host_ip");
        result.local_ip_list = string(root, "local_ip_list");
        result.local_ipv6_list = string(root, "local_ipv6_list");
        result.port = string(root, "port");
        result.sslPort = string(root, "sslPort");
        result.extPort = string(root, "extPort");
        result.extSslPort = string(root, "extSslPort");
        result.ipv6Enable = integer(root, "ipv6Enable");

        // An absent or null "data" gives null and leaves result.data unset, while a string or
        // array there throws.
        JSONObject data = object(value(root, "data"), "data");
        if (data != null) {
            result.data = readData(data);
        }
        return result;
    }

    private static Data readData(JSONObject source) throws JSONException {
        Data result = new Data();
        result.qid = string(source, "qid");
        result.code = integer(source, "code");
        result.region = string(source, "region");
        result.myqnapcloud_ddns_status = integer(source, "myqnapcloud_ddns_status");
        result.myqnapcloud_device_name = string(source, "myqnapcloud_device_name");
        result.myqnapcloud_link_status = integer(source, "myqnapcloud_link_status");

        // A missing list leaves ddns_list null rather than empty, so callers must check for null
        // as well as for an empty list.
        JSONArray ddnsList = array(value(source, "ddns_list"), "ddns_list");
        if (ddnsList != null) {
            result.ddns_list = new ArrayList<DDNS>();
            for (int i = 0; i < ddnsList.length(); i++) {
                // opt returns JSONObject.NULL for a null entry, so nullable maps it to Java null
                // first. The list then keeps a null element at that index instead of dropping it.
                JSONObject item = object(nullable(ddnsList.opt(i)), "ddns_list item");
                result.ddns_list.add(item == null ? null : readDdns(item));
            }
        }

        JSONArray ipList = array(value(source, "ip_list"), "ip_list");
        if (ipList != null) {
            result.ip_list = new ArrayList<IP>();
            for (int i = 0; i < ipList.length(); i++) {
                JSONObject item = object(nullable(ipList.opt(i)), "ip_list item");
                result.ip_list.add(item == null ? null : readIp(item));
            }
        }
        return result;
    }

    private static DDNS readDdns(JSONObject source) throws JSONException {
        DDNS result = new DDNS();
        result.ip4 = string(source, "ip4");
        result.hostname = string(source, "hostname");
        result.provider = string(source, "provider");
        return result;
    }

    private static IP readIp(JSONObject source) throws JSONException {
        IP result = new IP();
        result.ip_addr = string(source, "ip_addr");
        result.ip_type = string(source, "ip_type");
        result.version = integer(source, "version");
        return result;
    }

    /**
     * An exact key whose value is JSON null counts as present, because opt returns
     * JSONObject.NULL, not null, so the case-insensitive scan is skipped and nullable returns
     * null. Only a truly missing key triggers the scan, and the scan takes the first key that
     * iteration yields whose name matches ignoring case, for example "IPv6Enable" for
     * "ipv6Enable".
     */
    private static Object value(JSONObject source, String key) {
        Object value = source.opt(key);
        if (value == null) {
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String candidate = keys.next();
                if (candidate.equalsIgnoreCase(key)) {
                    value = source.opt(candidate);
                    break;
                }
            }
        }
        return nullable(value);
    }

    private static Object nullable(Object value) {
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Numbers and booleans become text, so 8080 gives "8080" and true gives "true". A nested
     * object or array throws.
     */
    private static String string(JSONObject source, String key) throws JSONException {
        Object value = value(source, key);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        throw new JSONException(key + " is not a scalar");
    }

    /**
     * A Number goes through intValue, so 2.9 gives 2 and a long beyond int range wraps. The string
     * " 443 " is trimmed to 443, "" gives 0, "abc" throws, and a boolean throws.
     */
    private static int integer(JSONObject source, String key) throws JSONException {
        Object value = value(source, key);
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.isEmpty()) {
                return 0;
            }
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                throw new JSONException(key + " is not an int: " + text);
            }
        }
        throw new JSONException(key + " is not an int");
    }

    /**
     * Passes null through, so only a value that is present but of the wrong type is an error.
     * array below follows the same rule.
     */
    private static JSONObject object(Object value, String key) throws JSONException {
        if (value == null || value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException(key + " is not an object");
    }

    private static JSONArray array(Object value, String key) throws JSONException {
        if (value == null || value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new JSONException(key + " is not an array");
    }

    public String getStatus() {
        return this.status;
    }

    public String getMycloudnas_hn() {
        return this.mycloudnas_hn;
    }

    public String getDdns_hn_list() {
        return this.ddns_hn_list;
    }

    public String getDdns_hn() {
        return this.ddns_hn;
    }

    public String getExternal_ip() {
        return this.external_ip;
    }

    public String getLocal_ip() {
        return this.local_ip;
    }

    public String getHost_ip() {
        return this.host_ip;
    }

    public String getLocal_ip_list() {
        return this.local_ip_list;
    }

    public String getLocal_ipv6_list() {
        return this.local_ipv6_list;
    }

    public String getPort() {
        return this.port;
    }

    public String getSslPort() {
        return this.sslPort;
    }

    public String getExtPort() {
        return this.extPort;
    }

    public String getExtSslPort() {
        return this.extSslPort;
    }

    public int getIpv6Enable() {
        return this.ipv6Enable;
    }

    public Data getData() {
        return this.data;
    }

    /**
     * Public mutable holder. Its int fields default to 0 and its two lists stay null when the
     * source lacks them.
     */
    public static class Data {

        public List<DDNS> ddns_list;
        public String qid;
        public int code;
        public String region;
        public int myqnapcloud_ddns_status;
        public String myqnapcloud_device_name;
        public int myqnapcloud_link_status;
        public List<IP> ip_list;

    }

    /**
     * Each string stays null when its key is missing.
     */
    public static class DDNS {

        public String ip4;
        public String hostname;
        public String provider;

    }

    /**
     * version follows the integer rules, so a missing value reads as 0.
     */
    public static class IP {

        public String ip_addr;
        public String ip_type;
        public int version;

    }

}
