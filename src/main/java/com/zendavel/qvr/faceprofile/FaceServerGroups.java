package com.zendavel.qvr.faceprofile;

import com.zendavel.qvr.service.QVRServiceManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groepeert face-services tot selecteerbare server-groepen en kiest de groep en het subject
 * dat getoond wordt. Lokale services worden per serverId gegroepeerd, andere per adres.
 */
public final class FaceServerGroups {

    private FaceServerGroups() {
    }

    /**
     * Eén selecteerbare server-groep. {@code rep} is de eerste ingeschakelde member (of de eerste
     * member als geen enkele ingeschakeld is); {@code members} zijn alle services van de groep in
     * bron-volgorde.
     */
    public static final class Group {
        public final String id;                               // groep-sleutel
        public final QVRServiceManager.FaceServiceRef rep;    // vertegenwoordiger
        public final boolean disabled;                     // geen enkele member ingeschakeld
        public final List<QVRServiceManager.FaceServiceRef> members;

        Group(final String id, final QVRServiceManager.FaceServiceRef rep, final boolean disabled,
              final List<QVRServiceManager.FaceServiceRef> members) {
            this.id = id; this.rep = rep; this.disabled = disabled; this.members = members;
        }

        /** serverId van de vertegenwoordiger, of "" als die ontbreekt. */
        public String serverId() {
            return rep.serverId != null ? rep.serverId : "";
        }
    }

    /**
     * Groepeer de services op {@link #keyOf} in invoer-volgorde; null-elementen worden overgeslagen.
     */
    public static List<Group> group(final List<QVRServiceManager.FaceServiceRef> refs) {
        // LinkedHashMap keeps groups in the order their first member appears in the input, so the
        // output order follows the input order.
        final LinkedHashMap<String, List<QVRServiceManager.FaceServiceRef>> byKey = new LinkedHashMap<>();
        if (refs != null) {
            for (final QVRServiceManager.FaceServiceRef r : refs) {
                if (r == null) {
                    continue;
                }
                // Members keep their input order within a group, which decides which enabled
                // member becomes rep.
                byKey.computeIfAbsent(keyOf(r), k -> new ArrayList<>()).add(r);
            }
        }
        final List<Group> out = new ArrayList<>();
        for (final Map.Entry<String, List<QVRServiceManager.FaceServiceRef>> e : byKey.entrySet()) {
            final List<QVRServiceManager.FaceServiceRef> mem = e.getValue();
            QVRServiceManager.FaceServiceRef repFace = null;
            for (final QVRServiceManager.FaceServiceRef r : mem) {
                if (r.service.enabled()) {
                    repFace = r;
                    break;
                }
            }
            // Capture the flag before the fallback below, because rep is never null after it.
            final boolean disabled = (repFace == null);
            if (repFace == null) {
                repFace = mem.get(0); // alleen uitgeschakelde members → eerste member als rep
            }
            out.add(new Group(e.getKey(), repFace, disabled, mem));
        }
        return out;
    }

    /**
     * Groep-sleutel: lokale services op serverId, andere op adres.
     */
    private static String keyOf(final QVRServiceManager.FaceServiceRef ref) {
        // The "server:" and "box:" prefixes keep a serverId from colliding with an address of the
        // same text. Local services with a null serverId are grouped together under "server:".
        return ref.service.isLocal() ? "server:" + (ref.serverId != null ? ref.serverId : "")
                : "box:" + ref.service.address;
    }

    /**
     * Selecteer een groep, uitgeschakelde groepen overslaand. Voorkeur: groep met een ingeschakelde
     * member die (serverId, subject) heeft. Daarna: groep met de actieve serverId → eerste
     * niet-uitgeschakelde groep → eerste groep. Lege lijst geeft null.
     */
    public static Group select(final List<Group> groups, final String wantServerId,
                               final String wantSubject, final String activServerId) {
        // groups must not be null.
        if (groups.isEmpty()) {
            return null;
        }
        Group firstEnabled = null;
        Group activeGroup = null;
        for (final Group g : groups) {
            if (g.disabled) {
                continue;
            }
            // An exact (serverId, subject) match wins even if an earlier group already matched the
            // active serverId.
            if (hasMember(g, wantServerId, wantSubject)) {
                return g;
            }
            if (firstEnabled == null) {
                firstEnabled = g;
            }
            // A null or empty activServerId never matches, because hasMember rejects it.
            if (activeGroup == null && hasMember(g, activServerId, null)) {
                activeGroup = g;
            }
        }
        if (activeGroup != null) {
            return activeGroup;
        }
        // groups.get(0) is reached only when every group is disabled.
        return firstEnabled != null ? firstEnabled : groups.get(0);
    }

    /**
     * Geeft {@code wantSubject} terug als de groep een ingeschakelde member met dat subject op zijn
     * serverId heeft; anders de subject-naam van {@code rep}, of "".
     */
    public static String subjectFor(final Group group, final String wantSubject) {
        // Only members on the rep's serverId count. Members of one "box:" group can have different
        // serverIds.
        if (wantSubject != null && !wantSubject.isEmpty()
                && hasMember(group, group.serverId(), wantSubject)) {
            return wantSubject;
        }
        return group.rep.service.subjName != null ? group.rep.service.subjName : "";
    }

    private static boolean hasMember(final Group group, final String serverId, final String subject) {
        // A member with a null serverId compares as "", yet it is still never matched, because an
        // empty serverId is rejected here.
        if (serverId == null || serverId.isEmpty()) {
            return false;
        }
        for (final QVRServiceManager.FaceServiceRef m : group.members) {
            if (m.service.enabled() && serverId.equals(m.serverId != null ? m.serverId : "")
                    && (subject == null || subject.isEmpty() || subject.equals(m.service.subjName))) {
                return true;
            }
        }
        return false;
    }
}
