/*
 * Draws a fixed-size wallet panel centred on screen for one of two currencies and turns clicks on
 * its hand-drawn buttons into selection changes, deposit and withdraw calls, and moves to other
 * wallet screens. Balances are read from the static fields in WalletClientState, and the amount to
 * withdraw lives in the `selected` field. render and mouseClicked each work out the same button
 * rectangles from the panel origin, so a layout change must be made in both or the clicks will
 * miss what is drawn. Each deposit or withdraw sent through WalletClientNet also pushes a matching
 * entry into WalletClientState's transfer log.
 */
package net.alrinix.crcore.client.wallet;

import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.network.WalletClientNet;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

public final class WalletScreen extends Screen {

    /**
     * Panel geometry in GUI pixels. Every other position is an offset from panelX/panelY, which
     * are recomputed from the current screen size on each render and click.
     */
    private static final int PANEL_W = 320;
    private static final int PANEL_H = 148;
    private static final int PAD = 10;
    private static final int BTN_W = 32;
    private static final int BTN_H = 14;
    private static final int GAP = 6;
    private static final int MINI_BTN_W = 44;
    private static final int ACTION_BTN_W = 72;

    /**
     * Colours are ARGB ints, with alpha in the top byte.
     */
    private static final int COLOR_BG = 0xFF1C1F26;
    private static final int COLOR_BG_2 = 0xFF252935;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_TEXT_DIM = 0xFFd0d0d0;
    private static final int COLOR_BORDER_REALMS = 0xFFFFC15D;
    private static final int COLOR_BORDER_CORRUPTED = 0xFF5A3A8A;
    private static final int COLOR_BTN = 0xFF1D1D1D;
    private static final int COLOR_BTN_HOVER = 0xFF2A2A2A;
    private static final int COLOR_BTN_DISABLED = 0xFF2A2A2A;
    private static final int COLOR_TEXT_DISABLED = 0xFF6A6A6A;

