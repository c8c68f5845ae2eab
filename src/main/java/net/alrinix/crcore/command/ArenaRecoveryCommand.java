/*
 * Builds an operator-only "arena" subtree (status, repair, rebuild) for inspecting and recovering
 * arena instances kept in the overworld's ArenaSavedData. Status reads instances and player
 * bindings, runs ArenaIntegrityValidator on a single player's instance, and for FAILED instances
 * suggests which online player a repair could target. Repair and rebuild both stop early unless
 * the server config flag arena_admin_recovery_commands is set. Repair first reconciles the
 * player's binding and membership, then calls ArenaRecoveryService.beginManualRepair. Rebuild
 * takes two steps: a request stores a Confirmation in a static map keyed by the sender's text
 * name, and "confirm" must follow within the lifetime for the same player, instance, arena type
 * and region.
 */
package net.alrinix.crcore.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.alrinix.crcore.arena.ArenaDimensionManager;
import net.alrinix.crcore.arena.ArenaInstanceRecord;
import net.alrinix.crcore.arena.ArenaInstanceState;
import net.alrinix.crcore.arena.ArenaIntegrityValidator;
import net.alrinix.crcore.arena.ArenaPlayerBinding;
import net.alrinix.crcore.arena.ArenaRecoveryService;
import net.alrinix.crcore.arena.ArenaSavedData;
import net.alrinix.crcore.config.CRCoreServerConfigManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ArenaRecoveryCommand {
    /**
     * 20 * 30 = 600 server ticks, which is 30 seconds at the standard 20 ticks per second.
     */
    private static final int CONFIRMATION_LIFETIME_TICKS = 20 * 30;
    /**
     * Holds at most one pending rebuild per sender name, because a new request replaces the old
     * one under the same key. Entries live only in memory and are consumed by confirmRebuild or
     * purged once expired.
     */
    private static final Map<String, Confirmation> CONFIRMATIONS = new ConcurrentHashMap<>();

    private ArenaRecoveryCommand() {
    }

    /**
     * Returns a builder rather than registering it, and the whole subtree requires level 2.
     * "confirm" sits under the player argument, so the full form is "rebuild <player> confirm".
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.literal("arena")
            .requires(source -> source.hasPermission(2))
            .then(Commands.literal("status")
                .executes(context -> statusAll(context.getSource()))
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(context -> status(
                        context.getSource(),
                        EntityArgument.getPlayer(context, "player")
                    ))))
            .then(Commands.literal("repair")
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(context -> repair(
                        context.getSource(),
                        EntityArgument.getPlayer(context, "player")
                    ))))
            .then(Commands.literal("rebuild")
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(context -> requestRebuild(
                        context.getSource(),
                        EntityArgument.getPlayer(context, "player")
                    ))
                    .then(Commands.literal("confirm")
                        .executes(context -> confirmRebuild(
                            context.getSource(),
                            EntityArgument.getPlayer(context, "player")
                        )))));
    }

    /**
     * Lists every instance that is FAILED or that ArenaIntegrityValidator reports as mid-recovery,
     * sorted by instance id. Returns 0 if any instance is FAILED, otherwise 1, even when
     * recovering instances remain.
     */
    private static int statusAll(CommandSourceStack source) {
        ArenaSavedData data = ArenaSavedData.get(source.getServer().overworld());
        List<ArenaInstanceRecord> unresolved = data.getInstances().stream()
            .filter(instance -> instance.state() == ArenaInstanceState.FAILED
                || ArenaIntegrityValidator.isRecoveryInProgress(instance.state()))
            .sorted(Comparator.comparing(ArenaInstanceRecord::instanceId))
            .toList();
        long failedCount = unresolved.stream()
            .filter(instance -> instance.state() == ArenaInstanceState.FAILED)
            .count();
        // The filter admits only those two categories, so recovering is the remainder. For
        // example, 5 unresolved with 2 failed gives 3 recovering.
        long recoveringCount = unresolved.size() - failedCount;

        source.sendSuccess(() -> Component.translatable(
            "commands.cobblemonrealms.arena.status.overview",
            failedCount,
            recoveringCount
        ), false);
        // With nothing unresolved, the overview line (0, 0) is followed by a single "no
        // unresolved" line, and the result is success.
        if (unresolved.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("commands.cobblemonrealms.arena.status.no_unresolved"), false);
            return 1;
        }

        for (ArenaInstanceRecord instance : unresolved) {
            source.sendSuccess(() -> Component.translatable(
                "commands.cobblemonrealms.arena.status.instance",
                instance.instanceId(),
                instance.arenaType().name(),
                instance.trainerId(),
                ArenaDimensionManager.dimensionId(instance.arenaType()),
                instance.regionIndex()
            ), false);
            source.sendSuccess(() -> Component.translatable(
                "commands.cobblemonrealms.arena.status.state",
                instance.state().name()
            ), false);
            source.sendSuccess(() -> Component.translatable(
                "commands.cobblemonrealms.arena.status.last",
                instance.lastRecoveryMessage().isBlank() ? "none" : instance.lastRecoveryMessage()
            ), false);
            source.sendSuccess(() -> Component.translatable(
                "commands.cobblemonrealms.arena.status.players",
                formatIds(instance.playerIds().stream().toList())
            ), false);
            source.sendSuccess(() -> Component.translatable(
                "commands.cobblemonrealms.arena.status.spectators",
                formatIds(instance.spectatorIds().stream().toList())
            ), false);
            // No preferred target here, so a suggestion can only come from the instance's own
            // online players.
            suggestRepair(source, data, instance, null);
        }
        return failedCount == 0 ? 1 : 0;
    }

    /**
     * Shows one player's instance. If none resolves, a binding that points at a missing instance
     * is reported as stale and returns 0, while no binding at all returns 1. Otherwise the result
     * is the integrity report's health.
     */
    private static int status(CommandSourceStack source, ServerPlayer target) {
        ArenaSavedData data = ArenaSavedData.get(source.getServer().overworld());
        ArenaPlayerBinding binding = data.getBinding(target.getUUID());
        // Can find the instance through membership even when the binding is missing or dangling
        // (see resolveRecord).
        ArenaInstanceRecord instance = resolveRecord(data, target.getUUID());

        source.sendSuccess(() -> Component.translatable(
            "commands.cobblemonrealms.arena.status.header",
            target.getGameProfile().getName()
        ), false);

        if (instance == null) {
            if (binding != null) {
                sendError(source, "commands.cobblemonrealms.arena.status.stale", binding.instanceId());
            } else {
                source.sendSuccess(() -> Component.translatable("commands.cobblemonrealms.arena.status.none"), false);
            }
            return binding == null ? 1 : 0;
        }

        // Inspected once, and the report drives the trainer and structure lines, the error lines
        // and the return value.
        ArenaIntegrityValidator.Report report = ArenaIntegrityValidator.inspect(source.getServer(), data, instance);
        String dimensionId = ArenaDimensionManager.dimensionId(instance.arenaType());
        source.sendSuccess(() -> Component.translatable(
            "commands.cobblemonrealms.arena.status.instance",
            instance.instanceId(),
            instance.arenaType().name(),
            instance.trainerId(),
            dimensionId,
            instance.regionIndex()
        ), false);
        source.sendSuccess(() -> Component.translatable(
            "commands.cobblemonrealms.arena.status.state",
            instance.state().name()
        ), false);
        source.sendSuccess(() -> Component.translatable(
            "commands.cobblemonrealms.arena.status.players",
            formatIds(instance.playerIds().stream().toList())
        ), false);
        source.sendSuccess(() -> Component.translatable(
            "commands.cobblemonrealms.arena.status.spectators",
            formatIds(instance.spectatorIds().stream().toList())
        ), false);
        source.sendSuccess(() -> Component.translatable(
            "commands.cobblemonrealms.arena.status.trainer",
            report.trainerStatus()
        ), false);
        source.sendSuccess(() -> Component.translatable(
            "commands.cobblemonrealms.arena.status.structure",
            report.status().name()
        ), false);
        source.sendSuccess(() -> Component.translatable(
            "commands.cobblemonrealms.arena.status.last",
            instance.lastRecoveryMessage().isBlank() ? "none" : instance.lastRecoveryMessage()
        ), false);
        // Each report error becomes its own chat line, sent through sendSuccess like the other
        // status lines.
        report.errors().forEach(error -> source.sendSuccess(() -> Component.translatable(
            "commands.cobblemonrealms.arena.status.error",
            error
        ), false));

        // Flags a missing binding or one that names a different instance. This is informational
        // only and does not change the return value.
        if (binding == null || !instance.instanceId().equals(binding.instanceId())) {
            sendError(source, "commands.cobblemonrealms.arena.status.binding_mismatch");
        }
        suggestRepair(source, data, instance, target);
        return report.healthy() ? 1 : 0;
    }

    /**
     * Prints nothing for instances that are not FAILED. When admin recovery is disabled in config
     * it says so instead of suggesting a command. Otherwise it names the preferred target if
     * eligible, else the first eligible online member in playerIds order, else asks for a player.
     */
    private static void suggestRepair(
        CommandSourceStack source,
        ArenaSavedData data,
        ArenaInstanceRecord instance,
        ServerPlayer preferredTarget
    ) {
        if (instance.state() != ArenaInstanceState.FAILED) {
            return;
        }
        if (!CRCoreServerConfigManager.server().arena_admin_recovery_commands) {
            source.sendSuccess(() -> Component.translatable("commands.cobblemonrealms.arena.status.repair_disabled"), false);
            return;
        }

        ServerPlayer target = preferredTarget != null
            && canSuggestRepairTarget(data, instance, preferredTarget)
            ? preferredTarget : null;
        if (target == null) {
            // getPlayer yields null for members who are offline, and those are filtered out before
            // the eligibility check.
            target = instance.playerIds().stream()
                .map(playerId -> source.getServer().getPlayerList().getPlayer(playerId))
                .filter(player -> player != null && canSuggestRepairTarget(data, instance, player))
                .findFirst()
                .orElse(null);
        }
        if (target != null) {
            String playerName = target.getGameProfile().getName();
            source.sendSuccess(() -> Component.translatable(
                "commands.cobblemonrealms.arena.status.repair_command",
                playerName
            ), false);
        } else {
            source.sendSuccess(() -> Component.translatable(
                "commands.cobblemonrealms.arena.status.repair_player_required"
            ), false);
        }
    }

    /**
     * A player qualifies only if listed in the instance and their binding is absent, matches this
     * instance, or points to an instance that no longer exists. These are the binding cases
     * repair() goes on to handle instead of refusing as a mismatch.
     */
    private static boolean canSuggestRepairTarget(
        ArenaSavedData data,
        ArenaInstanceRecord instance,
        ServerPlayer player
    ) {
        if (!instance.hasPlayer(player.getUUID())) {
            return false;
        }
        ArenaPlayerBinding binding = data.getBinding(player.getUUID());
        return binding == null
            || instance.instanceId().equals(binding.instanceId())
            || data.getInstance(binding.instanceId()) == null;
    }

    /**
     * Order matters here: config gate, then clearing a dangling binding, then reconciling binding
     * and membership, and only then starting the repair.
     */
    private static int repair(CommandSourceStack source, ServerPlayer target) {
        if (!adminCommandsEnabled(source)) {
            return 0;
        }

        ArenaSavedData data = ArenaSavedData.get(source.getServer().overworld());
        ArenaPlayerBinding binding = data.getBinding(target.getUUID());
        ArenaInstanceRecord instance = resolveRecord(data, target.getUUID());
        // The binding points nowhere and no instance lists the player, so the only fix is to drop
        // the binding. This returns without starting any repair. The true flag also broadcasts the
        // message to other operators.
        if (binding != null && data.getInstance(binding.instanceId()) == null && instance == null) {
            data.unbindPlayer(target.getUUID());
            data.markDirty();
            source.sendSuccess(() -> Component.translatable(
                "commands.cobblemonrealms.arena.repair.stale_cleared"
            ), true);
            return 1;
        }

        if (instance == null) {
            sendError(source, "commands.cobblemonrealms.arena.status.none");
            return 0;
        }

        if (binding == null) {
            // A new binding would store the player's current dimension and position as its origin,
            // so creation is refused while the player stands inside an arena dimension.
            if (ArenaDimensionManager.isArenaDimension(target.serverLevel())) {
                sendError(source, "commands.cobblemonrealms.arena.repair.no_safe_binding");
                return 0;
            }
            instance.addPlayer(target.getUUID());
            data.bindPlayer(new ArenaPlayerBinding(
                target.getUUID(),
                instance.instanceId(),
                target.serverLevel().dimension(),
                target.blockPosition()
            ));
            data.markDirty();
        } else if (!instance.instanceId().equals(binding.instanceId())) {
            if (data.getInstance(binding.instanceId()) != null
                || ArenaDimensionManager.isArenaDimension(target.serverLevel())) {
                sendError(source, "commands.cobblemonrealms.arena.status.binding_mismatch");
                return 0;
            }
            instance.addPlayer(target.getUUID());
            // Rebinds to the resolved instance but keeps the old binding's origin dimension and
            // position.
            data.bindPlayer(new ArenaPlayerBinding(
                target.getUUID(),
                instance.instanceId(),
                binding.originDimension(),
                binding.originPos()
            ));
            data.markDirty();
        } else if (!instance.hasPlayer(target.getUUID())) {
            instance.addPlayer(target.getUUID());
            data.markDirty();
        }

        // Binding and membership changes made above stay marked dirty even when the service
        // refuses to start the repair.
        if (!ArenaRecoveryService.beginManualRepair(source.getServer(), data, instance)) {
            sendError(source, "commands.cobblemonrealms.arena.repair.refused");
            return 0;
        }

        source.sendSuccess(() -> Component.translatable(
            "commands.cobblemonrealms.arena.repair.started",
            instance.instanceId()
        ), true);
        return 1;
    }

    /**
     * Identifies the instance strictly through the binding, with no membership fallback as in
     * repair. No binding, a dangling binding, or an id mismatch is reported as identification
     * failure.
     */
    private static int requestRebuild(CommandSourceStack source, ServerPlayer target) {
        if (!adminCommandsEnabled(source)) {
            return 0;
        }

        ArenaSavedData data = ArenaSavedData.get(source.getServer().overworld());
        ArenaPlayerBinding binding = data.getBinding(target.getUUID());
        ArenaInstanceRecord instance = binding == null
            ? null
            : data.getInstance(binding.instanceId());
        if (instance == null || !instance.instanceId().equals(binding.instanceId())) {
            sendError(source, "commands.cobblemonrealms.arena.rebuild.identification_failed");
            return 0;
        }

        int now = source.getServer().getTickCount();
        // Expired confirmations from every sender are purged before the new one is stored.
        CONFIRMATIONS.entrySet().removeIf(entry -> now > entry.getValue().expiresAtTick());
        CONFIRMATIONS.put(source.getTextName(), new Confirmation(
            target.getUUID(),
            instance.instanceId(),
            instance.arenaType().name(),
            instance.regionIndex(),
            now + CONFIRMATION_LIFETIME_TICKS
        ));
        source.sendSuccess(() -> Component.translatable(
            "commands.cobblemonrealms.arena.rebuild.confirm",
            instance.instanceId(),
            instance.arenaType().name(),
            instance.regionIndex(),
            target.getGameProfile().getName(),
            target.getGameProfile().getName()
        ), true);
        return 1;
    }

    /**
     * The confirmation is removed before any checks, so it is single-use. A failed confirm also
     * discards it, and the rebuild must be requested again.
     */
    private static int confirmRebuild(CommandSourceStack source, ServerPlayer target) {
        if (!adminCommandsEnabled(source)) {
            return 0;
        }

        Confirmation confirmation = CONFIRMATIONS.remove(source.getTextName());
        ArenaSavedData data = ArenaSavedData.get(source.getServer().overworld());
        ArenaPlayerBinding binding = data.getBinding(target.getUUID());
        ArenaInstanceRecord instance = binding == null
            ? null
            : data.getInstance(binding.instanceId());
        // Expiry, a different player, a changed instance, arena type or region all fall into one
        // "confirmation expired" reply. This protects against the binding moving between request
        // and confirm.
        if (confirmation == null
            || source.getServer().getTickCount() > confirmation.expiresAtTick()
            || !confirmation.targetId().equals(target.getUUID())
            || instance == null
            || !confirmation.instanceId().equals(instance.instanceId())
            || !confirmation.arenaType().equals(instance.arenaType().name())
            || confirmation.regionIndex() != instance.regionIndex()) {
            sendError(source, "commands.cobblemonrealms.arena.rebuild.confirmation_expired");
            return 0;
        }

        // Reached only with a fresh confirmation that still matches the player's bound instance.
        // The service may still refuse.
        if (!ArenaRecoveryService.beginRebuild(source.getServer(), data, instance)) {
            sendError(source, "commands.cobblemonrealms.arena.rebuild.refused");
            return 0;
        }

        source.sendSuccess(() -> Component.translatable(
            "commands.cobblemonrealms.arena.rebuild.started",
            instance.instanceId()
        ), true);
        return 1;
    }

    /**
     * On false it has already sent the "disabled" failure, so callers simply return 0.
     */
    private static boolean adminCommandsEnabled(CommandSourceStack source) {
        if (CRCoreServerConfigManager.server().arena_admin_recovery_commands) {
            return true;
        }
        sendError(source, "commands.cobblemonrealms.arena.disabled");
        return false;
    }

    /**
     * Uses the binding's instance when it exists. Otherwise it scans all instances for membership
     * and accepts only a unique match, so zero or two or more matches give null.
     */
    private static ArenaInstanceRecord resolveRecord(ArenaSavedData data, UUID playerId) {
        ArenaPlayerBinding binding = data.getBinding(playerId);
        if (binding != null) {
            ArenaInstanceRecord exact = data.getInstance(binding.instanceId());
            if (exact != null) {
                return exact;
            }
        }

        List<ArenaInstanceRecord> matches = data.getInstances().stream()
            .filter(instance -> instance.playerIds().contains(playerId))
            .toList();
        return matches.size() == 1 ? matches.getFirst() : null;
    }

    /**
     * Shortens each UUID to its first 8 characters, the first hyphen-separated group, and joins
     * them with ", ". An empty list becomes "none".
     */
    private static String formatIds(List<UUID> ids) {
        if (ids.isEmpty()) {
            return "none";
        }
        return String.join(", ", ids.stream()
            .map(id -> id.toString().substring(0, 8))
            .toList());
    }

    /**
     * Extra arguments are passed straight through as translation arguments for the key.
     */
    private static void sendError(CommandSourceStack source, String key, Object... args) {
        source.sendFailure(Component.translatable(key, args));
    }

    /**
     * A snapshot taken at request time. The arena type is stored as its enum name and compared
     * against the current instance's type name on confirm.
     */
    private record Confirmation(
        UUID targetId,
        String instanceId,
        String arenaType,
        int regionIndex,
        int expiresAtTick
    ) {
    }
}
