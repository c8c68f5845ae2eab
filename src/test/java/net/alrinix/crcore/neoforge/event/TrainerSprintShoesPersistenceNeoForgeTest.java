/*
 * Checks that trainer sprint shoes in the feet slot survive death and return on respawn, while
 * other items still drop. The test equips the shoes on one player, kills them through the host,
 * checks the dropped item entities, then respawns them and reads the feet slot of the new player
 * entity.
 */
package net.alrinix.crcore.neoforge.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.neoforge.CRItemsNeoForge;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class TrainerSprintShoesPersistenceNeoForgeTest {
    @Test
    void shoesAreBackOnTheFeetAfterRespawnWhileTheRestDrops() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer kim = host.player("Kim");
        // The shoes go straight into the feet slot, the slot the test later expects them back in.
        kim.setItemSlot(EquipmentSlot.FEET, new ItemStack(CRItemsNeoForge.TRAINER_SPRINT_SHOES.get()));
        host.run("Kim> @die");
        var drops = kim.serverLevel().getEntitiesOfClass(ItemEntity.class, null);
        // Bread on the ground shows that ordinary items still drop on death.
        assertTrue(drops.stream().anyMatch(e -> e.getItem().is(Items.BREAD)));
        // No dropped entity holds the shoes, so they were kept out of the drops.
        assertTrue(drops.stream().noneMatch(e -> e.getItem().is(CRItemsNeoForge.TRAINER_SPRINT_SHOES.get())));

        host.run("Kim> @respawn");
        // The player is fetched again because respawn gives a new ServerPlayer, and the old kim
        // reference no longer holds the worn gear.
        ServerPlayer respawned = host.player("Kim");
        assertTrue(respawned.getItemBySlot(EquipmentSlot.FEET).is(CRItemsNeoForge.TRAINER_SPRINT_SHOES.get()));
    }
}
