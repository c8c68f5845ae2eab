// Stand-in for Minecraft 1.21.1's SimpleContainer: only the members this mod calls.
package net.minecraft.world;

import java.util.Arrays;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final List<ItemStack> items;

    public SimpleContainer(int size) {
        ItemStack[] a = new ItemStack[size];
        Arrays.fill(a, ItemStack.EMPTY);
        items = Arrays.asList(a);
    }

    @Override public int getContainerSize() { return items.size(); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); setChanged(); }
    /**
     * This does nothing here; the game's version notifies the container's listeners.
     */
    @Override public void setChanged() {}
}
