/*
 * Detects whether the set of online players with permission level 2 or higher has changed between
 * calls, keeping only a hash of their sorted UUID list in static state that every caller shares.
 */
package net.alrinix.crcore.chat;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

public final class CRChatOpsSync {
    /**
     * MIN_VALUE marks "nothing seen yet", so the first check after startup or reset normally
     * reports a change.
     */
    private static int lastKnownHash = Integer.MIN_VALUE;

    private CRChatOpsSync() {
    }

    /** 获取当前所有在线管理员的 UUID 列表（排序以保证 hashCode 稳定） */
    public static List<UUID> getOnlineOps(MinecraftServer server) {
        return server.getPlayerList().getPlayers().stream()
                .filter(p -> p.hasPermissions(2))
                .map(Entity::getUUID)
                .sorted()
                .toList();
    }

    /**
     * 检查管理员名单是否发生变化。如果变了返回 true，并更新内部缓存。
     */
    public static boolean hasChanged(MinecraftServer server) {
        int hash = getOnlineOps(server).hashCode();
        if (hash == lastKnownHash) {
            return false;
        }
        lastKnownHash = hash;
        return true;
    }

    /** 清理缓存 */
    public static void reset() {
        lastKnownHash = Integer.MIN_VALUE;
    }
}
