/*
 * Turns a held stack of one of two coin items into wallet balance for a sneaking player.
 * canDeposit is the shared check: the player must be sneaking and holding either coin id.
 * tryDeposit repeats that check on the server, credits count × unit value to the matching currency
 * through WalletService, records a history entry, syncs the wallet to the client, empties the held
 * stack and shows an action bar message. Both coin kinds are worth 1 each, so the credited amount
 * equals the stack count.
 */
package net.alrinix.crcore.wallet;

import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletHistoryStorage;
import net.alrinix.crcore.currency.WalletService;
import net.alrinix.crcore.network.WalletServerLogic;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class WalletCoinDeposit {
    private WalletCoinDeposit() {}

    public static boolean canDeposit(Player player, InteractionHand hand) {
        // The sneak check comes first, so a player who is not sneaking never has the item
        // inspected.
        if (!player.isShiftKeyDown()) return false;

        ItemStack stack = player.getItemInHand(hand);
        return isRealmsCoin(stack) || isCorruptedCoin(stack);
    }

    public static boolean tryDeposit(ServerPlayer player, InteractionHand hand) {
        if (!canDeposit(player, hand)) return false;

        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) return false;

        boolean isRealms = isRealmsCoin(stack);
        boolean isCorrupted = isCorruptedCoin(stack);

        if (!isRealms && !isCorrupted) return false;

        int count = stack.getCount();
        // The corrupted coin is tested first; an item cannot match both ids. For example, 64 coins
        // × 1 gives 64.
        long unitValue = isCorrupted ? getCorruptedCoinValue() : getRealmsCoinValue();
        long amount = (long) count * unitValue;

        // Guards against crediting nothing when the count or the unit value is zero; the long
        // product cannot overflow an int count times 1.
        if (amount <= 0) return false;

        depositToWallet(player, amount, isCorrupted);

        // The whole held stack is removed only after the credit and history steps, so the hand
        // ends up empty.
        stack.shrink(count);

        feedback(player, amount, isCorrupted);
        return true;
    }

    private static boolean isRealmsCoin(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem())
                .equals(ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "realms_coin"));
    }

    private static boolean isCorruptedCoin(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem())
                .equals(ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "corrupted_realms_coin"));
    }

    private static long getRealmsCoinValue() {
        return 1L;
    }

    private static long getCorruptedCoinValue() {
        return 1L;
    }

    private static void depositToWallet(ServerPlayer player, long amount, boolean isCorrupted) {
        CurrencyType cur = isCorrupted ? CurrencyType.CORRUPTED : CurrencyType.REALMS;
        WalletService.add(player, cur, amount);

        String stamp = WalletHistoryStorage.nowStamp();
        // Labels are resolved to plain strings here, so history keeps the text as it was resolved
        // at deposit time.
        String curName = Component.translatable(cur == CurrencyType.REALMS
                ? "crcore.currency.realms"
                : "crcore.currency.corrupted").getString();

        String deposit = Component.translatable("crcore.wallet.popup.deposit").getString();
        // The entry title is the deposit label, a dash and the stamp; its value reads like "64 "
        // followed by the currency label.
        WalletHistoryStorage.addTransfer(player, deposit + " - " + stamp, amount + " " + curName);

        // The sync runs after both the balance and the history change, so the client receives
        // both.
        WalletServerLogic.sendSync(player);
    }

    private static void feedback(ServerPlayer player, long amount, boolean isCorrupted) {
        Component msg =
                Component.literal("▲ " + amount + " ")
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
                        .append(Component.translatable(isCorrupted
                                ? "crcore.wallet.deposited.corrupted"
                                : "crcore.wallet.deposited.realms"));

        // Passing true shows the message on the action bar instead of in chat.
        player.displayClientMessage(msg, true);
    }
}
