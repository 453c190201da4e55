/*
 * Immutable holder pairing an autonomy id, a channel GUID and a display name, with a readable
 * toString.
 */
package com.zendavel.qvr.center;

import java.util.Locale;

/** One camera channel (autonomyId + channel GUID + display name). */
public final class CenterChannel {

    public final String autonomyId;
    public final String guid;
    public final String name;

    public CenterChannel(String autonomyId, String guid, String name) {
        this.autonomyId = autonomyId;
        this.guid = guid;
        this.name = name;
    }

    @Override
    public String toString() {
        // Locale.US keeps the output the same whatever the device locale is, and any null field
        // prints as "null".
        return String.format(Locale.US, "Channel{autonomy=%s guid=%s name=%s}",
                autonomyId, guid, name);
    }
}
