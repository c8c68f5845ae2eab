/*
 * Spawns a Cobblemon Pokémon entity from a set of properties at a position and yaw, with optional
 * invulnerable, persistent, unbattleable, uncatchable and decor flags, and reads back an id stored
 * on it as a tag. spawn reports every failure by returning null instead of throwing: bad input, a
 * position outside spawnable bounds, entity creation failing, or the level refusing the entity.
 * The id travels as a tag made of TAG_PID_PREFIX plus the id, and getPid recovers it by scanning
 * the entity's tags for that prefix.
 */
package net.alrinix.crcore.pokemon;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.properties.CustomPokemonProperty;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.properties.FlagProperty;
import com.cobblemon.mod.common.pokemon.properties.UncatchableProperty;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

public final class CRPokeSpawnService {
    public static final String TAG_DECOR = "crcore_statue";
    public static final String TAG_PID_PREFIX = "crcore.pokedecor.";

    private CRPokeSpawnService() {
    }

    public static PokemonEntity spawn(ServerLevel level, PokemonProperties props, Vec3 pos, float bodyYaw, boolean invulnerable, boolean persistent, boolean unbattleable, boolean uncatchable, boolean decor, String pidOrNull) {
        PokemonEntity ent;
        // Without a species there is nothing to build, so this bails out before any work is done.
        if (level == null || props == null || props.getSpecies() == null || pos == null) {
            return null;
        }
        BlockPos bpos = BlockPos.containing(pos);
        // The bounds check runs before the uncatchable step, so an out-of-range position leaves
        // the caller's props untouched.
        if (!ServerLevel.isInSpawnableBounds(bpos)) {
            return null;
        }
        if (uncatchable) {
            List<CustomPokemonProperty> currentProps = props.getCustomProperties();
            // A copy of the list is extended and written back, so the caller's props object keeps
            // the added uncatchable flag after this call.
            List<CustomPokemonProperty> updatedProps = currentProps == null ? new ArrayList<>() : new ArrayList<>(currentProps);
            FlagProperty uncatchableFlag = UncatchableProperty.INSTANCE.uncatchable();
            updatedProps.add(uncatchableFlag);
            props.setCustomProperties(updatedProps);
        }
        try {
            ent = props.createEntity(level);
        } catch (Exception e) {
            return null;
        }
        // Position, body, head and Cobblemon's spawn direction all get the same yaw so the entity
        // faces one way from its first tick; pitch is kept as it was.
        ent.moveTo(pos.x, pos.y, pos.z, bodyYaw, ent.getXRot());
        ent.setYRot(bodyYaw);
        ent.setYBodyRot(bodyYaw);
        ent.setYHeadRot(bodyYaw);
        ent.getEntityData().set(PokemonEntity.Companion.getSPAWN_DIRECTION(), bodyYaw);
        DifficultyInstance diff = level.getCurrentDifficultyAt(bpos);
        // Runs as a command spawn with no spawn group data, before the flags below, so
        // finalizeSpawn cannot overwrite them.
        ent.finalizeSpawn(level, diff, MobSpawnType.COMMAND, null);
        if (invulnerable) {
            ent.setInvulnerable(true);
        }
        if (persistent) {
            ent.setPersistenceRequired();
        }
        if (unbattleable) {
            ent.getEntityData().set(PokemonEntity.Companion.getUNBATTLEABLE(), true);
        }
        if (decor) {
            ent.setCountsTowardsSpawnCap(false);
            ent.addTag(TAG_DECOR);
        }
        // A null or blank id adds no tag, and getPid then returns null for this entity.
        if (pidOrNull != null && !pidOrNull.isBlank()) {
            ent.addTag(TAG_PID_PREFIX + pidOrNull);
        }
        try {
            // Errors while applying custom properties are swallowed, so the entity still spawns
            // without them.
            props.applyCustomProperties(ent);
        } catch (Exception ignored) {
        }
        // If the level rejects the entity, null is returned and the built entity is not handed
        // back.
        boolean added = level.addFreshEntity(ent);
        if (!added) {
            return null;
        }
        return ent;
    }

    public static String getPid(PokemonEntity ent) {
        if (ent == null) {
            return null;
        }
        // The first matching tag wins; a tag "crcore.pokedecor.abc" yields "abc".
        for (String tag : ent.getTags()) {
            if (tag != null && tag.startsWith(TAG_PID_PREFIX)) {
                return tag.substring(TAG_PID_PREFIX.length());
            }
        }
        return null;
    }
}
