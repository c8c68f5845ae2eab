/*
 * Handles /crpokedespawn for players with permission level 2. A ray cast from the player's eyes
 * finds the nearest Pokémon carrying the decor tag within 8 blocks. The command then drops that
 * Pokémon's persisted decor record and removes the entity. Non-player sources and misses are
 * reported as command errors, not as failure messages.
 */
package net.alrinix.crcore.command;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Predicate;

import net.alrinix.crcore.pokemon.CRPokeSpawnService;
import net.alrinix.crcore.pokemon.persist.CRPokeDecorState;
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
 * /crpokedespawn
 *
 * Despawns the decorative CRCore Pokemon currently looked at by the player
 * and forgets its persisted entry.
 */
public final class CRPokeDespawnStatueCommand {

    private static final String CMD = "crpokedespawn";

    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(Component.literal("[CRCore] Player only."));

    private static final SimpleCommandExceptionType NO_TARGET =
            new SimpleCommandExceptionType(Component.literal("[CRCore] No decorative Pokémon in sight."));

    private CRPokeDespawnStatueCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal(CMD)
                        .requires(s -> s.hasPermission(2))
                        .executes(ctx -> {
                            CommandSourceStack source = ctx.getSource();

                            Entity e = source.getEntity();
                            // Console and command blocks have no player entity, so they are
                            // rejected before the ray cast.
                            if (!(e instanceof ServerPlayer player)) {
                                throw NOT_PLAYER.create();
                            }

                            EntityHitResult hit = getLookedAtEntity(player, 8.0D);
                            // The filter already limits hits to decor Pokémon; this check also
                            // binds the typed variable for the calls below.
                            if (hit == null || !(hit.getEntity() instanceof PokemonEntity pokemon)) {
                                throw NO_TARGET.create();
                            }

                            // The persisted entry is removed with the live entity still in hand,
                            // and only then is the entity discarded.
                            CRPokeDecorState.removeDecor(pokemon);
                            pokemon.discard();
                            source.sendSuccess(() -> Component.literal("[CRCore] Decorative Pokémon despawned."), true);
                            return 1;
                        })
        );
    }

    private static EntityHitResult getLookedAtEntity(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        // The view vector has length 1, so the end point lies range blocks from the eyes: 8 blocks
        // for this command.
        Vec3 end = eye.add(look.x * range, look.y * range, look.z * range);

        // The search box is the player's box swept along the look direction and grown by 1 on each
        // side, so entities near the edges of the ray are still candidates.
        AABB aabb = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0D);
        // Only Pokémon carrying the decor tag qualify, so wild Pokémon and other entities in the
        // path are skipped.
        Predicate<Entity> filter = entity -> entity instanceof PokemonEntity
                && entity.getTags().contains(CRPokeSpawnService.TAG_DECOR);

        // The last argument is the squared maximum distance, 8 × 8 = 64; the nearest matching hit
        // is returned, or null if none.
        return ProjectileUtil.getEntityHitResult(player, eye, end, aabb, filter, range * range);
    }
}
