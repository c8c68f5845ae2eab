/*
 * Drives the size screen with 100 corrupted coins and one Pikachu in the party. A click on the
 * slider then Confirm must scale the party's first Pokémon to 1.6, within 0.01. The wallet must
 * drop by ten, from 100 to 90.
 */
package net.alrinix.crcore.client.pokemon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cobblemon.mod.common.Cobblemon;
import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletService;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class PokemonSizeScreenTest {
    @Test
    void slidingAndConfirmingResizesThePokemonForTenCorruptedCoins() throws Exception {
        TestServer.client = true;
        Launcher host = TestServer.start();
        ServerPlayer alice = host.player("Alice");
        WalletService.set(alice, CurrencyType.CORRUPTED, 100);
        host.run("/givepokemonother Alice pikachu");
        host.run("Alice> /pokemonsize");
        host.run("click 300 178"); // on the size slider
        host.run("click Confirm");
        assertEquals(1.6F, Cobblemon.INSTANCE.getStorage().getParty(alice).get(0).getScaleModifier(), 0.01F);
        assertEquals(90, WalletService.get(alice, CurrencyType.CORRUPTED));
    }
}
