/*
 * Runs the server side of a paid resize of party Pokémon. open snapshots the six party slots and
 * their scale modifiers into a per-player session, then sends them to the client together with the
 * player's CORRUPTED balance. handle validates one resize request against that snapshot, charges
 * PRICE and sets the new scale. Sessions sit in a concurrent map keyed by player UUID, expire
 * after 60 s without a request, and are removed after a purchase, a cancel or several kinds of
 * rejection; closeSession drops one from outside. Every outcome of handle except a null payload or
 * a cancel is answered with a ResultS2C carrying the current balance.
 */
package net.alrinix.crcore.shop;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletHistoryStorage;
import net.alrinix.crcore.currency.WalletService;
import net.alrinix.crcore.network.PokemonSizePayloads;
import net.alrinix.crcore.network.WalletNet;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Serverseitige Session-, Party- und Transaktionslogik für den Pokémon-Sizer. */
public final class PokemonSizeShopServerLogic {
    /**
     * Requested scales are clamped into [MIN_SCALE, MAX_SCALE] and rounded to two decimals before
     * use.
     */
    public static final float MIN_SCALE = 0.05F;
    public static final float MAX_SCALE = 2.0F;
    /**
     * Cost of one resize, charged in CurrencyType.CORRUPTED.
     */
    public static final int PRICE = 10;
    private static final int PARTY_SIZE = 6;
    /**
     * Idle limit, checked only when a request arrives, so stale entries stay in SESSIONS until the
     * next request or closeSession.
     */
    private static final long SESSION_TIMEOUT_MS = 60_000L;
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    private PokemonSizeShopServerLogic() {}

    /**
     * Snapshot taken at open: the party object per slot and its scale modifier, used by handle to
     * detect changes made in the meantime. lastSeenMs is refreshed by every request that passes
     * the timeout check.
     */
    private static final class Session {
        final Pokemon[] party = new Pokemon[PARTY_SIZE];
        final float[] initialScales = new float[PARTY_SIZE];
        long lastSeenMs = System.currentTimeMillis();
    }

    /**
     * Builds a fresh session that replaces any earlier one for the player; empty slots become
     * empty entries and null snapshot references. A party with no Pokémon stores no session and
     * sends no screen payload, only a chat message.
     */
    public static void open(ServerPlayer player) {
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        Session session = new Session();
        PokemonSizePayloads.PartyEntry[] entries = new PokemonSizePayloads.PartyEntry[PARTY_SIZE];
        boolean hasPokemon = false;
        for (int slot = 0; slot < PARTY_SIZE; slot++) {
            Pokemon pokemon = party.get(slot);
            if (pokemon == null) {
                entries[slot] = PokemonSizePayloads.PartyEntry.empty();
                continue;
            }
            hasPokemon = true;
            session.party[slot] = pokemon;
            session.initialScales[slot] = pokemon.getScaleModifier();
            entries[slot] = new PokemonSizePayloads.PartyEntry(
                true,
                pokemon.getSpecies().getResourceIdentifier().toString(),
                List.copyOf(pokemon.getAspects()),
                pokemon.getScaleModifier(),
                pokemon.getEffectiveScale(),
                pokemon.isAlpha()
            );
        }
        if (!hasPokemon) {
            player.sendSystemMessage(Component.translatable("crcore.size.error.no_party"));
            return;
        }
        SESSIONS.put(player.getUUID(), session);
        WalletNet.sendToClient(player, new PokemonSizePayloads.OpenS2C(List.of(entries), availableFunds(player)));
    }

