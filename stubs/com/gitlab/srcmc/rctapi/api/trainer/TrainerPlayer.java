// Stand-in for the RCT API's TrainerPlayer: a participant that is a player.
package com.gitlab.srcmc.rctapi.api.trainer;

import net.minecraft.server.level.ServerPlayer;

public record TrainerPlayer(ServerPlayer player) implements Trainer {
    public ServerPlayer getPlayer() { return player; }
}
