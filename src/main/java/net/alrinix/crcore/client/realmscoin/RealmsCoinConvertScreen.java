/*
 * Draws a 176x92 container panel with the converter background and a 16x16 old-coin preview icon,
 * labels it with the menu's count of old coins, and adds one button whose press goes to
 * RealmsCoinClientNet.sendConvert. The button therefore does nothing until a sender is assigned to
 * that hook.
 */
package net.alrinix.crcore.client.realmscoin;

import net.alrinix.crcore.realmscoin.RealmsCoinConvertMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Client screen for the Realmscoin Converter.
 * Shows how many old Realms Coins were found and
 * lets the player trigger a conversion.
 */
public final class RealmsCoinConvertScreen extends AbstractContainerScreen<RealmsCoinConvertMenu> {

    private static final ResourceLocation BG      =
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "textures/gui/realmscoin_convert.png");
    /** Old-coin texture, drawn as a preview icon. */
    private static final ResourceLocation OLD_TEX =
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "textures/gui/sprites/old_realms_coin.png");

    public RealmsCoinConvertScreen(RealmsCoinConvertMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // These sizes are set in the constructor because the base init centres the panel from them
        // to compute leftPos and topPos, which init below reads.
        this.imageWidth  = 176;
        this.imageHeight = 92;
    }

    @Override
    protected void init() {
        // The base init runs first so that leftPos and topPos hold the current centred origin
        // before the button is placed.
        super.init();
        int x = leftPos;
        int y = topPos;
        addRenderableWidget(Button.builder(
                Component.translatable("crcore.realmscoin.convert_button"),
                btn -> sendConvertPacket())
            .bounds(x + 46, y + 60, 84, 20)
            .build());
    }

    private void sendConvertPacket() {
        RealmsCoinClientNet.sendConvert();
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // The texture size passed equals the region size, so the whole image is drawn 1:1 over the
        // panel.
        g.blit(BG, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight, this.imageWidth, this.imageHeight);
        // preview icon of the old coin
        g.blit(OLD_TEX, this.leftPos + 18, this.topPos + 22, 0, 0, 16, 16, 16, 16);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel origin, so the text at x 40 sits just right
        // of the icon, which spans x 18 to 34.
        g.drawString(this.font,
                Component.translatable("crcore.realmscoin.found", this.menu.getOldCount()),
                40, 26, 0xFFFFFF);
    }
}
