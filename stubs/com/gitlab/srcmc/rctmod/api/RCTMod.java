// Stand-in for RCT's RCTMod: its managers and config, and the battles it runs (started and ended by the stand-in's command).
package com.gitlab.srcmc.rctmod.api;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.gitlab.srcmc.rctapi.api.battle.BattleState;
import com.gitlab.srcmc.rctapi.api.events.Events;
import com.gitlab.srcmc.rctapi.api.trainer.Trainer;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.gitlab.srcmc.rctmod.ModCommon;
import com.gitlab.srcmc.rctmod.api.config.IServerConfig;
import com.gitlab.srcmc.rctmod.api.service.SeriesManager;
import com.gitlab.srcmc.rctmod.api.service.TrainerManager;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class RCTMod {
    private static final RCTMod INSTANCE = new RCTMod();
    private final TrainerManager trainerManager = new TrainerManager();
    private final SeriesManager seriesManager = new SeriesManager();
    private final IServerConfig serverConfig = new ServerConfig(false, true);
    private final Map<UUID, BattleState> battles = new HashMap<>();

    private record ServerConfig(boolean showMessagesAsSpeechBubble, boolean showMessagesInChat) implements IServerConfig {}

    public static RCTMod getInstance() { return INSTANCE; }
    public TrainerManager getTrainerManager() { return trainerManager; }
    public SeriesManager getSeriesManager() { return seriesManager; }
    public IServerConfig getServerConfig() { return serverConfig; }
    public boolean isInBattle(Player player) { return battles.containsKey(player.getUUID()); }

    public BattleState startBattle(ServerPlayer player, Trainer opponent) {
        BattleState state = new BattleState(new PokemonBattle(UUID.randomUUID(), opponent instanceof TrainerPlayer),
                List.of(new TrainerPlayer(player)), List.of(opponent));
        battles.put(player.getUUID(), state);
        if (opponent instanceof TrainerPlayer other) battles.put(other.player().getUUID(), state);
        if (opponent instanceof TrainerNPC npc && npc.entity() instanceof TrainerMob mob) mob.setInBattle(true);
        ModCommon.RCT.getEventContext().post(Events.BATTLE_STARTED, state);
        return state;
    }

    // Ends the player's battle; a win against a trainer counts as a defeat of that trainer.
    public void endBattle(ServerPlayer player, boolean playerWon) {
        BattleState state = battles.remove(player.getUUID());
        if (state == null) return;
        for (Trainer t : state.participants2()) {
            if (t instanceof TrainerPlayer other) battles.remove(other.player().getUUID());
            if (t instanceof TrainerNPC npc && npc.entity() instanceof TrainerMob mob) {
                mob.setInBattle(false);
                mob.addBattleResult(!playerWon);
                if (playerWon) trainerManager.getData(player).addProgressDefeat(mob.getTrainerId());
            }
        }
        ModCommon.RCT.getEventContext().post(Events.BATTLE_ENDED, state);
    }
}
