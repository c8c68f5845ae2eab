/*
 * When a Pokémon entity marked by TeamRocketMeowthNpc joins a server level, schedules its
 * replacement by the Team Rocket Meowth NPC as a task on the server. The task skips the entity if
 * it is no longer alive by then. A command syntax error from the replacement is logged as a
 * warning instead of being thrown.
 */
package net.alrinix.crcore.neoforge.event;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import net.alrinix.crcore.pokemon.TeamRocketMeowthNpc;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.slf4j.Logger;

public final class TeamRocketMeowthNeoForge {
    private static final Logger LOGGER = LogUtils.getLogger();

    private TeamRocketMeowthNeoForge() {
    }

    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Client levels are skipped, so the replacement happens only on the server.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getEntity() instanceof PokemonEntity pokemon) || !TeamRocketMeowthNpc.isMarkedMeowth(pokemon)) {
            return;
        }
        // No entity may be added from inside the join event: replace it on the next server task.
        level.getServer().execute(() -> {
            // The entity may have died or been removed between the join and this task; such an
            // entity is left alone.
            if (!pokemon.isAlive()) {
                return;
            }
            try {
                TeamRocketMeowthNpc.replacePokemon(pokemon, true);
            } catch (CommandSyntaxException e) {
                // Only the UUID and the message are logged, and the marked Pokémon stays in the
                // world.
                LOGGER.warn("[CRCore] Could not replace the marked Meowth {} by the Team Rocket Meowth NPC: {}",
                        pokemon.getUUID(), e.getMessage());
            }
        });
    }
}
