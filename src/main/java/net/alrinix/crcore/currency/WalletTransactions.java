/*
 * Converts coin items in a player's inventory to and from wallet balances. depositAll removes
 * every matching stack and credits the total. withdraw hands out coins up to the balance and
 * debits only what fitted in the inventory. Each move of at least one coin records a transfer in
 * WalletHistoryStorage with a translated label and currency name.
 */
package net.alrinix.crcore.currency;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class WalletTransactions {
    private WalletTransactions() {}

    private static Item coinItem(CurrencyType type) {
        ResourceLocation id = switch (type) {
            case REALMS -> ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "realms_coin");
            case CORRUPTED -> ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "corrupted_realms_coin");
        };
        // Looks the item up by id in the item registry on each call; stacks are then matched
        // against it by identity.
        return BuiltInRegistries.ITEM.get(id);
    }

    /**
     * Depose toutes les pieces (stack complet) du bon type depuis l'inventaire joueur.
     * @return montant total depose
     */
    public static int depositAll(ServerPlayer player, CurrencyType type) {
        Item coin = coinItem(type);
        Inventory inv = player.getInventory();

        int removed = 0;
        // Scans every slot the inventory reports and empties each matching stack entirely.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) continue;
            if (s.getItem() != coin) continue;

            // Counts add up as an int; for example, stacks of 64, 64, 64 and 10 give 202.
            removed += s.getCount();
            inv.setItem(i, ItemStack.EMPTY);
        }

        if (removed > 0) {
            WalletService.add(player, type, removed);

            // History (transfers)
            String stamp = WalletHistoryStorage.nowStamp();
            String cur = currencyName(type);
            String deposit = Component.translatable("crcore.wallet.popup.deposit").getString();
            WalletHistoryStorage.addTransfer(player, deposit + " - " + stamp, removed + " " + cur);

            inv.setChanged();
        }
        return removed;
    }

    
    public static int withdraw(ServerPlayer player, CurrencyType type, int amount) {
        if (amount <= 0) return 0;

        long bal = WalletService.get(player, type);
        if (bal <= 0) return 0;

        // Capped by the balance; for example, a balance of 150 and a request of 200 gives 150 to
        // hand out. The cast cannot overflow because the result never exceeds amount.
        int toGive = (int) Math.min(bal, amount);
        Item coin = coinItem(type);
        Inventory inv = player.getInventory();

        // Try to give stacks, tracking what actually fit in the inventory.
        int given = 0;
        while (toGive > 0) {
            // Coins go out in stacks of at most 64; for example, 150 goes out as 64, 64 and 22
            // while there is room.
            int give = Math.min(64, toGive);
            ItemStack stack = new ItemStack(coin, give);
            // inv.add shrinks the stack by what it placed, so the leftover count shows how much
            // went in. When nothing fits, the loop ends.
            boolean fullyAdded = inv.add(stack);

            int actuallyAdded = fullyAdded ? give : give - stack.getCount();
            if (actuallyAdded <= 0) break;

            given += actuallyAdded;
            toGive -= actuallyAdded;
        }

        if (given > 0) {
            // Only the coins actually given are debited, so a full inventory leaves the balance
            // unchanged.
            WalletService.add(player, type, -given);

            String stamp = WalletHistoryStorage.nowStamp();
            String cur = currencyName(type);
            String withdraw = Component.translatable("ui.cobblemonrealms.wallet.withdraw").getString();
            WalletHistoryStorage.addTransfer(player, withdraw + " - " + stamp, given + " " + cur);

            inv.setChanged();
        }
        return given;
    }

    private static String currencyName(CurrencyType type) {
    return Component.translatable(
            type == CurrencyType.REALMS ? "crcore.currency.realms" : "crcore.currency.corrupted"
    ).getString();
    }
}
