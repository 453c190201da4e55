// Stand-in for the maker's common library (com.lanmetro.common.library): the LAN search datagram format.
package com.lanmetro.common.library.search.udp.protocol;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Format of the LAN search datagrams (UDP, port UDP_SEARCH_PORT).
 * <pre>
 * header (16 bytes): magic "NASD" | version 1 | command | MAC of the sender (6 bytes) | 2 bytes 0 | payload length (2 bytes, big endian)
 * command 0x01: search (sent by the app, MAC all zero, no payload)
 * command 0x81: answer (sent by a NAS to the sender's address and port); payload: UTF-8 lines "key=value"
 *   with keys name, model, display_model, fw_version, port, ssl_port, ssl (0/1), type (nas, qgenie, ...)
 * </pre>
 */
public class QCL_Protocols {
    public static final int UDP_SEARCH_PORT = 39200;
    public static final byte VERSION = 1;
    public static final byte CMD_SEARCH = 0x01;
    public static final byte CMD_ANSWER = (byte) 0x81;
    public static final int HEADER_LENGTH = 16;
    private static final byte[] MAGIC = {'N', 'A', 'S', 'D'};

    /** The search datagram the app broadcasts. */
    public static byte[] buildSearchPacket() {
        byte[] data = new byte[HEADER_LENGTH];
        System.arraycopy(MAGIC, 0, data, 0, 4);
        data[4] = VERSION;
        data[5] = CMD_SEARCH;
        return data;
    }

    /** An answer datagram (what a NAS sends back). */
    public static byte[] buildAnswerPacket(byte[] mac, Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        byte[] payload = sb.toString().getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[HEADER_LENGTH + payload.length];
        System.arraycopy(MAGIC, 0, data, 0, 4);
        data[4] = VERSION;
        data[5] = CMD_ANSWER;
        System.arraycopy(mac, 0, data, 6, 6);
        data[14] = (byte) (payload.length >> 8);
        data[15] = (byte) payload.length;
        System.arraycopy(payload, 0, data, HEADER_LENGTH, payload.length);
        return data;
    }

    /** True when data is a whole answer datagram of this format. */
    public static boolean isAnswerPacket(byte[] data) {
        if (data == null || data.length < HEADER_LENGTH) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (data[i] != MAGIC[i]) {
                return false;
            }
        }
        return data[4] == VERSION && data[5] == CMD_ANSWER && HEADER_LENGTH + payloadLength(data) <= data.length;
    }

    /** MAC address of the header as "00-1B-44-11-3A-B7", empty when data is too short. */
    public static String getCmdHeaderMacAddress(byte[] data) {
        if (data == null || data.length < 12) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 6; i < 12; i++) {
            if (sb.length() > 0) {
                sb.append('-');
            }
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }

    /** The key=value fields of an answer's payload. */
    public static Map<String, String> getAnswerFields(byte[] data) {
        Map<String, String> fields = new LinkedHashMap<>();
        String text = new String(data, HEADER_LENGTH, payloadLength(data), StandardCharsets.UTF_8);
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                fields.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return fields;
    }

    private static int payloadLength(byte[] data) {
        return ((data[14] & 0xff) << 8) | (data[15] & 0xff);
    }
}
