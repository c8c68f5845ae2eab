// Stand-in for Minecraft 1.21.1's InventoryMenu: only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        // Where the inventory screen shows them: hotbar, main rows, armor (head first), offhand.
        for (int i = 0; i < inventory.getContainerSize(); i++)
            addSlot(new Slot(inventory, i, i < 36 ? 8 + i % 9 * 18 : i < 40 ? 8 : 77, i < 9 ? 142 : i < 36 ? 84 + (i / 9 - 1) * 18 : i < 40 ? 8 + (39 - i) * 18 : 62));
    }

    @Override public boolean stillValid(Player player) { return true; }
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
