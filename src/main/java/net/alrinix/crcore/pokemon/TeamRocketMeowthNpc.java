/*
 * Recognises, spawns and removes the Team Rocket Meowth special NPC. An entity counts as this NPC
 * if it is an NPCEntity carrying the matching CRCore id, the TAG tag or the matching resource id,
 * or if it is a Pokémon entity tagged with MARKER_TAG whose species path is "meowth". spawn builds
 * the NPC from the definition registered under ID, turns off its movement and AI, adds it to the
 * level and optionally records it in the world state. replacePokemon swaps a Pokémon entity for
 * the NPC at the same spot and yaw, and remove drops both the world-state record and the entity.
 */
package net.alrinix.crcore.pokemon;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.alrinix.crcore.npc.CRNpcBuilder;
import net.alrinix.crcore.npc.CRNpcDefinition;
import net.alrinix.crcore.npc.CRNpcRegistry;
import net.alrinix.crcore.npc.CRNpcRoamLimiter;
import net.alrinix.crcore.npc.CRNpcUtil;
import net.alrinix.crcore.npc.persist.CRNpcWorldState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Helpers for the Team Rocket Meowth special NPC. */
public final class TeamRocketMeowthNpc {

    public static final String ID = "team_rocket_meowth";
    private static final ResourceLocation MODEL_ID =
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", ID);
    public static final String MARKER_TAG = "crcore.special_npc=" + ID;
    /**
     * Resolves to "npc.cobblemonrealms.team_rocket_meowth.name".
     */
    public static final String NAME_KEY = "npc." + MODEL_ID.getNamespace() + "." + ID + ".name";
    public static final String TAG = "crcore_" + ID;

    /**
     * The key resolves to "command.cobblemonrealms.team_rocket_meowth.error.missing_definition";
     * FAILED_SPAWN below follows the same pattern ending in "error.spawn_failed".
     */
    private static final SimpleCommandExceptionType MISSING_DEFINITION =
            new SimpleCommandExceptionType(Component.translatable(
                    "command." + MODEL_ID.getNamespace() + "." + ID + ".error.missing_definition"));

    private static final SimpleCommandExceptionType FAILED_SPAWN =
            new SimpleCommandExceptionType(Component.translatable(
                    "command." + MODEL_ID.getNamespace() + "." + ID + ".error.spawn_failed"));

    private TeamRocketMeowthNpc() {}

    public static boolean isTeamRocketMeowth(Entity entity) {
        // Any one of the three NPC checks is enough; entities that are not NPCs fall through to
        // the marked-Meowth test.
        if (entity instanceof NPCEntity npc) {
            String crcoreId = CRNpcUtil.getCRCoreNpcId(npc);
            return ID.equals(crcoreId)
                    || npc.getTags().contains(TAG)
                    || MODEL_ID.equals(npc.getResourceIdentifier());
        }
        return isMarkedMeowth(entity);
    }

    public static boolean isMarked(Entity entity) {
        return entity != null && entity.getTags().contains(MARKER_TAG);
    }

    public static boolean isMeowth(PokemonEntity pokemon) {
        if (pokemon == null || pokemon.getPokemon() == null || pokemon.getPokemon().getSpecies() == null) {
            return false;
        }
        ResourceLocation speciesId = pokemon.getPokemon().getSpecies().getResourceIdentifier();
        // Only the species path is compared, so a "meowth" species in any namespace matches.
        return speciesId != null && "meowth".equals(speciesId.getPath());
    }

    public static boolean isMarkedMeowth(Entity entity) {
        return entity instanceof PokemonEntity pokemon && isMarked(pokemon) && isMeowth(pokemon);
    }

    public static NPCEntity spawn(ServerLevel level, Vec3 position, float yaw, boolean persist) throws CommandSyntaxException {
        CRNpcDefinition definition = CRNpcRegistry.get(ID);
        // Throwing here happens before any entity is built, so a missing definition leaves the
        // level unchanged.
        if (definition == null) {
            throw MISSING_DEFINITION.create();
        }

        NPCEntity npc = CRNpcBuilder.fromDefinition(level, position, definition)
                .nameVisible(true)
                .movable(false)
                .noAi(true)
                .buildOrThrow("[CRCore]");
        // The tag lets isTeamRocketMeowth recognise this NPC even when the CRCore id or resource
        // id checks do not match.
        npc.addTag(TAG);
        npc.setYRot(yaw);
        npc.setYHeadRot(yaw);
        CRNpcRoamLimiter.applyNametag(npc, true);

        // On rejection the command fails and nothing is written to the world state.
        if (!level.addFreshEntity(npc)) {
            throw FAILED_SPAWN.create();
        }

        if (persist) {
            // The world-state record is written only after the level has accepted the entity.
            CRNpcWorldState.onNpcSpawned(npc, ID, false, 0, true);
        }

        return npc;
    }

    public static NPCEntity replacePokemon(PokemonEntity pokemon, boolean persist) throws CommandSyntaxException {
        // The NPC is spawned before the Pokémon is discarded, so if spawn throws, the Pokémon
        // stays in the world. The cast assumes the Pokémon is in a server level.
        NPCEntity npc = spawn((ServerLevel) pokemon.level(), pokemon.position(), pokemon.getYRot(), persist);
        pokemon.discard();
        return npc;
    }

    public static void remove(NPCEntity npc) {
        if (npc == null) {
            return;
        }
        // The persistence record is cleared before the entity is discarded.
        CRNpcWorldState.removeNpc(npc);
        npc.discard();
    }
}
