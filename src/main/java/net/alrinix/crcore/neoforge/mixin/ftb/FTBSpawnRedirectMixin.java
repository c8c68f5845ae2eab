/*
 * Redirects the getLevel call inside the FTB Essentials spawn command so that, under set
 * conditions, the command targets the realms world instead of the overworld. The replacement
 * applies only when RealmsWorldToggle.isEnabled() is true, the requested key is the overworld,
 * both levels exist, and the overworld's shared spawn is still RealmsWorldManager.DEFAULT_SPAWN.
 * Otherwise the original lookup result is returned.
 */
package net.alrinix.crcore.neoforge.mixin.ftb;

import dev.ftb.mods.ftbessentials.commands.groups.TeleportingCommands;

import net.alrinix.crcore.realmsworld.RealmsWorldManager;
import net.alrinix.crcore.realmsworld.RealmsWorldToggle;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = TeleportingCommands.class, remap = false)
public abstract class FTBSpawnRedirectMixin {

    /**
     * require = 0 lets the mixin load even if no matching call is found in lambda$spawn$16; the
     * redirect then simply does not apply.
     */
    @Redirect(
        method = "lambda$spawn$16",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/MinecraftServer;getLevel(Lnet/minecraft/resources/ResourceKey;)Lnet/minecraft/server/level/ServerLevel;"
        ),
        require = 0
    )
    private static ServerLevel crcore$redirectSpawnLevel(MinecraftServer server, ResourceKey<Level> originalKey) {
        // The original lookup runs first, so every early return yields exactly what the unmodified
        // call would have produced.
        ServerLevel original = server.getLevel(originalKey);

        if (!RealmsWorldToggle.isEnabled()) return original;
        // The key is compared by reference to the Level.OVERWORLD constant, so requests for any
        // other dimension are left alone.
        if (originalKey != Level.OVERWORLD) return original;

        ServerLevel overworld = server.overworld();
        ServerLevel realms = server.getLevel(RealmsWorldManager.REALMS_WORLD_KEY);
        if (overworld == null || realms == null) return original;

        BlockPos overworldSpawn = overworld.getSharedSpawnPos();
        // Once the overworld spawn has been moved away from DEFAULT_SPAWN, the command stays in
        // the overworld.
        if (!overworldSpawn.equals(RealmsWorldManager.DEFAULT_SPAWN)) return original;

        return realms;
    }
}
