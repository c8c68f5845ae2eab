/*
 * Registers the operator-only /crnpcdespawn command, which removes the Cobblemon NPC the calling
 * player is looking at within 8 blocks. The target must carry either the statue tag or a tag
 * starting with the persistent-id prefix. Persistent NPCs are first removed from CRNpcWorldState
 * and then discarded, while statue-only NPCs are simply discarded. Failures are thrown as
 * CommandSyntaxExceptions built from the three exception types, and Brigadier shows them to the
 * source as error messages.
 */
package net.alrinix.crcore.command;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Predicate;

import net.alrinix.crcore.npc.persist.CRNpcWorldState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * /crnpcdespawn
 *
 * Despawns the CRCore NPC currently looked at by the player.
 *
 * NOTE: works for statue NPCs and for any persistent CRCore NPC
 * when the targeted entity is a Cobblemon NPCEntity.
 */
public final class CRNpcDespawnStatueCommand {

    private static final String CMD = "crnpcdespawn";

    // Tag marking statue NPCs
    private static final String TAG_STATUE_NPC = "crcore_statue_npc";

    // Tag prefix marking persistent NPCs
    private static final String TAG_PID_PREFIX = "crcore.pid.";

    /**
     * Each exception type is built once and reused; create() makes a fresh exception every time
     * one is thrown.
     */
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(Component.literal("[CRCore] Player only."));

    private static final SimpleCommandExceptionType NO_TARGET =
            new SimpleCommandExceptionType(Component.literal("[CRCore] No CRCore NPC in sight."));

    private static final SimpleCommandExceptionType NOT_MANAGED =
            new SimpleCommandExceptionType(Component.literal("[CRCore] Target is not a managed CRCore NPC."));

    private CRNpcDespawnStatueCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal(CMD)
                        .requires(s -> s.hasPermission(2))
                        .executes(ctx -> {
                            CommandSourceStack source = ctx.getSource();

                            Entity e = source.getEntity();
                            if (!(e instanceof ServerPlayer player)) {
                                throw NOT_PLAYER.create();
                            }

                            // The reach here is 8 blocks, longer than the 6 used by /crnpc.
                            EntityHitResult hit = getLookedAtEntity(player, 8.0D);
                            if (hit == null || hit.getEntity() == null) {
                                throw NO_TARGET.create();
                            }

                            Entity target = hit.getEntity();
                            if (!(target instanceof NPCEntity npc)) {
                                throw NO_TARGET.create();
                            }

                            // An NPC can carry both tags, in which case it is handled as
                            // persistent.
                            boolean statueNpc = npc.getTags().contains(TAG_STATUE_NPC);
                            boolean persistentNpc = hasPersistentPid(npc);
                            if (!statueNpc && !persistentNpc) {
                                throw NOT_MANAGED.create();
                            }

                            // Only NPCs with a pid tag go through CRNpcWorldState.removeNpc;
                            // statue NPCs without one skip this call and are just discarded.
                            if (persistentNpc) {
                                CRNpcWorldState.removeNpc(npc);
                            }

                            npc.discard();
                            // Passing true broadcasts the success message to other operators as
                            // well as the caller.
                            source.sendSuccess(() -> Component.literal("[CRCore] NPC despawned."), true);
                            return 1;
                        })
        );
    }

    /**
     * Casts from the eye position along the view vector for range blocks. The box is the player's
     * hitbox swept along that path and inflated by 1, so entities beside the ray are scanned too.
     */
    private static EntityHitResult getLookedAtEntity(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        Vec3 end = eye.add(look.x * range, look.y * range, look.z * range);

        AABB aabb = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0D);
        // Unlike the /crnpc lookup, this filter does not check isAlive.
        Predicate<Entity> filter = entity -> entity instanceof NPCEntity;

        // The last argument is the squared reach (64 for range 8), because ProjectileUtil compares
        // it against squared distances.
        return ProjectileUtil.getEntityHitResult(player, eye, end, aabb, filter, range * range);
    }

    /**
     * Any tag beginning with "crcore.pid." counts, whatever follows the prefix, and null tags are
     * skipped.
     */
    private static boolean hasPersistentPid(NPCEntity npc) {
        for (String tag : npc.getTags()) {
            if (tag != null && tag.startsWith(TAG_PID_PREFIX)) {
                return true;
            }
        }
        return false;
    }
}
