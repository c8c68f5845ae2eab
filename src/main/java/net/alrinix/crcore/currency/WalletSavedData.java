/*
 * Stores each player's Realms and Corrupted balances as world saved data, as a list of compound
 * tags holding Id, Realms and Corrupted. get reads one balance. set replaces one currency, keeps
 * the other and marks the data dirty so the game writes it on a later save. add computes the new
 * value with clamping before calling set.
 */
package net.alrinix.crcore.currency;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

public final class WalletSavedData extends SavedData {
    private static final String DATA_NAME = "cobblemonrealms_wallet";
    private static final String KEY_PLAYERS = "Players";

    /**
     * A player with no entry reads as zero; an entry appears only after set.
     */
    private final Map<UUID, Balances> balances = new HashMap<>();

    public static WalletSavedData get(ServerLevel level) {
        // Returns the instance the level's data storage already holds, or builds one through
        // factory.
        return level.getDataStorage().computeIfAbsent(factory(), DATA_NAME);
    }

    public static SavedData.Factory<WalletSavedData> factory() {
        return new SavedData.Factory<>(
                WalletSavedData::new,
                WalletSavedData::load,
                DataFixTypes.LEVEL
        );
    }

    private static WalletSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        WalletSavedData data = new WalletSavedData();
        ListTag players = tag.getList(KEY_PLAYERS, Tag.TAG_COMPOUND);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag p = players.getCompound(i);
            UUID id = p.getUUID("Id");
            long realms = p.getLong("Realms");
            long corrupted = p.getLong("Corrupted");
            data.balances.put(id, new Balances(realms, corrupted));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag players = new ListTag();
        for (var e : balances.entrySet()) {
            CompoundTag p = new CompoundTag();
            p.putUUID("Id", e.getKey());
            p.putLong("Realms", e.getValue().realms);
            p.putLong("Corrupted", e.getValue().corrupted);
            players.add(p);
        }
        tag.put(KEY_PLAYERS, players);
        return tag;
    }

    public long get(UUID playerId, CurrencyType type) {
        Balances b = balances.getOrDefault(playerId, Balances.ZERO);
        // Any type other than REALMS reads the corrupted balance.
        return type == CurrencyType.REALMS ? b.realms : b.corrupted;
    }

    public void set(UUID playerId, CurrencyType type, long amount) {
        // Negative amounts are stored as zero.
        if (amount < 0) amount = 0;
        Balances old = balances.getOrDefault(playerId, Balances.ZERO);
        Balances next = (type == CurrencyType.REALMS)
                ? new Balances(amount, old.corrupted)
                : new Balances(old.realms, amount);
        balances.put(playerId, next);
        setDirty();
    }

    public long add(UUID playerId, CurrencyType type, long delta) {
        // A zero delta returns the current value without writing or marking the data dirty.
        if (delta == 0L) return get(playerId, type);

        long current = get(playerId, type);
        long next = safeAdd(current, delta);
        // Results are clamped to 0..Long.MAX_VALUE. For example, a balance of 10 with delta -25
        // gives -15, which is stored as 0.
        if (next < 0L) next = 0L;

        set(playerId, type, next);
        return next;
    }

    private static long safeAdd(long a, long b) {
        try {
            return Math.addExact(a, b);
        } catch (ArithmeticException overflow) {
            // On overflow the sum saturates in the direction of b's sign, and add then clamps a
            // negative result to 0.
            return b > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
        }
    }

    /**
     * An immutable pair: set always replaces the whole object, so ZERO can be shared as the
     * default.
     */
    private static final class Balances {
        static final Balances ZERO = new Balances(0L, 0L);
        final long realms;
        final long corrupted;

        Balances(long realms, long corrupted) {
            this.realms = realms;
            this.corrupted = corrupted;
        }
    }
}
