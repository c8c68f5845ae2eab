/*
 * Draws a clickable dock button for a currency and runs a caller-supplied action when it is
 * left-clicked. Each frame paints a normal or hover background texture, then a 16×16 icon sprite
 * near the centre, nudged 3 px left. Clicks are taken by mouseClicked, which checks the active and
 * visible state, the button and the bounds, then plays the press sound before running the action.
 */
package net.alrinix.crcore.client.wallet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class CurrencyDockButton extends AbstractWidget {

    private static final ResourceLocation BG =
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "textures/gui/wallet/gui_page.png");
    private static final ResourceLocation BG_HOVER =
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "textures/gui/wallet/gui_page_hover.png");

    private static final int TEX_W = 32;
    private static final int TEX_H = 28;

    private final ResourceLocation iconSprite;
    private final Runnable onPress;

    public CurrencyDockButton(int x, int y, int w, int h, ResourceLocation iconSprite, Runnable onPress) {
        super(x, y, w, h, Component.empty());
        this.iconSprite = iconSprite;
        this.onPress = onPress;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ResourceLocation bg = isHovered ? BG_HOVER : BG;
        // The region is width×height pixels from the texture's top-left, with the file treated as
        // 32×28; a 32×28 button shows the whole image.
        g.blit(bg, getX(), getY(), 0, 0, width, height, TEX_W, TEX_H);

        int iconSize = 16;

        // ---- Monnaie des Ruines ----
        int iconOffsetX = -3;   // - = gauche / + = droite
        int iconOffsetY = 0;    // 0 = centré vertical
        // For a 32×28 button the icon lands at x+5 (16/2−3) and y+6, so the offset moves it off
        // the exact centre.
        int ix = getX() + (width - iconSize) / 2 + iconOffsetX;
        int iy = getY() + (height - iconSize) / 2 + iconOffsetY;

        g.blitSprite(iconSprite, ix, iy, iconSize, iconSize);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Inactive or hidden buttons ignore the click, and a null action is skipped rather than
        // run.
        if (!this.active || !this.visible) return;
        if (onPress != null) onPress.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
        // no random narration
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (this.active && this.visible) {
            // Only button 0 (left) triggers the action; returning false lets other widgets receive
            // right and middle clicks.
            if (button != 0) return false;
            if (!this.isMouseOver(mouseX, mouseY)) return false;

            // The sound plays before the action, so it is heard even if the action switches
            // screens.
            this.playDownSound(Minecraft.getInstance().getSoundManager());
            if (onPress != null) onPress.run();
            // Returning true consumes the click so no widget underneath also reacts.
            return true;
        }
        return false;
    }
}
