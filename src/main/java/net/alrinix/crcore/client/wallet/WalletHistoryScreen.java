/*
 * Shows the wallet history as two scrollable panels side by side, payments on the left and
 * transfers on the right. Opening the screen asks the network layer for fresh history. Each frame
 * reads both lists from WalletClientState, recomputes the layout, clamps the scroll offsets to the
 * current content height and draws clipped, wrapped entries with a scrollbar. Mouse-wheel events
 * use the layout fields set by the last render to pick which panel scrolls.
 */
package net.alrinix.crcore.client.wallet;

import java.util.List;

import net.alrinix.crcore.network.WalletClientNet;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class WalletHistoryScreen extends Screen {

    /**
     * Closing returns to this screen rather than closing all screens.
     */
    private final Screen parent;

    /**
     * Offsets are in pixels from the top of each panel's content.
     */
    private int scrollPayments = 0;
    private int scrollTransfers = 0;

    /**
     * These are set in render and read by mouseScrolled, so scrolling relies on the layout of the
     * last frame.
     */
    private int leftX;
    private int rightX;
    private int topY;
    private int panelW;
    private int panelH;
    private int gap;

    private int contentY;
    private int contentH;

    public WalletHistoryScreen(Screen parent) {
        super(Component.translatable("ui.cobblemonrealms.wallet.history.title"));
        this.parent = parent;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // A translucent dark fill replaces the default background so the world stays visible
        // behind the panels.
        g.fill(0, 0, width, height, 0x44000000);
    }

    @Override
    protected void init() {
        // Demande l'historique au moment d'ouvrir l'UI
        WalletClientNet.requestHistory();
        super.init();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {

        panelW = 220;
        panelH = 110;
        gap = 24;

        int totalW = panelW * 2 + gap;
        // On a screen 480 wide, totalW is 464, so the left panel starts at x=8 and the right one
        // at 8+220+24=252.
        int startX = (width - totalW) / 2;

        leftX = startX;
        rightX = startX + panelW + gap;
        topY = (height / 2) - (panelH / 2) + 10;

        // Content starts 26 px below the panel top, under the heading, and is 76 px tall.
        contentY = topY + 26;
        contentH = panelH - 34;

        // ---- Titres
        Component title = Component.translatable("ui.cobblemonrealms.wallet.history.title");
        int titleX = startX + (totalW / 2) - (font.width(title) / 2);

        g.drawString(font, title, titleX, topY - 22, 0xFFEFEFEF, false);

        // ---- Panels
        int bg = 0xCC0F1420;
        int borderPayments = 0xFFFFC15D;
        int borderTransfers = 0xFF8A5CFF;

        int titlePayments = 0xFFFFC15D;
        int titleTransfers = 0xFFB79CFF;

        fillRect(g, leftX, topY, panelW, panelH, bg);
        drawBorder(g, leftX, topY, panelW, panelH, borderPayments);

        fillRect(g, rightX, topY, panelW, panelH, bg);
        drawBorder(g, rightX, topY, panelW, panelH, borderTransfers);

        g.drawString(font,
                Component.translatable("ui.cobblemonrealms.wallet.history.payments"),
                leftX + 10, topY + 8, titlePayments, false);

        g.drawString(font,
                Component.translatable("ui.cobblemonrealms.wallet.history.transfers"),
                rightX + 10, topY + 8, titleTransfers, false);

        // ---- Contenus (scrollables)
        List<String> payLines = WalletClientState.getRecentPayments();
        List<String> transferLines = WalletClientState.getRecentTransfers();

        // Clamped each frame because the lists can shrink after new history arrives, which would
        // leave an offset past the end.
        clampScrolls(payLines, transferLines);

        renderEntriesScrollable(g, payLines, leftX + 10, contentY, panelW - 20, contentH, scrollPayments);
        renderEntriesScrollable(g, transferLines, rightX + 10, contentY, panelW - 20, contentH, scrollTransfers);

        drawScrollbar(g, leftX + panelW - 6, contentY, contentH, payLines, scrollPayments);
        drawScrollbar(g, rightX + panelW - 6, contentY, contentH, transferLines, scrollTransfers);

        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // The hit box covers the whole panel width but only the content height, so the heading
        // area does not scroll.
        boolean overPayments = mouseX >= leftX && mouseX <= leftX + panelW
                && mouseY >= contentY && mouseY <= contentY + contentH;

        boolean overTransfers = mouseX >= rightX && mouseX <= rightX + panelW
                && mouseY >= contentY && mouseY <= contentY + contentH;

        int step = 18;

        if (overPayments) {
            int total = computeTotalHeight(WalletClientState.getRecentPayments(), panelW - 20);
            int maxScroll = Math.max(0, total - contentH);
            // Wheel-up gives a positive deltaY and lowers the offset: from 30, one notch up gives
            // 30−18=12, never below 0.
            scrollPayments = clamp(scrollPayments - (int) (deltaY * step), 0, maxScroll);
            return true;
        }

        if (overTransfers) {
            int total = computeTotalHeight(WalletClientState.getRecentTransfers(), panelW - 20);
            int maxScroll = Math.max(0, total - contentH);
            scrollTransfers = clamp(scrollTransfers - (int) (deltaY * step), 0, maxScroll);
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    private void clampScrolls(List<String> payLines, List<String> transferLines) {
        int totalPay = computeTotalHeight(payLines, panelW - 20);
        int totalTransfers = computeTotalHeight(transferLines, panelW - 20);

        int maxPay = Math.max(0, totalPay - contentH);
        int maxTransfers = Math.max(0, totalTransfers - contentH);

        scrollPayments = clamp(scrollPayments, 0, maxPay);
        scrollTransfers = clamp(scrollTransfers, 0, maxTransfers);
    }

    private void renderEntriesScrollable(GuiGraphics g, List<String> entries, int x, int y, int maxWidth, int viewH, int scrollPx) {

        int text = 0xFFE6E6E6;
        int dim  = 0xFFBDBDBD;

        // The scissor clips entries scrolled above or below the view to the panel's content box.
        g.enableScissor(x, y, x + maxWidth, y + viewH);

        if (entries == null || entries.isEmpty()) {
            g.drawString(font, Component.translatable("ui.cobblemonrealms.wallet.history.empty_generic"), x, y, dim, false);
            g.disableScissor();
            return;
        }

        // Shifting the start by the scroll offset moves earlier lines above the clipped area.
        int yy = y - scrollPx;

        for (String entry : entries) {
            if (entry == null || entry.isBlank()) continue;

            // Splits on the "\n" that pushEntry uses to join the lines of one transaction.
            String[] lines = entry.split("\\n");
            for (String line : lines) {
                // Wraps 8 px narrower than the column, which leaves room for the scrollbar at the
                // right edge.
                for (FormattedCharSequence ft : font.split(Component.literal(line), maxWidth - 8)) {
                    g.drawString(font, ft, x, yy, text, false);
                    yy += 12;
                }
            }

            // A 4 px gap separates entries, and computeTotalHeight must add the same amount.
            yy += 4;
        }

        g.disableScissor();
    }

    /**
     * Must match the layout of renderEntriesScrollable, 12 px per wrapped line plus 4 per entry,
     * or the scroll limits will not fit the content; one entry of two short lines gives 28.
     */
    private int computeTotalHeight(List<String> entries, int maxWidth) {
        if (entries == null || entries.isEmpty()) return 0;

        int h = 0;
        for (String entry : entries) {
            if (entry == null || entry.isBlank()) continue;

            String[] lines = entry.split("\\n");
            for (String line : lines) {
                h += font.split(Component.literal(line), maxWidth - 8).size() * 12;
            }

            h += 4;
        }
        return h;
    }

    private void drawScrollbar(GuiGraphics g, int barX, int y, int h, List<String> entries, int scrollPx) {
        int total = computeTotalHeight(entries, panelW - 20);
        // Content that fits in the view gets no scrollbar.
        if (total <= h) return;

        g.fill(barX, y, barX + 3, y + h, 0x442B3344);

        // With h=76 and total=152, the thumb is 38 px (at least 12); at scroll 38 out of the 76
        // maximum it sits 19 px down.
        int thumbH = Math.max(12, (int) (((double) h / (double) total) * h));
        // The floor of 1 keeps the division from dividing by zero.
        int maxScroll = Math.max(1, total - h);
        int thumbY = y + (int) (((double) scrollPx / (double) maxScroll) * (h - thumbH));

        g.fill(barX, thumbY, barX + 3, thumbY + thumbH, 0xAAE6E6E6);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static void fillRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + h, color);
    }

    /**
     * Four 1 px fills draw the top, bottom, left and right edges inside the rectangle.
     */
    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }
}
