/*
 * Coin item whose use passes the held stack to WalletCoinDeposit.tryDeposit on the server when
 * WalletCoinDeposit.canDeposit allows it. Otherwise it falls back to ordinary item use.
 */
package net.alrinix.crcore.item;

import net.alrinix.crcore.wallet.WalletCoinDeposit;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Pièce Realms (ou corrompue): accroupi + utiliser dépose la pile dans le wallet. */
public final class RealmsCoinItem extends Item {
    public RealmsCoinItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (!WalletCoinDeposit.canDeposit(player, hand)) {
            // When no deposit applies, the item behaves like any plain item.
            return super.use(level, player, hand);
        }
        // The deposit itself happens only on the server side; the client just reports the use as
        // handled.
        if (player instanceof ServerPlayer serverPlayer) {
            WalletCoinDeposit.tryDeposit(serverPlayer, hand);
        }
        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server, so both sides treat the use as handled.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }
}