    /**
     * Checks run in this order: session and timeout, cancel, slot range and a finite target, same
     * Pokémon object in the slot, not alpha, scale unchanged since open, change large enough,
     * funds. Money is touched only after all of them pass.
     */
    public static void handle(ServerPlayer player, PokemonSizePayloads.ActionC2S payload) {
        if (payload == null || payload.action() == null) return;
        Session session = SESSIONS.get(player.getUUID());
        // An unknown or expired session is removed and reported with a placeholder scale of 1.0.
        if (session == null || System.currentTimeMillis() - session.lastSeenMs > SESSION_TIMEOUT_MS) {
            SESSIONS.remove(player.getUUID());
            sendResult(player, false, "crcore.size.error.session", 1.0F);
            return;
        }
        session.lastSeenMs = System.currentTimeMillis();

        if (payload.action() == PokemonSizePayloads.Action.CANCEL) {
            // The two-argument remove deletes only while the map still holds this session, so a
            // newer session created by a fresh open survives.
            SESSIONS.remove(player.getUUID(), session);
            return;
        }

        int slot = payload.slot();
        // NaN would pass straight through the Math.min/max clamp below, so non-finite targets are
        // rejected here.
        if (slot < 0 || slot >= PARTY_SIZE || !Float.isFinite(payload.targetScale())) {
            sendResult(player, false, "crcore.size.error.invalid", 1.0F);
            return;
        }

        Pokemon expected = session.party[slot];
        Pokemon pokemon = Cobblemon.INSTANCE.getStorage().getParty(player).get(slot);
        // Identity comparison: a swapped or reordered Pokémon is rejected even if it is the same
        // species.
        if (expected == null || pokemon != expected) {
            sendResult(player, false, "crcore.size.error.party_changed", 1.0F);
            SESSIONS.remove(player.getUUID(), session);
            return;
        }

        if (pokemon.isAlpha()) {
            sendResult(player, false, "crcore.size.error.alpha", pokemon.getScaleModifier());
            SESSIONS.remove(player.getUUID(), session);
            return;
        }
        // A scale that differs from the one recorded at open ends the session without charging.
        if (Float.compare(pokemon.getScaleModifier(), session.initialScales[slot]) != 0) {
            sendResult(player, false, "crcore.size.error.party_changed", pokemon.getScaleModifier());
            SESSIONS.remove(player.getUUID(), session);
            return;
        }

        // Clamp, then round to hundredths. Examples: 3.7 becomes 2.0; 0.456 becomes 45.6, rounded
        // to 46, giving 0.46; 0.01 is raised to 0.05.
        float targetScale = Math.round(Math.max(MIN_SCALE, Math.min(MAX_SCALE, payload.targetScale())) * 100.0F) / 100.0F;
        float previousScale = pokemon.getScaleModifier();
        // Differences under half a hundredth count as no change, and the session closes without a
        // charge.
        if (Math.abs(targetScale - previousScale) < 0.005F) {
            sendResult(player, false, "crcore.size.error.no_change", previousScale);
            SESSIONS.remove(player.getUUID(), session);
            return;
        }

        long walletBefore = WalletService.get(player, CurrencyType.CORRUPTED);
        // Insufficient funds keeps the session open, so a later request within the timeout can
        // still succeed.
        if (walletBefore < PRICE) {
            sendResult(player, false, "crcore.size.error.funds", previousScale);
            return;
        }

        // The balance is deducted before the scale is set; if either step throws, the balance is
        // set back to walletBefore and the old scale restored as far as possible.
        try {
            WalletService.set(player, CurrencyType.CORRUPTED, walletBefore - PRICE);
            pokemon.setScaleModifier(targetScale);
        } catch (Throwable error) {
            WalletService.set(player, CurrencyType.CORRUPTED, walletBefore);
            try { pokemon.setScaleModifier(previousScale); } catch (Throwable ignored) {}
            sendResult(player, false, "crcore.size.error.transaction", previousScale);
            return;
        }

        // The history entry records the stamp, the 1-based slot and the new scale with two
        // decimals in root locale (slot 0 at 1.5 gives "1" and "1.50"); the paid line gets PRICE,
        // 0, PRICE.
        String stamp = WalletHistoryStorage.nowStamp();
        WalletHistoryStorage.addPayment(
            player,
            Component.translatable("crcore.size.history.store", stamp).getString(),
            Component.translatable("crcore.size.history.action", slot + 1, String.format(Locale.ROOT, "%.2f", targetScale)).getString(),
            Component.translatable("crcore.size.history.paid", PRICE, 0, PRICE).getString()
        );
        // A purchase consumes the session, so another resize needs a new open.
        SESSIONS.remove(player.getUUID(), session);
        sendResult(player, true, "crcore.size.success", targetScale);
    }

    /**
     * Removes the entry unconditionally, unlike the two-argument removes in handle.
     */
    public static void closeSession(UUID playerId) {
        SESSIONS.remove(playerId);
    }

    private static long availableFunds(ServerPlayer player) {
        return WalletService.get(player, CurrencyType.CORRUPTED);
    }

    /**
     * The balance is read again at send time, so after a purchase the client sees the reduced
     * amount.
     */
    private static void sendResult(ServerPlayer player, boolean success, String messageKey, float scale) {
        WalletNet.sendToClient(player, new PokemonSizePayloads.ResultS2C(success, availableFunds(player), messageKey, scale));
    }
}
