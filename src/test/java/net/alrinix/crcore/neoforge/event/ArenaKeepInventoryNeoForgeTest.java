/*
 * Tests keep-inventory in arena dimensions. A player dying there drops no item entities and keeps
 * the items, and the experience drop event is cancelled with zero experience. In the overworld,
 * items drop and experience is not cancelled. The `die` helper teleports a named player, gives
 * five diamonds and kills them.
 */
package net.alrinix.crcore.neoforge.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import org.junit.jupiter.api.Test;

class ArenaKeepInventoryNeoForgeTest {
    @Test
    void deathDropsNoItemsNorExperienceOnlyInArenaDimensions() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer alice = die(host, "Alice", "cobblemonrealms:arena_fire");
        // No item entity appears in the arena level after the death.
        assertTrue(alice.serverLevel().getEntitiesOfClass(ItemEntity.class, null).isEmpty());
        // The event for 7 experience is posted by hand, and the handler both cancels it and zeroes
        // the amount.
        var xp = NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(alice, null, 7));
        assertTrue(xp.isCanceled());
        assertEquals(0, xp.getDroppedExperience());

        ServerPlayer bob = die(host, "Bob", "minecraft:overworld");
        // In the overworld the five diamonds drop as one item entity.
        assertEquals(1, bob.serverLevel().getEntitiesOfClass(ItemEntity.class, null, e -> e.getItem().is(Items.DIAMOND)).size());
        assertFalse(NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(bob, null, 7)).isCanceled());
    }

    @Test
    void itemsOfAPlayerDyingInAnArenaStayInTheInventory() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer carol = die(host, "Carol", "cobblemonrealms:arena_fire");
        // The player returned after the arena death still holds all 5 diamonds.
        assertEquals(5, carol.getInventory().countItem(Items.DIAMOND));
    }

    /**
     * Teleports the player to the dimension at 0, 100, 0, puts 5 diamonds in hand, kills the
     * player, and returns `host.player(name)` for the checks.
     */
    private static ServerPlayer die(Launcher host, String name, String dimension) {
        host.run(name + "> @dim " + dimension + " 0 100 0");
        host.run(name + "> @hold minecraft:diamond 5");
        host.run(name + "> @die");
        return host.player(name);
    }
}
