/*
 * Tests that the mod's registered creative tab lists its items in a fixed order and shows the
 * expected title.
 */
package net.alrinix.crcore.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class CRCreativeTabsNeoForgeTest {
    @Test
    void theRegisteredTabListsEveryItemOfTheMod() throws Exception {
        Launcher host = TestServer.start();
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.parse("cobblemonrealms:crcore"));
        // The display parameters pass null feature flags, no operator rights and the server's
        // registry access. Only item paths are compared, so the namespace is left out.
        List<String> ids = tab.getDisplayItems(new CreativeModeTab.ItemDisplayParameters(null, false, host.server.registryAccess()))
                .stream().map(ItemStack::getItem).map(i -> BuiltInRegistries.ITEM.getKey(i).getPath()).toList();
        // The list must match in order, not just in content.
        assertEquals(List.of("arena_entry_block", "arena_exit_block", "realms_coin", "corrupted_realms_coin",
                "1coolest_glasses", "ram_horns", "trainer_sprint_shoes"), ids);
        assertEquals("Cobblemon Realms Core", tab.getDisplayName().getString());
    }
}
