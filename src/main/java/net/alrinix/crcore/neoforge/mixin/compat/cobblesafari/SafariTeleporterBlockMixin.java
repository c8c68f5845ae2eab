/*
 * Changes how CobbleSafari's teleporter block treats server players standing in it, depending on
 * the dimension. In the realms world it calls CobbleSafari's teleporter tick handler directly, and
 * skips the block's own logic only if that call succeeds. In the overworld, while the realms world
 * toggle is on, the teleporter is refused and a throttled message goes to each player. The handler
 * is looked up by reflection once and cached in two volatile statics behind double-checked
 * locking, and a ConcurrentHashMap holds the last message tick for each player UUID.
 */
package net.alrinix.crcore.neoforge.mixin.compat.cobblesafari;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.alrinix.crcore.realmsworld.RealmsWorldManager;
import net.alrinix.crcore.realmsworld.RealmsWorldToggle;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "maxigregrze.cobblesafari.block.teleporter.SafariTeleporterBlock")
public abstract class SafariTeleporterBlockMixin {

    /**
     * Counted in game ticks; at 20 ticks per second this is five seconds.
     */
    @Unique
    private static final long CRCORE$MESSAGE_COOLDOWN_TICKS = 100L;

    /**
     * Holds the cached handler, which stays null when the lookup failed; it is read only once the
     * flag below is true.
     */
    @Unique
    private static volatile Method CRCORE$UPDATE_PLAYER_ON_TELEPORTER;

    /**
     * Set after the first lookup whether it succeeds or not, so a missing class is searched for
     * only once.
     */
    @Unique
    private static volatile boolean CRCORE$LOOKED_UP_HANDLER;

    @Unique
    private static final Map<UUID, Long> CRCORE$OVERWORLD_MESSAGE_COOLDOWN = new ConcurrentHashMap<>();

    /**
     * Inside realms_world, runs CobbleSafari's own teleporter handler for the
     * player (looked up by reflection). In the overworld, while the realms
     * world is enabled, blocks the teleporter and sends a rate-limited message.
     */
    @Inject(method = "entityInside", at = @At("HEAD"), cancellable = true)
    private void crcore$handleRealmsWorldTeleporter(BlockState state, Level level, BlockPos pos, Entity entity, CallbackInfo ci) {
        // Client calls and non-player entities fall through to the original method.
        if (level.isClientSide() || !(entity instanceof ServerPlayer player)) {
            return;
        }

        if (crcore$isRealmsWorld(level)) {
            // If the handler can't be found or invoked, the block's original entityInside still
            // runs.
            if (crcore$updatePlayerOnTeleporter(player)) {
                ci.cancel();
            }
            return;
        }

        // ResourceKey instances are interned, so comparing with == against Level.OVERWORLD is an
        // identity check on the same key.
        if (RealmsWorldToggle.isEnabled() && level.dimension() == Level.OVERWORLD) {
            crcore$sendOverworldBlockedMessage(player, level.getGameTime());
            ci.cancel();
        }
    }

    @Unique
    private static boolean crcore$updatePlayerOnTeleporter(ServerPlayer player) {
        Method method = crcore$resolveUpdatePlayerMethod();
        if (method == null) {
            return false;
        }

        try {
            method.invoke(null, player);
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    @Unique
    private static Method crcore$resolveUpdatePlayerMethod() {
        // Fast path without locking: the flag is written after the method field, so a reader that
        // sees it true also sees the cached field.
        if (CRCORE$LOOKED_UP_HANDLER) {
            return CRCORE$UPDATE_PLAYER_ON_TELEPORTER;
        }

        synchronized (SafariTeleporterBlockMixin.class) {
            // Checked again under the lock, because another thread may have finished the lookup
            // while this one waited.
            if (CRCORE$LOOKED_UP_HANDLER) {
                return CRCORE$UPDATE_PLAYER_ON_TELEPORTER;
            }

            try {
                Class<?> handlerClass = Class.forName("maxigregrze.cobblesafari.teleporter.TeleporterTickHandler");
                CRCORE$UPDATE_PLAYER_ON_TELEPORTER = handlerClass.getMethod("updatePlayerOnTeleporter", ServerPlayer.class);
            } catch (ReflectiveOperationException ignored) {
                CRCORE$UPDATE_PLAYER_ON_TELEPORTER = null;
            }

            CRCORE$LOOKED_UP_HANDLER = true;
            return CRCORE$UPDATE_PLAYER_ON_TELEPORTER;
        }
    }

    @Unique
    private static boolean crcore$isRealmsWorld(Level level) {
        if (level == null) {
            return false;
        }

        if (level.dimension().equals(RealmsWorldManager.REALMS_WORLD_KEY)) {
            return true;
        }

        ResourceLocation dimId = level.dimension().location();
        return "realms_world".equals(dimId.getPath());
    }

    @Unique
    private static void crcore$sendOverworldBlockedMessage(ServerPlayer player, long gameTime) {
        UUID playerId = player.getUUID();
        Long lastTick = CRCORE$OVERWORLD_MESSAGE_COOLDOWN.get(playerId);

        // Example: a message sent at tick 1000 blocks a new one at tick 1100, because 100 is not
        // above the cooldown. At tick 1101 the message is sent and 1101 is stored.
        if (lastTick != null && gameTime - lastTick <= CRCORE$MESSAGE_COOLDOWN_TICKS) {
            return;
        }

        player.sendSystemMessage(Component.translatable("message.cobblemonrealms.cobblesafari.overworld_blocked"));
        CRCORE$OVERWORLD_MESSAGE_COOLDOWN.put(playerId, gameTime);
    }
}
