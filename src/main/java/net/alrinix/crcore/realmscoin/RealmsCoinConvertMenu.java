/*
 * Container menu with no slots whose only job is syncing the player's count of old coins to the
 * client through a data slot. The count is read once when the menu is built and again whenever
 * refreshCount is called.
 */
package net.alrinix.crcore.realmscoin;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class RealmsCoinConvertMenu extends AbstractContainerMenu {
    /**
     * Must be assigned before any menu is constructed, because the constructor passes it to super.
     */
    public static MenuType<RealmsCoinConvertMenu> TYPE;

    private final DataSlot oldCount = DataSlot.standalone();

    public RealmsCoinConvertMenu(int id, Inventory inv) {
        super(TYPE, id);
        addDataSlot(oldCount);
        oldCount.set(RealmsCoinConvertService.countOldCoins(inv.player));
    }

    public int getOldCount() {
        return oldCount.get();
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public void refreshCount(Player player) {
        oldCount.set(RealmsCoinConvertService.countOldCoins(player));
    }
}
