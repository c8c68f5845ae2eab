package net.alrinix.crcore.client.shop;

import net.alrinix.crcore.shop.ShopCurrency;
import net.alrinix.crcore.shop.ShopMode;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Display-only shop menu.
 * 27 "ghost" slots show the shop's items.
 * Disables moves/drags/clicks so nothing can transfer.
 */
public final class ShopMenu extends AbstractContainerMenu {

    /**
     * Must be assigned before any ShopMenu is built, since the constructor passes it to super.
     */
    public static MenuType<ShopMenu> TYPE;

    public final String npcId;
    public ShopMode mode;
    public int pageIndex;

    // Ghost inventory backing store (not used by vanilla ops; we prevent all transfers)
    public final SimpleContainer ghost = new SimpleContainer(9 * 3);
    public final SlotView[] slotViews   = new SlotView[9 * 3];

    public record SlotView(int itemCount, int unitPrice, ShopCurrency currency, int stock) {
        /**
         * Placeholder for unfilled slots: count 1, price 0, stock 0.
         */
        public static final SlotView EMPTY = new SlotView(1, 0, ShopCurrency.REALMS, 0);
    }

    /** Opens the first page of "pokestore1" in buy mode. */
    public ShopMenu(int id, Inventory inv) {
        this(id, inv, "pokestore1", ShopMode.BUY, 0);
    }

    public ShopMenu(int id, Inventory inv, String npcId, ShopMode mode, int pageIndex) {
        super(TYPE, id);
        this.npcId = npcId;
        this.mode = mode;
        this.pageIndex = pageIndex;

        // Filling every entry keeps slotViews free of nulls.
        for (int i = 0; i < slotViews.length; i++) slotViews[i] = SlotView.EMPTY;

        // 27 ghost slots (3x9 grid) at top-left (Y=45)
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                int i = r * 9 + c;
                // Slot positions step 18px: column 8 lands at x = 162, row 2 at y = 81.
                int x = 18 + c * 18;
                int y = 45 + r * 18;
                // Menu slot order: 0..26 ghost, 27..53 main inventory, 54..62 hotbar. clicked()
                // relies on ghost slots being first.
                addSlot(new GhostSlot(ghost, i, x, y));
            }
        }

        // Player inventory:
        // main rows 1..3 at Y=118..154, hotbar at Y=176
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                // r = 2, c = 8 gives inventory index 35, the last main slot.
                int i = 9 + r * 9 + c; // vanilla player inventory starts at 9
                int x = 18 + c * 18;
                int y = 118 + r * 18;
                addSlot(new Slot(inv, i, x, y));
            }
        }
        for (int c = 0; c < 9; c++) {
            int i = c; // hotbar slot indices 0..8
            int x = 18 + c * 18;
            int y = 176;
            addSlot(new Slot(inv, i, x, y));
        }
    }

    /** Reads npc id, mode and page from the buffer. */
    public static ShopMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        // Must read in the same order the server writes: npc id (at most 64 chars), mode, page.
        String npcId = buf.readUtf(64);
        ShopMode mode = buf.readEnum(ShopMode.class);
        int page = buf.readInt();
        return new ShopMenu(id, inv, npcId, mode, page);
    }

    /**
     * Always true, so the menu never closes on its own, e.g. because of the player's distance.
     */
    @Override public boolean stillValid(Player player) { return true; }

    /** Disable SHIFT-move */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    /** Disable drags */
    @Override public boolean canDragTo(Slot slot) { return false; }

    /** Disable PICKUP_ALL and any transfer clicks; allow regular clicks to just do nothing */
    @Override
    public void clicked(int slotId, int dragType, ClickType clickType, Player player) {
        // Negative or out-of-range ids return with no effect.
        if (slotId < 0 || slotId >= slots.size()) return;
        switch (clickType) {
            // These click types do nothing on any slot.
            case QUICK_MOVE, PICKUP_ALL, SWAP, THROW, CLONE, QUICK_CRAFT -> {
                // no-op
            }
            default -> {
                if (slotId >= 0 && slotId < 27) {
                    // ghost slot -> ignore
                    return;
                }
                if (slotId >= 27) {
                    // inventory -> ignore
                    return;
                }
                super.clicked(slotId, dragType, clickType, player);
            }
        }
    }

    /**
     * Disable double-click "collect to cursor" so vanilla never spreads this item
     * across all visible stacks in the container.
     */
    @Override
    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        return false;
    }

    /** Applies a slot's display data */
    public void applySlot(int slot, ItemStack template, int itemCount, int unitPrice, ShopCurrency currency, int stock) {
        // Out-of-range slots are ignored silently.
        if (slot < 0 || slot >= 27) return;
        ghost.setItem(slot, template);
        slotViews[slot] = new SlotView(itemCount, unitPrice, currency, stock);
    }

    public void clearSlots() {
        // Resets every slot to an empty item and the EMPTY view.
        for (int i = 0; i < 27; i++) {
            ghost.setItem(i, ItemStack.EMPTY);
            slotViews[i] = SlotView.EMPTY;
        }
    }

    /** Ghost slot: display-only items; no pickup/place/remove */
    private static final class GhostSlot extends Slot {
        /**
         * Refuses placement, pickup and removal, so nothing leaves or enters the ghost container.
         */
        GhostSlot(SimpleContainer c, int index, int x, int y) { super(c, index, x, y); }
        @Override public boolean mayPlace(ItemStack stack) { return false; }
        @Override public boolean mayPickup(Player player) { return false; }
        @Override public ItemStack remove(int amount) { return ItemStack.EMPTY; }
    }
}
