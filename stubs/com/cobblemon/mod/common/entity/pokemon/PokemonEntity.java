// Stand-in for Cobblemon's PokemonEntity: a mob that holds a Pokemon.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class PokemonEntity extends PathfinderMob {
    public static final EntityDataAccessor<Float> SPAWN_DIRECTION = SynchedEntityData.defineId(PokemonEntity.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Boolean> UNBATTLEABLE = SynchedEntityData.defineId(PokemonEntity.class, EntityDataSerializers.BOOLEAN);
    public static final Companion Companion = new Companion();
    private Pokemon pokemon = new Pokemon();
    private boolean countsTowardsSpawnCap = true;

    public static final class Companion {
        public EntityDataAccessor<Float> getSPAWN_DIRECTION() { return SPAWN_DIRECTION; }
        public EntityDataAccessor<Boolean> getUNBATTLEABLE() { return UNBATTLEABLE; }
    }

    public PokemonEntity(EntityType<? extends PokemonEntity> type, Level level) { super(type, level); }

    public PokemonEntity(Level level, Pokemon pokemon) {
        this(CobblemonEntities.POKEMON, level);
        this.pokemon = pokemon;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SPAWN_DIRECTION, 0.0F);
        builder.define(UNBATTLEABLE, false);
    }

    public Pokemon getPokemon() { return pokemon; }
    public boolean getCountsTowardsSpawnCap() { return countsTowardsSpawnCap; }
    public void setCountsTowardsSpawnCap(boolean counts) { countsTowardsSpawnCap = counts; }
}
