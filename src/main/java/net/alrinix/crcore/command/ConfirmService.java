/*
 * Keeps at most one pending chat confirmation per player, stored by player UUID in a concurrent
 * map. open replaces any earlier request for that player with a new one that has a random
 * 8-character id and expires 600 server ticks later. It then prints the title and lines, followed
 * by clickable buttons that run /wallet confirm or /wallet cancel with that id, and returns the
 * id. The caller then hands the action to attachConfirm. confirm and cancel both check the request
 * through isValid before removing it, and tick drops expired entries.
 */
package net.alrinix.crcore.command;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Confirmation en chat: une demande par joueur, valable 30s (ticks serveur),
 * confirmée ou annulée via /wallet confirm|cancel <id>.
 */
public final class ConfirmService {

    /**
     * 20 ticks per second times 30 gives 600 ticks: a request opened at tick 1000 stays usable
     * through tick 1600 and expires from tick 1601.
     */
    private static final int TTL_TICKS = 20 * 30;

    /**
     * action stays null until attachConfirm supplies it, so a confirm before that removes the
     * request and runs nothing.
     */
    private record Pending(String id, int expiresAtTick, Runnable action) {}

    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private ConfirmService() {}

    /** Envoie la demande (titre, lignes, [Confirm] [Cancel]) et retourne son id. */
    public static String open(ServerPlayer player, Component title, Component... lines) {
        // Takes the first 8 characters of a random UUID. The id only has to differ from the same
        // player's previous request, because the map keeps a single entry per player.
        String id = UUID.randomUUID().toString().substring(0, 8);
        // put replaces any older request, so the buttons of an earlier message now fail with the
        // mismatch message.
        PENDING.put(player.getUUID(), new Pending(id, player.server.getTickCount() + TTL_TICKS, null));

        player.sendSystemMessage(Component.empty());
        player.sendSystemMessage(title.copy().withStyle(s -> s.withBold(true)));
        for (Component line : lines) {
            player.sendSystemMessage(line);
        }

        MutableComponent confirm = Component.literal("§a[Confirm]").withStyle(s -> s
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/wallet confirm " + id))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.translatable("crcore.confirm.hover_confirm"))));
        MutableComponent cancel = Component.literal(" §c[Cancel]").withStyle(s -> s
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/wallet cancel " + id))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.translatable("crcore.confirm.hover_cancel"))));
        player.sendSystemMessage(confirm.append(cancel));
        player.sendSystemMessage(Component.empty());
        return id;
    }

    /** Attache l'action exécutée à la confirmation de la demande id. */
    public static void attachConfirm(ServerPlayer player, String id, Runnable action) {
        // Only replaces the action when the stored id still matches. An action meant for a request
        // that was since replaced, cancelled or expired is dropped without any message.
        PENDING.computeIfPresent(player.getUUID(),
                (uuid, p) -> p.id().equals(id) ? new Pending(p.id(), p.expiresAtTick(), action) : p);
    }

    public static int confirm(ServerPlayer player, String id) {
        Pending p = PENDING.get(player.getUUID());
        // isValid already tells the player why the request was refused, so returning 0 needs no
        // further output here.
        if (!isValid(player, p, id)) return 0;
        // The request is removed before the action runs, so a second click finds no request. If
        // the action calls open again, its new request is not removed by this line.
        PENDING.remove(player.getUUID());
        if (p.action() != null) p.action().run();
        return 1;
    }

    public static int cancel(ServerPlayer player, String id) {
        Pending p = PENDING.get(player.getUUID());
        if (!isValid(player, p, id)) return 0;
        PENDING.remove(player.getUUID());
        player.sendSystemMessage(Component.translatable("crcore.confirm.cancelled"));
        return 1;
    }

    /** Expire les demandes dépassées. */
    public static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) return;
        int now = server.getTickCount();
        // Uses the same strict greater-than as isValid. With expiresAtTick 1600 the entry survives
        // a sweep at tick 1600 and goes at 1601.
        PENDING.values().removeIf(p -> now > p.expiresAtTick());
    }

    public static void clear(UUID playerId) {
        // A null id is ignored rather than passed to the map.
        if (playerId != null) PENDING.remove(playerId);
    }

    public static void clearAll() {
        PENDING.clear();
    }

    private static boolean isValid(ServerPlayer player, Pending p, String id) {
        if (p == null) {
            player.sendSystemMessage(Component.translatable("crcore.confirm.none"));
            return false;
        }
        if (!p.id().equals(id)) {
            player.sendSystemMessage(Component.translatable("crcore.confirm.mismatch"));
            return false;
        }
        // Catches a request that has expired but that tick has not yet swept; it is removed and
        // reported as expired rather than missing.
        if (player.server.getTickCount() > p.expiresAtTick()) {
            PENDING.remove(player.getUUID());
            player.sendSystemMessage(Component.translatable("crcore.confirm.expired"));
            return false;
        }
        return true;
    }
}
