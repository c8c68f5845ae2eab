/*
 * Handles /crpokespawn for permission level 2, taking the rest of the line as a Cobblemon
 * properties string. The string is parsed and must name a species. The Pokémon is spawned at the
 * source's position and facing through the spawn service. It is recorded in the decor state
 * together with the raw text, and its block position is reported to operators.
 */
package net.alrinix.crcore.command;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.UUID;

import net.alrinix.crcore.pokemon.CRPokeSpawnService;
import net.alrinix.crcore.pokemon.persist.CRPokeDecorState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * /crpokespawn <properties>
 *
 * Spawns a decorative (statue) Pokemon from a Cobblemon properties string at the
 * source position and facing, and persists it in CRPokeDecorState.
 */
public final class CRPokeSpawnCommand {

    private static final String CMD = "crpokespawn";

    private static final SimpleCommandExceptionType INVALID_PROPERTIES =
            new SimpleCommandExceptionType(Component.literal("[CRCore] Invalid Pokémon properties."));

    private static final SimpleCommandExceptionType FAILED_SPAWN =
            new SimpleCommandExceptionType(Component.literal("[CRCore] Unable to spawn the Pokémon."));

    private CRPokeSpawnCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal(CMD)
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.argument("properties", StringArgumentType.greedyString())
                                .executes(ctx -> spawn(ctx.getSource(), StringArgumentType.getString(ctx, "properties")))
                        )
        );
    }

    private static int spawn(CommandSourceStack source, String rawSpec) throws CommandSyntaxException {
        PokemonProperties props;
        try {
            // Any exception from parsing becomes the same invalid-properties error, so the user
            // sees one message whatever went wrong.
            props = PokemonProperties.Companion.parse(rawSpec);
        } catch (Exception e) {
            throw INVALID_PROPERTIES.create();
        }
        // A string that parses but yields no species is rejected the same way.
        if (props.getSpecies() == null) {
            throw INVALID_PROPERTIES.create();
        }

        Vec3 pos = source.getPosition();
        Entity executor = source.getEntity();
        // A source with no entity, such as the console, spawns facing yaw 0.
        float yaw = executor != null ? executor.getYRot() : 0.0F;
        // A new random UUID string is made for each spawn and passed to the spawn service.
        String pid = UUID.randomUUID().toString();

        // Statue: invulnerable, persistent, unbattleable, uncatchable.
        PokemonEntity entity = CRPokeSpawnService.spawn(source.getLevel(), props, pos, yaw,
                true, true, true, true, true, pid);
        // A null result from the spawn service is reported as a spawn failure, and nothing is
        // recorded.
        if (entity == null) {
            throw FAILED_SPAWN.create();
        }

        // The raw text typed by the user is stored, not a re-serialised form of the parsed
        // properties.
        CRPokeDecorState.onDecorSpawned(entity, rawSpec, true, true, true, true);

        // The position is read from the spawned entity and floored to block coordinates, e.g. x
        // 10.7 becomes 10 and z -3.2 becomes -4.
        BlockPos blockPos = entity.blockPosition();
        source.sendSuccess(() ->
                Component.literal("[CRCore] Spawned decorative Pokémon '" + rawSpec + "' at "
                        + blockPos.getX() + " " + blockPos.getY() + " " + blockPos.getZ()
                ), true);
        return 1;
    }
}
