/*
 * Tests that the sprint shoes raise movement speed by 15 percent whether worn in the accessory
 * shoes slot or the boots slot. Wearing them in both places must not stack the bonus.
 */
package net.alrinix.crcore.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import io.wispforest.accessories.api.AccessoriesCapability;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.neoforge.CRItemsNeoForge;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class TrainerSprintShoesItemTest {
    @Test
    void wornAsBootsOrAsAnAccessoryTheyAdd15PercentSpeedButNotBoth() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer max = host.player("Max");
        // The speed before any shoes is the base that both players' checks scale from.
        double base = max.getAttribute(Attributes.MOVEMENT_SPEED).getValue();
        assertTrue(AccessoriesCapability.get(max).equip("shoes", new ItemStack(CRItemsNeoForge.TRAINER_SPRINT_SHOES.get())));
        // 1.15 times the base, within a small floating-point tolerance.
        assertEquals(base * 1.15, max.getAttribute(Attributes.MOVEMENT_SPEED).getValue(), 1e-9);

        ServerPlayer nia = host.player("Nia");
        nia.setItemSlot(EquipmentSlot.FEET, new ItemStack(CRItemsNeoForge.TRAINER_SPRINT_SHOES.get()));
        // One tick passes after setting the boots before the speed is read.
        host.tick(1);
        assertEquals(base * 1.15, nia.getAttribute(Attributes.MOVEMENT_SPEED).getValue(), 1e-9);
        // With the shoes already worn as boots, the accessory slot refuses a second pair, so the
        // bonus is not doubled.
        assertFalse(AccessoriesCapability.get(nia).equip("shoes", new ItemStack(CRItemsNeoForge.TRAINER_SPRINT_SHOES.get())));
    }
}
