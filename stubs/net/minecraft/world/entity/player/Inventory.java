// Stand-in for Minecraft 1.21.1's Inventory: only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final List<ItemStack> items = filled(36), armor = filled(4), offhand = filled(1);
    private final List<List<ItemStack>> compartments = List.of(items, armor, offhand);
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; }

    private static List<ItemStack> filled(int size) {
        ItemStack[] a = new ItemStack[size];
        Arrays.fill(a, ItemStack.EMPTY);
        return Arrays.asList(a);
    }

    @Override public int getContainerSize() { return 41; }
    @Override public ItemStack getItem(int slot) {
        for (List<ItemStack> c : compartments) {
            if (slot < c.size()) return slot < 0 ? ItemStack.EMPTY : c.get(slot);
            slot -= c.size();
        }
        return ItemStack.EMPTY;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        for (List<ItemStack> c : compartments) {
            if (slot < c.size()) { c.set(slot, stack); return; }
            slot -= c.size();
        }
    }
    /**
     * Does nothing here, while Minecraft counts each change.
     */
    @Override public void setChanged() {}

    public ItemStack getSelected() { return items.get(selected); }
    private int firstEmpty() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Tops up matching main slots in index order; Minecraft first tries the selected slot and
        // the offhand.
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack s = items.get(i);
            if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, stack)) continue;
            int n = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
            if (n > 0) { s.grow(n); stack.shrink(n); }
        }
        for (int i = firstEmpty(); i >= 0 && !stack.isEmpty(); i = firstEmpty()) items.set(i, stack.split(stack.getMaxStackSize()));
        return stack.isEmpty();
    }
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }
    public int countItem(Item item) {
        int n = 0;
        for (List<ItemStack> c : compartments) for (ItemStack s : c) if (s.is(item)) n += s.getCount();
        return n;
    }
    public void replaceWith(Inventory other) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, other.getItem(i));
        selected = other.selected;
    }
    public void dropAll() {
        for (List<ItemStack> c : compartments)
            for (int i = 0; i < c.size(); i++) {
                if (!c.get(i).isEmpty()) player.drop(c.get(i), true, false);
                c.set(i, ItemStack.EMPTY);
            }
    }
}
