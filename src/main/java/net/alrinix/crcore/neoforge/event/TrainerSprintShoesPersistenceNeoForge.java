/*
 * Keeps Trainer Sprint Shoes on a player through death when keepInventory is off. On death, a copy
 * of the shoes worn in the feet slot is saved under a key in the player's persistent data. During
 * drops, the first dropped item matching that copy is removed so the shoes do not fall to the
 * ground. On the clone after a death, the saved stack is read from the old player and put into the
 * new player's feet slot. The three handlers share state only through that key and rely on the
 * game firing death, then drops, then clone.
 */
package net.alrinix.crcore.neoforge.event;

import net.alrinix.crcore.neoforge.CRItemsNeoForge;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Preserves Trainer Sprint Shoes through player death.
 */
public final class TrainerSprintShoesPersistenceNeoForge {
    /**
     * Persistent-data key holding the saved shoe stack, written by onLivingDeath and read by
     * onLivingDrops and onPlayerClone.
     */
    private static final String STORED_STACK_TAG = "crcore_trainer_sprint_shoes_death_backup";

    private TrainerSprintShoesPersistenceNeoForge() {
    }

    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        CompoundTag persistentData = player.getPersistentData();
        // Clears any backup left from an earlier death first, so a stale stack can never be
        // matched in drops or restored, even when this death stores nothing.
        persistentData.remove(STORED_STACK_TAG);

        // With keepInventory on, the shoes stay in the slot through vanilla, so nothing is stored.
        if (player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            return;
        }

        ItemStack wornShoes = player.getItemBySlot(EquipmentSlot.FEET);
        if (!isTrainerSprintShoes(wornShoes)) {
            return;
        }

        persistentData.put(STORED_STACK_TAG,
                wornShoes.copy().save(player.level().registryAccess()));
    }

    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        CompoundTag persistentData = player.getPersistentData();
        if (!persistentData.contains(STORED_STACK_TAG)) {
            return;
        }

        // A tag that fails to parse gives EMPTY, which is then compared against the drops.
        ItemStack wornShoes = ItemStack.parse(player.level().registryAccess(), persistentData.getCompound(STORED_STACK_TAG))
                .orElse(ItemStack.EMPTY);
        // Only the first matching drop is removed, so a second identical stack among the drops
        // still falls.
        ItemEntity shoeDrop = event.getDrops().stream()
                .filter(drop -> ItemStack.isSameItemSameComponents(drop.getItem(), wornShoes))
                .findFirst()
                .orElse(null);
        if (shoeDrop != null) {
            event.getDrops().remove(shoeDrop);
        }
    }

    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath()) {
            return;
        }

        CompoundTag persistentData = event.getOriginal().getPersistentData();
        // The new player starts with no backup, so only the old player's saved stack can be
        // restored.
        event.getEntity().getPersistentData().remove(STORED_STACK_TAG);

        if (!persistentData.contains(STORED_STACK_TAG)) {
            return;
        }

        CompoundTag stackTag = persistentData.getCompound(STORED_STACK_TAG);
        // Removed from the old player's data once read, so the same stack is not restored twice.
        persistentData.remove(STORED_STACK_TAG);

        ItemStack shoes = ItemStack.parse(
                        event.getEntity().level().registryAccess(), stackTag)
                .orElse(ItemStack.EMPTY);
        if (shoes.isEmpty()) {
            return;
        }

        // Boots already in the new player's feet slot go to the inventory, or are dropped into the
        // world when the inventory has no room.
        ItemStack displacedBoots = event.getEntity().getItemBySlot(EquipmentSlot.FEET);
        event.getEntity().setItemSlot(EquipmentSlot.FEET, shoes);
        if (!displacedBoots.isEmpty() && !event.getEntity().getInventory().add(displacedBoots)) {
            event.getEntity().drop(displacedBoots, false);
        }
    }

    private static boolean isTrainerSprintShoes(ItemStack stack) {
        // The empty check comes first, so an empty feet slot never counts as the shoes.
        return !stack.isEmpty() && stack.is(CRItemsNeoForge.TRAINER_SPRINT_SHOES.get());
    }
}
