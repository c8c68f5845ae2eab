// Stand-in for RCT's TrainerMob: a trainer entity with its trainer id, owner, home and battle record.
package com.gitlab.srcmc.rctmod.world.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class TrainerMob extends PathfinderMob {
    public static final EntityType<TrainerMob> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("rctmod", "trainer"),
            EntityType.Builder.<TrainerMob>of(TrainerMob::new, MobCategory.MISC).sized(0.6F, 1.95F).build("rctmod:trainer"));
    // How often a trainer may win before it is exhausted.
    private static final int MAX_WINS = 3;
    public final List<Component> messages = new ArrayList<>();
    private String trainerId = "";
    private UUID originPlayer;
    private BlockPos homePos;
    private boolean persistent, inBattle;
    private int wins, defeats;

    public TrainerMob(EntityType<? extends TrainerMob> type, Level level) { super(type, level); }

    public String getTrainerId() { return trainerId; }
    public void setTrainerId(String trainerId) { this.trainerId = trainerId; }
    public UUID getOriginPlayer() { return originPlayer; }
    public void setOriginPlayer(UUID player) { originPlayer = player; }
    public BlockPos getHomePos() { return homePos; }
    public void setHomePos(BlockPos pos) { homePos = pos; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public boolean isInBattle() { return inBattle; }
    public void setInBattle(boolean inBattle) { this.inBattle = inBattle; }
    public boolean wasDefeated() { return defeats > 0; }
    public boolean wasExhausted() { return wins >= MAX_WINS; }

    public void addBattleResult(boolean trainerWon) {
        if (trainerWon) wins++;
        else defeats++;
    }

    // Speech bubble lines.
    public boolean addMessage(Component message) { return messages.add(message); }
}
