/*
 * Draws a standard vanilla button, with its usual hover and pressed looks and default narration,
 * and then puts a 16×16 icon sprite at its centre. Pressing it runs the given action.
 */
package net.alrinix.crcore.client.wallet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class WalletDockButtonVanilla extends Button {
    private final ResourceLocation sprite;

    public WalletDockButtonVanilla(int x, int y, int w, int h, ResourceLocation sprite, Runnable onPress) {
        super(x, y, w, h, Component.empty(), b -> onPress.run(), DEFAULT_NARRATION);
        this.sprite = sprite;
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderWidget(g, mouseX, mouseY, partialTick); // rendu vanilla (hover/pressed etc)

        // Icône dans le bouton
        int iconSize = 16;
        // For a 20×20 button the icon sits at x+2, y+2; odd leftover space rounds down toward the
        // top-left.
        int ix = this.getX() + (this.width - iconSize) / 2;
        int iy = this.getY() + (this.height - iconSize) / 2;

        g.blitSprite(sprite, ix, iy, iconSize, iconSize);
    }
}
