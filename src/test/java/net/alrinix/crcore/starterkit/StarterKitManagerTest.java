/*
 * Checks the kit given on a player's first join: boots worn, the offhand and hotbar slot 8 filled,
 * regeneration applied and the received tag set. The second test clears the tag, blocks slot 8 and
 * posts the login event again. The second kit must then flow into free inventory space instead of
 * overwriting.
 */
package net.alrinix.crcore.starterkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

class StarterKitManagerTest {
    @Test
    void firstJoinFillsArmorOffhandSlotsAndEffects() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer erin = host.player("Erin");
        assertTrue(erin.getItemBySlot(EquipmentSlot.FEET).is(Items.LEATHER_BOOTS));
        assertEquals(16, erin.getOffhandItem().getCount());
        assertTrue(erin.getInventory().getItem(8).is(Items.BREAD));
        assertTrue(erin.hasEffect(MobEffects.REGENERATION));
        assertTrue(erin.getTags().contains("crcore_starterkit_received"));
    }

    @Test
    void occupiedTargetsSendTheKitIntoTheInventory() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer finn = host.player("Finn");
        // Removing the tag is what lets the posted login event give the kit a second time.
        finn.removeTag("crcore_starterkit_received");
        finn.getInventory().setItem(8, new ItemStack(Items.DIAMOND));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(finn));

        assertTrue(finn.getInventory().getItem(8).is(Items.DIAMOND));
        // The diamond replaced the first kit's bread, so all 7 bread come from the second kit.
        // Boots and torches are counted from both kits, and countItem includes worn armor.
        assertEquals(7, finn.getInventory().countItem(Items.BREAD));
        assertEquals(2, finn.getInventory().countItem(Items.LEATHER_BOOTS));
        assertEquals(32, finn.getInventory().countItem(Items.TORCH));
    }
}
