/*
 * Shows a modal confirmation over a ShopScreen for one ghost slot, reading the slot's item, price
 * view and the parent's selected quantity on every frame. It draws the action, item, total and
 * currency icon on a centred 180x92 panel. Confirm sends a CONFIRM action with the current
 * quantity, and cancel sends CANCEL with quantity 1. Both buttons then return to the parent
 * screen. Closing returns to the parent without sending anything.
 */
package net.alrinix.crcore.client.shop;

import net.alrinix.crcore.network.ShopPayloads;
import net.alrinix.crcore.network.WalletNet;
import net.alrinix.crcore.shop.ShopCurrency;
import net.alrinix.crcore.shop.ShopMode;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class ShopConfirmScreen extends Screen {

    private static final ResourceLocation TEX_CONFIRM =
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "textures/gui/shop_confirm.png");

    private final ShopScreen parent;
    private final int slotIndex;

    public ShopConfirmScreen(ShopScreen parent, int slotIndex) {
        super(Component.translatable("gui.cobblemonrealms.shop.confirm.title"));
        this.parent = parent;
        this.slotIndex = slotIndex;
    }

    @Override
    protected void init() {
        // The panel size and centring are repeated in render and must stay equal to these values,
        // or the buttons will sit off the panel; for example, a width of 427 gives x = (427 - 180)
        // / 2 = 123.
        int w = 180, h = 92;
        int x = (width - w) / 2;
        int y = (height - h) / 2;

        addRenderableWidget(Button.builder(Component.translatable("crcore.shop.confirm.confirm"), b -> {
            // The quantity is read at click time, so any change made in the parent after this
            // screen opened is the one sent.
            int qty = parent.getSelectedQty(slotIndex);
            WalletNet.sendToServer(new ShopPayloads.ShopActionC2S(
                    parent.getMenu().npcId, parent.getMenu().mode, ShopPayloads.Action.CONFIRM,
                    parent.getMenu().pageIndex, slotIndex, qty
            ));
            Minecraft.getInstance().setScreen(parent);
        }).bounds(x + 10, y + h - 28, 78, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("crcore.shop.confirm.cancel"), b -> {
            WalletNet.sendToServer(new ShopPayloads.ShopActionC2S(
                    parent.getMenu().npcId, parent.getMenu().mode, ShopPayloads.Action.CANCEL,
                    parent.getMenu().pageIndex, slotIndex, 1
            ));
            Minecraft.getInstance().setScreen(parent);
        }).bounds(x + w - 88, y + h - 28, 78, 20).build());
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }

    /**
     * The default background is not drawn; render paints its own translucent dim layer instead.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) { /* no blur */ }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Alpha 0xA0 darkens the whole screen behind the panel.
        g.fill(0, 0, this.width, this.height, 0xA0000000);
        int w = 180, h = 92;
        int x = (width - w) / 2;
        int y = (height - h) / 2;

        g.blit(TEX_CONFIRM, x, y, 0, 0, w, h, w, h);

        ItemStack stack = parent.getMenu().ghost.getItem(slotIndex);
        ShopMenu.SlotView view = parent.getMenu().slotViews[slotIndex];
        int qty = parent.getSelectedQty(slotIndex);
        // A null view falls back to a unit price of 0 and the REALMS currency, so the total shows
        // 0.
        int unit = (view == null ? 0 : view.unitPrice());
        // Widening to long before multiplying keeps large totals exact; for example, 2,000,000,000
        // x 2 would overflow an int.
        long total = (long) unit * qty;

        ShopMode mode = parent.getMenu().mode;
        ShopCurrency cur = view == null ? ShopCurrency.REALMS : view.currency();

        Component action = (mode == ShopMode.SELL)
                ? Component.translatable("crcore.shop.confirm.sell").withStyle(ChatFormatting.RED, ChatFormatting.BOLD)
                : Component.translatable("crcore.shop.confirm.buy").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD);

        Component itemLine = Component.literal(stack.getHoverName().getString() + " x" + qty)
                .withStyle(ChatFormatting.WHITE);

        Component line1 = Component.empty().append(action).append(Component.literal(" ")).append(itemLine);

        Component totalLabel = Component.translatable("crcore.shop.confirm.total_label").withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD);
        Component totalValue = Component.literal(String.valueOf(total)).withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD);

        g.drawString(font, title.copy().withStyle(ChatFormatting.BOLD), x + 10, y + 10, 0xFFFFFF);
        g.drawString(font, line1, x + 10, y + 32, 0xFFFFFF);

        int tx = x + 10, ty = y + 50;
        g.drawString(font, totalLabel, tx, ty, 0xFFFFFF);
        int labelW = font.width(totalLabel);
        int valueX = tx + labelW + 4;
        g.drawString(font, totalValue, valueX, ty, 0xFFFFFF);

        ItemStack coinIcon = parent.currencyIconStack(cur);
        if (!coinIcon.isEmpty()) {
            // The icon is placed 2 pixels after the end of the total's text.
            int iconX = valueX + font.width(totalValue) + 2;
            int iconY = ty - 2;
            g.pose().pushPose();
            // The z shift of 500 lifts the item above the panel and text, and the 0.75 scale draws
            // a 16-pixel item at 12 pixels.
            g.pose().translate(0, 0, 500);
            float scale = 0.75f;
            g.pose().translate(iconX, iconY - 0.5f, 0);
            g.pose().scale(scale, scale, 1f);
            g.renderFakeItem(coinIcon, 0, 0);
            g.pose().popPose();
        }

        // Widgets are rendered last so the buttons appear on top of the panel.
        super.render(g, mouseX, mouseY, partial);
    }
}
