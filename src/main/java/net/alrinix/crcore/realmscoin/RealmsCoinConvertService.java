/*
 * Swaps every old realms coin in the player's main inventory for the same number of new coins. It
 * counts the old stacks, shrinks them until that count is used up, then adds one new stack holding
 * the total and reports it. An empty count sends the "none" message and changes nothing.
 */
package net.alrinix.crcore.realmscoin;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class RealmsCoinConvertService {

    private static final ResourceLocation OLD_ID = ResourceLocation.fromNamespaceAndPath("kubejs", "realms_coin");
    private static final ResourceLocation NEW_ID = ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "realms_coin");

    public static int countOldCoins(Player player) {
        Item oldItem = BuiltInRegistries.ITEM.get(OLD_ID);
        int total = 0;
        // Only the main items list is scanned, so coins in armor or offhand slots are neither
        // counted nor converted.
        for (ItemStack st : player.getInventory().items) {
            if (!st.isEmpty() && st.is(oldItem)) {
                total += st.getCount();
            }
        }
        return total;
    }

    public static void convertAll(ServerPlayer player) {
        Item oldItem = BuiltInRegistries.ITEM.get(OLD_ID);
        Item newItem = BuiltInRegistries.ITEM.get(NEW_ID);

        int total = countOldCoins(player);
        if (total <= 0) {
            player.sendSystemMessage(Component.translatable("crcore.realmscoin.none"));
            return;
        }

        int toRemove = total;

        for (int i = 0; i < player.getInventory().items.size(); i++) {
            ItemStack st = player.getInventory().items.get(i);
            if (st.isEmpty() || !st.is(oldItem)) continue;

            // Takes the smaller of what remains and the stack size. For example, with stacks of 64
            // and 10 and a total of 74, it takes 64 and then 10.
            int take = Math.min(toRemove, st.getCount());
            st.shrink(take);
            toRemove -= take;
            if (toRemove <= 0) break;
        }

        // A single ItemStack carries the whole total, even when the total is larger than one
        // stack's usual size.
        player.getInventory().add(new ItemStack(newItem, total));
        player.sendSystemMessage(Component.translatable("crcore.realmscoin.success", total));
    }
}