    private static final ResourceLocation ICON_REALMS =
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "icon_realms_coin");

    private static final ResourceLocation ICON_CORRUPTED =
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "icon_corrupted_coin");

    /**
     * Screen that onClose returns to. The history, help and pay screens are each given this screen
     * as their parent.
     */
    private final Screen parent;

    private CurrencyType type = CurrencyType.REALMS;
    /**
     * Coins picked for withdrawal. It stays an int even though balances are long, and the code
     * that sets it keeps it between 0 and the current balance.
     */
    private int selected = 0;

    /**
     * Side tabs that switch the currency. They are plain widgets, so their clicks come through
     * super.mouseClicked and not through the manual hit tests.
     */
    private WalletDockButtonVanilla dockRealms;
    private WalletDockButtonVanilla dockCorrupted;

    public WalletScreen(Screen parent) {
        super(Component.translatable("ui.cobblemonrealms.wallet.title"));
        this.parent = parent;
    }

    /**
     * A null type leaves the REALMS default in place.
     */
    public WalletScreen(Screen parent, CurrencyType type) {
        this(parent);
        if (type != null) this.type = type;
    }

    /**
     * This runs each time the screen opens or is resized, so the tabs are rebuilt at the new panel
     * position and a wallet sync is requested again.
     */
    @Override
    protected void init() {
        WalletClientNet.requestSync();

        int panelX = (this.width - PANEL_W) / 2;
        int panelY = (this.height - PANEL_H) / 2;

        // The tabs sit 34 px left of the panel and are 32 px wide, which leaves a 2 px gap before
        // the panel edge. The second tab is placed 32 px below the first.
        int dockX = panelX - 34;
        int dockY = panelY + 6;

        // Both tab actions reset selected, so an amount picked for one currency never carries over
        // to the other.
        dockRealms = new WalletDockButtonVanilla(dockX, dockY, 32, 28, ICON_REALMS, () -> {
            type = CurrencyType.REALMS;
            selected = 0;
        });

        dockCorrupted = new WalletDockButtonVanilla(dockX, dockY + 32, 32, 28, ICON_CORRUPTED, () -> {
            type = CurrencyType.CORRUPTED;
            selected = 0;
        });

        addRenderableWidget(dockRealms);
        addRenderableWidget(dockCorrupted);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Goes back to the parent screen rather than closing every screen.
     */
    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets such as the dock tabs get first chance at the click. The hand-drawn buttons
        // below only react to the left button.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if (button != 0) return false;

        int panelX = (this.width - PANEL_W) / 2;
        int panelY = (this.height - PANEL_H) / 2;

        // top-right: History (⧉) then ?
        int topBtnY = panelY + PAD;
        // Help is 16 px in from the right padding and history sits 18 px to its left, which
        // matches where render draws them.
        int helpX = panelX + PANEL_W - PAD - 16;
        int histX = helpX - 18;

        if (hit(mouseX, mouseY, histX, topBtnY, 16, 14)) {
            clickSound();
            if (minecraft != null) minecraft.setScreen(new WalletHistoryScreen(this));
            return true;
        }

        if (hit(mouseX, mouseY, helpX, topBtnY, 16, 14)) {
            clickSound();
            if (minecraft != null) minecraft.setScreen(new WalletHelpScreen(this));
            return true;
        }

        // mid area layout
        int heroY = panelY + 30;
        // With heroY = panelY + 30, the mini-button row lands at panelY + 82 and the action row at
        // panelY + 108.
        int heroH = 42;
        int rowMiniY = heroY + heroH + 10;
        int rowActY = rowMiniY + BTN_H + 12;

        // mini buttons
        int totalMiniW = (MINI_BTN_W * 4) + (GAP * 3);
        // The four mini buttons take 4·44 + 3·6 = 194 px, so they start (320 − 194) / 2 = 63 px
        // into the panel.
        int bx = panelX + (PANEL_W - totalMiniW) / 2;

        if (hit(mouseX, mouseY, bx, rowMiniY, MINI_BTN_W, BTN_H)) { addSelected(1); clickSound(); return true; }
        bx += MINI_BTN_W + GAP;
        if (hit(mouseX, mouseY, bx, rowMiniY, MINI_BTN_W, BTN_H)) { addSelected(10); clickSound(); return true; }
        bx += MINI_BTN_W + GAP;
        if (hit(mouseX, mouseY, bx, rowMiniY, MINI_BTN_W, BTN_H)) { addSelected(50); clickSound(); return true; }
        bx += MINI_BTN_W + GAP;
        if (hit(mouseX, mouseY, bx, rowMiniY, MINI_BTN_W, BTN_H)) { setSelectedAll(); clickSound(); return true; }

        // action buttons (auto width)
        int ax = panelX + PAD;
        String depositLabel = Component.translatable("ui.cobblemonrealms.wallet.deposit_all").getString();
        String withdrawLabel = Component.translatable("ui.cobblemonrealms.wallet.withdraw").getString();
        String payLabel      = Component.translatable("ui.cobblemonrealms.wallet.pay").getString();

        // These widths must be the same values render uses, which is why the labels and widths are
        // rebuilt here.
        int depositW  = btnAutoWidth(depositLabel, ACTION_BTN_W, 150);
        int withdrawW = btnAutoWidth(withdrawLabel, ACTION_BTN_W, 120);
        int payW      = btnAutoWidth(payLabel, ACTION_BTN_W, 110);

        // Deposit is always active. Its log entry records "All" and not a number.
        if (hit(mouseX, mouseY, ax, rowActY, depositW, BTN_H)) {
            WalletClientNet.depositAll(type);
            String cur = (type == CurrencyType.REALMS) ? "Realms" : "Corrupted";
            WalletClientState.pushTransferTx("Deposit - " + WalletClientState.nowStamp(), "All " + cur + " Coin");
            clickSound();
            return true;
        }
        ax += depositW + GAP;

        // A click on Withdraw with nothing selected still takes the click and plays the sound, but
        // sends nothing.
        boolean canWithdraw = selected > 0;
        if (hit(mouseX, mouseY, ax, rowActY, withdrawW, BTN_H)) {
            if (canWithdraw) {
                // The amount is copied before selected is reset so that the log entry still shows
                // it.
                int amount = selected;
                WalletClientNet.withdraw(type, amount);
                selected = 0;

                String cur = (type == CurrencyType.REALMS) ? "Realms" : "Corrupted";
                WalletClientState.pushTransferTx("Withdraw - " + WalletClientState.nowStamp(), amount + " " + cur + " Coin");
            }
            clickSound();
            return true;
        }
        ax += withdrawW + GAP;

        if (hit(mouseX, mouseY, ax, rowActY, payW, BTN_H)) {
            clickSound();
            if (minecraft != null) minecraft.setScreen(new WalletPayScreen(this));
            return true;
        }

        // switcher >
        int nextX = panelX + PANEL_W - PAD - 16;
        // The switcher sits in the bottom-right corner at panelX + 294, panelY + 124.
        int nextY = panelY + PANEL_H - PAD - BTN_H;
        if (hit(mouseX, mouseY, nextX, nextY, 16, BTN_H)) {
            // Toggles between the two currencies and clears the selection, like the dock tabs.
            type = (type == CurrencyType.REALMS) ? CurrencyType.CORRUPTED : CurrencyType.REALMS;
            selected = 0;
            clickSound();
            return true;
        }

        return false;
    }

    /**
     * Draws the panel from back to front, then calls super.render last so the dock widgets are
     * painted over the panel.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int panelX = (this.width - PANEL_W) / 2;
        int panelY = (this.height - PANEL_H) / 2;

        // The border colour, header icon, title and balance all follow the active currency.
        int border = (type == CurrencyType.REALMS) ? COLOR_BORDER_REALMS : COLOR_BORDER_CORRUPTED;

        fillRect(g, panelX, panelY, PANEL_W, PANEL_H, COLOR_BG);
        fillRect(g, panelX + 2, panelY + 2, PANEL_W - 4, 1, 0x33FFFFFF);
        drawBorder(g, panelX, panelY, PANEL_W, PANEL_H, border);

        // header icon + title (left)
        int iconX = panelX + PAD;
        // The icon is blitted 2 px above the title's baseline y so it lines up with the text.
        int iconY = panelY + PAD;
        g.blitSprite(type == CurrencyType.REALMS ? ICON_REALMS : ICON_CORRUPTED, iconX, iconY - 2, 16, 16);
        Component title = (type == CurrencyType.REALMS)
                ? Component.literal("Realms Coins")
                : Component.literal("Corrupted Realms Coins");
        g.drawString(font, title, iconX + 20, iconY, COLOR_TEXT, false);

        // Shows whatever WalletClientState holds now, which is the value after the last sync.
        long bal = (type == CurrencyType.REALMS) ? WalletClientState.realmsBalance : WalletClientState.corruptedBalance;

        // HERO (Balance / Selected)
        int heroX = panelX + PAD;
        int heroY = panelY + 30;
        int heroW = PANEL_W - PAD * 2;
        int heroH = 42;

        fillRect(g, heroX, heroY, heroW, heroH, COLOR_BG_2);
        drawBorder(g, heroX, heroY, heroW, heroH, 0x443A4152); // faint

        g.drawString(font, Component.translatable("ui.cobblemonrealms.wallet.balance_label"),
                heroX + 10, heroY + 8, COLOR_TEXT_DIM, false);

        String balStr = String.valueOf(bal);
        int balW = font.width(balStr);
        g.drawString(font, Component.literal(balStr),
                heroX + heroW - 10 - balW, heroY + 8, COLOR_TEXT, false);

        // remaining = bal - selected
        int selForCalc = Math.max(0, selected);
        // Remaining never goes below zero. For example, a balance of 40 with 24 selected shows "→
        // 16" to the left of "40".
        long remaining = Math.max(0, bal - selForCalc);

        // show remaining (smaller, dim) to the left of balance
        // format: "→ 16"
        if (selForCalc > 0) {
            // The x position is right-aligned: 10 px from the hero's right edge, then the balance
            // width, a 6 px gap, then this text's own width.
            String remainingStr = "→ " + remaining;
            int remW = font.width(remainingStr);
            int remX = heroX + heroW - 10 - balW - 6 - remW;
            g.drawString(font, Component.literal(remainingStr), remX, heroY + 8, COLOR_TEXT_DIM, false);
        }

        // The translation receives the raw selected count as its argument.
        String selectedLabel = Component.translatable("ui.cobblemonrealms.wallet.selected", selected).getString();
        g.drawString(font, Component.literal(selectedLabel),
                heroX + 10, heroY + 24, COLOR_TEXT_DIM, false);

        fillRect(g, panelX + PAD, heroY + heroH + 6, PANEL_W - PAD * 2, 1, 0x223A4152);

        // top-right buttons: ⧉ then ?
        int topBtnY = panelY + PAD;
        // Same positions as the hit tests in mouseClicked.
        int helpX = panelX + PANEL_W - PAD - 16;
        int histX = helpX - 18;

        // Hover is checked against the same rectangles, and a tooltip is drawn straight after its
        // button.
        boolean hoverHist = isHover(mouseX, mouseY, histX, topBtnY, 16, 14);
        boolean hoverHelp = isHover(mouseX, mouseY, helpX, topBtnY, 16, 14);

        drawBtn(g, font, histX, topBtnY, 16, 14, "⧉", hoverHist, true);
        drawBtn(g, font, helpX, topBtnY, 16, 14, "?", hoverHelp, true);

        if (hoverHist) g.renderTooltip(this.font, Component.translatable("ui.cobblemonrealms.wallet.tooltip.history"), mouseX, mouseY);
        if (hoverHelp) g.renderTooltip(this.font, Component.translatable("ui.cobblemonrealms.wallet.tooltip.help"), mouseX, mouseY);

        // Same row offsets and centring as in mouseClicked.
        int rowMiniY = heroY + heroH + 10;
        int totalMiniW = (MINI_BTN_W * 4) + (GAP * 3);
        int bx = panelX + (PANEL_W - totalMiniW) / 2;

        drawBtn(g, font, bx, rowMiniY, MINI_BTN_W, BTN_H, "+1",
                isHover(mouseX, mouseY, bx, rowMiniY, MINI_BTN_W, BTN_H), true);
        bx += MINI_BTN_W + GAP;

        drawBtn(g, font, bx, rowMiniY, MINI_BTN_W, BTN_H, "+10",
                isHover(mouseX, mouseY, bx, rowMiniY, MINI_BTN_W, BTN_H), true);
        bx += MINI_BTN_W + GAP;

        drawBtn(g, font, bx, rowMiniY, MINI_BTN_W, BTN_H, "+50",
                isHover(mouseX, mouseY, bx, rowMiniY, MINI_BTN_W, BTN_H), true);
        bx += MINI_BTN_W + GAP;

        drawBtn(g, font, bx, rowMiniY, MINI_BTN_W, BTN_H, "All",
                isHover(mouseX, mouseY, bx, rowMiniY, MINI_BTN_W, BTN_H), true);

        int rowActY = rowMiniY + BTN_H + 12;
        int ax = panelX + PAD;

        String depositLabel = Component.translatable("ui.cobblemonrealms.wallet.deposit_all").getString();
        String withdrawLabel = Component.translatable("ui.cobblemonrealms.wallet.withdraw").getString();
        String payLabel      = Component.translatable("ui.cobblemonrealms.wallet.pay").getString();

        int depositW  = btnAutoWidth(depositLabel, ACTION_BTN_W, 150);
        int withdrawW = btnAutoWidth(withdrawLabel, ACTION_BTN_W, 120);
        int payW      = btnAutoWidth(payLabel, ACTION_BTN_W, 110);

        drawBtn(g, font, ax, rowActY, depositW, BTN_H, depositLabel,
                isHover(mouseX, mouseY, ax, rowActY, depositW, BTN_H), true);
        ax += depositW + GAP;

        // Withdraw is drawn disabled (dim text, flat background) while nothing is selected, which
        // matches the click handler's canWithdraw check.
        boolean canWithdraw = selected > 0;
        drawBtn(g, font, ax, rowActY, withdrawW, BTN_H, withdrawLabel,
                isHover(mouseX, mouseY, ax, rowActY, withdrawW, BTN_H), canWithdraw);
        ax += withdrawW + GAP;

        drawBtn(g, font, ax, rowActY, payW, BTN_H, payLabel,
                isHover(mouseX, mouseY, ax, rowActY, payW, BTN_H), true);

        int nextX = panelX + PANEL_W - PAD - 16;
        int nextY = panelY + PANEL_H - PAD - BTN_H;
        drawBtn(g, font, nextX, nextY, 16, BTN_H, ">",
                isHover(mouseX, mouseY, nextX, nextY, 16, BTN_H), true);

        super.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * Replaces the default background with a translucent dark fill over the whole screen, so the
     * world stays visible behind the panel.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, this.width, this.height, 0x44000000);
    }

    /**
     * Raises the selection by delta and caps it at the balance. For example, a balance of 25 with
     * 20 selected and +10 gives next = 30, then min(30, 25) = 25. An empty or negative balance
     * resets it to 0.
     */
    private void addSelected(int delta) {
        long bal = (type == CurrencyType.REALMS) ? WalletClientState.realmsBalance : WalletClientState.corruptedBalance;
        int next = clampToIntMax(selected + delta);
        if (bal <= 0) {
            selected = 0;
            return;
        }
        // Capping at Integer.MAX_VALUE as well as the balance keeps the int cast in range when a
        // balance is larger than an int.
        selected = (int) Math.min(next, Math.min(Integer.MAX_VALUE, bal));
    }

    /**
     * Selects the whole balance, capped to int range, and treats a negative balance as 0.
     */
    private void setSelectedAll() {
        long bal = (type == CurrencyType.REALMS) ? WalletClientState.realmsBalance : WalletClientState.corruptedBalance;
        selected = (int) Math.min(Integer.MAX_VALUE, Math.max(0, bal));
    }

    /**
     * Negative sums become 0.
     */
    private static int clampToIntMax(int v) {
        if (v < 0) return 0;
        return Math.min(Integer.MAX_VALUE, v);
    }

    /**
     * Hit test for a half-open rectangle: the left and top edges count, the right and bottom edges
     * do not. It takes the double coordinates from mouse events.
     */
    private static boolean hit(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * The same test as hit, but for the int coordinates that render receives.
     */
    private static boolean isHover(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Plays the UI click at volume 0.6 and normal pitch through the local player.
     */
    private void clickSound() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.getSoundManager() != null) {
            mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.6F, 1.0F);
        }
    }

    private static void fillRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + h, color);
    }

    /**
     * Draws four 1 px fills along the inside edges of the rectangle, so the border takes no room
     * outside w×h.
     */
    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Draws a flat button with its label centred. A disabled button ignores hover and uses the
     * dimmed text colour.
     */
    private static void drawBtn(GuiGraphics g, Font font, int x, int y, int w, int h, String label, boolean hover, boolean enabled) {
        int bg = enabled ? (hover ? COLOR_BTN_HOVER : COLOR_BTN) : COLOR_BTN_DISABLED;
        int text = enabled ? COLOR_TEXT : COLOR_TEXT_DISABLED;

        g.fill(x, y, x + w, y + h, bg);

        // Centres the label horizontally. A label wider than w starts left of x and overflows the
        // button.
        int tx = x + (w - font.width(label)) / 2;
        // Treats text as 8 px tall, so a 14 px button puts the text at y + 3.
        int ty = y + (h - 8) / 2;
        g.drawString(font, label, tx, ty, text, false);
    }

    /**
     * Button width is the label width plus 16 px of padding, clamped to [minW, maxW]. For example,
     * a 40 px label gives 56, raised to 72, and a 140 px label gives 156, cut to 150 for deposit.
     */
    private int btnAutoWidth(String label, int minW, int maxW) {
        int w = font.width(label) + 16;
        if (w < minW) return minW;
        if (w > maxW) return maxW;
        return w;
    }
}
