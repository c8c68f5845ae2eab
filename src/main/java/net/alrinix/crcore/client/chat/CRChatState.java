/*
 * Client-side set of operator UUIDs, replaced in full by each sync payload and read by
 * CRChatFormatter to colour player names; the concurrent set lets updates and lookups run on
 * different threads.
 */
package net.alrinix.crcore.client.chat;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.alrinix.crcore.network.CRCorePayloads;

public final class CRChatState {
    private static final Set<UUID> OP_UUIDS = ConcurrentHashMap.newKeySet();

    private CRChatState() {
    }

    public static void apply(CRCorePayloads.ChatOpsSyncS2C payload) {
        OP_UUIDS.clear();
        OP_UUIDS.addAll(payload.opUuids());
    }

    public static void clear() {
        OP_UUIDS.clear();
    }

    public static boolean isOp(UUID uuid) {
        return OP_UUIDS.contains(uuid);
    }
}
