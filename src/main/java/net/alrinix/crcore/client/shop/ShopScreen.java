/*
 * Client-side screen for an NPC shop that shows up to 27 shop slots from the menu's ghost
 * container and turns player clicks into shop action packets. The server's state payload arrives
 * through applyState, which rebuilds the slots, page count and mode-switch flag and then reapplies
 * each slot's chosen quantity. Right-click quantities live in selectedQty and are mirrored into
 * the ghost stack counts, which the tooltip and the send calls read back. Wallet balances are read
 * from WalletClientState statics and refreshed by a sync request on open and every 40 ticks.
 */
package net.alrinix.crcore.client.shop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alrinix.crcore.network.ShopPayloads;
import net.alrinix.crcore.network.WalletClientNet;
import net.alrinix.crcore.network.WalletNet;
import net.alrinix.crcore.shop.ShopCurrency;
import net.alrinix.crcore.shop.ShopMode;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class ShopScreen extends AbstractContainerScreen<ShopMenu> {

    
    /**
     * Background textures, picked by menu.mode in renderBg and drawn at the full 195x200 image
     * size.
     */
    private static final ResourceLocation TEX_BUY =
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "textures/gui/shop_buy.png");
    private static final ResourceLocation TEX_SELL =
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "textures/gui/shop_sell.png");

    /**
     * Each navigation button has a normal and a hover texture; TexturedHitboxButton swaps between
     * them by hover state.
     */
    private static final ResourceLocation TEX_BTN_PREV =
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "textures/gui/shop_btn_prev.png");
    private static final ResourceLocation TEX_BTN_PREV_HOVER =
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "textures/gui/shop_btn_prev_hover.png");

    private static final ResourceLocation TEX_BTN_NEXT =
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "textures/gui/shop_btn_next.png");
    private static final ResourceLocation TEX_BTN_NEXT_HOVER =
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "textures/gui/shop_btn_next_hover.png");

    private static final ResourceLocation TEX_BTN_SWITCH =
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "textures/gui/shop_btn_switch.png");
    private static final ResourceLocation TEX_BTN_SWITCH_HOVER =
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "textures/gui/shop_btn_switch_hover.png");

    /**
     * Right-click quantity steps. cycleQty keeps only the steps up to the slot's maximum and
     * appends that maximum if it is missing, so a maximum of 16 gives 1, 2, 5, 10, 16.
     */
    private static final int[] QTY_CYCLE = {1, 2, 5, 10, 25, 64};

    /**
     * Navigation button size and offsets, measured from the panel's leftPos and topPos in init.
     */
    private static final int NAV_W = 16;
    private static final int NAV_H = 13;

    private static final int NAV_Y = 101;
    private static final int NAV_PREV_X = 128;
    private static final int NAV_NEXT_X = 146;
    private static final int NAV_SWITCH_X = 164;

    /**
     * Set from the server and kept at least 1; the page buttons and the page label appear only
     * when it is above 1.
     */
    private int pageCount = 1;

    private TexturedHitboxButton btnPrev;
    private TexturedHitboxButton btnNext;

    /**
     * Counts container ticks and wraps to 0 each time it reaches 40, when a wallet sync is
     * requested.
     */
    private int walletSyncTicker = 0;

    /**
     * Maps a shop slot index to its chosen quantity. A missing entry means 1, and entries for
     * slots that become empty are removed after each state update.
     */
    private final Map<Integer, Integer> selectedQty = new HashMap<>();

    private static final ResourceLocation REALMS_COIN_ID =
            ResourceLocation.parse("cobblemonrealms:realms_coin");

    private static final ResourceLocation CORRUPTED_COIN_ID =
            ResourceLocation.parse("cobblemonrealms:corrupted_realms_coin");

    /**
     * Any currency other than CORRUPTED maps to the realms coin. A null registry result gives
     * ItemStack.EMPTY, and callers skip drawing the icon in that case.
     */
    public ItemStack currencyIconStack(ShopCurrency cur) {

        ResourceLocation id = (cur == ShopCurrency.CORRUPTED) ? CORRUPTED_COIN_ID : REALMS_COIN_ID;
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null) return ItemStack.EMPTY;

        return new ItemStack(item);
    }

    public ShopScreen(ShopMenu menu, Inventory inv, Component title) {

        // The title passed in is dropped; renderLabels draws a title that depends on the mode.
        super(menu, inv, Component.empty());
        this.imageWidth = 195;
        this.imageHeight = 200;
    }

    /**
     * Ignores indexes outside 0..26 and empty ghost slots. The quantity is clamped to
     * 1..maxQtyForSlot. The shown count is bundle size times quantity, capped at the stack size,
     * so bundle 4, quantity 10 and stack size 64 give 40.
     */
    private void setGhostCount(int slotIndex, int qty) {
        if (slotIndex < 0 || slotIndex >= 27) return;

        ItemStack cur = menu.ghost.getItem(slotIndex);
        if (cur.isEmpty()) return;

        int max = maxQtyForSlot(slotIndex, cur);
        int clamped = Math.max(1, Math.min(max, qty));

        // The ghost stack shows the bundle size times the selected quantity.
        int bundleCount = Math.max(1, menu.slotViews[slotIndex].itemCount());
        int visibleCount = Math.max(1, Math.min(cur.getMaxStackSize(), bundleCount * clamped));

        // The ghost stack count is both what the slot displays and what the tooltip reads as the
        // item total, so it must be rewritten whenever the quantity changes.
        ItemStack next = cur.copyWithCount(visibleCount);
        menu.ghost.setItem(slotIndex, next);
        menu.ghost.setChanged();
    }

    private Component currencyFullName(ShopCurrency cur) {
        return (cur == ShopCurrency.CORRUPTED)
                ? Component.translatable("crcore.currency.corrupted")
                : Component.translatable("crcore.currency.realms");
    }

    private static final Component TITLE_BUY =
            Component.translatable("gui.cobblemonrealms.shop.title.buy");

    private static final Component TITLE_SELL =
            Component.translatable("gui.cobblemonrealms.shop.title.sell");

    private Component currentTitle() {
        return (menu.mode == ShopMode.SELL) ? TITLE_SELL : TITLE_BUY;
    }

    @Override
    public ShopMenu getMenu() {
        return this.menu;
    }

    
    /**
     * Payloads for another NPC are ignored, with both ids normalized the same way. Mode and slot
     * views must be set before syncQuantitiesAfterState, because maxQtyForSlot reads both. The nav
     * buttons are updated last so they see the new pageCount and canSwitchMode.
     */
    public void applyState(ShopPayloads.ShopStateS2C payload) {
        if (!normalizeNpcId(menu.npcId).equals(normalizeNpcId(payload.npcId()))) return;

        menu.mode = payload.mode();
        menu.pageIndex = payload.pageIndex();
        this.pageCount = Math.max(1, payload.pageCount());
        this.canSwitchMode = payload.canSwitchMode();

        // Slots are cleared first, so any index the payload leaves out or marks absent ends up
        // empty.
        menu.clearSlots();

        ShopPayloads.SlotView[] slots = payload.slots();
        // Only the first 27 views are used; extra entries in the payload are ignored.
        for (int i = 0; i < Math.min(27, slots.length); i++) {
            ShopPayloads.SlotView s = slots[i];
            if (!s.present()) continue;

            Item item = BuiltInRegistries.ITEM.get(
                    ResourceLocation.parse(s.itemId())
            );
            if (item == null) continue;

            // The prototype count is at least 1 so the stack is never empty, while applySlot still
            // receives the raw itemCount.
            ItemStack proto = new ItemStack(item, Math.max(1, s.itemCount()));
            menu.applySlot(i, proto, s.itemCount(), s.unitPrice(), s.currency(), s.stock());
        }

        syncQuantitiesAfterState();
        updateNavButtonsVisibility();
    }

    /**
     * Removes out-of-range entries and entries for now-empty slots, then re-clamps and redraws
     * every occupied slot. The stored quantity is not lowered here, so it can exceed a new
     * maximum; cycleQty handles that case by restarting from 1.
     */
    private void syncQuantitiesAfterState() {
        selectedQty.entrySet().removeIf(e -> {
            int slot = e.getKey();
            if (slot < 0 || slot >= 27) return true;
            return menu.ghost.getItem(slot).isEmpty();
        });

        for (int i = 0; i < 27; i++) {
            ItemStack st = menu.ghost.getItem(i);
            if (st.isEmpty()) continue;
            int qty = getSelectedQty(i);
            setGhostCount(i, qty);
        }
    }

    /**
     * The buttons are null until init creates them, and applyState can run before that, so each
     * one is checked.
     */
    private void updateNavButtonsVisibility() {
        boolean showPages = pageCount > 1;
        if (btnPrev != null) btnPrev.visible = showPages;
        if (btnNext != null) btnNext.visible = showPages;
        if (btnSwitch != null) btnSwitch.visible = canSwitchMode;

    }

    /**
     * Clears every choice and sets each occupied ghost slot back to quantity 1, which shows
     * exactly one bundle.
     */
    public void resetQuantities() {
        selectedQty.clear();
        for (int i = 0; i < 27; i++) {
            ItemStack st = menu.ghost.getItem(i);
            if (st.isEmpty()) continue;
            setGhostCount(i, 1);
        }
    }

    public int getSelectedQty(int slotIndex) {
        return selectedQty.getOrDefault(slotIndex, 1);
    }

    /**
     * Advances to the next allowed step and wraps at the end. With a maximum of 16, the value 10
     * becomes 16 and 16 becomes 1. A stored value that is not a step, such as 3, jumps to the
     * first step. An empty slot returns 1 and stores nothing.
     */
    private int cycleQty(int slotIndex) {
        ItemStack stack = menu.ghost.getItem(slotIndex);
        if (stack.isEmpty()) return 1;

        int max = maxQtyForSlot(slotIndex, stack);
        int cur = getSelectedQty(slotIndex);

        List<Integer> steps = new ArrayList<>();
        for (int v : QTY_CYCLE) {
            if (v <= max) steps.add(v);
        }
        if (!steps.contains(max)) steps.add(max);

        // A stored quantity above the current maximum, left over from an earlier state, restarts
        // the cycle at 1.
        if (cur > max) cur = 1;

        int idx = steps.indexOf(cur);
        int next = (idx >= 0) ? steps.get((idx + 1) % steps.size()) : steps.get(0);

        selectedQty.put(slotIndex, next);
        return next;
    }

    /**
     * In SELL, the maximum is how many of the item the player holds, capped at the stack size, or
     * 1 if they hold none. In BUY, it is how many bundles fit in one stack: bundle 16 with stack
     * 64 gives 4, and a bundle larger than a stack gives 0, which is raised to 1.
     */
    private int maxQtyForSlot(int slotIndex, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 1;

        if (menu.mode == ShopMode.SELL) {

            int has = clientCountItem(stack.getItem());
            if (has <= 0) return 1;
            return Math.min(stack.getMaxStackSize(), has);

        } else {
            int bundleCount = Math.max(1, menu.slotViews[slotIndex].itemCount());
            return Math.max(1, stack.getMaxStackSize() / bundleCount);
        }
    }

    @Override
    protected void init() {
        // super.init computes leftPos and topPos, so it must run before the buttons are placed.
        super.init();

        // Navigation actions send slot -1 and quantity 1 because they do not target a shop slot.
        btnPrev = new TexturedHitboxButton(leftPos + NAV_PREV_X, topPos + NAV_Y, NAV_W, NAV_H,
                TEX_BTN_PREV, TEX_BTN_PREV_HOVER,
                () -> sendAction(ShopPayloads.Action.PAGE_PREV, -1, 1));

        btnNext = new TexturedHitboxButton(leftPos + NAV_NEXT_X, topPos + NAV_Y, NAV_W, NAV_H,
                TEX_BTN_NEXT, TEX_BTN_NEXT_HOVER,
                () -> sendAction(ShopPayloads.Action.PAGE_NEXT, -1, 1));

        btnSwitch = new TexturedHitboxButton(leftPos + NAV_SWITCH_X, topPos + NAV_Y, NAV_W, NAV_H,
                TEX_BTN_SWITCH, TEX_BTN_SWITCH_HOVER,
                () -> sendAction(ShopPayloads.Action.SWITCH_MODE, -1, 1));

        addRenderableWidget(btnPrev);
        addRenderableWidget(btnNext);
        addRenderableWidget(btnSwitch);

        updateNavButtonsVisibility();
        // Requests balances as soon as the screen opens instead of waiting for the first 40-tick
        // sync.
        WalletClientNet.requestSync();
    }

    /**
     * Takes the mode and page from the menu when the call is made, so each action reports the
     * state the player is currently looking at.
     */
    void sendAction(ShopPayloads.Action action, int slotIndex, int qty) {
        String npc = normalizeNpcId(menu.npcId);

        WalletNet.sendToServer(new ShopPayloads.ShopActionC2S(
                npc,
                menu.mode,
                action,
                menu.pageIndex,
                slotIndex,
                qty
        ));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {

        // Slots at index 27 and above consume the click and do nothing, so those items cannot be
        // moved from this screen.
        Slot hovered = this.hoveredSlot;
        if (hovered != null && hovered.index >= 27) {
            return true;
        }

        if (hovered != null && hovered.index >= 0 && hovered.index < 27) {
            int slot = hovered.index;
            ItemStack stack = hovered.getItem();
            if (stack.isEmpty()) return true;

            // Right-click cycles the quantity, updates the ghost count and sends the new quantity.
            // Left-click opens ShopConfirmScreen for the slot, and middle-click sends the stored
            // quantity. Any other button is swallowed.
            if (button == 1) {
                int qty = cycleQty(slot);
                setGhostCount(slot, qty);
                sendAction(ShopPayloads.Action.ITEM_RIGHT_CLICK, slot, qty);
                return true;

            } else if (button == 0) {

                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                mc.setScreen(new ShopConfirmScreen(this, slot));
                return true;

            } else if (button == 2) {

                sendAction(ShopPayloads.Action.ITEM_MIDDLE_CLICK, slot, getSelectedQty(slot));
                return true;
            }
            return true;
        }

        // Only clicks outside every slot reach super, which is how the navigation buttons receive
        // their presses.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        ResourceLocation tex = (menu.mode == ShopMode.SELL) ? TEX_SELL : TEX_BUY;
        // The texture size passed equals the drawn size, so the image is drawn 1:1 with no
        // scaling.
        g.blit(tex, leftPos, topPos, 0, 0, imageWidth, imageHeight, imageWidth, imageHeight);
    }

    /**
     * Consumes every drag, so drag gestures never reach the container's slot handling.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {

        return true;
    }

    /**
     * Scrolling is consumed over any slot or anywhere inside the panel; only scrolling outside it
     * reaches super.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {

        Slot hovered = this.hoveredSlot;
        if (hovered != null) return true;

        if (mouseX >= leftPos && mouseX < leftPos + imageWidth
                && mouseY >= topPos && mouseY < topPos + imageHeight) {
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draw order matters: background, then slots, widgets and labels from super, then the
        // balance box, and the tooltip last so it sits on top.
        renderBg(g, partialTick, mouseX, mouseY);

        super.render(g, mouseX, mouseY, partialTick);

        renderBalancesWidget(g);

        renderTooltip(g, mouseX, mouseY);
    }

    /**
     * Coordinates here are relative to the panel. The title is centred within x 40..155, a
     * 115-pixel band, so a 60-pixel title starts at 40 + 27 = 67, and a wider one starts at 40.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        Component title = currentTitle();

        int titleW = font.width(title);

        int minX = 40;
        int maxX = imageWidth - 40;
        int areaW = Math.max(0, maxX - minX);

        int titleX = minX + Math.max(0, (areaW - titleW) / 2);
        int titleY = 25;

        // A scale of 1.0 leaves the title size unchanged; the push and pop keep the pose untouched
        // for later drawing.
        float scale = 1.0f;

        g.pose().pushPose();
        g.pose().scale(scale, scale, 1.0f);

        int sx = Math.round(titleX / scale);
        int sy = Math.round(titleY / scale);

        g.drawString(this.font, title, sx, sy, 0xFFFFFF);

        g.pose().popPose();

        // The page label is right-aligned to end at x 124, just left of the previous button at
        // 128. Pages are 0-based, so pageIndex 1 of 5 shows "2/5".
        if (pageCount > 1) {
            String pageTxt = (menu.pageIndex + 1) + "/" + pageCount;
            int pageW = font.width(pageTxt);
            int pageX = 124 - pageW;
            int pageY = 104;
            g.drawString(this.font, Component.literal(pageTxt), pageX, pageY, 0xFFFFFF);
        }
    }

    /**
     * Draws a 54x34 box 8 pixels right of the panel, moved back so it stays at least 4 pixels
     * inside the screen. It shows the two wallet balances from WalletClientState with their coin
     * icons.
     */
    private void renderBalancesWidget(GuiGraphics g) {
        if (this.minecraft == null || this.minecraft.player == null) return;

        long rc = net.alrinix.crcore.client.wallet.WalletClientState.realmsBalance;
        long crc = net.alrinix.crcore.client.wallet.WalletClientState.corruptedBalance;

        int w = 54;
        int h = 34;

        int x = leftPos + imageWidth + 8;
        int y = topPos + 40;

        if (x + w > this.width - 4) x = this.width - w - 4;
        if (y + h > this.height - 4) y = this.height - h - 4;

        int bg = 0xCC000000;
        int border = 0x55FFFFFF;

        g.fill(x, y, x + w, y + h, bg);

        // Four one-pixel fills form the border over the translucent background.
        g.fill(x, y, x + w, y + 1, border);
        g.fill(x, y + h - 1, x + w, y + h, border);
        g.fill(x, y, x + 1, y + h, border);
        g.fill(x + w - 1, y, x + w, y + h, border);

        // 0.75 scale shrinks a 16-pixel item icon to 12 pixels so it fits beside the balance text
        // at x + 18.
        float scale = 0.75f;

        ItemStack rcIcon = currencyIconStack(ShopCurrency.REALMS);
        if (!rcIcon.isEmpty()) {
            g.pose().pushPose();
            g.pose().translate(x + 4, y + 4, 0);
            g.pose().scale(scale, scale, 1f);
            g.renderFakeItem(rcIcon, 0, 0);
            g.pose().popPose();
        }
        g.drawString(this.font, Component.literal(String.valueOf(rc)), x + 18, y + 6, 0xFFFFFF);

        ItemStack crcIcon = currencyIconStack(ShopCurrency.CORRUPTED);
        if (!crcIcon.isEmpty()) {
            g.pose().pushPose();
            g.pose().translate(x + 4, y + 18, 0);
            g.pose().scale(scale, scale, 1f);
            g.renderFakeItem(crcIcon, 0, 0);
            g.pose().popPose();
        }
        g.drawString(this.font, Component.literal(String.valueOf(crc)), x + 18, y + 20, 0xFFFFFF);
    }

    /**
     * Slots outside the shop, or with an empty stack or view, fall back to the standard tooltip.
     * Shop slots get the name with the ghost total, the item's own extra lines, price, stock,
     * warnings and click hints.
     */
    @Override
    protected void renderTooltip(GuiGraphics g, int mouseX, int mouseY) {
        Slot hovered = this.hoveredSlot;
        if (hovered == null || hovered.index < 0 || hovered.index >= 27) {
            super.renderTooltip(g, mouseX, mouseY);
            return;
        }

        ShopMenu.SlotView view = menu.slotViews[hovered.index];
        ItemStack stack = hovered.getItem();
        if (stack.isEmpty() || view == null || view == ShopMenu.SlotView.EMPTY) {
            super.renderTooltip(g, mouseX, mouseY);
            return;
        }

        int qty = getSelectedQty(hovered.index);
        int totalItems = stack.getCount();
        // The cast to long happens before the multiply so a large price times quantity cannot
        // overflow int. A unit price of 50 with quantity 3 gives 150.
        long total = (long) view.unitPrice() * qty;

        Component nameLine = Component.literal(stack.getHoverName().getString() + " x" + totalItems)
                .withStyle(ChatFormatting.WHITE);

        Component moneyName = currencyFullName(view.currency()).copy()
                .withStyle(view.currency() == ShopCurrency.CORRUPTED ? ChatFormatting.DARK_PURPLE : ChatFormatting.GOLD);

        Component priceLine = Component.translatable("tooltip.cobblemonrealms.shop.price_label")
                .withStyle(ChatFormatting.WHITE)
                .append(Component.literal(String.valueOf(total)).withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD))
                .append(Component.literal(" ").withStyle(ChatFormatting.WHITE))
                .append(Component.literal("(").withStyle(ChatFormatting.DARK_GRAY))
                .append(moneyName)
                .append(Component.literal(")").withStyle(ChatFormatting.DARK_GRAY));

        List<Component> lines = new ArrayList<>();
        lines.add(nameLine);

        if (minecraft != null) {
            TooltipFlag.Default flag =
                    minecraft.options.advancedItemTooltips ? TooltipFlag.Default.ADVANCED : TooltipFlag.Default.NORMAL;

            Item.TooltipContext ctx = Item.TooltipContext.of(minecraft.level);
            List<Component> vanilla = stack.getTooltipLines(ctx, minecraft.player, flag);

            // Skip the vanilla name line; our own name line replaces it.
            if (vanilla.size() > 1) {
                for (int i = 1; i < vanilla.size(); i++) lines.add(vanilla.get(i));
            }
        }

        lines.add(Component.literal(""));
        lines.add(priceLine);

        // Positive stock shows the remaining count. In SELL, zero stock shows the buyback notice.
        // In every other case no stock line is added.
        if (view.stock() > 0) {
            lines.add(Component.literal(""));

            int remaining = view.stock();

            ChatFormatting stockColor = stockColorFor(remaining);

            Component stockLine = Component.translatable("tooltip.cobblemonrealms.shop.stock_remaining")
                    .withStyle(ChatFormatting.WHITE)
                    .append(Component.literal(String.valueOf(remaining))
                            .withStyle(stockColor, ChatFormatting.BOLD));

            lines.add(stockLine);

        } else if (menu.mode == ShopMode.SELL && view.stock() == 0) {
            lines.add(Component.literal(""));
            lines.add(Component.translatable("tooltip.cobblemonrealms.shop.buyback_unavailable")
                    .withStyle(ChatFormatting.RED));
        }

        // Funds are the wallet plus loose coins in the inventory, and the funds warning only
        // appears for positive prices. The fit check uses the ghost count, i.e. the full number of
        // items being bought. In SELL, the warning appears when the player holds fewer items than
        // the ghost total.
        if (menu.mode == ShopMode.BUY) {
            long funds = getClientFunds(view.currency());
            if (view.unitPrice() > 0 && total > funds) lines.add(redTooltip("tooltip.cobblemonrealms.shop.not_enough_funds"));

            if (!clientCanFit(stack, qty)) lines.add(redTooltip("tooltip.cobblemonrealms.shop.inventory_full"));

        } else if (menu.mode == ShopMode.SELL) {
            Item item = stack.getItem();
            int has = clientCountItem(item);
            if (has < totalItems) lines.add(redTooltip("tooltip.cobblemonrealms.shop.missing_items"));
        }

        lines.add(Component.literal(""));
        lines.add(Component.translatable("tooltip.cobblemonrealms.shop.hint.left").withStyle(ChatFormatting.YELLOW));
        lines.add(Component.translatable("tooltip.cobblemonrealms.shop.hint.middle").withStyle(ChatFormatting.YELLOW));
        lines.add(Component.translatable("tooltip.cobblemonrealms.shop.hint.right").withStyle(ChatFormatting.YELLOW));

        g.renderComponentTooltip(font, lines, mouseX, mouseY);

        // Recompute the tooltip position to draw the currency icon next to the price line.
        int maxW = 0;
        for (Component line : lines) {
            int w = font.width(line);
            if (w > maxW) maxW = w;
        }

        int tx = mouseX + 12;
        int ty = mouseY - 12;

        int tooltipH = 8;
        if (lines.size() > 1) tooltipH += 2 + (lines.size() - 1) * 10;

        if (tx + maxW > this.width) tx = mouseX - 28 - maxW;
        if (ty + tooltipH + 6 > this.height) ty = this.height - tooltipH - 6;
        if (ty < 4) ty = 4;

        // The price line follows the name, the item's extra lines and a blank line. The fallback
        // index 2 is used only if it is not found.
        int priceLineIndex = lines.indexOf(priceLine);
        if (priceLineIndex < 0) priceLineIndex = 2;

        int lineY = ty + 8 + priceLineIndex * 10;
        ItemStack icon = currencyIconStack(view.currency());
        if (!icon.isEmpty()) {
            int priceW = font.width(priceLine);
            int iconX = tx + 2 + priceW;
            // The icon sits just right of the price text, 8 pixels above the line position.
            // Translating along z lifts it so it draws over the tooltip background.
            int iconY = lineY - 8;

            g.pose().pushPose();
            g.pose().translate(0, 0, 500);
            float scale = 0.75f;
            g.pose().translate(iconX, iconY, 500);
            g.pose().scale(scale, scale, 1f);
            g.renderFakeItem(icon, 0, 0);
            g.pose().popPose();
        }
    }

    /**
     * Five or fewer is red, 6 to 10 gold, 11 to 20 yellow and more than 20 green, so 8 gives gold.
     */
    private static ChatFormatting stockColorFor(int remaining) {
        if (remaining <= 0) return ChatFormatting.RED;
        if (remaining <= 5) return ChatFormatting.RED;
        if (remaining <= 10) return ChatFormatting.GOLD;
        if (remaining <= 20) return ChatFormatting.YELLOW;
        return ChatFormatting.GREEN;
    }

    /**
     * Null becomes an empty string. Otherwise the id is trimmed, cut to 64 characters, and
     * stripped of everything except letters, digits, underscore and hyphen, so " npc.01 " becomes
     * "npc01". Cutting first keeps the result at 64 characters or fewer.
     */
    private static String normalizeNpcId(String npcId) {
        if (npcId == null) return "";
        String s = npcId.trim();
        if (s.length() > 64) s = s.substring(0, 64);
        return s.replaceAll("[^a-zA-Z0-9_\\-]", "");
    }

    /**
     * Label-less button that runs its Runnable when pressed and draws the hover texture while
     * hovered; it adds nothing to narration.
     */
    private static final class TexturedHitboxButton extends AbstractButton {

        private final Runnable onPress;
        private final ResourceLocation normalTex;
        private final ResourceLocation hoverTex;

        private TexturedHitboxButton(int x, int y, int w, int h, ResourceLocation normalTex, ResourceLocation hoverTex, Runnable onPress) {
            super(x, y, w, h, Component.empty());
            this.normalTex = normalTex;
            this.hoverTex = hoverTex;
            this.onPress = onPress;
        }

        @Override
        public void onPress() {
            if (onPress != null) onPress.run();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            boolean hover = isHovered();
            ResourceLocation tex = hover ? hoverTex : normalTex;
            // The texture is read as 16x12, and width by height pixels of it are drawn at the
            // button position.
            g.blit(tex, getX(), getY(), 0, 0, width, height, 16, 12);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {

        }
    }

    /**
     * Within this class it is only read and written through its getter and setter.
     */
    private int refreshTicker = 0;

    /**
     * True until the first state payload says otherwise, so the switch button is shown by default.
     */
    private boolean canSwitchMode = true;

    private TexturedHitboxButton btnSwitch;

    public int getRefreshTicker() {
        return refreshTicker;
    }

    public void setRefreshTicker(int refreshTicker) {
        this.refreshTicker = refreshTicker;
    }

    @Override
    protected void containerTick() {
        super.containerTick();

        walletSyncTicker++;
        // At the standard 20 client ticks per second, this requests a wallet sync about every two
        // seconds.
        if (walletSyncTicker >= 40) {
            walletSyncTicker = 0;
            WalletClientNet.requestSync();
        }
    }

    /**
     * Spendable funds are the wallet balance for the currency plus coins of that currency carried
     * in the inventory.
     */
    private long getClientFunds(ShopCurrency currency) {
        long wallet = (currency == ShopCurrency.CORRUPTED)
                ? net.alrinix.crcore.client.wallet.WalletClientState.corruptedBalance
                : net.alrinix.crcore.client.wallet.WalletClientState.realmsBalance;

        long invCoins = countInventoryCoins(currency);
        return wallet + invCoins;
    }

    /**
     * Adds up the counts of every stack of the matching coin item across all slots the inventory
     * reports. It returns 0 when there is no player or the coin item is not registered.
     */
    private long countInventoryCoins(ShopCurrency currency) {
        if (minecraft == null || minecraft.player == null) return 0L;

        ResourceLocation id = (currency == ShopCurrency.CORRUPTED) ? CORRUPTED_COIN_ID : REALMS_COIN_ID;

        Item coin = BuiltInRegistries.ITEM.get(id);
        if (coin == null) return 0L;

        Inventory inv = minecraft.player.getInventory();
        long total = 0L;

        for (int i = 0; i < inv.getContainerSize(); i++) {
            var s = inv.getItem(i);
            if (s.isEmpty()) continue;
            if (s.getItem() == coin) total += s.getCount();
        }

        return total;
    }

    /**
     * Simulates placing the stack's full count into the first 36 inventory slots. An empty slot
     * takes up to a full stack, and a matching stack with the same components takes its free
     * space. Placing 40 items with one matching stack at 50/64 leaves 26, which the next empty
     * slot absorbs, so it returns true. Returns false when there is no player.
     */
    private boolean clientCanFit(ItemStack stack, int qty) {
        if (minecraft == null || minecraft.player == null) return false;
        Inventory inv = minecraft.player.getInventory();
        if (stack.isEmpty() || qty <= 0) return false;

        int left = stack.getCount();
        int max = Math.min(36, inv.getContainerSize());

        for (int i = 0; i < max; i++) {
            ItemStack s = inv.getItem(i);

            if (s.isEmpty()) {
                left -= Math.min(stack.getMaxStackSize(), left);
            } else if (ItemStack.isSameItemSameComponents(s, stack)) {
                int space = Math.max(0, s.getMaxStackSize() - s.getCount());
                if (space > 0) left -= Math.min(space, left);
            }

            if (left <= 0) return true;
        }

        return left <= 0;
    }

    /**
     * Matches by item type only, ignoring components, and adds counts across every inventory slot.
     */
    private int clientCountItem(Item item) {
        if (minecraft == null || minecraft.player == null) return 0;
        Inventory inv = minecraft.player.getInventory();
        int total = 0;

        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) continue;
            if (s.getItem() == item) total += s.getCount();
        }
        return total;
    }

    private Component redTooltip(String key) {
        return Component.translatable(key).withStyle(ChatFormatting.RED);
    }

}
