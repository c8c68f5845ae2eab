/*
 * Drives the Pokémon size shop through its network payloads. Each test gives a player party
 * Pokémon and a CORRUPTED balance, then opens the screen by command. It sends ActionC2S packets
 * through the shared c2s helper and reads back the newest OpenS2C or ResultS2C. The tests pin the
 * fee of ten, the rounding and clamping of the requested scale, and the end of the session on
 * cancel. They also check that every refusal leaves both party and wallet untouched.
 */
package net.alrinix.crcore.shop;

import static net.alrinix.crcore.shop.ShopServerLogicTest.c2s;
import static net.alrinix.crcore.shop.ShopServerLogicTest.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletService;
import net.alrinix.crcore.network.PokemonSizePayloads;
import net.alrinix.crcore.network.PokemonSizePayloads.Action;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class PokemonSizeShopServerLogicTest {
    /**
     * The Pokémon are given in argument order, so the first property string lands in slot 0 and
     * the second in slot 1, as the second test relies on. The balance is set directly on the
     * wallet.
     */
    static ServerPlayer trainer(Launcher host, String name, long corrupted, String... pokemon) {
        ServerPlayer p = host.player(name);
        for (String props : pokemon) host.run("/givepokemonother " + name + " " + props);
        WalletService.set(p, CurrencyType.CORRUPTED, corrupted);
        return p;
    }

    static PokemonSizePayloads.ResultS2C apply(ServerPlayer p, int slot, float scale) {
        c2s(p, new PokemonSizePayloads.ActionC2S(Action.APPLY, slot, scale));
        return last(p, PokemonSizePayloads.ResultS2C.class);
    }

    static Pokemon party(ServerPlayer p, int slot) {
        return Cobblemon.INSTANCE.getStorage().getParty(p).get(slot);
    }

    @Test
    void applyChargesTenCorruptedAndSetsTheClampedScale() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = trainer(host, "Sam", 25, "pikachu");
        host.run("Sam> /pokemonsize");
        var open = last(p, PokemonSizePayloads.OpenS2C.class);
        assertEquals("cobblemon:pikachu", open.party().get(0).speciesId());
        assertEquals(25, open.availableFunds());

        // 1.456 is stored as 1.46 and the funds go from 25 to 15, so the scale is rounded to two
        // decimals and one apply costs ten.
        var result = apply(p, 0, 1.456F);
        assertTrue(result.success());
        assertEquals(1.46F, party(p, 0).getScaleModifier());
        assertEquals(15, result.availableFunds());

        host.run("/pokemonsize Sam"); // an operator opens it for the player
        // A request of 9 comes back as 2.0, and the balance drops from 15 to 5.
        assertEquals(2.0F, apply(p, 0, 9F).appliedScale());
        assertEquals(5, WalletService.get(p, CurrencyType.CORRUPTED));

        host.run("Sam> /pokemonsize");
        // After a cancel, the same session no longer accepts an apply, and the apply fails with
        // the session error key.
        c2s(p, new PokemonSizePayloads.ActionC2S(Action.CANCEL, 0, 0F));
        assertEquals("crcore.size.error.session", apply(p, 0, 1F).messageKey());
    }

    @Test
    void alphaOrChangedPokemonIsRefusedWithoutCharge() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = trainer(host, "Tia", 30, "eevee alpha", "charmander");
        host.run("Tia> /pokemonsize");
        assertEquals("crcore.size.error.alpha", apply(p, 0, 0.8F).messageKey());

        host.run("Tia> /pokemonsize");
        // The scale is changed between opening and applying, so the apply is refused as a changed
        // party. The wallet still holds all 30 afterward, so neither refusal charged anything.
        party(p, 1).setScaleModifier(1.2F);
        assertEquals("crcore.size.error.party_changed", apply(p, 1, 0.8F).messageKey());
        assertEquals(1.0F, party(p, 0).getScaleModifier());
        assertEquals(1.2F, party(p, 1).getScaleModifier());
        assertEquals(30, WalletService.get(p, CurrencyType.CORRUPTED));
    }

    @Test
    void feeIsRefusedWhenTheWalletLacksTenCorrupted() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = trainer(host, "Udo", 9, "bulbasaur");
        host.act(p, "hold cobblemonrealms:corrupted_realms_coin 20".split(" ")); // only the wallet pays
        host.run("Udo> /pokemonsize");

        var result = apply(p, 0, 0.5F);
        // Nine is one short of the fee of ten. The scale stays 1.0, and the result still reports
        // the untouched nine.
        assertEquals("crcore.size.error.funds", result.messageKey());
        assertEquals(1.0F, party(p, 0).getScaleModifier());
        assertEquals(9, result.availableFunds());
    }
}
