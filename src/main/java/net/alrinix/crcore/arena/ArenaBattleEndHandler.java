/*
 * Listens to RCT battle events to track player duels inside arena instances and to offer players a
 * quick leave after fighting arena trainers. register hooks onBattleStarted and onBattleEnded into
 * the RCT event context once. A started PvP battle with players on both sides is matched to an
 * arena instance through ArenaManager and recorded in a shared static tracker, which the
 * package-level query methods read. When any battle ends, its tracker entry is finished, and each
 * player participant gets one server-thread task per TrainerMob opponent that sends the
 * quick-leave prompt.
 */
package net.alrinix.crcore.arena;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.gitlab.srcmc.rctapi.api.battle.BattleState;
import com.gitlab.srcmc.rctapi.api.events.Event;
import com.gitlab.srcmc.rctapi.api.events.Events;
import com.gitlab.srcmc.rctapi.api.trainer.Trainer;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.gitlab.srcmc.rctmod.ModCommon;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class ArenaBattleEndHandler {
    /**
     * Guard against double registration; without it each extra call would add another pair of
     * listeners and every battle event would be handled twice.
     */
    private static boolean registered;
    /**
     * Shared by both event callbacks and the package-level queries below; entries are keyed by
     * battle id and tagged with the arena instance id.
     */
    private static final ArenaPvpBattleTracker PVP_BATTLES = new ArenaPvpBattleTracker();

    private ArenaBattleEndHandler() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }

        ModCommon.RCT.getEventContext().register(Events.BATTLE_ENDED, ArenaBattleEndHandler::onBattleEnded);
        ModCommon.RCT.getEventContext().register(Events.BATTLE_STARTED, ArenaBattleEndHandler::onBattleStarted);
        // Set only after both listeners are added; the synchronized method keeps two concurrent
        // callers from both passing the check.
        registered = true;
    }

    static boolean hasActivePvpBattle(String instanceId) {
        return PVP_BATTLES.hasActiveBattle(instanceId);
    }

    static List<ArenaPvpBattleTracker.ActiveBattle> activePvpBattles(String instanceId) {
        return PVP_BATTLES.activeBattles(instanceId);
    }

    /**
     * Drops every tracked battle for all instances at once.
     */
    static void clearActivePvpBattles() {
        PVP_BATTLES.clear();
    }

    private static void onBattleStarted(Event<BattleState> event) {
        BattleState battleState = event.getValue();
        PokemonBattle battle = battleState.getBattle();
        // Battles without a battle object, or not flagged as PvP, are never tracked.
        if (battle == null || !battle.isPvP()) {
            return;
        }

        Set<UUID> sideOnePlayers = playerIds(battleState.getParticipants1());
        Set<UUID> sideTwoPlayers = playerIds(battleState.getParticipants2());
        // A duel needs at least one online player object on each side; a side made only of NPCs or
        // offline players ends the check here.
        if (sideOnePlayers.isEmpty() || sideTwoPlayers.isEmpty()) {
            return;
        }

        // The server is needed to look up arena instances and is taken from the first participant
        // player that has one.
        MinecraftServer server = findServer(battleState);
        if (server == null) {
            return;
        }

        // A null instance id means the two player sets are not inside one arena instance, so the
        // battle is not tracked at all.
        String instanceId = ArenaManager.findPvpInstanceForBattle(server, sideOnePlayers, sideTwoPlayers);
        if (instanceId != null) {
            PVP_BATTLES.start(battle.getBattleId(), instanceId, sideOnePlayers, sideTwoPlayers);
        }
    }

    private static void onBattleEnded(Event<BattleState> event) {
        BattleState battleState = event.getValue();
        PokemonBattle battle = battleState.getBattle();
        // Finishing comes before the trainer checks so a PvP entry is cleared even though such
        // battles usually stop at the empty trainer list below.
        if (battle != null) {
            PVP_BATTLES.finish(battle.getBattleId());
        }

        List<Trainer> participants = new ArrayList<>(battleState.getParticipants1());
        participants.addAll(battleState.getParticipants2());

        // Keeps only NPC participants whose entity is a TrainerMob and collects their entity
        // UUIDs; other NPC kinds are dropped.
        List<UUID> arenaTrainerIds = participants.stream()
            .filter(TrainerNPC.class::isInstance)
            .map(TrainerNPC.class::cast)
            .map(TrainerNPC::getEntity)
            .filter(TrainerMob.class::isInstance)
            .map(TrainerMob.class::cast)
            .map(Entity::getUUID)
            .toList();

        // Battles with no TrainerMob opponent, such as pure player duels, need no quick-leave
        // prompt.
        if (arenaTrainerIds.isEmpty()) {
            return;
        }

        for (Trainer participant : participants) {
            if (!(participant instanceof TrainerPlayer trainerPlayer)) {
                continue;
            }

            ServerPlayer player = trainerPlayer.getPlayer();
            // A participant without a player object or without a server is skipped instead of
            // failing the whole loop.
            MinecraftServer server = player == null ? null : player.getServer();
            if (server == null) {
                continue;
            }

            // One prompt per arena trainer: a player who fought two TrainerMobs gets two calls,
            // each with its own trainer UUID.
            for (UUID trainerEntityId : arenaTrainerIds) {
                // server.execute queues the prompt on the server thread instead of sending it
                // inside the event callback.
                server.execute(() -> {
                    // The identity check skips the prompt if the player has left, or if the player
                    // list now holds a different ServerPlayer object for that UUID.
                    if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
                        ArenaManager.sendBattleFinishedQuickLeave(player, trainerEntityId);
                    }
                });
            }
        }
    }

    /**
     * Gathers the UUIDs of online player participants on one side; duplicates collapse and NPCs or
     * offline players add nothing, so the result may be empty.
     */
    private static Set<UUID> playerIds(List<Trainer> participants) {
        Set<UUID> playerIds = new HashSet<>();
        for (Trainer participant : participants) {
            if (participant instanceof TrainerPlayer trainerPlayer) {
                ServerPlayer player = trainerPlayer.getPlayer();
                if (player != null) {
                    playerIds.add(player.getUUID());
                }
            }
        }
        // Set.copyOf returns an unmodifiable set, so the tracker cannot be handed a set that
        // changes later.
        return Set.copyOf(playerIds);
    }

    /**
     * Searches side one and then side two, returning the first player's non-null server, or null
     * when no side has an online player.
     */
    private static MinecraftServer findServer(BattleState battleState) {
        for (Trainer participant : battleState.getParticipants1()) {
            if (participant instanceof TrainerPlayer trainerPlayer) {
                ServerPlayer player = trainerPlayer.getPlayer();
                if (player != null && player.getServer() != null) {
                    return player.getServer();
                }
            }
        }

        for (Trainer participant : battleState.getParticipants2()) {
            if (participant instanceof TrainerPlayer trainerPlayer) {
                ServerPlayer player = trainerPlayer.getPlayer();
                if (player != null && player.getServer() != null) {
                    return player.getServer();
                }
            }
        }

        return null;
    }
}
