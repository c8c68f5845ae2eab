/*
 * Registers the operator-only /crnpc command, which edits the Cobblemon NPC the caller is looking
 * at. The roam branch toggles wandering with an optional radius, and the nametag branch sets name
 * visibility. Both handlers find the target with getLookedNpc, a ray RANGE blocks long from the
 * player's eyes. They then apply the change through CRNpcRoamLimiter and record it with
 * CRNpcWorldState.onNpcUpdated, passing null for the settings the branch does not set. If the
 * source is not a player or no NPC is in sight, the handlers return 0 without sending any message.
 */
package net.alrinix.crcore.command;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.alrinix.crcore.config.CRCoreServerConfig;
import net.alrinix.crcore.config.CRCoreServerConfigManager;
import net.alrinix.crcore.npc.CRNpcRoamLimiter;
import net.alrinix.crcore.npc.persist.CRNpcWorldState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class CRNpcCommand {

    private static final String CMD = "crnpc";

    /**
     * Reach in blocks of the look-at ray used by getLookedNpc.
     */
    private static final double RANGE = 6.0D;

    private CRNpcCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {

        // Brigadier bounds the radius argument to 0..512, but setRoam clamps it further to the
        // configured maximum.
        var root = Commands.literal(CMD)
                .requires(s -> s.hasPermission(2)) // OP / perm 2
                .then(Commands.literal("roam")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> setRoam(ctx.getSource(), BoolArgumentType.getBool(ctx, "enabled"), null))
                                .then(Commands.argument("radius", IntegerArgumentType.integer(0, 512))
                                        .executes(ctx -> setRoam(
                                                ctx.getSource(),
                                                BoolArgumentType.getBool(ctx, "enabled"),
                                                IntegerArgumentType.getInteger(ctx, "radius")
                                        ))
                                )
                        )
                )
                .then(Commands.literal("nametag")
                        .then(Commands.argument("visible", BoolArgumentType.bool())
                                .executes(ctx -> setNametag(ctx.getSource(), BoolArgumentType.getBool(ctx, "visible")))
                        )
                );

        dispatcher.register(root);
    }

    /**
     * radiusOpt is null for the short form of the command, which then uses the configured default
     * radius.
     */
    private static int setRoam(CommandSourceStack source, boolean enabled, Integer radiusOpt) {
        if (!(source.getEntity() instanceof ServerPlayer player)) return 0;

        NPCEntity npc = getLookedNpc(player);
        if (npc == null) return 0;

        CRCoreServerConfig cfg = CRCoreServerConfigManager.server();
        // Without a loaded config, both the maximum and the default radius fall back to 5. A
        // negative configured maximum is raised to 0 so the clamp range stays valid.
        int maxR = cfg != null ? cfg.npc_roam_max_radius : 5;
        if (maxR < 0) maxR = 0;

        int wanted = radiusOpt != null ? radiusOpt : (cfg != null ? cfg.npc_roam_radius : 5);
        // Clamps the requested radius into 0..maxR. For example, /crnpc roam true 40 with
        // npc_roam_max_radius 16 gives r = 16, and a maximum of 0 forces r = 0.
        int r = clampInt(wanted, 0, maxR);

        if (enabled) {
            // AI and movement are switched on before applyRoamSettings. The roam limit is anchored
            // at the block the NPC stands on at the moment the command runs.
            npc.setNoAi(false);
            npc.setMovable(true);
            CRNpcRoamLimiter.applyRoamSettings(npc, npc.blockPosition(), true, r);
        } else {
            // Disabling passes roam false with BlockPos.ZERO and radius 0. The AI and movable
            // flags set when enabling are not changed in this branch.
            CRNpcRoamLimiter.applyRoamSettings(npc, BlockPos.ZERO, false, 0);
        }

        source.sendSuccess(() -> Component.literal("[CRCore] NPC roam set to " + enabled + (enabled ? (" (radius=" + r + ")") : "")), false);
        // The saved state gets the same radius and anchor as the live NPC, or 0 and null when
        // roaming is off. Null is passed for the nametag value, which this branch does not set.
        CRNpcWorldState.onNpcUpdated(
                npc,
                enabled,
                enabled ? r : 0,
                null,
                enabled ? npc.blockPosition() : null
        );
        return 1;
    }

    private static int setNametag(CommandSourceStack source, boolean visible) {
        if (!(source.getEntity() instanceof ServerPlayer player)) return 0;

        NPCEntity npc = getLookedNpc(player);
        if (npc == null) return 0;

        CRNpcRoamLimiter.applyNametag(npc, visible);

        source.sendSuccess(() -> Component.literal("[CRCore] NPC nametag visible set to " + visible), false);
        // Only the nametag value is passed here; the roam, radius and anchor arguments are null.
        CRNpcWorldState.onNpcUpdated(npc, null, null, visible, null);
        return 1;
    }

    private static NPCEntity getLookedNpc(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        Vec3 end = eye.add(look.scale(RANGE));

        // The search box is the player's bounding box swept 6 blocks along the look direction and
        // grown by 1 block on every side, so entities near the ray's end are still candidates.
        AABB box = player.getBoundingBox().expandTowards(look.scale(RANGE)).inflate(1.0D);

        // Returns the nearest living NPCEntity whose hitbox the eye-to-end segment crosses, or
        // null if there is none.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                player.level(),
                player,
                eye,
                end,
                box,
                e -> (e instanceof NPCEntity) && e.isAlive()
        );

        if (hit == null) return null;
        Entity e = hit.getEntity();
        // The instanceof check repeats the filter, so the cast cannot fail.
        return (e instanceof NPCEntity) ? (NPCEntity) e : null;
    }

    /**
     * Returns min for values below it, otherwise the smaller of v and max. This relies on min <=
     * max, which callers keep by raising a negative maximum to 0.
     */
    private static int clampInt(int v, int min, int max) {
        if (v < min) return min;
        return Math.min(v, max);
    }
}
