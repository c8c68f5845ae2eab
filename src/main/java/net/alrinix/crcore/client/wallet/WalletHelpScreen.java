/*
 * A non-pausing client screen that draws a translated title and help lines centred, then returns
 * to the screen that opened it when closed.
 */
package net.alrinix.crcore.client.wallet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class WalletHelpScreen extends Screen {

    /**
     * Translation keys drawn in this order, one row each.
     */
    private static final String[] LINES = {"crcore.wallet.help.line1", "crcore.wallet.help.line2"};

    private final Screen parent;

    public WalletHelpScreen(Screen parent) {
        super(Component.translatable("crcore.wallet.help.title"));
        this.parent = parent;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // The null check keeps a close before the screen is initialised from failing.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int y = height / 2 - 20;
        g.drawCenteredString(font, title, width / 2, y, 0xFFEFEFEF);
        for (String key : LINES) {
            y += 14;
            g.drawCenteredString(font, Component.translatable(key), width / 2, y, 0xFFCFCFCF);
        }
    }
}
