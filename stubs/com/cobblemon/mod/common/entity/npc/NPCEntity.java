// Stand-in for Cobblemon's NPCEntity: an NPC mob with an NPCClass, a model id, flags and an interaction.
package com.cobblemon.mod.common.entity.npc;

import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.configuration.NPCInteractConfiguration;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class NPCEntity extends PathfinderMob {
    private NPCClass npc;
    private NPCInteractConfiguration interaction;
    private ResourceLocation forcedResourceIdentifier;
    private boolean hideNameTag, allowProjectileHits = true, leashable = true, movable = true;

    public NPCEntity(EntityType<? extends NPCEntity> type, Level level) { super(type, level); }

    public NPCClass getNpc() { return npc; }
    public void setNpc(NPCClass npc) { this.npc = npc; }
    public NPCInteractConfiguration getInteraction() { return interaction; }
    public void setForcedResourceIdentifier(ResourceLocation id) { forcedResourceIdentifier = id; }
    public ResourceLocation getResourceIdentifier() { return forcedResourceIdentifier != null || npc == null ? forcedResourceIdentifier : npc.id(); }
    public boolean getHideNameTag() { return hideNameTag; }
    public void setHideNameTag(boolean hide) { hideNameTag = hide; }
    public boolean getAllowProjectileHits() { return allowProjectileHits; }
    public void setAllowProjectileHits(boolean allow) { allowProjectileHits = allow; }
    public boolean isLeashable() { return leashable; }
    public void setLeashable(boolean leashable) { this.leashable = leashable; }
    public boolean isMovable() { return movable; }
    public void setMovable(boolean movable) { this.movable = movable; }

    @Override
    public boolean isPushable() { return movable; }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        NPCInteractConfiguration config = interaction != null ? interaction : npc == null ? null : npc.getInteraction();
        return config != null && player instanceof ServerPlayer sp && config.interact(this, sp) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
}
