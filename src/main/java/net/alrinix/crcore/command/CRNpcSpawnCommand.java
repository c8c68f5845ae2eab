/*
 * Registers the operator-only /crnpcspawn command with two subcommands: list prints the ids known
 * to CRNpcRegistry, and spawn builds an NPC from a registered definition at the source's position
 * or at a given one. spawnFromDefinition checks the position, looks up the definition and derives
 * nametag visibility and roam settings from the runtime server config. It then builds the entity
 * with CRNpcBuilder, adds it to the level, and only after that records it with
 * CRNpcWorldState.onNpcSpawned. Each failure is thrown as a CommandSyntaxException, so Brigadier
 * shows it as an error.
 */
package net.alrinix.crcore.command;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Set;

import net.alrinix.crcore.config.CRCoreServerConfig;
import net.alrinix.crcore.config.CRCoreServerConfigManager;
import net.alrinix.crcore.npc.CRNpcBuilder;
import net.alrinix.crcore.npc.CRNpcDefinition;
import net.alrinix.crcore.npc.CRNpcRegistry;
import net.alrinix.crcore.npc.CRNpcRoamLimiter;
import net.alrinix.crcore.npc.persist.CRNpcWorldState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class CRNpcSpawnCommand {

    private static final String CMD = "crnpcspawn";

    private static final SimpleCommandExceptionType INVALID_POS =
            new SimpleCommandExceptionType(Component.literal("[CRCore] Invalid position."));

    private static final SimpleCommandExceptionType FAILED_SPAWN =
            new SimpleCommandExceptionType(Component.literal("[CRCore] Unable to spawn the NPC."));

    private CRNpcSpawnCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {

        var root = Commands.literal(CMD)
                .requires(s -> s.hasPermission(2)) // OP only (permission level 2)

                .then(Commands.literal("list")
                        .executes(ctx -> {
                            CommandSourceStack source = ctx.getSource();

                            // An empty registry is reported as a failure with result 0 rather than
                            // as an empty list.
                            Set<String> ids = CRNpcRegistry.ids();
                            if (ids.isEmpty()) {
                                source.sendFailure(Component.literal("[CRCore] No NPC definitions registered."));
                                return 0;
                            }

                            // Ids are joined in the iteration order of the set returned by
                            // CRNpcRegistry.ids().
                            source.sendSuccess(() -> Component.literal("[CRCore] Available NPC ids: " + String.join(", ", ids)), false);
                            return 1;
                        })
                )

                .then(Commands.literal("spawn")
                        // 1) /crnpcspawn spawn <id> (spawn à la position de la source)
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // Offers every registered id as a suggestion; the text already
                                    // typed is not compared here.
                                    for (String id : CRNpcRegistry.ids()) {
                                        builder.suggest(id);
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> spawnFromDefinition(
                                        ctx.getSource(),
                                        null,
                                        StringArgumentType.getString(ctx, "id")
                                ))
                                // 2) ... + pos
                                .then(Commands.argument("pos", Vec3Argument.vec3())
                                        .executes(ctx -> spawnFromDefinition(
                                                ctx.getSource(),
                                                Vec3Argument.getVec3(ctx, "pos"),
                                                StringArgumentType.getString(ctx, "id")
                                        ))
                                )
                        )
                );

        dispatcher.register(root);
    }

    /**
     * explicitPos is null for the short form, which spawns at the source's own position. Returns 1
     * on success and throws on every failure.
     */
    private static int spawnFromDefinition(CommandSourceStack source, Vec3 explicitPos, String npcId) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        Vec3 pos = explicitPos != null ? explicitPos : source.getPosition();
        // BlockPos.containing floors each coordinate, so (12.6, 70.0, -4.3) becomes block 12, 70,
        // -5. This block is used for the bounds check, the roam anchor and the success message.
        BlockPos blockPos = BlockPos.containing(pos);

        // Rejects positions outside Minecraft's spawnable coordinate range before any entity is
        // created.
        if (!ServerLevel.isInSpawnableBounds(blockPos)) {
            throw INVALID_POS.create();
        }

        CRNpcDefinition def = CRNpcRegistry.get(npcId);
        if (def == null) {
            // This exception type is built per call because its message includes the unknown id.
            throw new SimpleCommandExceptionType(Component.literal("[CRCore] Unknown NPC id: " + npcId)).create();
        }

        // Serveur config (runtime)
        CRCoreServerConfig cfg = CRCoreServerConfigManager.server();

        // 'delia_mom' is always visible, even if global visibility is off.
        boolean nameVisible = "delia_mom".equals(def.id()) || (cfg != null && cfg.npc_nametag_visible);

        //  Roam désactivé par défaut (false quand config manquante)
        boolean roamEnabled = cfg != null && cfg.npc_roam_enabled;

        // This uses the same fallback as /crnpc: a missing config gives a maximum and default
        // radius of 5, and a negative maximum is raised to 0.
        int maxR = cfg != null ? cfg.npc_roam_max_radius : 5;
        if (maxR < 0) maxR = 0;

        int defaultR = cfg != null ? cfg.npc_roam_radius : 5;
        // For example, npc_roam_radius 12 with npc_roam_max_radius 8 yields roamRadius 8. The
        // value is computed and passed to onNpcSpawned even when roaming is disabled.
        int roamRadius = clampInt(defaultR, 0, maxR);

        // Par défaut : PAS de mouvement si roam off (single source of truth = config)
        CRNpcBuilder builder = CRNpcBuilder.fromDefinition(level, pos, def)
                .nameVisible(nameVisible);

        // When roam is off, the builder's movable and AI flags are not set in this method.
        if (roamEnabled) {
            builder.movable(true).noAi(false);
        }

        // At this point the NPC is built but not yet in the level, so the roam limits below are
        // applied before it is added.
        NPCEntity npc = builder.buildOrThrow("[CRCore]");

        // Roam ON => on impose le rayon autour du point de spawn
        if (roamEnabled) {
            // The roam anchor is the floored spawn block, not the exact Vec3 position.
            CRNpcRoamLimiter.applyRoamSettings(npc, blockPos, true, roamRadius);
        }

        // A false result aborts with FAILED_SPAWN, so onNpcSpawned below only records NPCs that
        // were actually added to the level.
        boolean ok = level.addFreshEntity(npc);

        if (!ok) {
            throw FAILED_SPAWN.create();
        }
        // The saved record carries the definition id plus the roam flag, the clamped radius and
        // the nametag visibility computed above.
        CRNpcWorldState.onNpcSpawned(npc, def.id(), roamEnabled, roamRadius, nameVisible);

        // The message is broadcast to other operators (true) and reports the floored block
        // coordinates rather than the exact spawn point.
        source.sendSuccess(() ->
                Component.literal("[CRCore] Spawned NPC '" + def.id() + "' at "
                        + blockPos.getX() + " " + blockPos.getY() + " " + blockPos.getZ()
                ), true);

        return 1;
    }

    /**
     * Same clamp as in CRNpcCommand: a value below min gives min, otherwise the smaller of v and
     * max.
     */
    private static int clampInt(int v, int min, int max) {
        if (v < min) return min;
        return Math.min(v, max);
    }
}
